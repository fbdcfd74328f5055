/* Stand-in for the maker's platform command parser service (not served by any registry):
 * hands each command line on to the Apache Felix Gogo command processor. */
package com.zalnoren.util.parser;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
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
    CommandSession session = ((CommandProcessor) bc.getService(ref)).createSession(System.in, System.out, System.err);
    try {
      return session.execute(command);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString(), e);
    } finally {
      session.close();
      bc.ungetService(ref);
    }
  }
}
