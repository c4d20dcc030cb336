/*
 * Builds annotation objects from a page's /Annots value. readPageAnnotations resolves that value
 * to a list and passes each entry to readAnnotation. readAnnotation accepts an inline dictionary
 * or an indirect reference, picks a class from the /Subtype name and fills the shared fields
 * (/Contents, /M, /NM, /Rect, /AP). It then calls the parseAttributes hook, which a subclass
 * overrides to read its own keys and can use to drop the annotation by returning false. The
 * callback is stored on each annotation, so getAppearance can resolve /AP later rather than during
 * parsing.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.Page;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.pdf.layout.RectImpl;
import com.jallavan.pdf.layout.Region;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BaseAnnotation implements Annotation{

    private static final Log log = LoggingRegistry.getLog(BaseAnnotation.class);
    private static final boolean infoEnabled = log.isInfoEnabled();
    private static final boolean debugEnabled = log.isDebugEnabled();
    
    /**
     * Used only to decide, with 50% odds per annotation, whether contents go through the
     * callback's mungeString when munging is enabled.
     */
    private static final Random m_r = new Random();
    /**
     * Maps /Subtype names, with their leading slash, to subclasses created through newInstance, so
     * each needs an accessible no-argument constructor. Subtypes not listed here get a plain
     * BaseAnnotation.
     */
    private static final HashMap m_subtypeClasses = new HashMap();
    
    static{
        m_subtypeClasses.put("/Text", TextAnnotation.class);
        m_subtypeClasses.put("/FreeText", FreeTextAnnotation.class);
        m_subtypeClasses.put("/Link", LinkAnnotation.class);
        m_subtypeClasses.put("/FileAttachment", FileAttachmentAnnotation.class);
    }
    
    String contents;
    int pageNumber;
    RectImpl rect;
    String name;
    String modificationDate;
    String typeCd;
    /**
     * Holds the raw /AP value, which may still be an indirect reference; it is resolved only
     * inside getAppearance.
     */
    Object appearance;
    /**
     * Set only by readAnnotation, so getAppearance depends on the annotation having been built
     * through that path.
     */
    PDFTextStreamCallback callback;


    BaseAnnotation(){
        
    }
    
    public String getContents(){
        return contents;
    }
    
    public int getPageNumber(){
        return pageNumber;
    }
    
    public RectImpl getRect(){
        return rect;
    }
    
    public String getName(){
        return name;
    }
    
    public String getModificationDate(){
        return modificationDate;
    }
    
    public String getTypeCd(){
        return typeCd;
    }
    
    /**
     * Returns the same field as getPageNumber, the page that holds the annotation; this stays true
     * in subclasses that override getPageNumber.
     */
    public int pageNumber(){
        return pageNumber;
    }
    
    /**
     * Returns null when /Rect could not be read.
     */
    public Region bounds(){
        return rect;
    }
    
    /**
     * The normal appearance stream (/AP /N) laid out as a page, or null if the annotation has none (or only
     * appearance states).
     */
    public Page getAppearance() throws IOException{
        Object ap = callback.resolveObject(appearance);
        // Only the /N entry is used, and only when it is a reference to a stream; if /N is a
        // dictionary of appearance states, the result is null.
        Object n = ap instanceof Map ? ((Map)ap).get("/N") : null;
        return n instanceof PDFObjRef ? callback.getAppearancePage((PDFObjRef)n) : null;
    }
    
    /**
     * The default hook accepts every annotation. Overrides run after the common fields are set and
     * return false to drop the annotation.
     */
    boolean parseAttributes(Map dictionary, PDFObj propertiesObj, PDFTextStreamCallback callback) throws IOException{
        return true;
    }
    
    /**
     * Never returns null: an unknown subtype, or a class that fails to instantiate, yields a plain
     * BaseAnnotation.
     */
    private static BaseAnnotation createAnnotation(String typeCd){
        BaseAnnotation ba = null;
        Class c = (Class) m_subtypeClasses.get(typeCd);
        if(c != null){
            try{
                ba = (BaseAnnotation) c.newInstance();
            }catch(Exception e){
                log.error("Could not instantiate class "+c.getName()+"; falling back to using base annotation implementation class.",e);
            }
        }
        
        if(ba == null)
            ba = new BaseAnnotation();
        
        return ba;
    }
    
    /**
     * Reads the annotations in the given value, adds them to targetList and returns how many were added.
     */  
    public static int readPageAnnotations(Object rawValue, int pageNumber, PDFTextStreamCallback callback, List targetList) throws IOException{
                      
        // Resolving first lets /Annots be an indirect reference to the array, not only an inline
        // array.
        rawValue = callback.resolveObject(rawValue);
        int j = 0;
        
        // A null or non-list value adds nothing, returns 0 and is logged only at debug level.
        if(rawValue == null || !(rawValue instanceof List)){
            if(debugEnabled){
                log.debug("Invalid value provided to readPageAnnotations ["+rawValue+"] for annotations on page "+pageNumber+" ("+callback.getName()+')');
            }
        }else{
            int size = ((List)rawValue).size();
            for(int i=0; i<size; i++){
                Object o = ((List)rawValue).get(i);
                Annotation a = readAnnotation(o,pageNumber, callback);
                if(a != null){
                    j++;
                    targetList.add(a);
                }else if(debugEnabled){
                    log.debug("Could not load annotation #"+i+ " for page "+pageNumber+" ("+callback.getName()+')');
                }
            }
        }

        // Counts only annotations actually added. For example, a 3-entry array with one entry
        // lacking /Subtype adds 2 annotations and returns 2.
        return j;
    }
        
    private static Annotation readAnnotation(Object annotObj, int pageNumber, PDFTextStreamCallback callback) throws IOException{
        Map dictionaryData;
        PDFObj annotObjRef = null;
        
        // An inline dictionary leaves annotObjRef null, and that null is what parseAttributes
        // receives as propertiesObj.
        if(annotObj instanceof Map){
            dictionaryData = (Map)annotObj;
        }else if(annotObj instanceof PDFObjRef){
            PDFObjRef objRef = (PDFObjRef) annotObj;
            annotObjRef = callback.getObj(objRef, false);
            // A reference that resolves to no object skips this entry without a log message.
            if(annotObjRef == null)
                return null;
            dictionaryData = annotObjRef.getDictionary();
        }else{
            if(debugEnabled)
                log.debug("Invalid annotation object type ["+describeType(annotObj)+"] found on page "+pageNumber+" ("+callback.getName()+')');
            return null;
        }
        
        Object subtype = dictionaryData.get("/Subtype");
        
        if(subtype == null){
            log.warn("Could not load annotation on page "+pageNumber+"; no /Subtype specified ("+callback.getName()+')');
            return null;
        }
        
        // /Subtype may itself be indirect, so it is resolved after the null check and before the
        // type check.
        subtype = callback.resolveObject(subtype);
        
        if(!(subtype instanceof String)){
            if(debugEnabled)
                log.debug("Invalid /Subtype value type ["+describeType(subtype)+"] specified for annotation on page "+pageNumber+"; no /Subtype specified ("+callback.getName()+')');
            return null;
        }
        
        BaseAnnotation annot = createAnnotation((String)subtype);
        
        if(annot == null){
            if(debugEnabled)
                log.debug("PDFTextStream does not support the retrieval of annotations with subtype ["+subtype+"] found on page "+pageNumber+" ("+callback.getName()+')');
            return null;
        }
        
        annot.pageNumber = pageNumber;
        // typeCd keeps the leading slash, for example "/Link".
        annot.typeCd = (String) subtype;
        annot.appearance = dictionaryData.get("/AP");
        annot.callback = callback;
        
        // A missing or non-string value leaves the field null and is logged only at debug level;
        // the same applies to /M and /NM below.
        Object contentsObj = callback.resolveObject(dictionaryData.get("/Contents"));
        if(contentsObj instanceof String){
            annot.contents = (String) contentsObj;
        }else if(debugEnabled){
            log.debug("Invalid data ["+describeType(contentsObj)+"] for "+"/Contents"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
        }
        Object modificationObj = callback.resolveObject(dictionaryData.get("/M"));
        if(modificationObj instanceof String){
            annot.modificationDate = (String) modificationObj;
        }else if(debugEnabled){
            log.debug("Invalid data ["+describeType(modificationObj)+"]  for "+"/M"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
        }
        Object nameObj = callback.resolveObject(dictionaryData.get("/NM"));
        if(nameObj instanceof String){
            annot.name = (String) nameObj;
        }else if(debugEnabled){
            log.debug("Invalid data  ["+describeType(nameObj)+"] for "+"/NM"+" for annotation on page "+pageNumber+" ("+callback.getName()+')');
        }
        
        // The rectangle is accepted only as a list of exactly four Numbers. Otherwise rect stays
        // null and a warning is logged, but the annotation is still kept.
        Object rectObj = callback.resolveObject(dictionaryData.get("/Rect"));
        boolean failed = true;
        if(rectObj != null && (rectObj instanceof List)){
            List l = (List) rectObj;
            if(l.size() == 4){
                failed = false;
                for(int i=0; i<4; i++){
                    if(!(l.get(i) instanceof Number)){
                        failed = true;
                        break;
                    }
                }
                
                if(!failed){
                    float x0 = ((Number) l.get(0)).floatValue();
                    float y0 = ((Number) l.get(1)).floatValue();
                    float x1 = ((Number) l.get(2)).floatValue();
                    float y1 = ((Number) l.get(3)).floatValue();
                    
                    annot.rect = new RectImpl(x0,y0,x1,y1);
                    annot.rect.normalize();
                }                
            }
        }
        if(failed)
            log.warn("Could not load bounding rectangle data ["+rectObj+"] for annotation on page "+pageNumber+" ("+callback.getName()+')');
        
        // A separate random draw is made for each annotation, so only about half of them have
        // their contents munged.
        if(callback.mungeStrings() && m_r.nextFloat() < 0.5f){
            annot.contents = callback.mungeString(annot.contents);
        }
                
        // The subclass hook runs last, so it can rely on the common fields, such as pageNumber
        // used in its log messages.
        if(annot.parseAttributes(dictionaryData, annotObjRef, callback))
            return annot;
        
        log.warn("Annotation skipped due to invalid data on page "+pageNumber+" for annotation at ["+(annotObjRef == null ? "inline dictionary" : annotObjRef.getKeyedString())+"] ("+callback.getName()+')');
        return null;
        
    }

    /**
     * Returns the class for log messages, or null when the value is missing.
     */
    private static Class describeType(Object obj){
        return (obj == null ? null : obj.getClass());
    }
    
}
