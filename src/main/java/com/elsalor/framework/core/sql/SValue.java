/*
 * Holds one operation type, field and operand, used for conditions, ordering and update
 * assignments. The fields are package-private, so code in this package can still reassign them.
 */
package com.elsalor.framework.core.sql;

import lombok.Getter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@ToString
public class SValue implements Serializable {
    SType sType;
    SField<?> field;
    Object value;
    public SValue(final SType sType, final SField<?> field, final Object value) {
        this.sType = sType;
        this.field = field;
        this.value = value;
    }
}
