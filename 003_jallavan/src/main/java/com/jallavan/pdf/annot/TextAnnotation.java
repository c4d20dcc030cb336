/*
 * Text (note) annotation that also reads the icon name from /Name. BaseAnnotation.readAnnotation
 * calls parseAttributes after the common fields are set, and this override always accepts the
 * annotation.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;

public class TextAnnotation extends BaseAnnotation{

    private static final Log log = LoggingRegistry.getLog(TextAnnotation.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    /**
     * Kept when /Name is missing or not a string. A value read from /Name is stored as given, so,
     * like /Subtype values such as "/Text", it may carry a leading slash that this default lacks.
     */
    private String iconName = "Note";
    
    TextAnnotation(){}
    
    public String getIconName(){
        return iconName;
    }
    
    boolean parseAttributes(Map dictionary, PDFObj propertiesObj, PDFTextStreamCallback callback) throws IOException{
        
        Object nameObj = callback.resolveObject(dictionary.get("/Name"));
        if(nameObj != null){
            if(nameObj instanceof String){
                iconName = (String) nameObj;
            }else if(debugEnabled){
                log.debug("Invalid data ["+nameObj.getClass()+"] for "+"/Name"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
            }
        }
        return true;
    }
}
