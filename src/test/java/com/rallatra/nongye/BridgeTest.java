/*
 * Robolectric tests that call QxBridge methods directly, as the page would, and read the answer
 * from the last JavaScript the WebView evaluated. setUp registers MediaStoreStub as the media
 * provider and launches MainActivity. pick, saveImage and pageGot drive the asynchronous calls and
 * parse the callback argument. The tests cover file picking with cancel and size limit, clipboard
 * copy, saving an image to the gallery, login and mini-program answers arriving through
 * WXEntryActivity, and the dialog shown when storage permission is denied.
 */
package com.rallatra.nongye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.rallatra.nongye.stubs.MediaStoreStub;
import com.rallatra.nongye.stubs.SiteStub;
import com.rallatra.nongye.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

/** What the page asks through QXBridge, WeChat's answers, storage denied. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Base64 image bytes, used both as a gallery file's content and as a data URL payload. The
     * pick test expects the same text back unchanged.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mM4YGAARAwQCgAhzgSBu+38ZAAAAABJRU5ErkJggg==";

    private MainActivity a;
    private QxBridge bridge;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        a = Harness.launch(Harness.launchIntent()).get();
        bridge = (QxBridge) Harness.web(a).getJavascriptInterface("QXBridge");
    }

    /** The argument the page's window.fn got in the last script the app evaluated, or null. */
    private String pageGot(String fn) throws Exception {
        String js = Harness.web(a).getLastEvaluatedJavascript();
        int at = js == null ? -1 : js.lastIndexOf(fn + "(");
        // Finds the last occurrence of fn( and lets JSONTokener read one JSON value right after
        // it. For a script ending in fn("x"); it returns x, and the trailing ) and ; are never
        // read.
        return at < 0 ? null : (String) new JSONTokener(js.substring(at + fn.length() + 1)).nextValue();
    }

    private static Uri galleryFile(String name, String mime, byte[] bytes) throws Exception {
        ContentResolver cr = Harness.app().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Inserted through the content resolver, so the row and its bytes live in MediaStoreStub,
        // which returns the uri the chooser result will carry.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = cr.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    private JSONArray pick(String options, int resultCode, Uri... uris) throws Exception {
        while (shadowOf(a).getNextStartedActivityForResult() != null) continue;
        Harness.web(a).getLastEvaluatedJavascript();
        // Earlier started-for-result requests, the launch's permission prompt among them, were
        // drained just above, so the next request read is the chooser this call starts.
        bridge.pickFile(options);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // 12 is the bridge picker's request code; PageTest shows the page's own file input using
        // 11.
        assertEquals(12, chooser.requestCode);
        Intent result = new Intent();
        ClipData clip = null;
        for (Uri u : uris) {
            // The first uri creates the ClipData and the rest are added to it, so the result
            // carries every uri in order. With no uris it stays null.
            if (clip == null) clip = ClipData.newRawUri("", u);
            else clip.addItem(new ClipData.Item(u));
        }
        result.setClipData(clip);
        String before = Harness.web(a).getLastEvaluatedJavascript();
        shadowOf(a).receiveResult(chooser.intent, resultCode, result);
        // Compared by reference, so a new String object counts as an answer even if its text
        // equals the previous script.
        assertTrue(Harness.waitFor(() -> Harness.web(a).getLastEvaluatedJavascript() != before));
        return new JSONArray(pageGot("qxOnNativeFiles"));
    }

    @Test
    public void pickedFilesReachThePageAsBase64AndCancelOrOversizeGiveNone() throws Exception {
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Uri one = galleryFile("a.png", "image/png", Base64.decode(PNG, 0));
        Uri two = galleryFile("b.txt", "text/plain", "你好".getBytes("UTF-8"));
        JSONArray got = pick("{\"accept\":\"image/*\",\"multiple\":true}", Activity.RESULT_OK, one, two);
        assertEquals(2, got.length());
        assertEquals("a.png", got.getJSONObject(0).getString("name"));
        assertEquals("image/png", got.getJSONObject(0).getString("mime"));
        assertEquals(PNG, got.getJSONObject(0).getString("base64"));
        // The text file's bytes come back as Base64 and decode to the same UTF-8 text.
        assertEquals("你好", new String(Base64.decode(got.getJSONObject(1).getString("base64"), 0), "UTF-8"));

        // A cancelled pick still answers the page, with an empty array.
        assertEquals(0, pick("{}", Activity.RESULT_CANCELED, one).length());
        // 60 MiB plus one byte. It is dropped while the smaller file in the same pick is kept, so
        // the limit applies to each file separately.
        Uri big = galleryFile("big.mp4", "video/mp4", new byte[60 * 1024 * 1024 + 1]);
        got = pick("{\"accept\":\"video/*\",\"multiple\":true}", Activity.RESULT_OK, big, one);
        assertEquals(1, got.length());
        assertEquals("a.png", got.getJSONObject(0).getString("name"));
    }

    @Test
    public void copyTextFillsTheClipboardAndAnswersThePage() throws Exception {
        bridge.copyText("订单号 QX-12");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("订单号 QX-12", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(new JSONObject(pageGot("onQxCopyResult")).getBoolean("success"));
    }

    private JSONObject saveImage(String src) throws Exception {
        String before = Harness.web(a).getLastEvaluatedJavascript();
        bridge.saveImage(src);
        assertTrue(Harness.waitFor(() -> Harness.web(a).getLastEvaluatedJavascript() != before
                && Harness.web(a).getLastEvaluatedJavascript().contains("onSaveImageResult")));
        return new JSONObject(pageGot("onSaveImageResult"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a device does
    public void savedImageLandsInTheGalleryAndBadDataGetsTheFailure() throws Exception {
        JSONObject ok = saveImage("data:image/png;base64," + PNG);
        assertTrue(ok.toString(), ok.getBoolean("success"));
        // The success message carries the saved path: a DCIM/Camera file whose name begins with
        // lvye_.
        assertTrue(ok.getString("message").contains("/DCIM/Camera/lvye_"));
        // Row id 1 is the first insert into the stub provider registered in setUp.
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        try (Cursor c = a.getContentResolver().query(saved, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("image/png", c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            assertEquals("DCIM/Camera", c.getString(c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING must be 0 once saving has finished.
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
        }
        // This is valid Base64 of bytes that are not an image, so decoding the image must fail and
        // the page gets the failure message.
        JSONObject bad = saveImage("data:image/png;base64," + Base64.encodeToString("no image".getBytes(), 0));
        assertEquals(false, bad.getBoolean("success"));
        assertTrue(bad.getString("message").startsWith("图片数据解不开"));
    }

    @Test
    public void wechatLoginWithoutWechatGivesMinus86AndAnAnswerReachesThePage() throws Exception {
        bridge.wechatLogin("st-1");
        // The test name ties -86 to the login app being absent. The answer reaches qxOnWechatLogin
        // at once, without any activity.
        assertEquals(-86, new JSONObject(pageGot("qxOnWechatLogin")).getInt("errCode"));

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create().get();
        assertTrue(entry.isFinishing()); // not WeChat's callback
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-1";
        resp.state = "st-1";
        // onResp is called directly with a successful response. Its fields reach the page as JSON,
        // with errStr empty and state returned unchanged.
        entry.onResp(resp);
        JSONObject got = new JSONObject(pageGot("qxOnWechatLogin"));
        assertEquals(0, got.getInt("errCode"));
        assertEquals("", got.getString("errStr"));
        assertEquals("wx-code-1", got.getString("code"));
        assertEquals("st-1", got.getString("state"));
    }

    @Test
    public void miniProgramRequestAndAnswerAreOnlyLogged() throws Exception {
        SiteStub stub = SiteStub.running();
        bridge.launchMiniProgram("gh_abc", "pages/pay?id=1");
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = 0;
        resp.extMsg = "paid-7";
        String page = Harness.web(a).getLastEvaluatedJavascript();
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create().get().onResp(resp);
        // The same script object as before shows that the mini-program answer evaluates nothing in
        // the page.
        assertSame(page, Harness.web(a).getLastEvaluatedJavascript());
        // Bridge logs are posted from background threads, so the test polls SiteStub until the
        // send stage reports not_installed and the receive stage carries extMsg.
        assertTrue(Harness.waitFor(() -> stub.bridgeLogs().stream().anyMatch(j ->
                "wx_mpay_send".equals(j.optString("stage")) && "not_installed".equals(j.optString("detail")))));
        assertTrue(Harness.waitFor(() -> stub.bridgeLogs().stream().anyMatch(j ->
                "wx_mpay_recv".equals(j.optString("stage")) && j.optString("detail").contains("extMsg=paid-7"))));
    }

    @Test
    public void deniedStorageShowsTheDialogWhoseButtonOpensTheAppsSettings() {
        // A denied camera permission on its own shows no dialog. The next result, which also
        // denies READ_MEDIA_IMAGES, does show one.
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("存储权限没打开", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, so it is drained before the started
        // activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = Harness.nextStarted(a, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen opens for this app's own package.
        assertEquals("package:com.rallatra.nongye", settings.getDataString());
    }
}
