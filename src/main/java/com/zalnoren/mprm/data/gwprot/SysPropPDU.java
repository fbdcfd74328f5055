/*
 * Serializes a property name and value, name first, with read filling them in the same order; the
 * two-argument constructor sets both for sending and the empty one lets read populate a new
 * instance.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** System property set or removed (message 17); null value means removed. */
public class SysPropPDU {
	public String name, value;
	public SysPropPDU() {}
	public SysPropPDU(String name, String value) { this.name = name; this.value = value; }
	public void write(DataOutput o) throws IOException { StringStreamer.writeString(o, name); StringStreamer.writeString(o, value); }
	public void read(DataInput i) throws IOException { name = StringStreamer.readString(i); value = StringStreamer.readString(i); }
}
