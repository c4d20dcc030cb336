package com.jallavan.pdf;

import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Represents a bookmark in a PDF document.
 */
public class Bookmark
{
    private static final Log log = LoggingRegistry.getLog(Bookmark.class);
    private static final boolean infoEnabled = log.isInfoEnabled();
    private static final boolean debugEnabled = log.isDebugEnabled();

    private static final Random random = new Random();
    
    private String title;
    private Destination destination;
    private ArrayList children;
    
    /**
     * Creates a new, empty bookmark.
     */
    private Bookmark()
    {
        
    }
    
    /**
     * 
     * @return The title of this bookmark in the document outline.
     */
    public String getTitle()
    {
        return title;
    }
    
    public String getDestinationName()
    {
        return this.destination.getDestinationName();
    }
    
    /**
     * 
     * @return The page number of the page this bookmark refers to, or -1 if none was
     * specified.
     */
    public int getPageNumber()
    {
        return this.destination.getPageNumber();
    }

    /**
     * 
     * @return The left bound of the referenced viewport's bounding rectangle.
     */
    public float getLeftBound()
    {
        return this.destination.getLeftBound();
    }
    
    /**
     * 
     * @return The right bound of the referenced viewport's bounding rectangle.
     */
    public float getRightBound()
    {
        return this.destination.getRightBound();
    }
    
    /**
     * 
     * @return The upper vertical bound of the referenced viewport's bounding rectangle.
     */
    public float getTopBound()
    {
        return this.destination.getTopBound();
    }
    
    /**
     * 
     * @return The lower vertical bound of the referenced viewport's bounding rectangle.
     */
    public float getBottomBound()
    {
        return this.destination.getBottomBound();
    }
       
    /**
     * Adds the given bookmark to the child list of this bookmark.
     */
    private void addChild(Bookmark b)
    {
        if (this.children == null)
        {
            this.children = new ArrayList();
        }
        this.children.add(b);
    }
    
    /**
     * 
     * @return The number of child bookmarks this bookmark has.
     */
    public int getChildCnt()
    {
        if (children == null)
        {
            return 0;
        }
        else
        {
            return children.size();
        }
    }
    
    /**
     * Returns the requested child of this bookmark. This method will throw an
     * IndexOutOfBoundsException if the index is not valid.
     */
    public Bookmark getChild(int i)
    {
        if (children == null)
        {
            throw new IndexOutOfBoundsException("Bookmark [" + title + "] has no children, " +
            		"cannot retrieve child #" + i);
        }
        else
        {
            return (Bookmark)children.get(i);
        }
    }
    
    /**
     * 
     * @param childList A {@link List} to which all direct children of this bookmark are to be
     * added.
     * @return The number of direct children added to the list.
     */
    public int getAllChildren(List childList)
    {
        if (children == null)
        {
            return 0;
        }
        else
        {
            childList.addAll(children);
            return getChildCnt();
        }
    }
    
    /**
     * 
     * @return A new {@link List} containing all direct children of this bookmark.
     */
    public List<Bookmark> getAllChildren()
    {
        if (children == null)
        {
            return new ArrayList<>();
        }
        else
        {
            return new ArrayList<>(children);
        }
    }
    
    /**
     * 
     * @param descendList A {@link List} to which all descendants (including subchildren) of 
     * this bookmark are to be added.
     * @return The number of descendants added to the list.
     */
    public int getAllDescendants(List descendList)
    {
        int descendCnt = getAllChildren(descendList);
        for (int i = 0, n = descendCnt; i < n; i++)
        {
            descendCnt += ((Bookmark)children.get(i)).getAllDescendants(descendList);
        }
        return descendCnt;
    }
    
    /**
     * 
     * @return A new {@link List} containing all descendants (including subchildren) of this
     * bookmark.
     */
    public List<Bookmark> getAllDescendants()
    {
        List retVal = new ArrayList();
        getAllDescendants(retVal);
        return retVal;
    }
    
