/*
 * Drives ConnectActivity through Robolectric as a user would: the sign-in dialog it shows, its
 * three tabs, the pairing panels and the countdown. The tests check which panels are visible,
 * which toasts appear and which intents start. The helpers start the screen, click by id, read
 * visibility and text, and pick a tab by its child index in the segmented control. Flows sets up
 * Wi-Fi and sign-in and moves the main looper clock. Each pairing test ends by checking that the
 * home then holds exactly one device.
 */
package com.leddmx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dld.view.SegmentedControlView;
import com.home.ledble.activity.wifi.ConnectActivity;
import com.home.ledble.activity.wifi.login.ExperienceActivity;
import com.home.ledble.base.LedBleApplication;
import com.login.LogInActivity;
import com.timer.sql.RecordMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.leddmx.Flows.devicesOfHome;
import static com.leddmx.Flows.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private ActivityController<ConnectActivity> controller;
    private ConnectActivity activity;

    private void start() {
        // setup() runs create, start, resume and visible, so the screen and any dialog it opens in
        // those steps exist on return.
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Positions 0, 1 and 2 are the Bluetooth, Wi-Fi and hotspot tabs, as eachTabShowsItsPanel
     * checks.
     */
    private void tab(int position) {
        ((SegmentedControlView) activity.findViewById(R.id.scv2)).getChildAt(position).performClick();
    }

    private void enterPasswordAndGoOn() {
        ((EditText) activity.findViewById(R.id.et_password)).setText("secret");
        click(R.id.tv_inputWiFiInfoNext);
    }

    private void assertPairedLamp() {
        assertTrue(shows(R.id.relativeConnectWiFiSuccess));
        assertFalse(shows(R.id.relativeConnectingWiFi));
        assertEquals(Flows.SSID, text(R.id.tv_deviceName));
        assertEquals(1, devicesOfHome().size());
    }

    /**
     * Reaches the hotspot panel as a tourist on Wi-Fi: hotspot tab, box ticked, Next, password,
     * Next; idle(0) runs the posted work before the panel is checked.
     */
    private void toHotspotPanel() {
        Flows.wifiOn();
        Flows.signInAsTourist();
        start();
        tab(2);
        click(R.id.checkBoxSelectHotSpot);
        click(R.id.tv_NextHotSpot);
        enterPasswordAndGoOn();
        idle(0);
        assertTrue(shows(R.id.relativeSetingHotSpot));
    }

    /**
     * While the user is signed out, the sign-in dialog ignores back and a touch outside, and a
     * successful account sign-in through its link closes it on the next resume.
     */
    @Test
    public void signedOutTheDialogHoldsAndItsLoginLinkSignsIn() {
        start();
        assertTrue(shows(R.id.relativeTabBle));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // The touch at (-100, -100) lies outside the dialog window, where it would cancel a dialog
        // that allowed that.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -100, -100, 0));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_login).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into a real LogInActivity, so its form runs against the same
        // application state.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, next).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        // The first tap has both fields empty, so only the toast appears and no sign-in starts.
        assertEquals("Please enter the account and password", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.et_login_account)).setText("amy@example.com");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // Runs the posted login callback, which stores the home and finishes the screen.
        idle(0);
        assertTrue(login.isFinishing());
        assertTrue(LedBleApplication.getApp().getTuyaTouristLoginState());
        assertTrue(LedBleApplication.getApp().getTuyaHomeId() > 0);

        // The dialog is only expected to close once the screen resumes after the sign-in.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theExperienceLinkSignsInAsTouristAndTheCloseLinkDismisses() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The experience link goes through ExperienceActivity, whose tourist sign-in uses the same
        // callback as the account sign-in.
        dialog.findViewById(R.id.tv_experience_now).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExperienceActivity.class.getName(), next.getComponent().getClassName());
        ExperienceActivity experience = Robolectric.buildActivity(ExperienceActivity.class, next).setup().get();
        idle(0);
        assertTrue(experience.isFinishing());
        assertTrue(LedBleApplication.getApp().getTuyaTouristLoginState());
        assertTrue(LedBleApplication.getApp().getTuyaHomeId() > 0);

        // The close link dismisses the dialog without any sign-in.
        dialog.findViewById(R.id.tv_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachTabShowsItsPanel() {
        start();
        tab(1);
        assertTrue(shows(R.id.relativeTabWiFi));
        assertFalse(shows(R.id.relativeTabBle));
        tab(2);
        assertTrue(shows(R.id.relativeTabHotSpot));
        assertFalse(shows(R.id.relativeTabWiFi));
        tab(0);
        assertTrue(shows(R.id.relativeTabBle));
        assertFalse(shows(R.id.relativeTabHotSpot));
    }

    @Test
    public void bleScansListsAndConfiguresTheWaitingLamp() {
        Flows.wifiOn();
        Flows.signInAsTourist();
        start();
        // Next before the box is ticked leaves the Bluetooth panel in place.
        click(R.id.tv_NextBle);
        assertTrue(shows(R.id.relativeTabBle));
        click(R.id.checkBoxSelectBle);
        click(R.id.tv_NextBle);
        idle(0);
        GridView grid = activity.findViewById(R.id.gv_ble);
        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Test Lamp", ((TextView) row.findViewById(R.id.mtv)).getText().toString());
        assertEquals("99:20", ((TextView) row.findViewById(R.id.ttv)).getText().toString());
        // The count text is the string resource formatted with "1" and "0" as its arguments.
        assertEquals(activity.getString(R.string.scan_dev_info_wifi, "1", "0"), text(R.id.tv_ble_scan_count));

        // The row list is static; clearing it and then refreshing must refill it, so the grid
        // again has one row.
        ConnectActivity.listData.clear();
        click(R.id.iv_bleRefresh);
        idle(0);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(row, 0, 0);
        assertTrue(shows(R.id.relativeInputWiFiInfo));
        enterPasswordAndGoOn();
        idle(0);
        assertTrue(shows(R.id.relativeConnectingWiFi));
        // Right after Next the countdown shows two minutes, which is 120000 ms as formatTime
        // renders it.
        assertEquals("02:00", text(R.id.tv_countdowntimer));
        // One more second is enough for the pairing to finish.
        idle(1000);
        assertPairedLamp();
    }

    @Test
    public void wifiEzPairsTheLampWaitingInEzMode() {
        Flows.wifiOn();
        Flows.signInAsTourist();
        start();
        tab(1);
        click(R.id.checkBoxSelectWiFi);
        click(R.id.tv_NextWiFi);
        assertEquals(Flows.SSID, text(R.id.et_account));
        enterPasswordAndGoOn();
        idle(0);
        assertEquals("02:00", text(R.id.tv_countdowntimer));
        idle(1000);
        assertPairedLamp();
    }

    @Test
    public void hotspotPairsAfterTheUserComesBackFromWifiSettings() {
        toHotspotPanel();
        click(R.id.tv_setingHotSpotNext);
        // Next on the hotspot panel opens the system Wi-Fi settings; the pause and resume that
        // follow stand for the user coming back.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertTrue(shows(R.id.relativeConnectingWiFi));
        assertFalse(shows(R.id.relativeSetingHotSpot));
        // After 2.5 s nothing is paired yet and one more second completes the pairing, so it lands
        // between 2.5 s and 3.5 s after the resume.
        idle(2500);
        assertEquals(0, devicesOfHome().size());
        idle(1000);
        assertPairedLamp();
        // A second return from settings after pairing must leave the paired lamp in place.
        controller.pause().resume();
        idle(3000);
        assertPairedLamp();
    }

    @Test
    public void backOnTheHotspotPanelStartsHotspotPairing() {
        toHotspotPanel();
        // onKeyDown returns true, which shows that back was consumed and did not close the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shows(R.id.relativeConnectingWiFi));
        assertFalse(shows(R.id.relativeSetingHotSpot));
        idle(3000);
        assertPairedLamp();
    }

    @Test
    public void anEmptyPasswordIsRefused() {
        start();
        tab(1);
        click(R.id.checkBoxSelectWiFi);
        click(R.id.tv_NextWiFi);
        // Next is tapped with the password field still empty.
        click(R.id.tv_inputWiFiInfoNext);
        assertEquals(activity.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.relativeInputWiFiInfo));
        assertFalse(shows(R.id.relativeConnectingWiFi));
    }

    @Test
    public void withNoLampWaitingTheFailPanelShowsWhenTheTimeRunsOut() {
        // signInAndPairLamp has already paired the lamp, so this second attempt finds nothing new.
        Flows.signInAndPairLamp();
        start();
        Flows.connectByEz(activity);
        // Signed in, the screen is still connecting at 99 s and switches to the fail panel at 100
        // s, and the home still has only the first lamp.
        idle(99_000);
        assertTrue(shows(R.id.relativeConnectingWiFi));
        idle(1_000);
        assertTrue(shows(R.id.relativeConnectWiFiFail));
        assertFalse(shows(R.id.relativeConnectingWiFi));
        assertEquals(1, devicesOfHome().size());
    }

    @Test
    public void signedOutTheCountdownEndsOnTheFailPanel() {
        Flows.wifiOn();
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_close).performClick();
        Flows.connectByEz(activity);
        // Signed out, the fail panel comes at 120 s, when the countdown reads 00:00, and not at
        // 100 s as in the signed-in case.
        idle(119_000);
        assertTrue(shows(R.id.relativeConnectingWiFi));
        idle(1_000);
        assertTrue(shows(R.id.relativeConnectWiFiFail));
        assertEquals("00:00", text(R.id.tv_countdowntimer));
    }

    @Test
    public void whileConnectingCancelAndBackAskAndTheOtherButtonsClose() {
        // Both the back key and the cancel button raise a confirm dialog; the activity finishes
        // only after its positive button is tapped.
        for (boolean back : new boolean[]{true, false}) {
            start();
            Flows.connectByEz(activity);
            if (back) {
                assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            } else {
                click(R.id.tv_connectingWiFiCancel);
            }
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(confirm.isShowing());
            assertFalse(activity.isFinishing());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            assertTrue(activity.isFinishing());
        }

        // Done and both fail-panel buttons finish the screen at once, without any confirmation,
        // even on a fresh start where their panels are hidden.
        for (int id : new int[]{R.id.tv_done, R.id.tv_connectWiFiFailCancel, R.id.tv_connectWiFiFailNext}) {
            start();
            click(id);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void formatTimePadsMinutesAndSeconds() {
        start();
        // 65999 ms is 65 whole seconds, or 1 min 5 s, so a fraction of a second is dropped, not
        // rounded up.
        assertEquals("01:05", activity.formatTime(65_999));
        assertEquals("02:00", activity.formatTime(120_000));
        // 609000 ms is 609 s, or 10 min 9 s, so only the seconds need a leading zero.
        assertEquals("10:09", activity.formatTime(609_000));
        assertEquals("12:34", activity.formatTime(754_000));
    }

    @Test
    public void aRowPadsAnHourOrMinuteUnderTen() {
        start();
        GridView grid = activity.findViewById(R.id.gv_ble);
        // The cases cover hours and minutes both below ten and of two digits.
        int[][] times = {{9, 5}, {9, 30}, {12, 5}, {12, 30}};
        String[] shown = {"09:05", "09:30", "12:05", "12:30"};
        for (int i = 0; i < times.length; i++) {
            RecordMode mode = new RecordMode();
            mode.setHour(times[i][0]);
            mode.setMinute(times[i][1]);
            // listData is static, so the grid adapter reads the row replaced here without a
            // refresh.
            ConnectActivity.listData.clear();
            ConnectActivity.listData.add(mode);
            View row = grid.getAdapter().getView(0, null, grid);
            assertEquals(shown[i], ((TextView) row.findViewById(R.id.ttv)).getText().toString());
        }
    }
}
