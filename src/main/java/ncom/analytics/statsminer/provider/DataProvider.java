/*
 * Reads accounts, categories and projects from the app's content provider through the application
 * context, and turns each row into a SpinnerData holding the id, the display text and the id as a
 * string value. The position getters rebuild the whole list on every call and parse the value at
 * that index back to an int. The title lookups scan the list for a matching value. Categories come
 * in "pos" order and are indented by level, and projects get a leading "-- no project --" entry.
 * The two getPosition overloads map an id or a string back to a list index.
 */
package ncom.analytics.statsminer.provider;

import android.content.Context;
import android.database.Cursor;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.model.Account;
import ncom.analytics.model.Category;
import ncom.analytics.model.Project;
import ncom.analytics.model.SpinnerData;

public class DataProvider {
	
	DataProvider(){}
	
	/**
	 * The position is an index into the list from getAccounts(), newest first; a position at or
	 * past the end gives 0. For example, position 2 with three accounts returns the parsed id of
	 * the third row.
	 */
	public static int getAccountId(int position){
		SpinnerData[] accounts = getAccounts();
		int accountId = 0;
		if( accounts.length > position && accounts.length != 0 ){
			SpinnerData sd = accounts[position];
			accountId = Integer.parseInt(sd.getValue());
		}
		return accountId;
	}
	
	public static int getCategoryId(int position){
		SpinnerData[] categories = getCategories();
		int categoryId = 0;
		if( categories.length > position && categories.length != 0 ){
			SpinnerData sd = categories[position];
			categoryId = Integer.parseInt(sd.getValue());
		}
		return categoryId;
	}
	
	/**
	 * Index 0 of getProjects() is the "-- no project --" entry with value "0", so position 0
	 * yields 0, just as an out-of-range position does.
	 */
	public static int getProjectId(int position){
		SpinnerData[] projects = getProjects();
		int projectId = 0;
		if( projects.length > position && projects.length != 0 ){
			SpinnerData sd = projects[position];
			projectId = Integer.parseInt(sd.getValue());
		}
		return projectId;
	}
	
	/**
	 * Returns the text of the first category whose value equals the id, or "" if none does. The
	 * text keeps its "--" level indent.
	 */
	public static String getCategoryTitleById(int id){
		String categoryId = id + "";
		SpinnerData[] categories = getCategories();
		String title = "";
		
		for( int i = 0; i < categories.length; i++){
			SpinnerData sd = categories[i];
			// matches() must match the whole value, so for an all-digit id the test is exact: "12"
			// matches "12" but not "123".
			if( sd.getValue().matches( categoryId ) == true ){
				title = sd.getSpinnerText();
				break;
			}
		}
		return title;
	}
	
	public static String getProjectTitleById(int id){
		String projectId = id + "";
		SpinnerData[] projects = getProjects();
		String title = "";
		
		for( int i = 0; i < projects.length; i++){
			SpinnerData sd = projects[i];
			if( sd.getValue().matches( projectId ) == true ){
				title = sd.getSpinnerText();
				break;
			}
		}
		return title;
	}
	
	public static String getAccountTitleById(int id){
		String accountId = id + "";
		SpinnerData[] accounts = getAccounts();
		String title = "";
		
		for( int i = 0; i < accounts.length; i++){
			SpinnerData sd = accounts[i];
			if( sd.getValue().matches( accountId ) == true ){
				title = sd.getSpinnerText();
				break;
			}
		}
		return title;
	}
	
	public static SpinnerData[] getAccounts(){
	
		Context context = StatsMiner.getAppContext();
		// Rows come newest first ("updated DESC"), so spinner indices follow that order.
		Cursor accountsCursor = context.getContentResolver().query(Account.getContentUri(), null, null, null, "updated DESC");
		SpinnerData[] result;
		
		if( accountsCursor == null ){
			result = new SpinnerData[0];
		}else{
			// The array is sized from the row count and filled in cursor order. An empty cursor
			// gives a zero-length array, and a null cursor is handled above the same way.
			result = new SpinnerData[accountsCursor.getCount()];
			if( accountsCursor.moveToFirst() ){
				int i = 0;
				do {
					Account account = new Account(accountsCursor);
					SpinnerData spinnerData = new SpinnerData( account.getId(), account.getTitle(), account.getId() + "" );
					result[i] = spinnerData;
					i++;
				} while (accountsCursor.moveToNext());
			}
			
			accountsCursor.close();
		}
		
		return result;
	}
	
	public static SpinnerData[] getCategories(){
		Context context = StatsMiner.getAppContext();
		Cursor categoriesCursor = context.getContentResolver().query(Category.getContentUri(), null, null, null, "pos ASC");
		SpinnerData[] result;
		
		if( categoriesCursor == null ){
			result = new SpinnerData[0];
		}else{
			result = new SpinnerData[categoriesCursor.getCount()];
			if( categoriesCursor.moveToFirst() ){
				int i = 0;
				do {
					Category category = new Category(categoriesCursor);
					
					// Each level adds one "--" before a space, so a title "Food" at level 2
					// becomes "---- Food". Level 0 or below shows the bare title.
					int level = category.getInc();
					String spinnerText = (level > 0 ? repeat("--", level) + " " : "") + category.getTitle();
					
					SpinnerData spinnerData = new SpinnerData( category.getId(), spinnerText, category.getId() + "" );
					result[i] = spinnerData;
					i++;
				} while (categoriesCursor.moveToNext());
			}
			
			
			categoriesCursor.close();
		}
		
		return result;
	}
	
	
	/**
	 * Same list as getCategories(), with no placeholder entry.
	 */
	public static SpinnerData[] getCategoriesById(){
		return getCategoriesById( null );
	}


