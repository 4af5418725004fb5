/*
 * Marks a method for LoggerAspect, which logs it at the chosen level and adds the arguments,
 * return value or elapsed time as the flags ask. The nested FLevel turns that level into the
 * Logback Level used for the write.
 */
package com.elsalor.framework.biz.ano;

import ch.qos.logback.classic.Level;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 日志
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Logger {

    /**
     * 级别，默认info
     */
    FLevel level() default FLevel.INFO;

    /**
     * 入参，是否记录
     */
    boolean param() default false;

    /**
     * 返回值，是否记录
     */
    boolean back() default false;

    /**
     * 耗时，是否记录
     */
    boolean time() default false;

    enum FLevel {
        /**
         * 自定义级别
         */
        TRACE, DEBUG, INFO, WARN, ERROR;

        /**
         * INFO has no case of its own and falls to the default branch, which returns Level.INFO.
         */
        public Level toLogbackLevel() {
            switch (this) {
            case TRACE:
                return Level.TRACE;
            case DEBUG:
                return Level.DEBUG;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
            default:
                return Level.INFO;
            }
        }
    }
}
