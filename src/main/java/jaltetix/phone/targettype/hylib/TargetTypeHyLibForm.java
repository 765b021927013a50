/*
 * Builds an input form at run time from field descriptions, checks what the user entered, and
 * submits it as an action string. onCreate reads the arguments. onCreateView then either builds
 * the form from the passed data through refeshContentView, or, for a questionnaire, checks the
 * "QuestionnaireSubmitted" preferences and fetches the fields with loadFormData, which rebuilds
 * the form when its task returns. Each built field leaves a map in ViewMapList, and
 * getViewByFieldName, processOption and checkInputData all read that list. A menu tap runs
 * checkInputData to fill inputList, and sendDataToServer, showQueryResultForm or
 * sendFormDataWithGET then turns that list into "&parameter=name:value" pairs.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.ActionSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.BookQueryItemsSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.ReaderInfoSynchronizeTask;
import jaltetix.phone.parser.SAXBookQueryItemsXmlHandler;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;
import jaltetix.phone.targettype.TargetTypeCp;
import jaltetix.phone.utils.AreaCodeDictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetTypeHyLibForm extends TargetTypeHyLibPage {
	/**
	 * Task that fetches the field definitions in loadFormData; its listener reads the parsed
	 * result back from this field.
	 */
	private ReaderInfoSynchronizeTask tsk;
	/**
	 * Static date parts, shared by every instance of this form and by the static
	 * MyAlertDialogFragment. The month is zero-based, as Calendar and DatePickerDialog use it.
	 * They hold whichever date was set last, either while building a date field or in the picker.
	 */
	static int mYear;
	static int mMonth;
	static int mDay;
	private Spinner itemSpinner;
	private DatePickerDialog datePickerDialog;
	private EditText expireDateEt;
	private EditText itemEt;
	private String saveAction;
	private EditText periodEt;
	private EditText noteEt;
	private int select = 0;
	private int period = 0;
	private ActionSynchronizeTask actionTsk;
	/**
	 * Item list of the "keepsite" entry returned by the book query items task. checkInputData
	 * indexes it by the positions selected in the multi-select spinner.
	 */
	private List<Map<String, String>> getItems;
	/**
	 * Set to true in refeshContentView when action contains "CollectionAdd" and never set back to
	 * false. It turns on the empty "請選擇" first choice for the "oldcate" select.
	 */
	private boolean addPleaseChoose = false;
	/**
	 * Field entries that drive the form. Each entry is a map with a "field" map of attributes
	 * (type, name, text, defaultValue, required, readonly and so on) and, for selects, an "option"
	 * list of maps with text and value.
	 */
	private ArrayList<Map<String, Object>> data;
	/**
	 * Extra name/value pairs appended unencoded to the submit URL by sendDataToServer and
	 * sendFormDataWithGET.
	 */
	private ArrayList<Map<String, String>> param;
	/**
	 * Names of key columns. When set, sendDataToServer sends these keys from the checked rows
	 * instead of param. The checked rows are the entries of rows whose index is true in
	 * checkBoxStateList.
	 */
	private List<String> KeyAttribute;
	private String other_param_id;
	/**
	 * Choices for the extra "取書館" select. Each map supplies the "text" shown and the "value"
	 * submitted under the name other_param_id.
	 */
	private ArrayList<Map<String, String>> other_param_value;
	private List<Map<String, Object>> rows;
	private boolean[] checkBoxStateList;
	/**
	 * When not null, the confirm menu item first shows a dialog with this message and submits only
	 * after the user confirms.
	 */
	private String confirmText;
	/**
	 * Used as the confirmation dialog title. When it is set, the first menu item reads "確定".
	 */
	private String name;
	private String title;
	private String action;
	protected List<Map<String, Object>> getItemList;
    private User user;
    private String keepSiteSelectUrl;
    private ArrayList<ArrayList<Map<String, Object>>> insertActionList;
    /**
     * Attribute maps of the insert actions read by loadFormData. sendFormDataWithGET takes
     * submitModule and submitMethod from the first entry, so it needs loadFormData to have
     * finished.
     */
    private List<Map<String, String>> insertAttrList;
    /**
     * Tab entries. Each has a "tab_attr" map whose "text" is the tab label and a "tab_field" list
     * used as data when that tab is chosen.
     */
    private ArrayList<Map<String, Object>> tabList;
    private Map<String, Object> tabListAttributes;
    /**
     * When it equals "query", the confirm button opens a query result list instead of submitting.
     * Any other value, or null, submits.
     */
    private String submitType;
    /**
     * Map being filled for the field currently being built. It is replaced for each field, so
     * listeners that need it later keep their own reference.
     */
    private Map<String, Object> ViewMap;
    /**
     * One map per built field, in data order, with the keys type, name, text, view and required,
     * plus option_value for selects and minValue and maxValue for dates. The name lookups,
     * visibility changes and input collection all read it.
     */
    private List<Map<String, Object>> ViewMapList;
    /**
     * Name/value pairs rebuilt by each checkInputData run. Fields with an empty value are left
     * out.
     */
    private List<Map<String, String>> inputList;
    private List<String> itemNames;
    private List<String> itemValues;
    protected int pickerDay;
    protected int pickerMonth;
    protected int pickerYear;
    /**
     * Index into tabList of the tab whose fields are shown. It starts at 0 and changes only
     * through the tab spinner.
     */
    private int selectedTab = 0;

	
    /**
     * Tag marking the city/zone pair layout, so the copy checkbox can tell it apart from other
     * layouts and copy it spinner by spinner.
     */
    private final String TAG_SPINNER = "spinner";
    
	/**
	 * Arguments are read here, before onCreateView and onCreateOptionsMenu, which both branch on
	 * data. setHasOptionsMenu is needed for onCreateOptionsMenu to be called at all.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		ConstantClass.showLog("de", "TargetTypeHyLibSdi onCreate");
		Bundle bundle = getArguments();
		getValueFromBundle(bundle);
	}
	
	/**
	 * Copies the fragment arguments into fields. The title comes from "title" and the action from
	 * the ConstantClass action key. With a tab list, data is the "tab_field" list of the tab at
	 * selectedTab, which is 0 on first use. Otherwise data comes from "data". The remaining
	 * arguments are read only when there is field data.
	 */
	protected void getValueFromBundle(Bundle bundle) {
		if (bundle != null) {
			title = action = bundle.getString("title");
			action = bundle.getString(ConstantClass.XML_ATTRIBUTE_ACTION);
			submitType = bundle.getString("submitType");//檢查是否要選單或到lp查詢結果
			tabList = (ArrayList<Map<String, Object>>) bundle.getSerializable("tabList");
			tabListAttributes = (Map<String, Object>) bundle.getSerializable("tabListAttributes");
			if(tabList != null){
				data = (ArrayList<Map<String, Object>>)tabList.get(selectedTab).get("tab_field");
			}else{
				data = (ArrayList<Map<String, Object>>) bundle.getSerializable("data");
			}
			
			if(data != null){
			param = (ArrayList<Map<String, String>>) bundle.getSerializable("param");
			KeyAttribute = (List<String>)bundle.getSerializable("KeyAttribute");
			checkBoxStateList = bundle.getBooleanArray("checkBoxStateList");
			rows = (List<Map<String, Object>>) bundle.getSerializable("rows");
			confirmText = bundle.getString("confirmText");
			name = bundle.getString("name");
			user = User.getUser();	
			other_param_id = bundle.getString("other_param_id");
			other_param_value = (ArrayList<Map<String, String>>) bundle.getSerializable("other_param_value");
			}
			
		}
	    		
	}

	/**
	 * Rebuilds the whole form inside add_layout. It clears the old views, starts a new
	 * ViewMapList, adds the optional tab chooser, builds one view per data entry and adds the
	 * optional pickup library select. It runs again when the user picks another tab or when
	 * loadFormData returns, so nothing from a previous build survives.
	 */
	protected void refeshContentView() {
		if(data != null){
			// A fresh list, so maps pointing at the views just removed are not kept for lookups or
			// submission.
			ViewMapList =  new ArrayList<Map<String, Object>>();
			final LinearLayout add_layout = (LinearLayout)contentView.findViewById(R.id.add_layout);
	        add_layout.removeAllViews();
	        
	        
	        
	        //tab
	        ConstantClass.showLog("data.size()", data.size()+"");
	        // The tab chooser appears only when tabListAttributes has a non-blank "text". Its
	        // entries are the "text" of each tab's "tab_attr", in tabList order.
	        if(tabListAttributes != null){
	        	if(!tabListAttributes.get("text").toString().trim().equals("")){
	        		TextView titleView = new TextView(getActivity());
		        	titleView.setText(tabListAttributes.get("text").toString());
		        	titleView.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_title_text_size));
		        	titleView.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
		        	add_layout.addView(titleView);
		        	
		        	List<String> bookCateName = new ArrayList<String>();
			        for(Map<String, Object> tab : tabList){
			        	Map<String, Object> tabAttrMap = (Map<String, Object>) tab.get("tab_attr");
			        	bookCateName.add(tabAttrMap.get("text").toString());
			        }
			        
			        Spinner bookCateNameSpinner = new Spinner(getActivity());
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_spinner_item, bookCateName.toArray(new String[0]));
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					bookCateNameSpinner.setAdapter(dataAdapter);
					bookCateNameSpinner.setSelection(selectedTab);
					bookCateNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The spinner reports its initial selection after each rebuild.
							// Comparing with selectedTab keeps that report from starting another
							// rebuild, so only a real change swaps data and redraws.
							if(selectedTab != position){
								selectedTab = position;
								Map<String, Object> tab = tabList.get(selectedTab);
								data = (ArrayList<Map<String, Object>>) tab.get("tab_field");
								refeshContentView();
							}
							
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
						
					});
					add_layout.addView(bookCateNameSpinner);
	        	}
	        	
	        }
	        
	        // readonly is reassigned for every field, so after the loop it holds the last field's
	        // value. The extra pickup library select below uses that value.
	        String readonly = "";
	        if(action.contains("CollectionAdd")){
	        	addPleaseChoose = true;
	        }
		        for(int i = 0; i< data.size();i++){
		        	final Map<String, String> field = (Map<String, String>) data.get(i).get("field");
		        	final List<Map<String,String>> option = (List<Map<String,String>>) data.get(i).get("option");
		        	// Hidden fields get no title. Every other type gets a title TextView added
		        	// just before its input view. processOption and the copy checkbox rely on that
		        	// order.
		        	if(!field.get("type").equals("hidden")){
		        		TextView titleView = new TextView(getActivity());
				        titleView.setText(field.get("text"));
				        titleView.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_title_text_size));
				        titleView.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
				        add_layout.addView(titleView);
		        	}
					
			        ViewMap = new HashMap<String, Object>();
			        final String defaultValue = field.get("defaultValue");
			        readonly = field.get("readonly");
			        Log.d("TargetTypeHyLibForm", "field:"+field.get("type"));
			        // A select becomes a spinner. Its shown texts and submitted values are kept as
			        // two parallel lists, so a spinner position maps straight to a value.
			        if(field.get("type").equals("select")){
			        	ArrayList<String> spinnerListText = new ArrayList<String>();
						ArrayList<String> spinnerListValue = new ArrayList<String>();
						
						int defaultSelect = 0;
						// Only the "oldcate" field of a CollectionAdd action gets the empty first
						// choice. Its value "" is later dropped from inputList, so choosing it
						// submits nothing for that field.
						if(addPleaseChoose && field.get("name").equals("oldcate")){
							spinnerListText.add("請選擇");
							spinnerListValue.add("");
						}
						
		        			for(int j = 0; j< option.size(); j++){
			        			String text = option.get(j).get("text").toString();
			        			
			        			spinnerListText.add(text);
			        			spinnerListValue.add(option.get(j).get("value").toString());
			        			
			        			// If several options match defaultValue, the last one is selected.
			        			// The index is the entry's position in the spinner list.
			        			if(option.get(j).get("value").toString().equals(defaultValue)){
			        				defaultSelect = spinnerListText.size() - 1;
			        			}
			        		}
		        			
		        			String[] ss = new String[spinnerListText.size()];
		        			// Number of entries placed before the options, either 0 or 1. With the
		        			// placeholder, spinner position 3 maps to option 2, and position 0
		        			// fails the position >= firstOption test, so it shows and hides
		        			// nothing.
		        			final int firstOption = spinnerListText.size() - option.size();
							
							Spinner spinnerView = new Spinner(getActivity());
							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_spinner_item, spinnerListText);
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinnerView.setAdapter(dataAdapter);
							spinnerView.setSelection(defaultSelect);
							
							spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position,
										long id) {
									// Each option can name comma-separated fields to show and to
									// hide when it is picked. The show list is applied first, so a
									// field named in both ends up hidden.
									if(option.size()>0 && position >= firstOption && option.size() > position - firstOption){
										String hideElement = (String) option.get(position - firstOption).get("hideElement");
										String showElement = (String) option.get(position - firstOption).get("showElement");
										processOption(showElement, add_layout, View.VISIBLE);
										processOption(hideElement, add_layout,View.GONE);
										
									}
									
									
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
									
								}
							
							});
							GradientDrawable gd = new GradientDrawable();
							gd.setCornerRadius(15);
							gd.setStroke(1, 0xFF888888);
							gd.setColor(0xFFFFFFFF);
							spinnerView.setBackgroundDrawable(gd);
							// A read-only field is neither clickable nor focusable, so the spinner
							// cannot be opened and keeps its default choice.
							if(readonly.equals("true")){
								spinnerView.setClickable(false);
								spinnerView.setFocusable(false);
							}
							
							add_layout.addView(spinnerView);
					        ViewMap.put("type", field.get("type"));
					        ViewMap.put("text", field.get("text"));
					        ViewMap.put("name", field.get("name"));
					        ViewMap.put("view", spinnerView);
					        ViewMap.put("required", field.get("required"));
					        // checkInputData reads the submitted value from this list at the
					        // spinner's selected position.
					        ViewMap.put("option_value", spinnerListValue);
			        }else if(field.get("type").equals("number")){
						
						
						ArrayList<String> spinnerListText = new ArrayList<String>();
						ArrayList<String> spinnerListValue = new ArrayList<String>();
						
						int defaultSelect = 0;
						
						// minValue and maxValue must be integer strings, or parseInt throws. The
						// range is inclusive. For example, min 1 and max 5 give the items 1 to 5,
						// and defaultValue "3" selects index 2. If max is below min, no items are
						// added and nothing is selected.
						int min = Integer.parseInt(field.get("minValue"));
						int max = Integer.parseInt(field.get("maxValue"));
		        			// Shown text and value are the same number string. For min 1 and max 3
		        			// the lists are "1", "2", "3".
		        			for(int j = min; j<= max; j++){
			        			spinnerListText.add(j+"");
			        			spinnerListValue.add(j+"");
			        			if(String.valueOf(j).equals(defaultValue)){ defaultSelect = j - min; }
			        		}
		        			
		        			String[] ss = new String[spinnerListText.size()];
							
							Spinner spinnerView = new Spinner(getActivity());
							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_spinner_item, spinnerListText);
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinnerView.setAdapter(dataAdapter);
							spinnerView.setSelection(defaultSelect);
							
							GradientDrawable gd = new GradientDrawable();
							gd.setCornerRadius(15);
							gd.setStroke(1, 0xFF888888);
							gd.setColor(0xFFFFFFFF);
							spinnerView.setBackgroundDrawable(gd);
							if(readonly.equals("true")){
								spinnerView.setClickable(false);
								spinnerView.setFocusable(false);
							}
							
							add_layout.addView(spinnerView);
					        ViewMap.put("type", field.get("type"));
					        ViewMap.put("text", field.get("text"));
					        ViewMap.put("name", field.get("name"));
					        ViewMap.put("view", spinnerView);
					        ViewMap.put("required", field.get("required"));
					        ViewMap.put("option_value", spinnerListValue);
					        
						
						
					}else if(field.get("type").equals("text")){
						
						// A plain text box that starts with defaultValue. Its text is read at
						// submit time and checked only against required.
						EditText editTextView = new EditText(getActivity());
			        	editTextView.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_field_text_size));
			        	editTextView.setPadding(10, 10, 10, 10);
			        	editTextView.setText(defaultValue);
			        	GradientDrawable gd = new GradientDrawable();
			        	gd.setCornerRadius(15);
						gd.setStroke(1, 0xFF888888);
						gd.setColor(0xFFFFFFFF);
						editTextView.setBackgroundDrawable(gd);
						
						if(readonly.equals("true")){
							editTextView.setClickable(false);
							editTextView.setFocusable(false);
						}
						
						add_layout.addView(editTextView);
			        	ViewMap.put("type", field.get("type"));
				        ViewMap.put("name", field.get("name"));
				        ViewMap.put("text", field.get("text"));
				        ViewMap.put("view", editTextView);
				        ViewMap.put("required", field.get("required"));
					}else if(field.get("type").equals("hidden")){
						
						// The EditText is never added to the layout. It only carries defaultValue,
						// so checkInputData submits it like a text field.
						EditText editTextView = new EditText(getActivity());
			        	editTextView.setText(defaultValue);
			        	ViewMap.put("type", field.get("type"));
				        ViewMap.put("name", field.get("name"));
				        ViewMap.put("text", field.get("text"));
				        ViewMap.put("view", editTextView);
				        ViewMap.put("required", field.get("required"));
					}else if(field.get("type").equals("date")){
						final TextView dateView = new TextView(getActivity());
						dateView.setPadding(10, 10, 10, 10);
						GradientDrawable gd = new GradientDrawable();
						gd.setCornerRadius(15);
						gd.setStroke(1, 0xFF888888);
						gd.setColor(0xFFFFFFFF);
						dateView.setBackgroundDrawable(gd);
			        	ViewMap.put("type", field.get("type"));
				        ViewMap.put("name", field.get("name"));
				        ViewMap.put("text", field.get("text"));
				        ViewMap.put("minValue", field.get("minValue"));
				        ViewMap.put("maxValue", field.get("maxValue"));
				        ViewMap.put("view", dateView);
				        ViewMap.put("required", field.get("required"));
				        
				        // A default with exactly three dash-separated parts is read as year, month
				        // and day. The month is lowered by one into Calendar's zero-based form.
				        // Any other default uses today's date.
				        String[] dateInfo = defaultValue.split("-"); 
				        if (dateInfo.length == 3) {
				            mYear = Integer.parseInt(dateInfo[0]);
						    mMonth = Integer.parseInt(dateInfo[1]) - 1;
						    mDay = Integer.parseInt(dateInfo[2]);
				        } else {
				        	// 讀取目前日期
				            final Calendar calendar = Calendar.getInstance();
				            mYear = calendar.get(Calendar.YEAR);
				            mMonth = calendar.get(Calendar.MONTH);
				            mDay = calendar.get(Calendar.DAY_OF_MONTH);
				        }
				        
				        // Shows year-month-day with the month raised back by one and no zero
				        // padding, so a zero-based month 2 shows as 3. checkInputData parses it
				        // with "yyyy-MM-dd", which accepts single-digit parts.
				        dateView.setText(new StringBuilder().append(mYear)
	                    .append("-").append(mMonth + 1).append("-")
	                    .append(mDay));
				        
				        dateView.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_field_text_size));
				        
				        // The tap hands this view to the picker dialog, which writes the chosen
				        // date back into it. The picker opens on the static mYear, mMonth and
				        // mDay, not on the text of this view.
				        dateView.setOnClickListener(new View.OnClickListener(){
				        	
				        	@Override
				        	public void onClick(View v) {
				                 showDialog(dateView);
				        	}
				        });
				        
				        if(readonly.equals("true")){
				        	dateView.setClickable(false);
				        	dateView.setFocusable(false);
						}
				        
				        add_layout.addView(dateView);
					}else if(field.get("type").equals("zipCode")){
						// Builds a city spinner and a zone spinner. zoneCodeList is indexed like
						// cityList, and picking a city loads that city's zone list into the zone
						// spinner.
						AreaCodeDictionary obj = new AreaCodeDictionary();
						final List<String> cityList = obj.getCityList();
						final List<List<String>> zoneCodeList = obj.getZoneCodeList();
						
						final Spinner citySpinner = new Spinner(getActivity());
						final Spinner zoneSpinner = new Spinner(getActivity());
						
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
								android.R.layout.simple_spinner_item, cityList.toArray(new String[0]));
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						citySpinner.setAdapter(dataAdapter);
						citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int cityPosition, long id) {
								
								
								// The zone adapter is replaced on every city pick, including the
								// first report after layout, so the zone list always matches the
								// selected city.
								List<String> zoneCode = zoneCodeList.get(cityPosition);
								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
										android.R.layout.simple_spinner_item, zoneCode.toArray(new String[0]));
								dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								zoneSpinner.setAdapter(dataAdapter);
								
								
								
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
							
						});
						
						// disableCity "true" only locks the city spinner. The zone spinner stays
						// usable.
						if(field.get("disableCity")!= null && field.get("disableCity").toString().equals("true")){
							citySpinner.setClickable(false);
							citySpinner.setFocusable(false);
						}
						
						LinearLayout layout = new LinearLayout(getActivity());
						layout.setTag(TAG_SPINNER);
						layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						layout.addView(citySpinner);
						layout.addView(zoneSpinner);
						// An optional message TextView goes between the title and the spinner
						// pair.
						if(field.get("msg")!= null && field.get("msg").toString().length()>0){
							TextView tv = new TextView(getActivity());
							tv.setText(field.get("msg"));
							add_layout.addView(tv);
						}
			        	add_layout.addView(layout);
			        	
			        	ViewMap.put("type", field.get("type"));
				        ViewMap.put("name", field.get("name"));
				        ViewMap.put("text", field.get("text"));
				        // The stored view is the pair layout. checkInputData reads child 0 as the
				        // city and child 1 as the zone.
				        ViewMap.put("view", layout);
				        ViewMap.put("required", field.get("required"));
				        
					}else if(field.get("type").equals("copyCheckbox")){
						// A checkbox that copies values between fields. fromId and toId are
						// comma-separated field names paired by position.
						final String fromIdString = field.get("fromId");
						final String toIdString = field.get("toId");
						// The last child at this point is the title TextView just added for this
						// field. It is taken out of add_layout and placed beside the checkbox
						// instead.
						TextView textView = (TextView) add_layout.getChildAt(add_layout.getChildCount() -1);
						textView.setPadding(0, 0, 0, 0);
						add_layout.removeView(textView);
						final CheckBox cb = new CheckBox(getActivity()); 
						
						cb.setOnClickListener(new View.OnClickListener(){
							
							@Override
							public void onClick(View v) {
								// Copying happens only when the box becomes checked, and only when
								// both id lists have the same length. Unchecking leaves the copied
								// values in place.
								if(cb.isChecked() && fromIdString != null && toIdString != null){
									String[] fromIdArray = fromIdString.split(",");
									String[] toIdArray = toIdString.split(",");
									if(fromIdArray.length == toIdArray.length){
										for(int c = 0; c< fromIdArray.length; c++){
											String fromId = fromIdArray[c];
											String toId = toIdArray[c];
											// Text boxes copy their text. Tagged spinner pairs
											// copy each spinner's selected position. Any other mix
											// of view types is skipped.
											if(getViewByFieldName(fromId) instanceof EditText && getViewByFieldName(toId) instanceof EditText){
												EditText fromView = (EditText) getViewByFieldName(fromId);
												EditText toView = (EditText) getViewByFieldName(toId);
												if(fromView != null && toView != null){
													toView.setText(fromView.getText().toString());
												}

												
											}else if(getViewByFieldName(fromId) instanceof LinearLayout && getViewByFieldName(toId) instanceof LinearLayout){
												final LinearLayout fromView = (LinearLayout) getViewByFieldName(fromId);
												final LinearLayout toView = (LinearLayout) getViewByFieldName(toId);
												
												if(fromView.getTag() != null && fromView.getTag().toString().equals(TAG_SPINNER)){
													// 依序複製各 Spinner 的選擇，等待前一個選擇生效後再處理下一個
													Thread t = new Thread(){
												      		@Override
												      		public void run(){
												      			for(int c = 0; c<fromView.getChildCount(); c++){
												  					
												      				if(( fromView.getChildAt(c) instanceof Spinner) && (toView.getChildAt(c) instanceof Spinner)){
												      					final Spinner fromSpinner = (Spinner) fromView.getChildAt(c);
																		final Spinner toSpinner = (Spinner) toView.getChildAt(c);
																		getActivity().runOnUiThread(new Runnable(){

																			@Override
																			public void run() {
																				toSpinner.setSelection(fromSpinner.getSelectedItemPosition());
																			}
																			
																		});
																		
																		try {
																			// Setting the city makes its listener swap in a new
																			// zone adapter. The pause lets that happen before
																			// the zone position is copied, so the zone choice is
																			// not lost when the adapter is replaced.
																			Thread.sleep(300);
																		} catch (InterruptedException e) {
																			e.printStackTrace();
																		}
																		
																		
												      				}
												  					
												  				}
												      		}
													};
													t.start();
													
												}
												
											}
											
											
										}
									}
									
								}
								
							}
							
						});
						
						// The checkbox and the moved title sit on one row, and this wrapper is the
						// field's view.
						LinearLayout wrapperLayout = new LinearLayout(getActivity());
						wrapperLayout.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
						wrapperLayout.addView(cb);
						wrapperLayout.addView(textView);
						add_layout.addView(wrapperLayout);
					  	
				        
				        ViewMap.put("type", field.get("type"));
				        ViewMap.put("name", field.get("name"));
				        ViewMap.put("text", field.get("text"));
				        ViewMap.put("view", wrapperLayout);
				        ViewMap.put("required", field.get("required"));
					}else if(field.get("type").equals("keepSiteSelect")){
						// The view is not known yet: it is added only when the book query items
						// task returns. Until then checkInputData finds no view and refuses to
						// submit.
						ViewMap.put("type", field.get("type"));
				        ViewMap.put("text", field.get("text"));
				        ViewMap.put("name", field.get("name"));
						ViewMap.put("required", field.get("required"));
						// Kept in a local because ViewMap will point to another field's map by the
						// time the task calls back.
						final Map<String, Object> keepSiteViewMap = ViewMap;
						
						final BookQueryItemsSynchronizeTask bookQueryItemsTask = new BookQueryItemsSynchronizeTask(getSherlockActivity(), user, "BookSearchModel:BookQueryItems");
						bookQueryItemsTask.addAsyncTaskListener(new IAsyncTaskListener(){

							@Override
							public void onPostExecute() 
							{
								List<String> field_spinner_text = new ArrayList<String>();
								
								List<String> field_spinner_value = new ArrayList<String>();
								if(bookQueryItemsTask.getHandler() != null && bookQueryItemsTask.isGetResult())
								{
									// Every entry with multiSection "true" gets a multi-select
									// spinner added to the form. Each one is stored as this
									// field's view, so the last one built is the one read at
									// submit time.
									getItemList = ((SAXBookQueryItemsXmlHandler)bookQueryItemsTask.getHandler()).getItemList();
									for(int i=0; i< getItemList.size(); i++)
									{
										final Map<String, Object> itemDataMap = getItemList.get(i);
										final String field = (String)itemDataMap.get("id");
										final String multiSection = (String)itemDataMap.get("multiSection");
										if(!TextUtils.isEmpty(field) && field.equals("keepsite"))
										{
											getItems = (List<Map<String, String>>) itemDataMap.get("item");
										}
										final List<Map<String, String>> items = (List<Map<String, String>>) itemDataMap.get("item");
							        	List<String> spinnerList = new ArrayList<String>();
										for(final Map<String, String> map : items)
										{
											spinnerList.add(map.get("text").toString());
										}
										// The fragment may no longer be attached when the task
										// returns. Without an activity the spinner is not built.
										if(multiSection != null && multiSection.equals("true") && getActivity() != null)
										{
											final MultiSpinner multiSpinner = new MultiSpinner(getActivity());
											ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
													android.R.layout.simple_spinner_item, spinnerList.toArray(new String[0]));
											dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											multiSpinner.setAdapter(dataAdapter);
											
											// "全部" is the text given for the all choice.
											multiSpinner.setItems(spinnerList, "全部", new MultiSpinner.MultiSpinnerListener()
											{
												@Override
												public void onItemsSelected(boolean[] selected) 
												{
													final String sep = ",";
													String keepsiteResult = "";
													if(selected[0])
													{
														keepsiteResult = items.get(0).get("value").toString();
													}
													else
													{
														for(int i = 0; i < selected.length; i++)
														{
															if(selected[i])
															{
																final Map<String, String> itemOption = items.get(i);
																keepsiteResult += itemOption.get("value").toString() + sep;
															}
														}
													}
													if(keepsiteResult.indexOf(sep) > -1)
													{
														keepsiteResult.substring(0, keepsiteResult.length() - sep.length());
													}
												}
											});
											keepSiteViewMap.put("view", multiSpinner);
											add_layout.addView(multiSpinner);
										}
									}
								}
							}
						});
						// Runs asynchronously. The loop goes on and this field's map is added to
						// ViewMapList now, without a view.
						bookQueryItemsTask.execute();
					}
			        // Every entry, hidden ones included, adds exactly one map, so ViewMapList
			        // keeps data order.
			        ViewMapList.add(ViewMap);
		        }
		        
		    // When other_param_id is set, one more select is added, titled "取書館", named
		    // other_param_id and not required. It defaults to the first choice.
		    if(other_param_id != null && other_param_id.length()>0){
		    	
		    	TextView titleView = new TextView(getActivity());
			    titleView.setText("取書館");
			    titleView.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_title_text_size));
			    titleView.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
			    add_layout.addView(titleView);
		    	
		    	
		        ArrayList<String> spinnerListText = new ArrayList<String>();
				ArrayList<String> spinnerListValue = new ArrayList<String>();
				
				int defaultSelect = 0;
				
        			for(int j = 0; j< other_param_value.size(); j++){
	        			spinnerListText.add(other_param_value.get(j).get("text").toString());
	        			spinnerListValue.add(other_param_value.get(j).get("value").toString());
	        		}
        			
        			String[] ss = new String[spinnerListText.size()];
					
					Spinner spinnerView = new Spinner(getActivity());
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_spinner_item, spinnerListText);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerView.setAdapter(dataAdapter);
					spinnerView.setSelection(defaultSelect);
					
					GradientDrawable gd = new GradientDrawable();
					gd.setCornerRadius(15);
					gd.setStroke(1, 0xFF888888);
					gd.setColor(0xFFFFFFFF);
					spinnerView.setBackgroundDrawable(gd);
					if(readonly.equals("true")){
						spinnerView.setClickable(false);
						spinnerView.setFocusable(false);
					}
					
					add_layout.addView(spinnerView);
					
					ViewMap = new HashMap<String, Object>();
			        ViewMap.put("type", "select");
			        ViewMap.put("text", "取書館");
			        ViewMap.put("name", other_param_id);
			        ViewMap.put("view", spinnerView);
			        ViewMap.put("required", "false");
			        ViewMap.put("option_value", spinnerListValue);
			        
				// Added after all data fields, so its name can also be found by the lookups.
				ViewMapList.add(ViewMap);
		    }
		}
	}
	
	
	
	/**
	 * Linear search of ViewMapList by the "name" entry. Returns the first matching view, or null
	 * when there is no match or the form has not been built yet.
	 */
	private View getViewByFieldName(String fieldName) {
		if (ViewMapList != null && fieldName!= null) {
			for (Map<String, Object> viewmap: ViewMapList) {
				if (viewmap.get("name")!=null&&fieldName.equals(viewmap.get("name").toString()))
					return (View)viewmap.get("view");
			}
		}
		return null;
	}
	
	/**
	 * Same search as getViewByFieldName, but it returns the whole map so callers can change
	 * entries such as "required".
	 */
	private Map<String, Object> getViewMapByFieldName(String fieldName) {
		if (ViewMapList != null && fieldName!= null) {
			for (Map<String, Object> viewmap: ViewMapList) {
				if (viewmap.get("name")!=null&&fieldName.equals(viewmap.get("name").toString()))
					return viewmap;
			}
		}
		return null;
	}
	
	// 顯示或隱藏指定欄位及其上方的標題，並更新是否必填
	private void processOption(String element,
			LinearLayout add_layout, int visibilityState) {
		// element is a comma-separated list of field names. For each one, the view and the child
		// just before it in add_layout, which is its title, are set to the given visibility.
		if(element != null && element.length()>0){
			String[] elementArray = element.split(",");
			for(int u = 0; u< elementArray.length; u++){
					Map<String, Object> viewMap = getViewMapByFieldName(elementArray[u]);
					View view = (View) viewMap.get("view");
					if(view != null){
						int k = 0;
						for(k = 0; k< add_layout.getChildCount(); k++){
							if(view == add_layout.getChildAt(k) ){
								break;
							}
						}
						add_layout.getChildAt(k-1).setVisibility(visibilityState);
				        view.setVisibility(visibilityState);
				        // A field that is shown becomes required and a field that is hidden
				        // becomes optional, whatever its original "required" setting was.
				        // checkInputData then checks only what the user can see.
				        if(visibilityState != View.GONE && visibilityState != View.INVISIBLE){
				        	viewMap.put("required", "true");
				        }else{
				        	viewMap.put("required", "false");
				        }
					}
			}
		}
	}

	private View contentView;

	/**
	 * Inflates the form layout into an emptied container. With data, the form is built at once.
	 * Without data, the form is a questionnaire that is fetched unless it was already submitted.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		
		contentView = inflater.inflate(R.layout.cp_hylib_add_template, container, false);
		
		if(title != null){
			MainTabActivity.setNavBarTitle(title);
			getSherlockActivity().setTitle(title);
		}
		if(data != null){
			ConstantClass.showLog("TargetTypeHyLibForm", "data != null");
			refeshContentView();
		}else{
			ConstantClass.showLog("TargetTypeHyLibForm", "data == null");
		
			// The part after the first colon names the questionnaire, as sendFormDataWithGET
			// stores it. For action "Mod:Meth" the key is "Meth". With fewer than two parts
			// nothing is loaded.
			String[] actionParts = action.split(":");
			
			if(actionParts != null && actionParts.length >= 2){
				final String submitMethod = actionParts[1];
				SharedPreferences preferences = getActivity().getSharedPreferences("QuestionnaireSubmitted", Context.MODE_PRIVATE);
				// A key is written to these preferences after a successful questionnaire
				// submission. If it is already there, the user is told and then sent to the
				// feedback page instead of the form.
				if(preferences.contains(submitMethod)){
					new AlertDialog
					  .Builder(getActivity())
					  .setTitle("重複填寫")
					  .setCancelable(false)
					  .setMessage("您已填寫過，謝謝您！")
					  .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
					  {
					  	
					  	@Override
					  	public void onClick(DialogInterface dialog, int which)
					  	{
					  		// Pops this form off the back stack before pushing the feedback page,
					  		// so Back does not return to the finished questionnaire.
					  		getActivity().getSupportFragmentManager().popBackStack();
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

							// Create a new Fragment to be placed in the activity layout
							Fragment newFragment = new TargetTypeCp();

							Bundle bundle = new Bundle();
							bundle.putString("targetType","cp");
							bundle.putString("targetId",submitMethod);
							bundle.putString("updateMode","updatable");
							bundle.putString("text", "問卷回饋");
							
							
							newFragment.setArguments(bundle);

							// Replace whatever is in the fragment_container view with this fragment,
							// and add the transaction to the back stack so the user can navigate back
							ft.replace(R.id.realtabcontent, newFragment);
							
							ft.setTransition(FragmentTransaction.TRANSIT_NONE);
							ft.addToBackStack(null);
							
							ft.commit();
							
					  	}
					  })
					  .show();
				}else{
					loadFormData();
				}
				
			}
			
			
			
		}
		
		
	        
		return contentView;
	}
	
	
	
	/**
	 * Walks ViewMapList and turns each field into a name/value pair in inputList, gathering
	 * messages for missing or out-of-range values. Returns false after showing all messages in one
	 * dialog, or with a toast when the form is not built. Returns true only when nothing was
	 * reported.
	 */
	protected boolean checkInputData() {
		
		inputList = new ArrayList<Map<String, String>>();
		String value = null;
		String backMessage ="";
		if(ViewMapList != null){
			ConstantClass.showLog("ViewMapList.size()", ViewMapList.size()+"");
			for(int i = 0; i<ViewMapList.size();i++){
				Map<String, String> tmp = new HashMap<String, String>();
				Map<String, Object> field = ViewMapList.get(i);
				String type = (String)field.get("type").toString();
				String name = (String)field.get("name").toString();
				String required = (String)field.get("required").toString();
				String text = field.get("text").toString();
				// A field with an empty label borrows the previous field's label for its messages.
				if(text.length() == 0 && i > 0 && ViewMapList.get(i-1) != null){
					text = ViewMapList.get(i-1).get("text").toString();
				}
				View view = (View)field.get("view");
				// Text and hidden fields are the only ones whose required flag reports an empty
				// value. Select and number spinners always yield a value from option_value.
				if(type.equals("text") || type.equals("hidden")){
					EditText editText = (EditText) view;
					value = editText.getText().toString();
					ConstantClass.showLog("value", value);

					if(required.equals("true") && (value == null || value.length() == 0 ) ){
						backMessage = backMessage + "必填欄位:"+text + "\n";
					}
					
				}else if(type.equals("select") || type.equals("number")){
					Spinner spinner = (Spinner) view;
					ArrayList<String> spinnerList = (ArrayList<String>) field.get("option_value");
					value = spinnerList.get(spinner.getSelectedItemPosition());
				}else if(type.equals("date")){
					TextView textView = (TextView) view;
					textView.setFocusable(true);
					textView.setFocusableInTouchMode(true);
					value = textView.getText().toString();
					if(required.equals("true") ){
						
						if(value == null || value.length() == 0 ){
							backMessage = backMessage + text + "\n";
						}
						if(value != null && value.length()>0 ){
							String minValue = (String) field.get("minValue");
							String maxValue = (String) field.get("maxValue");
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							try {
								Date valueDate = sdf.parse(value);
								if(minValue != null){
									Date minDate = sdf.parse(minValue);
									if(minDate.after(valueDate)){
										backMessage = backMessage + text + "不能小於"+ minValue + "\n";
									}
								}
								if(maxValue != null){
									Date maxDate = sdf.parse(maxValue);
									
									if(maxDate.before(valueDate)){
										backMessage = backMessage + text + "不能大於"+ maxValue + "\n";
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
							
						}
						
					}
					
				}else if(type.equals("zipCode")){
					LinearLayout layout = (LinearLayout) view;
					Spinner citySpinner = (Spinner) layout.getChildAt(0);
					Spinner zoneSpinner = (Spinner) layout.getChildAt(1);
					String cityData = (String)citySpinner.getAdapter().getItem(citySpinner.getSelectedItemPosition());
					String zoneData = (String)zoneSpinner.getAdapter().getItem(zoneSpinner.getSelectedItemPosition());
					String code = zoneData.substring(zoneData.indexOf("(")+1, zoneData.indexOf(")"));
					zoneData = zoneData.substring(0, zoneData.indexOf("("));
					value = code+"~"+cityData  +"~" +zoneData;
				}else if(type.equals("keepSiteSelect")){
					value = "";
					keepSiteSelectUrl = "";
					if (view == null)
					{
						Toast.makeText(getSherlockActivity(), "查詢欄位準備中，請稍後再試", Toast.LENGTH_SHORT).show();
						return false;
					}
					MultiSpinner spinnerLayout = (MultiSpinner) view;
					ConstantClass.showLog("TargetTypeHyLibForm", "spinnerLayout = " + spinnerLayout);
					List<Integer> selectedPosition = spinnerLayout.getSelectedPositionList();
					for(int j = 0; j < selectedPosition.size(); j++)
					{
						// Each selected position adds "&parameter=keepsite:" plus that item's
						// value. showQueryResultForm appends the result to the query.
						keepSiteSelectUrl += "&parameter=keepsite:" + getItems.get(selectedPosition.get(j)).get("value").toString(); 
					}
					 
				}
				
				
				// Only non-empty values are submitted, so a blank optional field is left out of
				// the request entirely.
				if(value != null && value.length()>0){
					tmp.put("name", name);
					tmp.put("value", value);
					
					inputList.add(tmp);
				}
				
			}
			
			ConstantClass.showLog("inputList", inputList.toString());
			
			if(backMessage.length()>0){
				new AlertDialog
	    		  .Builder(getActivity())
		    	  .setTitle(getResources().getText(R.string.common_error).toString())
		    	  .setMessage(backMessage)
		    	  .setPositiveButton(R.string.common_confirm, null)
		    	  .show();
				
				return false;
			}
		}else{
			Toast.makeText(getSherlockActivity(), "查詢欄位準備中，請稍後再試", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		
		return true;
	}

	/**
	 * Fetches the form definition for action. When the task returns a result, data becomes the
	 * first insert action's field list and insertAttrList is kept for sendFormDataWithGET, and
	 * then the form is built. Any exception while creating or starting the task is caught, and the
	 * form stays empty.
	 */
	protected void loadFormData() 
	{
		try {
			ConstantClass.showLog("TargetTypeHyLibForm", "loadFormData");
			tsk = new ReaderInfoSynchronizeTask(getSherlockActivity(), user,action);
			tsk.addAsyncTaskListener(new IAsyncTaskListener() {
		        @Override
		        public void onPostExecute() {
		    		
					if (getSherlockActivity() != null) {
						getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
					}
					if (tsk.getHandler() != null && tsk.isGetResult()) {
						ConstantClass.showLog("TargetTypeHyLibForm", "task getHandler != null");
						data = (ArrayList<Map<String, Object>>) ((SAXReaderInfoXmlHandler) tsk
								.getHandler()).getInsertActionList().get(0);
						insertAttrList = ((SAXReaderInfoXmlHandler) tsk
								.getHandler()).getInsertActionAttributesList();
						refeshContentView();
						
					}
		        }
			});
			tsk.execute();
		} catch (Exception e1) {
		}
	}
	

	/**
	 * Hides the soft keyboard if a view has focus, then leaves the form by popping the back stack.
	 */
	@Override
	protected void toLoadData() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getActivity().getCurrentFocus() != null) { // a form of spinners only has no focus
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * Shows the date picker as a dialog fragment tagged "dialog". The target view reaches it
	 * through the fragment's static field.
	 */
	void showDialog(View view) {
    	// tag幫助我們找到dialog
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(
                R.string.common_alert, view);
        newFragment.show(getActivity().getSupportFragmentManager(), "dialog");

    }
	
	// 日期
 	public  static class MyAlertDialogFragment extends SherlockDialogFragment{
 		/**
 		 * Static, so only one target view is held at a time. The most recent newInstance call
 		 * decides which date view receives the picked date.
 		 */
 		static TextView textview;
 		
 		//建立與初始化fragment
         public static MyAlertDialogFragment newInstance(int title, View view) {
             // The title resource id is stored in the arguments.
             MyAlertDialogFragment frag = new MyAlertDialogFragment();
             Bundle args = new Bundle(); //儲存你放到Bundle的參數
             args.putInt("title", title);
             frag.setArguments(args); //設定傳進來的參數
             textview = (TextView)view;
             return frag;
         }
 		
 		/**
 		 * The picker starts on the static mYear, mMonth and mDay. A confirmed pick stores the new
 		 * values back there and writes year-month-day into the target view.
 		 */
 		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
 			
 			//日期選擇鈕(產生選擇日期視窗)
 			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
 	                new DatePickerDialog.OnDateSetListener() {

 	                    // 按下確定鍵時按照設定的值更新日期
 	                    @Override
 	                    public void onDateSet(DatePicker view, int year,
 	                            int month, int day) {
 	                       
 	                        
 	                        // 令文本輸入框顯示日期值
 	                        mYear = year;
 	                        // month is zero-based and is stored that way. Only the shown text adds
 	                        // one.
 	                        mMonth = month;
 	                        mDay = day;
 	                        textview.setText(new StringBuilder().append(year)
 	                                .append("-").append(month + 1).append("-")
 	                                .append(day));
 	                    }
 	                }, mYear, mMonth, mDay);
 			
 			return datePickerDialog;
 			
 		}
 
 	}

	/**
	 * Item id 1 means confirm or add and is used when a name or data exists. Id 1001 sends a
	 * questionnaire when no data was passed. Id 2 cancels and appears only with data.
	 * onOptionsItemSelected branches on these ids.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
		if(name != null){
			menu.add(0, 1, 0, "確定").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}else if(data != null){
			menu.add(0, 1, 0, "新增").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}else{
			menu.add(0, 1001, 0, "送出").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		if(data != null){
			menu.add(0, 2, 0, "取消").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
    }
	
	
	
	/**
	 * Id 1 validates, then either confirms through confirmText and submits, opens the query
	 * results, or submits directly. Id 2 pops the back stack. Id 1001 validates and sends the
	 * questionnaire.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ConstantClass.showLog("item.getItemId()", item.getItemId()+"");
		if(item.getItemId() == 1){
			
			boolean result = checkInputData();
			if(result){
				// With confirmText set, a confirmed dialog always calls sendDataToServer, even
				// when submitType is "query".
				if(confirmText != null){
					
					new AlertDialog
					  .Builder(getActivity())
					  .setTitle(name)
					  .setMessage(confirmText)
					  .setNegativeButton(R.string.common_cancel, null)
					  .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
					  {
					  	
					  	@Override
					  	public void onClick(DialogInterface dialog, int which)
					  	{
					  		sendDataToServer();
					  	}
					  })
					  .show();
				}else{
					// A null submitType and any value other than "query" both submit through
					// sendDataToServer.
					if(submitType == null){
						sendDataToServer();
					}else if(submitType.equals("query")){
						showQueryResultForm();
					}else{
						sendDataToServer();
					}
					
				}
			}
			
			
		}else if(item.getItemId() == 2){
			ConstantClass.showLog("count", getActivity().getSupportFragmentManager().getBackStackEntryCount()+".");
			getActivity().getSupportFragmentManager().popBackStack();
			
		}else if(item.getItemId() == 1001){
			if(checkInputData()){
				sendFormDataWithGET();
			}
			
		}
		
    	return super.onOptionsItemSelected(item);
    }

	/**
	 * Opens a result list for "BookSearchModel:NewBookQuery" built from inputList, with any
	 * keepsite parameters appended. It is pushed onto the back stack so Back returns to this form.
	 */
	private void showQueryResultForm() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		// Create a new Fragment to be placed in the activity layout
		Fragment newFragment = new TargetTypeHyLibLp();
		
		Bundle bundle = new Bundle();
		bundle.putString("text", title);
		bundle.putString("module", "BookSearchModel");
		bundle.putString("method", "NewBookQuery");
		bundle.putString("searchBox","false");
		
		StringBuffer parameter = new StringBuffer();
		for(int i =0; i<inputList.size();i++){
			// Each input becomes "&parameter=name:value" with the value URL-encoded. For example,
			// "title" with "a b" gives "&parameter=title:a+b".
			parameter.append("&parameter="+inputList.get(i).get("name")+":"+java.net.URLEncoder.encode(inputList.get(i).get("value")));
		}
		
		// The keepsite parameters were built by checkInputData and already start with
		// "&parameter=".
		if(keepSiteSelectUrl != null && keepSiteSelectUrl.length() > 0)
		{
			parameter.append(keepSiteSelectUrl);
		}
		
		final String action = "BookSearchModel:NewBookQuery"+parameter.toString();
		
		bundle.putString("action", action);
		bundle.putBoolean("zero", true);
		// submitType is passed on to the result list.
		bundle.putString("submitType", submitType);
		ConstantClass.showLog("action", action);
		newFragment.setArguments(bundle);

		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack so the user can navigate back
		ft.replace(R.id.realtabcontent, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
		
		
		
	}

	/**
	 * Sends a loaded questionnaire. The URL is submitModule ":" submitMethod from the first insert
	 * attribute entry, followed by the encoded inputs and the unencoded param pairs. For module
	 * "M", method "S" and one input q1 = "yes", it is "M:S&parameter=q1:yes".
	 */
	private void sendFormDataWithGET() {
		StringBuffer parameter = new StringBuffer();
		for(int i =0; i<inputList.size();i++){
			parameter.append("&parameter="+inputList.get(i).get("name")+":"+java.net.URLEncoder.encode(inputList.get(i).get("value")));
		}
		ConstantClass.showLog("TargetTypeHyLibForm", "parameter = " + parameter.toString()+", action = "+action);
		ConstantClass.showLog("TargetTypeHyLibForm", "insertAttrList = " + insertAttrList);
		String param_parameter = "";
		if(param != null){
			for(int i = 0; i<param.size();i++){
				param_parameter = param_parameter + "&parameter="+param.get(i).get("name")+":"+param.get(i).get("value");
			}
		}
		
		
		// Also used as the preferences key and as the feedback page id, so the repeat check in
		// onCreateView uses the same name.
		final String submitMethod = insertAttrList.get(0).get("submitMethod");
		String actionUrl = insertAttrList.get(0).get("submitModule")+":"+insertAttrList.get(0).get("submitMethod") +parameter.toString() +param_parameter;
		ConstantClass.showLog("actionUrl", actionUrl);
		ActionSynchronizeTask actionTsk = new ActionSynchronizeTask(getActivity(), User.getUser(),
        		actionUrl, title);
        // When the task calls back, a thank-you dialog is shown. Its confirm button records the
        // submission, removes this form and opens the feedback page.
        actionTsk.addAsyncTaskListener(new IAsyncTaskListener() {

            @Override
            public void onPostExecute() {
            	
            	String msg = "感謝填寫";
                
            	new AlertDialog
            	  .Builder(getActivity())
            	  .setTitle(title)
            	  .setMessage(msg)
            	  .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
            	  {
            	  	
            	  	@Override
            	  	public void onClick(DialogInterface dialog, int which)
            	  	{
            	  		
            	  		
            	  		SharedPreferences preferences = getActivity().getSharedPreferences("QuestionnaireSubmitted", Context.MODE_PRIVATE);
            	  		SharedPreferences.Editor editor = preferences.edit();
            	  		// From now on, this questionnaire opens the "重複填寫" dialog in onCreateView
            	  		// instead of the form.
            	  		editor.putBoolean(submitMethod, true);
            	  		editor.commit();
            	  		
            	  		getActivity().getSupportFragmentManager().popBackStack();
            	  		
            	  		
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

						// Create a new Fragment to be placed in the activity layout
						Fragment newFragment = new TargetTypeCp();
						Bundle bundle = new Bundle();
						bundle.putString("targetType","cp");
						bundle.putString("targetId",submitMethod);
						bundle.putString("updateMode","updatable");
						bundle.putString("text", "問卷回饋");
						
						newFragment.setArguments(bundle);

						// Replace whatever is in the fragment_container view with this fragment,
						// and add the transaction to the back stack so the user can navigate back
						ft.replace(R.id.realtabcontent, newFragment);
						
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						
						ft.commit();
            	  	}
            	  })
            	  .show();
            
            }
        });
        actionTsk.execute();
		
	}

		


	/**
	 * Builds the submit URL from action and the encoded inputs. It then adds either the keys of
	 * the checked rows, when KeyAttribute is set, or the extra param pairs. The URL and title are
	 * handed to onClickMoreAction.
	 */
	private void sendDataToServer() {
		StringBuffer parameter = new StringBuffer();
		for(int i =0; i<inputList.size();i++){
			parameter.append("&parameter="+inputList.get(i).get("name")+":"+java.net.URLEncoder.encode(inputList.get(i).get("value")));
		}
		ConstantClass.showLog("parameter", parameter.toString());
		// With key attributes, the chosen rows' keys are sent instead of param. checkBoxStateList
		// is index-aligned with rows. For one key "id" with rows 0 and 2 checked, this gives
		// "&parameter=id:" followed by those two ids joined by a comma.
		if(KeyAttribute != null){
			StringBuffer parameterBuffer = new StringBuffer();
			parameterBuffer.append("&parameter=");
			ConstantClass.showLog("parameterBuffer", "KeyAttribute = " + KeyAttribute);
			// For each key, only rows whose index is true in checkBoxStateList are used. Their
			// values for that key are joined by commas, with no comma before the first one.
			for (int i=0; i< KeyAttribute.size();i++){
				boolean first = true;
				parameterBuffer.append(KeyAttribute.get(i)+ ":");
				ConstantClass.showLog("!!! checkBoxStateList", checkBoxStateList.toString());
				for(int j = 0; j < checkBoxStateList.length; j++){
					if(checkBoxStateList[j]){
						if(first){
							first = false;
							parameterBuffer.append(rows.get(j).get(KeyAttribute.get(i)));
						}else{
							parameterBuffer.append(","+rows.get(j).get(KeyAttribute.get(i)));
						}
						
						
						ConstantClass.showLog("keyAttributeList", KeyAttribute.get(i));
						ConstantClass.showLog("listItemsData.get(j).get(keyAttributeList.get(i))", ""+rows.get(j).get(KeyAttribute.get(i)));
					}
				}
				
			}
			ConstantClass.showLog("parameterBuffer", parameterBuffer.toString());
			String actionUrl = action+parameter.toString() +parameterBuffer.toString();
			
			ConstantClass.showLog("111 actionUrl", actionUrl);
			onClickMoreAction(actionUrl,title);
			
		}else{
			// The param pairs are appended without URL encoding, unlike the user's inputs.
			String param_parameter = "";
			if(param != null){
				for(int i = 0; i<param.size();i++){
					param_parameter = param_parameter + "&parameter="+param.get(i).get("name")+":"+param.get(i).get("value");
				}
			}
			String actionUrl = action+parameter.toString() + param_parameter;
			
			ConstantClass.showLog("actionUrl", actionUrl);
			onClickMoreAction(actionUrl,title);
		}
		
		
	}
	

	
}
