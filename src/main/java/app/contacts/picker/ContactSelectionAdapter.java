/*
 * Cursor-backed list of phone contacts with checkboxes and alphabet section headers. Section
 * lookups go through a CursorSectionIndexer that is rebuilt whenever the cursor changes.
 * getItemViewType uses it to mark the first row of each section, and bindView shows the header on
 * those rows. Checkbox state is not kept here: each bind reads it from the SelectionListener by
 * phone number, and toggles write back through CheckChangeListener.
 */
package app.contacts.picker;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.messaging.notify.AppLogger;
import app.messaging.notify.CursorSectionIndexer;
import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public class ContactSelectionAdapter extends CursorAdapter implements SectionIndexer {
    private final LayoutInflater inflater;
    /**
     * Package-visible so CheckChangeListener can report toggles; holds the selection state keyed
     * by phone number.
     */
    final SelectionListener selectionListener;
    private SectionIndexer sectionIndexer;
    private CountListener countListener;
    private boolean hideCheckBoxes;

    public ContactSelectionAdapter(Context context, Cursor cursor, CursorSource cursorSource,
                                   QueryExecutor queryExecutor,
                                   SelectionListener selectionListener) {
        super(context, cursor);
        this.selectionListener = selectionListener;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // No ContentResolver is passed, so a non-empty filter needs a non-null queryExecutor or
        // runQuery throws.
        super.setFilterQueryProvider(new ContactFilterProvider(queryExecutor, cursorSource));
        buildSectionIndexer(cursor);
    }

    public ContactSelectionAdapter(Context context, Cursor cursor,
            CursorSource cursorSource,
            QueryExecutor queryExecutor,
            SelectionListener selectionListener,
            CountListener countListener) {
        this(context, cursor, cursorSource, queryExecutor, selectionListener);
        this.countListener = countListener;
    }

    /**
     * A null cursor leaves no indexer, and the section methods below then fall back to 0 or an
     * empty array.
     */
    private void buildSectionIndexer(Cursor cursor) {
        if(cursor != null) {
            int column = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.
                    DISPLAY_NAME_PRIMARY);
            this.sectionIndexer = new CursorSectionIndexer(this, column, " #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        } else {
            sectionIndexer = null;
        }
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * The listener to get updated on changes to the contact selection
     */
    public interface SelectionListener {
        void setSelected(String phoneNumber, boolean selected);
        boolean isSelected(String phoneNumber);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        AppLogger.logVerbose("ContactSelectionAdapter", "changeCursor "+cursor);
        // Rebuilt before super.changeCursor, because that call notifies observers and rebinding
        // reads sections; the indexer must already match the new cursor.
        buildSectionIndexer(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        int position = cursor.getPosition();
        // Type 1 marks the first row of a section, so only that row shows the section title as a
        // header.
        if (getItemViewType(position) == 1) {
            holder.headerText.setVisibility(View.VISIBLE);
            Object[] sections = getSections();
            int sectionIndex = getSectionForPosition(position);
            String sectionTitle = sections[sectionIndex].toString();
            holder.headerText.setText(sectionTitle);
        } else {
            holder.headerText.setVisibility(View.GONE);
        }
        // Puts the cursor back on the captured row, so the column reads below are taken from this
        // contact.
        cursor.moveToPosition(position);
        final int nameCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        final int numberCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
        final int typeCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
        final int typeLabelCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL);
        String displayName = cursor.getString(nameCol);
        String number = cursor.getString(numberCol);
        int type = cursor.getInt(typeCol);
        String typeLabel = cursor.getString(typeLabelCol);
        CharSequence formattedType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, typeLabel);
        holder.nameText.setText(displayName);
        // Shows the localized type label before the number, e.g. Mobile: followed by the number;
        // for a custom type the stored label is used.
        holder.phoneText.setText(formattedType + ": " + number);
        // Listeners are replaced on every bind because row views are recycled. Clicking anywhere
        // on the row toggles the checkbox.
        view.setOnClickListener(new ToggleClickListener(this, holder));
        holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, number));
        // The new listener is set before setChecked, so any change this triggers is reported for
        // this row's number and not for the number the recycled view held before.
        holder.checkBox.setChecked(selectionListener.isSelected(number));
    }

    /**
     * This value is only read in newView, so it affects rows inflated after the call; views that
     * already exist keep their checkbox.
     */
    public void setHideCheckBoxes(boolean hide) {
        this.hideCheckBoxes = hide;
    }

    @Override
    public boolean areAllItemsEnabled () {
        return true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(LayoutIds.contact_selection_row, parent, false);
        ContactViewHolder holder = new ContactViewHolder();
        holder.headerText = (TextView) view.findViewById(ViewIds.headerText);
        holder.nameText = (TextView) view.findViewById(ViewIds.name);
        holder.phoneText = (TextView) view.findViewById(ViewIds.phone_number);
        holder.headerText.setVisibility(View.GONE);
        holder.checkBox = (CheckBox) view.findViewById(ViewIds.selected);
        if(hideCheckBoxes)
            holder.checkBox.setVisibility(View.GONE);
        view.setTag(holder);
        return view;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Produces name=number for the row. A missing column or an invalid position is logged and
        // gives an empty string.
        try {
            String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            return displayName + "=" + number;
        } catch (IllegalArgumentException|CursorIndexOutOfBoundsException e) {
            AppLogger.logDebugWithError("ContactSelectionAdapter", "convertToString", e);
            return "";
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A row starts a section when it is the first position of its own section. For
            // example, if section B begins at position 5, position 5 gives 1 and position 6 gives
            // 0. Cursor range errors fall back to 0.
            if (position == getPositionForSection(getSectionForPosition(position)))
                return 1;
        } catch(CursorIndexOutOfBoundsException e) {
            AppLogger.logDebugWithError("ContactSelectionAdapter", "getItemViewType", e);
        }
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // With no indexer, or when the indexer throws IllegalStateException, every section maps to
        // position 0.
        if(sectionIndexer != null) {
            try {
                return sectionIndexer.getPositionForSection(section);
            } catch (IllegalStateException e) {
                AppLogger.logDebugWithError("ContactSelectionAdapter", "getPositionForSection", e);
                return 0;
            }
        } else
            return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Falls back to section 0 when there is no indexer or it throws IllegalStateException.
        if(sectionIndexer != null) {
            try {
                return sectionIndexer.getSectionForPosition(position);
            } catch (IllegalStateException e) {
                AppLogger.logDebugWithError("ContactSelectionAdapter", "getSectionForPosition", e);
                return 0;
            }
        } else
            return 0;
    }

    @Override
    public Object[] getSections() {
        if(sectionIndexer != null)
            return sectionIndexer.getSections();
        else
            return new String[0];
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns: 0 for plain rows and 1 for rows that
        // start a section.
        return 2;
    }

    @Override
    public boolean isEnabled(int i) {
        // Rows that begin a section also show a contact, so every row is enabled.
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        AppLogger.logVerbose("ContactSelectionAdapter", "notifyDataSetChanged");
        // The count listener gets the new row count before the registered observers are notified.
        if(countListener != null)
            countListener.onCountChanged(super.getCount());
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        AppLogger.logVerbose("ContactSelectionAdapter", "notifyDataSetInvalidated");
        super.notifyDataSetInvalidated();
    }

    /**
     * Holds one row's views; newView creates it and stores it as the view tag, and
     * ToggleClickListener keeps it to reach the checkbox.
     */
    class ContactViewHolder {
        public TextView headerText;
        public TextView nameText;
        public TextView phoneText;
        public CheckBox checkBox;

        private ContactViewHolder() {}
    }
}
