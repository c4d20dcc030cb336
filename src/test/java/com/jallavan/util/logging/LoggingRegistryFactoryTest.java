/*
 * Checks which Log class LoggingRegistry hands out, according to the pdfts.logfactory property.
 * Each logClassFor call loads LoggingRegistry in a new class loader, so the choice is made again
 * with the property as it is set at that moment.
 */
package com.jallavan.util.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The factory choice happens once per class load, so each case loads LoggingRegistry afresh. */
public class LoggingRegistryFactoryTest {

	/** A factory a user would name with -Dpdfts.logfactory. */
	public static class NamedFactory implements LogFactory {
		public Log getLog(Class c) { return new TestLoggingRegistry(); }
		public Log getLog(String name) { return new TestLoggingRegistry(); }
	}

	@After
	public void clearProperty() {
		// Clearing the property keeps it from reaching later loads.
		System.clearProperty("pdfts.logfactory");
	}

	private static String logClassFor(String factoryProperty) throws Exception {
		if (factoryProperty != null) System.setProperty("pdfts.logfactory", factoryProperty);
		List<URL> urls = new ArrayList<URL>();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(p).toURI().toURL());
		// With the platform loader as parent, classes on the test class path are loaded afresh by
		// this loader rather than delegated.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Class<?> registry = loader.loadClass(LoggingRegistry.class.getName());
			// Reflection is needed because the loaded class is not the one linked here, so results
			// are compared by class name.
			return registry.getMethod("getLog", String.class).invoke(null, "x").getClass().getName();
		}
	}

	@Test
	public void namedFactoryIsInstalled() throws Exception {
		assertEquals(TestLoggingRegistry.class.getName(), logClassFor(NamedFactory.class.getName()));
	}

	@Test
	public void defaultFactoryWhenNoneOrUnusableNamed() throws Exception {
		String defaultLog = DefaultLogFactory.class.getName() + "$Log4jLog";
		assertEquals(defaultLog, logClassFor(null));
		// String is not a LogFactory, and no.such.Factory cannot be loaded, so both fall back to
		// the default.
		assertEquals(defaultLog, logClassFor(String.class.getName()));
		assertEquals(defaultLog, logClassFor("no.such.Factory"));
	}
}
