/*
 * Adds list-level conversions between maps and beans on top of Hutool's BeanUtil, plus a helper
 * that derives a bean name from a class.
 */
package com.elsalor.framework.core.util;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeanUtil extends cn.hutool.core.bean.BeanUtil {

    /**
     * Each map fills a new instance built by ReflectUtil.newInstance, so beanClass needs a
     * constructor Hutool can call. A null list gives null, and an empty list gives an empty list.
     */
    public static <SE> List<SE> mapListToBean(List<Map<String, Object>> mapList, Class<SE> beanClass, boolean isIgnoreError) {
        if (mapList != null) {
            List<SE> newList = new ArrayList<>(mapList.size());

            for (Map<?, ?> map : mapList) {
                newList.add(fillBeanWithMap(map, ReflectUtil.newInstance(beanClass), isIgnoreError));
            }
            return newList;
        }
        return null;
    }

    public static List<Map<String, Object>> beanListToMap(List<?> beanList) {
        if (beanList != null) {
            List<Map<String, Object>> newList = new ArrayList<>(beanList.size());
            for (Object bean : beanList) {
                newList.add(beanToMap(bean));
            }
            return newList;
        }
        return null;
    }

    /**
     * Only the first letter is lower-cased, so OrderItem becomes orderItem.
     */
    public static String getBeanName(Class<?> clazz) {
        return StrUtil.lowerFirst(clazz.getSimpleName());
    }
}
