/*
 * Turns results delivered to the activity into replies for pending web bridge requests, and also
 * applies window insets for the activity. Each instance is bound to one kind chosen at
 * construction, and onResult casts its value to the type that kind expects: a content Uri, a
 * Bitmap, a permission Boolean, or an ActivityResult for the file chooser or for a text save. The
 * pending request is read from the shared MainActivity fields and cleared there, so a result that
 * arrives with nothing pending is dropped. Replies go through the request's BridgeSender, either
 * as resolve with a JSON object or as reject with an error code and message.
 */
package app.webview2;

import android.app.Activity;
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

public final class ActivityResultHandler implements OnApplyWindowInsetsListener {

	/**
	 * Selects the branch in onResult: 0 is an image Uri, 1 a Bitmap, 2 the camera permission, 3
	 * the file chooser, and any other value the text save.
	 */
	public final int kind;

	public final MainActivity activity;

	public ActivityResultHandler(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	/**
	 * The value must match the kind, or the cast at the top of the branch throws
	 * ClassCastException; throwables from any branch are passed on unchanged through sneakyThrow.
	 */
	public void onResult(Object value) {
		try {
			switch (this.kind) {
				case 0 -> {
					Uri uri = (Uri) value;
					MainActivity activity = this.activity;
					PendingImageRequest request = activity.pendingImageRequest;
					if (request != null) {
						// The request is cleared before any reply, so it is answered at most once
						// even if another result follows.
						activity.pendingImageRequest = null;
						String requestType = request.requestType;
						String requestId = request.requestId;
						BridgeSender responder = request.responder;
						// A null Uri means nothing was picked, and it resolves with cancelled true
						// instead of rejecting.
						if (uri == null) {
							JSONObject response = new JSONObject().put("cancelled", true);
							Intrinsics.checkNotNullExpressionValue(response, "put(...)");
							responder.resolve(requestId, requestType, response);
						} else {
							try {
								InputStream input = activity.getContentResolver().openInputStream(uri);
								byte[] byteArray = null;
								if (input != null) {
									try {
										// available() is only an estimate, so it only sizes the
										// initial buffer, at least 8192 bytes; the loop keeps
										// reading until read returns -1.
										ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(8192, input.available()));
										byte[] buffer = new byte[8192];
										for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
											output.write(buffer, 0, read);
										}
										byteArray = output.toByteArray();
										Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
									} catch (Throwable thrown) {
										try {
											throw thrown;
										} finally {
											CloseableKt.closeFinally(input, thrown);
										}
									}
									// Reached only when reading succeeded; the failure path closes
									// through closeFinally instead.
									input.close();
								}
								// A null stream from the resolver leaves byteArray null and is
								// reported the same way as an empty file.
								if (byteArray == null || byteArray.length == 0) {
									responder.reject(requestId, requestType, "READ_FAILED", "Selected image is empty");
								} else {
									String type = activity.getContentResolver().getType(uri);
									// Without a MIME type from the resolver, image/jpeg is assumed
									// for both the data URL and the format field.
									if (type == null) {
										type = "image/jpeg";
									}
									// Base64.NO_WRAP keeps the data URL free of line
									// breaks.
									JSONObject withDataUrl = new JSONObject().put("dataUrl", "data:" + type + ";base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP));
									// format is everything after the first slash, e.g. image/png
									// gives png and image/svg+xml gives svg+xml; a type with no
									// slash keeps jpeg.
									int slashIndex = type.indexOf('/', 0);
									String format = "jpeg";
									if (slashIndex != -1) {
										format = type.substring(slashIndex + 1, type.length());
										Intrinsics.checkNotNullExpressionValue(format, "substring(...)");
									}
									JSONObject response = withDataUrl.put("format", format);
									Intrinsics.checkNotNullExpressionValue(response, "put(...)");
									responder.resolve(requestId, requestType, response);
								}
							} catch (Exception e) {
								// Any exception in this block, from the resolver or from
								// JSONObject.put, becomes READ_FAILED with its message or a fixed
								// fallback text.
								String message = e.getMessage();
								if (message == null) {
									message = "Failed to read image";
								}
								responder.reject(requestId, requestType, "READ_FAILED", message);
							}
						}
					}
				} case 1 -> {
					Bitmap bitmap = (Bitmap) value;
					MainActivity activity = this.activity;
					PendingImageRequest request = activity.pendingImageRequest;
					if (request != null) {
						activity.pendingImageRequest = null;
						String requestType = request.requestType;
						String requestId = request.requestId;
						BridgeSender responder = request.responder;
						if (bitmap == null) {
							JSONObject response = new JSONObject().put("cancelled", true);
							Intrinsics.checkNotNullExpressionValue(response, "put(...)");
							responder.resolve(requestId, requestType, response);
						} else {
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							try {
								// request.quality goes straight to Bitmap.compress, which takes 0
								// to 100; the reply is labelled jpeg because the bitmap is always
								// encoded as JPEG here.
								bitmap.compress(Bitmap.CompressFormat.JPEG, request.quality, output);
								byte[] byteArray = output.toByteArray();
								output.close();
								JSONObject response = new JSONObject().put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP)).put("format", "jpeg");
								Intrinsics.checkNotNullExpressionValue(response, "put(...)");
								responder.resolve(requestId, requestType, response);
							} catch (Throwable thrown) {
								try {
									throw thrown;
								} finally {
									CloseableKt.closeFinally(output, thrown);
								}
							}
						}
					}
				} case 2 -> {
					Boolean granted = (Boolean) value;
					MainActivity activity = this.activity;
					PendingImageRequest request = activity.pendingImageRequest;
					// Only a pending request whose source is camera reacts; for any other source
					// the result is ignored and the request stays pending.
					if (request != null && Intrinsics.areEqual(request.source, "camera")) {
						if (granted) {
							// The request is not cleared on a grant, so it is still pending for
							// the camera path started here.
							activity.launchCameraOrRequestPermission();
						} else {
							activity.pendingImageRequest = null;
							// After a denial, shouldShowRequestPermissionRationale returns false
							// when the user has blocked further prompts, so that case gets the
							// message pointing to system settings.
							String message = activity.shouldShowRequestPermissionRationale("android.permission.CAMERA") ? "Camera permission denied" : "Camera permission denied. Enable it in system settings.";
							String requestId = request.requestId;
							String requestType = request.requestType;
							request.responder.reject(requestId, requestType, "PERMISSION_DENIED", message);
						}
					}
				} case 3 -> {
					ActivityResult activityResult = (ActivityResult) value;
					Intrinsics.checkNotNullParameter(activityResult, "result");
					MainActivity activity = this.activity;
					FileChooserCallbackHolder fileChooserCallback = activity.pendingFileChooser;
					if (fileChooserCallback != null) {
						Uri[] uris = null;
						// Any code other than Activity.RESULT_OK delivers null to the callback.
						if (activityResult.getResultCode() == Activity.RESULT_OK) {
							Intent intent = activityResult.getData();
							if (intent != null) {
								Uri data = intent.getData();
								if (data != null) {
									// A single selection arrives in getData and takes precedence
									// over ClipData.
									uris = new Uri[]{data};
								} else {
									ClipData clipData = intent.getClipData();
									if (clipData != null) {
										// Items without a Uri are skipped; if none remain, the
										// callback gets null rather than an empty array.
										ListBuilder<Uri> uriList = new ListBuilder<>(10);
										for (int index = 0; index < clipData.getItemCount(); index++) {
											ClipData.Item item = clipData.getItemAt(index);
											if (item != null && item.getUri() != null) {
												uriList.add(item.getUri());
											}
										}
										// build() checks that the list is still mutable, marks it read-only
										// and gives back the shared empty list when nothing was added.
										List<Uri> result = uriList.build();
										uris = result.isEmpty() ? null : (Uri[]) result.toArray(new Uri[0]);
									}
								}
							}
						}
						((ValueCallback) fileChooserCallback.value).onReceiveValue(uris);
						activity.pendingFileChooser = null;
					}
				} default -> {
					ActivityResult activityResult = (ActivityResult) value;
					Intrinsics.checkNotNullParameter(activityResult, "result");
					PendingSaveTextRequest pendingSaveTextRequest = this.activity.pendingSaveTextRequest;
					if (pendingSaveTextRequest != null) {
						// Cleared before writing, so a failed write still leaves no save request
						// behind.
						this.activity.pendingSaveTextRequest = null;
						int resultCode = activityResult.getResultCode();
						String requestType = pendingSaveTextRequest.requestType;
						String requestId = pendingSaveTextRequest.requestId;
						BridgeSender responder = pendingSaveTextRequest.responder;
						// Every result code other than RESULT_OK, not just RESULT_CANCELED,
						// rejects as CANCELLED.
						if (resultCode != Activity.RESULT_OK) {
							responder.reject(requestId, requestType, "CANCELLED", "User cancelled file save");
						} else {
							Intent intent = activityResult.getData();
							Uri uri = intent != null ? intent.getData() : null;
							if (uri == null) {
								responder.reject(requestId, requestType, "INVALID_RESULT", "Missing document uri");
							} else {
								try {
									OutputStream output = this.activity.getContentResolver().openOutputStream(uri);
									// A null stream is turned into an exception so that it ends in
									// the WRITE_FAILED reply below.
									if (output == null) {
										throw new IllegalStateException("Unable to open document output stream");
									}
									try {
										// UTF-8 byte order mark
										output.write(new byte[]{-17, -69, -65});
										// The text follows the marker bytes as UTF-8, and resolve
										// runs only after flush and close have succeeded.
										byte[] bytes = pendingSaveTextRequest.content.getBytes(Charsets.UTF_8);
										Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
										output.write(bytes);
										output.flush();
										output.close();
										JSONObject response = new JSONObject().put("ok", true);
										Intrinsics.checkNotNullExpressionValue(response, "put(...)");
										responder.resolve(requestId, requestType, response);
									} catch (Throwable thrown) {
										try {
											throw thrown;
										} finally {
											CloseableKt.closeFinally(output, thrown);
										}
									}
								} catch (Exception e) {
									String message = e.getMessage();
									if (message == null) {
										message = "Failed to save file";
									}
									responder.reject(requestId, requestType, "WRITE_FAILED", message);
								}
							}
						}
					}
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		Intrinsics.checkNotNullParameter(view, "view");
		// The activity applies the insets itself; returning CONSUMED means views further down
		// receive consumed insets.
		this.activity.applyWindowInsets(insets, view);
		return WindowInsetsCompat.CONSUMED;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
