/*
 * Stand-in for the hellocharts chart library, which no registry reached here serves: the
 * listener that ColumnChartView calls when a bar is tapped, or when a tap hits no bar.
 */
package lecho.lib.hellocharts.listener;

import lecho.lib.hellocharts.model.SubcolumnValue;

public interface ColumnChartOnValueSelectListener {

    void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value);

    void onValueDeselected();
}
