package com.elsalor.framework.biz.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RedisLock
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisLock {

    /**
     * 秒数
     */
    int second() default 10;

    /**
     * 业务锁标记key前缀
     */
    String prefix() default "";
}
