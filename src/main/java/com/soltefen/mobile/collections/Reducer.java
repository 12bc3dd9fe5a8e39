package com.soltefen.mobile.collections;

/**
 * Folds one item into an accumulated value.
 */
public interface Reducer<T, R> {
    R apply(R accumulated, T item);
}
