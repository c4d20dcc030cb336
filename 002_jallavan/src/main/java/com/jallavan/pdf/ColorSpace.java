/*
 * Value objects for named colour spaces, each carrying a primary name, two fallback names and a
 * component count. Four shared constants are registered by primary name in a read-only lookup map.
 * getSupportedName asks GraphicsState which fallback name it can handle.
 */
package com.jallavan.pdf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple value object that encapsulates a color space name.
 *
 */
public class ColorSpace {
	public static final ColorSpace DEVICE_GRAY = new ColorSpace("/DeviceGray", "/DeviceGray", "/DeviceGray", 1);
	public static final ColorSpace DEVICE_RGB = new ColorSpace("/DeviceRGB", "/DeviceRGB", "/DeviceRGB", 3);
	public static final ColorSpace DEVICE_CMYK = new ColorSpace("/DeviceCMYK", "/DeviceCMYK", "/DeviceCMYK", 4);
	/**
	 * Pattern is given one component, the same count as gray.
	 */
	public static final ColorSpace PATTERN = new ColorSpace("/Pattern", "/Pattern", "/Pattern", 1);
	
	/**
	 * DEFAULT is the very same instance as DEVICE_GRAY, so an identity check against either one
	 * matches.
	 */
	public static final ColorSpace DEFAULT = DEVICE_GRAY;
	
	/**
	 * Keyed by primary name and fixed at class load. Instances built later through the public
	 * constructor are never added, so a lookup of any other name returns null.
	 */
	public static final Map<String, ColorSpace> byName;
	static {
		HashMap<String, ColorSpace> l = new HashMap<String, ColorSpace>();
		l.put(DEVICE_GRAY.name, DEVICE_GRAY);
		l.put(DEVICE_RGB.name, DEVICE_RGB);
		l.put(DEVICE_CMYK.name, DEVICE_CMYK);
		l.put(PATTERN.name, PATTERN);
		byName = Collections.unmodifiableMap(l);
	}
	
	public final String name;
	public final String secondaryName;
	public final String alternateName;
	public final int numComponents;
	
	/**
	 * The alternate name comes before the secondary name here, which is the reverse of the field
	 * order. Callers must pass them in this order.
	 */
	public ColorSpace(String name, String alternateName, String secondaryName, int numComponents) {
		this.name = name;
		this.alternateName = alternateName;
		this.secondaryName = secondaryName;
		this.numComponents = numComponents;
	}
	
	public String getSupportedName() {
		// The alternate name is preferred over the secondary one. Returns null when GraphicsState
		// supports neither.
		if (GraphicsState.isColorspaceSupported(this.alternateName)) return this.alternateName;
		if (GraphicsState.isColorspaceSupported(this.secondaryName)) return this.secondaryName;
		return null;
	}

}
