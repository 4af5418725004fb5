/*
 * Collects an UPDATE description for one entity class: conditions in queryList, nested condition
 * groups in andOrList, and column changes in updateList as SValue entries tagged SET, UP or DN. It
 * is built the same way as SQuery: the primary key name comes from the entity class, and the
 * no-argument constructor works only through an anonymous subclass. Lombok @Data generates the
 * accessors, so the lists can also be replaced with setters.
 */
package com.elsalor.framework.core.sql;

import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.core.util.FieldUtil;

import lombok.Data;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

@Data
@SuppressWarnings("unchecked")
public class SUpdate<SE extends SEntity<?>> implements SCompare<SUpdate<SE>, SE> {
    // 实体类
    protected Class<SE> clazz;
    // 主键
    protected String priKey;
    // 表名
    protected String table;
    // and查询
    private List<SValue> queryList = new ArrayList<>();
    // 修改的字段
    private List<SValue> updateList = new ArrayList<>();
    // or查询
    private List<SChild<SE>> andOrList = new ArrayList<>();

    //------------------------------------------初始化------------------------------------------//
    public static <SE extends SEntity<?>> SUpdate<SE> build(Class<SE> clazz) {
        return new SUpdate<>(clazz);
    }

    public SUpdate(Class<SE> clazz) {
        this.clazz = clazz;
        this.priKey = FieldUtil.getPriKeyName(clazz);
    }

    public SUpdate() {
        // For new SUpdate<User>(){}, argument 0 is User.class; a plain new SUpdate<>() has no
        // parameterized superclass, so it throws.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            this.clazz = (Class<SE>) ((ParameterizedType) type).getActualTypeArguments()[0];
            this.priKey = FieldUtil.getPriKeyName(clazz);
        } else {
            throw new RuntimeException("初始化错误!要么new SXxx<T>(){}，要么new SXxx<>(Class)");
        }
    }

    //------------------------------------------where语句------------------------------------------//
    // 改变当前Table
    public SUpdate<SE> table(String table) {
        // A null or blank name is ignored, so the table set earlier is kept.
        if (StrUtil.isNotBlank(table)) {
            this.table = table;
        }
        return this;
    }

    // 主键==？
    public SUpdate<SE> id(Serializable id) {
        // A null id adds no condition.
        if (id != null) {
            where(SType.EQ, new SField<>(clazz, priKey), id);
        }
        return this;
    }

    // 主键in
    public SUpdate<SE> ids(Collection<? extends Serializable> ids) {
        where(SType.IN, new SField<>(clazz, priKey), ids);
        return this;
    }

    /**
     * or关系
     */
    public SUpdate<SE> andOr(Consumer<SChild<SE>> consumer) {
        // 构造WHERE查询
        SChild<SE> sChild = new SChild<SE>(clazz) {};
        // Here the SChild is an anonymous subclass, while SQuery builds a plain one; both pass
        // clazz explicitly. The consumer must not be null.
        consumer.accept(sChild);
        // 添加条件
        andOrList.add(sChild);
        return this;
    }

    //------------------------------------------update语句------------------------------------------//
    /**
     * 字段增加(+=value)
     */
    public SUpdate<SE> up(SFunc<SE, ?> column, Object value) {
        if (column != null) {
            // Only a null column is ignored; a null value is still stored with the UP entry.
            updateList.add(new SValue(SType.UP, new SField<>(clazz, column), value));
        }
        return this;
    }

    /**
     * 字段增加(+=value)
     * column：数据库字段名
     */
    public SUpdate<SE> up(String column, Object value) {
        if (column != null) {
            // Takes a database column name as it is, instead of a lambda on the entity.
            updateList.add(new SValue(SType.UP, new SField<>(clazz, column), value));
        }
        return this;
    }

    /**
     * 字段减少(-=value)
     */
    public SUpdate<SE> dn(SFunc<SE, ?> column, Object value) {
        if (column != null) {
            // Stored as a DN entry, e.g. dn(balance, 5) records balance -= 5.
            updateList.add(new SValue(SType.DN, new SField<>(clazz, column), value));
        }
        return this;
    }

    /**
     * 字段减少(-=value)
     * column：数据库字段名
     */
    public SUpdate<SE> dn(String column, Object value) {
        if (column != null) {
            updateList.add(new SValue(SType.DN, new SField<>(clazz, column), value));
        }
        return this;
    }

    /**
     * 字段加1
     */
    public SUpdate<SE> upOne(SFunc<SE, ?> column) {
        // Stores UP with the value 1, e.g. for a counter column, count += 1.
        return this.up(column, 1);
    }

    /**
     * 字段减1
     */
    public SUpdate<SE> dnOne(SFunc<SE, ?> column) {
        return this.dn(column, 1);
    }

    /**
     * 更新字段(=value)
     */
    public SUpdate<SE> set(SFunc<SE, ?> column, Object value) {
        if (column != null) {
            // A null value is stored as an assignment here, while SQuery.where drops conditions
            // whose value is null.
            updateList.add(new SValue(SType.SET, new SField<>(clazz, column), value));
        }
        return this;
    }

    /**
     * 更新字段(=value)
     * column：数据库字段名
     */
    public SUpdate<SE> set(String column, Object value) {
        if (column != null) {
            updateList.add(new SValue(SType.SET, new SField<>(clazz, column), value));
        }
        return this;
    }
}
