/*
 * Forwards every ApiService operation to a backing ApiService chosen by the abstract
 * apiService(Class), keyed on the entity class of the argument. Single-entity, update and query
 * calls take the class from the entity, SUpdate or SQuery. Batch calls take it from the first
 * element, so one batch always goes to one service. Arguments are checked first: null inputs or a
 * missing class throw MsgException with PARAMS_ERROR before any lookup. The token helpers at the
 * end read the login of the current HTTP request through TokenUtil and LoginUtil.
 */
package com.elsalor.framework.biz.rest.impl;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.elsalor.framework.biz.rest.ApiProxyRest;
import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.biz.util.TokenUtil;
import com.elsalor.framework.core.base.ResultCode;
import com.elsalor.framework.core.enums.BaseEnum;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.RequestHolder;
import com.elsalor.framework.core.service.ApiService;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.sql.SUpdate;
import com.elsalor.framework.core.util.MapUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 请求转发服务
 */
@Component
public abstract class ApiProxyRestImpl implements ApiProxyRest {

    /**
     * Subclasses map an entity class to the service that stores it; each forwarded call makes one
     * lookup.
     */
    protected abstract ApiService apiService(Class<?> clazz);

    @Override
    public <SE extends SEntity<SE>> boolean saveOne(SE entity) {
        // A null entity is rejected before the class lookup, which would otherwise fail on
        // entity.getClass().
        if (null == entity || null == entity.getClass()) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        return apiService(entity.getClass()).saveOne(entity);
    }

    @Override
    public <SE extends SEntity<SE>> boolean saveBatch(Collection<SE> list) {
        // A null or empty batch counts as success and no service is contacted.
        if (CollUtil.isEmpty(list)) {
            return true;
        }
        // Every element is checked, so a single null anywhere rejects the whole batch.
        if (BaseEnum.hasAny(list, e -> null == e || null == e.getClass())) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        // Routing uses only the first element's class, e.g. a list holding an A then a B is sent
        // whole to A's service.
        return apiService(CollUtil.get(list, 0).getClass()).saveBatch(list);
    }

    @Override
    public <SE extends SEntity<SE>> boolean saveBatchIgnore(Collection<SE> list) {
        if (CollUtil.isEmpty(list)) {
            return true;
        }
        if (BaseEnum.hasAny(list, e -> null == e || null == e.getClass())) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        return apiService(CollUtil.get(list, 0).getClass()).saveBatchIgnore(list);
    }

    @Override
    public <SE extends SEntity<SE>> boolean insertBatch(Collection<SE> list, boolean ignore) {
        if (CollUtil.isEmpty(list)) {
            return true;
        }
        if (BaseEnum.hasAny(list, e -> null == e || null == e.getClass())) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        // The ignore flag is passed through unchanged to the chosen service.
        return apiService(CollUtil.get(list, 0).getClass()).insertBatch(list, ignore);
    }

    @Override
    public boolean saveBatchTx(Collection<Object> list) {
        if (CollUtil.isEmpty(list)) {
            return true;
        }
        if (BaseEnum.hasAny(list, e -> null == e || null == e.getClass())) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        // The list is typed Object, so elements may be of different classes, but the first one
        // still decides which service receives all of them.
        return apiService(CollUtil.get(list, 0).getClass()).saveBatchTx(list);
    }

    @Override
    public <SE extends SEntity<SE>> boolean updateBy(SUpdate<SE> sUpdate) {
        if (null == sUpdate || null == sUpdate.getClazz()) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        // An update with no query conditions is refused here, so it never reaches the service as a
        // condition-free update.
        if (CollUtil.isEmpty(sUpdate.getQueryList())) {
            throw new MsgException("必须含有查询条件!sUpdate=" + sUpdate);
        }
        if (CollUtil.isEmpty(sUpdate.getUpdateList())) {
            throw new MsgException("必须含有更新字段!sUpdate=" + sUpdate);
        }
        return apiService(sUpdate.getClazz()).updateBy(sUpdate);
    }

