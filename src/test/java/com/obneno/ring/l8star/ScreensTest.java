/*
 * Drives the ring app's Settings sub-screens in Robolectric. It checks what each control stores
 * through SPUtils, which broadcasts it sends, and which rows each firmware version shows or hides.
 * Most tests call open, which starts the activity, marks the ring as bound and sets the static
 * BluetoothLeService.sConnectionState to 2 before entering Settings. reset puts that state back to
 * 0 after each test. Checks read the fragment on top through view, checked and text, lastSent
 * finds the newest broadcast of an action, and the remaining navigation helpers are inherited from
 * AppTest.
 */
package com.obneno.ring.l8star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obneno.ring.l8star.fragment.FeaturesFragment;
import com.obneno.ring.l8star.fragment.HomePageFragment;
import com.obneno.ring.l8star.fragment.MeasureFragment;
import com.obneno.ring.l8star.fragment.SettingFragment;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class ScreensTest extends AppTest {
    /**
     * Prefix of the app's broadcast actions; lastSent and broadcast compare full names such as APP
     * + "ACTION_SET_DISPLAY".
     */
    private static final String APP = "com.obneno.ring.l8star.";

    @After
    public void reset() {
        // sConnectionState is static, so a value set by open would otherwise carry into the next
        // test in the same JVM.
        BluetoothLeService.sConnectionState = 0;
    }

    /** Starts the app with a bound, connected ring and opens this Settings row. */
    private void open(int row) throws Exception {
        start();
        // manual_disconnect false is what marks the ring as bound; SettingsTest's openSettings
        // stores it as the negation of its bound flag.
        put("manual_disconnect", false);
        // Set before Settings is clicked, so the tapped row opens its page at once instead of
        // showing a bind or syncing toast.
        BluetoothLeService.sConnectionState = 2;
        click(R.id.rl_setting);
        tap(row);
    }

    /**
     * Writes straight into the app's SPUtils store, so the value is already there when the first
     * screen reads it.
     */
    private static void preset(String key, Object value) {
        SPUtils.put(RuntimeEnvironment.getApplication(), key, value);
    }

    private View view(int id) {
        return onTop(id);
    }

    /**
     * Casts, so id must name a switch or other CompoundButton.
     */
    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idles the main looper after back so the fragment transaction has finished before the next
     * lookup.
     */
    private void back() {
        activity.onBackPressed();
        idle();
    }

    /**
     * Walks the recorded broadcasts from newest to oldest and returns the first whose action
     * equals APP + action. It returns null when none was sent since the list was last cleared, so
     * a test that needs one particular send clears the list first.
     */
    private Intent lastSent(String action) {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(APP + action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void featuresTimeFormatRowOnlyFor31And41And44AndItsDialogStoresTheFormat() throws Exception {
        open(R.id.rl_features);
        back();
        // Index 0 has first field 42 and index 1 has only three fields, so both expect the
        // time-format row GONE; indexes 2 to 4 (31, 41 and 44, each with four fields) expect it
        // VISIBLE.
        String[] versions = { "42.01.02.03", "31.01.02", "31.01.02.03", "41.01.02.03", "44.01.02.03" };
        for (int i = 0; i < versions.length; i++) {
            put("firmware_version", versions[i]);
            tap(R.id.rl_features);
            assertEquals(versions[i], i < 2 ? View.GONE : View.VISIBLE, view(R.id.rl_timeFormat).getVisibility());
            // The last version's page stays open so the dialog below runs on a screen that shows
            // the row.
            if (i < versions.length - 1) {
                back();
            }
        }
        // Picker value 1 must be stored as display_time_format 1, shown as the time-and-date label
        // and sent as ACTION_SET_DISPLAY.
        pick(R.id.rl_timeFormat, R.id.numberPicker, 1);
        assertEquals(1, get("display_time_format", 0));
        assertEquals(activity.getString(R.string.display_time_date), text(R.id.tv_display_timeFormat));
        assertTrue(lastSent("ACTION_SET_DISPLAY") != null);
    }

    @Test
    public void featuresLongSitLiftToViewAndMeasureRow() throws Exception {
        // A stored 45 is not kept: once the features page opens, the test expects 60.
        preset("long_sit_time", 45);
        open(R.id.rl_features);
        assertEquals(60, get("long_sit_time", 0));

        tap(R.id.sb_longsit);
        // Turning long-sit on opens a dialog first; its negative button leaves the switch off and
        // still sends ACTION_SET_LONGSIT with long_sit false.
        latestDialog().findViewById(R.id.tv_negative).performClick();
        idle();
        assertFalse(checked(R.id.sb_longsit));
        assertFalse(lastSent("ACTION_SET_LONGSIT").getBooleanExtra("long_sit", true));

        // Picking index 1 turns the switch on, stores 90 minutes and shows "90 minutes".
        pick(R.id.sb_longsit, R.id.numberPicker, 1);
        assertTrue(checked(R.id.sb_longsit));
        assertEquals(true, get("long_sit", false));
        assertEquals(90, get("long_sit_time", 0));
        assertEquals("90 " + activity.getString(R.string.minutes), text(R.id.tv_longsit_time));
        assertTrue(lastSent("ACTION_SET_LONGSIT").getBooleanExtra("long_sit", false));

        // A tap on an enabled switch turns it off without a dialog and hides the minutes text.
        tap(R.id.sb_longsit);
        assertEquals(false, get("long_sit", true));
        assertFalse(lastSent("ACTION_SET_LONGSIT").getBooleanExtra("long_sit", true));
        assertEquals(View.GONE, view(R.id.tv_longsit_time).getVisibility());

        // Cleared so the ACTION_SET_DISPLAY check sees only what the lift-arm tap sends.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        tap(R.id.sb_liftarm);
        assertEquals(1, get("display_lift_to_view", 0));
        assertTrue(lastSent("ACTION_SET_DISPLAY") != null);

        // The row is hidden while has_measure is unset; it appears only after the flag is stored
        // and ACTION_CHK_MEASURE is broadcast.
        assertEquals(View.GONE, view(R.id.rl_measure).getVisibility());
        put("has_measure", true);
        broadcast(APP + "ACTION_CHK_MEASURE");
        assertEquals(View.VISIBLE, view(R.id.rl_measure).getVisibility());
        tap(R.id.rl_measure);
        assertEquals(MeasureFragment.class.getName(), page());
    }

    @Test
    public void measureSwitchesStoreAndLeavingAnnouncesOnce() throws Exception {
        // Preset so the measure row is already visible when the features page opens.
        preset("has_measure", true);
        open(R.id.rl_features);
        tap(R.id.rl_measure);
        // Each switch tap toggles its stored int between 0 and 1: hr is tapped once and ends at 1,
        // bp is tapped twice and ends at 0.
        tap(R.id.sb_measure_hr);
        tap(R.id.sb_measure_bp);
        assertEquals(1, get("measure_bp", 0));
        tap(R.id.sb_measure_bp);
        assertEquals(1, get("measure_hr", 0));
        assertEquals(0, get("measure_bp", 1));
        // Switch taps send nothing; leaving through ll_back sends ACTION_SET_MEASURE exactly once.
        assertTrue(lastSent("ACTION_SET_MEASURE") == null);
        tap(R.id.ll_back);
        assertEquals(FeaturesFragment.class.getName(), page());
        assertEquals(1, sentActions().stream().filter(a -> a.equals(APP + "ACTION_SET_MEASURE")).count());
    }

    @Test
    public void notificationSwitchesStoreTheirKeysAndCallOrSmsHintUntilNotShownAgain() throws Exception {
        open(R.id.rl_notify);
        // Turning on call notification shows an AlertDialog asking to add the app to exceptions;
        // its positive button closes it but does not stop later prompts.
        tap(R.id.sb_call);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.add_to_exceptions_description), shadowOf(hint).getMessage());
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(R.id.sb_sms);
        hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        // The negative button stores exceptions_prompt false, after which the two further call
        // taps raise no new dialog.
        hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Three call taps in all leave call_notification true; sms was tapped once.
        tap(R.id.sb_call);
        tap(R.id.sb_call);
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(false, get("exceptions_prompt", true));
        assertEquals(true, get("call_notification", false));
        assertEquals(true, get("message_notification", false));

        tap(R.id.sb_heart);
        assertEquals(true, get("heart_rate", false));
        // One tap stores message_shock false and sends ACTION_SET_VIBRATE carrying false.
        tap(R.id.sb_shock);
        assertEquals(false, get("message_shock", true));
        assertFalse(lastSent("ACTION_SET_VIBRATE").getBooleanExtra("message_shock", true));
    }

    @Test
    public void notificationAppSwitchesNeedAccessAndExtendedRowsFollowFirmware() throws Exception {
        // apps and keys are parallel arrays: keys[i] + "_notification" is the preference for
        // apps[i].
        int[] apps = { R.id.sb_wechat, R.id.sb_qq, R.id.sb_fb, R.id.sb_twitter, R.id.sb_whatsapp, R.id.sb_instagram,
                R.id.sb_line };
        String[] keys = { "wechat", "qq", "fb", "twitter", "whatsapp", "instagram", "line" };
        open(R.id.rl_notify);
        for (int i = 0; i < apps.length; i++) {
            // Without notification-listener access, every app tap must open a new dialog while
            // still storing the switch as on.
            Dialog before = latestDialog();
            tap(apps[i]);
            assertNotSame(before, latestDialog());
            assertEquals(true, get(keys[i] + "_notification", false));
        }
        latestDialog().dismiss();
        // Pausing and resuming re-checks access; with none granted, every app switch is unchecked
        // and its preference reset to false.
        controller.pause().resume();
        idle();
        for (int i = 0; i < apps.length; i++) {
            assertFalse(checked(apps[i]));
            assertEquals(false, get(keys[i] + "_notification", true));
        }

        // Granting listener access through the secure setting stops the dialog and lets the qq
        // switch survive a resume.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.obneno.ring.l8star/.Listener");
        Dialog before = latestDialog();
        tap(R.id.sb_qq);
        controller.pause().resume();
        idle();
        assertSame(before, latestDialog());
        assertTrue(checked(R.id.sb_qq));
        assertEquals(true, get("qq_notification", false));

        // Only "1.60.2" shows the five extended app rows; "1.5F.0" and an empty version hide them.
        String[] versions = { "1.60.2", "1.5F.0", "" };
        for (int i = 0; i < versions.length; i++) {
            // Going back and re-entering makes the page read the new firmware_version.
            back();
            put("firmware_version", versions[i]);
            tap(R.id.rl_notify);
            for (int row : new int[] { R.id.rl_fb, R.id.rl_twitter, R.id.rl_whatsapp, R.id.rl_instagram, R.id.rl_line }) {
                assertEquals(versions[i], i == 0 ? View.VISIBLE : View.GONE, view(row).getVisibility());
            }
        }
    }

    @Test
    public void profileDialogsStoreTheirValues() throws Exception {
        open(R.id.rl_userinfo);
        tap(R.id.rl_sex);
        Dialog sex = latestDialog();
        // Choosing woman and confirming stores user_sex 1 and shows the female label.
        sex.findViewById(R.id.rb_woman).performClick();
        sex.findViewById(R.id.tv_positive).performClick();
        idle();
        assertEquals(1, get("user_sex", 0));
        assertEquals(activity.getString(R.string.female), text(R.id.tv_sex));

        pick(R.id.rl_age, R.id.numberPicker, 33);
        assertEquals(33, get("user_age", 0));
        // 180 cm is also stored as 5.91 ft (180 / 30.48 = 5.906), checked to within 0.005.
        pick(R.id.rl_height, R.id.numberPicker, 180);
        assertEquals(180, get("user_height", 0));
        assertEquals(5.91f, (Float) get("user_height_foot", 0f), 0.005f);
        // 70 kg is also stored as 154 lb (70 × 2.2046 ≈ 154.3).
        pick(R.id.rl_weight, R.id.numberPicker, 70);
        assertEquals(70, get("user_weight", 0));
        assertEquals(154, get("user_weight_pound", 0));

        // Picker index 9 gives a target of 10000 steps, which also sends
        // ACTION_TARGET_STEPS_CHANGED.
        pick(R.id.rl_target, R.id.numberPicker, 9);
        assertEquals(10000, get("target_steps", 0));
        assertTrue(text(R.id.tv_target).startsWith("10000"));
        assertTrue(lastSent("ACTION_TARGET_STEPS_CHANGED") != null);
        pick(R.id.rlSleep, R.id.numberPicker, 7);
        assertEquals(7, get("target_sleep", 0));
        assertTrue(lastSent("ACTION_TARGET_SLEEP_CHANGED") != null);

        // The profile is not sent while the page is open; it goes out as ACTION_SET_PROFILE on
        // leaving, and the Settings row then shows the new step target.
        assertTrue(lastSent("ACTION_SET_PROFILE") == null);
        back();
        assertEquals(SettingFragment.class.getName(), page());
        assertEquals("10000", text(R.id.tv_steps));
        assertTrue(lastSent("ACTION_SET_PROFILE") != null);
    }

    @Test
    public void profileUnitsKeepBothValuesAndFeetCountHundredths() throws Exception {
        open(R.id.rl_userinfo);
        // The distance, height and weight unit rows each store their own preference, and the
        // metric value is kept alongside the imperial one.
        tap(R.id.unit_dist_miles);
        assertEquals("miles", get("unit", ""));
        assertTrue(lastSent("ACTION_UNIT_CHANGED") != null);

        tap(R.id.unit_height_foot);
        assertEquals("foot", get("unit_height", ""));
        // With no height set, the screen shows 5.51 ft, which matches 168 cm (168 / 30.48 = 5.51).
        assertEquals("5.51 " + activity.getString(R.string.foot), text(R.id.tv_height));
        tap(R.id.rl_height);
        // The feet dialog has a whole-feet picker and a hundredths picker, so 5 and 72 mean 5.72
        // ft, not 5 feet 72 inches.
        Dialog feet = latestDialog();
        ((NumberPicker) feet.findViewById(R.id.numberPicker_big)).setValue(8);
        ((NumberPicker) feet.findViewById(R.id.numberPicker_little)).setValue(50);
        feet.findViewById(R.id.tv_positive).performClick();
        idle();
        // 8.50 ft is refused: the dialog stays open and user_height keeps 168.
        assertTrue(feet.isShowing());
        assertEquals(168, get("user_height", 0));
        ((NumberPicker) feet.findViewById(R.id.numberPicker_big)).setValue(5);
        ((NumberPicker) feet.findViewById(R.id.numberPicker_little)).setValue(72);
        feet.findViewById(R.id.tv_positive).performClick();
        idle();
        assertEquals("5.72 " + activity.getString(R.string.foot), text(R.id.tv_height));
        // 5.72 ft stores 174 cm (5.72 × 30.48 = 174.3), and switching back to cm shows that stored
        // value.
        assertEquals(174, get("user_height", 0));
        assertEquals(5.72f, (Float) get("user_height_foot", 0f), 0f);
        tap(R.id.unit_height_cm);
        assertEquals("174 " + activity.getString(R.string.cm), text(R.id.tv_height));

        tap(R.id.unit_weight_pounds);
        // The stored kilograms, shown in pounds, read 121.
        assertEquals("121 " + activity.getString(R.string.pounds), text(R.id.tv_weight));
        // Picking 200 lb stores 91 kg (200 / 2.2046 = 90.7).
        pick(R.id.rl_weight, R.id.numberPicker, 200);
        assertEquals(200, get("user_weight_pound", 0));
        assertEquals(91, get("user_weight", 0));
        tap(R.id.unit_weight_kg);
        assertEquals("kg", get("unit_weight", ""));
        assertEquals("91 " + activity.getString(R.string.kg), text(R.id.tv_weight));
    }

    @Test
    public void detailTabsKeepEachPageOnceMadeAndBackReturns() {
        // Needs no ring: the sport and sleep rows on the home page open their detail pages
        // directly.
        start();
        int[] rows = { R.id.rl_sport, R.id.rl_sleep };
        // Paired with rows: the sport page goes back through iv_left, the sleep page through
        // tv_left.
        int[] backs = { R.id.iv_left, R.id.tv_left };
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            // The detail page is found by its class-name tag, and its tabs live in its child
            // fragment manager.
            FragmentManager pages = activity.getSupportFragmentManager().findFragmentByTag(page()).getChildFragmentManager();
            Fragment day = pages.findFragmentByTag("day");
            assertTrue(day.isVisible());
            ((CompoundButton) view(R.id.rb_week)).setChecked(true);
            idle();
            Fragment week = pages.findFragmentByTag("month");
            assertTrue(week.isVisible());
            assertTrue(day.isHidden());
            ((CompoundButton) view(R.id.rb_day)).setChecked(true);
            idle();
            // Switching back to day reuses the same fragment instance rather than making a new
            // one.
            assertSame(day, pages.findFragmentByTag("day"));
            assertTrue(day.isVisible() && week.isHidden());
            assertEquals(activity.getString(R.string.day), ((TextView) day.getView()).getText().toString());
            view(backs[i]).performClick();
            idle();
            assertEquals(HomePageFragment.class.getName(), page());
        }
    }
}
