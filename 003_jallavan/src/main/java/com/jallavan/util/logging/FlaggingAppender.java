package com.jallavan.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**Appender which does as little as possible: it uses <code>org.apache.log4j.spi.LoggingEvent.getLevel()</code>
 * to record the highest severity event encountered since the last call to <code>reset()</code>.
 */
public class FlaggingAppender extends AppenderSkeleton {

	/** Returns the severity of the highest severity message encountered since the last call to <code>reset()</code>. */
	public Level getHighestLevelSeen() {
		// Null until the first event arrives after construction or reset().
		return highestLevelSeen;
	}
	
	/** Forgets the highest severity message seen; <code>getHighestLevelSeen()</code> will return null until the next call to <code>append()</code>. */
	public void reset() {
		highestLevelSeen = null;
	}

	protected void append(LoggingEvent e) {
		Level level = e.getLevel();
		// The first event is always recorded. After that, a level replaces the stored one only if
		// it is at least as severe.
		if (highestLevelSeen == null || level.isGreaterOrEqual(highestLevelSeen)) highestLevelSeen = level;
	}
	
	public void close() { /* no op */ }

	/**
	 * No layout is needed because the message text is never formatted, only its level read.
	 */
	public boolean requiresLayout() { return false; }

	private Level highestLevelSeen;
	
}
