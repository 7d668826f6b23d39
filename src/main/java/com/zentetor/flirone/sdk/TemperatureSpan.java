/*
 * Contract for reading and controlling the temperature range a palette is mapped across, keeping
 * the span limits apart from the scene's measured extremes, with listeners told of span, lock and
 * palette changes.
 */
package com.zentetor.flirone.sdk;

import android.graphics.Bitmap;

public interface TemperatureSpan {

    double getSpanMaxTemperature();
    double getSpanMinTemperature();
    double getSceneMaxTemperature();
    double getSceneMinTemperature();
    void getSpanColor(Bitmap bmp);

    boolean getAutoAdjust();
    void setAutoAdjust(boolean autoAdjustEnabled);

    /**
     * Takes the lower bound first, then the upper bound.
     */
    void setPaletteTemperatureSpan(double lowerTemperatureBound, double upperTemperatureBound);

    void addSpanChangeListener(SpanChangeListener listener);
    void removeSpanChangeListener(SpanChangeListener listener);

    interface SpanChangeListener {
        void onSpanChange(double lowerSpan, double upperSpan);
        void onSpanLockChange(boolean locked);
        void onPaletteChange();
    }

    /**
     * Every event has an empty body, so a subclass overrides only the events it cares about.
     */
    abstract class SimpleSpanChangeListener implements SpanChangeListener {
        @Override
        public void onSpanChange(double lowerSpan, double upperSpan) {}

        @Override
        public void onSpanLockChange(boolean locked) {}

        @Override
        public void onPaletteChange() {}
    }
}
