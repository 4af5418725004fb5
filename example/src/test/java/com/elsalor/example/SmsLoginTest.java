/*
 * Runs integration tests for SMS-code login and the request filter. A child JVM runs a gateway
 * script on port 18090 that appends each sent message as a tab-separated line to a temp outbox
 * file, and the tests read the codes back from that file. They exercise SmsHolder validation and
 * rate limiting, login through /api/login, the filter's 401 and CORS answers, permission checks on
 * /api/me, and the TokenHolder and LoginUtil token readers. The gateway is started once per class
 * and destroyed afterwards, and before each test the outbox, the SMS limit keys and staff row 7
 * are reset.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.map.MapUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.jwt.JWTUtil;

import com.elsalor.example.api.ExampleProxyRest;
import com.elsalor.example.api.LoginController;
import com.elsalor.framework.biz.holder.SmsHolder;
import com.elsalor.framework.biz.holder.TokenHolder;
import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.core.base.ResultCode;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.RedisHolder;
import com.elsalor.framework.core.holder.RequestHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

class SmsLoginTest extends BaseTest {

    private static Process gateway;
    private static Path outbox;

    @Autowired
    private LoginController loginController;

    @Autowired
    private ExampleProxyRest exampleProxyRest;

    /**
     * The SMS stand-in on the port that the surefire HTTP_PROXY setting names.
     */
    @BeforeAll
    static void startGateway() throws Exception {
        // The temp file's path is passed to the gateway, which writes every sent message into it.
        outbox = Files.createTempFile("outbox", ".txt");
        // Launches the same JDK's java binary so the gateway script runs as a single source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        gateway = new ProcessBuilder(java, "../stubs/SmsGateway.java", "18090", outbox.toString()).inheritIO().start();
        // The loop polls the port up to 100 times at 100 ms each, about 10 s in all. If the port
        // never opens, the loop ends quietly and the tests fail later.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", 18090)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopGateway() {
        gateway.destroy();
    }

    @BeforeEach
    void clearOutboxAndLimits() throws Exception {
        Files.write(outbox, new byte[0]);
        // Removing the _api_sms_ keys clears send limits left by earlier tests, so each test's
        // first send passes.
        RedisHolder.getRedisTemplate().delete(RedisHolder.getRedisTemplate().keys("_api_sms_*"));
        // Staff 7's phone and perms are what the login and permission checks below rely on.
        jdbc.update("INSERT INTO staff(id, name, phone, perms, tid) VALUES (7, '登录者', '13900000007', 'staff:info,list;dept:*', 3)");
    }

    private List<String> outboxLines() throws Exception {
        return Files.readAllLines(outbox, StandardCharsets.UTF_8);
    }

    private String codeFromOutbox() throws Exception {
        List<String> lines = outboxLines();
        // The last outbox line is the newest. Its fields are phone, sign, template and JSON
        // params, so index 3 holds the JSON and its "code" is read.
        return JSONUtil.parseObj(lines.get(lines.size() - 1).split("\t")[3]).getStr("code");
    }

    private ResponseEntity<Map> get(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set("Token", token);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
    }

    private String loginAs(String perms) {
        // Logs in directly without SMS. A null perms gives an empty list, otherwise a one-element
        // list, and the result is the login token.
        return LoginUtil.login(MapUtil.<String, Object>builder("id", 7L).put("tid", 3L).put("name", "登录者")
                .put("perms", perms == null ? Collections.emptyList() : Collections.singletonList(perms)).build());
    }

    @Test
    void smsCodeIsSentCheckedAndRateLimited() throws Exception {
        String smsToken = (String) post("/api/sms/13900000007", null, null).get("data");
        assertThat(outboxLines()).hasSize(1);
        assertThat(outboxLines().get(0)).startsWith("13900000007\t示例\tSMS_000001\t");
        String code = codeFromOutbox();

        // The SMS token must not carry the code in its payload.
        assertThat(JWTUtil.parseToken(smsToken).getPayloads().toString()).doesNotContain(code);
        SmsHolder sms = SmsHolder.getHolder();
        // A code is good only once; a wrong code, another phone, or an unknown token all fail, and
        // an empty code throws.
        assertThat(sms.validSmsCode("13900000007", code, smsToken)).isTrue();
        assertThat(sms.validSmsCode("13900000007", code, smsToken)).isFalse();
        // The guess is chosen so that it can never equal the real code.
        assertThat(sms.validSmsCode("13900000007", code.equals("111111") ? "222222" : "111111", smsToken)).isFalse();
        assertThat(sms.validSmsCode("13900000008", code, smsToken)).isFalse();
        assertThat(sms.validSmsCode("13900000007", code, "unknown")).isFalse();
        assertThatThrownBy(() -> sms.validSmsCode("13900000007", "", smsToken)).hasMessage("验证码不能为空");

        // A second send to the same phone is refused with the rate-limit message, and no new
        // outbox line appears.
        assertThat(post("/api/sms/13900000007", null, null).get("msg")).isEqualTo("限制了接口访问频率，请稍后再试");
        assertThat(outboxLines()).hasSize(1);

        // An empty sign name makes the gateway answer with an error code, which surfaces in a
        // MsgException; nothing is written to the outbox.
        assertThatThrownBy(() -> sms.sendBackCode("", "SMS_000001", "13900000007")).isInstanceOf(MsgException.class)
                .hasMessageContaining("isv.MISSING_PARAMETERS");
        assertThat(outboxLines()).hasSize(1);

        // five wrong guesses use the code up
        String guessed = sms.sendBackToken("示例", "SMS_000001", "13900000007");
        for (int i = 0; i < 5; i++) {
            assertThat(sms.validSmsCode("13900000007", "000000", guessed)).isFalse();
        }
        // Even the correct code fails after the five wrong tries.
        assertThat(sms.validSmsCode("13900000007", codeFromOutbox(), guessed)).isFalse();
    }

    @Test
    void loginWithTheCodeOpensTheApi() throws Exception {
        String smsToken = (String) post("/api/sms/13900000007", null, null).get("data");
        Map<String, Object> login = post("/api/login", MapUtil.builder().put("phone", "13900000007")
                .put("code", codeFromOutbox()).put("token", smsToken).build(), null);
        String token = (String) login.get("data");
        assertThat(LoginUtil.getInfo(token)).containsEntry("name", "登录者");
        assertThat(post("/api/listPageBy/dept/", Collections.emptyMap(), token).get("success")).isEqualTo(true);
        assertThat(post("/api/login", MapUtil.builder().put("phone", "13900000007").put("code", "0")
                .put("token", smsToken).build(), null).get("msg")).isEqualTo("验证码错误");
        // A code that has already been used to log in is refused on a second login.
        assertThat(post("/api/login", MapUtil.builder().put("phone", "13900000007").put("code", codeFromOutbox())
                .put("token", smsToken).build(), null).get("msg")).isEqualTo("验证码错误");
    }

    @Test
    void filterNeedsLoginOutsidePubUrlsAndAnswersCors() {
        // Both a missing token and an unknown one get a 401 with NEED_LOGIN, and the CORS origin
        // header is set even on the refusal.
        for (String token : new String[]{null, "unknown"}) {
            ResponseEntity<Map> denied = get("/api/me", token);
            assertThat(denied.getStatusCodeValue()).isEqualTo(401);
            assertThat(denied.getBody()).containsEntry("code", ResultCode.NEED_LOGIN.code());
            assertThat(denied.getHeaders().getAccessControlAllowOrigin()).isEqualTo("*");
        }
        assertThat(rest.exchange("/api/me", HttpMethod.HEAD, HttpEntity.EMPTY, String.class).getStatusCodeValue()).isEqualTo(401);
        // exact entry, and a "*" entry matching one segment only
        assertThat(post("/api/login", MapUtil.of("phone", "1"), null).get("msg")).isEqualTo("验证码不能为空");
        // "/api/sms/a/b" has two segments after the "*" entry's prefix, so it is not public and
        // gets 401.
        assertThat(post("/api/sms/a/b", null, null)).containsEntry("code", 401);
        // An OPTIONS preflight is answered 200 without a token and lists Token among the allowed
        // headers.
        ResponseEntity<String> options = rest.exchange("/api/listPageBy/dept/", HttpMethod.OPTIONS, HttpEntity.EMPTY, String.class);
        assertThat(options.getStatusCodeValue()).isEqualTo(200);
        assertThat(options.getHeaders().getFirst("Access-Control-Allow-Headers")).contains("Token");
    }

    @Test
    void permAuthChecksThePerms() {
        // staff:* and staff:info,list both pass, while dept:* or no perms at all are refused.
        assertThat(get("/api/me", loginAs("staff:*")).getBody()).containsEntry("success", true);
        assertThat(get("/api/me", loginAs("staff:info,list")).getBody()).containsEntry("success", true);
        assertThat(get("/api/me", loginAs("dept:*")).getBody()).containsEntry("msg", "权限受限制");
        assertThat(get("/api/me", loginAs(null)).getBody()).containsEntry("msg", "权限受限制");
        // Calling the controller directly, with no login, still fails, so the check is applied on
        // the bean as well as through HTTP.
        assertThatThrownBy(() -> loginController.me()).hasMessage("权限受限制");
    }

    public static class LoginDto {
        public Long id;
        public Long tid;
        public String name;
    }

    @Test
    void tokenReadersNeedTheLogin() {
        // A bare request has no token: the MayNull reader gives null, the NotNull reader throws
        // NEED_LOGIN, and the proxy's id readers return 0.
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertThat(TokenHolder.getHolder().getTokenDtoMayNull(request, LoginDto.class)).isNull();
        assertThatThrownBy(() -> TokenHolder.getHolder().getTokenDtoNotNull(request, LoginDto.class))
                .hasMessage(ResultCode.NEED_LOGIN.desc());
        assertThatThrownBy(() -> exampleProxyRest.getUserInfoByToken()).hasMessage(ResultCode.NEED_LOGIN.desc());
        assertThat(exampleProxyRest.getUserIdByToken()).isZero();
        assertThat(exampleProxyRest.getTidByToken()).isZero();

        String token = loginAs("staff:*");
        // bindLogin attaches the token to the current request so RequestHolder and the proxy can
        // read it.
        bindLogin(token);
        LoginDto dto = TokenHolder.getHolder().getTokenDtoNotNull(RequestHolder.getRequestMayNull(), LoginDto.class);
        assertThat(dto.name).isEqualTo("登录者");
        assertThat(dto.tid).isEqualTo(3L);
        assertThat(exampleProxyRest.getUserIdByToken()).isEqualTo(7L);
        assertThat(exampleProxyRest.getTidByToken()).isEqualTo(3L);

        // After the TTL is cut to 5 s, isLogin with true must extend it beyond 5 s again.
        RedisHolder.getRedisTemplate().expire("LOGIN_TOKEN_" + token, 5, TimeUnit.SECONDS);
        assertThat(LoginUtil.isLogin(token, true)).isTrue();
        assertThat(RedisHolder.getRedisTemplate().getExpire("LOGIN_TOKEN_" + token)).isGreaterThan(5L);
        assertThat(LoginUtil.isLogin("unknown", true)).isFalse();
    }
}
