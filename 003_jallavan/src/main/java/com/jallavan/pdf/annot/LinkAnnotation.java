/*
 * Link annotation that takes its target from /Dest, from the action in /A, and reads a further
 * action from /PA. resolveActionUri returns the URI string for /URI actions, sets the destination
 * through resolveDestination for /GoTo actions, and records the action name without its slash. The
 * page-number and bounds getters report the target destination, or -1 when none was found.
 * getPageNumber therefore no longer gives the page holding the link; pageNumber() still does.
 */
package com.jallavan.pdf.annot;

import com.jallavan.pdf.Destination;
import com.jallavan.pdf.PDFObj;
import com.jallavan.pdf.PDFObjRef;
import com.jallavan.pdf.PDFTextStreamCallback;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LinkAnnotation extends BaseAnnotation{

    private static final Log log = LoggingRegistry.getLog(LinkAnnotation.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    private static final Random m_r = new Random();
    
    private Destination destination;
    private String uri;
    /**
     * Filled from the /PA action by the same logic that fills uri from /A.
     */
    private String previousURI;
    /**
     * Holds the /S name of the last action read, and is set even for action types that yield no
     * URI.
     */
    private String linkActionName;

    LinkAnnotation(){}
     
    public String getPreviousURI(){
        return previousURI;
    }
    
    public String getURI(){
        return uri;
    }
    
    public String getLinkActionName(){
        return linkActionName;
    }
    
    /**
     * Gives the target page rather than the page the annotation sits on.
     */
    public int getPageNumber(){        
        return (destination == null ? -1 : destination.getPageNumber());
    }
    
    public float getLeftBound(){
        return (destination == null ? -1f : destination.getLeftBound());
    }
    
    public float getRightBound(){
        return (destination == null ? -1f : destination.getRightBound());
    }
    
    public float getTopBound(){
        return (destination == null ? -1f : destination.getTopBound());
    }
    
    public float getBottomBound(){
        return (destination == null ? -1f : destination.getBottomBound());
    }
    
    boolean parseAttributes(Map dictionary, PDFObj propertiesObj, PDFTextStreamCallback callback) throws IOException{
        
        // /Dest is handled first, so a /GoTo action in /A, processed later, replaces the
        // destination it set.
        Object destObj = callback.resolveObject(dictionary.get("/Dest"));
        
        if(destObj != null){
            resolveDestination(destObj, propertiesObj, callback);
        }
        
        // /PA is read before /A, so when both are present linkActionName ends up holding the /A
        // action's name.
        Object prevUri = dictionary.get("/PA");
        if(prevUri != null){
            previousURI = resolveActionUri(prevUri,propertiesObj,callback);
        }
        
        Object actionObj = dictionary.get("/A");
        if(actionObj != null){
            uri = resolveActionUri(actionObj, propertiesObj, callback);
        }
        
        // Only the URI is munged, and only on about half of the annotations; previousURI is left
        // unchanged.
        if(callback.mungeStrings() && m_r.nextFloat() < 0.5f){
            uri = callback.mungeString(uri);
        }      
            
        if(debugEnabled)
            log.debug("No action and no destination specified for link annotation on page "+pageNumber+" [" + propertiesObj.getKeyedString()+"] ("+callback.getName()+')');
        
        // Always keeps the annotation, even when neither a destination nor a URI was found.
        return true;        
    }
    
    private String resolveActionUri(Object actionObj, PDFObj propertiesObj, PDFTextStreamCallback callback) throws IOException{
        
        Map actionDict;
        
        // An indirect action is looked up; if it resolves to nothing, the result is null and
        // nothing is logged.
        if(actionObj instanceof PDFObjRef){
            actionObj = callback.getObj((PDFObjRef)actionObj, false);
            if(actionObj == null)
                return null;
            actionDict = ((PDFObj)actionObj).getDictionary();
        }else if(actionObj instanceof Map){
            actionDict = (Map) actionObj;
        }else{
            log.error("Invalid /A object type ["+actionObj.getClass()+"] for link annotation on page "+pageNumber+" ("+callback.getName()+')');
            return null;
        }
        

        Object actionSubType = callback.resolveObject(actionDict.get("/S"));
        if(actionSubType == null){
            log.error("No /S type defined for action for link annotation on page "+pageNumber+" ("+callback.getName()+')');
            return null;
        }
        
        if(actionSubType instanceof String){
            linkActionName = (String) actionSubType;
            // For example, "/URI" is stored as "URI".
            if(linkActionName.startsWith("/"))
                linkActionName = linkActionName.substring(1);
        }else{
            log.error("Invalid /S type ["+actionSubType.getClass()+"] for action referred to by link annotation on page "+pageNumber+" ("+callback.getName()+')');
            return null;
        }
        
        // The comparison uses the original value, which still carries the slash.
        if(actionSubType.equals("/GoTo")){
            resolveDestination(callback.resolveObject(actionDict.get("/D")),propertiesObj,callback);
            // A /GoTo action produces no URI, so uri or previousURI stays null and only the
            // destination changes.
            return null;
        }else if(actionSubType.equals("/URI")){
            Object uriObj = callback.resolveObject(actionDict.get("/URI"));
            if(uriObj != null){
                if(uriObj instanceof String){
                    return (String) uriObj;
                }else{
                    log.error("Invalid /URI type ["+uriObj.getClass()+"] for action referred to by link annotation on page "+pageNumber+" ("+callback.getName()+')');
                }
            }
        }
        
        // Any other action type, or a /URI action with a missing or non-string URI, returns null.
        return null;
    }
    
    private boolean resolveDestination(Object destinationObj, PDFObj propertiesObj, PDFTextStreamCallback callback) throws IOException{
                
        if(destinationObj == null){
            if(debugEnabled)
                log.info("No destination data specified for link annotation at ["+propertiesObj+"] ("+callback.getName()+")");
            return false;
        }else if(destinationObj instanceof String){
            // A named destination is turned into a page number by the callback; the code checks
            // for -1 as the no-page case.
            destination = new Destination(callback.getPageNumber((String) destinationObj));
            if(debugEnabled && destination.getPageNumber() == -1)
                log.debug("No page number specified for link annotation at ["+propertiesObj.getKeyedString()+"] ("+callback.getName()+")");
        }else if(destinationObj instanceof List){
            // An explicit destination array is passed whole to Destination, tagged
            // "link_annotation". A -1 page result is logged at info level regardless of the debug
            // setting.
            destination = new Destination((List) destinationObj, propertiesObj, "link_annotation", callback);
            if(destination.getPageNumber() == -1)
                log.info("No page number specified for link annotation at ["+propertiesObj.getKeyedString()+"] ("+callback.getName()+')');
        }else{
            log.error("Invalid destination object type ["+destinationObj.getClass()+"] for link annotation at ["+propertiesObj.getKeyedString()+"] ("+callback.getName()+')');
            return false;
        }
        
        // Returns true whenever a destination was set, even one with page -1.
        return true;

    }
    
}
