/*
 * Finds rectangles formed by ruled lines, by drawn rectangles and, when enabled, by vertical lines
 * implied by gaps in text. The constructor gathers every horizontal candidate into
 * horizontalEdges, ordered by reversed y, and every vertical candidate into verticalEdges, ordered
 * by x, and each drawn rectangle adds its four sides as EdgeSegments. getRectangles then treats
 * each horizontal edge as a top, vertical edges that cross it as left sides, later horizontal
 * edges as bottoms and vertical edges further right as right sides. It keeps only the boxes that
 * pass isValidRectangle, and both arrays are filled once and only read afterwards.
 */
package com.jallavan.pdf.layout;

import com.jallavan.util.IntervalTree;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Provides rectangle detection based on horizontal and vertical lines, as well
 * as inferred line segments based on gaps in text along the same line.
 */
class RectangleDetector
{
	/**
	 * Picks which x end of a line, start or end, groups and implied lines are keyed on, so the
	 * same grouping code serves both left-aligned and right-aligned line ends.
	 */
	private static abstract class CoordinateSelector
	{
		public abstract float coordinate( GLine line );

		public static final CoordinateSelector START = new CoordinateSelector()
		{
			@Override
			public float coordinate( GLine line )
			{
				return line.xpos();
			}
		};

		public static final CoordinateSelector END = new CoordinateSelector()
		{
			@Override
			public float coordinate( GLine line )
			{
				return line.endxpos();
			}
		};
	}

	/**
	 * objs holds lines whose chosen x coordinates fall within 2 of each other. Each pair of
	 * neighbours in y order yields a vertical ImpliedGLine at the chosen x coordinate of line, unless
	 * the band between them has characters on both sides of that x.
	 */
	private static void addGapSegments( final GLine line, ArrayList objs, IntervalTree _charBins,
			ArrayList _anon_lines )
	{
		addGapSegments( line, CoordinateSelector.START, objs, _charBins, _anon_lines );
	}

	private static void addGapSegments( final GLine line, final CoordinateSelector selector, ArrayList objs,
			IntervalTree _charBins, ArrayList _anon_lines )
	{
		Collections.sort( objs, new GLine.GLineYPosComparator() );
		GLine prev = null, start = null;
		// The conditional records what it finds in isGap and returns false for every unit.
		ArrayList tmp = new ArrayList();
		// Characters are looked up only within 9 units either side of the chosen x coordinate.
		final float GAP_DIST = 9f;
		final float x = selector.coordinate( line );
		int len = objs.size();
		for ( int i = 0; i < len; i++ )
		{
			// Each pass pairs the previous line (start) with the current one (prev), and the first
			// iteration only primes prev.
			start = prev;
			prev = ( GLine ) objs.get( i );
			if ( start == null )
				continue;
			final float top = start.ypos();
			final float bottom = prev.ypos();
			// flags for characters found left / right of the line between the two segments
			final boolean[] isGap =
			{ false, false };
			_charBins.search( x - GAP_DIST, x + GAP_DIST, tmp, new IntervalTree.Conditional()
			{
				@Override
				public boolean isTrueFor( Object o )
				{
					TextUnit u = ( TextUnit ) o;
					// Only units lying fully within the y band between the two lines count: a unit
					// left of x sets the first flag, and one at or right of x sets the second.
					if ( u.ypos() >= top && u.endypos() <= bottom )
					{
						if ( u.xpos() < x )
							isGap[ 0 ] = true;
						else
							isGap[ 1 ] = true;
					}
					return false;
				}
			} );
			// Text on both sides means a line of text crosses the gap, so no implied edge is made,
			// while text on one side or none still yields an ImpliedGLine.
			if ( !( isGap[ 0 ] && isGap[ 1 ] ) )
				_anon_lines.add( new ImpliedGLine( x, start.ypos(), x, prev.ypos() ) );
		}
	}

