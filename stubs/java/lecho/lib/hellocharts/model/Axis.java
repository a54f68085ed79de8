/*
 * Stand-in for the hellocharts chart library, which no registry reached here serves: a chart axis
 * with its values and name.
 */
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Axis {
    private final List<AxisValue> values;
    private String name;
    private boolean hasLines;
    private boolean hasTiltedLabels;

    public Axis() {
        this(new ArrayList<AxisValue>());
    }

    public Axis(List<AxisValue> values) {
        this.values = values;
    }

    /**
     * An axis with one value every step from start to stop.
     */
    public static Axis generateAxisFromRange(float start, float stop, float step) {
        List<AxisValue> values = new ArrayList<>();
        for (float value = start; value <= stop; value += step) {
            values.add(new AxisValue(value).setLabel(String.valueOf(value)));
        }
        return new Axis(values);
    }

    public String getName() {
        return name;
    }

    public Axis setName(String name) {
        this.name = name;
        return this;
    }

    public Axis setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public Axis setHasTiltedLabels(boolean hasTiltedLabels) {
        this.hasTiltedLabels = hasTiltedLabels;
        return this;
    }
}
