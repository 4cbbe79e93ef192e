package com.obneno.ring.l8star.fragment;

/**
 * The sleep detail's period page: 0 day, 1 week, 2 month, shown as the sport one is.
 */
public class SleepContainerFragment extends SportContainerFragment {

    public static SleepContainerFragment newInstance(int period) {
        return withPeriod(new SleepContainerFragment(), period);
    }
}
