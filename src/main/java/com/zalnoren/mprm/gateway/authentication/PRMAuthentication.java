package com.zalnoren.mprm.gateway.authentication;

/**
 * Authentication between the agent and the backend.
 */
public interface PRMAuthentication
{
  /** Credentials sent in the login, or null. */
  public byte[] getCredentials();

  /** Verifies the user data of the backend's login reply; false closes the connection. */
  public boolean verify(byte[] credentials);
}
