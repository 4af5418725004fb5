/*
 * Finds the caller's token in the current request's headers and uses it to read the operator's
 * name from the Redis login session kept by LoginUtil.
 */
package com.elsalor.framework.biz.util;

import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.core.holder.RequestHolder;
import com.elsalor.framework.core.util.MapUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求Token工具
 */
public final class TokenUtil {

    /**
     * Token请求头, 没有时取Authorization请求头
     */
    public static String getToken(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String token = request.getHeader("Token");
        // An empty Token header counts as missing. The Authorization value is returned as sent,
        // with no scheme prefix stripped.
        return StrUtil.isEmpty(token) ? request.getHeader("Authorization") : token;
    }

    /**
     * 当前登录人的name, 未登录时为null
     */
    public static String getOperator() {
        // With no current request the token is null, and getInfo returns null before it reaches
        // Redis.
        return MapUtil.getStr(LoginUtil.getInfo(getToken(RequestHolder.getRequestMayNull())), "name");
    }
}
