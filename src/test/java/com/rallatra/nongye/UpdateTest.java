/*
 * Runs UpdateChecker end to end against SiteStub: the version check that offers a dialog for a
 * newer release only, the download that resumes with a Range request after the first transfer
 * breaks off, the install intent through FileProvider, and the rejection of an archive from
 * another signer after three tries. Two shadows let this run under Robolectric: one makes APK
 * files readable, and the other lets SigningInfo report the signers parsed from a real archive
 * when none were set. launchSignedApp gives the installed package the signer of app.apk, so only
 * that archive passes the check.
 */
package com.rallatra.nongye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.incremental.IncrementalManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.rallatra.nongye.stubs.SiteStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The version check, the resumable download and the package and signer check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateTest.PreadIncrementalManager.class, UpdateTest.ParsedSigningInfo.class})
public class UpdateTest {

    /** Robolectric maps an APK through a JDK-internal class; an "incremental" file is read with pread. */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class PreadIncrementalManager {
        @Implementation
        protected static boolean isIncrementalFileFd(java.io.FileDescriptor fd) {
            // Answers true for every descriptor, so all files take the pread path.
            return true;
        }
    }

    /** Robolectric's SigningInfo answers only what setSignatures gave it; else the parsed signers. */
    @Implements(SigningInfo.class)
    public static class ParsedSigningInfo extends ShadowSigningInfo {
        /**
         * The real object lets the reflector reach the framework's own code behind this shadow.
         */
        @RealObject private SigningInfo real;

        @Implementation
        @Override
        protected boolean hasMultipleSigners() {
            // If setSignatures was used, getApkContentsSigners is non-null and the shadow answers;
            // otherwise the real method reads the parsed signing data, as for an archive from
            // getPackageArchiveInfo.
            return super.getApkContentsSigners() != null ? super.hasMultipleSigners()
                    : reflector(Real.class, real).hasMultipleSigners();
        }

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            // Same fallback: set signers first, parsed ones otherwise.
            return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
        }

        @Implementation
        @Override
        protected Signature[] getSigningCertificateHistory() {
            Signature[] set = super.getSigningCertificateHistory();
            return set != null ? set : reflector(Real.class, real).getSigningCertificateHistory();
        }

