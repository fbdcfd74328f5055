package com.zalnoren.mprm.commands;

/** A custom command sent to the agent's command interpreter. */
public interface Command {
}
