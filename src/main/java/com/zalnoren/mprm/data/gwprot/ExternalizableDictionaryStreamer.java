package com.zalnoren.mprm.data.gwprot;

import java.io.*;
import java.util.*;
import com.zalnoren.mprm.util.externalizable.*;

/** Writes a dictionary the way DictionaryStreamer does, argument order reversed. */
public class ExternalizableDictionaryStreamer {
	public static void write(Dictionary d, DataOutput o) throws IOException { DictionaryStreamer.writeDictionary(o, d); }
	public static Dictionary read(DataInput i) throws IOException { return DictionaryStreamer.readDictionary(i); }
}
