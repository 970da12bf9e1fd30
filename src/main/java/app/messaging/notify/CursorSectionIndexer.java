/*
 * Implements SectionIndexer for a cursor-backed list sorted by one text column, mapping letters of
 * a given alphabet to list positions and back. getPositionForSection binary-searches the adapter's
 * cursor rows for the first row in a letter's section and caches the result per letter. The
 * indexer registers itself as the adapter's DataSetObserver and clears that cache on every data
 * change. Comparisons go through compareSections, which sends names starting with '+' or a digit
 * to a "#" section.
 */
package app.messaging.notify;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.text.Collator;

public class CursorSectionIndexer extends DataSetObserver implements SectionIndexer
{
	protected final BaseAdapter adapter;

	protected final char[] alphabet;

	private int length;

	protected final int columnIndex;

	private String[] sections;

	/**
	 * Keyed by section letter; a non-negative value is a found position, a negative value is read
	 * as an upper bound for the search.
	 */
	private SparseIntArray positionCache;

	private Collator collator;

	public CursorSectionIndexer(android.support.v4.widget.CursorAdapter adapter, int columnIndex, CharSequence alphabet)
	{
		this((BaseAdapter) adapter, columnIndex, alphabet);
	}

	private CursorSectionIndexer(BaseAdapter adapter, int columnIndex, CharSequence alphabet)
	{
		this.adapter = adapter;
		this.columnIndex = columnIndex;
		this.alphabet = alphabet.toString().toCharArray();
		this.length = alphabet.length();
		// Registering here ensures onChanged and onInvalidated clear the position cache whenever
		// the cursor changes.
		adapter.registerDataSetObserver(this);

		sections = new String[length];
		for (int i = 0; i < length; i++)
		{
			sections[i] = Character.toString(this.alphabet[i]);
		}
		positionCache = new SparseIntArray(length);

		collator = Collator.getInstance();
		// PRIMARY strength ignores case and accents, so "a", "A" and "Ä" all fall into the same
		// section.
		collator.setStrength(Collator.PRIMARY);
	}

	/**
	 * Only the first character counts: "" compares as " ", and "+4930..." or "7" compares as "#",
	 * so numbers group under "#" if the alphabet contains it.
	 */
	protected int compareSections(String section, String letter)
	{
		String ch = null;
		if (section.length() == 0)
		{
			ch = " ";
		}
		else
		{
			ch = section.substring(0, 1);
			if (ch.matches("[+0-9]"))
			{
				ch = "#";
			}
		}
		return collator.compare(ch, letter);
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		if (alphabet == null)
		{
			return 0;
		}
		final SparseIntArray positions = positionCache;
		if (sectionIndex <= 0)
		{
			return 0;
		}
		// Out-of-range indexes are clamped, e.g. with a 27-letter alphabet an index of 30 becomes
		// 26.
		final int section = sectionIndex >= length ? length - 1 : sectionIndex;
		int nextSectionIndex;
		final int count = adapter.getCount();
		final char letter = alphabet[section];
		final String letterStr = Character.toString(letter);
		int start;
		// upper bound of the search: either found in the cache or count
		int cachedPos = positions.get(letter, Integer.MIN_VALUE);
		if (Integer.MIN_VALUE != cachedPos)
		{
			if (cachedPos >= 0)
			{
				return cachedPos;
			}
			else
			{
				start = -cachedPos;
			}
		}
		else
		{
			// Without a cache entry the search's exclusive upper bound is the whole list.
			start = count;
		}
		if (section > 0)
		{
			// determine the last section's position
			cachedPos = positions.get(alphabet[section - 1], Integer.MIN_VALUE);
			// check if it has been cached
			if (cachedPos != Integer.MIN_VALUE)
			{
				// register its position if cached
				nextSectionIndex = Math.abs(cachedPos);
			}
			else
			{
				nextSectionIndex = 0;
			}
		}
		else
		{
			// there was no previous section
			nextSectionIndex = 0;
		}
		// binary search for the current section in this section range
		int curOffset = (start + nextSectionIndex) / 2;
		// start is an exclusive upper bound and nextSectionIndex a lower bound. For example, with
		// count 10 and no cached neighbour, the first probe is (10+0)/2 = 5.
		while (curOffset < start)
		{
			final Cursor cursor = (Cursor) adapter.getItem(curOffset);
			if (cursor == null)
			{
				return 0;
			}
			String name = null;
			try
			{
				name = cursor.getString(columnIndex);
			}
			catch (CursorIndexOutOfBoundsException except)
			{
			}
			// Rows with a null name cannot be compared, so the probe steps back one row; at row 0
			// the search stops there.
			if (name == null)
			{
				if (curOffset == 0)
				{
					break;
				}
				curOffset--;
				continue;
			}
			int compareResult = compareSections(name, letterStr);
			if (compareResult != 0)
			{
				if (compareResult < 0)
				{
					nextSectionIndex = curOffset + 1;
					// Every row sorts before the letter, so the section would start past the end
					// and count is returned.
					if (nextSectionIndex >= count)
					{
						curOffset = count;
						break;
					}
				}
				else
				{
					start = curOffset;
				}
			}
			else
			{
				// A match at the lower bound must be the section's first row; otherwise the match
				// becomes the new upper bound and the search continues lower.
				if (nextSectionIndex == curOffset)
				{
					break;
				}
				start = curOffset;
			}
			curOffset = (nextSectionIndex + start) / 2;
		}
		// The result is cached even when it is count or the break point, and it is reused until
		// the next data change.
		positions.put(letter, curOffset);
		return curOffset;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		int section = 0;
		final Cursor cursor = (Cursor) adapter.getItem(position);
		if ((cursor != null) && (position >= 0))
		{
			if (position >= cursor.getCount())
			{
				return section;
			}
			try
			{
				String item = cursor.getString(columnIndex);
				if (item == null)
				{
					return section;
				}
				int tempPos = 0;
				// Linear scan of the alphabet; a name whose first character matches no letter
				// keeps section 0.
				while (tempPos < length)
				{
					final int compareResult = compareSections(item, Character.toString(alphabet[tempPos]));
					if (compareResult == 0)
					{
						section = tempPos;
						break;
					}
					tempPos++;
				}
			}
			catch (CursorIndexOutOfBoundsException e)
			{
			}
		}
		return section;
	}

	public Object[] getSections()
	{
		return sections;
	}

	@Override
	public void onChanged()
	{
		super.onChanged();
		// Positions depend on the cursor contents, so any change or invalidation makes every
		// cached position stale.
		positionCache.clear();
	}

	@Override
	public void onInvalidated()
	{
		super.onInvalidated();
		positionCache.clear();
	}
}
