/*
 * Holds a static registry of error messages in several languages and translates messages and codes
 * into the language of the current request. init loads ErrorInfo rows into three shared
 * ConcurrentHashMaps: code to translations, message text to translations, and message text to
 * code. The message and code getters read the language header through RequestHolder and look up
 * these maps. Lookups made before init fall back to "ERROR_" plus the code, the untranslated text,
 * and ResultCode.ERROR.
 */
package com.elsalor.framework.biz.util;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.core.base.Result;
import com.elsalor.framework.core.base.ResultCode;
import com.elsalor.framework.core.enums.LanguageEnum;
import com.elsalor.framework.core.holder.RequestHolder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

import org.springframework.stereotype.Component;

@Component
public final class ErrorUtil {

    /**
     * Keyed by both the Chinese and the English text of each entry, so a message in either
     * language finds the same translation map; when two entries share a text, the later one wins.
     */
    private final static Map<String, Map<LanguageEnum, String>> LANG_MAP = new ConcurrentHashMap<>();

    private final static Map<Integer, Map<LanguageEnum, String>> CODE_MAP = new ConcurrentHashMap<>();

    /**
     * Keyed by the raw Chinese or English text, so getErrorCode only matches the text as
     * registered, not a translated form.
     */
    private final static Map<String, Integer> CODE_VAL = new ConcurrentHashMap<>();

    /**
     * A null code, zh or en makes put throw NullPointerException, because ConcurrentHashMap
     * rejects null keys and values. Calling init again adds to the maps and overwrites matching
     * keys; nothing is cleared.
     */
    public static Map<String, Map<LanguageEnum, String>> init(List<ErrorInfo> list) {
        for (ErrorInfo info : list) {
            Map<LanguageEnum, String> map = getMap(info);
            CODE_MAP.put(info.getCode(), map);
            LANG_MAP.put(info.getZh(), map);
            LANG_MAP.put(info.getEn(), map);
            CODE_VAL.put(info.getZh(), info.getCode());
            CODE_VAL.put(info.getEn(), info.getCode());
        }
        return LANG_MAP;
    }

    /**
     * Builds one entry per LanguageEnum by reading the ErrorInfo field named by getField. A
     * missing translation is stored as "", which lookups then return instead of falling back, e.g.
     * an entry with no fra text translates to "" for that language.
     */
    private static Map<LanguageEnum, String> getMap(ErrorInfo config) {
        Map<LanguageEnum, String> map = new HashMap<>();
        for (LanguageEnum it : LanguageEnum.values()) {
            Object value = ReflectUtil.getFieldValue(config, it.getField());
            map.put(it, value == null ? "" : String.valueOf(value));
        }
        return map;
    }

    /**
     * Without a current request, such as in a background thread, Chinese is used; otherwise the
     * "language" header is read, then "Language".
     */
    public static LanguageEnum getLanguage() {
        HttpServletRequest request = RequestHolder.getRequestMayNull();
        if (request == null) {
            return LanguageEnum.ZH_CN;
        }
        String language = request.getHeader("language");
        if (language == null) {
            language = request.getHeader(StrUtil.upperFirst("language"));
        }
        return LanguageEnum.find(language);
    }


    /**
     * Text that is not registered is returned unchanged. Registered text is swapped for its
     * translation in the given language, e.g. a Chinese message asked for in English returns its
     * en value. A null msg makes containsKey throw.
     */
    public static String getLangMsg(LanguageEnum language, String msg) {
        if (LANG_MAP.containsKey(msg)) {
            Map<LanguageEnum, String> map = LANG_MAP.get(msg);
            if (map != null) {
                msg = map.getOrDefault(language, msg);
            }
        }
        return msg;
    }

    /**
     * 获取异常
     */
    public static String getErrorMsg(Integer code, Object... args) {
        LanguageEnum language = getLanguage();
        Map<LanguageEnum, String> map = CODE_MAP.get(code);
        // An unregistered code yields a placeholder message, e.g. code 5001 gives "ERROR_5001".
        String msg = "ERROR_" + code;
        if (map != null) {
            msg = map.getOrDefault(language, "ERROR_" + code);
        }
        // Placeholders are filled only when args are given. A null arg keeps its place and prints
        // as null, and each other arg is itself translated if registered. Fewer args than %s makes
        // String.format throw.
        if (msg.contains("%s") && args != null && args.length > 0) {
            Object[] newArgs = Arrays.stream(args).map(v -> v == null ? null : getLangMsg(language, v.toString())).toArray();
            msg = String.format(msg, newArgs);
        }
        return msg;
    }

    /**
     * 获取异常
     */
    public static String getErrorMsg(String msg, Object... args) {
        LanguageEnum language = getLanguage();
        msg = getLangMsg(language, msg);
        // Placeholder handling matches the code-based overload, applied after the message itself
        // has been translated.
        if (msg.contains("%s") && args != null && args.length > 0) {
            Object[] newArgs = Arrays.stream(args).map(v -> v == null ? null : getLangMsg(language, v.toString())).toArray();
            msg = String.format(msg, newArgs);
        }
        return msg;
    }

    /**
     * 获取异常code
     */
    public static int getErrorCode(String msg) {
        // The lookup uses the message text as passed in, so unregistered text falls back to
        // ResultCode.ERROR's code.
        Integer code = CODE_VAL.getOrDefault(msg, ResultCode.ERROR.code());
        return code == null ? ResultCode.ERROR.code() : code;
    }

    /**
     * 获取异常
     */
    public static <T> Result<T> getError(String msg, Object... args) {
        // The code comes from the raw message and the text from its translation into the request's
        // language.
        return Result.error(getErrorCode(msg), getErrorMsg(msg, args));
    }

    /**
     * 获取异常
     */
    public static ErrorVo getErrorVo(String msg, Object... args) {
        return new ErrorVo(getErrorCode(msg), getErrorMsg(msg, args));
    }

    /**
     * Code-and-message pair returned by getErrorVo; Lombok supplies the accessors.
     */
    @Data
    public static class ErrorVo {
        @ApiModelProperty(value = "代码")
        private Integer code;
        @ApiModelProperty(value = "错误信息")
        private String msg;

        public ErrorVo() {
        }

        public ErrorVo(Integer code, String msg) {
            this.code = code;
            this.msg = msg;
        }

    }

    /**
     * One error code with its text per language. getMap reads these fields by the names
     * LanguageEnum.getField returns, so the field names must stay in step with that enum.
     */
    @Data
    public static class ErrorInfo {
        @ApiModelProperty(value = "代码")
        private Integer code;
        @ApiModelProperty(value = "中文")
        private String zh;
        @ApiModelProperty(value = "英文")
        private String en;
        @ApiModelProperty(value = "法语")
        private String fra;
        @ApiModelProperty(value = "繁体中文")
        private String cht;
        @ApiModelProperty(value = "蒙古语")
        private String mn;
    }
}
