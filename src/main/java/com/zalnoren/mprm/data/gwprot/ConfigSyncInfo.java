/*
 * Pairs a configuration pid with a hash and serializes both, pid first and hash second, with read
 * expecting exactly that order.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Pid and hash of one configuration. */
public class ConfigSyncInfo {
	public String pid;
	public int hash;
	public void write(DataOutput o) throws IOException { StringStreamer.writeString(o, pid); o.writeInt(hash); }
	public void read(DataInput i) throws IOException { pid = StringStreamer.readString(i); hash = i.readInt(); }
}
