/*
 * Declares a class whose only member is a static SLF4J logger.
 */
package com.elsalor.framework.mq.rabbit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMqConcumer {

  private static final Logger log = LoggerFactory.getLogger(RabbitMqConcumer.class);
}
