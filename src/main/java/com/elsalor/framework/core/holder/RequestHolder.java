/*
 * Gives static access to the servlet request that Spring has bound to the current thread, and
 * reads the client address from a request.
 */
package com.elsalor.framework.core.holder;

import cn.hutool.core.util.StrUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求工具
 */
public final class RequestHolder {

    /**
     * 当前请求, 不在请求中时为null
     */
    public static HttpServletRequest getRequestMayNull() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Spring keeps request attributes per thread. Outside a servlet request, such as on a
        // background thread, this gives null instead of throwing.
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }

    /**
     * 客户端IP: X-Forwarded-For的第一个, 否则为连接地址
     */
    public static String getRequestIp(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StrUtil.isNotBlank(forwarded)) {
            // Only the first comma-separated entry is used, trimmed; a header "a , b" gives "a".
            // The header value is taken as it arrives.
            return StrUtil.trim(StrUtil.splitToArray(forwarded, ",")[0]);
        }
        // Without the header this is the address of the direct connection, which is the proxy's
        // own address when a proxy sits in front.
        return request.getRemoteAddr();
    }
}
