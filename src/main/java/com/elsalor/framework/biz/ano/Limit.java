package com.elsalor.framework.biz.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limit ,限制访问频率
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Limit {
    /**
     * 时间段，单位 s
     */
    int period();

    /**
     * 时间段内，次数
     */
    int count() default 1;

    /**
     * 限制类型，用户/IP
     */
    LimitType limitType() default LimitType.CUSTOMER;

    /**
     * 请求参数是否需要纳入到key中
     */
    boolean param() default true;
}
