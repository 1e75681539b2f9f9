/*
 * Checks a remote version endpoint, offers an update dialog, downloads the APK into the cache
 * directory with resumable retries, verifies its package name and signers against the running app,
 * then hands the file to the system installer. check() fetches and parses JSON on a worker thread
 * and posts show() to the UI thread. A tap there leads to beginDownload(), which checks install
 * permission, builds a progress dialog and runs downloadWithRetry() on another thread.
 * downloadDirect() skips the version check and enters downloadWithRetry() directly. Both download
 * paths share the static cancelFlag, which dialog dismissal or cancel raises and the download loop
 * polls.
 */
package com.rallatra.nongye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 应用内版本与下载更新：
 *  - check()：后台拉 /api/app/version，比对版本，弹窗。
 *  - downloadDirect()：一键直达 APK 直链下载，失败自动重试。
 *  - 支持断点续传 + 最多 3 次尝试（2秒间隔）+ 对话框进度。
 */
public class UpdateChecker {

    /** 更新服务器域名 */
    public static final String HOST = "app-update.example";

    /**
     * 3 means a first try plus two more, with a 2-second sleep after every failure, including the
     * last.
     */
    private static final int MAX_ATTEMPTS = 3; // 最大下载尝试次数
    /**
     * Reset to false just after a dialog is shown, and checked before each attempt and after every
     * buffer read, so a dismissal stops the transfer within one 16 KB chunk.
     */
    private static volatile boolean cancelFlag = false;

    private static volatile boolean busy;            // check() 的静默防抖
    private static volatile boolean directBusy;      // downloadDirect() 的防抖

