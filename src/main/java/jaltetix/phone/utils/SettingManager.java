/*
 * Keeps the app's settings in static state. initialize builds settingItems from the
 * R.array.setting_items resource, adding a language item or a notification-nodes item for each
 * name it recognises, in the order the array lists them. Each item gets its defaults first, and
 * then any values saved in the "settings" SharedPreferences are applied. getCurLang reads the
 * chosen language from that list, and saveSetting writes one item back to preferences. initialize
 * has to run before getCurLang or saveSetting, because both use settingItems and saveSetting also
 * uses the stored context.
 */
package jaltetix.phone.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jaltetix.phone.gip.GetXmlRoot;
import jaltetix.phone.gip.R;
import jaltetix.phone.object.SettingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * 此Class以static方法管理設定，只要include這.java檔就可以取得各個設定項目
 *
 */
public class SettingManager {

	/**
	 * saveSetting takes a position in this list as its argument.
	 */
	public static List<SettingItem>	settingItems;
	public static final String SUPPORTS_LANGUAGE = "supports_languages";
	public static final String NOTIFICATION_NODES = "notification_nodes";
	
	private static Context			context;
	private static boolean			initialized	= false;
	private static List<HashMap<String,String>> notificationNodes;

	
	/**
	 * 取得目前的語系
	 * @return String 傳回的語系種類，ex. "zh"
	 */
	public static String getCurLang(){
		
		// Returns the first language item's selection if it is non-empty; with no such item or an
		// empty selection the result is "zh".
		for(int i = 0; i < settingItems.size(); i++){
			SettingItem settingItem = settingItems.get(i);
			
			if(settingItem.name.equals(SUPPORTS_LANGUAGE)){
				if(settingItem.selectedValue.length() > 0){
					return settingItem.selectedValue;
				}
			}
		}
		
		return "zh";
	}

	/**
	 * 初始化各個設定項目（語系、選單上有需要接收通知的節點）
	 * @param context context
	 */
	@SuppressLint("NewApi")
	public static void initialize(Context context) {

		// Kept for preference and resource access in the private builders and in saveSetting.
		SettingManager.context = context;

		if (initialized) {
			
		}
		else{
			settingItems = new ArrayList<SettingItem>();

			String[] settingItemStrings = context.getResources().getStringArray(R.array.setting_items);
			int itemSize = settingItemStrings.length;
			
			for (int i = 0; i < itemSize; i++) {
				String itemString = settingItemStrings[i];

				// Names are matched ignoring case, and unknown names are skipped, so positions can
				// differ from the array's: ["unknown", "supports_languages"] gives the language
				// item position 0.
				if (itemString.equalsIgnoreCase(SUPPORTS_LANGUAGE)) {

					settingItems.add(initializeSupportsLanguages());
				}
				else if (itemString.equalsIgnoreCase(NOTIFICATION_NODES)) {

					settingItems.add(initializeNotificationNodes());

				}
			}
		}
	}

	private static SettingItem initializeNotificationNodes() {
		
		Log.d("mydebug","initializeNotificationNodes-1");

		GetXmlRoot menuXML = GetXmlRoot.getInstance();
			Log.d("mydebug","initializeNotificationNodes-2");
		Element rootElement=menuXML.getRoot(context);
			Log.d("mydebug","initializeNotificationNodes-3");

		// Rebuilt from empty on each call; checkingIsNotificationNode appends to it.
		notificationNodes=new ArrayList<HashMap<String,String>>();

		NodeList MenuNodeCandidates=rootElement.getElementsByTagName("Menu");
		Log.d("mydebug","initializeNotificationNodes-4");
		// Only the first Menu element and its subtree are searched.
		if(MenuNodeCandidates.getLength()>0){
			checkingIsNotificationNode(MenuNodeCandidates.item(0));
		}
		
		Log.d("mydebug","notificationNodes.size() = " + notificationNodes.size());

		SettingItem settingItem = new SettingItem();
		settingItem.name = NOTIFICATION_NODES;

		settingItem.dislayNameInLangs = new HashMap<String,String>();
		settingItem.dislayNameInLangs.put("zh", "接收通知項目");
		settingItem.dislayNameInLangs.put("gb", "接收通知项目");
		
		settingItem.multiple = true;
		settingItem.options = new ArrayList<SettingItem.Option>();

		int nodeSize = notificationNodes.size();
		
		for(int i = 0; i < nodeSize; i++){
			HashMap<String, String> nodeData = notificationNodes.get(i);
			
			HashMap<String, String> displayNameInLangs = new HashMap<String, String>();
			displayNameInLangs.put("zh", nodeData.get("text"));
			displayNameInLangs.put("gb", nodeData.get("text"));
			// The node id becomes the option value, and the same text is shown for both languages.
			settingItem.addOption(nodeData.get("id"), displayNameInLangs);
		}
		
		//default all selected
		
		for(int i = 0; i < nodeSize; i++){
			// Every node starts selected, so without saved preferences all notifications are on.
			settingItem.options.get(i).selected = true;
		}
		
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

		if(settings != null){
			try{
				// With no saved set, all options stay selected. Otherwise options missing from the
				// set are turned off, and set values that match no option are ignored; for
				// example, options a, b, c with saved {a, c} leave b off.
				Set<String> notification_nodes_value = settings.getStringSet(settingItem.name, null);
				
				if(notification_nodes_value != null){
					
					int optionSize = settingItem.options.size();
		
					if(optionSize > 0){
						
						for(int i = 0; i < optionSize; i++){
							SettingItem.Option option = settingItem.options.get(i);
							
							if(notification_nodes_value.contains(option.value) == false){
								option.selected = false;
							}
						}
					}
				}
			}
			catch(Exception ex){
				// getStringSet throws ClassCastException if the key holds another type; then the
				// all-selected defaults are kept.
				Log.e("mydebug", "ex = " + ex.getLocalizedMessage());
			}
		}

		return settingItem;
	}


