/*
 * Audit workflow states, each with a string code, a description and a numeric value. Lookups work
 * by code or by value, and is() checks whether a Limits string lists exactly these states.
 */
package com.elsalor.framework.core.enums;

import com.elsalor.framework.biz.base.Limits;

public enum AuditStatus implements BaseEnum<String, String> {

    Pending("Pending", "待处理", 0),
    Cancel("Cancel", "已作废", 9),

    Doing("Doing", "审核中", 1),
    Failed("Failed", "审核失败", 3),
    Finish("Finish", "已完成", 2),
    ;
    final String code;
    final String desc;
    /**
     * The numeric value does not follow declaration order: Pending 0, Doing 1, Finish 2, Failed 3,
     * Cancel 9.
     */
    final Integer value;
    @Override
    public String code() {
        return code;
    }
    @Override
    public String desc() {
        return desc;
    }
    public Integer value() {
        return value;
    }

    public static String desc(String code) {
        AuditStatus ret = find(code);
        return ret == null ? null : ret.desc;
    }
    public static AuditStatus find(String code) {
        // Returns null for a null or unknown code; the match is case-sensitive, so "pending" finds
        // nothing.
        return code == null ? null : BaseEnum.findOne(AuditStatus.values(), v -> v.code.equals(code));
    }
    public static AuditStatus find(Integer value) {
        return value == null ? null : BaseEnum.findOne(AuditStatus.values(), v -> v.value.equals(value));
    }

    /**
     * Returns true only when each constant's "code:desc" pair appears in the array from Limits and
     * each array entry matches some constant. Repeated entries do not cause a failure.
     */
    public static boolean is(String limits) {
        AuditStatus[] enums = AuditStatus.values();
        String[] array = new Limits(limits).getArray();
        for (AuditStatus e : enums) {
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
    AuditStatus(String code, String desc, Integer value) {
        this.code = code;
        this.desc = desc;
        this.value = value;
    }
}
