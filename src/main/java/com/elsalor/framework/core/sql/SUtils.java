/*
 * Static shortcuts that return new query, update or cascade builders for a given entity class.
 * Each works the same as calling that builder's constructor.
 */
package com.elsalor.framework.core.sql;

/**
 * 辅助类
 */
public final class SUtils {

    /**
     * 构建查询
     */
    public static <T extends SEntity<?>> SQuery<T> query(Class<T> clazz) {
        return new SQuery<>(clazz);
    }

    /**
     * 构建更新
     */
    public static <T extends SEntity<?>> SUpdate<T> update(Class<T> clazz) {
        return new SUpdate<>(clazz);
    }

    /**
     * 构建级联
     */
    public static <T extends SEntity<?>> SCascade<T> cascade(Class<T> clazz) {
        return new SCascade<>(clazz);
    }
}
