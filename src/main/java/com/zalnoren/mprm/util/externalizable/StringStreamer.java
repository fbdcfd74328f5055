/*
 * Reads and writes strings and string arrays that may be null, using a presence flag for strings
 * and a -1 length for null arrays.
 */
package com.zalnoren.mprm.util.externalizable;

import java.io.*;

/** Null-safe string and string-array IO. */
public class StringStreamer {
	public static void writeString(DataOutput out, String s) throws IOException {
		// A boolean presence flag comes before the UTF text, so null and "" survive as different
		// values.
		out.writeBoolean(s != null);
		if (s != null) out.writeUTF(s);
	}
	public static String readString(DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
	public static void writeStrings(DataOutput out, String[] a) throws IOException {
		// -1 marks a null array; elements go through writeString, so single null elements are kept
		// too.
		out.writeInt(a == null ? -1 : a.length);
		for (int i = 0; a != null && i < a.length; i++) writeString(out, a[i]);
	}
	public static String[] readStrings(DataInput in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		String[] a = new String[n];
		for (int i = 0; i < n; i++) a[i] = readString(in);
		return a;
	}
}
