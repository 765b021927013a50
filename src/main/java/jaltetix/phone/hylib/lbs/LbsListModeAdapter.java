/*
 * Lists branch libraries ordered by distance from the device's last known network location, with a
 * name, address and distance label on each row. The constructor reads the location once and hands
 * it to GPSDistanceComputing. setbrachList then works out each branch's distance in metres, stores
 * it on the item and inserts the item into a new ascending list. getView reads that list by
 * position.
 */
package jaltetix.phone.hylib.lbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LbsListModeAdapter extends BaseAdapter{
	private LayoutInflater adapterLayoutInflater;
	private Context mContext;
	private List<BranchLibrary> sortedBrachList;
	private GPSDistanceComputing gpsDistanceComputing;
	private Location mLocation;
	public LbsListModeAdapter(Context c) {
		adapterLayoutInflater = LayoutInflater.from(c);
		mContext=c;
		gpsDistanceComputing = new GPSDistanceComputing(c);
		LocationManager locationManager=(LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
		// With no network fix the location stays null and every distance is recorded as 0, which
		// leaves the list in input order.
		mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(mLocation!=null)
			gpsDistanceComputing.setLocation(mLocation);
	}
	public void setbrachList(List<BranchLibrary> brachList)
	{
		// A null list leaves any earlier sorted list in place.
		if (brachList != null) 
		{
			sortedBrachList=new ArrayList<BranchLibrary>();
			for (int i = 0; i < brachList.size(); i++) 
			{
				BranchLibrary branchLibrary = brachList.get(i);
				String centerLat = branchLibrary.getLatitude();
				String centerLon = branchLibrary.getLongitude();

				double tmpDis = 0;
				if(mLocation!=null)
					tmpDis = gpsDistanceComputing.distanceComputing(Double.parseDouble(centerLat), Double.parseDouble(centerLon));
				// getView treats the stored value as metres, so the result of distanceComputing is
				// scaled by 1000 here.
				branchLibrary.setDistance(tmpDis * 1000);
				//--- 預設從最小至最大排序 ---//
				//--- 針對內容進行排序 --- ///
				int j=0;
				// Insertion sort: the branch goes before the first entry with a strictly larger
				// distance, so equal distances keep their input order. For example, inserting 500
				// into [200, 500] appends it at index 2.
				for(j=0;j<sortedBrachList.size();j++){
					BranchLibrary tmpLibrary = sortedBrachList.get(j);
					if(tmpLibrary.getDistance() > branchLibrary.getDistance()){
						break;
					}
				}
				sortedBrachList.add(j, branchLibrary);
			}
		}				

	}
	@Override
	public int getCount() {
		return (sortedBrachList != null) ? sortedBrachList.size() : 0 ; 
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A new row is inflated each time, so the views added to descript start from an empty
		// container.
		view=adapterLayoutInflater.inflate(R.layout.lp_hylib_lbs_list_item,null);
		if(sortedBrachList != null)
		{
			BranchLibrary brach = sortedBrachList.get(position);
			LinearLayout descriptItem = (LinearLayout) view.findViewById(R.id.descript);
			TextView titleView = new TextView(mContext);
			titleView.setText(brach.getName());
			titleView.setTextColor(Color.parseColor("#000000"));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getInteger(R.integer.lib_list_title));
			titleView.setTypeface(null,Typeface.BOLD);
			TextPaint tp = titleView.getPaint(); 
			tp.setFakeBoldText(true);
			descriptItem.addView(titleView); 
			TextView normalView = new TextView(mContext);
			normalView.setText(brach.getAddress());
			normalView.setTextColor(Color.GRAY);
			normalView.setTextSize(TypedValue.COMPLEX_UNIT_SP,  mContext.getResources().getInteger(R.integer.lib_list_normal));
			descriptItem.addView(normalView); 
			
			TextView lbsDisTv = (TextView) view.findViewById(R.id.lbs_dis_tv);
			// Above 10000 m the label shows whole kilometres, e.g. 12345 becomes 距12公里. From 1000
			// m up it keeps one decimal, e.g. 2360 becomes 距2.4公里. Below 1000 m it shows metres,
			// e.g. 850 becomes 距850公尺.
			if(brach.getDistance() > 10000)
			{
				DecimalFormat df = new DecimalFormat("#");
				String formatString = df.format(brach.getDistance() / 1000);
				lbsDisTv.setText("距" +formatString + "公里"); 
			}
			else if(brach.getDistance() >= 1000)
			{
				DecimalFormat df = new DecimalFormat("#.0");
				String formatString = df.format(brach.getDistance() / 1000);
				lbsDisTv.setText("距" +formatString + "公里"); 
			}
			else
			{
				DecimalFormat df = new DecimalFormat("#");
				String formatString = df.format(brach.getDistance()); 
				lbsDisTv.setText("距" +formatString + "公尺"); 
			}
			
			lbsDisTv.setGravity(Gravity.CENTER);
			lbsDisTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContext.getResources().getInteger(R.integer.lib_list_count));
		}
		return view;
	}

}
