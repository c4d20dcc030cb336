/*
 * Loads version and release-date properties from a classpath resource once, when the class
 * initializes, and joins them with the fixed build ID into a display string. Later calls only
 * return the stored values. If loading fails, the build string is empty and version stays null.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.InputStream;
import java.util.Properties;

public class BuildInfo {

	private static final Log log = LoggingRegistry.getLog(BuildInfo.loggerClass == null ? (BuildInfo.loggerClass = classForName("com.jallavan.pdf.BuildInfo")) : BuildInfo.loggerClass);

	private static String buildString;
	private static String version;
	static {
		try {
			Properties p = new Properties();
			// If the resource is absent, getResourceAsStream returns null and Properties.load
			// throws, which leads to the catch below.
			InputStream in = (BuildInfo.loggerClass == null ? (BuildInfo.loggerClass = classForName("com.jallavan.pdf.BuildInfo")) : BuildInfo.loggerClass).getResourceAsStream("/pdfts.properties");
			p.load(in);
			in.close();
			version = p.getProperty("version");
			String relDate = p.getProperty("release_date");
			// Combines the property values with getBuildId(), so the build number in this string
			// does not come from the properties file.
			buildString = "PDFTextStream v"+version+", build "+getBuildId()+" ("+relDate+')';
		} catch (Exception e){
			log.fatal("Error occurred while reading pdfts.properties; license files will not be recognized.  Your PDFTextStream installation is probably damaged.", e);
			buildString = "";
		}
	}
	
	/**
	 * A fixed value, the same whether or not the properties file loaded.
	 */
	public static int getBuildId(){
		return 1201026519;
	}
	
	public static String getBuildStr(){
		return buildString;
	}
	
	public static String getVersion(){
		return version;
	}
	
	/**
	 * A fixed value, independent of the properties file.
	 */
	public static int getMajorBuildNumber(){
		return 2;
	}

	static Class loggerClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
