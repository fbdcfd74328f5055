/*
 * Serializes a list of bundle ids as a count followed by that many longs; the field starts as an
 * empty array, so write on a new instance emits just a zero count.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Sync reply (message 11): ids of bundles whose full info is wanted. */
public class SyncReplyPDU {
	public long[] bundleIDs = new long[0];
	public long[] getBundleIDs() { return bundleIDs; }
	public void write(DataOutput o) throws IOException { o.writeInt(bundleIDs.length); for (long id : bundleIDs) o.writeLong(id); }
	public void read(DataInput i) throws IOException { bundleIDs = new long[i.readInt()]; for (int k = 0; k < bundleIDs.length; k++) bundleIDs[k] = i.readLong(); }
}
