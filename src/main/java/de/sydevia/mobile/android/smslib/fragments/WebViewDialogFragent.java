package de.sydevia.mobile.android.smslib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.sydevia.mobile.android.smslib.R;

/**
 * Opens a web view with the given HTML content file.
 * 
 */
public class WebViewDialogFragent extends LibDialogFragment {
	
	private static final String STATE_WEBVIEW = "WebViewDialogFragent:WebView";
	private static final String ARG_FILEURI = "arg:fileuri";
	private static final String ARG_TITLE_ID = "arg:titleId";
	
	private WebView webView;
	
	/**
	 * An empty URI or a title ID of zero or less throws IllegalArgumentException.
	 */
	public static WebViewDialogFragent newInstance(String fileUri, int titleId) {
		
		if(TextUtils.isEmpty(fileUri) || titleId <= 0)
			throw new IllegalArgumentException("Must supply file URI and title resource ID!");
		
		WebViewDialogFragent frag = new WebViewDialogFragent();
		Bundle args = new Bundle();
		args.putString(ARG_FILEURI, fileUri);
		args.putInt(ARG_TITLE_ID, titleId);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// create web view and load file (unless state exists)
		webView = new WebView(getActivity());
		// On recreation the saved web view state (page and history) is restored instead of loading
		// the start URI again.
		if(savedInstanceState == null)
			webView.loadUrl(getArguments().getString(ARG_FILEURI)); // 'file:///android_asset/...' points to assets folder
		else
			webView.restoreState(savedInstanceState.getBundle(STATE_WEBVIEW));
		
		// catch all clicked links
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // file links stay inside the dialog. Any other scheme is passed to ACTION_VIEW,
		        // and returning true stops the web view from loading it.
		        if (Uri.parse(url).getScheme().equals("file")) {
		            // If scheme is file, let the web view load it
		            return false;
		        }
		        // If scheme is anything else (e.g.: https or market:), then go
		        // look for a browser.
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        try {
		            startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		            // no app installed that can handle this link
		        }
		        return true;
		    }
		});
		return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getInt(ARG_TITLE_ID))
					.setView(webView)
					.setPositiveButton(R.string.close, null)
					.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored under its own key so onCreateDialog can find it in savedInstanceState.
		Bundle webStateBundle = new Bundle();
		webView.saveState(webStateBundle);
		outState.putBundle(STATE_WEBVIEW, webStateBundle);
	}
}
