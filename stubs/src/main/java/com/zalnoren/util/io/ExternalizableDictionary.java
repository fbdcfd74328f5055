/* Stand-in for the maker's platform library. */
package com.zalnoren.util.io;

import java.io.IOException;
import java.io.OutputStream;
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

	/** Writes each entry as two UTF strings, key then value; the caller writes the count before. */
	public void writeObject(OutputStream out) throws IOException {
		for (Enumeration e = keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			PDataStream.writeUTF(String.valueOf(k), out);
			PDataStream.writeUTF(String.valueOf(get(k)), out);
		}
	}
}
