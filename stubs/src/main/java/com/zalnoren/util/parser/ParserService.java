/* Stand-in for the maker's platform command parser service (not served by any registry):
 * hands each command line on to the Apache Felix Gogo command processor and prints what the
 * command prints, and its result, on the gateway's console. */
package com.zalnoren.util.parser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Converter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ParserService {
  private final BundleContext bc;

  public ParserService(BundleContext bc) {
    this.bc = bc;
  }

  public Object getInstance() {
    return new ParserService(bc);
  }

  public Object parseCommand(String command) {
    ServiceReference ref = bc.getServiceReference(CommandProcessor.class.getName());
    if (ref == null) {
      throw new IllegalStateException("Command processor is not available");
    }
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(buffer, true);
    CommandSession session = ((CommandProcessor) bc.getService(ref)).createSession(System.in, out, out);
    try {
      Object result = session.execute(command);
      if (result != null) out.println(session.format(result, Converter.INSPECT));
      return result;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString(), e);
    } finally {
      session.close();
      bc.ungetService(ref);
      // Inside the session Gogo's System.out is the session's own stream; outside, it is the console.
      System.out.print(buffer);
    }
  }
}
