package app.webview2;

import im.miyu.app.MainActivity;
import kotlin.jvm.functions.Function0;

/**
 * Checks that the activity is alive and the given page token and holder are still the current ones.
 */
public final class ActivityValidityCheck implements Function0 {
  public final MainActivity activity;
  public final long pageToken;
  public final NativeWebViewHolder holder;

  public ActivityValidityCheck(MainActivity activity, long pageToken, NativeWebViewHolder holder) {
    this.activity = activity;
    this.pageToken = pageToken;
    this.holder = holder;
  }

  @Override
  public final Object invoke() {
    // Returns false once the activity is finishing or destroyed, or once a different page token or
    // holder is current. The holder is compared by identity.
    return (this.activity.isFinishing() || this.activity.isDestroyed() || this.activity.activePageToken != this.pageToken || this.activity.webViewHolder != this.holder) ? Boolean.FALSE : Boolean.TRUE;
  }
}
