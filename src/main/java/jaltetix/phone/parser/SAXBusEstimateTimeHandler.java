/*
 * SAX handler that turns each EstimateTime element into a map of stop data. Each map carries the
 * route id given to the constructor under "Id". Every map goes into TOTAL_ESTIMATE. The same map
 * object also goes into TOTAL_ESTIMATE_GOBACK_1 or TOTAL_ESTIMATE_GOBACK_2 when its GoBack
 * attribute is "1" or "2", so the lists share entries. All other elements are ignored.
 */
package jaltetix.phone.parser;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXBusEstimateTimeHandler extends DefaultHandler{

	/**
	 * These strings serve both as the attribute names read from EstimateTime and as the keys in
	 * each stop map.
	 */
	private static String BusDynInfo="BusDynInfo";
		private static String EssentialInfo="EssentialInfo";
			private static String Location="Location";
			private static String name="name";
			private static String CenterName="CenterName";
			private static String UpdateTime="UpdateTime";
			private static String CoordinateSystem="CoordinateSystem";
		private static String Stop="Stop";
		private static String BusInfo="BusInfo";
		private static String Route="Route";
		private static String EstimateTime="EstimateTime";
		private static String Id="Id";
		private static String StopID="StopID";
		private static String SID="SID";
		private static String StopName="StopName";
		private static String GoBack="GoBack";
		private static String seqNo="seqNo";
		private static String Value="Value";
		private static String comeTime="comeTime";
		private static String IVRNO="IVRNO";
		private static String carId="carId";
		private static String EXTVoiceNo="EXTVoiceNo";		
			

		
		
	private List<Map<String, Object>> TOTAL_ESTIMATE = new ArrayList<Map<String, Object>>(); 	
	private List<Map<String, Object>> TOTAL_ESTIMATE_GOBACK_1 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> TOTAL_ESTIMATE_GOBACK_2 = new ArrayList<Map<String, Object>>();
	private StringBuilder builder;
	/**
	 * Written into every stop map under the "Id" key, in place of any attribute.
	 */
	private String Route_Id;
	
	public SAXBusEstimateTimeHandler(String Routed_id){
		
		Route_Id = Routed_id;

	}
	
	public void startElement(String uri, String localName, 
			String qName, Attributes attributes) throws SAXException {	
		
		builder = new StringBuilder();			//	將 element 給 builder  存取
		// Created for every start tag, but only filled and stored for EstimateTime.
		Map<String,Object> SINGLE_STOP = new HashMap<String, Object>(); 
	
		
		if( localName.equals(EstimateTime) ){
			
		SINGLE_STOP.put( Id , Route_Id);
		
		SINGLE_STOP.put( StopID , attributes.getValue(StopID) );
		SINGLE_STOP.put( SID , attributes.getValue(SID) );
		SINGLE_STOP.put( StopName , attributes.getValue(StopName) );
		
		SINGLE_STOP.put( GoBack , attributes.getValue(GoBack) );
		SINGLE_STOP.put( seqNo , attributes.getValue(seqNo) );
		SINGLE_STOP.put( Value , attributes.getValue(Value) );
		SINGLE_STOP.put( comeTime , attributes.getValue(comeTime) );
		SINGLE_STOP.put( IVRNO , attributes.getValue(IVRNO) );
		

		// carId is kept only when Value is "0" or "1"; other values store "". Every EstimateTime
		// must carry Value and GoBack, because a missing one returns null and the equals call
		// throws.
		if ( attributes.getValue(Value).equals("0") || attributes.getValue(Value).equals("1") ){
			SINGLE_STOP.put( carId , attributes.getValue(carId) );
		}else{
			SINGLE_STOP.put( carId , "" );
			
		}
		
		SINGLE_STOP.put( EXTVoiceNo , attributes.getValue(EXTVoiceNo) );	

		TOTAL_ESTIMATE.add( SINGLE_STOP );		//	加入	...........list
		
		// A GoBack other than "1" or "2" leaves the stop only in TOTAL_ESTIMATE.
		if ( attributes.getValue(GoBack).equals("1") ){
			
			TOTAL_ESTIMATE_GOBACK_1.add( SINGLE_STOP );		//	加入	...........list
			
		}
		if( attributes.getValue(GoBack).equals("2") ){
			
			TOTAL_ESTIMATE_GOBACK_2.add( SINGLE_STOP );		//	加入	...........list
			
		}

			
		}			
	
		Log.d("BusEstimateTimeHandler", "AfterParsing....");					
	}
	
	

	//	將抓到的元素值	給 builder
    public void characters(char[] ch, int start, int length)
    {
    	builder.append(ch, start, length);
    }


	public List<Map<String, Object>> getTOTAL_ESTIMATE() {
		return TOTAL_ESTIMATE;
	}

	/**
	 * Replacing a list before parsing makes later stops append to the supplied list.
	 */
	public void setTOTAL_ESTIMATE(List<Map<String, Object>> tOTAL_ESTIMATE) {
		TOTAL_ESTIMATE = tOTAL_ESTIMATE;
	}

	public List<Map<String, Object>> getTOTAL_ESTIMATE_GOBACK_1() {
		return TOTAL_ESTIMATE_GOBACK_1;
	}

	public void setTOTAL_ESTIMATE_GOBACK_1(
			List<Map<String, Object>> tOTAL_ESTIMATE_GOBACK_1) {
		TOTAL_ESTIMATE_GOBACK_1 = tOTAL_ESTIMATE_GOBACK_1;
	}

	public List<Map<String, Object>> getTOTAL_ESTIMATE_GOBACK_2() {
		return TOTAL_ESTIMATE_GOBACK_2;
	}

	public void setTOTAL_ESTIMATE_GOBACK_2(
			List<Map<String, Object>> tOTAL_ESTIMATE_GOBACK_2) {
		TOTAL_ESTIMATE_GOBACK_2 = tOTAL_ESTIMATE_GOBACK_2;
	}

}
