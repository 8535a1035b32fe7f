/*
 * Checks that configuring logging from the classpath logback.xml gives the root logger an appender
 * named FILE.
 */
package com.aliyun.ossimport2.common;

import static org.junit.Assert.assertNotNull;

import ch.qos.logback.classic.LoggerContext;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogPrintTest {
	@Test
	public void configureLoadsClasspathResource() {
		LogPrint.configure("logback.xml");
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		assertNotNull(context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("FILE"));
	}
}
