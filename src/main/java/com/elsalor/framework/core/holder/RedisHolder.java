/*
 * Static cache-aside helpers over Redis. The getIfNullSet variants read a plain or hash key and,
 * on a miss, call setAndBack, which runs the caller's BizFunc, stores the result and returns it. A
 * null result is stored as the NULL marker, so later reads return null from the cache instead of
 * running the loader again. The RedisTemplate is looked up lazily through SpringHolder, so the
 * Spring context must be set before the first call. Loading and storing for one key run under a
 * per-key lock within this JVM.
 */
package com.elsalor.framework.core.holder;

import com.elsalor.framework.core.exception.MsgException;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis缓存工具
 */
public class RedisHolder {

    private static final Logger log = LoggerFactory.getLogger(RedisHolder.class);

    private static RedisTemplate<String, Object> redisTemplate = null;

    /**
     * Fetched from the bean named redisTemplate on first use, then kept in the static field.
     */
    public static RedisTemplate<String, Object> getRedisTemplate() {
        if (redisTemplate == null) {
            redisTemplate = SpringHolder.getBean("redisTemplate");
        }
        return redisTemplate;
    }

    private static RedisTemplate<Object, Object> redisObjectTemplate = null;
    /**
     * Stored in place of null. Any cached value whose toString() equals this marker is also read
     * back as null.
     */
    private static final String NULL = "fxu_null";

    public static RedisTemplate<Object, Object> getRedisObjectTemplate() {
        if (redisObjectTemplate == null) {
            redisObjectTemplate = SpringHolder.getBean("redisTemplate");
        }
        return redisObjectTemplate;
    }

    /**
     * 获取字段,为Null则返回Null
     *
     * @param redisKey 键名(为null时返回null)
     */
    public static <T> T getMayNull(String redisKey) {
        if (null == redisKey) {
            return null;
        }
        Object redisVal = getRedisTemplate().opsForValue().get(redisKey);
        if (redisVal != null) {
            // The cast is unchecked, so a cached value of another type fails with
            // ClassCastException only where the caller uses it as T.
            return NULL.equals(redisVal.toString()) ? null : (T) redisVal;
        }
        return null;
    }

    /**
     * 获取缓存,不存在则回源并缓存(无默认超时)
     *
     * @param redisKey 键名(为null时返回null)
     * @param bizFunc  要执行的回调方法
     */
    @Nullable
    public static <T> T getIfNullSet(String redisKey, BizFunc<T> bizFunc) {
        // A timeout of 0 with no unit stores the value with no expiry.
        return getIfNullSet(redisKey, 0, null, bizFunc);
    }

    /**
     * 获取缓存,不存在则回源并缓存(有超时)
     *
     * @param redisKey 键名(为null时返回null)
     * @param second   超时时长(>0才设置超时)
     * @param bizFunc  要执行的回调方法
     */
    public static <T> T getIfNullSet(String redisKey, int second, BizFunc<T> bizFunc) {
        return getIfNullSet(redisKey, second, TimeUnit.SECONDS, bizFunc);
    }

    /**
     * 获取缓存,不存在则回源并缓存(可设置超时)
     *
     * @param redisKey 键名(为null时返回null)
     * @param timeout  超时时长(大于0时才设置超时)
     * @param unit     单位(不为空且timeout>0时生效)
     * @param bizFunc  要执行的回调方法
     */
    public static <T> T getIfNullSet(String redisKey, int timeout, TimeUnit unit, BizFunc<T> bizFunc) {
        if (null == redisKey || null == bizFunc) {
            return null;
        }
        Object redisVal = getRedisTemplate().opsForValue().get(redisKey);
        if (redisVal != null) {
            return NULL.equals(redisVal.toString()) ? null : (T) redisVal;
        }
        return setAndBack(redisKey, timeout, unit, bizFunc);
    }

    /**
     * 获取字段: 不存在则回源并缓存
     *
     * @param redisKey 键名(为null时返回null)
     * @param hashKey  存储hash使用,key(不支持超时)
     * @param bizFunc  要执行的回调方法
     */
    public static <T> T getIfNullSet(String redisKey, String hashKey, BizFunc<T> bizFunc) {
        // Passing -1 makes setAndBack skip expire, so the hash gets no TTL from this call.
        return getIfNullSet(redisKey, hashKey, -1, bizFunc);
    }

