package app.webview2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import U0.Intrinsics;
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
     * Parsed once at class load. List order is the order hosts are tried in.
     */
    public static final ArrayList primaryHosts = parseHostList("https://www.main.example,https://mirror-a.example,https://mirror-b.example");

    public static final ArrayList fallbackHosts = parseHostList("https://static-a.example,https://static-b.example,https://s.main.example");

    /**
     * Turns a route into an absolute app URL. The route may be relative or start with the app
     * root, and may carry a query and fragment. The version parameter "v" is always present in the
     * result unless the route already supplies one.
     */
    public static String resolveUrl(MainActivity activity, String input) {
        String trimmed = input != null ? b1.g_2.s0(input).toString() : null;
        // Null input is treated as the empty string before the j0 check.
        if (trimmed == null) trimmed = "";
        if (b1.g_2.j0(trimmed)) return null;
        if (trimmed.equals("app_home") || trimmed.equals("home")) return defaultUrl(activity);

        String appRootWithSlash = "/app/";
        String appRootNoSlash = b1.g_2.u0("/app/", '/');
        String appPrefix = b1.g_2.t0("/app/", '/');

        String routeInput;
        // The query-bearing and exact forms of the root are tested before the slash forms, so the
        // root prefix is removed once and the rest of the route is kept. Input matching none of
        // these is used as already relative.
        if (b1.o_2.e0(trimmed, appRootNoSlash + "?") || trimmed.equals(appRootNoSlash)) {
            routeInput = b1.g_2.l0(trimmed, appRootNoSlash);
        } else if (b1.o_2.e0(trimmed, appRootWithSlash)) {
            routeInput = b1.g_2.l0(trimmed, appRootWithSlash);
        } else if (b1.o_2.e0(trimmed, appPrefix + "?") || trimmed.equals(appPrefix)) {
            routeInput = b1.g_2.l0(trimmed, appPrefix);
        } else if (b1.o_2.e0(trimmed, appPrefix + "/")) {
            routeInput = b1.g_2.l0(trimmed, appPrefix + "/");
        } else {
            routeInput = trimmed;
        }

        // The fragment is split off before the query is searched for, so a '?' after '#' stays in
        // the fragment. For example, "chat?id=3#top?x" gives fragment "top?x", search "id=3" and
        // path "chat".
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

        routeInput = b1.g_2.v0(routeInput, '/');

        Intrinsics.checkNotNullParameter(routeInput, "path");
        Uri.Builder builder = Uri.parse("https://main.example").buildUpon()
                .encodedPath(b1.g_2.u0("/app/", '/'));
        // Segments rejected by j0 are dropped. Each kept segment is decoded before appendPath
        // re-encodes it, so "a%20b" ends up as "a%20b" and not "a%2520b".
        Iterable segments = b1.g_2.n0(routeInput, new String[]{"/"});
        ArrayList nonBlank = new ArrayList();
        for (Object seg : segments) {
            String s = (String) seg;
            if (!b1.g_2.j0(s)) {
                nonBlank.add(s);
            }
        }
        for (String segment : (ArrayList<String>) nonBlank) {
            builder.appendPath(decodeSafe(segment));
        }

        String version = getVersionName(activity);

        List parsedQueries = null;
        if (search != null) {
            Iterable parts = b1.g_2.n0(search, new String[]{"&"});
            ArrayList items = new ArrayList();
            for (Object part : parts) {
                String str = (String) part;
                QueryItem item = null;
                if (!b1.g_2.j0(str)) {
                    String rawKey;
                    String rawValue;
                    boolean hasValue;
                    // The split is at the first '=' only. "a=b=c" gives key "a" and value "b=c".
                    // "k" gives value null with hasValue false, while "k=" gives value "" with
                    // hasValue true. A part whose key fails the j0 check is discarded whole.
                    int sepIndex = str.indexOf('=', 0);
                    if (sepIndex >= 0) {
                        rawKey = str.substring(0, sepIndex);
                        Intrinsics.checkNotNullExpressionValue(rawKey, "substring(...)");
                    } else {
                        rawKey = str;
                    }
                    if (!b1.g_2.j0(rawKey)) {
                        if (sepIndex >= 0) {
                            rawValue = str.substring(sepIndex + 1);
                            Intrinsics.checkNotNullExpressionValue(rawValue, "substring(...)");
                        } else {
                            rawValue = null;
                        }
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
            queries = M0.q_2.a;
        }

        // The app version is appended as "v" unless the route already carries one.
        boolean hasVersion = false;
        if (!queries.isEmpty()) {
            for (Object item : queries) {
                // The key match is exact and case-sensitive, so "V" does not count as a version.
                if (Intrinsics.areEqual(((QueryItem) item).key, "v")) {
                    hasVersion = true;
                    break;
                }
            }
        }
        if (!hasVersion) {
            QueryItem versionItem = new QueryItem("v", version, true);
            // The version goes last, after all parameters from the route.
            ArrayList augmented = new ArrayList(queries.size() + 1);
            augmented.addAll(queries);
            augmented.add(versionItem);
            queries = augmented;
        }

        String queryString = M0.i_2.p0(queries, "&", new MappingFunction(1), 30);
        if (!b1.g_2.j0(queryString)) {
            // Set with encodedQuery, so the joined string is inserted as is, without further
            // encoding.
            builder.encodedQuery(queryString);
        }

        if (fragment != null) {
            String frag = b1.g_2.j0(fragment) ? null : fragment;
            if (frag != null) {
                // Decoded first because fragment() encodes its argument. Without this step,
                // escapes in the input would be encoded twice.
                builder.fragment(decodeSafe(frag));
            }
        }

        String result = builder.build().toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    /**
     * Returns unique URLs, each ending in suffix, in try order. With preferCurrent false the order
     * is current origin, fallback hosts, primary hosts. With preferCurrent true it is fallback
     * hosts, current origin, primary hosts. A duplicate keeps its first position.
     */
    public static List buildCandidateUrls(String current, String suffix, ArrayList primary, List fallback, boolean preferCurrent) {
        LinkedHashSet seen = new LinkedHashSet();
        String base = null;
        Uri currentUri = null;
        if (current != null) {
            String currentStr = b1.g_2.j0(current) ? null : current;
            if (currentStr != null) {
                Object parsed = null;
                try {
                    parsed = Uri.parse(currentStr);
                } catch (Throwable e) {
                    parsed = new L0.c_2(e);
                }
                // If parsing fails, the current URL is ignored rather than propagating the error.
                currentUri = parsed instanceof L0.c_2 ? null : (Uri) parsed;
            }
        }
        if (currentUri != null) {
            boolean isHttps = b1.o_2.c0(currentUri.getScheme(), "https");
            boolean isHttp = b1.o_2.c0(currentUri.getScheme(), "http");
            // Only http and https origins are reused. Any other scheme leaves base null.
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

        if (!preferCurrent && base != null && !b1.g_2.j0(base)) {
            seen.add(base.concat(suffix));
        }

        for (Object fb : fallback) {
            seen.add((String) fb + suffix);
        }

        if (preferCurrent && base != null && !b1.g_2.j0(base)) {
            seen.add(base.concat(suffix));
        }

        for (Object host : primary) {
            seen.add((String) host + suffix);
        }

        return M0.i_2.s0(seen);
    }

    /**
     * Returns the input unchanged if decoding throws.
     */
    public static String decodeSafe(String s) {
        Object result;
        try {
            result = Uri.decode(s);
        } catch (Throwable e) {
            result = new L0.c_2(e);
        }
        return result instanceof L0.c_2 ? s : (String) result;
    }

    public static String defaultUrl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The version is URI-encoded because it becomes a query value.
        return ReasonFormatter.format("https://main.example/app/?v=", Uri.encode(getVersionName(context)));
    }

    /**
     * True only for https on main.example with a path at or under the app root. Plain http never
     * matches.
     */
    public static boolean isAppUri(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath();
        if (path == null) path = "";
        if (!b1.o_2.c0(uri.getScheme(), "https")) return false;
        if (!b1.o_2.c0(uri.getHost(), "main.example")) return false;
        if (path.equals(b1.g_2.u0("/app/", '/')) || b1.o_2.e0(path, "/app/")) {
            return true;
        }
        return false;
    }

    public static boolean isNativeBootUri(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath();
        if (path == null) path = "";
        if (!b1.o_2.c0(uri.getScheme(), "https")) return false;
        if (!b1.o_2.c0(uri.getHost(), "main.example")) return false;
        if (path.equals(b1.g_2.u0("/__app_native_boot__/", '/')) || path.equals("/__app_native_boot__/")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the decoded fragment of a native-boot URL, but only when that fragment is itself an
     * app URL. Every other case returns null.
     */
    public static String extractAppFragment(String url) {
        String str = url;
        if (str == null || b1.g_2.j0(str)) return null;

        Uri uri;
        try {
            uri = Uri.parse(str);
        } catch (Throwable e) {
            Object fail = new L0.c_2(e);
            uri = fail instanceof L0.c_2 ? null : (Uri) fail;
        }
        if (uri == null) return null;
        if (!isNativeBootUri(uri)) return null;

        String rawFragment = uri.getEncodedFragment();
        String decoded = Uri.decode(rawFragment != null ? rawFragment : "");
        Intrinsics.checkNotNull(decoded);
        if (b1.g_2.j0(decoded)) return null;

        Uri fragmentUri;
        try {
            fragmentUri = Uri.parse(decoded);
        } catch (Throwable e) {
            Object fail = new L0.c_2(e);
            fragmentUri = fail instanceof L0.c_2 ? null : (Uri) fail;
        }
        return isAppUri(fragmentUri) ? decoded : null;
    }

    /**
     * Maps a link to an app URL in this order: home keywords, then scheme-less routes, then
     * http(s), then the exampleapp scheme. Any other scheme is handled as a raw route.
     */
    public static String resolveDeepLink(MainActivity activity, String url) {
        String raw = url != null ? b1.g_2.s0(url).toString() : null;
        if (raw == null) raw = "";
        if (b1.g_2.j0(raw)) return null;

        if (raw.equals("app_home") || raw.equals("home")) return defaultUrl(activity);

        Uri uri;
        try {
            uri = Uri.parse(raw);
        } catch (Throwable e) {
            Object fail = new L0.c_2(e);
            uri = fail instanceof L0.c_2 ? null : (Uri) fail;
        }
        if (uri == null) return resolveUrl(activity, raw);

        String scheme = uri.getScheme();
        if (scheme == null || b1.g_2.j0(scheme)) return resolveUrl(activity, raw);

        boolean isHttps = b1.o_2.c0(uri.getScheme(), "https");
        boolean isHttp = b1.o_2.c0(uri.getScheme(), "http");
        if (isHttps || isHttp) {
            // Web links outside the app root, including every http link, resolve to null and are
            // not loaded.
            if (!isAppUri(uri)) return null;
            String path = uri.getPath();
            if (path == null) path = "";
            String stripped;
            if (path.equals(b1.g_2.u0("/app/", '/')) || path.equals("/app/")) {
                stripped = "";
            } else if (b1.o_2.e0(path, "/app/")) {
                stripped = b1.g_2.l0(path, "/app/");
            } else {
                return null;
            }

            // The encoded forms are preferred so that escapes reach resolveUrl intact. resolveUrl
            // then decodes each piece once.
            String query = uri.getEncodedQuery();
            if (query == null) query = uri.getQuery();
            String fragment = uri.getEncodedFragment();
            if (fragment == null) fragment = uri.getFragment();

            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append(b1.g_2.v0(stripped, '/'));

            if (query != null && !b1.g_2.j0(query)) {
                resultBuilder.append("?");
                resultBuilder.append(query);
            }

            if (fragment != null && !b1.g_2.j0(fragment)) {
                resultBuilder.append("#");
                resultBuilder.append(fragment);
            }

            String result = resultBuilder.toString();
            if (b1.g_2.j0(result)) result = null;
            // A link to the bare app root maps to the default URL.
            if (result == null) return defaultUrl(activity);
            return resolveUrl(activity, result);
        }

        // Custom scheme: host and path together form the in-app route.
        if (b1.o_2.c0(uri.getScheme(), "exampleapp")) {
            String host = uri.getHost();
            String trimmedHost = b1.g_2.t0(host != null ? host : "", '/');
            String pathRaw = uri.getPath();
            String path = pathRaw != null ? pathRaw : "";
            String query = uri.getEncodedQuery();
            if (query == null) query = uri.getQuery();
            String fragment = uri.getEncodedFragment();
            if (fragment == null) fragment = uri.getFragment();

            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append("/");
            if (!b1.g_2.j0(trimmedHost)) {
                resultBuilder.append(trimmedHost);
            }
            if (!b1.g_2.j0(path)) {
                if (!b1.g_2.j0(trimmedHost)) {
                    resultBuilder.append("/");
                }
                resultBuilder.append(b1.g_2.v0(path, '/'));
            }
            if (query != null && !b1.g_2.j0(query)) {
                resultBuilder.append("?");
                resultBuilder.append(query);
            }
            if (fragment != null && !b1.g_2.j0(fragment)) {
                resultBuilder.append("#");
                resultBuilder.append(fragment);
            }

            return resolveUrl(activity, resultBuilder.toString());
        }

        return resolveUrl(activity, raw);
    }

    /**
     * Falls back to "dev" when the package lookup throws or the version name is null or fails the
     * j0 check.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            if (version != null) {
                String trimmed = b1.g_2.j0(version) ? null : version;
                if (trimmed != null) return trimmed;
            }
        } catch (Exception ignored) {
        }
        return "dev";
    }

    public static List getWebViewCandidates(SystemWebViewInfo info) {
        String packageName = info.packageName;
        // Locale.ROOT keeps the package comparison independent of the device locale.
        String lowerPackage = packageName != null ? packageName.toLowerCase(Locale.ROOT) : null;

        KernelManifestTarget googleTarget;
        // The Google manifest is picked by API level bands: 32 and above, 29 to 31, otherwise 26
        // to 28.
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

        // Huawei comes first when the provider is Huawei's package, or when no provider is
        // available on a Huawei-family device. An available non-Huawei provider on such a device
        // is checked after the stock Android package.
        if (Intrinsics.areEqual(lowerPackage, "com.huawei.webview") || (!info.available && info.isHuaweiFamily)) {
            return distinctCandidates(huaweiTarget, googleTarget, androidTarget);
        }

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
        LinkedHashMap result = new LinkedHashMap();
        for (KernelManifestTarget item : targets) {
            // put on an existing id keeps the id's original position but stores the later target.
            result.put(item.id, item);
        }
        return M0.i_2.s0(result.values());
    }

    /**
     * Entries are mapped by s0 and filtered by j0. Input order is preserved because it decides try
     * order.
     */
    public static ArrayList parseHostList(String hosts) {
        Iterable split = b1.g_2.n0(hosts, new String[]{","});
        ArrayList mapped = new ArrayList(M0.k_2.m0(split));
        for (Object item : split) {
            mapped.add(b1.g_2.s0((String) item).toString());
        }
        ArrayList filtered = new ArrayList();
        for (Object item : mapped) {
            String str = (String) item;
            if (!b1.g_2.j0(str)) {
                filtered.add(str);
            }
        }
        return filtered;
    }

    public static List getDownloadUrls(String downloadUrl) {
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        Object result;
        try {
            result = new URL(downloadUrl);
        } catch (Throwable e) {
            result = new L0.c_2(e);
        }
        URL url = result instanceof L0.c_2 ? null : (URL) result;
        if (url == null) {
            // An unparseable URL is passed on as given, with no mirrors added.
            return c1.b_2.U(downloadUrl);
        }
        if (b1.o_2.c0(url.getHost(), "github.com")) {
            String path = url.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");

            boolean isReleaseDownload = b1.g_2.f0(path, "/releases/download/", false);

            // GitHub release assets are tried through a mirror first.
            if (isReleaseDownload) {
                // Mirror first, original second. The set drops the second entry if both strings
                // are equal.
                String[] candidates = new String[]{"https://ghproxy.net/" + downloadUrl, downloadUrl};
                LinkedHashSet set = new LinkedHashSet(M0.t_2.l0(2));
                for (String item : candidates) {
                    set.add(item);
                }
                return M0.i_2.s0(set);
            }
        }
        String path = url.getPath();
        Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
        // WebView manifests are tried on each fallback host first, then at the original URL. Only
        // path and query are carried over to the fallback hosts.
        if (b1.o_2.e0(path, "/apk/webview/")) {
            StringBuilder builder = new StringBuilder();
            builder.append(url.getPath());
            String queryStr = url.getQuery();
            if (queryStr != null && !b1.g_2.j0(queryStr)) {
                builder.append("?");
                builder.append(queryStr);
            }
            String pathAndQuery = builder.toString();

            LinkedHashSet candidateSet = new LinkedHashSet();
            for (Object host : fallbackHosts) {
                candidateSet.add((String) host + pathAndQuery);
            }
            candidateSet.add(url.toString());
            return M0.i_2.s0(candidateSet);
        }
        return c1.b_2.U(downloadUrl);
    }
}
