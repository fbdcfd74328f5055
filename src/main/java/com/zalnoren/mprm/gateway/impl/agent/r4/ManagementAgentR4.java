package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.gateway.commands.CommandInterpreter;
import com.zalnoren.mprm.gateway.impl.agent.GogoCommandInterpreter;
import com.zalnoren.mprm.gateway.impl.agent.StateChangeManager;
import com.zalnoren.mprm.gateway.impl.agent.fw11.CMAgent;
import com.zalnoren.mprm.gateway.impl.agent.fw3.ManagementAgent3;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.socket.SocketCommunicationService;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * The agent for Release 4 frameworks and the bundle's activator. Before the agent starts it
 * registers the socket transport as the CommunicationService and the Gogo console as the
 * interpreter of custom commands of type mprm.console.
 */
public class ManagementAgentR4 extends ManagementAgent3 {

    public void start(BundleContext bc) {
        bc.registerService(CommunicationService.class.getName(), new SocketCommunicationService(), null);
        Hashtable props = new Hashtable();
        props.put("mprm.command.type", GogoCommandInterpreter.TYPE);
        bc.registerService(CommandInterpreter.class.getName(), new GogoCommandInterpreter(bc), props);
        super.start(bc);
    }

    protected CMAgent createCMAgent(BundleContext bc) {
        return new CMAgentR4(this, bc);
    }

    protected StateChangeManager createStateManager(BundleContext bc) {
        return new StateChangeManagerR4(bc, this);
    }
}
