package com.jallavan.pdf.layout;

import com.jallavan.pdf.Cursor;
import com.jallavan.pdf.PageContext;

import java.util.Comparator;

public class RotatedBlockContainer extends OrderedBlockContainer
{
	final float angle;
	final OriginOffset origin;
	private PageContext context;

	/**
	 * Shifts coordinates by a fixed offset: writes add it, reads subtract it, so callers work
	 * relative to the origin.
	 */
	static class OriginOffset implements Cursor
	{
		private Cursor delegate;

		private final float offsetX, offsetY;

		public OriginOffset( float originX, float originY )
		{
			this.offsetX = originX;
			this.offsetY = originY;
		}

		public void moveTo( float x, float y )
		{
			delegate.moveTo( x + offsetX, y + offsetY );
		}

		public void setX( float x )
		{
			delegate.setX( x + offsetX );
		}

		public void setY( float y )
		{
			delegate.setY( y + offsetY );
		}

		public float getX()
		{
			return delegate.getX() - offsetX;
		}

		public float getY()
		{
			return delegate.getY() - offsetY;
		}

		/**
		 * Takes the smallest x and y of the units. An empty input leaves both at
		 * Integer.MAX_VALUE.
		 */
		public static final OriginOffset originOf( Iterable<CharUnit> units )
		{
			float x = Integer.MAX_VALUE, y = Integer.MAX_VALUE;
			for ( CharUnit u : units )
			{
				x = Math.min( x, u.xpos() );
				y = Math.min( y, u.ypos() );
			}
			return new OriginOffset( x, y );
		}
	}

	RotatedBlockContainer( Comparator c, float angle, OriginOffset origin, PageContext context )
	{
		super( c );
		this.angle = angle;
		this.origin = origin;
		this.context = context;
	}

	@Override
	protected BlockContainer createCopy()
	{
		return new RotatedBlockContainer( comparator, angle, origin, context );
	}

	public float getAngle()
	{
		return angle;
	}

	@Override
	int getType()
	{
		return 2;
	}

	@Override
	boolean accepts( BlockContainer _c )
	{
		// Merges only with containers whose angle is exactly equal as floats.
		return _c instanceof RotatedBlockContainer
				&& ( ( RotatedBlockContainer ) _c ).angle == this.angle;
	}

	public boolean isNormalOrientation()
	{
		// The angle is truncated first: 270.5 counts as 270 and is not normal, while 269.9 becomes
		// 269 and is.
		switch ( ( int ) angle )
		{
			case ( 270 ):
			case ( -90 ):
			case ( 180 ):
				return false;
			default:
				return true;
		}
	}

	@Override
	public void layout()
	{
		boolean isRTL = !isLeftToRight();
		if ( isRTL )
			LayoutUtil.applyOffsets( this, this, true, 1000, 1000 );
		super.layout();
		// Undoes the first call with false after the base layout. Both calls must use the same
		// 1000, 1000.
		if ( isRTL )
			LayoutUtil.applyOffsets( this, this, false, 1000, 1000 );
	}

	public boolean isLeftToRight()
	{
		return getFirstLine().getEnd().state.isLeftToRight();
	}
}
