/*
 * Visibility states with string codes equal to the constant names. Lookups by code return the
 * constant or its description, and is() checks a Limits string against all "code:desc" pairs.
 */
package com.elsalor.framework.core.enums;

import com.elsalor.framework.biz.base.Limits;

public enum ShowStrStatus implements BaseEnum<String, String> {

    DELETE("DELETE", "删除"),
    HIDE("HIDE", "隐藏"),
    SHOW("SHOW", "显示"),
    ;
    final String code;
    final String desc;
    @Override
    public String code() {
        return code;
    }
    @Override
    public String desc() {
        return desc;
    }

    public static String desc(String code) {
        ShowStrStatus ret = find(code);
        return ret == null ? null : ret.desc;
    }
    public static ShowStrStatus find(String code) {
        // Case-sensitive exact match: "show" finds nothing and yields null.
        return code == null ? null : BaseEnum.findOne(ShowStrStatus.values(), v -> v.code.equals(code));
    }

    /**
     * True only if the list and the constants correspond both ways. Duplicate entries do not
     * matter, but any extra or missing pair gives false.
     */
    public static boolean is(String limits) {
        ShowStrStatus[] enums = ShowStrStatus.values();
        String[] array = new Limits(limits).getArray();
        for (ShowStrStatus e : enums) {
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
    ShowStrStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
