/*
 * Pairs a bundle location with its service property dictionaries; write emits the location then
 * the dictionary array, and read assigns both in that same order.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Services of a bundle (message 18). */
public class ServicesInfo {
	public String bundleLocation;
	public Dictionary[] services;
	public void write(DataOutput o) throws IOException { StringStreamer.writeString(o, bundleLocation); DictionaryStreamer.writeDictionaries(o, services); }
	public void read(DataInput i) throws IOException { bundleLocation = StringStreamer.readString(i); services = DictionaryStreamer.readDictionaries(i); }
}
