/*
 * Runs each call to a method annotated with RedisLock inside a LockHolder lock. The lock key is
 * the prefix, or else the declaring type and method name, followed by the first argument, and
 * second is passed as the lock time. A failure inside the target is logged with its arguments, key
 * and stack trace, then thrown again as a MsgException that carries only the message. The
 * after-throwing advice logs again whatever leaves the method.
 */
package com.elsalor.framework.biz.aop;

import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.biz.ano.RedisLock;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.lock.LockHolder;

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
 * RedisLock，加锁，防止高并发
 *
 */
@Aspect
@Component
public class RedisLockAspect {
    private static final Logger log = LoggerFactory.getLogger(RedisLockAspect.class);

    @Pointcut("@annotation(com.elsalor.framework.biz.ano.RedisLock)")
    public void pointcut() {
    }

    @Around(value = "pointcut()")
    public Object around(ProceedingJoinPoint joinPoint) {
        // 1.定义获取基本信息
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        RedisLock redisLock = method.getAnnotation(RedisLock.class);
        Object[] args = joinPoint.getArgs();

        // 2.定义key名称
        String redisKey = redisLock.prefix();
        if (StrUtil.isEmpty(redisKey)) {
            // getDeclaringType() returns a Class, so its string form begins with "class " or
            // "interface ".
            redisKey = signature.getDeclaringType() + "." + method.getName();
        }
        // Only the first argument's string form goes into the key, so calls that differ only in
        // later arguments share a lock. For example, prefix order with first argument 42 gives
        // order:42.
        String fnlKey = redisKey + ":" + (args == null || args.length == 0 ? "" : args[0]);

        // 3.加锁的逻辑
        return LockHolder.getLockHolder().lock(fnlKey, redisLock.second(),
            () -> {
                try {
                    return joinPoint.proceed();
                } catch (Throwable e) {
                    log.info("RedisLock error! {}.{}({}), key={}, e={}",
                        signature.getDeclaringType(), method.getName(), LoggerAspect.getArgs(args),
                        fnlKey, LoggerAspect.getStackTrace(e));
                    // Any Throwable, errors included, becomes a MsgException built from its
                    // message alone, so callers see neither its type nor its cause.
                    throw new MsgException(e.getMessage());
                }
            });
    }

    /**
     * Also fires for the MsgException thrown by around, so a failure in the target is logged
     * twice.
     */
    @AfterThrowing(value = "pointcut()", throwing = "e")
    public void afterThrowing(JoinPoint joinPoint, Throwable e) {
        // 1.定义获取基本信息
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method method = signature.getMethod();
        // 2.处理异常
        log.info("RedisLock error! {}.{}({}), e={}",
            signature.getDeclaringType(), method.getName(), LoggerAspect.getArgs(joinPoint.getArgs()),
            LoggerAspect.getStackTrace(e));
    }
}
