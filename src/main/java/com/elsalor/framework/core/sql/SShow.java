/*
 * Adds default show methods to any builder that exposes its entity class and a mutable list of
 * show fields. Each method adds fields to that list and returns this, cast to the Chain type.
 */
package com.elsalor.framework.core.sql;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

interface SShow<Chain extends SShow, SE extends SEntity<?>> extends Serializable {
    Class<SE> getClazz();

    List<SField<?>> getShowFields();

    /** 显示字段 */
    @SuppressWarnings({"unchecked","unused"})
    default Chain show(SFunc<SE, ?>... fields) {
        if (fields != null) {
            for (SFunc<SE, ?> field : fields) {
                getShowFields().add(new SField<>(getClazz(), field));
            }
        }
        return (Chain) this;
    }

    /** 显示字段 */
    @SuppressWarnings({"unchecked","unused"})
    default Chain show(Collection<SField<SE>> fields) {
        if (fields != null && fields.size() > 0) {
            getShowFields().addAll(fields);
        }
        return (Chain) this;
    }
}
