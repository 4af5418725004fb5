/*
 * Marks a method during which SqlLoggerAspect sets the loggers of the listed mappers to WARN when
 * hide is true, else to DEBUG, and restores them afterward.
 */
package com.elsalor.framework.biz.ano;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SqlLogger {

    /**
     * SQL隐藏方式
     */
    boolean hide() default true;

    /**
     * Mapper SQL日志
     */
    Class<? extends BaseMapper<?>>[] mappers() default {};
}
