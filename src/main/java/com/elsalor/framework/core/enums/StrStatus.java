/*
 * Normal/deleted flag with string codes equal to the constant names. Lookups by code return the
 * constant or its description, and is() verifies that a Limits string lists exactly these two
 * "code:desc" pairs.
 */
package com.elsalor.framework.core.enums;

import com.elsalor.framework.biz.base.Limits;

public enum StrStatus implements BaseEnum<String, String> {

    DELETE("DELETE", "删除"),
    NORMAL("NORMAL", "正常"),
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
        StrStatus ret = find(code);
        return ret == null ? null : ret.desc;
    }
    public static StrStatus find(String code) {
        // Case-sensitive: "NORMAL" finds NORMAL, while "normal" or null gives null.
        return code == null ? null : BaseEnum.findOne(StrStatus.values(), v -> v.code.equals(code));
    }

    /**
     * Checks constants against the list, then the list against constants, so a third entry makes
     * the result false even when both pairs are present.
     */
    public static boolean is(String limits) {
        StrStatus[] enums = StrStatus.values();
        String[] array = new Limits(limits).getArray();
        for (StrStatus e : enums) {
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
    StrStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
