/*
 * Robolectric tests of the start path. They check the application, theme and crash handler set up
 * from the manifest, and MainActivity loading START_URL with the QXBridge interface. They also
 * check its camera and notification permission request, and the two services it asks to start.
 * Finally they check which URL loads for deep links and open_url extras, both in onCreate and on a
 * new intent. Each launch goes through Harness with the manifest's launcher intent.
 */
package com.rallatra.nongye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The start from the manifest, deep links and open_url. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromManifestAndLoadsTheSiteWithTheBridge() {
        assertTrue(Harness.app() instanceof QxApplication);
        assertEquals(R.style.AppTheme, Harness.app().getApplicationInfo().theme);
        assertNotNull(QxApplication.getWxApi());
        // Non-null because QxApplication installs a default handler, CrashReporter's, while the
        // app is created.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());

        MainActivity a = Harness.launch(Harness.launchIntent()).get();
        assertEquals(MainActivity.START_URL, Harness.web(a).getLastLoadedUrl());
        assertTrue(Harness.web(a).getJavascriptInterface("QXBridge") instanceof QxBridge);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)));
        // Robolectric only records startService calls, in order, so this checks that push polling
        // is requested first and the call socket second.
        assertEquals(PushPollService.class.getName(), shadowOf(Harness.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(CallWsService.class.getName(), shadowOf(Harness.app()).getNextStartedService().getComponent().getClassName());
    }

    private static String loadedOnCreate(Intent in) {
        return Harness.web(Harness.launch(in).get()).getLastLoadedUrl();
    }

    @Test
    public void deepLinkPathAndOpenUrlOnTheSiteHostOnCreate() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qinxin-app.example/orders/12"));
        // A VIEW deep link on the site's host loads exactly that URL.
        assertEquals("https://qinxin-app.example/orders/12", loadedOnCreate(view));
        // Only the path is kept: the host is always the site's.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/orders/13"));
        assertEquals("https://qinxin-app.example/orders/13", loadedOnCreate(other));
        assertEquals("https://qinxin-app.example/msg/1",
                loadedOnCreate(Harness.launchIntent().putExtra("open_url", "https://qinxin-app.example/msg/1")));
        // An open_url off the site's host is ignored and START_URL loads instead, whereas a deep
        // link to another host keeps its path.
        assertEquals(MainActivity.START_URL,
                loadedOnCreate(Harness.launchIntent().putExtra("open_url", "https://elsewhere.example/msg/1")));
    }

    @Test
    public void deepLinkAndOpenUrlOnNewIntent() {
        ActivityController<MainActivity> c = Harness.launch(Harness.launchIntent());
        // On a running activity, a foreign open_url leaves the page at START_URL, while a site
        // open_url or a VIEW deep link loads the new address.
        c.newIntent(new Intent().putExtra("open_url", "https://elsewhere.example/x"));
        assertEquals(MainActivity.START_URL, Harness.web(c.get()).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("open_url", "https://qinxin-app.example/msg/2"));
        assertEquals("https://qinxin-app.example/msg/2", Harness.web(c.get()).getLastLoadedUrl());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://qinxin-app.example/orders/14")));
        assertEquals("https://qinxin-app.example/orders/14", Harness.web(c.get()).getLastLoadedUrl());
    }
}
