/*
 * Checks the two ways a token reaches "qx_token" in "qx_prefs": the QXBridge JavaScript
 * interface's saveToken and clearToken, and MainActivity's five-second script that reads an auth
 * token from the page and gets back a JSON-quoted string. Each path is judged by what it writes
 * and by whether it starts CallWsService. Those starts are found by draining Robolectric's queue
 * of started services.
 */
package com.rallatra.nongye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The token from QXBridge and from the 5 s localStorage poll. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    private static SharedPreferences prefs() {
        return Harness.app().getSharedPreferences("qx_prefs", 0);
    }

    private static Intent nextCallWsStart() {
        Intent i;
        // Takes started-service intents in order and drops the others; when the queue runs out the
        // answer is null, so one call clears any earlier starts.
        while ((i = shadowOf(Harness.app()).getNextStartedService()) != null) {
            if (CallWsService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void bridgeSavesAndClearsTokenAndOnlyALongOneReconnects() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        QxBridge bridge = (QxBridge) Harness.web(a).getJavascriptInterface("QXBridge");
        // Drops the start that launch itself made.
        nextCallWsStart();
        bridge.saveToken("abc");
        assertEquals("abc", prefs().getString("qx_token", null));
        // The short token is saved but starts no reconnect.
        assertNull(nextCallWsStart());
        bridge.saveToken("token-123456");
        assertEquals("token-123456", prefs().getString("qx_token", null));
        assertEquals(CallWsService.class.getName(), nextCallWsStart().getComponent().getClassName());
        bridge.clearToken();
        // clearToken stores "" rather than removing the key; otherwise the null default would come
        // back.
        assertEquals("", prefs().getString("qx_token", null));
    }

    @Test
    public void pollSavesANewTokenFromTheWebViewsQuotedAnswerOnce() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        nextCallWsStart();
        // Five seconds of main-looper time runs the poll once and leaves its script and callback
        // on the shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        ShadowWebView web = Harness.web(a);
        assertEquals(true, web.getLastEvaluatedJavascript().contains("auth-token"));
        // The answers "null" and a quoted "{}" carry no token, and neither writes one.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{}\"");
        assertEquals("", prefs().getString("qx_token", ""));

        // What a WebView hands over for a script whose value is the string {"t":"…"}.
        String answer = JSONObject.quote("{\"t\":\"sb-access-987654321\"}");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        assertEquals("sb-access-987654321", prefs().getString("qx_token", null));
        assertEquals(CallWsService.class.getName(), nextCallWsStart().getComponent().getClassName());
        // The same token again is not new, so nothing is started.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        assertNull(nextCallWsStart());
    }
}
