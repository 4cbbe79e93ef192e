/*
 * Looks up each view that SleepDetailFragment declares by id in the given source and stores it in
 * the fragment's fields, and wires the left arrow image to the fragment's onClick. bind does
 * nothing itself: all lookups run in the InnerUnbinder constructor, and the Unbinder it returns is
 * called when the view is torn down. That call clears every bound field and the click listener, so
 * the fragment stops holding views, and a second call throws IllegalStateException.
 */
package com.obneno.ring.l8star.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obneno.ring.l8star.R;

public class SleepDetailFragment$$ViewBinder<T extends SleepDetailFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends SleepDetailFragment> implements Unbinder {
    protected T target;

    /**
     * Kept separately because unbind clears the target's ivLeft before removing the listener, so
     * this is the reference used to detach it.
     */
    private View ivLeftView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.tvLeft = finder.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
      View view;
      // A required lookup fails at bind time if the id is missing, rather than leaving the field
      // null.
      view = finder.findRequiredView(source, R.id.iv_left, "field 'ivLeft' and method 'onClick'");
      target.ivLeft = finder.castView(view, R.id.iv_left, "field 'ivLeft'");
      ivLeftView = view;
      // ButterKnife's debouncing listener drops rapid repeat clicks, so a double tap calls onClick
      // only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick();
        }
      });
      target.tvTitle = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
      target.rbDay = finder.findRequiredViewAsType(source, R.id.rb_day, "field 'rbDay'", RadioButton.class);
      target.rbWeek = finder.findRequiredViewAsType(source, R.id.rb_week, "field 'rbWeek'", RadioButton.class);
      target.rbMonth = finder.findRequiredViewAsType(source, R.id.rb_month, "field 'rbMonth'", RadioButton.class);
      target.rgDate = finder.findRequiredViewAsType(source, R.id.rg_date, "field 'rgDate'", RadioGroup.class);
      target.container = finder.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);
      target.rl_background = finder.findRequiredViewAsType(source, R.id.rl_background, "field 'rl_background'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A null target means unbind already ran, so a second call fails here instead of clearing
      // nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tvLeft = null;
      target.ivLeft = null;
      target.tvTitle = null;
      target.rbDay = null;
      target.rbWeek = null;
      target.rbMonth = null;
      target.rgDate = null;
      target.container = null;
      target.rl_background = null;

      // The listener's inner class captures the target, so detaching it keeps the view from
      // holding the fragment.
      ivLeftView.setOnClickListener(null);
      ivLeftView = null;

      this.target = null;
    }
  }
}
