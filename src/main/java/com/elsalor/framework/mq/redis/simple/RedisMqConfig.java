/*
 * Builds the Redis pub/sub beans: a RedisMqTemplate over the StringRedisTemplate, and a listener
 * container that subscribes each RedisMqListener bean to its channel. Every RedisMqInterceptor
 * bean is attached to the template. The container bean takes the template bean as a parameter, so
 * Spring creates the template first and the container reuses its connection factory.
 */
package com.elsalor.framework.mq.redis.simple;

import com.elsalor.framework.core.redis.RedisConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

/**
 * Redis MQ 配置类
 */
@Component
@AutoConfigureAfter({RedisConfig.class})
public class RedisMqConfig {

  private static final Logger log = LoggerFactory.getLogger(RedisMqConfig.class);

  // Interceptors are added in the order Spring supplies the list. That order sets the order of
  // their before hooks, and the reverse order of their after hooks.
  @Bean
  public RedisMqTemplate redisMQTemplate(
      StringRedisTemplate redisTemplate, List<RedisMqInterceptor> interceptors) {

    // 创建 RedisMqTemplate 对象
    final RedisMqTemplate redisMQTemplate = new RedisMqTemplate(redisTemplate);
    log.debug("redisMQTemplate=>{}", redisTemplate);

    // 添加到 interceptors 中
    interceptors.forEach(redisMQTemplate::addInterceptor);
    return redisMQTemplate;
  }

  @Bean
  public RedisMessageListenerContainer redisMessageListenerContainer(
      RedisMqTemplate redisMQTemplate, List<RedisMqListener<?>> listeners) {
    RedisMessageListenerContainer container = new RedisMessageListenerContainer();
    container.setConnectionFactory(
        redisMQTemplate.getRedisTemplate().getRequiredConnectionFactory());
    listeners.forEach(
        listener -> {
          // Injecting the template before registration lets a listener reach it from the moment it
          // is subscribed.
          listener.setRedisMQTemplate(redisMQTemplate);
          container.addMessageListener(listener, new ChannelTopic(listener.getChannel()));
          log.info(
              "[RedisMqListenerContainer][注册 Channel({}) 对应的监听器({})]",
              listener.getChannel(),
              listener.getClass().getName());
        });
    return container;
  }
}
