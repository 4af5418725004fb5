/*
 * Holds one group of conditions on a single entity, filled through the shared comparison methods
 * and kept apart from the outer condition list so it can be combined as a nested And/Or group.
 */
package com.elsalor.framework.core.sql;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SChild<SE extends SEntity<?>> implements SCompare<SChild<SE>, SE> {

    protected Class<SE> clazz;

    /**
     * 查询字段
     */
    private final List<SValue> queryList = new ArrayList<>();

    public SChild(Class<SE> clazz) {
        this.clazz = clazz;
    }

    public static <SE extends SEntity<?>> SChild<SE> build(Class<SE> clazz) {
        return new SChild<>(clazz);
    }

    @SuppressWarnings({"unchecked"})
    public SChild() {
        // Reads the entity class from the type argument of an anonymous subclass, e.g. new
        // SChild<User>(){}; without one the superclass is not parameterized and the constructor
        // throws.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            this.clazz = (Class<SE>) ((ParameterizedType) type).getActualTypeArguments()[0];
        } else {
            throw new RuntimeException("初始化错误!要么new SChild<T>(){}，要么new SChild<>(Class)");
        }
    }

    @Override
    public Class<SE> getClazz() {
        return this.clazz;
    }

    public List<SValue> getQueryList() {
        return this.queryList;
    }

    public String toString() {
        return "SChild(clazz=" + this.getClazz() + ", queryList=" + this.getQueryList() + ")";
    }
}
