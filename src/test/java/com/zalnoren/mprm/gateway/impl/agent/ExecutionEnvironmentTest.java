package com.zalnoren.mprm.gateway.impl.agent;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.Test;

/** The execution environment reported among the capabilities, read from the system capabilities. */
public class ExecutionEnvironmentTest {
	@Test
	public void quotedValuesAfterASpaceLoseTheirQuotes() throws Exception {
		Properties props = new Properties();
		props.put("caps", "osgi.ee; osgi.ee= \"JavaSE\", osgi.ee; osgi.ee=\"OSGi/Minimum\"");
		StringBuffer ee = new StringBuffer();
		ManagementAgent.addOSGiEE("caps", null, props, ee);
		assertEquals("OSGi/Minimum,JavaSE", ee.toString());
	}
}
