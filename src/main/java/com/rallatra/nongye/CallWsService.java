/*
 * Keeps one WebSocket to the site's call endpoint open while the service runs, sending the token
 * saved in MainActivity's preferences as a Bearer header, and turns each message whose type is
 * "call" into a high-importance notification through PushPollService.showNotification. connect is
 * the single path that both closes the old socket and opens a new one. onStartCommand calls it
 * only when no socket exists, onTokenUpdated calls it to switch tokens, the current socket's
 * onClose schedules it again, and onDestroy calls it after clearing running so that it only
 * closes. The instance lock guards socket, and the static running field decides which instance may
 * open connections.
 */
package com.rallatra.nongye;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.Collections;

/**
 * 来电长连接：带已存的 token 连 wss://站点/api/app/call-ws，断了稍后重连，token 变了换新连接；
 * 收到 {"type":"call"} 弹高优先级通知，点开后 MainActivity 打开 open_url。
 */
public class CallWsService extends Service {

    private static final long RECONNECT_MS = 3000L;

    /**
     * Set in onCreate and cleared in onDestroy. connect opens nothing unless this field is the
     * calling instance, and onTokenUpdated uses it to reach the live service.
     */
    private static volatile CallWsService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks in connect can cancel a pending retry
     * before a new socket is built.
     */
    private final Runnable reconnect = this::connect;
    private WebSocketClient socket;

    public static void start(Context ctx) {
        ctx.startService(new Intent(ctx, CallWsService.class));
    }

    /** 新 token 存好后调用：关掉旧连接、用新 token 重连；服务没在跑就先拉起。 */
    public static void onTokenUpdated(Context ctx) {
        CallWsService s = running;
        if (s != null) s.connect();
        else start(ctx);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            if (socket == null) connect();
        }
        // START_STICKY asks the system to recreate a killed service and call onStartCommand again,
        // which reconnects because socket is then null.
        return START_STICKY;
    }

    private synchronized void connect() {
        handler.removeCallbacks(reconnect);
        if (socket != null) {
            WebSocketClient old = socket;
            // Cleared before close, so when the old client's onClose gets the lock it sees socket
            // != this and schedules no retry.
            socket = null;
            old.close();
        }
        if (running != this) return;
        String token = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString(MainActivity.KEY_TOKEN, "");
        // With no saved token nothing connects and no retry is posted; a later onTokenUpdated
        // starts the connection.
        if (token == null || token.isEmpty()) return;
        socket = new WebSocketClient(URI.create("wss://" + MainActivity.HOST + "/api/app/call-ws"),
                Collections.singletonMap("Authorization", "Bearer " + token)) {
            @Override public void onOpen(ServerHandshake h) {}

            @Override public void onMessage(String message) {
                try {
                    JSONObject o = new JSONObject(message);
                    if (!"call".equals(o.optString("type"))) return;
                    PushPollService.showNotification(CallWsService.this, "qx_call", "来电",
                            NotificationManager.IMPORTANCE_HIGH, o.optString("title"), "点开接听", o.optString("url"));
                } catch (Throwable t) {
                    Log.w("CallWsService", "bad message: " + t);
                }
            }

            @Override public void onClose(int code, String reason, boolean remote) {
                // 只有当前这条连接断了才重连，被换掉的旧连接不管
                synchronized (CallWsService.this) {
                    // Each close of the live socket posts one retry on the main looper. A dropped
                    // connection reconnects after RECONNECT_MS (3000 ms), and repeated closes give
                    // one attempt every 3 s.
                    if (socket == this) handler.postDelayed(reconnect, RECONNECT_MS);
                }
            }

            @Override public void onError(Exception ex) {
                Log.w("CallWsService", "ws error: " + ex);
            }
        };
        socket.connect();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            running = null;
            connect(); // 已不是 running：只关掉连接，不再新开
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
