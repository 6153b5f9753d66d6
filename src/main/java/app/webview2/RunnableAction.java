/*
 * Adapts a Function0 to Runnable so it can be posted to a Handler or executor; both modes simply
 * invoke the task and discard its result.
 */
package app.webview2;

import kotlin.jvm.functions.Function0;

public final class RunnableAction implements Runnable {
    public final int mode;
    public final Function0 task;

    public RunnableAction(Function0 task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.task.invoke();
                return;
            default:
                this.task.invoke();
                return;
        }
    }
}
