/*
 * The start: runs the app in Robolectric the way Android starts it and prints what it did.
 * Robolectric has already created QxApplication from the manifest; this resolves the manifest's
 * launcher intent and starts that activity, then plays the host's remaining part: it creates the
 * services the activity asked for (Robolectric only records startService) and lets the main looper
 * run past the token poll (5 s) and the update check (4 s). The stand-in of stubs/ serves the site,
 * the bridge log and the update server. Run it with: mvn test -Dtest=StartApp
 */
package com.rallatra.nongye;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.rallatra.nongye.stubs.SiteStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        SiteStub stub = SiteStub.running();
        stub.setRelease(2, "1.1", "新版本说明", false, "/download/rallatra.apk");
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("[start] activity: " + activity.getClass().getName());

        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(cls, started).create().startCommand(0, 1);
            System.out.println("[start] service started: " + cls.getName());
        }
        String[] perms = shadowOf(activity).getLastRequestedPermission() == null ? new String[0]
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("[start] permissions requested: " + Arrays.toString(perms));

        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildAt(0) instanceof WebView) {
            WebView web = (WebView) content.getChildAt(0);
            System.out.println("[start] WebView loaded: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("[start] JS interface QXBridge: " + shadowOf(web).getJavascriptInterface("QXBridge"));
        } else {
            System.out.println("[start] shown: " + ((TextView) content.getChildAt(0)).getText());
        }

        // Lets the token poll and the update check run; the check's answer comes from another thread.
        for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("[start] dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        Thread.sleep(1000); // the bridge log is posted from background threads
        System.out.println("[start] bridge-log entries received by the stand-in: " + stub.bridgeLogs().size());
    }
}
