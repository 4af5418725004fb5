/*
 * Names one property of an entity class, built from a getter method reference, a reflected Field
 * or a property name, and checks that the property exists. The name is fixed at construction and
 * is mapped to a database column only when asked. Method references are turned into names through
 * SLambda, and the results are cached per function object.
 */
package com.elsalor.framework.core.sql;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.core.util.FieldUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.ibatis.reflection.property.PropertyNamer;

public class SField<T> implements Serializable {

    private Class<T> clazz;
    private final String name;
    private SFunc<T, ?> func;
    /**
     * Shared by all instances and keyed by the function object itself, so only repeat uses of the
     * same lambda instance hit the cache.
     */
    private static ConcurrentMap<SFunc<?, ?>, String> fieldNameMap = new ConcurrentHashMap<>();

    public SField(Class<T> clazz, SFunc<T, ?> func) {
        if (func == null) {
            throw new RuntimeException("SField初始化错误:func is null!");
        }
        this.clazz = clazz;
        this.func = func;
        this.name = getName(clazz, func);
    }

    public SField(Field field) {
        if (field == null) {
            throw new RuntimeException("SField初始化错误:field is null!");
        }
        // This constructor leaves func null; the class stored is the one that declares the field,
        // which may be a superclass of the entity.
        this.clazz = (Class<T>) field.getDeclaringClass();
        this.name = field.getName();
    }

    public SField(Class<T> clazz, String field) {
        if (clazz == null) {
            throw new RuntimeException("SField初始化错误:clazz is null!");
        }
        if (!ReflectUtil.hasField(clazz, field)) {
            throw new RuntimeException("类{" + clazz + "}不存在属性:{" + field + "}");
        }
        this.clazz = clazz;
        this.name = ReflectUtil.getField(clazz, field).getName();
    }

    public static <T> String getName(Class<T> clazz, SFunc<T, ?> column) {
        SLambda lambda = SLambda.extractByCache(column);
        //判断是否主键
        if (lambda.getImplClassName().equals(SQuery.class.getName())) {
            return FieldUtil.getPriKeyName(clazz);
        }
        if (fieldNameMap.get(column) == null) {
            // Strips the get, is or set prefix and lowercases the next letter, e.g. getUserName
            // gives userName; the result must be a field of the implementing class.
            String fieldName = PropertyNamer.methodToProperty(lambda.getImplMethodName());
            if (StrUtil.isEmpty(fieldName) || !ReflectUtil.hasField(lambda.getImplClass(), fieldName)) {
                throw new RuntimeException(StrUtil.format("类 {} 不含方法 {}", lambda.getImplClass(), fieldName));
            }
            fieldNameMap.put(column, fieldName);
        }
        return fieldNameMap.get(column);
    }

    public String getName() {
        return this.name;
    }

    public Class<?> getClazz() {
        return this.clazz;
    }

    public SFunc<T, ?> getFunc() {
        return this.func;
    }

    /**
     * 獲取字段對應數據庫字段名
     */
    public String getColumnName() {
        return FieldUtil.getColumnByBean(clazz, name);
    }

    public String toString() {
        return "SField(clazz=" + this.getClazz() + ", name=" + this.getName() + ", func=" + this.getFunc() + ")";
    }
}
