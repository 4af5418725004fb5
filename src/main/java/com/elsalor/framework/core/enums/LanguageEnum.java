/*
 * Supported languages, each with a locale-style code, a short field key and a description. find
 * resolves an incoming code case-insensitively and is also the Jackson factory when this enum is
 * read from JSON.
 */
package com.elsalor.framework.core.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

public enum LanguageEnum  {

    ZH_CN("zh_CN", "zh", "中文"),
    EN_US("en_US", "en", "英文"),
    /**
     * ZH_HK and ZH_TW share the field key "cht".
     */
    ZH_HK("zh_HK", "cht", "繁体"),
    ZH_TW("zh_TW", "cht", "繁体"),
    FR_FR("fr_FR", "fra", "法文"),
    MN_MN("mn_MN", "mn", "蒙古文"),
    ;

    private String code;
    private String field;
    private String desc;
    @JsonCreator
    public static LanguageEnum find(String code) {
        // A null or unknown code falls back to ZH_CN, so "en_us" yields EN_US and "xx" yields
        // ZH_CN; the result is never null.
        return code == null ? ZH_CN : Arrays.stream(LanguageEnum.values()).filter(v -> v.getCode().equalsIgnoreCase(code)).findFirst().orElse(ZH_CN);
    }

    public String getCode() {
        return this.code;
    }

    public String getField() {
        return this.field;
    }

    public String getDesc() {
        return this.desc;
    }

    LanguageEnum(final String code, final String field, final String desc) {
        this.code = code;
        this.field = field;
        this.desc = desc;
    }
}
