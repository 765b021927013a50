/*
 * Shows one branch library's service hours, address, phone and news, looked up by the keepSiteId
 * passed in the fragment's arguments. onCreate loads the branch record through KeepSiteInfoDAO and
 * sizes the news rows. onCreateView fills the views only when a record was found, and starts a
 * background news fetch; the fetch's listener builds rows into newsLL once results arrive. Tapping
 * the address pops back or pushes a TargetTypeHyLibLbs page, depending on isFromLbs, and tapping
 * the phone asks for confirmation before calling.
 */
package jaltetix.phone.hylib.lbs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibPage;

import java.util.Calendar;
import java.util.List;

public class TargetTypeHyLibLbsCp extends TargetTypeHyLibPage
{
	private Button addressBtn;
	private Button phoneBtn;
	private String keepSiteId;
	private String isFromLbs;//判斷上一頁，1為LBS頁面，null為一般分館頁面
	private BranchLibrary branchLibrary;
	private TextView periodTv;	//服務時段
	private List<LibraryNews> newsList;
	private Context context;
	private LinearLayout newsLL;
	private String[] week={"日","一","二","三","四","五","六"};
	/**
	 * Shared by every getWeek call; set() replaces its date each time, and the weekday depends
	 * only on that date.
	 */
	private Calendar c=Calendar.getInstance();
	/**
	 * Filled by initIconList, then picked from by getTabIcon using indexes 0 to 3.
	 */
	private int[] iconList = new int[4];
	/**
	 * Set in onCreate to a seventh of the screen height, with integer division, so a 1920-pixel
	 * screen gives 274-pixel rows.
	 */
	private int ITEM_HEIGHT;
	private LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bun = getArguments();
		context=getActivity(); 
		// Arguments must have been set before this fragment is created, since bun is used without
		// a null check.
		keepSiteId=bun.getString("keepSiteId"); //取得keepSiteId
		isFromLbs=bun.getString("isFromLbs");
		//取得keepSiteId對應的圖書館資料
		KeepSiteInfoDAO keepSiteInfoDAO=new KeepSiteInfoDAO(getActivity());
		// May be null, in which case onCreateView returns the bare layout with no text, listeners
		// or news fetch.
		branchLibrary =keepSiteInfoDAO.findBranchLibraryByKeepSiteId(keepSiteId);
		inflater=LayoutInflater.from(getActivity());
		ITEM_HEIGHT=getActivity().getResources().getDisplayMetrics().heightPixels/7;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		context=getActivity();
		contentView = inflater.inflate(R.layout.hylib_lbs_cp, container, false);
		if(branchLibrary!=null) 
		{
			//服務時段
			periodTv=(TextView)contentView.findViewById(R.id.lbs_period_tv);
			periodTv.setText(branchLibrary.getPeriod());
			//圖書館位置
			addressBtn=(Button) contentView.findViewById(R.id.lbs_address_btn);
			addressBtn.setText(branchLibrary.getAddress());
			addressBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(isFromLbs!=null && isFromLbs.equals("1"))
					{
						// Popping returns to the page that is already on the back stack instead of
						// stacking a second copy of it.
						getActivity().getSupportFragmentManager().popBackStack();
					}
					else
					{
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString("keepSiteId", branchLibrary.getKeepsiteId()); 
						Fragment newFragment = new TargetTypeHyLibLbs();
						newFragment.setArguments(bundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						// Lets Back return to this detail page from the pushed page.
						ft.addToBackStack(null);
						
						ft.commit();
					}
				}
			});
			
			//圖書館 電話
			phoneBtn=(Button) contentView.findViewById(R.id.lbs_phone_btn);
			phoneBtn.setText(branchLibrary.getTel());
			phoneBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setTitle("撥打電話").setMessage("是否確定要撥號:"+branchLibrary.getTel()).setPositiveButton("撥號", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,final int which)
						{
							// ACTION_CALL places the call at once, so the dialog is the only
							// prompt the user sees; the app needs the CALL_PHONE permission for
							// it.
							Intent myIntentDial = new Intent("android.intent.action.CALL", Uri.parse("tel:"+branchLibrary.getTel()));
							startActivity(myIntentDial);
						}
					}).setNegativeButton("取消", null);
					alertDialogBuilder.show();
				}
			});
			
			
			initNewsLL();
			
			// When the layout hides its title row, the branch name goes into the activity title.
			// Otherwise the name is shown in the row, and the address and phone are underlined.
			if(contentView.findViewById(R.id.lbs_lib_title_tv_ll).getVisibility()==View.GONE)
			{
				getSherlockActivity().setTitle(branchLibrary.getName()+"分館資訊");
			}
			else
			{
				getSherlockActivity().setTitle("分館資訊");
				
				SpannableString addressContent = new SpannableString(branchLibrary.getAddress());
				addressContent.setSpan(new UnderlineSpan(), 0, addressContent.length(), 0);
				// Replaces the plain text set earlier with the underlined version.
				addressBtn.setText(addressContent);
				SpannableString telContent = new SpannableString(branchLibrary.getTel()); 
				telContent.setSpan(new UnderlineSpan(), 0, telContent.length(), 0);
				phoneBtn.setText(telContent);
				
				
				((TextView)contentView.findViewById(R.id.lbs_lib_title_tv)).setText(branchLibrary.getName());
			}
		}
			
		return contentView;
	}
	
	@Override
	protected void toLoadData()
	{

	}
	
	private void initNewsLL()
	{
		initIconList();
		newsLL = (LinearLayout) contentView.findViewById(R.id.newsLL);
	
		// Runs in the background; the listener below is called when it finishes and reads the
		// result from the same task object.
		final GetBranchLibraryNewsTask task=new GetBranchLibraryNewsTask(context, keepSiteId);
		task.addAsyncTaskListener(new IAsyncTaskListener() 
		{
			@Override
			public void onPostExecute() 
			{
				newsList=task.getBranchLibraryNewsList();
				// A null or empty result leaves the news heading hidden and adds no rows.
				if(newsList!=null && newsList.size()!=0)
				{
					contentView.findViewById(R.id.newsListViewTitle).setVisibility(View.VISIBLE);
					updateNewsLL();
				}
			}
		});
		task.execute();
	}
	
	private void initIconList()
	{
		iconList[0] = R.drawable.tpml_list_tab_activity_icon;
		iconList[1] = R.drawable.tpml_list_tab_course_icon;
		iconList[2] = R.drawable.tpml_list_tab_learning_icon;
		iconList[3] = R.drawable.tpml_list_tab_service_msg_icon;
	}
	
	private void updateNewsLL()
	{
		// newsLL is null only if the layout has no newsLL view; the new layout built here is never
		// attached to contentView.
		if(newsLL==null)
		{
			newsLL=new LinearLayout(context);
		}
		else
		{
			// Clears earlier rows so that a repeated update does not duplicate them.
			newsLL.removeAllViews();
		}
		
		// Each item is followed by a one-pixel divider, including the last item.
		for(final LibraryNews libraryNews:newsList)
		{
			newsLL.addView(getNews(libraryNews));
			newsLL.addView(getLine());
		}
		newsLL.setVisibility(View.VISIBLE);
	}
	
	private View getNews(final LibraryNews libraryNews) 
	{   
		View view = View.inflate(context, R.layout.lp_template_for_tpml2, null) ;
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
		((TextView)view.findViewById(R.id.tabNameTV)).setText(libraryNews.getTabName());
		((TextView)view.findViewById(R.id.titleTV)).setText(libraryNews.getTitle());
		((TextView)view.findViewById(R.id.devisionNameTV)).setText(libraryNews.getDevisionName());     		
		((TextView)view.findViewById(R.id.month)).setText(libraryNews.getPostDate().substring(5, 7)+"月");
		((TextView)view.findViewById(R.id.day)).setText(libraryNews.getPostDate().substring(8, 10));   		
		((TextView)view.findViewById(R.id.week)).setText(getWeek(Integer.parseInt(libraryNews.getPostDate().substring(0, 4)),
																Integer.parseInt(libraryNews.getPostDate().substring(5, 7)),Integer.parseInt(libraryNews.getPostDate().substring(8, 10))));   		
		((ImageView)view.findViewById(R.id.tabIcon)).setImageResource(getTabIcon(libraryNews.getTabName()));  
		((LinearLayout)view.findViewById(R.id.devisionNameLL)).setVisibility(View.GONE);
       
		view.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View paramView) 
			{
				// Opens the item's target URL in any app that handles VIEW for it.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(libraryNews.getTargetUrl()));
				startActivity(intent);
			}
		});
		return view;
	}
	
	private View getLine()
	{
		View view = new View(context);
		view.setBackgroundResource(R.drawable.gray);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		return view;
		
	}
	// month is 1-based as in the post date; Calendar months are 0-based
	private String getWeek(int year, int month, int day)
	{
		c.set(year, month - 1, day);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes week;
		// Sunday gives 日.
		return "週"+"\n"+week[c.get(Calendar.DAY_OF_WEEK)-1];
	}
	
	private int getTabIcon(String tabName)
	{
		// Unknown names fall back to iconList[0]; 講座 maps to index 1, 研習課程 to 2 and 服務訊息 to 3. A
		// null tabName throws.
		return 		tabName.equals("服務訊息") ? iconList[3] :
					tabName.equals("研習課程") ? iconList[2] :
					tabName.equals("講座") ? iconList[1] : iconList[0];
	}
}
