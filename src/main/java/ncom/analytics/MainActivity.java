/*
 * Runs the app's main screen: a navigation drawer that lists accounts and their balances, a
 * content area whose fragment is swapped by the show methods, and menu actions for search, sync,
 * saldo refresh, transfers and entity download. Two background paths talk to the server. The
 * updateEntities runnable downloads accounts, categories and projects into local storage, and the
 * Synchronization task uploads pending local transactions. Both report to the UI thread only
 * through messages sent to handler. The fields mainView, currentView and isMainView decide what
 * Back does. The fields transferAccountFrom and transferAccountTo are shared by both spinner
 * listeners of the transfer dialog.
 */
package ncom.analytics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ncom.analytics.adapter.AccountsAdapter;
import ncom.analytics.component.AppActivity;
import ncom.analytics.component.AppFragment;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.fragment.Accounts;
import ncom.analytics.fragment.Categories;
import ncom.analytics.fragment.Dashboard;
import ncom.analytics.fragment.History;
import ncom.analytics.fragment.Placeholder;
import ncom.analytics.fragment.Planned;
import ncom.analytics.fragment.chart.BarChart;
import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.helper.NetworkHelper;
import ncom.analytics.helper.TransactionHelper;
import ncom.analytics.model.Account;
import ncom.analytics.model.Category;
import ncom.analytics.model.Model;
import ncom.analytics.model.Project;
import ncom.analytics.model.SpinnerData;
import ncom.analytics.model.Transaction;
import ncom.analytics.statsminer.component.ThreadHandler;
import ncom.analytics.statsminer.provider.DataProvider;
import ncom.analytics.statsminer.task.SaldoRefreshTask;
import ncom.analytics.util.C;
import ncom.analytics.util.URLHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Is its own drawer item listener. onCreate must finish before any handler message arrives,
 * because the message cases use progress, toolbar and adapter, which are assigned there.
 */
