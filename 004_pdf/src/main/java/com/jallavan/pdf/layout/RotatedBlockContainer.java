/*
 * Holds blocks laid out at one rotation angle, together with an origin offset and a rotator
 * context that copies share. It merges only with containers of exactly the same angle, and for
 * right-to-left content it wraps the ordinary layout in a pair of offset calls.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.Point;
import com.jallavan.pdf.VariableRotator;

import java.util.Comparator;

public class RotatedBlockContainer extends OrderedBlockContainer
{
	final float angle;
	final OriginOffset origin;
	private VariableRotator context;

	/**
	 * Point view that writes into a delegate shifted by the offset and reads back relative to it:
	 * with offset (5, 20), set(2, 3) stores (7, 23) and xpos() then reads 2.
	 */
	static class OriginOffset implements Point
	{
		private Point delegate;

		private final float offsetX, offsetY;

		public OriginOffset( float originX, float originY )
		{
			this.offsetX = originX;
			this.offsetY = originY;
		}

		public void set( float x, float y )
		{
			delegate.set( x + offsetX, y + offsetY );
		}

		public void setxpos( float x )
		{
			delegate.setxpos( x + offsetX );
		}

		public void setypos( float y )
		{
			delegate.setypos( y + offsetY );
		}

		public float xpos()
		{
			return delegate.xpos() - offsetX;
		}

		public float ypos()
		{
			return delegate.ypos() - offsetY;
		}

		/**
		 * The origin is the smallest x and the smallest y over all units, which need not be one
		 * unit's corner, and with no units both stay at Integer.MAX_VALUE.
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

	RotatedBlockContainer( Comparator c, float angle, OriginOffset origin, VariableRotator context )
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
		return _c instanceof RotatedBlockContainer
				&& ( ( RotatedBlockContainer ) _c ).angle == this.angle;
	}

	public boolean isNormalOrientation()
	{
		// The angle is truncated to an int first, so 270.5 counts as 270 and is not normal.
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
		if ( isRTL )
			LayoutUtil.applyOffsets( this, this, false, 1000, 1000 );
	}

	/**
	 * True while the units read along the x axis: the first unit is unrotated or laid flat.
	 */
	public boolean isLeftToRight()
	{
		return getFirstLine().getFirstUnit().isNormalized();
	}
}
