/*
 * Stand-in for the hellocharts chart library, which no registry reached here serves: one point of
 * a line chart.
 */
package lecho.lib.hellocharts.model;

public class PointValue {
    private final float x;
    private final float y;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
