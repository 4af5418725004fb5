/*
 * Logs calls to methods annotated with Logger at the level the annotation names. The around advice
 * writes an entry line when param or back is set, times the call, and then writes the elapsed time
 * or the return value as the flags ask. The after-throwing advice writes the arguments and the
 * stack trace when param or back is set. getArgs and getStackTrace are public static helpers that
 * RedisLockAspect and UseRedisAspect also call to format their own error logs.
 */
package com.elsalor.framework.biz.aop;

import ch.qos.logback.classic.Level;

import cn.hutool.json.JSONConfig;
import cn.hutool.json.JSONUtil;

import com.elsalor.framework.core.base.Result;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;
import org.springframework.stereotype.Component;

/**
 * 增加日志切面
 *
 */
@Aspect
@Component
public class LoggerAspect {
    /**
     * write casts this logger to LocationAwareLogger, which the Logback logger implements, so the
     * level can be chosen per call rather than by calling a fixed method.
     */
    private static final Logger log = LoggerFactory.getLogger(LoggerAspect.class);

    @Pointcut("@annotation(com.elsalor.framework.biz.ano.Logger)")
    public void pointcut() {
    }

    /**
     * Nothing is logged unless param, back or time is set, and every line is written at the
     * annotation's level.
     */
    @Around(value = "pointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // 1.定义，获取注解信息
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        com.elsalor.framework.biz.ano.Logger logger = method.getAnnotation(com.elsalor.framework.biz.ano.Logger.class);
        // 2.处理入参
        String loggerName = method.getDeclaringClass().getName() + "." + method.getName();
        // The arguments are turned into JSON before the call, so the log shows them as they were
        // on entry. Null values are kept in the JSON.
        String args = getArgs(joinPoint.getArgs());

        // 3.执行，日志标识，合并(返回值或耗时)
        if (logger.back() || logger.param()) {
            write(logger, "---> {}({})", loggerName, args);
        }
        // Only proceed() is timed. If it throws, nothing below runs and afterThrowing does the
        // logging.
        long time = System.currentTimeMillis();
        Object back = joinPoint.proceed();
        time = System.currentTimeMillis() - time;

        // 4.处理，返回结果
        if (!logger.back() && logger.param() && logger.time()) {
            // With back unset, param with time gives a short exit line, because the entry line
            // already showed the arguments. Time alone gives one line with the arguments and the
            // time. Param alone writes no exit line.
            write(logger, "<--- {}, 耗时: {}ms", loggerName, time);
        } else if (!logger.back() && !logger.param() && logger.time()) {
            write(logger, "{}({}), 耗时: {}ms", loggerName, args, time);
        }
        // When back is set, this line carries the time whether or not the time flag is set.
        if (logger.back()) {
            // Result转JSON，其他类型用toString
            String backStr = back == null ? "" : ((back instanceof Result) ? JSONUtil.toJsonStr(back) : back.toString());
            // Result values are written as JSON, other values through toString, and null as an
            // empty string.
            write(logger, "<--- {}, 耗时: {}ms, 返回:\n{}", loggerName, time, backStr);
        }

        return back;
    }

    /**
     * Runs after around has let the exception through. It only logs, and the exception still
     * reaches the caller.
     */
    @AfterThrowing(value = "pointcut()", throwing = "e")
    public void afterThrowing(JoinPoint joinPoint, Throwable e) {
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        com.elsalor.framework.biz.ano.Logger logger = method.getAnnotation(com.elsalor.framework.biz.ano.Logger.class);
        String loggerName = method.getDeclaringClass().getName() + "." + method.getName();
        // 3.处理异常
        String args = getArgs(joinPoint.getArgs());
        // With only time set, exceptions are not logged here.
        if (logger.param() || logger.back()) {
            write(logger, "{}({}), e={}", loggerName, args, getStackTrace(e));
        }
    }

    /**
     * Writes one line at the annotation's level.
     */
    private static void write(com.elsalor.framework.biz.ano.Logger logger, String format, Object... args) {
        ((LocationAwareLogger) log).log(null, LoggerAspect.class.getName(),
            Level.toLocationAwareLoggerInteger(logger.level().toLogbackLevel()), format, args, null);
    }

    /**
     * 参数，处理
     */
    public static String getArgs(Object[] args) {
        // The arguments become a JSON array, and removing the outer brackets leaves a
        // comma-separated list. For example, [1,"a",null] becomes 1,"a",null.
        String string = JSONUtil.toJsonStr(args, JSONConfig.create().setIgnoreNullValue(false));
        if (string.startsWith("[") && string.endsWith("]")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }

    /**
     * 异常，记录
     */
    public static String getStackTrace(Throwable throwable) {
        // Turns the whole trace, causes included, into text so it can be passed as one log
        // argument.
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
            return sw.toString();
        }
    }
}
