/*
 * Adapts log4j to the library's Log interface: each getLog wraps the log4j Logger for a class or
 * name in a Log4jLog. The Log4jLog forwards every check and message to that Logger unchanged. The
 * constructor runs before any Log is handed out, so the fallback output is in place first.
 */
package com.jallavan.util.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** The <code>LogFactory</code> used when none is registered: its logs write through log4j. If log4j has not been
 * configured, messages at INFO and above go to standard error. */
public class DefaultLogFactory implements LogFactory {

	public DefaultLogFactory() {
		Logger root = Logger.getRootLogger();
		// Only the root logger's appenders are checked. A second factory finds the appender the
		// first one added, so output is not written twice.
		if (!root.getAllAppenders().hasMoreElements()) {
			// The pattern gives the level, the last part of the logger name and the message; for
			// example, a logger for com.jallavan.PDF writes "WARN PDF: text".
			root.addAppender(new ConsoleAppender(new PatternLayout("%p %c{1}: %m%n"), ConsoleAppender.SYSTEM_ERR));
			root.setLevel(Level.INFO);
		}
	}

	public Log getLog(Class c) {
		return new Log4jLog(Logger.getLogger(c));
	}

	public Log getLog(String name) {
		return new Log4jLog(Logger.getLogger(name));
	}

	private static final class Log4jLog implements Log {
		private final Logger logger;

		Log4jLog(Logger logger) {
			this.logger = logger;
		}

		public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
		public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
		public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
		/**
		 * log4j's Logger has no warn, error or fatal shortcut checks, so these ask isEnabledFor,
		 * which tests the level against the logger's effective level.
		 */
		public boolean isWarnEnabled() { return logger.isEnabledFor(Level.WARN); }
		public boolean isErrorEnabled() { return logger.isEnabledFor(Level.ERROR); }
		public boolean isFatalEnabled() { return logger.isEnabledFor(Level.FATAL); }

		public void trace(Object o) { logger.trace(o); }
		public void trace(Object o, Throwable t) { logger.trace(o, t); }
		public void debug(Object o) { logger.debug(o); }
		public void debug(Object o, Throwable t) { logger.debug(o, t); }
		public void info(Object o) { logger.info(o); }
		public void info(Object o, Throwable t) { logger.info(o, t); }
		public void warn(Object o) { logger.warn(o); }
		public void warn(Object o, Throwable t) { logger.warn(o, t); }
		public void error(Object o) { logger.error(o); }
		public void error(Object o, Throwable t) { logger.error(o, t); }
		public void fatal(Object o) { logger.fatal(o); }
		public void fatal(Object o, Throwable t) { logger.fatal(o, t); }
	}
}
