/*
 * Moves one int of sync option flags, and getSyncOption tests one bit of it, e.g. options 33 with
 * flag 32 gives 33 & 32 = 32, so true, while flag 2 gives 0, so false.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Sync request (message 10): one int of option flags. */
public class SyncRequestPDU {
	public int syncOptions;
	public static boolean getSyncOption(int options, int flag) { return (options & flag) != 0; }
	public void write(DataOutput o) throws IOException { o.writeInt(syncOptions); }
	public void read(DataInput i) throws IOException { syncOptions = i.readInt(); }
}
