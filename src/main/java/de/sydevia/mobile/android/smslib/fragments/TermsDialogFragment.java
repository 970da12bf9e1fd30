/*
 * Shows the terms-of-use text with two clickable phrases, either embedded as a plain fragment or
 * as a dialog with accept and reject buttons. setShowsDialog toggles a flag that gates
 * onCreateView. Embedded, the view comes from the normal fragment lifecycle. As a dialog,
 * onCreateView returns null and getDialogView builds the same view itself with the themed dialog
 * context. In dialog mode the phrases switch ViewFlipper pages showing an explanation or the terms
 * web page, while embedded they open separate dialogs. Button choices go to the host's
 * TermsDialogListener, and any other dismissal counts as a decline.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;

/**
 * Dialog-Fragment, das die Nutzungsbedingungen anzeigt und verlinkt.
 */
public class TermsDialogFragment extends LibDialogFragment {
    public static final String TAG = "TermsDialogFragment"; //$NON-NLS-1$

    /**
     * Bundle keys for the current flipper page and the WebView's own saved state.
     */
    private static final String STATE_FLIPPER = "TermsDialogFragment:Flipper"; //$NON-NLS-1$
    private static final String STATE_WEBVIEW = "TermsDialogFragment:WebView"; //$NON-NLS-1$
    /**
     * Child positions in the ViewFlipper, passed to flipView.
     */
    private static final int FLIPPER_EMPTY = 0;
    private static final int FLIPPER_TEXT = 1;
    private static final int FLIPPER_WEBVIEW = 2;
    /**
     * Tags of the separate dialogs opened in embedded mode. They are also looked up to avoid
     * opening a second copy.
     */
    private static final String FRAG_TERMS_DIALOG = "fragTermsDiag"; //$NON-NLS-1$
    private static final String FRAG_FREEMESSAGE_DIALOG = "fragFreemessageDiag"; //$NON-NLS-1$

    /**
     * Each button clears this flag, so the onDismiss that follows a click does not report a second
     * decline. It stays true when the dialog closes without a button.
     */
    private boolean canDeclineOnDismiss = true;
    /**
     * Stays null when the host does not implement the interface, and every call site checks for
     * that.
     */
    private TermsDialogListener listener;
    private TextView text1;
    private ViewFlipper viewFlipper;
    /**
     * The current page, kept here and in saved state so it outlives view recreation. It is also
     * toggled in embedded mode, where no flipper exists.
     */
    private int flipperIndex;
    private TextView text2;
    private TextView text2Title;
    private WebView webView;
    /** True solange der Inhalt erzeugt werden darf. */
    private boolean allowCreateView = true;

    public interface TermsDialogListener {
        void onTermsDialogAccepted();

        void onTermsDialogDeclined();
    }

    /**
     * Starts in embedded mode. Both show overloads switch to dialog mode before the fragment is
     * added.
     */
    public TermsDialogFragment() {
        setShowsDialog(false);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Must come before super.show so that onCreate and onCreateView already see dialog mode.
        setShowsDialog(true);
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        setShowsDialog(true);
        return super.show(transaction, tag);
    }

