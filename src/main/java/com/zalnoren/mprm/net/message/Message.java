package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Message {
  int getTypeCode();

  /** Type name of messages made with a String type, else null. */
  String getType();

  DataOutputStream getOutput();

  DataInputStream getInput();

  String getDataAsString() throws IOException;

  void setData(String data) throws IOException;

  /** Sends this message alone; returns the reply if one was expected (null on timeout), else null. */
  Message send() throws IOException;
}