    @Override
    public <SE extends SEntity<SE>> boolean updateBatchBy(Collection<SUpdate<SE>> updates) {
        // Unlike the save batches, an empty update collection is an error rather than a silent
        // success.
        if (CollUtil.isEmpty(updates) || BaseEnum.hasAny(updates, e -> null == e || null == e.getClazz())) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        return apiService(CollUtil.get(updates, 0).getClazz()).updateBatchBy(updates);
    }

    @Override
    public boolean updateBatch(Collection<SUpdate<?>> updates) {
        if (CollUtil.isEmpty(updates) || BaseEnum.hasAny(updates, e -> null == e || null == e.getClazz())) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        // Updates of mixed entity classes are all sent to the service of the first update's class.
        return apiService(CollUtil.get(updates, 0).getClazz()).updateBatch(updates);
    }

    @Override
    public <SE extends SEntity<SE>> int deleteBy(SQuery<SE> sQuery) {
        return getApiService(sQuery).deleteBy(sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> listBy(SQuery<SE> sQuery) {
        return getApiService(sQuery).listBy(sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> Page<SE> pageBy(int page, int size, SQuery<SE> sQuery) {
        return getApiService(sQuery).pageBy(page, size, sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> limitBy(int page, int size, SQuery<SE> sQuery) {
        return getApiService(sQuery).limitBy(page, size, sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> offsetBy(int size, Long nextId, SQuery<SE> sQuery) {
        return getApiService(sQuery).offsetBy(size, nextId, sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> long countBy(SQuery<SE> sQuery) {
        return getApiService(sQuery).countBy(sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> SE sumsBy(SQuery<SE> sQuery) {
        return getApiService(sQuery).sumsBy(sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> groupSumBy(SQuery<SE> sQuery) {
        return getApiService(sQuery).groupSumBy(sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> groupSumBy(int size, SQuery<SE> sQuery) {
        return getApiService(sQuery).groupSumBy(size, sQuery);
    }

    @Override
    public <SE extends SEntity<SE>> Page<SE> groupSumBy(int page, int size, SQuery<SE> sQuery) {
        return getApiService(sQuery).groupSumBy(page, size, sQuery);
    }

    /**
     * Shared guard for every query-style method: a null query or a query without a class throws
     * PARAMS_ERROR.
     */
    private <SE extends SEntity<SE>> ApiService getApiService(SQuery<SE> sQuery) {
        if (null == sQuery || null == sQuery.getClazz()) {
            throw new MsgException(ResultCode.PARAMS_ERROR);
        }
        return apiService(sQuery.getClazz());
    }

    /**
     * 获取Token
     */
    public String getToken() {
        // Outside an HTTP request the request is null, and it is passed to TokenUtil as is.
        return TokenUtil.getToken(RequestHolder.getRequestMayNull());
    }

    /**
     * 根据token获取用户信息
     */
    public Map<String, Object> getUserInfoByToken() {
        // A null result from LoginUtil is treated as not logged in and turned into NEED_LOGIN.
        Map<String, Object> map = LoginUtil.getInfo(getToken());
        if (null == map) {
            throw new MsgException(ResultCode.NEED_LOGIN);
        }
        return map;
    }

    /**
     * 根据token获取用户id
     */
    public long getUserIdByToken() {
        // Unlike getUserInfoByToken there is no NEED_LOGIN check here; an absent id yields the
        // default 0.
        return MapUtil.getLong(LoginUtil.getInfo(getToken()), "id", 0L);
    }

    /**
     * 根据token获取tid
     */
    public long getTidByToken() {
        // Same lookup as getUserIdByToken, reading the tid key with a fallback of 0.
        return MapUtil.getLong(LoginUtil.getInfo(getToken()), "tid", 0L);
    }

}
