/*
 * Base fragment for the charts. onCreate turns on the options menu and keeps the host activity as
 * context for the database and resource calls of subclasses. maxValue, minValue and totalValue are
 * shared with subclasses, which reset and fill them. getData sums each month's transactions over a
 * twelve-month range into values as point values.
 */
package ncom.analytics.fragment.chart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.PointValue;

import ncom.analytics.component.AppFragment;
import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.datetime.Month;
import ncom.analytics.util.C;

public class ChartFragment extends AppFragment {
    /**
     * Stays null until onCreate runs, so subclass database and dialog calls have to come after it.
     */
    protected Context context;
    protected float maxValue = 0;
    protected float minValue = 0;
    protected float totalValue = 0;
    protected List<PointValue> values;

    public static ChartFragment newInstance() {
        return newInstance("This is simple placeholder");
    }

    public static ChartFragment newInstance(String param1) {
        return newInstance(param1, null);
    }

    public static ChartFragment newInstance(String param1, String param2) {
        ChartFragment fragment = new ChartFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
    }

    /**
     * Each month opens its own database helper and runs one SUM over that month's inclusive time
     * range. A categoryId of 0 or less means no category filter, and above 0 adds an exact id
     * match.
     */
    private void getData(int categoryId) {
        maxValue = 0;
        List<AxisValue> xAxisValues = new ArrayList<>();
        // Prepare stub data
        List<Month> dates = DateTimeHelper.getMonthRange("2015-12-01", 12);
        Month month;
        values = new ArrayList<>();
        Cursor cursor = null;

        for (int i = 0; i < dates.size(); i++) {
            month = dates.get(i);
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT SUM(sum) FROM transactions WHERE created >= " + month.millisFrom +
                    " AND created <= " + month.millisTill +
                    (categoryId > 0 ? " AND category_id = " + categoryId : ""), null);

            if (cursor.moveToFirst()) {
                // Negated and divided by 100, so -12345 hundredths gives a point of 123.45. Only
                // positive results raise maxValue.
                float sum = (cursor.getFloat(0) / 100.0f) * -1;
                if (sum > maxValue) {
                    maxValue = sum;
                }
                C.log("Value " + i + ": " + sum);
                values.add(new PointValue(i, sum));
                // Only months that return a row get an X label. Empty months get a zero point
                // without a label.
                xAxisValues.add(new AxisValue(i).setLabel(DateTimeHelper.getMonthAbbr(context, month.id)));
            } else {
                values.add(new PointValue(i, 0));
            }
            cursor.close();
            dbHelper.close();
        }
    }
}
