package com.zalnoren.mprm.gateway.impl.agent;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * State manager's cached record of an installed bundle.
 */
public class BundleItem
{
  public Bundle bundle;
  /** Bundle-Version as cached at install or update. */
  public String version;
  /** True for the agent's own bundles, which management commands must not touch. */
  public boolean agentBundle;

  public BundleItem(Bundle bundle, boolean agentBundle)
  {
    this.bundle = bundle;
    this.agentBundle = agentBundle;
    this.version = (String)bundle.getHeaders().get(Constants.BUNDLE_VERSION);
  }
}
