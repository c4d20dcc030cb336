package com.jallavan.pdf.util;

import com.jallavan.pdf.OutputTarget;
import com.jallavan.pdf.Page;
import com.jallavan.pdf.layout.Block;
import com.jallavan.pdf.layout.BlockParent;
import com.jallavan.pdf.layout.TableImpl;
import com.jallavan.pdf.layout.Table;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This utility class can be used to output PDF tables to CSV format, optionally
 * with another separator.
 * 
 */
public class TableUtils {

	private TableUtils() {
		super();
	}

	/**
	 * Converts the contents of the specified table to a CSV String
	 * 
	 * @param table the table to CSVify
	 * @param delimiter the separator you want to use within the table. Rarely
	 *          will you want anything other than a comma.
	 * @return the CSV String.
	 */
	public static String convertToCSV(Table table, char delimiter) {
		return convertToCSV(table, delimiter, "\n");
	}

	/**
	 * Converts the contents of the specified table to a CSV String
	 * 
	 * @param table the table to CSVify
	 * @param delimiter the separator you want to use within the table. Rarely
	 *          will you want anything other than a comma.
	 * @param endOfRow the row separator. If you're not sure what value to pass
	 *          for this, just send <tt>"\n"</tt>
	 * @return the CSV String
	 */
	public static String convertToCSV(Table table, char delimiter, String endOfRow) {
		// One OutputTarget and one cell buffer serve every cell. Each cell's text is copied out
		// with toString before the next cell clears the buffer.
		StringBuilder csvBuf = new StringBuilder(1024);
		StringBuilder cellBuf = new StringBuilder(512);
		OutputTarget out = new OutputTarget(cellBuf);
		// Only TableImpl is handled; any other Table implementation fails this cast.
		TableImpl t = (TableImpl) table;

		int rows = t.getRowCnt();
		for (int i = 0; i < rows; i++) {
			BlockParent row = t.getRow(i);
			int cells = row.getChildCnt();
			for (int j = 0; j < cells; j++) {
				Block cell = row.getChild(j);
				csvBuf.append(cellToCsv(cell, out, cellBuf));
				// The delimiter goes only between cells, but endOfRow follows every row, including
				// the last. Example: a 2x2 table gives "a","b"\n"c","d"\n.
				if (j + 1 < cells) {
					csvBuf.append(delimiter);
				}
			}
			// Rows are written with however many cells they hold; shorter rows are not padded.
			csvBuf.append(endOfRow);
		}
		return csvBuf.toString();
	}

	/**
	 * Wraps the cell text in double quotes. The result must be taken before the buffer is reused.
	 */
	private static String cellToCsv(Block cell, OutputTarget out, StringBuilder buffer) {
		// The buffer is cleared first because out was built on it, so cell.pipe appends into this
		// same builder.
		buffer.delete(0, buffer.length());
		buffer.append('"');
		cell.pipe(out);
		for (int k = buffer.indexOf("\"", 1); k >= 0; k = buffer.indexOf("\"", k + 2)) {
			buffer.insert(k, '"');
		}
		buffer.append('"');
		return buffer.toString();
	}

	/**
	 * Find all the tables on a page, and convert them to CSV.
	 * 
	 * @param page the page which may have tables, or possibly not
	 * @param delimiter the normal column separator you want to use
	 * @param endOfRow <tt>"\n"</tt>, typically, although you may want something
	 *          else if you're going to process the CSV file by hand.
	 * @return an array of Strings, with the tables' contents in CSV form
	 */
	public static String[] convertTablesToCSV(Page page, char delimiter, String endOfRow) {
		List<Table> tables = getAllTables(page);
		List<String> tablecsv = new LinkedList<String>();
		for (Table table : tables) {
			tablecsv.add(convertToCSV(table, delimiter, endOfRow));
		}
		// The array order is the order in which getAllTables found the tables.
		return (String[]) tablecsv.toArray(new String[tablecsv.size()]);
	}

	/**
	 * Find all the tables on a page, and convert them to CSV.
	 * 
	 * @param page the page which may have tables, or possibly not
	 * @param delimiter the normal column separator you want to use
	 * @return an array of Strings, with the tables' contents in CSV form
	 */
	public static String[] convertTablesToCSV(Page page, char delimiter) {
		return convertTablesToCSV(page, delimiter, "\n");
	}

	/**
	 * Walks the page depth-first in child order. Descent stops at each table, so a table nested
	 * inside another table is not returned separately.
	 */
	public static List<Table> getAllTables(Page page) {
		List<Table> tables = new ArrayList<Table>();
		collectTables(page.getTextContent(), tables);
		return tables;
	}

	private static void collectTables(BlockParent parent, List<Table> tables) {
		int len = parent.getChildCnt();
		for (int i = 0; i < len; i++) {
			Block b = parent.getChild(i);
			if (b instanceof Table) {
				tables.add((Table) b);
			} else {
				collectTables(b, tables);
			}
		}
	}
}
