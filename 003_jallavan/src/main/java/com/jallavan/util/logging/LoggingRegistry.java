package com.jallavan.util.logging;

/** Provides singleton access to an implementation of <code>com.jallavan.util.logging.LogFactory</code>, defaulting
 * to <code>DefaultLogFactory</code>.
 * 
 * <p>The default logging implementation can be replaced by invoking
 * <code>LoggingRegistry.registerFactory(com.jallavan.util.logging.LogFactory)</code> with a <code>LogFactory</code>
 * implementation of your choosing.</p>
 * 
 * <p>Alternatively, you may specify an application launch parameter of <code>-Dpdfts.logfactory=mypackage.MyLogFactory</code>
 * where the custom class implements <code>com.jallavan.util.logging.LogFactory</code>.</p>
 */
public class LoggingRegistry {
		
	private static LogFactory logFactory;
	
	// Load the LogFactory named by the pdfts.logfactory system property; fall back to DefaultLogFactory if none could be installed.
	static {
		try {
			String className = System.getProperty("pdfts.logfactory");
			if (className != null) {
				try {
					// The class needs a public no-argument constructor. It is instantiated before
					// the type check, so its constructor runs even if it is then rejected.
					Object o = Class.forName(className).newInstance();
					if (o instanceof LogFactory) {
						logFactory = (LogFactory)o;
					} else {
						System.out.println("Class specified by pdfts.logfactory system variable does not implement the LogFactory interface; cannot install custom LogFactory.");
					}
				} catch (ClassNotFoundException e) {
					System.out.println("No class named [" + className + "] found; cannot install custom LogFactory. ");
					e.printStackTrace();
				} catch (InstantiationException e) {						
					System.out.println("Could not create instance of [" + className + "]; cannot install custom LogFactory. ");
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					System.out.println("Could not create instance of [" + className + "]; cannot install custom LogFactory. ");
					e.printStackTrace();
				}
			}
		} finally {
			// Reached after every outcome above: no property set, a class that is not a
			// LogFactory, or one of the caught failures. Each leaves logFactory null, so the
			// default is installed here.
			if (logFactory == null) {
				logFactory = new DefaultLogFactory();
			}
		}
	}
	
	private LoggingRegistry() { /* statics only */ }
	
	/** Installs a new <code>LogFactory</code>, to be used henceforward for returning new <code>Log</code>s.
	 * If a <code>null</code> reference is provided, the existing <code>LogFactory</code> remains in effect, and a notification
	 * is printed to <code>STDOUT</code>. */
	public static void registerFactory(LogFactory factory) {
		// Ignoring null keeps logFactory non-null after class initialization, so getLog never
		// dereferences null.
		if (factory == null) {
			System.out.println("\nNull LogFactory reference provided to com.jallavan.util.logging.LoggingRegistry; " +
				"default LogFactory implementation remains in force.\n");
		} else {
			// Affects only later getLog calls; Logs already handed out are untouched.
			logFactory = factory;
		}
	}
	
	/**Returns an appropriate <code>Log</code> instance.*/
	public static Log getLog(Class c) {
		return logFactory.getLog(c);
	}
	/**Returns an appropriate <code>Log</code> instance.*/
	public static Log getLog(String s) {
		return logFactory.getLog(s);
	}

}
