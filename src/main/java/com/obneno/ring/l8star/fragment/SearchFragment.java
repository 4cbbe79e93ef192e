package com.obneno.ring.l8star.fragment;

import com.obneno.ring.l8star.R;

// SKELETON: filled by the ring connection work (issue 3).
public class SearchFragment extends BaseFragment {
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_page;
    }

    @Override
    protected void init() {
        initTitleBar(R.string.app_name);
    }
}
