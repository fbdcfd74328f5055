/*
 * Checks that login, job and sync PDUs survive being written and then read into a new instance.
 * Each test fills some fields, writes the PDU through trip and reads it into a fresh PDU. It then
 * asserts that set fields come back equal and unset ones come back null.
 */
package com.zalnoren.mprm.data.gwprot;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Hashtable;
import org.junit.Test;

/** Round trips of the PDUs used by login, jobs and sync. */
public class PduRoundTripTest {
	/**
	 * Lets a method reference such as l::write serve as the writer passed to trip.
	 */
	private interface W { void run(DataOutput o) throws IOException; }

	/**
	 * Writes into memory and returns a stream over exactly those bytes, so the read side sees only
	 * what write produced.
	 */
	private static DataInputStream trip(W w) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		w.run(new DataOutputStream(b));
		return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
	}

	@Test
	public void loginAndReply() throws IOException {
		LoginPDU l = new LoginPDU();
		l.gatewayId = "gw"; l.userData = new byte[] {1, 2};
		LoginPDU l2 = new LoginPDU(); l2.read(trip(l::write));
		// groupPath is never set, so the null check shows that an unset field reads back as null.
		assertEquals("gw", l2.gatewayId); assertNull(l2.groupPath); assertArrayEquals(l.userData, l2.userData);
		LoginReplyPDU r = new LoginReplyPDU();
		r.uniqueName = "u"; r.reservedMSs = "a,b"; r.needGatewayInfo = true;
		LoginReplyPDU r2 = new LoginReplyPDU(); r2.read(trip(r::write));
		assertEquals("u", r2.getUniqueName()); assertEquals("a,b", r2.reservedMSs); assertTrue(r2.needGatewayInfo()); assertNull(r2.getUserData());
	}

	@Test
	public void jobAndResponse() throws IOException {
		CommandPDU c = new CommandPDU();
		c.command = 5; c.locations = new String[] {"src", "loc"}; c.start = true;
		// Mixes a String and an Integer value so that the dictionary keeps both value types.
		Hashtable d = new Hashtable(); d.put("k", "v"); d.put("n", 3);
		c.multiConfigs = new Hashtable[] {d};
		MgmtJobPDU j = new MgmtJobPDU("J1"); j.setOptions(8); j.addCommand("c1", c);
		MgmtJobPDU j2 = new MgmtJobPDU(); j2.read(trip(j::write));
		assertEquals("J1", j2.getJobUID()); assertEquals(8, j2.getOptions()); assertEquals("c1", j2.getCommandIds().get(0));
		CommandPDU c2 = (CommandPDU) j2.getCommands().get(0);
		assertEquals(5, c2.getCommand()); assertTrue(c2.getStart()); assertArrayEquals(c.locations, c2.getLocations());
		// Hashtable equality compares entries, so this passes only if both keys and both values,
		// with their types, survive.
		assertEquals(d, c2.getMultiConfigs()[0]);
		JobResponsePDU r = new JobResponsePDU("J1");
		// An empty command result string is included alongside the error message and command id.
		r.setCommandIds(new String[] {"c1"}); r.addErrorMessage("err"); r.addCommandResult("", "loc");
		JobResponsePDU r2 = new JobResponsePDU(); r2.read(trip(r::write));
		assertEquals("J1", r2.getJobUID()); assertEquals("err", r2.getErrorMessages().get(0));
		assertArrayEquals(new String[] {"c1"}, r2.getCommandIds());
	}

	@Test
	public void sync() throws IOException {
		SyncPDU s = new SyncPDU(); s.startLevel = 4;
		// serviceHash -1 checks that a negative value survives the round trip.
		BundleSyncInfo b = new BundleSyncInfo(); b.location = "loc"; b.bundleID = 7; b.serviceHash = -1;
		ConfigSyncInfo ci = new ConfigSyncInfo(); ci.pid = "p"; ci.hash = 9; b.configSyncInfo = new ConfigSyncInfo[] {ci};
		s.addBundleRec(b);
		SyncPDU s2 = new SyncPDU(); s2.read(trip(s::write));
		BundleSyncInfo b2 = (BundleSyncInfo) s2.bundles.get(0);
		assertEquals(4, s2.startLevel); assertEquals(7, b2.bundleID); assertEquals(-1, b2.serviceHash); assertEquals("p", b2.configSyncInfo[0].pid);
	}
}
