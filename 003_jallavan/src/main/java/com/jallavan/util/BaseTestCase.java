/*
 * Gives JUnit tests that extend it DEBUG-level console logging, and logs the Java version once
 * when the class loads.
 */
package com.jallavan.util;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import junit.framework.TestCase;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * A base JUnit test case class.
 */
public class BaseTestCase extends TestCase{
	static {
		Logger.getRootLogger().removeAllAppenders();
		Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%p [%t] %c(%L): %m%n"),ConsoleAppender.SYSTEM_OUT));
		Logger.getRootLogger().setLevel(Level.DEBUG);
	}

	/**
	 * Static initializers run in source order, so this log is created only after the root logger
	 * has been configured.
	 */
	private static Log log = LoggingRegistry.getLog(BaseTestCase.class);
	
	static {
		log.info("Testing on Java " + System.getProperty("java.version"));
	}
}
