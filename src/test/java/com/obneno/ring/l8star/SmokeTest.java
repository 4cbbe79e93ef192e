package com.obneno.ring.l8star;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.obneno.ring.l8star.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.rl_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.obneno.ring.l8star.fragment.SettingFragment", a.getCurrentFragment());
    }
}
