package app.measuring;

import app.layout.LayoutWidget;
import app.measure.MeasureData;

/**
 * Measures a widget from the request in data and writes the results back into data.
 */
public interface WidgetMeasurer {
    void measure(LayoutWidget widget, MeasureData data);
}
