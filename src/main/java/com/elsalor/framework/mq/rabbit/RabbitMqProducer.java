/*
 * Registers a Spring service whose only member is a static SLF4J logger.
 */
package com.elsalor.framework.mq.rabbit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RabbitMqProducer {

  private static final Logger log = LoggerFactory.getLogger(RabbitMqProducer.class);
}
