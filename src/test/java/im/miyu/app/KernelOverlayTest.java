/*
 * Tests the WebView kernel overlay, the start-up prompt and the APK update check against a local
 * server. Each test first deletes any cached kernel files. Tests whose names begin with "outdated"
 * also report an old WebView provider. The server offers a kernel manifest and an APK whose body
 * stops halfway until the release latch is counted down. This lets a test see the 50% progress
 * label before letting the download finish. After each test, the latch is released and the test
 * polls until the kernel manager's refresh and progress are idle, so a download cannot spill into
 * the next test.
 */
package im.miyu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import app.webview2.AppUrls;
import app.webview2.WebViewKernelManager;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The WebView kernel overlay, the start-up prompt and the APK update check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class KernelOverlayTest extends AppHarness {
    /**
     * configure reads the running test's method name from this rule to decide whether to install
     * the old provider.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * Holds back the second half of the APK. Tests count it down to finish the download, and so
     * does finishDownloads. Otherwise the handler gives up waiting after 10 seconds.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Override
    void configure() throws Exception {
        // Removes files left by an earlier test, so a finished download does not already count as
        // ready. listFiles returns null when the directory does not exist yet, which the loop
        // condition allows for.
        File[] kernels = new File(RuntimeEnvironment.getApplication().getFilesDir(), "native_webview_kernel").listFiles();
        for (int i = 0; kernels != null && i < kernels.length; i++) {
            kernels[i].delete();
        }
        // Matches the three outdated… tests. Version 100 is below the 130 kernel in the manifest,
        // so those tests start with the old-kernel prompt; the recovery test keeps the default
        // provider.
        if (name.getMethodName().startsWith("outdated")) {
            PackageInfo provider = new PackageInfo();
            provider.packageName = "com.google.android.webview";
            provider.versionName = "100.0.4896.127";
            ShadowWebView.setCurrentWebViewPackage(provider);
        }
        // The kernel APK arrives in two halves; the second one waits for release.
        byte[] apk = new byte[200_000];
        // A fixed seed yields the same 200,000 bytes on every run, and the manifest's hash is
        // computed over exactly these bytes.
        new Random(7).nextBytes(apk);
        // BigInteger(1, …) reads the digest as a positive number, and %064x pads it back to 64 hex
        // digits. A digest starting with byte 0x0a therefore keeps its leading "0a" instead of
        // losing the zero.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        serve("/apk/webview/", text(new JSONObject().put("packageName", "com.google.android.webview")
                .put("version", "130.0.6723.58").put("downloadUrl", "/kernel.apk").put("sha256", sha).toString()));
        serve("/kernel.apk", exchange -> {
            // The header declares the full 200,000 bytes. After the first 100,000 are flushed, the
            // client can work out 50%.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk, 0, apk.length / 2);
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the rest of the APK is still written.
                Thread.currentThread().interrupt();
            }
            // Sends length minus length/2, so an odd length would still be sent completely.
            exchange.getResponseBody().write(apk, apk.length / 2, apk.length - apk.length / 2);
            exchange.close();
        });
    }

    @After
    public void finishDownloads() throws InterruptedException {
        // Counting down an already-released latch does nothing, so this is harmless after tests
        // that released it themselves.
        release.countDown();
        // Waits at most 100 × 50 ms = 5 s for the background refresh and the download progress to
        // stop.
        for (int i = 0; i < 100 && (WebViewKernelManager.refreshing || WebViewKernelManager.progress.active); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Null means no kernel mode has been stored yet.
     */
    String kernelMode() {
        return activity.getSharedPreferences("native_webview_kernel", 0).getString("kernel_mode_preference", null);
    }

    @Test
    public void outdatedWebViewPromptsAtStartAndContinueLoadsPage() {
        // Passing the overlay text as the failure message shows what was displayed instead of the
        // expected prompt.
        assertTrue(overlayText(), overlayText().startsWith("检测到旧版内核\n"));
        // No WebView holder exists yet, because the prompt is shown before any page is created.
        assertNull(activity.webViewHolder);
        click("暂不升级，继续使用");
        idle(100);
        assertFalse(overlayShown());
        assertEquals(APP, AppUrls.extractAppFragment(web().getUrl()));
    }

    @Test
    public void outdatedKernelOverlayShowsProgressTogglesModeAndInstallsApk() throws Exception {
        // This label can only appear while the handler is blocked after half the APK.
        await("正在下载最新内核… 50%");
        release.countDown();
        await("重启应用");
        // A finished download by itself stores no kernel mode.
        assertNull(kernelMode());
        click("最新内核");
        await("重启应用");
        assertEquals("compat", kernelMode());
        // Choosing the system WebView stores "system", reports the switch, and removes the restart
        // option shown a moment earlier.
        click("系统 WebView");
        assertEquals("system", kernelMode());
        assertTrue(overlayText(), overlayText().contains("已切回系统 WebView。"));
        assertFalse(overlayText().contains("重启应用"));

        // Without permission to install packages, the first click opens the unknown-sources
        // settings screen. Once the shadow grants the permission, the same click sends an install
        // intent with a content URI from the app's file provider and read access granted.
        click("安装已下载的最新内核");
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click("安装已下载的最新内核");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("im.miyu.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void outdatedPromptUpgradeStoresCompatAndLoadsPageWhileToggleWaitsForInstall() throws Exception {
        await("正在下载最新内核… 50%");
        // While the download is still half done, the compat toggle neither stores a mode nor stays
        // checked.
        click("最新内核");
        assertNull(kernelMode());
        assertFalse(((MaterialButton) activity.errorKernelModeCompatButton).isChecked());
        // Choosing to upgrade and continue loads the page at once. "compat" is stored only after
        // the download completes, which the loop below polls for up to 5 s.
        click("升级内核并继续");
        idle(100);
        assertFalse(overlayShown());
        assertEquals(APP, AppUrls.extractAppFragment(web().getUrl()));
        release.countDown();
        for (int i = 0; i < 100 && kernelMode() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("compat", kernelMode());
    }

    @Test
    public void recoveryRoundEndsInOverlayWithApkUpdateCheck() throws Exception {
        // The update manifest lists version 2.0.0, so the recovery overlay can offer a newer APK.
        serve("/apk/android/manifest.json", text(new JSONObject().put("im.miyu.app", new JSONObject()
                .put("versionName", "2.0.0").put("versionCode", 2).put("downloadUrl", "https://main.example/miyu-2.0.0.apk")).toString()));
        WebView view = show(APP);
        settle(view, APP);
        pauseResume();
        page(view).drawFrame();
        // Answers the pending probe script with the report built for APP and false.
        page(view).answer(PROBE, report(APP, false).toString());
        // At 9 s no overlay has appeared yet; after 5 s more, the overlay reports that recovery
        // failed after 3 automatic attempts.
        idle(9000);
        assertFalse(overlayShown());
        idle(5000);
        assertTrue(overlayText(), overlayText().startsWith("页面恢复失败\n自动恢复 3 次后"));
        await("发现新版本 2.0.0，建议更新。");
        click("下载新版 APK");
        assertEquals("https://main.example/miyu-2.0.0.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
