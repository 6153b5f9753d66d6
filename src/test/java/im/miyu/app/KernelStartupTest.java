/*
 * Tests kernel selection during MiyuApplication.onCreate and the WebViewKernelManager calls behind
 * it. A local HttpServer on a free port serves whatever the test puts into served, and records
 * each requested path. Before each test, the app's host lists are saved and replaced by that
 * server. Private static state of WebViewKernelManager and WebViewUpgrade is reset by reflection,
 * so every test starts from an unresolved, un-upgraded state. coldStart runs onCreate and pumps
 * the main looper until a KernelInitResult arrives. Each test waits for the background refresh to
 * finish before hosts are restored and the server stops.
 */
package im.miyu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import app.provider.WebViewProviders;
import app.webview2.AppUrls;
import app.webview2.KernelInitResult;
import app.webview2.KernelManifest;
import app.webview2.KernelManifestTarget;
import app.webview2.KernelPrepareResult;
import app.webview2.KernelProgressState;
import app.webview2.NativeWebViewHolder;
import app.webview2.NativeWebViewPool;
import app.webview2.PrepareKernelTask;
import app.webview2.WebViewKernelManager;

import com.norman.webviewup.lib.WebViewUpgrade;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Kernel choice at cold start (MiyuApplication.onCreate) and the kernel manager behind it. The
 * kernel manifest and APK come from a local HTTP server that AppUrls' host lists point at.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelStartupTest {
    private static final String PKG = "com.google.android.webview";
    private static final String VERSION = "130.0.6723.58";

    private final List<String> savedPrimary = new ArrayList<>();
    private final List<String> savedFallback = new ArrayList<>();
    /**
     * Maps a request path to its response body. It is concurrent because the server thread reads
     * it while the test thread fills it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Paths in arrival order. The list is written on server threads and read by assertions on the
     * test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The first progress state seen with a positive percentage while only half of an APK had been
     * sent. It stays null if no such state appeared.
     */
    private final AtomicReference<KernelProgressState> midDownload = new AtomicReference<>();
    private HttpServer server;
    private String host;
    private MiyuApplication app;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        app = (MiyuApplication) RuntimeEnvironment.getApplication();
        // The real WebView APK from the test resources. A missing resource makes
        // getResourceAsStream return null, and the read fails.
        try (InputStream in = getClass().getResourceAsStream("/kernel/webview-130.apk")) {
            apk = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; the chosen port is read back at 278.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = served.get(path);
            if (body == null) {
                // Any path not in served gets a 404. The -1 length means no response body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length is announced up front, so the client can turn the bytes received
            // into a percentage.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            int half = body.length / 2;
            out.write(body, 0, half);
            out.flush();
            if (path.endsWith(".apk")) {
                // Half the APK is out: wait until the client has published that progress.
                for (int i = 0; i < 300 && midDownload.get() == null; i++) {
                    KernelProgressState state = WebViewKernelManager.progress;
                    if (state.percentage != null && state.percentage > 0) {
                        midDownload.set(state);
                    } else {
                        sleep(10);
                    }
                }
            }
            out.write(body, half, body.length - half);
            out.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // A refresh left by the application's own start must not pick up this test's hosts.
        awaitRefreshIdle();
        // These copies of the app's own hosts are what tearDown puts back.
        savedPrimary.addAll(AppUrls.primaryHosts);
        savedFallback.addAll(AppUrls.fallbackHosts);
        setHosts(host);
        // Clearing these flags and the stored resolution lets the next onCreate choose a kernel
        // again, as coldStart relies on.
        WebViewKernelManager.initialized = false;
        WebViewKernelManager.refreshing = false;
        WebViewKernelManager.resetProgress();
        setStatic(WebViewKernelManager.class, "resolution", null);
        setStatic(WebViewKernelManager.class, "upgraded", false);
        ((Collection<?>) getStatic(WebViewKernelManager.class, "listeners")).clear();
        // With completed false, getUpgradeWebViewPackageName and getUpgradeWebViewVersion return
        // null again. With processing false, upgrade does not throw IllegalStateException because
        // of an attempt left over from another test.
        setStatic(WebViewUpgrade.class, "completed", false);
        setStatic(WebViewUpgrade.class, "processing", false);
        ((Collection<?>) getStatic(WebViewUpgrade.class, "CALLBACKS")).clear();
        // Empties the WebView pool so holders from earlier tests are neither reused nor destroyed.
        NativeWebViewPool.pooledHolder = null;
        NativeWebViewPool.activeHolderRef = null;
    }

    @After
    public void tearDown() throws Exception {
        // Waiting first keeps a running refresh from losing its hosts or its server partway
        // through.
        awaitRefreshIdle();
        AppUrls.primaryHosts.clear();
        AppUrls.primaryHosts.addAll(savedPrimary);
        AppUrls.fallbackHosts.clear();
        AppUrls.fallbackHosts.addAll(savedFallback);
        server.stop(0);
    }

    // ---- Jobs --------------------------------------------------------------------------------

    @Test
    public void coldStartWithSystemKernelForcedReportsItAndDownloadsNothing() throws Exception {
        // With the system kernel forced, the result reports the provider's own version and nothing
        // is requested from the server.
        provider("100.0.4896.127");
        WebViewKernelManager.setSystemPreference(app);
        KernelInitResult result = coldStart();
        assertEquals("system_kernel_forced", result.reason);
        assertEquals("100.0.4896.127", result.versionName);
        awaitRefreshIdle();
        assertTrue(requests.toString(), requests.isEmpty());
    }

    @Test
    public void coldStartStatusFollowsProviderAndCompatChoice() throws Exception {
        // The served hash matches the APK, so the background download started after the start is
        // stored and verified.
        serveKernel(sha256(apk));
        provider("100.0.4896.127");
        // Provider 100 is older than the 130 kernel and no kernel is cached yet, so the start
        // reports a pending download.
        assertEquals("kernel_download_pending", coldStart().reason);
        awaitRefreshIdle();
        File downloaded = apkFile();
        assertTrue("background download stored the APK", downloaded.isFile());
        assertEquals(sha256(apk), sha256(Files.readAllBytes(downloaded.toPath())));

        // Compat forced wins over a provider new enough; nothing is cached for either start.
        dropKernelCache();
        prefs().edit().putString("kernel_mode_preference", "compat").commit();
        provider("131.0.6778.39");
        resetStart();
        // The provider is 131, newer than the 130 kernel, yet the compat preference still makes
        // the kernel pending.
        assertEquals("compat_kernel_pending", coldStart().reason);

        awaitRefreshIdle();
        dropKernelCache();
        prefs().edit().clear().commit();
        resetStart();
        // Requests made by earlier starts are dropped, so the emptiness check covers only this
        // start.
        requests.clear();
        assertEquals("provider_new_enough", coldStart().reason);
        awaitRefreshIdle();
        assertTrue(requests.toString(), requests.isEmpty());
    }

    @Test
    public void coldStartAppliesCachedVerifiedKernelThroughUpgrade() throws Exception {
        // A cached manifest and APK with the matching hash are applied through WebViewUpgrade as a
        // "local" source. The engine description then reports the kernel's version instead of the
        // provider's.
        provider("100.0.4896.127");
        cacheKernel(apk, sha256(apk));
        KernelInitResult result = coldStart();
        assertEquals("cached_kernel_applied", result.reason);
        assertTrue(result.applied);
        assertEquals(PKG, result.packageName);
        assertEquals(VERSION, result.versionName);
        assertEquals("local", result.upgradeSourceType);
        assertTrue(WebViewKernelManager.isUpgraded());
        assertEquals(VERSION, WebViewKernelManager.describeEngine(null).versionName);
    }

    @Test
    public void manifestAndApkFallOverFromDeadHostAndPublishProgress() throws Exception {
        // The first kernel entry needs a newer SDK than the device and is skipped.
        serveKernel(sha256(apk));
        // Static hosts first, then the main ones: a dead host and one answering 404 are passed over.
        AppUrls.fallbackHosts.set(0, deadHost());
        // Both fallback entries fail: the first port has no listener, and the "/missing" prefix
        // leads to a 404. The manifest is finally fetched from the live host, now in the primary
        // list.
        AppUrls.fallbackHosts.add(host + "/missing");
        AppUrls.primaryHosts.add(host);
        provider("100.0.4896.127");
        AtomicReference<KernelPrepareResult> result = new AtomicReference<>();
        // run() executes on the test thread; the callback is delivered once the main looper is
        // idled on the next line.
        new PrepareKernelTask(app, "test", false, new Function1() {
            @Override
            public Object invoke(Object value) {
                result.set((KernelPrepareResult) value);
                return null;
            }
        }).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result.get());
        assertEquals("ready", result.get().state);
        assertEquals(VERSION, result.get().versionName);
        assertTrue(requests.toString(), requests.contains("/missing" + targetPath()) && requests.contains(targetPath()));
        assertTrue(apkFile().isFile());
        // Taken by the server thread while only half the APK had been sent, so it shows the state
        // during the download. The check at 388 shows that progress is inactive again afterwards.
        KernelProgressState mid = midDownload.get();
        assertNotNull("progress published while downloading", mid);
        assertTrue(mid.active);
        assertEquals("downloading", mid.stage);
        assertFalse(WebViewKernelManager.progress.active);
    }

    @Test
    public void recentExitReasonsAreLoggedAndReadFailureIsOnlyLogged() {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Registers a low-memory exit for process 4242, which onCreate is expected to log under
        // the AppProcessExit tag.
        shadowOf(am).addApplicationExitInfo(app.getPackageName(), 4242,
                ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        WebViewKernelManager.initialized = true;
        app.onCreate();
        assertTrue(logged("recentExit[0]") && logged("reason=" + ApplicationExitInfo.REASON_LOW_MEMORY));

        ShadowLog.clear();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.ACTIVITY_SERVICE);
        app.onCreate();
        assertTrue(logged("Failed to read historical process exit reasons"));
        assertFalse(logged("recentExit["));
    }

    @Test
    public void trimAndLowMemoryReachTheWebViewPool() {
        NativeWebViewHolder pooled = new NativeWebViewHolder(app);
        NativeWebViewHolder active = new NativeWebViewHolder(app);
        NativeWebViewPool.pooledHolder = pooled;
        NativeWebViewPool.activeHolderRef = new WeakReference<>(active);
        // TRIM_MEMORY_BACKGROUND (40) then destroys the pooled holder and clears the slot.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE); // below 10: ignored
        assertEquals(pooled, NativeWebViewPool.pooledHolder);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertNull(NativeWebViewPool.pooledHolder);
        assertTrue(pooled.host.destroyed);
        // On low memory, a script is evaluated in the active holder's WebView, carrying the
        // memory-pressure event with the "critical" level.
        app.onLowMemory();
        String js = shadowOf(active.host.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("miyu:native-memory-pressure") && js.contains("\"critical\""));
    }

    // ---- Rules and faults --------------------------------------------------------------------

    @Test
    public void preferencesSteerTheNextColdStart() throws Exception {
        prefs().edit().putString("kernel_mode_preference", "compat")
                .putString("kernel_upgrade_source_preference", "bogus").commit();
        assertTrue(WebViewKernelManager.isCompatKernelForced(app));
        assertEquals("auto", WebViewKernelManager.getSourcePreference(app));
        // Choosing the system kernel replaces the compat choice instead of adding to it.
        WebViewKernelManager.setSystemPreference(app);
        assertFalse(WebViewKernelManager.isCompatKernelForced(app));
        assertTrue(WebViewKernelManager.isSystemKernelForced(app));

        // Source "installed": a verified downloaded APK is not applied but left to be installed.
        prefs().edit().clear().putString("kernel_upgrade_source_preference", "installed").commit();
        provider("100.0.4896.127");
        cacheKernel(apk, sha256(apk));
        // Even with a verified APK cached, the "installed" source leaves it to be installed, and
        // no manifest refresh is requested.
        assertEquals("kernel_install_pending", coldStart().reason);
        awaitRefreshIdle();
        assertFalse(WebViewKernelManager.isUpgraded());
        assertTrue(requests.toString(), requests.isEmpty());
    }

    @Test
    public void supportFollowsSdkRangeAndAbi() {
        int sdk = Build.VERSION.SDK_INT;
        String abi = Build.SUPPORTED_ABIS[0];
        // An upper-case ABI is still supported. A null ABI or a null SDK bound sets no limit on
        // that side.
        assertTrue(WebViewKernelManager.isSupported(manifest(true, abi.toUpperCase(java.util.Locale.ROOT), sdk, sdk)));
        // Required SDK one above the device, then maximum SDK one below it: each bound on its own
        // rules the kernel out.
        assertFalse(WebViewKernelManager.isSupported(manifest(true, null, sdk + 1, null)));
        assertFalse(WebViewKernelManager.isSupported(manifest(true, null, null, sdk - 1)));
        assertFalse(WebViewKernelManager.isSupported(manifest(true, "mips", null, null)));
        assertFalse(WebViewKernelManager.isSupported(manifest(false, null, null, null)));
    }

    @Test
    public void sha256MismatchRejectsCachedAndDownloadedApk() throws Exception {
        // The cached APK does not match its stored hash. It is not applied, and the start falls
        // back to a pending download.
        provider("100.0.4896.127");
        String wrong = sha256("other".getBytes(StandardCharsets.UTF_8));
        cacheKernel(apk, wrong);
        assertEquals("kernel_download_pending", coldStart().reason);
        assertFalse(WebViewKernelManager.isUpgraded());
        awaitRefreshIdle();

        serveKernel(wrong);
        // The APK is fetched but fails the hash check. No ".part" file remains, and no kernel is
        // ready.
        KernelPrepareResult result = WebViewKernelManager.prepareKernel(app, "test", false);
        assertEquals("failed", result.state);
        assertTrue(requests.toString(), requests.contains("/apk/webview/google-webview-130.apk"));
        assertFalse(new File(apkFile().getPath() + ".part").exists());
        assertTrue(WebViewKernelManager.getReadyKernel(app) == null);
    }

    @Test
    public void upgradeErrorOnBadSourceReachesTheFallback() throws Exception {
        provider("100.0.4896.127");
        byte[] notAnApk = "not an apk".getBytes(StandardCharsets.UTF_8);
        // The bytes match their stored hash, so verification passes and the failure only comes
        // from the upgrade's parsing check.
        cacheKernel(notAnApk, sha256(notAnApk));
        KernelInitResult result = coldStart();
        assertEquals("cached_kernel_upgrade_failed", result.reason);
        assertFalse(result.applied);
        assertTrue(result.detail, result.detail.contains("Not a valid WebView APK"));
        assertFalse(WebViewKernelManager.isUpgraded());
        // The fallback (KernelUpgradeCompletion) starts the refresh for the next cold start.
        awaitRefreshIdle();
        // The refresh started after the failed upgrade has fetched the kernel manifest.
        assertTrue(requests.toString(), requests.contains(targetPath()));
    }

    // ---- Helpers -----------------------------------------------------------------------------

    private KernelInitResult coldStart() {
        // Pumps the main looper up to 1000 times with 10 ms sleeps between, because the resolution
        // callback is delivered on the main thread.
        app.onCreate();
        AtomicReference<KernelInitResult> result = new AtomicReference<>();
        WebViewKernelManager.awaitResolution(new Function1() {
            @Override
            public Object invoke(Object value) {
                result.set((KernelInitResult) value);
                return null;
            }
        });
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertNotNull("kernel resolution reported", result.get());
        return result.get();
    }

    private void resetStart() throws Exception {
        // Clears only the start state, so cached files and preferences set by the test carry over
        // into the next coldStart.
        WebViewKernelManager.initialized = false;
        setStatic(WebViewKernelManager.class, "resolution", null);
    }

    private void provider(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = version;
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    /**
     * The first candidate for the detected provider. Its manifestPath is where the server answers,
     * and its id names the cached manifest file.
     */
    private KernelManifestTarget target() {
        return (KernelManifestTarget) AppUrls.getWebViewCandidates(WebViewProviders.detect(app)).get(0);
    }

    private String targetPath() {
        return target().manifestPath;
    }

    private File kernelDir() {
        return new File(app.getFilesDir(), "native_webview_kernel");
    }

    private void dropKernelCache() {
        // listFiles returns null when the directory does not exist, and then there is nothing to
        // delete.
        File[] files = kernelDir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    private File apkFile() {
        // For example, native_webview_kernel/com.google.android.webview-130.0.6723.58.apk.
        return new File(kernelDir(), PKG + "-" + VERSION + ".apk");
    }

    private void serveKernel(String sha) {
        String entry = "{\"packageName\":\"" + PKG + "\",\"version\":\"" + VERSION
                + "\",\"downloadUrl\":\"google-webview-130.apk\",\"sha256\":\"" + sha + "\"}";
        // This first entry requires one SDK level above the device, so the manager must pass over
        // it and take the second entry.
        String skipped = "{\"packageName\":\"" + PKG + "\",\"version\":\"999.0.0.0\",\"minSdk\":"
                + (Build.VERSION.SDK_INT + 1) + ",\"downloadUrl\":\"x.apk\",\"sha256\":\"00\"}";
        served.put(targetPath(), ("{\"kernels\":[" + skipped + "," + entry + "]}").getBytes(StandardCharsets.UTF_8));
        // The path at which the relative downloadUrl is expected to be fetched, as the request
        // check in the hash-mismatch test shows.
        served.put("/apk/webview/google-webview-130.apk", apk);
    }

    /**
     * Writes a kernel manifest and APK as an earlier download would have left them. The hash need
     * not match the body, which lets tests cover rejection.
     */
    private void cacheKernel(byte[] body, String sha) throws Exception {
        kernelDir().mkdirs();
        String json = "{\"packageName\":\"" + PKG + "\",\"version\":\"" + VERSION + "\",\"sha256\":\"" + sha + "\"}";
        Files.write(new File(kernelDir(), "manifest-" + target().id + ".json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
        Files.write(apkFile().toPath(), body);
    }

    private KernelManifest manifest(boolean enabled, String abi, Integer minSdk, Integer maxSdk) {
        return new KernelManifest("t", enabled, PKG, VERSION, null, "00", abi, minSdk, maxSdk);
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("native_webview_kernel", 0);
    }

    private boolean logged(String text) {
        // Only messages under the AppProcessExit tag are searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppProcessExit")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void setHosts(String live) {
        // Only the live host is left, in the fallback list; the primary list is empty unless a
        // test adds to it.
        AppUrls.primaryHosts.clear();
        AppUrls.fallbackHosts.clear();
        AppUrls.fallbackHosts.add(live);
    }

    private static String deadHost() throws Exception {
        // The free port is released when the socket closes, so connecting to it is refused as long
        // as nothing else binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static void awaitRefreshIdle() throws Exception {
        // Polls up to 6000 × 10 ms = 60 s on the private static flag, then fails if the refresh is
        // still running.
        for (int i = 0; i < 6000 && (Boolean) getStatic(WebViewKernelManager.class, "backgroundRefreshRunning"); i++) {
            sleep(10);
        }
        assertFalse("background refresh finished", (Boolean) getStatic(WebViewKernelManager.class, "backgroundRefreshRunning"));
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Two lower-case hex digits per byte give 64 characters, the same form as the sha256
        // values in the manifests.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField plus setAccessible reaches private statics; the null receiver works
        // because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers' loops still see it.
            Thread.currentThread().interrupt();
        }
    }
}
