/*
 * Draws a column chart of monthly transaction totals for a chosen number of months, filtered by
 * category and by expense, income or both. onCreate restores the type, month count and category
 * from settings, and onCreateView then builds the chart through generateData. Each options-menu
 * handler changes one of those fields, saves it with setPreference and calls generateData again.
 * generateData resets and fills the inherited maxValue, minValue and totalValue, and rebuilds
 * axisX and axisXLabels. ValueTouchListener reads these to rename the X axis when a bar is
 * selected.
 */
package ncom.analytics.fragment.chart;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import ncom.analytics.R;
import ncom.analytics.adapter.CategoriesAdapter;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.CategoryHelper;
import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.helper.datetime.Month;
import ncom.analytics.model.Category;
import ncom.analytics.util.C;

public class BarChart extends ChartFragment {
    private static final int DEFAULT_DATA = 0;
    private static final int SUBCOLUMNS_DATA = 1;
    private static final int STACKED_DATA = 2;
    private static final int NEGATIVE_SUBCOLUMNS_DATA = 3;
    private static final int NEGATIVE_STACKED_DATA = 4;

    /**
     * Choose which sums generateData adds up: expense keeps only negative amounts, income only
     * positive ones, and all adds no sign filter, so the two net out.
     */
    private static final int TYPE_EXPENSE = 1;
    private static final int TYPE_INCOME = 2;
    private static final int TYPE_ALL = 3;

    private ColumnChartView chart;
    private ColumnChartData data;
    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private boolean hasLabels = true;
    private boolean hasLabelForSelected = true;

    private int dataType = TYPE_EXPENSE;
    /**
     * Number of monthly columns. setSteps can give 1 to 6, 12, 18 or 24.
     */
    private int monthCount = 5;
    /**
     * 0 is the value the show-all action writes.
     */
    private int categoryId = 0;
    private String categoryTitle;

    private ActionBar actionBar;
    private Menu menu;
    /**
     * Rebuilt by every generateData run. ValueTouchListener reads axisX and axisXLabels, and
     * axisXLabels has one entry per column in the same order.
     */
    private Axis axisX = null;
    private Axis axisY = null;
    private List<String> axisXLabels = null;

    public static BarChart newInstance() {
        return newInstance("This is simple placeholder");
    }

    public static BarChart newInstance(String param1) {
        return newInstance(param1, null);
    }

    public static BarChart newInstance(String param1, String param2) {
        BarChart fragment = new BarChart();

        return fragment;
    }

    public BarChart() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Can be null. setTitle and setSubtitle check it before use. The cast requires the host to
        // be an AppCompatActivity.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Saved choices are read here, before onCreateView calls generateData. The field
        // initializers act as defaults, and the subtitle falls back to the "all" string.
        dataType = settings.getInt("bar_chart_datatype", dataType);
        monthCount = settings.getInt("bar_chart_monthcount", monthCount);
        categoryId = settings.getInt("bar_chart_categoryid", categoryId);
        categoryTitle = settings.getString("bar_chart_categorytitle", getString(R.string.all));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        View layout = inflater.inflate(R.layout.fragment_barchart, container, false);

