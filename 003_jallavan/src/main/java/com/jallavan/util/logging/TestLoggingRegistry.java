/*
 * Registers this test case with LoggingRegistry during setUp, so each later registry getLog call
 * returns this object, which reports every level enabled and discards every message.
 */
package com.jallavan.util.logging;

import com.jallavan.util.BaseTestCase;

/** Test case that installs itself as the custom LogFactory, serving itself as a no-op Log. */
public class TestLoggingRegistry extends BaseTestCase implements LogFactory, Log {
	
	/**
	 * registerFactory stores this in a static field, so the replacement stays in effect for later
	 * callers in the same JVM.
	 */
	public void setUp() {
		LoggingRegistry.registerFactory(this);
	}

	public Log getLog(Class c) {
		return this;
	}

	public Log getLog(String n) {
		return this;
	}

	/**
	 * Returning true keeps callers' guarded message-building code running, even though the output
	 * is dropped.
	 */
	public boolean isDebugEnabled() {
		return true;
	}

	public boolean isErrorEnabled() {
		return true;
	}

	public boolean isFatalEnabled() {
		return true;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isTraceEnabled() {
		return true;
	}

	public boolean isWarnEnabled() {
		return true;
	}

	/**
	 * Each logging method has an empty body, so messages and throwables are ignored.
	 */
	public void trace(Object o) { }
	public void trace(Object o, Throwable t) { }

	public void debug(Object o) { }
	public void debug(Object o, Throwable t) { }

	public void info(Object o) { }
	public void info(Object o, Throwable t) { }

	public void warn(Object o) { }
	public void warn(Object o, Throwable t) { }

	public void error(Object o) { }
	public void error(Object o, Throwable t) { }

	public void fatal(Object o) { }
	public void fatal(Object o, Throwable t) { }

}
