/*
 * Normal/deleted flag with integer codes 1 and 0. Lookups by code return the constant or its
 * description, and is() checks that a Limits string names exactly these two "code:desc" pairs.
 */
package com.elsalor.framework.core.enums;

import com.elsalor.framework.biz.base.Limits;

/**
 * 状态
 *
 */
public enum StatusEnum implements BaseEnum<Integer, String> {
    NORMAL(1, "正常"),
    DELETE(0, "删除"),
    ;

    int code;
    String desc;
    @Override
    public Integer code() {
        return code;
    }
    @Override
    public String desc() {
        return desc;
    }

    public static String desc(Integer code) {
        StatusEnum ret = find(code);
        return ret == null ? null : ret.desc;
    }
    public static StatusEnum find(Integer code) {
        // Unboxes the argument for ==, so find(1) returns NORMAL, find(0) returns DELETE and any
        // other number gives null.
        return code == null ? null : BaseEnum.findOne(StatusEnum.values(), v -> v.code == code);
    }

    public static boolean is(String limits) {
        StatusEnum[] enums = StatusEnum.values();
        String[] array = new Limits(limits).getArray();
        for (StatusEnum e : enums) {
            // Entries must use the numeric code: "1:" plus NORMAL's description.
            if (BaseEnum.findOne(array, v -> v.equals(e.code + ":" + e.desc)) == null) {
                return false;
            }
        }
        for (String s : array) {
            if (BaseEnum.findOne(enums, v -> s.equals(v.code + ":" + v.desc)) == null) {
                return false;
            }
        }
        return true;
    }
    StatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
