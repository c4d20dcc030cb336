/*
 * Holds PDF-processing settings and exposes them through paired getters and setters. Each setting
 * starts from a system property looked up through MiscUtilities.getProperty, with a hard-coded
 * fallback. A small holder class wraps each setting: StringProperty performs the lookup, while
 * IntProperty and BooleanProperty parse its result once at construction and then keep their own
 * typed value. Instances are independent of each other, except for CJK support, which is static
 * and so shared by every instance. A process-wide default instance sits in a static field and can
 * be replaced, but not with null.
 */
package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Configuration
{
    static final Log log = LoggingRegistry.getLog(Configuration.class);
    private static final boolean debugEnabled = log.isDebugEnabled();

    /**
     * Created when the class loads, so its settings reflect the system properties present at that
     * moment; later changes to those properties are not seen by it.
     */
    private static Configuration defaultInstance = new Configuration();

    public static Configuration getDefault() { return defaultInstance; }
    /**
     * Replaces the instance that getDefault returns to all later callers; null is refused, so
     * getDefault never returns null.
     */
    public static void setDefault(Configuration c)
    {
        if (c == null)
        {
            throw new NullPointerException("Cannot set null Configuration");
        }
        defaultInstance = c;
    }

    /**
     * String setting whose initial value comes from the first of several property names that has a
     * value.
     */
    private static class StringProperty
    {
        public final String name;
        private String value;

        public StringProperty(String def, String... propertyNames)
        {
            // The first name is the canonical one, used in the error message below and in the
            // toString of the typed wrappers; an empty names array throws
            // ArrayIndexOutOfBoundsException here.
            name = propertyNames[0];

            for (String property : propertyNames)
            {
                // Names are tried in order, and the assignment inside the test keeps the first
                // non-null result; e.g. for ("pdfxs.x", "pdfts.x"), a value under pdfxs.x wins
                // over one under pdfts.x.
                if ((value = MiscUtilities.getProperty(property)) != null)
                {
                    break;
                }
            }

            if (value == null)
            {
                value = def;
            }
        }

        public String getValue() { return value; }
        /**
         * Null is refused, so a caller cannot clear a setting after construction.
         */
        public void setValue(String v)
        {
            if (v == null)
            {
                throw new IllegalArgumentException("Cannot set null value on " +
                		"configuration property " + name);
            }

            value = v;
        }
    }

    private static class IntProperty
    {
        private final StringProperty property;

        private int value;

        public IntProperty(int def, String... propertyNames)
        {
            // The default goes through its string form, so both the property text and the fallback
            // share one parse; e.g. default 4 with no property set becomes "4" and then 4. A
            // non-numeric property value makes Integer.parseInt throw NumberFormatException, which
            // aborts construction of the enclosing Configuration.
            property = new StringProperty(Integer.toString(def), propertyNames);

            value = Integer.parseInt(property.getValue());
        }

        public int getValue() { return value; }
        /**
         * Only the parsed int changes; the wrapped StringProperty keeps the text it was built
         * with.
         */
        public void setValue(int v) { value = v;}

        @Override
        public String toString() { return property.name + '=' + value; }
    }

    private static class BooleanProperty
    {
        /**
         * Accepted spellings of true, compared after lower-casing.
         */
        private static final String[] trueValues = { "y", "1", "true", "t" };

        /**
         * Any other text yields false; e.g. "T" becomes "t" and matches, while "yes" or "on" match
         * nothing.
         */
        private static final boolean parseBoolean(String v)
        {
            v = v.toLowerCase();
            for (int i = 0; i < trueValues.length; i++)
            {
                if (v.equals(trueValues[i]))
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Boolean.toString gives "true" or "false", and "true" is in trueValues, so a default
         * survives the string round trip unchanged.
         */
        private static final String toBooleanString(boolean value) { return Boolean.toString(value); }

        private final StringProperty property;

        private boolean value;

        public BooleanProperty(boolean def, String... propertyNames)
        {
            property = new StringProperty(toBooleanString(def), propertyNames);

            value = parseBoolean(property.getValue());
        }

        public boolean getValue() { return value; }
        public void setValue(boolean v) { value = v; }

        @Override
        public String toString() { return property.name + '=' + value; }
    }

    /**
     * Static, unlike the other settings: one value is shared by every Configuration, and outside
     * toString it is read and changed only through the static isCJKSupportEnabled and
     * setCJKSupportEnabled.
     */
    private static BooleanProperty cjkSupport =
        new BooleanProperty(true, "pdfxs.cjk.enable", "pdfts.cjk.enable");

    private final BooleanProperty implicitLineDetection = new BooleanProperty(false, "pdfxs.layout.detectImplicitLines", "pdfts.layout.detectImplicitLines");

    private final BooleanProperty deriveType3Fonts = new BooleanProperty(true, "pdfxs.type3.derive", "pdfts.type3.derive");

    /**
     * Defaults to the JVM's line.separator property, falling back to "\n" when that is unset.
     */
    private final StringProperty linebreakString = new StringProperty("\n", "line.separator");

    private final BooleanProperty tableDetection = new BooleanProperty(true, "pdfxs.layout.detectTables", "pdfts.layout.detectTables");
    private final IntProperty minTableCellCount = new IntProperty(4, "pdfxs.layout.minTblCellCnt", "pdfts.layout.minTblCellCnt");

    private final BooleanProperty stripXfaForms = new BooleanProperty(true, "pdfxs.forms.stripXFA", "pdfts.forms.stripXFA");

	private final BooleanProperty ignoreNonCardinalRotatedChars = new BooleanProperty(false, "pdfxs.layout.ignoreNonCardinalRotatedChars", "pdfts.layout.ignoreNonCardinalRotatedChars");

	/**
	 * Unlike its neighbours, this setting is read from a single property name.
	 */
	private final BooleanProperty elideHorizontalTextualRules = new BooleanProperty(false, "pdfxs.layout.elideHorizontalTextualRules");

    private final BooleanProperty memoryMapping = new BooleanProperty(true, "pdfxs.mmap.enable", "pdfts.mmap.enable");

    /**
     * Renders only the six settings in propertyList as name=value pairs, with ", " interposed by
     * MiscUtilities.interpose, inside braces after Object's identity string; settings missing from
     * that array do not appear.
     */
    @Override
    public String toString()
    {
        StringBuilder retVal = new StringBuilder(256);
        retVal.append(super.toString()).append(" { ");
        List props = new ArrayList();

        Object[] propertyList =
        {
            cjkSupport,
            implicitLineDetection,
            deriveType3Fonts,
            tableDetection,
            minTableCellCount,
            stripXfaForms
        };

        for (Object p : propertyList)
        {
            props.add(p.toString());
        }
        for (Iterator I = MiscUtilities.interpose(props, ", ").iterator(); I.hasNext();)
        {
            retVal.append((String)I.next());
        }

        retVal.append(" }");

        return retVal.toString();
    }

    /**
     * Every setting is looked up afresh from the system properties.
     */
    public Configuration() { }
    /**
     * Field initialisers run first, so each property is still looked up before being overwritten
     * with c's value. The static CJK setting needs no copying since both share it, and a null c
     * throws NullPointerException at the first call.
     */
    public Configuration(Configuration c)
    {
        this.setDeriveType3Fonts(c.isDeriveType3Fonts());
        this.setLinebreakString(c.getLinebreakString());
        this.setTableDetectionEnabled(c.isTableDetectionEnabled());
        this.setMinTableCellCount(c.getMinTableCellCount());
        this.setStripXFAFormDataEnabled(c.isStripXFAFormDataEnabled());
        this.setImplicitLineDetectionEnabled(c.isImplicitLineDetectionEnabled());
        this.setIgnoreNonCardinalRotatedChars(c.isIgnoreNonCardinalRotatedChars());
        this.setElideHorizontalTextualRules(c.isElideHorizontalTextualRules());
        this.setMemoryMappingEnabled(c.isMemoryMappingEnabled());
    }

    public boolean isMemoryMappingEnabled()
    {
        return memoryMapping.getValue();
    }

    public void setMemoryMappingEnabled(boolean enable)
    {
        memoryMapping.setValue(enable);
    }

    public void setElideHorizontalTextualRules(boolean elide)
    {
        elideHorizontalTextualRules.setValue(elide);
    }
    public boolean isElideHorizontalTextualRules()
    {
        return elideHorizontalTextualRules.getValue();
    }

    public boolean isTableDetectionEnabled()
    {
        return tableDetection.getValue();
    }
    public void setTableDetectionEnabled(boolean enable)
    {
        tableDetection.setValue(enable);
    }

    public boolean isStripXFAFormDataEnabled()
    {
        return stripXfaForms.getValue();
    }
    public void setStripXFAFormDataEnabled(boolean strip)
    {
        stripXfaForms.setValue(strip);
    }

    public boolean isIgnoreNonCardinalRotatedChars()
    {
        return ignoreNonCardinalRotatedChars.getValue();
    }
    public void setIgnoreNonCardinalRotatedChars(boolean ignore)
    {
        ignoreNonCardinalRotatedChars.setValue(ignore);
    }

    public int getMinTableCellCount()
    {
        return minTableCellCount.getValue();
    }
    /**
     * No range check is made; zero or negative counts are stored as given.
     */
    public void setMinTableCellCount(int cnt)
    {
        minTableCellCount.setValue(cnt);
    }

    public boolean isImplicitLineDetectionEnabled()
    {
        return implicitLineDetection.getValue();
    }
    public void setImplicitLineDetectionEnabled(boolean enable)
    {
        implicitLineDetection.setValue(enable);
    }

    /**
     * Static, so the value affects every Configuration, including ones already created.
     */
    public static boolean isCJKSupportEnabled()
    {
        return cjkSupport.getValue();
    }
    public static void setCJKSupportEnabled(boolean enabled)
    {
        cjkSupport.setValue(enabled);
    }

    public boolean isDeriveType3Fonts()
    {
        return deriveType3Fonts.getValue();
    }
    public void setDeriveType3Fonts(boolean enabled)
    {
        deriveType3Fonts.setValue(enabled);
    }

    public String getLinebreakString()
    {
        return linebreakString.getValue();
    }
    /**
     * A null lf is refused with IllegalArgumentException by StringProperty.setValue.
     */
    public void setLinebreakString(String lf)
    {
        linebreakString.setValue(lf);
    }
}
