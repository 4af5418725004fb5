/*
 * Keeps one table name per thread in a ThreadLocal. getTableName returns null on a thread that has
 * not called setTableName, or after clear has been called.
 */
package com.elsalor.framework.core.sql;

/**
 * 表名线程变量
 */
public class STable {
    private static final ThreadLocal<String> CURRENT_TABLE_NAME = new ThreadLocal<>();

    /**
     * 设置表名
     */
    public static void setTableName(String tableName) {
        CURRENT_TABLE_NAME.set(tableName);
    }

    /**
     * 获取表名
     */
    public static String getTableName() {
        return CURRENT_TABLE_NAME.get();
    }

    /**
     * 清理
     */
    public static void clear() {
        CURRENT_TABLE_NAME.remove();
    }
}
