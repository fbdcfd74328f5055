/*
 * Collects the four hash and start-level ints plus one BundleSyncInfo per bundle added by
 * addBundleRec, then serializes them. write emits the ints, a bundle count and each record through
 * BundleSyncInfo.write; read replaces the vector and rebuilds that many records in order.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Sync state (message 9). */
public class SyncPDU {
	public int sysPropsHash, capabilitiesHash, startLevel, initialStartLevel;
	public Vector bundles = new Vector();
	public void addBundleRec(BundleSyncInfo r) { bundles.addElement(r); }
	public void write(DataOutput o) throws IOException {
		o.writeInt(sysPropsHash); o.writeInt(capabilitiesHash); o.writeInt(startLevel); o.writeInt(initialStartLevel);
		o.writeInt(bundles.size()); for (int k = 0; k < bundles.size(); k++) ((BundleSyncInfo) bundles.elementAt(k)).write(o);
	}
	public void read(DataInput i) throws IOException {
		sysPropsHash = i.readInt(); capabilitiesHash = i.readInt(); startLevel = i.readInt(); initialStartLevel = i.readInt();
		bundles = new Vector(); for (int n = i.readInt(); n > 0; n--) { BundleSyncInfo r = new BundleSyncInfo(); r.read(i); bundles.addElement(r); }
	}
}
