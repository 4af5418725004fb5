/*
 * Serves the framework's generic entity endpoints under /api, handing ApiBizController the
 * injected ExampleProxyRest whenever it asks apiNewImpl for its ApiProxyRest.
 */
package com.elsalor.example.api;

import com.elsalor.framework.biz.api.ApiBizController;
import com.elsalor.framework.biz.rest.ApiProxyRest;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通用实体接口, 实体在同级的entity包中
 */
@RestController
@RequestMapping("/api")
public class ApiController extends ApiBizController {

    @Resource
    private ExampleProxyRest exampleProxyRest;

    /**
     * Returns the one injected bean on every call instead of building a new instance.
     */
    @Override
    protected ApiProxyRest apiNewImpl() {
        return exampleProxyRest;
    }
}
