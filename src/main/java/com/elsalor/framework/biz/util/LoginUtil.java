/*
 * Keeps login sessions in Redis. login stores a copy of the caller's info map under a new random
 * token with a two-hour expiry. getInfo, isLogin and getPerms look that entry up again under the
 * same prefixed key. No session is held in memory, so every lookup goes to Redis through
 * RedisHolder's template. A session ends when Redis expires the key, unless isLogin is called with
 * renew, which restarts the expiry.
 */
package com.elsalor.framework.biz.util;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.core.holder.RedisHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 登录信息, 以token为key保存在Redis中
 */
public final class LoginUtil {

    /**
     * The prefix keeps session keys apart from other Redis keys; a token "abc" is stored under
     * LOGIN_TOKEN_abc.
     */
    private static final String LOGIN_KEY = "LOGIN_TOKEN_";

    /**
     * 登录有效期(秒)
     */
    public static final long EXPIRE_SECONDS = 2 * 60 * 60;

    private static String getRedisKey(String token) {
        return LOGIN_KEY + token;
    }

    /**
     * 保存登录信息(id, tid, name, perms...), 返回新的token
     */
    public static String login(Map<String, Object> info) {
        String token = IdUtil.fastSimpleUUID();
        // The info map is copied into a new HashMap, so later changes to the caller's map don't
        // reach what is stored.
        RedisHolder.getRedisTemplate().opsForValue().set(getRedisKey(token), new HashMap<>(info), EXPIRE_SECONDS, TimeUnit.SECONDS);
        return token;
    }

    /**
     * 登录信息, token为空或未登录时为null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getInfo(String token) {
        if (StrUtil.isEmpty(token)) {
            return null;
        }
        Object info = RedisHolder.getRedisTemplate().opsForValue().get(getRedisKey(token));
        // Any value that is not a Map gives null, and so does a key that has expired or was never
        // set, so callers can treat null as not logged in.
        return info instanceof Map ? (Map<String, Object>) info : null;
    }

    /**
     * 是否登录, renew为true时重新开始有效期
     */
    public static boolean isLogin(String token, boolean renew) {
        if (StrUtil.isEmpty(token) || !Boolean.TRUE.equals(RedisHolder.getRedisTemplate().hasKey(getRedisKey(token)))) {
            return false;
        }
        // Renewal resets the expiry to the full two hours from now rather than adding to the time
        // left.
        if (renew) {
            RedisHolder.getRedisTemplate().expire(getRedisKey(token), EXPIRE_SECONDS, TimeUnit.SECONDS);
        }
        return true;
    }

    /**
     * 登录信息中的perms, 没有时为空
     */
    public static Set<String> getPerms(String token) {
        Set<String> perms = new HashSet<>();
        Map<String, Object> info = getInfo(token);
        // A perms value that is not a Collection, such as a single string, is ignored. Each
        // element is turned into a string, so a null element becomes "null".
        if (info != null && info.get("perms") instanceof Collection) {
            for (Object perm : (Collection<?>) info.get("perms")) {
                perms.add(String.valueOf(perm));
            }
        }
        return perms;
    }
}
