/*
 * Checks the Settings page of the ring app in Robolectric. It covers what each row does depending
 * on whether a ring is bound (manual_disconnect false) and on the static
 * BluetoothLeService.sConnectionState: the toasts it shows, the pages it opens and the broadcasts
 * it sends. openSettings sets both values before entering Settings. reset returns the connection
 * state and the static SettingFragment.isClickPhoto to their defaults after each test. assertToast
 * checks the running toast count, the latest toast text, and that Settings is still on top.
 */
package com.obneno.ring.l8star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obneno.ring.l8star.fragment.AlarmFragment;
import com.obneno.ring.l8star.fragment.FeaturesFragment;
import com.obneno.ring.l8star.fragment.NotificationSettingsFragment;
import com.obneno.ring.l8star.fragment.PhotoFragment;
import com.obneno.ring.l8star.fragment.RestoreFragment;
import com.obneno.ring.l8star.fragment.SearchFragment;
import com.obneno.ring.l8star.fragment.SettingFragment;
import com.obneno.ring.l8star.fragment.ThirdPartyFragment;
import com.obneno.ring.l8star.fragment.UserInfoFragment;
import com.obneno.ring.l8star.service.BluetoothLeService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class SettingsTest extends AppTest {
    private static final String APP = "com.obneno.ring.l8star.";
    /**
     * Settings is identified by its fragment class name, which is what page() is compared with.
     */
    private static final String SETTINGS = SettingFragment.class.getName();

    @After
    public void reset() {
        BluetoothLeService.sConnectionState = 0;
        SettingFragment.isClickPhoto = false;
    }

    /**
     * bound false stores manual_disconnect true; state is written to the static field before
     * Settings is opened.
     */
    private void openSettings(boolean bound, int state) {
        start();
        put("manual_disconnect", !bound);
        BluetoothLeService.sConnectionState = state;
        click(R.id.rl_setting);
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    /**
     * count is the total number of toasts shown so far in the test, not the number since the last
     * call.
     */
    private void assertToast(int text, int count) {
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
        assertEquals(SETTINGS, page());
    }

    @Test
    public void showsVersionStepsAndFollowsUpgradeAndRestoreMarks() {
        start();
        put("target_steps", 9000);
        click(R.id.rl_setting);
        // The version row shows 1.4.5, and the step row reads target_steps.
        assertEquals("1.4.5", ((TextView) onTop(R.id.tv_version)).getText().toString());
        assertEquals("9000", ((TextView) onTop(R.id.tv_steps)).getText().toString());
        View mark = onTop(R.id.tv_ota_state);
        View restore = onTop(R.id.rl_restore_factory);
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals(View.GONE, restore.getVisibility());
        // Storing both flags shows nothing by itself. Each mark follows its own broadcast, so
        // ACTION_CHK_UPGRADE shows only the upgrade mark and the restore row waits for
        // ACTION_CHK_RESTORE.
        put("ota_available", true);
        put("has_restore", true);
        broadcast(APP + "ACTION_CHK_UPGRADE");
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(View.GONE, restore.getVisibility());
        broadcast(APP + "ACTION_CHK_RESTORE");
        assertEquals(View.VISIBLE, restore.getVisibility());
    }

    @Test
    public void withoutABoundRingRowsAndUpgradeSayBindFirst() throws Exception {
        // Unbound but with state 2, so the bind-first toast comes from the binding check alone.
        openSettings(false, 2);
        int[] rows = { R.id.rl_search, R.id.rl_alarm, R.id.rl_features, R.id.rl_photo, R.id.rl_notify };
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertToast(R.string.bind_device_fist, i + 1);
        }
        // Bound with state 0 still gives the upgrade row the same bind-first toast.
        put("manual_disconnect", false);
        BluetoothLeService.sConnectionState = 0;
        tap(R.id.rl_upgrade);
        assertToast(R.string.bind_device_fist, rows.length + 1);
    }

    @Test
    public void boundAndConnectedRowsOpenAndFindAsksForVibration() throws Exception {
        openSettings(true, 2);
        tap(R.id.rl_search);
        assertTrue(sentActions().contains(APP + "ACTION_FIND_WRISTBAND"));

        // Resetting the static time lets the first success broadcast show a toast; the second
        // arrives at once and adds none, so the count stays 1.
        setStatic("TOAST_FIND_SUCCESS_TIME", 0L);
        broadcast(APP + "ACTION_FIND_WRISTBAND_SUCCESSFUL");
        broadcast(APP + "ACTION_FIND_WRISTBAND_SUCCESSFUL");
        assertToast(R.string.search_success, 1);

        // With message_shock false, search sends no find action and instead offers a dialog whose
        // positive button opens notification settings.
        put("message_shock", false);
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        tap(R.id.rl_search);
        assertFalse(sentActions().contains(APP + "ACTION_FIND_WRISTBAND"));
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(NotificationSettingsFragment.class.getName(), page());
        back();

        int[] rows = { R.id.rl_alarm, R.id.rl_features, R.id.rl_notify, R.id.rl_photo };
        Class<?>[] pages = { AlarmFragment.class, FeaturesFragment.class, NotificationSettingsFragment.class,
                PhotoFragment.class };
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertEquals(pages[i].getName(), page());
            tap(R.id.ll_back); // each page's own back
            assertEquals(SETTINGS, page());
        }
    }

    @Test
    public void boundButAwayRowsSyncAndOpenWhenTimeIsSetOnlyFromSettings() throws Exception {
        // Bound but with state 0 and a stored target_address: alarm, features and search show a
        // syncing toast and act only after ACTION_SET_TIME_SUCCESSFUL.
        openSettings(true, 0);
        put("target_address", "00:11:22:33:44:55");
        int[] rows = { R.id.rl_alarm, R.id.rl_features };
        Class<?>[] pages = { AlarmFragment.class, FeaturesFragment.class };
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertToast(R.string.syncing, i + 1);
            broadcast(APP + "ACTION_SET_TIME_SUCCESSFUL");
            assertEquals(pages[i].getName(), page());
            back();
        }

        tap(R.id.rl_search);
        assertToast(R.string.syncing, 3);
        broadcast(APP + "ACTION_SET_TIME_SUCCESSFUL");
        assertTrue(sentActions().contains(APP + "ACTION_FIND_WRISTBAND"));

        // The notify tap is left pending while user info opens directly. A time-set broadcast then
        // neither replaces user info nor, after going back, opens notify from Settings.
        tap(R.id.rl_notify);
        tap(R.id.rl_userinfo);
        broadcast(APP + "ACTION_SET_TIME_SUCCESSFUL");
        assertEquals(UserInfoFragment.class.getName(), page());
        back();
        broadcast(APP + "ACTION_SET_TIME_SUCCESSFUL");
        assertEquals(SETTINGS, page());
    }

    @Test
    public void profileDeviceRestoreAndThirdPartyOpen() throws Exception {
        // Unbound and disconnected: these four rows open anyway.
        openSettings(false, 0);
        int[] rows = { R.id.rl_userinfo, R.id.rl_mine, R.id.rl_restore_factory, R.id.rl_third_party };
        Class<?>[] pages = { UserInfoFragment.class, SearchFragment.class, RestoreFragment.class,
                ThirdPartyFragment.class };
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertEquals(pages[i].getName(), page());
            back();
        }
    }

    @Test
    public void clicksWithin300msCountOnce() throws Exception {
        openSettings(false, 0);
        // The first click shows the bind-first toast and records the click time.
        tap(R.id.rl_upgrade);
        // The guard reads the wall clock: the last click is set 100 ms, then 400 ms, back.
        long[] agos = { 100, 400 };
        for (int i = 0; i < agos.length; i++) {
            // A CLICK_PAGE_TIME 100 ms ago falls inside the 300 ms window, so no toast is added
            // and the count stays 1; 400 ms ago lets the click through and the count becomes 2.
            setStatic("CLICK_PAGE_TIME", System.currentTimeMillis() - agos[i]);
            onTop(R.id.rl_upgrade).performClick();
            idle();
            assertEquals(1 + i, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void targetStepsInputKeepsShowsAndAnnouncesANumber() throws Exception {
        openSettings(false, 0);
        TextView steps = (TextView) onTop(R.id.tv_steps);
        // Empty and "0" keep the 8000 default and send nothing; "12000" is kept; "123456" is
        // capped at 99999.
        String[] inputs = { "", "0", "12000", "123456" };
        String[] shown = { "8000", "8000", "12000", "99999" };
        for (int i = 0; i < inputs.length; i++) {
            // Even indexes tap the row and odd ones the number itself; both open the input dialog.
            tap(i % 2 == 0 ? R.id.rl_steps : R.id.tv_steps);
            MaterialDialog dialog = (MaterialDialog) latestDialog();
            dialog.getInputEditText().setText(inputs[i]);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            assertEquals(shown[i], steps.getText().toString());
            assertEquals(Integer.parseInt(shown[i]), get("target_steps", 8000));
            // contains is cumulative, so false for the first two inputs proves those inputs sent
            // no ACTION_TARGET_STEPS_CHANGED.
            assertEquals(i >= 2, sentActions().contains(APP + "ACTION_TARGET_STEPS_CHANGED"));
        }
    }
}
