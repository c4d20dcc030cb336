/*
 * Free-text annotation that, on top of the shared fields, reads the justification (/Q), the
 * default style string (/DS) and the rich content (/RC). BaseAnnotation.readAnnotation calls
 * parseAttributes after the common fields are set. Because this override always returns true, bad
 * values only leave the defaults in place and are logged at debug level.
 */
package com.jallavan.pdf.annot;

import com.jallavan.io.ExposedByteArrayOutputStream;
import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

public class FreeTextAnnotation extends BaseAnnotation{
    private static final Log log = LoggingRegistry.getLog(FreeTextAnnotation.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    private static final Random m_r = new Random();

    /**
     * Stays 0 when /Q is missing or not a number; a number is truncated by intValue, so 1.7
     * becomes 1.
     */
    private int justificationInd = 0; //left
    private String richContent;
    private String richContentStyle;
    
    FreeTextAnnotation(){}
    
    public int getJustificationInd(){
        return justificationInd;
    }
    
    public String getRichContent(){
        return richContent;
    }
    
    public String getRichContentStyle(){
        return richContentStyle;
    }
    
    boolean parseAttributes(Map dictionary, PDFObj propertiesObj, PDFTextStreamCallback callback) throws IOException{

        Object justificationIndObj = callback.resolveObject(dictionary.get("/Q"));
        if(justificationIndObj != null){
            if(justificationIndObj instanceof Number){
                justificationInd = ((Number)justificationIndObj).intValue();
            }else if(debugEnabled){
                log.debug("Invalid data ["+justificationIndObj.getClass()+"] for "+"/Q"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
            }
        }
        
        Object styleObj = callback.resolveObject(dictionary.get("/DS"));
        if(styleObj != null){
            if(styleObj instanceof String){
                richContentStyle = (String) styleObj;
            }else if(debugEnabled){
                log.debug("Invalid data ["+styleObj.getClass()+"] for "+"/DS"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
            }
        }
        
        // /RC is not passed through resolveObject but handled by type: an inline string, or a
        // reference to a stream whose content is either a String or a byte buffer.
        Object richContentObj = dictionary.get("/RC");
        if(richContentObj != null){
            if(richContentObj instanceof String){
                richContent = (String) richContentObj;
            }else if(richContentObj instanceof PDFObjRef){
                richContentObj = callback.getObjStream((PDFObjRef)richContentObj).getContent();
                if(richContentObj instanceof String){
                    richContent = (String) richContentObj;
                }else if(richContentObj instanceof ExposedByteArrayOutputStream){
                    ExposedByteArrayOutputStream eBaos = (ExposedByteArrayOutputStream) richContentObj;
                    // Only the first size() bytes are decoded, so any unused capacity in the
                    // buffer's backing array is ignored.
                    richContent = new String(eBaos.getBytes(), 0, eBaos.size());    // decoded with the platform default charset
                }else if(debugEnabled){
                    log.debug("Invalid data ["+richContentObj.getClass()+"] for indirect value of "+"/RC"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
                }
            }else if(debugEnabled){
                log.debug("Invalid data ["+richContentObj.getClass()+"] for "+"/RC"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
            }
        }
        
        // This draw is independent of the contents munging in BaseAnnotation, so either value,
        // both or neither may be munged.
        if(callback.mungeStrings() && m_r.nextFloat() < 0.5f){
            richContent = callback.mungeString(richContent);
        }
        // Always keeps the annotation.
        return true;
    }
}
