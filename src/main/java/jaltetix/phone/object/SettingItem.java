/*
 * Holds one setting: its per-language titles, its Options, and either a single selectedValue or
 * each Option's selected flag, depending on multiple. Titles and option texts are looked up by
 * ConstantClass.curLang and fall back to "zh".
 */
package jaltetix.phone.object;

import android.util.Log;

import jaltetix.phone.gip.ConstantClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 這是一個設定項目的物件
 */
public class SettingItem {
	public String name;
	public HashMap<String, String> dislayNameInLangs;
	public List<Option> options = new ArrayList<Option>();
	/**
	 * True makes getValueText read every Option's selected flag; false makes it match options
	 * against selectedValue.
	 */
	public boolean multiple;
	public String selectedValue;
	public int selectedIndex;
	
	/*
	 * 回傳該設定項目的名稱（Title）
	 */
	public String getDisplayName(){
		String curLang = ConstantClass.curLang;
		
		// Returns null when neither the current language nor "zh" has an entry.
		String displayName = dislayNameInLangs.get(curLang);
		if(displayName == null){
			// switch to zh
			displayName = dislayNameInLangs.get("zh");
		}
		
		return displayName;
	}
	
	/*
	 * 取得該設定項目所選擇的值的名稱（Value）
	 */
	public String getValueText(){
		
		// Stays empty when nothing is selected or no option value matches.
		String valueText = "";
		
		if (multiple){
			// multiple values
			
			for (int i=0; i<options.size(); i++) {
				Option item = (Option) options.get(i);
				if(item.selected){
					String text = item.getDisplayText();
					// Joins selected texts with ", ", e.g. options A, B, C with A and C selected
					// give "A, C".
					valueText += ((valueText.length() == 0) ? "" : ", ") + text;
				}
			}
			
		}else{
			// single value
			Log.d("mydebug", "selectedValue = " + selectedValue);
			for (int i=0; i<options.size(); i++) {
				Option item = (Option) options.get(i);
				// Case-insensitive match; the first matching option in list order wins.
				if(item.value.equalsIgnoreCase(selectedValue)){
					
					Log.d("mydebug", "getValueText() = " + item.getDisplayText());
					
					valueText = item.getDisplayText();
					break;
				}
			}
				
		}
		
		return valueText;
	}
	
	/*
	 * 新增 setting item 的設定項目（value）
	 * 
	 * @param value 值
	 * @param displayTextInLangs 該值的名稱 
	 */
	public void addOption(String value, HashMap<String, String> displayTextInLangs){
		Option item = new Option();
		item.value = value;
		item.dislayTextInLangs = displayTextInLangs;
		options.add(item);
	}
	
	/**
	 * Inner, non-static class, so each Option is tied to a SettingItem instance.
	 */
	public class Option{
		public String value;
		public HashMap<String, String> dislayTextInLangs;
		public boolean selected;				
		private String text;
		
		public String getDisplayText(){
			String curLang = ConstantClass.curLang;
			String displayText = dislayTextInLangs.get(curLang);
			
			if(displayText == null){
				// switch to zh
				displayText = dislayTextInLangs.get("zh");
			}
			
			return displayText;
		}

	}		
}
