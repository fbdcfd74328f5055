package com.zalnoren.mprm.gateway.update;

/**
 * A management job waiting for the user's confirmation.
 */
public interface Update
{
  /** The job UID, used as the id in UpdateManager. */
  public String getId();
}
