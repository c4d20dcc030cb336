/*
 * Keeps one process-wide table of named CMap encodings and character collections. At class load it
 * registers the two Identity encodings and reads a directory listing of predefined cmap resources.
 * With CJK support on, each entry is stored as a placeholder, and the first lookup of that name
 * parses the resource and replaces the placeholder. With CJK support off, plain cmaps get
 * name-only encodings and collections are skipped. getEncoding hands out copies by default.
 */
package com.jallavan.pdf.font;

import com.jallavan.io.PushbackPositionStream;
import com.jallavan.pdf.Configuration;
import com.jallavan.pdf.TextSink;
import com.jallavan.pdf.lexer.ContentStreamProcessor;
import com.jallavan.util.IntHashMap;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CMapRegistry {
    private static final Log LOG = LoggingRegistry.getLog(CMapRegistry.class);
    private static final boolean debugEnabled = LOG.isDebugEnabled();
    /**
     * Declared after LOG and debugEnabled so both are set when the static block's initialize call
     * logs.
     */
    private static final CMapRegistry INSTANCE = new CMapRegistry();

    static { INSTANCE.initialize(); }
	
	private final boolean cjkEnabled = Configuration.isCJKSupportEnabled();
	private final HashMap encodings = new HashMap();
	private final HashMap collections = new HashMap();
	private boolean lazyLoadDisabled = false;
	private boolean loadNoticeLogged = false;
	
	private CMapRegistry() { /* prevent instantiation */ }
	
	public static CMapRegistry getInstance() {
		return INSTANCE;
	}
	
	public CMapEncoding getEncoding(String name, boolean createCopy) {
		CMapEncoding encoding = null;
		
		if (name != null && name.length() > 0) {
			// A leading slash is dropped, so /Identity-H and Identity-H find the same entry.
			String key = name.charAt(0) == '/' ? name.substring(1) : name;
			Object ref;
			synchronized (this) {
				ref = encodings.get(key);
			}
			
			// loadCMap removes the placeholder before parsing, so the retry finds the loaded
			// encoding, a name-only one, or null on failure, and does not loop.
			if (ref instanceof CMapEntry && !lazyLoadDisabled) {
				//The cmap hasn't been loaded before; load it now.
				loadCMap((CMapEntry)ref);
				
				//Reload
				return getEncoding(name, createCopy);
			} else {
				encoding = (CMapEncoding)ref;
			}
		}
		
		if (encoding == null) {
			if (debugEnabled) LOG.debug("No encoding found for name '" + name + '\'');
			return null;
		} else {
			// A copy gets its own width map, so widths a font sets do not change the cached
			// encoding; glyph and CID maps stay shared.
			return createCopy ? encoding.copy() : encoding;
		}
	}
	
	public CMapEncoding getEncoding(String name) {
		return getEncoding(name, true);
	}
	
	public CharacterCollection getCharacterCollection(String name) {
		CharacterCollection collection = null;
		
		if (name != null && name.length() > 0) {
			String key = name.charAt(0) == '/' ? name.substring(1) : name;
			Object ref;
			synchronized (this) {
				ref = collections.get(key);
			}
			
			if (ref instanceof CMapEntry && !lazyLoadDisabled) {
				//The cmap hasn't been loaded before; load it now.
				loadCMap((CMapEntry)ref);
				
				//Reload
				return getCharacterCollection(name);
			} else {
				collection = (CharacterCollection)ref;
			}
		}
		
		if (collection == null) {
			if (debugEnabled) LOG.debug("No character collection found with name '" + name + '\'');
		}
		
		// Returned without copying; null when absent or when its load failed.
		return collection;
	}
	
	private void initialize() {
		//Built-in
		encodings.put("Identity-H", new CMapEncoding.IdentityCMapEncoding(true));
		encodings.put("Identity-V", new CMapEncoding.IdentityCMapEncoding(false));
		
		if (!cjkEnabled) {
			LOG.info("CJK support disabled; Please refer to documentation for "
				+ "com.jallavan.pdf.Configuration for information on how to change this setting.");
		}
		
		try {
			Iterator files = readCMapDirectory();
			CMapEntry entry;
			
			while (files.hasNext()) {
				entry = (CMapEntry)files.next();
				
				if (cjkEnabled) {
					//Save a reference to the entry and it's basename; cmap will get loaded on first call
					encodings.put(entry.name, entry);
					// Keyed by baseName, so "X" and "X-UCS2" resolve to the same collection.
					// Loading the collection through either map replaces both.
					collections.put(entry.baseName, entry);
				} else if (!entry.collection) {
					//No need to load CJK encodings, just keep their names
					encodings.put(entry.name, new CMapEncoding.CustomCMapEncoding(entry.name));
				}
			}
		} catch (IOException e) {
			// The directory is read in full before the loop, so a read failure leaves only the two
			// Identity encodings registered.
			LOG.fatal("Error occurred initializing CMAP mappings", e);
		}
	}
	
	private static Iterator readCMapDirectory() throws IOException {
		InputStream is = TextSink.class.getResourceAsStream("/com/jallavan/pdf/fonts/cmaps/cmap_directory.txt");
		BufferedReader reader = null;;
		
		try {
			if (is == null) {
				LOG.fatal("Could not load predefined cmap files, cmap directory file not found.");
				return new ArrayList().iterator();
			} else {
				reader = new BufferedReader(new InputStreamReader(is, "ASCII"));
				List fileList = new ArrayList(128);
				CMapEntry cmap;
				String line;
				String str;
				String temp1;
				String pathParts[];
				String temp2[];
				
				while ((line = reader.readLine()) != null) {
					//Strip out unwanted whitespace
					str = line.trim();
					
					if (str.startsWith("#") || str.length() == 0) {
						//comment or blank line, ignore.
						continue;
					}
					
					//File name is the last path segment
					pathParts = str.split("/");
					temp1 = pathParts[pathParts.length - 1];
					
					temp2 = temp1.split("\\.");
					
					// The name is the file name up to its first dot and the extension is the part
					// after it: dir/Foo-UCS2.ccol gives Foo-UCS2 and ccol, a collection with base
					// name Foo. A line without a dot fails at temp2[1].
					cmap = new CMapEntry(temp2[0], temp2[1], str, temp2[1].equals("ccol"));
					fileList.add(cmap);
				}
				
				return fileList.iterator();
			}
		} finally {
			//Close the reader/stream
			if (reader != null) {
				// Closing the reader also closes the stream; the raw stream is closed directly
				// only when no reader was made.
				try {
					reader.close();
				} catch (Exception e) {
					if (debugEnabled) LOG.debug("Error occurred attempting to close the cmap directory inputstream", e);
				}
			} else if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					if (debugEnabled) LOG.debug("Error occurred attempting to close the cmap directory inputstream", e);
				}
			}
		}
	}
	
	private static class CMapEntry {
		public final String name;
		public final String extension;
		public final String resourcePath;
		public final String baseName;
		public final boolean collection;
		
		public CMapEntry(String name, String extension, String resourcePath, boolean collection) {
			this.name = name;
			this.extension = extension;
			this.resourcePath = resourcePath;
			this.collection = collection;
			
			// Strips the five-character -UCS2 suffix so paired files share one collection key.
			this.baseName = name.endsWith("-UCS2") ? name.substring(0, name.length() - 5) : name;
		}
	}
	
	private synchronized void loadCMap(CMapEntry entry) {
		//Remove the existing pointers to the cmap entry
		encodings.remove(entry.name);
		// Removed only if it is still this entry, so another entry or an already loaded collection
		// stored under the shared base name is kept.
		if (collections.get(entry.baseName) == entry) {
			collections.remove(entry.baseName);
		}
		
		if (!loadNoticeLogged) {
			loadNoticeLogged = true;
			
			LOG.info("Loading predefined cmaps for CJK support; Please refer to documentation for "
				+ "com.jallavan.pdf.Configuration for information on how to change this setting.");
		}
		
		InputStream is = TextSink.class.getResourceAsStream(entry.resourcePath);
		PushbackPositionStream in = new PushbackPositionStream(is, 10);
		
		try {
			// For a missing resource, a plain cmap keeps a name-only encoding, while a collection
			// stays unregistered.
			if (is == null) {
				if (!entry.collection) {
					//If this isn't a character collection, keep a placeholder encoding under its name
					encodings.put(entry.name, new CMapEncoding.CustomCMapEncoding(entry.name));
				}
				
				LOG.warn("Could not load predefined cmap file [" + entry.name + '.' + entry.extension
					+ "], file not found (maybe you've installed the build of PDFxStream that " 
					+ "doesn't include the character maps for CJK encodings?).");
			} else {
				if (debugEnabled) LOG.debug("Loading cmap " + entry.name);
				
				ContentStreamProcessor processor = new ContentStreamProcessor(null, "CMAP_PARSER");
				processor.startStream(in, null, true);
				processor.getTokenizer().setLexicalState(1);
				
				//Creating a font just to hold the parsed cmap; used to take advantage of existing cmap parsing process
				processor.setPendingFont(new TextSink(null, entry.name, entry.name, "PREDEF_CMAP", entry.name, "PREDEF_CMAP"));
				processor.parseCMap(!entry.collection);
				
				TextSink cmap = processor.takePendingFont();
				
				// A collection file's parsed glyph map becomes the collection under the base name,
				// and its encoding is also registered under the file name.
				if (entry.collection) {
					IntHashMap map = ((CMapEncoding)cmap.getEncoding()).getGlyphMap();
					
					collections.put(entry.baseName, new CharacterCollection(map, entry.baseName));
					encodings.put(entry.name, cmap.getEncoding());
				} else if (entry.extension.equals("cmap")) {
					encodings.put(entry.name, cmap.getEncoding());
				} else {
					LOG.fatal("Invalid cmap file type [" + entry.name + '.' + entry.extension + "]");
				}
			}
		} catch (Exception e) {
			// The placeholders were removed at the start, so after a parse failure the name
			// resolves to null.
			LOG.fatal("Error occurred attempting to load cmap file [" + entry.name + '.' + entry.extension + ']', e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				LOG.warn("Error occurred attempting to close cmap file [" + entry.name + '.' + entry.extension + ']', e);
			}
		}
	}
}
