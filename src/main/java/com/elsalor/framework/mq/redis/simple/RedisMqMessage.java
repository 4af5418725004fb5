package com.elsalor.framework.mq.redis.simple;

/**
 * Redis pub/sub 消息, 子类给出自己的 Channel
 */
public abstract class RedisMqMessage {

    /**
     * 消息发往的 Channel
     */
    public abstract String getChannel();
}
