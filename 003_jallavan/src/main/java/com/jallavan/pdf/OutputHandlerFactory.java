/*
 * Builds OutputHandler objects by reflection from a class that must declare public constructors
 * taking a StringBuffer and a Writer. Both constructors are looked up once, so later calls only
 * invoke them.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.Writer;
import java.lang.reflect.Constructor;

public class OutputHandlerFactory {
	private static final Log log = LoggingRegistry.getLog(OutputHandlerFactory.class);
	private final Class factoryClass;
	private final Constructor bufferConstructor, writerConstructor;
	
	/**
	 * getConstructor throws if either public constructor is missing, so a bad class fails here
	 * rather than at first use.
	 */
	public OutputHandlerFactory(Class c) throws Exception {
		factoryClass = c;
		bufferConstructor = factoryClass.getConstructor(StringBuffer.class);
		writerConstructor = factoryClass.getConstructor(Writer.class);
	}
	
	public Class getFactoryClass() {
		return factoryClass;
	}
	
	public OutputHandler forBuffer(StringBuffer buf) {
		try {
			// A class that is not an OutputHandler fails this cast, which the catch turns into
			// null.
			return (OutputHandler)bufferConstructor.newInstance(new Object[]{buf});
		} catch(Exception e) {
			log.error("Could not create OutputHandler for buffer because: ", e);
			// Callers must check for null.
			return null;
		}
	}
	
	public OutputHandler forWriter(Writer writer) {
		try {
			return (OutputHandler)writerConstructor.newInstance(new Object[]{writer});
		} catch(Exception e) {
			log.error("Could not create OutputHandler for writer because: ", e);
			return null;
		}
	}
}
