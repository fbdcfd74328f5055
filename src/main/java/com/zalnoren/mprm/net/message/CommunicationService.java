package com.zalnoren.mprm.net.message;

import java.io.IOException;

/** Opens connections; the control handler gets every incoming message (and closes, if a CloseListener). */
public interface CommunicationService {
  void registerControlHandler(MessageHandler handler);

  Connection openConnection(String url) throws IOException;
}
