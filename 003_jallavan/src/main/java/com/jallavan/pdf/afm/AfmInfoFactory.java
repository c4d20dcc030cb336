package com.jallavan.pdf.afm;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the AFM metrics of a font by its PDF base font name. The AFM files listed in
 * afm_directory.txt are parsed once, when the class loads. A name that is not a font's own falls
 * back to the family it starts with: the family member with the style the rest of the name asks
 * for (Bold, Italic or Oblique), else the family's plain member.
 */
public class AfmInfoFactory {
    private static final Log log = LoggingRegistry.getLog(AfmInfoFactory.class);

    private static final HashMap fontsByName = new HashMap();
    /** family name without whitespace -> List of AfmInfo, shortest font name first */
    private static final HashMap familiesByName = new HashMap();

    static {
        InputStream dir = AfmInfoFactory.class.getResourceAsStream("/com/jallavan/pdf/afm/afm_directory.txt");
        if (dir == null) {
            log.error("AFM directory not found; no font metrics will be available");
        } else {
            AFMParser parser = new AFMParser();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(dir, "US-ASCII"));
                for (String file = br.readLine(); file != null; file = br.readLine()) {
                    file = file.trim();
                    if (file.length() == 0 || file.startsWith("#")) continue;
                    AfmInfo afm = load(parser, file);
                    if (afm == null) continue;
                    fontsByName.put(afm.getFontName(), afm);
                    String family = afm.getFamilyName().replaceAll("\\s", "");
                    List members = (List) familiesByName.get(family);
                    if (members == null) familiesByName.put(family, members = new ArrayList());
                    members.add(afm);
                }
                dir.close();
            } catch (Exception e) {
                log.error("Error reading the AFM directory", e);
            }
            for (Iterator i = familiesByName.values().iterator(); i.hasNext(); ) {
                Collections.sort((List) i.next(), new Comparator() {
                    public int compare(Object a, Object b) {
                        return ((AfmInfo) a).getFontName().length() - ((AfmInfo) b).getFontName().length();
                    }
                });
            }
        }
    }

    private static AfmInfo load(AFMParser parser, String file) {
        InputStream is = AfmInfoFactory.class.getResourceAsStream(file);
        if (is == null) {
            log.error("AFM file [" + file + "] not found; its font metrics will be unavailable");
            return null;
        }
        try {
            parser.ReInit(is, file.substring(file.lastIndexOf('/') + 1));
            parser.run();
            return parser.getFontInfo();
        } catch (Throwable t) {
            log.error("Error parsing AFM file [" + file + "]; its font metrics will be unavailable", t);
            return null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                // already closed by the parser at end of input
            }
        }
    }

    /**
     * @param baseFont a base font name, with or without its leading '/' and subset prefix
     *                 ("/ABCDEF+Helvetica-Bold", "Helvetica,Bold", "Times-Roman")
     * @return the metrics of that font or of its family, or null if no AFM file matches
     */
    public static AfmInfo lookup(String baseFont) {
        if (baseFont == null) return null;
        String name = baseFont.replaceFirst("^/?([A-Z]{6}\\+)?", "").replaceAll("#20", " ").trim();
        AfmInfo afm = (AfmInfo) fontsByName.get(name);
        if (afm != null) return afm;

        name = name.replaceAll("\\s", "");
        String family = null;
        for (Iterator i = familiesByName.keySet().iterator(); i.hasNext(); ) {
            String f = (String) i.next();
            if (name.startsWith(f) && (family == null || f.length() > family.length())) family = f;
        }
        if (family == null) return null;

        String style = name.substring(family.length()).toLowerCase();
        boolean bold = style.indexOf("bold") > -1;
        boolean italic = style.indexOf("italic") > -1 || style.indexOf("oblique") > -1;
        List members = (List) familiesByName.get(family);
        afm = findStyle(members, bold, italic);
        if (afm == null) afm = findStyle(members, false, false);
        return afm != null ? afm : (AfmInfo) members.get(0);
    }

    private static AfmInfo findStyle(List members, boolean bold, boolean italic) {
        for (Iterator i = members.iterator(); i.hasNext(); ) {
            AfmInfo afm = (AfmInfo) i.next();
            if (afm.isWeightBold() == bold && afm.isWeightItalic() == italic) return afm;
        }
        return null;
    }
}
