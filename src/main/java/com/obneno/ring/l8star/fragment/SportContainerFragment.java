/*
 * Shows the name of one period as the whole page, chosen by the integer in the fragment's
 * arguments. withPeriod stores the integer there, so it is kept when the framework recreates the
 * fragment. Subclasses use the same helper.
 */
package com.obneno.ring.l8star.fragment;

import android.os.Bundle;
import android.widget.TextView;

import com.obneno.ring.l8star.R;

/**
 * One period page under the detail tabs: 0 day, 1 week, 2 month. It shows which period it covers.
 */
public class SportContainerFragment extends BaseFragment {
    private static final String PERIOD = "period";
    /**
     * Indexed by the period argument, so only 0, 1 and 2 are valid; any other value throws in
     * init.
     */
    private static final int[] PERIOD_NAMES = { R.string.day, R.string.week, R.string.month };

    public static SportContainerFragment newInstance(int period) {
        return withPeriod(new SportContainerFragment(), period);
    }

    static <T extends SportContainerFragment> T withPeriod(T fragment, int period) {
        Bundle args = new Bundle();
        args.putInt(PERIOD, period);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_period;
    }

    @Override
    protected void init() {
        ((TextView) getView()).setText(PERIOD_NAMES[getArguments().getInt(PERIOD)]);
    }
}
