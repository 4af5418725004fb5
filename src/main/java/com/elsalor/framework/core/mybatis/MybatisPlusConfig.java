/*
 * Registers one MyBatis-Plus interceptor chain with two inner interceptors: a dynamic table-name
 * rewriter fed by STable, followed by MySQL pagination.
 */
package com.elsalor.framework.core.mybatis;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.elsalor.framework.core.sql.STable;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Mybatis-Plus扩展
 */
@Slf4j
@Configuration
@EnableTransactionManagement
public class MybatisPlusConfig {

    /**
     * 分页插件（MySQL）
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        log.info("MybatisPlusInterceptor");
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();

        // 动态表名: 用STable的表名替换语句的主表(第一个表)后清除, 关联表保持@TableName
        DynamicTableNameInnerInterceptor dynamicTableName = new DynamicTableNameInnerInterceptor();
        // Called for each table name the rewriter meets in a statement; clearing STable on the
        // first call means a name set for one statement is used once and does not carry into later
        // ones.
        dynamicTableName.setTableNameHandler((sql, tableName) -> {
            String table = STable.getTableName();
            STable.clear();
            // A null STable name keeps the mapped table name, so statements with nothing set are
            // left unchanged.
            return table == null ? tableName : table;
        });
        interceptor.addInnerInterceptor(dynamicTableName);

        //注入分页插件
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));

        return interceptor;
    }
}
