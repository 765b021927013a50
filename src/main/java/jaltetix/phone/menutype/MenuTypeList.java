/*
 * Builds a menu screen from the shared XML tree. onCreate reads the fragment arguments and
 * collects every "Node" element. onCreateView then calls getListData, which finds the Node whose
 * id matches and turns each element child into a display map in listItemsData and a Bundle of
 * navigation arguments in bundleItem, keyed by list position. setListView gives both to an adapter
 * and, on a tap, either forwards the Bundle to ConstantClass.gotoClass or, for the AccountManager
 * module, shows a login dialog or runs AsyncTaskUpdateProgress. Displayed text is converted
 * between simplified and traditional Chinese according to ConstantClass.curLang.
 */
package jaltetix.phone.menutype;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.GetXmlRoot;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.LoginSynchronizeTask;
import jaltetix.phone.utils.CommonDAO;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import taobe.tec.jcc.JChineseConvertor;

public class MenuTypeList extends MenuTypePage {
	
	private Bundle bundle = new Bundle();
	/**
	 * Maps list position to that row's argument Bundle. Within one matching node, key i pairs with
	 * listItemsData entry i. It is cast to Serializable in setListView, which works because
	 * HashMap implements Serializable.
	 */
	public Map<Integer, Object> bundleItem = new HashMap<Integer, Object>();
	private String Node1Id;
	private String text;
	private String menutype;
	private String targetType;
	private String targetId;
	BaseAdapter adapter;
	protected View contentView;
	private GetXmlRoot getRoot;
	/**
	 * Static, so the last root loaded is shared by every instance of this class.
	 */
	private static Element root;
	private NodeList nodes;
	public List<Map<String, Object>> listItemsData;
	private ProgressDialog progressDialog;
	private Context mContext;
	User user;
	/**
	 * Cleared only by onCancelled; while it is false, doInBackground skips the user update and the
	 * sleep.
	 */
	private boolean running = true;
	private boolean useThemeBackGround = false;
	/**
	 * Optional theme background name from the arguments; when non-empty it is applied to this page
	 * and copied into every row's Bundle.
	 */
	private String curThemeBackground;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mContext = getActivity();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		// "gb" selects JChineseConvertor t2s (to simplified); any other language selects s2t (to
		// traditional).
		if(ConstantClass.curLang.equals("gb")){
			text = changeZhToGB(bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT));
		}else{
			text = changeGBToZh(bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT));
		}
		this.curThemeBackground = bundle.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND);
		Log.d("MenuTypeList", "curThemeBackground = " + this.curThemeBackground);
		// nodes must be set here before onCreateView, because getListData walks it.
		getRoot = GetXmlRoot.getInstance();
		root = getRoot.getRoot(getActivity());
		nodes = root.getElementsByTagName("Node");
		ConstantClass.showLog("MenuTypeList", "onCreate");
		this.user = User.getUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.list, container, false);
		// The background is applied only for a non-empty theme name, so a null or "" argument
		// leaves the layout's default.
		if(this.curThemeBackground!=null&&this.curThemeBackground.length()>0){
			setPageBackGround(contentView);
		}
		// Order matters: getListData fills listItemsData and bundleItem, which setListView reads.
		listItemsData = getListData();
		setListView();
		MainTabActivity.setNavBarTitle(text);
		getSherlockActivity().setTitle(text);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		return contentView;
	}
	/**
	 * Returns the s2t conversion, or the input unchanged if the convertor's instance cannot be
	 * loaded (IOException).
	 */
	public String changeGBToZh(String text){
		try {
		    JChineseConvertor jChineseConvertor = JChineseConvertor
		            .getInstance();
		    text =  jChineseConvertor.s2t(text);

		} catch (IOException e) {
		    e.printStackTrace();
		}
		return text;
	}
	
	public String changeZhToGB(String text){
		try {
		    JChineseConvertor jChineseConvertor = JChineseConvertor
		            .getInstance();
		    text =  jChineseConvertor.t2s(text);

		} catch (IOException e) {
		    e.printStackTrace();
		}
		return text;
	}
	@SuppressWarnings("deprecation")
	protected void setPageBackGround(View recContentView){
		RelativeLayout rLayout = (RelativeLayout)recContentView.findViewById(R.id.wrapperLayout);
		
		Drawable drawable = null;
		drawable = ConstantClass.getDrawable(mContext, this.curThemeBackground);
			
		Log.d("MenyTypeList", "curThemeBackground = " + this.curThemeBackground);

	    DisplayMetrics metrics = new DisplayMetrics();
	    
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		
		// Precondition: ConstantClass.getDrawable must return a BitmapDrawable here, or this cast
		// throws.
		BitmapDrawable bmap = (BitmapDrawable) drawable;
		float bmapWidth = bmap.getBitmap().getWidth(), bmapHeight = bmap.getBitmap().getHeight();

		float wRatio = (float) width / bmapWidth;
		float hRatio = (float) height / bmapHeight;
		
		ImageView iView = (ImageView) rLayout.findViewById(R.id.iv_background);
		iView.setBackground(drawable);
		
		iView.setLayoutParams(new LinearLayout.LayoutParams(
				width,
				height));
	}
	/**
	 * Rebuilds listItemsData from scratch and writes bundleItem entries from key 0. Only element
	 * children count: whitespace text between tags is skipped. For example, a matching node with
	 * three element children gives positions 0, 1 and 2.
	 */
	public List<Map<String, Object>> getListData() {
			    
		listItemsData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nodes.item(i);
				// A Node matches only if its id attribute equals the Node1Id argument exactly;
				// with no match the list stays empty.
				if (element.getAttribute(ConstantClass.XML_ATTRIBUTE_ID)
						.equals(Node1Id)) {
					NodeList menuNodes = element.getChildNodes();
					int bundleIndex = 0;
					for (int j = 0; j < menuNodes.getLength(); j++) {
						Node menuNode = menuNodes.item(j);
						if (menuNode.getNodeType() == Node.ELEMENT_NODE) {
							Map<String, Object> item = new HashMap<String, Object>();
							Bundle args = new Bundle();
							Element menuElement = (Element) menuNode;
							String temp;
							if(ConstantClass.curLang.equals("gb")){
								temp = changeZhToGB(menuElement
										.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
							}else{
								temp = changeGBToZh(menuElement
										.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
							}
							// The "title" key holds the converted text; the Bundle keeps the raw
							// text attribute, which onItemClick converts on each tap.
							item.put("title", temp);									
							item.put(ConstantClass.XML_ATTRIBUTE_TARGETTYPE,
									menuElement
											.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTYPE));
							item.put(ConstantClass.XML_ATTRIBUTE_MENUTYPE,
									menuElement
											.getAttribute(ConstantClass.XML_ATTRIBUTE_MENUTYPE));
							item.put(ConstantClass.XML_ATTRIBUTE_MODULE,
									menuElement
											.getAttribute(ConstantClass.XML_ATTRIBUTE_MODULE));
							item.put("image",
									menuElement
											.getAttribute(ConstantClass.XML_ATTRIBUTE_ICON));
							item.put(ConstantClass.XML_ATTRIBUTE_BACKGROUND_IMG,
									menuElement
											.getAttribute(
													ConstantClass.XML_ATTRIBUTE_BACKGROUND_IMG));
							if (menuElement
									.getAttribute(ConstantClass.XML_ATTRIBUTE_CONTROLLER) != null) {
								item.put(ConstantClass.XML_ATTRIBUTE_CONTROLLER,
										menuElement
												.getAttribute(
														ConstantClass.XML_ATTRIBUTE_CONTROLLER));									
							}
							if (menuElement
									.getAttribute(ConstantClass.XML_ATTRIBUTE_CELLIMAGE) != null) {
								item.put(ConstantClass.XML_ATTRIBUTE_CELLIMAGE,
										menuElement
												.getAttribute(
														ConstantClass.XML_ATTRIBUTE_CELLIMAGE));							
							}
							
							// args is replaced by whatever getNodeAttrs returns, so the theme and
							// icon entries below are written into that returned Bundle and win
							// over any same-named attribute.
							args = ConstantClass.getNodeAttrs(args, menuElement);
							if(this.curThemeBackground!=null&&this.curThemeBackground.length()>0){
								item.put(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND, this.curThemeBackground);
								args.putString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND, 
									this.curThemeBackground);
							Log.d("MenuTypeList", "put curThemeBackground:"+this.curThemeBackground+" on item "+j);
							}
							
							args.putString(ConstantClass.XML_ARTICLE_IMAGE, menuElement.getAttribute(ConstantClass.XML_ATTRIBUTE_ICON));
							NodeList menuChildNodes = menuNodes.item(j)
									.getChildNodes();
							// Reads the row's own child elements. A title element supplies its
							// text content, and promotion and template elements supply their
							// attributes; other tags are ignored. A later child with the same tag
							// overwrites the earlier values.
							for (int k = 0; k < menuChildNodes.getLength(); k++) {
								Node childNode =  menuChildNodes.item(k);
								if (childNode.getNodeType() == Node.ELEMENT_NODE){
									Element childElement = (Element) menuChildNodes
											.item(k);
									if (childElement.getNodeName().equals(
											ConstantClass.XML_TAG_TITLE)) {
										args.putString(
												ConstantClass.XML_TAG_TITLE,
												childElement.getTextContent());
									} else if (childElement.getNodeName()
											.equals(ConstantClass.XML_TAG_PROMOTION)) {
										args.putString(
												ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT,
												childElement
														.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT));
										args.putString(
												ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT,
												childElement
														.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT));
										args.putString(
												ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE,
												childElement
														.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE));
										args.putString(
												ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD,
												childElement
														.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD));
									} else if (childElement.getNodeName()
											.equals(ConstantClass.XML_TAG_TEMPLATE)) {
										args.putString(
												ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT,
												childElement
														.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT));
										args.putString(
												ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE,
												childElement
														.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE));
										args.putString(
												ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD,
												childElement
														.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD));
										args.putString(
												ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD,
												childElement
														.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD));
									}									
								}
							}
							Log.d("MenuTypeList", "put args with themeBackgroundColor is "+args.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND)
										+" @bundleIndex = "+bundleIndex);
							// Post-increment keeps the key equal to this item's index in
							// listItemsData within the node.
							bundleItem.put(bundleIndex++, args);
							listItemsData.add(item);
						}
					}
				}
			}
		}

		return listItemsData;
	}

	/**
	 * Needs contentView inflated and getListData already run.
	 */
	protected void setListView() {
		final ListView listView = (ListView) contentView
				.findViewById(R.id.listView);
		ConstantClass.showLog("MenuTypeList", "setListView listItemsData="
				+ listItemsData.toString());

		Bundle adapterBundle = new Bundle();
		adapterBundle.putSerializable("bundleItem",
				(Serializable) bundleItem);
				adapter = ConstantClass.getListPageAdapter(getActivity(),
				"t1", listItemsData, adapterBundle);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("mydebug", "item click index:"+ position);
				
				// The stored Bundle is changed in place and then handed on, so the converted text
				// stays in bundleItem.
				Bundle bundle = (Bundle) bundleItem.get(position);
				Log.d("MenuTypeList", "themeBackground in bundle is:"+ bundle.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND));
				
				String title = (String) bundle
						.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
				if(ConstantClass.curLang.equals("gb")){
					title = changeZhToGB(bundle
							.getString(ConstantClass.XML_ATTRIBUTE_TEXT));
				}else{
					title =  changeGBToZh(bundle
							.getString(ConstantClass.XML_ATTRIBUTE_TEXT));					
				}
				bundle.putString(ConstantClass.XML_ATTRIBUTE_TEXT, title);
				
				// Compared on the literal key "module"; a missing module falls through to normal
				// navigation.
				if(bundle.getString("module")!= null && 
					bundle.getString("module").equals("AccountManager") ){
				
					user = User.getUser();
					// Asks for login when there is no user, or when the user lacks an id or a
					// password. stayHere=false and item=null mean that cancelling leaves via the
					// back stack or tab 0.
					if (user == null || (user != null && 
						(null == user.getId() || null == user.getPw()))){
						showLoginDialog(true, false, null);
					}else {
						AsyncTask<Void, Integer, Void> task = new AsyncTaskUpdateProgress();
						task.execute();	
					}
				}else{
					Log.d("mydebug", "ConstantClass.gotoClass");
					Log.d("MenuTypeList", "click on position, curThemeBackground = "+bundle.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND, "(null)"));
							
					ConstantClass.gotoClass(getActivity(), bundle, position);
				}
			}
		});
	}

	/**
	 * Runs a background user update. onPreExecute shows the progress dialog, doInBackground calls
	 * user.setUser() and waits 300 ms, and onPostExecute dismisses the dialog, notifies listeners,
	 * refreshes the list and tab badge, and pops one back-stack entry if there is one.
	 */
	public class AsyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {
		private List<IAsyncTaskListener> asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();

		public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener) {
			asyncTaskListenerList.add(asyncTaskListener);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (running) {
				if (user != null)
					user.setUser();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					ConstantClass.showLog("!!!!!!!!!!!", e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			running = false;
			ConstantClass.showLog("onCancelled", "onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "登出中", "請稍後...");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress is forwarded only while the task is not cancelled.
			if (!isCancelled())
				super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is the one onPreExecute stored in the shared field, so it must run first,
			// which AsyncTask guarantees.
			progressDialog.dismiss();
			for (IAsyncTaskListener asyncTaskListener : asyncTaskListenerList) {
				asyncTaskListener.onPostExecute();
			}

			adapter.notifyDataSetChanged();
			MainTabActivity.resetTabView(User.getUser().getNotiCount(), false);
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a login dialog that cannot be cancelled. It prefills saved credentials and runs
	 * LoginSynchronizeTask on confirm. item is used only to close its submenu; stayHere decides
	 * where cancelling goes.
	 */
	public void showLoginDialog(final boolean showMsg, final boolean stayHere,
			final MenuItem item) {
				
		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		final View login_view = dialogInflater.inflate(R.layout.login_dialog,
				null);
		// Saved credentials live in a file inside the app's private files directory; the directory
		// is created if missing before the file is checked.
		File fileDir = getActivity().getFilesDir();
		String encryTargetFilePath = fileDir.getAbsolutePath() + "/"
				+ "tmp.data";
		
		ConstantClass.showLog("encryTargetFilePath", encryTargetFilePath+"@1");				

		if (!fileDir.exists()) {
			ConstantClass.showLog("encryTargetFilePath", "file not exists");
			boolean makeDirSuccess = fileDir.mkdirs();
			ConstantClass.showLog("encryTargetFilePath", "makeDirSuccess = "+makeDirSuccess);
		} 
		final CheckBox keepCb = (CheckBox) login_view.findViewById(R.id.keepCb);
		File tmpFile = new File(encryTargetFilePath);
		if (tmpFile.exists()) {
			// The file is read and decrypted through CommonDAO; any failure is caught, and the
			// dialog then opens with whatever was filled so far.
			byte[] dataByte = CommonDAO.readFile(tmpFile);
			String tmp;
			try {
				tmp = new String(CommonDAO.decrypt(dataByte));
				// Decrypted text splits on commas: "abc,xyz" fills account "abc" and password
				// "xyz", while "a,b,c" fills password "b,c". With no comma, the index error is
				// caught, leaving the fields empty and the box unchecked.
				String[] data = tmp.split(",", 2);
				((EditText) login_view.findViewById(R.id.account))
						.setText(data[0]);
				((EditText) login_view.findViewById(R.id.pw)).setText(data[1]);
				// Checked only when both fields were filled, so a saved login keeps the keep
				// option on by default.
				keepCb.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hylib_login_certain);
		
		builder.setView(login_view);
		// With cancelable off, the back key cannot dismiss the dialog; only the two buttons close
		// it.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consumes only the search key; every other key goes to normal handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				else
					return false;
			}
		});

		builder.setPositiveButton(R.string.hylib_login_certain,
				new DialogInterface.OnClickListener() {

					@Override

					public void onClick(DialogInterface dialog, int which) {
						final String account = ((EditText) login_view.findViewById(R.id.account))
								.getText().toString();
						String pw = ((EditText) login_view.findViewById(R.id.pw))
								.getText().toString();						
						// Only the account is logged, never the password.
						ConstantClass.showLog("account pw", account);

						String loginAction = "ReaderInfoModel:ReaderLogin";
						// The URL is APP_DATA_SOURCE plus the "ReaderInfoModel:ReaderLogin"
						// action; keepCb's state is passed so the task can decide whether to store
						// the credentials.
						final LoginSynchronizeTask loginTsk = new LoginSynchronizeTask(
								getActivity(),
								account,
								pw,
								ConstantClass.APP_DATA_SOURCE + loginAction, true, keepCb.isChecked());
						loginTsk.addAsyncTaskListener(new IAsyncTaskListener() {

							@Override
							public void onPostExecute() {
								adapter.notifyDataSetChanged();
								if (loginTsk.isLoginSuccess()) {
									// The greeting appears only when the display message is
									// non-empty. The badge update is nested inside that check, so
									// it runs only when a message was shown and the count is above
									// 0.
									if (User.getUser().getDispMsg() != null
											&& User.getUser().getDispMsg()
													.length() > 0) {
										new AlertDialog.Builder(getActivity())
												.setMessage(
														"Hello ~ "
																+ User.getUser()
																		.getUserName()
																+ "\n"
																+ User.getUser()
																		.getDispMsg())
												.setPositiveButton(
														R.string.common_confirm,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();
										ConstantClass.showLog("user count",
												User.getUser().getNotiCount()
												+ ".....");
										if (User.getUser().getNotiCount() > 0)
											MainTabActivity
													.resetTabView(
															User.getUser()
																	.getNotiCount(),
															true);
									}
									if (item != null) {
										item.getSubMenu().close();
									}
									// Registration with the user's account runs on a separate
									// thread, not on the thread running this callback.
									Thread thread = new Thread() {

										@Override
										public void run() {
											GCMServerUtilities
													.registerWithUserId(
															mContext,
															account);
										}
									};
									thread.start();
								}
							}
						});
						loginTsk.execute();
					}
				});
		builder.setNegativeButton(R.string.hylib_login_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// stayHere closes item's submenu. Otherwise the cancel leaves the page: it
						// pops one back-stack entry if any exist, or else switches to the first
						// tab.
						if (stayHere) {
							dialog.dismiss();
							item.getSubMenu().close();
						} else if (getActivity().getSupportFragmentManager()
								.getBackStackEntryCount() > 0) {
							getActivity().getSupportFragmentManager()
									.popBackStack();
						} else {
							ConstantClass.showLog("login cancel", "cancel");
							MainTabActivity.mTabHost.setCurrentTab(0);
						}
					}
				});

		builder.create().show();
	}
	
	
}
