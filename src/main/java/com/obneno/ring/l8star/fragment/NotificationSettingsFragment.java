/*
 * Shows a screen of on/off switches for the kinds of alerts the app handles, keeping each switch
 * in step with a boolean preference read and written through SPUtils. init restores every switch
 * from its key, then registers this fragment as the listener, and shows or hides five app rows
 * based on the stored firmware version. onCheckedChanged writes each later toggle back, may show a
 * hint or a request for notification-listener access, and broadcasts the vibration setting. Each
 * onResume rechecks listener access and forces the seven third-party app switches and their keys
 * to false when access is missing.
 */
package com.obneno.ring.l8star.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.kyleduo.switchbutton.SwitchButton;
import com.obneno.ring.l8star.R;
import com.obneno.ring.l8star.utils.SPUtils;

import java.util.Set;

/**
 * Acts as the single checked-change listener for all eleven switches and tells them apart by view
 * id in onCheckedChanged.
 */
public class NotificationSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    private static final int PERMISSION_REQUEST = 110;
    /**
     * The view binder fills these fields and sets them back to null on unbind, so they are usable
     * only between binding and unbinding.
     */
    @BindView(R.id.tv_title)
    TextView tv_title;
    /**
     * The five rows below are shown or hidden together by the firmware check in init.
     */
    @BindView(R.id.rl_fb)
    RelativeLayout rl_fb;
    @BindView(R.id.rl_twitter)
    RelativeLayout rl_twitter;
    @BindView(R.id.rl_whatsapp)
    RelativeLayout rl_whatsapp;
    @BindView(R.id.rl_instagram)
    RelativeLayout rl_instagram;
    @BindView(R.id.rl_line)
    RelativeLayout rl_line;
    @BindView(R.id.iv_left)
    ImageView iv_left;
    /**
     * Each switch mirrors one preference key named in init, and onCheckedChanged maps the switch
     * id back to the same key.
     */
    @BindView(R.id.sb_call)
    SwitchButton sbCall;
    @BindView(R.id.sb_sms)
    SwitchButton sbSMS;
    @BindView(R.id.sb_wechat)
    SwitchButton sbWeChat;
    @BindView(R.id.sb_qq)
    SwitchButton sbQQ;
    @BindView(R.id.sb_fb)
    SwitchButton sbFB;
    @BindView(R.id.sb_twitter)
    SwitchButton sbTwitter;
    @BindView(R.id.sb_whatsapp)
    SwitchButton sbWhatsApp;
    @BindView(R.id.sb_instagram)
    SwitchButton sbInstagram;
    @BindView(R.id.sb_line)
    SwitchButton sbLine;
    @BindView(R.id.sb_shock)
    SwitchButton sbShock;
    @BindView(R.id.sb_heart)
    SwitchButton sb_heart;

    @Override
    protected int getResourceId() {
        // The layout must contain every id the view binder looks up, or binding throws.
        return R.layout.fragment_notify;
    }

    @Override
    protected void init() {
        tv_title.setText(getString(R.string.msg_notification));
        iv_left.setImageResource(R.drawable.arrow_left_white);
        // The cast assumes the value stored under each key is a Boolean; with nothing stored,
        // every switch gets the false default except the heart rate one.
        boolean isCall = (boolean) SPUtils.get(getContext(), "call_notification", false);
        sbCall.setChecked(isCall);
        boolean isSMS = (boolean) SPUtils.get(getContext(), "message_notification", false);
        sbSMS.setChecked(isSMS);
        boolean isWeChat = (boolean) SPUtils.get(getContext(), "wechat_notification", false);
        sbWeChat.setChecked(isWeChat);
        boolean isQQ = (boolean) SPUtils.get(getContext(), "qq_notification", false);
        sbQQ.setChecked(isQQ);
        boolean isFB = (boolean) SPUtils.get(getContext(), "fb_notification", false);
        sbFB.setChecked(isFB);
        boolean isTwitter = (boolean) SPUtils.get(getContext(), "twitter_notification", false);
        sbTwitter.setChecked(isTwitter);
        boolean isWhatsApp = (boolean) SPUtils.get(getContext(), "whatsapp_notification", false);
        sbWhatsApp.setChecked(isWhatsApp);
        boolean isInstagram = (boolean) SPUtils.get(getContext(), "instagram_notification", false);
        sbInstagram.setChecked(isInstagram);
        boolean isLine = (boolean) SPUtils.get(getContext(), "line_notification", false);
        sbLine.setChecked(isLine);
        boolean isShock = (boolean) SPUtils.get(getContext(), "message_shock", false);
        sbShock.setChecked(isShock);
        // heart_rate defaults to true, so its switch starts on before the user ever changes it.
        boolean isHeart = (boolean) SPUtils.get(getContext(), "heart_rate", true);
        sb_heart.setChecked(isHeart);
        // Listeners are attached only after all the restore calls, so setting the saved states
        // above does not run onCheckedChanged, write preferences again or open dialogs.
        sbCall.setOnCheckedChangeListener(this);
        sbSMS.setOnCheckedChangeListener(this);
        sbWeChat.setOnCheckedChangeListener(this);
        sbQQ.setOnCheckedChangeListener(this);
        sbFB.setOnCheckedChangeListener(this);
        sbTwitter.setOnCheckedChangeListener(this);
        sbWhatsApp.setOnCheckedChangeListener(this);
        sbInstagram.setOnCheckedChangeListener(this);
        sbLine.setOnCheckedChangeListener(this);
        sbShock.setOnCheckedChangeListener(this);
        sb_heart.setOnCheckedChangeListener(this);

        // With no stored version, the empty default makes chkHas60Push return false, so the five
        // rows stay hidden.
        String version = (String) SPUtils.get(getContext(), "firmware_version", "");
        if (chkHas60Push(version)) {
            // Firmware with the extra app pushes shows all five rows; the switches inside keep
            // their stored state either way.
            rl_fb.setVisibility(View.VISIBLE);
            rl_twitter.setVisibility(View.VISIBLE);
            rl_whatsapp.setVisibility(View.VISIBLE);
            rl_instagram.setVisibility(View.VISIBLE);
            rl_line.setVisibility(View.VISIBLE);
        } else {
            // Hidden rows take no space, but their switches are still restored and listened to, so
            // the stored values for them are kept.
            rl_fb.setVisibility(View.GONE);
            rl_twitter.setVisibility(View.GONE);
            rl_whatsapp.setVisibility(View.GONE);
            rl_instagram.setVisibility(View.GONE);
            rl_line.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the listener from init is in place, switches turned off here reach onCheckedChanged,
        // which for a false value only stores false and shows no dialog.
        chkNotificationPermission();
    }

    @OnClick({R.id.ll_back})
    public void onClick(View view) {
        // popFragment comes from the base class; the view argument is not inspected because only
        // the back row is bound to this method.
        popFragment();
    }

    /**
     * Takes no arguments; all state comes from preferences when init runs.
     */
    public static NotificationSettingsFragment newInstance() {
        return new NotificationSettingsFragment();
    }

    /**
     * Persists the toggled switch under its key. Turning on call or SMS may show the exceptions
     * hint. Turning on a third-party app asks for notification-listener access if this package
     * lacks it. Turning off never shows a dialog.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Packages that currently hold notification-listener access; only the third-party app
        // cases read it.
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(getContext());
        // Only one case runs per call, so each access check starts from false.
        boolean enable = false;
        switch (buttonView.getId()) {
            case R.id.sb_call:
                if (isChecked) {
                    // The hint shows only when exceptions_prompt is stored as true; its default is
                    // false, and choosing not to show again writes false.
                    boolean isExceptions = (boolean) SPUtils.get(getContext(), "exceptions_prompt", false);
                    if (isExceptions) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.add_to_exceptions_description));
                        // A null listener makes OK just dismiss the dialog.
                        builder.setPositiveButton(getString(R.string.ok), null);
                        // This listener runs only for the negative button, so later call or SMS
                        // toggles skip the hint after it is chosen.
                        builder.setNegativeButton(getString(R.string.not_show_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SPUtils.put(getContext(), "exceptions_prompt", false);
                            }
                        });
                        builder.show();
                    }
                }
                // The new state is stored whatever the dialog shows or the user picks, because
                // this write follows the dialog and does not wait for it.
                SPUtils.put(getContext(), "call_notification", isChecked);
                break;
            case R.id.sb_sms:
                if (isChecked) {
                    boolean isExceptions = (boolean) SPUtils.get(getContext(), "exceptions_prompt", false);
                    if (isExceptions) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString(R.string.add_to_exceptions_description));
                        builder.setPositiveButton(getString(R.string.ok), null);
                        builder.setNegativeButton(getString(R.string.not_show_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SPUtils.put(getContext(), "exceptions_prompt", false);
                            }
                        });
                        builder.show();
                    }
                }
                // Same hint logic as the call switch, stored under the SMS key.
                SPUtils.put(getContext(), "message_notification", isChecked);
                break;
            case R.id.sb_wechat:
                if (isChecked) {
                    // Package names are compared without regard to case; the loop does not stop
                    // early, which gives the same result as stopping at the first match.
                    for (String name : packageNames) {
                        if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                            enable = true;
                        }
                    }
                    // Without access, the switch still stays on and its key is stored as true; the
                    // next onResume check turns both off if access was not granted.
                    if (!enable) {
                        // The dialog offers only a positive button, so closing it any other way
                        // leaves listener access unchanged.
                        new MaterialDialog.Builder(getContext())
                                .content(getString(R.string.allow_access_notification))
                                .positiveText(getString(R.string.ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // The action string opens the system screen where
                                        // notification-listener access is granted; leaving for it
                                        // later triggers onResume here.
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                    }
                                })
                                .show();
                    }
                }
                SPUtils.put(getContext(), "wechat_notification", isChecked);
                break;
            // Same access check and dialog as above, stored under its own key; the same holds for
            // the next five cases.
            case R.id.sb_qq:
                if (isChecked) {
                    for (String name : packageNames) {
                        if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                            enable = true;
                        }
                    }
                    if (!enable) {
                        new MaterialDialog.Builder(getContext())
                                .content(getString(R.string.allow_access_notification))
                                .positiveText(getString(R.string.ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                    }
                                })
                                .show();
                    }
                }
                SPUtils.put(getContext(), "qq_notification", isChecked);
                break;
            case R.id.sb_fb:
                if (isChecked) {
                    for (String name : packageNames) {
                        if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                            enable = true;
                        }
                    }
                    if (!enable) {
                        new MaterialDialog.Builder(getContext())
                                .content(getString(R.string.allow_access_notification))
                                .positiveText(getString(R.string.ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                    }
                                })
                                .show();
                    }
                }
                SPUtils.put(getContext(), "fb_notification", isChecked);
                break;
            case R.id.sb_twitter:
                if (isChecked) {
                    for (String name : packageNames) {
                        if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                            enable = true;
                        }
                    }
                    if (!enable) {
                        new MaterialDialog.Builder(getContext())
                                .content(getString(R.string.allow_access_notification))
                                .positiveText(getString(R.string.ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                    }
                                })
                                .show();
                    }
                }
                SPUtils.put(getContext(), "twitter_notification", isChecked);
                break;
            case R.id.sb_whatsapp:
                if (isChecked) {
                    for (String name : packageNames) {
                        if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                            enable = true;
                        }
                    }
                    if (!enable) {
                        new MaterialDialog.Builder(getContext())
                                .content(getString(R.string.allow_access_notification))
                                .positiveText(getString(R.string.ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                    }
                                })
                                .show();
                    }
                }
                SPUtils.put(getContext(), "whatsapp_notification", isChecked);
                break;
            case R.id.sb_instagram:
                if (isChecked) {
                    for (String name : packageNames) {
                        if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                            enable = true;
                        }
                    }
                    if (!enable) {
                        new MaterialDialog.Builder(getContext())
                                .content(getString(R.string.allow_access_notification))
                                .positiveText(getString(R.string.ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                    }
                                })
                                .show();
                    }
                }
                SPUtils.put(getContext(), "instagram_notification", isChecked);
                break;
            case R.id.sb_line:
                if (isChecked) {
                    for (String name : packageNames) {
                        if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                            enable = true;
                        }
                    }
                    if (!enable) {
                        new MaterialDialog.Builder(getContext())
                                .content(getString(R.string.allow_access_notification))
                                .positiveText(getString(R.string.ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                    }
                                })
                                .show();
                    }
                }
                SPUtils.put(getContext(), "line_notification", isChecked);
                break;
            // Vibration on messages is stored and also broadcast, with the new state under the
            // extra message_shock, so a receiver of this action gets the value at once.
            case R.id.sb_shock:
                SPUtils.put(getContext(), "message_shock", isChecked);
                Intent vibrateIntent = new Intent("com.obneno.ring.l8star.ACTION_SET_VIBRATE");
                vibrateIntent.putExtra("message_shock", isChecked);
                // This uses the fragment's context, so it assumes the fragment is attached when
                // the switch changes.
                getContext().sendBroadcast(vibrateIntent);
                break;
            case R.id.sb_heart:
                // The heart rate switch needs no permission and shows nothing; it only stores its
                // state.
                SPUtils.put(getContext(), "heart_rate", isChecked);
                break;
            // Any other id changes nothing.
            default:
                break;
        }
    }

    /**
     * Only the seven third-party app switches depend on listener access, so the call, SMS,
     * vibration and heart rate settings are left as they are.
     */
    private void chkNotificationPermission() {
        boolean enable = false;
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(getContext());
        for (String name : packageNames) {
            if (name.equalsIgnoreCase("com.obneno.ring.l8star")) {
                enable = true;
                // One match is enough to know access is granted.
                break;
            }
        }

        if (!enable) {
            // setChecked(false) updates what the user sees, while the explicit writes below store
            // false for every key whether or not each setChecked call reached onCheckedChanged.
            sbWeChat.setChecked(false);
            sbQQ.setChecked(false);
            sbFB.setChecked(false);
            sbTwitter.setChecked(false);
            sbWhatsApp.setChecked(false);
            sbInstagram.setChecked(false);
            sbLine.setChecked(false);
            SPUtils.put(getContext(), "wechat_notification", false);
            SPUtils.put(getContext(), "qq_notification", false);
            SPUtils.put(getContext(), "fb_notification", false);
            SPUtils.put(getContext(), "twitter_notification", false);
            SPUtils.put(getContext(), "whatsapp_notification", false);
            SPUtils.put(getContext(), "instagram_notification", false);
            SPUtils.put(getContext(), "line_notification", false);
        }
    }

    // The second version field is hex; 0x60 and above supports the extra app pushes.
    private boolean chkHas60Push(String version) {
        boolean result = false;
        // An empty version, the default when none is stored, yields false without parsing.
        if (!version.equals("")) {
            // The dot is escaped because split takes a regular expression, and an unescaped dot
            // would match every character.
            String[] ver = version.split("\\.");
            // Example: 1.60.3 gives the field 60, which parses as hex to 96, meets 0x60 and
            // returns true; 1.5F gives 95 and returns false. A version with no dot, or a second
            // field that is not hex, throws here, and this method does not catch it.
            int number = Integer.parseInt(ver[1], 16);
            if (number >= 0x60) {
                result = true;
            }
        }
        return result;
    }
}
