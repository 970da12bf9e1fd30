package app.sms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import app.data.model.QueryMap;

import java.io.IOException;
import java.util.Locale;

/**
 * Displays a bundled help page, or the URL passed as "fxurl".
 */
public class HelpActivity extends WebViewActivity {
    private String fxUrl;

    @Override
    protected boolean shouldCheckUsagePreconditions() {
        return false;
    }

    @Override
    protected boolean shouldShowHomeAsUp() {
        return true;
    }

    @Override
    protected boolean showHelpMenuItem() {
        return false;
    }

    @Override
    protected boolean showSettingsMenuItem() {
        return false;
    }

    @Override
    protected CharSequence getCapabilitiesSubtitle(final QueryMap vars) {
        return null;
    }

    /**
     * Build language specific page name for help page.
     *
     * @param pagePrefix The help page name without language suffix.
     * @param pageVocale The language suffix, may be empty.
     *
     * @return The page name, e.g. uebersicht_de.html, or uebersicht.html for an empty suffix.
     */
    private String buildPageName(final String pagePrefix, final String pageVocale) {
        return new StringBuilder().append(pagePrefix).append(TextUtils.isEmpty(pageVocale) ? "" : "_" + pageVocale).append(".html").toString();
    }

    @Override
    protected String getStartUrl() {
        // an explicitly passed URL takes precedence
        if (fxUrl != null) {
            return fxUrl;
        }

        Intent intent = getIntent();
        String page = intent.getStringExtra("page");
        // Without a page extra, uebersicht is the default page.
        if (page == null) {
            page = "uebersicht";
        }

        // Only the language is used, not the country, so one asset serves every region of a
        // language.
        String locale = Locale.getDefault().getLanguage().toLowerCase();

        // language specific page, e.g. uebersicht_de.html
        String pageName = buildPageName(page, locale);

        try {
            // test if there's such an asset
            getAssets().open(pageName).close();
        } catch (IOException e) {
            // fall back to the page without language suffix
            pageName = buildPageName(page, "");
        }

        String url;
        url = "file:///android_asset/help/" + pageName;
        return url;
    }

    @Override
    protected WebView createWebView() {
        return (WebView) findViewById(ViewIds.wv);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A passed fxurl is kept and later returned by applyActionBarSettings instead of a help
        // page.
        if (intent.hasExtra("fxurl")) {
            fxUrl = intent.getStringExtra("fxurl");
        }

        intent.hasExtra("fxurl");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes help instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.help;
    }
}
