/*
 * Shows page-load progress in the web activity's progress bar and tells the activity when loading
 * reaches 100.
 */
package app.sms.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

class HtmlWebChromeClient extends WebChromeClient {
final WebViewActivity activity;

HtmlWebChromeClient (WebViewActivity activity) {
	super();
	this.activity = activity;
}

@Override
public void onProgressChanged(WebView view, int newProgress)
{
	ProgressBar progressBar = activity.getProgressBar();
	if (newProgress == 100)
	{
		// INVISIBLE hides the bar but keeps its layout space. onPageLoaded runs each time progress
		// reaches 100.
		progressBar.setVisibility(View.INVISIBLE);
		activity.onPageLoaded();
	}
	else
	{
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(newProgress);
	}
}
}
