package com.zalnoren.mprm.debug;

import static org.junit.Assert.*;

import com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy.URLHandlerWrapper;
import java.io.*;
import java.net.*;
import org.junit.Test;

/** Failures of the mprm: URL handler reach the standard-out log with level and category. */
public class LogTest {
	@Test
	public void urlHandlerFailureIsLoggedWithLevelAndCategory() throws Exception {
		PrintStream stdout = System.out;
		LogCommunicator main = Log.getMain();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		// A handler whose openConnection is not public cannot be reached by the wrapper.
		System.getProperties().put("mprm.urlhandler", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) { return null; }
		});
		try {
			Log.setMain(new StdoutCommunicator(false, null, Byte.MAX_VALUE, false));
			URLHandlerWrapper wrapper = new URLHandlerWrapper();
			wrapper.openConnection(new URL(null, "mprm:x", wrapper));
			fail("no reachable handler");
		} catch (IOException e) {
			assertTrue(out.toString(), out.toString().startsWith("[*** ERROR_EXC ***] [gm.urlhandler] java.lang.NoSuchMethodException"));
		} finally {
			System.setOut(stdout);
			Log.setMain(main);
			System.getProperties().remove("mprm.urlhandler");
		}
	}
}
