/* Stand-in for the maker's platform library. */
package com.zalnoren.util.io;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/** A Hashtable that can copy another dictionary in. */
public class ExternalizableDictionary extends Hashtable {
	public ExternalizableDictionary(int size, float load) {
		super(Math.max(size, 1), load);
	}

	public void copyFrom(Dictionary d) {
		for (Enumeration e = d.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			put(k, d.get(k));
		}
	}
}
