/*
 * Maps each console flag (--text, --images, --attrs) to a Callable that runs the matching Console
 * routine and returns its Integer exit status. Console.main looks up args[0] in this map and
 * passes the call() result to System.exit. Each call() only forwards to its invoke().
 */
package com.jallavan.pdf;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

final class CommandMap extends HashMap {
	CommandMap() {
		put("--text", new Callable(){
			public Integer invoke() { return Console.extractText(); }
			
			/* (non-Javadoc)
			 * @see java.util.concurrent.Callable#call()
			 */
			public Object call() {
				return invoke();
			}}
	);
		put("--images", new Callable(){
			public Integer invoke() throws IOException { return Console.extractImages(); }
			
			/* (non-Javadoc)
			 * @see java.util.concurrent.Callable#call()
			 */
			public Object call() throws IOException {
				return invoke();
			}}
	);
		put("--attrs", new Callable(){
			public Integer invoke() { return Console.printAttributes(); }
			
			/* (non-Javadoc)
			 * @see java.util.concurrent.Callable#call()
			 */
			public Object call() {
				return invoke();
			}}
	);
	}
}
