/*
 * Hook points that a REST layer over an SEntity type can override: mapping request parameters to a
 * query, post-processing query results, and checks around save and delete. Every default is a
 * no-op or returns Result.ok of its input, so an implementer overrides only the hooks it needs.
 */
package com.elsalor.framework.biz.rest;

import com.elsalor.framework.core.base.Result;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SQuery;

import java.util.List;
import java.util.Map;

public interface ApiBizRest<SE extends SEntity<?>> {

    /**
     * 对于查询结果的处理,比如关联查询另一个服务的返回结果
     */
    default void fillBeans(List<SE> beans, List<String> showFlags) {
    }

    /**
     * 对于查询结果的处理,比如关联查询另一个服务的返回结果
     */
    default void fillBeans(List<SE> beans, List<String> showFlags, Map<String, Object> map) {
    }

    /**
     * http参数转化成sQuery
     */
    default Result<SQuery<SE>> filterMap(Class<SE> clazz, Map<String, Object> map) {
        // The default ignores the map and returns an SQuery for clazz with no conditions added.
        return Result.ok(new SQuery<>(clazz));
    }

    /**
     * 保存方法保存前数据校验
     */
    default Result<SE> saveBefore(SE dbBean, SE bean) {
        // Passes the incoming bean through unchanged; dbBean is not consulted.
        return Result.ok(bean);
    }

    /**
     * 保存往数据库保存之后进行的逻辑处理
     */
    default Result<SE> saveAfter(SE dbBean, SE after) {
        return Result.ok(after);
    }

    /**
     * 删除逻辑处理
     */
    default Result<SE> deleteBefore(SE dbBean) {
        // Returning ok with the stored bean lets the delete go ahead unmodified.
        return Result.ok(dbBean);
    }

}
