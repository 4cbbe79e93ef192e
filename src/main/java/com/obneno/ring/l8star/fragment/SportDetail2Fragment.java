/*
 * Shows a sport detail screen whose body switches among three child fragments chosen by a
 * day/week/month radio group. init sets up the title bar and radio listener, picks up any children
 * the child fragment manager restored, then shows tab 0. selectTab creates each child lazily on
 * first use, caches it in the fragments map under its index and on later visits only hides and
 * shows cached children. The back text and the left arrow both call popFragment.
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

public class SportDetail2Fragment extends BaseFragment {

    /**
     * Index i of this array is the child-manager tag for tab i, which lets init find restored
     * children again.
     */
    private static final String[] FRAGMENT_TAG = {"day", "month", "year"};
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

    private static final String AWAKE = "awake";
    private static final String SHALLOW = "shallowSleep";
    private static final String DEEP = "deepSleep";

    /**
     * Tab index (0 to 2) to its child fragment; filled lazily by selectTab and by the restore loop
     * in init.
     */
    private Map<Integer, Fragment> fragments = new HashMap<>();


    /**
     * 获取一个实例
     *
     * @return fragment
     */
    public static SportDetail2Fragment newInstance() {

        return new SportDetail2Fragment();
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
        // Tab 0 matches rbDay, which initTitle checks before the radio listener is registered, so
        // no callback fires for it and the first child is shown only by this call.
        selectTab(0);
    }

    @Override
    protected int getResourceId() {
        return R.layout.fragment_sleep_detail;
    }


    private void initTitle() {

        tvLeft.setText(getString(R.string.back));
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });
        // The empty listener still makes the background clickable, so taps on it are consumed here
        // instead of reaching views underneath.
        rl_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ivLeft.setImageResource(R.drawable.arrow_left_black);
        tvTitle.setText(getString(R.string.sport_detial));
        tvTitle.setTextColor(getResources().getColor(R.color.black));
        rbDay.setChecked(true);
        rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                changeSelectedContent(checkedId);
            }
        });
    }

    @OnClick(R.id.iv_left)
    public void onClick() {
        popFragment();
    }

    /**
     * Hides every cached child and then adds or shows the requested one in one transaction, so
     * exactly one child is visible afterwards. Example: first tap on rb_week with only tab 0
     * cached hides tab 0, creates SportContainerFragment.newInstance(1), caches it and adds it to
     * container under FRAGMENT_TAG[1]; tapping rb_day then hides tabs 0 and 1 and shows tab 0.
     */
    private void selectTab(int index) {

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fragments.get(index);
        FragmentTransaction ft = fm.beginTransaction();
        hiddenFragment(ft);
        // Only an index of 0, 1 or 2 gives a fragment here; callers pass only those values.
        if (fragment == null) {

            switch (index) {

                case 0:
                    fragment = SportContainerFragment.newInstance(0);
                    break;
                case 1:
                    fragment = SportContainerFragment.newInstance(1);
                    break;
                case 2:
                    fragment = SportContainerFragment.newInstance(2);
                    break;
            }
            // Cached before commit so the next selectTab hides it even though the transaction runs
            // later.
            fragments.put(index, fragment);
            ft.add(container.getId(), fragment, FRAGMENT_TAG[index]);
        } else {
            ft.show(fragment);
        }
        ft.commit();
    }

    private void hiddenFragment(FragmentTransaction transaction) {
        // The bound 3 matches the number of tabs and tags.
        for (int i = 0; i < 3; i++) {

            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
    }

    /**
     * Maps the checked radio id to its tab index; any other id leaves the current child showing.
     */
    private void changeSelectedContent(int checkedId) {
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
        }
    }

    /**
     * Builds a bare fragment with no arguments, just as newInstance does.
     */
    public static SportDetail2Fragment newInsatnce() {
        return new SportDetail2Fragment();
    }
}
