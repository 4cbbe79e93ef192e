/*
 * Shows two switches that store the measure_hr and measure_bp preferences as 1 or 0, plus a back
 * row that pops the fragment. Toggles are only written to SPUtils. A single ACTION_SET_MEASURE
 * broadcast, sent from onDestroy, announces the result, so several changes on this screen lead to
 * one broadcast, and the intent carries no values.
 */
package com.obneno.ring.l8star.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.kyleduo.switchbutton.SwitchButton;
import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.utils.SPUtils;

public class MeasureFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = MeasureFragment.class.getSimpleName();
    public static final boolean DEBUG = true;

    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.iv_left)
    ImageView iv_left;
    @BindView(R.id.sb_measure_hr)
    SwitchButton sbHr;
    @BindView(R.id.sb_measure_bp)
    SwitchButton sbBp;

    public static MeasureFragment newInstance() {
        if (DEBUG) {
            Log.i(TAG, "MeasureFragment()");
        }
        return new MeasureFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Broadcasts even when nothing changed, since the fragment keeps no record of edits.
        setMeasure();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_measure;
    }

    @Override
    protected void init() {
        Log.i(TAG, "init()");
        tv_title.setText(getString(R.string.measure));
        iv_left.setImageResource(R.drawable.arrow_left_white);
        // The switches are set from the stored values before their listeners are attached, so
        // restoring them does not call onCheckedChanged and rewrite the preferences.
        sbHr.setChecked((int) SPUtils.get(getContext(), "measure_hr", 0) != 0);
        sbBp.setChecked((int) SPUtils.get(getContext(), "measure_bp", 0) != 0);

        sbHr.setOnCheckedChangeListener(this);
        sbBp.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i(TAG, "onCheckedChanged() - " + isChecked);
        switch (buttonView.getId()) {
            case R.id.sb_measure_hr:
                // Each toggle writes 1 for on and 0 for off immediately, matching the non-zero
                // test in init.
                SPUtils.put(getContext(), "measure_hr", isChecked ? 1 : 0);
                break;
            case R.id.sb_measure_bp:
                SPUtils.put(getContext(), "measure_bp", isChecked ? 1 : 0);
                break;
        }
    }

    @OnClick({R.id.ll_back})
    public void onClick(View view) {
        Log.i(TAG, "onClick()");
        switch (view.getId()) {
            case R.id.ll_back:
                popFragment();
                break;
        }
    }

    private void setMeasure() {
        Log.i(TAG, "setMeasureHr()");
        Intent measureIntent = new Intent("com.obneno.ring.l8star.ACTION_SET_MEASURE");
        getContext().sendBroadcast(measureIntent);
    }
}
