/*
 * Collects bus stops from a SAX parse of a stop list and keeps only those whose coordinates lie
 * near the location given to the constructor. Each Stop element's attributes are copied into a
 * map. A kept map goes into the all-stops list and, by its GoBack value "1" or "2", into one of
 * two direction lists. The location must be set before parsing, because startElement reads it for
 * every Stop, and the getters return the lists once the parse has ended.
 */
package jaltetix.phone.parser;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import jaltetix.phone.hylib.lbs.GPSDistanceComputing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// 解析站點列表, 依經緯度差篩選出接近目前位置的站點
public class SAXBusListPageHandler  extends DefaultHandler{
	
	
	 private static String BusDynInfo = "BusDynInfo";
	 private static String EssentialInfo = "EssentialInfo";
	 private static String Location = "Location";
	 private static String name = "name";
	 private static String CenterName = "CenterName";
	 private static String UpdateTime = "UpdateTime";
	 private static String CoordinateSystem = "CoordinateSystem";
	 private static String Stop = "Stop";
	 private static String Id = "Id";
	 private static String routeId = "routeId";
	 private static String nameZh = "nameZh";
	 private static String seqNo = "seqNo";
	 private static String pgp = "pgp";
	 private static String terminal = "terminal";
	 private static String districtId = "districtId";
	 private static String GoBack = "GoBack";
	 private static String latitude = "latitude";
	 private static String longitude = "longitude";
	 private static String EXTVoiceNO = "EXTVoiceNO";
	
	// 站點
	private  List<Map<String, Object>>  TOTAL_STOP = new ArrayList<Map<String, Object>>(); // GoBack 全部
	// 該站點 1
	private  List<Map<String, Object>>  TOTAL_STOP_GOBACK_1 = new ArrayList<Map<String, Object>>(); // GoBack 1
	// 該站點 2
	private  List<Map<String, Object>>  TOTAL_STOP_GOBACK_2 = new ArrayList<Map<String, Object>>(); // GoBack 2
	
	/**
	 * Replaced at each start tag, so it only ever holds the text received since the latest element
	 * began.
	 */
	private StringBuilder builder;
	private GPSDistanceComputing gpsDistanceComputing;
	
	
	
	//自己設定的位置
    protected Location mLocation;
    
    private Context context;
	
	/**
	 * The location must be non-null before any Stop element is parsed, since startElement calls
	 * its getters.
	 */
	public SAXBusListPageHandler(Context _context, Location local_Location) {
		
		// 建立引用
		context = _context;
		mLocation = local_Location;
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		builder = new StringBuilder();
		
		// A fresh map per element, so each kept stop owns its own map.
		Map<String, Object> SINGLE_STOP  = new HashMap<String, Object>();
		
		// Only Stop elements are read, and every other tag just resets the builder.
		if(localName.equals(Stop)) {
			// A Stop without a numeric latitude or longitude attribute makes Double.parseDouble
			// throw, which ends the parse.
			double parse_latitude = Double.parseDouble(attributes.getValue(latitude));
			double parse_longitude = Double.parseDouble(attributes.getValue(longitude));
			
			// Example: own latitude 25.0 and a stop at 23.0 give 2.0, so that stop is dropped. A
			// stop at 27.0 also gives 2.0 and is dropped, so the direction of the stop does not
			// matter.
			double result_latidue = Math.abs(mLocation.getLatitude()-parse_latitude);
			// Example: own longitude 121.5 and a stop at 121.7 give 0.2, which passes, while a
			// stop at 121.9 gives 0.4 and is dropped.
			double result_longitude = Math.abs(mLocation.getLongitude()-parse_longitude);
			
			
			// 比較經緯度差 (取絕對值), 緯度差 < 1.5 且經度差 < 0.3 時取得站點
			if( result_latidue< 1.5 && result_longitude < 0.3) {
				SINGLE_STOP.put(Id , attributes.getValue(Id));
				SINGLE_STOP.put(routeId , attributes.getValue(routeId));
				SINGLE_STOP.put(nameZh , attributes.getValue(nameZh));
				SINGLE_STOP.put(seqNo , attributes.getValue(seqNo));
				SINGLE_STOP.put(pgp , attributes.getValue(pgp));
				SINGLE_STOP.put(terminal , attributes.getValue(terminal));
				SINGLE_STOP.put(districtId , attributes.getValue(districtId));
				
				// Coordinates are stored as the original attribute strings, not the parsed
				// doubles.
				SINGLE_STOP.put(latitude , attributes.getValue(latitude));
				SINGLE_STOP.put(longitude , attributes.getValue(longitude));
				SINGLE_STOP.put(EXTVoiceNO , attributes.getValue(EXTVoiceNO));
				SINGLE_STOP.put(GoBack , attributes.getValue(GoBack));
				
				// The same map instance goes into this list and a direction list, so an edit
				// through one list shows in the other.
				TOTAL_STOP.add(SINGLE_STOP);
				
				// A GoBack value other than "1" or "2" leaves the stop only in TOTAL_STOP.
				if(attributes.getValue(GoBack).equals("1")) {
					TOTAL_STOP_GOBACK_1.add(SINGLE_STOP);
				}
				
				if(attributes.getValue(GoBack).equals("2")) {
					TOTAL_STOP_GOBACK_2.add(SINGLE_STOP);
				}
				
			}
		}
	
	
		 // Runs for every start tag, not just for Stop.
		 Log.d("BusStopHandler", "AfterParsing....");
	}
	
	
	
	public List<Map<String, Object>> getTOTAL_STOP_GOBACK_1() {
		return TOTAL_STOP_GOBACK_1;
	}
	/**
	 * Stops parsed after this call are appended to the supplied list.
	 */
	public void setTOTAL_STOP_GOBACK_1(List<Map<String, Object>> tOTAL_STOP_GOBACK_1) {
		TOTAL_STOP_GOBACK_1 = tOTAL_STOP_GOBACK_1;
	}
	public List<Map<String, Object>> getTOTAL_STOP_GOBACK_2() {
		return TOTAL_STOP_GOBACK_2;
	}
	public void setTOTAL_STOP_GOBACK_2(List<Map<String, Object>> tOTAL_STOP_GOBACK_2) {
		TOTAL_STOP_GOBACK_2 = tOTAL_STOP_GOBACK_2;
	}
	@Override
	public void characters(char[] ch, int start, int length) {
		builder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		builder.toString();
	}
	public List<Map<String, Object>> getTOTAL_STOP() {
		return TOTAL_STOP;
	}
	public void setTOTAL_STOP(ArrayList<Map<String, Object>> tOTAL_STOP) {
		TOTAL_STOP = tOTAL_STOP;
	}
	public Location getmLocation() {
		return mLocation;
	}
	/**
	 * A new location changes the filter only for stops parsed after the call.
	 */
	public void setmLocation(Location mLocation) {
		this.mLocation = mLocation;
	}

}
