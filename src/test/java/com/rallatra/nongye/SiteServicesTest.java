/*
 * Exercises the app's background traffic against SiteStub: the bridge-log post and its single
 * retry, the push poll service that turns queued pushes into notifications, the call WebSocket
 * service that follows the saved token and reconnects, and the crash handler that keeps a crash
 * and reports it on the next start. The tests and the services share the token through the
 * "qx_prefs" file, which saveToken writes. Results are read back from the stub's records.
 * Asynchronous work is awaited with Harness.waitFor, and delays posted on the main looper are run
 * by idling it.
 */
package com.rallatra.nongye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rallatra.nongye.stubs.SiteStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The bridge log, push polling, call socket and crash report, against the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteServicesTest {

    /**
     * SiteStub.running hands back one listener per JVM, so its records can hold entries from
     * earlier tests; checks filter by stage, token or a unique message, or compare with a count
     * taken first.
     */
    private SiteStub stub;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts the listener; later calls return the same instance.
        stub = SiteStub.running();
    }

    private static void saveToken(String token) {
        // commit writes synchronously, so the token is in place before the service or activity
        // that reads it is started.
        Harness.app().getSharedPreferences("qx_prefs", 0).edit().putString("qx_token", token).commit();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far, from any service.
        return shadowOf(nm).getAllNotifications();
    }

    /** Taps the notification: its intent, handed to the running MainActivity, loads its url. */
    private static String tap(ActivityController<MainActivity> main, Notification n) {
        // The saved intent is the one the PendingIntent wraps; nothing is sent.
        Intent sent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        // The intent goes to the already running activity, and the WebView's last loaded url shows
        // what that activity did with it.
        main.newIntent(sent);
        return Harness.web(main.get()).getLastLoadedUrl();
    }

    private List<JSONObject> logsOf(String stage) {
        // Entries without a "stage" give "" from optString, so they never match a real stage name.
        return stub.bridgeLogs().stream().filter(j -> stage.equals(j.optString("stage"))).collect(Collectors.toList());
    }

    @Test
    public void bridgeLogPostsItsFieldsToTheSiteRetryingOnce() throws Exception {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        // The post runs in the background, so the entry is waited for rather than read at once.
        QxBridge.bridgeLog(a, "test_stage", true, "订单=88");
        assertTrue(Harness.waitFor(() -> !logsOf("test_stage").isEmpty()));
        JSONObject j = logsOf("test_stage").get(0);
        assertTrue(j.getBoolean("ok"));
        assertEquals("订单=88", j.getString("detail"));
        assertEquals("1/1.0", j.getString("version"));
        assertTrue(j.getString("device").startsWith("Android35"));

        // One 503 for this stage: the first post fails and the single retry is kept, so exactly
        // one entry shows up.
        stub.failBridgeLogs("retried_stage", 1);
        QxBridge.bridgeLog(a, "retried_stage", false, "");
        assertTrue(Harness.waitFor(() -> logsOf("retried_stage").size() == 1));
        // Two failures use up both the first try and the retry, so nothing is kept; the sleep
        // gives the background posts time to finish before the emptiness check.
        stub.failBridgeLogs("lost_stage", 2);
        QxBridge.bridgeLog(a, "lost_stage", false, "");
        Thread.sleep(1000);
        assertTrue(logsOf("lost_stage").isEmpty());
    }

    @Test
    public void pushPollShowsEachQueuedNotificationAndItsTapOpensTheUrl() throws Exception {
        ActivityController<MainActivity> main = Harness.launch(Harness.launchIntent());
        saveToken("push-token-1");
        stub.queuePush("push-token-1", "新订单", "订单 12 已付款", "https://qinxin-app.example/orders/12");
        stub.queuePush("push-token-1", "新消息", "你有一条新消息", "https://qinxin-app.example/msg/3");
        // Two starts (ids 1 and 2); the single recorded poll for this token below shows the second
        // start made no request of its own.
        ServiceController<PushPollService> svc = Robolectric.buildService(PushPollService.class).create().startCommand(0, 1);
        svc.startCommand(0, 2);
        try {
            // Both queued pushes arrive in one poll answer, and each becomes its own notification.
            assertTrue(Harness.waitFor(() -> notifications().size() == 2));
            // The message is picked by its title because the order of posted notifications is not
            // checked.
            Notification msg = notifications().stream()
                    .filter(n -> "新消息".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
            assertEquals("https://qinxin-app.example/msg/3", tap(main, msg));
            assertEquals(1, stub.pushTokensAsked().stream().filter("push-token-1"::equals).count());
        } finally {
            // Destroyed in finally so the poller cannot go on into later tests.
            svc.destroy();
        }
    }

    @Test
    public void pushPollAsksNothingWithoutAToken() throws Exception {
        // Counted first because the stub's poll record is shared with earlier tests.
        int before = stub.pushTokensAsked().size();
        ServiceController<PushPollService> svc = Robolectric.buildService(PushPollService.class).create().startCommand(0, 1);
        // The sleep leaves time for a poll to be made; with no token saved, none should reach the
        // stub.
        Thread.sleep(1000);
        svc.destroy();
        assertEquals(before, stub.pushTokensAsked().size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void callSocketShowsAnIncomingCallFollowsTheTokenAndReconnects() throws Exception {
        ActivityController<MainActivity> main = Harness.launch(Harness.launchIntent());
        saveToken("call-token-old");
        // The service connects with the saved token as its Bearer token, and the stub files each
        // socket under that token.
        ServiceController<CallWsService> svc = Robolectric.buildService(CallWsService.class).create().startCommand(0, 1);
        try {
            assertTrue(Harness.waitFor(() -> stub.hasCallSocket("call-token-old")));
            // placeCall returns false when no open socket holds the token, so this also checks
            // that the connection is live.
            assertTrue(stub.placeCall("call-token-old", "张三来电", "https://qinxin-app.example/call/7"));
            assertTrue(Harness.waitFor(() -> notifications().size() == 1));
            assertEquals("https://qinxin-app.example/call/7", tap(main, notifications().get(0)));

            saveToken("call-token-new");
            // With the new token saved, the service must close the old socket and open a new one;
            // the wait requires both.
            CallWsService.onTokenUpdated(main.get());
            assertTrue(Harness.waitFor(() -> stub.hasCallSocket("call-token-new") && !stub.hasCallSocket("call-token-old")));
            // A false answer here proves the old socket is gone.
            assertFalse(stub.placeCall("call-token-old", "李四来电", "https://qinxin-app.example/call/8"));

            // A dropped socket is opened again after a short wait.
            stub.dropCall("call-token-new");
            assertTrue(Harness.waitFor(() -> {
                // The reconnect delay runs on the main looper, so each round moves it 500 ms ahead
                // until the stub sees the socket again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return stub.hasCallSocket("call-token-new");
            }));
        } finally {
            svc.destroy();
        }
    }

    @Test
    public void crashIsKeptThenReportedOnceOnTheNextStart() throws Exception {
        // An array lets the lambda store the throwable.
        final Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler becomes the previous handler that the app's handler finds when it
        // is installed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        try {
            Harness.app().onCreate(); // the start installs the handler over the one there was
            // nanoTime makes the message unique, so crash reports left by other runs in the shared
            // log cannot match.
            RuntimeException crash = new RuntimeException("崩溃-" + System.nanoTime());
            // Calling the app's handler directly keeps the test thread alive; seen[0] shows the
            // handler passed the crash on to the one it replaced.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, seen[0]);

            Harness.app().onCreate(); // the next start
            assertTrue(Harness.waitFor(() -> logsOf("crash_report").stream()
                    .anyMatch(j -> j.optString("detail").contains(crash.getMessage()))));
            // A third start must not send the kept crash again; after the pause the count is still
            // one.
            Harness.app().onCreate();
            Thread.sleep(500);
            assertEquals(1, logsOf("crash_report").stream()
                    .filter(j -> j.optString("detail").contains(crash.getMessage())).count());
            // Crash reports are posted with ok set to false.
            assertFalse(logsOf("crash_report").get(0).getBoolean("ok"));
        } finally {
            // Restoring the handler keeps the recording handler out of later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
