/*
 * Keeps the last uncaught exception in a fixed file in the app's files directory and sends it on
 * the next run. install puts a writer in front of whatever default handler existed. reportPending
 * reads that file, sends it through QxBridge.bridgeLog with stage crash_report, then deletes it.
 * Only one record survives, because each crash overwrites the file.
 */
package com.rallatra.nongye;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 崩溃上报：未捕获异常先写进私有目录的一个文件，再交还原来的处理器；下次启动经桥日志发出并删掉。
 */
public class CrashReporter {

    private static final String FILE = "qx_crash.txt";

    /** 装默认未捕获异常处理器：记下线程、时间和堆栈，再交给原来的处理器让进程照常结束。 */
    public static void install(Context ctx) {
        final File file = new File(ctx.getApplicationContext().getFilesDir(), FILE);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    String text = "thread=" + t.getName() + " time="
                            + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date())
                            + "\n" + Log.getStackTraceString(e);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Throwable ignored) {}
                // Runs whether or not the write failed, because write errors are swallowed above,
                // so the earlier handler still ends the process as usual.
                if (previous != null) previous.uncaughtException(t, e);
            }
        });
    }

    /** 上次崩溃留下的记录经桥日志发出并删除；没有记录时什么也不做。 */
    public static void reportPending(Context ctx) {
        File file = new File(ctx.getApplicationContext().getFilesDir(), FILE);
        if (!file.exists()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            // The loop is needed because one read may return fewer bytes than asked. It stops at
            // the file's recorded length or at end of stream, and only n bytes are decoded.
            int n = 0, r;
            while (n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) > 0) n += r;
            QxBridge.bridgeLog(ctx, "crash_report", false, new String(bytes, 0, n, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
        // Deleted even when reading or sending failed, so a bad record is not retried on every
        // start.
        file.delete();
    }
}
