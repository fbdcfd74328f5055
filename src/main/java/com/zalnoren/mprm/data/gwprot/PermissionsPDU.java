/*
 * Carries a bundle location and its permission strings, set through setters and serialized
 * location first, then the array, with read following the same order so the two methods must
 * change together.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Permissions of a location, or defaults when the location is null (message 19). */
public class PermissionsPDU {
	private String location;
	private String[] permissions;
	public void setBundleLocation(String l) { location = l; }
	public String getBundleLocation() { return location; }
	public void setPermissions(String[] p) { permissions = p; }
	public String[] getPermissions() { return permissions; }
	public void write(DataOutput o) throws IOException { StringStreamer.writeString(o, location); StringStreamer.writeStrings(o, permissions); }
	public void read(DataInput i) throws IOException { location = StringStreamer.readString(i); permissions = StringStreamer.readStrings(i); }
}
