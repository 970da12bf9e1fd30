package app.sms.ui;

import android.content.ActivityNotFoundException;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Forwards WebView events to the owning WebViewActivity.
 */
class HtmlWebViewClient extends WebViewClient {
final WebViewActivity activity;

HtmlWebViewClient (WebViewActivity activity) {
	super();
	this.activity = activity;
}

/**
 * Left empty, so resource loads are not reported.
 */
@Override
public void onLoadResource(WebView hostView, String url)
{
}

@Override
public boolean shouldOverrideUrlLoading(WebView hostView, String url)
{
	try {
		return activity.handleUrlOverride(url);
	} catch (ActivityNotFoundException e) {
		// no app installed that can handle this link
		return true;
	}
}

@Override
public void onPageFinished(WebView view, String url)
{
	activity.onPageFinished(url);
}

@Override
public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
{
	activity.onLoadError(errorCode, description, failingUrl);
}

/**
 * Credentials are sent only when both user and password are set. Otherwise the request is
 * cancelled.
 */
@Override
public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
{
	if ((activity.authUser != null) && (activity.authPassword != null))
	{
		handler.proceed(activity.authUser, activity.authPassword);
	}
	else
	{
		handler.cancel();
	}
}
}
