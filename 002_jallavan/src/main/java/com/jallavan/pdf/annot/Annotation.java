/*
 * An annotation that is also a document location, exposing its contents, name, modification date
 * and type code as strings, and an appearance Page whose loading may throw IOException.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.DocumentLocation;
import com.jallavan.pdf.Page;

import java.io.IOException;

public interface Annotation extends DocumentLocation {
    
    String getContents();
    
    String getName();
    
    String getModificationDate();
    
    String getTypeCd();
    
    Page getAppearance() throws IOException;
}