	/**
	 * A non-null title becomes an extra first entry with id 0 and value "0", so the array is one
	 * longer and the categories start at index 1. With a null title, the result matches
	 * getCategories().
	 */
	public static SpinnerData[] getCategoriesById( String title ){
		Context context = StatsMiner.getAppContext();
		Cursor categoriesCursor = context.getContentResolver().query(Category.getContentUri(), null, null, null, "pos ASC");
		SpinnerData[] result;
		
		if( categoriesCursor == null ){
			result = new SpinnerData[0];
		}else{
			int i = 0;
			if( title != null ){
				result = new SpinnerData[categoriesCursor.getCount()+1];
				SpinnerData spinnerData = new SpinnerData( 0, title, "0" );
				result[0] = spinnerData;
				i =1;
			}else{
				result = new SpinnerData[categoriesCursor.getCount()];
			}
			
			if( categoriesCursor.moveToFirst() ){
				do {
					Category category = new Category(categoriesCursor);
					
					int level = category.getInc();
					String spinnerText = (level > 0 ? repeat("--", level) + " " : "") + category.getTitle();
					
					SpinnerData spinnerData = new SpinnerData( category.getId(), spinnerText, category.getId() + "" );
					result[i] = spinnerData;
					i++;
				} while (categoriesCursor.moveToNext());
			}
			
			categoriesCursor.close();
		}
		
		return result;
	}
	
	/**
	 * Recursion concatenates n copies of s, so repeat("--", 3) gives "------". When n is zero or
	 * negative it returns "".
	 */
	public static String repeat(String s, int n) {
	    if(n <= 0) return "";
	    return s + repeat(s, n-1);
	}
	
	public static SpinnerData[] getProjects(){
		Context context = StatsMiner.getAppContext();
		// No sort order is passed, so rows come in the provider's default order.
		Cursor projectsCursor = context.getContentResolver().query(Project.getContentUri(), null, null, null, null);
		SpinnerData[] result;
		
		if( projectsCursor == null ){
			result = new SpinnerData[0];
		}else{
			// One slot beyond the row count is reserved for the placeholder at index 0, and rows
			// fill from index 1. A null cursor yields an empty array with no placeholder.
			result = new SpinnerData[projectsCursor.getCount()+1];
			SpinnerData title = new SpinnerData( "-- no project --", "0" );
			result[0] = title;
			if( projectsCursor.moveToFirst() ){
				int i = 1;
				do {
					Project project = new Project(projectsCursor);
					SpinnerData spinnerData = new SpinnerData( project.getId(), project.getTitle(), project.getId() + "" );
					result[i] = spinnerData;
					i++;
				} while (projectsCursor.moveToNext());
			}
			
			projectsCursor.close();
		}
		
		return result;
	}

	/**
	 * Builds exactly the same list as getProjects().
	 */
	public static SpinnerData[] getProjectsNEW(){
		Context context = StatsMiner.getAppContext();
		Cursor projectsCursor = context.getContentResolver().query(Project.getContentUri(), null, null, null, null);
		SpinnerData[] result;
		
		if( projectsCursor == null ){
			result = new SpinnerData[0];
		}else{
			result = new SpinnerData[projectsCursor.getCount()+1];
			SpinnerData title = new SpinnerData( "-- no project --", "0" );
			result[0] = title;
			if( projectsCursor.moveToFirst() ){
				int i = 1;
				do {
					Project project = new Project(projectsCursor);
					SpinnerData spinnerData = new SpinnerData( project.getId(), project.getTitle(), project.getId() + "" );
					result[i] = spinnerData;
					i++;
				} while (projectsCursor.moveToNext());
			}
			
			projectsCursor.close();
		}
		
		return result;
	}
	
	/**
	 * The adapter's items must be SpinnerData for the cast to hold. Returns the first index whose
	 * item id equals itemId, or 0 when none does, which cannot be told apart from a match at index
	 * 0.
	 */
	public static int getPosition( Spinner spinner, int itemId ){
		SpinnerAdapter adapter = spinner.getAdapter();
		int index = 0;
		if( adapter.getCount() != 0 ){
			for( int i = 0;  i < adapter.getCount(); i++ ){
				SpinnerData item = (SpinnerData) adapter.getItem(i);
				if( item.getItemId() == itemId ){
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * Compares with equals and returns the first matching index, or 0 when nothing matches or the
	 * array is empty.
	 */
	public static int getPosition( String[] items, String item ){
		int index = 0;
		if( items.length != 0 ){
			for( int i = 0;  i < items.length; i++ ){
				String viewItem = items[i];
				if( viewItem.equals(item) ){
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	


}
