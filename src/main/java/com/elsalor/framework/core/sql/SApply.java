/*
 * Describes one related entity to bring into a query: its class, the join kind, and the pair of
 * fields that links it to the other entity. Conditions added through the shared comparison methods
 * go into a flat list. Nested groups go into a second list, and sort fields into a third. The link
 * fields and join kind are set only through setters, so a caller must set them before the
 * description is read.
 */
package com.elsalor.framework.core.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * SE is the related entity whose fields are filtered and sorted here; LE is the entity on the
 * other side, which otherField belongs to.
 */
public class SApply<SE extends SEntity<?>, LE extends SEntity<?>> implements SCompare<SApply<SE, LE>, SE>, SOrder<SApply<SE, LE>, SE> {

    /**
     * 关联实体类对象
     */
    protected Class<SE> clazz;
    /**
     * 关联类型
     */
    private JoinType joinType;
    /**
     * 关联对象字段
     */
    private SField<SE> thisField;
    /**
     * 被关联对象字段
     */
    private SField<LE> otherField;
    /**
     * 查询字段
     */
    private final List<SValue> queryList = new ArrayList<>();
    /**
     * And Or 嵌套查询条件
     */
    private final List<SChild<SE>> andOrList = new ArrayList<>();
    /**
     * 排序字段
     */
    protected final List<SValue> orderByFields = new ArrayList<>();

    public static <SE extends SEntity<?>, LE extends SEntity<?>> SApply<SE, LE> build(Class<SE> clazz) {
        return new SApply<>(clazz);
    }

    public SApply(Class<SE> clazz) {
        this.clazz = clazz;
    }

    /**
     * 添加一组由 consumer 组装的 And Or 嵌套查询条件
     */
    public SApply<SE, LE> andOr(Consumer<SChild<SE>> consumer) {
        // The group shares this object's entity class, so lambdas used inside the consumer are
        // resolved against the same entity; the group is stored even if the consumer adds nothing
        // to it.
        SChild<SE> sChild = new SChild<>(clazz);
        consumer.accept(sChild);
        this.andOrList.add(sChild);
        return this;
    }

    public Class<SE> getClazz() {
        return this.clazz;
    }

    public JoinType getJoinType() {
        return this.joinType;
    }

    public SField<SE> getThisField() {
        return this.thisField;
    }

    public SField<LE> getOtherField() {
        return this.otherField;
    }

    public List<SValue> getQueryList() {
        return this.queryList;
    }

    public List<SChild<SE>> getAndOrList() {
        return this.andOrList;
    }

    public List<SValue> getOrderByFields() {
        return this.orderByFields;
    }

    public void setClazz(final Class<SE> clazz) {
        this.clazz = clazz;
    }

    public void setJoinType(final JoinType joinType) {
        this.joinType = joinType;
    }

    public void setThisField(final SField<SE> thisField) {
        this.thisField = thisField;
    }

    public void setOtherField(final SField<LE> otherField) {
        this.otherField = otherField;
    }

    public String toString() {
        return "SApply(clazz=" + this.getClazz() + ", joinType=" + this.getJoinType() + ", thisField=" + this.getThisField() + ", otherField=" + this.getOtherField() + ", queryList=" + this.getQueryList() + ", andOrList=" + this.getAndOrList() + ", orderByFields=" + this.getOrderByFields() + ")";
    }


}
