package com.zalnoren.mprm.gateway.commands;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.net.message.Packet;

/**
 * Service executing custom job commands; registered with the COMMAND_TYPE property set to the
 * command type it handles.
 */
public interface CommandInterpreter
{
  String COMMAND_TYPE = "mprm.command.type";

  /**
   * Executes the command; extra messages may be written to the response. A non-null result is
   * added to the job response.
   */
  public Object executeCommand(Command command, Packet response) throws Exception;
}
