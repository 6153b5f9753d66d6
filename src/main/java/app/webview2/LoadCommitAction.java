package app.webview2;

import im.miyu.app.MainActivity;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs when a document is ready. It resumes the tab only if the activity accepts the commit.
 */
public final class LoadCommitAction implements Function0 {
    public final MainActivity activity;
    public final NativeWebViewHolder tab;
    public final String url;
    public final String origin;
    public final boolean useGeneration;
    public final long generation;

    public LoadCommitAction(MainActivity activity, NativeWebViewHolder tab, String url, String origin, long generation, boolean useGeneration) {
        this.activity = activity;
        this.tab = tab;
        this.url = url;
        this.origin = origin;
        this.generation = generation;
        this.useGeneration = useGeneration;
    }

    @Override
    public Object invoke() {
        MainActivity activity = this.activity;
        NativeWebViewHolder tab = this.tab;
        // requireNonNull throws here, when the action runs, not when it is built.
        String url = Objects.requireNonNull(this.url);
        String origin = Objects.requireNonNull(this.origin);
        // When useGeneration is false, null is passed instead of the generation number.
        Long generationValue = useGeneration ? generation : null;

        boolean commitOnToolbar = activity.acceptDocumentReady(tab, url, origin, generationValue);
        if (commitOnToolbar) activity.resumeWebPage(tab);
        return Unit.INSTANCE;
    }
}
