/*
 * Holds the state of a pending WebView pause: the pause generation, the tab holder, the page and
 * document generations, the URL, and the timeout task tied to it. All fields are final. Equality
 * and hashing cover all six fields, so two records match only when every field does.
 */
package app.webview2;

import java.util.Objects;

public final class PendingWebViewPause {
    public final long generation;
    public final NativeWebViewHolder holder;
    public final long pageGeneration;
    public final long documentGeneration;
    public final String url;
    public final PauseTimeoutTask timeout;

    public PendingWebViewPause(long generation, NativeWebViewHolder holder, long pageGeneration, long documentGeneration, String url, PauseTimeoutTask timeout) {
        this.generation = generation;
        this.holder = holder;
        this.pageGeneration = pageGeneration;
        this.documentGeneration = documentGeneration;
        this.url = url;
        this.timeout = timeout;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingWebViewPause)) return false;
        PendingWebViewPause that = (PendingWebViewPause) other;
        // url may be null, but timeout is compared through its own equals, so it must be non-null.
        return this.generation == that.generation
               && Objects.equals(this.holder, that.holder)
               && this.pageGeneration == that.pageGeneration
               && this.documentGeneration == that.documentGeneration
               && Objects.equals(this.url, that.url)
               && this.timeout.equals(that.timeout);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier hash. holder and timeout are dereferenced directly and must
        // be non-null, while a null url contributes 0.
        int result = Long.hashCode(this.generation);
        result = result * 31 + this.holder.hashCode();
        result = result * 31 + Long.hashCode(this.pageGeneration);
        result = result * 31 + Long.hashCode(this.documentGeneration);
        result = result * 31 + (this.url == null ? 0 : this.url.hashCode());
        result = result * 31 + this.timeout.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PendingWebViewPause(generation=" +
               this.generation + ", holder=" +
               this.holder + ", pageGeneration=" +
               this.pageGeneration + ", documentGeneration=" +
               this.documentGeneration + ", url=" +
               this.url + ", timeout=" +
               this.timeout + ")";
    }
}
