/*
 * Hosts the app's main screen and links the UI to the Bluetooth service. init() pushes the home
 * fragment, registers a broadcast receiver, seeds default preferences, starts BluetoothLeService
 * and checks for a newer app build. Most later work arrives as broadcasts: the receiver shows or
 * hides the syncing, OTA and APK download dialogs, raises battery and long-sit notifications, and
 * starts the firmware OTA task. The APK download runs on an OkHttp thread and reports progress by
 * broadcasting back to the same receiver, which installs the file only after a signature check.
 * Static flags such as isForeground, isManualSync and isFirstSync expose activity state to other
 * classes.
 */
package com.obneno.ring.l8star.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.socialize.UMShareAPI;
import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star._log._DB;
import com.obneno.ring.l8star.camera.SystemCameraProxy;
import com.obneno.ring.l8star.fragment.HomePageFragment;
import com.obneno.ring.l8star.fragment.UserInfoFragment;
import com.obneno.ring.l8star.model.StateModel;
import com.obneno.ring.l8star.service.BluetoothLeService;
import com.obneno.ring.l8star.thirdparty.WerunApi;
import com.obneno.ring.l8star.update.Aliyun;
import com.obneno.ring.l8star.update.OTA;
import com.obneno.ring.l8star.utils.FileAccessor;
import com.obneno.ring.l8star.utils.PackageUtil;
import com.obneno.ring.l8star.utils.SPUtils;
import com.xdandroid.hellodaemon.IntentWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Fragments are stacked in R.id.rl_container with each fragment's class name used as both its tag
 * and its back-stack name, which lets pushFragment skip duplicates and getCurrentFragment report
 * the top class.
 */
@SuppressWarnings("all")
public class MainActivity extends BaseActivity {
	public static final String TAG = MainActivity.class.getSimpleName();
	public static final boolean DEBUG = true;
	public static final int PERMISSION_REQUEST_CODE = 110; // unique number

	/**
	 * Static so code outside the activity can read these flags without a reference; isForeground
	 * flips in onResume and onPause, while isManualSync is set by ACTION_START_MANUAL_SYNC and
	 * cleared by ACTION_SYNC_END in the receiver.
	 */
	public static boolean isForeground = false; // check if activity goes to
												// foreground
	public static boolean isManualSync = false; // set when the user starts a
												// manual sync
	public static boolean isFirstSync = false;
	/**
	 * isDestroy becomes true in onDestroy and false again in init; isFirstSync moves the opposite
	 * way, true in init and false on destroy.
	 */
	public static boolean isDestroy = false;
	private static long TOAST_SYNC_END_TIME = 0; // last toast sync_end
													// timestamp
	private static long TOAST_FIRST_SYNC_END_TIME = 0; // last toast
														// first_sync_end
														// timestamp
	private static long TOAST_SYNCING_TIME = 0; // last toast syncing timestamp
	private static long TOAST_FIRST_SYNCING_TIME = 0; // last toast first
														// syncing timestamp

	public static final int BATT_STATE_CHARGING = 1;
	/**
	 * Values expected in the batt_status extra of ACTION_READ_BATTERY; the receiver compares only
	 * against CHARGING, and NOT_CHARGING is also the default used when the extra is absent.
	 */
	public static final int BATT_STATE_CHARGED = 2;
	public static final int BATT_STATE_NOT_CHARGING = 3;

	private Aliyun aliyun;
	/**
	 * Created in init() and used only by werunRegister(), so werunRegister must not run before
	 * init.
	 */
	private WerunApi werun;

	private MaterialDialog apkUpdateDialog; // apk update alert
	private ProgressDialog apkProgressDialog; // apk download progress
	/**
	 * Recreated for each OTA run by initOTAProgressDialog; the ACTION_OTA_PROGRESS branch uses it
	 * without a null check, so that broadcast must only follow the start of an OTA run.
	 */
	private ProgressDialog otaProgressDialog; // ota progress
	/**
	 * Created lazily once by initSyncingDialog and then reused, so repeated sync triggers show a
	 * single spinner.
	 */
	private ProgressDialog syncingDialog;
	private MaterialDialog otaFailDialog;

