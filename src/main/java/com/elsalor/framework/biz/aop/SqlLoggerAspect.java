package com.elsalor.framework.biz.aop;

import ch.qos.logback.classic.Level;

import com.elsalor.framework.biz.ano.SqlLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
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
                for (Class<?> mapperClasse : mapperClasses) {
                    DynamicLogLevelManager.setLogLevel(mapperClasse.getName(), level);
                }
            }

            return joinPoint.proceed();
        } finally {
            // Levels are restored even when the method throws. With no mappers nothing was
            // changed, so nothing is restored.
            if (mapperClasses != null && mapperClasses.length > 0) {
                DynamicLogLevelManager.restoreLogLevels();
            }
        }
    }

    /**
     * 动态日志级别管理器
     */
    static class DynamicLogLevelManager {
        /**
         * Per-thread record of each logger's level before the change. The logger levels themselves
         * are shared, so other threads see the changed level during the call.
         */
        private static final ThreadLocal<Map<String, Level>> ORIGINAL_LEVELS = new ThreadLocal<>();

        public static void setLogLevel(String loggerName, Level targetLevel) {
            Map<String, Level> currentLevels = ORIGINAL_LEVELS.get();
            if (currentLevels == null) {
                currentLevels = new HashMap<>();
                ORIGINAL_LEVELS.set(currentLevels);
            }
            ch.qos.logback.classic.Logger logger = getLogger(loggerName);

            // Only the first level seen is kept, so a mapper listed twice still restores to its
            // level from before the call.
            if (!currentLevels.containsKey(loggerName)) {
                currentLevels.put(loggerName, logger.getLevel());
            }
            logger.setLevel(targetLevel);
        }

        public static void restoreLogLevels() {
            Map<String, Level> originalLevels = ORIGINAL_LEVELS.get();
            if (originalLevels != null) {
                for (Map.Entry<String, Level> entry : originalLevels.entrySet()) {
                    ch.qos.logback.classic.Logger logger = getLogger(entry.getKey());
                    // A null original means the logger inherited its level, and setting null
                    // restores that inheritance.
                    logger.setLevel(entry.getValue());
                }
                // A nested annotated call restores the levels and clears the map when it returns,
                // so the outer call continues at the original levels.
                ORIGINAL_LEVELS.remove();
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
