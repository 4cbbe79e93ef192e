/*
 * Wires the views of FeaturesFragment's layout into its fields and routes clicks on the
 * time-format, long-sit, measure and back rows to the fragment's onClick. bind creates an
 * InnerUnbinder, whose constructor does every lookup and listener setup in one pass. unbind may
 * then be called only once: it clears the fields and detaches the listeners, so the views no
 * longer hold the fragment through their click callbacks.
 */
package com.obneno.ring.l8star.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.kyleduo.switchbutton.SwitchButton;
import com.obneno.ring.l8star.R;

public class FeaturesFragment$$ViewBinder<T extends FeaturesFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  /**
   * Holds the bound fragment and each view that got a click listener, because only those views
   * need their listener removed on unbind. A null target marks the bindings as already cleared.
   */
  protected static class InnerUnbinder<T extends FeaturesFragment>
      implements Unbinder {
    protected T target;

    private View rlTimeFormatView;

    private View rlLongsitView;

    private View rlMeasureView;

    private View llBackView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // findRequiredViewAsType throws if the id is missing from the source or the view has the
      // wrong type. A layout change that drops any of these ids therefore fails here at bind time,
      // not later as a null field.
      target.tv_title = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
      target.iv_left = finder.findRequiredViewAsType(source, R.id.iv_left, "field 'iv_left'", ImageView.class);
      target.tvLeft = finder.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
      view = finder.findRequiredView(source, R.id.rl_timeFormat, "field 'rl_timeFormat' and method 'onClick'");
      target.rl_timeFormat = finder.castView(view, R.id.rl_timeFormat, "field 'rl_timeFormat'");
      rlTimeFormatView = view;
      // DebouncingOnClickListener filters clicks that arrive in quick succession, so a double tap
      // opens one dialog or pushes one fragment. Every handler forwards to the same onClick, which
      // switches on the view id.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.tv_timeFormat = finder.findRequiredViewAsType(source, R.id.tv_display_timeFormat, "field 'tv_timeFormat'", TextView.class);
      view = finder.findRequiredView(source, R.id.rl_longsit, "field 'rl_longsit' and method 'onClick'");
      target.rl_longsit = finder.castView(view, R.id.rl_longsit, "field 'rl_longsit'");
      rlLongsitView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.sb_longsit = finder.findRequiredViewAsType(source, R.id.sb_longsit, "field 'sb_longsit'", SwitchButton.class);
      target.tv_longsit_time = finder.findRequiredViewAsType(source, R.id.tv_longsit_time, "field 'tv_longsit_time'", TextView.class);
      target.sb_liftarm = finder.findRequiredViewAsType(source, R.id.sb_liftarm, "field 'sb_liftarm'", SwitchButton.class);
      view = finder.findRequiredView(source, R.id.rl_measure, "field 'rl_Measure' and method 'onClick'");
      target.rl_Measure = finder.castView(view, R.id.rl_measure, "field 'rl_Measure'");
      rlMeasureView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // The back row is bound for its click only; the fragment has no field for it, so it is kept
      // here solely so its listener can be removed later.
      view = finder.findRequiredView(source, R.id.ll_back, "method 'onClick'");
      llBackView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind fails loudly here instead of dereferencing views that were already
      // cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tv_title = null;
      target.iv_left = null;
      target.tvLeft = null;
      target.rl_timeFormat = null;
      target.tv_timeFormat = null;
      target.rl_longsit = null;
      target.sb_longsit = null;
      target.tv_longsit_time = null;
      target.sb_liftarm = null;
      target.rl_Measure = null;

      // Removing the listeners drops the anonymous classes that capture target, so a view that
      // outlives the fragment does not keep it reachable.
      rlTimeFormatView.setOnClickListener(null);
      rlTimeFormatView = null;
      rlLongsitView.setOnClickListener(null);
      rlLongsitView = null;
      rlMeasureView.setOnClickListener(null);
      rlMeasureView = null;
      llBackView.setOnClickListener(null);
      llBackView = null;

      this.target = null;
    }
  }
}
