/*
 * Holds tunable PDF-processing switches: table detection and its minimum cell count, implicit line
 * detection, Type 3 font derivation, XFA stripping, the line break string, and a CJK flag. Every
 * property gets its starting value from a lookup by one or more names, with a built-in default as
 * fallback. Setters then override that value in memory. The CJK flag is static, so it is shared by
 * every instance. All other properties belong to each instance. A process-wide default instance is
 * kept for callers that do not supply their own.
 */
package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that client code can use to control some aspects of {@link PDF} behavior.
 */
public class Configuration {
	static final Log log = LoggingRegistry.getLog(Configuration.class);
	/**
	 * This is captured once when the class loads, so a later change to the log level does not
	 * affect it.
	 */
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	/**
	 * This is one shared mutable instance, so a setter called on getDefault() changes behaviour
	 * for every user of the default.
	 */
	private static Configuration defaultConfig = new Configuration();
	/**
	 * @return The global default configuration; sure to be non-null.
	 */
	public static Configuration getDefault() {
		return defaultConfig;
	}
	/**
	 * This can be used to set the default configuration used by the entire library.
	 * It cannot be set to null.
	 */
	public static void setDefault(Configuration defaultConfig) {
		// Rejecting null keeps the getDefault() guarantee of a non-null result.
		if (defaultConfig == null) {
			throw new NullPointerException("Cannot set null Configuration");
		}
		Configuration.defaultConfig = defaultConfig;
	}

	/**
	 * Because this is static, the copy constructor does not need to copy it, and toString reports
	 * the same value for every instance.
	 */
	private static BooleanProperty cjkSupport = new BooleanProperty(true, "pdfxs.cjk.enable", "pdfts.cjk.enable");
	private final BooleanProperty implicitLineDetection
			= new BooleanProperty(false, "pdfxs.layout.detectImplicitLines", "pdfts.layout.detectImplicitLines");
	private final BooleanProperty deriveType3Fonts = new BooleanProperty(true, "pdfxs.type3.derive", "pdfts.type3.derive");
	private final StringProperty linebreakString = new StringProperty("\n", "line.separator");
	
	private final BooleanProperty tableDetection = new BooleanProperty(true, "pdfxs.layout.detectTables", "pdfts.layout.detectTables");
	/**
	 * If the looked-up text is not an integer, parseInt in IntProperty throws
	 * NumberFormatException, so constructing any Configuration fails.
	 */
	private final IntProperty minTableCellCount = new IntProperty(4, "pdfxs.layout.minTblCellCnt", "pdfts.layout.minTblCellCnt");
	
	private final BooleanProperty stripXFAFormData = new BooleanProperty(true, "pdfxs.forms.stripXFA", "pdfts.forms.stripXFA");
	
	/**
	 * The fields are first initialised from their lookups and defaults, then overwritten here with
	 * the source's current values. Values the source set through setters therefore carry over.
	 */
	public Configuration(Configuration toCopy) {
		this.setDeriveType3Fonts(toCopy.isDeriveType3Fonts());
		this.setLinebreakString(toCopy.getLinebreakString());
		this.setTableDetectionEnabled(toCopy.isTableDetectionEnabled());
		this.setMinTableCellCount(toCopy.getMinTableCellCount());
		this.setStripXFAFormDataEnabled(toCopy.isStripXFAFormDataEnabled());
		this.setImplicitLineDetectionEnabled(toCopy.isImplicitLineDetectionEnabled());
	}
	
