/*
 * The home page, titled with the app name, pushes a new Settings, Sport detail or Sleep detail
 * page through the base class when its row is tapped.
 */
package com.obneno.ring.l8star.fragment;

import android.view.View;

import com.obneno.ring.l8star.R;

/**
 * The first page: one entry each to Settings, Sport detail and Sleep detail.
 */
public class HomePageFragment extends BaseFragment implements View.OnClickListener {

    public static HomePageFragment newInstance() {
        return new HomePageFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void init() {
        initTitleBar(R.string.app_name);
        // The first page has nothing to go back to.
        getView().findViewById(R.id.ll_back).setVisibility(View.GONE);
        // This fragment listens to all three rows, and onClick tells them apart by view id.
        getView().findViewById(R.id.rl_setting).setOnClickListener(this);
        getView().findViewById(R.id.rl_sport).setOnClickListener(this);
        getView().findViewById(R.id.rl_sleep).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here do nothing, and each tap pushes a fresh page instance.
        switch (view.getId()) {
            case R.id.rl_setting:
                pushFragment(SettingFragment.newInstance());
                break;
            case R.id.rl_sport:
                pushFragment(SportDetail2Fragment.newInstance());
                break;
            case R.id.rl_sleep:
                pushFragment(SleepDetailFragment.newInstance());
                break;
        }
    }
}
