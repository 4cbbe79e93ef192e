/*
 * Binds the notification settings fragment's views. Creating the unbinder looks up each required
 * view in the source through the Finder and stores it in the fragment's package-private fields. It
 * also attaches a debounced click listener to the back row that forwards to the fragment's
 * onClick. The caller must keep the returned Unbinder: calling unbind once nulls every field set
 * here and removes the click listener, and calling it again throws.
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

import com.kyleduo.switchbutton.SwitchButton;
import com.obneno.ring.l8star.R;

/**
 * bind does all its work in the InnerUnbinder constructor, so the fragment's fields are already
 * filled when bind returns.
 */
public class NotificationSettingsFragment$$ViewBinder<T extends NotificationSettingsFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        return new InnerUnbinder<>(target, finder, source);
    }

    protected static class InnerUnbinder<T extends NotificationSettingsFragment> implements Unbinder {
        /**
         * Non-null while bound; unbind sets it to null, and that is how a second unbind call is
         * detected.
         */
        protected T target;

        /**
         * Kept here because the fragment has no field for the back row, yet unbind needs it to
         * drop the listener.
         */
        private View llBackView;

        protected InnerUnbinder(final T target, Finder finder, Object source) {
            this.target = target;

            // Each lookup throws if the id is absent from the source or the view has another type;
            // the quoted description names the field in that error.
            target.tv_title = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
            target.iv_left = finder.findRequiredViewAsType(source, R.id.iv_left, "field 'iv_left'", ImageView.class);
            target.sbCall = finder.findRequiredViewAsType(source, R.id.sb_call, "field 'sbCall'", SwitchButton.class);
            target.sbSMS = finder.findRequiredViewAsType(source, R.id.sb_sms, "field 'sbSMS'", SwitchButton.class);
            target.sbWeChat = finder.findRequiredViewAsType(source, R.id.sb_wechat, "field 'sbWeChat'", SwitchButton.class);
            target.sbQQ = finder.findRequiredViewAsType(source, R.id.sb_qq, "field 'sbQQ'", SwitchButton.class);
            target.sbFB = finder.findRequiredViewAsType(source, R.id.sb_fb, "field 'sbFB'", SwitchButton.class);
            target.sbTwitter = finder.findRequiredViewAsType(source, R.id.sb_twitter, "field 'sbTwitter'", SwitchButton.class);
            target.sbWhatsApp = finder.findRequiredViewAsType(source, R.id.sb_whatsapp, "field 'sbWhatsApp'", SwitchButton.class);
            target.sbInstagram = finder.findRequiredViewAsType(source, R.id.sb_instagram, "field 'sbInstagram'", SwitchButton.class);
            target.sbLine = finder.findRequiredViewAsType(source, R.id.sb_line, "field 'sbLine'", SwitchButton.class);
            target.sbShock = finder.findRequiredViewAsType(source, R.id.sb_shock, "field 'sbShock'", SwitchButton.class);
            target.sb_heart = finder.findRequiredViewAsType(source, R.id.sb_heart, "field 'sb_heart'", SwitchButton.class);
            target.rl_fb = finder.findRequiredViewAsType(source, R.id.rl_fb, "field 'rl_fb'", RelativeLayout.class);
            target.rl_twitter = finder.findRequiredViewAsType(source, R.id.rl_twitter, "field 'rl_twitter'", RelativeLayout.class);
            target.rl_whatsapp = finder.findRequiredViewAsType(source, R.id.rl_whatsapp, "field 'rl_whatsapp'", RelativeLayout.class);
            target.rl_instagram = finder.findRequiredViewAsType(source, R.id.rl_instagram, "field 'rl_instagram'", RelativeLayout.class);
            target.rl_line = finder.findRequiredViewAsType(source, R.id.rl_line, "field 'rl_line'", RelativeLayout.class);
            View view;
            // The description names the method, so a missing back row reports which click binding
            // failed.
            view = finder.findRequiredView(source, R.id.ll_back, "method 'onClick'");
            llBackView = view;
            // Debouncing drops extra taps that arrive before the first one is handled, so a double
            // tap does not call onClick twice.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    target.onClick(view);
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.tv_title = null;
            target.iv_left = null;
            target.sbCall = null;
            target.sbSMS = null;
            target.sbWeChat = null;
            target.sbQQ = null;
            target.sbFB = null;
            target.sbTwitter = null;
            target.sbWhatsApp = null;
            target.sbInstagram = null;
            target.sbLine = null;
            target.sbShock = null;
            target.sb_heart = null;
            target.rl_fb = null;
            target.rl_twitter = null;
            target.rl_whatsapp = null;
            target.rl_instagram = null;
            target.rl_line = null;

            // Clearing the listener stops the back view from keeping a reference to the fragment
            // through the anonymous class after unbinding.
            llBackView.setOnClickListener(null);
            llBackView = null;

            this.target = null;
        }
    }
}
