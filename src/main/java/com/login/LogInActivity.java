/*
 * Shows the sign-in form and, on a tap of the button, reads both fields, refuses an empty one with
 * a toast and otherwise hands both to the Tuya user login. The result arrives in the callback from
 * signedIn, which ExperienceActivity also passes to the tourist sign-in. Both paths therefore
 * write the same home id and flag, and each closes its own screen on success.
 */
package com.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.home.ledble.base.LedBleActivity;
import com.home.ledble.base.LedBleApplication;
import com.leddmx.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ILoginCallback;

/**
 * Signs in with an account and password, then stores the account's home in LedBleApplication.
 */
public class LogInActivity extends LedBleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText etAccount = findViewById(R.id.et_login_account);
        final EditText etPassword = findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = etAccount.getText().toString();
                String password = etPassword.getText().toString();
                // TextUtils.isEmpty only catches a field with no text; a field of spaces is passed
                // on to the SDK.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    Toast.makeText(LogInActivity.this, "Please enter the account and password", Toast.LENGTH_LONG).show();
                    return;
                }
                // The click returns at once; the screen stays open until the callback finishes it.
                TuyaHomeSdk.getUserInstance().login(account, password, signedIn(LogInActivity.this));
            }
        });
    }

    /**
     * Stores the home id and the sign-in flag, then closes the screen; an error is shown as a toast.
     */
    public static ILoginCallback signedIn(final Activity activity) {
        return new ILoginCallback() {
            @Override
            public void onSuccess(long homeId) {
                LedBleApplication.getApp().setTuyaHomeId(homeId);
                // The flag becomes true for an account sign-in as well as for a tourist one.
                LedBleApplication.getApp().setTuyaTouristLoginState(true);
                activity.finish();
            }

            @Override
            public void onError(String code, String error) {
                // On failure the screen stays open so the user can try again, and the SDK's
                // message is shown as it is.
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        };
    }
}
