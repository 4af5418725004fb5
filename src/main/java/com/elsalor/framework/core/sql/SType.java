/*
 * Enumerates the kinds of query condition, sort direction and update used when building SQL, each
 * paired with a text key.
 */
package com.elsalor.framework.core.sql;

/**
 * 查询条件、排序及更新类型, key为写入SQL的运算符
 */
public enum SType {
    EQ("="), NE("<>"), LT("<"), GT(">"), LE("<="), GE(">="),
    IN("IN"), NOT_IN("NOT IN"),
    /**
     * The three LIKE kinds share the key "LIKE", so getKey alone cannot tell them apart; only the
     * constant itself does.
     */
    LIKE("LIKE"), LIKE_RIGHT("LIKE"), LIKE_LEFT("LIKE"), NOT_LIKE("NOT LIKE"),
    IS_NULL("IS NULL"), NOT_NULL("IS NOT NULL"), IS_EMPTY("IS EMPTY"), NOT_EMPTY("NOT EMPTY"),
    /**
     * These keys are names rather than SQL syntax, unlike the operator keys above.
     */
    RANGE("RANGE"), RANGE_NE("RANGE_NE"), NOT_RANGE("NOT_RANGE"), S_IN("S_IN"),
    ORDER_BY_ASC("ASC"), ORDER_BY_DESC("DESC"),
    UP("+"), DN("-"), SET("="),
    ;

    private final String key;

    SType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
