/*
 * Home screen that builds a grid of menu icons from the cached XML root and opens MainTabActivity
 * with the chosen entry's id. onCreate stores the screen size in ConstantClass, parses the XML
 * into items, then builds the grid over that list. This order matters because parsing fills items
 * and computes gridMarginTop before getGridView uses them. When a Tabbar element exists, the items
 * come from "item" elements; otherwise they come from the element children of each Menu element,
 * whose background image also sets the grid's top margin.
 */
package jaltetix.phone.gip;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexPage extends Activity {
	
	private GridView indexGridView;
	private static Element root;
	private IndexGridAdapter gridadapter;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private GetXmlRoot getRoot;
	private int gridMarginTop = 0;
	private AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Set true in onCreate and onResume and false in onPause; nothing in this class reads it.
	 */
	private static boolean isVisible = false;
	private ProgressBar myProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ConstantClass.showLog("IndexPage", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_page);
		myProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		ConstantClass.init(this);
		getScreenSize();
		// A null root from GetXmlRoot throws NullPointerException at the first tag lookup. The
		// toast reports it, and the grid is still built from whatever items were gathered,
		// possibly none.
		try {
			getIconXmlData();
		} catch (NullPointerException e){
			ConstantClass.showToast(getApplicationContext(), "menu.xml error");
		}
		
		
		isVisible=true;
		getGridView();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		isVisible=false;
	}

	public void gotoMainTabActivity(Intent intent) {
		intent.setClass(IndexPage.this, MainTabActivity.class);

		startActivity(intent);
	}

	private void getGridView() {
		Log.d("mydebug", "in getGridView");
		indexGridView = (GridView) findViewById(R.id.inde_grid_view);
		gridadapter = new IndexGridAdapter(IndexPage.this, items);

		indexGridView.setAdapter(gridadapter);
		indexGridView.setVerticalSpacing(10);
		indexGridView.setHorizontalSpacing(10);
		setGridColumnSize();
		indexGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The progress bar stays visible until onResume hides it when the user comes back.
				myProgressBar.setVisibility(View.VISIBLE);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				(items.get(position)).get("id");
				bundle.putString("id", items.get(position).get("id").toString());
				bundle.putInt("position", position);

				intent.putExtras(bundle);
				gotoMainTabActivity(intent);

			}
		});

		// The computed top margin is applied only when the assets_folder string resource is not
		// "tpml"; otherwise the layout's own parameters stay.
		if (!getString(R.string.assets_folder).equals("tpml")) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			lp.setMargins(0, gridMarginTop, 0, 0);

			indexGridView.setLayoutParams(lp);
		}
	}

	protected void getIconXmlData() {

		Log.d("mydebug", "getIconXmlData 0");
		getRoot = GetXmlRoot.getInstance();
		root = getRoot.getRoot(getApplicationContext());
		Log.d("mydebug", "getIconXmlData 1");

		NodeList TabbarNodeList = root.getElementsByTagName("Tabbar");

		if (TabbarNodeList.getLength() > 0) {

			// root.getElementsByTagName searches the whole document rather than this Tabbar, so
			// each outer pass adds every item element again; with one Tabbar each item is added
			// once.
			for (int i = 0; i < TabbarNodeList.getLength(); i++) {

				NodeList ItemNodeList = root.getElementsByTagName("item");

				for (int j = 0; j < ItemNodeList.getLength(); j++) {
					Element tabbarElement = (Element) ItemNodeList.item(j);
					Map<String, Object> item = new HashMap<String, Object>();
					Drawable icon = null;

					try {
						AssetManager assetManager = getAssets();
						// APP_FOLDER_NAME and the attribute are joined with no separator, so the
						// attribute has to supply it. A missing asset leaves icon null, and the
						// item is still added.
						InputStream is = assetManager
								.open(ConstantClass.APP_FOLDER_NAME
										+ tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_GRIDICON));
						String path = ConstantClass.APP_FOLDER_NAME+tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_GRIDICON);
						ConstantClass.showLog("path", path);
						
						icon = Drawable.createFromStream(is, null);
					} catch (IOException e) {
						ConstantClass.showLog("getAssetDrawable", "IOException");
					}

					item.put("image", icon);
					item.put("text", tabbarElement.getAttribute("text"));
					item.put("id", tabbarElement.getAttribute("id"));

					items.add(item);
				}
			}
		} else {

			NodeList MenuNodeList = root.getElementsByTagName("Menu");

			for (int i = 0; i < MenuNodeList.getLength(); i++) {
				Log.d("mydebug", "getIconXmlData MenuNode " + i);
				try {
					NodeList nodeNodeList = MenuNodeList.item(i)
							.getChildNodes();
					Node MenuNode = MenuNodeList.item(i);
					NamedNodeMap attributes = MenuNodeList.item(i).getAttributes();
					
					Log.d("mydebug", "attributes.length = " + attributes.getLength());

					
					// Only the exact value "false" turns labels off; the static flag is never set
					// back to true here.
					if(attributes.getNamedItem("displayTextInGridView") != null && attributes.getNamedItem("displayTextInGridView").getNodeValue().equals("false")) {
						Log.d("mydebug", "displayTextInGridView = " + attributes.getNamedItem("displayTextInGridView").getNodeValue());
						ConstantClass.UI_DISPLAY_TEXT_IN_GRIDVIEW = false;
					}
					
					if (MenuNode.getNodeType() == Node.ELEMENT_NODE) {
						Element MenuElement = (Element) MenuNode;

						String backgroundimage = MenuElement
								.getAttribute(ConstantClass.XML_ATTRIBUTE_BGIMAGE);

						Log.d("gridview", "before getBitmap 0");
						ImageView bg = (ImageView) findViewById(R.id.bg);

						Log.d("gridview", "before getBitmap 1:backgroundimage = "
								+ backgroundimage);
						
		                Drawable bgImg = ConstantClass.getDrawable(this, backgroundimage);
		                
						Log.d("gridview", "before getBitmap 2");
						
						bg.setImageDrawable(bgImg);
						
						Log.d("gridview", "before getBitmap 3:bgImg = " + bgImg);

						// Only a bitmap background sets the grid's top margin. Without one the margin
						// stays 0 and this Menu's items are still added below.
						if (bgImg instanceof BitmapDrawable) {
							Bitmap bitmap = ((BitmapDrawable) bgImg).getBitmap();
							Log.d("gridview", "after getBitmap 1");
							// Scales the background to screen width and adds half the leftover
							// height to a fraction of the scaled height. Example: a 1080x1920
							// screen and a 540x800 bitmap give zoom 2.0 and bgHeight 1600, so
							// DifferenceHeight is (1920-1600)/2 = 160. With a gird_margin_top of
							// 0.25 that adds 400, giving a margin of 560.
							float zoom = (float) ConstantClass.SCREEN_WIDTH
									/ bitmap.getWidth();

							int bgHeight = (int) (bitmap.getHeight() * zoom);
							int bgWidth = bitmap.getWidth();
							int DifferenceHeight = ConstantClass.SCREEN_HEIGHT
									- bgHeight;
							DifferenceHeight = DifferenceHeight / 2;
							String percentString = getString(R.string.gird_margin_top);
							// A non-numeric resource throws here, and the outer catch then skips
							// all items of this Menu.
							float percent = Float.parseFloat(percentString);
							int DifferenceLogo = (int) (bgHeight * percent);
							gridMarginTop = DifferenceLogo + DifferenceHeight;
						}
					}
					// Only element children become grid items; text and whitespace nodes are
					// skipped.
					for (int j = 0; j < nodeNodeList.getLength(); j++) {
						Log.d("mydebug", "firstlevelnode " + j);

						Node node = (Node) nodeNodeList.item(j);

						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element nodeElement = (Element) node;

							Map<String, Object> item = new HashMap<String, Object>();

							Drawable icon = ConstantClass
									.getDrawable(this,
											nodeElement
													.getAttribute(ConstantClass.XML_ATTRIBUTE_GRIDICON));

							item.put("image", icon);
							item.put("text", nodeElement.getAttribute("text"));
							item.put("id", nodeElement.getAttribute("id"));

							items.add(item);

						}
						Log.d("mydebug", "/firstlevelnode " + j);
					}
				} catch (Exception ex) {
					Log.e("mydebug", "exception @ MenuNode " + i + ": "
							+ ex.getLocalizedMessage());
				}
				Log.d("mydebug", "/getIconXmlData MenuNode " + i);
			}
		}
	}

	private void getScreenSize() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		ConstantClass.SCREEN_HEIGHT = dm.heightPixels;
		ConstantClass.SCREEN_WIDTH = dm.widthPixels;

	}

	private void setGridColumnSize() {
		indexGridView.setNumColumns(NavigationBar.getNavigationBar()
				.getColumnsPerRow());
		// When getColumnsPerRow reports 0, the grid falls back to 3 columns.
		if (NavigationBar.getNavigationBar().getColumnsPerRow() == 0) {
			indexGridView.setNumColumns(3);
		}
	}

	@Override
	protected void onResume() {
		myProgressBar.setVisibility(View.GONE);
		super.onResume();
		
	    isVisible = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without repeat kills the whole process instead of finishing the activity. Every key
		// returns true, so no key event reaches default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
		return true;
	}
}
