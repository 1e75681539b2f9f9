/*
 * Robolectric tests of how MainActivity's WebView clients answer the page. They cover link routing
 * by host, page and geolocation permission prompts, downloads, the file-input picker and its
 * guards, back navigation, locked font scale and text zoom, and the text shown when no WebView can
 * be created. Small test-only implementations of WebResourceRequest, PermissionRequest and
 * ValueCallback record what the clients do. Two Robolectric shadows supply
 * FileChooserParams.parseResult and a WebView constructor that throws.
 */
package com.rallatra.nongye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

/** What the page's WebView asks of the app, back, font lock, no WebView. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * A main-frame GET with a user gesture, so that only the URL differs between calls to
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void sameHostLinksStayAndOthersGoToAnotherApp() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        ShadowWebView web = Harness.web(a);
        // false lets the WebView load the site's own link. true means the app handled the link
        // itself, here by starting a VIEW intent for the other host.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(Harness.webView(a), request("https://qinxin-app.example/shop")));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(Harness.webView(a), request("https://pay.elsewhere.example/p")));
        Intent out = Harness.nextStarted(a, Intent.ACTION_VIEW);
        assertEquals("https://pay.elsewhere.example/p", out.getDataString());
    }

    /**
     * Records the outcome. granted becomes true only when grant receives both requested resources,
     * becomes false on deny or a partial grant, and stays null if neither is called.
     */
    private static final class Prompt extends PermissionRequest {
        final Uri origin;
        Boolean granted;
        Prompt(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources.length == 2; }
        @Override public void deny() { granted = false; }
    }

    @Test
    public void pagePermissionsAreGrantedToTheSiteHostOnly() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        WebChromeClient chrome = Harness.web(a).getWebChromeClient();
        Prompt site = new Prompt("https://qinxin-app.example/");
        // A subdomain of the site is denied, so the match is on the exact host, not on a suffix.
        Prompt sub = new Prompt("https://cdn.qinxin-app.example/");
        chrome.onPermissionRequest(site);
        chrome.onPermissionRequest(sub);
        assertTrue(site.granted);
        assertFalse(sub.granted);
        boolean[] allowed = new boolean[2];
        // Geolocation follows the same host rule; each lambda stores the allow flag passed to its
        // callback.
        chrome.onGeolocationPermissionsShowPrompt("https://qinxin-app.example", (o, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", (o, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }

    @Test
    public void downloadsToastGoToTheBrowserOrToDownloadManager() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        DownloadListener dl = Harness.web(a).getDownloadListener();
        // The toast text shows which branch ran. A blob: URL only gives a long-press-to-save hint,
        // and an empty URL gives the failure toast.
        dl.onDownloadStart("blob:https://qinxin-app.example/1", "UA", "", "image/png", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("长按保存"));
        dl.onDownloadStart("", "UA", "", "", 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载没启动"));

        // With a browser available, a normal download becomes a VIEW intent in the browsable
        // category.
        dl.onDownloadStart("https://qinxin-app.example/files/a.pdf", "UA", "", "application/pdf", 10);
        Intent browser = Harness.nextStarted(a, Intent.ACTION_VIEW);
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // No browser on the device (and links to other hosts than the site's, which the app itself
        // opens): DownloadManager takes it, named from Content-Disposition or from the URL.
        shadowOf(Harness.app()).checkActivities(true);
        // checkActivities(true) makes startActivity fail when no activity resolves, so the browser
        // path fails and both downloads go to DownloadManager.
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        dl.onDownloadStart("https://files.elsewhere.example/d?id=3", "UA", "attachment; filename*=UTF-8''%E5%86%9C%E5%9C%BA%20v2.apk", "application/vnd.android.package-archive", 10);
        dl.onDownloadStart("https://files.elsewhere.example/files/app-release.apk?v=2", "UA", null, null, 10);
        assertEquals(2, shadowOf(dm).getRequestCount());
        // The first title comes from the filename* parameter of Content-Disposition,
        // percent-decoded as UTF-8. The second has no header, so it uses the last URL path segment
        // without the query.
        assertEquals("农场 v2.apk", shadowOf(shadowOf(dm).getRequest(0)).getTitle().toString());
        assertEquals("app-release.apk", shadowOf(shadowOf(dm).getRequest(1)).getTitle().toString());
        // The destination is the public Download directory, under the same name as the title.
        assertTrue(shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath().endsWith("/Download/app-release.apk"));
    }

    private static WebChromeClient.FileChooserParams imageChooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /** The WebView provider's parseResult, which Robolectric lacks: the picked uri, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ProviderFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the intent's single data uri on RESULT_OK and null otherwise, the same as
            // for a cancelled pick.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * called tells an answer of null apart from no answer at all.
     */
    private static final class Answer implements ValueCallback<Uri[]> {
        boolean called;
        Uri[] value;
        @Override public void onReceiveValue(Uri[] v) { called = true; value = v; }
    }

    @Test
    @Config(shadows = ProviderFileChooserParams.class)
    public void fileInputGetsThePickAndRepeatsSoonAfterOrWhileOpenAreCancelled() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        WebView wv = Harness.webView(a);
        WebChromeClient chrome = Harness.web(a).getWebChromeClient();
        while (shadowOf(a).getNextStartedActivityForResult() != null) continue; // the start's permission prompt
        Answer first = new Answer();
        assertTrue(chrome.onShowFileChooser(wv, first, imageChooser()));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // 11 is the request code for the page's file input, separate from the bridge picker's 12.
        assertEquals(11, picker.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked uri reaches the callback that opened this picker.
        assertArrayEquals(new Uri[]{picked}, first.value);

        Answer tooSoon = new Answer();
        // Comes right after a finished pick, on the same looper time.
        chrome.onShowFileChooser(wv, tooSoon, imageChooser());
        assertTrue(tooSoon.called);
        assertNull(tooSoon.value);
        // A too-soon request is answered at once with null and starts no picker.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // After 1.3 s of main-looper time a chooser is accepted again, so the too-soon window is
        // shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Answer open = new Answer();
        Answer whileOpen = new Answer();
        chrome.onShowFileChooser(wv, open, imageChooser());
        // Made while the first picker is still open; it is answered with null and no second picker
        // starts.
        chrome.onShowFileChooser(wv, whileOpen, imageChooser());
        ShadowActivity.IntentForResult openPicker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, openPicker.requestCode);
        assertTrue(whileOpen.called);
        assertNull(whileOpen.value);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The open picker's pick still reaches its own input.
        shadowOf(a).receiveResult(openPicker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The cancelled request did not replace the open picker's callback, so its pick still
        // arrives.
        assertArrayEquals(new Uri[]{picked}, open.value);
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        Harness.web(a).setCanGoBack(true);
        // With history, back calls goBack once and keeps the activity; without history, it
        // finishes.
        a.onBackPressed();
        assertEquals(1, Harness.web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        Harness.web(a).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(fontScale = 1.6f) // the device's large font
    public void fontScaleAndTextZoomStayLocked() {
        // Robolectric scales the app's resources in place, under the unscaled configuration, which a
        // fontScale 1 copy of it would get back. Turned first, the lock's copy gets its own.
        RuntimeEnvironment.setQualifiers("+land");
        // Checked after onCreate, before onResume locks it again: attachBaseContext's lock alone.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Harness.launchIntent()).create();
        MainActivity a = c.get();
        // fontScale is already 1 after create at a device fontScale of 1.6.
        assertEquals(1f, a.getResources().getConfiguration().fontScale, 0f);
        c.start().postCreate(null).resume().visible();
        // Resume forces the WebView's text zoom to 100.
        assertEquals(100, Harness.webView(a).getSettings().getTextZoom());

        Harness.webView(a).getSettings().setTextZoom(140);
        // A changed zoom is set back on the next resume.
        c.pause().resume();
        assertEquals(100, Harness.webView(a).getSettings().getTextZoom());

        Configuration bigger = new Configuration(a.getResources().getConfiguration());
        bigger.fontScale = 2f;
        Harness.webView(a).getSettings().setTextZoom(180);
        // The same activity object after the change shows it handles the change itself instead of
        // being recreated, and fontScale 1 and zoom 100 are applied again.
        c.configurationChange(bigger);
        assertSame(a, c.get());
        assertEquals(1f, a.getResources().getConfiguration().fontScale, 0f);
        assertEquals(100, Harness.webView(a).getSettings().getTextZoom());
    }

    /** The device's WebView package is missing or disabled. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            // Throws from every WebView construction, so the activity has to fall back to a
            // TextView.
            throw new IllegalStateException("Failed to load WebView provider: No WebView installed");
        }
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void withoutAWebViewTheGuidanceShowsAndServicesStillStart() {
        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        TextView shown = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The guidance text replaces the page as the content view's first child.
        assertTrue(shown.getText().toString().startsWith("网页组件加载失败"));
        // The services are still requested, in the same order, when the page cannot be shown.
        assertEquals(PushPollService.class.getName(), shadowOf(Harness.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(CallWsService.class.getName(), shadowOf(Harness.app()).getNextStartedService().getComponent().getClassName());
    }
}
