/*
 * ButterKnife binder for SettingFragment. bind creates an InnerUnbinder whose constructor looks up
 * each view in the source, stores it in the fragment's field, and for click targets installs a
 * debouncing listener that forwards to the fragment's onClick. The unbinder keeps its own
 * reference to each clicked view, so unbind can detach the listeners after the fragment's fields
 * are cleared. unbind reverses everything and may run only once.
 */
package com.obneno.ring.l8star.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.obneno.ring.l8star.R;

/**
 * Binds the fields of SettingFragment and routes its row clicks to onClick. Each required lookup
 * throws if the layout lacks the id, and the quoted description names the field or method in that
 * error.
 */
public class SettingFragment$$ViewBinder<T extends SettingFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The binding is done in the constructor, and the returned object is the only handle for
    // undoing it.
    return new InnerUnbinder<>(target, finder, source);
  }

  /**
   * Holds the fragment and every view that got a click listener for the life of one binding.
   */
  protected static class InnerUnbinder<T extends SettingFragment>
      implements Unbinder {
    /**
     * unbind sets this to null, and a null here marks the binding as cleared.
     */
    protected T target;

    /**
     * Per-view references kept for unbind, including the photo, features, mine, notify and steps
     * rows, which have no fragment field.
     */
    private View rlUserinfoView;

    private View rlUpgradeView;

    private View rlAlarmView;

    private View ivLeftView;

    private View rlPhotoView;

    private View rlFeaturesView;

    private View rlMineView;

    private View rlNotifyView;

    private View rlSearchView;

    private View rlStepsView;

    private View rlRestoreFactoryView;

    private View rlThirdPartyView;

    private View tvStepsView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // Each clicked view takes the same four steps: look it up, cast it into the field, remember
      // it for unbind, attach the click forwarder.
      view = finder.findRequiredView(source, R.id.rl_search, "field 'rlSearch' and method 'onClick'");
      target.rlSearch = finder.castView(view, R.id.rl_search, "field 'rlSearch'");
      rlSearchView = view;
      // DebouncingOnClickListener drops a click that follows another before the main thread's next
      // pass, so a quick double tap runs onClick once. doClick passes the clicked view, whose id
      // onClick switches on.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_userinfo, "field 'rlUserinfo' and method 'onClick'");
      target.rlUserinfo = finder.castView(view, R.id.rl_userinfo, "field 'rlUserinfo'");
      rlUserinfoView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_alarm, "field 'rlAlarm' and method 'onClick'");
      target.rlAlarm = finder.castView(view, R.id.rl_alarm, "field 'rlAlarm'");
      rlAlarmView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_upgrade, "field 'rlUpgrade' and method 'onClick'");
      target.rlUpgrade = finder.castView(view, R.id.rl_upgrade, "field 'rlUpgrade'");
      rlUpgradeView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // The id rl_restore_factory feeds the field rl_restore, so a search for one name will not
      // find the other.
      view = finder.findRequiredView(source, R.id.rl_restore_factory, "field 'rl_restore' and method 'onClick'");
      target.rl_restore = finder.castView(view, R.id.rl_restore_factory, "field 'rl_restore'");
      rlRestoreFactoryView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // In the same way, the id rl_third_party binds to the field rl_3rdParty.
      view = finder.findRequiredView(source, R.id.rl_third_party, "field 'rl_3rdParty' and method 'onClick'");
      target.rl_3rdParty = finder.castView(view, R.id.rl_third_party, "field 'rl_3rdParty'");
      rlThirdPartyView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // Display-only views get typed lookups and no listener, so unbind only nulls their fields.
      target.rl_background = finder.findRequiredViewAsType(source, R.id.rl_background, "field 'rl_background'", RelativeLayout.class);
      target.tvVersion = finder.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
      target.tvUpgradeState = finder.findRequiredViewAsType(source, R.id.tv_ota_state, "field 'tvUpgradeState'", TextView.class);
      // tv_steps is both a field and a click target, unlike the other text views bound here.
      view = finder.findRequiredView(source, R.id.tv_steps, "field 'tv_steps' and method 'onClick'");
      target.tv_steps = finder.castView(view, R.id.tv_steps, "field 'tv_steps'");
      tvStepsView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // The left title-bar icon goes to the same onClick as the rows, so onClick has to handle its
      // id as well.
      view = finder.findRequiredView(source, R.id.iv_left, "field 'ivLeft' and method 'onClick'");
      target.ivLeft = finder.castView(view, R.id.iv_left, "field 'ivLeft'");
      ivLeftView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // The remaining title-bar views are bound as typed fields, with no click handling here.
      target.ivRigh = finder.findRequiredViewAsType(source, R.id.iv_righ, "field 'ivRigh'", ImageView.class);
      target.tvRight = finder.findRequiredViewAsType(source, R.id.tv_right, "field 'tvRight'", TextView.class);
      target.tvTitle = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
      target.tvLeft = finder.findRequiredViewAsType(source, R.id.tv_left, "field 'tvLeft'", TextView.class);
      // From here on the views are click targets only. The fragment has no field for them, so
      // there is no cast, and only this object holds the view.
      view = finder.findRequiredView(source, R.id.rl_photo, "method 'onClick'");
      rlPhotoView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_features, "method 'onClick'");
      rlFeaturesView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_mine, "method 'onClick'");
      rlMineView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_notify, "method 'onClick'");
      rlNotifyView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // rl_steps is a separate row from tv_steps above, and both forward to onClick.
      view = finder.findRequiredView(source, R.id.rl_steps, "method 'onClick'");
      rlStepsView = view;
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
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Fields are nulled first, so the fragment holds no stale views once its view is gone.
      target.rlSearch = null;
      target.rlUserinfo = null;
      target.rlAlarm = null;
      target.rlUpgrade = null;
      target.rl_restore = null;
      target.rl_3rdParty = null;
      target.rl_background = null;
      target.tvVersion = null;
      target.tvUpgradeState = null;
      target.tv_steps = null;
      target.ivLeft = null;
      target.ivRigh = null;
      target.tvRight = null;
      target.tvTitle = null;
      target.tvLeft = null;

      // Listeners are removed through the stored references, because the fragment fields were just
      // cleared and the click-only views never had a field.
      rlUserinfoView.setOnClickListener(null);
      rlUserinfoView = null;
      rlUpgradeView.setOnClickListener(null);
      rlUpgradeView = null;
      rlAlarmView.setOnClickListener(null);
      rlAlarmView = null;
      ivLeftView.setOnClickListener(null);
      ivLeftView = null;
      rlPhotoView.setOnClickListener(null);
      rlPhotoView = null;
      rlFeaturesView.setOnClickListener(null);
      rlFeaturesView = null;
      rlMineView.setOnClickListener(null);
      rlMineView = null;
      rlNotifyView.setOnClickListener(null);
      rlNotifyView = null;
      rlSearchView.setOnClickListener(null);
      rlSearchView = null;
      rlStepsView.setOnClickListener(null);
      rlStepsView = null;
      rlRestoreFactoryView.setOnClickListener(null);
      rlRestoreFactoryView = null;
      rlThirdPartyView.setOnClickListener(null);
      rlThirdPartyView = null;
      tvStepsView.setOnClickListener(null);
      tvStepsView = null;

      // Clearing target last is what makes a repeated unbind fail the check above.
      this.target = null;
    }
  }
}
