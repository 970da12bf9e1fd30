/*
 * Shows help pages in a WebView. The start page is either a URL given in the fxurl extra or a
 * bundled asset under help/, localized when a matching file exists. Links outside the bundled
 * assets are handed to isOpenInBrowser's external path.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;

import java.io.IOException;
import java.util.Locale;

public class HelpLibActivity extends WebViewActivity {
    // public constants ////////////////////////////////////////////////////////
    public static final String EXTRA_PAGE = "page";
    @Deprecated
    public static final String EXTRA_BROWSER_URL = "url";

    /**
     * <p>
     * Allow the user to choose a custom url to open up in the internal browser.
     * This will overwrite the url loaded according to {@link #EXTRA_PAGE} and
     * it's other defaults.
     */
    public static final String EXTRA_FINARX_URL = "fxurl";

    // private constants ///////////////////////////////////////////////////////
    private static final String defaultLangId = "";
    private static final String MAIN_PAGE = "uebersicht";

    private String browserUrl;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // A set fxurl takes precedence over EXTRA_PAGE in getHomeUrl.
        if (i.hasExtra(EXTRA_FINARX_URL)) {
            browserUrl = i.getStringExtra(EXTRA_FINARX_URL);
        }
        if (i.hasExtra(EXTRA_FINARX_URL)) {
        }
    }

    @Override protected boolean isShowActionBarShowHomeAsUp() {
        return true;
    }

    @Override protected int getContentViewResourceId() {
        return R.layout.help;
    }

    @Override protected boolean isShowHelpOptionsMenuItem() {
        return false;
    }

    @Override protected boolean isShowSettingsOptionsMenuItem() {
        return false;
    }

    @Override protected WebView onGetWebView() {
        return (WebView) findViewById(R.id.wv);
    }

    @Override protected String getHomeUrl() {
        String path;
        if (this.browserUrl != null) {
            path = browserUrl;

        } else {
            // With no page extra, the overview page "uebersicht" is used.
            String page = getIntent().getStringExtra(EXTRA_PAGE);
            if (page == null) {
                page = MAIN_PAGE;
            }

            String lang = Locale.getDefault().getLanguage().toLowerCase();
            // For example, page "uebersicht" with language "de" gives "uebersicht_de.html".
            // Opening that asset probes for it, and on IOException the name falls back to
            // "uebersicht.html".
            String urlPath = createFilename(page, lang);
            try {
                getAssets().open(urlPath).close();
            } catch (IOException e) {
                // no localized help page, fall back to the default one
                urlPath = createFilename(page, defaultLangId);
            }
            path = "file:///android_asset/help/"+ urlPath;
        }
        return path;
    }

    @Override protected boolean isOpenInBrowser(Uri uri) {
        boolean allowHandle = false;
        
        allowHandle |= !uri.getScheme().startsWith("file");
        String uriPath = uri.getPath();
        allowHandle &= uriPath == null || !uriPath.startsWith("/android_asset");
            
        if (allowHandle) {
            return true;
        } else {
            return super.isOpenInBrowser(uri);
        }
    }

    private String createFilename(String page, String lang) {
        // An empty language adds no suffix, which gives the default page name.
        return page +
                (!TextUtils.isEmpty(lang) ? "_" + lang : "")
                + ".html";
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The action-bar home button closes the help screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    @Override protected CharSequence onUpdateCapabilitiesInfo(AbstractCapabilitesInfo info) {
        return null;
    }
    
}
