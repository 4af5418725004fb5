/*
 * Guards methods annotated with PermAuth. The token from the current request is turned into the
 * caller's set of permissions, and the call goes ahead only if one of them grants the annotation's
 * code; otherwise a MsgException is thrown. Codes take the form group:action. A permission grants
 * a code when its group equals the code's group and its action part is * or a comma-separated list
 * that holds the code's action.
 */
package com.elsalor.framework.biz.aop;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.biz.ano.PermAuth;
import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.biz.util.TokenUtil;
import com.elsalor.framework.core.enums.BaseEnum;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.RequestHolder;

import java.lang.reflect.Method;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 权限认证
 *
 */
@Aspect
@Component
public class PermAuthAspect {
    private static final Logger log = LoggerFactory.getLogger(PermAuthAspect.class);

    @Pointcut("@annotation(com.elsalor.framework.biz.ano.PermAuth)")
    public void pointcut() {
    }

    @Around(value = "pointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // 1.定义，数据
        String token = TokenUtil.getToken(RequestHolder.getRequestMayNull());
        Set<String> permsList = LoginUtil.getPerms(token);
        MethodSignature signature = (MethodSignature)joinPoint.getSignature();
        Method signatureMethod = signature.getMethod();
        PermAuth permAuth = signatureMethod.getAnnotation(PermAuth.class);

        // 2.判断，是否拥有权限
        log.info("permAuth.value={},permsList={}", permAuth.value(), permsList);
        // The code and the permissions are logged at info level before the check and at error
        // level when access is denied.
        if (hasPerm(permsList, permAuth.value())) {
            return joinPoint.proceed();
        } else {
            log.error("permAuth.value={},permsList={}", permAuth.value(), permsList);
            throw new MsgException("权限受限制");
        }
    }

    /**
     * 是否有当前权限
     */
    private static boolean hasPerm(Set<String> permList, String auth) {
        // An empty or null permission set, or an empty code, denies access.
        if (CollUtil.isEmpty(permList) || StrUtil.isEmpty(auth)) {
            return false;
        }
        // Example: the code order:edit is granted by order:* and by order:view,edit, but not by
        // user:* or order:view.
        for (String perm : permList) {
            int permIndex = perm.indexOf(":");
            int authIndex = auth.indexOf(":");
            // Both the code and the permission need at least two characters before the colon. One
            // without a colon never matches.
            if (permIndex > 1 && authIndex > 1
                && perm.substring(0, permIndex).equals(auth.substring(0, authIndex))) {
                String permTemp = perm.substring(permIndex + 1);
                if (permTemp.equals("*")) {
                    return true;
                }
                String authTemp = auth.substring(authIndex + 1);
                // The action part is split on commas, and each piece is compared exactly with the
                // code's action.
                if (BaseEnum.findOne(StrUtil.splitToArray(permTemp, ","), authTemp::equals) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
