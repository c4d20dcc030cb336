/*
 * Runs the loader on the first get() and caches its result, null included, for all later calls.
 */
package com.jallavan.util;

import java.util.concurrent.Callable;

public class LazyValue<T> {
	T value;
	Callable<T> loader;

	public LazyValue(Callable<T> loader) {
		this.loader = loader;
		this.value = null;
	}

	public synchronized T get() {
		if (loader != null) {
			try {
				value = loader.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Cleared only after a successful call, so a thrown exception leaves the loader in
			// place and the next get() tries again.
			loader = null;
		}
		return value;
	}
}
