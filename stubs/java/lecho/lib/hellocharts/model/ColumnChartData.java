/*
 * Stand-in for the hellocharts chart library, which no registry reached here serves: the data set of
 * a column chart: its columns and axes.
 */
package lecho.lib.hellocharts.model;

import java.util.List;

public class ColumnChartData {
    private final List<Column> columns;
    private Axis axisXBottom;
    private Axis axisYLeft;

    public ColumnChartData(List<Column> columns) {
        this.columns = columns;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    public ColumnChartData setAxisXBottom(Axis axis) {
        axisXBottom = axis;
        return this;
    }

    public ColumnChartData setAxisYLeft(Axis axis) {
        axisYLeft = axis;
        return this;
    }
}
