/*
 * Shows the alarm page on the shared page layout, with only its title set and a back button that
 * pops it.
 */
package com.obneno.ring.l8star.fragment;

import com.obneno.ring.l8star.R;

/**
 * The ring's alarm page: its title, and back.
 */
public class AlarmFragment extends BaseFragment {

    public static AlarmFragment newInstance() {
        return new AlarmFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_page;
    }

    @Override
    protected void init() {
        initTitleBar(R.string.alarm);
    }
}