public class MainActivity extends AppActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * These are compared with the "main_page" setting and stored in currentView. They are plain
	 * words with no regex characters, so String.matches accepts only the exact same text.
	 */
	private static final String FRAGMENT_DASHBOARD = "dashboard";
	private static final String FRAGMENT_ACCOUNTS = "accounts";
	private static final String FRAGMENT_HISTORY = "history";
	private static final String FRAGMENT_PLANNED = "planned";
	private static final String FRAGMENT_REPORT = "report";
	private static final String FRAGMENT_CATEGORIES = "categories";

	/**
	 * Group id of the account items added to the drawer in onCreate. Within this group an item id
	 * is the account's index in accounts.
	 */
	private static final int NAV_GROUP_ACCOUNTS = 1;
	/**
	 * Message codes that the switch in handler reacts to. The 50x codes are public, so code
	 * outside this class can send them to handler.
	 */
	private static final int HANDLER_UPDATE_ACCOUNTS = 1;
	private static final int HANDLER_UPDATE_CATEGORIES = 2;
	private static final int HANDLER_UPDATE_PROJECTS = 3;
	private static final int HANDLER_ENTITIES_UPDATE_COMPLETE = 4;
	private static final int HANDLER_NO_NETWORK = 5;
	private static final int HANDLER_NOTIFY_ADAPTER = 6;
	public static final int HANDLER_COMPLETE_PROGRESS = 503;
	public static final int HANDLER_SET_MAX_PROGRESS = 501;
	public static final int HANDLER_PUBLISH_PROGRESS = 502;

	/**
	 * Built at the end of onCreate. HANDLER_UPDATE_ACCOUNTS and HANDLER_NOTIFY_ADAPTER refresh it
	 * on the UI thread.
	 */
	private AccountsAdapter adapter = null;
	/**
	 * Filled in onCreate with the accounts where show_on_main = 1, most recently updated first.
	 * The index of each entry is the id of its drawer item.
	 */
	private List<Account> accounts = new ArrayList<Account>();

	/**
	 * Stays true until a show method sets it, so Back leaves the activity if no view has been
	 * chosen yet.
	 */
	private boolean isMainView = true;
	/**
	 * Read from the "main_page" setting in onCreate. An empty or unknown value makes the dashboard
	 * the main page.
	 */
	private String mainView = "";
	/**
	 * The FAB click handler reads this to stay inactive on the planned view.
	 */
	private String currentView = "";
	private FloatingActionButton fab;
	private AdView mAdView;

	/**
	 * Started on a new plain thread by the request-entities menu item. It runs three requests in a
	 * fixed order: accounts, categories, projects. Each step catches its own failure, sends
	 * SHOW_MESSAGE and moves on, so a failed step does not stop the later ones. All UI work goes
	 * through handler messages because this code runs off the UI thread.
	 */
	Runnable updateEntities = new Runnable() {

		// Puts a string resource id under "title" as an int. The handler's SET_MAX case reads it
		// with getInt and passes it to setTitle.
		private void setMaxProgress(int number) {
			if (handler != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("title", R.string.entities_update);
				bundle.putInt("value", number);

				Message msg = new Message();
				msg.what = HANDLER_SET_MAX_PROGRESS;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		// Uses the same "title" key as setMaxProgress but stores a String here. The PUBLISH case
		// reads it with getString and shows it as the toolbar subtitle.
		private void publishProgress(int number, String accountTitle) {
			if (handler != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("value", number);
				bundle.putString("title", accountTitle);

				Message msg = new Message();
				msg.what = HANDLER_PUBLISH_PROGRESS;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void run() {
			Context context = StatsMiner.getAppContext();

			// When there is no network only HANDLER_NO_NETWORK is sent. The switch has no case for
			// it, so the progress bar and title are left as they were and the code goes to
			// super.handleMessage.
			if (!NetworkHelper.isAvailable(context)) {
				handler.sendEmptyMessage(HANDLER_NO_NETWORK);
			} else {
				int i;

				// The maximum is 100, so the published values are percentages. The steps show 25,
				// 50 and 88, and completion hides the bar instead of moving it to 100.
				setMaxProgress(100); //max 100%
				publishProgress(25, "Accounts..");
				// Each request sends the stored access_token and secret, which default to empty
				// strings, and the app language as POST parameters.
				URLHandler accountsUrl = new URLHandler(context, StatsMiner.SERVER_URL + "/api/stats/accounts");

				try {
					accountsUrl.addParam("accessToken", settings.getString("access_token", ""));
					accountsUrl.addParam("secret", settings.getString("secret", ""));
					accountsUrl.addParam("language", StatsMiner.getAppLanguage());

					// The response body is Base64 text. Input that is not valid Base64 makes
					// decode throw, which leads to the catch below and a SHOW_MESSAGE.
					byte[] bytes = Base64.decode(accountsUrl.executeHttpPost(), Base64.DEFAULT);
					Model model = new Model(bytes);

					// When the response is not ready, the model's own message is passed to the
					// user instead of the data.
					if (model.isReady()) {
						// Accounts
						JSONArray json = (JSONArray) model.getData();
						// getInt and getString throw when a key is missing. That ends the whole
						// loop at that item, so the items after it are not saved and
						// HANDLER_UPDATE_ACCOUNTS is not sent.
						for (i = 0; i < json.length(); i++) {
							ContentValues values = new ContentValues();
							// Accounts keep the server id as the local _id, as categories and
							// projects below do; the category cleanup keys on these ids.
							values.put("_id", json.getJSONObject(i).getInt("id"));
							values.put("title", json.getJSONObject(i).getString("title"));
							values.put("currency", json.getJSONObject(i).getString("currency"));
							values.put("icon", json.getJSONObject(i).getString("icon"));
							values.put("balance", json.getJSONObject(i).getString("balance"));
							// optInt fills in missing flags. An account without show_on_main is
							// left out of the drawer, and one without in_balance is counted in the
							// drawer total.
							values.put("show_on_main", json.getJSONObject(i).optInt("show_on_main", 0));
							values.put("in_balance", json.getJSONObject(i).optInt("in_balance", 1));

							// The save result only picks the outcome text passed to the C.log
							// call. The loop goes on with the next account either way.
							if (Account.save(values)) {
								C.log("-saving------------------------", "OK");
							} else {
								C.log("-saving------------------------", "ERROR");
							}

							C.log("ID: " + json.getJSONObject(i).getInt("id"));
							C.log("TITLE: " + json.getJSONObject(i).getString("title"));
						}

						// Sent once after all accounts are saved, so the adapter is refreshed a
						// single time on the UI thread.
						handler.sendEmptyMessage(HANDLER_UPDATE_ACCOUNTS);
					} else {
						C.log(model.getMessage(), "API");

						Bundle bundle = new Bundle();
						bundle.putString("message", model.getMessage());

						Message msg = new Message();
						// SHOW_MESSAGE carries an error message in the bundle. The switch in
						// handler has no case for it, so it only reaches ThreadHandler through
						// super.handleMessage.
						msg.what = ThreadHandler.SHOW_MESSAGE;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					C.log(e.getMessage(), "ERROR");

					Bundle bundle = new Bundle();
					bundle.putString("message", e.getMessage());

					Message msg = new Message();
					msg.what = ThreadHandler.SHOW_MESSAGE;
					msg.setData(bundle);
					handler.sendMessage(msg);
					e.printStackTrace();
				}

				// Runs whatever happened in the accounts step. Only the progress message tells the
				// steps apart.
				publishProgress(50, "Categories..");
				URLHandler categoriesUrl = new URLHandler(StatsMiner.getAppContext(), StatsMiner.SERVER_URL + "/api/stats/categories");

				try {
					categoriesUrl.addParam("accessToken", settings.getString("access_token", ""));
					categoriesUrl.addParam("secret", settings.getString("secret", ""));
					categoriesUrl.addParam("language", StatsMiner.getAppLanguage());

					byte[] bytes = Base64.decode(categoriesUrl.executeHttpPost(), Base64.DEFAULT);
					Model model = new Model(bytes);

					if (model.isReady()) {
						// Categories
						JSONArray json = (JSONArray) model.getData();

						// Holds only the ids whose save returned true. The cleanup below keeps
						// exactly these rows, so a category the server returned but that failed to
						// save is deleted as well.
						ArrayList<Integer> processedIds = new ArrayList<>();
						for (i = 0; i < json.length(); i++) {
							ContentValues values = new ContentValues();
							values.put("_id", json.getJSONObject(i).getInt("id"));
							values.put("title", json.getJSONObject(i).getString("title"));
							// Only default_sum, inc, pos and id are required. The optional fields
							// default to 0, or to an empty type string.
							values.put("default_sum", json.getJSONObject(i).getString("default_sum"));
							values.put("inc", json.getJSONObject(i).getInt("inc"));
							values.put("pos", json.getJSONObject(i).getInt("pos"));
							values.put("is_income", json.getJSONObject(i).optInt("is_income", 0));
							values.put("monthly_limit", json.getJSONObject(i).optInt("monthly_limit", 0));
							values.put("parent_id", json.getJSONObject(i).optInt("parent_id", 0));
							values.put("type", json.getJSONObject(i).optString("type", ""));

							if (Category.save(values)) {
								processedIds.add(json.getJSONObject(i).getInt("id"));
								C.log("-saving------------------------", "OK");
							} else {
								C.log("-saving------------------------", "ERROR");
							}

							C.log("ID: " + json.getJSONObject(i).getInt("id"));
							C.log("TITLE: " + json.getJSONObject(i).getString("title"));
							C.log("DEF.VALUE: " + json.getJSONObject(i).getString("default_sum"));
						}

						// Remove local categories the server did not return
						Cursor cursor = context.getContentResolver().query(Category.getContentUri(), null, null, null, "pos ASC");
						// The cleanup runs only when the response was ready and the loop saved
						// every item without throwing. Example: the server returns ids 3 and 7 and
						// the local rows are 3, 5 and 7, so row 5 is deleted.
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								do {
									Category category = new Category(cursor);
									// A linear search of the list for each local row, so the cost
									// grows with local rows times returned ids.
									if(!processedIds.contains(category.getId())){
										C.log(category.getTitle() + ": deleting.." + (category.delete()?"OK":"ERROR"));
									}
									else{
										C.log(category.getTitle() + ": updated");
									}
								} while (cursor.moveToNext());
							}
							cursor.close();
						}

						// Sent after both saving and cleanup, so receivers see the final category
						// set.
						handler.sendEmptyMessage(HANDLER_UPDATE_CATEGORIES);
					} else {
						C.log(model.getMessage(), "API");

						Bundle bundle = new Bundle();
						bundle.putString("message", model.getMessage());

						Message msg = new Message();
						msg.what = ThreadHandler.SHOW_MESSAGE;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					C.log(e.getMessage(), "ERROR");

					Bundle bundle = new Bundle();
					bundle.putString("message", e.getMessage());

					Message msg = new Message();
					msg.what = ThreadHandler.SHOW_MESSAGE;
					msg.setData(bundle);
					handler.sendMessage(msg);
					e.printStackTrace();
				}

				// Projects are saved with id and title only. Unlike categories, local projects the
				// server no longer returns are kept.
				publishProgress(88, "Projects..");
				URLHandler projectsUrl = new URLHandler(StatsMiner.getAppContext(), StatsMiner.SERVER_URL + "/api/stats/projects");

				try {
					projectsUrl.addParam("accessToken", settings.getString("access_token", ""));
					projectsUrl.addParam("secret", settings.getString("secret", ""));
					projectsUrl.addParam("language", StatsMiner.getAppLanguage());

					byte[] bytes = Base64.decode(projectsUrl.executeHttpPost(), Base64.DEFAULT);
					Model model = new Model(bytes);

					if (model.isReady()) {
						// Projects
						JSONArray json = (JSONArray) model.getData();
						for (i = 0; i < json.length(); i++) {
							ContentValues values = new ContentValues();
							values.put("_id", json.getJSONObject(i).getInt("id"));
							values.put("title", json.getJSONObject(i).getString("title"));

							if (Project.save(values)) {
								C.log("-saving------------------------", "OK");
							} else {
								C.log("-saving------------------------", "ERROR");
							}

							C.log("ID: " + json.getJSONObject(i).getInt("id"));
							C.log("TITLE: " + json.getJSONObject(i).getString("title"));
						}

						handler.sendEmptyMessage(HANDLER_UPDATE_PROJECTS);
					} else {
						C.log(model.getMessage(), "API");

						Bundle bundle = new Bundle();
						bundle.putString("message", model.getMessage());

						Message msg = new Message();
						msg.what = ThreadHandler.SHOW_MESSAGE;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					C.log(e.getMessage(), "ERROR");

					Bundle bundle = new Bundle();
					bundle.putString("message", e.getMessage());

					Message msg = new Message();
					msg.what = ThreadHandler.SHOW_MESSAGE;
					msg.setData(bundle);
					handler.sendMessage(msg);
					e.printStackTrace();
				}

				// Both completion messages are sent even when some steps failed.
				// ENTITIES_UPDATE_COMPLETE has no case in the switch and goes only to
				// super.handleMessage, while COMPLETE_PROGRESS hides the bar and restores the
				// title.
				handler.sendEmptyMessage(HANDLER_ENTITIES_UPDATE_COMPLETE);

				// The COMPLETE_PROGRESS case reads nothing from the bundle, so it stays empty.
				Bundle bundle = new Bundle();

				Message msg = new Message();
				msg.what = HANDLER_COMPLETE_PROGRESS;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	};

	private int maxProgress = 0;
	/**
	 * Shown by HANDLER_SET_MAX_PROGRESS and hidden again by HANDLER_COMPLETE_PROGRESS.
	 */
	private ProgressBar progress;
	private Toolbar toolbar;

	/**
	 * Receives the messages of updateEntities, Synchronization and SaldoRefreshTask. The switch
	 * handles only the codes that change views. Every message, handled here or not, is then passed
	 * to ThreadHandler.handleMessage, which is where codes such as SHOW_MESSAGE and
	 * HANDLER_NO_NETWORK are left.
	 */
	final ThreadHandler handler = new ThreadHandler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();

			switch (msg.what) {
				case HANDLER_UPDATE_ACCOUNTS:
					adapter.notifyDataSetChanged();
					break;
				case HANDLER_NOTIFY_ADAPTER:
					adapter.notifyDataSetChanged();
					break;
				case HANDLER_SET_MAX_PROGRESS:
					int max = data.getInt("value");

					// Made visible again at the start of each run because COMPLETE_PROGRESS hid it
					// at the end of the last run.
					if (progress.getVisibility() == View.GONE) {
						progress.setVisibility(View.VISIBLE);
					}

					// The value goes back to 0 before the new maximum is set, so the bar does not
					// start from the previous run's last value.
					progress.setProgress(0);
					progress.setMax(max);
					setTitle(data.getInt("title"));
					break;
				case HANDLER_PUBLISH_PROGRESS:
					// The subtitle shows the current step label, such as "Categories..".
					// COMPLETE_PROGRESS does not clear it, so the last label stays after a run.
					progress.setProgress(data.getInt("value"));
					toolbar.setSubtitle(data.getString("title"));
					break;
				case HANDLER_COMPLETE_PROGRESS:
					progress.setVisibility(View.GONE);
					setTitle(R.string.app_name);
					break;
			}

			// Runs for every code, so the base handler also sees the codes handled above.
			super.handleMessage(msg);
		}
	};
	/**
	 * These are activity fields, not locals, so both spinner listeners share them, and they keep
	 * their values after a dialog closes until the next dialog's listeners replace them.
	 */
	private Account transferAccountFrom = null;
	private Account transferAccountTo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// toolbar must be set before any show method runs, because every show method sets the
		// toolbar subtitle.
		setSupportActionBar(toolbar);


		mAdView = (AdView) findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder().build();
		// A default AdRequest is loaded, and onPause, onResume and onDestroy forward the lifecycle
		// to the view.
		mAdView.loadAd(adRequest);

		progress = (ProgressBar) findViewById(R.id.progress);

		// fab must be assigned before the show methods below, because each one calls fab.show or
		// fab.hide.
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The FAB opens the transaction form on every view except planned.
				if (!currentView.matches(FRAGMENT_PLANNED)) startActivity(new Intent(MainActivity.this, FormActivity.class));
			}
		});

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// The toggle links the drawer to the toolbar's navigation button. syncState sets the
		// button to the drawer's current state.
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		View header = navigationView.findViewById(R.id.sideNavHeader);
		header.setBackgroundResource(R.drawable.nav_header_bg_4);

		//////// QUERY:
		Cursor cursor = getContentResolver().query(Account.getContentUri(), null, "show_on_main = 1", null, "updated DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					accounts.add(new Account(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		Menu navigationMenu = navigationView.getMenu();
		// The total adds up the integer balances of the accounts counted in the balance. Example:
		// in-balance accounts with 1250 and -300 and an excluded one with 500 give 950, which is
		// then formatted.
		int balance = 0;
		if (accounts.size() > 0) {
			for (int i = 0; i < accounts.size(); i++) {
				Account acc = accounts.get(i);
				int accountBalance = acc.getBalance();


				if (acc.isInBalance()) {
					balance += accountBalance;
				}
				// The icon depends on the icon name: any name containing "visa" or "card" gets the
				// credit card icon, and all others get the wallet icon.
				int icon = acc.getIcon().contains("visa") || acc.getIcon().contains("card") ? R.drawable.ic_credit_card_black_18dp : R.drawable.ic_account_balance_wallet_black_18dp;
				// The item id i is the account's index, which onNavigationItemSelected uses to
				// look the account up. The formatted balance is added in brackets only when it is
				// not zero, so an account with balance 0 shows its title alone.
				navigationMenu.add(NAV_GROUP_ACCOUNTS, i, 0, acc.getTitle() + (accountBalance != 0 ? " (" + FuelHelper.formatCurrency(accountBalance) + ")" : "")).setIcon(icon);
			}
		}

		TextView balanceTextView = (TextView) navigationView.findViewById(R.id.balance);
		balanceTextView.setText(FuelHelper.formatCurrency(balance));


		Resources res = getResources();
		String[] slogans = res.getStringArray(R.array.app_slogans); // get string from xml

		Random ran = new Random();
		// Random.nextInt throws for a bound of 0, so app_slogans must hold at least one entry.
		int sloganIndex = ran.nextInt(slogans.length);

		TextView sloganView = (TextView) navigationView.findViewById(R.id.slogan);
		sloganView.setText(slogans[sloganIndex]);

		mainView = settings.getString("main_page", "");

		// A search submitted from the toolbar search view starts this activity with ACTION_SEARCH.
		// The query then opens a filtered history instead of the main page.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			showHistory(query, true);
		} else {
			// Chooses the starting fragment from the main_page setting, falling back to the
			// dashboard. onBackPressed repeats the same chain.
			if (mainView.matches(FRAGMENT_ACCOUNTS)) {
				showAccounts();
			} else if (mainView.matches(FRAGMENT_PLANNED)) {
				showPlanned();
			} else if (mainView.matches(FRAGMENT_HISTORY)) {
				showHistory();
			} else if (mainView.matches(FRAGMENT_REPORT)) {
				showReport();
			} else if (mainView.matches(FRAGMENT_CATEGORIES)) {
				showCategories();
			} else {
				showDashboard();
			}
		}


		adapter = new AccountsAdapter(this, cursor, true);
	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}


	/**
	 * Like each show method, it replaces flContent with a new fragment instance, sets the title
	 * and subtitle, records currentView, recomputes isMainView and shows or hides the FAB.
	 */
	private void showDashboard() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		Fragment fragment = Dashboard.newInstance();
		setTitle(R.string.app_name);
		toolbar.setSubtitle(null);
		fragmentManager.beginTransaction()
				.replace(R.id.flContent, fragment)
				.commit();

		currentView = FRAGMENT_DASHBOARD;
		// isMainView is true when the view shown is the user's configured main page. Back then
		// leaves the activity, and otherwise Back returns to that page. The dashboard counts as
		// the main page when the setting is empty.
		isMainView = (mainView.matches("") || mainView.matches(FRAGMENT_DASHBOARD));
		fab.show();
	}

	private void showAccounts() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = Accounts.newInstance();
		setTitle(R.string.accounts);
		toolbar.setSubtitle(null);
		fragmentManager.beginTransaction()
				.replace(R.id.flContent, fragment)
				.commit();

		currentView = FRAGMENT_ACCOUNTS;
		isMainView = mainView.matches(FRAGMENT_ACCOUNTS);
		fab.hide();
	}

	private void showPlanned() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = Planned.newInstance();
		setTitle(R.string.planned);
		toolbar.setSubtitle(null);
		fragmentManager.beginTransaction()
				.replace(R.id.flContent, fragment)
				.commit();

		currentView = FRAGMENT_PLANNED;
		isMainView = mainView.matches(FRAGMENT_PLANNED);
		fab.hide();
	}

	/**
	 * Shows the history of all accounts.
	 */
	private void showHistory() {
		showHistory(null);
	}

	/**
	 * Public so that onShowHistory and code outside this class can open the history of one
	 * account. A non-null account filters by its id and shows its title as the subtitle, and null
	 * shows all accounts.
	 */
	public void showHistory(Account account) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment;

		if (account != null) {
			fragment = History.newInstance(account.getId());
			toolbar.setSubtitle(account.getTitle());
		} else {
			fragment = History.newInstance();
			toolbar.setSubtitle(null);
		}

		setTitle(R.string.history);
		fragmentManager.beginTransaction()
				.replace(R.id.flContent, fragment)
				.commit();

		currentView = FRAGMENT_HISTORY;
		isMainView = mainView.matches(FRAGMENT_HISTORY);
		fab.hide();

	}

	/**
	 * The boolean only tells this overload apart from the others. Unlike the other history views,
	 * this search view shows the FAB.
	 */
	private void showHistory(String query, boolean search) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment;

		fragment = History.newInstance(query);
		toolbar.setSubtitle("Search: " + query);

		setTitle(R.string.history);
		fragmentManager.beginTransaction()
				.replace(R.id.flContent, fragment)
				.commit();

		currentView = FRAGMENT_HISTORY;
		isMainView = mainView.matches(FRAGMENT_HISTORY);
		fab.show();
	}

	/**
	 * The report view is a bar chart fragment.
	 */
	private void showReport() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = BarChart.newInstance();
		setTitle(R.string.report);
		toolbar.setSubtitle(null);
		fragmentManager.beginTransaction()
				.replace(R.id.flContent, fragment)
				.commit();

		currentView = FRAGMENT_REPORT;
		isMainView = mainView.matches(FRAGMENT_REPORT);
		fab.hide();
	}

	private void showCategories() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = Categories.newInstance();
		setTitle(R.string.categories);
		toolbar.setSubtitle(null);
		fragmentManager.beginTransaction()
				.replace(R.id.flContent, fragment)
				.commit();

		currentView = FRAGMENT_CATEGORIES;
		isMainView = mainView.matches(FRAGMENT_CATEGORIES);
		fab.hide();
	}

	/**
	 * An open drawer is closed first. Otherwise, a view that is not the main page returns to the
	 * main page, and only the main page hands Back to the system. Example: with main_page
	 * "history" and the accounts view shown, Back shows history and sets isMainView, and the next
	 * Back leaves.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			if (!isMainView) {
				if (mainView.matches(FRAGMENT_ACCOUNTS)) {
					showAccounts();
				} else if (mainView.matches(FRAGMENT_HISTORY)) {
					showHistory();
				} else if (mainView.matches(FRAGMENT_PLANNED)) {
					showPlanned();
				} else if (mainView.matches(FRAGMENT_REPORT)) {
					showReport();
				} else if (mainView.matches(FRAGMENT_CATEGORIES)) {
					showCategories();
				} else {
					showDashboard();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_main_top, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		// The search view and the saldo and transfer items come from the activity_main_top menu.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		// Get the search menu.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);


		// Assumes current activity is the searchable activity
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// When getIsDisallowAlpha returns true, the saldo and transfer actions are hidden from the
		// menu.
		if(StatsMiner.getIsDisallowAlpha()){
			menu.findItem(R.id.action_saldo).setVisible(false);
			menu.findItem(R.id.action_transfer).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every id handled here. Any other id is passed on to the superclass.
		boolean isProcessed = true;

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
		} else if (id == R.id.action_sync) {
			new Synchronization().execute();
		} else if (id == R.id.action_saldo) {

			// The task gets handler so it can send messages to this activity, and it runs with
			// this activity as its parameter. The snackbar's cancel action calls cancel(true),
			// which may interrupt the running task.
			final SaldoRefreshTask saldoTask = new SaldoRefreshTask();
			saldoTask.useHandler(handler);
			saldoTask.execute(this);

			Snackbar.make(findViewById(R.id.drawer_layout), "Recalculating saldo..", Snackbar.LENGTH_LONG)
					.setAction(R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							saldoTask.cancel(true);
						}
					}).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();
		} else if (id == R.id.action_request_entities) {
			Snackbar.make(findViewById(R.id.drawer_layout), "Requesting entities..", Snackbar.LENGTH_LONG).setAction("Action", null).show();
			// Each tap starts its own thread, so two taps in a row run two downloads at the same
			// time.
			new Thread(updateEntities).start();
		} else if (id == R.id.action_add) {
			startActivity(new Intent(MainActivity.this, FormActivity.class));
		} else if (id == R.id.action_transfer) {
			showTransferDialog();
		} else {
			isProcessed = super.onOptionsItemSelected(item);
		}


		return isProcessed;
	}

	/**
	 * Account items are checked by group first. Their ids are plain indexes starting at 0, unlike
	 * the resource ids of the fixed items. Every branch closes the drawer, the account branch
	 * through onShowHistory.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		boolean isProcessed = true;

		int id = item.getItemId();
		int groupId = item.getGroupId();
		C.log("grouP: " + groupId);
		if (groupId == NAV_GROUP_ACCOUNTS) {
			// The id is the index given to the item in onCreate, so it points into accounts.
			Account account = accounts.get(id);
			onShowHistory(account);
		} else if (id == R.id.nav_accounts) {
			showAccounts();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);

		} else if (id == R.id.nav_history) {
			showHistory();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);

		} else if (id == R.id.nav_planner) {
			// The planner item opens the dashboard.
			showDashboard();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);

		} else if (id == R.id.nav_planned) {
			showPlanned();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);

		} else if (id == R.id.nav_categories) {
			showCategories();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);

		} else if (id == R.id.nav_report) {
			showReport();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);

		} else {
			// Any unmatched item replaces the content with a placeholder fragment and leaves
			// currentView and isMainView unchanged.
			AppFragment fragment = Placeholder.newInstance("Nothing to show here.");

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.flContent, fragment)
					.commit();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);
		}


		return isProcessed;
	}

	/**
	 * Opens the history of one account and closes the drawer, for callers outside the drawer as
	 * well.
	 */
	public void onShowHistory(Account account) {
		showHistory(account);


		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
	}

	public void onSaldoRefresh() {
		// Passes 0 as the account id.
		this.onSaldoRefresh(0);
	}

	/**
	 * Works like the saldo menu action, but first sets the account on the task.
	 */
	public void onSaldoRefresh(int accountId) {
		final SaldoRefreshTask saldoTask = new SaldoRefreshTask();
		saldoTask.useHandler(handler);
		saldoTask.setAccount(accountId);
		saldoTask.execute(this);

		Snackbar.make(findViewById(R.id.drawer_layout), "Recalculating saldo..", Snackbar.LENGTH_LONG)
				.setAction(R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saldoTask.cancel(true);
					}
				}).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();
	}

	/**
	 * Returns the first adapter entry whose Account is not equal to currentAccount, or null when
	 * the adapter is empty or every entry equals it. Each value is parsed as an integer account
	 * id, so a value that is not a number throws. Example: entries 4 and 9 with current 4 return
	 * account 9.
	 */
	private Account getNextAccount(ArrayAdapter<SpinnerData> adapter, Account currentAccount) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Account account = new Account(Integer.parseInt(adapter.getItem(i).getValue()));
			if (!account.equals(currentAccount)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Builds the transfer dialog. Two spinners share one account adapter, their listeners keep the
	 * from and to accounts apart by swapping them, and the button checks the input before calling
	 * TransactionHelper.transfer.
	 */
	private void showTransferDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_transfer);
		// The spinner listeners replace this title with the real account titles whenever a
		// selection is made.
		dialog.setTitle(getString(R.string.transfer_from_x_to_y, "2323", "2323"));

		SpinnerData[] items = DataProvider.getAccounts();

		// Both spinners use this same adapter. They list the same accounts in the same order,
		// which lets a position found on one spinner be set on the other.
		final ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final EditText created = (EditText) dialog.findViewById(R.id.created);
		// Filled with the current time in "yyyy-MM-dd HH:mm:ss". The same text is later parsed by
		// dateTimeToUnix, so edits must keep this pattern.
		created.setText(DateTimeHelper.formatTime(DateTimeHelper.getNowTime(), "yyyy-MM-dd HH:mm:ss"));

		final Spinner accountFromView = (Spinner) dialog.findViewById(R.id.account_from);
		accountFromView.setAdapter(adapter);
		final Spinner accountToView = (Spinner) dialog.findViewById(R.id.account_to);
		accountToView.setAdapter(adapter);
		final EditText sumView = (EditText) dialog.findViewById(R.id.sum);


		// When the newly chosen from account equals the current to account, to becomes the old
		// from account (a swap), or the next different account if no from account was set yet.
		// Example: from A, to B, then B is chosen as from, and to becomes A.
		accountFromView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int accountId = DataProvider.getAccountId(position);
				Account account = new Account(accountId);

				if (transferAccountTo != null && transferAccountTo.equals(account) && transferAccountFrom != null) {
					transferAccountTo = transferAccountFrom;
					accountToView.setSelection(DataProvider.getPosition(accountFromView, transferAccountTo.getId()));
				} else if (transferAccountTo != null && transferAccountTo.equals(account)) {
					transferAccountTo = getNextAccount(adapter, account);
					accountToView.setSelection(DataProvider.getPosition(accountFromView, transferAccountTo.getId()));
				}

				transferAccountFrom = account;


				// The hint shows a zero amount in the from account's currency, and the title shows
				// "-" while no to account is set.
				dialog.setTitle(getString(R.string.transfer_from_x_to_y, transferAccountFrom.getTitle(), (transferAccountTo != null ? transferAccountTo.getTitle() : "-")));
				sumView.setHint(FuelHelper.formatCurrency(0, transferAccountFrom.getCurrency()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		// When no to account is set and the chosen one equals the from account, the next different
		// account is selected, which calls this listener again. When a to account is set, choosing
		// the from account swaps the two.
		accountToView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int accountId = DataProvider.getAccountId(position);
				Account account = new Account(accountId);


				if (transferAccountFrom.equals(account) && transferAccountTo == null) {
					account = getNextAccount(adapter, transferAccountFrom);
					if (account != null) {
						accountToView.setSelection(DataProvider.getPosition(accountToView, account.getId()));
					}
				} else if (transferAccountFrom.equals(account) && transferAccountTo != null) {
					transferAccountFrom = transferAccountTo;
					accountFromView.setSelection(DataProvider.getPosition(accountFromView, transferAccountFrom.getId()));
				} else if (transferAccountFrom.equals(account)) {
					transferAccountFrom = getNextAccount(adapter, account);
					accountFromView.setSelection(DataProvider.getPosition(accountFromView, transferAccountFrom.getId()));
				}

				transferAccountTo = account;

				// Either side may still be null at this point, so both sides fall back to "-".
				dialog.setTitle(getString(R.string.transfer_from_x_to_y, (transferAccountFrom != null ? transferAccountFrom.getTitle() : "-"), (transferAccountTo != null ? transferAccountTo.getTitle() : "-")));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// For an ArrayAdapter an item id equals its position, so the cast id indexes the adapter
		// directly.
		if (!adapter.isEmpty()) {
			C.log(adapter.getItem((int) accountFromView.getSelectedItemId()).getValue());
			C.log(adapter.getItem((int) accountToView.getSelectedItemId()).getValue());
		}

		Button transferButton = (Button) dialog.findViewById(R.id.transfer);
		transferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks in order: a from account, a to account, the same currency on both sides,
				// a non-empty amount and a non-zero amount. A failed check shows a toast and
				// leaves the dialog open.
				if (transferAccountFrom == null) {
					Toast.makeText(getApplicationContext(), "Where from transfer?", Toast.LENGTH_SHORT).show();
				} else if (transferAccountTo == null) {
					Toast.makeText(getApplicationContext(), "Where to transfer?", Toast.LENGTH_SHORT).show();
				} else if (!transferAccountFrom.getCurrency().matches(transferAccountTo.getCurrency())) {
					Toast.makeText(getApplicationContext(), "Currency conversion not supported!", Toast.LENGTH_SHORT).show();
				} else if (sumView.getText().toString().matches("")) {
					Toast.makeText(getApplicationContext(), "Entered amount is empty!", Toast.LENGTH_SHORT).show();
				} else {
					float sum = Float.parseFloat(sumView.getText().toString());
					// The sign is dropped, so "-5" moves the same amount as "5" and the direction
					// comes only from the two spinners.
					sum = Math.abs(sum);
					if (sum == 0) {
						Toast.makeText(getApplicationContext(), "Entered amount is empty!", Toast.LENGTH_SHORT).show();
					} else {
						// The entered amount is converted to hundredths and rounded. For example,
						// 12.5 becomes 1250, which is the integer unit passed to
						// TransactionHelper.transfer and to formatCurrency.
						sum *= 100;
						final View parentLayout = findViewById(R.id.drawer_layout);
						// The amount is passed in hundredths with the to account's currency, which
						// equals the from currency after the check above, and the created text is
						// converted to a Unix time.
						if (TransactionHelper.transfer(transferAccountFrom.getId(), transferAccountTo.getId(), Math.round(sum), transferAccountTo.getCurrency(), DateTimeHelper.dateTimeToUnix(created.getText().toString()))) {

							String message = FuelHelper.formatCurrency(Math.round(sum)) + " successfully transfered from " +
									transferAccountFrom.getTitle() + " to " + transferAccountTo.getTitle();

							Snackbar.make(parentLayout, message, Snackbar.LENGTH_LONG)
									.setAction(R.string.cancel, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
										}
									}).setActionTextColor(getResources().getColor(android.R.color.holo_green_light)).show();

						} else {
							String message = "Error transfering " + FuelHelper.formatCurrency(Math.round(sum)) + " from " +
									transferAccountFrom.getTitle() + " to " + transferAccountTo.getTitle();
							Snackbar.make(parentLayout, message, Snackbar.LENGTH_LONG)
									.setAction(R.string.cancel, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
										}
									}).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();
						}
						// Closes the dialog after success or failure of the transfer. Only a
						// failed check above keeps it open.
						dialog.dismiss();
					}
				}
			}
		});


		dialog.show();
	}

	/**
	 * Uploads the local transactions that match the status filter one at a time. For each upload
	 * the server accepts, it marks the row as synchronized and stores the account balance the
	 * server returned. The result is 2 when sync is turned off, 0 when the query returns no
	 * cursor, and 1 otherwise.
	 */
	private class Synchronization extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog mDialog;
		private ThreadHandler mHandler = null;

		/**
		 * Sets the handler that gets HANDLER_COMPLETE_PROGRESS in onPostExecute. Without it, no
		 * completion message is sent.
		 */
		public void useHandler(ThreadHandler handler) {
			mHandler = handler;
		}

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(MainActivity.this);
			mDialog.setMessage("Sending data to server..");
			// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.show();
		}


		@Override
		protected Integer doInBackground(Void... params) {

			// Sync is off unless the allow_sync setting is true. No query or request is made in
			// that case.
			if (!settings.getBoolean("allow_sync", false)) {
				C.log("Synchronization is DISABLED.", "SYNC");
				return 2;
			}
			C.log("doInBackground..");
			Cursor cursor = getApplicationContext().getContentResolver().query(Transaction.getContentUri(), null, "t.status_id = 1 AND t.transaction_status_id = 2", null, null);
			if (cursor == null) {
				return 0;
			} else {
				long progress_count = 0;

				if (cursor.moveToFirst()) {
					do {
						progress_count++;
						// Percent of rows handled, computed in long arithmetic. Example: row 3 of
						// 8 gives 300 / 8 = 37.
						publishProgress((int) (progress_count * 100 / cursor.getCount()));


						Transaction transaction = new Transaction(cursor);
						// This request uses the "server" setting, defaulting to
						// SettingsActivity.DEFAULT_SERVER, and not the StatsMiner.SERVER_URL used
						// by updateEntities.
						URLHandler url = new URLHandler(StatsMiner.getAppContext(), settings.getString("server", SettingsActivity.DEFAULT_SERVER) + "/api/stats/add");

						try {
							url.addParam("accessToken", settings.getString("access_token", ""));
							url.addParam("secret", settings.getString("secret", ""));
							url.addParam("language", StatsMiner.getAppLanguage());

							url.addParam("accountId", transaction.getAccountId());
							url.addParam("categoryId", transaction.getCategoryId());
							url.addParam("projectId", transaction.getProjectId());
							url.addParam("sum", transaction.getSum());
							url.addParam("currency", transaction.getCurrency());
							url.addParam("created", "" + transaction.getCreated());
							url.addParam("comments", transaction.getComments());
							url.addParam("extra", transaction.getExtra());
							url.addParam("statusId", transaction.getTransactionStatusId());
							url.addParam("deviceTransactionId", transaction.getId());
							url.addParam("deviceTransferId", transaction.getTransferId());

							byte[] bytes = Base64.decode(url.executeHttpPost(), Base64.DEFAULT);
							Model model = new Model(bytes);

							if (model.isReady()) {
								// The meta object must hold id for the local transaction row, and
								// _id, balance and currency for the account. A missing key throws
								// into the catch below.
								JSONObject meta = (JSONObject) model.getMeta();

								if (meta == null) {
									C.log("Meta is null! Unable to update record!", "ERROR");
								} else {
									ContentValues values = new ContentValues();
									values.put("updated", DateTimeHelper.getNowTime());
									values.put("status_id", Transaction.STATUS_SYNCHRONIZED);

									// The adapter is refreshed only when a row actually changed.
									// The message goes through handler because this code runs on
									// the background thread.
									if (getContentResolver().update(Transaction.CONTENT_URI, values, "_id = " + meta.getInt("id"), null) > 0) {
										handler.sendEmptyMessage(HANDLER_NOTIFY_ADAPTER);
									}

									C.log("Balance of Account #" + meta.getInt("_id") + ": " + meta.getInt("balance"));
									ContentValues accountValues = new ContentValues();
									// The account's local balance and currency are replaced by the
									// server's values, not recalculated on the device.
									accountValues.put("balance", meta.getInt("balance"));
									accountValues.put("currency", meta.getString("currency"));
									accountValues.put("updated", DateTimeHelper.getNowTime());
									getContentResolver().update(Account.getContentUri(), accountValues, "_id = " + meta.getInt("_id"), null);
								}

								C.log(model.getRaw());
							} else {
								C.log(model.getMessage(), "API");

								Bundle bundle = new Bundle();
								bundle.putString("message", model.getMessage());

								Message msg = new Message();
								msg.what = ThreadHandler.SHOW_MESSAGE;
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							C.log(e.getMessage(), "ERROR");

							Bundle bundle = new Bundle();
							bundle.putString("message", e.getMessage());

							Message msg = new Message();
							msg.what = ThreadHandler.SHOW_MESSAGE;
							msg.setData(bundle);
							handler.sendMessage(msg);
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			C.log("" + progress[0], "PROGRESS");
			// Runs on the UI thread. The dialog's default maximum of 100 matches the percent
			// values.
			mDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Result 2 means sync is off and sends a message. Results 0 and 1 only close the
			// dialog and send the completion message when a handler was set.
			if (result == 2) {
				mDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("message", "Synchronization is disabled!");

				Message msg = new Message();
				msg.what = ThreadHandler.SHOW_MESSAGE;
				msg.setData(bundle);
				handler.sendMessage(msg);
			} else {
				mDialog.dismiss();

				if (mHandler != null) {
					Bundle bundle = new Bundle();
					Message msg = new Message();
					msg.what = HANDLER_COMPLETE_PROGRESS;
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}
		}
	}
}