	/**
	 * Groups lines whose selected x lies within 2 of the first line in the current group, and
	 * passes each group of two or more to addGapSegments. For example, starts at 100, 101.5 and
	 * 150 give the group {100, 101.5}, which yields segments at x 100, and a lone 150, which
	 * yields nothing. It returns only the implied lines and re-sorts the input list in place.
	 */
	private static ArrayList collectSegments( ArrayList lines, IntervalTree _charBins, Comparator xCompare,
			CoordinateSelector selector )
	{
		Collections.sort( lines, xCompare );
		GLine prev = null;
		ArrayList bin = new ArrayList();
		ArrayList anon_lines = new ArrayList();
		final float DELTA = 2f;
		for ( int i = 0, len = lines.size(); i < len; i++ )
		{
			GLine line = ( GLine ) lines.get( i );
			if ( prev != null )
			{
				if ( Math.abs( selector.coordinate( prev ) - selector.coordinate( line ) ) < DELTA )
				{
					bin.add( line );
					continue;
				}
				else if ( bin.size() > 1 )
					addGapSegments( prev, selector, bin, _charBins, anon_lines );
			}
			bin.clear();
			prev = line;
			bin.add( line );
		}
		// The last group is never closed inside the loop, so it is flushed here.
		if ( bin.size() > 1 )
			addGapSegments( prev, selector, bin, _charBins, anon_lines );
		return anon_lines;
	}

	/**
	 * Cursor over an edge array. advance skips to the next item that meets the subclass test
	 * without consuming it, next returns that item and moves past it, and position then gives the
	 * index after it. peek and next assume hasMore.
	 */
	abstract class CandidateIterator
	{
		protected final GLine[] items;
		protected final int size;
		protected int pos;

		public CandidateIterator( GLine[] items )
		{
			this( items, 0 );
		}

		public CandidateIterator( GLine[] items, int pos )
		{
			this.pos = pos;
			this.size = items.length;
			this.items = items;
		}

		public abstract boolean advance();

		public final GLine peek()
		{
			return items[ pos ];
		}

		public final int position()
		{
			return pos;
		}

		public final GLine next()
		{
			return items[ pos++ ];
		}

		public final boolean hasMore()
		{
			return pos < size;
		}
	}

	private final GLine[] horizontalEdges, verticalEdges;

	private static final Log LOG = LoggingRegistry.getLog( RectangleDetector.class );
	private static final boolean debugEnabled = LOG.isDebugEnabled();

