/*
 * Groups text lines and keeps a running total and average of their heights. Before a child is
 * added or the group is attached, pending lines move into a new child ColumnGroup. mergeLines
 * folds neighbouring mergeable columns together and then rebuilds the totals.
 */
package com.jallavan.pdf.layout;

import java.util.Comparator;

public class ColumnGroup extends CompositeBlock {
	private float avgHeight;
	float totalHeight;
	
	private ColumnGroup(ColumnGroup parent) {
		super(parent, true, false);
		
		avgHeight = parent.avgHeight;
		totalHeight = parent.totalHeight;
	}
	
	public ColumnGroup(Comparator yComp, Rectangle yDimension) {
		super(yComp, yDimension);
	}
	
	public ColumnGroup(Comparator yComp) {
		super(yComp);
	}
	
	public ColumnGroup(Line head, Comparator yComp) {
		super(head, yComp);
	}
	
	@Override
	protected CompositeBlock createEmptyGroup() {
		return new ColumnGroup(comparator, dimension);
	}
		
	/**
	 * Average of the children's values if there are children, otherwise
	 * the average height of this group's lines.
	 */
	@Override
	public float getAvgLineHeight() {
		if (getChildCnt() > 0) {
			float total = 0;
			int childCnt = getChildCnt();
			
			for (int i = 0; i < childCnt; i++) {
				// Each child's average counts equally, whatever its line count, so averages of 10
				// and 20 give 15; a child that is not a CompositeBlock fails the cast.
				total += ((CompositeBlock)getChild(i)).getAvgLineHeight();
			}
			
			return total / getChildCnt();
		} else {
			return avgHeight;
		}	
	}
	
	@Override
	public void addLine(Line line) {
		super.addLine(line);		
		totalHeight += line.bounds().height();		
		avgHeight = totalHeight / lines.size();
	}
	
	@Override
	public void attachTo(BlockParent startFrom, boolean asParent) {
		closeColumn();
		super.attachTo(startFrom, asParent);
	}
	
	@Override
	public void addChild(Block child) {
		closeColumn();
		super.addChild(child);
	}
	
	@Override
	void appendGroup(CompositeBlock child) {
		super.appendGroup(child);
		mergeLines();
		
		if (getChildCnt() > 0 && lines.size() > 0) {
			closeColumn();
		}
	}
	
	/**
	 * Moves this group's pending lines into a new child group.
	 */
	private void closeColumn() {
		if (getLineCnt() > 0) {
			ColumnGroup copy = new ColumnGroup(this);
			// Lines are cleared before addChild because addChild calls closeColumn again, which
			// must then find no lines so the recursion stops.
			clearLines();
			totalHeight = 0;
			addChild(copy);
		}
	}
			
	@Override
	public void mergeLines() {
		boolean modified = false;
		TextColumn curr, prev = null;
		
		for (int size = lines.size(), i = 0; i < size; i++) {
			TextColumn last = curr = (TextColumn)lines.get(i);
			
			// The pair is kept apart when nothing precedes it, canMerge fails, or both columns
			// have three or more units and isAdjacentTo holds.
			if (prev == null || !prev.canMerge(curr) || (prev.getTextUnitCnt() >= 3 && curr.getTextUnitCnt() >= 3 && prev.isAdjacentTo(curr))) {
				prev = curr;
				continue;
			} else {
				TextColumn larger, smaller;
				
				if (prev.getMaxHeight() > curr.getMaxHeight()) {
					larger = prev;
					smaller = curr;
				} else {
					larger = curr;
					smaller = prev;
				}
				
				// a much taller column that vertically encloses the other is kept separate
				if (larger.getMaxHeight() > (smaller.getMaxHeight() * 4) && smaller.bounds().endypos() < larger.bounds().endypos() && smaller.bounds().ypos() > larger.bounds().ypos()) {
					
					prev = curr;
					continue;
				}
				
				modified = true;
					
				prev.merge(curr);
				// Stepping size and i back makes the next column, now at index i, face the
				// enlarged prev: with mergeable columns A, B and C, A absorbs B and then C.
				lines.remove(i);
				
				curr = prev;
				
				size--;
				i--;
			}
		}
		
		if (modified) {
			totalHeight = 0;
			
			for (int size = lines.size(), i = 0; i < size; i++) {
				totalHeight += ((Line)lines.get(i)).bounds().height();
			}
			
			// Heights are summed again after merges; lines is not empty here because each merge
			// keeps prev.
			avgHeight = totalHeight / lines.size();
		}
	}
}
