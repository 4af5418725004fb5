/*
 * Parses a comma-separated string such as "1:Yes,b:No,c" into Dict entries and keeps the raw
 * string, the split array and a caller-supplied multiple flag alongside them. All parsing happens
 * once in the constructor, and the getters return the stored results without further work.
 */
package com.elsalor.framework.biz.base;

import cn.hutool.core.util.NumberUtil;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.NotNull;

public class Limits {
    private static final String SPLIT_CHAR = ",";
    public static final String SPLIT_CHILD = ":";
    private static final int SPLIT_CHILD_LENGTH = SPLIT_CHILD.length();

    private String limits;
    /**
     * Stays null, and dictList stays empty, when limits is null or empty.
     */
    private String[] array;
    private boolean multiple;
    private List<Dict> dictList = new ArrayList<>();

    public Limits(@NotNull String limits) {
        this(limits, false);
    }

    /**
     * "1:Yes,b:No,c" yields Dict(1,null,"Yes"), Dict(null,"b","No") and Dict(null,"c","c").
     * String.split drops trailing empty parts, so "a,b," gives two entries.
     */
    public Limits(@NotNull String limits, boolean multiple) {
        this.limits = limits;
        this.multiple = multiple;
        if (null != limits && limits.length() > 0) {
            array = limits.split(SPLIT_CHAR);
            for (String tmp : array) {
                // Only the first colon splits an entry, so "1:a:b" gives key 1 and value "a:b".
                int index = tmp.indexOf(SPLIT_CHILD);
                if (index > -1) {
                    String key = tmp.substring(0, index);
                    if (NumberUtil.isInteger(key)) {
                        dictList.add(new Dict(Integer.parseInt(key), null, tmp.substring(index + SPLIT_CHILD_LENGTH)));
                    } else {
                        dictList.add(new Dict(null, key, tmp.substring(index + SPLIT_CHILD_LENGTH)));
                    }
                } else {
                    // An entry without a colon serves as both string key and value.
                    dictList.add(new Dict(null, tmp, tmp));
                }
            }
        }
    }

    public String getLimits() {
        return limits;
    }

    public String[] getArray() {
        return array;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public List<Dict> getDictList() {
        return dictList;
    }

    /**
     * Dicts built by the parser have exactly one of intKey or strKey set, and always a value.
     */
    public static class Dict {
        @Getter
        private Integer intKey;
        @Getter
        private String strKey;
        @Getter
        private String value;

        public Dict() {
        }

        public Dict(final Integer intKey, final String strKey, final String value) {
            this.intKey = intKey;
            this.strKey = strKey;
            this.value = value;
        }
    }

    @Override
    public String toString() {
        return "Limits(limits=" + this.getLimits() + ", array=" + Arrays.deepToString(this.getArray()) + ", multiple=" + this.isMultiple() + ", dictList=" + this.getDictList() + ")";
    }
}
