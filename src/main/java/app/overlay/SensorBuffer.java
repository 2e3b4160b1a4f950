/*
 * Holds two lists of float samples and a start time in milliseconds in one shared instance. clear
 * empties both lists but leaves startTime at the value set during construction.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;

public class SensorBuffer {
    public List<Float> xValues;
    public List<Float> yValues;
    public long startTime;

    private SensorBuffer() {
        this.xValues = new ArrayList<>();
        this.yValues = new ArrayList<>();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The isEmpty checks only skip clear on lists that are already empty; the result is the same
     * either way.
     */
    public void clear() {
        if (!this.xValues.isEmpty()) {
            this.xValues.clear();
        }

        if (!this.yValues.isEmpty()) {
            this.yValues.clear();
        }
    }

    public static class SensorBufferHolder {
        public static SensorBuffer INSTANCE = new SensorBuffer();
    }
}
