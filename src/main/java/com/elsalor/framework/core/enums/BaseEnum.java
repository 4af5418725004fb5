/*
 * Contract for code/description enums, plus static linear-search helpers that the enums and the
 * validator use for lookups. Each helper treats a null or empty input, or a null predicate, as not
 * found.
 */
package com.elsalor.framework.core.enums;

import cn.hutool.core.lang.Filter;

import java.io.Serializable;
import java.util.Collection;

public interface BaseEnum<K, V extends Serializable> {

    K code(); //key

    V desc(); //值

    /**
     * Compares with find.equals, so a null entry in the array is skipped rather than throwing.
     */
    static <T> boolean has(T[] array, T find) {
        if (null == array || null == find || array.length <= 0) {
            return false;
        }
        for (T t : array) {
            if(find.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first element the filter accepts, in array order, or null.
     */
    static <T> T findOne(T[] array, Filter<T> filter) {
        if (null == array || null == filter || array.length <= 0) {
            return null;
        }
        for (T t : array) {
            if (filter.accept(t)) {
                return t;
            }
        }
        return null;
    }

    static <T> boolean hasAny(Collection<T> array, Filter<T> filter) {
        if (null == array || null == filter || array.size() <= 0) {
            return false;
        }
        for (T t : array) {
            if (filter.accept(t)) {
                return true;
            }
        }
        return false;
    }

}
