/*
 * Visibility states with integer codes 0, 1 and 2. Lookups by code return the constant or its
 * description, and is() matches a Limits string against every "code:desc" pair.
 */
package com.elsalor.framework.core.enums;

import com.elsalor.framework.biz.base.Limits;

public enum ShowStatus implements BaseEnum<Integer, String> {

    DELETE(0, "删除"),
    HIDE(1, "隐藏"),
    SHOW(2, "显示"),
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

    public static String desc(Integer code) {
        ShowStatus ret = find(code);
        return ret == null ? null : ret.desc;
    }
    public static ShowStatus find(Integer code) {
        // The Integer argument is unboxed for the == comparison, so numeric equality is used; null
        // is handled before that.
        return code == null ? null : BaseEnum.findOne(ShowStatus.values(), v -> v.code == code);
    }

    public static boolean is(String limits) {
        ShowStatus[] enums = ShowStatus.values();
        String[] array = new Limits(limits).getArray();
        for (ShowStatus e : enums) {
            // Integer codes become text here, so entries must start with the digit: "2:" followed
            // by SHOW's description.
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
    ShowStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
