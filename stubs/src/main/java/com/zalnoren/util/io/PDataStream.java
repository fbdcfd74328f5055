/* Stand-in for the maker's platform library. */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Big-endian primitive helpers over plain streams; writeString allows null. */
public class PDataStream {
	public static void writeInt(int v, OutputStream os) throws IOException {
		new DataOutputStream(os).writeInt(v);
	}
	public static int readInt(InputStream is) throws IOException {
		return new DataInputStream(is).readInt();
	}
	public static void writeLong(long v, OutputStream os) throws IOException {
		new DataOutputStream(os).writeLong(v);
	}
	public static long readLong(InputStream is) throws IOException {
		return new DataInputStream(is).readLong();
	}
	public static void writeUTF(String s, OutputStream os) throws IOException {
		new DataOutputStream(os).writeUTF(s);
	}
	public static String readUTF(InputStream is) throws IOException {
		return new DataInputStream(is).readUTF();
	}
	public static void writeString(String s, OutputStream os) throws IOException {
		os.write(s == null ? 0 : 1);
		if (s != null) writeUTF(s, os);
	}
	public static String readString(InputStream is) throws IOException {
		return is.read() == 1 ? readUTF(is) : null;
	}
}
