package com.jallavan.util.logging;

/** Creates <code>Log</code>s; install one with <code>LoggingRegistry.registerFactory</code> or <code>-Dpdfts.logfactory</code>. */
public interface LogFactory {

	Log getLog(Class c);

	Log getLog(String name);

}
