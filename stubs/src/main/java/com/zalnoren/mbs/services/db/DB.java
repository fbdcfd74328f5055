/* Stand-in for the maker's platform DB service (not served by any registry): a node tree on disk. */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;
import java.io.*;

/** Keeps each node path as a folder, and a value as the file "value" in it. */
public class DB {
  private final File root;

  public DB(File root) {
    this.root = root;
  }

  private File node(String[] path) {
    File f = root;
    for (String name : path) {
      f = new File(f, name);
    }
    return f;
  }

  public void setValue(String[] path, Externalizable value, byte type) throws Exception {
    File f = node(path);
    f.mkdirs();
    try (OutputStream out = new FileOutputStream(new File(f, "value"))) {
      value.writeObject(out);
    }
  }

  public void getValue(String[] path, Externalizable target) throws Exception {
    File f = new File(node(path), "value");
    if (!f.isFile()) {
      throw new IllegalArgumentException("No value at " + String.join("/", path));
    }
    try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
      target.readObject(in);
    }
  }

  public String[] list(String[] path, byte type) {
    String[] names = node(path).list();
    return names == null ? new String[0] : names;
  }

  public boolean isPresent(String[] path) {
    return node(path).exists();
  }

  public void delete(String[] path) {
    delete(node(path));
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c);
      }
    }
    f.delete();
  }
}
