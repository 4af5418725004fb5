package com.elsalor.framework.mq.redis.simple;

/**
 * 拦截器接口
 */
public interface RedisMqInterceptor {

  /**
   * 发送消息之前
   *
   * @param message 消息内容
   */
  default void sendMessageBefore(final RedisMqMessage message) {}

  /**
   * 发送消息之后
   *
   * @param message 消息内容
   */
  default void sendMessageAfter(final RedisMqMessage message) {}

  /**
   * 消费消息之前
   *
   * @param message 消息内容
   */
  default void consumeMessageBefore(final RedisMqMessage message) {}

  /**
   * 消费消息之后
   *
   * @param message 消息内容
   */
  default void consumeMessageAfter(final RedisMqMessage message) {}
}
