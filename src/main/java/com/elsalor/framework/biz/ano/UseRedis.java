package com.elsalor.framework.biz.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Redis
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UseRedis {
    /**
     * 秒数
     */
    int second() default 60;

    /**
     * 前缀
     */
    String prefix() default "";
}
