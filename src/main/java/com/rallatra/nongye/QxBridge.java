/*
 * Exposes methods that script in a WebView page calls to reach the hosting MainActivity: storing
 * or clearing the login token, picking files, WeChat login and mini-program launch, copying text,
 * and saving an image to the gallery. UI-bound calls are posted to the main thread with
 * runOnUiThread. Image saving runs on its own thread and hands its outcome back by evaluating a
 * callback expression in the page. Diagnostics from these paths go through bridgeLog, which posts
 * a small JSON record to the current site's server on a background thread and never throws to its
 * caller.
 */
package com.rallatra.nongye;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * WebView ↔ 原生 的 JS 桥。
 *
 * 图片保存等 IO 重活切到后台线程，避免卡 UI。
 */
public class QxBridge {

    public static final int REQ_BRIDGE_PICK = 12;
    public static final int REQ_BRIDGE_MEDIA = 13;

    /**
     * Every bridge method delegates to this activity. It is also the Context used for system
     * services, toasts and the log uploader.
     */
    private final MainActivity context;

    public QxBridge(MainActivity ctx) {
        this.context = ctx;
    }

    /** 在后台线程把诊断日志 POST 到当前站点的 /api/app/bridge-log，失败时重试一次。 */
    public static void bridgeLog(Context ctx, final String stage, final boolean ok, final String detail) {
        // Fallback base used when the context is not a MainActivity or when asking it for the
        // current origin throws.
        String origin = "https://app.example";
        try {
            if (ctx instanceof MainActivity) origin = ((MainActivity) ctx).currentWebOrigin();
        } catch (Throwable ignored) {}
        final String base = origin;
        try {
            // Detail is capped at 1500 characters before it leaves this thread. For example, a
            // 4000-character stack trace is sent as its first 1500 characters, and null becomes an
            // empty string.
            final String d = detail == null ? "" : (detail.length() > 1500 ? detail.substring(0, 1500) : detail);
            // Network I/O cannot run on the main thread, so each log record gets its own
            // short-lived thread. The outer catch keeps a failure to start that thread from
            // reaching the caller.
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        postBridgeLog(ctx, base, stage, ok, d);
                    } catch (Throwable t) {
                        Log.w("QxBridge", "bridge-log fail " + stage + ": " + t);
                        // There is a single retry after a 150 ms pause. A second failure is only
                        // written to logcat.
                        try { Thread.sleep(150); } catch (Throwable ignored) {}
                        try {
                            postBridgeLog(ctx, base, stage, ok, d);
                        } catch (Throwable t2) {
                            Log.w("QxBridge", "bridge-log retry fail " + stage + ": " + t2);
                        }
                    }
                }
            }).start();
        } catch (Throwable ignored) {}
    }

    /**
     * Throws on any transport error or non-2xx status so that bridgeLog's retry is triggered. For
     * example, a 404 becomes IllegalStateException("bridge-log http 404").
     */
    private static void postBridgeLog(Context ctx, String base, String stage, boolean ok, String d) throws Throwable {
        org.json.JSONObject j = new org.json.JSONObject();
        j.put("stage", stage);
        j.put("ok", ok);
        j.put("detail", d);
        String ver = "";
        try {
            android.content.pm.PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Version is sent as the version code and version name joined by a slash. If the
            // lookup fails it stays empty instead of aborting the upload.
            ver = pi.versionCode + "/" + pi.versionName;
        } catch (Throwable ignored) {}
        j.put("version", ver);
        j.put("device", "Android" + Build.VERSION.SDK_INT + " " + Build.MODEL);
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/app/bridge-log").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        // Short timeouts stop a stalled server from holding the log thread for long.
        c.setConnectTimeout(2500);
        c.setReadTimeout(2500);
        c.setDoOutput(true);
        int code;
        try {
            try (java.io.OutputStream os = c.getOutputStream()) {
                os.write(j.toString().getBytes("UTF-8"));
                os.flush();
            }
            // Reading the response code completes the request. The disconnect in finally releases
            // the connection even when writing the body fails.
            code = c.getResponseCode();
        } finally {
            c.disconnect();
        }
        // Checked after disconnect, so the connection is released before this throw triggers the
        // caller's retry.
        if (code < 200 || code >= 300) throw new IllegalStateException("bridge-log http " + code);
    }

    /** 保存登录 token */
    @JavascriptInterface
    public void saveToken(String token) {
        try {
            // Null from the page is stored as an empty string, the same value clearToken stores.
            context.nativeSaveToken(token == null ? "" : token);
        } catch (Throwable ignored) {}
    }

    /** 退登/换号 */
    @JavascriptInterface
    public void clearToken() {
        try {
            context.nativeSaveToken("");
        } catch (Throwable ignored) {}
    }

    /** 在主线程调起文件选取，参数为 JSON 选项 */
    @JavascriptInterface
    public void pickFile(final String optionsJson) {
        try {
            // JavascriptInterface methods are called on a WebView background thread, so the picker
            // is started on the main thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.startBridgePick(optionsJson);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** 拉起微信原生授权登录 */
    @JavascriptInterface
    public void wechatLogin(final String state) {
        try {
            context.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Logged on arrival, before the login attempt, so a receipt record exists even
                    // if starting the login fails.
                    bridgeLog(context, "wx_login_recv", true,
                            "state=" + (state == null ? "" : state) + " thread=main");
                    context.startWechatLogin(state);
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * 在主线程拉起微信小程序。
     */
    @JavascriptInterface
    public void launchMiniProgram(final String userName, final String path) {
        try {
            context.runOnUiThread(new Runnable() {
                @Override public void run() {
                    bridgeLog(context, "wx_mpay_recv_req", true,
                            "user=" + (userName == null ? "" : userName) + " pathLen=" + (path == null ? 0 : path.length()));
                    context.startLaunchMiniProgram(userName, path);
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * 复制一段文本到手机剪贴板（原生 ClipboardManager）。
     * 结果通过 window.onQxCopyResult(jsonString) 回给 H5：{"success":true} / {"success":false,"message":"..."}。
     */
    @JavascriptInterface
    public void copyText(final String text) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js;
                try {
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("lvye", text == null ? "" : text));
                    js = "{\"success\":true}";
                } catch (Throwable t) {
                    js = "{\"success\":false,\"message\":\"复制失败\"}";
                }
                // Escaping single quotes keeps the JSON intact inside the single-quoted JavaScript
                // string passed to the callback. The call is wrapped so that a missing or throwing
                // handler is ignored.
                String safe = js.replace("'", "\\'");
                context.evalJs("(function(){try{if(window.onQxCopyResult){window.onQxCopyResult('" + safe + "')}}catch(e){}})()");
            }
        });
    }

    /**
     * 把一张图片保存到手机系统相册。
     * src 可以是 data:image/...;base64,xxxx 或 http(s) 链接。
     * 结果通过 window.onSaveImageResult(jsonString) 回给 H5：{"success":true,"message":"已保存到相册：路径"} / {"success":false,"message":"..."}。
     */
    @JavascriptInterface
    public void saveImage(final String src) {
        // Runs on a new thread because it may download, decode and write files. Every path,
        // whether permission refusal, success or failure, ends in exactly one onSaveImageResult
        // call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String js;
                try {
                    // Data URLs are logged only by length so large payloads are not uploaded. Any
                    // other src is also logged only by length unless it starts with "http".
                    bridgeLog(context, "save_enter", true, src == null ? "null" :
                            (src.startsWith("data:") ? "dataURL len=" + src.length() : (src.startsWith("http") ? "http " + src : "other len=" + src.length())));
                    // Android 9 及以下直接写 /DCIM/Camera/，必须先持有 WRITE_EXTERNAL_STORAGE；
                    // Android 10+ 走 MediaStore，不需要这个权限
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                            && context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // The permission request is only fired here. This attempt still fails, so
                        // the user must press save again after granting.
                        try { context.requestRuntimeWritePerm(); } catch (Throwable ignored) {}
                        bridgeLog(context, "save_perm_denied", false, "sdk=" + Build.VERSION.SDK_INT);
                        context.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(context, "先在弹窗里允许存储权限；弹窗没出现就去设置-应用-绿野农业-权限里打开存储", Toast.LENGTH_LONG).show();
                            }
                        });
                        js = "{\"success\":false,\"message\":\"手机没给存储权限，请在弹窗里允许后再按一次保存\"}";
                        String safe = js.replace("'", "\\'");
                        context.evalJs("(function(){try{if(window.onSaveImageResult){window.onSaveImageResult('" + safe + "')}}catch(e){}})()");
                        return;
                    }
                    byte[] imageBytes;
                    // JPEG is the default. Only png or webp found in the data URL header or in the
                    // response Content-Type changes it; for example, data:image/png;base64,...
                    // gives image/png and a .png name.
                    String mime = "image/jpeg";
                    String ext = "jpg";
                    if (src != null && src.startsWith("data:")) {
                        int comma = src.indexOf(',');
                        String meta = src.substring(0, comma);
                        if (meta.contains("image/png")) { mime = "image/png"; ext = "png"; }
                        else if (meta.contains("image/webp")) { mime = "image/webp"; ext = "webp"; }
                        // Everything after the first comma is decoded as Base64.
                        imageBytes = Base64.decode(src.substring(comma + 1), Base64.DEFAULT);
                    } else {
                        // Any src that does not start with "data:" is treated as a URL to
                        // download.
                        HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(20000);
                        conn.connect();
                        java.io.InputStream is = new BufferedInputStream(conn.getInputStream());
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        try {
                            while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                        } finally {
                            is.close();
                            conn.disconnect();
                        }
                        imageBytes = baos.toByteArray();
                        String ct = conn.getContentType();
                        if (ct != null) {
                            if (ct.contains("png")) { mime = "image/png"; ext = "png"; }
                            else if (ct.contains("webp")) { mime = "image/webp"; ext = "webp"; }
                        }
                    }
                    // An empty payload fails here, so no empty gallery entry or file is ever
                    // created.
                    if (imageBytes == null || imageBytes.length == 0) {
                        throw new IllegalStateException("图片内容为空");
                    }
                    // 存之前先解码校验，不把损坏的数据写进相册
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                        throw new IllegalStateException("图片数据解不开（可能已损坏），保存已中止");
                    }
                    bridgeLog(context, "save_decoded", true, "bytes=" + imageBytes.length + " mime=" + mime + " bitmap=" + bmp.getWidth() + "x" + bmp.getHeight());
                    // The bitmap was needed only for the check, so its memory is released at once.
                    // The original bytes, not a re-encoded copy, are what get written.
                    bmp.recycle();
                    // Two saves in the same second produce the same name. The Android 9 branch
                    // resolves this with a numeric suffix.
                    String name = "lvye_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date()) + "." + ext;
                    String savedPath;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+：MediaStore + IS_PENDING，写完回读校验字节数
                        android.content.ContentValues cv = new android.content.ContentValues();
                        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                        cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
                        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
                        // IS_PENDING set to 1 keeps the entry hidden from other apps until it is
                        // cleared after a verified write.
                        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                        android.net.Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        if (uri == null) throw new IllegalStateException("相册写入没建上，请检查存储空间");
                        bridgeLog(context, "save_insert", true, "sdk>=29 uri=" + uri);
                        try {
                            try (java.io.OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                                os.write(imageBytes);
                                os.flush();
                            }
                            // The read-back length must equal the decoded byte count.
                            // readBackBytes returns -1 on any failure, which also fails this
                            // check.
                            long readBack = readBackBytes(context.getContentResolver().openInputStream(uri));
                            bridgeLog(context, "save_written", true, "bytes=" + imageBytes.length + " readback=" + readBack);
                            if (readBack != imageBytes.length) throw new IllegalStateException("相册写入不完整（写入 " + imageBytes.length + " 读回 " + readBack + "），请重试一次");
                            android.content.ContentValues done = new android.content.ContentValues();
                            done.put(MediaStore.Images.Media.IS_PENDING, 0);
                            // Clearing IS_PENDING publishes the entry. Zero updated rows is
                            // treated as failure, and the entry is then deleted below.
                            int doneRows = context.getContentResolver().update(uri, done, null, null);
                            bridgeLog(context, "save_pending_update", doneRows > 0, "rows=" + doneRows);
                            if (doneRows <= 0) throw new IllegalStateException("相册收尾没成功（IS_PENDING 清理 0 行），请重试一次");
                        } catch (Throwable t) {
                            // 没写成的待定条目删掉，不在相册里留一张坏图
                            try { context.getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
                            // Rethrown so the outer handler builds the failure message and
                            // callback.
                            throw t;
                        }
                        savedPath = "/storage/emulated/0/DCIM/Camera/" + name;
                    } else {
                        // Android 9 及以下：直接写文件到 /DCIM/Camera/，写完校验文件长度
                        java.io.File dir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                        // Fails only when the directory is missing and cannot be created.
                        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("相册目录建不起来：" + dir.getAbsolutePath());
                        boolean nomediaRemoved = false;
                        java.io.File nomedia = new java.io.File(dir, ".nomedia");
                        if (nomedia.exists()) {
                            // .nomedia 会让相册不显示该目录里的图片，先删掉
                            nomediaRemoved = nomedia.delete();
                            bridgeLog(context, "save_nomedia", nomediaRemoved, "removed=" + nomediaRemoved + " " + nomedia.getAbsolutePath());
                        }
                        java.io.File outFile = new java.io.File(dir, name);
                        // 同一秒里再存一张时加序号，不覆盖前一张
                        for (int i = 1; outFile.exists(); i++) outFile = new java.io.File(dir, name.replace("." + ext, "_" + i + "." + ext));
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile)) {
                            fos.write(imageBytes);
                            fos.flush();
                        }
                        // A short file is deleted so a partial image does not stay in the gallery
                        // folder.
                        if (outFile.length() != imageBytes.length) {
                            outFile.delete();
                            throw new IllegalStateException("相册写入不完整（写入 " + imageBytes.length + " 落盘 " + outFile.length() + "），请重试一次");
                        }
                        bridgeLog(context, "save_written", true, "file bytes=" + imageBytes.length + " " + outFile.getAbsolutePath());
                        savedPath = outFile.getAbsolutePath();
                    }
                    bridgeLog(context, "save_done", true, "path=" + savedPath);
                    // Runs for both branches with the final path. Completion is reported
                    // asynchronously through bridgeLog.
                    scanSaved(context, savedPath, mime); // 通知媒体扫描，让相册尽快显示
                    context.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(context, "已保存到相册：" + savedPath, Toast.LENGTH_LONG).show();
                        }
                    });
                    // Double quotes in the path become single quotes so the message stays valid
                    // JSON. Those are then escaped for the JavaScript string just before the
                    // callback.
                    js = "{\"success\":true,\"message\":\"已保存到相册：" + savedPath.replace("\"", "'") + "\"}";
                } catch (Throwable t) {
                    bridgeLog(context, "save_error", false, t.getClass().getName() + ": " + t.getMessage() + "\n" + Log.getStackTraceString(t));
                    // A SecurityException gets a permission hint and an IOException gets a
                    // network-or-storage prefix. Anything else shows its own message or a generic
                    // one. Quotes and newlines are then flattened so the text fits on one line
                    // inside the JSON string.
                    String msg = (t instanceof SecurityException) ? "手机没给存储权限，请在设置-应用-绿野农业-权限里允许存储后再试"
                            : (t instanceof IOException) ? "网络或存储出错：" + (t.getMessage() == null ? "请重试" : t.getMessage())
                            : (t.getMessage() == null ? "保存失败" : t.getMessage());
                    msg = msg.replace("\"", "'").replace("\n", " ");
                    final String toastMsg = msg;
                    js = "{\"success\":false,\"message\":\"" + msg + "\"}";
                    context.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(context, "保存失败：" + toastMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                String safe = js.replace("'", "\\'");
                context.evalJs("(function(){try{if(window.onSaveImageResult){window.onSaveImageResult('" + safe + "')}}catch(e){}})()");
            }
        }).start();
    }

    /** 读完流并统计字节数；流为空或读取出错返回 -1。 */
    private static long readBackBytes(java.io.InputStream is) {
        // -1 never equals a real byte count, so a missing stream makes the caller treat the write
        // as incomplete.
        if (is == null) return -1;
        try {
            byte[] buf = new byte[8192];
            long n = 0;
            int r;
            while ((r = is.read(buf)) > 0) n += r;
            is.close();
            return n;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 触发媒体扫描，并把扫描结果记入 bridge-log。
     */
    private static void scanSaved(MainActivity act, final String path, final String mime) {
        try {
            // In the log, ok means the scanner returned a non-null URI for the file.
            android.media.MediaScannerConnection.scanFile(act, new String[]{path}, new String[]{mime},
                    new android.media.MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String p, android.net.Uri scanUri) {
                            bridgeLog(act, "save_scan", scanUri != null, "path=" + p + " scanUri=" + scanUri);
                        }
                    });
        } catch (Throwable t) {
            bridgeLog(act, "save_scan", false, "scan threw " + t);
        }
    }
}
