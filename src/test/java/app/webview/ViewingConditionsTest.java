/*
 * Compares each precomputed field of the default CAM16 viewing conditions with the value
 * androidx.core computes for its own default, which the test reads by reflection.
 */
package app.webview;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class ViewingConditionsTest {

    /** A value of androidx.core's own CAM16 default conditions (D65, L* 50 background, average surround). */
    private static Object core(String getter) throws Exception {
        Class<?> c = Class.forName("androidx.core.content.res.ViewingConditions");
        Field f = c.getDeclaredField("DEFAULT");
        f.setAccessible(true);
        Method m = c.getDeclaredMethod(getter);
        m.setAccessible(true);
        // The getter is invoked on the instance held in the static DEFAULT field, so it reports
        // androidx.core's own default and not a newly built object.
        return m.invoke(f.get(null));
    }

    @Test
    public void defaultIsComputedFromTheD65WhitePoint() throws Exception {
        ViewingConditions d = ViewingConditions.DEFAULT;
        float eps = 1e-4f;
        assertEquals((Float) core("getN"), d.backgroundRatio, eps);
        // Only the achromatic response is allowed a tolerance of 1e-3. Every other field,
        // including each of the three rgbFactors, must match to within 1e-4.
        assertEquals((Float) core("getAw"), d.achromaticResponse, 1e-3f);
        assertEquals((Float) core("getNbb"), d.nonlinearBrightness, eps);
        assertEquals((Float) core("getNcb"), d.nonlinearChroma, eps);
        assertEquals((Float) core("getC"), d.surroundFactor, eps);
        assertEquals((Float) core("getNc"), d.chromaticInduction, eps);
        float[] rgbD = (float[]) core("getRgbD");
        for (int i = 0; i < 3; i++) {
            assertEquals(rgbD[i], d.rgbFactors[i], eps);
        }
        assertEquals((Float) core("getFl"), d.luminanceAdaptation, eps);
        assertEquals((Float) core("getFlRoot"), d.fourthRootAdaptation, eps);
        assertEquals((Float) core("getZ"), d.baseExponent, eps);
    }
}
