/*
 * Base activity that shows web content in a WebView supplied by the subclass, created on first use
 * and wired with settings, a page client and a progress client. On the first start of a fresh
 * instance it loads the subclass's home URL, while a recreated instance restores the WebView
 * history from the saved bundle instead. The page client sends market, video, navigation and mail
 * links to other apps through handleUrl, answers HTTP auth with the stored credentials, and
 * forwards page-finished and error events to overridable hooks. Back steps through the page
 * history while resumed, and the search key runs page scripts.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.sydevia.mobile.android.smslib.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class WebViewActivity extends LibActivity {

    private boolean allowUntrustedSslCertificates = false;
    private boolean captureBackButton = true;
    protected WebView webView;
    private View webViewConainer;
    private ProgressBar progress;
    private String authUser;
    private String authPw;
    
    /**
     * True only between onResume and onPause, so Back steps through history only while the
     * activity is in the foreground.
     */
    private boolean mGoBackOnBackButton;
    private boolean mStartWithHomeUrl;


    @Override
    protected final boolean isCanCheckAppUpdate() {
        return false;
    }
    
    
    public boolean allowUntrustedSslCertificates() {
        return allowUntrustedSslCertificates;
    }

    public void setAllowUntrustedSslCertificates(
            boolean allowUntrustedSslCertificates) {
        this.allowUntrustedSslCertificates = allowUntrustedSslCertificates;
    }
    
    public void setAuthenticationCredentials(String user, String pw) {
        this.authUser = user;
        this.authPw = pw;
    }
    
    public void setCaptureBackButton(boolean capture) {
        captureBackButton = capture;
    }
    
    /**
     * Goes through getWebView, so calling this before the view exists creates and sets it up
     * first.
     */
    public void loadUrl(String url) {
        getWebView().loadUrl(url);
    }
    
    public void loadHome() {
        String url = getHomeUrl();
        loadUrl(url);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // All four conditions must hold; otherwise Back falls through to the default handling,
            // which leaves the screen.
            if (webView != null && webView.canGoBack() && mGoBackOnBackButton && captureBackButton) {
                webView.goBack();
                return true;
            }
            break;
        // Returning true on the down event keeps the default search handling from starting, so
        // onKeyUp alone acts on the key.
        case KeyEvent.KEYCODE_SEARCH:
            // capture SEARCH down, it is handled in onKeyUp
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            // A press held more than 3000 ms sends the page HTML to a JavaScript bridge named fX;
            // a shorter press calls the page's androidSearch function and hides the soft keyboard.
            if(event.getEventTime() - event.getDownTime() > 3000){
                // DUMP
                String js = "function injectedDump() {" +
                        "    window.fX.logString(document.documentElement.innerHTML); }";
                // The first load only defines the function in the page and the second calls it, so
                // the order matters.
                webView.loadUrl("javascript:"+js);
                webView.loadUrl("javascript:injectedDump();");
            } else {
                webView.loadUrl("javascript:androidSearch();");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void onPageLoad() {}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh creation loads the home URL. A recreated instance gets its history back
        // through restoreState. The flag is cleared after the first onStart, so only the first
        // start of a freshly created instance loads home.
        mStartWithHomeUrl = savedInstanceState == null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before loading, so later onStart calls, such as after returning from
        // another activity, keep the current page.
        if (mStartWithHomeUrl) {
            mStartWithHomeUrl = false;
            String home = getHomeUrl();
            onBeforeLoadHomeUrl();
            if (home != null) {
                getWebView().loadUrl(home);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoBackOnBackButton = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGoBackOnBackButton = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that onRestoreInstanceState later
        // restores from.
        getWebView().saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        getWebView().restoreState(savedInstanceState);
    }

    /**
     * The default of null means onStart loads nothing, though onBeforeLoadHomeUrl is still called.
     */
    protected String getHomeUrl() {
        return null;
    }
    
    /**
     * The subclass's view is set up only once; every later call returns the same instance.
     */
    protected final WebView getWebView() {
        if (webView == null) {
            webView = onGetWebView();
            initWebView(webView);
        }
        
        return webView;
    }
    
    /**
     * Settings and clients are applied before onInitWebView, so a subclass there can override any
     * of them.
     */
    private void initWebView(WebView webview) {
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        onSetWebSettings(webview.getSettings());
        
        webview.setWebViewClient(createWebViewClient());
        webview.setWebChromeClient(createWebChromeClient());
        
        onInitWebView(webview);
    }
    
    protected void onInitWebView(WebView webview) {}
    
    /**
     * redirect URL to other apps (market:, navigation:, mailto:, videos)
     * 
     * @return true if url has been handled
     */
    protected boolean handleUrl(String urlString) {
        // Checks run in order market, video path, navigation, mail; for example a market link to a
        // path ending in .mp4 opens as a market link, not as a video.
        Uri uri = Uri.parse(urlString);
        String path = uri.getPath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String scheme = uri.getScheme();
        boolean handleIt = true;
        
        if (scheme.equals("market")) {
            intent.setData(uri);
            startActivity(intent);
            
        } else if(path != null && (path.endsWith(".3gp") || path.endsWith(".mp4"))) {
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
            
        } else if (scheme.equals("navigation")) {
            // Everything after the scheme is passed on as the navigation query, so
            // navigation:52.5,13.4 becomes google.navigation:q=52.5,13.4.
            String coords = uri.getEncodedSchemeSpecificPart();
            intent.setData(Uri.parse("google.navigation:q="+coords));  
            startActivity(intent);
        } else if (scheme.equals("mailto")) {
            Intent mailmsg = new Intent(Intent.ACTION_SEND);
            mailmsg.setType("plain/text");
            mailmsg.putExtra(Intent.EXTRA_EMAIL, new String[] {uri.getEncodedSchemeSpecificPart()});
            startActivity(mailmsg);
        } else {
            // Returning false lets the WebView load the URL itself.
            handleIt = false;
        }
        
        return handleIt;
    }

    /**
     * check if link should be opened in browser.
     */
    protected boolean isOpenInBrowser(Uri uri) {
        return false;
    }
    
    /**
     * checks a url for redirect 
     * (301 moved permanently, 302 Moved Temporarily) 
     * @param urlString  the url
     * @return the url after redirect (null if no redirect)
     */
    protected String checkForRedirect(String urlString) {
        // Returns the Location header of a 301 or 302 answer, and null for any other status or
        // when the request throws; the connection manager is shut down in every case.
        HttpClient client = new DefaultHttpClient();

        WebView wv = getWebView();
        String agent = wv.getSettings().getUserAgentString();

        HttpGet request = new HttpGet(urlString);
        // Sends the WebView's own user agent, so the server answers as it would to the page
        // itself.
        request.addHeader("User-Agent", agent);

        try {
            HttpResponse response = client.execute(request);

            final int code = response.getStatusLine().getStatusCode();
            if (code == 301 || code == 302) {
                return response.getFirstHeader("Location").getValue();
            }

        } catch (ClientProtocolException e) {
            // DO NOTHING
        } catch (IOException e) {
         // DO NOTHING
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        return null;
    }
    
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
            }
            
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                    String host, String realm) {
                
                // Both user and password must be set to answer; if either is null the auth request
                // is cancelled and the page gets no content.
                if (authUser != null && authPw != null) {
                    handler.proceed(authUser, authPw);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // A true result tells the WebView the link was dealt with, so it does not load
                    // it itself.
                    return handleUrl(url);
                } catch (ActivityNotFoundException e) {
                    // no app installed that can handle this link
                    return true;
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewActivity.this.onPageFinished(url);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                WebViewActivity.this.onReceivedError(errorCode, description, failingUrl);
            }
        };
    }
    
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar p = getProgressBar();
                // At 100 the bar is hidden and onPageLoad is called; any lower value shows the bar
                // with that value.
                if(progress == 100) {
                    p.setVisibility(View.INVISIBLE);
                    WebViewActivity.this.onPageLoad();
                } else {
                    p.setVisibility(View.VISIBLE);
                    p.setProgress(progress);
                }
            }
            
        };
    }
 
    protected void onSetWebSettings(WebSettings settings) {
        // Zoom stays possible by gesture while the on-screen zoom buttons are off.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
    }
    
    protected void onPageFinished(String url) {}
    
    protected void onReceivedError(int errorCode, String description, String failingUrl) {}
    
    protected abstract WebView onGetWebView();
    
    protected void onBeforeLoadHomeUrl() {}
    
    protected ProgressBar getProgressBar() {
        // Looked up once by the progress id, so the content layout must contain that ProgressBar
        // before the first progress event.
        if(progress == null){
            progress = (ProgressBar) findViewById(R.id.progress);
        }
        return progress;
    }
    
    /**
     * Returns false in each of these start hooks, so none of those screens is opened from here.
     */
    @Override
    protected boolean onStartHomeActivity(Intent intent) {
        return false;
    }

    @Override
    protected final boolean onStartContactSelectionActivity(Intent intent) {
        // do nothing.
        return false;
    }

    @Override
    protected boolean onStartSettingsActivity(Intent intent) {
        // no settings here
        return false;
    }

    @Override
    protected boolean onStartInfoActivity(Intent intent){
        // no info
        return false;
    }

    @Override
    protected final boolean onStartRecommendActivity(Intent intent) {
        // no recommend anything
        return false;
    }
    
    /**
     * can be overwritten to have a specific Help Uri. Default is no Help
     */
    @Override
    protected Uri getCurrentHelpUri() {
        return null;
    }
}
