/*
 * Maps list positions of a cursor-backed adapter to sections of a fixed alphabet given by the
 * caller, as a SectionIndexer for fast scrolling. Each section start is found by a binary search
 * over one column of the adapter's cursor, which must be sorted in collator order, and is cached
 * per letter. A data change only clears this cache, since the alphabet never changes. Names
 * starting with a digit or "+" are compared as "#", so they fall into a "#" section when the
 * alphabet has one.
 */
package de.sydevia.mobile.android.smslib.util;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import java.text.Collator;

public class AlphabetCursorAdapterIndexer extends DataSetObserver implements SectionIndexer {

    // SUPPRESS CHECKSTYLE
    private static final String POUND = "#";
    private SparseIntArray mAlphaMap;
    /**
     * One character per section, taken from the alphabet passed to the constructor and never
     * rebuilt.
     */
    protected final char[] mAlphabet;
    private String[] mAlphabetArray;
    private int mAlphabetLength;
    protected final BaseAdapter mAdapter;
    /**
     * Cursor column holding the sorted names.
     */
    protected final int mColumnIndex;
    private Collator mCollator;

    /**
     * Private so callers must pass one of the two CursorAdapter types, both BaseAdapters; the
     * public constructors only cast and delegate.
     */
    private AlphabetCursorAdapterIndexer(BaseAdapter adapter, int sortedColumnIndex,
            CharSequence alphabet) {
        mAdapter = adapter;
        mColumnIndex = sortedColumnIndex;
        mAlphabet = alphabet.toString().toCharArray();
        mAlphabetLength = alphabet.length();

        // Registered so data changes reach onChanged and onInvalidated.
        adapter.registerDataSetObserver(this);

        mAlphabetArray = new String[mAlphabetLength];
        for (int i = 0; i < mAlphabetLength; i++) {
            mAlphabetArray[i] = Character.toString(mAlphabet[i]);
        }
        mAlphaMap = new SparseIntArray(mAlphabetLength);

        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);
    }

    public AlphabetCursorAdapterIndexer(CursorAdapter adapter, int sortedColumnIndex,
            CharSequence alphabet) {
        this((BaseAdapter) adapter, sortedColumnIndex, alphabet);
    }

    public AlphabetCursorAdapterIndexer(android.support.v4.widget.CursorAdapter adapter,
            int sortedColumnIndex, CharSequence alphabet) {
        this((BaseAdapter) adapter, sortedColumnIndex, alphabet);
    }

    /**
     * Empty names compare as a space, and names starting with a digit or "+" compare as "#", so
     * "+49 30…" matches section "#".
     */
    protected int compare(String word, String letter) {
        String firstLetter;
        if (word.length() == 0) {
            firstLetter = " ";
        } else {
            firstLetter = word.substring(0, 1);
        }

        if (firstLetter.matches("[+0-9]")) {
            firstLetter = POUND;
        }

        return mCollator.compare(firstLetter, letter);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int pos = 0;
        if (mAlphabet == null) {
            return 0;
        }
        SparseIntArray alphaMap = mAlphaMap;

        // Section 0 always starts at position 0; indices past the end are clamped to the last
        // section.
        if (sectionIndex <= 0) {
            return 0;
        }
        if (sectionIndex >= mAlphabetLength) {
            sectionIndex = mAlphabetLength - 1;
        }

        int count = mAdapter.getCount();
        int start = 0;
        int end = count;
        char letter = mAlphabet[sectionIndex];
        final int key = letter;
        final String targetLetter = Character.toString(letter);
        // Integer.MIN_VALUE marks an uncached letter; a cached non-negative start is returned
        // directly.
        pos = alphaMap.get(key, Integer.MIN_VALUE);

        if (Integer.MIN_VALUE != pos) {
            if (pos >= 0) {
                return pos;
            }
            end = -pos;
        }

        // The previous section's cached start is a lower bound for this one.
        if (sectionIndex > 0) {
            final int prevLetter = mAlphabet[sectionIndex - 1];
            final int prevLetterPos = alphaMap.get(prevLetter, Integer.MIN_VALUE);
            if (Integer.MIN_VALUE != prevLetterPos) {
                start = Math.abs(prevLetterPos);
            }
        }

        // Settles on the first row whose compared first letter equals the target, or the first row
        // after it when none matches.
        pos = (end + start) / 2;

        while (pos < end) {
            // A CursorAdapter's getItem moves its shared cursor to pos and returns it, so
            // getString reads that row; a null cursor ends the search at position 0.
            final Cursor cursor = (Cursor) mAdapter.getItem(pos);
            if (cursor == null) {
                return 0;
            }
            String curName = null;
            try {
                curName = cursor.getString(mColumnIndex);
            } catch (CursorIndexOutOfBoundsException ignore) { // NOSONAR
                // ignore
            }
            // A null name, or a row that could not be read, cannot be compared, so the search
            // steps back one row without changing its bounds.
            if (curName != null) {
                int diff = compare(curName, targetLetter);

                if (diff != 0) {
                    if (diff < 0) {
                        start = pos + 1;
                        // Every row sorts before the target, so the section starts at count.
                        if (start >= count) {
                            pos = count;
                            break;
                        }
                    } else {
                        end = pos;
                    }

                } else {
                    if (start == pos) {
                        break;
                    } else {
                        end = pos;
                    }
                }
                pos = (start + end) / 2;
            } else {
                if (pos == 0) {
                    break;
                } else {
                    pos--;
                }
            }
        }
        // Cached so later calls and the next section's search reuse it.
        alphaMap.put(key, pos);
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        final Cursor cursor = (Cursor) mAdapter.getItem(position);
        // No cursor or a position outside it gives section 0, as do names matching no section.
        if (cursor == null || position < 0 || position >= cursor.getCount()) {
            return 0;
        }
        String curName;
        try {
            curName = cursor.getString(mColumnIndex);
            for (int i = 0; i < mAlphabetLength; i++) {
                String targetLetter = Character.toString(mAlphabet[i]);
                if (compare(curName, targetLetter) == 0) {
                    return i;
                }
            }
        } catch (CursorIndexOutOfBoundsException ignore) { // NOSONAR ignore
                                                           // exception
        }

        return 0;
    }

    @Override
    public Object[] getSections() {
        // Returns the internal array itself.
        return mAlphabetArray;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // Only the cached starts are dropped; the alphabet is fixed, so nothing else is rebuilt.
        mAlphaMap.clear();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        mAlphaMap.clear();
    }
}
