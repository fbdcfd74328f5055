package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.gateway.update.Update;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A pending job; stored as the job's own PDU form, which must be self-delimiting because
 * PendingUpdate follows it with nothing but precedes it with the action byte.
 */
public class UpdateImpl implements Update, Externalizable
{
  MgmtJobPDU job;

  public UpdateImpl()
  {
  }

  public UpdateImpl(ManagementAgent agent, MgmtJobPDU job)
  {
    this.job = job;
  }

  public String getId()
  {
    return job == null ? null : job.getJobUID();
  }

  public void writeObject(OutputStream out) throws Exception
  {
    DataOutputStream dataOut = new DataOutputStream(out);
    job.write(dataOut);
    dataOut.flush();
  }

  public void readObject(InputStream in) throws Exception
  {
    // DataInputStream does not buffer, so nothing past the job is consumed.
    job = new MgmtJobPDU();
    job.read(new DataInputStream(in));
  }

  public String toString()
  {
    return "Update[" + getId() + "]";
  }
}