        chart = (ColumnChartView) layout.findViewById(R.id.chart);
        // chart must be assigned before generateData, which ends by handing the new data to it.
        chart.setOnValueTouchListener(new ValueTouchListener());
        generateData();

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.column_chart, optionsMenu);
        menu = optionsMenu;

        // The title names the type the next tap will switch to, not the current one; for example,
        // expense mode shows the income label.
        if (dataType == TYPE_EXPENSE) {
            menu.findItem(R.id.action_choose_type).setTitle(R.string.report_type_income);
        } else if (dataType == TYPE_INCOME) {
            menu.findItem(R.id.action_choose_type).setTitle(R.string.report_type_all);
        } else {
            menu.findItem(R.id.action_choose_type).setTitle(R.string.report_type_expense);
        }
        // menu is assigned just above, and updateCountIcon dereferences it.
        updateCountIcon();
    }

    /**
     * Only counts 1 to 6 have a digit icon. 12, 18 and 24 fall through to the broken-image icon.
     */
    private void updateCountIcon() {
        MenuItem item = menu.findItem(R.id.action_choose_steps);

        if (monthCount == 1) {
            item.setIcon(R.drawable.ic_looks_one_white_24dp);
        } else if (monthCount == 2) {
            item.setIcon(R.drawable.ic_looks_two_white_24dp);
        } else if (monthCount == 3) {
            item.setIcon(R.drawable.ic_looks_3_white_24dp);
        } else if (monthCount == 4) {
            item.setIcon(R.drawable.ic_looks_4_white_24dp);
        } else if (monthCount == 5) {
            item.setIcon(R.drawable.ic_looks_5_white_24dp);
        } else if (monthCount == 6) {
            item.setIcon(R.drawable.ic_looks_6_white_24dp);
        } else {
            item.setIcon(R.drawable.ic_broken_image_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_choose_category) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The category list is sorted by pos. The dismiss listener below closes this cursor
            // however the dialog ends.
            Cursor cursor = context.getContentResolver().query(Category.getContentUri(), null, null, null, "pos ASC");
            final CategoriesAdapter adapter = new CategoriesAdapter(context, cursor, false);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Here id is the tapped list position, which shadows the outer menu-item id.
                    Category category = adapter.getItem(id);
                    // Choosing a row saves the category, redraws and closes at once. OK only
                    // redraws with the settings unchanged.
                    setCategory(category.getId(), category.getTitle());
                    generateData();
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    generateData();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cursor.close();
                }
            });
            builder.show();

            return true;
        } else if (id == R.id.action_show_all) {
            // Clears the filter and leaves an empty subtitle.
            setCategory(0, "");
            generateData();

            return true;
        } else if (id == R.id.action_choose_steps) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Nine entries. The tapped index goes to setSteps, which maps it to a month count.
            CharSequence[] steps = new CharSequence[]{
                    getString(R.string.count_x, 1),
                    getString(R.string.count_x, 2),
                    getString(R.string.count_x, 3),
                    getString(R.string.count_x, 4),
                    getString(R.string.count_x, 5),
                    getString(R.string.count_x, 6),
                    getString(R.string.count_x, 12),
                    getString(R.string.count_x, 18),
                    getString(R.string.count_x, 24)
            };
            builder.setItems(steps, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    setSteps(id);
                    generateData();
                }
            });
            builder.show();
        } else if (id == R.id.action_choose_type) {
            // Cycles expense, income, all, expense. The title is set to the label of the step
            // after the new one, matching onCreateOptionsMenu.
            if (dataType == TYPE_EXPENSE) {
                dataType = TYPE_INCOME;
                menu.findItem(id).setTitle(R.string.report_type_all);
            } else if (dataType == TYPE_INCOME) {
                dataType = TYPE_ALL;
                menu.findItem(id).setTitle(R.string.report_type_expense);
            } else {
                dataType = TYPE_EXPENSE;
                menu.findItem(id).setTitle(R.string.report_type_income);
            }
            generateData();
            setPreference("bar_chart_datatype", dataType);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Index 0–5 becomes 1–6 months, and 6, 7 and 8 become 12, 18 and 24; for example, index 7
     * gives 3*6 = 18. Any other index leaves monthCount unchanged, but it is still saved and the
     * icon refreshed.
     */
    private void setSteps(int id) {
        if (id < 6) {
            monthCount = id + 1;
        } else if (id == 6) {
            monthCount = 12;
        } else if (id == 7) {
            monthCount = 3*6;
        } else if (id == 8) {
            monthCount = 4*6;
        }
        setPreference("bar_chart_monthcount", monthCount);
        updateCountIcon();
    }

    /**
     * The title is saved next to the id so the subtitle can be shown on the next start without
     * looking the category up.
     */
    private void setCategory(int id, String title) {
        categoryId = id;
        categoryTitle = title;

        setPreference("bar_chart_categoryid", categoryId);
        setPreference("bar_chart_categorytitle", categoryTitle);
    }

    /**
     * Sets the title and subtitle, then builds one column per month in the range given by
     * getMonthRange for today and monthCount. Each column holds one SUM over that month's
     * transactions, narrowed by category, correction project, sign and transfer rules. Then it
     * sets the X axis from the month names and sizes the Y axis from the extremes.
     */
    private void generateData() {
        if (dataType == TYPE_EXPENSE) {
            setTitle(R.string.report_expenses);
        } else if (dataType == TYPE_INCOME) {
            setTitle(R.string.report_income);
        } else {
            setTitle(R.string.report);
        }
        setSubtitle(categoryTitle);

        Category category = Category.find(categoryId);

        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        String startDate = DateTimeHelper.formatTime(c.getTimeInMillis(), "yyyy-MM-dd");
        List<Month> dates = DateTimeHelper.getMonthRange(startDate, monthCount);
        Month month;
        Cursor cursor = null;
        List<AxisValue> xAxisValues = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        List<SubcolumnValue> values;
        axisXLabels = new ArrayList<>();
        // Reset so the Y axis range and the total reflect only this run.
        maxValue = 0;
        minValue = 0;
        totalValue = 0;

        for (int i = 0; i < dates.size(); i++) {
            month = dates.get(i);
            // Each month opens its own helper and database handle.
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The time bounds are inclusive at both ends and come from the month's millisFrom and
            // millisTill.
            String query = "SELECT SUM(sum) FROM transactions WHERE created >= " + month.millisFrom +
                            " AND created <= " + month.millisTill;

            if (category != null) {
                // With more than one id in the list, the filter matches all of them through IN.
                // Otherwise it matches the category's own id.
                List<Integer> categories = CategoryHelper.listSubs(category.getId(), true);
                if (categories.size() > 1) {
                    query += " AND category_id IN("+TextUtils.join(", ", CategoryHelper.listSubs(category.getId(), true).toArray())+")";
                } else {
                    query += " AND category_id = " + category.getId();
                }
            }

            // Transactions of the correction project are left out whenever its id is positive.
            if (StatsMiner.getCorrectionProjectId() > 0) {
                query += " AND project_id != " + StatsMiner.getCorrectionProjectId();
            }

            if (dataType == TYPE_EXPENSE) {
                query += " AND sum < 0";
            } else if (dataType == TYPE_INCOME) {
                query += " AND sum > 0";
            }
            // Rows with a positive transfer_id count only when their amount is negative. Rows with
            // transfer_id 0 always count.
            query += " AND (transfer_id = 0 OR (transfer_id > 0 AND sum < 0))";

            cursor = db.rawQuery(query, null);
            SubcolumnValue value;

            values = new ArrayList<>();
            float sum;

            // When there is no row, the month gets a zero bar, and the gap is logged with a
            // trailing asterisk.
            if (cursor.moveToFirst()) {
                if (dataType == TYPE_EXPENSE) {
                    // Amounts are in hundredths, and expenses are negated so their bars point up;
                    // for example, a SUM of -12345 gives a height of 123.45.
                    sum = (cursor.getFloat(0) / 100.0f) * -1;
                } else {
                    sum = cursor.getFloat(0) / 100.0f;
                }

                if (sum > maxValue) {
                    maxValue = sum;
                }
                if (sum < minValue) {
                    minValue = sum;
                }

                value = new SubcolumnValue(sum, pickColor(month.id));

                // A zero bar gets no label and adds nothing to the total. totalValue gathers the
                // raw hundredths from getInt, so -12345 adds 12345 and is labelled
                // formatCurrency(12345).
                if (sum != 0) {
                    if (dataType == TYPE_EXPENSE) {
                        value.setLabel(FuelHelper.formatCurrency(cursor.getInt(0) * -1));
                        totalValue += (cursor.getInt(0)* -1);
                    } else {
                        value.setLabel(FuelHelper.formatCurrency(cursor.getInt(0)));
                        totalValue += cursor.getInt(0);
                    }
                }
                values.add(value);
            } else {
                C.log(DateTimeHelper.formatTime(month.millisFrom) + " - " + DateTimeHelper.formatTime(month.millisTill) + ": 0*");
                values.add(new SubcolumnValue(0, pickColor(month.id)));
            }
            // Each month's cursor and helper are closed before the next month opens its own.
            cursor.close();
            dbHelper.close();

            // A month outside the current year gets its year as year minus 2000 on the short tick
            // label, and the full year on the label shown when the bar is selected.
            if (currentYear != month.year) {
                xAxisValues.add(new AxisValue(i).setLabel(
                        DateTimeHelper.getMonthAbbr(context, month.id) + "," + (month.year - 2000)));
                axisXLabels.add(DateTimeHelper.getMonth(context, month.id) + ", " + month.year);
            } else {
                xAxisValues.add(new AxisValue(i).setLabel(DateTimeHelper.getMonthAbbr(context, month.id)));
                axisXLabels.add(DateTimeHelper.getMonth(context, month.id));
            }

            // Each column has exactly one subcolumn, so subcolumnIndex in the listener is always
            // 0.
            Column column = new Column(values);
            column.setHasLabels(hasLabels);
            column.setHasLabelsOnlyForSelected(hasLabelForSelected);
            columns.add(column);
        }

        data = new ColumnChartData(columns);
        axisX = new Axis(xAxisValues);

        // The step is a fifth of maxValue, or a fifth of |minValue| when nothing is positive; for
        // example, a max of 500 gives ticks every 100. When every bar is zero, a plain Axis is
        // used, so the generator never gets a zero step.
        if (maxValue > 0 || minValue < 0) {
            axisY = Axis.generateAxisFromRange(minValue, maxValue,
                    (maxValue > 0) ? (maxValue / 5) : ((minValue * -1) / 5));
        } else {
            axisY = new Axis();
        }

        axisY.setHasLines(true);

        // Tilt the labels when many months are shown
        axisX.setHasTiltedLabels(monthCount > 6);
        // This total caption returns whenever a bar is deselected.
        axisX.setName(getString(R.string.total_sum_x, FuelHelper.formatCurrency(totalValue)));

        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        chart.setColumnChartData(data);
        chart.setValueSelectionEnabled(true);
        chart.setZoomEnabled(false);
    }

    /**
     * Maps a month number to a seasonal colour: 12, 1 and 2 use the primary colour, and any number
     * outside 1–12 is grey.
     */
    private int pickColor(int month) {
        int color;
        switch (month) {
            case 1:
            case 2: // winter
            case 12:
                color = getResources().getColor(R.color.colorPrimary);
                break;
            case 3: // spring
            case 4:
            case 5:
                color = Color.parseColor("#cddc39");
                break;
            case 6: // summer
            case 7:
            case 8:
                color = Color.parseColor("#4caf50");
                break;
            case 9: // fall
            case 10:
            case 11:
                color = Color.parseColor("#ff9800");
                break;
            default:
                color = Color.GRAY;
        }

        return color;
    }

    /**
     * The null check is on the action bar, but the title is set on the activity.
     */
    private void setTitle(int res) {
        if (actionBar != null) {
            getActivity().setTitle(res);
        }
    }

    private void setSubtitle(CharSequence title) {
        if (actionBar != null) {
            actionBar.setSubtitle(title);
        }
    }

    private void prepareDataAnimation() {
        for (Column column : data.getColumns()) {
            for (SubcolumnValue value : column.getValues()) {
                value.setTarget((float) Math.random() * 100);
            }
        }
    }

    /**
     * Selecting a bar names the X axis with the month's full label and its value against the
     * total. Deselecting restores the total caption.
     */
    private class ValueTouchListener implements ColumnChartOnValueSelectListener {

        @Override
        public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
            // The value is multiplied by 100 to turn it back into hundredths for formatCurrency;
            // 123.45 becomes 12345, the same unit as totalValue. columnIndex lines up with
            // axisXLabels because both are filled in the same loop.
            axisX.setName(axisXLabels.get(columnIndex) + ": " + FuelHelper.formatCurrency(value.getValue() * 100) + " of " + FuelHelper.formatCurrency(totalValue));
        }

        @Override
        public void onValueDeselected() {
            axisX.setName(getString(R.string.total_sum_x, FuelHelper.formatCurrency(totalValue)));
        }

    }

}
