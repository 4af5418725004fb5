/*
 * Supplies the beans that the framework feature tests call into: a controller with validated
 * bodies, and methods under the logging, SQL-logging, Redis cache, rate-limit and Redis lock
 * annotations. It also holds a Redis message with its listener, two ordered interceptors and a
 * Redis stream listener. The listeners and interceptors write to the static EVENTS list and to
 * blocking queues, so a test can wait for delivery and then check the order of the hooks.
 */
package com.elsalor.example;

import ch.qos.logback.classic.Level;

import com.elsalor.example.mapper.DeptMapper;
import com.elsalor.framework.biz.ano.Limit;
import com.elsalor.framework.biz.ano.LimitType;
import com.elsalor.framework.biz.ano.Logger;
import com.elsalor.framework.biz.ano.RedisLock;
import com.elsalor.framework.biz.ano.SqlLogger;
import com.elsalor.framework.biz.ano.UseRedis;
import com.elsalor.framework.biz.aop.SqlLoggerAspect;
import com.elsalor.framework.core.base.Result;
import com.elsalor.framework.core.dto.DetailReq;
import com.elsalor.framework.mq.redis.simple.RedisMqInterceptor;
import com.elsalor.framework.mq.redis.simple.RedisMqListener;
import com.elsalor.framework.mq.redis.simple.RedisMqMessage;
import com.elsalor.framework.mq.redis.streams.RedisStreamListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.core.annotation.Order;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The caller's part of the jobs under test: annotated methods, a message, listeners, interceptors,
 * a controller with validated bodies.
 */
public class Callers {

    public static class NamedReq {
        @NotBlank(message = "不能为空")
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @RestController
    @RequestMapping("/api/check")
    public static class CheckController {
        @PostMapping("/named")
        public Result<String> named(@Valid @RequestBody NamedReq req) {
            return Result.ok(req.getName());
        }

        @PostMapping("/detail")
        public Result<Long> detail(@Valid @RequestBody DetailReq req) {
            return Result.ok(req.getId());
        }
    }

    /**
     * Each method pairs one logging annotation setting with something a test can observe: a
     * changed return value, a thrown exception, or the DeptMapper logger level seen during the
     * call.
     */
    @Component
    public static class Logged {
        /**
         * Set by shownThenFails before it throws, so the level seen inside stays readable after
         * the exception.
         */
        private Level seenLevel;

        @Logger(param = true, back = true)
        public String echo(String text) {
            return text + "!";
        }

        @Logger(time = true)
        public int timed(int n) {
            return n;
        }

        /**
         * Always throws, which covers a logged call that fails with its parameters logged.
         */
        @Logger(param = true)
        public void fails(String text) {
            throw new IllegalStateException("bad " + text);
        }

        @SqlLogger(mappers = DeptMapper.class)
        public Level hidden() {
            // Reads the level while the advice is in effect, for comparison with the level read
            // after the call.
            return SqlLoggerAspect.getLogger(DeptMapper.class.getName()).getLevel();
        }

        @SqlLogger(mappers = DeptMapper.class, hide = false)
        public void shownThenFails() {
            // With hide = false and a failure, the level seen inside is stored before throwing, so
            // it can be compared with the level after the failed call.
            seenLevel = SqlLoggerAspect.getLogger(DeptMapper.class.getName()).getLevel();
            throw new IllegalStateException("sql failed");
        }

        @SqlLogger(mappers = DeptMapper.class)
        public Level hiddenAround(Runnable inner) {
            // The action runs inside this advised call, for example another @SqlLogger method, and
            // the level is read after it has finished, which covers nested use.
            inner.run();
            return SqlLoggerAspect.getLogger(DeptMapper.class.getName()).getLevel();
        }

        public Level seenLevel() {
            return seenLevel;
        }
    }

    @Component
    public static class Jobs {
        /**
         * Counts how often square's body really runs; calls answered without running it leave the
         * count unchanged.
         */
        private final AtomicInteger squareCalls = new AtomicInteger();
        /**
         * Each run adds its key's hashCode with start and end times in milliseconds;
         * CopyOnWriteArrayList lets several threads append without extra locking.
         */
        private final List<long[]> lockRuns = new CopyOnWriteArrayList<>();