    /** 后台检查新版本，有更新则弹窗 */
    public static void check(final Activity activity) {
        // busy is cleared on the UI thread just before show(), when the answer offers no newer
        // release, or in the catch block when the request or parsing fails.
        if (busy) return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // httpGet throws on any status other than 200, which lands in the catch below
                    // and clears busy.
                    String body = httpGet("https://" + HOST + "/api/app/version", null);
                    JSONObject j = new JSONObject(body);
                    // Missing fields fall back to defaults; a missing versionCode gives 0, which
                    // never exceeds a nonnegative local code, so no dialog appears.
                    long remote = j.optLong("versionCode", 0);
                    final String name = j.optString("versionName", "");
                    final String notes = j.optString("notes", "");
                    final boolean force = j.optBoolean("force", false);
                    String url = j.optString("url", "");
                    long local = localVersionCode(activity);
                    // Example: remote 12 against local 12 returns here, and so does remote 13 with
                    // an empty url; a later check asks again.
                    if (remote <= local || url.isEmpty()) { busy = false; return; }
                    if (!url.startsWith("http")) {
                        url = "https://" + HOST + (url.startsWith("/") ? url : "/" + url);
                    }
                    // Copied into a final local so the UI-thread Runnable can capture it.
                    final String dl = url;
                    activity.runOnUiThread(new Runnable() {
                        public void run() { busy = false; show(activity, name, notes, force, dl); }
                    });
                } catch (Throwable ignored) {
                    // 出错后允许下次再检查
                    busy = false;
                }
            }
        }).start();
    }

    /**
     * Returns 0 when the package lookup fails, so any positive remote code then counts as newer.
     */
    private static long localVersionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices read the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /**
     * 一键直达：不弹版本对话框，直接显示下载进度对话框并后台下载+自动安装。
     * 失败自动重试（断点续传），用户可关闭后再次触发继续。
     */
    public static void downloadDirect(final Activity activity, final String url) {
        // directBusy is cleared by the dismiss listener, by a failed show(), and by the worker's
        // finally block, whichever comes first.
        if (directBusy) return;
        directBusy = true;

        // ① 在主线程立即弹出进度对话框，给用户即时反馈
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("下载安装包")
                .setCancelable(true)
                .create();
        final ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        final TextView tip = new TextView(activity);
        // Converts 16dp to pixels; at density 2.0 pad is 32 px and the text's top padding 16 px.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        tip.setPadding(pad, pad / 2, pad, 0);
        tip.setText("正在连接…\n");
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(bar);
        layout.addView(tip);
        dlg.setView(layout);
        // The dialog is cancelable, so a back press or outside tap also lands here and raises
        // cancelFlag, making the worker stop at its next check.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                cancelFlag = true;
                directBusy = false;
            }
        });
        // If the window cannot be shown, for example on a finishing activity, no download thread
        // is started.
        try { dlg.show(); } catch (Throwable t) { directBusy = false; return; }
        // Set only after show(), and before the thread starts, so a flag left raised by an earlier
        // dismissed dialog cannot abort this new download at once.
        cancelFlag = false;

        // ② 后台下载
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Passing false selects the non-forced text on final failure.
                    downloadWithRetry(activity, url, bar, tip, dlg, false);
                } finally {
                    directBusy = false;
                }
            }
        }).start();
    }

    private static void show(final Activity activity, String name, String notes,
                             final boolean force, final String url) {
        // Skips the dialog when the activity ended while the network call ran, since a window on
        // it cannot be shown.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        StringBuilder msg = new StringBuilder();
        msg.append("发现新版本 ").append(name);
        if (notes != null && !notes.isEmpty()) msg.append("\n\n").append(notes);

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("版本更新")
                .setMessage(msg.toString())
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        beginDownload(activity, url, force);
                    }
                })
                .setCancelable(!force);
        AlertDialog dlg = b.create();
        if (!force) {
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "下次再说",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int i) { d.dismiss(); }
                    });
        }
        try { dlg.show(); } catch (Throwable ignored) {}
    }

    // ====================== 安装权限检测 + 引导 ======================
    private static boolean ensureInstallPermission(Activity activity) {
        // Before API 26 installing from an app needs no per-app permission, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            if (activity.getPackageManager().canRequestPackageInstalls()) return true;
        } catch (Throwable ignored) {}
        // 跳一次设置页引导用户开「安装未知应用」，免得反复点还弹
        SharedPreferences sp = activity.getSharedPreferences("qx_update", Context.MODE_PRIVATE);
        // The flag is stored before the settings page opens, so later calls only show a toast and
        // never reopen that page.
        if (!sp.getBoolean("unknown_source_asked", false)) {
            sp.edit().putBoolean("unknown_source_asked", true).apply();
            try {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())
                );
                activity.startActivity(intent);
                Toast.makeText(activity,
                        "请允许「安装未知应用」，开完回来再点一次立即更新",
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        } else {
            Toast.makeText(activity,
                    "还没开「安装未知应用」权限，请到系统设置里允许后重试",
                    Toast.LENGTH_LONG).show();
        }
        // Always false after the guidance: the user must return and tap again once the permission
        // is granted.
        return false;
    }

    // ====================== 下载与提示 ======================

    private static void beginDownload(final Activity activity, final String url, final boolean force) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!ensureInstallPermission(activity)) return;

        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);

        final TextView tip = new TextView(activity);
        tip.setText("准备下载…\n");
        tip.setTextSize(14);
        tip.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), 0);

        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 8));
        layout.addView(bar, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(tip, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // Not cancelable, so only the cancel button of an optional update or the worker's own
        // dismiss closes it.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("下载更新包")
                .setView(layout)
                .setCancelable(false)
                .create();
        if (!force) {
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "取消下载",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int i) {
                            d.dismiss();
                            cancelFlag = true;
                        }
                    });
        }
        try { dlg.show(); } catch (Throwable t) { return; }
        // Same ordering as in downloadDirect: reset after show(), before the worker starts.
        cancelFlag = false;

        new Thread(new Runnable() {
            public void run() {
                downloadWithRetry(activity, url, bar, tip, dlg, force);
            }
        }).start();
    }

    /** 真正执行下载，最多尝试 3 次（断点续传），每次失败后间隔 2 秒 */
    private static void downloadWithRetry(final Activity activity, final String url,
                                 final ProgressBar bar, final TextView tip,
                                 final AlertDialog dlg, final boolean force) {
        // Both files live under cacheDir/update; the .part file survives failed attempts and later
        // calls, which is what lets a new attempt resume.
        File partFile = new File(activity.getCacheDir(), "update/rallatra.apk.part");
        File outFile  = new File(activity.getCacheDir(), "update/rallatra.apk");
        // Opening the output stream needs the folder; downloadDirect comes here without one.
        partFile.getParentFile().mkdirs();
        int attempt = 0;
        String lastErr = "";
        while (attempt < MAX_ATTEMPTS) {
            if (cancelFlag) return;
            attempt++;
            // Held outside the try so that a failed attempt closes what it opened.
            HttpURLConnection c = null;
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                // Bytes already on disk from an earlier attempt or an earlier call.
                long existing = partFile.exists() ? partFile.length() : 0;
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                if (existing > 0) {
                    // Requests only the remainder; with 500000 bytes on disk the header reads
                    // "bytes=500000-".
                    c.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                c.connect();
                int code = c.getResponseCode();
                // Resumes only when the server answered 206 to a range request; a 200 sends the
                // whole file, so the partial data is dropped and the stream opened in overwrite
                // mode.
                final boolean resume = (code == 206 && existing > 0);
                if (!resume && partFile.exists()) {
                    partFile.delete();
                    existing = 0;
                }
                // getContentLength is -1 when unknown; in a 206 reply it counts only the remaining
                // bytes, so existing is added back. Example: 500000 on disk plus 1500000 remaining
                // gives total 2000000.
                long total = c.getContentLength();
                if (total > 0) total += existing;

                in = c.getInputStream();
                fos = new FileOutputStream(partFile, resume);
                byte[] buf = new byte[16384];
                long downloaded = existing;
                long lastReported = -1;
                int read;
                while ((read = in.read(buf)) > 0) {
                    // Cancelling closes the streams but keeps the .part file, so the next trigger
                    // resumes from here.
                    if (cancelFlag) { in.close(); fos.close(); c.disconnect(); return; }
                    fos.write(buf, 0, read);
                    downloaded += read;
                    // Example: 1000000 of 2000000 gives 50. With an unknown total pct stays 0, so
                    // only the first chunk posts an update and the size text stops advancing.
                    int pct = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    // Posting only when the percentage changes keeps UI updates to about 101 per
                    // attempt.
                    if (pct != lastReported) {
                        lastReported = pct;
                        final String sizeTip = (total > 0 ? fmtSize(downloaded) + " / " + fmtSize(total) : fmtSize(downloaded));
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                bar.setProgress(pct);
                                tip.setText("下载中 " + pct + "%　" + sizeTip
                                        + (resume ? "（已续传）" : "") + "\n");
                            }
                        });
                    }
                }
                fos.close();
                in.close();
                c.disconnect();

                // 下载成功 → 重命名 + 弹安装
                if (outFile.exists()) outFile.delete();
                // renameTo can fail, in which case the bytes are copied and the .part file is left
                // on disk.
                if (!partFile.renameTo(outFile)) {
                    copyFile(partFile, outFile);
                }
                // On a package or signer mismatch both files are removed so the next attempt
                // starts from zero; the thrown exception is counted as a failed attempt like any
                // other.
                if (!isSameAppAndSigner(activity, outFile)) {
                    outFile.delete();
                    if (partFile.exists()) partFile.delete();
                    throw new SecurityException("安装包校验失败");
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        bar.setProgress(100);
                        tip.setText("下载完成，正在打开安装器…\n");
                    }
                });
                // The short sleep keeps the completion text visible after the installer starts,
                // before the dialog closes.
                installApk(activity, outFile);
                try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                try { dlg.dismiss(); } catch (Throwable ignored) {}
                return;
            } catch (Throwable e) {
                // String.valueOf turns a null message into the text "null", so fErr is never empty
                // after a failure.
                lastErr = String.valueOf(e.getMessage());
                try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
                try { if (in != null) in.close(); } catch (Throwable ignored) {}
                if (c != null) c.disconnect();
            }
            // Also runs after the third failure, delaying the error text by two seconds.
            try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
        }

        // 3 次全败 → 停在对话框上显示错误，由用户决定：继续重试 or 关闭
        final String fErr = lastErr;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                tip.setText("下载失败"
                        + (fErr.isEmpty() ? "" : "（" + fErr + "）")
                        + "，已保留进度，请关闭后重新点「立即更新」继续下载\n");
                if (force) {
                    // 强制更新：确定按钮改为「重试下载」并露出来（点了关框重新下载，已下的部分续传），
                    // 并清掉关闭回调
                    Button positive = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positive != null) {
                        positive.setText("重试下载");
                        positive.setVisibility(android.view.View.VISIBLE);
                        positive.setOnClickListener(new android.view.View.OnClickListener() {
                            public void onClick(android.view.View v) {
                                dlg.dismiss();
                                beginDownload(activity, url, true);
                            }
                        });
                    }
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface d) {
                            // 关闭时不做任何处理
                        }
                    });
                } else {
                    // getButton returns null when no negative button was added; the catch absorbs
                    // the resulting exception.
                    try { dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setText("关闭"); }
                    catch (Throwable ignored) {}
                }
            }
        });
    }

    /** 安装包的包名与签名须与当前应用一致 */
    private static boolean isSameAppAndSigner(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            // Rejects an archive that cannot be parsed or that declares a different package name.
            if (archive == null || !c.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(c.getPackageName(), flags);
            Signature[] mine = signersOf(self);
            Signature[] theirs = signersOf(archive);
            // An empty signer list on either side counts as a mismatch rather than a vacuous
            // match.
            if (mine == null || mine.length == 0 || theirs == null || theirs.length == 0) return false;
            // Every signer of the installed app must appear among the archive's signers, while the
            // archive may carry extra ones. Example: mine {A} and theirs {A,B} passes; mine {A,B}
            // and theirs {A} fails.
            for (Signature m : mine) {
                boolean found = false;
                for (Signature t : theirs) {
                    if (m.equals(t)) { found = true; break; }
                }
                if (!found) return false;
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * From API 28 returns the current signers when there are several, otherwise the signing
     * certificate history, which also lists earlier certificates of a rotated key; older APIs use
     * the legacy signatures array.
     */
    private static Signature[] signersOf(PackageInfo pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (pi.signingInfo == null) return null;
            return pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
        }
        return pi.signatures;
    }

    private static void installApk(Context c, File apk) {
        try {
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for the app; getUriForFile throws otherwise, which the catch swallows.
            Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", apk);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets this start from any Context, and the grant flag lets the installer
            // read the content URI.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(it);
        } catch (Throwable ignored) {}
    }

    /**
     * Errors are swallowed, so the caller learns of a failed copy only through the later package
     * verification. Both files are closed either way.
     */
    private static void copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Throwable ignored) {}
    }

    /** 格式化文件大小 */
    private static String fmtSize(long bytes) {
        // Example: 1572864 bytes gives "1.5MB", 2048 gives "2KB", and 900 gives "900B".
        if (bytes >= 1024 * 1024) return String.format(java.util.Locale.CHINA, "%.1fMB", bytes / 1024.0 / 1024.0);
        if (bytes >= 1024) return String.format(java.util.Locale.CHINA, "%.0fKB", bytes / 1024.0);
        return bytes + "B";
    }

    private static int dp(Context c, int dp) {
        // Rounds instead of truncating; 8dp at density 2.625 gives 21 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Lines are joined without separators, which leaves JSON intact because newlines between
     * tokens are only whitespace. PushPollService fetches its notifications through it too, with
     * its Authorization header.
     */
    static String httpGet(String u, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        if (authorization != null) c.setRequestProperty("Authorization", authorization);
        int code = c.getResponseCode();
        // Any status but 200 raises an exception, which check() treats as a failed check.
        if (code != 200) throw new IllegalStateException("http " + code);
        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
