/*
 * ArrayList that skips elements already present, judged by contains and so by equals. For a
 * duplicate, add(E) returns false and add(int, E) does nothing.
 */
package app.messaging.notify;

import java.util.ArrayList;
import java.util.Collection;

public class UniqueArrayList<E> extends ArrayList<E> {

    @Override
    public void add(int arg0, E value) {
        if (!contains(value)) {
            super.add(arg0, value);
        }
    }

    @Override
    public boolean add(E value) {
        if (!contains(value)) {
            return super.add(value);
        }
        return false;
    }

    @Override
    public boolean addAll(int arg0, Collection<? extends E> values) {
        // Filtering checks only the current list, so repeats within values all pass: [a] plus [b,
        // b, a] becomes [a, b, b].
        Collection<E> temp = new ArrayList<E>(values.size());
        for (E value : values) {
            if (!contains(value)) {
                temp.add(value);
            }
        }
        return super.addAll(arg0, temp);
    }

    @Override
    public boolean addAll(Collection<? extends E> values) {
        Collection<E> temp = new ArrayList<E>(values.size());
        for (E value : values) {
            if (!contains(value)) {
                temp.add(value);
            }
        }
        return super.addAll(temp);
    }

}
