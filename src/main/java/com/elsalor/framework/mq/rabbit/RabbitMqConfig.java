/*
 * Registers a Spring component that declares no fields or methods.
 */
package com.elsalor.framework.mq.rabbit;

import org.springframework.stereotype.Component;

@Component
public class RabbitMqConfig {

}
