/*
 * Carries a bundle's new state, start level, persistent-start flag and location; write and read
 * move the four fields in the same order, and the no-argument constructor lets a reader fill an
 * empty instance through read.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Bundle state change. */
public class ChangeStatePDU {
	public int state, startLevel;
	public boolean persistentlyStarted;
	public String location;
	public ChangeStatePDU() {}
	public ChangeStatePDU(int state, int startLevel, boolean persistentlyStarted, String location) {
		this.state = state; this.startLevel = startLevel; this.persistentlyStarted = persistentlyStarted; this.location = location;
	}
	public void write(DataOutput o) throws IOException { o.writeInt(state); o.writeInt(startLevel); o.writeBoolean(persistentlyStarted); StringStreamer.writeString(o, location); }
	public void read(DataInput i) throws IOException { state = i.readInt(); startLevel = i.readInt(); persistentlyStarted = i.readBoolean(); location = StringStreamer.readString(i); }
}
