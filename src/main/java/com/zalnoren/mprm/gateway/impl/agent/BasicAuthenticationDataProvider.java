package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.gateway.authentication.PRMAuthentication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.osgi.framework.ServiceRegistration;

/**
 * Supplies this gateway's login to the manager as an OSGi PRMAuthentication service, with the
 * username and password taken from system properties.
 */
public class BasicAuthenticationDataProvider implements PRMAuthentication
{
  private ManagementAgent agent;
  private ServiceRegistration reg;

  public BasicAuthenticationDataProvider(ManagementAgent agent)
  {
    this.agent = agent;

    // Registers the service with no properties as soon as the object is built, so it is visible
    // before the constructor returns.
    reg = agent.bc.registerService(PRMAuthentication.class.getName(), this, null);
  }

  public void unregister()
  {
    // Clearing reg makes a second unregister call do nothing.
    if (reg != null)
    {
	    reg.unregister();
	    reg = null;
    }
  }

  public byte[] getCredentials()
  {
    try
    {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);

      String username = System.getProperty("basic.auth.username");
      String password = System.getProperty("basic.auth.password");
      agent.debug("[GM.AGENT] ", "[Authentication Provider] " + "username: " + username);

      // When either property is missing the method returns null instead of partial credentials.
      if (username == null || password == null)
      {
        agent.error("[GM.AGENT] ", "[Authentication Provider] Invalid username and/or password");
        return null;
      }

      // writeUTF writes a two-byte length followed by modified UTF-8, so "ab" and "cd" encode to 8
      // bytes.
      dataOut.writeUTF(username);
      dataOut.writeUTF(password);
      return byteOut.toByteArray();
    }
    catch (Exception e)
    {
      agent.error("[GM.AGENT] ", e);
      return null;
    }
  }

  public boolean verify(byte[] credentials)
  {
    // server credentials are not checked
    return true;
  }
}
