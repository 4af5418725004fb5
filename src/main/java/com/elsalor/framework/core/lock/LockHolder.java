/*
 * Runs a caller-supplied task while holding a Redisson distributed lock on a prefixed key, and
 * turns timeouts and task failures into MsgException. A static accessor fetches the Spring bean
 * named fxuLockHolder, so code outside Spring injection can reach it. Both lock overloads share
 * the same acquire, run, release-in-finally sequence and differ only in wait time and error
 * message.
 */
package com.elsalor.framework.core.lock;

import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.SpringHolder;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

/**
 * Title: LockHolder<br>
 */
@Slf4j
@Component("fxuLockHolder")
public class LockHolder {
    private final RedissonClient redissonClient;
    private static LockHolder lockHolder = null;

    /**
     * Filled lazily from the Spring context on the first call; the synchronized accessor stops
     * concurrent first calls from racing.
     */
    public synchronized static LockHolder getLockHolder() {
        if (lockHolder == null) {
            lockHolder = SpringHolder.getBean("fxuLockHolder");
        }
        return lockHolder;
    }

    /**
     * 锁
     *
     * @param key        被锁住的key
     * @param waitTime   等待获取锁时间
     * @param bizProcess -
     */
    public <T> T lock(String key, int waitTime, BizProcess<T> bizProcess) {
        // The prefix namespaces lock keys, so key "order1" locks "Redisson.Key:order1".
        key = "Redisson.Key:" + key;
        log.debug("lock start!key={}", key);
        RLock lock = redissonClient.getLock(key);
        try {
            if (!lock.tryLock(waitTime, TimeUnit.SECONDS)) {
                throw new MsgException("获取锁超时");
            }
            return bizProcess.process();
        } catch (Exception e) {
            log.error("lock error!", e);
            throw new MsgException(e.getMessage());
        } finally {
            // Unlocks only when this thread owns the lock; after a timeout another thread may hold
            // it, and unlocking would throw.
            if (lock.isLocked() && lock.isHeldByCurrentThread()) {
                log.debug("lock ended!key={}", key);
                lock.unlock();
            }
        }
    }

    public <T> T lock(String key, String msg, BizProcess<T> bizProcess) {
        key = "Redisson.Key:" + key;
        log.debug("lock start!key={}", key);
        RLock lock = redissonClient.getLock(key);
        try {
            // Uses a fixed 10 second wait, and the caller's msg replaces every error message, both
            // on timeout and on task failure.
            if (!lock.tryLock(10, TimeUnit.SECONDS)) {
                throw new MsgException(msg);
            }
            return bizProcess.process();
        } catch (Exception e) {
            log.error("加锁执行异常", e);
            throw new MsgException(msg);
        } finally {
            if (lock.isLocked() && lock.isHeldByCurrentThread()) {
                log.debug("lock ended!key={}", key);
                lock.unlock();
            }
        }
    }

    @FunctionalInterface
    public interface BizProcess<T> {
        // 业务流程
        T process() throws Exception;
    }

    public LockHolder(final RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }
}
