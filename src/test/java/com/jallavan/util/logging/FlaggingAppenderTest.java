/*
 * Attaches a FlaggingAppender to this class's log4j logger and logs through LoggingRegistry. The
 * checks show that a lower level does not lower the recorded highest level, that reset clears it
 * to null, and that the next event sets it again.
 */
package com.jallavan.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/** A FlaggingAppender on a log4j logger records the highest level logged through the default LogFactory. */
public class FlaggingAppenderTest {

	@Test
	public void recordsHighestLevelSinceReset() {
		FlaggingAppender flag = new FlaggingAppender();
		Logger logger = Logger.getLogger(FlaggingAppenderTest.class);
		logger.addAppender(flag);
		try {
			Log log = LoggingRegistry.getLog(FlaggingAppenderTest.class);
			assertNull(flag.getHighestLevelSeen());
			log.warn("first");
			assertEquals(Level.WARN, flag.getHighestLevelSeen());
			log.info("lower");
			assertEquals(Level.WARN, flag.getHighestLevelSeen());
			log.error("higher");
			assertEquals(Level.ERROR, flag.getHighestLevelSeen());
			flag.reset();
			assertNull(flag.getHighestLevelSeen());
			log.info("after reset");
			assertEquals(Level.INFO, flag.getHighestLevelSeen());
		} finally {
			// Removing the appender keeps it off the shared logger for later tests.
			logger.removeAppender(flag);
		}
	}
}
