package com.elsalor.framework.core.base;

import com.elsalor.framework.core.enums.StatusEnum;
import com.elsalor.framework.core.enums.StrStatus;

/**
 * 常量
 */
public final class Constant {

    /**
     * Integer类型status的删除标记
     */
    public static final Integer DELETE_STATUS = StatusEnum.DELETE.code();

    /**
     * String类型status的删除标记
     */
    public static final String DELETE_STATUS_STR = StrStatus.DELETE.code();
}
