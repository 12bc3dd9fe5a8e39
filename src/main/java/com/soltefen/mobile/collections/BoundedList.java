package com.soltefen.mobile.collections;

import java.lang.reflect.Array;
import java.util.AbstractList;

/**
 * A list holding at most capacity elements: adding to a full list drops the oldest element.
 * Iteration runs from the oldest element to the newest. Methods are synchronized, so one thread
 * may add while another copies the list.
 */
public class BoundedList<T> extends AbstractList<T> {

    private final T[] items;
    private int head;
    private int size;

    @SuppressWarnings("unchecked")
    public BoundedList(int capacity, Class<T> type) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        items = (T[]) Array.newInstance(type, capacity);
    }

    @Override
    public synchronized boolean add(T item) {
        if (size == items.length) {
            items[head] = item;
            head = (head + 1) % items.length;
        } else {
            items[(head + size) % items.length] = item;
            size++;
        }
        modCount++;
        return true;
    }

    @Override
    public synchronized T get(int index) {
        checkIndex(index);
        return items[(head + index) % items.length];
    }

    @Override
    public synchronized int size() {
        return size;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
        head = 0;
        size = 0;
        modCount++;
    }

    @Override
    public synchronized Object[] toArray() {
        Object[] copy = new Object[size];
        for (int i = 0; i < size; i++) {
            copy[i] = items[(head + i) % items.length];
        }
        return copy;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }
}
