/*
 * Merges several SortedDataAccessAdapter<Long> sources into one list adapter, ordered by each
 * item's Long key. validateData rebuilds sortedList with one ItemContainer per source item,
 * holding the source index, the item index and the key, and sorts it ascending or descending.
 * getItem, getItemId, getItemViewType and getView map a merged position back to the source adapter
 * and item through that list. The internal Observer, registered on every source, routes source
 * changes through notifyDataSetChanged, so the list is rebuilt before outside observers hear of
 * it. Outside observers are also registered directly on each source, and setAdapters moves both
 * kinds over when the sources change.
 */
package de.sydevia.mobile.android.smslib.provider;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedMergeAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * Any other value passed to the constructor falls back to ORDER_DESC, so a value of 0 sorts
	 * descending.
	 */
	public static final int ORDER_ASC = -1;
	public static final int ORDER_DESC = 1;
	
	private final Observer observer;
	/**
	 * Kept so that setAdapters can unregister these observers from the old sources and register
	 * them on the new ones.
	 */
	private final ArrayList<DataSetObserver> outsideObservers;
	private final ArrayList<SortedDataAccessAdapter<Long>> adapterList;
	private final ItemContainerComparator comparator;
	/**
	 * Positions passed to the adapter methods index into this list; it is valid only as of the
	 * last validateData call.
	 */
	private final ArrayList<ItemContainer> sortedList;
	private static final String TAG = "SortedMergeAdapter";
	private final int sortOrder;
	
	private class ItemContainerComparator implements Comparator<ItemContainer>{

		@Override
		public int compare(ItemContainer lhs, ItemContainer rhs) {
			// Collections.sort is stable, so items with equal keys keep source order and then item
			// order, in both sort directions.
			return lhs.compareable.compareTo(rhs.compareable);
		}
		
	}
	
	private class ItemContainer {
		public final int adapterIndex, itemIndex;
		public final Long compareable;
		
		/**
		 * Example: key 1300000000 has log10 of about 9.11, which rounds up to 10, so it becomes
		 * 1300000000000. Exactly 1000000000 gives 9 and stays as it is, and 0 gives negative
		 * infinity and stays. The key must not be null, because it is unboxed here.
		 */
		public ItemContainer(Long compareable, int adapterIndex, int itemIndex) {
			// 10-digit values are timestamps in seconds; scale them to milliseconds
			if(Math.ceil(Math.log10(compareable)) == 10){
				this.compareable = compareable * 1000;
			}else{
				this.compareable = compareable;
			}
			this.adapterIndex = adapterIndex;
			this.itemIndex = itemIndex;
		}
	}
	
	private class Observer extends DataSetObserver{

		@Override
		public void onChanged() {
			Log.v(TAG, "Observer.onChanged");
			SortedMergeAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			Log.v(TAG, "Observer.onInvalidated");
			SortedMergeAdapter.this.notifyDataSetInvalidated();
		}
		
	}
	
	public SortedMergeAdapter(int sortOrder){
		this.sortOrder = ((sortOrder != ORDER_ASC && sortOrder != ORDER_DESC) ? ORDER_DESC : sortOrder);
		this.adapterList = new ArrayList<SortedDataAccessAdapter<Long>>(2);
		this.sortedList = new ArrayList<SortedMergeAdapter.ItemContainer>();
		this.comparator = new ItemContainerComparator();
		this.observer = new Observer();
		this.outsideObservers = new ArrayList<DataSetObserver>();
	}
	
	/**
	 * The order of the arguments fixes each source's adapterIndex, which getItemViewType uses to
	 * offset view types.
	 */
	public void setAdapters(SortedDataAccessAdapter<Long>... adapters){
		for(SortedDataAccessAdapter<Long> adapter : this.adapterList){
			adapter.unregisterDataSetObserver(this.observer);
			for(DataSetObserver outside : this.outsideObservers){
				adapter.unregisterDataSetObserver(outside);
			}
		}
		this.adapterList.clear();
		this.adapterList.ensureCapacity(adapters.length);
		for(int i = 0; i < adapters.length; i++){
			adapters[i].registerDataSetObserver(this.observer);
			for(DataSetObserver outside : this.outsideObservers){
				adapters[i].registerDataSetObserver(outside);
			}
			this.adapterList.add(adapters[i]);
		}
		this.validateData();
	}
	
	/**
	 * The observer is notified by this adapter and by each source directly, so one source change
	 * can reach it more than once.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		this.outsideObservers.add(observer);
		for(SortedDataAccessAdapter<Long> adapter : this.adapterList){
			adapter.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		this.outsideObservers.remove(observer);
		for(SortedDataAccessAdapter<Long> adapter : this.adapterList){
			adapter.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Example: sources with 3 and 2 items give 5 containers, with adapterIndex 0 for the first
	 * three and 1 for the last two, and these are then sorted by key.
	 */
	protected void validateData() {
		this.sortedList.clear();
		int capacity = 0;
		final int listSize = this.adapterList.size();
		for(int j = 0; j < listSize; j++){
			SortedDataAccessAdapter<Long> adapter = this.adapterList.get(j);
			int subListSize = adapter.getCount();
			capacity += subListSize;
			this.sortedList.ensureCapacity(capacity);
			if(subListSize > 0){
				for(int i = 0; i < subListSize; i++){
					this.sortedList.add(new ItemContainer(adapter.getComparableAt(i), j, i));
				}
			}
		}
		if(this.sortOrder == ORDER_DESC){
			Collections.sort(this.sortedList, Collections.reverseOrder(this.comparator));
		}else{
			Collections.sort(this.sortedList, this.comparator);
		}
		Log.v(TAG, "validateData listSize=" + listSize + " capacity=" + capacity);
	}
	
	@Override
	public int getCount() {
		int number = 0;
		for(SortedDataAccessAdapter<Long> adapter : this.adapterList){
			number += adapter.getCount();
		}
		return number;
	}

	@Override
	public Object getItem(int position) {
		ItemContainer ic = this.sortedList.get(position);
		return this.adapterList.get(ic.adapterIndex).getItem(ic.itemIndex);
	}

	@Override
	public long getItemId(int position) {
		// If the position is still out of range after the rebuild, the exception is swallowed and
		// 0 is returned.
		if(position >= this.sortedList.size() || position < 0){
			this.validateData();
		}
		long l = 0l;
		try{
			ItemContainer ic = this.sortedList.get(position);
			l = this.adapterList.get(ic.adapterIndex).getItemId(ic.itemIndex);
		}catch(IndexOutOfBoundsException e){
		}
		return l;
	}
	
	@Override
	public int getItemViewType(int position) {
		if(position >= this.sortedList.size() || position < 0){
			this.validateData();
		}
		ItemContainer ic = this.sortedList.get(position);
		int itemViewType = this.adapterList.get(ic.adapterIndex).getItemViewType(ic.itemIndex);
		for(int i = 0; i < ic.adapterIndex; i++){
			SortedDataAccessAdapter<Long> adapter = this.adapterList.get(i);
			itemViewType += adapter.getViewTypeCount();
		}
		return itemViewType;
	}
	
	@Override
	public boolean hasStableIds() {
		boolean allStable = true;
		for(SortedDataAccessAdapter<Long> adapter : this.adapterList){
			allStable &= adapter.hasStableIds();
		}
		return allStable;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position >= this.sortedList.size() || position < 0){
			this.validateData();
		}
		ItemContainer ic = this.sortedList.get(position);
		SortedDataAccessAdapter<Long> adapter = this.adapterList.get(ic.adapterIndex);
		// Clamps the stored index into the source's current range. Example: a source with 4 items
		// and a stored index of 6 gives 3; an empty source gives 0.
		int itemIdx = Math.min(ic.itemIndex, Math.max(0, adapter.getCount() - 1));
		return adapter.getView(itemIdx, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for(SortedDataAccessAdapter<Long> adapter : this.adapterList){
			count += adapter.getViewTypeCount();
		}
		// Kept at 1 or more, because ListView needs at least one view type even when there are no
		// sources.
		return Math.max(1, count);
	}
	
	@Override
	public void notifyDataSetChanged() {
		Log.v(TAG, "notifyDataSetChanged");
		this.validateData();
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		Log.v(TAG, "notifyDataSetInvalidated");
		this.validateData();
		super.notifyDataSetInvalidated();
	}
}
