/*
 * SAX handler that collects a table into one map, single_AbsenceClass, created in startDocument.
 * Header th texts build thList, which is stored under "thListhead" when thead closes. Each tr
 * closing stores its td texts under "tdList0", "tdList1", and so on. When tbody closes, the row
 * count goes in under "tdListCount" and the map is appended to TOTAL_AbsenceClass. builder is
 * renewed on each start tag and filled by characters, so endElement sees the text since the latest
 * start tag.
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

public class SAXAbsenceClassHandler extends DefaultHandler{

	/*
	 * <thead>
	 *   <tr>
	 *     <th></th><th>1.</th><th>2.</th><th>3.</th><th>4.</th>
	 *   </tr>
	 * </thead>
	 * <tbody>
	 *   <tr>
	 *     <td>...</td><td></td><td></td><td></td><td></td>
	 *   </tr>
	 * </tbody>
	 */
	private static String TAG_table = "table";
	private static String TAG_thead = "thead";
	private static String TAG_tr = "tr";
	private static String TAG_th = "th";
	private static String TAG_td = "td";
	private static String TAG_tbody = "tbody";


	
	
	/**
	 * Gains an entry each time a tbody closes; every entry is the same single_AbsenceClass map.
	 */
	private List<Map<String, Object>> TOTAL_AbsenceClass;
							   
	private Map<String,Object> single_AbsenceClass;
	
	private List<String> thList;
	private List<String> tdList;
	
	//----------變數宣告
	private StringBuilder builder;
	private String currentLocalName;
	String stringData = "";
	/**
	 * Counts every closed tr, header rows included, and numbers the "tdList" keys.
	 */
	int tdListCount = 0;
	

	public void startElement(String uri, String localName, 
			String qName, Attributes attributes) throws SAXException {
		
		builder = new StringBuilder();
		
		currentLocalName = localName;
		
		if( localName.equals(TAG_tr) ){
			
			// A fresh list for each row, so a stored row keeps its own cells.
			tdList = new ArrayList<String>();
		}

		Log.d("AbsenceClass...........", "AfterParsing....");					
	}
	
	public void startDocument() throws SAXException {


		thList = new ArrayList<String>();
		tdList = new ArrayList<String>();
		TOTAL_AbsenceClass = new ArrayList<Map<String, Object>>(); 	
		
			
		single_AbsenceClass = new HashMap<String, Object>();
		
		
		
		Log.d("AbsenceClass...........", "AfterParsing....");		
	}
	
	public void endDocument() throws SAXException {


		Log.d("AbsenceClass...........", "AfterParsing....");

	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException
    {		String data_1 = builder.toString().trim(); 	currentLocalName = null;			//builder 值由 characters 取得

    //----------整個 thListhead結束之後，單拉出來存取
		if( localName.equals(TAG_th) ){		
		
			thList.add( data_1 );							
		}

			if( localName.equals(TAG_thead) ){		
				single_AbsenceClass.put("thListhead", thList); 
	     	}
						
		
		if( localName.equals(TAG_td) ){
				
			tdList.add( data_1 ); //把 data_1 存進 tdList內
			
		}
		if( localName.equals(TAG_tr) ){
			
			// The header tr holds no td, so it is stored as an empty "tdList0", and body rows
			// start at "tdList1".
			single_AbsenceClass.put("tdList"+ Integer.toString(tdListCount), tdList);
			tdListCount++;
		
		}	
		if( localName.equals(TAG_tbody) ){
			// E.g. one header row and two body rows give tdListCount 3, with rows under tdList0 to
			// tdList2.
			single_AbsenceClass.put("tdListCount", tdListCount); 
			TOTAL_AbsenceClass.add(single_AbsenceClass); 
		}			
													
		Log.d("Absence 元素解析end", "AfterParsing....");
    }
	
	
	public Map<String, Object> getSingle_AbsenceClass() {
		return single_AbsenceClass;
	}

	public void setSingle_AbsenceClass(Map<String, Object> single_AbsenceClass) {
		this.single_AbsenceClass = single_AbsenceClass;
	}	
	
    public void characters(char[] ch, int start, int length)
    {
    	builder.append(ch, start, length);    //將抓到的元素值	給 builder

    	stringData = builder.toString().trim( ); 
    
    	Log.d("個人AbsenceClass元素值", "AfterParsing....");
    }


	public List<Map<String, Object>> getTOTAL_AbsenceClass() {
		return TOTAL_AbsenceClass;
	}

	public void setTOTAL_AbsenceClass(List<Map<String, Object>> tOTAL_AbsenceClass) {
		TOTAL_AbsenceClass = tOTAL_AbsenceClass;
	}



}
