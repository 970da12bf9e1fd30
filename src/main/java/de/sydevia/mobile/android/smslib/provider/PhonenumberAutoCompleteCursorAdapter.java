/*
 * Feeds an autocomplete field with contact phone numbers. Typing runs a name search through
 * ContactNameFilterQueryProvider on the context's ContentResolver, each suggestion shows the name
 * and the labelled number, and choosing one inserts the bare number. The adapter starts without a
 * cursor, and because no IResetCursorFilterResult is given, clearing the text yields a null cursor
 * and so no suggestions.
 */
package de.sydevia.mobile.android.smslib.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.R;

import java.util.HashMap;

public class PhonenumberAutoCompleteCursorAdapter extends CursorAdapter
		implements Filterable
{

	private class ViewHolder
	{
		public TextView text1;
		public TextView text2;
		public ImageView icon;
	}

	private final LayoutInflater inflater;

	private final HashMap<String, Boolean> isFreemessageCache;

	public PhonenumberAutoCompleteCursorAdapter(Context context)
	{
		// Has no cursor until the first filter run supplies one.
		super(context, null);
		isFreemessageCache = new HashMap<String, Boolean>();
		inflater = LayoutInflater.from(context);
		ContactNameFilterQueryProvider queryProvider = new ContactNameFilterQueryProvider(
				context);
		super.setFilterQueryProvider(queryProvider);
	}

	@Override
	public void bindView(View view, Context context, Cursor c)
	{

		final int idxName = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY);

		final String name = c.getString(idxName);

		final int idxNumber = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER);
		final String number = c.getString(idxNumber);

		final int idxType = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE);
		final int type = c.getInt(idxType);

		final int idxLabel = c
				.getColumnIndexOrThrow(CommonDataKinds.Phone.LABEL);
		final String label = c.getString(idxLabel);

		// Turns the numeric type, or the custom label for custom types, into text such as Mobile,
		// shown before the number.
		CharSequence typeName = Phone.getTypeLabel(context.getResources(), type,
				label);

		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.text1.setText(name);
		viewHolder.text2.setText(typeName + ": " + number);

		// The icon slot in the layout is always hidden for these rows.
		viewHolder.icon.setVisibility(View.GONE);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent)
	{
		View view = inflater.inflate(
				R.layout.dropdown_item_2line_freemessage, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.text1 = (TextView) view.findViewById(R.id.text1);
		holder.text2 = (TextView) view.findViewById(R.id.text2);
		holder.icon = (ImageView) view.findViewById(R.id.icon);
		view.setTag(holder);
		return view;
	}

	@Override
	public CharSequence convertToString(Cursor cursor)
	{
		final int idxNumber = cursor
				.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER);
		final String number = cursor.getString(idxNumber);
		// Only the number, not the name, is what the field receives when a suggestion is picked.
		return number;
	}
}
