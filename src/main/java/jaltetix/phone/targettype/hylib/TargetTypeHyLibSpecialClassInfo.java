/*
 * Builds a library search page: a keyword box with option spinners, a barcode scan button, and
 * optional blocks for course-based groupings and new-book covers. onCreateView calls toLoadData,
 * which starts the search-options request; its callback builds the spinners and search handlers in
 * setView, then starts the course-info and new-book requests created alongside it. Course rows are
 * written into the local SQLite table SpecifiedBook by insertToDB and counted back by getCount for
 * setListView. Searches, scans and list taps replace the realtabcontent container with another
 * fragment, passing an action string of the form "module:method&parameter=name:value".
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.BookQueryItemsSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.ReaderInfoSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.SpecialClassInfoSynchronizeTask;
import jaltetix.phone.parser.SAXBookQueryItemsXmlHandler;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;
import jaltetix.phone.parser.SAXSpecialClassInfoXmlHandler;
import jaltetix.phone.template.hylib.TextListPageAdapter;
import jaltetix.phone.utils.DownloadWebPicture;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view root contentView and listViewTouchListener are not declared here, so they come from
 * TargetTypeHyLibPage. The async callbacks below read contentView, which onCreateView assigns
 * right after toLoadData starts the first request.
 */
public class TargetTypeHyLibSpecialClassInfo extends TargetTypeHyLibPage {
	/**
	 * Comma-joined values chosen in the multi-select spinner, sent by checkInput as the keepsite
	 * tmpParams entry; stays null until the user first confirms a selection.
	 */
	protected String keepsiteResult;
	/**
	 * One map per search option group with keys "id", "multiSection" and "item". Entry i matches
	 * child i of spinnerLayout, because setView adds exactly one spinner per entry in order.
	 */
	protected List<Map<String, Object>> getItemList;
	private LinearLayout spinnerLayout;
	/**
	 * The course-info and new-book tasks are created only when their resource flags are "true",
	 * and are started only from the search-options callback.
	 */
	private BookQueryItemsSynchronizeTask bookQueryItemsTask;
	private SpecialClassInfoSynchronizeTask specialClassInfoTask;
	private ReaderInfoSynchronizeTask newBooksItemsTask;	
	/**
	 * action comes from the arguments or falls back to module:method; fieldValue keeps the last
	 * value picked in a spinner tagged "field".
	 */
	private String node2Id, title, action, module, fieldValue, needLogin;
	/**
	 * newBooks, newBooksAttributes, rowParams, dispTags and dispTagTypes are all filled from one
	 * new-book response; the first three are indexed per book and the last two are parallel lists.
	 */
	private List<Map<String, Object>> newBooks;
	private List<Map<String, Object>> newBooksAttributes;
	private ArrayList<ArrayList<Map<String, String>>> rowParams;
	private List<String> dispTags;
	private List<String> dispTagTypes;
	private List<Map<String, String>> getItems;
	ArrayList<String> spinnerListText, spinnerListValue;
	private User user;
	/**
	 * The helper and database are reopened on each getCount and insertToDB call; cursor is kept so
	 * onDestroy can close it.
	 */
	private HylibDataBaseHelper mHelper;
	private SQLiteDatabase mDB;
	private Cursor cursor;
	BaseAdapter adapter;
	/**
	 * Action mode taken from the list adapter in onStop so it can be finished there.
	 */
	ActionMode mMode;
	/**
	 * Reads the navigation arguments; getArguments must not return null, as every value is read
	 * from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("de", "TargetTypeHyLibSpecialClassInfo onCreate");
		final Bundle bundle = getArguments();
		node2Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		module = bundle.getString(ConstantClass.XML_ATTRIBUTE_MODULE);
		String method = bundle.getString(ConstantClass.XML_ATTRIBUTE_METHOD);		
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		action = bundle.getString(ConstantClass.XML_ATTRIBUTE_ACTION); 
		ConstantClass.showLog("create action", action+"123");
		// With no action argument, module "BookSearchModel" and method "BookQuery" give the action
		// "BookSearchModel:BookQuery".
		if(action==null||action.length()==0){
			action = module+":"+method;
		}
		ConstantClass.showLog("de", "node2Id=" + node2Id);	
		ConstantClass.showLog("de oncreate", "action=" + action);
		
	}
	
	/**
	 * Clears the container, resets the spinner lists, starts loading, then inflates the layout;
	 * spinners and lists are added later by the request callbacks, not here.
	 */
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// Create, if necessary, and
		// return the view hierarchy
	
		container.removeAllViews();
		spinnerListText = new ArrayList<String>();
		spinnerListValue = new ArrayList<String>();
		user = User.getUser();
		toLoadData();
			
		contentView = inflater.inflate(
				R.layout.lp_hylib_book_query_module, container, false);
		
		LinearLayout searchZone = (LinearLayout) contentView.findViewById(R.id.searchZone);
		searchZone.setVisibility(View.VISIBLE);
		