        public AtomicInteger squareCalls() {
            return squareCalls;
        }

        public List<long[]> lockRuns() {
            return lockRuns;
        }

        @UseRedis(prefix = "square", second = 2)
        public Integer square(int n) {
            // Counting before the check means square(-1) is counted once and then throws.
            squareCalls.incrementAndGet();
            if (n < 0) {
                throw new IllegalArgumentException("negative");
            }
            return n * n;
        }

        /**
         * customer takes a body and otherCustomer takes none, under the same period 1 and count 2,
         * so a test can compare how the limit treats the two.
         */
        @Limit(period = 1, count = 2)
        public String customer(@RequestBody Map<String, Object> body) {
            return "ok";
        }

        @Limit(period = 1, count = 2)
        public String otherCustomer() {
            return "ok";
        }

        @Limit(period = 1, limitType = LimitType.IP, param = false)
        public String byIp() {
            return "ok";
        }

        @RedisLock(prefix = "job")
        public void locked(String key, long millis) throws InterruptedException {
            // Timestamps around the sleep let a test see whether two runs for the same key
            // overlapped.
            long start = System.currentTimeMillis();
            Thread.sleep(millis);
            lockRuns.add(new long[]{key.hashCode(), start, System.currentTimeMillis()});
        }

        @RedisLock(prefix = "failing")
        public void failing(String key) {
            throw new IllegalStateException("boom " + key);
        }
    }

    public static class DemoMessage extends RedisMqMessage {
        private String text;
        private Long number;

        /**
         * Messages of this type travel on demo-channel; text and number are fields a test compares
         * after delivery.
         */
        @Override
        public String getChannel() {
            return "demo-channel";
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Long getNumber() {
            return number;
        }

        public void setNumber(Long number) {
            this.number = number;
        }
    }

    /**
     * Static and thread-safe, it records send, consume and hook events in arrival order across
     * listener threads, and keeps its entries across tests unless a test clears it.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Component
    public static class DemoListener extends RedisMqListener<DemoMessage> {
        /**
         * A blocking queue lets a test wait, with a timeout, until a message has arrived.
         */
        final BlockingQueue<DemoMessage> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(DemoMessage message) {
            // Records consume before queueing, so a test that finds the message in the queue also
            // finds the event.
            EVENTS.add("consume");
            received.add(message);
        }
    }

    /**
     * Records each hook with its own number.
     */
    abstract static class RecordingInterceptor implements RedisMqInterceptor {
        /**
         * The number tags each entry, e.g. send-before-1 for the first interceptor, so EVENTS
         * shows which interceptor ran each hook and in what order.
         */
        private final String number;

        RecordingInterceptor(String number) {
            this.number = number;
        }

        @Override
        public void sendMessageBefore(RedisMqMessage message) {
            EVENTS.add("send-before-" + number);
        }

        @Override
        public void sendMessageAfter(RedisMqMessage message) {
            EVENTS.add("send-after-" + number);
        }

        @Override
        public void consumeMessageBefore(RedisMqMessage message) {
            EVENTS.add("consume-before-" + number);
        }

        @Override
        public void consumeMessageAfter(RedisMqMessage message) {
            EVENTS.add("consume-after-" + number);
        }
    }

    @Order(1)
    @Component
    public static class FirstInterceptor extends RecordingInterceptor {
        public FirstInterceptor() {
            super("1");
        }
    }

    @Order(2)
    @Component
    public static class SecondInterceptor extends RecordingInterceptor {
        public SecondInterceptor() {
            super("2");
        }
    }

    /**
     * Acknowledges every message except "no"; the container hands on a one-field entry's value.
     */
    @Component
    public static class DemoStreamListener extends RedisStreamListener<String, MapRecord<String, Object, Object>> {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public boolean doMessage(Object value) {
            // Every value is queued before the verdict, so a test sees 'no' arrive even though it
            // is the one left unacknowledged.
            received.add(value);
            return !"no".equals(value);
        }

        @Override
        public String getStreamKey() {
            return "demo-stream";
        }

        @Override
        public String getGroupName() {
            return "demo-group";
        }

        @Override
        public String getConsumerName() {
            return "demo-consumer";
        }
    }
}
