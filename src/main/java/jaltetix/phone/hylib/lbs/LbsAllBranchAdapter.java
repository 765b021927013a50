/*
 * Adapts a list of branch libraries for a list view and groups the rows under section headers, by
 * stroke count in mode 0 or by district in any other mode. setBranchLibraryList works out the
 * headers once and stores them on the items. setMode must therefore be called before the list is
 * set for the grouping to take effect. getView only reads the stored header text.
 */
package jaltetix.phone.hylib.lbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.R;

import java.util.List;

public class LbsAllBranchAdapter extends BaseAdapter
{
	private List<BranchLibrary> libraryList;
	private Context context;
	private LayoutInflater inflater;
	private int mode=0;//0:依筆劃 其他:依區域
	/**
	 * Key of the group currently open while headers are assigned; it is reset for each new list.
	 */
	private int currentStroke=0;
	private String currentDistrict="";
	public LbsAllBranchAdapter(Context c)
	{
		context=c;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount()
	{
		return libraryList!=null?libraryList.size():0;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		// A fresh row is inflated on every call and convertView is never reused, so the title
		// TextView added below always goes into an empty container.
		view=inflater.inflate(R.layout.lp_hylib_lbs_list_all_branch_item, null);

		if(libraryList!=null)
		{
			BranchLibrary branchLibrary = libraryList.get(position);

			TextView sectionTite=(TextView) view.findViewById(R.id.sectionTite);
			sectionTite.setVisibility(View.VISIBLE);
			// Only the first item of each group carries header text; the rest hide the header with
			// GONE so it takes no space.
			if(branchLibrary.getSectionTiteText()!=null)
				sectionTite.setText(branchLibrary.getSectionTiteText());
			else
				sectionTite.setVisibility(View.GONE);
			LinearLayout descriptItem = (LinearLayout) view.findViewById(R.id.descript);
			TextView titleView = new TextView(context);
			titleView.setText(branchLibrary.getName());
			titleView.setTextColor(Color.parseColor("#000000"));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_title));
			titleView.setTypeface(null,Typeface.BOLD);
			TextPaint tp = titleView.getPaint(); 
			tp.setFakeBoldText(true);
			descriptItem.addView(titleView); 

			// Rows are identified through this tag, since getItem returns null and getItemId
			// returns 0.
			view.setTag(branchLibrary.getKeepsiteId());
		}
		return view;
	}
	
	public void setBranchLibraryList(List<BranchLibrary> libraryList)
	{
		this.libraryList=libraryList;
		currentStroke=0;
		currentDistrict="";
		// The list must already be ordered by the active key, because a header is set only where
		// the key differs from the previous item. For example, stroke counts 3,3,5 give " 3劃" on
		// the first item and " 5劃" on the third. Integer.valueOf throws NumberFormatException on a
		// non-numeric stroke count.
		for(int i=0;i<libraryList.size();i++)
		{
			BranchLibrary branchLibrary=libraryList.get(i);
			
			if(mode==0)//依筆劃顯示
			{
				if(currentStroke!=Integer.valueOf(branchLibrary.getStrokeCount()))
				{
					currentStroke=Integer.valueOf(branchLibrary.getStrokeCount());
					branchLibrary.setSectionTiteText(" "+currentStroke+"劃");
				}
			}
			else
			{
				if(!currentDistrict.equals(branchLibrary.getDistrict()))
				{
					currentDistrict=branchLibrary.getDistrict();
					branchLibrary.setSectionTiteText(" "+currentDistrict);
				}
				
			}
		}
	}
	public void setMode(int mode)
	{
		this.mode=mode;
	}
	

}
