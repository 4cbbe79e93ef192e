package com.obneno.ring.l8star.service;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's notification listener: a notification of an app whose switch is on goes to the ring
 * as a notice with its title.
 */
public class NotificationService extends NotificationListenerService {
    /** Each app's package, and its switch on the Notifications page. */
    private static final Map<String, String> SWITCHES = new HashMap<String, String>();

    static {
        SWITCHES.put("com.tencent.mm", "wechat_notification");
        SWITCHES.put("com.tencent.mobileqq", "qq_notification");
        SWITCHES.put("com.facebook.katana", "fb_notification");
        SWITCHES.put("com.twitter.android", "twitter_notification");
        SWITCHES.put("com.whatsapp", "whatsapp_notification");
        SWITCHES.put("com.instagram.android", "instagram_notification");
        SWITCHES.put("jp.naver.line.android", "line_notification");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String source = SWITCHES.get(sbn.getPackageName());
        if (source != null) {
            CharSequence title = NotificationCompat.getExtras(sbn.getNotification()).getCharSequence(Notification.EXTRA_TITLE);
            BluetoothLeService.sendNotice(this, source, title == null ? "" : title.toString());
        }
    }
}
