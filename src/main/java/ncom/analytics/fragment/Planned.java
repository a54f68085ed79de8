/*
 * Lists planned transactions sorted by title. A tap toggles a row between active and inactive, and
 * a long press deletes it after confirmation. An options item opens a dialog that creates a new
 * planned entry from a sum, title, category, project and rule. The cursor and PlannedAdapter are
 * built in onCreate, before any view exists, and the cursor is closed in onDestroy. A
 * ThreadHandler refreshes the adapter whenever it receives HANDLER_NOTIFY_ADAPTER.
 */
package ncom.analytics.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import ncom.analytics.R;
import ncom.analytics.adapter.PlannedAdapter;
import ncom.analytics.component.AppFragment;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.model.PlannedTransaction;
import ncom.analytics.model.SpinnerData;
import ncom.analytics.statsminer.component.ThreadHandler;
import ncom.analytics.statsminer.provider.DataProvider;

public class Planned extends AppFragment {

	/**
	 * Message code that the handler below turns into an adapter refresh.
	 */
	private static final int HANDLER_NOTIFY_ADAPTER = 1;

	private Cursor cursor;
	private ListView listView;
	private PlannedAdapter adapter;

	public static Planned newInstance() {
		return new Planned();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The query and adapter are made once per fragment instance, so a recreated view reuses
		// them instead of querying again.
		cursor = getCursor();
		adapter = new PlannedAdapter(context, cursor, true);
	}

	protected Cursor getCursor() {
		return context.getContentResolver().query(
				PlannedTransaction.getContentUri(),
				null,
				null,
				null,
				"t.title ASC");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reuses the history layout, of which only the R.id.list view is looked up.
		View v = inflater.inflate(R.layout.fragment_history, container, false);

		listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				PlannedTransaction transaction = adapter.getItem(position);
				// An active entry gets status 0 and an inactive one status 1, and the change is
				// saved at once.
				if (transaction.isActive()) {
					transaction.setStatus(PlannedTransaction.STATUS_INACTIVE);
				} else {
					transaction.setStatus(PlannedTransaction.STATUS_ACTIVE);
				}
				transaction.save();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long rowId) {

				new AlertDialog.Builder(context)
					.setMessage(getString(R.string.delete) + "?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Looks the row up by position only when OK is pressed, then loads
								// it again by id through find before deleting.
								PlannedTransaction transaction = adapter.getItem(position);
								PlannedTransaction.find(transaction.getId()).delete();
							}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
					}).create().show();

				return true;
			}

		});

		return v;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// 99 is the item id matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 99, Menu.NONE, R.string.add)
			.setIcon(R.drawable.ic_add_white_24dp)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == 99) {

			LayoutInflater li = LayoutInflater.from(context);
			View promptView = li.inflate(R.layout.dialog_planned, null);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setView(promptView);

			// Field names differ from their view ids: the sum comes from R.id.edittext, the title
			// from R.id.monthly_limit and the category spinner from R.id.icon.
			final EditText vSum = (EditText) promptView.findViewById(R.id.edittext);
			final EditText vTitle = (EditText) promptView.findViewById(R.id.monthly_limit);
			final Spinner spinner = (Spinner) promptView.findViewById(R.id.icon);
			final Spinner vProject = (Spinner) promptView.findViewById(R.id.project);
			final EditText vRule = (EditText) promptView.findViewById(R.id.rule);

			// When getIsDisallowAlpha() is true, the project and rule fields are hidden.
			if (StatsMiner.getIsDisallowAlpha()) {
				vProject.setVisibility(View.GONE);
				vRule.setVisibility(View.GONE);
			}

			final ArrayAdapter<SpinnerData> categoryAdapter = new ArrayAdapter<SpinnerData>(
					context,
					android.R.layout.simple_spinner_item,
					DataProvider.getCategoriesById());
			categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(categoryAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					SpinnerData item = categoryAdapter.getItem(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			final ArrayAdapter<SpinnerData> projectAdapter = new ArrayAdapter<SpinnerData>(
					context,
					android.R.layout.simple_spinner_item,
					DataProvider.getProjectsNEW());
			projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vProject.setAdapter(projectAdapter);
			vProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					// the rule field is only shown when a project is selected
					if (id == 0) {
						vRule.setVisibility(View.GONE);
					} else {
						vRule.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// set dialog buttons
			alertDialogBuilder
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// The sum is stored in hundredths, rounded: "12.5" becomes 1250. Zero,
						// negative or unparseable input stores 0.
						float sum = 0;
						try {
							sum = Float.parseFloat(vSum.getText().toString());
							if (sum > 0) {
								sum = sum * 100;
							} else {
								sum = 0;
							}
						} catch (NumberFormatException e) {
							// invalid input keeps a zero sum
						}
						// Without categories no item is selected and the entry gets none. With
						// ArrayAdapter the selected item id equals the selected position, so it
						// can be used as the project's getItem index.
						SpinnerData category = (SpinnerData) spinner.getSelectedItem();
						SpinnerData project = (SpinnerData) vProject.getAdapter().getItem((int) vProject.getSelectedItemId());

						PlannedTransaction planned = new PlannedTransaction();
						planned.setTitle(vTitle.getText().toString());
						planned.setComment(vRule.getText().toString());
						planned.setSum(Math.round(sum));
						planned.setCategory(category == null ? 0 : category.getItemId());
						planned.setProject(project.getItemId());
						if (planned.save()) {
							dialog.dismiss();
						} else {
							Toast.makeText(context, "Unable to add record", Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			// create alert dialog
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the R.string.planned text through the application context.
	 */
	public String getTitle() {
		return StatsMiner.getAppContext().getString(R.string.planned);
	}

	@Override
	public void onDestroy() {
		cursor.close();
		super.onDestroy();
	}

	/**
	 * Handles HANDLER_NOTIFY_ADAPTER by refreshing the adapter, then passes every message on to
	 * ThreadHandler.
	 */
	final ThreadHandler handler = new ThreadHandler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_NOTIFY_ADAPTER:
					adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

}
