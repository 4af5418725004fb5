/*
 * Adds filter conditions to any builder that exposes an entity class and a condition list. Every
 * shorthand funnels into a where overload, which wraps the field in an SField and appends one
 * SValue of type, field and value. That overload then returns the builder itself so calls can
 * chain. A condition with a missing type, field, value or entity class is skipped silently rather
 * than raising an error, so callers can pass optional filter values straight through.
 */
package com.elsalor.framework.core.sql;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("all")
interface SCompare<Chain extends SCompare<?, ?>, SE extends SEntity<?>> extends Serializable {

    /**
     * Each entry is checked on its own, so incomplete entries are dropped while the rest are still
     * added in their original order.
     */
    default Chain where(List<SValue> queryList) {
        Class<SE> clazz = getClazz();
        for (SValue v : queryList) {
            if (clazz == null
                    || v == null
                    || v.getSType() == null
                    || v.getField() == null
                    || v.getValue() == null) {
                continue;
            }
            this.getQueryList().add(v);
        }
        return (Chain) this;
    }

    default Chain where(SType type, SField field, Object value) {
        Class<SE> clazz = getClazz();
        if (type == null
                || clazz == null
                || field == null
                || value == null) {
            // A null value means the filter is not applied, e.g. eq(User::getName, null) leaves
            // the condition list unchanged.
            return (Chain) this;
        }
        this.getQueryList().add(new SValue(type, field, value));
        return (Chain) this;
    }

    default Chain where(SType type, SFunc<SE, ?> field, Object value) {
        // The SField is built before the null checks run, so a null function, or a getter with no
        // matching field, throws here rather than being skipped.
        return this.where(type, new SField<>(this.getClazz(), field), value);
    }

    default Chain where(SType type, Field field, Object value) {
        return this.where(type, new SField<>(field), value);
    }

    default Chain where(SType type, String field, Object value) {
        // The string must name a declared field of the entity class, otherwise the SField
        // constructor throws.
        return where(type, new SField<>(getClazz(), field), value);
    }

    /**
     * Compares two columns of the same entity instead of a column with a value; the second field
     * fills the value slot.
     */
    default Chain apply(SType type, SFunc<SE, ?> field1, SFunc<SE, ?> field2) {
        Class<SE> clazz = getClazz();
        if (type == null
                || clazz == null
                || field1 == null
                || field2 == null) {
            return (Chain) this;
        }
        this.getQueryList().add(new SValue(type,
                new SField<SE>(this.getClazz(), field1),
                new SField<SE>(this.getClazz(), field2)));
        return (Chain) this;
    }

    default Chain eq(SFunc<SE, ?> field, Object value) {
        return where(SType.EQ, field, value);
    }

    default Chain ne(SFunc<SE, ?> field, Object value) {
        return where(SType.NE, field, value);
    }

    default Chain gt(SFunc<SE, ?> field, Object value) {
        return where(SType.GT, field, value);
    }

    default Chain lt(SFunc<SE, ?> field, Object value) {
        return where(SType.LT, field, value);
    }

    default Chain ge(SFunc<SE, ?> field, Object value) {
        return where(SType.GE, field, value);
    }

    default Chain le(SFunc<SE, ?> field, Object value) {
        return where(SType.LE, field, value);
    }


    default Chain in(SFunc<SE, ?> field, Object value) {
        return where(SType.IN, field, value);
    }

    default Chain sIn(SFunc<SE, ?> field, Object childSql) {
        return where(SType.S_IN, field, childSql);
    }

    default Chain notIn(SFunc<SE, ?> field, Object value) {
        return where(SType.NOT_IN, field, value);
    }

    default Chain like(SFunc<SE, ?> field, Object value) {
        return where(SType.LIKE, field, value);
    }

    default Chain notLike(SFunc<SE, ?> field, Object value) {
        return where(SType.NOT_LIKE, field, value);
    }

    default Chain likeRight(SFunc<SE, ?> field, Object value) {
        return where(SType.LIKE_RIGHT, field, value);
    }

    default Chain isNull(SFunc<SE, ?> field) {
        // The placeholder "NULL" only gives the condition a non-null value, so the null check in
        // where keeps it.
        return where(SType.IS_NULL, field, "NULL");
    }

    default Chain notNull(SFunc<SE, ?> field) {
        return where(SType.NOT_NULL, field, "NULL");
    }

    default Chain isEmpty(SFunc<SE, ?> field) {
        return where(SType.IS_EMPTY, field, "NULL");
    }

    default Chain notEmpty(SFunc<SE, ?> field) {
        return where(SType.NOT_EMPTY, field, "NULL");
    }

    /**
     * (begin <= field <= end)
     */
    default Chain range(SFunc<SE, ?> field, Object date) {
        return where(SType.RANGE, field, date);
    }

    /**
     * (begin <= field <= end)
     */
    default Chain range(SFunc<SE, ?> field, Object begin, Object end) {
        // The two bounds are wrapped in a list, which is never null, so the condition is kept even
        // when begin or end is null.
        return where(SType.RANGE, field, Arrays.asList(begin, end));
    }

    /**
     * (begin < field < end)
     */
    default Chain rangeNe(SFunc<SE, ?> field, Object begin, Object end) {
        return where(SType.RANGE_NE, field, Arrays.asList(begin, end));
    }

    default Chain notRange(SFunc<SE, ?> field, Object begin, Object end) {
        return where(SType.NOT_RANGE, field, Arrays.asList(begin, end));
    }

    List<SValue> getQueryList();

    Class<SE> getClazz();

}
