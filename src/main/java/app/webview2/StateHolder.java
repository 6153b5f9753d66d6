/*
 * Multipurpose holder whose role is fixed by kind and three untyped slots: primary, secondary and
 * tertiary. Each constructor fills the slots for one role, and each method casts the slots to the
 * types of the role it serves. The roles are a web asset interceptor (0), a Choreographer-driven
 * ticker (1), a view-model store bundle (2), an activity result launcher (3), an adapter update
 * pool (4), a hidden-child tracker (5), an empty holder (6), a styled-attribute reader (7) and a
 * layout measurer (8). A method called on a holder of another role fails with a ClassCastException
 * or a null dereference, so callers must keep track of which instance is which.
 */
package app.webview2;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.View;
import android.webkit.WebResourceResponse;

import androidx.activity.result.ActivityResultLauncher;

import app.adapter.UpdateCallback;
import app.core.AssetRoute;
import app.chooser.FrameChannelStore;
import app.compat.ResultContract;
import app.font.FontLoadCallback;
import app.frame.FrameTicker;
import app.layout.LayoutContainer;
import app.layout.LayoutWidget;
import app.measure.MeasureData;
import app.measuring.WidgetMeasurer;
import app.pool.SimplePool;
import androidx.appcompat.content.res.AppCompatResources;
import app.session.WebViewEnvironment;
import app.support.AdapterUpdate;
import app.support.AssetRouter;
import app.support.ChildCallback;
import app.support.HiddenBits;
import app.text.StringUtils;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.core.content.res.ResourcesCompat;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class StateHolder {
    /**
     * Only toString reads kind. The other methods depend on the caller using an instance of the
     * right role.
     */
    public int kind;
    public Object primary;
    public Object secondary;
    public Object tertiary;

    /**
     * Kind 0 asset interceptor. primary is the app asset loader and secondary is an AssetRouter,
     * or null when bootstrapOnly. tertiary is the session value from WebViewEnvironment, or an
     * empty string when that value is null.
     */
    public StateHolder(Application application, boolean bootstrapOnly) {
        this.kind = 0;
        WebAssetLoader assetLoader = new WebAssetLoader(application);
        this.primary = assetLoader;
        AssetRouter router;
        if (bootstrapOnly) {
            router = null;
        } else {
            ArrayList routes = new ArrayList();
            // The router gets a single route, which maps the /app/ prefix to the same loader held
            // in primary.
            routes.add(new androidx.core.util.Pair("/app/", assetLoader));
            ArrayList endpoints = new ArrayList();
            for (Object routeObj : routes) {
                androidx.core.util.Pair route = (androidx.core.util.Pair) routeObj;
                String path = (String) route.first;
                WebAssetLoader routeLoader = (WebAssetLoader) route.second;
                endpoints.add(new AssetRoute(path, routeLoader));
            }
            router = new AssetRouter();
            router.matchers = endpoints;
        }
        this.secondary = router;
        String session = WebViewEnvironment.of(application).value;
        this.tertiary = session != null ? session : "";
    }

    /**
     * Kind 1 keeps the channel, the Choreographer of the calling thread and a FrameTicker that
     * refers back to this holder.
     */
    public StateHolder(FrameChannelStore channel) {
        this.kind = 1;
        this.primary = channel;
        // Choreographer.getInstance needs a thread with a Looper, so this constructor must run on
        // such a thread.
        Choreographer choreographer = Choreographer.getInstance();
        this.secondary = choreographer;
        this.tertiary = new FrameTicker(this);
    }

    /**
     * Kind 3. The key goes to tertiary and the contract to secondary, the reverse of the parameter
     * order; launch relies on this layout.
     */
    public StateHolder(ActivityResultLauncher launcher, String key, ResultContract contract) {
        this.kind = 3;
        this.primary = launcher;
        this.tertiary = key;
        this.secondary = contract;
    }

    /**
     * The result owns a TypedArray, and the caller must call recycle once done with it.
     */
    public static StateHolder obtain(Context context, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        // defStyleRes is 0, so values come only from the AttributeSet, the theme and the default
        // style attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0);
        return new StateHolder(context, a);
    }

    /**
     * Kind 6 leaves all three slots null, so any method that casts a slot fails on this instance.
     */
    public StateHolder() {
        this.kind = 6;
    }

    /**
     * Kind 4 adapter update pool. primary is a SimplePool sized 30 that releaseUpdates returns
     * updates to, and secondary and tertiary are update lists read by hasItems and visitRange.
     */
    public StateHolder(UpdateCallback callback) {
        this.kind = 4;
        SimplePool pool = new SimplePool(30);
        this.primary = pool;
        this.secondary = new ArrayList();
        this.tertiary = new ArrayList();
        new UpdateCallback(25, this);
    }

    /**
     * Kind 8 layout measurer. secondary is one MeasureData buffer reused by every measureChild
     * call, and tertiary is the container that layoutChild lays out afterwards.
     */
    public StateHolder(LayoutContainer container) {
        this.kind = 8;
        ArrayList objects = new ArrayList();
        this.primary = objects;
        this.secondary = new MeasureData();
        this.tertiary = container;
    }

    /**
     * Kind 5 hidden-child tracker. primary gives access to the parent view, secondary holds bit
     * flags per hidden position, and tertiary lists the hidden views.
     */
    public StateHolder(ChildCallback callback) {
        this.kind = 5;
        this.primary = callback;
        this.secondary = new HiddenBits();
        this.tertiary = new ArrayList();
    }

    /**
     * Kind 2 requires a non-null store and non-null creation extras, but accepts a null factory.
     */
    public StateHolder(FrameChannelStore store, androidx.lifecycle.ViewModelProvider.Factory factory, CreationExtras defaultCreationExtras) {
        this.kind = 2;
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(defaultCreationExtras, "defaultCreationExtras");
        this.primary = store;
        this.secondary = factory;
        this.tertiary = defaultCreationExtras;
    }

    /**
     * Kind 7 styled-attribute reader over a TypedArray. tertiary stays null until getFont creates
     * a TypedValue there.
     */
    public StateHolder(Context context, TypedArray arr) {
        this.kind = 7;
        this.primary = context;
        this.secondary = arr;
    }

    /**
     * Throws on API level 29 and above, so it can only be reached on older releases.
     */
    public static void checkApiLevel() {
        if (Build.VERSION.SDK_INT >= 29) {
            throw new UnsupportedClassVersionError("This function can only be used for API Level < 29.");
        }
    }

    public int visitRange(int position, int start) {
        ArrayList changes = (ArrayList) this.tertiary;
        int size = changes.size();
        while (start < size) {
            ((AdapterUpdate) changes.get(start)).getClass();
            start++;
        }
        return position;
    }

    /**
     * A nonzero resource id is resolved through AppCompatResources first. A missing value, a zero
     * id or a null result falls back to the TypedArray's own color state list, and that fallback
     * can return null.
     */
    public ColorStateList getColorStateList(int index) {
        TypedArray a = (TypedArray) this.secondary;
        int resourceId = 0;
        if (a.hasValue(index) && (resourceId = a.getResourceId(index, 0)) != 0) {
            ColorStateList colorStateList = AppCompatResources.getColorStateList((Context) this.primary, resourceId);
            if (colorStateList != null) {
                return colorStateList;
            }
        }
        ColorStateList colors = a.getColorStateList(index);
        if (colors == null) {
            return null;
        }
        return colors;
    }

    /**
     * Follows the same order as getColorStateList. A nonzero resource id is loaded through
     * ResultContract.loadDrawable, and otherwise the TypedArray supplies the drawable, which may
     * be null.
     */
    public Drawable getDrawable(int index) {
        Drawable drawable;
        TypedArray a = (TypedArray) this.secondary;
        int resourceId;
        if (!a.hasValue(index) || (resourceId = a.getResourceId(index, 0)) == 0) {
            drawable = a.getDrawable(index);
        } else {
            drawable = ResultContract.loadDrawable((Context) this.primary, resourceId);
        }
        return drawable;
    }

    /**
     * Returns null when the attribute has no font resource or the context is restricted. Otherwise
     * ResourcesCompat.getFont loads the font with the given style and callback.
     */
    public Typeface getFont(int index, int style, FontLoadCallback fontCallbackHandler) {
        int resId = ((TypedArray) this.secondary).getResourceId(index, 0);
        if (resId == 0) {
            return null;
        }
        // One TypedValue is created lazily and reused across calls as scratch space, so concurrent
        // calls on one holder would share it.
        if (this.tertiary == null) {
            this.tertiary = new TypedValue();
        }
        TypedValue value = (TypedValue) this.tertiary;
        Context context = (Context) this.primary;
        if (context.isRestricted()) {
            return null;
        }
        return ResourcesCompat.getFont(context, resId, value, style, fontCallbackHandler);
    }

    /**
     * Maps a visible child offset to a raw child index and returns -1 for a negative offset or
     * when none is found. Example: with only raw index 1 hidden and offset 2, the first pass gives
     * countBefore(2) of 1, so the offset reached is 1 and the shortfall is 1. The next pass at raw
     * index 3 reaches 2 with a shortfall of 0, and 3 is returned because it is not hidden.
     */
    public int findChildPosition(int offset) {
        if (offset < 0) {
            return -1;
        }
        int size = ((ChildCallback) this.primary).parent.getChildCount();
        int newOffset = offset;
        // Each pass moves forward by the gap between the wanted offset and the offset reached so
        // far. Running past the parent's child count returns -1.
        while (newOffset < size) {
            HiddenBits hiddenBits = (HiddenBits) this.secondary;
            int numChildBefore = newOffset - hiddenBits.countBefore(newOffset);
            int shortfall = offset - numChildBefore;
            if (shortfall == 0) {
                // A match can land on a hidden position, so it steps over consecutive set bits to
                // the next child that is not hidden.
                while (hiddenBits.isSet(newOffset)) {
                    newOffset++;
                }
                return newOffset;
            }
            newOffset += shortfall;
        }
        return -1;
    }

    public View getChildAt(int offset) {
        return ((ChildCallback) this.primary).parent.getChildAt(offset);
    }

    public int getChildCount() {
        return ((ChildCallback) this.primary).parent.getChildCount();
    }

    /**
     * Kind 4: true when the update list in secondary has at least one entry.
     */
    public boolean hasItems() {
        return ((ArrayList) this.secondary).size() > 0;
    }

    /**
     * Kind 0. The native boot URI gets an inline page. App URIs go through the router first and
     * then the primary loader. Any other URI returns null, which leaves the request to the
     * WebView. source only changes logging: "service_worker" requests are logged with their
     * status.
     */
    public WebResourceResponse interceptRequest(Uri uri, String source) {
        String encodedPath = null;
        if (AppUrls.isNativeBootUri(uri)) {
            if (uri != null) {
                encodedPath = uri.getEncodedPath();
            }
            if (encodedPath == null) {
                encodedPath = "";
            }
            // A blank path is logged as "/".
            Log.i("OrbitAsset", "native_bootstrap_served source=" + source + " path=" + StringUtils.toLogText(StringUtils.isBlank(encodedPath) ^ true ? encodedPath : "/") + " status=200");
            // The inline page is never cached. Its script unregisters every service worker,
            // deletes every cache and then checks that none remain. A failed pass is retried up to
            // three attempts, with delays of 200 ms times the attempt number, and a 3 second
            // deadline ends the wait. Only a successful cleanup navigates, either to a same-origin
            // /app path decoded from the URL fragment or to /app/.
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", MapsKt.mapOf(new Pair("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0"), new Pair("Pragma", "no-cache"), new Pair("X-Content-Type-Options", "nosniff"), new Pair("X-Miyu-Asset-Source", "apk")), new ByteArrayInputStream(("<!doctype html>\n<html lang=\"en\">\n  <head>\n    <meta charset=\"utf-8\">\n    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n    <title>Loading</title>\n    <style>\n      html,body{margin:0;min-height:100%;background:#fff;color:#18181b}\n      body{display:grid;place-items:center;font:14px sans-serif}\n    </style>\n  </head>\n  <body>\n    <div role=\"status\">Loading...</div>\n    <script>\n      (function () {\n        var completed = false;\n        var cleanupAttemptLimit = 3;\n        var cleanupRetryDelayMs = 200;\n        var fallbackTarget = location.origin + '/app/';\n        var target = fallbackTarget;\n        try {\n          var decodedTarget = decodeURIComponent(location.hash.slice(1));\n          var parsedTarget = new URL(decodedTarget, location.origin);\n          if (\n            parsedTarget.origin === location.origin &&\n            (parsedTarget.pathname === '/app' || parsedTarget.pathname.indexOf('/app/') === 0)\n          ) {\n            target = parsedTarget.href;\n          }\n        } catch (error) {}\n\n        var updateState = function (status, error, attempt) {\n          window.__miyuNativeBootstrapState = {\n            status: status,\n            error: error ? String(error) : '',\n            attempt: attempt || 0,\n            attemptLimit: cleanupAttemptLimit,\n            policy: status === 'done' ? 'clean' : 'blocked',\n            timestamp: Date.now()\n          };\n        };\n\n        var finish = function (status, error, attempt) {\n          if (completed) return;\n          completed = true;\n          updateState(status, error, attempt);\n          try {\n            console.info('[OrbitNativeBootstrap] ' + status);\n          } catch (consoleError) {}\n          if (status === 'done') {\n            location.replace(target);\n          }\n        };\n\n        setTimeout(function () {\n          finish('timeout', 'cleanup_deadline');\n        }, 3000);\n\n        var requireSettledOperations = function (operation, results) {\n          var failures = [];\n          results.forEach(function (result, index) {\n            if (result.status === 'rejected') {\n              failures.push(\n                operation + '[' + index + '] rejected: ' + String(result.reason)\n              );\n            }\n          });\n          if (failures.length > 0) {\n            throw new Error(failures.join('; '));\n          }\n          return true;\n        };\n\n        var settleCleanupOperations = function (operation, operations) {\n          return Promise.allSettled(operations).then(function (results) {\n            return requireSettledOperations(operation, results);\n          });\n        };\n\n        var verifyCleanupState = function () {\n          var registrations = !('serviceWorker' in navigator)\n            ? Promise.resolve([])\n            : navigator.serviceWorker.getRegistrations();\n          var cacheNames = !('caches' in window)\n            ? Promise.resolve([])\n            : caches.keys();\n          return Promise.all([registrations, cacheNames]).then(function (remaining) {\n            var failures = [];\n            if (remaining[0].length > 0) {\n              failures.push('service_worker_remaining:' + remaining[0].length);\n            }\n            if (remaining[1].length > 0) {\n              failures.push('cache_remaining:' + remaining[1].length);\n            }\n            if (failures.length > 0) {\n              throw new Error(failures.join('; '));\n            }\n            return true;\n          });\n        };\n\n        var unregisterServiceWorkers = function () {\n          if (!('serviceWorker' in navigator)) return Promise.resolve(true);\n          return navigator.serviceWorker.getRegistrations().then(function (registrations) {\n            return settleCleanupOperations(\n              'service_worker_unregister',\n              registrations.map(function (registration) {\n                return registration.unregister();\n              })\n            );\n          });\n        };\n\n        var deleteCaches = function () {\n          if (!('caches' in window)) return Promise.resolve(true);\n          return caches.keys().then(function (names) {\n            return settleCleanupOperations(\n              'cache_delete',\n              names.map(function (name) { return caches.delete(name); })\n            );\n          });\n        };\n\n        var cleanupOnce = function () {\n          return unregisterServiceWorkers().then(function () {\n            return deleteCaches();\n          }).then(verifyCleanupState);\n        };\n\n        var runCleanupAttempt = function (attempt) {\n          if (completed) return;\n          updateState(attempt === 1 ? 'running' : 'retrying', '', attempt);\n          cleanupOnce()\n            .then(function () { finish('done', '', attempt); })\n            .catch(function (error) {\n              if (completed) return;\n              if (attempt >= cleanupAttemptLimit) {\n                finish('failed', error, attempt);\n                return;\n              }\n              updateState('retrying', error, attempt);\n              setTimeout(function () {\n                runCleanupAttempt(attempt + 1);\n              }, cleanupRetryDelayMs * attempt);\n            });\n        };\n\n        runCleanupAttempt(1);\n      })();\n    </script>\n  </body>\n</html>").getBytes(Charsets.UTF_8)));
        }
        // Null URIs and URIs that are not app URIs return null here, before the router is
        // consulted.
        if (uri == null || !AppUrls.isAppUri(uri)) {
            return null;
        }
        AssetRouter router = (AssetRouter) this.secondary;
        WebResourceResponse nativeResponse = null;
        if (router != null) {
            Iterator iterator = router.matchers.iterator();
            while (iterator.hasNext()) {
                AssetRoute matcher = (AssetRoute) iterator.next();
                matcher.getClass();
                // Only https requests on the matcher's authority and path prefix are served
                boolean plainHttp = uri.getScheme().equals("http");
                String prefix = matcher.path;
                WebAssetLoader handler;
                // Example: for https on the route's host with path /app/x.js, handler is the
                // route's loader. It receives "x.js", because replaceFirst treats the prefix as a
                // regex and /app/ has no special characters.
                if (plainHttp || !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
                        || !uri.getAuthority().equals(matcher.host) || !uri.getPath().startsWith(prefix)) {
                    handler = null;
                } else {
                    handler = matcher.loader;
                }
                if (handler != null) {
                    // The first matching route wins, and a null answer from its loader still stops
                    // the loop.
                    nativeResponse = handler.handleRequest(uri.getEncodedPath().replaceFirst(prefix, ""));
                    break;
                }
            }
        }
        // With no router, as in bootstrap-only mode, or no matching route, the primary loader
        // receives the whole encoded path with the prefix kept.
        if (nativeResponse == null) {
            WebAssetLoader loader = (WebAssetLoader) this.primary;
            loader.getClass();
            WebResourceResponse appResponse = null;
            if (AppUrls.isAppUri(uri)) {
                String path = uri.getEncodedPath();
                if (path == null) {
                    path = "";
                }
                appResponse = loader.handleRequest(path);
            }
            nativeResponse = appResponse;
        }
        if (!source.equals("service_worker")) {
            return nativeResponse;
        }
        // A null response is reported as 503, and any status of 400 or more is logged as not
        // found.
        int status = nativeResponse != null ? nativeResponse.getStatusCode() : 503;
        String event = status >= 400 ? "service_worker_asset_not_found" : "service_worker_asset_served";
        String requestPath = uri.getEncodedPath();
        if (requestPath == null) {
            requestPath = "";
        }
        Log.i("OrbitAsset", event + " source=apk path=" + StringUtils.toLogText(StringUtils.isBlank(requestPath) ^ true ? requestPath : "/") + " status=" + status);
        return nativeResponse;
    }

    /**
     * Uses the kind 3 layout, with the launcher in primary and the contract in secondary. A null
     * launcher throws IllegalStateException naming the contract and the input.
     */
    public void launch(Object input) {
        ActivityResultLauncher launcher = (ActivityResultLauncher) this.primary;
        ResultContract contract = (ResultContract) this.secondary;
        if (launcher == null) {
            throw new IllegalStateException(("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().").toString());
        }
        try {
            launcher.launch(input);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Kind 8. Copies the widget's dimension behaviors and current size into the shared buffer and
     * lets the measurer fill in the size and baseline. The results are written back to the widget.
     * The return value is the needsSolverPass flag as left by the measurer.
     */
    public boolean measureChild(WidgetMeasurer measurer, LayoutWidget widget, boolean useCurrentDimensions) {
        int[] behaviors = widget.dimensionBehaviors;
        int horizontal = behaviors[0];
        int vertical = behaviors[1];

        MeasureData buffer = (MeasureData) this.secondary;

        buffer.horizontalBehavior = horizontal;
        buffer.verticalBehavior = vertical;
        buffer.horizontalDimension = widget.getWidth();
        buffer.verticalDimension = widget.getHeight();
        buffer.needsSolverPass = false;
        buffer.useCurrentDimensions = useCurrentDimensions;

        // Behavior 3 marks a match-constraint dimension, and a ratio applies to it only when
        // dimensionRatio is positive.
        boolean horizontalMatchConstraint = buffer.horizontalBehavior == 3;
        boolean verticalMatchConstraint = buffer.verticalBehavior == 3;
        boolean horizontalUsesRatio = horizontalMatchConstraint && widget.dimensionRatio > 0.0f;
        boolean verticalUsesRatio = verticalMatchConstraint && widget.dimensionRatio > 0.0f;

        int[] matchDefaults = widget.matchConstraintDefaults;
        // Such a dimension with default 4 is measured as behavior 1 instead. Example: behaviors
        // {3,3}, ratio 1.5 and defaults {4,0} give buffer behaviors {1,3}.
        if (horizontalUsesRatio && matchDefaults[0] == 4) {
            buffer.horizontalBehavior = 1;
        }
        if (verticalUsesRatio && matchDefaults[1] == 4) {
            buffer.verticalBehavior = 1;
        }
        // The measurer writes into the same buffer object that was filled above, so the fields
        // below are its results.
        measurer.measure(widget, (MeasureData) this.secondary);
        widget.setWidth(((MeasureData) this.secondary).measuredWidth);
        widget.setHeight(((MeasureData) this.secondary).measuredHeight);
        widget.hasBaseline = ((MeasureData) this.secondary).measuredHasBaseline;
        // The final hasBaseline is whether the measured baseline distance is greater than zero.
        widget.hasBaseline = (widget.baselineDistance = ((MeasureData) this.secondary).measuredBaseline) > 0;
        ((MeasureData) this.secondary).useCurrentDimensions = false;
        return ((MeasureData) this.secondary).needsSolverPass;
    }

    /**
     * Kind 7 only. After this the TypedArray in secondary must not be read again.
     */
    public void recycle() {
        ((TypedArray) this.secondary).recycle();
    }

    /**
     * Returns each update in ops to the pool, then empties ops so that later calls with this list
     * cannot release the same objects again.
     */
    public void releaseUpdates(ArrayList ops) {
        for (int i = 0; i < ops.size(); i++) {
            AdapterUpdate op = (AdapterUpdate) ops.get(i);
            op.getClass();
            ((SimplePool) this.primary).release(op);
        }
        ops.clear();
    }

    /**
     * Sizes the widget with its minimums cleared to zero and then restores them, clamping
     * negatives to zero: -5 becomes 0 and 40 stays 40. Finally it lays out the container in
     * tertiary, which need not be the widget passed in.
     */
    public void layoutChild(LayoutContainer widget, int width, int height) {
        int minWidth = widget.minWidth;
        int minHeight = widget.minHeight;
        widget.minWidth = 0;
        widget.minHeight = 0;
        widget.setWidth(width);
        widget.setHeight(height);

        if (minWidth < 0) {
            widget.minWidth = 0;
        } else {
            widget.minWidth = minWidth;
        }

        if (minHeight < 0) {
            widget.minHeight = 0;
        } else {
            widget.minHeight = minHeight;
        }

        ((LayoutContainer) this.tertiary).layout();
    }

    /**
     * onLeftHiddenState runs only when the view was actually in the hidden list.
     */
    public void removeHiddenView(View view) {
        if (((ArrayList) this.tertiary).remove(view)) {
            ((ChildCallback) this.primary).onLeftHiddenState(view);
        }
    }

    @Override
    public String toString() {
        // Only kind 5 has its own form, showing the hidden bits and the size of the hidden list.
        switch (kind) {
            case 5:
                return secondary.toString() + ", hidden list:" + ((ArrayList) tertiary).size();
            default:
                return super.toString();
        }
    }
}
