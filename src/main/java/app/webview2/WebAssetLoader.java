/*
 * Serves the bundled web app from the APK assets as WebResourceResponse objects. handleRequest
 * decodes and sanitizes the request path, then opens the matching file under
 * flutter_assets/assets/webapp/. HTML is sent through buildHtmlResponse, which forces a base href
 * of /app/, injects a native-bridge bootstrap script and disables caching. Other files get a
 * guessed MIME type and one-year immutable caching. When no file is found, a route without an
 * extension falls back to index.html for client-side routing, and a route with an extension gets a
 * 404. The root route, index.html and .js, .css and .wasm files are wrapped in AssetReadStream
 * with the request start time.
 */
package app.webview2;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import app.session.WebViewEnvironment;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;

public final class WebAssetLoader {
    public final Application application;
    /**
     * Resolved once at construction and embedded as a quoted string in every injected bootstrap
     * script as window.__miyuHtmlVersion.
     */
    public final String version;

    public WebAssetLoader(Application application) {
        this.application = application;
        this.version = WebViewEnvironment.resolveHtmlVersion(application);
    }

    /**
     * Builds a plain-text 404 whose body names the route. It is marked no-store and carries the
     * same asset-source header as successful responses.
     */
    public static WebResourceResponse notFound(String route) {
        Map headers;
        byte[] bytes = "Not Found: ".concat(route).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        headers = MapsKt.mapOf(new Pair("Cache-Control", "no-store"), new Pair("X-Miyu-Asset-Source", "apk"));
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers, new ByteArrayInputStream(bytes));
    }

    /**
     * Chooses headers by CachePolicy ordinal: ordinal 0 gets three no-cache headers, ordinal 1
     * gets a one-year immutable lifetime (31536000 seconds = 365 days), and any other ordinal
     * throws NoWhenBranchMatchedException. The response is always 200 OK around the given stream.
     */
    public static WebResourceResponse buildResponse(String mimeType, String encoding, InputStream inputStream, CachePolicy cachePolicy) {
        Map<String, String> headers = new LinkedHashMap<>();
        int ordinal = cachePolicy.ordinal();
        if (ordinal == 0) {
            headers.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
            headers.put("Pragma", "no-cache");
            headers.put("Expires", "0");
        } else {
            if (ordinal != 1) {
                throw new NoWhenBranchMatchedException();
            }
            headers.put("Cache-Control", "public, max-age=31536000, immutable");
        }
        // nosniff is added under both policies so the browser keeps the declared MIME type instead
        // of guessing.
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("X-Miyu-Asset-Source", "apk");
        return new WebResourceResponse(mimeType, encoding, 200, "OK", headers, inputStream);
    }

    /**
     * Decides wrapping on the route with its query cut off and its slashes trimmed, using
     * case-sensitive suffix checks. For example, "/main.js?v=2" becomes "main.js" and is wrapped,
     * while "logo.png" or "Main.JS" is returned unwrapped. The wrapper itself receives the fully
     * normalized path.
     */
    public static InputStream wrapStream(long startTime, InputStream inputStream, String route) {
        String cleanPath = StringsKt.trim(StringsKt.substringBefore(route, '?', route), '/');
        if (cleanPath.length() == 0 || cleanPath.equals("index.html") || StringsKt.endsWith(cleanPath, ".js", false) || StringsKt.endsWith(cleanPath, ".css", false) || StringsKt.endsWith(cleanPath, ".wasm", false)) {
            return new AssetReadStream(startTime, inputStream, normalizePath(route));
        }
        return inputStream;
    }

    /**
     * Cuts at the first '?' and then at the first '#'. For example, "a/b.js?x#y" gives "a/b.js"
     * and "a#b?c" gives "a"; a string with neither character is returned whole.
     */
    public static String normalizePath(String route) {
        String withoutQuery = StringsKt.substringBefore(route, '?', route);
        return StringsKt.substringBefore(withoutQuery, '#', withoutQuery);
    }

    /**
     * Reads the whole stream as UTF-8 text and rewrites it in two passes: first the base href,
     * then the bootstrap script. The result is returned with NoStore caching. Any failure,
     * including I/O errors, escapes unchecked through sneakyThrow.
     */
    public final WebResourceResponse buildHtmlResponse(InputStream inputStream) {
        try {
            Charset charset = Charsets.UTF_8;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            String source;
            try {
                source = TextStreamsKt.readText(bufferedReader);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    // closes the reader while keeping the original failure
                    CloseableKt.closeFinally(bufferedReader, e);
                }
            }
            bufferedReader.close();
            // Flags 66 are CASE_INSENSITIVE (2) plus UNICODE_CASE (64), so tags such as <BASE> or
            // <Head> match too.
            Pattern basePattern = Pattern.compile("<base\\b[^>]*>", 66);
            Intrinsics.checkNotNullExpressionValue(basePattern, "compile(...)");
            String html;
            // An existing base tag is replaced whole by one pointing at /app/, so relative asset
            // URLs resolve under the prefix that handleRequest strips. Only the first base tag is
            // replaced.
            if (basePattern.matcher(source).find()) {
                html = basePattern.matcher(source).replaceFirst("<base href=\"/app/\">");
                Intrinsics.checkNotNullExpressionValue(html, "replaceFirst(...)");
            } else {
                Pattern headPattern = Pattern.compile("<head\\b[^>]*>", 66);
                Intrinsics.checkNotNullExpressionValue(headPattern, "compile(...)");
                Matcher headMatcher = headPattern.matcher(source);
                Intrinsics.checkNotNullExpressionValue(headMatcher, "matcher(...)");
                Matcher headMatch = headMatcher.find(0) ? headMatcher : null;
                if (headMatch != null) {
                    // With no base tag, one is spliced in right after the first head opening tag.
                    // The range is inclusive, so endIndex equals end(): in "<html><head>",
                    // "<head>" spans 6..11, endIndex is 12, and the text from 12 onward follows
                    // the inserted tag.
                    IntRange range = new IntRange(headMatch.start(), headMatch.end() - 1);
                    String group = headMatch.group();
                    Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                    String replacement = group + "\n<base href=\"/app/\">";
                    Intrinsics.checkNotNullParameter(range, "range");
                    Intrinsics.checkNotNullParameter(replacement, "replacement");
                    int endIndex = range.getLast() + 1;
                    if (endIndex >= range.getFirst()) {
                        html = new StringBuilder().append(source, 0, range.getFirst()).append(replacement).append(source, endIndex, source.length()).toString();
                    } else {
                        throw new IndexOutOfBoundsException("End index (" + endIndex + ") is less than start index (" + range.getFirst() + ").");
                    }
                } else {
                    // With no head tag either, the base tag is prepended to the whole document.
                    html = "<base href=\"/app/\">".concat(source);
                }
            }
            // The marker name appears inside the injected script itself, so a document that
            // already carries the bootstrap is not injected twice.
            if (!StringsKt.contains(html, "__miyuNativeBridgeBootstrapDone", false)) {
                // The script sets shell flags and the version, then exposes
                // flutter_inappwebview.callHandler, which sends requests through
                // window.MiyuBridge.postMessage and keeps a pending promise per request id until
                // __miyuNativeBridgeResolve or __miyuNativeBridgeReject settles it. It also routes
                // window.open calls with string URLs to a system.openUrl message. It installs
                // inset handlers that ignore sequence numbers at or below the last one seen and
                // apply CSS variables only for the 'final' phase. JSONObject.quote makes the
                // version a valid JavaScript string literal.
                String script = StringsKt.trimIndent("\n      <script>\n        (function () {\n          if (window.__miyuNativeBridgeBootstrapDone) return;\n          window.__miyuNativeBridgeBootstrapDone = true;\n          window.__miyuFlutterShell = true;\n          window.__miyuHtmlSource = 'apk';\n          window.__miyuHtmlVersion = " + JSONObject.quote(this.version) + ";\n          try {\n            document.documentElement.dataset.flutterShell = 'true';\n          } catch (error) {}\n\n          var pending = new Map();\n          function cleanup(id) {\n            pending.delete(String(id || ''));\n          }\n\n          window.__miyuNativeBridgeResolve = function (id, responseJson) {\n            var key = String(id || '');\n            var task = pending.get(key);\n            if (!task) return;\n            cleanup(key);\n            try {\n              var response = typeof responseJson === 'string' ? JSON.parse(responseJson) : responseJson;\n              task.resolve(response);\n            } catch (error) {\n              task.reject(error);\n            }\n          };\n\n          window.__miyuNativeBridgeReject = function (id, code, message) {\n            var key = String(id || '');\n            var task = pending.get(key);\n            if (!task) return;\n            cleanup(key);\n            var error = new Error(message || code || 'Bridge error');\n            error.code = code || 'BRIDGE_ERROR';\n            task.reject(error);\n          };\n\n          function postToNative(name, payload) {\n            if (name !== 'app_bridge') {\n              return Promise.reject(new Error('Unsupported bridge handler: ' + String(name || '')));\n            }\n            var bridge = window.MiyuBridge;\n            if (!bridge || typeof bridge.postMessage !== 'function') {\n              return Promise.reject(new Error('Native bridge unavailable'));\n            }\n            var request = payload && typeof payload === 'object' ? payload : {};\n            var requestId = request.id ? String(request.id) : String(Date.now()) + '-' + Math.random().toString(16).slice(2);\n            request = Object.assign({}, request, { id: requestId });\n            return new Promise(function (resolve, reject) {\n              pending.set(requestId, { resolve: resolve, reject: reject });\n              try {\n                bridge.postMessage(JSON.stringify(request));\n              } catch (error) {\n                cleanup(requestId);\n                reject(error);\n              }\n            });\n          }\n\n          window.flutter_inappwebview = window.flutter_inappwebview || {};\n          window.flutter_inappwebview.callHandler = postToNative;\n\n          if (!window.__miyuWindowOpenPatched) {\n            window.__miyuWindowOpenPatched = true;\n            var originalOpen = window.open;\n            window.open = function (url) {\n              if (typeof url === 'string' && url) {\n                try {\n                  var bridge = window.MiyuBridge;\n                  if (bridge && typeof bridge.postMessage === 'function') {\n                    bridge.postMessage(JSON.stringify({\n                      id: 'window-open-' + Date.now() + '-' + Math.random().toString(16).slice(2),\n                      type: 'system.openUrl',\n                      payload: { url: url },\n                      version: 'v1',\n                      source: 'native-window-open'\n                    }));\n                    return null;\n                  }\n                } catch (error) {}\n              }\n              return typeof originalOpen === 'function' ? originalOpen.apply(window, arguments) : null;\n            };\n          }\n\n          if (!window.__miyuSetInsets) {\n            window.__miyuInsets = {\n              top: 0,\n              bottom: 0,\n              left: 0,\n              right: 0,\n              ime: 0,\n              viewportHeight: 0,\n              seq: 0,\n              phase: 'final',\n              keyboardState: 'CLOSED'\n            };\n            window.__miyuCommittedInsets = window.__miyuInsets;\n            window.__miyuInsetsSeq = 0;\n            window.__miyuDispatchInsetsEvent = function () {\n              var activeInsets = window.__miyuInsets || window.__miyuCommittedInsets || {};\n              window.dispatchEvent(new CustomEvent('miyu:native-insets', {\n                detail: {\n                  imeBottom: Number(activeInsets.ime || 0),\n                  seq: Number(activeInsets.seq || 0),\n                  phase: activeInsets.phase || 'final',\n                  keyboardState: activeInsets.keyboardState || 'CLOSED'\n                }\n              }));\n            };\n            window.__miyuApplyInsets = function () {\n              var committedInsets = window.__miyuCommittedInsets || window.__miyuInsets || {};\n              var ime = Number(committedInsets.ime || 0);\n              var nativeVh = Number(committedInsets.viewportHeight || 0);\n              var innerVh = Number(window.innerHeight || 0);\n              var vh = nativeVh > 0 ? nativeVh : innerVh;\n              if (innerVh > 0) {\n                vh = vh > 0 ? Math.min(vh, innerVh) : innerVh;\n              }\n              var root = document.documentElement;\n              root.style.setProperty('--safe-area-inset-top-px', committedInsets.top + 'px');\n              root.style.setProperty('--safe-area-inset-bottom-px', committedInsets.bottom + 'px');\n              root.style.setProperty('--safe-area-inset-left-px', committedInsets.left + 'px');\n              root.style.setProperty('--safe-area-inset-right-px', committedInsets.right + 'px');\n              root.style.setProperty('--safe-area-inset-top-native', committedInsets.top + 'px');\n              root.style.setProperty('--safe-area-inset-bottom-native', committedInsets.bottom + 'px');\n              root.style.setProperty('--safe-area-inset-left-native', committedInsets.left + 'px');\n              root.style.setProperty('--safe-area-inset-right-native', committedInsets.right + 'px');\n              root.style.setProperty('--ime-inset-bottom-native', ime + 'px');\n              if (vh && vh > 0) {\n                root.style.setProperty('--app-viewport-height-native', vh + 'px');\n              } else {\n                root.style.removeProperty('--app-viewport-height-native');\n              }\n            };\n            window.__miyuSetInsets = function (top, bottom, left, right, ime, viewportHeight, seq, phase, keyboardState) {\n              var nextSeq = Number(seq || 0);\n              if (nextSeq > 0 && window.__miyuInsetsSeq > 0 && nextSeq <= window.__miyuInsetsSeq) {\n                return;\n              }\n              if (nextSeq > 0) {\n                window.__miyuInsetsSeq = nextSeq;\n              }\n              window.__miyuInsets = {\n                top: top,\n                bottom: bottom,\n                left: left,\n                right: right,\n                ime: ime,\n                viewportHeight: viewportHeight || 0,\n                seq: nextSeq > 0 ? nextSeq : window.__miyuInsetsSeq || 0,\n                phase: phase || 'final',\n                keyboardState: keyboardState || 'CLOSED'\n              };\n              if (window.__miyuInsets.phase === 'final') {\n                window.__miyuCommittedInsets = window.__miyuInsets;\n                window.__miyuApplyInsets();\n              }\n              window.__miyuDispatchInsetsEvent();\n            };\n            window.addEventListener('focusin', window.__miyuApplyInsets);\n            window.addEventListener('focusout', window.__miyuApplyInsets);\n            window.__miyuApplyInsets();\n          }\n        })();\n      </script>\n    ");
                Pattern headPattern = Pattern.compile("<head\\b[^>]*>", 66);
                Intrinsics.checkNotNullExpressionValue(headPattern, "compile(...)");
                // Unlike the base tag, the script is inserted after every head opening tag. The
                // loop copies the text up to each match, appends the tag plus a newline and the
                // script, and moves position past the match.
                if (headPattern.matcher(html).find()) {
                    Matcher headMatcher = headPattern.matcher(html);
                    Intrinsics.checkNotNullExpressionValue(headMatcher, "matcher(...)");
                    Matcher match = headMatcher.find(0) ? headMatcher : null;
                    if (match != null) {
                        int position = 0;
                        int length = html.length();
                        StringBuilder sb = new StringBuilder(length);
                        do {
                            IntRange range = new IntRange(match.start(), match.end() - 1);
                            sb.append(html, position, range.getFirst());
                            String group = match.group();
                            Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                            sb.append(group + "\n" + script);
                            position = range.getLast() + 1;
                            match = match.find() ? match : null;
                            // Stops once a match ends at the very end of the string, so there is
                            // no empty tail to copy.
                            if (position >= length) {
                                break;
                            }
                        } while (match != null);
                        if (position < length) {
                            sb.append(html, position, length);
                        }
                        html = sb.toString();
                        Intrinsics.checkNotNullExpressionValue(html, "toString(...)");
                    } else {
                        html = html.toString();
                    }
                } else {
                    // With no head tag, the script and the document are joined by
                    // ReasonFormatter.concat, with the script passed first.
                    html = ReasonFormatter.concat(script, html);
                }
            }
            byte[] bytes = html.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // HTML is never cached, so each load gets the current base tag and embedded version.
            return buildResponse("text/html", "utf-8", new ByteArrayInputStream(bytes), CachePolicy.NoStore);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Turns a request path into a response and never returns null: every miss becomes a 404 or the
     * index.html fallback, while unexpected failures escape unchecked.
     */
    public final WebResourceResponse handleRequest(String path) {
        try {
            String target;
            Intrinsics.checkNotNullParameter(path, "path");
            long startMillis = SystemClock.elapsedRealtime();
            // Percent-escapes are decoded before the traversal check, so an encoded "%2e%2e" is
            // caught too. URLDecoder also turns '+' into a space.
            String decoded = URLDecoder.decode(path, Charsets.UTF_8.name());
            Intrinsics.checkNotNull(decoded);
            // Backslashes become forward slashes, so backslash-separated paths address the same
            // asset as slash-separated ones.
            String slashed = decoded.replace('\\', '/');
            Intrinsics.checkNotNullExpressionValue(slashed, "replace(...)");
            String trimmed = StringsKt.trimStart(slashed, '/');
            // A path containing ".." anywhere, even "a..b.js", is emptied. It then resolves to
            // index.html with no extension and is served as the root HTML page.
            if (StringsKt.contains(trimmed, "..", false)) {
                trimmed = "";
            }
            // One leading "app/" is removed, so "/app/main.js" and "/main.js" both map to
            // "main.js", matching the injected base href.
            String route = StringsKt.removePrefix(trimmed, "app/");
            String assetPath = StringsKt.trim(route, '/');
            if (assetPath.length() != 0) {
                target = assetPath;
            } else {
                target = "index.html";
            }
            String assetName = "flutter_assets/assets/webapp/".concat(target);
            // Looks for a dot only in the last segment: "assets/v1.2/page" has none, while
            // "main.dart.js" has one. The result chooses between a 404 and the SPA fallback, and
            // controls whether a failed open is logged.
            boolean hasExtension = StringsKt.substringAfterLast(route, '/', route).indexOf('.', 0) >= 0;
            InputStream stream = openAsset(assetName, route, hasExtension);
            if (stream != null) {
                InputStream wrapped = wrapStream(startMillis, stream, route);
                String trimmedRoute = StringsKt.trim(route).toString();
                // An empty route, or one ending in .html in any case, is treated as HTML and gets
                // the base-tag and script rewriting.
                if (trimmedRoute.length() == 0 || StringsKt.endsWith(trimmedRoute, ".html", true)) {
                    return buildHtmlResponse(wrapped);
                }
                // The suffix chain below only runs when guessContentTypeFromName returns null, and
                // it ends at application/octet-stream.
                String mimeType = URLConnection.guessContentTypeFromName(route);
                if (mimeType == null) {
                    if (StringsKt.endsWith(route, ".js", true)) {
                        mimeType = "text/javascript";
                    } else if (StringsKt.endsWith(route, ".css", true)) {
                        mimeType = "text/css";
                    } else if (StringsKt.endsWith(route, ".json", true)) {
                        mimeType = "application/json";
                    } else if (StringsKt.endsWith(route, ".svg", true)) {
                        mimeType = "image/svg+xml";
                    } else if (StringsKt.endsWith(route, ".wasm", true)) {
                        mimeType = "application/wasm";
                    } else if (StringsKt.endsWith(route, ".webmanifest", true)) {
                        mimeType = "application/manifest+json";
                    } else {
                        mimeType = "application/octet-stream";
                    }
                }
                String encoding;
                // A charset is sent only for text, JavaScript and JSON types; every other type
                // gets a null encoding.
                if (StringsKt.startsWith(mimeType, "text/", false) || StringsKt.contains(mimeType, "javascript", false) || StringsKt.contains(mimeType, "json", false)) {
                    encoding = "utf-8";
                } else {
                    encoding = null;
                }
                return buildResponse(mimeType, encoding, wrapped, CachePolicy.Immutable);
            }
            // A missing file with an extension is a real 404; without an extension the route is
            // treated as client-side and served index.html.
            if (hasExtension) {
                return notFound(route);
            }
            // logFailure is true here, so a missing index.html is logged before the 404.
            InputStream fallbackStream = openAsset("flutter_assets/assets/webapp/index.html", "index.html", true);
            if (fallbackStream == null) {
                return notFound(route);
            }
            WebResourceResponse response = buildHtmlResponse(wrapStream(startMillis, fallbackStream, "index.html"));
            // The elapsed time covers opening, reading and rewriting index.html, because
            // buildHtmlResponse consumes the stream before this line.
            Log.i("MiyuAsset", "asset_spa_fallback_read route=" + normalizePath(route) + " elapsedMs=" + (SystemClock.elapsedRealtime() - startMillis));
            return response;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null on any open failure instead of throwing. logFailure is false for extensionless
     * routes, where a miss is expected and followed by the fallback.
     */
    public final InputStream openAsset(String assetName, String route, boolean logFailure) {
        try {
            return this.application.getAssets().open(assetName);
        } catch (Exception e) {
            if (logFailure) {
                String message = e.getMessage();
                Log.e("MiyuAsset", "asset_open_failed path=" + normalizePath(route) + " error=" + e.getClass().getSimpleName() + ":" + (message == null ? "" : message));
            }
            return null;
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException and the cast is erased, so the original
        // throwable propagates unchanged; the return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
