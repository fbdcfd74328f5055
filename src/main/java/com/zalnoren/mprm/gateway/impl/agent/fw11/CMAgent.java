/*
 * Declares the configuration operations the agent calls: requests arrive as a Message or
 * CommandPDU, results are written into the given response Packet and JobResponsePDU, and lookups
 * by a long key return dictionaries or ConfigSyncInfo records.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw11;

import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Dictionary;

/**
 * Configuration management part of the agent, created by ManagementAgent11.createCMAgent.
 */
public interface CMAgent {

    void getMetaData(Message m, Packet response);

    void makeConfigInfoMessage(String location, String pid, Packet p);

    Dictionary[] getConfigurations(long bid);

    void setConfiguration(CommandPDU cmd, Packet response, JobResponsePDU jrp);

    /**
     * Same operation as the CommandPDU form, but with the location and dictionary passed directly
     * instead of read from a command.
     */
    void setConfiguration(String location, Dictionary d, Packet response, JobResponsePDU jrp);

    void createConfiguration(CommandPDU cmd, Packet response, JobResponsePDU jrp);

    void removeConfiguration(CommandPDU cmd, Packet response, JobResponsePDU jrp);

    ConfigSyncInfo[] getConfigurationSyncInfos(long bid);

    void close();
}
