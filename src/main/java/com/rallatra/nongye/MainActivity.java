/*
 * Hosts one WebView on the fixed site and connects it to native features: downloads, two
 * file-picking paths (the page's own file inputs and a JS bridge that returns base64), runtime
 * permissions, token persistence, and WeChat login and mini-program launch. onCreate sets up the
 * WebView, its clients and the QXBridge interface, then starts PushPollService and CallWsService,
 * loads the start URL, polls for a token every 5 s and runs an update check after 4 s. Results
 * reach the page only through evaluateJavascript calls to window.qxOnNativeFiles and
 * window.qxOnWechatLogin. A static instanceRef exposes the live activity. When the WebView cannot
 * be constructed, web stays null and every method that uses it returns early.
 */
package com.rallatra.nongye;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView 套壳主界面：JS Bridge、文件选择、下载、微信登录与小程序拉起。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SharedPreferences file and key for the token. nativeSaveToken writes them, and
     * readTokenFromWeb compares against them before writing.
     */
    static final String PREFS = "qx_prefs";
    static final String KEY_TOKEN = "qx_token";

    /**
     * Null only when constructing the WebView threw in onCreate. Every method below checks it
     * before use.
     */
    private WebView web;
    /**
     * Bound to the main looper, so the token poll, the delayed update check and evalJs all run on
     * the UI thread, where the WebView must be used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Callback for the WebView's own file chooser (request code 11). Each callback is answered
     * once, with results or with null, and then cleared, so the page's input never waits on a
     * stale callback.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Request code for the startup permission batch and for requestRuntimeWritePerm. Its result
     * restarts the services and may show the storage dialog.
     */
    private static final int REQ_PERMS = 7;
    // 防双触发：true=有选择在进行中，期间的新请求直接取消
    private boolean chooserInFlight = false;
    // 上次文件选择结果返回的时刻（elapsedRealtime）
    private long lastChooserResultAt = 0;
    // onPageStarted 时刷新的当前 origin 缓存，供其他线程读取
    private volatile String webOriginCache = null;

    // 定时从网页 localStorage 回读 token 的间隔
    private static final long TOKEN_POLL_MS = 5000L;

    /**
     * Re-posts itself after every read, so polling continues every TOKEN_POLL_MS until onDestroy
     * removes it from the handler.
     */
    private final Runnable tokenPoll = new Runnable() {
        @Override public void run() {
            readTokenFromWeb();
            handler.postDelayed(this, TOKEN_POLL_MS);
        }
    };

    // JS 端发来的文件选择参数（JSON），权限回调后开选择框时用
    private String pendingPickOptions = "{}";
    /**
     * Request code for the media-permission prompt that comes before the bridge picker. It is
     * separate from the activity request codes 11 (WebView chooser) and 12 (bridge picker).
     */
    private static final int REQ_PICK = 13;

    /**
     * Replaces the base context with one built from a copy of its configuration where fontScale is
     * 1, so resources resolve at normal size from the first inflation. If that fails, the original
     * context is used unchanged.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void attachBaseContext(Context base) {
        // 把 fontScale 锁到 1.0，其他配置保持原样
        try {
            // Copying the configuration keeps the base context's own Configuration object
            // unmodified.
            Configuration c = new Configuration(base.getResources().getConfiguration());
            c.fontScale = 1f;
            base = base.createConfigurationContext(c);
        } catch (Throwable ignored) {}
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so getInstance already returns this activity while the rest of onCreate runs.
        instanceRef = this;
        // 每次创建 Activity 记一条，带是否为重建的标志
        QxBridge.bridgeLog(this, "activity_create", true,
                "recreate=" + (savedInstanceState != null));

        // WeChat is initialised before the WebView, so a bridge call from the first page finds
        // wxApi ready.
        initWechat();

        // WebView 组件缺失时 new WebView 会抛异常，此时显示引导页而不是崩溃
        try {
            web = new WebView(this);
            setContentView(web);
        } catch (Throwable t) {
            web = null;
            showWebViewError();
        }
        // Without a WebView, only permissions and the two background services are started. The
        // page load, the token poll and the update check are all skipped.
        if (web == null) {
            requestRuntimePerms();
            try { PushPollService.start(this); } catch (Throwable ignored) {}
            try { CallWsService.start(this); } catch (Throwable ignored) {}
            return;
        }
        // Covers all WebView setup. If anything here throws, the error page is shown, but web
        // stays non-null, so the start URL is still loaded below into a WebView that is no longer
        // on screen.
        try {

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages may not load http subresources into https pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The suffix on the existing user agent lets the site tell the app apart from a normal
        // browser.
        s.setUserAgentString(s.getUserAgentString() + " RallaTraApp");
        try { s.setGeolocationEnabled(true); } catch (Throwable ignored) {}

        // 下载：blob:/data: 链接系统下载器接不了，提示用户长按保存；
        // http(s) 链接先交给系统浏览器，不行再走 DownloadManager
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> {
            // blob: and data: are checked first because neither the browser nor DownloadManager
            // can fetch them. The user is asked to long-press the image instead.
            if (url != null && (url.startsWith("blob:") || url.startsWith("data:"))) {
                Toast.makeText(MainActivity.this,
                        "这张图请在图片上长按保存，或升级到最新版 APP 后点保存按钮直接进相册",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (url == null || url.isEmpty()) {
                Toast.makeText(MainActivity.this,
                        "下载没启动，请复制链接到手机浏览器打开", Toast.LENGTH_LONG).show();
                return;
            }
            // Fallback chain: external browser, then DownloadManager, then a toast asking the user
            // to open the link manually.
            if (openInSystemBrowser(url)) return;
            if (enqueueSystemDownload(url, userAgent, contentDisposition, mimetype)) return;
            Toast.makeText(MainActivity.this, "下载没启动，请复制链接到手机浏览器打开", Toast.LENGTH_LONG).show();
        });

        // 字号固定 100%，不随系统字号缩放
        s.setTextZoom(100);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest req) {
                Uri u = req.getUrl();
                // Only an exact host match stays in the WebView. Any other link goes to an
                // external app. If no app can handle it, the exception is ignored, but true is
                // still returned, so the WebView never loads that link itself.
                if (HOST.equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
            // 页面开始加载时重新锁字号，并刷新 origin 缓存
            @Override
            public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
                super.onPageStarted(v, url, icon);
                try { v.getSettings().setTextZoom(100); } catch (Throwable ignored) {}
                // Cache read by currentWebOrigin from any thread. It is null for non-http URLs such
                // as about:blank.
                webOriginCache = parseWebOrigin(url);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // 本站网页请求的摄像头/麦克风等权限直接授予，其他来源拒绝
            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                // The grant or deny decision is posted to the UI thread.
                runOnUiThread(() -> {
                    Uri o = request.getOrigin();
                    // The origin host must equal HOST exactly, so requests from subdomains and
                    // other sites are denied.
                    if (o != null && HOST.equals(o.getHost())) request.grant(request.getResources());
                    else request.deny();
                });
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    android.webkit.GeolocationPermissions.Callback callback) {
                try {
                    // The third argument (retain) is false, so the decision is not remembered and
                    // each page prompt is decided again.
                    boolean allow = origin != null && HOST.equals(Uri.parse(origin).getHost());
                    callback.invoke(origin, allow, false);
                } catch (Throwable ignored) {}
            }
            // 网页 console 输出转到 logcat
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                // Returning true stops the WebView from also logging the message itself.
                try { Log.d("QXH5", "[" + cm.messageLevel() + "] " + cm.message()
                        + " @" + cm.sourceId() + ":" + cm.lineNumber()); } catch (Throwable ignored) {}
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                FileChooserParams params) {
                // 防双触发：距上次选择结果返回不足 1200ms 的请求直接取消（单调时钟，不受改系统时间影响）
                long now = SystemClock.elapsedRealtime();
                // Example: a result arrived at 10,000 ms. A request at 10,800 gives gap 800 and is
                // cancelled; one at 11,300 gives gap 1,300 and proceeds. A zero timestamp means no
                // result has arrived yet, so gap is -1 and nothing is suppressed.
                long gap = (lastChooserResultAt == 0) ? -1 : (now - lastChooserResultAt);
                if (lastChooserResultAt > 0 && gap >= 0 && gap < 1200) {
                    QxBridge.bridgeLog(MainActivity.this, "chooser_suppressed", true, "gap=" + gap + "ms");
                    try { cb.onReceiveValue(null); } catch (Throwable ignored) {}
                    return true;
                }
                // 还有没释放的旧回调时先用 null 释放；选择框还开着时它等着那次的结果，留着
                if (fileChooserCallback != null && !chooserInFlight) {
                    try { fileChooserCallback.onReceiveValue(null); } catch (Throwable ignored) {}
                    fileChooserCallback = null;
                }
                // 已有选择在进行中：取消新请求，不重复弹框
                if (chooserInFlight) {
                    QxBridge.bridgeLog(MainActivity.this, "chooser_inflight_skip", true, "");
                    try { cb.onReceiveValue(null); } catch (Throwable ignored) {}
                    return true;
                }
                // Stored before launching. onActivityResult for code 11 clears the in-flight flag,
                // stamps the time and answers this callback.
                fileChooserCallback = cb;
                chooserInFlight = true;
                QxBridge.bridgeLog(MainActivity.this, "chooser_show", true, "gap=" + gap + "ms");
                // Request code 11 links this chooser to the first branch of onActivityResult.
                try { startActivityForResult(params.createIntent(), 11); return true; }
                catch (Exception e) {
                    chooserInFlight = false;
                    if (fileChooserCallback != null) {
                        fileChooserCallback.onReceiveValue(null);
                        fileChooserCallback = null;
                    }
                    QxBridge.bridgeLog(MainActivity.this, "chooser_intent_error",
                            false, String.valueOf(e));
                    return false;
                }
            }
        });

        // Third-party cookies are enabled for this WebView only.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // The page calls native code through the global window.QXBridge.
        web.addJavascriptInterface(new QxBridge(this), "QXBridge");

        } catch (Throwable t) {
            showWebViewError();
        }

        // Runs whether or not WebView setup succeeded, so permissions and services never depend on
        // the page.
        requestRuntimePerms();
        try { PushPollService.start(this); } catch (Throwable t) {}
        try { CallWsService.start(this); } catch (Throwable t) {}

        if (web != null) {
        // 启动加载：深链只取 path 拼到固定主机；open_url 只接受本站主机
        try {
            // Example: a VIEW intent with path "/orders/12" gives START_URL without its trailing
            // slash, plus "/orders/12". The intent's own scheme and host are discarded.
            String start = START_URL;
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
                String path = getIntent().getData().getPath();
                if (path != null && !"/".equals(path)) {
                    start = START_URL.replaceFirst("/$", "") + "/" + path.replaceFirst("^/", "");
                }
            } else {
                // open_url is only consulted for non-VIEW intents. A URL on any other host is
                // ignored and START_URL is loaded.
                String open = getIntent().getStringExtra("open_url");
                if (open != null && HOST.equals(Uri.parse(open).getHost())) start = open;
            }
            web.loadUrl(start);
        } catch (Throwable ignored) {}

        // The first poll runs 5 s after start, and tokenPoll keeps rescheduling itself after that.
        handler.postDelayed(tokenPoll, TOKEN_POLL_MS);
        // 启动后延迟检查更新
        handler.postDelayed(() -> UpdateChecker.check(MainActivity.this), 4000L);
        }
    }

    /** WebView 组件不可用时显示的引导页 */
    private void showWebViewError() {
        // Replaces the content view with a full-screen message. Any failure is swallowed, so an
        // error here cannot crash onCreate.
        try {
            TextView tv = new TextView(this);
            tv.setText("网页组件加载失败\n\n请到手机「设置-应用管理」检查并启用「Android System WebView」后重开本应用");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
            tv.setBackgroundColor(0xFF072D1A);
            tv.setTextColor(Color.WHITE);
            setContentView(tv);
        } catch (Throwable ignored) {}
    }

    /** 用系统浏览器打开 URL，失败返回 false。 */
    private boolean openInSystemBrowser(String url) {
        // BROWSABLE limits the intent to activities that accept links from a browser. true only
        // means startActivity did not throw, not that a download took place.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 交给系统 DownloadManager 下载到 Downloads；返回 false 表示没能启动。 */
    private boolean enqueueSystemDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            // Parse errors, a bad destination and enqueue failures all land in the catch and
            // return false, which lets the listener show its toast.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            if (mimetype != null && !mimetype.isEmpty()) req.setMimeType(mimetype);
            if (userAgent != null && !userAgent.isEmpty()) req.addRequestHeader("User-Agent", userAgent);
            String fileName = guessFileName(url, contentDisposition);
            req.setTitle(fileName);
            req.setDescription("沁欣农业园 安装包");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the public Downloads directory under the guessed name. A name that
            // already exists is left to DownloadManager to handle.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            DownloadManager m = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Without the system service nothing is queued, and false sends the listener to its
            // toast.
            if (m == null) return false;
            m.enqueue(req);
            Toast.makeText(this, "已开始下载，下完点通知栏就能装", Toast.LENGTH_LONG).show();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 从 Content-Disposition 或 URL 猜文件名，都取不到时用 qinxin-app.apk */
    private String guessFileName(String url, String contentDisposition) {
        String name = null;
        if (contentDisposition != null) {
            try {
                // 例：attachment; filename="abc.apk" / filename*=UTF-8''abc.apk
                Matcher m = Pattern
                        .compile("filename\\*?=(?:UTF-8''|\")?([^\";]+)", Pattern.CASE_INSENSITIVE)
                        .matcher(contentDisposition);
                // Example: 'attachment; filename="abc.apk"' captures abc.apk, stopping at the
                // quote. "filename*=UTF-8''a%20b.apk" captures a%20b.apk, which URLDecoder turns
                // into "a b.apk". A '+' in the name would also become a space.
                if (m.find()) {
                    name = URLDecoder.decode(m.group(1).trim(), "UTF-8");
                }
            } catch (Throwable ignored) {}
        }
        // 取 URL 路径最后一段
        if (name == null || name.isEmpty()) {
            try {
                // Example: ".../files/app-release.apk?v=2" gives "app-release.apk", because the
                // query is not part of the path.
                String path = Uri.parse(url).getLastPathSegment();
                if (path != null && !path.isEmpty()) name = path;
            } catch (Throwable ignored) {}
        }
        if (name == null || name.isEmpty()) name = "qinxin-app.apk";
        // 文件名中不能带路径分隔符
        return name.replace('/', '_').replace('\\', '_');
    }

    private void requestRuntimePerms() {
        // Camera, microphone, notifications and location are always in the batch. The storage
        // permissions are added according to API level.
        java.util.ArrayList<String> perms = new java.util.ArrayList<>();
        perms.add(android.Manifest.permission.CAMERA);
        perms.add(android.Manifest.permission.RECORD_AUDIO);
        perms.add(android.Manifest.permission.POST_NOTIFICATIONS);
        perms.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        perms.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Android 9 及以下保存图片需要 WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT < 29) {
            perms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Android 13+ 申请 READ_MEDIA_IMAGES
        if (Build.VERSION.SDK_INT >= 33) {
            perms.add(android.Manifest.permission.READ_MEDIA_IMAGES);
        }
        // 只要有一项未授予，就整组申请
        String[] arr = perms.toArray(new String[0]);
        // One missing permission is enough to request the whole array. The system only prompts for
        // those not yet granted, and the result arrives under REQ_PERMS.
        boolean need = false;
        for (String p : arr) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) { need = true; break; }
        }
        if (need) ActivityCompat.requestPermissions(this, arr, REQ_PERMS);
    }

    /** Android 9 及以下未授予写存储权限时补申请。 */
    public void requestRuntimeWritePerm() {
        // On API 29 and above this returns without asking. Otherwise the result goes through the
        // REQ_PERMS branch, which also restarts the services and shows the dialog on denial.
        if (Build.VERSION.SDK_INT >= 29) return;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMS);
    }

    /** JS 端把 token 存过来 */
    void nativeSaveToken(String token) {
        try {
            // A null token is stored as an empty string.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_TOKEN, token == null ? "" : token).apply();
            // Only tokens longer than 8 characters notify CallWsService. An empty or short value
            // is saved but triggers no reconnect.
            if (token != null && token.length() > 8) CallWsService.onTokenUpdated(this);
        } catch (Throwable ignored) {}
    }

    // ===== JS Bridge 文件选择 =====
    /** 收 JS 请求：检权限 → 开系统选择 → 结果转 base64 回 JS */
    void startBridgePick(String jsonOpts) {
        try {
            // The options are kept in a field because the permission result callback carries no
            // payload. launchBridgeChooser reads them later, directly or from
            // onRequestPermissionsResult.
            pendingPickOptions = (jsonOpts == null || jsonOpts.isEmpty()) ? "{}" : jsonOpts;
            String[] need = mediaPermsNeeded();
            if (need.length > 0) {
                ActivityCompat.requestPermissions(this, need, REQ_PICK);
            } else {
                launchBridgeChooser();
            }
        } catch (Throwable t) {
            // Any failure still answers the page with an empty array, so qxOnNativeFiles is always
            // called.
            deliverBridgeFiles("[]");
        }
    }

    /** 返回还需申请的媒体读取权限，按系统版本区分 */
    private String[] mediaPermsNeeded() {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        // On API 33 and above, image and video read permissions are checked separately. Below
        // that, the single READ_EXTERNAL_STORAGE covers both. An empty array means the picker can
        // open at once.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                out.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                out.add(android.Manifest.permission.READ_MEDIA_VIDEO);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                out.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        return out.toArray(new String[0]);
    }

    /** 开 GET_CONTENT 给用户选，结果由 onActivityResult 回收 */
    private void launchBridgeChooser() {
        try {
            JSONObject o = new JSONObject(pendingPickOptions);
            String accept = o.optString("accept", "");
            boolean multiple = o.optBoolean("multiple", false);
            String mime = "*/*";
            boolean hasImg = accept.contains("image");
            boolean hasVid = accept.contains("video");
            if (hasImg && hasVid) mime = "*/*";  // 只能设一个 mime，图片和视频都要时放宽
            else if (hasImg) mime = "image/*";
            else if (hasVid) mime = "video/*";
            else if (!accept.isEmpty() && accept.contains("/")) {
                mime = accept.split(",")[0].trim();
            }
            Intent in = new Intent(Intent.ACTION_GET_CONTENT);
            in.setType(mime);
            in.addCategory(Intent.CATEGORY_OPENABLE);
            // With multiple selection, results come back as ClipData, which the code 12 branch
            // reads before falling back to getData.
            if (multiple) in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Request code 12 sends the result to the background-thread branch of
            // onActivityResult.
            startActivityForResult(Intent.createChooser(in, "选择文件"), QxBridge.REQ_BRIDGE_PICK);
        } catch (Throwable t) {
            deliverBridgeFiles("[]");
        }
    }

    /** 把选中文件的 JSON 数组回传给 JS；为空时回 [] */
    void deliverBridgeFiles(final String json) {
        if (web == null) return;
        // A null or empty payload becomes "[]", so the page always receives a valid JSON array.
        final String j = (json == null || json.isEmpty()) ? "[]" : json;
        try {
            // JSONObject.quote turns the JSON text into a JS string literal, so qxOnNativeFiles
            // gets a string it must parse. A missing function or an error thrown inside it is
            // swallowed in the page.
            final String js =
                "(function(){try{if(window.qxOnNativeFiles){window.qxOnNativeFiles("
                + JSONObject.quote(j) + ");}}catch(e){}})()";
            web.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    /** 读取 content:// Uri，生成 {name, mime, base64}；超过 60MB 返回 null */
    private JSONObject uriToPickItem(Uri uri) throws Exception {
        // The MIME type falls back to application/octet-stream, and the name to "file" when the
        // provider gives no display name.
        String mime = getContentResolver().getType(uri);
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
        String name = "file";
        // 查询和关闭 cursor 的异常都吞掉，不影响读取数据
        android.database.Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) { String n = c.getString(idx); if (n != null) name = n; }
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
        java.io.InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("openInputStream null");
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // The cap is 60 × 1024 × 1024 = 62,914,560 bytes. It is checked before writing, so the
        // buffer never exceeds it. The whole file is held in memory, and the base64 string is
        // about 4/3 of that size.
        int n; long total = 0; long cap = 60L * 1024 * 1024;
        // read returns -1 at end of stream. It never returns 0 here because the buffer is
        // non-empty, so > 0 ends the loop only at the end. The stream is closed on every path,
        // a read error included.
        try {
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > cap) {
                    bos.close();
                    // null means the file is too large. The caller skips it and keeps the other files.
                    return null;
                }
                bos.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        bos.close();
        byte[] bytes = bos.toByteArray();
        String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("mime", mime);
        o.put("base64", b64);
        return o;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMS) {
            // 不论授权结果都拉起服务
            CallWsService.start(this);
            PushPollService.start(this);
            // 存储相关权限被拒时弹框说明并引导到设置
            String denied = deniedStoragePerm(permissions, grantResults);
            if (denied != null) showStoragePermDeniedDialog(denied);
        }
        // Under REQ_PICK the picker opens even if permissions were denied. The page then gets
        // whatever the picker can return, or "[]".
        if (requestCode == REQ_PICK) {
            // 不论授权结果都接着开选择框
            launchBridgeChooser();
        }
    }

    /** 返回被拒的保存图片相关权限（WRITE_EXTERNAL_STORAGE / READ_MEDIA_IMAGES），都授予时返回 null */
    private String deniedStoragePerm(String[] perms, int[] results) {
        // Returns the first denied permission in request order. Example: WRITE_EXTERNAL_STORAGE
        // granted and READ_MEDIA_IMAGES denied returns READ_MEDIA_IMAGES. If only CAMERA is
        // denied, the result is null.
        if (perms == null || results == null) return null;
        for (int i = 0; i < perms.length && i < results.length; i++) {
            boolean explicit = android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perms[i])
                    || android.Manifest.permission.READ_MEDIA_IMAGES.equals(perms[i]);
            if (explicit && results[i] != PackageManager.PERMISSION_GRANTED) return perms[i];
        }
        return null;
    }

    /** 说明存储权限用途，并可跳转到应用详情页 */
    private void showStoragePermDeniedDialog(String perm) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("存储权限没打开")
                    .setMessage("保存图片到相册需要存储权限。点「去设置」打开权限后再回来保存。")
                    .setPositiveButton("去设置", (d, w) -> {
                        try {
                            // The "package:" URI opens this app's system details page, where
                            // permissions can be switched on.
                            Intent gs = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            gs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(gs);
                        } catch (Throwable ignored) {}
                    })
                    .setNegativeButton("先不弄", null)
                    .show();
            // Logged only after show() returns, so a failure to build the dialog leaves no log
            // entry.
            QxBridge.bridgeLog(this, "save_perm_dialog", true, "denied=" + perm);
        } catch (Throwable ignored) {}
    }

    /** 从网页 localStorage 的 sb-*-auth-token 读 access_token，有变化时保存并通知 CallWsService */
    private void readTokenFromWeb() {
        if (web == null) return;
        // The script returns the access_token of the first localStorage key matching
        // sb-*-auth-token, wrapped as {t: token}, or null when none exists or parsing throws.
        web.evaluateJavascript(
            "(function(){try{var out=null;"
            + "for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);"
            + "if(/sb-.*-auth-token/.test(k)){var v=JSON.parse(localStorage.getItem(k));if(v&&v.access_token){out=v.access_token;break;}}"
            + "}"
            + "return out?JSON.stringify({t:out}):null;"
            + "}catch(e){return null;}})()",
            result -> {
                // JS 返回 null 时结果是字符串 "null"
                if (result == null) return;
                if ("null".equals(result)) return;
                // Results shorter than 8 characters are ignored before JSON parsing.
                if (result.length() < 8) return;
                try {
                    // The callback gets the script's string value JSON-encoded, so it is decoded
                    // before the object inside is parsed.
                    JSONObject o = new JSONObject((String) new org.json.JSONTokener(result).nextValue());
                    String token = o.getString("t");
                    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                    // The token is written and CallWsService is notified only when it differs from
                    // the stored one. The 5 s poll therefore causes one notification per new
                    // token, not one every cycle.
                    if (!token.equals(sp.getString(KEY_TOKEN, ""))) {
                        sp.edit().putString(KEY_TOKEN, token).apply();
                        CallWsService.onTokenUpdated(MainActivity.this);
                    }
                } catch (Exception ignored) {}
            });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // open_url and the deep link are checked independently. An intent carrying both issues two
        // loads, and the deep-link path is requested last.
        String open = intent.getStringExtra("open_url");
        if (open != null && web != null && HOST.equals(Uri.parse(open).getHost())) web.loadUrl(open);
        // 深链只取 path，主机固定
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && web != null) {
            String path = intent.getData().getPath();
            if (path != null && !"/".equals(path)) {
                // As in onCreate: only the path is kept and appended to START_URL without its
                // trailing slash.
                web.loadUrl(START_URL.replaceFirst("/$", "") + "/" + path.replaceFirst("^/", ""));
            }
        }
    }

    /** 字号锁定：把系统字号比例固定为 1.0 */
    private void lockFontScale() {
        try {
            Resources res = getResources();
            Configuration c = res.getConfiguration();
            // The resources' live Configuration is rewritten only when fontScale differs, so
            // repeated calls from onResume cost nothing.
            if (c.fontScale != 1f) {
                c.fontScale = 1f;
                res.updateConfiguration(c, res.getDisplayMetrics());
            }
        } catch (Throwable ignored) {}
    }

    /** 在主线程执行网页 JS */
    void evalJs(final String js) {
        // web is checked inside the Runnable because the WebView may be destroyed between posting
        // and running.
        Runnable r = new Runnable() { @Override public void run() {
            try { if (web != null) web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
        }};
        // On the main thread the script runs synchronously. From any other thread it is posted to
        // the main-looper handler.
        if (Looper.getMainLooper().isCurrentThread()) r.run();
        else handler.post(r);
    }

    /** 当前网页的 origin；主线程调用时先用 getUrl() 刷新缓存，取不到时返回默认主机 */
    String currentWebOrigin() {
        try {
            // WebView.getUrl may only be called on the UI thread. Other threads get the value
            // cached by onPageStarted or by an earlier main-thread call.
            if (Looper.getMainLooper().isCurrentThread() && web != null) {
                String u = parseWebOrigin(web.getUrl());
                if (u != null) webOriginCache = u;
            }
        } catch (Throwable ignored) {}
        String h = webOriginCache;
        if (h == null) return "https://" + HOST;
        return h;
    }

    /** url → "scheme://host[:port]"，只有非 80/443 端口才带端口；非 http 或空返回 null */
    private static String parseWebOrigin(String url) {
        if (url == null || !url.startsWith("http")) return null;
        try {
            java.net.URI u = java.net.URI.create(url);
            String host = u.getHost();
            if (host == null) return null;
            int port = u.getPort();
            boolean dropPort = (port == -1 || port == 80 || port == 443);
            return u.getScheme() + "://" + host + (dropPort ? "" : (":" + port));
        } catch (Throwable t) {
            return null;
        }
    }

    /** WebView 文字缩放固定 100% */
    private void lockWebViewTextZoom() {
        // Matches the setTextZoom(100) applied in onCreate and on every onPageStarted.
        if (web == null) return;
        try { web.getSettings().setTextZoom(100); } catch (Throwable ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // 回到前台时重新锁字号
        lockFontScale();
        lockWebViewTextZoom();
    }

    /**
     * The font scale is reset on the incoming configuration so that super and the resources never
     * see the system value.
     */
    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // 先把新配置的 fontScale 改回 1.0 再交给 super
        try { newConfig.fontScale = 1f; } catch (Throwable ignored) {}
        super.onConfigurationChanged(newConfig);
        lockFontScale();
        lockWebViewTextZoom();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            // 选择结束：释放进行中标志，记录返回时刻
            chooserInFlight = false;
            lastChooserResultAt = SystemClock.elapsedRealtime();

            // parseResult returns null on cancel or an empty intent, which is logged as count=-1.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            int cnt = (results == null) ? -1 : results.length;
            QxBridge.bridgeLog(MainActivity.this, "chooser_result", true,
                    "rc=" + resultCode + " count=" + cnt);
            // The callback is null only when no chooser of this activity is waiting, for example
            // after the activity was recreated. The result then has no receiver and is only logged.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(results);
                fileChooserCallback = null;
            } else {
                QxBridge.bridgeLog(MainActivity.this, "chooser_result_dropped", true,
                        "callback null");
            }
        }
        if (requestCode == QxBridge.REQ_BRIDGE_PICK) {
            // JS Bridge 文件选择结果：后台线程读成 base64，再回主线程交给 JS
            new Thread(() -> {
                // Runs off the UI thread because uriToPickItem reads and base64-encodes whole
                // files.
                JSONArray out = new JSONArray();
                try {
                    java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
                    // ClipData is read first because multiple selection uses it. A single pick
                    // usually arrives through getData instead.
                    if (data != null && data.getClipData() != null) {
                        android.content.ClipData cd = data.getClipData();
                        for (int i = 0; i < cd.getItemCount(); i++) {
                            Uri u = cd.getItemAt(i).getUri();
                            if (u != null) uris.add(u);
                        }
                    } else if (data != null && data.getData() != null) {
                        uris.add(data.getData());
                    }
                    // A cancelled pick clears the list but still delivers "[]", so the page's
                    // callback always fires.
                    if (resultCode != RESULT_OK) uris.clear();  // 用户取消
                    for (Uri u : uris) {
                        try {
                            JSONObject item = uriToPickItem(u);
                            // A file over the cap, or one that throws while reading, is skipped.
                            // The remaining files are still returned.
                            if (item != null) out.put(item);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
                final String json = out.toString();
                // deliverBridgeFiles calls evaluateJavascript, which must run on the UI thread.
                runOnUiThread(() -> deliverBridgeFiles(json));
            }).start();
        }
    }

    @Override public void onBackPressed() {
        // Back navigates within the WebView history first. The activity closes only when there is
        // nothing to go back to.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Cleared only if it still points at this instance, so a newer activity created before
        // this one is destroyed stays registered.
        if (instanceRef == this) instanceRef = null;
        // Stops the self-rescheduling token poll.
        handler.removeCallbacks(tokenPoll);
        if (web != null) try { web.destroy(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    // ===== 微信 =====
    public static final String WX_APPID = "YOUR_WECHAT_APPID";
    public static final String HOST = "qinxin-app.example";
    public static final String START_URL = "https://qinxin-app.example/";
    /**
     * volatile so getInstance sees the current value from any thread.
     */
    private static volatile MainActivity instanceRef;
    /**
     * Null when both the Application-provided and the local initialisation failed. The WeChat
     * methods retry initWechat before use.
     */
    private IWXAPI wxApi;

    public static MainActivity getInstance() { return instanceRef; }

    /** 优先用 Application 已建好的微信 API，没有再自己创建并注册 */
    private void initWechat() {
        try {
            // The API object from QxApplication is preferred. Only when it returns null does this
            // activity create one and register WX_APPID.
            wxApi = QxApplication.ensureWechatApi(this);
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(this, WX_APPID, false);
                wxApi.registerApp(WX_APPID);
            }
        } catch (Throwable t) {
            wxApi = null;
            QxBridge.bridgeLog(this, "wx_login_init_error", false, String.valueOf(t));
        }
    }

    /** 收 JS 的微信登录请求 → 调微信授权 */
    public void startWechatLogin(String state) {
        try {
            // One retry of initialisation. If it still fails, the page gets errCode -86.
            if (wxApi == null) initWechat();
            if (wxApi == null) {
                // 初始化失败：返 -86 让 JS 提示升级后重试
                QxBridge.bridgeLog(this, "wx_login_installed", false, "api_null");
                deliverWechatResp("{\"errCode\":-86,\"message\":\"微信组件没初始化，请升级APP后重试\"}");
                return;
            }
            // The installed check result is logged either way. When WeChat is not installed, the
            // page gets errCode -86 with a prompt to use phone login.
            boolean installed = wxApi.isWXAppInstalled();
            QxBridge.bridgeLog(this, "wx_login_installed", installed,
                installed ? "installed" : "not_installed(包可见性 queries 缺失或真没装)");
            if (!installed) {
                deliverWechatResp("{\"errCode\":-86,\"message\":\"手机上没有装微信，先用手机号登录吧\"}");
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // An empty or null state is replaced by "qx" so the request always carries a state.
            req.state = (state == null || state.isEmpty()) ? "qx" : state;
            // A true result means the request was handed to WeChat. Nothing is delivered to the
            // page here on success, and only a false result or an exception sends errCode -99.
            boolean ok = wxApi.sendReq(req);
            QxBridge.bridgeLog(this, "wx_login_send", ok, "state=" + req.state + " scope=" + req.scope);
            if (!ok) {
                deliverWechatResp("{\"errCode\":-99,\"message\":\"微信没有响应，请重试一次\"}");
            }
        } catch (Throwable t) {
            QxBridge.bridgeLog(this, "wx_login_send", false, "throw:" + t);
            deliverWechatResp("{\"errCode\":-99,\"message\":\"微信登录没启动起来，请重试\"}");
        }
    }

    /** 拉起微信小程序（userName + path 由 JS 传入） */
    public void startLaunchMiniProgram(String userName, String path) {
        try {
            if (wxApi == null) initWechat();
            if (wxApi == null) {
                QxBridge.bridgeLog(this, "wx_mpay_send", false, "api_null");
                return;
            }
            // Every failure in this method is only logged. The page is never notified.
            if (!wxApi.isWXAppInstalled()) {
                QxBridge.bridgeLog(this, "wx_mpay_send", false, "not_installed");
                return;
            }
            WXLaunchMiniProgram.Req r = new WXLaunchMiniProgram.Req();
            r.userName = userName == null ? "" : userName;
            r.path = path == null ? "" : path;
            r.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;  // 正式版
            boolean ok = wxApi.sendReq(r);
            QxBridge.bridgeLog(this, "wx_mpay_send", ok,
                "user=" + r.userName + " pathLen=" + r.path.length() + " ok=" + ok);
        } catch (Throwable t) {
            QxBridge.bridgeLog(this, "wx_mpay_send", false, "throw:" + t);
        }
    }

    /** 微信结果转给 JS 端 window.qxOnWechatLogin(jsonStr) */
    public void deliverWechatResp(String json) {
        if (web == null) return;
        try {
            // JSONObject.quote makes the JSON a JS string literal, so qxOnWechatLogin receives a
            // string. A null payload becomes "{}".
            String js = "(function(){try{if(window.qxOnWechatLogin){window.qxOnWechatLogin("
                + JSONObject.quote(json == null ? "{}" : json) + ");}}catch(e){}})()";
            web.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }
}
