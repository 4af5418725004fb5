/*
 * Caches the results of methods annotated with UseRedis through RedisHolder.getIfNullSet. The key
 * is the MD5 of the prefix (or else the declaring type and method name), a colon and the arguments
 * as JSON, and second is passed as the time. The supplier given to getIfNullSet is what runs the
 * target. Its failures are logged and thrown again: Exceptions keep their type, and other
 * Throwables are wrapped in IllegalStateException.
 */
package com.elsalor.framework.biz.aop;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import com.elsalor.framework.biz.ano.UseRedis;
import com.elsalor.framework.core.holder.RedisHolder;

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
import org.springframework.stereotype.Component;

/**
 * UseRedis
 *
 */
@Aspect
@Component
public class UseRedisAspect {
    private static final Logger log = LoggerFactory.getLogger(UseRedisAspect.class);

    @Pointcut("@annotation(com.elsalor.framework.biz.ano.UseRedis)")
    public void pointcut() {
    }

    @Around(value = "pointcut()")
    public Object around(ProceedingJoinPoint joinPoint) {
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        UseRedis useRedis = method.getAnnotation(UseRedis.class);
        // The arguments are turned into JSON once and used for both the key and the error log.
        // Equal JSON gives the same key; for example, prefix user with one argument 7 hashes the
        // text user:7.
        String args = LoggerAspect.getArgs(joinPoint.getArgs());

        String redisKey = useRedis.prefix();
        if (StrUtil.isEmpty(redisKey)) {
            // getDeclaringType() returns a Class, so this default key begins with "class " or
            // "interface ".
            redisKey = signature.getDeclaringType() + "." + method.getName();
        }

        // redis
        return RedisHolder.getIfNullSet(SecureUtil.md5(redisKey + ":" + args), useRedis.second(),
            () -> {
                // A failure is logged and thrown on, so nothing is cached and the call fails.
                try {
                    return joinPoint.proceed();
                } catch (Throwable e) {
                    log.info("UseRedis error! {}.{}({}), e={}", signature.getDeclaringType(), method.getName(),
                        args, LoggerAspect.getStackTrace(e));
                    // Checked exceptions keep their type here, while Errors are wrapped and reach
                    // the caller as IllegalStateException.
                    throw e instanceof Exception ? (Exception) e : new IllegalStateException(e);
                }
            });
    }

    /**
     * Logs exceptions that leave the advised method, including those of the target itself, which
     * the lambda has logged once already.
     */
    @AfterThrowing(value = "pointcut()", throwing = "e")
    public void afterThrowing(JoinPoint joinPoint, Throwable e) {
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();

        String args = LoggerAspect.getArgs(joinPoint.getArgs());
        log.info("UseRedis error! {}.{}({}), e={}", signature.getDeclaringType(), method.getName(), args,
            LoggerAspect.getStackTrace(e));
    }
}
