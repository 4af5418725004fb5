/*
 * Bean-validation check that a field's value equals the code of some constant in the enum class
 * named by the EnumValid annotation; null values pass.
 */
package com.elsalor.framework.core.enums;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class EnumValidator implements ConstraintValidator<EnumValid, Object> {

    private EnumValid annotation;

    @Override
    public void initialize(EnumValid constraintAnnotation) {
        this.annotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext constraintValidatorContext) {
        if (null == value || null == this.annotation.target()) {
            return true;
        }
        BaseEnum[] array = this.annotation.target().getEnumConstants();
        // Uses equals, so the value's boxed type must match the code type: a Long 1 never matches
        // an Integer code 1.
        return BaseEnum.findOne(array, v->v.code().equals(value)) != null;
    }
}
