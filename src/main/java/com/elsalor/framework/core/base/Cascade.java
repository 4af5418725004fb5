package com.elsalor.framework.core.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 级联字段: 本实体thisField的值等于关联实体linkField的值
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cascade {

    /**
     * 本实体中保存关联值的字段
     */
    String thisField() default "id";

    /**
     * 关联实体中等于该值的字段
     */
    String linkField();

    /**
     * 保存本实体时是否同时保存关联实体
     */
    boolean save() default false;
}
