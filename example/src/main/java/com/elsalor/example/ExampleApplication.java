/*
 * Starts the example Spring Boot application, scanning beans in the framework and example
 * packages, servlet components in the framework's filter package and MyBatis mappers in the
 * example mapper package.
 */
package com.elsalor.example;

import com.elsalor.framework.core.holder.SpringHolder;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

@SpringBootApplication(scanBasePackages = {"com.elsalor.framework", "com.elsalor.example"})
@ServletComponentScan("com.elsalor.framework.biz.filter")
@MapperScan("com.elsalor.example.mapper")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
        // Runs only after run has returned the refreshed context.
        SpringHolder.loggerBeans(ExampleApplication.class);
    }
}
