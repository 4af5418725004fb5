/*
 * Ignores the entity class passed to apiService and answers every lookup with the single injected
 * ApiServiceImpl, so all entities share one service.
 */
package com.elsalor.example.api;

import com.elsalor.framework.biz.rest.impl.ApiProxyRestImpl;
import com.elsalor.framework.core.service.ApiService;
import com.elsalor.framework.core.service.impl.ApiServiceImpl;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 所有实体都由本地的ApiServiceImpl处理
 */
@Component
public class ExampleProxyRest extends ApiProxyRestImpl {

    @Resource
    private ApiServiceImpl apiServiceImpl;

    @Override
    protected ApiService apiService(Class<?> clazz) {
        return apiServiceImpl;
    }
}
