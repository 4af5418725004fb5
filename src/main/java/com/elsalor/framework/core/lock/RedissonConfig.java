/*
 * Builds the single RedissonClient bean from the Spring redis properties. It picks cluster mode
 * when cluster nodes are configured, otherwise single-server mode when both host and port are set.
 * Values are LZ4-compressed through the codec, and passwords are masked before they are logged.
 */
package com.elsalor.framework.core.lock;

import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.LZ4Codec;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Redisson客户端配置
 */
@Slf4j
@Component
public class RedissonConfig {

    /**
     * Each property defaults to an empty string when absent, which the branches below treat as not
     * configured.
     */
    @Value("${spring.redis.host:}")
    private String host;
    @Value("${spring.redis.port:}")
    private String port;
    @Value("${spring.redis.password:}")
    private String password;
    @Value("${spring.redis.cluster.nodes:}")
    private String clusterNodes;
    @Value("${spring.redis.cluster.password:}")
    private String nodesPassword;

    @Bean
    public RedissonClient getRedisson() {
        Config config = new Config();
        config.setCodec(new LZ4Codec());
        // Keeps only the first and last three characters visible, so the debug log does not show
        // the full password.
        String pswd = DesensitizedUtil.idCardNum(password, 3, 3);
        String nodesPswd = DesensitizedUtil.idCardNum(nodesPassword, 3, 3);
        log.debug("host={},port={},pswd={},nodes={},nodesPswd={}", host, port, pswd, clusterNodes, nodesPswd);
        if (!StrUtil.isEmpty(clusterNodes)) {
            String[] nodes = clusterNodes.split(",");
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = "redis://" + nodes[i];
            }
            log.debug("RedissonClient=>nodes={}", Arrays.toString(nodes));
            // Scans the cluster topology every 2000 ms, with a 2000 ms command timeout and pools
            // of 200 connections, 10 kept idle, for each master and each replica.
            ClusterServersConfig serverConfig = config.useClusterServers()
                    .setScanInterval(2000)
                    .addNodeAddress(nodes)
                    .setTimeout(2000)
                    .setMasterConnectionPoolSize(200)
                    .setSlaveConnectionPoolSize(200)
                    .setMasterConnectionMinimumIdleSize(10)
                    .setSlaveConnectionMinimumIdleSize(10);
            // The cluster password wins; the standalone password is used only when no cluster
            // password is set.
            if (StringUtils.isNotBlank(nodesPassword)) {
                serverConfig.setPassword(nodesPassword);
            } else if (StringUtils.isNotBlank(password)) {
                serverConfig.setPassword(password);
            }
        } else if (!StrUtil.isEmpty(host) && !StrUtil.isEmpty(port)) {
            SingleServerConfig singleServerConfig = config.useSingleServer();
            singleServerConfig.setAddress("redis://" + host + ":" + port);
            if (!StrUtil.isEmpty(password)) {
                // 设置密码
                singleServerConfig.setPassword(password);
            }
            singleServerConfig
                    .setConnectionPoolSize(200)
                    .setConnectionMinimumIdleSize(10)
                    .setTimeout(2000)
                    .setConnectTimeout(2000)
                    .setIdleConnectionTimeout(2000);
        } else {
            // When neither mode is configured, the settings are only logged at error level and the
            // client is still created below.
            log.error("host={},port={},pswd={},nodes={},nodesPswd={}", host, port, pswd, clusterNodes, nodesPswd);
        }
        return Redisson.create(config);
    }

}
