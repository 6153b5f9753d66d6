/*
 * Wraps an asset stream to count bytes read and log its life under the AppAsset tag, with elapsed
 * time. The constructor logs the start; afterwards one end line is logged, either at end of
 * stream, on close or on an IOException. The finished flag makes the first of these win.
 */
package app.webview2;

import android.os.SystemClock;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetReadStream extends FilterInputStream {
    /**
     * Sum of bytes returned by both read methods.
     */
    public long bytesRead;
    /**
     * Set by the first end log, so no later logComplete or logFailure call logs anything.
     */
    public boolean finished;
    public final String path;
    public final long startMillis;

    /**
     * startMillis must come from SystemClock.elapsedRealtime, since elapsed time is measured against it.
     */
    public AssetReadStream(long startMillis, InputStream inputStream, String path) {
        super(inputStream);
        this.path = path;
        this.startMillis = startMillis;
        Log.i("AppAsset", "asset_read_started path=".concat(path));
    }

    // Logs the end of the read once; later calls are ignored.
    public final void logComplete(String event) {
        // After a full read, close reaches here with finished already set, so only
        // "asset_read_complete" appears.
        if (this.finished) {
            return;
        }
        this.finished = true;
        long bytes = this.bytesRead;
        // For example, a start of 1000 and a clock of 1250 give elapsedMs=250.
        long elapsedMs = SystemClock.elapsedRealtime() - this.startMillis;
        StringBuilder sb = new StringBuilder();
        sb.append(event);
        sb.append(" path=");
        sb.append(this.path);
        sb.append(" bytes=");
        sb.append(bytes);
        sb.append(" elapsedMs=");
        sb.append(elapsedMs);
        Log.i("AppAsset", sb.toString());
    }

    /**
     * Logs at error level with the exception's simple class name and message, unless an end line
     * was already written.
     */
    public final void logFailure(IOException error) {
        String message;
        if (this.finished) {
            return;
        }
        this.finished = true;
        long bytes = this.bytesRead;
        long elapsedMs = SystemClock.elapsedRealtime() - this.startMillis;
        String simpleName = error.getClass().getSimpleName();
        String rawMessage = error.getMessage();
        // A null message becomes empty, so the line ends with, for example, "error=IOException:".
        if (rawMessage == null) {
            message = "";
        } else {
            message = rawMessage;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("asset_read_failed path=");
        sb.append(this.path);
        sb.append(" bytes=");
        sb.append(bytes);
        sb.append(" elapsedMs=");
        sb.append(elapsedMs);
        sb.append(" error=");
        sb.append(simpleName);
        sb.append(":");
        sb.append(message);
        Log.e("AppAsset", sb.toString());
    }

    @Override
    public final void close() throws IOException {
        try {
            super.close();
            logComplete("asset_read_closed");
        } catch (IOException e) {
            logFailure(e);
            throw e;
        }
    }

    @Override
    public final int read() throws IOException {
        try {
            int read = super.read();
            // A negative result means end of stream; it is not counted and it logs completion.
            if (read >= 0) {
                this.bytesRead++;
            } else {
                logComplete("asset_read_complete");
            }
            return read;
        } catch (IOException e) {
            logFailure(e);
            throw e;
        }
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int read = super.read(buffer, offset, length);
            // A result of 0, as with a zero length, neither counts bytes nor ends the read; only a
            // negative result logs completion.
            if (read > 0) {
                this.bytesRead += read;
            } else if (read < 0) {
                logComplete("asset_read_complete");
            }
            return read;
        } catch (IOException e) {
            logFailure(e);
            throw e;
        }
    }
}
