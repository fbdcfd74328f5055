/*
 * Collects the outcome of a job: its UID, command ids, an offline flag and three growing vectors
 * of errors, warnings and per-command results. Callers add entries through the add methods while
 * the job runs, then write serializes each vector as a count followed by its entries; read
 * replaces all three vectors with new ones filled in the same order.
 */
package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Job response (message 14). */
public class JobResponsePDU {
	private String jobUID;
	private String[] commandIds;
	private boolean offline;
	/**
	 * The vectors start empty so the add methods work on a new instance; read replaces them rather
	 * than appending.
	 */
	private Vector errors = new Vector(), warnings = new Vector(), results = new Vector();
	public JobResponsePDU() {}
	public JobResponsePDU(String jobUID) { this.jobUID = jobUID; }
	public String getJobUID() { return jobUID; }
	public void setCommandIds(String[] ids) { commandIds = ids; }
	public String[] getCommandIds() { return commandIds; }
	public void setOfflineInterpretation() { offline = true; }
	public boolean isOfflineInterpretation() { return offline; }
	public void addErrorMessage(String m) { errors.addElement(m); }
	public Vector getErrorMessages() { return errors; }
	public void addWarningMessage(String m) { warnings.addElement(m); }
	public Vector getWarningMessages() { return warnings; }
	/** A result that only warns: a (name, warning, "warning") triple. */
	public void addCommandResultWarning(String name, String m) { results.addElement(new String[] {name, m, "warning"}); }
	/** Adds a result as a (name, value) pair. */
	public void addCommandResult(String name, Object value) { results.addElement(new String[] {name, String.valueOf(value)}); }
	/** A failed result: a (name, error, "error") triple. */
	public void addCommandResultErr(String name, String m) { results.addElement(new String[] {name, m, "error"}); }
	/**
	 * Each result entry is a String array of two or three elements, the optional third being
	 * warning or error, so consumers must check the array length.
	 */
	public Vector getCommandResults() { return results; }
	public void write(DataOutput o) throws IOException {
		StringStreamer.writeString(o, jobUID); StringStreamer.writeStrings(o, commandIds); o.writeBoolean(offline);
		o.writeInt(errors.size()); for (int k = 0; k < errors.size(); k++) StringStreamer.writeString(o, (String) errors.elementAt(k));
		o.writeInt(warnings.size()); for (int k = 0; k < warnings.size(); k++) StringStreamer.writeString(o, (String) warnings.elementAt(k));
		// Results go out through writeStrings since each entry is an array; a two-element pair and
		// a three-element triple are written alike, with only their lengths telling them apart.
		o.writeInt(results.size()); for (int k = 0; k < results.size(); k++) StringStreamer.writeStrings(o, (String[]) results.elementAt(k));
	}
	public void read(DataInput i) throws IOException {
		jobUID = StringStreamer.readString(i); commandIds = StringStreamer.readStrings(i); offline = i.readBoolean();
		errors = new Vector(); for (int n = i.readInt(); n > 0; n--) errors.addElement(StringStreamer.readString(i));
		warnings = new Vector(); for (int n = i.readInt(); n > 0; n--) warnings.addElement(StringStreamer.readString(i));
		results = new Vector(); for (int n = i.readInt(); n > 0; n--) results.addElement(StringStreamer.readStrings(i));
	}
}
