/*
 * Supplies the cursor a contact filter returns for empty text.
 */
package app.contacts.picker;

import android.database.Cursor;

public interface CursorSource {
    Cursor getCursor();
}
