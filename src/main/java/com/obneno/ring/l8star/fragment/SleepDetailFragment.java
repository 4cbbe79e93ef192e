/*
 * Shows the sleep detail screen: a title bar whose back text and arrow pop this fragment, and a
 * radio group of day, week and month buttons that switches among three child
 * SleepContainerFragment pages inside container. init sets up the title and listeners. It then
 * re-collects any children the child FragmentManager restored under the FRAGMENT_TAG tags and
 * shows page 0. A page is created the first time it is selected and cached in fragments by index.
 * Later switches hide every cached page and show the chosen one in a single transaction.
 */
package com.obneno.ring.l8star.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.obneno.ring.l8star.R;

import java.util.HashMap;
import java.util.Map;

public class SleepDetailFragment extends BaseFragment {

    private static final String AWAKE="awake";
    private static final String SHALLOW="shallowSleep";
    private static final String DEEP="deepSleep";
    @BindView(R.id.tv_left)
    TextView tvLeft;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.rb_day)
    RadioButton rbDay;
    @BindView(R.id.rb_week)
    RadioButton rbWeek;
    @BindView(R.id.rb_month)
    RadioButton rbMonth;
    @BindView(R.id.rg_date)
    RadioGroup rgDate;
    @BindView(R.id.container)
    FrameLayout container;
    @BindView(R.id.rl_background)
    RelativeLayout rl_background;

    /**
     * Cache of child pages keyed by tab index 0 to 2, where index i matches FRAGMENT_TAG[i] and
     * the argument to SleepContainerFragment.newInstance.
     */
    private Map<Integer, Fragment> fragments = new HashMap<>();

    /**
     * Tag for each tab index, used both when adding a page and when finding it again after
     * recreation.
     */
    private static final String[] FRAGMENT_TAG = new String[]{"day", "month", "year"};

    public static SleepDetailFragment newInstance() {

        return new SleepDetailFragment();
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_sleep_detail;
    }

    @Override
    protected void init() {

        initTitle();
        // After a recreation the child manager has restored the children while the map is empty.
        for (int i = 0; i < FRAGMENT_TAG.length; i++) {
            Fragment restored = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG[i]);
            if (restored != null) {
                fragments.put(i, restored);
            }
        }

        selectTab(0);
    }

    /**
     * 初始化标题
     */
    private void initTitle() {

        // The back text gets a plain listener here, while the arrow image's click arrives through
        // onClick below, and both call popFragment.
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        tvLeft.setText(getString(R.string.back));
        ivLeft.setImageResource(R.drawable.arrow_left_black);
        tvTitle.setText(getString(R.string.sleep_detial));
        tvTitle.setTextColor(getResources().getColor(R.color.black));

        // The empty listener makes the background clickable, so taps on it are consumed instead of
        // reaching views beneath.
        rl_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Checked before the listener is attached, so this does not call changeSelectedContent;
        // init shows the day page itself through selectTab(0).
        rbDay.setChecked(true);
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                changeSelectedContent(checkedId);
            }
        });
    }

    /**
     * Example: the day page is shown and the user picks month, so which is 2. Page 0 is hidden,
     * and page 2 is created with newInstance(2), cached and added under the tag "year", all in one
     * commit.
     */
    private void selectTab(int which) {

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fragments.get(which);
        FragmentTransaction ft = fm.beginTransaction();
        hiddenFragment(ft);
        if (fragment == null) {

            switch (which) {

                case 0:
                    fragment = SleepContainerFragment.newInstance(0);
                    break;
                case 1:
                    fragment = SleepContainerFragment.newInstance(1);
                    break;
                case 2:
                    fragment = SleepContainerFragment.newInstance(2);
                    break;
                // init and changeSelectedContent only pass 0 to 2, so this branch is not reached
                // from them.
                default:
                    break;
            }
            fragments.put(which, fragment);
            ft.add(container.getId(), fragment, FRAGMENT_TAG[which]);
        } else {
            ft.show(fragment);
        }
        ft.commit();
    }

    private void hiddenFragment(FragmentTransaction transaction) {

        // Uses the same fixed range 0 to 2 as the tabs, and pages not yet created are absent from
        // the map and skipped.
        for (int i = 0; i < 3; i++) {

            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
    }

    /**
     * 改变选择的内容
     */
    private void changeSelectedContent(int checkedId) {

        // Maps radio button ids to tab indexes: day 0, week 1, month 2, and any other id is
        // ignored.
        switch (checkedId) {

            case R.id.rb_day:
                selectTab(0);
                break;
            case R.id.rb_week:
                selectTab(1);
                break;
            case R.id.rb_month:
                selectTab(2);
                break;
            default:
                break;
        }
    }

    /**
     * Bound by the view binder to the arrow image through a debouncing listener.
     */
    @OnClick(R.id.iv_left)
    public void onClick() {

        popFragment();
    }
}
