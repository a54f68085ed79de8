/*
 * Stand-in for the hellocharts chart library, which no registry reached here serves: a view that
 * keeps the data set on it, draws one plain bar per column (its first bar's value and colour) over
 * the X axis name, and calls the value-select listener when a bar is tapped.
 */
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;

public class ColumnChartView extends View {
    private ColumnChartData data;
    private ColumnChartOnValueSelectListener listener;
    private boolean valueSelectionEnabled;
    private boolean zoomEnabled = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColumnChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public ColumnChartData getColumnChartData() {
        return data;
    }

    public void setColumnChartData(ColumnChartData data) {
        this.data = data;
        invalidate();
    }

    public void setOnValueTouchListener(ColumnChartOnValueSelectListener listener) {
        this.listener = listener;
    }

    public void setValueSelectionEnabled(boolean enabled) {
        valueSelectionEnabled = enabled;
    }

    /**
     * This stub stores the flag, but nothing reads it, so the chart never zooms, unlike the
     * hellocharts view, which zooms when the flag is set.
     */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    private float columnWidth() {
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / data.getColumns().size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getColumns().isEmpty()) {
            return;
        }
        List<Column> columns = data.getColumns();
        float max = 0;
        for (Column column : columns) {
            max = Math.max(max, Math.abs(column.getValues().get(0).getValue()));
        }
        float textHeight = paint.getTextSize() * 1.5f;
        float bottom = getHeight() - getPaddingBottom() - textHeight;
        float height = bottom - getPaddingTop();
        float width = columnWidth();
        for (int i = 0; i < columns.size(); i++) {
            // Only each column's first bar is drawn, and a tap always reports subcolumn 0.
            // Hellocharts draws every subcolumn and the axis values, not just the X axis name.
            SubcolumnValue value = columns.get(i).getValues().get(0);
            float barHeight = max == 0 ? 0 : Math.abs(value.getValue()) / max * height;
            float left = getPaddingLeft() + i * width;
            paint.setColor(value.getColor());
            canvas.drawRect(left + width * 0.15f, bottom - barHeight, left + width * 0.85f, bottom, paint);
        }
        if (data.getAxisXBottom() != null && data.getAxisXBottom().getName() != null) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(data.getAxisXBottom().getName(), getPaddingLeft(), getHeight() - getPaddingBottom() - textHeight / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || data == null || data.getColumns().isEmpty()) {
            return true;
        }
        int index = (int) ((event.getX() - getPaddingLeft()) / columnWidth());
        if (listener != null && valueSelectionEnabled) {
            if (index >= 0 && index < data.getColumns().size()) {
                listener.onValueSelected(index, 0, data.getColumns().get(index).getValues().get(0));
            } else {
                listener.onValueDeselected();
            }
        }
        invalidate();
        return true;
    }
}
