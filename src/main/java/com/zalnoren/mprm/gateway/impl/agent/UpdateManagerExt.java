package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.gateway.update.UpdateManager;

/**
 * Agent side of the update manager.
 */
public interface UpdateManagerExt extends UpdateManager
{
  /** Stores a job that needs user confirmation. */
  public void savePendingUpdate(MgmtJobPDU job) throws Exception;

  /** The backend confirmed the response of job id; its stored update is dropped. */
  public void updateProcessed(String id);

  public void close();
}
