/*
 * Lets the user create a new money transaction or edit an existing one, and saves it through the
 * content resolver. onCreate works out which transaction to load, from a VIEW URI or an int extra,
 * and builds the account, category and project adapters. It then wires the listeners and calls
 * updateForm, which fills the fields from the stored transaction or from values kept in
 * SharedPreferences. Shared fields such as category, isContinuous and the selected date parts link
 * the listeners to onSubmit. onSubmit either writes a complete record with submitData, or stores a
 * draft with saveData that the next new form reads back.
 */
package ncom.analytics;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ncom.analytics.component.AppActivity;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.Account;
import ncom.analytics.model.Category;
import ncom.analytics.model.Project;
import ncom.analytics.model.SpinnerData;
import ncom.analytics.model.Transaction;
import ncom.analytics.statsminer.provider.DataProvider;
import ncom.analytics.util.C;
import ncom.analytics.widget.AmountInput;

public class FormActivity extends AppActivity {
    /**
     * Intent extra key carrying the int id of the transaction to edit; onCreate reads it when the
     * intent is not a VIEW action.
     */
    public static final String  TRANSACTION_ID = "transaction_id";
    /**
     * Set true by saveData when a draft is stored and false by every submit, which saveData then
     * sets again for a draft; updateForm reads it to decide whether to refill the fields from it.
     */
    private static final String  FORM_IS_INCOMPLETE = "form_is_incomplete";
    private static final String  FORM_SELECTED_DIRECTION = "form_selected_direction";
    private static final String  FORM_SELECTED_ACCOUNT = "form_selected_account";
    private static final String  FORM_SELECTED_CATEGORY = "form_selected_category";
    /**
     * Joined with a category id, for example "form_category_7", to store the last nonzero amount
     * entered for that category; getSumByCategoryId reads it back with 0 as default.
     */
    private static final String  FORM_CATEGORY_KEY_PREFIX = "form_category_";
    private static final String  FORM_SELECTED_SUM = "form_selected_sum";
    private static final String  FORM_SELECTED_LITRES = "form_selected_litres";
    private static final String  FORM_SELECTED_DATE = "form_selected_date";
    private static final String  FORM_SELECTED_MILEAGE = "form_selected_mileage";
    private static final String  FORM_SELECTED_PRICE = "form_selected_price";
    private static final String  FORM_SELECTED_COMMENTS = "form_selected_comments";
    private static final String  FORM_SELECTED_PROJECT = "form_selected_project";
    /**
     * Menu item ids; only MENU_SAVE_AND_NEW is added, in onCreateOptionsMenu.
     */
    private static final int MENU_SHOW_HISTORY = 1;
    private static final int MENU_SAVE = 2;
    private static final int MENU_SAVE_AND_NEW = 3;
    private static final int MENU_CANCEL = 4;
    private Transaction transaction = null;
    private ToggleButton directionButton;
    private Button submitButton, submitAndNewButton;
    private boolean isPositiveDirection = false;
    private ArrayAdapter<SpinnerData> accountAdapter = null, categoryAdapter = null, projectAdapter = null;
    private Context context = this;
    /**
     * selectedStatusId toggles between 2 and 1 via setSelectionStatus and starts at 2; sum holds
     * the last value passed to setSum.
     */
    private int selectedStatusId = Transaction.TRANSACTION_STATUS_COMPLETE, accountId = 0, categoryId = 0,
            sum = 0, sumSaved = 0;
    private String comments = "";
    private int selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, projectId = 0;
    /**
     * When true, saving keeps the activity open for another entry instead of finishing; toggled
     * from the action bar item.
     */
    private boolean isContinuous = false;
    private Account account = null;
    /**
     * Set only by the category spinner listener; it stays null until a category is selected, and
     * submitData refuses to save while it is null.
     */
    private Category category = null;
    private Project project = null;
    private MenuItem menuItemContinuous = null;
    private SimpleCursorAdapter mAdapter;
    private FloatingActionButton fab;

    /**
     * View references, reassigned in every onCreate and shared by the anonymous listeners
     * and helper methods.
     */
    private AmountInput amountInput;
    private EditText editTextLitres, editTextFuelMileage, editTextFuelPrice;
    private AutoCompleteTextView editTextComments;
    private Button buttonDate, buttonTime;
    private ImageButton buttonStatus;
    private Spinner spinnerTextAccount, spinnerTextCategory, spinnerProject;
    private TextView textViewFormDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Setting layout
        setContentView(R.layout.activity_form);
        // The resulting home arrow is handled in onOptionsItemSelected, where it simply finishes
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent(); // gets the previously created intent
        String action = intent.getAction();

