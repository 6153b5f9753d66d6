/*
 * Tests how the names a WebView provider lists and the platform API level decide whether a feature
 * counts as allowlisted or as supported by the platform. The tests change shared static state: the
 * WebViewFeatureSet.SUPPORTED_FEATURES set, Build.VERSION.SDK_INT, the build type and the current
 * WebView package. save copies the set before each test, and restore puts the set and SDK_INT back
 * afterwards so later tests start from the same state. Robolectric lets the build fields and the
 * WebView package be faked.
 */
package app.webview.features;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewFeaturesTest {
    /**
     * JUnit builds a new instance for each test method, so this holds SDK_INT as it was before
     * that test changed it.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private HashSet<String> saved;

    @Before
    public void save() {
        // The copy is a separate set, so the adds and removes a test makes don't change what
        // restore puts back.
        saved = new HashSet<>(WebViewFeatureSet.SUPPORTED_FEATURES);
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Clearing before addAll undoes both the names a test added and the names it removed.
        WebViewFeatureSet.SUPPORTED_FEATURES.clear();
        WebViewFeatureSet.SUPPORTED_FEATURES.addAll(saved);
    }

    @Test
    public void algorithmicDarkeningFollowsTheProviderListAndThePlatform() {
        // The test host's WebView APK lists ALGORITHMIC_DARKENING.
        assertTrue(WebViewFeatureSet.SUPPORTED_FEATURES.contains("ALGORITHMIC_DARKENING"));
        AlgorithmicDarkeningFeature darkening = new AlgorithmicDarkeningFeature();
        assertTrue(darkening.isAllowlisted());
        assertTrue(darkening.isSupportedByPlatform());

        // With the name gone from the set, only the allowlist check turns false; the platform
        // check is then driven separately by SDK_INT.
        WebViewFeatureSet.SUPPORTED_FEATURES.remove("ALGORITHMIC_DARKENING");
        assertFalse(darkening.isAllowlisted());
        // At API level 32 the platform check fails, so this feature needs a level above 32.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        assertFalse(darkening.isSupportedByPlatform());
    }

    @Test
    public void devNamesCountOnlyOnEngAndUserdebugBuilds() {
        // Only the ":dev"-suffixed name is listed, so the result depends on the build type: false
        // on "user", true on "userdebug" and "eng".
        WebViewFeatureSet.SUPPORTED_FEATURES.add("FORCE_DARK_STRATEGY:dev");
        BaseProviderFeature feature = new BaseProviderFeature("FORCE_DARK_STRATEGY", "FORCE_DARK_STRATEGY", 2);
        ShadowBuild.setType("user");
        assertFalse(feature.isAllowlisted());
        ShadowBuild.setType("userdebug");
        assertTrue(feature.isAllowlisted());
        ShadowBuild.setType("eng");
        assertTrue(feature.isAllowlisted());
        // Even when the feature is allowlisted, the platform check is false for this feature on
        // the test platform.
        assertFalse(feature.isSupportedByPlatform());
    }

    @Test
    public void belowApi29DarkeningNeedsWebViewMajor105() {
        AlgorithmicDarkeningFeature darkening = new AlgorithmicDarkeningFeature();
        // At API level 28 the allowlist check reads the WebView package version name instead of
        // the feature set.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowWebView.setCurrentWebViewPackage(null);
        assertFalse(darkening.isAllowlisted());
        ShadowWebView.setCurrentWebViewPackage(webView("104.0.5112.97", 0));
        assertFalse(darkening.isAllowlisted());
        // "beta-106" is rejected even though it contains 106, so the major version must lead the
        // version name as a number.
        ShadowWebView.setCurrentWebViewPackage(webView("beta-106", 0));
        assertFalse(darkening.isAllowlisted());
        // Major 105 is the first version accepted: 104.0.5112.97 failed above.
        ShadowWebView.setCurrentWebViewPackage(webView("105.0.5195.1", 0));
        assertTrue(darkening.isAllowlisted());
    }

    @Test
    public void versionCodeGateAndFrameworkGatesOfConditionalFeatures() {
        WebViewFeatureSet.SUPPORTED_FEATURES.add("PREFETCH_URL_V5");
        ConditionalWebViewFeature byVersion = new ConditionalWebViewFeature("PREFETCH", "PREFETCH_URL_V5", 0);
        // The version-code gate sits exactly between these two codes: 636699999 fails and
        // 636700000 passes.
        ShadowWebView.setCurrentWebViewPackage(webView("136.0", 636699999));
        assertFalse(byVersion.isAllowlisted());
        ShadowWebView.setCurrentWebViewPackage(webView("136.0", 636700000));
        assertTrue(byVersion.isAllowlisted());
        // Lowering SDK_INT to 27 leaves this result unchanged, so this feature's gate does not
        // depend on the API level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        assertTrue(byVersion.isAllowlisted());
        // The provider lists the name, but webkit reports neither MULTI_PROCESS nor MULTI_PROFILE.
        assertFalse(new ConditionalWebViewFeature("PREFETCH", "PREFETCH_URL_V5", 1).isAllowlisted());
        assertFalse(new ConditionalWebViewFeature("PREFETCH", "PREFETCH_URL_V5", 2).isAllowlisted());
    }

    /**
     * Builds a fake installed WebView package whose version name and int versionCode the tests
     * choose.
     */
    private static PackageInfo webView(String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = versionName;
        info.versionCode = versionCode;
        return info;
    }
}
