/*
 * Lists which fields of a related entity to show and how to order them, built by chaining show
 * with the shared ordering methods. The entity class comes either from a constructor argument or
 * from the type argument of an anonymous subclass.
 */
package com.elsalor.framework.core.sql;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SCascade<SE extends SEntity<?>> implements SOrder<SCascade<SE>, SE> {

    protected Class<SE> clazz;

    /**
     * 关联查询显示字段
     */
    protected List<SField<?>> showFields = new ArrayList<>();

    /**
     * 排序字段
     */
    protected List<SValue> orderByFields = new ArrayList<>();

    public SCascade(Class<SE> clazz) {
        this.clazz = clazz;
    }

    public static <SE extends SEntity<?>> SCascade<SE> build(Class<SE> clazz) {
        return new SCascade<>(clazz);
    }

    @SuppressWarnings({"unchecked"})
    public SCascade() {
        // Works only when called from an anonymous subclass such as new SCascade<User>(){}; a
        // plain new SCascade<>() has Object as its generic superclass and ends in the exception.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            this.clazz = (Class<SE>) ((ParameterizedType) type).getActualTypeArguments()[0];
        } else {
            throw new RuntimeException("初始化错误!要么new SXxx<T>(){}，要么new SXxx<>(Class)");
        }
    }

    @SuppressWarnings("all")
    public final SCascade<SE> show(SFunc<SE, ?>... sFunc) {
        // A null array is ignored; each function becomes a field bound to this entity class and is
        // appended in the order given.
        if (sFunc != null) {
            for (SFunc<SE, ?> field : sFunc) {
                getShowFields().add(new SField<>(this.getClazz(), field));
            }
        }
        return this;
    }

    @Override
    public Class<SE> getClazz() {
        return this.clazz;
    }

    public List<SField<?>> getShowFields() {
        return this.showFields;
    }

    @Override
    public List<SValue> getOrderByFields() {
        return this.orderByFields;
    }

    public String toString() {
        return "SCascade(clazz=" + this.getClazz() + ", showFields=" + this.getShowFields() + ", orderByFields=" + this.getOrderByFields() + ")";
    }
}
