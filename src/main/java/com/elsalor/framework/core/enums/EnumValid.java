/*
 * Bean Validation constraint that ties a field or parameter to an enum implementing BaseEnum, with
 * EnumValidator doing the check. message, groups and payload are the attributes that
 * javax.validation requires of every constraint annotation.
 */
package com.elsalor.framework.core.enums;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 值必须是target枚举的code之一(null通过)
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = EnumValidator.class)
public @interface EnumValid {

    Class<? extends BaseEnum> target();

    String message() default "枚举值错误";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
