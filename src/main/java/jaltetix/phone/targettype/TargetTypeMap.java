/*
 * Shows one target point on a map page loaded from a bundled HTML asset in a WebView, and tracks
 * the user's own position on that map. onCreate builds the target Location from the fragment
 * arguments. onCreateView sets the titles and calls initWebView, which loads the page and
 * registers this fragment for GPS and network updates. Once the page has loaded it receives the
 * target, and webViewReady is set. From then on each onLocationChanged call stores the chosen fix
 * in the shared ConstantClass.userLocation and forwards it to the page, until onDestroyView
 * unregisters the listener.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.menutype.MenuTypePage;

public class TargetTypeMap extends MenuTypePage implements LocationListener {
	private WebView webView;
	private View contentView;
	private Location location;
	private LocationManager locationManager;
	private Context mContext;
	private String title;
	private boolean webViewReady = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){			
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		Bundle b = getArguments();
		// The title is looked up under up to three keys in turn, and the first non-null value
		// wins.
		title = b.getString(ConstantClass.XML_TAG_TITLE);
		if(title == null){
			title = b.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
			if(title == null)
				title = b.getString("title");
		}
		
		// getDouble returns 0.0 for a missing key, so a bundle without coordinates places the
		// target at 0,0.
		double longitude = b.getDouble("longitude");
		double latitude = b.getDouble("latitude");
		if(longitude == 0 && latitude == 0){		
			longitude = b.getDouble("longitude");
			latitude = b.getDouble("latitude");				
		}
		// Location's constructor takes a provider name; the title fills that slot, with an empty
		// string when no title was found.
		location = new Location((title != null)? title : "");
		location.setLongitude(longitude);
		location.setLatitude(latitude);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container's old children are cleared first. The inflated view is not attached here
		// because the framework attaches whatever onCreateView returns.
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.targettype_map, container, false);
				
		MainTabActivity.setNavBarTitle(title);
		getSherlockActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		
		initWebView();
		
		return contentView;
	}	
	
	private void initWebView(){
		webView = (WebView) contentView.findViewById(R.id.webViewMap);
		webView.setWebViewClient(new WebViewClient(){
			// The target is sent only after the page finishes, since setLocation must be defined
			// by the loaded page first. Setting webViewReady afterwards is what lets
			// onLocationChanged start calling updateUserLocation.
			@Override
		    public void onPageFinished(WebView view, String url){ //when js is fully loaded
				Log.d("mydebug", "~~~ webview onload");
				view.loadUrl("javascript:setLocation(" + location.getLongitude() +
				                ", " + location.getLatitude() + ")");
				
				webViewReady = true;
		    }
		});
		
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on both for the map page itself and for the javascript: URLs used to
		// call into it.
		webSettings.setJavaScriptEnabled(true);
		
		webView.loadUrl("file:///android_asset/map.html");
		
		locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		boolean noProvider = false;	
		
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			gpsEnabled = true;
		}
		if(locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
			networkEnabled = true;
		}
		if(!gpsEnabled && !networkEnabled){
			noProvider = true;
		}
		
		// With neither provider enabled, only a toast is shown and no updates are requested, so
		// onLocationChanged is never called.
		if(noProvider){
			Toast.makeText(mContext,
					"無法取得使用者位置",
					Toast.LENGTH_LONG).show();
		}
		else{
			// Both providers use a 2000 ms minimum interval; GPS updates also need 30 m of
			// movement, network updates 50 m.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 30, this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 50, this);
			Toast.makeText(mContext,
					"正在取得目前位置",
					Toast.LENGTH_LONG).show();	
		}		
	}

	@Override
	public void onDestroyView() {
		// locationManager stays null if initWebView never ran. Removing updates stops callbacks
		// into this fragment once its view is gone.
		if(locationManager != null){
			locationManager.removeUpdates(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onLocationChanged(Location arg0) {
		// use the more accurate of the last known GPS and network fixes
		Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
		
		if(locationGps != null){
			if(locationNet != null){
				// A lower accuracy value means a smaller error radius. On a tie, for example 20 m
				// against 20 m, the network fix is kept.
				if(locationGps.getAccuracy() < locationNet.getAccuracy()){
					ConstantClass.userLocation = locationGps;
				}
				else{
					ConstantClass.userLocation = locationNet;
				}
			}
			else{
				ConstantClass.userLocation = locationGps;
			}
		}
		else{
			if(locationNet != null){
				ConstantClass.userLocation = locationNet;
			}
		}
		
		// Before the page has loaded, the fix is only stored and not sent to the page.
		if(webViewReady == true){
			webView.loadUrl("javascript:updateUserLocation(" + ConstantClass.userLocation.getLongitude()
                    + ", " + ConstantClass.userLocation.getLatitude() + ")");
		}
		
	}

	@Override
	public void onProviderDisabled(String arg0) {
		
	}

	@Override
	public void onProviderEnabled(String arg0) {
		
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}
}
