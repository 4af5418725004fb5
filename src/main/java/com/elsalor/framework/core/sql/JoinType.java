/*
 * Kinds of link between two queried entities: three table joins and two sub-query forms, matched
 * by name regardless of case.
 */
package com.elsalor.framework.core.sql;

import com.elsalor.framework.core.enums.BaseEnum;

import java.io.Serializable;

public enum JoinType implements Serializable {

    LEFT, RIGHT, INNER,

    INSQL,

    NOTINSQL;

    public static JoinType find(String name) {
        return name == null ? null : BaseEnum.findOne(values(), v -> v.name().equalsIgnoreCase(name));
    }

    /**
     * True only for LEFT, RIGHT and INNER; the two sub-query forms return false.
     */
    public static boolean isJoin(JoinType joinType) {
        return joinType == LEFT || joinType == RIGHT || joinType == INNER;
    }

}
