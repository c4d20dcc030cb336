/*
 * Holds the options that govern reading a PDF: one process-wide default instance, one static CJK
 * switch shared by every config, and per-instance switches for XFA stripping, minimum table cell
 * count, memory mapping, implicit line detection, Type 3 font derivation and the line break
 * string. Each option starts from a property looked up by name through MiscUtilities.getProperty,
 * falling back to the coded default; setters later change only the in-memory value, never that
 * property. Boolean options read y, 1, true or t in any case as true. A boolean option whose
 * activation check fails when the config is built stays off whatever value is later set.
 */
package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

public class PDFTextStreamConfig {

	static final Log log = LoggingRegistry.getLog(PDFTextStreamConfig.class);
	private static final boolean debugEnabled = log.isDebugEnabled();

	/**
	 * Created at class load and shared by every caller of getDefaultConfig until setDefaultConfig
	 * replaces it.
	 */
	private static PDFTextStreamConfig defaultConfig = new PDFTextStreamConfig();
	public static PDFTextStreamConfig getDefaultConfig() {
		return defaultConfig;
	}
	public static void setDefaultConfig(PDFTextStreamConfig config) {
		if (config == null) {
			throw new NullPointerException("Cannot set null PDFTextStreamConfig");
		}
		defaultConfig = config;
	}

	// properties with process-global effect (i.e. modifications affect all config objects)
	private static BooleanProperty cjkEnabled = new BooleanProperty("pdfts.cjk.enable", true);

	// config properties within a single PDFTextStream
	private final BooleanProperty implicitLineDetection = new BooleanProperty("pdfts.layout.detectImplicitLines", false);
	private final BooleanProperty deriveType3 = new BooleanProperty("pdfts.type3.derive", true);
	/**
	 * Looked up under the same key the JVM uses for its line separator, with "\n" as the fallback.
	 */
	private final Property linebreakString = new Property("line.separator", "\n");
	/**
	 * Defaults to 4 unless the pdfts.layout.minTblCellCnt property gives another number.
	 */
	private final IntegerProperty minTableCellCount = new IntegerProperty("pdfts.layout.minTblCellCnt", 4);
	private final BooleanProperty stripXFAFormData = new BooleanProperty("pdfts.forms.stripXFA", true);
	/**
	 * The activation check loads java.nio.MappedByteBuffer; if that throws, BooleanProperty logs a
	 * warning and disables the option, so isMemoryMappingEnabled stays false even after
	 * setMemoryMappingEnabled(true).
	 */
	private final BooleanProperty memoryMapping = new BooleanProperty("pdfts.mmap.enable", true, new Runnable() {
		public void run() {
			try{
				Class.forName("java.nio.MappedByteBuffer");
			}
			catch (Throwable t){
				throw new IllegalStateException("Cannot enable PDF file memory-mapping; java.io.* packages not available in current environment.");
			}
		}
	});

	/**
	 * Copies the six per-instance options from parent; the CJK switch is static and needs no copy.
	 * Only values are copied: the new instance runs its own activation checks, so an option
	 * disabled here stays off even if the parent's is on.
	 */
	public PDFTextStreamConfig(PDFTextStreamConfig parent) {
		setDeriveType3Fonts(parent.isDeriveType3Fonts());
		setLinebreakString(parent.getLinebreakString());
		setMinTableCellCount(parent.getMinTableCellCount());
		setMemoryMappingEnabled(parent.isMemoryMappingEnabled());
		setStripXFAFormDataEnabled(parent.isStripXFAFormDataEnabled());
		setImplicitLineDetectionEnabled(parent.isImplicitLineDetectionEnabled());
	}
	public PDFTextStreamConfig() {
	}
	
