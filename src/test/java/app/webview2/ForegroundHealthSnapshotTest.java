/*
 * Checks that two ForegroundHealthSnapshot values built from identical fields, including a null
 * last runtime failure reason, are equal and share a hash code.
 */
package app.webview2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ForegroundHealthSnapshotTest {

    /**
     * Every field is fixed except the last, so each test varies only the runtime failure reason.
     */
    private static ForegroundHealthSnapshot snapshot(String lastRuntimeFailureReason) {
        return new ForegroundHealthSnapshot("https://main.example/app/", "doc-1", "https://main.example/app/", 1L, true,
                "complete", "ready", false, false, 0L, "", "apk", "1.0.0", "1.0.0", "", "", "", 1, true, 1, 390.0, 844.0,
                "block", "visible", 1.0, true, 390.0, 844.0, false, false, "resumed", "", "", "", "", "ok", "", lastRuntimeFailureReason);
    }

    @Test
    public void snapshotWithoutRuntimeFailureHashesLikeItsEqual() {
        assertEquals(snapshot(null), snapshot(null));
        assertEquals(snapshot(null).hashCode(), snapshot(null).hashCode());
    }
}
