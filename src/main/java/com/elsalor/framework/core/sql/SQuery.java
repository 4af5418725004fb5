/*
 * Collects a SELECT description for one entity class through chained calls, each of which sets a
 * flag or appends to a list and returns the same instance. The constructors find the primary key
 * column name from the entity class with FieldUtil; the table name stays null until table(...) or
 * the two-argument constructor sets it. Conditions are kept in three places: single conditions in
 * queryList, nested groups built on SChild in andOrList, and joins or IN/NOT IN subqueries as
 * SApply entries in applyList. The getters return the live lists and map, so whatever reads this
 * builder sees every later change.
 */
package com.elsalor.framework.core.sql;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.core.util.FieldUtil;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Uses itself as the chain type of SCompare and SOrder, so the condition and ordering methods it
 * inherits return SQuery<SE> and can be chained; id and ids call a where overload that takes an
 * SField, which this class does not declare itself.
 */
public class SQuery<SE extends SEntity<?>>
        implements SCompare<SQuery<SE>, SE>, SOrder<SQuery<SE>, SE> {
    // 实体类
    protected Class<SE> clazz;
    // id字段名
    protected String priKey;
    // 表名
    protected String table;
    // 展示文本
    private boolean showText = false;
    // 仅展示id
    private boolean onlyShowId = false;
    // 仅展示默认字段
    private boolean showDefault = false;
    // 不排序
    private boolean notOrderBy = false;
    // 行锁
    private boolean forUpdate = false;
    // 排序字段
    private OrderNo orderNo = null;
    // 汇总字段
    private final List<SField<?>> sumFields = new ArrayList<>();
    // 分组字段
    private final List<SField<?>> grpFields = new ArrayList<>();
    // where条件
    private final List<SValue> queryList = new ArrayList<>();
    // 嵌套的and/or条件
    private final List<SChild<SE>> andOrList = new ArrayList<>();
    // 外联
    private final List<SApply<?, SE>> applyList = new ArrayList<>();
    // 要展示的字段
    protected final List<SField<?>> showFields = new ArrayList<>();
    // 排序条件
    protected final List<SValue> orderByFields = new ArrayList<>();
    // 级联字段 Key:外键字段，Value:关联展示字段
    private Map<SField<SE>, List<SField<?>>> cascadeMap = new ConcurrentHashMap<>();

    //------------------------------------------初始化------------------------------------------//
    public static <SE extends SEntity<?>> SQuery<SE> build(Class<SE> clazz) {
        // Same as calling the Class constructor.
        return new SQuery<SE>(clazz);
    }

    public SQuery(Class<SE> clazz) {
        this.clazz = clazz;
        // The key name is resolved once here; changing the table later does not change priKey.
        priKey = FieldUtil.getPriKeyName(clazz);
    }

    public SQuery(Class<SE> clazz, String table) {
        this.clazz = clazz;
        this.table = table;
        priKey = FieldUtil.getPriKeyName(clazz);
    }

    @SuppressWarnings("unchecked")
    public SQuery() {
        // Works only for an anonymous subclass: for new SQuery<User>(){} the generic superclass is
        // SQuery<User>, so argument 0 is User.class, while a plain new SQuery<>() has the generic
        // superclass Object, which is not parameterized, so it throws.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            this.clazz = (Class<SE>) ((ParameterizedType) type).getActualTypeArguments()[0];
            this.priKey = FieldUtil.getPriKeyName(clazz);
        } else {
            throw new RuntimeException("初始化错误!要么new SXxx<T>(){}，要么new SXxx<>(Class)");
        }
    }

    //------------------------------------------链式查询调用------------------------------------------//
    // 改变当前Table
    public SQuery<SE> table(String table) {
        // A null or blank name is ignored, so the table set earlier is kept.
        if (StrUtil.isNotBlank(table)) {
            this.table = table;
        }
        return this;
    }

    // 主键==？
    public SQuery<SE> id(Serializable id) {
        // A null id adds no condition at all, so the query is not narrowed to any row.
        if (id != null) {
            where(SType.EQ, new SField<>(clazz, priKey), id);
        }
        return this;
    }

    // 主键in
    public SQuery<SE> ids(Collection<? extends Serializable> ids) {
        where(SType.IN, new SField<>(clazz, priKey), ids);
        // Unlike id, there is no null check here; ids goes straight to the where overload.
        return this;
    }

    // 不进行排序
    public SQuery<SE> notOrderBy() {
        this.notOrderBy = true;
        return this;
    }

    // 行锁(limitBy读取1条时加FOR UPDATE)
    public SQuery<SE> forUpdate() {
        // Only sets a flag; per the comment on this method, it is meant for reads of a single row.
        this.forUpdate = true;
        return this;
    }

    // 仅返回自己id
    public SQuery<SE> onlyShowId() {
        this.onlyShowId = true;
        return this;
    }

    // 级联
    public <S extends SEntity<?>> SQuery<SE> cascade(SFunc<SE, ?> field, SCascade<S> sCascade) {
        if (field != null && sCascade != null) {
            // The call does nothing unless both arguments are non-null; the key is this entity's
            // foreign-key field and the value is the list of fields the cascade shows.
            this.cascadeMap.put(new SField<>(clazz, field), sCascade.getShowFields());
        }
        return this;
    }

    // 级联字段
    public SQuery<SE> cascade(Map<SField<SE>, List<SField<?>>> cascadeMap) {
        if (MapUtil.isNotEmpty(cascadeMap)) {
            // Replaces the map with the caller's own instance without copying it, so later
            // cascade(field, ...) calls write into the caller's map; a null or empty map leaves
            // the current map unchanged.
            this.cascadeMap = cascadeMap;
        }
        return this;
    }

    // or查询
    public SQuery<SE> andOr(Consumer<SChild<SE>> consumer) {
        // 构造WHERE查询
        SChild<SE> sChild = new SChild<>(clazz);
        // The consumer fills a new group before it is stored; each call adds one group to
        // andOrList, even when the consumer adds no condition.
        consumer.accept(sChild);
        // 添加条件
        andOrList.add(sChild);
        return this;
    }

    // or查询
    public final SQuery<SE> andOr(List<SValue> orParams) {
        // A null or empty list adds no group.
        if (CollUtil.isNotEmpty(orParams)) {
            // 构造WHERE查询
            SChild<SE> sChild = new SChild<>(clazz);
            sChild.where(orParams);
            // 添加条件
            this.andOrList.add(sChild);
        }
        return this;
    }

    /** 在指定范围中查询 */
    public <LE extends SEntity<?>> SQuery<SE> inSql(Class<LE> clazz, SFunc<SE, ?> thisField, SFunc<LE, ?> otherField, Consumer<SApply<LE, SE>> consumer) {
        // Same as join with JoinType.INSQL; notInSql below uses NOTINSQL.
        return join(JoinType.INSQL, clazz, thisField, otherField, consumer);
    }

    /** 不在指定范围中查询 */
    public <LE extends SEntity<?>> SQuery<SE> notInSql(Class<LE> clazz, SFunc<SE, ?> thisField, SFunc<LE, ?> otherField, Consumer<SApply<LE, SE>> consumer) {
        return join(JoinType.NOTINSQL, clazz, thisField, otherField, consumer);
    }

    /**
     * 按指定类型关联查询
     */
    public <LE extends SEntity<?>> SQuery<SE> join(JoinType joinType, Class<LE> clazz, SFunc<SE, ?> thisField, SFunc<LE, ?> otherField) {
        return join(joinType, clazz, thisField, otherField, null);
    }

    public <LE extends SEntity<?>> SQuery<SE> join(JoinType joinType, Class<LE> clazz, SFunc<SE, ?> thisField, SFunc<LE, ?> otherField, Consumer<SApply<LE, SE>> consumer) {
        // 创建子查询
        SApply<LE, SE> sApply = new SApply<>(clazz);
        // 关联关系
        sApply.setJoinType(joinType);
        // The parameter clazz hides the field, so this uses the joined class, while getClazz() on
        // the next line gives this query's entity: the SApply's thisField is the joined entity's
        // column and its otherField is this query's column.
        sApply.setThisField(new SField<>(clazz, otherField));
        sApply.setOtherField(new SField<>(getClazz(), thisField));
        // 添加条件
        if (consumer != null) {
            // The consumer is optional; when it is null, the join has only the link between the
            // two fields.
            consumer.accept(sApply);
        }
        // 添加外联
        applyList.add(sApply);
        return this;
    }

    /** 显示字段 */
    public SQuery<SE> show(Collection<SField<SE>> fields) {
        // Adds to what was already listed, and fields that are already present are added again.
        if (fields != null && fields.size() > 0) {
            getShowFields().addAll(fields);
        }
        return this;
    }

    @SafeVarargs
    public final SQuery<SE> show(SFunc<SE, ?>... fields) {
        // Does the same as select below: each lambda is turned into an SField of this entity and
        // appended in order.
        if (fields != null) {
            for (SFunc<SE, ?> field : fields) {
                getShowFields().add(new SField<>(getClazz(), field));
            }
        }
        return this;
    }

    @SafeVarargs
    public final SQuery<SE> select(SFunc<SE, ?>... fields) {
        if (fields != null) {
            for (SFunc<SE, ?> field : fields) {
                getShowFields().add(new SField<>(getClazz(), field));
            }
        }
        return this;
    }

    /**
     * 汇总字段
     */
    @SafeVarargs
    public final SQuery<SE> sumFields(SFunc<SE, ?>... fields) {
        // Appended in call order; this only records the fields to be summed.
        if (fields != null) {
            for (SFunc<SE, ?> field : fields) {
                getSumFields().add(new SField<>(getClazz(), field));
            }
        }
        return this;
    }

    /**
     * 分组字段
     */
    @SafeVarargs
    public final SQuery<SE> groupBy(SFunc<SE, ?>... fields) {
        // Appended in call order after any groupBy fields from earlier calls.
        if (fields != null) {
            for (SFunc<SE, ?> field : fields) {
                getGrpFields().add(new SField<>(getClazz(), field));
            }
        }
        return this;
    }

    /**
     * 匹配条件
     */
    @Override
    public SQuery<SE> where(SType type, String field, Object value) {
        Class<SE> clazz = getClazz();
        // A null in any argument drops the condition without an error, so where(SType.EQ, "name",
        // null) adds nothing; the field is given by its column name, not a lambda.
        if (type != null && clazz != null && field != null && value != null) {
            queryList.add(new SValue(type, new SField<>(clazz, field), value));
        }
        return this;
    }

    /**
     * 设置文本
     */
    public SQuery<SE> showText(boolean showText) {
        this.showText = showText;
        return this;
    }

    // 显示默认
    public SQuery<SE> showDefault() {
        this.showDefault = true;
        return this;
    }

    // 排序字段
    public SQuery<SE> orderNo(OrderNo orderNo) {
        // Passing null clears an order set earlier.
        this.orderNo = orderNo;
        return this;
    }

    //------------------------------------------实用------------------------------------------//
    // 实现连续范型
    public static <T> T idFun(T t) {
        // Returns its argument unchanged; the comment above says it is there to carry generic
        // types through a chain.
        return t;
    }

    @Override
    public Class<SE> getClazz() {
        return clazz;
    }

    public String getPriKey() {
        return priKey;
    }

    public String getTable() {
        return table;
    }

    public boolean isShowText() {
        return showText;
    }

    public boolean isOnlyShowId() {
        return onlyShowId;
    }

    public boolean isShowDefault() {
        return showDefault;
    }

    public boolean isNotOrderBy() {
        return notOrderBy;
    }

    public boolean isForUpdate() {
        return forUpdate;
    }

    public OrderNo getOrderNo() {
        return orderNo;
    }

    public List<SField<?>> getSumFields() {
        return sumFields;
    }

    public List<SField<?>> getGrpFields() {
        return grpFields;
    }

    @Override
    public List<SValue> getQueryList() {
        return queryList;
    }

    public List<SChild<SE>> getAndOrList() {
        return andOrList;
    }

    public List<SApply<?, SE>> getApplyList() {
        return applyList;
    }

    public List<SField<?>> getShowFields() {
        return showFields;
    }

    @Override
    public List<SValue> getOrderByFields() {
        return orderByFields;
    }

    public Map<SField<SE>, List<SField<?>>> getCascadeMap() {
        return cascadeMap;
    }

    @Override
    public String toString() {
        // Lists every flag and collection, and the lists appear as their contents.
        return "SQuery(clazz=" + this.getClazz() + ", priKey=" + this.getPriKey() + ", table=" + this.getTable() + ", showText=" + this.isShowText() + ", onlyShowId=" + this.isOnlyShowId() + ", showDefault=" + this.isShowDefault() + ", notOrderBy=" + this.isNotOrderBy() + ", forUpdate=" + this.isForUpdate() + ", orderNo=" + this.getOrderNo() + ", sumFields=" + this.getSumFields() + ", grpFields=" + this.getGrpFields() + ", queryList=" + this.getQueryList() + ", andOrList=" + this.getAndOrList() + ", applyList=" + this.getApplyList() + ", showFields=" + this.getShowFields() + ", orderByFields=" + this.getOrderByFields() + ", cascadeMap=" + this.getCascadeMap() + ")";
    }
}
