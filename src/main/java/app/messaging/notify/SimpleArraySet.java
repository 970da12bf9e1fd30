package app.messaging.notify;

import android.support.v4.util.LongSparseArray;

/**
 * Простой наследник {@link LongSparseArray}, открытый для расширения.
 *
 * @param <E> - тип значений, хранящихся в этом контейнере
 */
public class SimpleArraySet<E> extends LongSparseArray<E> {

  public SimpleArraySet() {
    super();
  }

  /**
   * The capacity is passed unchanged to LongSparseArray.
   */
  public SimpleArraySet(int initialCapacity) {
    super(initialCapacity);
  }

}
