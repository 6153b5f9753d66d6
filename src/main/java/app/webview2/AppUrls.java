/*
 * Turns typed routes, deep links and boot URLs into URLs under the app's fixed https origin and
 * /app root, with a v parameter carrying the installed version name. resolveDeepLink sorts a link
 * by scheme and reduces it to route text. resolveUrl splits that text into path segments, query
 * items and a fragment, then rebuilds it with Uri.Builder. Other helpers build ordered,
 * de-duplicated lists of URLs to try for page loads and downloads from the static host lists, and
 * pick WebView kernel manifest targets by SDK level and vendor. The host lists are parsed once at
 * class load.
 */
package app.webview2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import im.miyu.app.MainActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AppUrls {

    public static final AtomicLong nextId = new AtomicLong(0L);

    /**
     * Three hosts, parsed once at class load in the listed order.
     */
    public static final ArrayList primaryHosts = parseHostList("https://www.main.example,https://mirror-a.example,https://mirror-b.example");

    /**
     * Three hosts, parsed once at class load; for /apk/webview/ paths getDownloadUrls tries each
     * of them in this order before the original URL.
     */
    public static final ArrayList fallbackHosts = parseHostList("https://static-a.example,https://static-b.example,https://s.main.example");

    /**
     * Returns null for blank input and defaultUrl for the home keywords; any other text is treated
     * as a route such as "chat/room?x=1#top", with or without a leading app root.
     */
    public static String resolveUrl(MainActivity activity, String input) {
        String trimmed = input != null ? StringsKt.trim(input).toString() : null;
        // Null input is treated as the empty string before the isBlank check.
        if (trimmed == null) trimmed = "";
        if (StringsKt.isBlank(trimmed)) return null;
        if (trimmed.equals("app_home") || trimmed.equals("home")) return defaultUrl(activity);

        // appRootNoSlash is "/app" and appPrefix is "app"; the checks below remove one of them, so
        // "/app", "/app?x", "/app/chat", "app", "app?x" and "app/chat" all reduce to the text
        // after the root.
        String appRootWithSlash = "/app/";
        String appRootNoSlash = StringsKt.trimEnd("/app/", '/');
        String appPrefix = StringsKt.trim("/app/", '/');

        String routeInput;
        // The query-or-exact forms are tested before the slash forms, and a match needs a
        // following "?" or "/" or the whole string. Routes such as "apple" or "/apple" therefore
        // pass through unchanged.
        if (StringsKt.startsWith(trimmed, appRootNoSlash + "?", false) || trimmed.equals(appRootNoSlash)) {
            routeInput = StringsKt.removePrefix(trimmed, appRootNoSlash);
        } else if (StringsKt.startsWith(trimmed, appRootWithSlash, false)) {
            routeInput = StringsKt.removePrefix(trimmed, appRootWithSlash);
        } else if (StringsKt.startsWith(trimmed, appPrefix + "?", false) || trimmed.equals(appPrefix)) {
            routeInput = StringsKt.removePrefix(trimmed, appPrefix);
        } else if (StringsKt.startsWith(trimmed, appPrefix + "/", false)) {
            routeInput = StringsKt.removePrefix(trimmed, appPrefix + "/");
        } else {
            routeInput = trimmed;
        }

        // The fragment is cut off first, so a '?' after '#' stays inside it: "a#b?c" gives route
        // "a" and fragment "b?c".
        int hashIndex = routeInput.indexOf('#', 0);
        String fragment = null;
        if (hashIndex >= 0) {
            String raw = routeInput.substring(hashIndex + 1);
            Intrinsics.checkNotNullExpressionValue(raw, "substring(...)");
            fragment = raw;
        }
        if (hashIndex >= 0) {
            String raw = routeInput.substring(0, hashIndex);
            Intrinsics.checkNotNullExpressionValue(raw, "substring(...)");
            routeInput = raw;
        }

        // The rest splits at the first '?' only: "chat?x=1?y" gives route "chat" and search
        // "x=1?y".
        int queryIndex = routeInput.indexOf('?', 0);
        String search = null;
        if (queryIndex >= 0) {
            String raw = routeInput.substring(queryIndex + 1);
            Intrinsics.checkNotNullExpressionValue(raw, "substring(...)");
            search = raw;
        }
        if (queryIndex >= 0) {
            String raw = routeInput.substring(0, queryIndex);
            Intrinsics.checkNotNullExpressionValue(raw, "substring(...)");
            routeInput = raw;
        }

        // Leading slashes are removed because the builder already holds the /app root, so "/chat"
        // and "chat" both end up as /app/chat.
        routeInput = StringsKt.trimStart(routeInput, '/');

        Intrinsics.checkNotNullParameter(routeInput, "path");
        // Starts from the fixed origin with encoded path "/app"; each appendPath below adds a
        // slash and one segment.
        Uri.Builder builder = Uri.parse("https://main.example").buildUpon()
                .encodedPath(StringsKt.trimEnd("/app/", '/'));
        // Segments rejected by isBlank are dropped. Each kept segment is decoded before appendPath
        // re-encodes it, so "a%20b" ends up as "a%20b" and not "a%2520b".
        Iterable segments = StringsKt.split(routeInput, new String[]{"/"}, false, 0);
        ArrayList nonBlank = new ArrayList();
        for (Object seg : segments) {
            String s = (String) seg;
            if (!StringsKt.isBlank(s)) {
                nonBlank.add(s);
            }
        }
        for (String segment : (ArrayList<String>) nonBlank) {
            builder.appendPath(decodeSafe(segment));
        }

        // The version is looked up even when the route already carries its own v, in which case it
        // goes unused.
        String version = getVersionName(activity);

        List parsedQueries = null;
        // A trailing '?' gives an empty search whose only part is blank, so it yields no items,
        // the same as having no '?'.
        if (search != null) {
            Iterable parts = StringsKt.split(search, new String[]{"&"}, false, 0);
            ArrayList items = new ArrayList();
            for (Object part : parts) {
                String entry = (String) part;
                QueryItem item = null;
                if (!StringsKt.isBlank(entry)) {
                    String rawKey;
                    String rawValue;
                    boolean hasValue;
                    // The split is at the first '=' only. "a=b=c" gives key "a" and value "b=c".
                    // "k" gives value null with hasValue false, while "k=" gives value "" with
                    // hasValue true. A part whose key fails the isBlank check is discarded whole.
                    int sepIndex = entry.indexOf('=', 0);
                    if (sepIndex >= 0) {
                        rawKey = entry.substring(0, sepIndex);
                        Intrinsics.checkNotNullExpressionValue(rawKey, "substring(...)");
                    } else {
                        rawKey = entry;
                    }
                    if (!StringsKt.isBlank(rawKey)) {
                        if (sepIndex >= 0) {
                            rawValue = entry.substring(sepIndex + 1);
                            Intrinsics.checkNotNullExpressionValue(rawValue, "substring(...)");
                        } else {
                            rawValue = null;
                        }
                        // Key and value are stored decoded, each falling back to its raw text if
                        // decoding throws.
                        String key = decodeSafe(rawKey);
                        String value = rawValue != null ? decodeSafe(rawValue) : null;
                        hasValue = sepIndex >= 0;
                        item = new QueryItem(key, value, hasValue);
                    }
                }
                if (item != null) {
                    items.add(item);
                }
            }
            parsedQueries = items;
        }

        Collection queries = parsedQueries;
        if (queries == null) {
            queries = CollectionsKt.emptyList();
        }

        // The app version is appended as "v" unless the route already carries one.
        boolean hasVersion = false;
        if (!queries.isEmpty()) {
            for (Object item : queries) {
                // Only the key is compared, so a route "v" with no value or an empty one still
                // counts and suppresses the app version.
                if (Intrinsics.areEqual(((QueryItem) item).key, "v")) {
                    hasVersion = true;
                    break;
                }
            }
        }
        if (!hasVersion) {
            QueryItem versionItem = new QueryItem("v", version, true);
            // The version item goes last, after the route's own items in their original order.
            ArrayList augmented = new ArrayList(queries.size() + 1);
            augmented.addAll(queries);
            augmented.add(versionItem);
            queries = augmented;
        }

        // Each item is rendered by MappingFunction(1) and joined with '&'; limit -1 means no
        // truncation. The joined text is set as an already-encoded query.
        String queryString = CollectionsKt.joinToString(queries, "&", "", "", -1, "...", new MappingFunction(1));
        if (!StringsKt.isBlank(queryString)) {
            builder.encodedQuery(queryString);
        }

        if (fragment != null) {
            // A blank fragment is dropped. Any other fragment is decoded and passed to fragment(),
            // which encodes it again.
            String frag = StringsKt.isBlank(fragment) ? null : fragment;
            if (frag != null) {
                builder.fragment(decodeSafe(frag));
            }
        }

        String result = builder.build().toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    /**
     * Returns each host with suffix appended, de-duplicated in first-seen order. When
     * preferCurrent is false the current page's origin comes first; then every fallback host; then
     * the current origin when preferCurrent is true; then every primary host.
     */
    public static List buildCandidateUrls(String current, String suffix, ArrayList primary, List fallback, boolean preferCurrent) {
        LinkedHashSet seen = new LinkedHashSet();
        String base = null;
        Uri currentUri = null;
        if (current != null) {
            // A blank current, or a parse that throws, leaves no current origin.
            String currentStr = StringsKt.isBlank(current) ? null : current;
            if (currentStr != null) {
                Object parsed = null;
                try {
                    parsed = Uri.parse(currentStr);
                } catch (Throwable e) {
                    parsed = new Result.Failure(e);
                }
                currentUri = parsed instanceof Result.Failure ? null : (Uri) parsed;
            }
        }
        if (currentUri != null) {
            boolean isHttps = StringsKt.equals(currentUri.getScheme(), "https", true);
            boolean isHttp = StringsKt.equals(currentUri.getScheme(), "http", true);
            // Only http and https pages supply an origin; any other scheme is ignored.
            if (!isHttps && !isHttp) {
                currentUri = null;
            }
            if (currentUri != null) {
                String host = currentUri.getHost();
                int port = currentUri.getPort();
                String portSuffix = port != -1 ? ":" + port : "";
                base = currentUri.getScheme() + "://" + host + portSuffix;
            }
        }

        if (!preferCurrent && base != null && !StringsKt.isBlank(base)) {
            // seen keeps the first insertion, so a host that also appears later in fallback or
            // primary stays in this earlier slot.
            seen.add(base.concat(suffix));
        }

        for (Object fallbackHost : fallback) {
            seen.add(fallbackHost + suffix);
        }

        // With preferCurrent true the current origin comes after the fallback hosts but before the
        // primary ones.
        if (preferCurrent && base != null && !StringsKt.isBlank(base)) {
            seen.add(base.concat(suffix));
        }

        for (Object host : primary) {
            seen.add(host + suffix);
        }

        return CollectionsKt.toList(seen);
    }

    /**
     * Returns s unchanged when Uri.decode throws.
     */
    public static String decodeSafe(String s) {
        Object result;
        try {
            result = Uri.decode(s);
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        return result instanceof Result.Failure ? s : (String) result;
    }

    /**
     * Passes the fixed /app/ root with a v= parameter, followed by the percent-encoded version
     * name, to ReasonFormatter.concat; a name such as "1.2 beta" is encoded before use.
     */
    public static String defaultUrl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return ReasonFormatter.concat("https://main.example/app/?v=", Uri.encode(getVersionName(context)));
    }

    /**
     * Accepts only https URIs on the app host, with the host compared ignoring case, whose path is
     * exactly "/app" or starts with "/app/". Null, http URIs and paths such as "/apple" are
     * rejected.
     */
    public static boolean isAppUri(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath();
        if (path == null) path = "";
        if (!StringsKt.equals(uri.getScheme(), "https", true)) return false;
        if (!StringsKt.equals(uri.getHost(), "main.example", true)) return false;
        if (path.equals(StringsKt.trimEnd("/app/", '/')) || StringsKt.startsWith(path, "/app/", false)) {
            return true;
        }
        return false;
    }

    /**
     * Same scheme and host rules as isAppUri, but the path must be exactly the boot path, with or
     * without one trailing slash; deeper paths under it are rejected.
     */
    public static boolean isNativeBootUri(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath();
        if (path == null) path = "";
        if (!StringsKt.equals(uri.getScheme(), "https", true)) return false;
        if (!StringsKt.equals(uri.getHost(), "main.example", true)) return false;
        if (path.equals(StringsKt.trimEnd("/__app_native_boot__/", '/')) || path.equals("/__app_native_boot__/")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the decoded fragment of a native boot URL when that fragment is itself an app URL.
     * Blank input, other URLs, an empty fragment, or a fragment that is not an app URL all give
     * null.
     */
    public static String extractAppFragment(String url) {
        if (url == null || StringsKt.isBlank(url)) return null;

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Throwable e) {
            Object fail = new Result.Failure(e);
            uri = fail instanceof Result.Failure ? null : (Uri) fail;
        }
        if (uri == null) return null;
        if (!isNativeBootUri(uri)) return null;

        String rawFragment = uri.getEncodedFragment();
        // A missing fragment is decoded as the empty string and so returns null at the blank
        // check.
        String decoded = Uri.decode(rawFragment != null ? rawFragment : "");
        Intrinsics.checkNotNull(decoded);
        if (StringsKt.isBlank(decoded)) return null;

        Uri fragmentUri;
        try {
            fragmentUri = Uri.parse(decoded);
        } catch (Throwable e) {
            Object fail = new Result.Failure(e);
            fragmentUri = fail instanceof Result.Failure ? null : (Uri) fail;
        }
        // The decoded text is returned rather than the parsed Uri, so callers get the app URL
        // after exactly one round of decoding.
        return isAppUri(fragmentUri) ? decoded : null;
    }

    /**
     * Home keywords go to defaultUrl; text without a scheme, or with an unknown scheme, goes
     * straight to resolveUrl. App-origin web links and the custom scheme are first reduced to
     * route text. Returns null for blank input and for web links outside the app.
     */
    public static String resolveDeepLink(MainActivity activity, String url) {
        String raw = url != null ? StringsKt.trim(url).toString() : null;
        if (raw == null) raw = "";
        if (StringsKt.isBlank(raw)) return null;

        if (raw.equals("app_home") || raw.equals("home")) return defaultUrl(activity);

        Uri uri;
        try {
            uri = Uri.parse(raw);
        } catch (Throwable e) {
            Object fail = new Result.Failure(e);
            uri = fail instanceof Result.Failure ? null : (Uri) fail;
        }
        // A parse that throws, or a missing scheme, means the text is taken as a bare route.
        if (uri == null) return resolveUrl(activity, raw);

        String scheme = uri.getScheme();
        if (scheme == null || StringsKt.isBlank(scheme)) return resolveUrl(activity, raw);

        boolean isHttps = StringsKt.equals(uri.getScheme(), "https", true);
        boolean isHttp = StringsKt.equals(uri.getScheme(), "http", true);
        // An http link enters this branch but fails isAppUri, which requires https, so it returns
        // null here.
        if (isHttps || isHttp) {
            if (!isAppUri(uri)) return null;
            String path = uri.getPath();
            if (path == null) path = "";
            String stripped;
            // The root itself, "/app" or "/app/", leaves an empty route; a deeper path keeps the
            // part after "/app/".
            if (path.equals(StringsKt.trimEnd("/app/", '/')) || path.equals("/app/")) {
                stripped = "";
            } else if (StringsKt.startsWith(path, "/app/", false)) {
                stripped = StringsKt.removePrefix(path, "/app/");
            } else {
                return null;
            }

            // The encoded query is used so that escapes survive the rebuild. "/app/chat?q=a%26b"
            // becomes "chat?q=a%26b", which resolveUrl splits on the real '&' only, then decodes
            // the value to "a&b".
            String query = uri.getEncodedQuery();
            if (query == null) query = uri.getQuery();
            String fragment = uri.getEncodedFragment();
            if (fragment == null) fragment = uri.getFragment();

            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append(StringsKt.trimStart(stripped, '/'));

            if (query != null && !StringsKt.isBlank(query)) {
                resultBuilder.append("?");
                resultBuilder.append(query);
            }

            if (fragment != null && !StringsKt.isBlank(fragment)) {
                resultBuilder.append("#");
                resultBuilder.append(fragment);
            }

            String result = resultBuilder.toString();
            if (StringsKt.isBlank(result)) result = null;
            // A bare app root with no query or fragment ends here with defaultUrl and never
            // reaches resolveUrl.
            if (result == null) return defaultUrl(activity);
            return resolveUrl(activity, result);
        }

        // Custom scheme: host and path together form the in-app route.
        if (StringsKt.equals(uri.getScheme(), "exampleapp", true)) {
            String host = uri.getHost();
            String trimmedHost = StringsKt.trim(host != null ? host : "", '/');
            String pathRaw = uri.getPath();
            String path = pathRaw != null ? pathRaw : "";
            String query = uri.getEncodedQuery();
            if (query == null) query = uri.getQuery();
            String fragment = uri.getEncodedFragment();
            if (fragment == null) fragment = uri.getFragment();

            StringBuilder resultBuilder = new StringBuilder();
            // resolveUrl later strips this leading slash, so a host of "app" produces "/app/..."
            // and is treated there as the app root.
            resultBuilder.append("/");
            if (!StringsKt.isBlank(trimmedHost)) {
                resultBuilder.append(trimmedHost);
            }
            if (!StringsKt.isBlank(path)) {
                if (!StringsKt.isBlank(trimmedHost)) {
                    resultBuilder.append("/");
                }
                resultBuilder.append(StringsKt.trimStart(path, '/'));
            }
            if (query != null && !StringsKt.isBlank(query)) {
                resultBuilder.append("?");
                resultBuilder.append(query);
            }
            if (fragment != null && !StringsKt.isBlank(fragment)) {
                resultBuilder.append("#");
                resultBuilder.append(fragment);
            }

            return resolveUrl(activity, resultBuilder.toString());
        }

        // Any other scheme is handed to resolveUrl unchanged, as route text.
        return resolveUrl(activity, raw);
    }

    /**
     * Falls back to "dev" when the package lookup throws or the version name is null or fails the
     * isBlank check.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            if (version != null) {
                String nonBlank = StringsKt.isBlank(version) ? null : version;
                if (nonBlank != null) return nonBlank;
            }
        } catch (Exception ignored) {
        }
        return "dev";
    }

    /**
     * Picks the Google and Huawei manifest targets by SDK level, then orders the targets by the
     * current provider package, compared in lower case, and the Huawei-family flags. The checks
     * run top to bottom, so an unavailable Huawei-family provider gets Huawei first even when its
     * package is the stock Android one.
     */
    public static List getWebViewCandidates(NativeWebViewProviderInfo info) {
        String packageName = info.packageName;
        String lowerPackage = packageName != null ? packageName.toLowerCase(Locale.ROOT) : null;

        KernelManifestTarget googleTarget;
        // SDK 32 and up, 29 to 31, and below 29 each map to their own Google manifest.
        if (Build.VERSION.SDK_INT >= 32) {
            googleTarget = new KernelManifestTarget("google-sdk32", "Google WebView API32+", "/apk/webview/google-webview-sdk32.json");
        } else if (Build.VERSION.SDK_INT >= 29) {
            googleTarget = new KernelManifestTarget("google-sdk29", "Google WebView API29-31", "/apk/webview/google-webview-sdk29.json");
        } else {
            googleTarget = new KernelManifestTarget("google-sdk26", "Google WebView API26-28", "/apk/webview/google-webview-sdk26.json");
        }

        KernelManifestTarget huaweiTarget;
        if (Build.VERSION.SDK_INT >= 29) {
            huaweiTarget = new KernelManifestTarget("huawei-sdk29", "Huawei WebView API29+", "/apk/webview/huawei-webview-sdk29.json");
        } else {
            huaweiTarget = new KernelManifestTarget("huawei-sdk26", "Huawei WebView API26-28", "/apk/webview/huawei-webview-sdk26.json");
        }

        KernelManifestTarget androidTarget = new KernelManifestTarget("android-sdk26", "Android WebView API26+", "/apk/webview/android-webview-sdk26.json");

        if (Intrinsics.areEqual(lowerPackage, "com.huawei.webview") || (!info.available && info.isHuaweiFamily)) {
            return distinctCandidates(huaweiTarget, googleTarget, androidTarget);
        }

        // Reached only when the Huawei rule above did not match, so an available Huawei-family
        // device whose provider is this package still gets the Android target first.
        if (Intrinsics.areEqual(lowerPackage, "com.android.webview")) {
            return distinctCandidates(androidTarget, googleTarget);
        }

        if (info.isHuaweiFamily) {
            return distinctCandidates(huaweiTarget, googleTarget, androidTarget);
        }

        return distinctCandidates(googleTarget, androidTarget);
    }

    // Drops targets with a repeated id, keeping the order of first appearance.
    public static final List distinctCandidates(KernelManifestTarget... targets) {
        // Calling put on an id already present keeps that id's first position but stores the later
        // target. The object returned for a repeated id is therefore the last one given, placed in
        // the first one's slot.
        LinkedHashMap result = new LinkedHashMap();
        for (KernelManifestTarget item : targets) {
            result.put(item.id, item);
        }
        return CollectionsKt.toList(result.values());
    }

    /**
     * Entries are mapped by trim and filtered by isBlank. Input order is preserved because it decides try
     * order.
     */
    public static ArrayList parseHostList(String hosts) {
        // Example: " a , ,b " gives [a, b].
        Iterable split = StringsKt.split(hosts, new String[]{","}, false, 0);
        ArrayList mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(split, 10));
        for (Object item : split) {
            mapped.add(StringsKt.trim((String) item).toString());
        }
        ArrayList filtered = new ArrayList();
        for (Object item : mapped) {
            String host = (String) item;
            if (!StringsKt.isBlank(host)) {
                filtered.add(host);
            }
        }
        return filtered;
    }

    /**
     * Returns the URLs to try, in order. A URL that fails to parse, or one that matches neither
     * rule below, comes back as a one-element list.
     */
    public static List getDownloadUrls(String downloadUrl) {
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        Object result;
        try {
            result = new URL(downloadUrl);
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        URL url = result instanceof Result.Failure ? null : (URL) result;
        if (url == null) {
            return CollectionsKt.listOf(downloadUrl);
        }
        // The host is compared ignoring case. A github host without a release-download path falls
        // through to the /apk/webview/ check.
        if (StringsKt.equals(url.getHost(), "github.com", true)) {
            String path = url.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");

            boolean isReleaseDownload = StringsKt.contains(path, "/releases/download/", false);

            // GitHub release assets are tried through a mirror first.
            if (isReleaseDownload) {
                // The mirror-prefixed form comes first and the original second; the set keeps this
                // order.
                String[] candidates = new String[]{"https://ghproxy.net/" + downloadUrl, downloadUrl};
                LinkedHashSet set = new LinkedHashSet(MapsKt.mapCapacity(2));
                for (String item : candidates) {
                    set.add(item);
                }
                return CollectionsKt.toList(set);
            }
        }
        String path = url.getPath();
        Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
        // For these paths each fallback host is joined to the path and any query, and the original
        // URL is added last; no fragment is carried over. For /apk/webview/x.json?t=1 this gives
        // the three fallback forms, then the original, unless the original equals one of them, in
        // which case it keeps that earlier slot.
        if (StringsKt.startsWith(path, "/apk/webview/", false)) {
            StringBuilder builder = new StringBuilder();
            builder.append(url.getPath());
            String queryStr = url.getQuery();
            if (queryStr != null && !StringsKt.isBlank(queryStr)) {
                builder.append("?");
                builder.append(queryStr);
            }
            String pathAndQuery = builder.toString();

            LinkedHashSet candidateSet = new LinkedHashSet();
            for (Object host : fallbackHosts) {
                candidateSet.add(host + pathAndQuery);
            }
            candidateSet.add(url.toString());
            return CollectionsKt.toList(candidateSet);
        }
        return CollectionsKt.listOf(downloadUrl);
    }
}
