/*
 * Keeps one shared registry of multi-byte encodings and character collections, looked up by name
 * with an optional leading slash removed. Construction registers the two identity encodings, then
 * reads a directory listing of cmap resources from the classpath. With CJK support on, each listed
 * file is stored as a placeholder and parsed only when a lookup first reaches it; with support
 * off, non-collection files become empty encodings. Both lookups are synchronized, so lazy loading
 * and map changes happen under the instance lock.
 */
package com.jallavan.pdf.fonts;

import com.jallavan.io.ExposedPushbackInputStream;
import com.jallavan.pdf.CMapFont;
import com.jallavan.pdf.Configuration;
import com.jallavan.pdf.parser.PDFParser;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CMapEncodingFactory{
    private static final Log log = LoggingRegistry.getLog(CMapEncodingFactory.class);
    /**
     * Read once at class initialization, so a later change of log level does not affect these
     * checks.
     */
    private static final boolean debugEnabled = log.isDebugEnabled();

    /**
     * Created eagerly when the class initializes, so the cmap directory is read exactly once.
     */
    private static final CMapEncodingFactory instance = new CMapEncodingFactory();
    
    private final boolean cjkSupported = Configuration.isCJKSupportEnabled();

    /**
     * Values are either a MultiByteEncoding or a CMAPFile placeholder not yet parsed, keyed by
     * file name without the leading slash.
     */
    private final HashMap encodings = new HashMap();
    /**
     * Values are either a CharacterCollection or a CMAPFile placeholder, keyed by the base name
     * (the file name minus any "-UCS2" suffix).
     */
    private final HashMap characterCollections = new HashMap();
    
    private boolean directoryLoaded = false;
    /**
     * Makes the CJK info message appear only on the first lazy load.
     */
    private boolean cmapWarningShown = false;
    
    private CMapEncodingFactory(){
        loadPredefinedCMaps();
    }
    public static CMapEncodingFactory instance(){
        return instance;
    }
    /**
     * Strips one leading '/', so "/Foo-H" and "Foo-H" hit the same entry; a null or empty name
     * returns null. A placeholder is parsed by loadCMap, which always removes it before
     * registering the result, so the recursive call sees a real encoding or null and cannot loop.
     * With copy set, the caller gets an instance sharing the mapping tables but with its own width
     * table.
     */
    public synchronized MultiByteEncoding getCMapEncoding(String name, boolean copy){
        Object enc = null;
        MultiByteEncoding ret;
        if(name != null && name.length() > 0){
            String key = name.charAt(0) == '/' ? name.substring(1) : name;
            enc = encodings.get(key);
            if(enc instanceof CMAPFile && !directoryLoaded){
                //lazy-loading of predefined cmaps
                loadCMap((CMAPFile) enc);
                return getCMapEncoding(name, copy);
            }
            ret = (MultiByteEncoding)enc;
        }else{
            ret = null;
        }
        if(ret == null){
            if(debugEnabled) log.debug("No encoding found for name '" + name + "'");
            return null;
        }
        return copy ? ret.copy() : ret;
    }
    /**
     * Defaults to returning a copy, so width changes made by one font do not reach the registry
     * entry.
     */
    public MultiByteEncoding getCMapEncoding(String name){
        return getCMapEncoding(name, true);
    }
    /**
     * Same lazy-load pattern as getCMapEncoding, but the shared instance is returned without
     * copying. A collection file is registered under both maps, so loading it through either
     * lookup fills both.
     */
    public synchronized CharacterCollection getCharacterCollection(String name){
        Object col = null;
        if(name != null && name.length() > 0){
            String key = name.charAt(0) == '/' ? name.substring(1) : name;
            col = characterCollections.get(key);
            if(col instanceof CMAPFile && !directoryLoaded){
                loadCMap((CMAPFile) col);
                return getCharacterCollection(name);
            }
        }
        if(col == null && debugEnabled) log.debug("No character collection found with name '" + name + "'");
        return (CharacterCollection) col;
    }
    private void loadPredefinedCMaps(){
        //load the identity encodings
        encodings.put("Identity-H", new MultiByteEncoding.IdentityEncoding(true));
        encodings.put("Identity-V", new MultiByteEncoding.IdentityEncoding(false));
        if(!cjkSupported)
            log.info("CJK support disabled; Please refer to documentation for " +
                "com.jallavan.pdf.Configuration for information on how to change this setting.");
        
        //load all the cmaps from the cmap directory
        try{
            for(Iterator i = readCMapDirectory(); i.hasNext();){
                CMAPFile cm = (CMAPFile) i.next();
                if(cjkSupported){
                    encodings.put(cm.name, cm);
                    characterCollections.put(cm.baseName, cm);
                }else{
                    // With CJK off, collection files are not registered at all, so
                    // getCharacterCollection returns null for them.
                    if(!cm.isCollection) encodings.put(cm.name, new MultiByteEncoding.EmptyEncoding(cm.name));
                }
            }
        }catch(IOException ex){
            // On a read failure the maps keep whatever was registered so far, including the
            // identity encodings.
            log.fatal("Error occurred initializing CMAP mappings", ex);
        }
    }
    /**
     * Each non-blank line not starting with '#' is a resource path. Its last segment is split on
     * '.' into name and type, and type "ccol" marks a collection; for example "/x/Foo-UCS2.ccol"
     * gives name "Foo-UCS2", type "ccol" and base name "Foo". A missing listing yields an empty
     * iterator.
     */
    private static Iterator readCMapDirectory() throws IOException{
        InputStream in = CMapFont.class.getResourceAsStream("/com/jallavan/pdf/fonts/cmaps/cmap_directory.txt");
        try{
            if(in == null){
                log.fatal("Could not load predefined cmap files, cmap directory file not found.");
                return new ArrayList().iterator();
            }else{
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "ASCII"));
                String line;
                String[] tokens;
                ArrayList l = new ArrayList(128);
                while((line = r.readLine()) != null){
                    line = line.trim();
                    if(!line.startsWith("#") && line.length() != 0){
                        tokens = line.split("/");
                        tokens = tokens[tokens.length-1].split("\\.");
                        l.add(new CMAPFile(tokens[0], tokens[1], line, tokens[1].equals("ccol")));
                    }
                }
                return l.iterator();
            }
        }finally{
            // Close errors are only logged at debug level and never propagate.
            try{in.close();}catch(Exception ex){
                if(debugEnabled) log.debug("Error occurred attempting to close the cmap directory inputstream", ex);
            }
        }
    }
    /**
     * Removes the placeholders first so that any outcome, even a parse exception, leaves no
     * CMAPFile behind and later lookups return null rather than retrying. A missing resource still
     * gives a non-collection name an empty encoding. Types other than "cmap" and "ccol" are logged
     * and register nothing.
     */
    private void loadCMap(CMAPFile cm){
        encodings.remove(cm.name);
        characterCollections.remove(cm.baseName);
        
        if(!cmapWarningShown){
            cmapWarningShown = true;
            log.info("Loading predefined cmaps for CJK support; Please refer to documentation for " +
                "com.jallavan.pdf.Configuration for information on how to change this setting.");
        }
        
        InputStream raw = CMapFont.class.getResourceAsStream(cm.resourcePath);
        // The parser reads from an ExposedPushbackInputStream, here with a 10-byte pushback
        // buffer.
        ExposedPushbackInputStream in = raw == null ? null : new ExposedPushbackInputStream(raw, 10);
        try{
            if(in == null){
                if(!cm.isCollection) encodings.put(cm.name, new MultiByteEncoding.EmptyEncoding(cm.name));
                log.warn("Could not load predefined cmap file ["+cm.name+'.'+cm.type+"], file not found " +
                    "(maybe you've installed the build of PDFTextStream that doesn't include the character maps for CJK encodings?).");
            }else{
                if(debugEnabled) log.debug("Loading cmap " + cm.name);
                
                PDFParser cmapParser = new PDFParser(null, "CMAP_PARSER", true);
                cmapParser.reset(in, null, true);
                cmapParser.getTokenizer().setState(1);
                
                // The parser fills the encoding of this CMapFont, which is read back once parsing
                // ends.
                cmapParser.setCMapFont(new CMapFont(null,cm.name,cm.name,"PREDEF_CMAP",cm.name,"PREDEF_CMAP"));
                cmapParser.cmap(!cm.isCollection); // false if defining a character collection
                CMapFont pcmf = cmapParser.getCMapFont();
                
                if(cm.isCollection){
                    // A collection's parsed code-to-chars map becomes the CID-to-chars map of the
                    // new CharacterCollection; the encoding itself is also registered under the
                    // full name.
                    characterCollections.put(cm.baseName, new CharacterCollection(((MultiByteEncoding)pcmf.getEncoding()).getEncoding(), cm.baseName));
                    encodings.put(cm.name, pcmf.getEncoding());
                }else if(cm.type.equals("cmap")){
                    encodings.put(cm.name, pcmf.getEncoding());
                }else{
                    log.fatal("Invalid cmap file type [" + cm.name + '.' + cm.type + "]");
                }
            }
        }catch(Exception ex){
            // Catches any exception from parsing, so one bad resource does not stop lookups of
            // others.
            log.fatal("Error occurred attempting to load cmap file [" + cm.name + '.' + cm.type + ']', ex);
        }finally{
            try{if(in != null) in.close();}catch(IOException ex){
                log.warn("Error occurred attempting to close cmap file [" + cm.name + '.' + cm.type + ']', ex);
            }
        }
    }
    /**
     * Placeholder for one listed cmap resource until loadCMap parses it.
     */
    private static class CMAPFile{
        public final String name;
        public final String type;
        public final String resourcePath;
        public final String baseName;
        public final boolean isCollection;
        public CMAPFile(String name, String type, String resourcePath, boolean isCollection){
            this.name = name;
            this.type = type;
            this.resourcePath = resourcePath;
            this.isCollection = isCollection;
            // Strips the 5-character "-UCS2" suffix, so "Foo-UCS2" is stored in the collection map
            // under "Foo".
            baseName = name.endsWith("-UCS2") ? name.substring(0, name.length()-5) : name;
        }
    }
}