    /**
     * Retrieves the root bookmark object of the given document and produces a {@link Bookmark} 
     * object ready for exposure through the API. Data and reference types are verified along
     * the way; if anything in the PDF document's outline structure appears "off" then the
     * null value is returned, and errors are written to the log as appropriate.
     */
    static Bookmark parseOutlines(Object rootOutlineRef, ObjectResolver docResolver)
    	throws IOException
    {
        if (rootOutlineRef == null)
        {
            if (debugEnabled)
            {
                log.info("Could not retrieve bookmarks, none defined in PDF (" + 
                		docResolver.getName() + ')');
            }
            return null;
        }
        else if (!(rootOutlineRef instanceof PdfObjectRef))
        {
            log.error("Could not retrieve bookmarks, root outline object not of " +
            		"type PDFObjRef [" + rootOutlineRef.getClass() + "] " +
            				"(" + docResolver.getName() + ')');
            return null;
        }
                                    
        PdfDictionary rootOutlineDict = docResolver.resolveDictionary(
                (PdfObjectRef)rootOutlineRef, false);
        if (rootOutlineDict == null)
        {
            return null;
        }
        else
        {
            Object typeTemp = docResolver.resolve(rootOutlineDict.get("/Type"));
            if (typeTemp != null && !typeTemp.equals("/Outlines"))
            {
                log.error("Could not retrieve bookmarks, root outline object dict " +
                		"not of type /Outlines [" + typeTemp + "] " +
                				"(" + docResolver.getName() + ')');
                return null;
            }
        }
        
        Bookmark rootBookmark = new Bookmark();
        
        readEntry(rootBookmark, rootOutlineDict, docResolver);
        readChildren(rootBookmark, rootOutlineDict, docResolver);

        return rootBookmark;
    }

    /**
     * 
     * @param currBookmark The "active" bookmark in terms of reading and assigning values
     * for this bookmark.
     * @param currBookmarkDict The PDFDictionary being used as the basis for information regarding
     * the current bookmark.
     * @return The PDFDictionary for the next bookmark in order (i.e. the "next" bookmark), or
     * null if this is the last bookmark, or if an error is encountered resolving the
     * next bookmark's PDFDictionary object.
     */
    private static PdfDictionary readEntry(Bookmark currBookmark, PdfDictionary currBookmarkDict,
    		ObjectResolver docResolver) throws IOException
    {
        Object titleTemp = docResolver.resolve(currBookmarkDict.get("/Title"));
        if (titleTemp != null)
        {
            if (titleTemp instanceof String)
            {
                currBookmark.title = (String)titleTemp;
            }
            else
            {
                log.error("Invalid title object type [" + titleTemp.getClass() + "] " +
                        "for bookmark at [" + currBookmarkDict.getLocation() + "] " +
                				"(" + docResolver.getName() + ')');
            }
        }
        
        Object pageNumberTemp;

        // pagenumber can be referred to via /Dest (destination value) or exists as an action
        // under the /A dict.
        Object destTemp = docResolver.resolve(currBookmarkDict.get("/Dest"));
        if (destTemp == null)
        {
            pageNumberTemp = currBookmarkDict.get("/A");
            if (pageNumberTemp != null)
            {
                if (pageNumberTemp instanceof PdfObjectRef)
                {
                    PdfDictionary actionDict = docResolver.resolveDictionary(
                    		(PdfObjectRef)pageNumberTemp, false);
                    if (actionDict != null)
                    {
                        pageNumberTemp = actionDict.getMap();
                    }
                    else
                    {
                    	pageNumberTemp = null;
                    }
                }
                else if (pageNumberTemp instanceof Map)
                {
                    // leave pageNumberTemp at the action for parsing below...
                }
                else
                {
                    log.error("Invalid /A object type [" + pageNumberTemp.getClass() + "] " +
                            "for bookmark at [" + currBookmarkDict.getLocation() + "] " +
                    				"(" + docResolver.getName() + ')');
                    pageNumberTemp = null;
                }
                
                if (pageNumberTemp != null)
                {
                    Map localActionMap = (Map)pageNumberTemp;
                    pageNumberTemp = docResolver.resolve(localActionMap.get("/S"));
                    if (pageNumberTemp != null)
                    {
                        if (pageNumberTemp instanceof String)
                        {
                            // only /GoTo actions are followed for a destination
                            if (pageNumberTemp.equals("/GoTo"))
                            {
                                destTemp = docResolver.resolve(localActionMap.get("/D"));
                                // no "else" for above, will be null if no data, validated against
                                // type in block below.
                            }
                        }
                        else
                        {
                            log.error("Invalid /S object type [" + 
                                    pageNumberTemp.getClass() + "] for action referred to " +
                                    "by bookmark at [" + currBookmarkDict.getLocation() + "] " +
                                    		"(" + docResolver.getName() + ')');
                        }
                    }
                }
            }
        }
                
        if (destTemp != null)
        {
            String destName = null;
            
            if (destTemp instanceof String)
            {
            	destName = (String)destTemp;
                List namedDest = docResolver.resolveNamedDestination(destName);
                if (namedDest == null)
                {
                    log.info("No destination specified for bookmark with title [" + 
                    		currBookmark.getTitle() + "] at [" + 
                    		currBookmarkDict.getLocation() + "] " +
                    				"(" + docResolver.getName() + ')');
                }
                else
                {
                    destTemp = namedDest;
                }
            }

            if (destTemp instanceof List)
            {
                List destList = (List)destTemp;
                currBookmark.destination = new Destination(
                	destName, destList, currBookmarkDict, "bookmark", docResolver);
                if (currBookmark.destination.getPageNumber() == -1)
                {
                    log.info("No page number specified for bookmark with title [" + 
                    		currBookmark.getTitle() + "] at [" + 
                    		currBookmarkDict.getLocation() + "] " +
                    				"(" + docResolver.getName() + ')');
                }
            }
            else
            {
                log.error("Invalid page number object type [" + destTemp.getClass() + "] " +
                        "for bookmark at [" + currBookmarkDict.getLocation() + "] " +
                		"(" + docResolver.getName() + ')');
            }
        }
        
        if (currBookmark.destination == null)
        {
            currBookmark.destination = new Destination();
            log.info("No destination information specified for bookmark with title [" + 
            		currBookmark.getTitle() + "] at [" + 
            		currBookmarkDict.getLocation() + "] " +
            				"(" + docResolver.getName() + ')');
        }
        
        return resolveEntry(currBookmarkDict, "/Next", docResolver);
    }
    
