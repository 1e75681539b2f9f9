/*
 * Keeps app text size independent of the system font setting. On process start it installs crash
 * reporting, sends any pending reports, and creates the WeChat OpenSDK handle. The handle lives in
 * one static volatile field that getWxApi and ensureWechatApi share, so other code can call
 * ensureWechatApi at any time and get the same registered instance.
 */
package com.rallatra.nongye;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 应用入口：固定字体缩放、安装崩溃上报，并初始化微信 OpenSDK。
 */
public class QxApplication extends Application {

    /**
     * Written only inside the synchronized block. Being volatile lets the unlocked fast-path read
     * see a fully registered instance.
     */
    private static volatile IWXAPI wxApi;

    /** 拿当前进程的微信 OpenSDK；未初始化或初始化失败时返回 null。 */
    public static IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * 懒建并注册微信 OpenSDK 实例，失败时返回 null。
     */
    public static IWXAPI ensureWechatApi(Context ctx) {
        if (wxApi != null) return wxApi;
        synchronized (QxApplication.class) { // 双重检查，防止重复注册
            if (wxApi != null) return wxApi;
            try {
                IWXAPI api = WXAPIFactory.createWXAPI(ctx.getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
                api.registerApp("YOUR_WECHAT_APP_ID");
                wxApi = api;
            } catch (Throwable t) {
                // A failed create or register leaves the field null, so the next call tries again
                // instead of caching a half-built handle.
                wxApi = null;
            }
            return wxApi;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context ctx = base;
        try {
            // 字体缩放固定为 1.0，不跟随系统字体大小设置
            final Configuration cfg = new Configuration(base.getResources().getConfiguration());
            cfg.fontScale = 1.0f;
            // If building the fixed-scale context throws, the original base context is attached
            // unchanged.
            ctx = base.createConfigurationContext(cfg);
        } catch (Throwable ignored) {}
        super.attachBaseContext(ctx);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 每一步失败都吞掉，不让初始化拖垮启动
        try { CrashReporter.install(this); } catch (Throwable ignored) {}
        try { CrashReporter.reportPending(this); } catch (Throwable ignored) {}
        try { ensureWechatApi(this); } catch (Throwable ignored) {}
    }
}
