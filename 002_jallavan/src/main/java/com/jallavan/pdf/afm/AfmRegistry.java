/*
 * Builds a lookup of bundled AFM font metrics once, at class load, and resolves PDF base font
 * names against it. The static initializer reads a directory resource and parses each listed file
 * with one shared AfmParser through loadFont. It indexes the results by font name and by
 * whitespace-free family name, then moves a preferred member to the front of each family list.
 * findFont consults those two maps. A read or parse failure for any listed file makes class
 * initialization fail with IllegalStateException.
 */
package com.jallavan.pdf.afm;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AfmRegistry {
	private static final Log log = LoggingRegistry.getLog(AfmRegistry.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	private AfmRegistry() {}
	
	private static final HashMap<String, List<AfmInfo>> familiesByName = new HashMap<>();
	private static final HashMap<String, AfmInfo> fontsByName = new HashMap<>();
	static {
		InputStream is = AfmInfo.class.getResourceAsStream("/com/jallavan/pdf/afm/afm_directory.txt");
		if(is == null) throw new IllegalStateException(
			"Could not load AFM directory info from PDFxStream library, cannot continue.");
		try {
			HashMap familyNames = new HashMap();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			ArrayList files = new ArrayList();
			for(String l = br.readLine(); l != null; l = br.readLine())
				if(!l.startsWith("#") && l.length() != 0) files.add(l);
			//Entries containing "standard" are sorted towards the end
			Collections.sort(files,new Comparator() {
					public int compare(Object s1, Object s2) {
						boolean a = ((String)s1).indexOf("standard") > -1, b = ((String)s2).indexOf("standard") > -1;
						return a == b ? 0 : (a ? 1 : -1);
					}
			});
			AfmParser p = new AfmParser();
			for(Iterator i = files.iterator(); i.hasNext(); ) {
				AfmInfo afm = loadFont(p,(String)i.next());
				if(afm == null) continue;
				fontsByName.put(afm.getFontName(),afm);
				// familyNames caches the stripped form of each raw family name, so stripping runs
				// once per family.
				String stripped = (String) familyNames.get(afm.getFamilyName());
				if(stripped == null) {
					stripped = stripWhitespace(afm.getFamilyName());
					familyNames.put(afm.getFamilyName(), stripped);
				}
				ArrayList l = (ArrayList) familiesByName.get(stripped);
				if(l == null) familiesByName.put(stripped, l = new ArrayList());
				l.add(afm);
			}
		} catch(Exception e) {
			log.fatal("Error occurred attempting to load AFM font info",e);
			throw new IllegalStateException("Error occurred attempting to load AFM font info: " + e);
		} finally {
			try {
				if(is != null) is.close();
			} catch(Exception e) {
				if(debugEnabled) 
					log.debug("Error occurred attempting to close the AFM directory inputstream",e);
			}
		}
		//Move the non-bold font with the shortest name to the front of each family list
		for(Iterator i = familiesByName.values().iterator(); i.hasNext(); ) {
			ArrayList list = (ArrayList) i.next();
			// If every font in a family is bold, shortestNldx stays 0 and the swap changes
			// nothing. For [Sans-Bold, Sans-Oblique, Sans] with only the first bold, Sans has the
			// shortest name (4 characters), so index 2 swaps with index 0.
			int shortestNameLen = Integer.MAX_VALUE, shortestNldx = 0, shortestWidth = 0;
			for(int x = 0, sz = list.size(); x < sz; ++x) {
				AfmInfo a = (AfmInfo) list.get(x);
				int len = a.getFontName().length();
				if(!a.isBold() && len < shortestNameLen) {
					shortestNameLen = len;
					shortestNldx = x;
				}
			}
			Object o = list.get(0);
			list.set(0, list.get(shortestNldx));
			list.set(shortestNldx, o);
		}
	}
	private static String stripWhitespace(String fn) {
		StringBuilder sb = new StringBuilder(fn.length());
		for(int i = 0, sz = fn.length(); i < sz; ++i)
			if(!Character.isWhitespace(fn.charAt(i))) sb.append(fn.charAt(i));
		return sb.toString();
	}
	/**
	 * Returns the part after the last '/', or the whole path if it has none; it names the source
	 * in parser messages.
	 */
	private static String baseName(String afmFile) {
		return afmFile.substring(afmFile.lastIndexOf('/') + 1);
	}
	/**
	 * Parses one resource as ASCII text with the shared parser. Exceptions are logged and
	 * rethrown, so one bad file stops the whole static initializer.
	 */
	private static final AfmInfo loadFont(AfmParser p, String afmFile) throws AfmParseException, UnsupportedEncodingException {
		InputStream is = null;
		try {
			is = AfmInfo.class.getResourceAsStream(afmFile);
			p.parse(new InputStreamReader(is,"ASCII"), baseName(afmFile));
			p.parseFontMetrics();
			return p.getAfmInfo();
		} catch(Exception e) {
			log.fatal("AFMParser failed while reading [" + afmFile + "]; corresponding default font metrics will be unavailable.", e);
			throw e;
		} finally {
			try {
				if(is != null) is.close();
			} catch(IOException ioe) {
				log.warn("Error while trying to close InputStream to AFM file [" + afmFile + "]",ioe);
			}
		}
	}
	public static AfmInfo findFont(String pdfBaseFontName) {
		if(pdfBaseFontName == null || pdfBaseFontName.length() == 0) {
			if(debugEnabled)
				log.warn("Encountered invalid base font name, cannot look up appropriate AFMInfo instance [" + pdfBaseFontName + ']');
			return null;
		}
		//Clean up the pdf base font name (strip out the initial '/' and any subset prefix)
		String bfn = pdfBaseFontName.replaceAll("^/([^\\+]+\\+)?","");
		//Clean up anything like "Times#20New#20Roman,Italic"
		bfn = bfn.replaceAll(",.+$","").replaceAll("#20"," ").trim();
		//Look for the exact font name
		AfmInfo afm = fontsByName.get(bfn);
		if(afm != null) return afm;
		//Remove the remaining spaces
		bfn = bfn.replace(" ","");
		String family = null;
		//Look for an exact family name
		if(familiesByName.get(bfn) != null) family = bfn;
		//Otherwise look for a family by a 'starts with' comparison
		for(Iterator i = familiesByName.keySet().iterator(); i.hasNext(); ) {
			String fam = (String) i.next();
			if(bfn.startsWith(fam) && (family == null || fam.length() > family.length())) family = fam;
		}
		if(family == null) return null;
		List l = (List) familiesByName.get(family);
		if(l == null) {
			log.error("AFM family name [" + family + "] in family name list, but no entry in AFMInfo hashmap.");
			return null;
		}
		for(Iterator i = l.iterator(); i.hasNext(); ) {
			afm = (AfmInfo) i.next();
			if(afm.getFontName().equals(bfn)) return afm;
		}
		//Fall back to the first entry of the family, which the static init made the preferred one
		return (AfmInfo) l.get(0);
	}
}