        @ForType(SigningInfo.class)
        interface Real {
            @Direct boolean hasMultipleSigners();
            @Direct Signature[] getApkContentsSigners();
            @Direct Signature[] getSigningCertificateHistory();
        }
    }

    // The paths are relative to the working directory; app.apk and other-signer.apk are read from
    // here.
    private static final File APKS = new File("target/test-apks");

    /** The installed app takes the signer of test-apks/app.apk, and may install packages. */
    private static MainActivity launchSignedApp() throws Exception {
        // Each test has a data folder of its own; FileProvider keeps the paths of the first it saw.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it must be made accessible before it is cleared.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        PackageManager pm = Harness.app().getPackageManager();
        // GET_SIGNING_CERTIFICATES fills signingInfo from the archive through the
        // ParsedSigningInfo fallback.
        PackageInfo signed = pm.getPackageArchiveInfo(new File(APKS, "app.apk").getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // A new SigningInfo set explicitly from the archive's signers, placed on the installed
        // package's info, makes app.apk's signer the app's own when signatures are compared.
        SigningInfo installed = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed)).setSignatures(signed.signingInfo.getApkContentsSigners());
        shadowOf(pm).getInternalMutablePackageInfo(Harness.app().getPackageName()).signingInfo = installed;
        // Lets the app go on to the installer instead of stopping at the install permission.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        return Harness.launch(Harness.launchIntent()).get();
    }

    @Test
    public void newerReleaseOffersTheUpdateWhichResumesAndGoesToTheInstaller() throws Exception {
        SiteStub stub = SiteStub.running();
        byte[] apk = Files.readAllBytes(new File(APKS, "app.apk").toPath());
        // The first full request breaks off at half the length. For example, a 10,000-byte archive
        // cuts at 5000, and the client must then ask for "bytes=5000-", which the stub answers
        // with 206.
        stub.serveFile("/download/app.apk", apk, apk.length / 2);
        stub.setRelease(2, "1.1", "修复若干问题", false, "/download/app.apk");
        MainActivity a = launchSignedApp();
        // Counted first because ranges recorded by earlier tests remain.
        int before = stub.fileRanges().size();

        // Runs what the launch posted on the main looper within four seconds, including the
        // version check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(offer).getTitle().toString());
        // The positive button starts the download.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final Intent[] install = new Intent[1];
        // The assignment inside the lambda keeps the intent that was found.
        assertTrue(Harness.waitFor(() -> (install[0] = Harness.nextStarted(a, Intent.ACTION_VIEW)) != null));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.rallatra.nongye.fileprovider", install[0].getData().getAuthority());
        // The installer needs read access to the content uri.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver shows that the FileProvider uri maps to the downloaded file
        // and that the resumed parts join into the whole archive.
        try (InputStream in = a.getContentResolver().openInputStream(install[0].getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        List<String> ranges = stub.fileRanges();
        // Exactly two requests: the first without Range, the second from the cut offset.
        assertEquals(Arrays.asList("", "bytes=" + apk.length / 2 + "-"), ranges.subList(before, ranges.size()));

        // A release that is not newer offers nothing, and a later check asks again.
        ShadowAlertDialog.reset();
        stub.setRelease(1, "1.0", "", false, "/download/app.apk");
        MainActivity b = Harness.launch(Harness.launchIntent()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The real sleep lets the network answer arrive, and the idle then runs what it posted;
        // there is still no dialog.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        stub.setRelease(2, "1.1", "", false, "/download/app.apk");
        assertTrue(Harness.waitFor(() -> {
            if (ShadowAlertDialog.getLatestAlertDialog() != null) return true;
            // Each round asks again until a dialog appears, which shows a later check is not held
            // back by the earlier one.
            UpdateChecker.check(b);
            return false;
        }));
    }

    @Test
    public void forcedUpdateThatFailsOffersARetryThatReachesTheInstaller() throws Exception {
        SiteStub stub = SiteStub.running();
        stub.serveFile("/download/forced.apk", Files.readAllBytes(new File(APKS, "other-signer.apk").toPath()), 0);
        // force is true, which makes this a forced release.
        stub.setRelease(2, "1.1", "", true, "/download/forced.apk");
        MainActivity a = launchSignedApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // While the forced download runs, the positive button is hidden.
        assertEquals(View.GONE, dlg.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        View shown = dlg.getWindow().getDecorView();
        assertTrue(Harness.waitFor(() -> findText(shown, "下载失败") != null));

        // The same path now serves the correctly signed archive for the retry.
        stub.serveFile("/download/forced.apk", Files.readAllBytes(new File(APKS, "app.apk").toPath()), 0);
        Button retry = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        // After the failure the button is back, now as the retry.
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertTrue(Harness.waitFor(() -> Harness.nextStarted(a, Intent.ACTION_VIEW) != null));
    }

    @Test
    public void apkOfAnotherSignerEndsInTheFailureTextAfterThreeTries() throws Exception {
        SiteStub stub = SiteStub.running();
        stub.serveFile("/download/other.apk", Files.readAllBytes(new File(APKS, "other-signer.apk").toPath()), 0);
        MainActivity a = launchSignedApp();
        int before = stub.fileRanges().size();
        // downloadDirect skips the version check and shows the progress dialog immediately, so the
        // dialog can be read on the next line.
        UpdateChecker.downloadDirect(a, "https://app-update.example/download/other.apk");
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The tip is found by the text it starts with before any progress.
        TextView tip = findText(dlg.getWindow().getDecorView(), "正在连接");
        assertTrue(Harness.waitFor(() -> tip.getText().toString().startsWith("下载失败")));
        assertTrue(tip.getText().toString(), tip.getText().toString().contains("安装包校验失败"));
        // Three requests reach the stub, one for each try before the failure is shown.
        assertEquals(3, stub.fileRanges().size() - before);
        // A rejected archive never reaches the installer.
        assertNull(Harness.nextStarted(a, Intent.ACTION_VIEW));
    }

    // Depth-first search that returns the first TextView whose text starts with the given prefix,
    // or null if none does.
    private static TextView findText(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), start);
                if (t != null) return t;
            }
        }
        return null;
    }
}
