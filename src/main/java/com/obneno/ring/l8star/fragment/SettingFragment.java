/*
 * Runs the settings screen of the ring app. init registers a broadcast receiver and fills in the
 * step target, app version and the restore and upgrade indicators from SPUtils. onClick either
 * opens a sub-page right away or, when the device is not connected, starts a connection and stores
 * the requested row in pageSchedule. chkPageSchedule replays that row once
 * ACTION_SET_TIME_SUCCESSFUL arrives. The upgrade row asks aliyun for OTA files, and the receiver
 * then checks battery state before downloading. Every OTA dialog clears Aliyun.otaGetting on
 * dismiss, and onDestroy unregisters the receiver.
 */
package com.obneno.ring.l8star.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.activity.MainActivity;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.update.Aliyun;
import com.obneno.ring.l8star.utils.SPUtils;

public class SettingFragment extends BaseFragment {
    /**
     * Gates the Log.i calls in onDestroy, the receiver and setIntentFilter.
     */
    public static final boolean DEBUG = true;
    public static final String TAG = SettingFragment.class.getSimpleName();

    @BindView(R.id.rl_search) RelativeLayout rlSearch;
    @BindView(R.id.rl_userinfo) RelativeLayout rlUserinfo;
    @BindView(R.id.rl_alarm) RelativeLayout rlAlarm;
    @BindView(R.id.rl_upgrade) RelativeLayout rlUpgrade;
    @BindView(R.id.rl_restore_factory) RelativeLayout rl_restore;
    @BindView(R.id.rl_third_party) RelativeLayout rl_3rdParty;

    @BindView(R.id.rl_background) RelativeLayout rl_background;

    @BindView(R.id.tv_version) TextView tvVersion;
    @BindView(R.id.tv_ota_state) TextView tvUpgradeState;
    @BindView(R.id.tv_steps) TextView tv_steps;

    @BindView(R.id.iv_left) ImageView ivLeft;
    @BindView(R.id.iv_righ) ImageView ivRigh;
    @BindView(R.id.tv_right) TextView tvRight;
    @BindView(R.id.tv_title) TextView tvTitle;
    @BindView(R.id.tv_left) TextView tvLeft;

    /**
     * Time of the last find-success broadcast. It is static, so every instance shares it, and it
     * is used to suppress repeat toasts within 1000 ms.
     */
    private static long TOAST_FIND_SUCCESS_TIME = 0L;
    /**
     * Time of the last accepted click, shared by all instances. onClick compares it against 300 ms
     * and 1000 ms windows.
     */
    private static long CLICK_PAGE_TIME = 0L;

    /**
     * Set when the photo page is pushed. The next click arriving within 1000 ms of the last
     * accepted click is then swallowed, and the flag is cleared.
     */
    public static boolean isClickPhoto = false;

    private Aliyun aliyun;
    /**
     * View id of the row whose page should open once a pending connection finishes; 0 means
     * nothing is queued.
     */
    private int pageSchedule = 0;

    @Override
    protected int getResourceId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void init() {
        // Must stay paired with unregisterReceiver in onDestroy, otherwise the receiver outlives
        // the fragment.
        getContext().registerReceiver(receiver,setIntentFilter());

        ivLeft.setImageResource(R.drawable.arrow_left_white);
        tvTitle.setText(getString(R.string.setting));

        // Both checks read stored flags, so the rows reflect the last values saved before the
        // screen opened.
        chkRestore();
        chkUpgrade();
        // Shows 8000 when no target has been saved yet.
        tv_steps.setText(String.valueOf(SPUtils.get(getContext(), "target_steps", 8000)));

        PackageManager manager = getContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // aliyun is first set here. The upgrade click and the ACTION_OTA_SEARCHED branch both call
        // through this instance.
        aliyun = new Aliyun(mContext);
        aliyun.initOSSClient();
    }

