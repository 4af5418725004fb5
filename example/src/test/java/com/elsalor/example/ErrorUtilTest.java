/*
 * Tests ErrorUtil's message table. init loads entries holding a code plus Chinese, English and
 * French text. Each test binds a mock request whose "language" header chooses the language, and
 * unbind resets it after every test so no request carries over. Messages are looked up by code or
 * by their Chinese text and formatted with arguments; codes and error results are derived back
 * from the text.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.elsalor.framework.biz.util.ErrorUtil;
import com.elsalor.framework.core.base.Result;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ErrorUtilTest {

    private static ErrorUtil.ErrorInfo info(int code, String zh, String en, String fra) {
        ErrorUtil.ErrorInfo info = new ErrorUtil.ErrorInfo();
        info.setCode(code);
        info.setZh(zh);
        info.setEn(en);
        info.setFra(fra);
        return info;
    }

    @BeforeAll
    static void init() {
        // ErrorUtil.init is static, so one load before all tests serves every test.
        ErrorUtil.init(Arrays.asList(info(1001, "%s不存在", "%s not found", "%s introuvable"),
                info(1002, "用户", "user", "utilisateur")));
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    private static void language(String language) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("language", language);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @Test
    void messagesFollowTheRequestLanguage() {
        // With no request bound, the Chinese text is used.
        assertThat(ErrorUtil.getErrorMsg(1001, "用户")).isEqualTo("用户不存在");
        // A format not in the table is used as it is, and a null argument prints as "null".
        assertThat(ErrorUtil.getErrorMsg("%s:%s", null, "用户")).isEqualTo("null:用户");
        language("en_US");
        assertThat(ErrorUtil.getErrorMsg(1001, "用户")).isEqualTo("user not found");
        // A Chinese template works as a lookup key, and its English form is returned.
        assertThat(ErrorUtil.getErrorMsg("%s不存在", "user")).isEqualTo("user not found");
        language("fr_FR");
        assertThat(ErrorUtil.getErrorMsg(1001, "用户")).isEqualTo("utilisateur introuvable");
        // An unknown code gives "ERROR_" followed by the code, and unknown text comes back
        // unchanged.
        assertThat(ErrorUtil.getErrorMsg(9999)).isEqualTo("ERROR_9999");
        assertThat(ErrorUtil.getErrorMsg("未登记的")).isEqualTo("未登记的");
        language("zh_TW");
        // For zh_TW, entry 1002 gives an empty string.
        assertThat(ErrorUtil.getErrorMsg(1002)).isEmpty();
    }

    @Test
    void codesAndErrorResultsComeFromTheMessage() {
        language("en_US");
        // The Chinese text maps to its code, and unknown text falls back to 500.
        assertThat(ErrorUtil.getErrorCode("用户")).isEqualTo(1002);
        assertThat(ErrorUtil.getErrorCode("未登记的")).isEqualTo(500);
        // getError takes the code from the matched template and the message from the current
        // language, and marks the result unsuccessful.
        Result<Object> error = ErrorUtil.getError("%s不存在", "用户");
        assertThat(error.getCode()).isEqualTo(1001);
        assertThat(error.getMsg()).isEqualTo("user not found");
        assertThat(error.isSuccess()).isFalse();
        // The English text "user" also finds code 1002, and the given text is kept as the message.
        ErrorUtil.ErrorVo vo = ErrorUtil.getErrorVo("user");
        assertThat(vo.getCode()).isEqualTo(1002);
        assertThat(vo.getMsg()).isEqualTo("user");
    }
}
