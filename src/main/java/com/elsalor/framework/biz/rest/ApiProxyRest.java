/*
 * Names the ApiService contract for the proxy layer without adding any members.
 */
package com.elsalor.framework.biz.rest;

import com.elsalor.framework.core.service.ApiService;

public interface ApiProxyRest extends ApiService {

}
