/*
 * Sends analytics to Flurry once init has run with a non-empty key. Until then, or when the key is
 * empty, every report method does nothing. Screen views are timed events that are opened and
 * closed by name.
 */
package jaltetix.phone.gip;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * 1. TrackerManager 是控制 Tracking logic 的入口類別。
 * 2. 若要加入其他的追查服務系統，可在本類別加入。
 * 3. value 為 "" 代表此類別的追查服務系統不可用。
 */
public class TrackerManager {
	private static boolean initialized = false;
	private static boolean flurryEnabled = false;
	private static String FLURRY_API_KEY;
	private static Context mContext;

	public static void init(Context context){
		// Only the first call counts: the flag is set before the key is read, so a later call
		// cannot turn Flurry on after an empty key.
		if(!initialized){
			initialized = true;
			mContext = context;
			
			//init Flurry
			String tmpFlurryAPIKey = mContext.getResources().getString(R.string.flurry_api_key);
			
			if(tmpFlurryAPIKey.length()>0){
				FLURRY_API_KEY = tmpFlurryAPIKey;
				FlurryAgent.setLogEnabled(true);
			    FlurryAgent.init(mContext, FLURRY_API_KEY);
			    
			    flurryEnabled = true;
			    ConstantClass.showLog("TrackerManager", "Flurry initialized");
			}
		}
	}
	
	/**
	 * Opens a timed event, so reportLeaveViewName must get the same viewName, because both build
	 * the event name as VIEW_ plus it.
	 */
	public static void reportNavigatingViewName(String viewName){
	    if(flurryEnabled)
	    	FlurryAgent.logEvent("VIEW_"+viewName, true);		
	}
	
	public static void reportLeaveViewName(String viewName){
	    if(flurryEnabled)	    	
	    	FlurryAgent.endTimedEvent("VIEW_"+viewName, null);
	}
	
	public static void reportEvent(String eventName){
		if(flurryEnabled)
			FlurryAgent.logEvent("EVENT_"+eventName);
	}
	
	public static void reportEvent(String eventName, HashMap<String, String> params){
		if(flurryEnabled)
			FlurryAgent.logEvent("EVENT_"+eventName, params);
	}
}
