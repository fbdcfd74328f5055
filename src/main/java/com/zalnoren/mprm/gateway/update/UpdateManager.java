package com.zalnoren.mprm.gateway.update;

/**
 * Service for confirming or cancelling the jobs that wait for the user's decision. A new pending
 * update is posted as the event com/zalnoren/mprm/gateway/update/PENDING_UPDATE with the
 * "pending.update" property.
 */
public interface UpdateManager
{
  public String[] getPendingUpdates() throws Exception;

  public Update getUpdate(String id) throws Exception;

  public void confirmUpdate(String id) throws Exception;

  public void cancelUpdate(String id) throws Exception;

  /** Saves again a pending job from its serialized MgmtJobPDU bytes. */
  public void restoreUpdate(byte[] data) throws Exception;
}
