/*
 * Extends Hutool's MapUtil with helpers for parameter maps. It can start a builder, strip suffixed
 * keys, pull out a query condition by trying each Param vue-link suffix, and take the first
 * non-empty string from several keys. It also provides typed getters that throw when a value is
 * missing. Several of these methods remove the keys they read, so the map they are given is
 * changed.
 */
package com.elsalor.framework.core.util;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.map.MapBuilder;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.biz.base.Param;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SType;
import com.elsalor.framework.core.sql.SValue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapUtil extends cn.hutool.core.map.MapUtil {

    public static MapBuilder<String, Object> put(String k, Object v) {
        // A null key yields an empty builder instead of inserting a null key.
        return null == k ? builder(new HashMap<String, Object>()) : builder(new HashMap<String, Object>()).put(k, v);
    }

    /**
     * Removes only key+suffix for each suffix, never the bare key, so remove(map, "age", "Start",
     * "End") drops ageStart and ageEnd.
     */
    public static void remove(Map<String, Object> map, String key, String... others) {
        for (String other : others) {
            map.remove(key + other);
        }
    }

    /**
     * 获取结果并删除
     *
     * @param map           传入
     * @param key           字段
     * @param <SE>          类型
     * @return 值
     */
    public static <SE extends SEntity<SE>> SValue getAndClear(Map<String, Object> map, String key) {
        SValue sValue = null;
        // Every suffixed variant present is removed. Only the first non-null value, in
        // Param.getVueLinks() order, builds the SValue, with its SType taken from that suffix. The
        // result is null if none is found.
        for (String vueLink : Param.getVueLinks()) {
            String sKey = key + vueLink;
            if (map.containsKey(sKey)) {
                SType sType = Param.getQueryType(vueLink);
                String value = getStr(map, sKey);
                map.remove(sKey);
                if (sValue == null && value != null) {
                    sValue = new SValue(sType, null, value);
                }
            }
        }
        return sValue;
    }

    /**
     * 获取结果并删除
     *
     * @param map  传入
     * @param keys 字段
     * @return 值
     */
    public static String getAndRemove(Map<String, Object> map, String... keys) {
        // Every key is removed, but the value comes from the first key with a non-empty string.
        // For keys a="" and b="x" the result is "x", while an absent b leaves "" because the
        // current value is the default.
        String value = null;
        for (String key : keys) {
            if (StrUtil.isEmpty(value)) {
                value = getStr(map, key, value);
            }
            map.remove(key);
        }
        return value;
    }

    public static BigDecimal getDecimal(Map<?, ?> map, Object key, BigDecimal defaultValue) {
        return get(map, key, BigDecimal.class, defaultValue);
    }

    /**
     * Only null is rejected, so an empty string passes.
     */
    public static String getStrNotEmpty(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, String.class);
    }

    public static Integer getIntNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Integer.class);
    }

    public static Double getDoubleNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Double.class);
    }

    public static Float getFloatNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Float.class);
    }

    public static Short getShortNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Short.class);
    }

    public static Boolean getBoolNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Boolean.class);
    }

    public static Character getCharNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Character.class);
    }

    public static Long getLongNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Long.class);
    }

    public static Date getDateNotNull(Map<?, ?> map, Object key) {
        return getNotEmpty(map, key, Date.class);
    }

    /**
     * A non-null value goes through Hutool's Convert to the requested type. A null map or a null
     * value throws a RuntimeException that names the map and the key.
     */
    public static <T> T getNotEmpty(Map<?, ?> map, Object key, Class<T> type) {
        if (null != map && null != map.get(key)) {
            return Convert.convert(type, map.get(key));
        } else {
            throw new RuntimeException(StrUtil.format("map={}中的key={}不能为空", map, key));
        }
    }
}
