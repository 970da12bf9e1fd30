package app.sms.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List activity that keeps the scroll position of its list across pause, resume and saved state.
 */
public abstract class ListBaseActivity extends BaseActivity {

    /**
     * A null bundle does nothing. Missing keys read as 0, which scrolls to the top of the list.
     */
    private void restoreScrollPosition(Bundle in) {
        if (in != null) {
            int lvIdx = in.getInt("ListLibActivity:listViewScrollIdx");
            int lvTop = in.getInt("ListLibActivity:listViewScrollTop");
            getCapabilitiesText().setSelectionFromTop(lvIdx, lvTop);
        }
    }

    /**
     * The layout is inflated only once. setContentView triggers onContentChanged, which sets
     * listView, so later calls return early.
     */
    private void applyActionBarSettings() {
        if (listView != null)
            return;
        setContentView(getLayoutResId());
    }

    /**
     * When checkForAppUpdate returns 1, the first visible row is saved. Otherwise the last visible
     * row is saved. The offset is that row's top, or 0 when the list has no children.
     */
    private Bundle checkSuperCalled() {
        int retSadSmiley = checkForAppUpdate();
        int scrollIndex, scrollTop;
        View firstVisibleChildView;

        // handle listview scrolling according to sort direction
        if (retSadSmiley == 1) {
            // go from top to bottom
            scrollIndex = getCapabilitiesText().getFirstVisiblePosition();
            firstVisibleChildView = getCapabilitiesText().getChildAt(0);
        } else {
            // go from bottom to top
            scrollIndex = getCapabilitiesText().getLastVisiblePosition();
            firstVisibleChildView =
                getCapabilitiesText().getChildAt(getCapabilitiesText().getChildCount() - 1);
        }
        scrollTop = firstVisibleChildView == null ? 0 : firstVisibleChildView.getTop();

        Bundle state = new Bundle();
        state.putInt("ListLibActivity:listViewScrollIdx", scrollIndex);
        state.putInt("ListLibActivity:listViewScrollTop", scrollTop);
        return state;
    }

    private Handler handler = new Handler();

    public void applyAdapter(ListAdapter adapter) {
        synchronized (this) {
            applyActionBarSettings();
            this.adapter = adapter;
            listView.setAdapter(adapter);
        }
    }

    private boolean adapterApplied = false;

    private ListAdapter adapter;

    private Runnable postRunnable = new FocusNotifier(this);

    protected void onItemClicked(ListView capabilitiesText, View capabilityText, int position,
            long id) {
    }

    /**
     * The default of 1 saves the first visible row. Any other value saves the last visible row.
     */
    protected int checkForAppUpdate() {
        return 1;
    }

    /**
     * Makes sure the layout exists before handing out the list.
     */
    public ListView getCapabilitiesText() {
        applyActionBarSettings();
        return listView;
    }

    private AdapterView.OnItemClickListener itemClickListener = new ContactItemClickListener2(this);

    ListView listView;

    /**
     * Throws when the layout has no android.R.id.list.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View emptyView = findViewById(android.R.id.empty);
        listView = (ListView)findViewById(android.R.id.list);
        if (listView == null) {
            throw new RuntimeException(
                "Your content must have a ListView whose id attribute is " +
                    "'android.R.id.list'");
        }
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }
        listView.setOnItemClickListener(itemClickListener);
        // False only on the first call. Later layout changes re-attach the adapter that was
        // applied earlier.
        if (adapterApplied) {
            applyAdapter(adapter);
        }
        handler.post(postRunnable);
        adapterApplied = true;
    }

    private Bundle savedListState;

    @Override
    protected void onPause() {
        super.onPause();
        // The snapshot is kept until onResume applies it or onSaveInstanceState writes it out.
        savedListState = checkSuperCalled();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The layout must exist before super restores the view state.
        applyActionBarSettings();
        super.onRestoreInstanceState(savedInstanceState);
        // The scroll state is stored as a nested bundle under this key.
        if (savedInstanceState
            .containsKey("de.sydevia.mobile.android.smslib.app.ListLibActivity:listView")) {
            savedListState =
                savedInstanceState
                    .getBundle("de.sydevia.mobile.android.smslib.app.ListLibActivity:listView");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume does not jump back to the old position.
        if (savedListState != null) {
            restoreScrollPosition(savedListState);
            savedListState = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses the onPause snapshot if onResume has not consumed it yet. Otherwise a fresh one
        // is taken.
        Bundle state = savedListState;
        if (state == null) {
            state = checkSuperCalled();
        }
        outState.putBundle("de.sydevia.mobile.android.smslib.app.ListLibActivity:listView",
            state);
    }
}