	RectangleDetector( BlockLayout source )
	{
		// With no ruled lines, both arrays stay null and getRectangles returns an empty list, even
		// when source.rects is not empty.
		if ( source.glines_horiz.size() == 0 && source.glines_vert.size() == 0 )
		{
			horizontalEdges = null;
			verticalEdges = null;
			return;
		}
		ArrayList horizontal, vertical;
		// With implicit detection on, every text unit is indexed by its x range, and the
		// horizontal lines are grouped twice, on start x and on end x, to make vertical
		// ImpliedGLines that run between lines sharing a start or an end.
		if ( source.getConfig().isImplicitLineDetectionEnabled() )
		{
			IntervalTree _charBins = new IntervalTree();
			for ( Object unit : source.outputs.asList() )
			{
				TextUnit u = ( TextUnit ) unit;
				_charBins.add( u.xpos(), u.endxpos(), unit );
			}
			horizontal = collectSegments( source.glines_horiz, _charBins, new GLine.GLineXPosComparator(),
					CoordinateSelector.START );
			horizontal.addAll( collectSegments( source.glines_horiz, _charBins,
					new GLine.GLineEXPosComparator(), CoordinateSelector.END ) );
			horizontal.ensureCapacity( horizontal.size() + source.glines_vert.size()
					+ ( int ) ( source.rects.size() * 2.1 ) );
		}
		else
			horizontal = new ArrayList( source.glines_vert.size()
					+ ( int ) ( source.rects.size() * 2.1 ) );
		// The list named vertical collects horizontal lines and becomes horizontalEdges, while
		// horizontal collects vertical lines and implied segments and becomes verticalEdges. The
		// capacities leave room for two sides per drawn rectangle plus slack.
		vertical = new ArrayList( source.glines_horiz.size()
				+ ( int ) ( source.rects.size() * 2.1 ) );
		vertical.addAll( source.glines_horiz );
		horizontal.addAll( source.glines_vert );
		// rectangle lines are implicitly in both directions
		int h = source.glines_horiz.size(), v = source.glines_vert.size();
		int lim = source.rects.size();
		for ( int i = 0; i < lim; i++ )
		{
			RectImpl r = source.rects.getItem( i );
			vertical.add( EdgeSegment.create( r, 2 ) ); // top
			vertical.add( EdgeSegment.create( r, 3 ) ); // bottom
			horizontal.add( EdgeSegment.create( r, 0 ) ); // left
			horizontal.add( EdgeSegment.create( r, 1 ) ); // right
			h += 2;
			v += 2;
		}
		// verticalEdges are ordered by x so scanBottom can start just after the left edge.
		// horizontalEdges take the reverse of the y comparator's order, so tops come before the
		// edges scanned as bottoms.
		Collections.sort( horizontal, new GLine.GLineXPosComparator() );
		Collections.sort( vertical, new GLine.GLineYPosComparator() );
		Collections.reverse( vertical );
		horizontalEdges =
				( GLine[] ) vertical.toArray( new GLine[ vertical.size() ] );
		verticalEdges =
				( GLine[] ) horizontal.toArray( new GLine[ horizontal.size() ] );
	}

	public ArrayList<PositionedBox> getRectangles()
	{
		ArrayList<PositionedBox> result = new ArrayList<PositionedBox>();
		if ( horizontalEdges == null )
			return result;
		collectRectangles( result );
		return result;
	}

	/**
	 * For each top l1 and each left side l2 crossing it, bottoms are tried in array order after
	 * l1. The first bottom that has a matching right side ends the search for that pair, whether
	 * or not the box then passes isValidRectangle. Boxes are built as LineBox(left, top, right,
	 * bottom).
	 */
	private void collectRectangles( ArrayList<PositionedBox> result )
	{
		CandidateIterator horiz, verti1, verti2;
		for ( int len = horizontalEdges.length, h1 = 0; h1 < len; h1++ )
		{
			GLine l1 = horizontalEdges[ h1 ];
			for ( verti1 = coordinate( l1 ); verti1.advance(); )
			{
				GLine l2 = verti1.next();
				for ( horiz = scanHorizontal( l1, l2, h1 + 1 ); horiz.advance(); )
				{
					GLine l3 = horiz.next();
					// next() has already moved verti1 past l2, so only vertical edges after the
					// left side in x order are tried as right sides.
					verti2 = scanBottom( l1, l2, l3, verti1.position() );
					if ( verti2.advance() )
					{
						GLine l4 = verti2.next();
						if ( isValidRectangle( l2, l1, l4, l3 ) )
							result.add( new LineBox( l2, l1, l4, l3 ) );
						else if ( debugEnabled )
							LOG.debug( "Set of lines indicated as invalid for LineBox creation:\n"
									+ "top: " + l1 + "\nleft: " + l2 + "\nbottom: " + l3
									+ "\nright: " + l4 );
						break;
					}
				}
			}
		}
	}

	/**
	 * Left-side candidates are vertical edges that cross the top edge, checked with 4 passed to
	 * linesIntersect, and that start left of the top edge's end x.
	 */
	private CandidateIterator coordinate( final GLine edge )
	{
		return new CandidateIterator( verticalEdges )
		{
			@Override
			public boolean advance()
			{
				for ( ; hasMore(); pos++ )
				{
					GLine c = peek();
					if ( GLine.linesIntersect( edge, c, 4f ) && c.xpos() < edge.endxpos() )
						return true;
				}
				return false;
			}
		};
	}

