package com.soltefen.mobile.common;

import com.soltefen.mobile.collections.Reducer;
import com.soltefen.mobile.utils.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers. Every method treats null as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return isEmpty(collection);
    }

    /**
     * Applies the action to every item, keeping null results in place. Never returns null.
     */
    public static <T, R> Collection<R> transform(Collection<T> source, Action<T, R> action) {
        List<R> result = new ArrayList<>();
        if (source != null) {
            for (T item : source) {
                result.add(action.apply(item));
            }
        }
        return result;
    }

    /**
     * Applies the action to every item and drops null results. Never returns null.
     */
    public static <T, R> List<R> map(Collection<T> source, Action<T, R> action) {
        List<R> result = new ArrayList<>();
        if (source != null) {
            for (T item : source) {
                R value = action.apply(item);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Folds the items in iteration order, starting from initial.
     */
    public static <T, R> R reduce(Collection<T> source, Reducer<T, R> reducer, R initial) {
        R accumulated = initial;
        if (source != null) {
            for (T item : source) {
                accumulated = reducer.apply(accumulated, item);
            }
        }
        return accumulated;
    }
}
