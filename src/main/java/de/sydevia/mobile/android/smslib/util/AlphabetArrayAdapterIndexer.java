/*
 * Builds alphabetical sections from the first letters of an ArrayAdapter's items and maps between
 * sections and list positions, as a SectionIndexer for fast scrolling. The constructor registers
 * it as the adapter's observer and indexes once, and each data change clears the position cache
 * and rebuilds the sections. Section starts are found by a binary search over the adapter, which
 * assumes the items are already sorted in collator order. Each start found is cached per section
 * letter, so later searches can begin at the previous section's start.
 */
package de.sydevia.mobile.android.smslib.util;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.text.Collator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

public class AlphabetArrayAdapterIndexer extends DataSetObserver implements SectionIndexer {

    // SUPPRESS CHECKSTYLE
    private static final String TAG = AlphabetArrayAdapterIndexer.class.getSimpleName();

    /**
     * Cache from a section's character to the position of its first item; cleared whenever the
     * sections are rebuilt.
     */
    private SparseIntArray mAlphaMap;
    /**
     * The sorted sections joined into one string, so a section index picks its letter with charAt.
     */
    protected CharSequence mAlphabet;
    private String[] mAlphabetArray;
    private int mAlphabetLength;
    protected final ArrayAdapter<?> mAdapter;
    /**
     * Primary strength makes comparisons ignore case, so "a" matches section "A".
     */
    private Collator mCollator;
    private final boolean mGroupNumbers;

    public AlphabetArrayAdapterIndexer(ArrayAdapter<?> adapter) {
        this(adapter, false);
    }

    public AlphabetArrayAdapterIndexer(ArrayAdapter<?> adapter, boolean groupNumbers) {
        mAdapter = adapter;
        // Registered before indexing so later changes to the adapter reach onChanged or
        // onInvalidated and rebuild the sections.
        mAdapter.registerDataSetObserver(this);

        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        mGroupNumbers = groupNumbers;
        index();
    }

    private void index() {
        // Collects one section per distinct uppercased first character; the set drops duplicates,
        // so "anna" and "Alex" add only "A".
        HashSet<String> index = new HashSet<String>();
        if (mGroupNumbers) {
            indexWithNumbers(index);
        } else {
            indexWithoutNumbers(index);
        }

        mAlphabetLength = index.size();
        mAlphabetArray = index.toArray(new String[mAlphabetLength]);
        // Sections are sorted with the collator, the order the items are expected in. For example,
        // "Bob", "anna" and "+49…" with grouping give the sections "#", "A", "B".
        Arrays.sort(mAlphabetArray, mCollator);
        mAlphabet = TextUtils.join("", mAlphabetArray);
        mAlphaMap = new SparseIntArray(mAlphabetLength);
    }

