/*
 * Shows a bus route's arrival estimates in a list fragment. onCreate copies route and stop fields
 * from the arguments and starts a background task. The task downloads an XML feed for the route
 * ID, parses it with a SAX handler, saves every row through the DAO and keeps two lists split by
 * direction. When the task ends it shows the first direction and wires a toggle button to switch
 * between the two lists. The direction lists are written on the worker thread and read on the UI
 * thread only after it finishes, by which time the view from onCreateView must exist.
 */
package jaltetix.phone.targettype.module;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.parser.SAXBusEstimateTimeHandler;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class KaohsiungBusListPageItem extends Fragment {
	private ProgressDialog pDialog;
	private Bundle listBackgroundBundle = new Bundle();
	protected View contentView;
	BaseAdapter adapter1;
	
	//公車預估到站參數
	private String ID;
	private String ProviderId;
	private String nameZh;
	private String gxcode;
	private String ddesc;
	private String departureZh;
	private String destinationZh;
	private String Id;
	private String nameZh_BusStop;
	private String GoBack;
	private String latitude;
	private String longitude;
	
	private String seqNo;
	private String pgp;
	private String terminal;
	private String districtId;
	private String EXTVoiceNO;
	private String routedId;	
    
    /**
     * A new handler built from the current ID replaces this one on every download; when this
     * initializer runs, ID has not yet been read from the arguments.
     */
    protected SAXBusEstimateTimeHandler dataHandler = new SAXBusEstimateTimeHandler(ID);
    /**
     * This is only a prefix; the route ID is appended to it to form the request URL.
     */
    String busestimateTime_url = ConstantClass.EXTERNAL_API_KAOHSIUNG_BUS_ESTIMATETIME_LP;
    KaohsiungBusDAO kaohsiungBusEstimateTimedao;
    /**
     * Starts as a single map of argument values and is replaced by the full parsed list after a
     * download.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>() ; 
    /**
     * These stay empty until a download succeeds, so after a failure the list and the toggle show
     * nothing.
     */
    private List<Map<String, Object>> items_Goback_1 = new ArrayList<Map<String, Object>>() ; 
    private List<Map<String, Object>> items_Goback_2 = new ArrayList<Map<String, Object>>() ; 
	private Bundle fistLevelBundle;
    private ListView listView;
	AsyncTask<Void, Integer, Void> task;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with arguments; any absent key reads as null.
		Bundle bundle = getArguments();
		kaohsiungBusEstimateTimedao = new KaohsiungBusDAO(getActivity());
		
		ID				= bundle.getString("ID");
		ddesc			= bundle.getString("ddesc");
		ProviderId 		= bundle.getString("ProviderId");
		nameZh			= bundle.getString("nameZh"); 
		gxcode			= bundle.getString("gxcode");
		departureZh 	= bundle.getString("departureZh");
		destinationZh	= bundle.getString("destinationZh");
		
		Id				= bundle.getString("Id");
		// This reads the same nameZh key as above, so both fields always hold the same value.
		nameZh_BusStop  = bundle.getString("nameZh");
		GoBack			= bundle.getString("GoBack");
		latitude		= bundle.getString("latitude");
		longitude		= bundle.getString("longitude");

		
		// Route fields are added when ID is present and stop fields when Id is present; with
		// neither, an empty map is still added. destinationZh is stored under the key
		// destinationzh.
		Map<String, Object> params_list = new HashMap<String, Object>();
		
		if(ID != null ){
			params_list.put("ID",ID );
			params_list.put("ddesc",ddesc);
			params_list.put("ProviderId",ProviderId);
			params_list.put("nameZh",nameZh );
			params_list.put("gxcode",gxcode );
			params_list.put("ddesc",ddesc );
			params_list.put("departureZh",departureZh);
			params_list.put("destinationzh",destinationZh);
		}
		
		if(Id != null ){
			params_list.put("Id",Id );
			params_list.put("nameZh",nameZh_BusStop);
			params_list.put("GoBack",GoBack );
			params_list.put("latitude",latitude );
			params_list.put("longitude",longitude );
			
		}
		
		items.add(params_list);

		fistLevelBundle = bundle;	
		// The download starts here, before onCreateView has inflated the layout.
		toLoadData();
	}
	
	protected void toLoadData(){
		// An AsyncTask can run only once, so each call makes a fresh one; its status is then
		// PENDING and the check passes.
		task=new asyncTaskUpdateProgress();
		if(task.getStatus() != AsyncTask.Status.FINISHED)
			task.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		container.removeAllViews();
		ConstantClass.showLog("ListPageItem", "onCreateView");
		contentView = inflater.inflate(R.layout.kaohsiungbus_list_view, container, false);
		return contentView;
	}

    /**
     * Runs on the worker thread; with ID 100, the request goes to the prefix followed by 100. Any
     * exception is caught and logged, which leaves items and both direction lists as they were.
     */
    protected void getBusEstimateXMLData() {
    	try{
    		List<Map<String, Object>> items_Goback_1_temp = new ArrayList<Map<String, Object>>() ;
         	List<Map<String, Object>> items_Goback_2_temp = new ArrayList<Map<String, Object>>() ;

    		URL kaohsiung_busNearestStop_path = new URL(busestimateTime_url+ID);
    		
    		SAXParserFactory factory = SAXParserFactory.newInstance();
    		factory.setNamespaceAware(true);
        	SAXParser saxParse = factory.newSAXParser();
        	XMLReader xr = saxParse.getXMLReader();
        	// Do not resolve external entities from the remote feed
        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dataHandler = new SAXBusEstimateTimeHandler(ID);
        	xr.setContentHandler(dataHandler);
        	
        	// Blocks on the network until the whole document is parsed, which is why this runs off
        	// the UI thread.
        	xr.parse(new InputSource(kaohsiung_busNearestStop_path.openStream()));
        
          	items = dataHandler.getTOTAL_ESTIMATE();
          	        
        	// All parsed rows are saved before the direction lists are swapped in.
        	kaohsiungBusEstimateTimedao.insertKaohsiungBusEstimateTimeDB(items);
        	
        	List<Map<String, Object>> items_Goback_1_temp_1 = dataHandler.getTOTAL_ESTIMATE_GOBACK_1();
          	items_Goback_1 = items_Goback_1_temp_1;

          	List<Map<String, Object>> items_Goback_2_temp_2 = dataHandler.getTOTAL_ESTIMATE_GOBACK_2();
          	items_Goback_2 = items_Goback_2_temp_2;


        }catch(JsonParseException e){
    		e.printStackTrace();
    	}catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			Log.e("de", "inputstream exception..." +e.toString());
		}
    	Log.d("BusNearestStop--getBusXMLData", "AfterParsing....");
    }
    
    /**
     * Builds a new adapter on every call; contentView must already be inflated.
     */
    protected void setListView(List<Map<String, Object>> items_show){
		listView = (ListView) contentView.findViewById(R.id.kaohsiungbus_listitem);
		
		ListBusItemAdapter adapter1 = new ListBusItemAdapter(getActivity(), items_show, fistLevelBundle);
		listView.setAdapter(adapter1);
	}
    
    /**
     * Changes the passed list itself. When an entry has a non-empty carId equal to the next
     * entry's, it sets FirstcarId to 1 on that map and appends the same map to the end. The loop
     * stops at the original size, so appended entries are not checked again. With carIds A, A, B
     * the result is A, A, B, A, where the first and last are one marked map. Every map must hold a
     * carId.
     */
    protected List<Map<String, Object>> FindDoubleCarId(List<Map<String, Object>> items_selectedCardId){
		List<Map<String, Object>> items_selectedCardId_temp = items_selectedCardId;
		int originalSize = items_selectedCardId_temp.size();
		
		for(int i=0; i<originalSize; i++){
			
			Map<String, Object> items_tmp_1 = new HashMap<String,Object >();
			Map<String, Object> items_tmp_2 = new HashMap<String,Object >();
			items_tmp_1 = 	items_selectedCardId_temp.get(i);	
			// The last entry has no successor, so it is never marked.
			items_tmp_2 = 	(i + 1 < originalSize) ? items_selectedCardId_temp.get(i+1) : null;
			
			if(!items_tmp_1.get("carId").equals("")){
				if(items_tmp_2 != null){
					String current_carId_value = items_selectedCardId_temp.get(i).get("carId").toString();
					String next_carId_value = items_selectedCardId_temp.get(i+1).get("carId").toString();

					//Double carId
					if(!next_carId_value.equals("") && current_carId_value.equals(next_carId_value)){
						items_tmp_1.put("FirstcarId","1");
			    		items_selectedCardId_temp.add(items_tmp_1);
					}
				}	//end of 	if(items_tmp_2 != null){
			}	// end of if(!items_tmp_1.get("carId").equals("")){
			
		
		}	//end of for(int i=0; i<items_selectedCardId_temp.size(); i++){
	return items_selectedCardId_temp;
}
    
    /**
     * Being an inner class, it reads and writes the fragment's fields directly.
     */
    public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			getBusEstimateXMLData();
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pDialog.isShowing())
				pDialog.dismiss();
			
			setListView(items_Goback_1);
			
			final ToggleButton toggle = (ToggleButton) contentView.findViewById(R.id.togglebutton);
			
			toggle.setOnClickListener(new View.OnClickListener() {
				
				List<Map<String, Object>> items_tmp = new ArrayList<Map<String, Object>>() ;
				@Override
				public void onClick(View v) {
					// Checked selects the second direction and unchecked the first; the list is
					// replaced even when it is empty, and a toast then reports the empty page.
					if(toggle.isChecked()){
						items_tmp	=	items_Goback_2;
					}else{
						items_tmp	=	items_Goback_1;
					}	// end of if(toggle.isChecked()){
					
					setListView(items_tmp);
					
					if (items_tmp == null || items_tmp.isEmpty()){
						Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
					}
					
				}
			});
			
			
		}
		
		/**
		 * Runs on the UI thread before doInBackground, so the dialog exists by the time
		 * onPostExecute dismisses it.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
	       	
		}
	}

}
