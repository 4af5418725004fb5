/*
 * Fixed reply codes for Result. Each pairs an integer code with a Chinese message, both exposed
 * through BaseEnum's code and desc.
 */
package com.elsalor.framework.core.base;

import com.elsalor.framework.core.enums.BaseEnum;

/**
 * 返回码
 */
public enum ResultCode implements BaseEnum<Integer, String> {
    SUCCESS(200, "成功"),
    PARAMS_ERROR(400, "参数错误"),
    NEED_LOGIN(401, "请先登录"),
    ERROR(500, "系统错误"),
    ;

    final int code;
    final String desc;

    @Override
    public Integer code() {
        return code;
    }

    @Override
    public String desc() {
        return desc;
    }

    ResultCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        // Returns the message rather than the constant name, so string concatenation shows the
        // description.
        return desc;
    }
}
