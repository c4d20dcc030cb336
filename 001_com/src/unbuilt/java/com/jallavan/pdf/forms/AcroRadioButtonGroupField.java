/*
 * Builds a radio-button group field by loading each object in /Kids as a button field whose parent
 * is this group. Along the way it collects every kid's values into one set and takes the page from
 * the first kid that has one. When the group has no bounds of its own, it uses the union of the
 * kids' bounds. setValue accepts only a collected value or null, and reports whether the stored
 * value changed.
 */
package com.jallavan.pdf.forms;

import com.jallavan.pdf.ObjectRef;
import com.jallavan.pdf.PdfDocument;
import com.jallavan.pdf.PdfObject;
import com.jallavan.pdf.layout.Rectangle;
import com.jallavan.pdf.layout.Region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A group of radio buttons; its possible values, bounds and page are gathered from the group's kids.
 */
public class AcroRadioButtonGroupField extends AcroButtonField {
    /**
     * Filled from every kid in the constructor; duplicate values across kids collapse into one
     * entry.
     */
    private HashSet possibleValues = new HashSet();

    AcroRadioButtonGroupField(PdfObject o, FormFieldBase parent, PdfDocument doc, String FFFPathName) throws IOException {
        super(o, parent, doc, FFFPathName);
        ArrayList bb = new ArrayList();
        AcroButtonField rb;
        PdfObject rbO;
        for (ObjectRef or : (List<ObjectRef>) doc.resolveObject(o.get("/Kids"))) {
            rbO = doc.loadObject(or, false);
            possibleValues.addAll(collectValues(rbO, doc));
            rb = new AcroButtonField(rbO, this, doc, FIELD_TYPE_BUTTON);
            if (rb.bounds != null) bb.add(rb.bounds);
            // -1 marks an unknown page; a kid whose own page is -1 leaves it unknown for the next
            // kid to fill.
            if (pageIndex == -1) pageIndex = rb.pageIndex;
        }
        // Kid bounds are used only when the group has none and at least one kid reported bounds.
        if (bounds == null && bb.size() > 0) {
            bounds = Rectangle.union((Region[]) bb.toArray(new Region[bb.size()]));
        }
    }

    public Set getPossibleValues() {
        return possibleValues;
    }

    @Override
    public boolean setValue(String value) {
        if ((value != null) && (!possibleValues.contains(value))) {
            throw new IllegalArgumentException("Value [" + value + "] is not a possible value for the AcroRadioButtonGroupField named ["
                    + getName() + "]");
        }
        // Both sides go through String.valueOf, so a null value matches a null current value and
        // returns false without updating.
        if (String.valueOf(getValue()).equals(String.valueOf(value))) return false;
        updateValue(value);
        return true;
    }

    @Override
    public boolean canChangeValue() {
        return true;
    }

    @Override
    public Region bounds() {
        return super.bounds();
    }
}
