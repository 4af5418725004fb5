/*
 * Reads the request's token via TokenUtil, looks up its login info map with LoginUtil, and copies
 * that map onto a class chosen by the caller using BeanUtil.toBean. The MayNull variant returns
 * null for a null argument, a missing token or no info. The NotNull variant turns that null into a
 * NEED_LOGIN MsgException.
 */
package com.elsalor.framework.biz.holder;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.biz.util.TokenUtil;
import com.elsalor.framework.core.base.ResultCode;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.SpringHolder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component("fxuTokenHolder")
@Slf4j
public final class TokenHolder {
    private static TokenHolder holder = null;

    /**
     * Looks up the named Spring bean on first call and keeps it in the static field.
     */
    public static TokenHolder getHolder() {
        if (holder == null) {
            holder = SpringHolder.getBean("fxuTokenHolder");
        }
        return holder;
    }


    public <T> T getTokenDtoMayNull(HttpServletRequest request, Class<T> clazz) {
        if (request == null || clazz == null) {
            return null;
        }
        String token = TokenUtil.getToken(request);
        if (StrUtil.isEmpty(token)) {
            return null;
        }
        Map<String, Object> userInfo = LoginUtil.getInfo(token);
        if (userInfo == null) {
            return null;
        }
        // Map keys are copied to the matching properties of clazz.
        return BeanUtil.toBean(userInfo, clazz);
    }

    public <T> T getTokenDtoNotNull(HttpServletRequest request, Class<T> clazz) {
        T dto = getTokenDtoMayNull(request, clazz);
        if (dto == null) {
            throw new MsgException(ResultCode.NEED_LOGIN);
        }
        return dto;
    }

}
