/*
 * Shows a configured web address inside a WebView page. onCreate reads the page arguments
 * (address, title, theme background) and appends a language parameter to some addresses.
 * onCreateView then inflates the layout, hides the toolbar unless asked for it, configures and
 * loads the WebView through openWebUrl, sets the titles, wires the back/forward/refresh buttons
 * and applies the background. The WebView clients send tel: links to the dialer and downloads to
 * ACTION_VIEW. When a page finishes loading and the address shares its "wsxd/" prefix with
 * ConstantClass.APP_WEBSITE_CP, the WebView background is made transparent so the theme image
 * shows through.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.menutype.MenuTypePage;

public class TargetTypeUrl extends MenuTypePage {

	/**
	 * Address loaded by openWebUrl and reloaded on a script close error; when null, a toast is
	 * shown instead of loading.
	 */
	private String targetUrl;
	private String text;
	private WebView web;
	private ProgressBar myProgressBar;
	private String curThemeBackground;
	private View contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeUrl", "onCreate");
		Bundle bundle = getArguments();

		targetUrl = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETURL);
		if (targetUrl != null && targetUrl.contains("icuitem")) {
			// 加入 xlan 語系參數
			if (ConstantClass.curLang != null) {
				targetUrl += "&xlan=" + ConstantClass.curLang;
			}
		}

		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		curThemeBackground = bundle.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND);
		Log.d("TargetTypeUrl", "curThemeBackground = "+curThemeBackground);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container is emptied and the layout inflated with attachToRoot false, because the
		// returned view is the one the fragment framework attaches.
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.targettype_html, container, false);
		myProgressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
		myProgressBar.setVisibility(View.VISIBLE);

		boolean useToolbar = false;
		String displayTool = getArguments().getString(ConstantClass.XML_ATTRIBUTE_DISPLAYTOOL);

		if (displayTool != null) {
			if (displayTool.equals(ConstantClass.DISPLAYTOOL_WEBVIEW_WITH_TOOLBAR)) {
				useToolbar = true;
			}
		}

		// A null displayTool or any value other than the toolbar constant hides the toolbar.
		if (!useToolbar) {
			LinearLayout toolBarLayout = (LinearLayout) contentView.findViewById(R.id.webToolbar);
			toolBarLayout.setVisibility(View.GONE);
		}

		// openWebUrl assigns web, which the navigation button listeners dereference when they are
		// clicked.
		openWebUrl();
		MainTabActivity.setNavBarTitle(text);
		getSherlockActivity().setTitle(text);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		
		this.initializeNavigationButton();		
		
		Log.d("TargetTypeUrl", "curThemeBackground = "+curThemeBackground);
		if(curThemeBackground != null){
			setPageBackGround();
		}
		return contentView;
	}

	private void initializeNavigationButton() {
		ImageView imgPrevPage = (ImageView) contentView.findViewById(R.id.imgWebviewPrevPage);
		ImageView imgNextPage = (ImageView) contentView.findViewById(R.id.imgWebviewNextPage);
		ImageView imgRefreshPage = (ImageView) contentView.findViewById(R.id.imgWebviewRefresh);

		// An alpha of 150 out of 255 draws the three buttons partly transparent.
		imgPrevPage.setAlpha(150);
		imgNextPage.setAlpha(150);
		imgRefreshPage.setAlpha(150);

		imgPrevPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (web.canGoBack()) {
					web.goBack();
				}
			}
		});

		imgNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (web.canGoForward()) {
					web.goForward();
				}
			}
		});

		imgRefreshPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				web.reload(); // refresh
			}
		});
	}

	// Shows the theme background image behind the page, if it can be loaded.
	protected void setPageBackGround() {
		// If the named drawable or the iv_background view cannot be found, the page keeps its
		// layout background.
		Drawable drawable = ConstantClass.getDrawable(getSherlockActivity(), curThemeBackground);
		
		if (drawable != null) {
			View bgView = contentView.findViewById(R.id.iv_background);
			Log.d("TargetTypeUrl", "bgView = "+bgView);
			
			if (bgView != null) {
				ImageView iView = (ImageView) bgView;
				iView.setImageDrawable(drawable);
			}
		}
	}

	private void openWebUrl() {
		web = (WebView) contentView.findViewById(R.id.web);
		WebSettings settings = web.getSettings();

		settings.setJavaScriptEnabled(true);

		// webview zoom
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// A wide viewport together with overview mode zooms out so that the page content fits the
		// screen width at first.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		ConstantClass.showLog("targetUrl", targetUrl);

		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the address itself; only tel: addresses
				// are handed to the dialer, which opens with the number filled in rather than
				// calling it.
				boolean handled = false;
				Log.e("mydebug", "download for url=" + url);
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
					Log.d("TargetTypeUrl", "shouldOverrideUrl");
					handled = true;

				}
				return handled;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The bar is hidden after every finished load, including later navigations inside
				// the page.
				myProgressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
				
				// The check uses the configured targetUrl, not the url that just finished, so
				// links followed within the page keep the same transparency decision.
				if (curThemeBackground != null && curThemeBackground.length() > 0) {					
					Log.d("TargetTypeUrl", "set web background to transparent in onPageFinished() of TargetTypeUrl");
					Log.d("TargetTypeUrl", "ConstantClass.APP_WEBSITE_CP = " + ConstantClass.APP_WEBSITE_CP);
					Log.d("TargetTypeUrl", "targetUrl = " + targetUrl);
				
					// 只有與 AppCP 同一個 wsxd 網站的網頁才將背景設為透明
					if(isWSXDUrl(targetUrl)) web.setBackgroundColor(0);
					
				}
			}

		});

		web.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Any download is passed as a view intent to whichever app handles the URL.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.d("TargetTypeUrl", "onJsAlert, url: " + url + ", message:" + message + ", result:" + result);
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onCloseWindow(WebView window) {
				Log.d("TargetTypeUrl", "onCloseWindow");

				// A script's window.close() steps back in history rather than closing anything.
				if (window.canGoBack()) {
					window.goBack();
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("TargetTypeUrl",
						cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());

				// When a script's close attempt fails with exactly this console text, the page
				// steps back, or reloads targetUrl if there is no history; returning true marks
				// each message as handled.
				String JSerror = "Scripts may close only the windows that were opened by it.";

				if (JSerror.equals(cm.message())) {
					if (web.canGoBack()) {
						web.goBack();
					} else {
						web.loadUrl(targetUrl);
					}
				}

				return true;
			}
		});

		if (targetUrl != null) {
			web.loadUrl(targetUrl);
		}
		// With a null address nothing is loaded and the user sees the web-path error text.
		if (targetUrl == null) {
			ConstantClass.showToast(getActivity(), getResources().getText(R.string.system_error_web_path_null));
		}
		if (curThemeBackground != null && curThemeBackground.length() > 0) {
		}
	}

	private boolean isWSXDUrl(String targetUrl) {
		boolean bUrlCheckOK = false;
	
		if(targetUrl.indexOf("wsxd/") > 0){
			String wsxdUri = targetUrl.substring(0, targetUrl.indexOf("wsxd/") + 5); // prefix up to and including "wsxd/"
			Log.d("TargetTypeUrl", "wsxdUri = " + wsxdUri);
			if(ConstantClass.APP_WEBSITE_CP.indexOf("wsxd/") > 0){
				String wsxdUriOfCP = ConstantClass.APP_WEBSITE_CP.substring(0, ConstantClass.APP_WEBSITE_CP.indexOf("wsxd/") + 5); // prefix up to and including "wsxd/"
				if(wsxdUri.equalsIgnoreCase(wsxdUriOfCP)) bUrlCheckOK = true;
			}
		}
		
		return bUrlCheckOK;
	}
}
