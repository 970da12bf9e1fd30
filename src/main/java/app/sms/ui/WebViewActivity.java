/*
 * Base activity that hosts a WebView. It creates the view lazily, loads the start URL once and
 * routes special links to other apps. HtmlWebViewClient and HtmlWebChromeClient report loading,
 * errors and progress back through the protected hooks here. The back key walks the page history,
 * and the search key calls script in the page.
 */
package app.sms.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.resources2.ViewIds;

/**
 * Provides a specialized activity
 * for displaying html pages in a WebView.
 * 
 * Pages requesting HTTP authentication
 * are answered with authUser/authPassword
 * when both are set.
 */
public abstract class WebViewActivity extends BaseActivity
{
	/**
	 * HtmlWebViewClient reads this to answer HTTP auth requests.
	 */
	String authUser;
	String authPassword;
	/**
	 * True only when the activity was created without saved state. onStart clears it after loading
	 * the start URL, so restarts and restored instances do not load it again.
	 */
	private boolean firstStart;
	/**
	 * True between onResume and onPause. The back key only walks the page history while it is
	 * true.
	 */
	private boolean resumed2;
	protected WebView webView;
	private ProgressBar progressBar;
	private boolean pageLoaded = false;
	private boolean backEnabled = true;
	
	/**
	 * Settings and clients are applied before onWebViewReady, so subclasses receive a fully
	 * configured view.
	 */
	private void configureWebView(WebView webView)
	{
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		applySettings(webView.getSettings());
		webView.setWebViewClient(createWebViewClient());
		webView.setWebChromeClient(createWebChromeClient());
		onWebViewReady(webView);
	}
	
	@Override
	protected Uri getHelpUri()
	{
		return null;
	}
	
	@Override
	protected final boolean shouldCheckForUpdate()
	{
		return false;
	}

	protected void onLoadError(int errorCode, String description, String failingUrl)
	{
	}
	
	protected void applySettings(WebSettings webSettings)
	{
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		// JavaScript must be enabled for the javascript: URLs that onKeyUp loads.
		webSettings.setJavaScriptEnabled(true);
	}
	
	protected void onWebViewReady(WebView webView)
	{
		
	}

	/**
	 * Returns true when the URL was handed to another app, and false when the WebView should load
	 * it itself. If no app can handle the intent, startActivity throws; HtmlWebViewClient catches
	 * that.
	 */
	protected boolean handleUrlOverride(String url)
	{
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String scheme = uri.getScheme();
		if (scheme.equals("market"))
		{
			intent.setData(uri);
			startActivity(intent);
			return true;
		}
		if ((path != null) && (path.endsWith(".3gp") || path.endsWith(".mp4")))
		{
			intent.setDataAndType(uri, "video/*");
			startActivity(intent);
			return true;
		}
		if (scheme.equals("navigation"))
		{
			// For example, navigation:Main%20St becomes google.navigation:q=Main%20St.
			intent.setData(Uri.parse("google.navigation:q=" + uri.getEncodedSchemeSpecificPart()));
			startActivity(intent);
			return true;
		}
		if (scheme.equals("mailto"))
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            // The encoded text after "mailto:" is passed as the single recipient.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{uri.getEncodedSchemeSpecificPart()});
            startActivity(emailIntent);
            return true;
		}
		if ((path != null) && !path.endsWith(".pdf") && !path.endsWith(".PDF") && path.contains(".pdf?"))
		{
			return false;
		}
		// Any other URL stays in the WebView.
		return false;
	}
	
	protected WebChromeClient createWebChromeClient()
	{
		return new HtmlWebChromeClient(this);
	}
	
	protected void onPageFinished(String url)
	{
	}
	
	protected WebViewClient createWebViewClient()
	{
		return new HtmlWebViewClient(this);
	}
	
	protected abstract WebView createWebView();
	
	protected String getStartUrl()
	{
		return null;
	}
	
	@Override
	protected boolean setSettingsIntentClass(Intent target)
	{
		return false;
	}
	
	protected ProgressBar getProgressBar()
	{
		// The view is looked up once and then cached.
		if (progressBar == null)
		{
			progressBar = (ProgressBar)findViewById(ViewIds.progress);
		}
		return progressBar;
	}
	
	protected final WebView getWebView()
	{
		// The view is created on first use. Save and restore go through here, so they work even
		// before a page has loaded.
		if (webView == null)
		{
			webView = createWebView();
			configureWebView(webView);
		}
		return webView;
	}
	
	protected void onPageStartHook()
	{
		
	}
	
	protected void onPageLoaded()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		firstStart = savedInstanceState == null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//if event key is back button && WebView can go back
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back walks the page history only when there is history, the activity is resumed and
			// back is enabled. Otherwise the default handling applies.
			if (webView != null && webView.canGoBack() && resumed2 && backEnabled)
			{
				webView.goBack();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			// The search key down is consumed; the action happens in onKeyUp.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_SEARCH)
		{
			return super.onKeyUp(keyCode, event);
		}
		// a long press on search dumps the page's html
		if ((event.getEventTime() - event.getDownTime()) > 3000)
		{
			webView.loadUrl("javascript:" +
					"function injectedDump() {    window.fX.logString(document.documentElement.innerHTML); }");
			webView.loadUrl("javascript:injectedDump();");
		}
		else
		{
			// A short press calls the page's own androidSearch() function and toggles the soft
			// keyboard.
			webView.loadUrl("javascript:androidSearch();");
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		resumed2 = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// getWebView creates the view if needed, so the state has a target.
		getWebView().restoreState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		resumed2 = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		getWebView().saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (firstStart)
		{
			firstStart = false;
			String url = getStartUrl();
			// The hook runs before loading, even when there is no start URL.
			onPageStartHook();
			if (url != null)
			{
				getWebView().loadUrl(url);
			}
		}
	}
}