    /**
     * 获取字段: 不存在则回源并缓存
     *
     * @param redisKey 键名(为null时返回null)
     * @param hashKey  存储hash使用,key(可设置超时)
     * @param second   超时时长(大于0时才设置超时)
     * @param bizFunc  要执行的回调方法
     */
    public static <T> T getIfNullSet(String redisKey, String hashKey, int second, BizFunc<T> bizFunc) {
        if (null == redisKey || null == bizFunc) {
            return null;
        }
        Object redisVal = getRedisTemplate().opsForHash().get(redisKey, hashKey);
        if (redisVal != null) {
            return NULL.equals(redisVal.toString()) ? null : (T) redisVal;
        }
        return setAndBack(redisKey, hashKey, second, bizFunc);
    }

    /**
     * 直接回源并缓存(超时时长second)
     *
     * @param redisKey 键名
     * @param second   超时时长
     * @param bizFunc  要执行的回调方法
     */
    public static <T> T setAndBack(String redisKey, int second, BizFunc<T> bizFunc) {
        return setAndBack(redisKey, second, TimeUnit.SECONDS, bizFunc);
    }

    /**
     * 直接回源并缓存(可设置超时)
     *
     * @param redisKey 键名(为null时返回null)
     * @param timeout  超时时长(大于0时才设置超时)
     * @param unit     单位(不为空且timeout>0时生效)
     * @param bizFunc  要执行的回调方法
     */
    public static <T> T setAndBack(String redisKey, int timeout, TimeUnit unit, BizFunc<T> bizFunc) {
        if (null == redisKey || null == bizFunc) {
            return null;
        }
        try {
            T bean;
            // intern() returns one String instance per distinct key, so loads of the same key in
            // this JVM run one at a time while other keys go ahead. The cache read in getIfNullSet
            // happens before this lock, so a thread that already missed still runs its own load
            // after waiting.
            synchronized (("LOCK:" + redisKey).intern()) {
                bean = bizFunc.process();
                // Expiry applies only when timeout > 0 and a unit is given. For example, 30 with
                // SECONDS keeps the value for 30 s, while 0 or a null unit stores it with no
                // expiry.
                if (timeout > 0 && unit != null) {
                    getRedisTemplate().opsForValue().set(redisKey, bean == null ? NULL : bean, timeout, unit);
                } else {
                    getRedisTemplate().opsForValue().set(redisKey, bean == null ? NULL : bean);
                }
            }
            return bean;
        } catch (Exception e) {
            log.error("Redis缓存异常", e);
            // A MsgException from the loader passes through unchanged. Any other failure, from the
            // loader or from Redis, is wrapped together with its cause.
            throw e instanceof MsgException ? (MsgException) e : new MsgException("Redis缓存异常!", e);
        }
    }

    /**
     * 获取字段: 直接回源并缓存
     *
     * @param redisKey 键名(为null时返回null)
     * @param hashKey  存储hash使用,key(可设置超时)
     * @param second   超时时长(大于0时才设置超时，所有hashKey一同失效)
     * @param bizFunc  要执行的回调方法
     */
    public static <T> T setAndBack(String redisKey, String hashKey, int second, BizFunc<T> bizFunc) {
        if (null == redisKey || null == bizFunc) {
            return null;
        }
        try {
            T bean;
            // Uses the same lock string as the plain-value setAndBack, so hash loads and plain
            // loads for one redisKey also exclude each other.
            synchronized (("LOCK:" + redisKey).intern()) {
                bean = bizFunc.process();
                getRedisTemplate().opsForHash().put(redisKey, hashKey, bean == null ? NULL : bean);
                if (second > 0) {
                    // The TTL covers the whole hash, so each put with second > 0 restarts it for
                    // every hashKey under redisKey.
                    getRedisTemplate().expire(redisKey, second, TimeUnit.SECONDS);
                }
            }
            return bean;
        } catch (Exception e) {
            log.error("Redis缓存异常", e);
            throw e instanceof MsgException ? (MsgException) e : new MsgException("Redis缓存异常!", e);
        }
    }

    @FunctionalInterface
    public interface BizFunc<T> {

        /**
         * May throw checked exceptions; setAndBack logs them and wraps them as MsgException.
         */
        T process() throws Exception;
    }

}
