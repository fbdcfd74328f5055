package com.zalnoren.mprm.util.commands;

import com.zalnoren.mprm.commands.Command;
import java.io.*;

/** A Java-serialized custom command, revived with the interpreter's class loader. */
public class SerializedCommand implements Command {
	private final String originalType;
	private final byte[] data;

	public SerializedCommand(String originalType, byte[] data) {
		this.originalType = originalType;
		this.data = data;
	}
	public String getOriginalType() { return originalType; }
	public String getType() { return originalType; }
	public byte[] getData() { return data; }
	/** The data as text: the command line an interpreter such as the console one runs. */
	public String toString() { return new String(data); }

	public Command deserialize(final ClassLoader cl) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException {
				return Class.forName(d.getName(), false, cl);
			}
		};
		try { return (Command) in.readObject(); } finally { in.close(); }
	}
}