	public Configuration() {
	}
	
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(256);
		buf.append(super.toString()).append(" { ");
		final List<String> parts = new ArrayList<String>();
		// Each property renders as name=value, where name is its first lookup name. The line break
		// string is not in this list.
		for (Object prop : new Object[] { cjkSupport, implicitLineDetection, deriveType3Fonts, tableDetection, minTableCellCount, stripXFAFormData }) {
			parts.add(prop.toString());
		}
		// The parts are appended in order with ", " interposed, giving for example "... {
		// pdfxs.cjk.enable=true, pdfxs.layout.detectImplicitLines=false, ... }".
		for (String part : MiscUtilities.interpose(parts, ", ")) {
			buf.append(part);
		}
		buf.append(" }");
		return buf.toString();
	}

	public boolean isTableDetectionEnabled() {
		return tableDetection.getValue();
	}

	public void setTableDetectionEnabled(boolean tableDetection) {
		this.tableDetection.setValue(tableDetection);
	}
	
	public boolean isStripXFAFormDataEnabled() {
		return stripXFAFormData.getValue();
	}
	public void setStripXFAFormDataEnabled(boolean stripXFAFormData) {
		this.stripXFAFormData.setValue(stripXFAFormData);
	}
	
	public int getMinTableCellCount() {
		return minTableCellCount.getValue();
	}
	public void setMinTableCellCount(int minTableCellCount) {
		this.minTableCellCount.setValue(minTableCellCount);
	}
	public boolean isImplicitLineDetectionEnabled() {
		return implicitLineDetection.getValue();
	}
	public void setImplicitLineDetectionEnabled(boolean implicitLineDetection) {
		this.implicitLineDetection.setValue(implicitLineDetection);
	}
	public static boolean isCJKSupportEnabled() {
		return cjkSupport.getValue();
	}
	public static void setCJKSupportEnabled(boolean cjkSupport) {
		Configuration.cjkSupport.setValue(cjkSupport);
	}
	public boolean isDeriveType3Fonts() {
		return deriveType3Fonts.getValue();
	}
	public void setDeriveType3Fonts(boolean deriveType3Fonts) {
		this.deriveType3Fonts.setValue(deriveType3Fonts);
	}
	public String getLinebreakString() {
		return linebreakString.getValue();
	}
	public void setLinebreakString(String linebreakString) {
		this.linebreakString.setValue(linebreakString);
	}
	private static class StringProperty {
		public final String name;
		private String value;
		public StringProperty(String defaultValue, String...altNames) {
			// The first name becomes the display name, so at least one name must be passed, or
			// this throws ArrayIndexOutOfBoundsException.
			this.name = altNames[0];
			for (String altName : altNames) {
				// Names are tried in order and the first non-null result wins. For example, a
				// value found under "pdfxs.type3.derive" hides one under "pdfts.type3.derive".
				this.value = MiscUtilities.getProperty(altName);
				if (this.value != null) { break; }
			}
			if (this.value == null) {
				this.value = defaultValue;
			}
		}
		public String getValue() {
			return this.value;
		}
		public void setValue(String value) {
			if (value == null) {
				throw new IllegalArgumentException("Cannot set null value on configuration property " + this.name);
			}
			this.value = value;
		}
	}
	private static class IntProperty {
		private final StringProperty property;
		private int value;
		public IntProperty(int defaultValue, String...altNames) {
			this.property = new StringProperty(Integer.toString(defaultValue), altNames);
			// The default is turned into text so that it can go through the same parse path as a
			// looked-up value. For example, 4 becomes "4" and parses back to 4.
			this.value = Integer.parseInt(this.property.getValue());
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		@Override
		public String toString() {
			return this.property.name + "=" + this.value;
		}
	}
	private static class BooleanProperty {
		private final StringProperty property;
		private boolean value;
		public BooleanProperty(boolean defaultValue, String...altNames) {
			// The backing StringProperty keeps the original text. setValue only changes the parsed
			// boolean, which is what getValue and toString report.
			this.property = new StringProperty(toText(defaultValue), altNames);
			this.value = parse(this.property.getValue());
		}
		public boolean getValue() {
			return this.value;
		}
		public void setValue(boolean value) {
			this.value = value;
		}
		private static final boolean parse(String text) {
			// Matching ignores case, so "T" and "TRUE" count as true. Any other text, such as
			// "yes" or "on", parses as false.
			text = text.toLowerCase();
			for (int i = 0; i < trueValues.length; ++i) {
				if (text.equals(trueValues[i])) { return true; }
			}
			return false;
		}
		private static final String[] trueValues = new String[] {  "y", "1", "true", "t" };
		private static final String toText(boolean value) {
			return Boolean.toString(value);
		}
		@Override
		public String toString() {
			return this.property.name + "=" + this.value;
		}
	}
}
