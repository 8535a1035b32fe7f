/*
 * Static helpers that write each message twice: once to standard output with a timestamp and level
 * tag, and once through an SLF4J logger backed by logback. Class initialization first sets the
 * Ossimport2LogDir system property from the class path and only then obtains the logger. configure
 * can later reset logback and reload it from a class-path resource. Each level keeps its own
 * first-call flag, so a separator line is logged before that level's first message.
 */
package com.aliyun.ossimport2.common;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogPrint {
	
	static {
		String path = System.getProperty("java.class.path");
		System.out.println(path);
		try {
			// With a single jar on the class path, e.g. /opt/app/lib/app.jar, the canonical file's
			// parent's parent gives /opt/app. An IOException falls back to the current directory.
			System.setProperty("Ossimport2LogDir", new File(path).getCanonicalFile().getParentFile().getParent());
		} catch (IOException e) {
			e.printStackTrace();
			System.setProperty("Ossimport2LogDir", ".");
		}
		// This runs after the property is set, so a logback configuration that refers to
		// ${Ossimport2LogDir} sees the value when the logger factory first initializes.
		logger = LoggerFactory.getLogger(LogPrint.class);
	}
	private static Logger logger;
	
	public static void configure(String path) {
		URL logURL = LogPrint.class.getClassLoader().getResource(path);
		ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        LoggerContext loggerContext = (LoggerContext)loggerFactory;
        // Reset drops the appenders and loggers of the earlier configuration before the resource
        // is applied. A JoranException is only printed, not rethrown, so callers cannot tell the
        // reload failed.
        loggerContext.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        try {
			configurator.doConfigure(logURL);
		} catch (JoranException e) {
			e.printStackTrace();
		}
	}
	
	public static void debug(String msg){
	}
	
	private static FastDateFormat format = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static AtomicBoolean isErrorFirstPrint = new AtomicBoolean(true);
	private static AtomicBoolean isWarnFirstPrint = new AtomicBoolean(true);
	private static AtomicBoolean isInfoFirstPrint = new AtomicBoolean(true);
	
	public static void error(String msg){
		if (isErrorFirstPrint.get()) {
			synchronized (LogPrint.class) {
				logger.error("======================================================");
				isErrorFirstPrint.set(false);
			}
		}		
		System.out.println("[" + format.format(new Date()) + "]\t[ERROR]\t" + msg);
		logger.error(msg);
	}
	
	/**
	 * The message reaches standard output once but the logger twice, first without and then with
	 * the throwable.
	 */
	public static void error(String msg, Throwable e){
		error(msg);
		logger.error(msg, e);
	}
	
	public static void warn(String msg, Throwable e){
		warn(msg);
		logger.warn(msg, e);
	}
	
	public static void warn(String msg){
		if (isWarnFirstPrint.get()) {
			synchronized (LogPrint.class) {
				logger.warn("======================================================");
				isWarnFirstPrint.set(false);
			}
		}
		System.out.println("[" + format.format(new Date()) + "]\t[WARN]\t" + msg);
		logger.warn(msg);
	}
	
	public static void info(String msg){
		if (isInfoFirstPrint.get()) {
			synchronized (LogPrint.class) {
				logger.info("======================================================");
				isInfoFirstPrint.set(false);
			}
		}
		System.out.println("[" + format.format(new Date()) + "]\t[INFO]\t" + msg);
		logger.info(msg);
	}
}
