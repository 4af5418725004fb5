/*
 * Integration tests on BaseTest, which supplies rest, token and post, for error handling, call
 * logging, SQL log levels and SpringHolder. Error cases post raw JSON through postRaw and check
 * that the handler answers with HTTP 200 and a message in the body. Logging cases attach a logback
 * ListAppender through capture and read the formatted lines back. Callers.Logged supplies the
 * methods whose logs and mapper levels are checked. The SQL level test also runs two overlapping
 * calls on two threads, ordered by two futures.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import cn.hutool.core.map.MapUtil;

import com.elsalor.example.api.ExampleErrorHandler;
import com.elsalor.example.mapper.DeptMapper;
import com.elsalor.framework.biz.aop.LoggerAspect;
import com.elsalor.framework.biz.aop.SqlLoggerAspect;
import com.elsalor.framework.core.base.ResultCode;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.SpringHolder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;

class ErrorAndLoggingTest extends BaseTest {

    @Autowired
    private ExampleErrorHandler errorHandler;

    @Autowired
    private Callers.Logged logged;

    /**
     * Sends the body as unparsed text so malformed JSON reaches the server. It carries the
     * BaseTest token in the Token header and fixes Accept-Language, which the asserted Chinese
     * validation messages rely on.
     */
    private ResponseEntity<Map> postRaw(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Token", token);
        headers.set("Accept-Language", "zh-CN");
        return rest.postForEntity(path, new HttpEntity<>(body, headers), Map.class);
    }

    @Test
    void errorsAnswerTheirMessagesWithStatus200() {
        // "{broken" cannot be parsed, so the handler returns its bad-request message while still
        // using status 200.
        ResponseEntity<Map> unreadable = postRaw("/api/listPageBy/dept/", "{broken");
        assertThat(unreadable.getStatusCodeValue()).isEqualTo(200);
        assertThat(unreadable.getBody()).containsEntry("msg", "Request params is incorrect!");
        assertThat(postRaw("/api/check/named", "{\"name\":\" \"}").getBody()).containsEntry("msg", "name:不能为空");
        assertThat(postRaw("/api/check/detail", "{\"id\":0}").getBody()).containsEntry("msg", "id必须大于零");
        assertThat(postRaw("/api/check/detail", "{}").getBody()).containsEntry("msg", "id不能为空");
        assertThat(postRaw("/api/check/detail", "{\"id\":3}").getBody()).containsEntry("data", 3);
        // This body parses but fails later with a different error, which gets the general
        // service-error message.
        ResponseEntity<Map> other = postRaw("/api/listPageBy/dept/", "{\"showFlags\":\"nope\"}");
        assertThat(other.getStatusCodeValue()).isEqualTo(200);
        assertThat(other.getBody()).containsEntry("msg", "Service running error!");
        // An unknown bean name is reported together with the entity class that was looked for.
        assertThat(post("/api/listPageBy/nothing/", MapUtil.empty()).get("msg"))
                .isEqualTo("bean=nothing,class not find=com.elsalor.example.entity.Nothing");
        // Calls the handler directly to check that a MsgException built from a ResultCode answers
        // with that code's description.
        assertThat(errorHandler.msgExceptionHandler(new MsgException(ResultCode.NEED_LOGIN), new MockHttpServletResponse())
                .getMsg()).isEqualTo(ResultCode.NEED_LOGIN.desc());
    }

    /**
     * The cast needs logback as the SLF4J binding. The started appender stays attached to the
     * logger after the test.
     */
    private static ListAppender<ILoggingEvent> capture(Class<?> clazz) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(clazz)).addAppender(appender);
        return appender;
    }

    private static List<String> lines(ListAppender<ILoggingEvent> appender) {
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    void loggerWritesParamsResultsTimesAndStacks() {
        ListAppender<ILoggingEvent> appender = capture(LoggerAspect.class);
        String name = Callers.Logged.class.getName();
        assertThat(logged.echo("hi")).isEqualTo("hi!");
        assertThat(lines(appender)).hasSize(2);
        assertThat(lines(appender).get(0)).isEqualTo("---> " + name + ".echo(\"hi\")");
        // The exit line carries the elapsed time and, after a newline, the returned value.
        assertThat(lines(appender).get(1)).startsWith("<--- " + name + ".echo, 耗时: ").endsWith("ms, 返回:\nhi!");
        // Clearing the list keeps lines from earlier calls out of the next assertions.
        appender.list.clear();
        logged.timed(3);
        // timed writes one combined line with arguments and time, not separate entry and exit
        // lines.
        assertThat(lines(appender)).singleElement().asString().startsWith(name + ".timed(3), 耗时: ");
        appender.list.clear();
        assertThatThrownBy(() -> logged.fails("x")).hasMessage("bad x");
        assertThat(lines(appender)).hasSize(2);
        // On failure, the second line names the call, the exception and its stack trace, which is
        // why it contains "\tat ".
        assertThat(lines(appender).get(1)).startsWith(name + ".fails(\"x\"), e=java.lang.IllegalStateException: bad x")
                .contains("\tat ");
    }

    @Test
    void sqlLoggerSetsAndRestoresMapperLevels() {
        // Pins the mapper logger at INFO so the test can see each call put that level back
        // afterwards.
        ch.qos.logback.classic.Logger mapperLogger = SqlLoggerAspect.getLogger(DeptMapper.class.getName());
        mapperLogger.setLevel(Level.INFO);
        // hidden reports WARN as the level seen during the call, and the level is INFO again once
        // it returns.
        assertThat(logged.hidden()).isEqualTo(Level.WARN);
        assertThat(mapperLogger.getLevel()).isEqualTo(Level.INFO);
        // The level is restored even when the call throws. seenLevel gives the DEBUG level that
        // shownThenFails had set.
        assertThatThrownBy(() -> logged.shownThenFails()).hasMessage("sql failed");
        assertThat(logged.seenLevel()).isEqualTo(Level.DEBUG);
        assertThat(mapperLogger.getLevel()).isEqualTo(Level.INFO);
        // calls overlapping on two threads end at the level from before both
        CompletableFuture<Void> inside = new CompletableFuture<>();
        CompletableFuture<Void> release = new CompletableFuture<>();
        // The other thread enters hiddenAround, signals inside, then blocks on release, so its
        // call stays open while this thread starts its own.
        CompletableFuture<Level> other = CompletableFuture.supplyAsync(() -> logged.hiddenAround(() -> {
            inside.complete(null);
            release.join();
        }));
        inside.join();
        // This thread's call starts while the other's is open, then releases it and waits for it
        // to finish. The two calls therefore end in the reverse order of their start.
        logged.hiddenAround(() -> {
            release.complete(null);
            other.join();
        });
        assertThat(mapperLogger.getLevel()).isEqualTo(Level.INFO);
        // A null level makes the logger inherit again, undoing the INFO set at the start.
        mapperLogger.setLevel(null);
    }

    @Test
    void springHolderNamesProfilesAndReportsBeansAndUrls() {
        // The no-argument form gives the active profile. The one-argument form maps a profile list
        // to another name: here "test" gives "pub" and "PUB,test" gives an empty string.
        assertThat(SpringHolder.getProfile()).isEqualTo("test");
        assertThat(SpringHolder.getProfile("test")).isEqualTo("pub");
        assertThat(SpringHolder.getProfile("PUB,test")).isEmpty();
        ListAppender<ILoggingEvent> appender = capture(SpringHolder.class);
        // loggerBeans logs beans with their types and the URLs they map; the assertions pick lines
        // out by prefix or content.
        SpringHolder.loggerBeans(ExampleApplication.class);
        assertThat(lines(appender)).anyMatch(line -> line.startsWith("apiController of Type"))
                .anyMatch(line -> line.startsWith("deptMapper of Type"))
                .anyMatch(line -> line.contains("url=/api/listPageBy/{bean}/"));
    }
}
