/*
 * Merges several ComparableAdapter sources into one list ordered by each row's Long key.
 * rebuildEntries flattens every source row into a SortedEntry holding its key, source index and
 * row index, then sorts the entries. The position lookups map a list position through those
 * entries back to the source row. A change reported by any source reaches SourceObserver, which
 * rebuilds the order and notifies again. Observers registered here are also attached to every
 * source directly.
 */
package app.contacts.picker;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import app.messaging.notify.AppLogger;
import app.messaging.notify.ComparableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A class that allows multiple types of adapters to be merged in a single ListView,
 * and sorts them by a key.
 */
@SuppressWarnings("rawtypes")
public class SortedMergeAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Registered on every source, so a change in any one of them rebuilds the merged order and is
     * passed on to this adapter's observers.
     */
    private class SourceObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            AppLogger.logError("SortedMergeAdapter", "Observer.onChanged");
            notifyDataSetChanged();
        }
        
        @Override
        public void onInvalidated() {
            AppLogger.logError("SortedMergeAdapter", "Observer.onInvalidated");
            notifyDataSetInvalidated();
        }
    }

    /**
     * One merged row: sourceIndex points into sources, and itemIndex is the row's position inside
     * that source.
     */
    private class SortedEntry {
        public final Long key;
        public final int sourceIndex;
        public final int itemIndex;

        public SortedEntry(Long key, final int sourceIndex,
                final int itemIndex) {
            // 10-digit keys are scaled by 1000 so they compare with 13-digit keys
            if(Math.ceil(Math.log10(key)) == 10.0)
                key = key * 1000;
            // E.g. 1,400,000,000 has a log10 near 9.15, which rounds up to 10, so the key becomes
            // 1,400,000,000,000. A 13-digit key rounds up to 13 and is kept as it is.
            this.key = key;
            this.sourceIndex = sourceIndex;
            this.itemIndex = itemIndex;
        }
    }

    private class EntryComparator implements Comparator<SortedEntry> {
        @Override
        public int compare(SortedEntry lhs, SortedEntry rhs) {
            return lhs.key.compareTo(rhs.key);
        }
    }

    private final int mode;
    private final ArrayList<ComparableAdapter<Long>> sources;
    private final ArrayList<SortedEntry> entries;
    private final EntryComparator comparator;
    private final SourceObserver sourceObserver;
    /**
     * Observers registered on this adapter, kept so that setSources can move them to the new
     * sources.
     */
    private final ArrayList<DataSetObserver> externalObservers;
    
    public SortedMergeAdapter(int mode) {
        // Mode 1 sorts descending, -1 ascending; anything else falls back to 1
        this.mode = (mode != -1)
                && (mode != 1) ?
                1 : mode;
        sources = new ArrayList<ComparableAdapter<Long>>(2);
        entries = new ArrayList<SortedEntry>();
        comparator = new EntryComparator();
        sourceObserver = new SourceObserver();
        externalObservers = new ArrayList<DataSetObserver>();
    }
    
    /**
     * Must run after any change to the sources, since positions index into entries. It is called
     * from setSources, from the notify methods and, for out-of-range positions, from the view and
     * ID lookups.
     */
    protected void rebuildEntries() {
        entries.clear();
        final int listSize = sources.size();
        int capacity = 0;
        for (int i = 0; i < listSize; i++) {
            final ComparableAdapter<Long> adapter = sources.get(i);
            final int count = adapter.getCount();
            
            capacity += count;
            // Capacity grows with the running total of rows, e.g. sources of 3 and 4 rows reach 7.
            entries.ensureCapacity(capacity);
            if(count > 0) {
                for(int l = 0; l < count; ++l) {
                    final Long key = adapter.getKey(l);
                    entries.add(new SortedEntry(key, i, l));
                }
            }
        }
        // Mode 1 reverses the comparator, so keys 5, 9 and 2 come out as 9, 5, 2; mode -1 gives 2,
        // 5, 9.
        Collections.sort(entries,
                mode == 1 ?
                Collections.<SortedEntry> reverseOrder(comparator) :
                comparator);
        AppLogger.logError("SortedMergeAdapter", "validateData listSize="+listSize+" capacity="+capacity);
    }

    /**
     * Moves the internal and external observers from the old sources to the new ones, then rebuilds straight
     * away.
     */
    public void setSources(ComparableAdapter<Long>... newAdapters) {
        // Observers are removed from the old sources first, so those adapters stop notifying this
        // list.
        for(final ComparableAdapter<Long> adapter : sources) {
            adapter.unregisterDataSetObserver(sourceObserver);
            for(final DataSetObserver observer : externalObservers)
                adapter.unregisterDataSetObserver(observer);
        }
        sources.clear();
        sources.ensureCapacity(newAdapters.length);
        for(int i=0; i < newAdapters.length; ++i) {
            newAdapters[i].registerDataSetObserver(sourceObserver);
            for(final DataSetObserver observer : externalObservers)
                newAdapters[i].registerDataSetObserver(observer);
            sources.add(newAdapters[i]);
        }
        rebuildEntries();
    }
    
    @Override
    public int getCount() {
        int count = 0;
        for (final ComparableAdapter<Long> adapter : sources)
            count += adapter.getCount();
        return count;
    }

    @Override
    public Object getItem(int position) {
        final SortedEntry entry = entries.get(position);
        final ComparableAdapter<Long> adapter = sources.get(entry.sourceIndex);
        return adapter.getItem(entry.itemIndex);
    }
    
    @Override
    public long getItemId(int position) {
        // An out-of-range position triggers a rebuild first. If the position is still out of
        // range, the ID is 0.
        if(position >= entries.size() || position < 0)
            rebuildEntries();
        try {
            final SortedEntry entry = entries.get(position);
            final ComparableAdapter<Long> adapter = sources.get(entry.sourceIndex);
            return adapter.getItemId(entry.itemIndex);
        } catch(IndexOutOfBoundsException e) {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position >= entries.size() || position < 0)
            rebuildEntries();
        final SortedEntry entry = entries.get(position);
        final ComparableAdapter<Long> adapter = sources.get(entry.sourceIndex);
        int viewType = adapter.getItemViewType(entry.itemIndex);
        // Source view types are stacked. If source 0 has 2 types, type 0 of source 1 is reported
        // as 2, which keeps the types of different sources apart for view recycling.
        for (int i = 0; i < entry.sourceIndex; ++i)
            viewType += sources.get(i).getViewTypeCount();
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position >= entries.size() || position < 0)
            rebuildEntries();
        final SortedEntry entry = entries.get(position);
        final ComparableAdapter<Long> adapter = sources.get(entry.sourceIndex);
        // The row index is clamped into the source's current range. For example, index 7 in a
        // source that now holds 5 rows asks for row 4, and an empty source gives row 0.
        return adapter.getView(Math.min(entry.itemIndex, Math.max(0, adapter.getCount() - 1)), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int viewTypeCount = 0;
        for (ComparableAdapter<Long> adapter : sources)
            viewTypeCount += adapter.getViewTypeCount();
        // At least 1, since a list needs one view type even with no sources.
        return Math.max(1, viewTypeCount);
    }

    @Override
    public boolean hasStableIds() {
        // IDs count as stable only if every source says so; with no sources the result is true.
        boolean stableIds = true;
        for(ComparableAdapter<Long> adapter : sources)
            stableIds &= adapter.hasStableIds();
        return stableIds;
    }
    
    @Override
    public void notifyDataSetChanged() {
        AppLogger.logError("SortedMergeAdapter", "notifyDataSetChanged");
        // Entries are rebuilt before observers are told, so they read the new order.
        rebuildEntries();
        super.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetInvalidated() {
        AppLogger.logError("SortedMergeAdapter", "notifyDataSetInvalidated");
        rebuildEntries();
        super.notifyDataSetInvalidated();
    }
    
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Besides the normal registration, the observer is attached to each current source and
        // kept for later setSources calls.
        externalObservers.add(observer);
        for(final ComparableAdapter<Long> adapter : sources)
            adapter.registerDataSetObserver(observer);
    }
    
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        externalObservers.remove(observer);
        for(final ComparableAdapter<Long> adapter : sources)
            adapter.unregisterDataSetObserver(observer);
    }
}
