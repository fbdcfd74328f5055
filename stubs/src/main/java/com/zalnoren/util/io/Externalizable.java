/* Stand-in for the maker's platform library. */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/** An object that writes and reads its own state. */
public interface Externalizable {
	void writeObject(OutputStream out) throws Exception;
	void readObject(InputStream in) throws Exception;
}