    @Override
    public void setShowsDialog(boolean showsDialog) {
        super.setShowsDialog(showsDialog);
        // Only embedded mode lets the lifecycle build the view. In dialog mode getDialogView
        // builds it instead.
        allowCreateView = !showsDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Optional when embedded. In dialog mode onCreate enforces it.
        if (activity instanceof TermsDialogListener) {
            listener = (TermsDialogListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As a dialog, a host without TermsDialogListener causes a RuntimeException naming the
        // activity, and the instance is retained across configuration changes.
        if (getShowsDialog()) {
            // Als Dialog muss die Aktivität den TermsDialogListener implementieren.
            if (!(getActivity() instanceof TermsDialogListener)) {
                throw new RuntimeException(getActivity().getComponentName() + " must implement " //$NON-NLS-1$
                        + TermsDialogListener.class.getName());
            }

            setRetainInstance(true);
        }

        if (savedInstanceState != null) {
            // A missing key falls back to the empty page.
            flipperIndex = savedInstanceState.getInt(STATE_FLIPPER, FLIPPER_EMPTY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(STATE_FLIPPER, flipperIndex);

        // The web view exists only in dialog mode, so only that mode saves its state.
        if (this.webView != null) {
            Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            savedInstanceState.putBundle(STATE_WEBVIEW, webViewState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Rebinds text1's spans, because getFrag, which the spans use when drawn or clicked, stays
        // null until bind has run.
        bindClickSpans();
    }

    /**
     * Bindet alle ClickSpans an dieses Fragment.
     */
    @SuppressWarnings("unchecked")
    private void bindClickSpans() {
        // The copy holds the same span objects as text1, so binding them here binds the displayed
        // spans.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text1.getText());
        ClickSpan[] clickSpans =
                stringBuilder.getSpans(0, stringBuilder.length(), ClickSpan.class);
        for (int i = 0; i < clickSpans.length; i++) {
            clickSpans[i].bind(this);
        }
    }

    private View getDialogView(Bundle savedInstanceState) {
        // Briefly permits onCreateView so the regular view-building path can be reused. It is then
        // forbidden again so that the lifecycle does not build a second view.
        allowCreateView  = true;
        Context themedContext = getLibActivity().getThemedDialogContext();
        LayoutInflater inflater = LayoutInflater.from(themedContext);
        View view = onCreateView(inflater, null, savedInstanceState);
        onViewCreated(view, savedInstanceState);
        bindClickSpans();
        allowCreateView = false;
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Hier wird der Inhalt des Fragmentes erzeugt.

        if (!allowCreateView) {
            return null;
        }

        return inflater.inflate(R.layout.fragment_terms_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // text1 exists in both modes, while the flipper views below are used only as a dialog.
        this.text1 = (TextView) view.findViewById(R.id.text1);

        if (getShowsDialog()) {
            // Wenn es ein Dialog ist, dann wird der ViewFlipper inflatet
            View flipperStub = view.findViewById(R.id.viewFlipper);
            // Accepts both a stub that is still to be inflated and a flipper that was already
            // inflated.
            if (flipperStub instanceof ViewStub) {
                this.viewFlipper = (ViewFlipper) ((ViewStub) flipperStub).inflate();
            } else {
                this.viewFlipper = (ViewFlipper) flipperStub;
            }
            this.text2 = (TextView) viewFlipper.findViewById(R.id.text2);
            this.text2Title = (TextView) viewFlipper.findViewById(R.id.text2title);
            this.webView = (WebView) viewFlipper.findViewById(R.id.webView);

            //statische Texte
            text2.setText(getText(R.string.whatIsFreemessage));
            text2Title.setText(R.string.whatIsFreemessageTitle);

            // Shows the page held in flipperIndex, which may have been restored in onCreate.
            flipView(flipperIndex);

            setupWebView();

            // The first creation loads the terms URL. A recreation restores the WebView's saved
            // history and page instead.
            if (savedInstanceState == null) {
                webView.loadUrl(ApplicationConstants.getInstance().getUrlAppTerms());
            } else {
                webView.restoreState(savedInstanceState.getBundle(STATE_WEBVIEW));
            }
        }

        //links im text setzen
        String freeMessage = getString(R.string.freemessage);
        String agbText = getString(R.string.terms_terms_click);
        String text = getString(R.string.terms_text);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);

        // Each span covers the first occurrence of its phrase. Both phrases must occur in
        // terms_text, because indexOf returns -1 otherwise and setSpan rejects a negative start.
        int j = TextUtils.indexOf(text, freeMessage);
        // For example, with text "Read the terms" and phrase "terms", j is 9 and the span covers 9
        // to 14.
        stringBuilder.setSpan(new FreemessageClickSpan(freeMessage), j, j + freeMessage.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        j = TextUtils.indexOf(text, agbText);
        stringBuilder.setSpan(new TermsClickSpan(agbText), j, j + agbText.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text1.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        // Without a LinkMovementMethod, taps would not reach the ClickableSpans.
        text1.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("boxing")
    protected void setupWebView() {
        // file-scheme links load inside the WebView. Any other URL goes to an external ACTION_VIEW
        // activity, and when no app can handle it the click is dropped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the scheme file:// is allowed for reloading the page
                if (Uri.parse(url).getScheme().equals("file")) { //$NON-NLS-1$
                    return false;
                }

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // no app installed that can handle this link
                }
                // Returning true keeps the WebView itself from loading the URL.
                return true;
            }
        });
    }

    private void flipView(int childIndex) {
        // The flipper is null in embedded mode, so flipping does nothing there.
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(childIndex);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // getDialogView must run before create, because it builds and binds the content view.
        dialog.setView(getDialogView(savedInstanceState));
        dialog.setTitle(R.string.terms_title);
        dialog.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                canDeclineOnDismiss = false;

                if (listener != null) {
                    listener.onTermsDialogAccepted();
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                canDeclineOnDismiss = false;

                if (listener != null) {
                    listener.onTermsDialogDeclined();
                }
            }
        });
        return dialog.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal without a button click, such as back, is reported as a decline.
        if (canDeclineOnDismiss && listener != null) {
            listener.onTermsDialogDeclined();
        }
    }

    /**
     * Base for the terms text's clickable phrases. bind attaches the fragment, whose resources
     * supply the link color when drawing.
     */
    private abstract class ClickSpan extends ClickableSpan {
        private TermsDialogFragment frag;
        private String clickableString;

        public ClickSpan(String str) {
            clickableString = str;
        }

        public void bind(TermsDialogFragment frag) {
            this.frag = frag;
        }

        public TermsDialogFragment getFrag() {
            return frag;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // getFrag must be bound before the span is drawn.
            ds.setColor(getFrag().getResources().getColor(R.color.text_link));
            ds.setFakeBoldText(true);
        }

        @Override
        public String toString() {
            return clickableString;
        }
    }

    private class FreemessageClickSpan extends ClickSpan {

        public FreemessageClickSpan(String str) {
            super(str);
        }

        @Override
        public void onClick(View widget) {
            if (getFrag().getShowsDialog()) {
                // Toggles between the text page and the empty page. From FLIPPER_EMPTY or
                // FLIPPER_WEBVIEW the result is FLIPPER_TEXT, and from FLIPPER_TEXT it is
                // FLIPPER_EMPTY.
                getFrag().flipperIndex =
                        getFrag().flipperIndex == FLIPPER_TEXT ? FLIPPER_EMPTY : FLIPPER_TEXT;
                getFrag().flipView(getFrag().flipperIndex);
            } else {
                // The tag lookup stops repeated taps from stacking a second explanation dialog.
                if (getFrag().getFragmentManager().findFragmentByTag(FRAG_FREEMESSAGE_DIALOG) == null) {
                    CharSequence msg = getFrag().getText(R.string.whatIsFreemessage);
                    SimpleTextDialogFragment
                            .newInstance(msg, R.string.whatIsFreemessageTitle, R.string.close)
                            .show(getFrag().getFragmentManager(),
                                    FRAG_FREEMESSAGE_DIALOG);
                }
            }
        }
    }

    private class TermsClickSpan extends ClickSpan {

        public TermsClickSpan(String str) {
            super(str);
        }

        @Override
        public void onClick(View widget) {
            if (getFrag().getShowsDialog()) {
                // Toggles between the web page and the empty page, using the same scheme as the
                // explanation phrase.
                getFrag().flipperIndex =
                        getFrag().flipperIndex == FLIPPER_WEBVIEW ? FLIPPER_EMPTY
                                : FLIPPER_WEBVIEW;
                getFrag().flipView(getFrag().flipperIndex);
            } else {
                // The tag lookup stops repeated taps from stacking a second terms dialog showing
                // the terms URL.
                if (getFrag().getFragmentManager().findFragmentByTag(FRAG_TERMS_DIALOG) == null) {
                    WebViewDialogFragent.newInstance(
                            ApplicationConstants.getInstance().getUrlAppTerms(),
                            R.string.terms_title)
                            .show(getFrag().getFragmentManager(), FRAG_TERMS_DIALOG);
                }
            }
        }
    }
}