    private void indexWithNumbers(HashSet<String> index) {
        // A first character that is a digit or "+" goes into the single "#" section, so "+49…" and
        // "0171…" share it.
        Pattern numPat = Pattern.compile("[0-9+]");
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Null items and empty strings throw here and are skipped, so they add no section.
            try {
                String s = mAdapter.getItem(i).toString().substring(0, 1).toUpperCase();
                if (numPat.matcher(s).matches()) {
                    s = "#";
                }
                index.add(s);
            } catch (NullPointerException e) { // NOSONAR ignore nullpointers
            } catch (IndexOutOfBoundsException e) { // NOSONAR ignore empty items
            }
        }
    }

    private void indexWithoutNumbers(HashSet<String> index) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object item = mAdapter.getItem(i);
            // Null items count as empty names and add no section.
            String name = item == null ? "" : item.toString();
            if (name.length() > 0) {
                index.add(name.substring(0, 1).toUpperCase());
            }
        }
    }

    /**
     * Counts the sections whose first position is at or before pos, which is the 1-based number of
     * the section holding pos; with sections starting at 0, 2 and 5, pos 3 gives 2. The length
     * check is needed because getPositionForSection clamps indices past the end to the last
     * section, so without it the loop would never end once pos lies in that section.
     */
    public int getSectionsBefore(int pos) {
        int count = 0;
        int i = 0;
        while (getPositionForSection(i) <= pos) {
            if (i >= mAlphabetLength) {
                break;
            }
            count++;
            i++;
        }

        return count;
    }

    @Override
    public String[] getSections() {
        return mAlphabetArray == null ? new String[0] : mAlphabetArray;
    }

    public int getCount() {
        return mAlphabetArray == null ? 0 : mAlphabetArray.length;
    }

    /**
     * An empty word is compared as a single space instead of failing on substring.
     */
    protected int compare(String word, String letter) {
        String firstLetter;
        if (word.length() == 0) {
            firstLetter = " ";
        } else {
            firstLetter = word.substring(0, 1);
        }

        return mCollator.compare(firstLetter, letter);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        SparseIntArray alphaMap = mAlphaMap;
        int pos = 0;
        // With no items or no sections, every section starts at position 0.
        if (mAdapter.getCount() == 0 || mAlphabet == null) {
            return 0;
        }
        if (sectionIndex <= 0) {
            return 0;
        }
        // Indices past the end are clamped to the last section.
        if (sectionIndex >= mAlphabetLength) {
            sectionIndex = mAlphabetLength - 1;
        }

        int count = mAdapter.getCount();
        int start = 0;
        int end = count;
        char letter = mAlphabet.charAt(sectionIndex);
        final int key = letter;
        final String targetLetter = Character.toString(letter);
        // Integer.MIN_VALUE marks a letter not looked up yet; a cached non-negative start is
        // returned at once, and a negative one would serve as the upper bound.
        pos = alphaMap.get(key, Integer.MIN_VALUE);

        if (Integer.MIN_VALUE != pos) {
            if (pos >= 0) {
                return pos;
            }
            end = -pos;
        }

        // The previous section's cached start is a lower bound, since items of this section cannot
        // come before it.
        if (sectionIndex > 0) {
            final int prevLetter = mAlphabet.charAt(sectionIndex - 1);
            final int prevLetterPos = alphaMap.get(prevLetter, Integer.MIN_VALUE);
            if (Integer.MIN_VALUE != prevLetterPos) {
                start = Math.abs(prevLetterPos);
            }
        }

        // Binary search for the first item whose first letter equals the target, or the first item
        // after it when none matches. With A at 0–3 and B at 4–9, searching "B": pos 5 matches,
        // end 5; pos 2 is lower, start 3; pos 4 matches, end 4; pos 3 is lower, start 4; pos 4 is
        // no longer below end, so the result is 4.
        pos = (end + start) / 2;
        while (pos < end) {
            Object item = mAdapter.getItem(pos);
            if (item != null) {
                String itemName = item.toString();
                int diff = compare(itemName, targetLetter);
                if (diff != 0) {
                    if (diff < 0) {
                        start = pos + 1;
                        // Every item sorts before the target, so the section starts past the last
                        // item, at count.
                        if (start >= count) {
                            pos = count;
                            break;
                        }
                    } else {
                        end = pos;
                    }

                } else {
                    // Stop when the match already sits at the lower bound; otherwise keep
                    // searching to its left for an earlier match.
                    if (start == pos) {
                        break;
                    } else {
                        end = pos;
                    }
                }
                pos = (start + end) / 2;
            } else {
                // A null item cannot be compared, so the search steps back one position without
                // moving its bounds.
                if (pos == 0) {
                    break;
                } else {
                    pos--;
                }
            }
        }
        // Cached so repeated calls and the next section's search reuse it.
        alphaMap.put(key, pos);
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Linear scan over the sections for the one matching the item's first letter; null, empty
        // or unmatched items fall into section 0.
        Object item = mAdapter.getItem(position);
        String itemName;
        if (item != null) {
            itemName = item.toString();
        } else {
            itemName = "";
        }

        for (int i = 0; i < mAlphabetLength; i++) {
            char letter = mAlphabet.charAt(i);
            String targetLetter = Character.toString(letter);
            if (compare(itemName, targetLetter) == 0) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // Positions from the old data no longer hold, so the cache is cleared before reindexing.
        this.mAlphaMap.clear();
        index();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        this.mAlphaMap.clear();
        index();
    }

}
