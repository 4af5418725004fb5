/*
 * Reflects over MyBatis-Plus entity classes to find cascade annotations, generic element types,
 * primary-key fields, unselected columns and column names. Each lookup is memoised in a static
 * concurrent map keyed by class name or "class.field", so repeated calls skip reflection.
 * ConcurrentHashMap cannot hold null values, so absent results are recorded as markers: a separate
 * key set, Void.class, or the string "_null_".
 */
package com.elsalor.framework.core.util;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.TypeUtil;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.elsalor.framework.core.base.Cascade;
import com.elsalor.framework.core.enums.BaseEnum;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FieldUtil {

    /**
     * Field-level caches use keys of the form declaringClass.fieldName, built by getFieldKey.
     */
    private static final Map<String, Cascade> CASCADE_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> FIELD_CLASS_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Field> CLASS_ID_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> HAS_TXT_CLASS_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> FIELD_COLUMN_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> CASCADE_CACHE_NULL = ConcurrentHashMap.newKeySet();

    /**
     * Checks the positive cache first, then the negative set, and only then reads the annotation
     * and records the outcome in one of the two.
     */
    public static Cascade getCascade(Field field) {
        String fieldKey = getFieldKey(field);
        Cascade cascade = CASCADE_CACHE.get(fieldKey);
        if (null != cascade) {
            return cascade;
        }
        if (CASCADE_CACHE_NULL.contains(fieldKey)) {
            return null;
        }
        cascade = field.getAnnotation(Cascade.class);
        if (cascade == null) {
            CASCADE_CACHE_NULL.add(fieldKey);
            return null;
        }
        CASCADE_CACHE.put(fieldKey, cascade);
        return cascade;
    }

    private static String getFieldKey(Field field) {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }

    /**
     * Resolves the class of the field's first generic type argument, for example Order for
     * List<Order>. Fields without a resolvable argument are cached as Void.class and return null.
     */
    public static Class<?> getFieldClass(Field field) {
        String fieldKey = getFieldKey(field);
        Class<?> clazz = FIELD_CLASS_CACHE.get(fieldKey);
        if (null != clazz) {
            // Void.class 表示已缓存的空结果
            return clazz == Void.class ? null : clazz;
        }

        Type fieldType = TypeUtil.getType(field);
        if (fieldType != null && TypeUtil.getTypeArgument(fieldType) != null && TypeUtil.getClass(TypeUtil.getTypeArgument(fieldType)) != null) {
            Class<?> value = TypeUtil.getClass(TypeUtil.getTypeArgument(fieldType));
            FIELD_CLASS_CACHE.put(fieldKey, value);
            return value;
        }
        FIELD_CLASS_CACHE.put(fieldKey, Void.class);
        return null;
    }

    public static <T> boolean noTextField(Class<T> clazz) {
        String clazzKey = clazz.getName();
        if (HAS_TXT_CLASS_CACHE.containsKey(clazzKey)) {
            return !HAS_TXT_CLASS_CACHE.get(clazzKey);
        }
        Field field = BaseEnum.findOne(ReflectUtil.getFields(clazz), candidate -> {
            TableField tableField = candidate.getAnnotation(TableField.class);
            return tableField != null && !tableField.select();
        });
        if (field == null) {
            return true;
        }
        HAS_TXT_CLASS_CACHE.put(clazzKey, true);
        return false;
    }

    /**
     * 实体对象中获得主键字段
     *
     * @param clazz 类名
     * @return Field
     */
    public static <T> Field getPriKeyField(Class<T> clazz) {
        // Only a found field is cached; a class without @TableId throws on every call.
        String clazzKey = clazz.getName();
        if (CLASS_ID_FIELD_CACHE.containsKey(clazzKey)) {
            return CLASS_ID_FIELD_CACHE.get(clazzKey);
        }
        Field field = BaseEnum.findOne(ReflectUtil.getFields(clazz), candidate -> candidate.getAnnotation(TableId.class) != null);
        if (field != null) {
            CLASS_ID_FIELD_CACHE.put(clazzKey, field);
            return field;
        }
        throw new RuntimeException("请为设置@TableId字段!");
    }

    /**
     * 实体对象中获得主键值
     *
     * @param entity 对象
     * @return Object
     */
    public static <T> Object getPriKeyFieldVal(T entity) {
        // A null entity gives null, but a non-null entity whose class lacks @TableId still throws
        // from getPriKeyField.
        if (null == entity) {
            return null;
        }
        Field keyField = getPriKeyField(entity.getClass());
        return ReflectUtil.getFieldValue(entity, keyField);
    }

    /**
     * 获取主键名
     *
     * @param clazz 类名
     * @return 主键
     */
    public static <T> String getPriKeyName(Class<T> clazz) {
        return getPriKeyField(clazz).getName();
    }

    /**
     * 将驼峰命名的bean字段名转为下划线命名的列名
     */
    public static String getColumnByBean(String bean) {
        // Every uppercase letter becomes "_" plus its lowercase form, except at index 0. For
        // example, "userName" becomes "user_name", "Name" becomes "name", and "URLPath" becomes
        // "u_r_l_path".
        if (bean == null || bean.isEmpty()) {
            return null;
        }
        int len = bean.length();
        StringBuilder buffer = new StringBuilder(len + 3);

        for (int i = 0; i < len; i++) {
            if (Character.isUpperCase(bean.charAt(i))) {
                if (i != 0) {
                    buffer.append("_");
                }
                buffer.append(Character.toLowerCase(bean.charAt(i)));
            } else {
                buffer.append(bean.charAt(i));
            }
        }
        return buffer.toString();
    }

    public static String getColumnByBean(Class<?> clazz, String bean) {
        if (StrUtil.isEmpty(bean)) {
            return null;
        }
        String key = clazz.getName() + "." + bean;
        String value = FIELD_COLUMN_CACHE.get(key);
        if (null != value) {
            return "_null_".equals(value) ? null : value;
        }
        value = getColumnByBean(bean);
        // If the class has no field of this name, the derived snake_case name is used unchanged.
        Field field = ReflectUtil.getField(clazz, bean);
        if (field != null) {
            TableField tableField = field.getAnnotation(TableField.class);
            if (tableField != null && StrUtil.isNotEmpty(tableField.value())) {
                value = tableField.value();
            }
        }
        value = value == null ? "_null_" : value;
        FIELD_COLUMN_CACHE.put(key, value);
        return value;
    }
}
