package app.support;

import app.core.AssetRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * The path routes of the app's asset handler, tried in order; the first whose scheme, host and
 * path prefix match a request serves it.
 */
public final class AssetRouter {
    public List<AssetRoute> matchers = new ArrayList<>();
}
