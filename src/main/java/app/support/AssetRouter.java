package app.support;

import app.core.ApiEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The path routes of the app's asset handler, tried in order; the first whose scheme, host and
 * path prefix match a request serves it.
 */
public final class AssetRouter {
    public List<ApiEndpoint> matchers = new ArrayList<>();
}