        // For a VIEW intent the last URI segment must be an integer id; a URI ending in "/42"
        // loads Transaction(42), and a non-numeric segment makes Integer.parseInt throw.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = getIntent().getData();
            String transactionId = data.getLastPathSegment();
            transaction = new Transaction(Integer.parseInt(transactionId));
        } else if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (extras.containsKey(TRANSACTION_ID)) {
                    transaction = new Transaction(extras.getInt(TRANSACTION_ID));
                }
            }
        }

        // A no-argument Transaction is the new-record case; updateForm, onCreateOptionsMenu and
        // submitData branch on it through getIsNewRecord.
        if (transaction == null) {
            transaction = new Transaction();
        }

        // Each adapter is filled once from DataProvider; the fab listener checks their counts to
        // block saving when no category or account exists.
        accountAdapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item,
                DataProvider.getAccounts());

        categoryAdapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item,
                DataProvider.getCategories());

        projectAdapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item,
                DataProvider.getProjects());

        spinnerTextAccount = (Spinner) findViewById(R.id.account);
        spinnerTextCategory = (Spinner) findViewById(R.id.category2);
        amountInput = (AmountInput) findViewById(R.id.sum2);
        editTextLitres = (EditText) findViewById(R.id.amount);
        buttonStatus = (ImageButton) findViewById(R.id.status1);
        buttonDate = (Button) findViewById(R.id.date);
        buttonTime = (Button) findViewById(R.id.time);
        editTextFuelMileage = (EditText) findViewById(R.id.mileage);
        editTextFuelPrice = (EditText) findViewById(R.id.price);
        editTextComments = (AutoCompleteTextView) findViewById(R.id.comments);
        spinnerProject = (Spinner)  findViewById(R.id.project);

        // When StatsMiner.getIsDisallowAlpha is true, the project section and status button are
        // hidden, so the status stays at its default of 2.
        if(StatsMiner.getIsDisallowAlpha()) {
            findViewById(R.id.projectSection).setVisibility(View.GONE);
            buttonStatus.setVisibility(View.GONE);
        }

        textViewFormDisplay = (TextView) findViewById(R.id.formDisplay);
        submitButton = (Button) findViewById(R.id.submit);
        submitAndNewButton = (Button) findViewById(R.id.submitAndNew);
        LinearLayout submitSection = (LinearLayout) findViewById(R.id.submitSection);

        // The submit section is hidden, so saving normally goes through the fab and the menu,
        // although the two buttons still get listeners below.
        submitSection.setVisibility(View.GONE);

        // Must run after the adapters are built and the spinners are looked up; setAdapter throws
        // on a null spinner.
        prepearAccountSpinner();
        prepearCategorySpinner();
        prepearProjectSpinner();

        // Flips the status: 2 becomes 1, and any other value becomes 2.
        buttonStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedStatusId == Transaction.TRANSACTION_STATUS_COMPLETE) {
                    setSelectionStatus(Transaction.TRANSACTION_STATUS_INCOMPLETE);
                } else {
                    setSelectionStatus(Transaction.TRANSACTION_STATUS_COMPLETE);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // true lets submitData finish the activity after a successful insert or update.
                onSubmit(true);
            }
        });

        submitAndNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // false keeps the form open after saving and only clears the amount.
                onSubmit(false);
            }
        });

        // Fires on both gaining and losing focus; once price and litres are both filled, they are
        // parsed as floats and FuelHelper's result is shown formatted in the display line.
        editTextLitres.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if ((!getPrice().matches("")) && (!getLitresAmount().matches(""))) {
                    int totalPrice = FuelHelper.calculateVitaliksDiscount(Float.parseFloat(getPrice()),
                            Float.parseFloat(getLitresAmount()));

                    setFormDisplay(FuelHelper.formatCurrency(totalPrice));
                }
            }
        });

        // Same recalculation as for the litres field, so the total refreshes whichever of the two
        // fields loses or gains focus.
        editTextFuelPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if ((!getPrice().matches("")) && (!getLitresAmount().matches(""))) {
                    int totalPrice = FuelHelper.calculateVitaliksDiscount(Float.parseFloat(getPrice()),
                            Float.parseFloat(getLitresAmount()));

                    setFormDisplay(FuelHelper.formatCurrency(totalPrice));
                }
            }
        });

        // Starts with no cursor; the filter provider below supplies a new cursor as the user
        // types, and the "comments" column is shown in text1 of each row.
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null,
                new String[] {"comments"},
                new int[] {android.R.id.text1}, 0);
        editTextComments.setAdapter(mAdapter);

        // suggest previously entered comments
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            public Cursor runQuery(CharSequence constraint) {
                return getCommentsCursor(constraint);
            }
        });

        // Without this converter, picking a suggestion would insert the cursor's toString; this
        // copies the comment text itself into the field.
        mAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            public CharSequence convertToString(Cursor cur) {

                int index = cur.getColumnIndex("comments");
                return (cur.getString(index));
            }
        });

        directionButton = (ToggleButton) findViewById(R.id.toggle);

        // Checked means income and unchecked means expense; the matching method also switches the
        // AmountInput mode.
        directionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setPositiveDirection();
                } else {
                    setNegativeDirection();
                }
            }
        });

        //Date picker.
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based, so 1 is added to keep selectedMonth in the range
                // 1 to 12; for March, monthOfYear is 2 and selectedMonth becomes 3.
                setDate(year, monthOfYear + 1, dayOfMonth);
            }
        };

        //time picker.
        TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay,
                                  int minute) {
                // The listener receives the hour of day and then the minute, and passes them to
                // setTime in that order.
                setTime(hourOfDay, minute);
            }
        };

        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts selectedMonth back to the 0-based month that DatePickerDialog expects.
                DatePickerDialog dateDialog = new DatePickerDialog(
                        FormActivity.this, mDateSetListener, selectedYear,
                        selectedMonth - 1, selectedDay);
                dateDialog.show();
            }
        });

        buttonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C.log(selectedHour + ":" + selectedMinute);
                // The final true opens the picker in 24-hour mode, which matches the zero-padded
                // HH:mm label that setTime builds.
                TimePickerDialog timeDialog = new TimePickerDialog(
                        FormActivity.this, mTimeSetListener, selectedHour,
                        selectedMinute, true);
                timeDialog.show();
            }
        });

        // Applies the icon for the default status 2 before updateForm possibly replaces it with
        // the transaction's status.
        setSelectionStatus(selectedStatusId);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Category is checked before account, so when both lists are empty only the
                // category message appears.
                if (categoryAdapter.getCount() == 0) {
                    Toast.makeText(context, "Please, create category first",
                            Toast.LENGTH_SHORT).show();
                }
                else if (accountAdapter.getCount() == 0) {
                    Toast.makeText(context, "Please, create account first",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // In continuous mode the record is saved and the form stays open; otherwise
                    // the activity finishes after onSubmit, even when only a draft was stored
                    // because the form was incomplete.
                    if (isContinuous) {
                        onSubmit(false);
                    } else {
                        onSubmit(true);
                        finish();
                    }
                }
            }
        });

        // Runs after all listeners are attached, so the spinner selections and direction toggle it
        // sets go through their listeners.
        updateForm();
        updateFormLabels();
    }

    private Cursor getCommentsCursor(CharSequence constraint) {
        // The selection has one opening and two closing parentheses, so it forms valid SQL only
        // inside a query that opens a parenthesis before it; the GROUP BY lists each distinct
        // comment once.
        String selection = "("
                + "t." + "comments" + " LIKE ? "
                + ")) GROUP BY (t." + "comments";

        // Matches the typed text anywhere in a comment; typing "gas" gives the argument "%gas%".
        String[] selectionArgs = new String[] {"%" + constraint + "%"};

        String[] projection = new String[] {
                "_id",
                "comments"
        };

        return getContentResolver().query(
                Transaction.getContentUri(),
                projection,
                selection,
                selectionArgs,
                null
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only new records get the save-and-new toggle; when editing, menuItemContinuous stays
        // null and the menu offers no continuous mode.
        if (transaction.getIsNewRecord()) {
            menuItemContinuous = menu.add(Menu.NONE, MENU_SAVE_AND_NEW, Menu.NONE, R.string.save);
            menuItemContinuous.setIcon(R.drawable.ic_check_white_24dp);
            menuItemContinuous.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 999:
                amountInput.setHint(994);
                break;
            case MENU_SAVE_AND_NEW:
                // The fab icon depends on both the mode and completeness: done-all when continuous
                // and complete, a check when single and complete, and the save icon when only a
                // draft would be stored.
                isContinuous = !isContinuous;

                if (isContinuous) {
                    menuItemContinuous.setIcon(R.drawable.ic_done_all_white_24dp);

                    if (isFormIsComplete()) {
                        fab.setImageResource(R.drawable.ic_done_all_white_24dp);
                    } else {
                        fab.setImageResource(R.drawable.ic_save_white_24dp);
                    }
                } else {
                    menuItemContinuous.setIcon(R.drawable.ic_check_white_24dp);

                    if (isFormIsComplete()) {
                        fab.setImageResource(R.drawable.ic_check_white_24dp);
                    } else {
                        fab.setImageResource(R.drawable.ic_save_white_24dp);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        C.log(resultCode + "");
        C.log(requestCode + "");
        // The returned "amount" extra is a decimal string turned into integer hundredths; "12.5"
        // becomes 1250, rounded to the nearest hundredth.
        if (resultCode == Activity.RESULT_OK) {
            C.log(data.getExtras().getString("amount") + "");

            setSum(Math.round(Float.parseFloat(data.getExtras().getString("amount")) * 100));
        }
    }

    /**
     * Expects month 1 to 12; the values are joined into a string and parsed back only to get the
     * milliseconds for the button label.
     */
    private void setDate(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        String myDate = selectedYear + "-" + selectedMonth + "-" + selectedDay + " 00:00:00";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;

        try {
            date = formatter.parse(myDate);
        } catch (ParseException e) {
            C.log(e.getMessage(), "ERROR");
            e.printStackTrace();
        }

        long time = date.getTime();

        // A date in the current year shows as day plus short month name; a date in another year
        // shows as a full day.month.year date.
        if (DateTimeHelper.formatTime(time, "yyyy").
                equals(DateTimeHelper.formatTime(DateTimeHelper.getNowTime(), "yyyy"))) {
            buttonDate.setText(DateTimeHelper.formatTime(time, "dd MMM"));
        } else {
            buttonDate.setText(DateTimeHelper.formatTime(time, "dd.MM.yyyy"));
        }
    }

    /**
     * Stores the time for getDate and shows it zero-padded, so hour 9 and minute 5 appear as
     * "09:05".
     */
    private void setTime(int hour, int minute) {
        selectedHour = hour;
        selectedMinute = minute;

        buttonTime.setText(
                (selectedHour > 9 ? selectedHour : "0" + selectedHour)
                        + ":" +
                        (selectedMinute > 9 ? selectedMinute : "0" + selectedMinute)
        );
    }

    private void setSum(int value) {
        setSum(value, true);
    }

    /**
     * The raw value is kept in sum; with setSign true, the displayed sign follows the direction
     * toggle, while false shows a stored amount's sign unchanged.
     */
    private void setSum(int value, boolean setSign) {
        C.log("FORM_SETSUM: " + value);

        sum = value;

        if (setSign) {
            // Worked cases: 500 under expense becomes -500, -500 under income becomes 500, and
            // -500 under expense stays -500.
            if (value > 0) {
                value = isPositiveDirection ? value : value * -1;
            } else {
                value = isPositiveDirection ? value * -1 : value;
            }
        }

        // Zero clears the input instead of showing a zero amount; any other value is shown and
        // focused.
        if (value == 0) {
            amountInput.reset();
        } else {
            amountInput.setAmount(value);
            amountInput.requestFocus();
        }
    }

    private void setPositiveDirection() {
        isPositiveDirection = true;
        amountInput.setIncome();
    }

    private void setNegativeDirection() {
        isPositiveDirection = false;
        amountInput.setExpense();
    }

    /**
     * Any id other than 2 is treated as 1, so the field only ever holds 1 or 2.
     */
    private void setSelectionStatus(int id) {
        if (id == Transaction.TRANSACTION_STATUS_COMPLETE) {
            buttonStatus.setImageResource(R.drawable.transaction_status_reconciled_2);
            selectedStatusId = Transaction.TRANSACTION_STATUS_COMPLETE;
        } else {
            buttonStatus.setImageResource(R.drawable.transaction_status_restored_2);
            selectedStatusId = Transaction.TRANSACTION_STATUS_INCOMPLETE;
        }
    }

    /** Called when the user clicks the Submit button */
    public void onSubmit(boolean initForm) {
        // This local sum shadows the sum field and is read from the amount input at submit time.
        int sum = getSum();

        SharedPreferences.Editor editor = settings.edit();

        if (sum != 0) {
            // The last nonzero amount is stored under the prefix plus categoryId, the id from the
            // most recent category selection.
            editor.putInt(FORM_CATEGORY_KEY_PREFIX + categoryId, sum);
        } else if (amountInput.getHint() != 0L && isFuelCategorySelected()) {
            sum = (int) amountInput.getHint();
        }

        // The account's id and the category's position are stored so that the next new form reopens
        // with the same account and category in updateForm.
        Account account = getAccount();
        editor.putInt(FORM_SELECTED_ACCOUNT, account == null ? 0 : account.getId());
        editor.putInt(FORM_SELECTED_CATEGORY, getCategoryPosition());

        // The draft flag is cleared; for fuel categories the price is remembered, and updateForm
        // prefills the price from it on every new form.
        editor.putBoolean(FORM_IS_INCOMPLETE, false);
        if (isFuelCategorySelected()) {
            editor.putString(FORM_SELECTED_PRICE, getPrice());
        }

        // apply writes in the background; saveData uses commit instead because it needs the
        // success result for its toast.
        editor.apply();

        // A complete form is written as a record; otherwise the fields are kept as a draft in
        // preferences with a toast reporting the outcome.
        if (isFormIsComplete()) {
            C.log("Submitting data..", this.getClass());
            submitData(initForm);
        } else {
            C.log("Saving tmp data..", this.getClass());
            if (saveData()) {
                C.log("Tmp data saved.", this.getClass());
                Toast.makeText(FormActivity.this, R.string.record_save_success, Toast.LENGTH_SHORT)
                        .show();
            } else {
                C.log("Error saving tmp data!", this.getClass());
                Toast.makeText(FormActivity.this, R.string.record_save_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean setFormDisplay(String content) {
        textViewFormDisplay.setText(content);

        return true;
    }

    /**
     * Returns null when no accounts exist; otherwise the selected row's SpinnerData value is
     * parsed as the account id and wrapped in an Account.
     */
    private Account getAccount() {
        Account result;
        int position = getAccountPosition();

        if (accountAdapter.getCount() < position || accountAdapter.getCount() == 0) {
            result = null;
        } else {
            SpinnerData spinnerData = accountAdapter.getItem(position);
            result = new Account(Integer.parseInt(spinnerData.getValue()));
        }

        return result;
    }

    private int getAccountPosition() {
        // For an ArrayAdapter the item id equals the position; the long is converted through a
        // string to an int, and is -1 (AdapterView.INVALID_ROW_ID) when nothing is selected.
        return Integer.parseInt("" + spinnerTextAccount.getSelectedItemId());
    }

    /**
     * Returns the selected category's id parsed from its SpinnerData value, or 0 when there are no
     * categories.
     */
    private int getCategory() {
        int result;
        int position = getCategoryPosition();

        if (categoryAdapter.getCount() < position || categoryAdapter.getCount() == 0) {
            result = 0;
        } else {
            SpinnerData spinnerData = categoryAdapter.getItem(position);
            result = Integer.parseInt(spinnerData.getValue());
        }

        return result;
    }

    private int getCategoryPosition() {
        return Integer.parseInt("" + spinnerTextCategory.getSelectedItemId());
    }

    /**
     * Same lookup for projects, giving 0 when the project list is empty.
     */
    private int getProject() {
        int result;
        int position = getProjectPosition();

        if (projectAdapter.getCount() < position || projectAdapter.getCount() == 0) {
            result = 0;
        } else {
            SpinnerData spinnerData = projectAdapter.getItem(position);
            result = Integer.parseInt(spinnerData.getValue());
        }

        return result;
    }

    private int getProjectPosition() {
        return Integer.parseInt("" + spinnerProject.getSelectedItemId());
    }

    /**
     * Builds "yyyy-MM-dd HH:mm:00" with zero padding; month 3, day 7, 8 hours and 5 minutes give
     * "-03-07 08:05:00" after the year.
     */
    private String getDate() {
        return selectedYear + "-"
                + (selectedMonth > 9 ? selectedMonth : "0" + selectedMonth) + "-"
                + (selectedDay > 9 ? selectedDay : "0" + selectedDay) + " "
                + (selectedHour > 9 ? selectedHour : "0" + selectedHour) + ":"
                + (selectedMinute > 9 ? selectedMinute : "0" + selectedMinute) + ":00";
    }

    private String getLitresAmount() {
        return editTextLitres.getText().toString();
    }

    private String getPrice() {
        return editTextFuelPrice.getText().toString();
    }

    private String getMileage() {
        return editTextFuelMileage.getText().toString();
    }

    /**
     * The amount is narrowed to int; it is the signed value shown in the input, not the sum field.
     */
    private int getSum() {
        return (int) amountInput.getAmount();
    }

    private String getComments() {
        return editTextComments.getText().toString();
    }

    /**
     * Complete forms show a check, or a done-all icon in continuous mode, and a "save" label;
     * incomplete forms show the save icon and a "later" label, since submitting would only store a
     * draft.
     */
    private boolean updateFormLabels() {
        if (isFormIsComplete()) {
            if (isContinuous) {
                fab.setImageResource(R.drawable.ic_done_all_white_24dp);
            } else {
                fab.setImageResource(R.drawable.ic_check_white_24dp);
            }

            submitButton.setText(R.string.save);
        } else {
            fab.setImageResource(R.drawable.ic_save_white_24dp);
            submitButton.setText(R.string.later);
        }

        return true;
    }

    private boolean isFuelCategorySelected() {
        // String.matches needs the whole type to equal "fuel", so a type such as "fuel2" does not
        // count; a null category never counts.
        return category == null ? false : category.getType().matches("fuel");
    }

    /**
     * Fuel records need a nonzero amount, a date and a price; other categories are complete with
     * either a typed amount or a nonzero hint taken from the category default.
     */
    private boolean isFormIsComplete() {
        boolean result = false;

        if (isFuelCategorySelected()) {
            if (getSum() == 0) {
                C.log("Form is incomplete. Amount is empty.", "NOTIFY");
                return result;
            }

            if (getDate().matches("")) {
                C.log("Form is incomplete. Date is empty.", this.getClass());
                return result;
            }

            if (getPrice().matches("")) {
                C.log("Form is incomplete. Price is empty.", this.getClass());
                return result;
            }
        } else {
            if (getSum() == 0 && amountInput.getHint() == 0L) {
                C.log("Form is incomplete. Amount is empty.", "NOTIFY");
                return result;
            }
        }

        result = true;

        return result;
    }

    private void updateForm() {
        AmountInput ai = (AmountInput) findViewById(R.id.sum2);
        // The AmountInput is given this activity as owner before any amount or hint is set.
        ai.setOwner(this);

        if (transaction.getIsNewRecord()) {
            C.log("FORM_NEW: ..");

            // Restores the last saved direction, defaulting to expense; setChecked calls the
            // toggle listener only when the checked state actually changes.
            directionButton.setChecked(settings.getBoolean(FORM_SELECTED_DIRECTION, isPositiveDirection));

            Calendar c = Calendar.getInstance();
            // Calendar months are 0-based, so 1 is added to match setDate's 1 to 12 convention.
            setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

            // Restored positions trigger the category listener, which sets category, shows or
            // hides the fuel rows and sets the amount hint.
            spinnerTextAccount.setSelection(DataProvider.getPosition(spinnerTextAccount, settings.getInt(FORM_SELECTED_ACCOUNT, 0)));
            spinnerTextCategory.setSelection(settings.getInt(FORM_SELECTED_CATEGORY, 0));

            // A stored draft refills the fuel fields and comments; without one they are cleared,
            // and only the price is carried over.
            if (settings.getBoolean(FORM_IS_INCOMPLETE, false)) {
                C.log("Fill with tmp data..", this.getClass());

                editTextLitres.setText(settings.getString(FORM_SELECTED_LITRES, ""));
                editTextFuelMileage.setText(settings.getString(FORM_SELECTED_MILEAGE, "204000"));
                editTextFuelPrice.setText(settings.getString(FORM_SELECTED_PRICE, "0.765"));
                editTextComments.setText(settings.getString(FORM_SELECTED_COMMENTS, ""));
                spinnerProject.setSelection(settings.getInt(FORM_SELECTED_PROJECT, 0));
            } else {
                editTextLitres.setText("");
                editTextFuelMileage.setText("");
                editTextFuelPrice.setText(settings.getString(FORM_SELECTED_PRICE, "0.765"));
                editTextComments.setText("");
                spinnerProject.setSelection(0);
            }
        } else {
            C.log("FORM_EDIT: " + transaction.getId());

            Calendar c = Calendar.getInstance();
            // An edited record takes its date and time from its created timestamp in milliseconds.
            c.setTimeInMillis(transaction.getCreated());

            setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

            editTextComments.setText(transaction.getComments());

            // Spinner positions are found from the stored ids by DataProvider.getPosition.
            spinnerTextAccount.setSelection(DataProvider.getPosition(spinnerTextAccount, transaction.getAccountId()));

            // Any failure while restoring the category is logged, and the form continues with the
            // spinner's current selection.
            try {
                spinnerTextCategory.setSelection(
                        DataProvider.getPosition(spinnerTextCategory, transaction.getCategoryId()));
            } catch (Exception e) {
                C.log(e.getMessage());
                e.printStackTrace();
            }

            spinnerProject.setSelection(DataProvider.getPosition(spinnerProject, transaction.getProjectId()));

            setSelectionStatus(transaction.getTransactionStatusId());
            // false keeps the stored sign instead of forcing it from the toggle, which was never
            // set from the record.
            setSum(transaction.getSum(), false);
            editTextLitres.setText(transaction.getFuelLitres() + "");
            editTextFuelMileage.setText(transaction.getFuelMileage() + "");
            editTextFuelPrice.setText(transaction.getFuelPrice() + "");
        }

        updateFormLabels();
    }

    /**
     * Stores the current fields as a draft and returns whether the synchronous commit succeeded;
     * onSubmit picks its toast from that result.
     */
    private Boolean saveData() {
        C.log("From Adapter: " + spinnerTextAccount.getAdapter().getItemId(1));
        C.log("From Adapter: " + spinnerTextAccount.getSelectedItem());
        C.log("Saving data..", this.getClass());

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FORM_IS_INCOMPLETE, true);
        editor.putBoolean(FORM_SELECTED_DIRECTION, isPositiveDirection);
        editor.putInt(FORM_SELECTED_SUM, getSum());
        editor.putString(FORM_SELECTED_DATE, getDate());
        editor.putString(FORM_SELECTED_COMMENTS, getComments());
        editor.putInt(FORM_SELECTED_PROJECT, getProjectPosition());

        // Fuel fields are kept only for fuel categories; for others the user gets a toast asking
        // to fill all required fields.
        if (isFuelCategorySelected()) {
            editor.putString(FORM_SELECTED_LITRES, getLitresAmount());
            editor.putString(FORM_SELECTED_PRICE, getPrice());
            editor.putString(FORM_SELECTED_MILEAGE, getMileage());
        } else {
            Toast.makeText(FormActivity.this, R.string.notify_fill_all_required_fields, Toast.LENGTH_SHORT)
                    .show();
        }

        C.log("Account ID: " + getAccount(), this);
        C.log("Category ID: " + getCategory(), this);
        C.log("Sum: " + getSum(), this);
        C.log("Amount: " + getLitresAmount(), this);
        C.log("Date: " + getDate(), this);
        C.log("Mileage: " + getMileage(), this);
        C.log("Price: " + getPrice(), this);
        C.log("Comments: " + getComments(), this);
        C.log("Project ID: " + getProject(), this);

        return editor.commit();
    }

    /**
     * Requires a selected category and an existing account, then builds the column values and
     * inserts a new row or updates the edited one.
     */
    private void submitData(boolean initForm) {
        if (category == null) {
            Toast.makeText(this, "ERROR: Category is null!",
                    Toast.LENGTH_SHORT).show();
        } else {
            Account account = getAccount();

            if (account == null) {
                Toast.makeText(this, "ERROR: Account is null!",
                        Toast.LENGTH_SHORT).show();
            } else {
                ContentValues values = new ContentValues();

                values.put("account_id", account.getId());
                values.put("category_id", getCategory());
                values.put("project_id", getProject());

                int sum = getSum();

                // An empty amount falls back to the hint, which is the category default; a typed
                // amount becomes the new hint and is saved as that category's default for later
                // forms.
                if (sum == 0 && amountInput.getHint() != 0L) {
                    sum = (int) amountInput.getHint();
                } else {
                    amountInput.setHint(sum);
                    category.setDefaultSum(sum);
                    category.save();
                }

                values.put("sum", sum);

                values.put("currency", account.getCurrency());

                values.put("comments", getComments());

                values.put("created", DateTimeHelper.dateTimeToUnix(getDate()));
                values.put("updated", DateTimeHelper.getNowTime());

                // Stores price, mileage and litres joined by commas for every category; price
                // "1.5", mileage "1000" and litres "40" give "1.5,1000,40".
                values.put("extra", getPrice() + ","
                        + editTextFuelMileage.getText() + "," + editTextLitres.getText());

                values.put("transaction_status_id", selectedStatusId);

                values.put("status_id", Transaction.STATUS_WAITING_SYNC);

                // Only status 2 records get saldo values: the account balance plus this sum when
                // account.isLatestRecord reports the date as latest, for example 10000 + -2500 =
                // 7500, and 0 otherwise.
                if (selectedStatusId == Transaction.TRANSACTION_STATUS_COMPLETE) {
                    if (account.isLatestRecord(DateTimeHelper.dateTimeToUnix(getDate()))) {
                        values.put("saldo_sum", (account.getBalance() + sum));
                        C.log("LATEST", "CREATED");
                    } else {
                        values.put("saldo_sum", 0);
                        C.log("NOT_LATEST", "CREATED");
                    }

                    values.put("saldo_currency", account.getCurrency());
                }

                if (transaction.getIsNewRecord()) {
                    // A null URI means the insert failed, so no touch, reset or toast happens.
                    Uri uri = getContentResolver().insert(Transaction.getContentUri(), values);

                    if (uri != null) {
                        account.touch();

                        // With initForm the form is refilled and the activity finishes; otherwise
                        // only the amount is cleared, and the other fields stay for the next
                        // entry.
                        if (initForm) {
                            updateForm();
                            finish();
                        } else {
                            amountInput.reset();

                            if (getSum() != 0) {
                                amountInput.setHint(getSum());
                            }
                        }

                        Toast.makeText(FormActivity.this, R.string.record_added, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    // The row is matched by "_id = " plus the id, and success requires exactly one
                    // updated row.
                    int updatedCount = getContentResolver().update(
                            Transaction.getContentUri(), values, "_id" + " = " + transaction.getId(), null
                    );

                    if (updatedCount == 1) {
                        account.touch();

                        if (initForm) {
                            finish();
                        }

                        Toast.makeText(FormActivity.this, R.string.record_save_success, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * The category listener is where category and categoryId are set; it also shows the fuel rows
     * for fuel categories, refreshes labels, and for new records puts the category's default sum
     * in the amount hint.
     */
    private void prepearCategorySpinner() {
        // Apply the adapter to the spinner
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerTextCategory.setAdapter(categoryAdapter);
        spinnerTextCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<SpinnerData> adapter = (ArrayAdapter<SpinnerData>) parent.getAdapter();

                SpinnerData spinnerData = adapter.getItem(position);
                // The SpinnerData value holds the category id as a string and is parsed to int
                // before the lookup.
                categoryId = Integer.parseInt(spinnerData.getValue());

                category = Category.find(categoryId);

                C.log(category.getTitle() + ": " + FuelHelper.formatCurrency(category.getDefaultSum()));

                TableRow amountRow = (TableRow) findViewById(R.id.amountRow);
                TableRow priceRow = (TableRow) findViewById(R.id.priceRow);
                TableRow mileageRow = (TableRow) findViewById(R.id.mileageRow);

                if (isFuelCategorySelected()) {
                    amountRow.setVisibility(View.VISIBLE);
                    priceRow.setVisibility(View.VISIBLE);
                    mileageRow.setVisibility(View.VISIBLE);
                } else {
                    amountRow.setVisibility(View.GONE);
                    priceRow.setVisibility(View.GONE);
                    mileageRow.setVisibility(View.GONE);
                }

                updateFormLabels();

                if (transaction.getIsNewRecord()) {
                    amountInput.setHint(category.getDefaultSum());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private int getSumByCategoryId(int categoryId) {
        // Reads the amount stored by onSubmit for this category, returning 0 when none was saved.
        return settings.getInt(FORM_CATEGORY_KEY_PREFIX + categoryId, 0);
    }

    /**
     * Only sets the adapter; the project is read on demand through getProject and
     * getProjectPosition.
     */
    private void prepearProjectSpinner() {
        // Apply the adapter to the spinner
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerProject.setAdapter(projectAdapter);
    }

    /**
     * Only sets the adapter; the account is resolved when needed through getAccount.
     */
    private void prepearAccountSpinner() {
        // Apply the adapter to the spinner
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerTextAccount.setAdapter(accountAdapter);
    }
}
