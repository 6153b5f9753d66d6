/*
 * Base for named provider features. Every constructed instance registers itself in a shared static
 * set. Subclasses supply the platform check, while the provider check looks up the public name
 * among the reported feature names.
 */
package app.webview.features;

import android.os.Build;

import java.util.HashSet;

public abstract class ProviderFeature implements WebViewFeatureContract {

    /**
     * Grows by one entry per construction and is shared by all subclasses; entries compare by
     * identity unless a subclass overrides equals.
     */
    public static final HashSet<ProviderFeature> REGISTRY = new HashSet();
    public final String name;
    public final String publicName;

    public ProviderFeature(String name, String publicName) {
        this.name = name;
        this.publicName = publicName;
        REGISTRY.add(this);
    }

    public abstract boolean isSupportedByPlatform();

    /**
     * Whether the provider lists this feature; eng and userdebug builds also accept its ":dev" name.
     *
     * @return - boolean if the device supports.
     */
    public boolean isAllowlisted() {
        HashSet supported = WebViewFeatureSet.SUPPORTED_FEATURES;
        if (!supported.contains(this.publicName)) {
            // For a publicName "FOO", an eng or userdebug build accepts "FOO" or "FOO:dev", while
            // any other build type accepts only "FOO".
            if (!"eng".equals(Build.TYPE) && !"userdebug".equals(Build.TYPE)) {
                return false;
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(this.publicName);
                builder.append(":dev");
                String devName = builder.toString();
                return supported.contains(devName);
            }
        } else {
            return true;
        }
    }
}
