package app.webview2;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import im.miyu.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

import app.bridge.BridgeSender;
import app.common.FileChooserCallbackHolder;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.builders.ListBuilder;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

/**
 * Kind selects the result type: 0 is a picked image Uri, 1 a camera Bitmap, 2 a camera permission
 * grant, 3 a file chooser result, and any other value a save-document result.
 */
public final class ActivityResultHandler implements OnApplyWindowInsetsListener {

	public final int kind;

	public final MainActivity activity;

	public ActivityResultHandler(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	public void onResult(Object obj) {
		try {
			switch (this.kind) {
				case 0 -> {
					Uri uri = (Uri) obj;
					MainActivity mainActivity = this.activity;
					PendingImageRequest pendingImageRequest = mainActivity.kernelLoader;
					if (pendingImageRequest != null) {
						// The pending request is cleared before responding, so a repeated result
						// cannot answer it twice.
						mainActivity.kernelLoader = null;
						String str = pendingImageRequest.requestType;
						String str2 = pendingImageRequest.requestId;
						BridgeSender bridgeSender = pendingImageRequest.responder;
						// A null Uri means the picker was cancelled. It is reported as a result
						// with cancelled=true, not as an error.
						if (uri == null) {
							JSONObject jSONObjectPut = new JSONObject().put("cancelled", true);
							Intrinsics.checkNotNullExpressionValue(jSONObjectPut, "put(...)");
							bridgeSender.resolve(str2, str, jSONObjectPut);
						} else {
							try {
								InputStream inputStreamOpenInputStream = mainActivity.getContentResolver().openInputStream(uri);
								byte[] byteArray = null;
								if (inputStreamOpenInputStream != null) {
									try {
										// The buffer starts at 8192 bytes or more. Because
										// available() is only a hint, the loop reads until -1.
										ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, inputStreamOpenInputStream.available()));
										byte[] buffer = new byte[8192];
										for (int read = inputStreamOpenInputStream.read(buffer); read >= 0; read = inputStreamOpenInputStream.read(buffer)) {
											byteArrayOutputStream.write(buffer, 0, read);
										}
										byteArray = byteArrayOutputStream.toByteArray();
										Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
									} catch (Throwable th) {
										try {
											throw th;
										} finally {
											CloseableKt.closeFinally(inputStreamOpenInputStream, th);
										}
									}
									inputStreamOpenInputStream.close();
								}
								// A null stream and a zero-byte read both report READ_FAILED
								// rather than sending an empty data URL.
								if (byteArray == null || byteArray.length == 0) {
									bridgeSender.reject(str2, str, "READ_FAILED", "Selected image is empty");
								} else {
									String type = mainActivity.getContentResolver().getType(uri);
									if (type == null) {
										// An unknown content type falls back to image/jpeg.
										type = "image/jpeg";
									}
									// Flag 2 is Base64.NO_WRAP, so the data URL contains no line
									// breaks.
									JSONObject jSONObjectPut2 = new JSONObject().put("dataUrl", "data:" + type + ";base64," + Base64.encodeToString(byteArray, 2));
									// Format is the part after the slash; for example, "image/png"
									// gives "png". Without a slash it stays "jpeg".
									int slashIndex = type.indexOf('/', 0);
									String strSubstring = "jpeg";
									if (slashIndex != -1) {
										strSubstring = type.substring(slashIndex + 1, type.length());
										Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
									}
									JSONObject jSONObjectPut3 = jSONObjectPut2.put("format", strSubstring);
									Intrinsics.checkNotNullExpressionValue(jSONObjectPut3, "put(...)");
									bridgeSender.resolve(str2, str, jSONObjectPut3);
								}
							} catch (Exception e) {
								String message = e.getMessage();
								if (message == null) {
									message = "Failed to read image";
								}
								bridgeSender.reject(str2, str, "READ_FAILED", message);
							}
						}
					}
				} case 1 -> {
					Bitmap bitmap = (Bitmap) obj;
					MainActivity mainActivity2 = this.activity;
					PendingImageRequest pendingImageRequest2 = mainActivity2.kernelLoader;
					if (pendingImageRequest2 != null) {
						mainActivity2.kernelLoader = null;
						String str3 = pendingImageRequest2.requestType;
						String str4 = pendingImageRequest2.requestId;
						BridgeSender bridgeSender2 = pendingImageRequest2.responder;
						if (bitmap == null) {
							JSONObject jSONObjectPut4 = new JSONObject().put("cancelled", true);
							Intrinsics.checkNotNullExpressionValue(jSONObjectPut4, "put(...)");
							bridgeSender2.resolve(str4, str3, jSONObjectPut4);
						} else {
							ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
							try {
								// Camera bitmaps are always re-encoded as JPEG at the request's
								// quality, so format is always "jpeg".
								bitmap.compress(Bitmap.CompressFormat.JPEG, pendingImageRequest2.quality, byteArrayOutputStream2);
								byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
								byteArrayOutputStream2.close();
								JSONObject jSONObjectPut5 = new JSONObject().put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(byteArray2, 2)).put("format", "jpeg");
								Intrinsics.checkNotNullExpressionValue(jSONObjectPut5, "put(...)");
								bridgeSender2.resolve(str4, str3, jSONObjectPut5);
							} catch (Throwable th2) {
								try {
									throw th2;
								} finally {
									CloseableKt.closeFinally(byteArrayOutputStream2, th2);
								}
							}
						}
					}
				} case 2 -> {
					Boolean bool = (Boolean) obj;
					MainActivity mainActivity3 = this.activity;
					PendingImageRequest pendingImageRequest3 = mainActivity3.kernelLoader;
					// Only a pending camera request reacts to this result. On grant the request
					// stays pending, since the camera result will answer it.
					if (pendingImageRequest3 != null && Intrinsics.areEqual(pendingImageRequest3.source, "camera")) {
						if (bool) {
							mainActivity3.launchCameraOrRequestPermission();
						} else {
							mainActivity3.kernelLoader = null;
							// When no rationale would be shown, the message points to system
							// settings, because asking again may show no dialog.
							String str5 = mainActivity3.shouldShowRequestPermissionRationale("android.permission.CAMERA") ? "Camera permission denied" : "Camera permission denied. Enable it in system settings.";
							String str6 = pendingImageRequest3.requestId;
							String str7 = pendingImageRequest3.requestType;
							pendingImageRequest3.responder.reject(str6, str7, "PERMISSION_DENIED", str5);
						}
					}
				} case 3 -> {
					ActivityResult activityResult = (ActivityResult) obj;
					Intrinsics.checkNotNullParameter(activityResult, "result");
					MainActivity mainActivity4 = this.activity;
					FileChooserCallbackHolder fileChooserCallback = mainActivity4.pendingFileChooser;
					if (fileChooserCallback != null) {
						Uri[] uriArr = null;
						// -1 is Activity.RESULT_OK. Any other code delivers null to the callback.
						if (activityResult.getResultCode() == -1) {
							Intent intent = activityResult.getData();
							if (intent != null) {
								// A single data Uri takes precedence over ClipData. ClipData items
								// without a Uri are skipped.
								Uri data = intent.getData();
								if (data != null) {
									uriArr = new Uri[]{data};
								} else {
									ClipData clipData = intent.getClipData();
									if (clipData != null) {
										ListBuilder<Uri> uriList = new ListBuilder<>(10);
										for (int index = 0; index < clipData.getItemCount(); index++) {
											ClipData.Item itemAt = clipData.getItemAt(index);
											if (itemAt != null && itemAt.getUri() != null) {
												uriList.add(itemAt.getUri());
											}
										}
										// build() checks that the list is still mutable, marks it read-only
										// and gives back the shared empty list when nothing was added.
										List<Uri> result = uriList.build();
										// An empty selection delivers null, not an empty array.
										uriArr = result.isEmpty() ? null : (Uri[]) result.toArray(new Uri[0]);
									}
								}
							}
						}
						((ValueCallback) fileChooserCallback.value).onReceiveValue(uriArr);
						// Cleared only after delivery, and only when a callback was pending.
						mainActivity4.pendingFileChooser = null;
					}
				} default -> {
					ActivityResult activityResult2 = (ActivityResult) obj;
					Intrinsics.checkNotNullParameter(activityResult2, "result");
					PendingSaveTextRequest pendingSaveTextRequest = this.activity.errorStatusSink;
					if (pendingSaveTextRequest != null) {
						this.activity.errorStatusSink = null;
						int i3 = activityResult2.getResultCode();
						String str8 = pendingSaveTextRequest.requestType;
						String str9 = pendingSaveTextRequest.requestId;
						BridgeSender bridgeSender3 = pendingSaveTextRequest.responder;
						// Any code other than RESULT_OK is reported as CANCELLED.
						if (i3 != -1) {
							bridgeSender3.reject(str9, str8, "CANCELLED", "User cancelled file save");
						} else {
							Intent intent2 = activityResult2.getData();
							Uri data2 = intent2 != null ? intent2.getData() : null;
							if (data2 == null) {
								bridgeSender3.reject(str9, str8, "INVALID_RESULT", "Missing document uri");
							} else {
								try {
									OutputStream outputStreamOpenOutputStream = this.activity.getContentResolver().openOutputStream(data2);
									if (outputStreamOpenOutputStream == null) {
										throw new IllegalStateException("Unable to open document output stream");
									}
									try {
										// UTF-8 byte order mark
										outputStreamOpenOutputStream.write(new byte[]{-17, -69, -65});
										byte[] bytes = pendingSaveTextRequest.content.getBytes(Charsets.UTF_8);
										Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
										outputStreamOpenOutputStream.write(bytes);
										outputStreamOpenOutputStream.flush();
										// The stream is closed before reporting ok, so success is
										// sent only after the write has finished.
										outputStreamOpenOutputStream.close();
										JSONObject jSONObjectPut6 = new JSONObject().put("ok", true);
										Intrinsics.checkNotNullExpressionValue(jSONObjectPut6, "put(...)");
										bridgeSender3.resolve(str9, str8, jSONObjectPut6);
									} catch (Throwable th3) {
										try {
											throw th3;
										} finally {
											CloseableKt.closeFinally(outputStreamOpenOutputStream, th3);
										}
									}
								} catch (Exception e2) {
									// A failure to open or write reports WRITE_FAILED, using the
									// exception message or a fixed fallback.
									String message2 = e2.getMessage();
									if (message2 == null) {
										message2 = "Failed to save file";
									}
									bridgeSender3.reject(str9, str8, "WRITE_FAILED", message2);
								}
							}
						}
					}
				}
			}
		} catch (Throwable thrown) {
			// Checked exceptions from the branches propagate unchanged instead of being wrapped.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		Intrinsics.checkNotNullParameter(view, "view");
		this.activity.applyWindowInsets(insets, view);
		return WindowInsetsCompat.CONSUMED;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
