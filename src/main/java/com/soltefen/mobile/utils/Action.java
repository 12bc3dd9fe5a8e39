package com.soltefen.mobile.utils;

/**
 * A function from one value to another.
 */
public interface Action<T, R> {
    R apply(T t);
}
