/*
 * Receives WeChat Open SDK callbacks, turns a login result into a JSON string and hands it to the
 * running MainActivity for the web page. onCreate and onNewIntent pass the launching intent to
 * IWXAPI.handleIntent, which calls onReq or onResp on this handler. Login responses carry errCode,
 * errStr, code and state, while mini-program launch responses are only logged. Each path through
 * onReq and onResp ends in finish().
 */
package com.rallatra.nongye.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallatra.nongye.MainActivity;
import com.rallatra.nongye.QxBridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信 SDK 回调入口：把登录结果交给当前的 MainActivity 单例回传 H5（见 MainActivity.deliverWechatResp），
 * 小程序回调只记桥日志。
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, which relies on onCreate having run first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        boolean handled = false;
        try {
            // A thrown exception leaves handled false, so the activity still closes below.
            handled = api.handleIntent(getIntent(), this);
        } catch (Throwable t) {
            QxBridge.bridgeLog(this, "wx_login_resp", false, "handleIntent_throw:" + t);
        }
        if (!handled) {
            // 非回调或数据不完整，直接退出
            QxBridge.bridgeLog(this, "wx_login_resp", false, "handleIntent_false(非微信回调或 data 不完整)");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest callback rather than the one that first
        // launched the activity.
        setIntent(intent);
        // As in onCreate, a callback that is not handled closes the activity; a throw is logged.
        try {
            if (!api.handleIntent(intent, this)) finish();
        } catch (Throwable t) {
            QxBridge.bridgeLog(this, "wx_login_resp", false, "handleIntent_throw:" + t);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 不处理微信发来的请求
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        try {
            JSONObject data = new JSONObject();
            data.put("errCode", resp.errCode);
            // Null strings become "" so the JSON always carries these keys.
            data.put("errStr", resp.errStr == null ? "" : resp.errStr);
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp sr = (SendAuth.Resp) resp;
                data.put("code", sr.code == null ? "" : sr.code);
                data.put("state", sr.state == null ? "" : sr.state);
            } else if (resp instanceof WXLaunchMiniProgram.Resp) {
                // 小程序回调：只记桥日志后退出
                WXLaunchMiniProgram.Resp wr = (WXLaunchMiniProgram.Resp) resp;
                QxBridge.bridgeLog(this, "wx_mpay_recv", wr.errCode == 0,
                        "errCode=" + wr.errCode + " extMsg=" + (wr.extMsg != null ? wr.extMsg : ""));
                finish();
                return;
            } else {
                // Other response types get a message but no code or state, so the log below
                // reports hasCode=false.
                data.put("message", "微信返回了不认识的登录结果，请重试一次");
            }
            // hasCode is read back from data, so a cancelled login whose code was null, stored as
            // "", logs hasCode=false.
            QxBridge.bridgeLog(this, "wx_login_resp", resp.errCode == 0,
                    "errCode=" + resp.errCode + " hasCode=" + !data.optString("code", "").isEmpty());
            // 把结果交给当前存活的 MainActivity 单例；取不到时只记日志
            MainActivity main = MainActivity.getInstance();
            // Without a live MainActivity the result is dropped and only logged.
            if (main != null) {
                main.deliverWechatResp(data.toString());
            } else {
                QxBridge.bridgeLog(this, "wx_login_resp", false, "main_null(回传丢失，H5 走超时)");
            }
        } catch (Throwable t) {
            QxBridge.bridgeLog(this, "wx_login_resp", false, "throw:" + t);
        }
        // Reached after delivery, after a missing MainActivity, and after a caught exception.
        finish();
    }
}