	/**
	 * Bottom candidates are horizontal edges from offset on whose y1 is at least 4 below the top's
	 * y1 and that cross the left side.
	 */
	private CandidateIterator scanHorizontal( final GLine top, final GLine topLeft, int offset )
	{
		return new CandidateIterator( horizontalEdges, offset )
		{
			@Override
			public boolean advance()
			{
				for ( ; hasMore(); pos++ )
				{
					GLine c = peek();
					if ( top.y1 - c.y1 < 4f || !GLine.linesIntersect( c, topLeft, 4f ) )
						continue;
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Right-side candidates are vertical edges whose x1 lies at least 4 right of the left side's
	 * x1 and that cross both the top and the bottom.
	 */
	private CandidateIterator scanBottom( final GLine top, final GLine topLeft, final GLine bottom,
			int offset )
	{
		return new CandidateIterator( verticalEdges, offset )
		{
			@Override
			public boolean advance()
			{
				for ( ; hasMore(); pos++ )
				{
					GLine c = peek();
					if ( c.x1 - topLeft.x1 < 4f || !GLine.linesIntersect( top, c, 4f )
							|| !GLine.linesIntersect( bottom, c, 4f ) )
						continue;
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Parameters are left, top, right and bottom. A box is rejected when all four sides come from
	 * one drawn rectangle, compared by Region identity, or when both left and right are implied
	 * lines. It is also rejected when width times height is under 48: 6 by 8 gives 48 and passes,
	 * while 6 by 7 gives 42 and fails.
	 */
	private static boolean isValidRectangle( GLine l1, GLine l2, GLine l3, GLine l4 )
	{
		// four edges of one and the same source rectangle do not make a new rectangle
		if ( l1 instanceof EdgeSegment && l2 instanceof EdgeSegment && l3 instanceof EdgeSegment
				&& l4 instanceof EdgeSegment )
		{
			Region rect = ( ( EdgeSegment ) l1 ).normalize();
			if ( ( rect == ( ( EdgeSegment ) l3 ).normalize() )
					&& ( rect == ( ( EdgeSegment ) l4 ).normalize() )
					&& ( rect == ( ( EdgeSegment ) l2 ).normalize() ) )
			{
				return false;
			}
		}
		if ( l1 instanceof ImpliedGLine && l3 instanceof ImpliedGLine )
			return false;
		float leftRightD = l3.xpos() - l1.xpos(), topBottomD = l2.ypos() - l4.ypos();
		if ( leftRightD * topBottomD < 48f )
			return false;
		return true;
	}

	/**
	 * One side of a drawn rectangle as a line that remembers its box, so isValidRectangle can tell
	 * four sides of the same box.
	 */
	private static class EdgeSegment extends GLine
	{
		private final Region rectangle;

		private EdgeSegment( Region r, float x1, float y1, float x2, float y2 )
		{
			super( x1, y1, x2, y2 );
			rectangle = r;
		}

		/**
		 * Any direction other than 0, 1 or 3 gives the top side, and the left and right sides are
		 * stored running from endypos to ypos.
		 */
		public static EdgeSegment create( Region r, int direction )
		{
			switch ( direction )
			{
				// left
				case 0:
					return new EdgeSegment( r, r.xpos(), r.endypos(), r.xpos(), r.ypos() );
				// right
				case 1:
					return new EdgeSegment( r, r.endxpos(), r.endypos(), r.endxpos(), r.ypos() );
				// bottom
				case 3:
					return new EdgeSegment( r, r.xpos(), r.ypos(), r.endxpos(), r.ypos() );
				// top
				case 2:
				default:
					return new EdgeSegment( r, r.xpos(), r.endypos(), r.endxpos(), r.endypos() );
			}
		}

		public Region normalize()
		{
			return rectangle;
		}
	}
}
