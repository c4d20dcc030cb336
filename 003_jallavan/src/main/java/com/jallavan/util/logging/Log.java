/*
 * Six levels, trace to fatal. Each level has an enabled check and two log calls, one of which also
 * takes a Throwable.
 */
package com.jallavan.util.logging;

/** A named log, as handed out by a <code>LogFactory</code> through <code>LoggingRegistry</code>. */
public interface Log {

	/**
	 * Checking first lets a caller skip building a message that would be dropped.
	 */
	boolean isTraceEnabled();
	boolean isDebugEnabled();
	boolean isInfoEnabled();
	boolean isWarnEnabled();
	boolean isErrorEnabled();
	boolean isFatalEnabled();

	void trace(Object o);
	void trace(Object o, Throwable t);

	void debug(Object o);
	void debug(Object o, Throwable t);

	void info(Object o);
	void info(Object o, Throwable t);

	void warn(Object o);
	void warn(Object o, Throwable t);

	void error(Object o);
	void error(Object o, Throwable t);

	void fatal(Object o);
	void fatal(Object o, Throwable t);

}