	/**
	 * Registered in init() with the filter from setIntentFilter() and unregistered in onDestroy;
	 * each branch matches one action and updates dialogs, static flags or notifications.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "action = " + action);

			if (action.equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)) {
				disconnectFromBLE();
				finish();
			} else if (action.equals("com.obneno.ring.l8star.ACTION_GATT_CONNECTED")) {

			} else if (action.equals("com.obneno.ring.l8star.ACTION_GATT_DISCONNECTED")) {
				// A disconnect while the OTA dialog is up ends the update. The keep-screen-on flag
				// added by OTATask.onPreExecute is cleared, and progress short of max means not
				// every block was written, so the failure dialog appears. Example: with max 300
				// and progress 120 at disconnect, the fail dialog is shown; at 300 it is not.
				if (otaProgressDialog != null && otaProgressDialog.isShowing()) {
					otaProgressDialog.dismiss();

					// clear screen on flag
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (otaProgressDialog.getProgress() != otaProgressDialog.getMax()) {
						showOTAFailDialog();
					}
				}

				// Sync cannot continue without a link, so the spinner is closed here too.
				if (syncingDialog != null && syncingDialog.isShowing()) {
					syncingDialog.dismiss();
				}
			} else if (action.equals("com.obneno.ring.l8star.ACTION_SYNC_END")) {
				Log.i(TAG, "isManualSync = " + isManualSync);
				// Closes the spinner whichever trigger opened it, then clears the manual flag so
				// the next sync starts as automatic.
				if (syncingDialog != null && syncingDialog.isShowing()) {
					syncingDialog.dismiss();
				}
				isManualSync = false;
			} else if (action.equals("com.obneno.ring.l8star.ACTION_READ_BATTERY")) {
				// The defaults 90 and NOT_CHARGING mean a broadcast without extras falls between
				// both thresholds and raises no notification.
				int percentage = intent.getIntExtra("batt_percentage", 90);
				int state = intent.getIntExtra("batt_status", BATT_STATE_NOT_CHARGING);

				// Low warning at 20% or less unless charging; full notice at 95% or more only
				// while charging. Example: 15% and not charging gives the low notice, 97% and
				// charging gives the full one, 50% gives none.
				if (percentage <= 20) {
					if (state != BATT_STATE_CHARGING) {
						showBatteryNotification(BATTERY_LEVEL_LOW);
					}
				} else if (percentage >= 95) {
					if (state == BATT_STATE_CHARGING) {
						showBatteryNotification(BATTERY_LEVEL_FULL);
					}
				}

			} else if (action.equals("com.obneno.ring.l8star.ACTION_START_MANUAL_SYNC")) {
				isManualSync = true;

				initSyncingDialog();
			} else if (action.equals("com.obneno.ring.l8star.ACTION_START_SYNCING")) {
				// Shows the spinner only while the service's first-sync flag is set, then clears
				// that static flag so later ACTION_START_SYNCING broadcasts show no dialog unless
				// the service sets it again.
				if (BluetoothLeService.sFirstSyncing) {
					initSyncingDialog();
					BluetoothLeService.sFirstSyncing = false;
				}
			} else if (action.equals("com.obneno.ring.l8star.ACTION_SHOW_SYNCING_DIALOG")) {
				initSyncingDialog();
			} else if (action.equals("com.obneno.ring.l8star.ACTION_OTA_CONFIRMED")) {
				// Starts the firmware upload only when OTA holds data; a zero byte count makes the
				// confirmation do nothing.
				if (OTA.getBytesCount() != 0) {
					new OTATask().execute();
				}
			} else if (action.equals("com.obneno.ring.l8star.ACTION_OTA_PROGRESS")) {
				otaProgressDialog.incrementProgressBy(1);
			} else if (action.equals("com.obneno.ring.l8star.ACTION_APK_SEARCHED")) {

			} else if (action.equals("com.obneno.ring.l8star.ACTION_APK_TOTAL_LENGTH")) {
				// Each total-length broadcast builds a new progress dialog whose max is the
				// download size; a missing extra gives a max of 0.
				int length = intent.getIntExtra("apk_total_length", 0);
				initApkProgressDialog(length);
			} else if (action.equals("com.obneno.ring.l8star.ACTION_APK_CURRENT_LENGTH")) {
				// Progress updates are dropped when no download dialog is showing, for example
				// after dismissDialogs ran.
				if (apkProgressDialog != null && apkProgressDialog.isShowing()) {
					int current = intent.getIntExtra("apk_current_length", 0);
					apkProgressDialog.setProgress(current);
				}
			} else if (action.equals("com.obneno.ring.l8star.ACTION_APK_DOWNLOADED")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The showing check ties installation to an active download dialog; the
						// file at the fixed external path is installed only if it exists and its
						// package name and signatures match this app.
						if (apkProgressDialog != null && apkProgressDialog.isShowing()) {
							apkProgressDialog.dismiss();

							File file = new File(Environment.getExternalStorageDirectory(), "L8STAR.apk");
							if (file.exists() && hasMatchingSignature(file)) {
								PackageUtil.installApkPackage(getApplicationContext(), file.getPath());
							}
						}
					}
				});
			} else if (action.equals("com.obneno.ring.l8star.ACTION_LONGSIT_DETECTED")) {
				showLongSitNotification();
			} else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {

			}
		}
	};

	// ------------------------- cycle -----------------------------
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();

		// if other apps go to bg, our app's process will be alive too
		// so we use a field to check if our activity goes to bg indeed
		isForeground = true;

		// check if need to auto sync
		// from 0:00 to 9:01, auto sync is skipped
		chkAutoSync();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();

		isForeground = false;
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();

		// Static flags persist in the process after the activity goes, so they are reset here for
		// other classes to see that no live MainActivity remains.
		isDestroy = true;
		isFirstSync = false;

		// Pairs with registerReceiver in init(); without it the receiver registration would
		// outlive the activity.
		unregisterReceiver(receiver);

		EventBus.getDefault().unregister(this);

		/**
		 * When activity finish, un-show all the dialogs
		 */
		dismissDialogs();
	}
	// -------------------------------------------------------------

	@Override
	protected int getResourceId() {
		return R.layout.activity_main;
	}

	@Override
	protected void init() {
		Log.i(TAG, "init()");
		// The permission answer arrives asynchronously, which is why later steps such as
		// chkNewVersion check WRITE_EXTERNAL_STORAGE again themselves.
		requestPermissions();

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		Log.i(TAG, "manufacturer = " + manufacturer);
		Log.i(TAG, "model = " + model);

		// The home page goes onto the back stack, making it the single entry onBackPressed looks
		// for.
		pushFragment(null, HomePageFragment.newInstance());

		registerReceiver(receiver, setIntentFilter());

		// Each default writer adds only keys that are absent, so values the user already chose are
		// kept across launches.
		setDefaultPrefs();
		setDefaultPersonalSettings();
		setDefaultNotificationSettings();
		setDefaultDisplaySettings();
		// Runs after setDefaultDisplaySettings so its one-time reset of display_time_format is the
		// last write.
		forceSetTimeFormat();

		isDestroy = false;
		isFirstSync = true;

		aliyun = new Aliyun(mContext);
		aliyun.initOSSClient();

		werun = new WerunApi(this);

		// The service is started before chkNewVersion; chkAutoSync in onResume reads the service's
		// static connection state.
		startService(new Intent(this, BluetoothLeService.class));
		chkNewVersion();
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed()");
		try {
			// One back-stack entry means only the home page is left, so back is handed to
			// IntentWrapper instead of popping it; any of the three caught runtime exceptions
			// falls back to the default back behaviour.
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				IntentWrapper.onBackPressed(this);
			} else {
				super.onBackPressed();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			super.onBackPressed();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			super.onBackPressed();
		} catch (SecurityException e) {
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// The proxy exists only after startPhoto or startPicture; its exceptions are caught so
			// the share API below still receives the result.
			if (systemCameraProxy != null) {
				systemCameraProxy.onResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each denied permission turns off the feature that needs it: RECEIVE_SMS disables message
		// notifications, and READ_PHONE_STATE or READ_CONTACTS disables call notifications. The
		// permissions and grantResults arrays are read in parallel by index. An empty result
		// array, as when the request is interrupted, turns off both.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					if (permissions[i].equals(Manifest.permission.RECEIVE_SMS)
							&& grantResults[i] == PackageManager.PERMISSION_DENIED) {
						SPUtils.put(getBaseContext(), "message_notification", false);
					}
					if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
							&& grantResults[i] == PackageManager.PERMISSION_DENIED) {
						SPUtils.put(getBaseContext(), "call_notification", false);
					}
					if (permissions[i].equals(Manifest.permission.READ_CONTACTS)
							&& grantResults[i] == PackageManager.PERMISSION_DENIED) {
						SPUtils.put(getBaseContext(), "call_notification", false);
					}
				}
			} else {
				SPUtils.put(getBaseContext(), "call_notification", false);
				SPUtils.put(getBaseContext(), "message_notification", false);
			}
		}
	}

	private void requestPermissions() {
		// Runtime checks exist only from API 23; if any of the six checked permissions is missing,
		// all eight listed are requested in one prompt, and the answer comes back in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
								Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.RECEIVE_SMS, Manifest.permission.BROADCAST_SMS,
								Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
						PERMISSION_REQUEST_CODE);
			}
		}
	}

	/**
	 * create a folder on external storage
	 *
	 * @param folder
	 */
	public static void mkDir(String folder) {
		Log.i(TAG, "mkDir() - " + folder);
		// mkdirs also creates missing parent folders, and an existing folder is left untouched.
		// Example: "MS DB" becomes the MS DB folder directly under external storage.
		String path = Environment.getExternalStorageDirectory().toString() + "/" + folder + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	private void setDefaultPrefs() {
		/**
		 * manual disconnect
		 */
		if (!SPUtils.contains(getBaseContext(), "manual_disconnect")) {
			// manual_disconnect starts as true on a fresh install.
			SPUtils.put(getBaseContext(), "manual_disconnect", true);
		}
	}

	private void setDefaultPersonalSettings() {
		Log.i(TAG, "setDefaultPersonalSettings()");
		if (!SPUtils.contains(getBaseContext(), "new_formula")) {
			SPUtils.put(getBaseContext(), "new_formula", false);
		}
		if (!SPUtils.contains(getBaseContext(), "user_sex")) {
			SPUtils.put(getBaseContext(), "user_sex", 0);
		}
		if (!SPUtils.contains(getBaseContext(), "unit")) {
			SPUtils.put(getBaseContext(), "unit", "kilometers");
		}
		if (!SPUtils.contains(getBaseContext(), "user_age")) {
			SPUtils.put(getBaseContext(), "user_age", 20);
		}
		if (!SPUtils.contains(getBaseContext(), "user_height")) {
			SPUtils.put(getBaseContext(), "user_height", 168);
		}
		if (!SPUtils.contains(getBaseContext(), "user_height_foot")) {
			// The foot and pound defaults are derived from the stored metric values, so the metric
			// keys are written first. A stored height of 180 yields the foot value of 180 cm
			// rather than of 168. The Integer cast requires the stored value to be an int.
			int height = (Integer) SPUtils.get(getBaseContext(), "user_height", 168);
			float heightFoot = UserInfoFragment.cmToFt(height);
			SPUtils.put(getBaseContext(), "user_height_foot", heightFoot);
		}
		if (!SPUtils.contains(getBaseContext(), "user_weight")) {
			SPUtils.put(getBaseContext(), "user_weight", 55);
		}
		if (!SPUtils.contains(getBaseContext(), "user_weight_pound")) {
			int weight = (Integer) SPUtils.get(getBaseContext(), "user_weight", 55);
			int weightPounds = UserInfoFragment.kgToPounds(weight);
			SPUtils.put(getBaseContext(), "user_weight_pound", weightPounds);
		}
		if (!SPUtils.contains(getBaseContext(), "unit_height")) {
			SPUtils.put(getBaseContext(), "unit_height", "cm");
		}
		if (!SPUtils.contains(getBaseContext(), "unit_weight")) {
			SPUtils.put(getBaseContext(), "unit_weight", "kg");
		}
	}

	private void setDefaultNotificationSettings() {
		Log.i(TAG, "setDefaultNotificationSettings()");
		// Every per-app forwarding key starts false; only exceptions_prompt and message_shock
		// default to true.
		if (!SPUtils.contains(getBaseContext(), "exceptions_prompt")) {
			SPUtils.put(getBaseContext(), "exceptions_prompt", true);
		}

		if (!SPUtils.contains(getBaseContext(), "call_notification")) {
			SPUtils.put(getBaseContext(), "call_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "message_notification")) {
			SPUtils.put(getBaseContext(), "message_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "wechat_notification")) {
			SPUtils.put(getBaseContext(), "wechat_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "qq_notification")) {
			SPUtils.put(getBaseContext(), "qq_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "fb_notification")) {
			SPUtils.put(getBaseContext(), "fb_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "twitter_notification")) {
			SPUtils.put(getBaseContext(), "twitter_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "whatsapp_notification")) {
			SPUtils.put(getBaseContext(), "whatsapp_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "instagram_notification")) {
			SPUtils.put(getBaseContext(), "instagram_notification", false);
		}
		if (!SPUtils.contains(getBaseContext(), "line_notification")) {
			SPUtils.put(getBaseContext(), "line_notification", false);
		}
		/**
		 * message shock turn on/off
		 */
		if (!SPUtils.contains(getBaseContext(), "message_shock")) {
			SPUtils.put(getBaseContext(), "message_shock", true);
		}

		/**
		 * long sit
		 */
		if (!SPUtils.contains(getBaseContext(), "long_sit")) {
			SPUtils.put(getBaseContext(), "long_sit", false);
		}
		if (!SPUtils.contains(getBaseContext(), "protect_device")) {
			SPUtils.put(getBaseContext(), "protect_device", false);
		}
		if (!SPUtils.contains(getBaseContext(), "heart_rate")) {
			SPUtils.put(getBaseContext(), "heart_rate", false);
		}
	}

	private void setDefaultDisplaySettings() {
		Log.i(TAG, "setDefaultDisplaySettings()");
		// Stored as ints: time format 0 and language 1; steps, distance, calories, heart rate,
		// battery and blood pressure default to 1, while lift-to-view, rotate-to-switch and hr
		// assist default to 0.
		if (!SPUtils.contains(getBaseContext(), "display_time_format")) {
			SPUtils.put(getBaseContext(), "display_time_format", 0);
		}
		if (!SPUtils.contains(getBaseContext(), "display_language")) {
			SPUtils.put(getBaseContext(), "display_language", 1);
		}

		if (!SPUtils.contains(getBaseContext(), "display_steps")) {
			SPUtils.put(getBaseContext(), "display_steps", 1);
		}
		if (!SPUtils.contains(getBaseContext(), "display_distance")) {
			SPUtils.put(getBaseContext(), "display_distance", 1);
		}
		if (!SPUtils.contains(getBaseContext(), "display_calories")) {
			SPUtils.put(getBaseContext(), "display_calories", 1);
		}
		if (!SPUtils.contains(getBaseContext(), "display_hr")) {
			SPUtils.put(getBaseContext(), "display_hr", 1);
		}
		if (!SPUtils.contains(getBaseContext(), "display_batt")) {
			SPUtils.put(getBaseContext(), "display_batt", 1);
		}

		if (!SPUtils.contains(getBaseContext(), "display_lift_to_view")) {
			SPUtils.put(getBaseContext(), "display_lift_to_view", 0);
		}
		if (!SPUtils.contains(getBaseContext(), "display_rotate_to_switch")) {
			SPUtils.put(getBaseContext(), "display_rotate_to_switch", 0);
		}
		if (!SPUtils.contains(getBaseContext(), "display_hr_assist")) {
			SPUtils.put(getBaseContext(), "display_hr_assist", 0);
		}
		if (!SPUtils.contains(getBaseContext(), "display_blood_pressure")) {
			SPUtils.put(getBaseContext(), "display_blood_pressure", 1);
		}
	}

	/**
	 * Reset the time format once, for firmware versions 31.x.x and 41.x.x
	 */
	private void forceSetTimeFormat() {
		Log.i(TAG, "forceSetTimeFormat()");
		// Applies only when the stored firmware_version is exactly 11 characters long and starts
		// with 31 or 41, and the forceSetTimeFormat marker key is absent. Example: an 11-character
		// version beginning with 41 and no marker writes the marker and sets display_time_format
		// to 0, and the next launch skips the reset.
		String version = (String) SPUtils.get(getBaseContext(), "firmware_version", "");
		if (version != null && version.length() == 11) {
			if ((version.substring(0, 2).equals("31") || version.substring(0, 2).equals("41"))
					&& !SPUtils.contains(getBaseContext(), "forceSetTimeFormat")) {
				SPUtils.put(getBaseContext(), "forceSetTimeFormat", true);
				SPUtils.put(getBaseContext(), "display_time_format", 0);
			}
		}
	}

	private static IntentFilter setIntentFilter() {
		Log.i(TAG, "setIntentFilter()");
		// Lists the actions the receiver handles; an action that onReceive checks for but that is
		// not added here is never delivered.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_READ_BATTERY");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_OTA_CONFIRMED");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_OTA_PROGRESS");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_APK_SEARCHED");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_APK_TOTAL_LENGTH");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_APK_CURRENT_LENGTH");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_APK_DOWNLOADED");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_START_MANUAL_SYNC");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_START_SYNCING");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_SHOW_SYNCING_DIALOG");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_SYNC_END");
		intentFilter.addAction("com.obneno.ring.l8star.ACTION_LONGSIT_DETECTED");
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);

		return intentFilter;
	}

	private void chkNewVersion() {
		Log.i(TAG, "chkNewVersion()");
		// Needs storage write access because the update is saved to external storage; without it
		// the check is skipped entirely and the timestamp is left as it was.
		if (Build.VERSION.SDK_INT < 23
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			long time = (long) SPUtils.get(mContext, "apk_update_time", 0L);
			// post request < 60mins, then ignore
			if (System.currentTimeMillis() - time > 36 * 100 * 1000) { // 1hr
				SPUtils.put(mContext, "apk_update_time", System.currentTimeMillis());

				new GetVersionTask().execute();
			}
		}
	}

	private void chkAutoSync() {
		Log.i(TAG, "chkAutoSync() - " + BluetoothLeService.getConnectionState());
		// Nothing happens unless the service reports a connection.
		if (BluetoothLeService.getConnectionState()) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			long earliest = calendar.getTimeInMillis();
			long now = System.currentTimeMillis();
			long last = (long) SPUtils.get(MainActivity.this, "last_sync_time_long", 0L);

			// 9 * 3,600,000 + 60,000 = 32,460,000 ms, so earliest + hours_9 is 9:01 today, counted
			// from today's midnight in earliest.
			long hours_9 = 9 * 60 * 60 * 1000 + 60 * 1000;

			/**
			 * auto sync after 9:01 if the last sync was before 9:01 today
			 */
			boolean flag = false;
			// first install; no auto sync
			if (last != 0) {
				// last sync time <= 0:00
				if (last < earliest) {
					// A last sync before today's midnight counts as not yet synced today.
					flag = false;
				} else { // last sync time > 0:00
					// last sync time <= earliest + 9 hours 1 min
					if (last < earliest + hours_9) {
						flag = false;
					} else { // last sync time > earliest + 9 hours 1 min
						// flag is true only when the last sync already happened at or after 9:01
						// today.
						flag = true;
					}
				}

				// Syncs when no sync has happened since 9:01 today and it is now past 9:01.
				// Example: last sync yesterday at 22:00 and now 10:30 gives flag false with now
				// after 9:01, so ACTION_START_AUTO_SYNC is broadcast; a last sync at 9:30 today
				// sets flag and nothing happens; at 8:00 nothing happens either.
				if (!flag && now > earliest + hours_9) {
					if (BluetoothLeService.getConnectionState()) { // ble
																	// connected
						Intent syncIntent = new Intent("com.obneno.ring.l8star.ACTION_START_AUTO_SYNC");
						sendBroadcast(syncIntent);
					} else { // ble disconnected
						// Without a link, it reconnects to the saved target_address, and it skips
						// this when no address is stored.
						String address = (String) SPUtils.get(getBaseContext(), "target_address", "");
						if (!address.equals("")) {
							connectToBLE(address);
						}

					}
				}
			}
			// first install check
			else {
				// A stored 0 means no sync has ever been recorded, so nothing is started.
				Log.i(TAG, "chkAutoSync() - First install.");
			}

		}
	}

	private void dismissDialogs() {
		// Null checks cover dialogs that were never created; onDestroy calls this so no dialog
		// outlives the activity window.
		if (apkUpdateDialog != null && apkUpdateDialog.isShowing()) {
			apkUpdateDialog.dismiss();
		}

		if (apkProgressDialog != null && apkProgressDialog.isShowing()) {
			apkProgressDialog.dismiss();
		}

		if (otaProgressDialog != null && otaProgressDialog.isShowing()) {
			otaProgressDialog.dismiss();
		}

		if (otaFailDialog != null && otaFailDialog.isShowing()) {
			otaFailDialog.dismiss();
		}

		if (syncingDialog != null && syncingDialog.isShowing()) {
			syncingDialog.dismiss();
		}
	}

	public void stopReconnect() {
		BluetoothLeService.stopReconnect();
	}

	public boolean getConnectionState() {
		// Reads the service's static state field directly and returns true only for
		// BluetoothProfile.STATE_CONNECTED.
		int state = BluetoothLeService.sConnectionState;
		Log.i(TAG, "getConnectionState() - " + state);
		return state == BluetoothProfile.STATE_CONNECTED;
	}

	public BluetoothDevice getConnectedDevice() {
		BluetoothDevice device = BluetoothLeService.getConnectedDevice();

		Log.i(TAG, "getConnectedDevice() - " + (device == null ? "null" : device.getAddress()));

		return device;
	}

	public boolean connectToBLE(String address) {
		Log.i(TAG, "connectToBLE() - " + address);
		return BluetoothLeService.connect(address);
	}

	public void disconnectFromBLE() {
		Log.i(TAG, "disconnectFromBLE()");
		BluetoothLeService.disconnect();
	}

	private void unboundAllMSDevice() {
		Log.i(TAG, "unboundAllMSDevice()");
		// Removes pairing from every bonded device whose name contains MS by calling
		// BluetoothDevice.removeBond through reflection, since that method is hidden from the
		// public API. A failure on one device is logged and the loop moves on. OTATask calls it
		// after the end command.
		Set<BluetoothDevice> bondedDevices = BluetoothLeService.getBoundDevices();
		for (BluetoothDevice device : bondedDevices) {
			String devName = device.getName();
			if (devName != null && devName.contains("MS")) {
				try {
					Method method = device.getClass().getMethod("removeBond", (Class[]) null);
					method.invoke(device, (Object[]) null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void restoreWristband() {
		BluetoothLeService.restoreWristband(BluetoothLeService.getBluetoothGatt());
	}

	public boolean popFragment() {
		Log.i(TAG, "popFragment()");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// popBackStack is asynchronous, so this returns true as soon as a pop is scheduled and
		// false when the back stack is empty.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			ft.commit();
			return true;
		}
		return false;
	}

	public void pushFragment(int root, Fragment fromFragment, Fragment toFragment) {
		Log.i(TAG, "pushFragment()");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The source fragment is hidden rather than removed, so it keeps its state and popping
		// this entry shows it again.
		if (fromFragment != null) {
			ft.hide(fromFragment);
		}
		ft.add(root, toFragment, toFragment.getClass().getName());
		ft.addToBackStack(toFragment.getClass().getName());
		ft.commit();
	}

	public void pushFragment(Fragment fromFragment, Fragment toFragment) {
		Log.i(TAG, "pushFragment()");
		// Does nothing when a fragment of the same class is already in the manager, so each class
		// appears at most once and repeated requests do not stack copies.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(toFragment.getClass().getName());
		if (fragment == null) {
			pushFragment(R.id.rl_container, fromFragment, toFragment);
		}
	}

	public String getCurrentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Returns the top back-stack name, which pushFragment set to the fragment's class name;
		// needs at least one entry, since an empty stack asks for index -1.
		return fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
	}

	public static void startMainActivity(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Set by startPhoto or startPicture and read in onActivityResult to route the capture result.
	 */
	protected SystemCameraProxy systemCameraProxy;

	@Deprecated
	public void startPhoto(SystemCameraProxy.CameraResult result) {
		systemCameraProxy = new SystemCameraProxy(result, MainActivity.this);
		// The file name is the current time in milliseconds under FileAccessor's picture path, so
		// each capture gets a new file.
		systemCameraProxy.getPhoto2Camera(FileAccessor.getPictruePath() + "/" + System.currentTimeMillis() + ".gif");
	}

	@Deprecated
	public void startPicture(SystemCameraProxy.CameraResult result) {
		systemCameraProxy = new SystemCameraProxy(result, MainActivity.this);
		systemCameraProxy.getPhoto2Album(FileAccessor.getPictruePath() + "/" + System.currentTimeMillis() + ".png");
	}

	/**
	 * Arguments to showBatteryNotification that choose the icon and text.
	 */
	private static final int BATTERY_LEVEL_LOW = 0;
	private static final int BATTERY_LEVEL_FULL = 1;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showBatteryNotification(int batteryLevel) {
		Log.i(TAG, "showBatteryNotification() - " + batteryLevel);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		Notification.Builder builder = new Notification.Builder(MainActivity.this).setLargeIcon(bitmap).setContentTitle(getString(R.string.app_name)).setDefaults(
				Notification.DEFAULT_ALL);

		if (batteryLevel == BATTERY_LEVEL_LOW) {
			builder.setSmallIcon(R.drawable.battery_16);
			builder.setContentText(getString(R.string.low_battery));
		} else if (batteryLevel == BATTERY_LEVEL_FULL) {
			builder.setSmallIcon(R.drawable.battery_11);
			builder.setContentText(getString(R.string.full_battery));
		}

		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 2 is shared by both battery messages, so a new one replaces the old, while the
		// long-sit notice uses id 1 and stays separate; DEFAULT_ALL adds the default sound,
		// vibration and lights.
		mNotifyManager.notify(2, builder.build());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showLongSitNotification() {
		Log.i(TAG, "showLongSitNotification()");

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		Notification.Builder builder = new Notification.Builder(MainActivity.this).setSmallIcon(R.drawable.longsit).setLargeIcon(bitmap).setContentTitle(
				getString(R.string.app_name)).setDefaults(Notification.DEFAULT_ALL).setContentText(getString(R.string.longsit_notify_content));

		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.notify(1, builder.build());
	}

	/**
	 * doInBackground only enqueues an OkHttp call and returns at once, so onPostExecute runs
	 * before any response; the actual parsing happens in the callback on an OkHttp thread.
	 */
	public class GetVersionTask extends AsyncTask<Void, Void, Void> {
		private int mVersionCode = -1;
		private String mVersionName = "";
		private String mUrl = "";

		@Override
		protected Void doInBackground(Void... params) {
			// get server version
			OkHttpClient client = new OkHttpClient();
			// The server base comes from the update_server preference with a built-in default, and
			// the package name is sent as a query parameter.
			Request reqUrl = new Request.Builder().url(SPUtils.get(mContext, "update_server", "http://updates.example") + "/app/upgrade?pkg=com.obneno.ring.l8star").build();
			Call call = client.newCall(reqUrl);
			call.enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.i(TAG, "onFailure()");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Parsing happens off the UI thread, so the dialog is posted through
					// runOnUiThread; malformed JSON is logged and ignored.
					String str = response.body().string();
					JSONObject json;
					try {
						json = new JSONObject(str);
						JSONArray array = json.getJSONArray("apk");
						// Each entry in the apk array is compared with the fixed 145. Example: an
						// entry with versionCode 146 posts the update dialog, and 145 or lower
						// does not. The fields keep the values of the last entry read.
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							int versionCode = item.getInt("versionCode"); // versionCode
							String versionName = item.getString("versionName"); // versionName
							String url = item.getString("url"); // url
							Log.i(TAG, "versionCode = " + versionCode);
							Log.i(TAG, "versionName = " + versionName);
							mVersionCode = versionCode;
							mVersionName = versionName;
							mUrl = url;

							Log.i(TAG, "BuildConfig.VERSION_CODE = 145");
							if (145 < mVersionCode) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showApkUpdateDialog(mUrl);
									}
								});
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

	public void updateNotification(int value) {
		BluetoothLeService.updateNotification(value);
	}

	private void showApkUpdateDialog(final String url) {
		Log.d(TAG, "showApkUpdateDialog() - " + url);
		apkUpdateDialog = new MaterialDialog.Builder(MainActivity.this).content(getString(R.string.update_notify)).positiveText(getString(R.string.ok_now))
				.negativeText(getString(R.string.later)).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// The download runs through OkHttp on its own thread, and progress reaches
						// the UI only through broadcasts that the receiver turns into dialog
						// updates and installation.
						final OkHttpClient client = new OkHttpClient();
						final Request request = new Request.Builder().url(url).build();
						new Thread(new Runnable() {
							@Override
							public void run() {
								client.newCall(request).enqueue(new okhttp3.Callback() {
									@Override
									public void onFailure(Call call, IOException e) {
										e.printStackTrace();
									}

									@Override
									public void onResponse(Call call, Response response) throws IOException {
										if (response.isSuccessful()) {
											// contentLength is cast to int and broadcast as the
											// dialog max, and the receiver creates the progress
											// dialog from it.
											int len = (int) response.body().contentLength();
											Log.d(TAG, "Content length = " + len);

											Intent intent = new Intent("com.obneno.ring.l8star.ACTION_APK_TOTAL_LENGTH");
											intent.putExtra("apk_total_length", len);
											sendBroadcast(intent);

											InputStream is = response.body().byteStream();
											int readLen = 0;
											int currentLen = 0;
											byte[] buf = new byte[8192];
											OutputStream os = null;
											try {
												File file = new File(Environment.getExternalStorageDirectory(), "L8STAR.apk");
												os = new FileOutputStream(file);
												// Copies reads of up to 8192 bytes and broadcasts
												// the running total after each one. Example: a
												// 20,000-byte body read in full buffers gives totals
												// of 8192, 16384 and 20000.
												while ((readLen = is.read(buf)) != -1) {
													os.write(buf, 0, readLen);

													currentLen += readLen;
													intent = new Intent("com.obneno.ring.l8star.ACTION_APK_CURRENT_LENGTH");
													intent.putExtra("apk_current_length", currentLen);
													sendBroadcast(intent);
												}
												os.flush();
												os.close();

												// Pauses briefly after closing the file, then tells
												// the receiver to close the dialog and install.
												SystemClock.sleep(100);
												intent = new Intent("com.obneno.ring.l8star.ACTION_APK_DOWNLOADED");
												sendBroadcast(intent);
											} catch (IOException e) {
												e.printStackTrace();
												// Closes the progress dialog after the length broadcast; a partial file fails the
												// signature check and is not installed.
												sendBroadcast(new Intent("com.obneno.ring.l8star.ACTION_APK_DOWNLOADED"));
											} finally {
												// The response is closed on every path, and closing
												// the stream again in finally covers an exception
												// raised before the close above.
												response.close();
												if (os != null) {
													os.close();
												}
											}
										} else {
											// An unsuccessful response sends no broadcast, so no
											// progress dialog appears.
											response.close();
										}
									}
								});
							}
						}).start();
					}
				}).dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				}).show();
	}

	/**
	 * Returns true only when the archive parses, declares this app's package name and carries
	 * signatures equal, element by element, to the installed app's; any missing piece or lookup
	 * failure gives false.
	 */
	private boolean hasMatchingSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || installed.signatures == null) {
				return false;
			}
			if (!getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void initApkProgressDialog(int maxProgress) {
		Log.d(TAG, "initApkProgressDialog() - " + maxProgress);
		apkProgressDialog = new ProgressDialog(this);
		apkProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		apkProgressDialog.setMax(maxProgress);
		apkProgressDialog.setCancelable(false);
		// A null number format hides the current and max figures while the percentage stays; the
		// dialog cannot be cancelled, so it closes on ACTION_APK_DOWNLOADED or in dismissDialogs.
		apkProgressDialog.setProgressNumberFormat(null);
		apkProgressDialog.setMessage(getString(R.string.downloading));
		apkProgressDialog.show();
	}

	/**
	 * Sends the firmware as a start command, every block and an end command in that order, then
	 * unbonds devices; the receiver runs it only after ACTION_OTA_CONFIRMED with data loaded.
	 */
	public class OTATask extends AsyncTask<Void, Void, Void> {
		// cmd write delay
		long delay = 100;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog and keep-screen-on flag are set on the UI thread before the transfer
			// starts, and the receiver's disconnect branch clears the flag.
			initOTAProgressDialog();

			// set screen on flag
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loop runs blockCount + 3 times: i = 0 is skipped, i = 1 sends the start command
			// and waits 1 s, i = 2 to blockCount + 1 write one block each, and i = blockCount + 2
			// sends the end command. Example: blockCount 3 gives i from 0 to 5, with blocks at 2,
			// 3 and 4 and the end at 5.
			for (int i = 0; i < OTA.getBlockCount() + 3; i++) {
				if (i == 0) {
					continue;
				}
				if (i == 1) {
					BluetoothLeService.writeOTACharacteristic(new byte[] { 1, -1 }); // start
					SystemClock.sleep(1000);
				} else {
					if (i == (OTA.getBlockCount() + 2)) // end
					{
						BluetoothLeService.writeOTACharacteristic(OTA.getEndCmd());
						// OTA is closed right after the end command, and 1 s later the bonds of
						// devices named with MS are removed.
						OTA.close();

						SystemClock.sleep(1000);

						unboundAllMSDevice();
					} else // block write
					{
						// sleep 0
						if (OTA.getCurrentCount() % 100 == 0) {
							SystemClock.sleep(0);
						}
						// The block index comes from OTA's own counter rather than from i, so the
						// counter must point at the first block when the task starts. Each write
						// is followed by the 100 ms delay and one progress step.
						BluetoothLeService.writeOTACharacteristic(OTA.getBlock(OTA.getCurrentCount()));
						OTA.currentCountPlus();
						SystemClock.sleep(delay);
						publishProgress();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread; once every block is sent, progress equals the max taken from
			// getBlockCount, which the disconnect handler reads as success.
			otaProgressDialog.incrementProgressBy(1);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onCancelled(Void aVoid) {
			super.onCancelled(aVoid);
		}
	}

	private void initOTAProgressDialog() {
		otaProgressDialog = new ProgressDialog(this);
		otaProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The max equals the block count, one step per block written.
		otaProgressDialog.setMax(OTA.getBlockCount());
		otaProgressDialog.setCancelable(false);
		otaProgressDialog.setMessage(getString(R.string.updating));
		otaProgressDialog.show();
	}

	private void showOTAFailDialog() {
		Log.i(TAG, "showOTAFailDialog()");
		otaFailDialog = new MaterialDialog.Builder(MainActivity.this).content(getString(R.string.ota_fail)).positiveText(getString(R.string.ok)).negativeText("")
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				}).show();

		// Closes the failure dialog by itself after 5 s if the user has not; the one-second ticks
		// do nothing.
		CountDownTimer timer = new CountDownTimer(5000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (otaFailDialog != null && otaFailDialog.isShowing()) {
					otaFailDialog.dismiss();
				}
			}
		};
		timer.start();
	}

	private void initSyncingDialog() {
		// Reuses one ProgressDialog so overlapping triggers show one spinner; it cannot be
		// cancelled, so it closes only on sync end, on disconnect or in dismissDialogs.
		if (syncingDialog != null) {
			if (!syncingDialog.isShowing()) {
				syncingDialog.show();
			}
		} else {
			syncingDialog = new ProgressDialog(this);
			syncingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			syncingDialog.setCancelable(false);
			syncingDialog.setMessage(getString(R.string.syncing));
			syncingDialog.show();
		}
	}

	public void werunRegister() {
		// Requires init() to have created werun first.
		werun.register();
	}

	/**
	 * Dump the stored state records to a text file under "MS DB"
	 */
	private void getStateLog() {
		SimpleDateFormat sdf_DB = new SimpleDateFormat("yyyyMMdd_HHmmss_sss");

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		File file = new File(Environment.getExternalStorageDirectory() + "/MS DB/");
		if (!file.exists()) {
			mkDir("MS DB");
		}

		// Writes every StateModel row, oldest recvTime first, one line per row, to a new file in
		// the MS DB folder named by the current time and the device maker and model.
		_DB _db = new _DB(Environment.getExternalStorageDirectory() + "/" + "MS DB/" + sdf_DB.format(new Date()) + "_db_" + manufacturer + "_" + model + ".txt");

		List<StateModel> models = DataSupport.order("recvTime ASC").find(StateModel.class);
		for (int i = 0; i < models.size(); i++) {
			String address = models.get(i).getAddress();
			// Each row's receive time appears twice, once formatted and once as the raw epoch
			// value with an L suffix.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(models.get(i).getRecvTime()));
			int state = models.get(i).getState();
			int steps = models.get(i).getSteps();
			int isSync = models.get(i).getIsSync();
			int isCurrent = models.get(i).getIsCurrent();

			/**
			 * fake steps
			 */
			if (isSync == 99 && isCurrent == 99) {
				// Rows with both isSync and isCurrent equal to 99 get a trailing fake steps tag,
				// and other rows end at the closing parenthesis. "% 5d" right-aligns steps in five
				// characters with a leading space for the sign, so 42 becomes three spaces
				// followed by 42.
				String str = time + " " + "(" + models.get(i).getRecvTime() + "L," + " " + "\"" + address + "\"" + ", " + state + ", "
						+ String.format("% 5d", steps) + ");" + " " + "-" + " " + "fake steps";
				_db.update(str);
			} else {
				String str = time + " " + "(" + models.get(i).getRecvTime() + "L," + " " + "\"" + address + "\"" + ", " + state + ", "
						+ String.format("% 5d", steps) + ");";
				_db.update(str);
			}
		}
		if (_db != null) {
			_db.stop();
		}
	}
}
