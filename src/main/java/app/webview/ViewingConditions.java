/*
 * Holds the constants of a colour viewing model and builds one shared default set once, when the
 * class loads, from the white point, the 3x3 matrix and the adapting luminance read from
 * FontCallback. The static block turns the white point into three channel responses. It derives an
 * adaptation degree, per-channel gain factors and a luminance adaptation value from them. It then
 * hands these, with a background ratio and the exponent and brightness scale derived from it, to
 * the constructor.
 */
package app.webview;

public final class ViewingConditions {

    public static final ViewingConditions DEFAULT;
    public final float backgroundRatio;
    public final float achromaticResponse;
    public final float nonlinearBrightness;
    public final float nonlinearChroma;
    public final float surroundFactor;
    public final float chromaticInduction;
    public final float[] rgbFactors;
    public final float luminanceAdaptation;
    public final float fourthRootAdaptation;
    public final float baseExponent;

    // Default conditions derived from the white point and the adapting luminance.
    static {
        float[] whitePoint = FontCallback.whitePoint;
        float luminance = (float) (FontCallback.adaptingLuminance() * 63.66197723675813 / 100.0);
        float[][] matrix = FontCallback.matrix;
        float whiteX = whitePoint[0];
        float[] row0 = matrix[0];
        // red, green and blue are the matrix rows, each dotted with the white point (X, Y, Z).
        float red = row0[0] * whiteX;
        float whiteY = whitePoint[1];
        red = row0[1] * whiteY + red;
        float whiteZ = whitePoint[2];
        red = row0[2] * whiteZ + red;
        float[] row1 = matrix[1];
        float green = row1[0] * whiteX;
        green = row1[1] * whiteY + green;
        green = row1[2] * whiteZ + green;
        float[] row2 = matrix[2];
        float blue = whiteX * row2[0];
        blue = whiteY * row2[1] + blue;
        blue = whiteZ * row2[2] + blue;
        float surround = 1.0F >= 0.9 ? 0.69F : 0.655F;
        // The degree grows toward 1 as luminance rises, and the clamp below keeps it within [0,
        // 1].
        float degree = (1.0F - (float) Math.exp((-luminance - 42.0F) / 92.0F) * 0.2777778F) * 1.0F;
        if (degree > 1.0) {
            degree = 1.0F;
        } else if (degree < 0.0) {
            degree = 0.0F;
        }
        // Each factor blends full correction (100 / channel) with no correction (1) by the degree.
        // With degree 1 and red 95, redFactor is about 1.053; with degree 0 it is exactly 1.
        float redFactor = 100.0F / red * degree + 1.0F - degree;
        float greenFactor = 100.0F / green * degree + 1.0F - degree;
        float blueFactor = 100.0F / blue * degree + 1.0F - degree;
        float[] factors = {redFactor, greenFactor, blueFactor};
        // With luminance 0, k and k4 are both 1, so adaptation comes out as 0. For large
        // luminance, k4 nears 0 and the cube-root term dominates.
        float k = 1.0F / (5.0F * luminance + 1.0F);
        float k4 = k * k * k * k;
        float k4Inverse = 1.0F - k4;
        float adaptation = 0.1F * k4Inverse * k4Inverse * (float) Math.cbrt(luminance * 5.0) + k4 * luminance;
        float ratio = FontCallback.adaptingLuminance() / whitePoint[1];
        double ratioValue = ratio;
        // With a ratio of 1, the exponent is 2.48 and brightness is 0.725. A larger ratio raises
        // the exponent and lowers the brightness scale.
        float exponent = (float) Math.sqrt(ratioValue) + 1.48F;
        float brightness = 0.725F / (float) Math.pow(ratioValue, 0.2);
        float[] adapted = {(float) Math.pow(factors[0] * adaptation * red / 100.0, 0.42),
                (float) Math.pow(factors[1] * adaptation * green / 100.0, 0.42), (float) Math.pow(factors[2] * adaptation * blue / 100.0, 0.42)};
        float adaptedRed = adapted[0];
        float adaptedGreen = adapted[1];
        float adaptedBlue = adapted[2];
        // Each response maps a non-negative adapted value into [0, 400) and saturates as the value
        // grows.
        float[] responses = {adaptedRed * 400.0F / (adaptedRed + 27.13F), adaptedGreen * 400.0F / (adaptedGreen + 27.13F), 400.0F * adaptedBlue / (adaptedBlue + 27.13F)};
        float weighted = responses[0] * 2.0F + responses[1];
        float achromatic = (responses[2] * 0.05F + weighted) * brightness;
        DEFAULT = new ViewingConditions(ratio, achromatic, brightness, brightness, surround, 1.0F, factors, adaptation, (float) Math.pow(adaptation, 0.25), exponent);
    }

    public ViewingConditions(float backgroundRatio, float achromaticResponse, float nonlinearBrightness, float nonlinearChroma, float surroundFactor, float chromaticInduction, float[] rgbFactors, float luminanceAdaptation, float fourthRootAdaptation, float baseExponent) {
        this.backgroundRatio = backgroundRatio;
        this.achromaticResponse = achromaticResponse;
        this.nonlinearBrightness = nonlinearBrightness;
        this.nonlinearChroma = nonlinearChroma;
        this.surroundFactor = surroundFactor;
        this.chromaticInduction = chromaticInduction;
        this.rgbFactors = rgbFactors;
        this.luminanceAdaptation = luminanceAdaptation;
        this.fourthRootAdaptation = fourthRootAdaptation;
        this.baseExponent = baseExponent;
    }
}
