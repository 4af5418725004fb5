/*
 * Offers static access to one Spring bean that adds, acknowledges and deletes Redis Stream
 * entries. Each method delegates to the stream operations of RedisHolder's template.
 */
package com.elsalor.framework.mq.redis.streams;

import com.elsalor.framework.core.holder.RedisHolder;
import com.elsalor.framework.core.holder.SpringHolder;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.Record;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamRecords;
import org.springframework.stereotype.Component;

/**
 * MQ工具类
 */
@Component("redisStreamsHolder")
public class RedisStreamsHolder {

  private static final Logger log = LoggerFactory.getLogger(RedisStreamsHolder.class);

  private static RedisStreamsHolder holder = null;

  public static synchronized RedisStreamsHolder getHolder() {
    if (null == holder) {
      holder = SpringHolder.getBean("redisStreamsHolder");
    }
    return holder;
  }

  /**
   * Returns the RecordId that Redis assigns to the new entry; addMap and addRecord return the same
   * id as a string.
   */
  public RecordId sendMessage(String streamKey, Map<String, String> message) {
    MapRecord<String, String, String> record =
        StreamRecords.mapBacked(message).withStreamKey(streamKey);
    return RedisHolder.getRedisTemplate().opsForStream().add(record);
  }

  public String addMap(String streamKey, Map<String, String> value) {
    return RedisHolder.getRedisTemplate().opsForStream().add(streamKey, value).getValue();
  }

  public String addRecord(Record<String, Object> record) {
    return RedisHolder.getRedisTemplate().opsForStream().add(record).getValue();
  }

  /**
   * Returns how many of the given ids were acknowledged in the group; ids that are already
   * acknowledged or unknown are not counted.
   */
  public Long ack(String streamKey, String group, String... recordIds) {
    return RedisHolder.getRedisTemplate().opsForStream().acknowledge(streamKey, group, recordIds);
  }

  public Long del(String streamKey, String... recordIds) {
    return RedisHolder.getRedisTemplate().opsForStream().delete(streamKey, recordIds);
  }
}
