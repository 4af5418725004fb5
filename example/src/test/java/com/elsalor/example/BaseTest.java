/*
 * Base of the integration tests, sharing one Spring Boot context with the pub and test profiles.
 * Before each test, the tables and the staff query cache are cleared and a login token for staff 1
 * of tenant 1 is minted. post sends JSON with that token in the Token header, and bindLogin puts
 * it on a mock request bound to the current thread for direct service calls.
 */
package com.elsalor.example;

import cn.hutool.core.map.MapUtil;

import com.elsalor.example.mapper.StaffMapper;
import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.core.holder.RedisHolder;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * One shared context for every test: the example app on a random port, real MariaDB and Redis.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles({"pub", "test"})
public abstract class BaseTest {

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * Logged in as staff 1 of tenant 1, as the app's own login code would do it.
     */
    protected String token;

    @BeforeEach
    void resetData() {
        // TRUNCATE also resets the auto-increment counters, so each test starts from empty tables
        // with new ids from 1.
        jdbc.execute("TRUNCATE TABLE dept");
        jdbc.execute("TRUNCATE TABLE staff");
        jdbc.execute("TRUNCATE TABLE dept_archive");
        jdbc.execute("TRUNCATE TABLE memo");
        jdbc.execute("TRUNCATE TABLE visit");
        // StaffMapper keeps query results in a Redis hash named after its class, and jdbc writes
        // bypass it, so the key is deleted to stop stale staff rows from an earlier test being
        // served.
        RedisHolder.getRedisTemplate().delete(StaffMapper.class.getName());
        // The name tester is what the save tests expect in create_by and update_by.
        token = LoginUtil.login(MapUtil.<String, Object>builder("id", 1L).put("tid", 1L).put("name", "tester")
                .put("perms", Arrays.asList("dept:*")).build());
    }

    /**
     * Runs the following calls as if inside a request carrying the token.
     */
    protected void bindLogin(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Token", token);
        // RequestContextHolder binds per thread, so only calls made from the test thread see this
        // login.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void unbindRequest() {
        // Unbinds the request so that a login bound in one test does not reach the next test on
        // the same thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.set("Token", token);
        }
        // JSON is read into a raw Map, so rows arrive as lists of maps and small numbers as
        // Integer.
        return rest.postForObject(path, new HttpEntity<>(body, headers), Map.class);
    }

    protected Map<String, Object> post(String path, Object body) {
        return post(path, body, token);
    }
}
