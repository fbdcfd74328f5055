/*
 * Serializes one bundle's sync record. write emits the strings, long, ints and flag in a fixed
 * order, and read consumes them in that same order, so a field added to one method must be added
 * to the other at the same position. The nested config records follow a count prefix.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Per-bundle sync record. */
public class BundleSyncInfo {
	public String location, version;
	public long bundleID;
	public int state, startLevel, serviceHash;
	public boolean persistentlyStarted;
	public ConfigSyncInfo[] configSyncInfo;
	public void write(DataOutput o) throws IOException {
		StringStreamer.writeString(o, location); StringStreamer.writeString(o, version); o.writeLong(bundleID);
		o.writeInt(state); o.writeInt(startLevel); o.writeInt(serviceHash); o.writeBoolean(persistentlyStarted);
		// A count of -1 marks a null array, distinct from 0 for an empty one; read restores null
		// for any negative count.
		o.writeInt(configSyncInfo == null ? -1 : configSyncInfo.length);
		for (int k = 0; configSyncInfo != null && k < configSyncInfo.length; k++) configSyncInfo[k].write(o);
	}
	public void read(DataInput i) throws IOException {
		location = StringStreamer.readString(i); version = StringStreamer.readString(i); bundleID = i.readLong();
		state = i.readInt(); startLevel = i.readInt(); serviceHash = i.readInt(); persistentlyStarted = i.readBoolean();
		int n = i.readInt(); configSyncInfo = n < 0 ? null : new ConfigSyncInfo[n];
		for (int k = 0; k < n; k++) { configSyncInfo[k] = new ConfigSyncInfo(); configSyncInfo[k].read(i); }
	}
}
