/*
 * Builds and starts a Redis Streams listener container and subscribes each RedisStreamListener
 * bean as a member of a consumer group. For every listener it first makes sure the stream key and
 * the group exist through initRedisStream. It then registers a subscription that reads only
 * entries not yet delivered to the group. Hash keys are read as strings, and hash values go
 * through RedisConfig.LZ4Serializer wrapping the shared Jackson serializer.
 */
package com.elsalor.framework.mq.redis.streams;

import com.elsalor.framework.core.holder.RedisHolder;
import com.elsalor.framework.core.redis.RedisConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.data.redis.stream.StreamMessageListenerContainer;
import org.springframework.data.redis.stream.Subscription;

/**
 * Redis Stream MQ 配置类
 */
@Configuration
public class RedisStreamConfig {

  private static final Logger log = LoggerFactory.getLogger(RedisStreamConfig.class);

  /**
   * Collects the Subscription handle that container.receive returns for each listener.
   */
  private List<Subscription> subscriptions = new ArrayList<>();

  @Bean
  public StreamMessageListenerContainer<String, MapRecord<String, Object, Object>>
      streamListenerContainer(
          RedisConnectionFactory factory,
          List<RedisStreamListener<String, MapRecord<String, Object, Object>>> listeners) {

    Jackson2JsonRedisSerializer<Object> jackson2JsonRedisSerializer =
        RedisConfig.getJackson2JsonRedisSerializer();

    // Each poll blocks up to 5 seconds and fetches at most 10 records per read.
    StreamMessageListenerContainer.StreamMessageListenerContainerOptions<
            String, MapRecord<String, Object, Object>>
        options =
            StreamMessageListenerContainer.StreamMessageListenerContainerOptions.builder()
                .pollTimeout(Duration.ofSeconds(5))
                .batchSize(10)
                .targetType(String.class)
                .keySerializer(new StringRedisSerializer())
                .hashKeySerializer(new StringRedisSerializer())
                .hashValueSerializer(new RedisConfig.LZ4Serializer(jackson2JsonRedisSerializer))
                .build();

    StreamMessageListenerContainer<String, MapRecord<String, Object, Object>> container =
        StreamMessageListenerContainer.create(factory, options);

    log.info("RedisStreamConfig streamListenerContainer={}", listeners.size());
    listeners.forEach(
        listener -> {
          String streamKey = listener.getStreamKey();
          String groupName = listener.getGroupName();

          log.info(
              "RedisStreamConfig listener={}, key={}, group={}",
              listener.getClass(),
              streamKey,
              groupName);
          // Must run before receive, since reading with a consumer group fails when the stream or
          // the group is missing.
          initRedisStream(streamKey, groupName);

          // 消费者消费订阅，从上次消费的位置之后开始读取
          Consumer consumer = Consumer.from(groupName, listener.getConsumerName());
          StreamOffset<String> streamOffset =
              StreamOffset.create(streamKey, ReadOffset.lastConsumed());
          // receive, unlike receiveAutoAck, leaves entries pending until the listener acknowledges
          // them.
          subscriptions.add(container.receive(consumer, streamOffset, listener));
        });

    // Starts polling once all subscriptions are registered, before the bean is returned.
    container.start();

    return container;
  }

  public void initRedisStream(String streamKey, String groupName) {
    // 初始化 RedisStream
    RedisTemplate<String, Object> redisTemplate = RedisHolder.getRedisTemplate();

    // A null reply from hasKey is not FALSE, so in that case the stream is not created.
    if (Boolean.FALSE.equals(redisTemplate.hasKey(streamKey))) {
      // Redis cannot create a group on a missing key without MKSTREAM, so a one-field entry is
      // added to make the stream exist.
      redisTemplate.opsForStream().add(streamKey, Collections.singletonMap("", ""));
      log.info("init redis stream={} success!", streamKey);
    }

    // 初始化 RedisStream group
    try {
      // Any exception here is logged at info level and ignored, including the error Redis raises
      // when the group already exists, so repeated startups pass.
      redisTemplate.opsForStream().createGroup(streamKey, groupName);
    } catch (Exception e) {
      log.info("init redis stream={}, group={} is exists!", streamKey, groupName);
    }
  }
}
