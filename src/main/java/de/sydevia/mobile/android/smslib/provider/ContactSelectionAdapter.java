/*
 * Binds phone-number rows from a contacts cursor into a list with a check box per row,
 * alphabetical section headers and name filtering. Selection is not stored here: each row reads
 * and writes its state through StateAccessListener, keyed by the phone number string. Headers come
 * from an AlphabetCursorAdapterIndexer that is rebuilt whenever the cursor changes. Filtering goes
 * through ContactNameFilterQueryProvider built from managedQuery and resetFilter, so a non-empty
 * filter needs a non-null managedQuery.
 */
package de.sydevia.mobile.android.smslib.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.util.AlphabetCursorAdapterIndexer;
import android.util.Log;

public class ContactSelectionAdapter extends CursorAdapter implements
		SectionIndexer
{
	/**
	 * Receives the row count each time notifyDataSetChanged runs, before the list is refreshed.
	 */
	public static interface DebugCallback
	{
		public void count(int count);
	}

	private class ViewHolder
	{
		public TextView label;
		public TextView headerText;
		public TextView phone_number;
		public CheckBox selected;
		public ImageView isFreemessageView;
	}

	/**
	 * Owns the checked state for each number; rows show getState and report user changes through
	 * onChange.
	 */
	public static interface StateAccessListener
	{
		void onChange(String number, boolean isSelected);

		boolean getState(String number);
	}

	public static interface FreemessageIndexingProgressCallback
	{
		void onStart();

		void onFinished();
	}

	private final static String TAG = "ContactSelectionAdapter";

	private SectionIndexer indexer;

	private final LayoutInflater inflater;

	private DebugCallback debugCallback;

	/**
	 * Lets the list keep header rows and normal rows in separate recycling pools.
	 */
	private final static int TYPE_COUNT = 2;

	private final static byte TYPE_NORMAL = 0;

	private final static byte TYPE_HEADER = 1;

	private final StateAccessListener stateAccessListener;

	/**
	 * Read only in newView, so changing it affects rows inflated afterwards, not existing ones.
	 */
	private boolean isSingleChoice;

	public ContactSelectionAdapter(Context context, Cursor c,
			IResetCursorFilterResult resetFilter,
			IUpdateLoaderQuery managedQuery,
			StateAccessListener stateAccessListener, DebugCallback debugCallback)
	{
		this(context, c, resetFilter, managedQuery, stateAccessListener);
		this.debugCallback = debugCallback;
	}

	public ContactSelectionAdapter(Context context, Cursor c,
			IResetCursorFilterResult resetFilter,
			IUpdateLoaderQuery managedQuery,
			StateAccessListener stateAccessListener)
	{
		super(context, c);
		this.stateAccessListener = stateAccessListener;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactNameFilterQueryProvider filterQueryProvider = new ContactNameFilterQueryProvider(
				managedQuery, resetFilter);
		setFilterQueryProvider(filterQueryProvider);
		// Builds the indexer for the initial cursor; a null cursor leaves no indexer, so there are
		// no sections and position lookups return 0.
		setupIndexer(c);
	}

	public void setSingleChoice(boolean state)
	{
		isSingleChoice = state;
	}

	private void setupIndexer(Cursor c)
	{
		if (c != null) {
			// Fails here if the cursor lacks the display name column, rather than later during
			// indexing.
			int idxSortedCol = c
					.getColumnIndexOrThrow(Phone.DISPLAY_NAME_PRIMARY);
			indexer = new AlphabetCursorAdapterIndexer(this, idxSortedCol,
					" #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		} else {
			indexer = null;
		}
	}

	@Override
	public void changeCursor(Cursor cursor)
	{
		Log.d(TAG, "changeCursor " + cursor);
		// Rebuilt before the base class swaps cursors, so the indexer reads the new cursor's
		// column.
		setupIndexer(cursor);
		super.changeCursor(cursor);
	}

	@Override
	public void notifyDataSetInvalidated()
	{
		Log.d(TAG, "notifyDataSetInvalidated");
		super.notifyDataSetInvalidated();
	}

	@Override
	public void notifyDataSetChanged()
	{
		Log.d(TAG, "notifyDataSetChanged");
		if (debugCallback != null) {
			debugCallback.count(super.getCount());
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void bindView(final View view, Context context, Cursor c)
	{

		final ViewHolder holder = (ViewHolder) view.getTag();

		// set visibility and text of the header text view
		int pos = c.getPosition();

		// A row is a header when it is the first position of its section, as worked out in
		// getItemViewType.
		if (getItemViewType(pos) == TYPE_HEADER) {
			holder.headerText.setVisibility(View.VISIBLE);

			Object[] sections = getSections();
			int sectionForPosition = getSectionForPosition(pos);
			holder.headerText.setText(sections[sectionForPosition].toString());
		} else {
			holder.headerText.setVisibility(View.GONE);
		}

		// Puts the cursor back on the row being bound, since the section lookups above go through
		// the indexer and may move the shared cursor.
		c.moveToPosition(pos);

		final int idxName = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY);

		final int idxNumber = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER);

		final int idxType = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE);

		final int idxLabel = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.LABEL);

		final String name = c.getString(idxName);
		final String number = c.getString(idxNumber);
		final int type = c.getInt(idxType);
		final String label = c.getString(idxLabel);

		CharSequence typeName = Phone.getTypeLabel(context.getResources(), type,
				label);
		holder.label.setText(name);
		holder.phone_number.setText(typeName + ": " + number);
		// A tap anywhere on the row toggles the check box, which then reports through the listener
		// set below.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				holder.selected.toggle();
			}
		});

		// The listener is replaced before setChecked, so on a recycled view the state change is
		// reported for this row's number, not for the row the view showed before.
		holder.selected.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				stateAccessListener.onChange(number, isChecked);
			}

		});
		holder.selected.setChecked(stateAccessListener.getState(number));
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.contact_selection_row, parent,
				false);
		ViewHolder holder = new ViewHolder();

		holder.headerText = (TextView) view.findViewById(R.id.headerText);
		holder.label = (TextView) view.findViewById(R.id.name);
		holder.phone_number = (TextView) view.findViewById(R.id.phone_number);
		// init: header is gone
		holder.headerText.setVisibility(View.GONE);
		holder.selected = (CheckBox) view.findViewById(R.id.selected);
		// In single-choice mode the box is hidden but row taps still toggle it, so selection still
		// flows through StateAccessListener.
		if (isSingleChoice) {
			holder.selected.setVisibility(View.GONE);
		}
		view.setTag(holder);

		return view;
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		// Falls back to 0 when there is no indexer or when the indexer throws
		// IllegalStateException.
		int result = 0;
		if (indexer != null) {
			try {
				result = indexer.getPositionForSection(sectionIndex);
			} catch (IllegalStateException e) {
				Log.e(TAG, "getPositionForSection", e);
			}
		}
		return result;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		int result = 0;
		if (indexer != null) {
			try {
				result = indexer.getSectionForPosition(position);
			} catch (IllegalStateException e) {
				Log.e(TAG, "getSectionForPosition", e);
			}
		}
		return result;
	}

	@Override
	public Object[] getSections()
	{
		final Object[] sections = (indexer != null) ? indexer.getSections()
				: new String[] {};
		return sections;
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		int type;
		try {
			// Example: if section B starts at row 5, row 5 gets a header and row 6 does not,
			// because the section of row 6 starts at 5.
			if (position == getPositionForSection(getSectionForPosition(position))) {
				type = TYPE_HEADER;
			} else {
				type = TYPE_NORMAL;
			}
		} catch (CursorIndexOutOfBoundsException e) {
			Log.e(TAG, "getItemViewType", e);
			type = TYPE_NORMAL;
		}
		return type;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Rows that start a section also show a contact, so every row is enabled.
		return true;
	}

	/**
	 * Converts a cursor to a string representation.
	 * 
	 * @param cursor
	 *            the cursor to format
	 * @return the formated cursor
	 */
	@Override
	public CharSequence convertToString(Cursor cursor)
	{
		// Yields name=number, or the empty string when a column is missing or the cursor is not on
		// a row.
		try {
			final String name = cursor.getString(cursor
					.getColumnIndexOrThrow(Phone.DISPLAY_NAME_PRIMARY));
			final String number = cursor.getString(cursor
					.getColumnIndexOrThrow(Phone.NUMBER));
			return name + '=' + number;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "convertToString", e);
		} catch (CursorIndexOutOfBoundsException e) {
			Log.e(TAG, "convertToString", e);
		}
		return "";
	}
}
