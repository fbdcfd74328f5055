/*
 * Holds one management command with all its possible arguments and moves it to and from a binary
 * stream. write emits the ints and flag, three string arrays, an eight-slot array of single
 * strings, the dictionaries, then an optional custom command; read consumes the same sequence, so
 * the two methods must change together. The getters expose the fields so the command can be
 * inspected after read.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.commands.SerializedCommand;
import com.zalnoren.mprm.util.externalizable.*;

/** One command of a job (or a stand-alone install, message 12). Fields are public for the server side. */
public class CommandPDU {
	public int command, startLevel, ranking;
	public boolean start;
	public String[] locations, permissions, propertyNames;
	public String consoleCommand, updateLocation, propertyName, propertyValue, bundleName, bundleVendor, bundleVersion, pid;
	public Dictionary properties;
	public Dictionary[] multiConfigs;
	public SerializedCommand customCommand;
	public int getCommand() { return command; }
	public int getStartLevel() { return startLevel; }
	public int getRanking() { return ranking; }
	public boolean getStart() { return start; }
	public String[] getLocations() { return locations; }
	public String[] getPermissions() { return permissions; }
	public String[] getPropertyNames() { return propertyNames; }
	public String getConsoleCommand() { return consoleCommand; }
	public String getUpdateLocation() { return updateLocation; }
	public String getPropertyName() { return propertyName; }
	public String getPropertyValue() { return propertyValue; }
	public String getBundleName() { return bundleName; }
	public String getBundleVendor() { return bundleVendor; }
	public String getBundleVersion() { return bundleVersion; }
	public String getPid() { return pid; }
	public Dictionary getProperties() { return properties; }
	public Dictionary[] getMultiConfigs() { return multiConfigs; }
	public Command getCustomCommand() { return customCommand; }
	public void write(DataOutput o) throws IOException {
		o.writeInt(command); o.writeInt(startLevel); o.writeInt(ranking); o.writeBoolean(start);
		StringStreamer.writeStrings(o, locations); StringStreamer.writeStrings(o, permissions); StringStreamer.writeStrings(o, propertyNames);
		// Packing the eight single strings into one array sends them in one writeStrings call;
		// read unpacks them by the same slot positions, index 0 for consoleCommand through index 7
		// for pid.
		String[] s = {consoleCommand, updateLocation, propertyName, propertyValue, bundleName, bundleVendor, bundleVersion, pid};
		StringStreamer.writeStrings(o, s);
		DictionaryStreamer.writeDictionary(o, properties); DictionaryStreamer.writeDictionaries(o, multiConfigs);
		// A presence flag precedes the custom command so read knows whether a type and a byte
		// block follow; on false, read leaves customCommand untouched.
		o.writeBoolean(customCommand != null);
		if (customCommand != null) {
			StringStreamer.writeString(o, customCommand.getOriginalType());
			// The byte block is length-prefixed so read can allocate an exact array, e.g. a length
			// of 5 followed by 5 bytes consumed with readFully.
			o.writeInt(customCommand.getData().length); o.write(customCommand.getData());
		}
	}
	public void read(DataInput i) throws IOException {
		command = i.readInt(); startLevel = i.readInt(); ranking = i.readInt(); start = i.readBoolean();
		locations = StringStreamer.readStrings(i); permissions = StringStreamer.readStrings(i); propertyNames = StringStreamer.readStrings(i);
		String[] s = StringStreamer.readStrings(i);
		consoleCommand = s[0]; updateLocation = s[1]; propertyName = s[2]; propertyValue = s[3];
		bundleName = s[4]; bundleVendor = s[5]; bundleVersion = s[6]; pid = s[7];
		properties = DictionaryStreamer.readDictionary(i); multiConfigs = DictionaryStreamer.readDictionaries(i);
		if (i.readBoolean()) {
			String type = StringStreamer.readString(i);
			// readFully blocks until every byte of the block arrives or throws at end of stream,
			// so a short block never yields a partly filled command.
			byte[] b = new byte[i.readInt()]; i.readFully(b);
			customCommand = new SerializedCommand(type, b);
		}
	}
}
