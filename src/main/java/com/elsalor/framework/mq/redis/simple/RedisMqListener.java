/*
 * Base class for Redis pub/sub consumers. A subclass names its message type as the type argument.
 * The constructor reads that type by reflection and takes the channel from a fresh instance of it.
 * Each raw message is parsed from UTF-8 JSON into that type and handed to the subclass's
 * onMessage, wrapped in the template's interceptors. setRedisMQTemplate must be called before the
 * first message arrives, because onMessage reads the interceptors from that template.
 */
package com.elsalor.framework.mq.redis.simple;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.json.JSONUtil;

import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

/**
 * Redis pub/sub 监听器, 子类的泛型 T 决定消息类型与 Channel
 */
public abstract class RedisMqListener<T extends RedisMqMessage> implements MessageListener {

    private final Class<T> messageType;

    private final String channel;

    private RedisMqTemplate redisMQTemplate;

    @SuppressWarnings("unchecked")
    protected RedisMqListener() {
        // This works only when the concrete class extends RedisMqListener directly with a concrete
        // type argument, as in class A extends RedisMqListener<OrderMsg>. A raw or deeper subclass
        // fails here with a ClassCastException.
        this.messageType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // The message class needs a no-argument constructor, and its getChannel must not depend on
        // instance data, since it is called on a blank instance.
        this.channel = ReflectUtil.newInstance(messageType).getChannel();
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        T messageObj = JSONUtil.toBean(new String(message.getBody(), StandardCharsets.UTF_8), messageType);
        List<RedisMqInterceptor> interceptors = redisMQTemplate.getInterceptors();
        try {
            interceptors.forEach(interceptor -> interceptor.consumeMessageBefore(messageObj));
            this.onMessage(messageObj);
        } finally {
            // After-hooks run in reverse order, and every one runs even when the handler or a
            // before-hook throws. With interceptors A and B the calls are A.before, B.before,
            // onMessage, B.after, A.after.
            for (int i = interceptors.size() - 1; i >= 0; i--) {
                interceptors.get(i).consumeMessageAfter(messageObj);
            }
        }
    }

    /**
     * 处理消息
     */
    public abstract void onMessage(T message);

    public String getChannel() {
        return channel;
    }

    public void setRedisMQTemplate(RedisMqTemplate redisMQTemplate) {
        this.redisMQTemplate = redisMQTemplate;
    }
}
