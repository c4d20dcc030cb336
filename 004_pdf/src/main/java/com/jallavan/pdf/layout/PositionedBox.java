/*
 * Rectangle that also carries the content positions where its contents start and end. The
 * four-coordinate constructor leaves both positions null until setStart and setEnd are called, and
 * index starts at -1 and is visible within the package.
 */
package com.jallavan.pdf.layout;

import com.jallavan.pdf.ContentPosition;

public class PositionedBox extends Rectangle implements LinePrimitive
{
	private ContentPosition start;
	private ContentPosition end;
	int index = -1;

	public PositionedBox( float xpos, float ypos, float endxpos, float endypos, ContentPosition start,
			ContentPosition end )
	{
		super( xpos, ypos, endxpos, endypos );
		this.start = start;
		this.end = end;
	}

	public PositionedBox( float xpos, float ypos, float endxpos, float endypos )
	{
		super( xpos, ypos, endxpos, endypos );
	}

	public void setStart( ContentPosition start )
	{
		this.start = start;
	}

	public void setEnd( ContentPosition end )
	{
		this.end = end;
	}

	public ContentPosition getStart()
	{
		return start;
	}

	public ContentPosition getEnd()
	{
		return end;
	}
}
