/*
 * Connects a SportDetail2Fragment to the views of its layout and disconnects it again. bind hands
 * all the work to InnerUnbinder, whose constructor looks up each required view by id in the
 * source, stores it in the matching fragment field and routes clicks on the left arrow to the
 * fragment's onClick. The returned Unbinder must later have unbind called exactly once, which
 * nulls those fields and detaches the arrow's listener.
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

public class SportDetail2Fragment$$ViewBinder<T extends SportDetail2Fragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  /**
   * Keeps the target and the arrow view so unbind can clear the fields and remove the listener;
   * target becomes null after the first unbind.
   */
  protected static class InnerUnbinder<T extends SportDetail2Fragment> implements Unbinder {
    protected T target;

    /**
     * Kept apart from the target because unbind nulls target.ivLeft before removing the listener
     * and could not reach the view through it.
     */
    private View ivLeftView;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.tvLeft = finder.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
      View view;
      // The arrow is looked up once as a plain View so the same reference serves the field cast
      // and the listener; if it is missing, the lookup fails with a message naming both bindings.
      view = finder.findRequiredView(source, R.id.iv_left, "field 'ivLeft' and method 'onClick'");
      target.ivLeft = finder.castView(view, R.id.iv_left, "field 'ivLeft'");
      ivLeftView = view;
      // The debouncing listener ignores taps that come in right after one it has just handled, so
      // a quick double tap does not pop the fragment twice.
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
      // target is set to null at the end of unbind, so a second call fails here instead of
      // repeating the cleanup.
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

      ivLeftView.setOnClickListener(null);
      ivLeftView = null;

      this.target = null;
    }
  }
}
