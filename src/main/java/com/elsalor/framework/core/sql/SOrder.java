/*
 * Adds sort entries to any builder that exposes an entity class and a sort list. Each call appends
 * one SValue whose type carries the direction and whose value is null, and entries are kept in
 * call order.
 */
package com.elsalor.framework.core.sql;

import com.elsalor.framework.core.util.FieldUtil;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("all")
interface SOrder<Chain extends SOrder<?, ?>, SE extends SEntity<?>> extends Serializable {

    Class<SE> getClazz();

    List<SValue> getOrderByFields();

    //asc====================================================================================
    default Chain orderAsc(SField<?> field) {
        // The field is used as given, so it may belong to any entity, unlike the function
        // overloads, which bind to this builder's class.
        this.getOrderByFields().add(new SValue(SType.ORDER_BY_ASC, field, null));
        return (Chain) this;
    }

    default Chain orderAsc(SFunc<SE, ?> field) {
        return orderBy(field, true);
    }

    //desc====================================================================================

    default Chain orderDesc(SField<?> field) {
        this.getOrderByFields().add(new SValue(SType.ORDER_BY_DESC, field, null));
        return (Chain) this;
    }

    default Chain orderDesc(SFunc<SE, ?> field) {
        return orderBy(field, false);
    }

    //by====================================================================================

    default Chain orderBy(SFunc<SE, ?> field, boolean asc) {
        // A null function adds nothing and leaves the chain intact.
        if (field != null) {
            SType sType = asc ? SType.ORDER_BY_ASC : SType.ORDER_BY_DESC;
            this.getOrderByFields().add(new SValue(sType,
                    new SField<SE>(this.getClazz(), field), null));
        }
        return (Chain) this;
    }

    //other====================================================================================

    default Chain orderById(boolean asc) {
        SType sType = asc ? SType.ORDER_BY_ASC : SType.ORDER_BY_DESC;
        this.getOrderByFields().add(new SValue(sType,
                new SField<SE>(FieldUtil.getPriKeyField(this.getClazz())), null));
        return (Chain) this;
    }

}
