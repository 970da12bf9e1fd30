/*
 * Supplies the cursor shown when a name filter is cleared.
 */
package de.sydevia.mobile.android.smslib.provider;

import android.database.Cursor;

public interface IResetCursorFilterResult
{
	public Cursor getUnfilteredCursor();
}
