package app.messaging.notify;

import collections.compat.core.base.ArrayBackedSet;

/**
 * Простой наследник {@link ArrayBackedSet}, открытый для расширения.
 *
 * @param <E> - тип значений, хранящихся в этом контейнере
 */
public class SimpleArraySet<E> extends ArrayBackedSet<E> {

  public SimpleArraySet() {
    super();
  }

  /**
   * The capacity is passed unchanged to ArrayBackedSet.
   */
  public SimpleArraySet(int initialCapacity) {
    super(initialCapacity);
  }

}
