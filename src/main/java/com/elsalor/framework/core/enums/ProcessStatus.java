/*
 * Process states keyed by string code, with a DELETE marker beside the workflow states. Lookups by
 * code return the constant or its description, and is() compares a Limits string against the full
 * set of "code:desc" pairs.
 */
package com.elsalor.framework.core.enums;

import com.elsalor.framework.biz.base.Limits;

/**
 * 作废
 * 待处理, 进行中, 已完成, 已取消
 *
 */
@Deprecated
public enum ProcessStatus implements BaseEnum<String, String> {

    DELETE("DELETE", "删除"),

    Pending("Pending", "待处理"),
    Cancel("Cancel", "已取消"),

    Doing("Doing", "进行中"),
    Finish("Finish", "已完成"),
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
        ProcessStatus ret = find(code);
        return ret == null ? null : ret.desc;
    }
    /**
     * Exact, case-sensitive match; null or unknown codes return null, and desc() then returns null
     * too.
     */
    public static ProcessStatus find(String code) {
        return code == null ? null : BaseEnum.findOne(ProcessStatus.values(), v -> v.code.equals(code));
    }

    /**
     * Two passes make the check two-way: the first catches a constant absent from the list, the
     * second an entry naming no constant. A list lacking the DELETE pair therefore returns false.
     */
    public static boolean is(String limits) {
        ProcessStatus[] enums = ProcessStatus.values();
        String[] array = new Limits(limits).getArray();
        for (ProcessStatus e : enums) {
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
    ProcessStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
