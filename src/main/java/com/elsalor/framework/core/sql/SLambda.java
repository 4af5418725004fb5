/*
 * Recovers which class and method a serializable lambda points to, keeping only the implementing
 * class name and the method name. Extraction tries a proxy route, then writeReplace, then a
 * serialization round trip. Results are cached by the lambda's generated class name behind weak
 * references, so an entry that has been collected is simply extracted again.
 */
package com.elsalor.framework.core.sql;

import com.baomidou.mybatisplus.core.toolkit.ClassUtils;
import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;
import com.baomidou.mybatisplus.core.toolkit.support.IdeaProxyLambdaMeta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SLambda implements Serializable {

    /**
     * Deserializing into this class succeeds only while this value equals the one stored in the
     * serialized lambda stream, so it must not change.
     */
    private static final long serialVersionUID = 8025925345765570181L;
    /**
     * 实现类
     */
    private String implClass;
    /**
     * 方法名
     */
    private String implMethodName;
    private static Map<String, WeakReference<SLambda>> FUNC_CACHE = new ConcurrentHashMap<>();

    /**
     * 获取 SerializedLambda 对应的类信息
     */
    public String getImplClassName() {
        // Serialized lambdas give class names in slash form, e.g. com/app/User becomes
        // com.app.User.
        return this.implClass.replace('/', '.');
    }

    /**
     * 获取 SerializedLambda 对应的方法名信息
     */
    public String getImplMethodName() {
        return this.implMethodName;
    }

    public Class<?> getImplClass() {
        return ClassUtils.toClassConfident(this.getImplClassName());
    }


    /**
     * 通过反序列化转换
     */
    public static <T> SLambda extractBySerialize(SFunc<T, ?> func) {
        // A Proxy has no writeReplace to call, so its class and method come from the proxy
        // metadata helper instead.
        if (func instanceof Proxy) {
            IdeaProxyLambdaMeta proxyLambdaMeta = new IdeaProxyLambdaMeta((Proxy) func);
            return new SLambda(proxyLambdaMeta.getInstantiatedClass().getName(), proxyLambdaMeta.getImplMethodName());
        }
        try {
            // A serializable lambda carries a private writeReplace method that returns a
            // SerializedLambda; calling it reflectively avoids a full serialization round trip.
            Method method = func.getClass().getDeclaredMethod("writeReplace");
            SerializedLambda serializedLambda = (SerializedLambda) ReflectionKit.setAccessible(method).invoke(func);
            return new SLambda(serializedLambda.getImplClass(), serializedLambda.getImplMethodName());
        } catch (Throwable e) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(func);
                oos.flush();
                // In this fallback the lambda is written out and read back with SerializedLambda
                // swapped for this class. That works because the field names implClass and
                // implMethodName match those of SerializedLambda; other fields in the stream are
                // discarded.
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray())) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class<?> clazz = super.resolveClass(desc);
                        // 将 SerializedLambda 反序列化为 SLambda
                        return clazz == SerializedLambda.class ? SLambda.class : clazz;
                    }
                }) {
                    return (SLambda) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException exception) {
                throw new RuntimeException("SLambda extract error!" + exception);
            }
        }
    }

    /**
     * 提取 SLambda 并以函数类名为 key 缓存
     */
    public static <T> SLambda extractByCache(SFunc<T, ?> func) {
        // Instances from the same lambda expression share one generated class, so that class name
        // identifies the target method for every call from that site.
        String name = func.getClass().getName();
        return Optional.ofNullable(FUNC_CACHE.get(name)).map(WeakReference::get).orElseGet(() -> {
            SLambda lambda = extractBySerialize(func);
            FUNC_CACHE.put(name, new WeakReference<>(lambda));
            return lambda;
        });
    }

    public SLambda(final String implClass, final String implMethodName) {
        this.implClass = implClass;
        this.implMethodName = implMethodName;
    }
}