    /**
     * Retrieve the PDFDictionary referred to under the given key (e.g. /Next or /First)
     * of the given source dictionary. This performs null checks and type checks, logging
     * when an error is encountered and returning the valid PDFDictionary or a null
     * representing the lack of such a mapping.
     * @param dict The PDF dictionary to retrieve the dictionary of type <code>type</code>
     * from. This value should not be null.
     * @param type The key of the dictionary queried for.
     * @param docResolver
     */
    private static PdfDictionary resolveEntry(PdfDictionary dict, String type, ObjectResolver docResolver)
    	throws IOException
    {
        Object temp = dict.get(type);
        if (temp != null)
        {
            if (temp instanceof PdfObjectRef)
            {
                return docResolver.resolveDictionary((PdfObjectRef)temp, false);
            }
            else
            {
                log.error("Invalid " + type + " object type [" + temp.getClass() + "] " +
                        "in bookmark at [" + dict.getLocation() + "] (" + docResolver.getName() + ')');
            }
        }
        
        return null;
    }
    
    /**
     * Reads through all children of currBookmarkDict and parents them to the
     * given parentBookmark. This works by drilling down recursively through the
     * children specified by the given PDF dictionary, and creating a {@link Bookmark}
     * object from that information.
     */
    private static void readChildren(Bookmark currBookmark,
    		PdfDictionary currBookmarkDict, ObjectResolver docResolver)
    				throws IOException
    {
        Set<Object> visited = new HashSet<>();
        visited.add(currBookmarkDict.getLocation());
        readChildren(currBookmark, currBookmarkDict, docResolver, visited);
    }

    private static void readChildren(Bookmark currBookmark,
    		PdfDictionary currBookmarkDict, ObjectResolver docResolver, Set<Object> visited)
    				throws IOException
    {
        PdfDictionary firstChildBookmarkDict = resolveEntry(
        		currBookmarkDict, "/First", docResolver);
        
        // walk the sibling chain starting at /First
        while (firstChildBookmarkDict != null && visited.add(firstChildBookmarkDict.getLocation()))
        {
            Bookmark firstChildBookmark = new Bookmark();
            PdfDictionary nextBookmarkDict = readEntry(
            		firstChildBookmark, firstChildBookmarkDict, docResolver);
            currBookmark.addChild(firstChildBookmark);
            readChildren(firstChildBookmark, firstChildBookmarkDict, docResolver, visited);
            firstChildBookmarkDict = nextBookmarkDict;
        }
    }
}
