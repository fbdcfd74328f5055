package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.gateway.commands.CommandInterpreter;
import com.zalnoren.mprm.net.message.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Converter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Runs console command lines in a Gogo session of the registered CommandProcessor and returns
 * the printed output followed by the result. Register it as CommandInterpreter with
 * mprm.command.type=TYPE. The command line is the command's string form.
 */
public class GogoCommandInterpreter implements CommandInterpreter
{
  public static final String TYPE = "mprm.console";

  private final BundleContext bc;

  public GogoCommandInterpreter(BundleContext bc)
  {
    this.bc = bc;
  }

  public Object executeCommand(Command command, Packet response) throws Exception
  {
    return execute(command.toString());
  }

  /** Executes one line; failures of the line itself are part of the returned text. */
  public String execute(String line) throws Exception
  {
    ServiceReference ref = bc.getServiceReference(CommandProcessor.class.getName());
    CommandProcessor processor = ref == null ? null : (CommandProcessor)bc.getService(ref);
    if (processor == null)
    {
      throw new Exception("Gogo CommandProcessor is not available!");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out, true);
    CommandSession session = processor.createSession(new ByteArrayInputStream(new byte[0]), ps, ps);
    try
    {
      Object result = session.execute(line);
      if (result != null)
      {
        ps.println(session.format(result, Converter.INSPECT));
      }
    } catch (Exception e)
    {
      ps.println(e);
    } finally
    {
      session.close();
      bc.ungetService(ref);
    }
    ps.flush();
    return out.toString();
  }
}
