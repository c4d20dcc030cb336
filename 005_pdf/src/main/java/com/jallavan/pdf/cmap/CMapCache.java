package com.jallavan.pdf.cmap;

import com.jallavan.io.ExposedPushbackInputStream;
import com.jallavan.pdf.Configuration;
import com.jallavan.pdf.Resources;
import com.jallavan.pdf.lex.CMapParser;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Process-wide cache of bundled CMaps, keyed by name without a leading slash. Entries are never
 * removed.
 */
public class CMapCache {

	private static final Log LOG = LoggingRegistry.getLog(CMapCache.class);
    private static final boolean DEBUG = LOG.isDebugEnabled();
    
    private static final boolean CJK_ENABLED = Configuration.isCJKSupportEnabled();
	

    private static final HashMap<String, CMap> CMAP_CACHE = new HashMap<String, CMap>();

    private static boolean loggedNotice = false;
    
    private CMapCache() { }
    
    /** Returns the named CMap, loading and caching it on first use; a copy is
     * returned if <code>copy</code> is true. Returns null if it cannot be loaded. **/
    public static synchronized CMap getCMap(String name, boolean copy) {
        if (name != null) {
            // Stripping the slash makes "/X" and "X" share one cache entry.
            String n = name.charAt(0) == '/' ? name.substring(1) : name;
            CMap c = CMAP_CACHE.get(n);
            if (c == null) {
                c = loadCMap(n);
                // A failed load is not cached, so each later call for that name looks up the
                // resource again.
                if (c != null)
                    CMAP_CACHE.put(n, c);
            }
            // A copy gets its own mapping entries and an empty width table, but it shares the
            // glyph and code maps with the cached instance.
            return c == null ? null : (copy ? c.copy() : c);
        }
        return null;
    
    }

    /** Loads and parses the bundled cmap resource with the specified name.
     * Returns null if the resource is missing or cannot be parsed. **/
    private static CMap loadCMap(String name) {
    	
    	// The notice is logged once per process, on the first load attempt.
    	if (!loggedNotice){
    	    loggedNotice = true;
    	    LOG.info("Loading predefined cmaps for CJK " + 
    	    		"support; Please refer to documentation for "+
    	    		"com.jallavan.pdf.Configuration for information " +
    	    		"on how to change this setting.");
    	}
    	
    	final InputStream in = CMapCache.class.getClassLoader().
    		getResourceAsStream("com/jallavan/pdf/fonts/cmaps/" + name);
    	
    	if (in == null) return null;
    	
    	final ExposedPushbackInputStream src = new ExposedPushbackInputStream(in, 10);
    	try {
    		if (DEBUG) {
    			LOG.debug("Loading cmap " + name);
    		}
    		final CMapParser p = new CMapParser(null, "CMAP_PARSER");
    		p.parse(src, null, true);
    		// start in the content lexical state
    		p.getTokenizer().setLexicalState(1);
    		p.setResources(new Resources(null));
    		p.finish();
        
    		final CMap c = p.getResult().getCMap();
    		c.setVertical(!c.isHorizontal());
    		return c;
    	} catch (Exception e) {
    	    LOG.fatal("Error occurred attempting to load cmap file [" + name + ']', e);
    	    return null;
    	} finally {
    		// Closing runs on both success and failure. A close error is only logged, so the
    		// parsed CMap or null is still returned.
    		try {
    		    src.close();
    		} catch (IOException e) {
    		    LOG.warn("Error occurred attempting to load cmap file [" + name + ']', e);
    		}
    	}
    }	
	
	/** Returns a reference to the code map of the builtin cmap named by the
	 * given key parts, or null if there is no such cmap. **/
	public static CMapRef lookup(String reg, String ord, Object s) {
	    String key = buildKey(reg, ord, s);
	    // The cached instance is used without copying, so the returned code map is the shared one.
	    CMap cmap = CMapCache.getCMap(key, false);
		if (cmap != null)
			return new CMapRef(cmap.getCodeMap(), key);
		else
			return null;
	}
	    
    public static String buildKey(String reg, String ord, Object s) {
        // For example, "R", "O" and 2 give "R-O-2".
        return reg + '-' + ord + '-' + s;
    }
	

}
