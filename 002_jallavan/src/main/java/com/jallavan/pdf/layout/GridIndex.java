package com.jallavan.pdf.layout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Square cells keyed by column and row, each holding up to a fixed number of regions. A region is
 * registered only in the cells along its outline.
 */
class GridIndex {

	private final HashMap cells = new HashMap();
	private final int cellSize, cellCapacity;

	private GridIndex(int cellSize, int cellCapacity) {
		this.cellSize = cellSize;
		this.cellCapacity = cellCapacity;
	}
	
	public GridIndex() {
		// 18-unit cells, each holding at most 18 regions.
		this(18, 18);
	}

	public boolean insert(Region r, BlockLayout c) {
		// Spans come from the size, not from the end edge. For example, x 40 and width 50 give
		// cellX 2 and width 2, so the row covers columns 2 to 4.
		return insertCells(r, c, cellX(r), cellY(r), cellWidth(r), cellHeight(r));
	}
	
	private boolean insertCells(Region r, BlockLayout c, int cellX, int cellY, int width, int height) {
		if (width == 0 && height == 0) {
			/* if width and height are both zero, then this region fits inside the current gridcell,
			 * so just add it there and return.
			 */
			return insertIntoCell(r, c, new CellKey(cellX, cellY));
		} else if (width == 0) {
			/* if width is zero, then we just add it to the current column and up to height */
			return insertColumn(r, c, cellX, cellY, height);
		} else if (height == 0) {
			/* if height is zero, then we just add it to the current row and out to width */
			return insertRow(r, c, cellX, cellY, width);
		}

		/* if both width and height are non-zero, then we have four sides to worry about */
		return (insertRow(r, c, cellX, cellY, width) 					// add along base
			&& insertRow(r, c, cellX, cellY + height, width)			// add along top
			&& insertColumn(r, c, cellX, cellY + 1, height - 2)		// add along left
			&& insertColumn(r, c, cellX + width, cellY + 1, height - 2)); //add along right
	}

	/**
	 * A full cell hands its regions plus r to the collector once, then closes for good. Later
	 * inserts into a closed cell fail without collecting again.
	 */
	private boolean insertIntoCell(Region r, BlockLayout c, CellKey cellKey) {
		CellEntry e = (CellEntry)cells.get(cellKey);
		if (e == null) {
			/* if the entry doesn't exist, create one and store it */
			e = new CellEntry(r, cellCapacity);
			cells.put(cellKey, e);
		} else if (!e.tryAdd(r)) {
			/* if the entry does exist but it's full, collect it */
			final List regions = e.getRegions();
			if (regions != null) {
				regions.add(r);
				c.removeLines(regions);
			}
			e.close();
			return false;
		}
		return true;
	}

	private boolean insertRow(Region region, BlockLayout c, int cellX, int cellY, int width) {
		boolean success = true;
		// Inclusive bound: a span of w covers w + 1 cells. Every cell is tried even after a
		// failure.
		for (int x = cellX, maxX = (cellX + width); x <= maxX; x++) {
			if (!insertIntoCell(region, c, new CellKey(x, cellY))) {
				success = false;
			}
		}
		return success;
	}
	
	private boolean insertColumn(Region region, BlockLayout c, int cellX, int cellY, int height) {
		boolean success = true;
		for (int y = cellY, maxY = (cellY + height); y <= maxY; y++) {
			if (!insertIntoCell(region, c, new CellKey(cellX, y))) {
				success = false;
			}
		}
		return success;
	}

	public boolean insert(GLine line, BlockLayout c) {
		int width = 0, height = 0;
		// Only types 0 and 1 are indexed; any other type returns false with nothing inserted.
		switch (line.type()) {
		case 0: // horizontal
			width = cellWidth(line);
			break;
		case 1: // vertical
			height = cellHeight(line);
			break;
		default:
			return false;
		}
		return insertCells(line, c, cellX(line), cellY(line), width, height);
	}

	private int cellX(Region r) {
		// floor maps negative coordinates to negative cells, so -1 falls in cell -1, not 0.
		return (int)Math.floor(r.xpos() / cellSize);
	}

	private int cellY(Region r) {
		return (int)Math.floor(r.ypos() / cellSize);
	}

	private int cellWidth(Region r) {
		return (int)Math.floor(r.width() / cellSize);
	}
	
	private int cellHeight(Region r) {
		return (int)Math.floor(r.height() / cellSize);
	}

	public static class CellEntry {
		private LinkedList regions = new LinkedList();
		private final int capacity;

		public CellEntry(Region r, int capacity) {
			this.capacity = capacity;
			regions.add(r);
		}
		
		public List getRegions() {
			return regions;
		}

		public void close() {
			regions = null;
		}

		public boolean tryAdd(Region r) {
			// Fails once the cell is closed or holds capacity regions.
			if (regions == null || regions.size() >= capacity) return false;
			regions.add(r);
			return true;
		}
	}

	public static class CellKey {
		public final int col, row;
		public CellKey(int col, int row) {
			this.col = col;
			this.row = row;
		}
		/**
		 * Equal keys give equal hashes, as HashMap requires.
		 */
		public int hashCode() {
			return (31 * col) + row;
		}
		public boolean equals(Object o) {
			CellKey ck2 = (CellKey)o;
			return ck2.col == col && ck2.row == row;
		}
	}
	
}
