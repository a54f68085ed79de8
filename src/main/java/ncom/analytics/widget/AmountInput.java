package ncom.analytics.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Amount field of the transaction form: a sign and an unsigned decimal entry. Amounts go in and
 * out as signed hundredths, as they are stored: 12.50 typed in expense mode gives -1250, and in
 * income mode 1250. The hint is the category's default sum, shown while nothing is typed.
 */
public class AmountInput extends LinearLayout {

    private final TextView signView;
    private final EditText amountView;
    private Activity owner;
    private boolean isIncome = false;
    private long hint = 0;

    public AmountInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        signView = new TextView(context);
        signView.setTextSize(24);
        addView(signView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        amountView = new EditText(context);
        amountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addView(amountView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        setExpense();
    }

    /**
     * The activity that holds the form.
     */
    public void setOwner(Activity activity) {
        owner = activity;
    }

    public void setIncome() {
        isIncome = true;
        signView.setText("+");
        signView.setTextColor(Color.parseColor("#39B54A"));
    }

    public void setExpense() {
        isIncome = false;
        signView.setText("\u2212");
        signView.setTextColor(Color.parseColor("#F26522"));
    }

    /**
     * Shows a stored amount with its own sign: a negative one switches to expense mode, a
     * positive one to income mode.
     */
    public void setAmount(long value) {
        if (value < 0) {
            setExpense();
        } else {
            setIncome();
        }
        amountView.setText(format(Math.abs(value)));
    }

    /**
     * The typed amount in hundredths, negative in expense mode; 0 when nothing or no number is
     * typed.
     */
    public long getAmount() {
        long value;
        try {
            value = new BigDecimal(amountView.getText().toString().trim().replace(',', '.'))
                    .movePointRight(2).longValue();
        } catch (NumberFormatException e) {
            value = 0;
        }
        return isIncome ? Math.abs(value) : -Math.abs(value);
    }

    public void setHint(long value) {
        hint = value;
        amountView.setHint(value == 0 ? "" : format(Math.abs(value)));
    }

    public long getHint() {
        return hint;
    }

    /**
     * Clears the typed amount; the mode and the hint stay.
     */
    public void reset() {
        amountView.setText("");
    }

    private static String format(long hundredths) {
        return String.format(Locale.US, "%.2f", hundredths / 100.0);
    }
}
