/*
 * Holds a job UID, an options int and vectors of command ids and CommandPDU objects. addCommand
 * grows the vectors; write emits the UID, the options, then each vector as a count and its
 * entries, handing each command to CommandPDU.write, and read rebuilds both vectors in that order.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.commands.SerializedCommand;
import com.zalnoren.mprm.util.externalizable.*;

/** Management job (message 13): options, command ids and commands. Option 8 asks for user confirmation. */
public class MgmtJobPDU {
	private String jobUID;
	private int options;
	private Vector commandIds = new Vector(), commands = new Vector();
	public MgmtJobPDU() {}
	public MgmtJobPDU(String jobUID) { this.jobUID = jobUID; }
	public String getJobUID() { return jobUID; }
	public int getOptions() { return options; }
	public void setOptions(int o) { options = o; }
	public Vector getCommandIds() { return commandIds; }
	public Vector getCommands() { return commands; }
	/**
	 * A null id is skipped while its command is still added, so commandIds can be shorter than
	 * commands; the two counts are serialized separately, which keeps read aligned with write
	 * either way.
	 */
	public void addCommand(String id, CommandPDU c) { if (id != null) commandIds.addElement(id); commands.addElement(c); }
	public void write(DataOutput o) throws IOException {
		StringStreamer.writeString(o, jobUID); o.writeInt(options);
		o.writeInt(commandIds.size()); for (int k = 0; k < commandIds.size(); k++) StringStreamer.writeString(o, (String) commandIds.elementAt(k));
		o.writeInt(commands.size()); for (int k = 0; k < commands.size(); k++) ((CommandPDU) commands.elementAt(k)).write(o);
	}
	public void read(DataInput i) throws IOException {
		jobUID = StringStreamer.readString(i); options = i.readInt();
		commandIds = new Vector(); for (int n = i.readInt(); n > 0; n--) commandIds.addElement(StringStreamer.readString(i));
		commands = new Vector(); for (int n = i.readInt(); n > 0; n--) { CommandPDU c = new CommandPDU(); c.read(i); commands.addElement(c); }
	}
}
