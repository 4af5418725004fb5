/*
 * Runs integration tests inside the BaseTest Spring context against a live Redis. They cover
 * RedisHolder load-once caching, the per-argument cache, the rate limits and the locking on
 * Callers.Jobs methods, the MyBatis cache kept in a Redis hash, pub/sub with nested send and
 * consume interceptors, and stream delivery with consumer-group acknowledgement. Tests share one
 * Redis and the Callers beans, so each first clears the keys, lists or queues it checks. Sleeps of
 * just over a second step past the rate-limit windows.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.map.MapUtil;

import com.elsalor.example.entity.Staff;
import com.elsalor.example.mapper.StaffMapper;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.RedisHolder;
import com.elsalor.framework.core.lock.LockHolder;
import com.elsalor.framework.mq.redis.simple.RedisMqTemplate;
import com.elsalor.framework.mq.redis.streams.RedisStreamsHolder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class RedisJobsTest extends BaseTest {

    @Autowired
    private Callers.Jobs jobs;

    @Autowired
    private Callers.DemoListener demoListener;

    @Autowired
    private Callers.DemoStreamListener streamListener;

    @Autowired
    private RedisMqTemplate redisMQTemplate;

    @Autowired
    private StaffMapper staffMapper;

    @Autowired
    private RedisTemplate<String, Object> redis;

    @Test
    void redisHolderLoadsOnceAndCachesNulls() {
        // Clearing the keys first means the first loop pass must call every loader.
        redis.delete(java.util.Arrays.asList("holder:plain", "holder:timed", "holder:null", "holder:hash", "holder:long"));
        AtomicInteger loads = new AtomicInteger();
        // In the first pass the loaders run in turn, so the counter reaches 1, 2 and 3, and the
        // null loader takes it to 4. The second pass must be served entirely from Redis, the null
        // included, so the count stays at 4.
        for (int i = 0; i < 2; i++) {
            assertThat(RedisHolder.<String>getIfNullSet("holder:plain", () -> "v" + loads.incrementAndGet())).isEqualTo("v1");
            assertThat(RedisHolder.<String>getIfNullSet("holder:timed", 60, () -> "t" + loads.incrementAndGet())).isEqualTo("t2");
            assertThat(RedisHolder.<String>getIfNullSet("holder:hash", "k", () -> "h" + loads.incrementAndGet())).isEqualTo("h3");
            // This loader leaves the counter alone and only checks that a Long comes back as a
            // Long.
            assertThat(RedisHolder.<Long>getIfNullSet("holder:long", () -> 2718L)).isEqualTo(2718L);
            assertThat(RedisHolder.<String>getIfNullSet("holder:null", () -> {
                loads.incrementAndGet();
                return null;
            })).isNull();
        }
        assertThat(loads.get()).isEqualTo(4);
        // The timed overload gives the key a TTL of at most 60 s, while the plain one leaves no
        // expiry (-1).
        assertThat(redis.getExpire("holder:timed")).isBetween(1L, 60L);
        assertThat(redis.getExpire("holder:plain")).isEqualTo(-1L);
        assertThat(RedisHolder.<String>getMayNull("holder:null")).isNull();

        // setAndBack runs its supplier even though the key already holds a value, overwrites the
        // key and returns the new value.
        assertThat(RedisHolder.setAndBack("holder:plain", 60, () -> "new")).isEqualTo("new");
        assertThat(RedisHolder.<String>getMayNull("holder:plain")).isEqualTo("new");
    }

    @Test
    void useRedisCachesPerArguments() {
        // Removes every key exactly 32 characters long, the shape these method-call cache entries
        // are assumed to have, so square(3) starts uncached.
        redis.delete(redis.keys("*").stream().filter(k -> k.length() == 32).collect(Collectors.toList()));
        int before = jobs.squareCalls().get();
        assertThat(jobs.square(3)).isEqualTo(9);
        assertThat(jobs.square(3)).isEqualTo(9);
        assertThat(jobs.squareCalls().get() - before).isEqualTo(1);
        assertThat(jobs.square(4)).isEqualTo(16);
        // The repeat square(3) hits the cache and adds nothing, while square(4) has new arguments
        // and runs, which gives 2.
        assertThat(jobs.squareCalls().get() - before).isEqualTo(2);
        // a failure reaches the caller and is not cached
        assertThatThrownBy(() -> jobs.square(-1)).hasRootCauseMessage("negative");
        assertThatThrownBy(() -> jobs.square(-1)).hasRootCauseMessage("negative");
        // Both failing calls reached the method, so the count is 2 successes plus 2 failures,
        // which is 4.
        assertThat(jobs.squareCalls().get() - before).isEqualTo(4);
    }

    private void bindRequest(String ip, String param) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr(ip);
        if (param != null) {
            request.setParameter("q", param);
        }
        // Binding the mock request to this thread lets code that reads the current request see the
        // IP and the q parameter.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @Test
    void limitCountsPerMethodParamsAndIp() throws Exception {
        // The wait puts the calls into a fresh window, and the nanoTime body gives them arguments
        // that no earlier run has counted.
        Thread.sleep(1100);
        Map<String, Object> body = MapUtil.of("a", System.nanoTime());
        assertThat(jobs.customer(body)).isEqualTo("ok");
        assertThat(jobs.customer(body)).isEqualTo("ok");
        // Two identical calls in one window pass and the third is refused. Other arguments,
        // another method, and a call with a bound request are each counted separately.
        assertThatThrownBy(() -> jobs.customer(body)).hasMessage("限制了接口访问频率，请稍后再试");
        assertThat(jobs.customer(MapUtil.of("a", "other"))).isEqualTo("ok");
        assertThat(jobs.otherCustomer()).isEqualTo("ok");
        bindRequest("10.0.0.1", "x");
        assertThat(jobs.customer(body)).isEqualTo("ok");

        assertThat(jobs.byIp()).isEqualTo("ok");
        assertThatThrownBy(() -> jobs.byIp()).isInstanceOf(MsgException.class);
        bindRequest("10.0.0.2", "y");
        assertThat(jobs.byIp()).isEqualTo("ok");

        // After the window passes, both counters have reset.
        Thread.sleep(1100);
        assertThat(jobs.customer(body)).isEqualTo("ok");
        bindRequest("10.0.0.1", "x");
        assertThat(jobs.byIp()).isEqualTo("ok");
    }

    private static boolean overlap(long[] a, long[] b) {
        // Each run record holds a start at index 1 and an end at index 2; two runs overlap when
        // each one starts before the other ends.
        return a[1] < b[2] && b[1] < a[2];
    }

    @Test
    void redisLockSerialisesTheSameFirstArgument() throws Exception {
        jobs.lockRuns().clear();
        // Two 400 ms runs on the same first argument must not overlap, while runs on different
        // arguments are expected to run in parallel.
        CompletableFuture.allOf(CompletableFuture.runAsync(() -> lockedQuietly("same")),
                CompletableFuture.runAsync(() -> lockedQuietly("same"))).get(30, TimeUnit.SECONDS);
        assertThat(overlap(jobs.lockRuns().get(0), jobs.lockRuns().get(1))).isFalse();

        jobs.lockRuns().clear();
        CompletableFuture.allOf(CompletableFuture.runAsync(() -> lockedQuietly("one")),
                CompletableFuture.runAsync(() -> lockedQuietly("two"))).get(30, TimeUnit.SECONDS);
        assertThat(overlap(jobs.lockRuns().get(0), jobs.lockRuns().get(1))).isTrue();

        assertThatThrownBy(() -> jobs.failing("x")).isInstanceOf(MsgException.class).hasMessage("boom x");
        // When the body throws, the caller gets a MsgException with the given message instead of
        // the inner exception. The next lock on "k" succeeding shows the lock was released after
        // the failure.
        assertThatThrownBy(() -> LockHolder.getLockHolder().lock("k", "busy", () -> {
            throw new IllegalStateException("inner");
        })).isInstanceOf(MsgException.class).hasMessage("busy");
        assertThat(LockHolder.getLockHolder().lock("k", 1, () -> "done")).isEqualTo("done");
    }

    private void lockedQuietly(String key) {
        try {
            jobs.locked(key, 400);
        } catch (InterruptedException e) {
            // InterruptedException is rethrown unchecked so the call fits a Runnable.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void mybatisRedisCachesSelectsUntilTheMapperWrites() {
        // The row is written over plain JDBC, so the mapper cache does not know about it.
        jdbc.update("INSERT INTO staff(id, name, tid) VALUES (1, '原名', 1)");
        String cache = StaffMapper.class.getName();
        assertThat(staffMapper.selectById(1L).getName()).isEqualTo("原名");
        // The first select stores one entry in a hash named after the mapper class.
        assertThat(redis.opsForHash().size(cache)).isEqualTo(1L);
        jdbc.update("UPDATE staff SET name = '改过' WHERE id = 1");
        // A change made outside the mapper is not seen; the cached name is returned.
        assertThat(staffMapper.selectById(1L).getName()).isEqualTo("原名");
        assertThat(staffMapper.selectCount(null)).isEqualTo(1L);
        assertThat(staffMapper.selectCount(null)).isEqualTo(1L);

        Staff staff = new Staff();
        staff.setId(1L);
        staff.setAge(30);
        // A write through the mapper removes the whole hash, so the next select reads the updated
        // row.
        staffMapper.updateById(staff);
        assertThat(redis.hasKey(cache)).isFalse();
        assertThat(staffMapper.selectById(1L).getName()).isEqualTo("改过");
    }

    @Test
    void pubSubReachesTheListenerThroughTheInterceptors() throws Exception {
        // EVENTS is a shared static list, so it is cleared before the interceptors record into it.
        Callers.EVENTS.clear();
        Callers.DemoMessage message = new Callers.DemoMessage();
        message.setText("你好");
        message.setNumber(42L);
        redisMQTemplate.send(message);
        Callers.DemoMessage received = demoListener.received.poll(10, TimeUnit.SECONDS);
        assertThat(received).isNotNull();
        assertThat(received.getText()).isEqualTo("你好");
        assertThat(received.getNumber()).isEqualTo(42L);
        // The pause gives the after-interceptors, which finish after the listener has handed over
        // the message, time to record.
        Thread.sleep(200);
        // Interceptors nest: the befores run in order 1, 2 and the afters in reverse, 2, 1;
        // consumption wraps the listener the same way.
        assertThat(Callers.EVENTS.stream().filter(e -> e.startsWith("send")))
                .containsExactly("send-before-1", "send-before-2", "send-after-2", "send-after-1");
        assertThat(Callers.EVENTS.stream().filter(e -> e.startsWith("consume")))
                .containsExactly("consume-before-1", "consume-before-2", "consume", "consume-after-2", "consume-after-1");
    }

    @Test
    void streamMessagesAreDeliveredAndAcknowledged() throws Exception {
        // The queue is cleared so the polls below see only this test's messages.
        streamListener.received.clear();
        RedisStreamsHolder holder = RedisStreamsHolder.getHolder();
        String acked = holder.sendMessage("demo-stream", MapUtil.of("text", "你好")).getValue();
        assertThat(streamListener.received.poll(15, TimeUnit.SECONDS)).isEqualTo("你好");
        String pending = holder.sendMessage("demo-stream", MapUtil.of("text", "no")).getValue();
        assertThat(streamListener.received.poll(15, TimeUnit.SECONDS)).isEqualTo("no");

        // The test expects the first message to have been acknowledged by the listener and the
        // second to be left pending in demo-group.
        assertThat(redis.opsForStream().pending("demo-stream", "demo-group", Range.unbounded(), 100).stream()
                .map(p -> p.getIdAsString())).contains(pending).doesNotContain(acked);
        // Acknowledging one entry returns 1, deleting both entries returns 2, and afterwards
        // neither id is in the stream.
        assertThat(holder.ack("demo-stream", "demo-group", pending)).isEqualTo(1L);
        assertThat(holder.del("demo-stream", acked, pending)).isEqualTo(2L);
        assertThat(redis.opsForStream().range("demo-stream", Range.unbounded()).stream().map(r -> r.getId().getValue()))
                .doesNotContain(acked, pending);
    }
}
