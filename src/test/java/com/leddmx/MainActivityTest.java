/*
 * Checks BrightFragment inside MainActivity, started through the package's launch intent, by
 * reading the data points a paired lamp ends up with. Each test that expects DPs first signs in as
 * a tourist and pairs one lamp through ConnectActivity, so devicesOfHome holds it. lampDps runs
 * the looper and returns the DP map of the first device. DP 1 is the on/off switch, 2 the light
 * toggle, 3 to 5 the three sliders and 6 the colour as six hex digits, as MainActivity.publish
 * sends them.
 */
package com.leddmx;

import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvolor.activity.MainActivity;
import com.pelvolor.fragment.BrightFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static com.leddmx.Flows.devicesOfHome;
import static com.leddmx.Flows.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** Starts the screen as the launcher does. */
    private void start() throws ClassNotFoundException {
        // Resolving the launcher also checks that the package's launch screen is MainActivity or a
        // subclass of it; asSubclass throws ClassCastException otherwise.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.leddmx");
        Class<?> screen = Class.forName(launch.getComponent().getClassName());
        activity = (MainActivity) Robolectric.buildActivity(screen.asSubclass(MainActivity.class), launch).setup().get();
    }

    private Map<String, Object> lampDps() {
        // Runs the posted work so that publishDps results reach the lamp before it is read.
        idle(0);
        return devicesOfHome().get(0).getDps();
    }

    @Test
    public void eachSliderShowsAndPublishesItsChannel() throws Exception {
        Flows.signInAndPairLamp();
        start();
        int[] sliders = {R.id.seekBarRedBrightNess, R.id.seekBarGreenBrightNess, R.id.seekBarBlueBrightNess};
        int[] labels = {R.id.tvBrightness1, R.id.tvBrightness2, R.id.tvBrightness3};
        for (int i = 0; i < 3; i++) {
            SeekBar slider = activity.findViewById(sliders[i]);
            // Each slider runs from 0 to 255, one colour channel's range.
            assertEquals(255, slider.getMax());
            slider.setProgress(100 + i);
            assertEquals(String.valueOf(100 + i), ((TextView) activity.findViewById(labels[i])).getText().toString());
            // Slider i maps to DP 3 + i: the fragment passes type i + 1 to setSmartBrightness,
            // which adds 2.
            assertEquals(100 + i, lampDps().get(String.valueOf(3 + i)));
        }
    }

    @Test
    public void theOnOffButtonSwapsItsLookAndPublishesTheSwitch() throws Exception {
        Flows.signInAndPairLamp();
        start();
        Button onOff = activity.findViewById(R.id.imageViewOnOff);
        onOff.performClick();
        assertEquals(R.drawable.on_btn, shadowOf(onOff.getBackground()).getCreatedFromResId());
        assertEquals(true, lampDps().get("1"));
        onOff.performClick();
        assertEquals(R.drawable.off_btn, shadowOf(onOff.getBackground()).getCreatedFromResId());
        assertEquals(false, lampDps().get("1"));
    }

    @Test
    public void theToggleSetsTheLightAndPublishesIt() throws Exception {
        Flows.signInAndPairLamp();
        start();
        activity.findViewById(R.id.toggleButton1).performClick();
        assertTrue(activity.isLightOpen);
        assertEquals(true, lampDps().get("2"));
        activity.findViewById(R.id.toggleButton1).performClick();
        assertFalse(activity.isLightOpen);
        assertEquals(false, lampDps().get("2"));
    }

    @Test
    public void updateColorPublishesItsRedGreenAndBlue() throws Exception {
        Flows.signInAndPairLamp();
        start();
        BrightFragment fragment = (BrightFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // 0xff0a7bc4 splits into red 0x0a, green 0x7b and blue 0xc4; the alpha byte is dropped,
        // and %02x keeps the leading zero of 0a.
        fragment.updateColor(0xff0a7bc4);
        assertEquals("0a7bc4", lampDps().get("6"));
    }

    @Test
    public void withNoHomeOrNoDeviceTheControlsStillWork() throws Exception {
        // The first pass has no home and the second has a home with no device; nothing is
        // published either time, but the labels and the light flag still update.
        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn) {
                Flows.signInAsTourist();
            }
            start();
            ((SeekBar) activity.findViewById(R.id.seekBarRedBrightNess)).setProgress(7);
            activity.findViewById(R.id.imageViewOnOff).performClick();
            activity.findViewById(R.id.toggleButton1).performClick();
            idle(0);
            assertEquals("7", ((TextView) activity.findViewById(R.id.tvBrightness1)).getText().toString());
            assertTrue(activity.isLightOpen);
            assertEquals(0, devicesOfHome().size());
        }
    }
}
