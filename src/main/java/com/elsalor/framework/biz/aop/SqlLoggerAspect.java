package com.elsalor.framework.biz.aop;

import ch.qos.logback.classic.Level;

import com.elsalor.framework.biz.ano.SqlLogger;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SqlLogger
 *
 */
@Aspect
@Component
public class SqlLoggerAspect {
    private static final Logger log = LoggerFactory.getLogger(SqlLoggerAspect.class);
    private static final Map<String, ch.qos.logback.classic.Logger> LOGGER_MAP = new ConcurrentHashMap<>();

    @Pointcut("@annotation(com.elsalor.framework.biz.ano.SqlLogger)")
    public void pointcut() {
    }

    @Around(value = "pointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // 1.定义获取基本信息
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        SqlLogger sqlLogger = method.getAnnotation(SqlLogger.class);
        Class<?>[] mapperClasses = sqlLogger.mappers();
        // hide true sets WARN, which keeps the mappers' debug-level SQL output silent; false sets
        // DEBUG.
        Level level = sqlLogger.hide() ? Level.WARN : Level.DEBUG;

        // 2.设置，日志级别
        try {
            if (mapperClasses != null && mapperClasses.length > 0) {
                for (Class<?> mapperClass : mapperClasses) {
                    DynamicLogLevelManager.setLogLevel(mapperClass.getName(), level);
                }
            }

            return joinPoint.proceed();
        } finally {
            // Levels are restored even when the method throws. With no mappers nothing was
            // changed, so nothing is restored.
            if (mapperClasses != null && mapperClasses.length > 0) {
                for (Class<?> mapperClass : mapperClasses) {
                    DynamicLogLevelManager.restoreLogLevel(mapperClass.getName(), level);
                }
            }
        }
    }

    /**
     * 动态日志级别管理器
     */
    static class DynamicLogLevelManager {
        /**
         * Per logger, shared by all threads: its level from before the first running call, then
         * the level of each running call in the order they began. The logger levels themselves
         * are shared, so other threads see the changed level during the call.
         */
        private static final Map<String, LinkedList<Level>> LEVELS = new HashMap<>();

        public static synchronized void setLogLevel(String loggerName, Level targetLevel) {
            ch.qos.logback.classic.Logger logger = getLogger(loggerName);

            // Only the first level seen is kept, so overlapping, nested or repeated calls still
            // restore to the level from before them all.
            LEVELS.computeIfAbsent(loggerName, k -> new LinkedList<>(Collections.singletonList(logger.getLevel()))).add(targetLevel);
            logger.setLevel(targetLevel);
        }

        public static synchronized void restoreLogLevel(String loggerName, Level targetLevel) {
            LinkedList<Level> levels = LEVELS.get(loggerName);
            levels.removeLastOccurrence(targetLevel);
            // The latest call still running keeps its level, so a nested call hands the outer
            // call's level back. With none left, a null original means the logger inherited its
            // level, and setting null restores that inheritance.
            getLogger(loggerName).setLevel(levels.getLast());
            if (levels.size() == 1) {
                LEVELS.remove(loggerName);
            }
        }
    }

    /**
     * Cache of logback loggers; the cast requires logback to be the SLF4J binding.
     */
    public static synchronized ch.qos.logback.classic.Logger getLogger(String name) {
        if (LOGGER_MAP.containsKey(name)) {
            return LOGGER_MAP.get(name);
        }
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(name);
        LOGGER_MAP.putIfAbsent(name, logger);
        return logger;
    }
}
