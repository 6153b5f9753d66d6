package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

/**
 * Test host stand-in for the glue of the device's WebView APK. Robolectric installs no WebView APK,
 * so androidx.webkit finds this class through WebViewApkShadow's class loader. It reports the
 * support-library features the app uses and takes their settings calls; it renders nothing.
 */
public final class SupportLibReflectionUtil {
    /** The last value the app gave for algorithmic darkening, null before any call. */
    public static Boolean algorithmicDarkeningAllowed;

    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler settings = (proxy, method, args) -> {
            if (method.getName().equals("setAlgorithmicDarkeningAllowed")) {
                algorithmicDarkeningAllowed = (Boolean) args[0];
            }
            return null;
        };
        InvocationHandler converter = (proxy, method, args) ->
                method.getName().equals("convertSettings") ? settings : null;
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"ALGORITHMIC_DARKENING"};
                case "getWebkitToCompatConverter":
                    return converter;
                default:
                    return null;
            }
        };
    }
}
