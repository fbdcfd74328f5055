/*
 * Serializes the login's gateway id, group path, owner user name and an optional byte block, in
 * the same order for write and read.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Login (message 1). */
public class LoginPDU {
	public String gatewayId, groupPath, ownerUserName;
	public byte[] userData;
	public void write(DataOutput o) throws IOException {
		StringStreamer.writeString(o, gatewayId); StringStreamer.writeString(o, groupPath); StringStreamer.writeString(o, ownerUserName);
		// A length of -1 stands for null userData; read maps any negative length to null and 0 to
		// an empty array, and reads bytes only for a positive length.
		o.writeInt(userData == null ? -1 : userData.length); if (userData != null) o.write(userData);
	}
	public void read(DataInput i) throws IOException {
		gatewayId = StringStreamer.readString(i); groupPath = StringStreamer.readString(i); ownerUserName = StringStreamer.readString(i);
		int n = i.readInt(); userData = n < 0 ? null : new byte[n]; if (n > 0) i.readFully(userData);
	}
}