    @OnClick({R.id.rl_userinfo, R.id.rl_upgrade, R.id.rl_alarm, R.id.iv_left, R.id.rl_photo, R.id.rl_features, R.id.rl_mine, R.id.rl_notify, R.id.rl_search, R.id.rl_steps, R.id.rl_restore_factory, R.id.rl_third_party, R.id.tv_steps})
    public synchronized void onClick(View view) {
        // Ignore clicks that follow the previous one within 300 ms
        if(System.currentTimeMillis() - CLICK_PAGE_TIME > 0 && System.currentTimeMillis() - CLICK_PAGE_TIME < 300) return;

        // Example: the photo page is pushed at t=0, so CLICK_PAGE_TIME=0. A click at t=600 passes
        // the 300 ms guard but is dropped here, and the flag resets. A later click at t=1200 goes
        // through normally.
        if(isClickPhoto && System.currentTimeMillis() - CLICK_PAGE_TIME < 1000) {
            isClickPhoto = false;
            return;
        } else {
            // Only accepted clicks move the timestamp, so dropped clicks never extend the debounce
            // window.
            CLICK_PAGE_TIME = System.currentTimeMillis();
        }

        // Most device rows share one pattern. A stored manual_disconnect flag shows a bind-first
        // toast. A live connection opens the page. Otherwise, a saved target_address triggers a
        // syncing toast, records the row in pageSchedule and starts connectToBLE. An empty address
        // does nothing.
        switch (view.getId()) {
            case R.id.tv_steps:
            case R.id.rl_steps:
                showInputDialog();
                break;
            case R.id.iv_left:
                popFragment();
                break;
            case R.id.rl_search:
                if((Boolean) SPUtils.get(getContext(), "manual_disconnect", false)) {
                    Toast.makeText(getContext(), getString(R.string.bind_device_fist), Toast.LENGTH_LONG).show();
                } else {
                    // When connected, the find request is sent only if checkVibrateEnable confirms
                    // vibration is on; otherwise that method shows its own prompt.
                    if(mainActivity.getConnectionState()) {
                        if(checkVibrateEnable()) {
                            Intent findIntent = new Intent("com.obneno.ring.l8star.ACTION_FIND_WRISTBAND");
                            getContext().sendBroadcast(findIntent);
                        }
                    } else {
                        String address = (String) SPUtils.get(getContext(), "target_address", "");
                        if(!address.equalsIgnoreCase("")) {
                            Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
                            // chkPageSchedule replays this find request after the time sync that
                            // follows the connection.
                            pageSchedule = R.id.rl_search;
                            mainActivity.connectToBLE(address);
                        }
                    }
                }
                break;
            case R.id.rl_restore_factory:
                pushFragment(RestoreFragment.newInstance());
                break;
            case R.id.rl_third_party:
                pushFragment(ThirdPartyFragment.newInstance());
                break;
            case R.id.rl_userinfo:
                pushFragment(UserInfoFragment.newInstance());
                break;
            case R.id.rl_alarm:
                if((Boolean) SPUtils.get(getContext(), "manual_disconnect", false)) {
                    Toast.makeText(getContext(), getString(R.string.bind_device_fist), Toast.LENGTH_LONG).show();
                } else {
                    if(mainActivity.getConnectionState()) {
                        pushFragment(AlarmFragment.newInstance());
                    } else {
                        String address = (String) SPUtils.get(getContext(), "target_address", "");
                        if(!address.equalsIgnoreCase("")) {
                            Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
                            pageSchedule = R.id.rl_alarm;
                            mainActivity.connectToBLE(address);
                        }
                    }
                }
                break;
            case R.id.rl_features:
                if((Boolean) SPUtils.get(getContext(), "manual_disconnect", false)) {
                    Toast.makeText(getContext(), getString(R.string.bind_device_fist), Toast.LENGTH_LONG).show();
                } else {
                    if(mainActivity.getConnectionState()) {
                        pushFragment(FeaturesFragment.newInstance());
                    } else {
                        String address = (String) SPUtils.get(getContext(), "target_address", "");
                        if(!address.equalsIgnoreCase("")) {
                            Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
                            pageSchedule = R.id.rl_features;
                            mainActivity.connectToBLE(address);
                        }
                    }
                }
                break;
            case R.id.rl_upgrade:
                // This row checks BluetoothLeService.sConnectionState directly rather than
                // manual_disconnect. It also never queues a connection, so it simply refuses when
                // the device is not connected.
                if(BluetoothLeService.sConnectionState != BluetoothProfile.STATE_CONNECTED) {
                    Toast.makeText(getContext(), getString(R.string.bind_device_fist), Toast.LENGTH_LONG).show();
                } else {
                    // The otaGetting flag blocks a second fetch while one is running. It is
                    // cleared by the three dialog dismiss listeners and by onDestroy.
                    if(!Aliyun.otaGetting) {
                        aliyun.getOTAFiles();
                    }
                }
                break;
            case R.id.rl_photo:
                if((Boolean) SPUtils.get(getContext(), "manual_disconnect", false)) {
                    Toast.makeText(getContext(), getString(R.string.bind_device_fist), Toast.LENGTH_LONG).show();
                } else {
                    if(mainActivity.getConnectionState()) {
                        pushFragment(PhotoFragment.newInstance());
                        // Set after the push so the guard at the top of onClick drops a click that
                        // lands within the next second.
                        isClickPhoto = true;
                    } else {
                        String address = (String) SPUtils.get(getContext(), "target_address", "");
                        if(!address.equalsIgnoreCase("")) {
                            Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
                            pageSchedule = R.id.rl_photo;
                            mainActivity.connectToBLE(address);
                        }
                    }
                }
                break;
            case R.id.rl_mine:
                pushFragment(SearchFragment.newInstance());
                break;
            case R.id.rl_notify:
                if((Boolean) SPUtils.get(getContext(), "manual_disconnect", false)) {
                    Toast.makeText(getContext(), getString(R.string.bind_device_fist), Toast.LENGTH_LONG).show();
                } else {
                    if(mainActivity.getConnectionState()) {
                        pushFragment(NotificationSettingsFragment.newInstance());
                    } else {
                        String address = (String) SPUtils.get(getContext(), "target_address", "");
                        if(!address.equalsIgnoreCase("")) {
                            Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
                            pageSchedule = R.id.rl_notify;
                            mainActivity.connectToBLE(address);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shown on ACTION_OTA_REQUEST. Update broadcasts ACTION_OTA_CONFIRMED and Later does nothing.
     * Dismissal in either case clears otaGetting so another upgrade tap can start a fresh fetch.
     */
    private void showOTAUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.could_upgrade);

        builder.setPositiveButton(R.string.update,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent otaIntent = new Intent("com.obneno.ring.l8star.ACTION_OTA_CONFIRMED");
                        // Sent through mContext, so the confirmation goes out as an app-wide
                        // broadcast.
                        mContext.sendBroadcast(otaIntent);
                    }
                });

        builder.setNegativeButton(R.string.later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Aliyun.otaGetting = false;
            }
        });
        builder.show();
    }

    /**
     * Shown when aliyun.chkOTA reports no newer firmware. Dismissing it re-enables the upgrade
     * row.
     */
    private void showLatestDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.latest_version);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Aliyun.otaGetting = false;
            }
        });
        builder.show();
    }

    /**
     * Shown instead of downloading when the battery is below 50 percent and not charging.
     * Dismissing it clears otaGetting.
     */
    private void showLowBattDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.low_battery_for_ota);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Aliyun.otaGetting = false;
            }
        });
        builder.show();
    }

    private void chkDisplay() {

    }

    /**
     * Hides the restore-factory row unless has_restore is stored as true, with false as the
     * default. It runs at init and again on ACTION_CHK_RESTORE.
     */
    private void chkRestore() {
        final boolean restore = (boolean)SPUtils.get(getContext(),
                "has_restore",
                false);

        // The visibility change is posted through runOnUiThread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!restore) {
                    rl_restore.setVisibility(View.GONE);
                }else {
                    rl_restore.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the upgrade badge only when ota_available is stored as true. It runs at init and on
     * ACTION_CHK_UPGRADE.
     */
    private void chkUpgrade() {
        final boolean upgrade = (boolean)SPUtils.get(getContext(),
                "ota_available",
                false);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!upgrade) {
                    tvUpgradeState.setVisibility(View.GONE);
                }else {
                    tvUpgradeState.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void chkMeasure() {

    }

    /**
     * Opens a numeric input dialog for the daily step target. The value is saved to target_steps
     * and ACTION_TARGET_STEPS_CHANGED is broadcast, which this fragment's own receiver also
     * handles.
     */
    private void showInputDialog() {
        new MaterialDialog.Builder(getContext())
                .content(getString(R.string.enter_target_step))
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Blank input is ignored, leaving the stored target untouched.
                        if(input.toString().trim().length() > 0) {
                            double i = Double.parseDouble(input.toString().trim());
                            // Zero is ignored here, so only positive targets are saved.
                            if(i > 0) {
                                // Target steps are capped at 99999
                                int key = 99999;
                                // Example: "120000" parses to 120000.0, which exceeds 99999, so
                                // key stays 99999. "5000" reaches Integer.parseInt and gives 5000.
                                if(Double.parseDouble(input.toString().trim()) > key)
                                    key = 99999;
                                else
                                    key = Integer.parseInt(input.toString().trim());
                                tv_steps.setText(String.valueOf(key));
                                SPUtils.put(getContext(), "target_steps", key);
                                // Other components listening for this action can pick up the new
                                // target_steps value.
                                getContext().sendBroadcast(new Intent("com.obneno.ring.l8star.ACTION_TARGET_STEPS_CHANGED"));
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Returns the stored message_shock flag, defaulting to false. When it is false, a dialog
     * offers to open notification settings and the caller skips the find broadcast.
     */
    private boolean checkVibrateEnable() {
        boolean isShock = (Boolean) SPUtils.get(getContext(), "message_shock", false);
        if(!isShock) {
            new MaterialDialog.Builder(getContext())
                    .content(getString(R.string.open_vibrate))
                    .positiveText(getString(R.string.yes))
                    .negativeText(getString(R.string.no))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Yes pushes the notification settings page.
                            pushFragment(NotificationSettingsFragment.newInstance());
                        }
                    })
                    .show();
        }
        return isShock;
    }

    public static Fragment newInstance() {
        return new SettingFragment();
    }

    /**
     * onDestroy resets the shared OTA flag and any queued page so a recreated fragment starts
     * clean, then unregisters the receiver registered in init.
     */
    @Override
    public void onDestroy() {
        if(DEBUG) Log.i(TAG, "onDestroy()");
        super.onDestroy();

        Aliyun.otaGetting = false;
        pageSchedule = 0;
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Dispatches on the action string. Each action handled here must also be added in
     * setIntentFilter, or it never arrives.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(DEBUG) Log.i(TAG, "action = " + action);
            if (action.equals("com.obneno.ring.l8star.ACTION_FIND_WRISTBAND_SUCCESSFUL")) {
                // Example: successes at t=0 and t=700 show one toast, because the timestamp
                // updates on every success. A steady stream every 700 ms therefore shows only the
                // first toast.
                if(System.currentTimeMillis() - TOAST_FIND_SUCCESS_TIME > 1000) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getString(R.string.search_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                TOAST_FIND_SUCCESS_TIME = System.currentTimeMillis();
            } else if (action.equals("com.obneno.ring.l8star.ACTION_CHK_DISPLAY")) {
                chkDisplay();
            } else if (action.equals("com.obneno.ring.l8star.ACTION_CHK_RESTORE")) {
                chkRestore();
            } else if (action.equals("com.obneno.ring.l8star.ACTION_CHK_UPGRADE")) {
                chkUpgrade();
            } else if (action.equals("com.obneno.ring.l8star.ACTION_CHK_MEASURE")) {
                chkMeasure();
            } else if (action.equals("com.obneno.ring.l8star.ACTION_SET_TIME_SUCCESSFUL")) { //同步时间结束
                // Connection setup ends with a time sync, so this is the point where a queued row
                // from onClick is opened.
                chkPageSchedule();
            } else if (action.equals("com.obneno.ring.l8star.ACTION_OTA_SEARCHED")) {
                // A newer firmware build was found, so battery is checked before the download
                // starts.
                if(aliyun.chkOTA()) {
                    boolean isLowBatt = false;
                    // Missing values default to not charging at 0 percent, so an unknown battery
                    // state counts as low.
                    final int currentStatus = (int)SPUtils.get(mContext, "batt_status", MainActivity.BATT_STATE_NOT_CHARGING);
                    int currentCapacity = (int)SPUtils.get(mContext, "batt_percentage", 0);
                    // Example: 40 percent and not charging shows the low-battery dialog. 40
                    // percent while charging downloads. Exactly 50 percent downloads.
                    if(currentCapacity < 50) {
                        if (currentStatus != MainActivity.BATT_STATE_CHARGING) {
                            isLowBatt = true;
                        }
                    }

                    if(isLowBatt) {
                        showLowBattDialog();
                    } else {
                        aliyun.downloadOTAFile();
                    }
                } else {
                    showLatestDialog();
                }
            } else if(action.equals("com.obneno.ring.l8star.ACTION_OTA_REQUEST")) {
                showOTAUpdateDialog();
            } else if (action.equals("com.obneno.ring.l8star.ACTION_TARGET_STEPS_CHANGED")) {
                // Refreshes the label after showInputDialog or any other sender changes
                // target_steps.
                tv_steps.setText(String.valueOf(SPUtils.get(getContext(), "target_steps", 8000)));
            }
        }
    };

    /**
     * Static builder of the action list for the receiver. It must stay in step with the branches
     * in onReceive.
     */
    private static IntentFilter setIntentFilter() {
        if(DEBUG) Log.i(TAG, "setIntentFilter()");
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.obneno.ring.l8star.ACTION_FIND_WRISTBAND_SUCCESSFUL");
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_CHK_DISPLAY");
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_CHK_RESTORE");
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_CHK_UPGRADE");
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_CHK_MEASURE");
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_SET_TIME_SUCCESSFUL");

        intentFilter.addAction("com.obneno.ring.l8star.ACTION_OTA_SEARCHED");
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_OTA_REQUEST");
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_TARGET_STEPS_CHANGED");

        return intentFilter;
    }

    /**
     * Compares the current fragment name with this class name. If another page is on top, the
     * queued row is dropped instead of pushing a page over it.
     */
    private void chkPageSchedule() {
        if(!mainActivity.getCurrentFragment().equals(SettingFragment.class.getName())) {
            pageSchedule = 0;
        } else {
            // Opens the queued page with the same targets as the connected branches of onClick.
            // The default case covers 0, meaning nothing was queued.
            switch (pageSchedule) {
                case R.id.rl_alarm:
                    pushFragment(AlarmFragment.newInstance());
                    break;
                case R.id.rl_features:
                    pushFragment(FeaturesFragment.newInstance());
                    break;
                case R.id.rl_notify:
                    pushFragment(NotificationSettingsFragment.newInstance());
                    break;
                case R.id.rl_photo:
                    pushFragment(PhotoFragment.newInstance());
                    break;
                case R.id.rl_search:
                    // Repeats the vibration check, so the find request still waits for
                    // message_shock after a delayed connection.
                    if(checkVibrateEnable()) {
                        Intent findIntent = new Intent("com.obneno.ring.l8star.ACTION_FIND_WRISTBAND");
                        getContext().sendBroadcast(findIntent);
                    }
                    break;
                default:
                    break;
            }
            // Cleared after handling, so a later time sync does not reopen the same page.
            pageSchedule = 0;
        }
    }
}
