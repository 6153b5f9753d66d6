package app.webview;

import androidx.core.content.res.ResourcesCompat;

/**
 * A font retrieval callback (onFontRetrieved / onFontRetrievalFailed, posted by WebViewTask kind 0
 * and SideSheetTask kind 0), and the CAM16 constants ViewingConditions derives its defaults from.
 */
public abstract class FontCallback extends ResourcesCompat.FontCallback {
    /**
     * The D65 white point in XYZ, scaled so that Y is 100.
     */
    public static final float[] whitePoint = {95.047f, 100.0f, 108.883f};

    /**
     * Rows turn XYZ into CAM16 cone responses (R, G, B).
     */
    public static final float[][] matrix = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};

    /**
     * The relative luminance Y (0..100) of a mid-grey surround, i.e. L* = 50.
     */
    public static float adaptingLuminance() {
        return (float) Math.pow((50.0 + 16.0) / 116.0, 3.0) * 100.0f;
    }
}
