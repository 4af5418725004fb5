/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext,
 * so code outside the container can look up beans, types and active profiles. The bean accessors
 * use the field directly and so need the context to be set first, while getProfiles and
 * loggerBeans check it for null. loggerBeans is a startup diagnostic that logs matching beans,
 * each request mapping and the local Swagger address.
 */
package com.elsalor.framework.core.holder;

import cn.hutool.core.util.StrUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * springContext 工具
 */
@Component
public class SpringHolder implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(SpringHolder.class);
    /**
     * spring上下文
     */
    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(@Nullable ApplicationContext applicationContext) {
        // Only the first context received is kept; later calls, including ones that pass a
        // different context, are ignored.
        if (SpringHolder.applicationContext == null) {
            SpringHolder.applicationContext = applicationContext;
        }
    }

    /**
     * 获取上下文
     */
    public static ApplicationContext getApplicationContext() {
        return SpringHolder.applicationContext;
    }

    /**
     * 根据名称获取bean
     */
    public static <T> T getBean(String name) {
        return (T) SpringHolder.applicationContext.getBean(name);
    }

    /**
     * 根据类型获取bean
     */
    public static <T> T getBean(Class<T> clazz) {
        return SpringHolder.applicationContext.getBean(clazz);
    }

    /**
     * 根据类型名称获取bean
     */
    public static <T> T getBean(String name, Class<T> clazz) {
        return SpringHolder.applicationContext.getBean(name, clazz);
    }

    /**
     * 是否存在该name的bean对象
     */
    public static boolean hasBean(String name) {
        return applicationContext.containsBean(name);
    }

    /**
     * 根据名称获取类型
     */
    public static Class<?> getType(String name) {
        return applicationContext.getType(name);
    }

    public static String[] getProfiles() {
        // Returns null rather than an empty array when no context is set.
        return getApplicationContext() == null ? null : getApplicationContext().getEnvironment().getActiveProfiles();
    }

    /**
     * 获取当前环境
     */
    public static String getProfile() {
        // By default the filter and pub profiles are excluded.
        return getProfile("filter,pub");
    }

    /**
     * 获取当前环境
     *
     * @param exclude 排除的内容用","分割
     */
    public static String getProfile(String exclude) {
        String[] profiles = getProfiles();
        if (profiles == null) {
            // Without a context the profile falls back to dev.
            return "dev";
        }
        List<String> excludes = StrUtil.split(StrUtil.isEmpty(exclude) ? "filter,pub" : exclude, ",");
        // Returns the first active profile not in the exclude list, compared without regard to
        // case. Active [PUB, prod] with the default excludes gives prod; if every profile is
        // excluded, the result is an empty string.
        return Arrays.stream(profiles).filter(profile -> excludes.stream().noneMatch(v -> v.equalsIgnoreCase(profile))).findFirst().orElse("");
    }

    /**
     * 打印类及接口地址
     *
     * @param clazz 类型
     */
    public static void loggerBeans(Class<?> clazz) {
        log.info("===============================打印注入类================================");
        String start;
        if (getApplicationContext() != null) {
            // A null clazz makes start empty, and every name starts with the empty string, so all
            // beans are logged.
            start = clazz == null ? "" : clazz.getPackage().getName();
            String[] beans = getApplicationContext().getBeanDefinitionNames();
            for (String bean : beans) {
                // getBean by name creates any lazily initialised bean, so this loop instantiates
                // all of them.
                String className = getApplicationContext().getBean(bean).getClass().getName();
                // A bean matches if its class name or bean name starts with the package, or if its
                // bean name ends in Mapper.
                if (className.startsWith(start) || bean.startsWith(start) || bean.endsWith("Mapper")) {
                    log.info(bean + " of Type :: " + getApplicationContext().getBean(bean).getClass());
                }
            }
        } else {
            log.error("getApplicationContext() is null! 请在启动类增加 @Import(SpringHolder.class)");
            return;
        }
        log.info("===============================打印对外接口================================");

        RequestMappingHandlerMapping mapping = getBean("requestMappingHandlerMapping");
        // 获取url与类和方法的对应信息
        Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> m : map.entrySet()) {
            // One map per handler method. Because put overwrites, a mapping with several patterns
            // or HTTP methods logs only the last one iterated.
            Map<String, String> mappingInfo = new HashMap<>();
            RequestMappingInfo info = m.getKey();
            HandlerMethod method = m.getValue();
            PatternsRequestCondition p = info.getPatternsCondition();
            // When there is no patterns condition, the logged entry has no url key.
            if (p != null) {
                // 获取访问路径
                Set<String> pSet = p.getPatterns();
                for (String url : pSet) {
                    mappingInfo.put("url", url);
                }
            }
            mappingInfo.put("c", method.getBean().toString());
            RequestMethodsRequestCondition methodsCondition = info.getMethodsCondition();
            // A mapping that accepts any method has an empty method set, so no type key is logged.
            for (RequestMethod requestMethod : methodsCondition.getMethods()) {
                mappingInfo.put("type", requestMethod.toString());
            }
            log.info(mappingInfo.toString());
        }

        log.info("=================================打印结束==================================");
        Environment env = SpringHolder.getApplicationContext().getEnvironment();
        String ip = null;
        try {
            // If the local address cannot be resolved, ip stays null and the URL below prints
            // null.
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.info("获取本地IP错误!", e);
        }
        // If server.port or server.servlet.context-path is missing, it also prints as null in the
        // logged URL.
        String port = env.getProperty("server.port");
        String path = env.getProperty("server.servlet.context-path");
        log.info("Application use fxu-framework is running! Access URLs:");
        log.info("Swagger文档: http://" + ip + ":" + port + path + "/doc.html");
        log.info("fxu-framework文档: https://framework-docs.example/docs/");
        log.info("--------------------------------------------------------------------------");
    }


}