		LinearLayout teachZone = (LinearLayout) contentView.findViewById(R.id.teach_zone);
		// The teacher and new-book zones appear only when their string resources equal "true";
		// toLoadData checks the same resources to decide which tasks to create.
		if (this.getString(R.string.show_teacher_zone).equals("true") ) {
			teachZone.setVisibility(View.VISIBLE);
		}
		
		LinearLayout newBooksZone = (LinearLayout) contentView.findViewById(R.id.new_books_zone);
		LinearLayout newBookListBtnContainer = (LinearLayout) contentView.findViewById(R.id.new_books_list_btn_container);
		if (this.getString(R.string.show_new_books_zone).equals("true") ) {
			newBooksZone.setVisibility(View.VISIBLE);
			newBookListBtnContainer.setVisibility(View.VISIBLE);
			
			// Opens the full new-book list through ConstantClass.gotoClass with the hylib target
			// and the NewBookList method.
			Button btnNewBookList = (Button) contentView.findViewById(R.id.btn_new_book_list);
			btnNewBookList.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View arg0) { 
					Bundle bundle = new Bundle();
					bundle.putString("targetType", "hylib");
					bundle.putString("module", "BookSearchModel");
					bundle.putString("method", "NewBookList");
					bundle.putString("title", "新書介紹");
					bundle.putString("text", "新書介紹");
					ConstantClass.gotoClass(getActivity(), bundle, 0);
				}
            });
		}
		
		
		
		// Refreshes the options menu and shows this page's title with no subtitle.
		getSherlockActivity().invalidateOptionsMenu();
		MainTabActivity.setNavBarTitle(title);
		this.getSherlockActivity().setTitle(title);
		this.getSherlockActivity().getSupportActionBar().setSubtitle(null);

		
		return contentView;
	}


	
   
    /**
     * Runs a keyword search: with non-empty text it builds the action from the keyword and each
     * tagged spinner, then swaps in TargetTypeHyLibLp; with empty text it only shows a toast.
     */
    protected void checkInput(EditText search_edit){
		if (search_edit.getText().length() > 0) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			final Bundle bundle = new Bundle();
			bundle.putString("text", title);
			bundle.putString("module", "BookSearchModel");
			bundle.putString("method", "BookQuery");
			// The keyword is URL-encoded, so "data base" is sent as "data+base". With a spinner
			// tagged "field" set to value "title", the action becomes
			// "BookSearchModel:BookQuery&parameter=input:data+base&parameter=field:title".
			String action = "BookSearchModel:BookQuery&parameter=input:"+URLEncoder.encode(search_edit.getText().toString());
			// Multi-select spinners carry no tag and are skipped; their choice travels in
			// keepsiteResult instead.
			for(int i = 0; i<spinnerLayout.getChildCount(); i++){
				Spinner spinner = (Spinner) spinnerLayout.getChildAt(i);
				if(spinner.getTag()!=null){
					int p = spinner.getSelectedItemPosition();
					List<Map<String, String>> items  = (List<Map<String, String>>) getItemList.get(i).get("item");
					Map<String, String> itemOption = items.get(p);
					// Position p indexes the same item list the spinner adapter was built from, so
					// the shown text and the sent value stay matched.
					action += "&parameter="+spinner.getTag()+":"+itemOption.get("value").toString();
					if("field".equals(spinner.getTag().toString())){
						fieldValue = itemOption.get("value").toString();
					}
				}
			}
			bundle.putString("action", action);
			bundle.putBoolean("zero",true);
			bundle.putString("keyword", search_edit.getText().toString());
			ConstantClass.showLog("action", action);
			// If no spinner is tagged "field", fieldValue keeps whatever an earlier search set, or
			// null.
			bundle.putString("search_field",fieldValue);
			if(keepsiteResult!=null){
				bundle.putString("tmpParams","&parameter=keepsite:"+keepsiteResult);
			}					
			// Adding to the back stack lets the back key return to this search page.
			Fragment newFragment = new TargetTypeHyLibLp();
			newFragment.setArguments(bundle);
			ft.replace(R.id.realtabcontent, newFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		}else Toast.makeText(getActivity(),"請輸入搜尋文字",Toast.LENGTH_LONG).show();
   }

   /**
    * Called once the search options arrive; creates one spinner per option group inside
    * spinnerLayout and wires the clear, search, enter-key and scan handlers to the search box.
    */
   protected void setView(){
	   ImageView isbn_search = (ImageView) contentView.findViewById(R.id.isbn_search);
       isbn_search.setImageDrawable(ConstantClass.getPicBackdroungDrawable(getActivity(), R.drawable.scran));
       
       final EditText search_edit = (EditText)contentView.findViewById(R.id.search_edit);

        
       ImageView search_icon = (ImageView) contentView.findViewById(R.id.search_icon);
       final ImageView delete_btn = (ImageView) contentView.findViewById(R.id.search_delete);
       final ImageView search_btn = (ImageView) contentView.findViewById(R.id.search_btn);
       spinnerLayout = (LinearLayout)contentView.findViewById(R.id.spinnerLayout);

       for(int i=0; i<getItemList.size(); i++){
    	   Map<String, Object> itemDataMap = getItemList.get(i);
    	   String field = (String) itemDataMap.get("id");
    	   String multiSection = (String) itemDataMap.get("multiSection");
		   final List<Map<String, String>> items  = (List<Map<String, String>>)itemDataMap.get("item");
		   List<String> tabTextList = new ArrayList<String>();
		   for (Map<String, String> itemOption:items){
			   tabTextList.add(itemOption.get("text").toString());
		   }
		   // A group marked multiSection "true" becomes a MultiSpinner whose first entry is
		   // labelled as the all option; other groups become a plain Spinner.
		   if (multiSection != null && multiSection.equals("true")) {
			   final MultiSpinner multiSpinner = new MultiSpinner(getActivity());
			   ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (getActivity(), android.R.layout.simple_spinner_item, tabTextList.toArray((new String[tabTextList.size()])));
			   dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			   multiSpinner.setAdapter(dataAdapter);  	
					 
			   multiSpinner.setItems(tabTextList, "全部", new MultiSpinner.MultiSpinnerListener(){
				    // If the first entry is selected, only its value is kept; otherwise selected
				    // values are joined with commas and the trailing comma trimmed. Example:
				    // selected [false, true, false, true] over values a, b, c, d builds "b,d," and
				    // ends as "b,d". With nothing selected the result stays "".
				    public void onItemsSelected(boolean[] selected) {
				    	String sep = ",";
				    	keepsiteResult = "";
				    	if (selected[0] == true) { // 全選
				    		Map<String, String> itemOption = items.get(0);
				    		keepsiteResult = itemOption.get("value").toString();
				    	} else {
				    		for(int i=0; i<selected.length; i++ ){
				    			if (selected[i] == true) {
				    				Map<String, String> itemOption = items.get(i);
				    				keepsiteResult += itemOption.get("value").toString()+sep;
				    			} 
				    		}
				    	}
				    	// Trimming runs only when a separator is present, so a single all-entry
				    	// value is left as is.
				    	if (keepsiteResult.indexOf(sep) > -1) keepsiteResult = 
				       			keepsiteResult.substring(0, keepsiteResult.length() - sep.length());
				    }
					 
			   });
			   spinnerLayout.addView(multiSpinner); 
		   } else {
			   Spinner spinnerView = new Spinner(getActivity());
			   // The tag is the group id, so checkInput sends "&parameter=<id>:<value>" for this
			   // spinner.
			   spinnerView.setTag(field);
			   ArrayAdapter<String> dataAdapter = new ArrayAdapter<String> (getActivity(), android.R.layout.simple_spinner_item, tabTextList.toArray((new String[tabTextList.size()])));
			   dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			   spinnerView.setAdapter(dataAdapter);
			   spinnerLayout.addView(spinnerView);		   
		   }
	   }

       if(getString(R.string.isUseSelectorAtSearch).equals("false")){
    	   search_icon.setOnClickListener(new View.OnClickListener(){
    		   public void onClick(View v) {
    			   
    		   }
    	   });
       }

       // Clearing the text makes the text watcher hide both buttons again.
       delete_btn.setOnClickListener(new View.OnClickListener(){
           public void onClick(View v) {
               search_edit.setText("");
           }
       });

       // checkInput must run before the text is cleared, since it reads the keyword from the box;
       // then the soft keyboard is hidden.
       search_btn.setOnClickListener(new View.OnClickListener(){
           public void onClick(View v) {
        	   checkInput(search_edit);
        	   search_edit.setText("");	
        	   InputMethodManager inputManager =(InputMethodManager)
               getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	   inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 
               InputMethodManager.HIDE_NOT_ALWAYS);
           }
       });

       // The clear and search buttons are visible only while the box has text.
       search_edit.addTextChangedListener(new TextWatcher(){
           public void afterTextChanged(Editable txt) {
               if (txt.length() > 0) {
                   delete_btn.setVisibility(View.VISIBLE);
                   search_btn.setVisibility(View.VISIBLE);
               } else {
                   delete_btn.setVisibility(View.GONE);
                   search_btn.setVisibility(View.GONE);
               }
           }

           public void beforeTextChanged(CharSequence s, int start,
                   int count, int after) {
           }

           public void onTextChanged(CharSequence s, int start,
                   int before, int count) {
           }
       });

       // Enter or D-pad center on key-down runs the same search as the search button and consumes
       // the event; every other key returns false so normal handling continues.
       search_edit.setOnKeyListener(new View.OnKeyListener(){
           public boolean onKey(View v, int keyCode, KeyEvent event) {
               // If the event is a key-down event on the "enter" button
               if (event.getAction() == KeyEvent.ACTION_DOWN) {
                     switch (keyCode) {
                     case KeyEvent.KEYCODE_DPAD_CENTER:
                     case KeyEvent.KEYCODE_ENTER:
                   	  	checkInput(search_edit);
                  	  	search_edit.setText("");
           			  	InputMethodManager inputManager =(InputMethodManager)
                 			  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
           			  	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 
                 			  InputMethodManager.HIDE_NOT_ALWAYS);
           			  return true;
                     default:
                    	 break;
                     }
               }
                   return false;
               }
       });

       // If no activity answers the scanner intent action, a dialog offers to open the scanner's
       // store page; otherwise the scan result comes back in onActivityResult under
       // REQUEST_CODE_HYLIB.
       isbn_search.setOnClickListener(new View.OnClickListener(){
           public void onClick(View v) {
               if(!checkPackageNameExist("com.google.zxing.client.android.SCAN")){
                   showDialog("發生錯誤!","請上Google Play下載條碼掃描器程式",true);
               }else{
                       Intent intent = new Intent(
                               "com.google.zxing.client.android.SCAN");
                       startActivityForResult(intent, ConstantClass.REQUEST_CODE_HYLIB);
               }
           }
       });
       
       ConstantClass.showLog("TargetTypeHyLibSpecialClassInfo", "onCreateView");
       ConstantClass.showLog("needLogin", "needLogin:"+needLogin);
   }
   

   
   /**
    * Shows three grouping rows (teacher, department, course name), each with the number of
    * distinct values of that column in SpecifiedBook; tapping a row opens TargetTypeHyLibGroup
    * with the column name as "type". Runs after insertToDB has filled the table.
    */
   protected void setListView(){
   	ConstantClass.showLog("setListView", "setListView");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();      
		List<String> dispNames = new ArrayList<String>();
		this.getSherlockActivity().invalidateOptionsMenu();
		
		
		/*********************
		 * 依開課教師
		 *********************/
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("functionName", "依開課教師");
		item.put("count", getCount("SELECT COUNT(DISTINCT  teacherName ) FROM SpecifiedBook"));
		item.put("type", "teacherName");
		item.put("image", "images/teacher.gif");		
		rows.add(item);
		
		/*********************
		 * 依開課系所
		 *********************/
		Map<String, Object> item1 = new HashMap<String, Object>();
		item1.put("functionName", "依開課系所");
		item1.put("count", getCount("SELECT COUNT(DISTINCT  department) FROM SpecifiedBook"));
		item1.put("type", "department");
		item1.put("image", "images/department.gif");		
		rows.add(item1);
		
		/*********************
		 * 依課程名稱
		 *********************/
		Map<String, Object> item2 = new HashMap<String, Object>();
		item2.put("functionName", "依課程名稱");
		item2.put("count", getCount("SELECT COUNT(DISTINCT  courseName ) FROM SpecifiedBook"));
		item2.put("type", "courseName");
		item2.put("image", "images/class.gif");		
		rows.add(item2);

		
		// These local lists shadow the fields; they are parallel, so functionName shows as the
		// title, count as the bubble and image as the image.
		List<String> dispTags = new ArrayList<String>();
		dispTags.add("functionName");
		dispTags.add("count");
		dispTags.add("image");
		List<String> dispTagTypes = new ArrayList<String>();
		dispTagTypes.add("title");
		dispTagTypes.add("bubble");
		dispTagTypes.add("image");
		
		dispNames.add("");
		dispNames.add("");
		dispNames.add("");
		dispNames.add("");
		
		
		//設定 ListView
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		
		adapter = new TextListPageAdapter(getSherlockActivity(),
				rows, dispNames, dispTags, 
				dispTagTypes, mMode, null, listView);
		((TextListPageAdapter)adapter).setFragment(this);

		listView.setAdapter(adapter);
		listView.setOnTouchListener(listViewTouchListener);
		// Sets the list height to the sum of its row heights so all rows are laid out at once.
		setListViewHeightBasedOnChildren(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				final Bundle bundle = new Bundle();
				// position indexes rows, the same list the adapter shows, so the tapped row's
				// label and type are passed on.
				bundle.putString("text", (String)rows.get(position).get("functionName"));
				bundle.putString("type", (String)rows.get(position).get("type"));				
				Fragment newFragment = new TargetTypeHyLibGroup();
				newFragment.setArguments(bundle);
				ft.replace(R.id.realtabcontent, newFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
				
			}
		});
	}

	
	/**
	 * Runs a single-column query and returns the first column of the last row as a string. For a
	 * COUNT query there is one row, so three distinct teachers give "3". Any exception is logged
	 * and "0" is returned.
	 */
	private String getCount(String query){
		String count = "0";
		mHelper = new HylibDataBaseHelper(getActivity());
		mDB = mHelper.getWritableDatabase();
		try {   
			cursor = mDB.rawQuery(query, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				ConstantClass.showLog("cursor", cursor.getString(0) + "");
				count = cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.close();     
			mDB.close();
			return count;
		} catch (Exception e) {
			Log.e("mydebug", "error @ getCount:" + e.getLocalizedMessage());
		}
		return "0";
	}
	
	@Override
    public void onStart() {
        ConstantClass.showLog("TargetTypeHyLibLp2", "onStart");
        super.onStart();
    }
    @Override
    public void onStop() {
    	ConstantClass.showLog("TargetTypeHyLibLp2", "onStop");
    	// Finishes any action mode opened through the list adapter before the fragment stops, then
    	// cancels the search-options and course-info requests.
    	if(adapter!=null){
			mMode = ((TextListPageAdapter)adapter).getMode();
			if(mMode != null) {
				mMode.finish();
				ConstantClass.showLog("TargetTypeHyLibLp2 onStop", "finish");
			}
			mMode = null;
		}
    	if(specialClassInfoTask!=null) specialClassInfoTask.cancel(true);
      	if(bookQueryItemsTask!=null) bookQueryItemsTask.cancel(true);
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
    	// The new-book request is cancelled here rather than in onStop.
    	if(newBooksItemsTask!=null) newBooksItemsTask.cancel(true);
    	super.onDestroyView();
    }
    
    /**
     * Starts the search-options request and prepares, without starting, the course-info and
     * new-book requests. The first callback starts the other two only when options parsed to a
     * non-null list; the null checks there cover a flag set to anything but "true".
     */
    protected void toLoadData(){
 	   user = User.getUser();
 	   bookQueryItemsTask = new BookQueryItemsSynchronizeTask(
 			   getSherlockActivity(), user, "BookSearchModel:BookQueryItems");
 	   bookQueryItemsTask.addAsyncTaskListener(new IAsyncTaskListener(){
            public void onPostExecute() {
            	// A null handler means no parsed response, so nothing is built.
            	if (bookQueryItemsTask.getHandler() == null)
               		return;
                else if (bookQueryItemsTask.isGetResult()) {                	
                	getItems = ((SAXBookQueryItemsXmlHandler) (bookQueryItemsTask.getHandler())).getItems();  
                	getItemList = ((SAXBookQueryItemsXmlHandler) (bookQueryItemsTask.getHandler())).getItemList();
                	if (getItems != null) {
                		for(int j = 0; j<getItems.size(); j++){
                			spinnerListText.add(getItems.get(j).get("text").toString());
                			spinnerListValue.add(getItems.get(j).get("value").toString());
                		}
                		// setView needs getItemList, so it runs only after the options response is
                		// parsed.
                		setView();
                		if (getString(R.string.show_teacher_zone).equals("true") ) {
                			if(specialClassInfoTask!=null) specialClassInfoTask.execute();
                		}
                		if (getString(R.string.show_new_books_zone).equals("true") ) {
                			if(newBooksItemsTask!=null) newBooksItemsTask.execute();
                		}
                	}

                }
            }
        } );   
 	   bookQueryItemsTask.execute();
 	   
        /***************
         * 依開課教師, 開課系所, 課程名 
         ***************/
        if (getString(R.string.show_teacher_zone).equals("true") ) {
	        specialClassInfoTask =
		        new SpecialClassInfoSynchronizeTask(
		        		getSherlockActivity(), user,
		        		"BookSearchModel:SpecialClassInfo");
		    specialClassInfoTask.addAsyncTaskListener(new IAsyncTaskListener(){
		        public void onPostExecute() {
		        	if (specialClassInfoTask.getHandler() == null)
		               		return;
		                else if (specialClassInfoTask.isGetResult()) { 
		                	// The course rows are stored first and the grouping list is read back
		                	// from the table; a NullPointerException on either step closes the
		                	// database and skips the list.
		                	try {
		                		insertToDB();
		                        setListView();	                
		                	} catch(NullPointerException e) {
		                		mDB.close();
		                	}
		                }
		        }
		    } );  
        } 
       
        /***************
         * 新書介紹 
         ***************/
        if (getString(R.string.show_new_books_zone).equals("true") ) {
	        newBooksItemsTask =
		        new ReaderInfoSynchronizeTask(
		        		getSherlockActivity(), user,
		        		"BookSearchModel:NewBookList");
		    
		    newBooksItemsTask.addAsyncTaskListener(new IAsyncTaskListener(){
		        public void onPostExecute() {
		        	if (newBooksItemsTask.getHandler() == null)
		               		return;
		                else if (newBooksItemsTask.isGetResult()) { 
		                	// Spinner lists are reset here, so their values from the
		                	// search-options response do not carry into this step.
		                	spinnerListText = new ArrayList<String>();
		        			spinnerListValue = new ArrayList<String>();
		        			newBooks = ((SAXReaderInfoXmlHandler) (newBooksItemsTask.getHandler())).getRows();
		        			newBooksAttributes = ((SAXReaderInfoXmlHandler)(newBooksItemsTask.getHandler())).getRowsAttributes();
		        			rowParams = ((SAXReaderInfoXmlHandler) (newBooksItemsTask.getHandler())).getRowParams();
		        			dispTags = ((SAXReaderInfoXmlHandler) (newBooksItemsTask.getHandler())).getDispTags();
		        			dispTagTypes = ((SAXReaderInfoXmlHandler) (newBooksItemsTask.getHandler())).getDispTagTypes();
		        			
		        			// Cover size comes from integer resources in dp scaled by density; for
		        			// example 80 at density 2.0 gives 160 pixels.
		        			float d = getSherlockActivity().getResources().getDisplayMetrics().density;
		        			int width  = (int) (getSherlockActivity().getResources().getInteger(R.integer.lib_book_query_new_books_image_width) * d);
		        			int height = (int) (getSherlockActivity().getResources().getInteger(R.integer.lib_book_query_new_books_image_height) * d);
		        			
		        			LinearLayout newBooksContainer = (LinearLayout) contentView.findViewById(R.id.new_books_container);
		        			// Adds at most 30 covers; books without an imgUrl are skipped and do
		        			// not count toward the limit.
		        			int totalBooks = 30;
		        			int displayedBookCount = 0;
		        			
		        			for (Map<String, Object> book : newBooks) {
		        				Log.d("mydebug", "sid = " + book.get("sid") + ", imgUrl = " + book.get("imgUrl")); 
		        				String url = book.get("imgUrl") != null ? book.get("imgUrl").toString() : null;
		        				if (url != null) {	//先不考慮 url 錯誤(無法取得圖片)的情況
		        					ImageButton coverImgBtn = new ImageButton(getSherlockActivity());
		        					
		        					ViewGroup.LayoutParams LP = new ViewGroup.LayoutParams(width, height);
		        					coverImgBtn.setLayoutParams( LP );
		        					
		        					ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(coverImgBtn.getLayoutParams());
		        					marginParams.setMargins(8, 5, 8, 5);
		        					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
		        					
		        					coverImgBtn.setLayoutParams(layoutParams);
		        					// The tag holds the number of covers added before this one,
		        					// and the click handler uses it as the index into newBooks and
		        					// for showNewBookDetail.
		        					coverImgBtn.setTag(displayedBookCount); //由範圍內的第幾本決定點選圖片跳出第幾本書的資訊
		        					coverImgBtn.setOnClickListener(new View.OnClickListener() {	
		        						@Override
		        						public void onClick(View v) {
		        							ImageButton thisBtn = (ImageButton) v;
		        							Log.d("mydebug", "click on " + thisBtn.getTag());
		        							Map<String, Object> book = newBooks.get(Integer.valueOf(thisBtn.getTag().toString()));
		        							Log.d("mydebug", "book id = " + book.get("sid")); 		        							
		        							
		        							showNewBookDetail(Integer.valueOf(thisBtn.getTag().toString()));        							
		        						}
		        					});
		        					coverImgBtn.setBackgroundColor(0x30000000);
		        					newBooksContainer.addView(coverImgBtn);						
			        					        					
		        					DownloadWebPicture loadPic = new DownloadWebPicture();
		    						// The handler sets the downloaded bitmap and shows the button
		    						// when it receives a message with what equal to 1; other codes
		    						// are ignored.
		    						Handler mHandler = new Handler() {
		    							public void handleMessage(Message msg) {
		    								switch(msg.what) {
		    								case 1:
		    									coverImgBtn.setImageBitmap(loadPic.getImg());
		    									coverImgBtn.setVisibility(View.VISIBLE);
		    									break;

		    								default:
		    									break;
		    								}
		    								super.handleMessage(msg);
		    							}
		    						};
		    						loadPic.handleWebPic(url, mHandler);
		          
		        					
		        					// The count is raised only after a cover is added; reaching
		        					// totalBooks stops the loop.
		        					if (++displayedBookCount >= totalBooks)	{
		        						break;  
		        					}
		        				}
		        			}
	
	                	}                	
	           		}
	       	} );
        }
    }

	/**
	 * Opens a new book's detail page only when its attributes carry a targetType. The first
	 * display tag typed "title" supplies both the text and title, and the remaining attributes are
	 * copied into the bundle.
	 */
	private void showNewBookDetail(int index) {
		if (newBooksAttributes.get(index).get("targetType") != null) {		
			Bundle bundle = new Bundle();
			for (int t = 0; t < dispTags.size(); t++) {
				ConstantClass.showLog("dispTags.get(t)", dispTags.get(t));
				if (dispTagTypes.get(t) != null && dispTagTypes.get(t).equals("title")) {
					ConstantClass.showLog("!!!!!!title", (String)newBooks.get(index).get(dispTags.get(t)));
					bundle.putString("text", (String)newBooks.get(index).get(dispTags.get(t)));
					bundle.putString("title", (String)newBooks.get(index).get(dispTags.get(t)));
					break;
				} 
			}
				
			String module = (String)newBooksAttributes.get(index).get("module");
			String method = (String)newBooksAttributes.get(index).get("method");
			
			bundle.putString("targetType", (String)newBooksAttributes.get(index).get("targetType"));
			bundle.putString("targetUrl", (String)newBooksAttributes.get(index).get("targetUrl"));
			bundle.putString("targetId", (String)newBooksAttributes.get(index).get("targetId"));
			bundle.putString("updateMode", (String)newBooksAttributes.get(index).get("updateMode"));
			bundle.putString("module", (String)newBooksAttributes.get(index).get("module"));
			bundle.putString("method", method);
			bundle.putString("needLogin", (String)newBooksAttributes.get(index).get("needLogin"));
			bundle.putString("actioni", module+":"+method);
			ConstantClass.showLog("rowParams size", rowParams.size()+",method:"+ method+",module:"+(String)newBooksAttributes.get(index).get("module"));
			// The action with parameters is set only when rowParams is non-empty. Each name/value
			// pair adds "&parameter=name:value". For example, module "BookSearchModel", method
			// "GetBookDetail" and one pair id/123 give
			// "BookSearchModel:GetBookDetail&parameter=id:123".
			if (rowParams.size() > 0) {
				ArrayList<Map<String, String>> map = rowParams.get(index);
				String parameter = "";
				for(int i = 0; i<map.size(); i++){
					Map<String, String> data = map.get(i);				
					parameter += "&parameter="+data.get("name")+":"+data.get("value");
				}
				bundle.putString("action", 
						newBooksAttributes.get(index).get("module").toString()+":"+newBooksAttributes.get(index).get("method").toString()+parameter);
			}
			ConstantClass.gotoClass( getActivity(), bundle, 0);
		}	
	}
	
	/**
	 * Closes the cursor left from the last count query.
	 */
	public void onDestroy() {
		if (cursor != null) {
			 cursor.close();
		 }
	     super.onDestroy();
	}
	
    /**
     * Copies the parsed course rows into SpecifiedBook, mapping className to courseName, orgName
     * to department and count to numOfBooks. A row rejected by a table constraint throws
     * SQLiteConstraintException, which is caught so the loop goes on with the next row.
     */
    private void insertToDB() {
    	List<Map<String, String>> rows = ((SAXSpecialClassInfoXmlHandler)(specialClassInfoTask.getHandler())).getRows();
    	mHelper = new HylibDataBaseHelper(getActivity());
    	mDB = mHelper.getWritableDatabase();
    	
    	for (int i = 0; i < rows.size(); i++) {
    		ContentValues values = new ContentValues();
    		values.put("scId", rows.get(i).get("scId"));
    		values.put("courseName", rows.get(i).get("className"));
    		values.put("department", rows.get(i).get("orgName"));
    		values.put("teacherName", rows.get(i).get("teacherName"));
    		values.put("numOfBooks", rows.get(i).get("count"));
    		
    		ConstantClass.showLog("values", "" + values);
    	
    		try {
	    		long result = mDB.insertOrThrow("SpecifiedBook", null, values);
	    		ConstantClass.showLog("result", result + "");
    		} catch (SQLiteConstraintException e) {
    		}  			
    	}
    	mDB.close();
    }  
     
    /**
     * QR codes go to setBarCodeId as QR; EAN-13 codes starting 977 or 978 go as plain codes; other
     * EAN-13 prefixes do nothing; any other format shows an unsupported-format dialog. A cancelled
     * scan shows a cancel dialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
   	 ConstantClass.showLog("de", "requestCode="+requestCode);
   	 ConstantClass.showLog("de", "resultCode="+resultCode);
   	 if (requestCode == ConstantClass.REQUEST_CODE_HYLIB) {

   		 if (resultCode == getActivity().RESULT_OK) {
   			 String contents = intent.getStringExtra("SCAN_RESULT");
   			 String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

   			 ConstantClass.showLog("de", "contents = " + contents.toString());
   			 ConstantClass.showLog("de", "format = " + format);
   			 // Handle successful scan

   			 if("QR_CODE".equals(format)){
   				 setBarCodeId(contents.toString(), true);
   			 }else if("EAN_13".equals(format)){
   				 // The 977 and 978 prefixes are the EAN-13 ranges that submitQuery maps to ISSN
   				 // and ISBN searches.
   				 if("977".equals(contents.subSequence(0,3))){
   					 setBarCodeId(contents.toString(), false);
   				 }else if("978".equals(contents.subSequence(0,3))){
   					 ConstantClass.showLog("de","content starts with 978");
   					 setBarCodeId(contents.toString(), false);
   				 }
   			 }else{
   				 showDialog("讀取條碼號成功","但格式"+format+"不支援",false);
   			 }

   		 }else if(resultCode == getActivity().RESULT_CANCELED){
   			 // Handle cancel
   			 showDialog("讀取條碼號失敗", "使用者取消",false);
   		 }
   	 }
    }
     
     /**
      * For a QR code, runs a search-options request with this page's action and, once it returns a
      * handler, opens the book detail page for the id read from the code; any other code goes
      * straight to submitQuery.
      */
     private void setBarCodeId(String code,boolean isQRCode){
    	 ConstantClass.showLog("de", "setBarCodeId("+code+", "+ isQRCode+")@2, action = " + action);
    	 if(isQRCode){
    		 //qrcode 需要判斷條碼的涵義
    		 final boolean isQR=isQRCode;

	       		bookQueryItemsTask = new BookQueryItemsSynchronizeTask(getSherlockActivity(), user, action);
    		 bookQueryItemsTask.addAsyncTaskListener(new IAsyncTaskListener(){
    			 public void onPostExecute() {
    				 ConstantClass.showLog("de", "isGetResult = " + bookQueryItemsTask.isGetResult());
    				 if (bookQueryItemsTask.getHandler() != null) {
    					 if(isQR){
    						 // Takes the text after the last "=" and drops the final character;
    						 // for example "book?id=12345;" gives "12345".
    						 String codeId = (String)code.subSequence(code.lastIndexOf("=")+1,code.length()-1);
    						 Log.d("de", "codeId = " + codeId);

    						 FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    						 Bundle bundle = new Bundle();
    						 bundle.putString("text", "條碼查詢");
    						 bundle.putString("module", "BookSearchModel");
    						 bundle.putString("method", "GetBookDetail");
    						 String action = "BookSearchModel:GetBookDetail&parameter=id:"+codeId;
    						 bundle.putString("action", action);
    						 Fragment newFragment = new TargetTypeHyLibGetBookDetail();
    						 newFragment.setArguments(bundle);
    						 ft.replace(R.id.realtabcontent, newFragment);
    						 ft.setTransition(FragmentTransaction.TRANSIT_NONE);
    						 ft.addToBackStack(null);
    						 ft.commit();

    					 }else {
    						 ConstantClass.showLog("de", "submitQuery("+ code +")");
    						 submitQuery(code);
    					 }
    				 }
    			 }
    		 } ); 
    		 bookQueryItemsTask.execute();
    	 }else{
    		 submitQuery(code);
    	 }      		

     }

     /**
      * Builds a keyword search for a scanned code: prefix 977 searches the ISSN field and 978 the
      * ISBN field, so "9789861234567" gives
      * "BookSearchModel:BookQuery&parameter=input:9789861234567&parameter=field:ISBN". Any other
      * prefix leaves action null.
      */
     private void submitQuery(String tmp){
    	 ConstantClass.showLog("de", "submitQuery("+ tmp +")");
    	 FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    	 final Bundle bundle = new Bundle();
    	 bundle.putString("text", title);
    	 bundle.putString("module", "BookSearchModel");
    	 bundle.putString("method", "BookQuery");

     	String action = null;
    	 if("977".equals(tmp.subSequence(0,3))){
    		 action = "BookSearchModel:BookQuery&parameter=input:"+tmp+"&parameter=field:ISSN";
    		 bundle.putString("search_field","ISSN");
    	 }else if("978".equals(tmp.subSequence(0,3))){
    		 action = "BookSearchModel:BookQuery&parameter=input:"+tmp+"&parameter=field:ISBN";
    		 bundle.putString("search_field","ISBN");
    	 }
    	 bundle.putString("action", action);
    	 bundle.putBoolean("zero",true);
    	 bundle.putString("keyword", tmp);
    	 ConstantClass.showLog("action", action);
    	 Fragment newFragment = new TargetTypeHyLibLp();
    	 newFragment.setArguments(bundle);
    	 ft.replace(R.id.realtabcontent, newFragment);
    	 ft.setTransition(FragmentTransaction.TRANSIT_NONE);
    	 ft.addToBackStack(null);
    	 ft.commit();
     }

     /**
      * Returns true when at least one activity resolves an intent with the given action string
      * under default-category matching.
      */
     private boolean checkPackageNameExist (String action) {
    	 PackageManager packageManager = (PackageManager)getActivity().getPackageManager();

    	 final Intent intent = new Intent(action);
    	 final List<ResolveInfo> list =
    			 packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	 if(list.size()>0){
    		 return true;
    	 }else{
    		 return false;
    	 }
     }

     /**
      * Shows a dialog with one confirm button; when isIntent is true, confirming opens the scanner
      * app's store page through the market scheme, and on ActivityNotFoundException falls back to
      * the same page over the web.
      */
     private void showDialog(String title,String message, final boolean isIntent) {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	 builder.setTitle(title);
    	 builder.setMessage(message);
    	 builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int which) {
    			 if(isIntent){
    				 String sParam = "com.google.zxing.client.android";
    				 Intent intent = new Intent();
    				 try{
    					 intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + sParam));
    					 startActivity(intent);
    				 }
    				 catch(ActivityNotFoundException anfe){
    					 intent = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + sParam));
    					 startActivity(intent);
    				 }
    			 }
    		 }
    	 });
    	 builder.show();
     }

     /**
      * Sizes a list to fit every row: each row is measured with an unspecified height and the
      * heights plus the dividers between rows are summed. Three rows of 60 px with 2 px dividers
      * give 180 + 2 × 2 = 184 px. With no adapter the list is left unchanged.
      */
     public static void setListViewHeightBasedOnChildren(ListView listView) {
 	   ListAdapter listAdapter = listView.getAdapter(); 
 	   if (listAdapter == null) {
 	       // pre-condition
 	       return;
 	   }
 	   
 	   int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
 	   int totalHeight = 0;
	   View view = null;
	   for (int i = 0; i < listAdapter.getCount(); i++) {
	       // The previous row view is passed back as the convert view, so the adapter may reuse it
	       // while measuring.
	       view = listAdapter.getView(i, view, listView);
	       if (i == 0)
	           view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	       view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	       totalHeight += view.getMeasuredHeight();
	   }
	   ViewGroup.LayoutParams params = listView.getLayoutParams();
	   // Dividers lie only between rows, hence count minus one of them.
	   params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	   listView.setLayoutParams(params);
 }
}
