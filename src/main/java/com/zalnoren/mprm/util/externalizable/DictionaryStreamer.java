/*
 * Writes a dictionary as a size (-1 for null) followed by entries. Each entry is a UTF key, a type
 * tag byte and the value: 1 String[], 2 Integer, 3 Long, 4 Boolean, 0 anything else as its string
 * form. Reading rebuilds a Hashtable.
 */
package com.zalnoren.mprm.util.externalizable;

import java.io.*;
import java.util.*;

/** Dictionary IO: count, then key and tagged value (String, String[], Integer, Long, Boolean). */
public class DictionaryStreamer {
	public static void writeDictionary(DataOutput out, Dictionary d) throws IOException {
		// -1 marks a null dictionary, while 0 marks an empty one, so the reader can tell the two
		// apart.
		out.writeInt(d == null ? -1 : d.size());
		if (d == null) return;
		for (Enumeration e = d.keys(); e.hasMoreElements();) {
			Object k = e.nextElement(), v = d.get(k);
			// Keys are written through toString, so any non-String key comes back as a String.
			out.writeUTF(k.toString());
			if (v instanceof String[]) { out.writeByte(1); StringStreamer.writeStrings(out, (String[]) v); }
			else if (v instanceof Integer) { out.writeByte(2); out.writeInt((Integer) v); }
			else if (v instanceof Long) { out.writeByte(3); out.writeLong((Long) v); }
			else if (v instanceof Boolean) { out.writeByte(4); out.writeBoolean((Boolean) v); }
			else { out.writeByte(0); out.writeUTF(String.valueOf(v)); }
		}
	}
	public static Dictionary readDictionary(DataInput in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		Hashtable d = new Hashtable();
		for (int i = 0; i < n; i++) {
			String k = in.readUTF();
			// Tag 0 and any unknown tag are read as a UTF string, so values of other types come
			// back as their String form.
			switch (in.readByte()) {
				case 1: d.put(k, StringStreamer.readStrings(in)); break;
				case 2: d.put(k, in.readInt()); break;
				case 3: d.put(k, in.readLong()); break;
				case 4: d.put(k, in.readBoolean()); break;
				default: d.put(k, in.readUTF());
			}
		}
		return d;
	}
	public static void writeDictionaries(DataOutput out, Dictionary[] a) throws IOException {
		out.writeInt(a == null ? -1 : a.length);
		for (int i = 0; a != null && i < a.length; i++) writeDictionary(out, a[i]);
	}
	public static Dictionary[] readDictionaries(DataInput in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		Dictionary[] a = new Dictionary[n];
		for (int i = 0; i < n; i++) a[i] = readDictionary(in);
		return a;
	}
}
