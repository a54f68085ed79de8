/*
 * Stand-in for the hellocharts chart library, which no registry reached here serves: one value on
 * an axis with its label.
 */
package lecho.lib.hellocharts.model;

public class AxisValue {
    private final float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
