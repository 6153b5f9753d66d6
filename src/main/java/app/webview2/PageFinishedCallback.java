/*
 * Handles the string result of a page-finished health probe: it parses the JSON, falls back when
 * the data is missing or not ok, and otherwise classifies the parsed snapshot. Unhealthy pages
 * either fall back or, for a non-recoverable startup error, record a recovery attempt without
 * falling back; healthy pages that pass validityCheck wait for a foreground visual state.
 */
package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class PageFinishedCallback implements Function1 {
  public final MainActivity activity;
  public final SwitchableAction fallbackAction;
  public final SwitchableAction validityCheck;
  public final NativeWebViewHolder holder;
  public final long navigationId;

  public PageFinishedCallback(MainActivity activity, SwitchableAction fallbackAction, SwitchableAction validityCheck, NativeWebViewHolder holder, long navigationId) {
    this.activity = activity;
    this.fallbackAction = fallbackAction;
    this.validityCheck = validityCheck;
    this.holder = holder;
    this.navigationId = navigationId;
  }

  @Override
  public final Object invoke(Object result) {
    String json = (String)result;
    MainActivity mainActivity = this.activity;
    JSONObject jsonObject = MainActivity.parseJsonObject(json);
    // A parse failure and an ok flag that is absent or false are treated alike; optBoolean
    // defaults to false.
    if (jsonObject == null || !jsonObject.optBoolean("ok", false)) {
      Log.w("NativeWebView", "Page finished but the health probe did not return valid data");
      this.fallbackAction.invoke();
    } else {
      ForegroundHealthSnapshot foregroundHealthSnapshot = mainActivity.parseHealthReport(jsonObject);
      if (!foregroundHealthSnapshot.healthy) {
        Log.i("NativeWebView", "Page finished before Web startup became healthy, reason=" + foregroundHealthSnapshot.blockReason() + " " + foregroundHealthSnapshot.describe());
        boolean error = foregroundHealthSnapshot.startupState.equals("error");
        // Only a startup error that isRecoverableChunkError rejects stops here; other unhealthy
        // states, including a recoverable chunk error, take the fallback.
        if (error && !MainActivity.isRecoverableChunkError(foregroundHealthSnapshot)) {
          mainActivity.recordRecoveryAttempt();
          mainActivity.refreshWebViewVisibility();
        } else {
          this.fallbackAction.invoke();
        }
      } else {
        SwitchableAction validityCheck = this.validityCheck;
        // validityCheck is run now and also handed on to the visual-state request; when it returns
        // false, nothing further happens for this navigation.
        if ((Boolean)validityCheck.invoke()) {
          NativeWebViewHolder nativeWebViewHolder = this.holder;
          long navigationId = this.navigationId;
		  NativeWebViewCheckTask checkTask =
			  new NativeWebViewCheckTask(mainActivity, nativeWebViewHolder, navigationId, foregroundHealthSnapshot, validityCheck, 4);
          // The DeferredAction logs the visual-state timeout warning before running
          // fallbackAction.
          DeferredAction deferredAction =
			  new DeferredAction(0, this.fallbackAction);
          String timeoutReason = "page_finished_visual_state_timeout";
          mainActivity.requestForegroundVisualState(nativeWebViewHolder, validityCheck, timeoutReason, mainActivity.visualStateWaitMs, checkTask, deferredAction);
		  } 
      }
    } 
    return Unit.INSTANCE;
  }
}
