package com.zalnoren.mprm.net.message;

/** A side stream a peer opens over a connection; handed to MessageHandler.openChannel. */
public interface Channel {
}