	private static void checkingIsNotificationNode(Node node){
		
		// The cast holds because the first call passes a Menu element and the loop below recurses
		// only into element nodes.
		Element element = (Element)node;
		
		String receiveUpdateNotification = element.getAttribute("receiveUpdateNotification");
		// The compare ignores case, so "TRUE" also marks a node.
		if(null != receiveUpdateNotification && receiveUpdateNotification.equalsIgnoreCase("true")){
			
			String text = element.getAttribute("text");
			String id = element.getAttribute("id");
			
			if(null != text && null != id){
				HashMap<String, String> nodeData = new HashMap<String, String>();
				nodeData.put("id", id);
				nodeData.put("text", text);
				
				notificationNodes.add(nodeData);
			}
		}
		
		NodeList childNodes = node.getChildNodes();
		int childNodeSize = childNodes.getLength();
		
		// Walks depth-first with the parent first, so notificationNodes follows document order.
		for(int i  = 0; i < childNodeSize; i++){
			if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
				checkingIsNotificationNode(childNodes.item(i));
			}
		}
	}
	
	

	/**
	 * 讀取儲存的語系設定 回傳語系設定項目
	 */
	private static SettingItem initializeSupportsLanguages() {

		SettingItem settingItem = new SettingItem();
		settingItem.name = SUPPORTS_LANGUAGE;

		settingItem.dislayNameInLangs = new HashMap<String, String>();
		settingItem.dislayNameInLangs.put("zh", "語言");
		settingItem.dislayNameInLangs.put("gb", "语言");
		
		settingItem.multiple = false;
		settingItem.options = new ArrayList<SettingItem.Option>();

		String[] supportLanguages = context.getResources().getStringArray(R.array.supports_languages);
		
		int languageSize = supportLanguages.length;
		
		for (int i = 0; i < languageSize; i++) {

			// Only "zh" and "gb" produce options; any other code in the array is skipped.
			if (supportLanguages[i].equals("zh")) {

				HashMap<String, String> displayNamesInLangs = new HashMap<String, String>();
				displayNamesInLangs.put("zh", "正體中文");
				displayNamesInLangs.put("gb", "正体中文");
				
				settingItem.addOption(supportLanguages[i], displayNamesInLangs);
			}
			else if (supportLanguages[i].equals("gb")) {

				HashMap<String, String> displayNamesInLangs = new HashMap<String, String>();
				displayNamesInLangs.put("zh", "簡體中文");
				displayNamesInLangs.put("gb", "简体中文");
				
				settingItem.addOption(supportLanguages[i], displayNamesInLangs);
			}
		}
		
		// -1 means that no saved value has matched an option yet.
		settingItem.selectedIndex = -1;
		

		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

		if(null != settings){
			// This literal key is the same string as SUPPORTS_LANGUAGE, which LanguageSetup
			// writes.
			String selectedValue = settings.getString("supports_languages", "");

			int size = settingItem.options.size();
			
			if(selectedValue.length() > 0 && size > 0)
			{
				for(int i = 0; i < size; i++){
					SettingItem.Option option = settingItem.options.get(i);
					
					if(option.value.equals(selectedValue)){
						settingItem.selectedIndex = i;
						settingItem.selectedValue = selectedValue;
						break;
					}
				}
			}
		}
		
		// A saved value that matches no option, such as "en", falls back to the first option, at
		// index 0.
		if(settingItem.selectedIndex == -1){
			
			if(settingItem.options.size() > 0){
				settingItem.selectedIndex = 0;
				settingItem.selectedValue = settingItem.options.get(0).value;
			}
			else {
				// With no options the selection is empty, which makes getCurLang return "zh".
				settingItem.selectedValue = "";
			}
		}
		
		return settingItem;
	}

/**
 * 儲存設定項目
 * @param position
 */
	public static void saveSetting(int position) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		SettingItem settingItem = SettingManager.settingItems.get(position);
		
		// A multi-select item is saved as a string set of the selected option values, the form
		// initializeNotificationNodes reads; a single-choice item is saved as its selectedValue
		// string.
		if(settingItem.multiple == true){
			Set<String> selectedValues = new HashSet<String>();
			
			int size = settingItem.options.size();
			
			for(int i = 0; i < size; i++){
				SettingItem.Option option = settingItem.options.get(i);
				
				if(option.selected == true){
					selectedValues.add(option.value);
				}
			}
			
			editor.putStringSet(settingItem.name, selectedValues);
			
		}
		else{
			editor.putString(settingItem.name, settingItem.selectedValue);
		}
		
		editor.commit();
	}
}
