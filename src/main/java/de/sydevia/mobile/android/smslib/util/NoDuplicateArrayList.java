/*
 * An ArrayList whose add and addAll overloads skip any element already present, tested with
 * contains and therefore equals, so a list filled only through them keeps each element once. The
 * collection constructor and set are not filtered and copy or store elements as given. Each
 * contains call is a linear scan, so adding m elements to n costs roughly m·(n+m) comparisons.
 */
package de.sydevia.mobile.android.smslib.util;

import java.util.ArrayList;
import java.util.Collection;

public class NoDuplicateArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = -8795900769196011907L;

	public NoDuplicateArrayList() {
		super();
	}

	public NoDuplicateArrayList(int capacity) {
		super(capacity);
	}

	public NoDuplicateArrayList(Collection<E> collection) {
		super(collection);
	}

	@Override
	public boolean add(E object) {
		if (!contains(object)) {
			return super.add(object);
		}
		
		return false;
	}

	@Override
	public void add(int index, E object) {
		// A duplicate is dropped silently, and since this overload returns void, the caller cannot
		// tell whether anything was inserted.
		if (!contains(object)) {
			super.add(index, object);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		// Compares against the current contents and the elements taken so far, so a repeat inside
		// the argument itself is added once.
		ArrayList<E> copyList = new ArrayList<E>(collection.size());
		for (E object : collection) {
			if (!contains(object) && !copyList.contains(object)) {
				copyList.add(object);
			}
		}
		// Returns false when nothing new remained; for example, adding [a, a] to [a] leaves
		// copyList empty.
		return super.addAll(copyList);
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		// Same filtering as addAll above; the index refers to the list before insertion, and the
		// accepted elements keep their order from the argument.
		ArrayList<E> copyList = new ArrayList<E>(collection.size());
		for (E object : collection) {
			if (!contains(object) && !copyList.contains(object)) {
				copyList.add(object);
			}
		}
		return super.addAll(index, copyList);
	}
}
