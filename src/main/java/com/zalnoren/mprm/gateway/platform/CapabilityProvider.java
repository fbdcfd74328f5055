package com.zalnoren.mprm.gateway.platform;

import java.util.Dictionary;

/**
 * Service adding platform capabilities reported to the backend. Values are String or String[].
 */
public interface CapabilityProvider
{
  public Dictionary getCapabilities();
}
