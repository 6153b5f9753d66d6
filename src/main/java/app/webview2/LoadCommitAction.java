package app.webview2;

import im.miyu.app.MainActivity;

import java.util.Objects;

/**
 * Runs when a document is ready. It resumes the tab only if the activity accepts the commit.
 */
public final class LoadCommitAction implements T0.a_2 {
    public final MainActivity activity;
    public final WebController tab;
    public final String url;
    public final String origin;
    public final boolean useGeneration;
    public final long generation;

    public LoadCommitAction(MainActivity activity, WebController tab, String url, String origin, long generation, boolean useGeneration) {
        this.activity = activity;
        this.tab = tab;
        this.url = url;
        this.origin = origin;
        this.generation = generation;
        this.useGeneration = useGeneration;
    }

    @Override
    public Object a() {
        MainActivity activity = this.activity;
        WebController tab = this.tab;
        // requireNonNull throws here, when the action runs, not when it is built.
        String url = Objects.requireNonNull(this.url);
        String origin = Objects.requireNonNull(this.origin);
        // When useGeneration is false, null is passed instead of the generation number.
        Long generationValue = useGeneration ? generation : null;

        boolean commitOnToolbar = activity.acceptDocumentReady(tab, url, origin, generationValue);
        if (commitOnToolbar) activity.resumeWebPage(tab);
        return L0.f.c;
    }
}
