package com.jallavan.pdf;

import java.util.HashMap;

/**
 * The fonts and XObjects named by a /Resources dictionary. A name missing here is looked up in the parent,
 * so a page inherits the resources of its page tree nodes and a form XObject those of its page.
 */
public class Resources {

    private final Resources parent;
    private final HashMap fonts = new HashMap();
    private final HashMap xobjects = new HashMap();

    public Resources(Resources parent) {
        this.parent = parent;
    }

    public void addFont(String name, FontMapping font) {
        fonts.put(name, font);
    }

    public FontMapping getFont(String name) {
        FontMapping font = (FontMapping) fonts.get(name);
        return font == null && parent != null ? parent.getFont(name) : font;
    }

    public void addXObject(String name, PDFObj xobject) {
        xobjects.put(name, xobject);
    }

    public PDFObj getXObject(String name) {
        PDFObj xobject = (PDFObj) xobjects.get(name);
        return xobject == null && parent != null ? parent.getXObject(name) : xobject;
    }
}
