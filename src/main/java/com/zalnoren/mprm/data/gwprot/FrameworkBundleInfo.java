/*
 * Gathers a bundle's manifest, location, id, ranking, state, start level, persistent-start flag,
 * service and config dictionaries and permissions through setters, then serializes them. write and
 * read share one fixed field order, manifest first and permissions last, so either method may
 * change only together with the other. Only some fields have getters; the others leave an instance
 * only through the stream.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Full bundle info (message 7). */
public class FrameworkBundleInfo {
	private Dictionary manifest;
	private String location;
	private long id;
	private int ranking, state, startLevel;
	private boolean persistentlyStarted;
	private Dictionary[] services, configs;
	private String[] permissions;
	public void setManifest(Dictionary d) { manifest = d; }
	public Dictionary getManifest() { return manifest; }
	public void setBundleLocation(String l) { location = l; }
	public String getBundleLocation() { return location; }
	public void setBundleID(long v) { id = v; }
	public long getBundleID() { return id; }
	public void setRanking(int v) { ranking = v; }
	public void setState(int v) { state = v; }
	public int getState() { return state; }
	public void setStartLevel(int v) { startLevel = v; }
	public void setPersistentlyStarted(boolean v) { persistentlyStarted = v; }
	public void setServices(Dictionary[] v) { services = v; }
	public void setConfigs(Dictionary[] v) { configs = v; }
	public void setPermissions(String[] v) { permissions = v; }
	/**
	 * Ranking, state and start level are written as ints in that order between the id and the
	 * persistent-start flag; read reassigns them in the same sequence.
	 */
	public void write(DataOutput o) throws IOException {
		DictionaryStreamer.writeDictionary(o, manifest); StringStreamer.writeString(o, location); o.writeLong(id);
		o.writeInt(ranking); o.writeInt(state); o.writeInt(startLevel); o.writeBoolean(persistentlyStarted);
		DictionaryStreamer.writeDictionaries(o, services); DictionaryStreamer.writeDictionaries(o, configs); StringStreamer.writeStrings(o, permissions);
	}
	public void read(DataInput i) throws IOException {
		manifest = DictionaryStreamer.readDictionary(i); location = StringStreamer.readString(i); id = i.readLong();
		ranking = i.readInt(); state = i.readInt(); startLevel = i.readInt(); persistentlyStarted = i.readBoolean();
		services = DictionaryStreamer.readDictionaries(i); configs = DictionaryStreamer.readDictionaries(i); permissions = StringStreamer.readStrings(i);
	}
}
