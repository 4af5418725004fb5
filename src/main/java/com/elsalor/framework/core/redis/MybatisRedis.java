/*
 * Backs a MyBatis second-level cache with a Redis hash. The cache id is the hash key, and each
 * entry is a field named by the MD5 of the MyBatis cache key's string form. Every Redis call goes
 * through RedisHolder's template, and any exception is logged and swallowed, so a Redis outage
 * shows up as cache misses rather than as query failures.
 */
package com.elsalor.framework.core.redis;

import cn.hutool.crypto.SecureUtil;

import com.elsalor.framework.core.holder.RedisHolder;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义mybatis-redis二级缓存
 *
 */
public class MybatisRedis implements Cache {
    private static final Logger logger = LoggerFactory.getLogger(MybatisRedis.class);
    /**
     * 缓存员读写锁
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    /**
     * 缓存ID，用作redis的hash键
     */
    private String id;

    /**
     * MyBatis passes the mapper namespace as the id; null is rejected because the id becomes the
     * Redis key.
     */
    public MybatisRedis(final String id) {
        if (id == null) {
            throw new IllegalArgumentException("Cache instances require an ID");
        }
        this.id = id;
        logger.debug("MybatisRedis id {}", this.id);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public int getSize() {
        try {
            return RedisHolder.getRedisTemplate().opsForHash().size(id).intValue();
        } catch (Exception e) {
            logger.error("getSize.error: id = {}, {}", this.id, e);
            // On error the cache reports itself as empty.
            return 0;
        }
    }

    @Override
    public void putObject(final Object key, final Object value) {
        // Hashing to MD5 gives fixed-length field names, however long the SQL-based key text is.
        String md5Key = SecureUtil.md5(key.toString());
        try {
            RedisHolder.getRedisTemplate().opsForHash().put(id, md5Key, value);
        } catch (Exception e) {
            logger.error("putObject.error: {}->{}->{}, {}", id, md5Key, key.toString().replace("\n", " "), e);
        }
    }

    @Override
    public Object getObject(final Object key) {
        String md5Key = SecureUtil.md5(key.toString());
        try {
            return RedisHolder.getRedisTemplate().opsForHash().get(id, md5Key);
        } catch (Exception e) {
            logger.error("getObject.error: {}->{}->{}, {}", id, md5Key, key.toString().replace("\n", " "), e);
            // Null tells MyBatis the lookup is a miss, so the query runs against the database.
            return null;
        }
    }

    @Override
    public Object removeObject(final Object key) {
        final String md5Key = SecureUtil.md5(key.toString());
        try {
            RedisHolder.getRedisTemplate().opsForHash().delete(id, md5Key);
        } catch (Exception e) {
            logger.error("removeObject.error: {}->{}, {}", id, md5Key, e);
        }
        // Always returns null, not the removed value.
        return null;
    }

    @Override
    public void clear() {
        try {
            // Deletes the whole hash, dropping every entry under this id at once.
            RedisHolder.getRedisTemplate().delete(id);
        } catch (Exception e) {
            logger.error("clear.error: {}, {}", id, e);
        }
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

}