	/**
	 * Lists only the CJK, memory mapping, Type 3 and table cell options.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		sb.append(super.toString());
		sb.append(" {");
		sb.append("CJKSupportEnabled=");
		sb.append(isCJKSupportEnabled());
		sb.append(", useMemoryMapping=");
		sb.append(isMemoryMappingEnabled());
		sb.append(", deriveType3Fonts=");
		sb.append(isDeriveType3Fonts());
		sb.append(", minTableCellCount=");
		sb.append(getMinTableCellCount());
		sb.append(" }");
		return sb.toString();
	}
	
	public boolean isStripXFAFormDataEnabled() {
		return stripXFAFormData.isActive();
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
	
	public boolean isMemoryMappingEnabled() {
		return memoryMapping.isActive();
	}
	public void setMemoryMappingEnabled(boolean b) {
		memoryMapping.setValue(b);
	}
	
	public boolean isImplicitLineDetectionEnabled() {
		return implicitLineDetection.isActive();
	}
	public void setImplicitLineDetectionEnabled(boolean b) {
		implicitLineDetection.setValue(b);
	}

	public static boolean isCJKSupportEnabled() {
		return cjkEnabled.isActive();
	}
	public static void setCJKSupportEnabled(boolean cjkSupportEnabled) {
		cjkEnabled.setValue(cjkSupportEnabled);
	}
	
	public boolean isDeriveType3Fonts() {
		return deriveType3.isActive();
	}
	public void setDeriveType3Fonts(boolean deriveType3Fonts) {
		this.deriveType3.setValue(deriveType3Fonts);
	}
	
	public String getLinebreakString() {
		return linebreakString.getValue();
	}
	public void setLinebreakString(String linebreakString) {
		this.linebreakString.setValue(linebreakString);
	}
	

	// configuration property classes

	private static class BooleanProperty {
		private final Property property;
		private boolean enabled;
		private boolean value;

		public BooleanProperty(String key, boolean defaultValue) {
			this(key, defaultValue, null);
		}
		
		/**
		 * enabled is false only when the activation check throws; the value is parsed from the
		 * property string either way, and isActive needs both.
		 */
		public BooleanProperty(String key, boolean defaultValue, Runnable configActivation) {
			property = new Property(key, toText(defaultValue));
			try {
				if (configActivation != null) {
					configActivation.run();
				}
				enabled = true;
			}
			catch (Throwable e) {
				PDFTextStreamConfig.log.warn(new StringBuffer()
										.append("Boolean PDFTextStreamConfig property ").append(key)
										.append(" cannot be set to `true': ").append(e.getMessage())
										.toString(),
										e);
				enabled = false;
			}
			// Example: a property of "T" lowercases to "t" and is true; "yes" matches nothing and
			// is false.
			value = parseTruthy(property.getValue());
		}

		public boolean isActive() {
			return enabled && value;
		}
		/**
		 * Changes only the boolean; the underlying Property string keeps its initial text.
		 */
		public void setValue(boolean value) {
			this.value = value;
		}
		
		private static final String[] truthyValues = new String[]{
				"y",
				"1",
				"true",
				"t"
			};
		/**
		 * Needs a whole-string match after lowercasing, with no trimming, so " true" reads as
		 * false.
		 */
		private static final boolean parseTruthy(String s) {
			s = s.toLowerCase();
			for (int i = 0; i < truthyValues.length; i++) {
				if (s.equals(truthyValues[i])) {
					return true;
				}
			}
			return false;
		}
		private static final String toText(boolean b) {
			return Boolean.toString(b);
		}
	}
	
	private static class IntegerProperty {
		private final Property property;
		private int value;
		
		/**
		 * A property text that isn't a whole number makes Integer.parseInt throw
		 * NumberFormatException here, as the config object is being built.
		 */
		public IntegerProperty(String key, int defaultValue) {
			property = new Property(key, Integer.toString(defaultValue));
			value = Integer.parseInt(property.getValue());
		}
		
		public int getValue() {
			return value;
		}
		public void setValue(int v) {
			value = v;
		}
	}
	
	private static class Property {
		private final String name;
		private final String defaultValue;
		private final String initialValue;
		private String value;

		/**
		 * initialValue is fixed at construction from the looked-up property; value starts equal to
		 * it and changes only through setValue.
		 */
		public Property(String name, String defaultValue) {
			this.name = name;
			this.defaultValue = defaultValue;
			
			initialValue = MiscUtilities.getProperty(name, defaultValue);
			this.value = initialValue;
		}
		
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			// A null value is rejected, so setLinebreakString(null) throws
			// IllegalArgumentException naming the property.
			if (value == null) {
				throw new IllegalArgumentException(new StringBuffer()
										.append("Cannot set null value on configuration property ")
										.append(name)
										.toString());
			}
			this.value = value;
		}
	}
}
