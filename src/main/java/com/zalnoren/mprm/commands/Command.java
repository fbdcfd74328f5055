package com.zalnoren.mprm.commands;

/** A custom command sent to the agent's command interpreter. */
public interface Command {
	/** The interpreter type (mprm.command.type) that executes the command. */
	String getType();
}
