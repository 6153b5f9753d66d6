/*
 * Runs one of two deferred actions picked by type: type 0 logs a visual-state timeout warning,
 * runs its SwitchableAction target and returns Unit; any other type returns the intent built from
 * its FileChooserParams target.
 */
package app.webview2;

import android.util.Log;
import android.webkit.WebChromeClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredAction implements Function0 {
  public final int type;
  public final Object target;

  public DeferredAction(int type, Object target) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final Object invoke() {
    switch (this.type) {
      case 0: {
        Log.w("NativeWebView", "Page finished but visual state callback timed out");
        ((SwitchableAction)this.target).invoke();
        return Unit.INSTANCE;
      }
      default: {
        return ((WebChromeClient.FileChooserParams)this.target).createIntent();
      }
    }
  }
}
