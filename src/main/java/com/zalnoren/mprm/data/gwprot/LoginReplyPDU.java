/*
 * Serializes the login reply: the unique name, the reservedMSs string, the needGatewayInfo flag
 * and an optional user data block, with read consuming the same order as write.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Login reply (message 2). */
public class LoginReplyPDU {
	public String uniqueName, reservedMSs;
	public byte[] userData;
	public boolean needGatewayInfo;
	public String getUniqueName() { return uniqueName; }
	public byte[] getUserData() { return userData; }
	public boolean needGatewayInfo() { return needGatewayInfo; }
	public void write(DataOutput o) throws IOException {
		StringStreamer.writeString(o, uniqueName); StringStreamer.writeString(o, reservedMSs); o.writeBoolean(needGatewayInfo);
		o.writeInt(userData == null ? -1 : userData.length); if (userData != null) o.write(userData);
	}
	public void read(DataInput i) throws IOException {
		uniqueName = StringStreamer.readString(i); reservedMSs = StringStreamer.readString(i); needGatewayInfo = i.readBoolean();
		// A negative length restores null userData and zero gives an empty array; only a positive
		// length reads bytes, e.g. 3 reads three bytes with readFully.
		int n = i.readInt(); userData = n < 0 ? null : new byte[n]; if (n > 0) i.readFully(userData);
	}
}
