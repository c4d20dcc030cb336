/*
 * Concatenates several parsed PDF documents into one new PDF written to a stream. Each document's
 * objects, except its catalog, are renumbered into one shared sequence, rewritten with their
 * references remapped, and streamed out while their byte offsets are tracked. Each document's page
 * tree root is hung under a single new Pages object. The first document's catalog attributes
 * become the new catalog, and an xref table, trailer and startxref are then written from the
 * collected offsets. The file ID is an MD5 over each input's file IDs or name, and the lower-level
 * writers emit PDF syntax for dictionaries, arrays, names, strings and references.
 */
package com.jallavan.pdf;

import com.jallavan.io.ByteArrayBuffer;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DocumentMerger implements PdfConstants
{

    /**
     * Merges with no extra objects for any document; each file is opened with the default
     * configuration.
     */
    public static void mergeFiles(File[] files, OutputStream out) throws IOException
    {
        mergeFiles(files, null, out);
    }

    /**
     * Every file is opened as a document before merging starts, so both arrays refer to the same
     * document by position; objectsToAdd, when given, is read at each file's index and may hold
     * null entries.
     */
    public static void mergeFiles(File[] files, Set[] objectsToAdd, OutputStream out) throws IOException
    {
        PdfDocumentImpl[] docs = new PdfDocumentImpl[files.length];
        for (int i = 0; i < files.length; i++)
            docs[i] = new PdfDocumentImpl(files[i], null, Configuration.getDefault(), LicenseCheck.DEFAULT);
        merge(docs, objectsToAdd, out);
    }

    public static void merge(PdfDocumentImpl docs[], Set[] objectsToAdd, OutputStream out)
    throws IOException
    {
        mergeDocuments(docs, objectsToAdd, out);
    }

    /**
     * Elements of objectsToAdd that are PdfObject instances are written as given, while other
     * references in it are read from the document.
     */
    private static void mergeDocuments(PdfDocumentImpl docs[], Set objectsToAdd[], OutputStream out)
    throws IOException
    {
        // The digest accumulates an identifier from every input and becomes the output's /ID, so
        // the same inputs in the same order give the same ID.
        MessageDigest mdMD5 = MiscUtilities.createMD5Digester();
        if(mdMD5 == null)
        throw new IOException("Could not merge documents -- no MD5 digester implementation available.");
        mdMD5.reset();
        // masterToDoc maps one document's original references to their new numbers and is cleared
        // for each document; offsets maps every new reference to its byte position in the output
        // across all documents and feeds the xref table.
        HashMap masterToDoc = new HashMap();
        HashSet seen = new HashSet();
        HashMap offsets = new HashMap();
        ByteArrayBuffer bar = new ByteArrayBuffer(4096);
        // Object number 1 goes to the new Pages root and every later object takes the next number,
        // so numbers stay dense from 1 upward.
        int nextObj = 1;
        byte[] buf;
        // The header version is the highest known version among the inputs and is never below 1.4;
        // inputs reporting V_OTHER are ignored.
        PDFVersion maxVersion = PDFVersion.V1_4;
        for(int n = 0; n < docs.length; n++)
        {
            PDFVersion v = docs[n].getPDFVersion();
            if(v != PDFVersion.V_OTHER && v.getVersionOrder() > maxVersion.getVersionOrder())
                maxVersion = v;
        }

        buf = ("%PDF-" + maxVersion.getVersionInd() + "\n").getBytes();
        out.write(buf);
        // off counts bytes written so far, which is the offset of the next object; a 9-byte header
        // puts the first object at offset 9.
        int off = buf.length;
        PdfObject pages = new PdfObject(nextObj++, 0);
        ObjectReference pagesRef = new ObjectReference(pages.getObjectNumber(), pages.getGenerationNumber());
        pages.setAttributes(new HashMap());
        pages.getAttributes().put("/Type", "/Pages");
        ArrayList kids = new ArrayList();
        int numLeaves = 0;
        Map fileAttrs = null;
        ObjectReference infoRef = null;
        int i = 0;
        do
        {
            if(i >= docs.length)
                break;
            PdfDocumentImpl doc = docs[i];
            PdfObject cat = doc.getCatalog();
            Set toAdd = objectsToAdd != null && objectsToAdd[i] != null ? objectsToAdd[i] : emptySet;
            try
            {
                String ids[] = doc.getFileIds();
                if(ids != null && ids.length == 2)
                {
                    mdMD5.update(ids[0].getBytes("UTF-8"));
                    mdMD5.update(ids[1].getBytes("UTF-8"));
                } else
                {
                    mdMD5.update(doc.getName().getBytes("UTF-8"));
                }
                doc.lenient = false;
                masterToDoc.clear();
                seen.clear();
                // Every located object except the catalog gets a new number; the catalog is
                // replaced by the merged catalog.
                for(Iterator iter = doc.objectLocators.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    ObjectReference ref = (ObjectReference)entry.getKey();
                    if(!ref.equals(cat))
                        masterToDoc.put(ref, new ObjectReference(nextObj++, 0));
                }

                // Extra objects already among the located ones keep their assigned number; the
                // rest get the next free one.
                for(Iterator iter = toAdd.iterator(); iter.hasNext();)
                {
                    Object addRef = iter.next();
                    if(!masterToDoc.containsKey(addRef))
                        masterToDoc.put(addRef, new ObjectReference(nextObj++, 0));
                }

                ObjectReference ref;
                // The info dictionary of the first document that has one becomes the trailer's
                // /Info, under its new number.
                if(infoRef == null && doc.attributeRefs.size() > 0)
                    infoRef = (ObjectReference)masterToDoc.get(doc.attributeRefs.get(0));
                HashSet objectsToWrite = new HashSet(masterToDoc.size() + toAdd.size() + 1);
                objectsToWrite.addAll(masterToDoc.keySet());
                // Removing and then re-adding toAdd makes its instances replace equal keys, since
                // HashSet.addAll keeps an existing equal element; this lets a supplied PdfObject
                // be written instead of being read from the file.
                objectsToWrite.removeAll(toAdd);
                objectsToWrite.addAll(toAdd);
                for(Iterator iter = objectsToWrite.iterator(); iter.hasNext();)
                {
                    ref = (ObjectReference)iter.next();
                    PdfObject toWrite;
                    try
                    {
                        toWrite = ref instanceof PdfObject ? (PdfObject)ref : doc.readObject(ref, true);
                    }
                    catch(IOException e)
                    {
                        log.warn((new StringBuilder()).append("Could not retrieve object ").append(ref.toReferenceString()).append(
                            "; if that object is used in the PDF being written, the result may be compromised.").toString(), e);
                        // An unreadable object still gets an xref entry at offset 0, so each
                        // number handed out appears in the table; removing it from the map leaves
                        // references to it unmapped.
                        offsets.put(masterToDoc.remove(ref), new Integer(0));
                        iter.remove();
                        continue;
                    }
                    // Object streams are not copied; their number keeps an xref entry at offset 0,
                    // as for an unreadable object.
                    if(toWrite.getAttributes() != null && toWrite.getAttribute("/Type") != null
                        && "/ObjStm".equals(toWrite.getAttribute("/Type")))
                    {
                        offsets.put(masterToDoc.remove(ref), new Integer(0));
                        iter.remove();
                        continue;
                    }
                    remapReferences(toWrite, masterToDoc);
                    ObjectReference newRef = (ObjectReference)masterToDoc.get(ref);
                    // /Parent is set after remapping so the new Pages reference, number 1, is not
                    // mistaken for an old object numbered 1 and rewritten.
                    if(toWrite.equals(doc.pageTreeRoot))
                    {
                        toWrite.getAttributes().put("/Parent", pagesRef);
                        kids.add(newRef);
                    }
                    bar.reset();
                    // The object is fully buffered first so its size is known; its offset is
                    // recorded before off advances by that size.
                    writeObject(toWrite, newRef, bar);
                    offsets.put(masterToDoc.get(ref), new Integer(off));
                    off += bar.size();
                    out.write(bar.getBuffer(), 0, bar.size());
                }

                // /Count may be an indirect reference, so it is resolved through the document
                // before being added to the merged page count.
                Number docLeaves = (Number)doc.getObject(doc.pageTreeRoot.getAttribute("/Count"));
                if(docLeaves == null)
                    throw new IOException("No leaf count available for page tree root");
                numLeaves += docLeaves.intValue();
                // A newline separates documents and counts toward the offsets.
                out.write(10);
                off++;
                // Only the first document's catalog attributes are kept, remapped to the new
                // numbers; the catalog is built from them, so at least one document must be
                // merged.
                if(fileAttrs == null)
                {
                    fileAttrs = cat.getAttributes();
                    remapMap(fileAttrs, masterToDoc);
                }
            }
            catch(IOException e)
            {
                log.error((new StringBuilder()).append("Error occurred processing PDF document while performing document merge (").append(docs[i].getPDFFile().getAbsolutePath()).append(")").toString(), e);
                // The output is closed before rethrowing, and the message names the failing input
                // by index and path, with a separate message for encrypted inputs.
                out.close();
                if(e instanceof EncryptedPDFException)
                    throw new IOException((new StringBuilder()).append("Could not perform document merge -- PDF file #").append(i).append(" is encrypted (").append(
                        docs[i].getPDFFile().getAbsolutePath()).append(")").toString());
                else
                    throw new IOException((new StringBuilder()).append("Could not perform document merge -- error occurred processing PDF file #").append(i).append(" (").append(
                        docs[i].getPDFFile().getAbsolutePath()).append(")").toString());
            }
            finally
            {
                // Each document is closed once processed, whether or not it succeeded.
                if(doc != null)
                    doc.close();
            }
            i++;
        } while(true);
        // The Pages root is written after every document, once its kids and leaf count are known.
        Map attrs = pages.getAttributes();
        attrs.put("/Count", new Integer(numLeaves));
        attrs.put("/Kids", kids);
        offsets.put(pagesRef, new Integer(off));
        bar.reset();
        writeObject(pages, pagesRef, bar);
        // startXref here holds the catalog's offset, the byte just after the Pages object.
        int startXref = off + bar.size();
        out.write(bar.getBuffer(), 0, bar.size());
        bar.reset();
        PdfObject cat = new PdfObject(nextObj++, 0);
        cat.setAttributes(fileAttrs);
        ObjectReference catRef = new ObjectReference(cat.getObjectNumber(), cat.getGenerationNumber());
        // /Type and /Pages overwrite whatever the first catalog held, so the catalog points at the
        // merged page tree.
        fileAttrs.put("/Type", "/Catalog");
        fileAttrs.put("/Pages", pagesRef);
        offsets.put(catRef, new Integer(startXref));
        bar.reset();
        writeObject(cat, catRef, bar);
        // poffset is where the xref table begins, right after the catalog, and is what startxref
        // reports.
        int poffset = startXref + bar.size();
        out.write(bar.getBuffer(), 0, bar.size());
        bar.reset();
        OutputStreamWriter osw = new OutputStreamWriter(out);
        DecimalFormat locFormat = newOffsetFormat();
        DecimalFormat genFormat = newGenerationFormat();
        writeXrefKeyword(osw);
        writeXrefTable(offsets, locFormat, genFormat, osw);
        // /Size counts every numbered object plus object 0.
        writeTrailer(offsets.size() + 1, catRef, infoRef, MiscUtilities.toHex(mdMD5.digest()), -1L, out, osw);
        writeStartXref(poffset, osw);
        osw.flush();
        out.flush();
        out.close();
    }

    /**
     * The same file ID string fills both /ID entries, and /Prev is added only when prevXref is not
     * negative; key order in the output follows the HashMap, not insertion order.
     */
    public static void writeTrailer(int lastRef, ObjectReference rootRef, ObjectReference infoRef, String fileId, long prevXref,
        OutputStream out, OutputStreamWriter osw) throws IOException
    {
        HashMap trailerAttrs = new HashMap();
        trailerAttrs.put("/Size", new Integer(lastRef));
        trailerAttrs.put("/Root", rootRef);
        if(infoRef != null)
            trailerAttrs.put("/Info", infoRef);
        trailerAttrs.put("/ID", Arrays.asList(new String[] {
            fileId, fileId
        }));
        if(prevXref > -1L)
            trailerAttrs.put("/Prev", new Long(prevXref));
        osw.write("trailer\n");
        writeDictionary(trailerAttrs, out, osw);
    }

    /**
     * Ends the file with the xref position and the %%EOF marker, with no trailing newline.
     */
    public static void writeStartXref(long poffset, OutputStreamWriter osw) throws IOException
    {
        osw.write("\nstartxref\n");
        osw.write(Long.toString(poffset));
        osw.write("\n%%EOF");
    }

    public static void writeXrefTable(Map masterOffsets, DecimalFormat locFormat, DecimalFormat genFormat, OutputStreamWriter osw)
    throws IOException
    {
        // Entries are sorted by object number so the k-th line after object 0 describes object k;
        // this lines up only when the keys are exactly the numbers 1 to the map's size.
        ArrayList refs = new ArrayList(masterOffsets.keySet());
        Collections.sort(refs, new Comparator() {

            public int compare(Object obj1, Object obj2)
            {
                lhInd = ((ObjectReference)obj1).getObjectNumber();
                rhInd = ((ObjectReference)obj2).getObjectNumber();
                if(lhInd < rhInd)
                    return -1;
                return lhInd <= rhInd ? 0 : 1;
            }

            int lhInd;
            int rhInd;
        });
        // One subsection starting at object 0 covers the fixed object-0 line plus one line per map
        // entry.
        writeXrefSubsection(0, masterOffsets.size() + 1, osw);
        osw.write("0000000000 00000 n \n");
        for(int n = 0; n < refs.size(); n++)
        {
            ObjectReference ref = (ObjectReference)refs.get(n);
            // Each line is 20 bytes: a 10-digit offset, a space, a 5-digit generation, then " n "
            // and a newline; offset 1234 at generation 0 gives "0000001234 00000 n ".
            osw.write(locFormat.format(((Number)masterOffsets.get(ref)).longValue()));
            osw.write(" ");
            osw.write(genFormat.format(ref.getGenerationNumber()));
            osw.write(" n \n");
        }

    }

    /**
     * Writes a subsection header such as "0 42" for 42 entries starting at object 0.
     */
    public static void writeXrefSubsection(int startObj, int size, OutputStreamWriter osw) throws IOException
    {
        osw.write(Integer.toString(startObj));
        osw.write(" ");
        osw.write(Integer.toString(size));
        osw.write("\n");
    }

    public static void writeXrefKeyword(OutputStreamWriter osw) throws IOException
    {
        osw.write("xref\n");
    }

    /**
     * Pads offsets to 10 digits, so 9 becomes 0000000009.
     */
    public static DecimalFormat newOffsetFormat()
    {
        return new DecimalFormat("0000000000");
    }

    /**
     * Pads generation numbers to 5 digits, so 0 becomes 00000.
     */
    public static DecimalFormat newGenerationFormat()
    {
        return new DecimalFormat("00000");
    }

    /**
     * Rewrites the object's content and attributes to use the new numbers; references absent from
     * the map are left as they are.
     */
    private static void remapReferences(PdfObject obj, HashMap map)
    {
        Object content = obj.getContent();
        if(content != null)
        {
            if(content instanceof List)
                obj.setContent(remapList((List)content, map));
            else
            if(content instanceof ObjectReference)
            {
                Object alt = map.get(content);
                if(alt != null)
                    obj.setContent(alt);
            }
        }
        remapMap(obj.getAttributes(), map);
    }

    /**
     * Changes the dictionary in place, recursing into nested dictionaries, while lists are
     * replaced by remapped copies.
     */
    private static void remapMap(Map map, HashMap refMap)
    {
        if(map == null || map.size() == 0)
            return;
        Set entries = map.entrySet();
        for(Iterator iter = entries.iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Object value = entry.getValue();
            if(value instanceof Map)
                remapMap((Map)value, refMap);
            else
            if(value instanceof ObjectReference)
            {
                Object alt = refMap.get(value);
                if(alt != null)
                    entry.setValue(alt);
            } else
            if(value instanceof List)
                entry.setValue(remapList((List)value, refMap));
        }

    }

    /**
     * Returns a copy rather than changing the list and recurses into nested lists; elements that
     * are neither references nor lists are copied unchanged.
     */
    private static List remapList(List list, HashMap refMap)
    {
        List altList = new ArrayList(list);
        int size = altList.size();
        for(int j = 0; j < size; j++)
            if(altList.get(j) instanceof ObjectReference)
            {
                Object alt = refMap.get(altList.get(j));
                if(alt != null)
                    altList.set(j, alt);
            } else
            if(altList.get(j) instanceof List)
                altList.set(j, remapList((List)altList.get(j), refMap));

        return altList;
    }

    /**
     * Writes "N G obj", the dictionary if it has entries, then either a raw stream body or a plain
     * value, and finally "endobj". The writer is flushed before each raw byte write so text and
     * bytes reach the stream in order.
     */
    public static void writeObject(PdfObject toWrite, ObjectReference ref, OutputStream out) throws IOException
    {
        OutputStreamWriter osw = new OutputStreamWriter(out);
        writeReference(ref, false, osw);
        osw.write(10);
        if(toWrite.getAttributes() != null && toWrite.getAttributes().size() > 0)
        {
            writeDictionary(toWrite.getAttributes(), out, osw);
            osw.write(10);
        }
        Object content = toWrite.getContent();
        if(content != null)
            if(content instanceof ByteArrayBuffer)
            {
                osw.write("stream\n");
                osw.flush();
                ByteArrayBuffer bar = (ByteArrayBuffer)content;
                out.write(bar.getBuffer(), 0, bar.size());
                out.write("\nendstream\n".getBytes());
            } else
            if(content instanceof byte[])
            {
                osw.write("stream\n");
                osw.flush();
                out.write((byte[])(byte[])content);
                out.write("\nendstream\n".getBytes());
            } else
            {
                writeValue(content, out, osw);
                osw.write(10);
            }
        osw.flush();
        out.write("endobj\n".getBytes());
        out.flush();
    }

    /**
     * Writes "<<", one "key value" line per entry, then ">>"; keys go through writeValue, so a key
     * matching namePattern is written as a name.
     */
    private static void writeDictionary(Map dict, OutputStream o, OutputStreamWriter osw) throws IOException
    {
        osw.write("<<\n");
        Set entries = dict.entrySet();
        for(Iterator iter = entries.iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            writeValue(entry.getKey(), o, osw);
            osw.write(32);
            writeValue(entry.getValue(), o, osw);
            osw.write(10);
        }

        osw.write(">>");
    }

    /**
     * Chooses the PDF form from the value's type, tested in this order; Boolean.TRUE is written as
     * true and any other Boolean as false, and an unsupported type raises IOException.
     */
    private static void writeValue(Object obj, OutputStream os, OutputStreamWriter osw) throws IOException
    {
        if(obj == null)
            osw.write("null");
        else
        if(obj instanceof Number)
            osw.write(obj.toString());
        else
        if(obj instanceof CharSequence)
            writeNameOrString((CharSequence)obj, os, osw);
        else
        if(obj instanceof ObjectReference)
            writeReference((ObjectReference)obj, true, osw);
        else
        if(obj instanceof List)
            writeArray((List)obj, os, osw);
        else
        if(obj instanceof Object[])
            writeArray(Arrays.asList((Object[])(Object[])obj), os, osw);
        else
        if(obj instanceof Boolean)
            osw.write(obj == Boolean.TRUE ? "true" : "false");
        else
        if(obj instanceof Map)
            writeDictionary((Map)obj, os, osw);
        else
            throw new IOException((new StringBuilder()).append("Invalid dictionary value encountered [").append(obj.getClass()).append(", ").append(
                obj).append("]").toString());
    }

    private static void writeNameOrString(CharSequence c, OutputStream os, OutputStreamWriter osw) throws IOException
    {
        // A string matching namePattern is written as a name unchanged, so "/Type" stays /Type
        // while "/A B" becomes the literal (/A B).
        if(namePattern.matcher(c).matches())
            osw.write(c.toString());
        else
            writeLiteralString(c, os, osw);
    }

    /**
     * Elements are separated by single spaces inside brackets; an empty list gives [].
     */
    private static void writeArray(List list, OutputStream o, OutputStreamWriter osw) throws IOException
    {
        osw.write(91);
        Iterator iter = list.iterator();
        if(iter.hasNext())
            do
            {
                writeValue(iter.next(), o, osw);
                if(iter.hasNext())
                    osw.write(32);
                else
                    break;
            } while(true);
        osw.write(93);
    }

    /**
     * Control characters become backslash escapes; "(", ")" and "\" get a backslash and then fall
     * through to be written themselves, so a(b becomes (a\(b). Other characters go straight to the
     * raw stream as one byte each, the low 8 bits of the char, after the writer is flushed.
     */
    private static void writeLiteralString(CharSequence c, OutputStream os, OutputStreamWriter osw) throws IOException
    {
        osw.write(40);
        int n = c.length();
        for(int i = 0; i < n; i++)
            switch(c.charAt(i))
            {
                case 8: // '\b'
                osw.write("\\b");
                break;

                case 9: // '\t'
                osw.write("\\t");
                break;

                case 10: // '\n'
                osw.write("\\n");
                break;

                case 12: // '\f'
                osw.write("\\f");
                break;

                case 13: // '\r'
                osw.write("\\r");
                break;

                case 40: // '('
                case 41: // ')'
                case 92: // '\\'
                osw.write(92);

                default:
                osw.flush();
                os.write(c.charAt(i));
                break;
            }

        osw.write(41);
    }

    /**
     * Writes "12 0 R" when reference is true, else the object header "12 0 obj".
     */
    private static void writeReference(ObjectReference ref, boolean reference, OutputStreamWriter osw) throws IOException
    {
        osw.write(Integer.toString(ref.getObjectNumber()));
        osw.write(32);
        osw.write(Integer.toString(ref.getGenerationNumber()));
        osw.write(32);
        osw.write(reference ? "R" : "obj");
    }

    private static final Log log = LoggingRegistry.getLog(DocumentMerger.class);
    /**
     * Shared empty set used when a document has no extra objects; it is only read.
     */
    private static final HashSet emptySet = new HashSet(0);
    private static final byte generatorStream[] = "q BT 0.707 0.707 -0.707 0.707 0 0 cm 32 0 0 32 175 50 Tm /PDFtsFont 1 Tf .2 g (Generated by )Tj .49 .19 .23 rg (PDF)Tj 0 g (Text)Tj .75 g (Stream) Tj .2 g 32 0 0 32 175 20 Tm (       http://vendor.example) Tj ET Q".getBytes();
    /**
     * Matches a slash followed by one or more characters that are not whitespace, brackets,
     * parentheses, angle or curly braces, slash or percent.
     */
    private static Pattern namePattern = Pattern.compile("/[^ \n\r\t\f\\[\\]\\(\\)\\<\\>\\{\\}/%]+");

}
