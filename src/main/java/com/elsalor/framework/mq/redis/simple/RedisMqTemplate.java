/*
 * Publishes messages as JSON over Redis pub/sub and wraps each send with interceptor hooks.
 */
package com.elsalor.framework.mq.redis.simple;

import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 封装 RedisTemplate，方便发送消息
 */
@Component
public class RedisMqTemplate {

  /** Redis 操作模板 */
  private final RedisTemplate<String, ?> redisTemplate;

  /** 拦截器数组 */
  private final List<RedisMqInterceptor> interceptors = new ArrayList<>();

  /**
   * With interceptors A then B, the calls run A.before, B.before, publish, B.after, A.after. The
   * finally block runs the after hooks even when publishing or a before hook throws, and the
   * exception still propagates.
   */
  public <T extends RedisMqMessage> void send(T message) {
    try {
      sendMessageBefore(message);
      this.redisTemplate.convertAndSend(message.getChannel(), JSONUtil.toJsonStr(message));
    } finally {
      sendMessageAfter(message);
    }
  }

  public void addInterceptor(RedisMqInterceptor interceptor) {
    interceptors.add(interceptor);
  }

  private void sendMessageBefore(RedisMqMessage message) {
    interceptors.forEach((interceptor) -> interceptor.sendMessageBefore(message));
  }

  private void sendMessageAfter(RedisMqMessage message) {
    for (int i = interceptors.size() - 1; i >= 0; i--) {
      interceptors.get(i).sendMessageAfter(message);
    }
  }

  public RedisMqTemplate(final RedisTemplate<String, ?> redisTemplate) {
    this.redisTemplate = redisTemplate;
  }

  public RedisTemplate<String, ?> getRedisTemplate() {
    return redisTemplate;
  }

  /**
   * Returns the live list, so changes made through it affect later sends.
   */
  public List<RedisMqInterceptor> getInterceptors() {
    return interceptors;
  }
}
