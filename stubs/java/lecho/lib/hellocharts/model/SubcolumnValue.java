/*
 * Stand-in for the hellocharts chart library, which no registry reached here serves: one bar of a
 * column, with its value, colour and label.
 */
package lecho.lib.hellocharts.model;

public class SubcolumnValue {
    private float value;
    private final int color;
    private String label;
    private float target;

    public SubcolumnValue(float value, int color) {
        this.value = value;
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public SubcolumnValue setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * The value an animation would move the bar to; this stand-in does not animate.
     */
    public SubcolumnValue setTarget(float target) {
        this.target = target;
        return this;
    }
}
