/*
 * Loads version data once, in the static initializer, from a properties resource on the classpath,
 * and exposes it through static getters. Any failure is logged, and the getters then return
 * whatever was set before the failure.
 */
package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads build / version information about the library at runtime.
 */

public class VersionInfo {
	private static final Log LOG = LoggingRegistry.getLog(VersionInfo.class);

	private static long buildId;
	private static String versionString;
	private static String version;

	static {
		String buildDate = null;
		try {
			Properties props = new Properties();
			// A missing resource yields null here, so load throws and control goes to the catch
			// block.
			InputStream in = VersionInfo.class.getResourceAsStream("/pdfxs.properties");
			props.load(in);
			// Reached only if load succeeds. On failure the stream is not closed.
			in.close();
			VersionInfo.version = props.getProperty("version");
			// A missing build_id gives -1. A non-numeric one throws NumberFormatException, which
			// is caught below, leaving buildId at 0 and version already set.
			VersionInfo.buildId = Long.parseLong(props.getProperty("build_id", "-1"));
			buildDate = props.getProperty("release_date");
			// Produces a string of the form "<prefix> v<version> <runtime>, build <id> (<date>)".
			// Missing version or date properties print as "null".
			VersionInfo.versionString = new StringBuilder("PDFxStream v").
												append(version).
												append(' ').
												append(getRuntimeName()).
												append(", build ").
												append(buildId).
												append(" (").
												append(buildDate).
												append(')').
												toString();
		} catch (Exception e) {
			LOG.fatal("Error occurred while reading pdfxs.properties; license files " +
							"will not be recognized.  Your PDFxStream installation is probably damaged.", e);
			VersionInfo.versionString = "";
		}
	}
	
	public static String getVersionString() {
		return versionString;
	}

	public static String getVersion() {
		return version;
	}
	
	private static String getRuntimeName() {
		String vmname = System.getProperty("java.vm.name", "");
		// Only one exact java.vm.name value is reported as .NET; any other value, including an
		// unset one, gives Java.
		return (vmname.equals("IKVM.NET") ? ".NET" : "Java");
	}
	
	/**
	 * Returns the internal feature level of this PDFxStream library.
	 * @return The internal revision level of PDFxStream
	 */
	public static int getFeatureLevel() {
		return 3;
	}

}
