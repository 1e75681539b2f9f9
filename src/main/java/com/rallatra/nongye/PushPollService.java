/*
 * Polls the site's push endpoint every 30 s on one background thread, using the saved token, and
 * posts one notification for each element of the returned JSON array. The static showNotification
 * is shared with CallWsService. It creates the channel, puts the item's url into an open_url extra
 * for MainActivity, and posts under an id taken from System.nanoTime. onStartCommand starts the
 * loop only when none is alive, and onDestroy interrupts it.
 */
package com.rallatra.nongye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知轮询：带已存的 token 定时拉 /api/app/push，每条消息弹一个通知，点开后 MainActivity 打开 open_url。
 */
public class PushPollService extends Service {

    private static final long POLL_MS = 30000L;
    private static final String CHANNEL = "qx_push";

    private Thread loop;

    public static void start(Context ctx) {
        ctx.startService(new Intent(ctx, PushPollService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 重复 start 只保留一个轮询线程
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(new Runnable() {
                @Override public void run() {
                    // An interrupt sets the flag this test checks. If it arrives during the sleep,
                    // the sleep throws and run returns at once.
                    while (!Thread.currentThread().isInterrupted()) {
                        pollOnce();
                        try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { return; }
                    }
                }
            }, "qx-push-poll");
            loop.start();
        }
        return START_STICKY;
    }

    private void pollOnce() {
        String token = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString(MainActivity.KEY_TOKEN, "");
        // Without a token this round makes no request, but the loop keeps going, so polling begins
        // within one POLL_MS (30 s) after a token is saved.
        if (token == null || token.isEmpty()) return;
        try {
            String body = UpdateChecker.httpGet("https://" + MainActivity.HOST + "/api/app/push", "Bearer " + token);
            JSONArray items = new JSONArray(body);
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                showNotification(this, CHANNEL, "消息通知", NotificationManager.IMPORTANCE_DEFAULT,
                        o.optString("title"), o.optString("body"), o.optString("url"));
            }
        } catch (Throwable t) {
            // A network, HTTP or JSON failure only logs and skips the round. Items before a bad
            // element have already been shown and stay shown.
            Log.w("PushPollService", "poll fail: " + t);
        }
    }

    /** 弹一条点开即由 MainActivity 打开 url 的通知；CallWsService 的来电通知也走这里。 */
    static void showNotification(Context ctx, String channel, String channelName, int importance,
                                 String title, String body, String url) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating an existing channel again does not change
            // the importance it was first given.
            nm.createNotificationChannel(new NotificationChannel(channel, channelName, importance));
        }
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("open_url", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Masking the sign bit keeps the id non-negative. It is used both as the request code and
        // as the notification id, so each notification gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT cannot overwrite another notification's url.
        int id = (int) (System.nanoTime() & 0x7fffffff);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The priority matters on devices without channels: IMPORTANCE_HIGH and above map to
        // PRIORITY_HIGH, anything lower to PRIORITY_DEFAULT.
        Notification n = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(importance >= NotificationManager.IMPORTANCE_HIGH
                        ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .build();
        nm.notify(id, n);
    }

    @Override
    public void onDestroy() {
        if (loop != null) loop.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
