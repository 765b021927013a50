package jaltetix.phone.targettype;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.menutype.MenuTypePage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TargetTypeHtml extends MenuTypePage
{
	private String Node1Id = null;
	private String menutype = null;
	private String targetType = null;
	private String targetPath = null;
	/**
	 * Title text shown in both the navigation bar and the action bar.
	 */
	private String text = null;
	private ProgressBar myProgressBar;
	private View contentView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeHtml", "onCreate");
		
		// The fragment must be created with arguments; each value is null if its key is absent.
		Bundle bundle = getArguments();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		targetPath = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETPATH);
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Clears the container first, so any view already in it is removed before this page's view
		// is inflated.
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.targettype_html, container, false);
		
		myProgressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
		myProgressBar.setVisibility(View.VISIBLE);
		
		boolean useToolbar = false;
		String displayTool = getArguments().getString(ConstantClass.XML_ATTRIBUTE_DISPLAYTOOL);
		// Only an exact match with DISPLAYTOOL_WEBVIEW_WITH_TOOLBAR keeps the toolbar; a missing
		// or different value hides it.
		if(displayTool != null && displayTool.equals(ConstantClass.DISPLAYTOOL_WEBVIEW_WITH_TOOLBAR))
			useToolbar = true;
		// Decide whether to display the WebToolbar
		if(useToolbar == false)
		{
			LinearLayout webToolbar = (LinearLayout) contentView.findViewById(R.id.webToolbar);
			webToolbar.setVisibility(View.GONE);
		}
		
		openHtmlFile();
		
		myProgressBar.setVisibility(View.GONE);
		
		MainTabActivity.setNavBarTitle(text);
		getSherlockActivity().setTitle(text);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		
		return contentView;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void openHtmlFile()
	{
		WebView web;
		web = (WebView) contentView.findViewById(R.id.web);
		
		web.requestFocus(View.FOCUS_DOWN);
		// On each press and release the WebView takes focus if it does not have it. Returning
		// false leaves the touch to the WebView's normal handling, such as scrolling and link
		// clicks.
		web.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
					break;
				}
				return false;
			}
		});

		WebSettings settings = web.getSettings();
		// 支援javascript
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);

		settings.setDefaultFontSize(getActivity().getResources().getInteger(R.integer.html_default_size));
		
		String sdcardHtmlPath = Environment.getExternalStorageDirectory() + "/" + ConstantClass.APP_FOLDER_NAME + "/html/";
		String path;
		File file = new File(sdcardHtmlPath + targetPath);
		
		// A file on external storage takes precedence over the bundled asset. Example: targetPath
		// about.html is first looked up as <external storage>/<APP_FOLDER_NAME>/html/about.html,
		// and the asset path is used only if that is not a regular file.
		if (file.isFile())
		{
			path = "file://" + sdcardHtmlPath + targetPath;
		}
		else
		{
			path = "file:///android_asset/" + ConstantClass.APP_FOLDER_NAME + "/html/" + targetPath;
		}
		ConstantClass.showLog("TargetTypeHtml", path);

		web.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean isOverwrite = true;
				Log.e("mydebug", "download for url=" + url);

				if (url.startsWith("tel:"))
				{
					// ACTION_CALL places the call directly instead of showing the dialer.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
				}
				else if (url.startsWith("mobilegip://"))
				{
					Log.d("mydebug", "mobilegip URL" + url);

					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					Log.d("mydebug", "host = " + host + "@TargetTypeHtml");

					// lp opens a list page for nodeId, and cp below does the same for icuitem;
					// both mark the target as updatable.
					if (host.equalsIgnoreCase("lp"))
					{
						String nodeId = uri.getQueryParameter("nodeId");
						if (nodeId != null)
						{
							Bundle bundle = new Bundle();
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "lp");
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETID, nodeId);
							bundle.putString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE, "updatable");
							ConstantClass.gotoClass(getActivity(), bundle, 0);
						}
					}
					else if (host.equalsIgnoreCase("cp"))
					{
						String icuitem = uri.getQueryParameter("icuitem");
						if (icuitem != null)
						{
							Bundle bundle = new Bundle();
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "cp");
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETID, icuitem);
							bundle.putString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE, "updatable");
							ConstantClass.gotoClass(getActivity(), bundle, 0);
						}
					}
					else if (host.equalsIgnoreCase("map"))
					{
						// Example: coordinate=1.5,2.5 is placed both after dir// and after the @
						// with ,18z appended, which gives the route destination and a map centred
						// there at zoom 18.
						String coordinate = uri.getQueryParameter("coordinate");
						if (coordinate != null)
						{
							// Open the coordinate in Google Maps
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://www.google.com/maps/dir//" + coordinate + "/@" + coordinate + ",18z"));
							startActivity(intent);
						}
					}
					else if (host.equalsIgnoreCase("customized"))
					{
						Log.d("mydebug", "case customized");
						String controller = uri.getQueryParameter("controller");
						Log.d("mydebug", "controller = " + controller);
						if (controller != null)
						{
							Bundle bundle = new Bundle();
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "customized");
							bundle.putString(ConstantClass.XML_ATTRIBUTE_CONTROLLER,controller);
							ConstantClass.gotoClass(getActivity(), bundle, 0);
						}
					}

				}
				else
				{
					// Any other scheme, such as http, gets the default handling.
					isOverwrite = super.shouldOverrideUrlLoading(view, url);
				}
				return isOverwrite;
			}
		});
		// Retrive html content from a file
		StringBuilder html = new StringBuilder();
		try
		{
			BufferedReader br = new BufferedReader(file.isFile() ? new FileReader(path.replace("file://", ""))
					: new InputStreamReader(getActivity().getAssets().open(ConstantClass.APP_FOLDER_NAME + "/html/" + targetPath)));
			String line;
			// readLine drops line endings, so each line gets a \n restored.
			while ((line = br.readLine()) != null)
			{
				html.append(line);
				html.append('\n');
			}
			br.close();
		}
		catch (IOException e)
		{
	        // On a read error the page is still loaded with whatever lines were read, possibly
	        // none.
	        Log.e("TargetTypeHtml",e.getLocalizedMessage());
		}
		// Substitute the VERSION tag with current version name
		String htmlStr = html.toString();
		// String.replace substitutes every occurrence of the literal {$$version$$}.
		htmlStr = htmlStr.replace("{$$version$$}", ConstantClass.CURRENT_VERSION_NAME);
		Log.d("TargetTypeHtml", "loadData:"+htmlStr);
		web.loadDataWithBaseURL("",htmlStr, "text/html", "UTF-8", "");
	}
}
