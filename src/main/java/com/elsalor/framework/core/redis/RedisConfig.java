/*
 * Builds the application's RedisTemplate. Keys and hash keys are plain strings, and values are
 * JSON that carries their class names. Hash values are the same JSON, compressed with LZ4 behind a
 * four-byte length prefix. getJackson2JsonRedisSerializer is public and static, so other code can
 * build the same JSON format. Data written through this template needs a serializer set up the
 * same way to be read back.
 */
package com.elsalor.framework.core.redis;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4Factory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis序列化配置: String键, 带类型的JSON值, hash值再经LZ4压缩
 */
@Configuration
public class RedisConfig {

    @Bean(name = "redisTemplate")
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory factory) {
        Jackson2JsonRedisSerializer<Object> jsonSerializer = getJackson2JsonRedisSerializer();
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(jsonSerializer);
        template.setHashValueSerializer(new LZ4Serializer(jsonSerializer));
        template.afterPropertiesSet();
        return template;
    }

    /**
     * 带类型信息的JSON序列化, 读回时还原为原来的类
     */
    public static Jackson2JsonRedisSerializer<Object> getJackson2JsonRedisSerializer() {
        ObjectMapper mapper = new ObjectMapper();
        // Only fields are read and written, whatever their visibility. Getters such as
        // Result.getMapData therefore add no properties, and private fields round-trip without
        // setters.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Stored JSON that has properties the target class lacks is still read, with the extra
        // properties skipped.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // EVERYTHING with As.PROPERTY writes each object's class name into an "@class" property
        // and uses it when reading. A stored HashMap or entity therefore comes back as that class,
        // not as a generic map.
        mapper.activateDefaultTyping(mapper.getPolymorphicTypeValidator(), ObjectMapper.DefaultTyping.EVERYTHING, JsonTypeInfo.As.PROPERTY);
        Jackson2JsonRedisSerializer<Object> serializer = new Jackson2JsonRedisSerializer<>(Object.class);
        serializer.setObjectMapper(mapper);
        return serializer;
    }

    /**
     * 对内层序列化结果做LZ4压缩, 读取时先解压
     */
    public static class LZ4Serializer implements RedisSerializer<Object> {

        private final RedisSerializer<Object> serializer;

        public LZ4Serializer(RedisSerializer<Object> serializer) {
            this.serializer = serializer;
        }

        @Override
        public byte[] serialize(Object value) {
            byte[] bytes = serializer.serialize(value);
            if (bytes == null) {
                return null;
            }
            byte[] compressed = LZ4Factory.fastestInstance().fastCompressor().compress(bytes);
            // The layout is a four-byte big-endian original length followed by the LZ4 block. For
            // example, 1000 bytes of JSON that compress to 300 bytes are stored as 304 bytes.
            return ByteBuffer.allocate(Integer.BYTES + compressed.length).putInt(bytes.length).put(compressed).array();
        }

        @Override
        public Object deserialize(byte[] bytes) {
            // A value shorter than the length header cannot be decoded, so it reads as null.
            if (bytes == null || bytes.length < Integer.BYTES) {
                return null;
            }
            int length = ByteBuffer.wrap(bytes).getInt();
            // The fast decompressor needs the exact original length, which is why serialize stores
            // it first. The compressed data starts at offset 4.
            byte[] raw = LZ4Factory.fastestInstance().fastDecompressor().decompress(bytes, Integer.BYTES, length);
            return serializer.deserialize(raw);
        }
    }
}
