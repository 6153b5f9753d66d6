/*
 * Background task that fetches a manifest from a list of sources for one request key, then answers
 * the bridge request it came from by resolving with the result or rejecting with a NETWORK_ERROR
 * code.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import java.util.List;

public final class ManifestFetchTask implements Runnable {
    public final MainActivity activity;
    public final app.bridge.BridgeSender callback;
    public final String requestKey;
    public final Object sources;
    public final BridgeRequest requestInfo;

    public ManifestFetchTask(MainActivity activity, List sources, String requestKey, app.bridge.BridgeSender callback, BridgeRequest requestInfo) {
        this.activity = activity;
        this.sources = sources;
        this.requestKey = requestKey;
        this.callback = callback;
        this.requestInfo = requestInfo;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        Object sources = this.sources;
        String key = this.requestKey;
        app.bridge.BridgeSender responder = this.callback;
        BridgeRequest requestInfo = this.requestInfo;
        String type = requestInfo.type;
        String id = requestInfo.id;
        try {
            // fetchManifest is static, so this getClass() call only makes a null activity throw;
            // that exception is caught below and reported as a rejection.
            mainActivity.getClass();
            responder.resolve(id, type, MainActivity.fetchManifest((List) sources, key));
        } catch (Exception e) {
            String message = e.getMessage();
            // An exception with no message is rejected with the fixed fallback text instead.
            responder.reject(id, type, "NETWORK_ERROR", message == null ? "Failed to fetch manifest" : message);
        }
    }
}
