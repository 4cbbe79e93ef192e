/*
 * Builds one IWXAPI from the wechat_app_id string when constructed. register() then shows a long
 * toast and stops if WeChat is missing, and otherwise registers that same app id with WeChat.
 */
package com.obneno.ring.l8star.thirdparty;

import android.app.Activity;
import android.widget.Toast;

import com.obneno.ring.l8star.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat WeRun: registers the app with WeChat through the WeChat open SDK.
 */
public class WerunApi {
    private final Activity activity;
    private final String appId;
    private final IWXAPI api;

    public WerunApi(Activity activity) {
        this.activity = activity;
        appId = activity.getString(R.string.wechat_app_id);
        api = WXAPIFactory.createWXAPI(activity, appId, true);
    }

    public void register() {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, R.string.wechat_not_installed, Toast.LENGTH_LONG).show();
            return;
        }
        api.registerApp(appId);
    }
}
