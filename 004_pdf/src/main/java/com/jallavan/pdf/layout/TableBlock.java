/*
 * Groups a table's child blocks into rows and can merge blocks that share a column. buildRows
 * keeps consecutive children in one row while they move right and overlap vertically, then adds
 * tall blocks to every row they touch. The rows are built on the first getRowCnt or getRow call
 * and cached. mergeColumns sorts children with the horizontal comparator, drops empty blocks that
 * largely overlap filled ones within each run of bottom-aligned blocks, and sorts each run with
 * the rows comparator.
 */
package com.jallavan.pdf.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class TableBlock extends OrderedBlockContainer implements Table
{
	/**
	 * Orders by hash code, so a TreeSet using it keeps only one of any blocks whose hash codes are
	 * equal.
	 */
	private static Comparator HASH_ORDER = new Comparator()
	{
		public int compare( Object o1, Object o2 )
		{
			int a = o1.hashCode(), b = o2.hashCode();
			return a == b ? 0 : a < b ? -1 : 1;
		}
	};

	private final Comparator horizontal, rows;

	public TableBlock( Comparator comparator, Comparator horizontal, Comparator rows )
	{
		super( comparator );
		this.horizontal = horizontal;
		this.rows = rows;
	}

	@Override
	protected BlockContainer createCopy()
	{
		return new TableBlock( comparator, horizontal, rows );

	}

	private List rowList;

	public int getRowCnt()
	{
		// rowList is set only here, so children added after the first call do not appear in the
		// rows.
		if ( rowList == null )
			rowList = buildRows();
		return rowList.size();
	}

	public BlockParent getRow( int idx )
	{
		if ( rowList == null )
			rowList = buildRows();
		return ( BlockParent ) rowList.get( idx );
	}

	@Override
	public int getType()
	{
		return 0;
	}

	@Override
	public boolean accepts( BlockContainer source )
	{
		return false;
	}

	@Override
	public void addChild( Block c )
	{
		( ( BlockContainer ) c ).addFlags( 4098 );
		super.addChild( c );
	}

	private class RowGroup
	{
		private Block representative;
		private final TreeSet members;

		public RowGroup( Block block )
		{
			this.members = new TreeSet( HASH_ORDER );
			members.add( block );
			this.representative = block;
		}

		public boolean removeMember( Block block )
		{
			return members.remove( block );
		}

		public boolean addMember( Block block )
		{
			// The representative is the shortest member, and it later decides which tall blocks
			// join the row.
			if ( block.bounds().height() < representative.bounds().height() )
				representative = block;
			return members.add( block );
		}

		public Block getRepresentative()
		{
			return representative;
		}

		public TreeSet getMembers()
		{
			return members;
		}
	}

	private List buildRows()
	{
		ArrayList result = new ArrayList( 32 );
		BlockContainer cur, base = null;
		RowGroup group = null;
		float minHeight = Integer.MAX_VALUE;
		for ( int i = 0, len = getChildCnt(); i < len; i++ )
		{
			cur = ( BlockContainer ) getChild( i );
			minHeight = Math.min( minHeight, cur.bounds().height() );
			// A new row starts with the first child, with a child that starts left of the previous
			// one, or with one that does not share a row with it.
			if ( base == null || cur.bounds().xpos() < base.bounds().xpos()
					|| !isSameRow( base, cur ) )
			{
				base = cur;
				group = new RowGroup( cur );
				result.add( group );
				continue;
			}
			if ( base != null && cur.bounds().xpos() == base.bounds().xpos()
					&& ( cur.getFirstLine() == null || base.getFirstLine() == null ) )
			{
				// same start as the previous block and one of them has no lines:
				// a block without lines is skipped, otherwise it replaces the previous one
				if ( cur.getFirstLine() == null )
					continue;
				group.removeMember( base );
			}

			group.addMember( cur );
			base = cur;
		}
		int groupCnt = result.size();
		if ( groupCnt == 0 )
			return result;
		float h;
		// Blocks taller than 1.25 times the shortest child are treated as spanning rows. With the
		// shortest at 10, a block 30 high is added to every row whose representative it shares a
		// row with, and the TreeSet keeps it only once per row.
		h = ( float ) ( 1.25 * minHeight );
		for ( int i = 0, len = getChildCnt(); i < len; i++ )
		{
			cur = ( BlockContainer ) getChild( i );
			if ( cur.bounds().height() <= h )
				continue;
			for ( int r = 0; r < groupCnt; r++ )
			{
				RowGroup member = ( RowGroup ) result.get( r );
				if ( isSameRow( cur, member.getRepresentative() ) )
					member.addMember( cur );
			}
		}

		ArrayList realResult = new ArrayList( result.size() );
		for ( int i = 0, len = groupCnt; i < len; i++ )
		{
			BlockList set = new BlockList( ( ( RowGroup ) result.get( i ) ).getMembers() );
			set.sortChildren( rows );
			realResult.add( set );
		}

		return realResult;
	}

	public void mergeColumns()
	{
		sortChildren( horizontal );
		int firstColIdx = 0;
		Block first = null, last = null;
		for ( int i = 0, len = getChildCnt(); i < len; i++ )
		{
			Block cur = getChild( i );
			if ( first == null )
			{
				first = last = cur;
				firstColIdx = i;
			}
			else if ( !isBottomAligned( last, cur ) )
			{
				// A run of two or more bottom-aligned blocks is merged, and mergeRange returns the
				// run's new end, which is where the breaking block now sits after removals.
				if ( i > firstColIdx + 1 )
				{
					i = mergeRange( firstColIdx, i );
					len = getChildCnt();
				}
				first = last = getChild( i );
				firstColIdx = i;
			}
			else
				last = cur;
		}
		// The final run is never closed inside the loop, so it is merged here.
		if ( firstColIdx < getChildCnt() - 1 )
			mergeRange( firstColIdx, getChildCnt() );
	}

	/**
	 * An empty block, with no children and no lines, is removed when it overlaps a filled block in
	 * the range by more than a tenth of that block's clip area. With a clip area of 200, an
	 * overlap of 25 removes it and an overlap of 20 keeps it.
	 */
	private int mergeRange( int begin, int end )
	{
		for ( int idx = begin; idx < end; idx++ )
		{
			Block cur = children.getChild( idx );
			if ( cur.getChildCnt() > 0 || cur.getLineCnt() > 0 )
				continue;
			for ( int i = begin; i < end; i++ )
			{
				if ( i == idx )
					continue;
				BlockContainer cmp = ( BlockContainer ) children.getChild( i );
				if ( cmp.getChildCnt() == 0 && cmp.getLineCnt() == 0 )
					continue;
				Rectangle r = Rectangle.intersection( cur.bounds(), cmp.bounds() );
				if ( r != null && r.area() > cmp.getClip().area() * 0.1f )
				{
					children.removeChild( idx );
					// idx and end step back because the blocks after the removed one shift down
					// one place.
					idx--;
					end--;
					break;
				}
			}
		}
		children.sortChildren( begin, end, rows );
		return end;
	}

	/**
	 * Two blocks share a row when their bottoms are equal or their vertical ranges overlap by at
	 * least 4.
	 */
	private static boolean isSameRow( Block left, Block right )
	{
		return ( left.bounds().endypos() == right.bounds().endypos() )
				|| BlockLayout.calcOverlap( left.bounds().ypos(), left.bounds().endypos(), right
						.bounds().ypos(), right.bounds().endypos() ) >= 4f;
	}

	public static boolean isBottomAligned( Block l, Block r )
	{
		return ( l.bounds().endypos() == r.bounds().endypos() )
				|| ( Math.abs( l.bounds().endypos() - r.bounds().endypos() ) <= 4f );
	}
}
