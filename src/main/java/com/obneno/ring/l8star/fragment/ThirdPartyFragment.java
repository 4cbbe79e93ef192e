/*
 * Third-party page whose single row asks MainActivity to register with WeRun when tapped. All the
 * work happens in MainActivity.
 */
package com.obneno.ring.l8star.fragment;

import android.view.View;

import com.obneno.ring.l8star.R;

/**
 * Third-party services: WeChat WeRun.
 */
public class ThirdPartyFragment extends BaseFragment {

    public static ThirdPartyFragment newInstance() {
        return new ThirdPartyFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_third_party;
    }

    @Override
    protected void init() {
        initTitleBar(R.string.third_party);
        // Each tap calls werunRegister again; this page keeps no state of its own.
        getView().findViewById(R.id.rl_werun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.werunRegister();
            }
        });
    }
}
