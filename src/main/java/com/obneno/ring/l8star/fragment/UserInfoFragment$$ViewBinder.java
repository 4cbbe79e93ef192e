/*
 * Wires UserInfoFragment to its layout. bind returns an unbinder whose constructor looks up each
 * required view through the Finder, stores it in the fragment's fields, and attaches debounced
 * click listeners that all forward to the fragment's single onClick. The unbinder keeps its own
 * references to the clicked views so that unbind can later detach those listeners, clear the
 * fragment's fields and drop its target. Binding happens once per view hierarchy, and unbind may
 * be called only once after it.
 */
package com.obneno.ring.l8star.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obneno.ring.l8star.R;

/**
 * Generic over any subclass of UserInfoFragment, so a subclass can be bound with the fields it
 * inherits.
 */
public class UserInfoFragment$$ViewBinder<T extends UserInfoFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // All lookup and wiring happens in the unbinder's constructor, and the returned object is
        // the only handle for undoing it.
        return new InnerUnbinder<>(target, finder, source);
    }

    /**
     * Holds the target and the views that received listeners, which is all unbind needs; being
     * static, it carries no reference to the outer binder.
     */
    protected static class InnerUnbinder<T extends UserInfoFragment> implements Unbinder {
        /**
         * Set to null by unbind, which is how a second unbind call is detected.
         */
        protected T target;

        /**
         * Kept apart from the target's fields because unbind needs each view to clear its
         * listener, and the rlSleep and ll_back views have no field on the target at all.
         */
        private View ivHeadView;
        private View rlAgeView;
        private View rlSexView;
        private View rlHeightView;
        private View rlWeightView;
        private View rlTargetView;
        private View rlSleepView;
        private View llBackView;

        protected InnerUnbinder(T target, Finder finder, Object source) {
            this.target = target;

            // Each findRequired call fails with an error naming the quoted field when the id is
            // not found in source, so a layout missing any of these ids cannot be bound.
            target.ivLeft = finder.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
            target.tvTitle = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
            target.rlBackground = finder.findRequiredViewAsType(source, R.id.rl_background, "field 'rlBackground'", RelativeLayout.class);
            // Views that are both a field and a click target are found once as a plain View and
            // then cast, so the same instance gets the listener and is saved for unbind.
            View view = finder.findRequiredView(source, R.id.iv_head, "field 'ivHead' and method 'onClick'");
            target.ivHead = finder.castView(view, R.id.iv_head, "field 'ivHead'");
            ivHeadView = view;
            // DebouncingOnClickListener drops clicks that follow another too closely, so a double
            // tap opens one dialog; the listener captures target, which is why unbind must remove
            // it.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
            target.tvSex = finder.findRequiredViewAsType(source, R.id.tv_sex, "field 'tvSex'", TextView.class);
            target.tvAge = finder.findRequiredViewAsType(source, R.id.tv_age, "field 'tvAge'", TextView.class);
            target.tvHeight = finder.findRequiredViewAsType(source, R.id.tv_height, "field 'tvHeight'", TextView.class);
            target.tvWeight = finder.findRequiredViewAsType(source, R.id.tv_weight, "field 'tvWeight'", TextView.class);
            target.tvTarget = finder.findRequiredViewAsType(source, R.id.tv_target, "field 'tvTarget'", TextView.class);
            target.tvSleep = finder.findRequiredViewAsType(source, R.id.tv_sleep, "field 'tvSleep'", TextView.class);
            view = finder.findRequiredView(source, R.id.rl_age, "field 'rlAge' and method 'onClick'");
            target.rlAge = finder.castView(view, R.id.rl_age, "field 'rlAge'");
            rlAgeView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
            view = finder.findRequiredView(source, R.id.rl_sex, "field 'rlSex' and method 'onClick'");
            target.rlSex = finder.castView(view, R.id.rl_sex, "field 'rlSex'");
            rlSexView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
            view = finder.findRequiredView(source, R.id.rl_height, "field 'rlHeight' and method 'onClick'");
            target.rlHeight = finder.castView(view, R.id.rl_height, "field 'rlHeight'");
            rlHeightView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
            view = finder.findRequiredView(source, R.id.rl_weight, "field 'rlWeight' and method 'onClick'");
            target.rlWeight = finder.castView(view, R.id.rl_weight, "field 'rlWeight'");
            rlWeightView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
            view = finder.findRequiredView(source, R.id.rl_target, "field 'rlTarget' and method 'onClick'");
            target.rlTarget = finder.castView(view, R.id.rl_target, "field 'rlTarget'");
            rlTargetView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
            // These are bound as fields only; their check listeners are set by the fragment itself
            // rather than here.
            target.tv_left = finder.findRequiredViewAsType(source, R.id.tv_left, "field 'tv_left'", TextView.class);
            target.rb_miles = finder.findRequiredViewAsType(source, R.id.unit_dist_miles, "field 'rb_miles'", RadioButton.class);
            target.rb_km = finder.findRequiredViewAsType(source, R.id.unit_dist_km, "field 'rb_km'", RadioButton.class);
            target.rb_foot = finder.findRequiredViewAsType(source, R.id.unit_height_foot, "field 'rb_foot'", RadioButton.class);
            target.rb_cm = finder.findRequiredViewAsType(source, R.id.unit_height_cm, "field 'rb_cm'", RadioButton.class);
            target.rb_pounds = finder.findRequiredViewAsType(source, R.id.unit_weight_pounds, "field 'rb_pounds'", RadioButton.class);
            target.rb_kg = finder.findRequiredViewAsType(source, R.id.unit_weight_kg, "field 'rb_kg'", RadioButton.class);
            // Bound only for its click, with no fragment field, so rlSleepView is the only
            // reference this binder keeps to it.
            view = finder.findRequiredView(source, R.id.rlSleep, "method 'onClick'");
            rlSleepView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
            // Like rlSleep, wired for clicks only; onClick treats this id as the back action.
            view = finder.findRequiredView(source, R.id.ll_back, "method 'onClick'");
            llBackView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
        }

        /**
         * Reverses the constructor: clears every field it assigned on the target, detaches each
         * listener it attached, then drops the target.
         */
        @Override
        public void unbind() {
            T target = this.target;
            // A second call finds target already null and throws here instead of failing on the
            // nulled view references below.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            // Nulling these lets the fragment outlive its views without keeping them reachable
            // through its fields.
            target.ivLeft = null;
            target.tvTitle = null;
            target.rlBackground = null;
            target.ivHead = null;
            target.tvSex = null;
            target.tvAge = null;
            target.tvHeight = null;
            target.tvWeight = null;
            target.tvTarget = null;
            target.tvSleep = null;
            target.rlAge = null;
            target.rlSex = null;
            target.rlHeight = null;
            target.rlWeight = null;
            target.rlTarget = null;
            target.tv_left = null;
            target.rb_miles = null;
            target.rb_km = null;
            target.rb_foot = null;
            target.rb_cm = null;
            target.rb_pounds = null;
            target.rb_kg = null;

            // Removing each listener breaks the path from the view back to the fragment through
            // the captured target.
            ivHeadView.setOnClickListener(null);
            ivHeadView = null;
            rlAgeView.setOnClickListener(null);
            rlAgeView = null;
            rlSexView.setOnClickListener(null);
            rlSexView = null;
            rlHeightView.setOnClickListener(null);
            rlHeightView = null;
            rlWeightView.setOnClickListener(null);
            rlWeightView = null;
            rlTargetView.setOnClickListener(null);
            rlTargetView = null;
            rlSleepView.setOnClickListener(null);
            rlSleepView = null;
            llBackView.setOnClickListener(null);
            llBackView = null;

            // Cleared last, after every use of target above, and this is what makes the guard at
            // the top reject repeated calls.
            this.target = null;
        }
    }
}
