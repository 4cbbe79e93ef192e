/*
 * Binds MeasureFragment's title, back icon and the sbHr and sbBp switches to its fields, and
 * routes clicks on the back row to its onClick through a debouncing listener. The constructor does
 * every lookup at once and throws if a required id is missing or has the wrong type. unbind clears
 * the fields, removes the back-row listener and may run only once.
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

public class MeasureFragment$$ViewBinder<T extends MeasureFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends MeasureFragment>
      implements Unbinder {
    protected T target;

    /**
     * Kept only so unbind can remove the click listener; the fragment has no field for the back
     * row.
     */
    private View llBackView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      target.tv_title = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
      target.iv_left = finder.findRequiredViewAsType(source, R.id.iv_left, "field 'iv_left'", ImageView.class);
      target.sbHr = finder.findRequiredViewAsType(source, R.id.sb_measure_hr, "field 'sbHr'", SwitchButton.class);
      target.sbBp = finder.findRequiredViewAsType(source, R.id.sb_measure_bp, "field 'sbBp'", SwitchButton.class);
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
      // A null target means unbind already ran, so a second call fails instead of touching cleared
      // views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tv_title = null;
      target.iv_left = null;
      target.sbHr = null;
      target.sbBp = null;

      llBackView.setOnClickListener(null);
      llBackView = null;

      this.target = null;
    }
  }
}
