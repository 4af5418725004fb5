/*
 * Task priority levels keyed by string code. find and desc look up a constant or its description
 * by exact code, and is() checks that a Limits string lists all and only these levels as
 * "code:desc" entries.
 */
package com.elsalor.framework.core.enums;

import com.elsalor.framework.biz.base.Limits;

import java.util.Objects;

/**
 * 优先级
 *
 */
public enum PriorityEnum implements BaseEnum<String, String> {
    General("General", "一般"),
    Important("Important", "重要"),
    Urgent("Urgent", "紧急"),
    ;

    String code;
    String desc;
    @Override
    public String code() {
        return code;
    }
    @Override
    public String desc() {
        return desc;
    }
    public static String desc(String code) {
        PriorityEnum ret = find(code);
        return ret == null ? null : ret.desc;
    }

    /**
     * Null or unmatched codes give null; matching is case-sensitive, so "urgent" does not find
     * Urgent.
     */
    public static PriorityEnum find(String code) {
        return code == null ? null : BaseEnum.findOne(PriorityEnum.values(), v -> Objects.equals(v.code, code));
    }

    /**
     * Fails as soon as one constant is missing from the array or one entry matches no constant;
     * repeated entries are tolerated.
     */
    public static boolean is(String limits) {
        PriorityEnum[] enums = PriorityEnum.values();
        String[] array = new Limits(limits).getArray();
        for (PriorityEnum e : enums) {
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

    PriorityEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
