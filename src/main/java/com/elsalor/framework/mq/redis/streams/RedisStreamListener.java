/*
 * Base for stream consumers: onMessage prints the record, hands its value to doMessage, and
 * acknowledges the entry to the group only when doMessage returns true. The stream key, group and
 * consumer name come from subclasses.
 */
package com.elsalor.framework.mq.redis.streams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.stream.Record;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.stream.StreamListener;

public abstract class RedisStreamListener<K, V extends Record<K, ?>>
    implements StreamListener<K, V> {

  private static final Logger log = LoggerFactory.getLogger(RedisStreamListener.class);

  public abstract boolean doMessage(Object value);

  public abstract String getStreamKey();

  public abstract String getGroupName();

  public abstract String getConsumerName();

  @Override
  public void onMessage(V message) {
    RecordId id = message.getId();
    K stream = message.getStream();
    System.out.printf(
        "Received from stream %s, message ID: %s, body: %s%n",
        stream, id.getValue(), message.getValue());

    // 处理成功后确认消息
    boolean result = doMessage(message.getValue());
    // A false result or a thrown exception leaves the entry unacknowledged in the group's pending
    // list.
    if (result) {
      RedisStreamsHolder.getHolder().ack(getStreamKey(), getGroupName(), id.getValue());
    }
  }
}
