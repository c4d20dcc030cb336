package com.jallavan.pdf.util;

import com.jallavan.pdf.OutputTarget;
import com.jallavan.pdf.Page;
import com.jallavan.pdf.layout.Block;
import com.jallavan.pdf.layout.BlockParent;
import com.jallavan.pdf.layout.Table;
import com.jallavan.pdf.layout.TableImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns tables found in a page's text content into delimited text, one string per table.
 */
public class TableUtils {
	private TableUtils() {}
	
	/**
	 * Returns a string representing the contents of the given table as a
	 * comma-separated value listing. Cell contents will be surrounded by double
	 * quotes and quotes inside those cells are doubled.
	 * 
	 * @param t The table to be converted into CSV format.
	 * @param separator The column separator (comma, tab, pipe, etc.)
	 * @return String representing the contents of the given table in csv format.
	 */
	public static String convertToCSV(Table t, char separator) throws IOException {
		return convertToCSV(t, separator, "\n");
	}
	
	/**
	 * Returns a string representing the contents of the given table as a
	 * comma-separated value listing. Cell contents will be surrounded by double
	 * quotes and quotes inside those cells are doubled.
	 * 
	 * @param t The table to be converted into CSV format.
	 * @param separator The column separator (comma, tab, pipe, etc.)
	 * @param eol The row delimiter, should be line terminator.
	 * @return String representing the contents of the given table in csv format.
	 */
	public static String convertToCSV(Table t, char separator, String eol) throws IOException {
	    // One OutputTarget and scratch buffer serve every cell. Each cell's text is rebuilt in tmp
	    // and copied out before the next cell.
	    StringBuffer buf = new StringBuffer(1024);
	    StringBuffer tmp = new StringBuffer(512);
	    OutputTarget out = new OutputTarget(tmp);
	    // Only TableImpl instances are accepted; any other Table implementation throws
	    // ClassCastException.
	    TableImpl table = (TableImpl) t;
	    int rows = table.getRowCnt();
	    for(int i = 0; i < rows; i++) {
	    	BlockParent row = table.getRow(i);
	        int cols = row.getChildCnt();
	        for(int j = 0; j < cols; j++) {
	            buf.append(quotedBlockText(row.getChild(j), out, tmp));
	            // The separator goes only between cells, and every row, including the last, ends
	            // with eol. A 2x2 table with ',' gives "a","b" eol "c","d" eol, each cell quoted.
	            // Rows are not padded when their cell counts differ.
	            if(j + 1 < cols)
	                buf.append(separator);
	        }
	        buf.append(eol);
	    }

	    return buf.toString();
	}
	
	/**
     * Convenience method for exporting the contents of multiple tables
     * into CSV format. The table data for each table found in the Page
     * will be converted to CSV format and returned.
     * The order of tables in the returned array will match their occurrence on the page,
     * with data taken from the table at the zeroth index
     * and any further tables appended in order.
     * @param p The Page from which to extract any tables present
     * @param separator The column separator (comma, tab, pipe, etc.)
     * @param eol The row delimiter, should be line terminator.
     * @return String[] containing 0 or more Strings representing the contents of tables found in the given page in csv format.
     * @throws IOException on error.
     */
    public static String[] convertTablesToCSV(Page p, char separator, String eol) throws IOException {
    	// Tables come back in the order of a depth-first walk of the page's blocks.
    	List tables = getAllTables(p);
     	LinkedList tableData = new LinkedList();
     	Iterator tableIterator = tables.iterator();
     	while (tableIterator.hasNext()) {
     		String csvData = convertToCSV((Table) tableIterator.next(), separator, eol);
     		tableData.add(csvData);
     	}
     	// A page with no tables yields a zero-length array, not null.
     	String[] result = (String[]) tableData.toArray(new String[tableData.size()]);
     	return result;
    }
    
    /**
     * Convenience method for exporting the contents of multiple tables
     * into CSV format. The table data for each table found in the Page
     * will be converted to CSV format and returned.
     * The order of tables in the returned array will match their occurrence on the page,
     * with data taken from the table at the zeroth index
     * and any further tables appended in order.
     * @param p The Page from which to extract any tables present
     * @param separator The column separator (comma, tab, pipe, etc.)
     * @return String[] containing 0 or more Strings representing the contents of tables found in the given page in csv format.
     * @throws IOException on error.
     */
    public static String[] convertTablesToCSV(Page p, char separator) throws IOException {
    	return convertTablesToCSV(p, separator, "\n");
    }
	
	/**
	 * This is a method used to return to the caller any Table finds on the provided PDF Page object.
	 * 
	 * This is done by walking the PDF page object recursively looking for Table class objects. Once
	 * any are found, they are added to a list and returned to the caller of this method.
	 * 
	 * @param p container of the parsed PDF page.
	 * @return List of Table object found on the provided Page.
	 */
	public static List getAllTables(Page p) {
        List result = new ArrayList();
        collectTables(p.getTextContent(), result);
        return result;
    }
    
    /**
     * The walk is depth-first and pre-order. A Table is added whole and its children are not
     * searched, so a table nested inside another table is not listed on its own.
     */
    private static void collectTables(BlockParent par, List t) {
        for (int i = 0, l = par.getChildCnt(); i < l; i++){
        	Block b = par.getChild(i);
        	if (b instanceof Table) {
        		t.add(b);
        	} else {
        		collectTables(b, t);
        	}
        }
    }
    
    // The output target writes into tmp, so the block's text lands between the quotes.
	private static String quotedBlockText(Block block, OutputTarget out, StringBuffer tmp) throws IOException {
	    // The buffer is shared across calls, so the previous cell's text must be cleared first.
	    // The returned String stays valid after tmp is reused.
	    tmp.delete(0, tmp.length());
	    tmp.append('"');
	    block.pipe(out);
	    for (int k = tmp.indexOf("\"", 1); k >= 0; k = tmp.indexOf("\"", k + 2)) {
	        tmp.insert(k, '"');
	    }
	    tmp.append('"');
	    return tmp.toString();
	}
}
