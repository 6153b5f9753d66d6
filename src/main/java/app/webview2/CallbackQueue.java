/*
 * Holds a static callback list and a single startup executor whose threads come from
 * StartupThreadFactory. The first flushCallbacks call sets flushed and drains the list under lock,
 * and while flushed stays set, later calls return at once.
 */
package app.webview2;

import android.os.Handler;
import android.os.Looper;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CallbackQueue {
    public static boolean pending;
    public static boolean flushed;
    public static final Object lock = new Object();
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new StartupThreadFactory());
    public static final ArrayList callbacks = new ArrayList();

    // Runs the queued callbacks once, each on the main thread.
    public static void flushCallbacks() {
        Iterable snapshot;
        // lock guards both flushed and callbacks; copying and then clearing inside it lets the
        // callbacks run outside the lock.
        synchronized (lock) {
            if (flushed) {
                return;
            }
            flushed = true;
            snapshot = CollectionsKt.toList(callbacks);
            callbacks.clear();
        }
        Iterator it = snapshot.iterator();
        while (it.hasNext()) {
            SafeCallbackWrapper safeCallbackWrapper = new SafeCallbackWrapper((Function0) it.next(), 1);
            // On the main looper the wrapped callback runs inline; from any other thread it is
            // posted to the main-looper handler.
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                safeCallbackWrapper.invoke();
            } else {
                handler.post(new RunnableAction(safeCallbackWrapper, 0));
            }
        }
    }
}
