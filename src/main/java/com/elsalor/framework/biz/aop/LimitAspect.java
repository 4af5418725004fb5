/*
 * Limits how often a method annotated with Limit can be called by counting calls per key in Redis
 * with one Lua script. The key joins the request URI with slashes replaced by underscores, then
 * the client IP or the method name, then, when param is true, an MD5 of the query parameters and
 * the request body. The script raises the counter and sets its expiry to period seconds on the
 * first hit. Once the stored count is above count, it returns that count without raising it. The
 * call goes ahead only while the returned count is at most count; otherwise a MsgException is
 * thrown.
 */
package com.elsalor.framework.biz.aop;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONUtil;

import com.elsalor.framework.biz.ano.Limit;
import com.elsalor.framework.biz.ano.LimitType;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.RedisHolder;
import com.elsalor.framework.core.holder.RequestHolder;
import com.elsalor.framework.core.util.MapUtil;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * LimitAspect
 *
 */
@Aspect
@Component
public class LimitAspect {
    /**
     * Logs the count and key of each call at debug level, and the parts hashed into the key when a
     * call is rejected.
     */
    private static final Logger log = LoggerFactory.getLogger(LimitAspect.class);

    @Pointcut("@annotation(com.elsalor.framework.biz.ano.Limit)")
    public void pointcut() {
    }

    @Around(value = "pointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // 1.定义基本数据
        HttpServletRequest request = RequestHolder.getRequestMayNull();
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        // 2.获取当前切面注解内容
        Class<?> targetClass = signature.getDeclaringType();
        Method signatureMethod = signature.getMethod();
        String methodName = signatureMethod.getName();

        Limit limit = signatureMethod.getAnnotation(Limit.class);
        // For any type but IP this part of the key is the method name alone. No part of the key
        // identifies the caller.
        String key = limit.limitType() == LimitType.IP ? RequestHolder.getRequestIp(request) : methodName;
        Object[] args = joinPoint.getArgs();
        Parameter[] parameters = signatureMethod.getParameters();
        Object requestBody = null;
        // args and parameters line up by index. Only the first parameter annotated with
        // RequestBody goes into the hash.
        for (int i = 0; i < args.length; i++) {
            RequestBody annotation = parameters[i].getAnnotation(RequestBody.class);
            if (!ObjectUtils.isEmpty(annotation)) {
                requestBody = args[i];
                break;
            }
        }

        String uri = request == null ? "" : request.getRequestURI().replaceAll("/", "_");
        Map<String, String[]> map = request == null ? null : request.getParameterMap();
        String params = request == null || MapUtil.isEmpty(map) ? "" : JSONUtil.toJsonStr(map);
        String body = ObjectUtils.isEmpty(requestBody) ? "" : JSONUtil.toJsonStr(requestBody);
        // The parameters JSON and the body JSON are joined before hashing. The hash is always
        // computed but goes into the key only when param() is true.
        String md5 = SecureUtil.md5(params + body);
        ImmutableList<Object> keys = ImmutableList.of(
            uri + "_" + key + (limit.param() ? "_" + md5 : ""));

        // 3.调用lua脚本并执行
        String luaScript = buildLuaScript();
        RedisScript<Long> redisScript = new DefaultRedisScript<>(luaScript, Long.class);
        // count is passed as ARGV[1] and period as ARGV[2]. Redis runs the script as one atomic
        // step, so the read, the increment and the expiry of concurrent callers cannot interleave.
        Long count = RedisHolder.getRedisObjectTemplate().execute(redisScript, keys,
            limit.count(), limit.period());
        log.debug("{}.{} >>> {} < {} <<< {}", targetClass.getName(), methodName, count,
            limit.count(), keys);

        // 4.判断是否访问过于频繁
        if (null != count && count <= limit.count()) {
            // A null count from Redis takes the else branch, so the call is rejected.
            return joinPoint.proceed();
        } else {
            // The log shows the URI with its slashes, unlike the key.
            uri = request == null ? "" : request.getRequestURI();
            log.debug("uri={}, params={}, body={}, md5={}", uri, params, body, md5);
            throw new MsgException("限制了接口访问频率，请稍后再试");
        }
    }

    /**
     * Example with count 3: the first three calls get 1, 2 and 3 and go ahead. The fourth raises
     * the counter to 4 and is rejected. Later calls read 4, which is above 3, so they get 4 back
     * without an increment until the key expires period seconds after the first hit.
     */
    private String buildLuaScript() {
        return "local c" + "\n" + "c = redis.call('get',KEYS[1])" + "\n"
               + "if c and tonumber(c) > tonumber(ARGV[1]) then" + "\n" + "return c;" + "\n"
               + "end" + "\n" + "c = redis.call('incr',KEYS[1])" + "\n"
               + "if tonumber(c) == 1 then" + "\n" + "redis.call('expire',KEYS[1],ARGV[2])" + "\n"
               + "end" + "\n" + "return c;";
    }
}
