/*
 * Fills the audit columns on insert and update with the current operator from TokenUtil.
 * MyBatis-Plus calls insertFill and updateFill with a MetaObject wrapping the entity. Each one
 * reads the raw field from the wrapped entity first, so a value the caller already set is kept.
 * Nothing is written when there is no operator.
 */
package com.elsalor.framework.biz.mybatis;

import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.elsalor.framework.biz.util.TokenUtil;

import java.util.Objects;

import org.apache.ibatis.reflection.MetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Mybatis-Plus 自动填充
 */
@Component
public class FieldHandler implements MetaObjectHandler {

    private static final Logger log = LoggerFactory.getLogger(FieldHandler.class);

    /**
     * 使用mybatis-plus自动注入 createBy,未设置时填入当前操作人
     */
    @Override
    public void insertFill(final MetaObject metaObject) {
        String operator = TokenUtil.getOperator();
        if (Objects.nonNull(operator)) {
            // The check reads the field straight from the original entity object rather than
            // through the MetaObject, so only a null createBy is overwritten.
            if (ReflectUtil.getFieldValue(metaObject.getOriginalObject(), "createBy") == null) {
                this.setFieldValByName("createBy", operator, metaObject);
            }
        }
    }

    /**
     * 使用mybatis-plus自动注入 updateBy,未设置时填入当前操作人
     */
    @Override
    public void updateFill(final MetaObject metaObject) {
        String operator = TokenUtil.getOperator();
        if (Objects.nonNull(operator)) {
            // Same rule as insertFill, applied to updateBy: a caller-supplied updateBy is left as
            // is.
            if (ReflectUtil.getFieldValue(metaObject.getOriginalObject(), "updateBy") == null) {
                this.setFieldValByName("updateBy", operator, metaObject);
            }
        }
    }
}
