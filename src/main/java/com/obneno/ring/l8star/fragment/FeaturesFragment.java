/*
 * Shows a settings screen for the time display format, a long-sit reminder with its interval,
 * lift-to-view display, and a link to the measurement screen. Each setting is read from SPUtils
 * preferences in init. Each user change is written back to the same key and announced with an app
 * broadcast, ACTION_SET_DISPLAY or ACTION_SET_LONGSIT, which carries at most a long_sit flag, so
 * receivers must read the new values from preferences. A receiver registered in init and removed
 * in onDestroy listens for ACTION_CHK_MEASURE to show or hide the measure row. The long-sit switch
 * and its picker dialog cooperate through the long_sit preference, so the switch stays off unless
 * an interval is confirmed.
 */
package com.obneno.ring.l8star.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.kyleduo.switchbutton.SwitchButton;
import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.utils.SPUtils;

public class FeaturesFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = FeaturesFragment.class.getSimpleName();
    public static final boolean DEBUG = true;

    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.iv_left)
    ImageView iv_left;
    @BindView(R.id.tv_left)
    TextView tvLeft;

    /**
     * Row that opens the time-format picker; it is hidden unless the stored firmware version
     * passes chkTimeFormatUI.
     */
    @BindView(R.id.rl_timeFormat)
    RelativeLayout rl_timeFormat;
    @BindView(R.id.tv_display_timeFormat)
    TextView tv_timeFormat;
    @BindView(R.id.rl_longsit)
    RelativeLayout rl_longsit;
    @BindView(R.id.sb_longsit)
    SwitchButton sb_longsit;
    /**
     * Shows the chosen interval in minutes and is visible only while the long-sit reminder is
     * enabled.
     */
    @BindView(R.id.tv_longsit_time)
    TextView tv_longsit_time;
    @BindView(R.id.sb_liftarm)
    SwitchButton sb_liftarm;
    @BindView(R.id.rl_measure)
    RelativeLayout rl_Measure;

    @Override
    protected int getResourceId() {
        return R.layout.fragment_features;
    }

    public static FeaturesFragment newInstance() {
        return new FeaturesFragment();
    }

    @Override
    protected void init() {
        tv_title.setText(getString(R.string.features));
        iv_left.setImageResource(R.drawable.arrow_left_white);
        tvLeft.setText(getString(R.string.back));
        tvLeft.setTextColor(getResources().getColor(R.color.white));
        // display_time_format holds the picker index: 0 shows the time-only label, and any other
        // value shows the time-and-date label.
        tv_timeFormat.setText((int) SPUtils.get(getContext(), "display_time_format", 0) == 0 ? getResources().getString(R.string.display_only_time) : getResources().getString(R.string.display_time_date));

        int longSit = (int) SPUtils.get(getContext(), "long_sit_time", 30);
        Log.i(TAG, "longSit = " + longSit);
        // The picker offers only 60, 90 and 120 minutes. Any other stored value, including the
        // default 30 used when nothing is stored, is replaced by 60 so the dialog's preselection
        // has a matching entry.
        if (longSit != 60 && longSit != 90 && longSit != 120) {
            Log.i(TAG, "change longsit");
            SPUtils.put(getContext(), "long_sit_time", 60);
        }

        // The switch is set before its listener is attached, so restoring the stored state does
        // not fire onCheckedChanged and rebroadcast an unchanged setting.
        boolean longsit = (boolean) SPUtils.get(getContext(), "long_sit", false);
        sb_longsit.setChecked(longsit);
        sb_longsit.setOnCheckedChangeListener(this);
        if (longsit) {
            int time = (int) SPUtils.get(getContext(), "long_sit_time", 30);
            tv_longsit_time.setText(time + " " + getString(R.string.minutes));
            tv_longsit_time.setVisibility(View.VISIBLE);
        } else {
            tv_longsit_time.setVisibility(View.GONE);
        }

        sb_liftarm.setChecked((int) SPUtils.get(getContext(), "display_lift_to_view", 0) != 0);
        sb_liftarm.setOnCheckedChangeListener(this);

        chkTimeFormatUI();
        chkMeasure();

        // Pairs with unregisterReceiver in onDestroy, which throws if the receiver was never
        // registered, so init must have run before the fragment is destroyed.
        getContext().registerReceiver(receiver, setIntentFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Also runs when the long-sit dialog's dismiss listener unchecks the switch; that takes
        // the off branch, which stores long_sit false and broadcasts it.
        switch (buttonView.getId()) {
            case R.id.sb_longsit:
                // Turning the switch on saves nothing yet. The dialog stores long_sit only on
                // confirm, and its dismiss listener turns the switch back off otherwise.
                if (isChecked) {
                    showLongSitSetDialog();
                } else {
                    tv_longsit_time.setVisibility(View.GONE);
                    SPUtils.put(getContext(), "long_sit", false);
                    Intent longsitIntent = new Intent("com.obneno.ring.l8star.ACTION_SET_LONGSIT");
                    longsitIntent.putExtra("long_sit", false);
                    getContext().sendBroadcast(longsitIntent);
                }
                break;
            case R.id.sb_liftarm:
                // Lift-to-view is stored as 1 or 0 rather than a boolean, matching the non-zero
                // test in init. The broadcast carries no extras.
                SPUtils.put(getContext(), "display_lift_to_view", isChecked ? 1 : 0);
                Intent displayIntent = new Intent("com.obneno.ring.l8star.ACTION_SET_DISPLAY");
                getContext().sendBroadcast(displayIntent);
                break;
        }
    }


    @OnClick({R.id.ll_back, R.id.rl_timeFormat, R.id.rl_longsit, R.id.rl_measure})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                popFragment();
                break;
            case R.id.rl_timeFormat:
                showTimeFormatDialog();
                break;
            case R.id.rl_longsit:
                // Tapping the row reopens the interval dialog only while the reminder is on; when
                // it is off, the switch itself is the way in.
                if (sb_longsit.isChecked()) {
                    showLongSitSetDialog();
                }
                break;
            case R.id.rl_measure:
                pushFragment(MeasureFragment.newInstance());
                break;
        }
    }

    private void chkTimeFormatUI() {
        Log.i(TAG, "chkTimeFormatUI()");

        rl_timeFormat.setVisibility(View.GONE);

        // The time format option is shown only for firmware versions starting with 31, 41 or 44
        String version = (String) SPUtils.get(getContext(), "firmware_version", "");
        // Any length other than 11 keeps the row hidden, including the empty default used when no
        // version is stored. An 11-character version starting with 34 also stays hidden, because
        // the 3 branch accepts only 1 as the second character.
        if (version.length() == 11) {
            if (version.substring(0, 1).equals("3")) {
                if (version.substring(1, 2).equals("1")) {
                    rl_timeFormat.setVisibility(View.VISIBLE);
                }
            } else if (version.substring(0, 1).equals("4")) {
                if (version.substring(1, 2).equals("1") || version.substring(1, 2).equals("4")) {
                    rl_timeFormat.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void chkMeasure() {
        final boolean measure = (boolean) SPUtils.get(getContext(), "has_measure", false);
        // Called from init and from the broadcast receiver, this posts the visibility change to
        // the activity's UI thread. has_measure defaults to false, so the row stays hidden until
        // the flag is stored true.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!measure) {
                    rl_Measure.setVisibility(View.GONE);
                } else {
                    rl_Measure.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "action = " + action);
            // Only ACTION_CHK_MEASURE is registered, so this re-reads has_measure whenever that
            // broadcast arrives.
            if (action.equals("com.obneno.ring.l8star.ACTION_CHK_MEASURE")) {
                chkMeasure();
            }
        }
    };

    private static IntentFilter setIntentFilter() {
        Log.i(TAG, "setIntentFilter()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obneno.ring.l8star.ACTION_CHK_MEASURE");
        return intentFilter;
    }


    private void showTimeFormatDialog() {
        Log.i(TAG, "showTimeFormatDialog()");
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(view, false);
        final MaterialDialog materialDialog = builder.show();

        TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
        TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);

        TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.display_time_format));

        final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With the default minimum of 0 and a maximum of 1, the picker index equals the stored
        // display_time_format value: 0 is time only, 1 is time and date.
        numberPicker.setMaxValue(1);
        String[] formats = {getResources().getString(R.string.display_only_time), getResources().getString(R.string.display_time_date)};
        numberPicker.setDisplayedValues(formats);

        int timeFormat = (int) SPUtils.get(getContext(), "display_time_format", 0);
        numberPicker.setValue(timeFormat);

        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming updates the row label, stores the index and broadcasts
                // ACTION_SET_DISPLAY; cancelling changes nothing.
                int formatValue = numberPicker.getValue();
                Log.i(TAG, "formatValue = " + formatValue);
                tv_timeFormat.setText(formatValue == 0 ? getResources().getString(R.string.display_only_time) : getResources().getString(R.string.display_time_date));
                SPUtils.put(getContext(), "display_time_format", formatValue);
                materialDialog.dismiss();
                Intent displayIntent = new Intent("com.obneno.ring.l8star.ACTION_SET_DISPLAY");
                getContext().sendBroadcast(displayIntent);
            }
        });

        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
    }

    private void showLongSitSetDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_num_picker, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(view, false);
        final MaterialDialog materialDialog = builder.show();

        TextView tv_positive = (TextView) materialDialog.findViewById(R.id.tv_positive);
        TextView tv_negative = (TextView) materialDialog.findViewById(R.id.tv_negative);

        TextView tv_title = (TextView) materialDialog.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.longsit_notify));

        final NumberPicker numberPicker = (NumberPicker) materialDialog.findViewById(R.id.numberPicker);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The picker index maps to minutes through this array: index 0 is 60, 1 is 90 and 2 is
        // 120.
        final String[] values = new String[]{"60", "90", "120"};
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setDisplayedValues(values);

        int time = (int) SPUtils.get(getContext(), "long_sit_time", 30);
        // A stored 90 selects index 1. A value outside the three cases leaves the picker at its
        // minimum, index 0 (60 minutes).
        switch (time) {
            case 60:
                numberPicker.setValue(0);
                break;
            case 90:
                numberPicker.setValue(1);
                break;
            case 120:
                numberPicker.setValue(2);
                break;
        }

        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing long_sit true here keeps the dismiss listener from unchecking the
                // switch. The chosen minutes, parsed back from the array, go to long_sit_time and
                // the label before the broadcast announces the reminder as on.
                materialDialog.dismiss();
                SPUtils.put(getContext(), "long_sit", true);
                SPUtils.put(getContext(), "long_sit_time", Integer.parseInt(values[numberPicker.getValue()]));
                tv_longsit_time.setText(Integer.parseInt(values[numberPicker.getValue()]) + " " + getString(R.string.minutes));
                tv_longsit_time.setVisibility(View.VISIBLE);

                Intent longsitIntent = new Intent("com.obneno.ring.l8star.ACTION_SET_LONGSIT");
                longsitIntent.putExtra("long_sit", true);
                getContext().sendBroadcast(longsitIntent);
            }
        });

        tv_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });

        // Turn the switch back off if the dialog was closed without enabling the reminder
        materialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs for confirm, cancel and any other dismissal. If the reminder was already on
                // and the user cancels a reopened dialog, long_sit stays true and the switch is
                // left as it is.
                boolean enable = (boolean) SPUtils.get(getContext(), "long_sit", false);
                if (!enable) {
                    sb_longsit.setChecked(false);
                }
            }
        });
    }
}
