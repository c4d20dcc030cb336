package com.jallavan.pdf.parser;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Runs NumberFactory's own JUnit 3 test, NumberFactory.TestNumberFactory (in main code), with the other tests. */
@RunWith(Suite.class)
@Suite.SuiteClasses(NumberFactory.TestNumberFactory.class)
public class NumberFactoryTest {
}
