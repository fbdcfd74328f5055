/* Stand-in for the maker's platform hash library (not served by any registry). */
package com.zalnoren.util.hash;

/** An int-keyed map kept in open arrays; a free slot has a null value. */
public class HashIntObjNS {
  public int[] keys = new int[8];
  public Object[] values = new Object[8];
  private int size;

  public void put(int key, Object value) {
    int free = -1;
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null && keys[i] == key) {
        values[i] = value;
        return;
      }
      if (values[i] == null && free < 0) {
        free = i;
      }
    }
    if (free < 0) {
      free = values.length;
      keys = java.util.Arrays.copyOf(keys, free * 2);
      values = java.util.Arrays.copyOf(values, free * 2);
    }
    keys[free] = key;
    values[free] = value;
    size++;
  }

  public Object get(int key) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null && keys[i] == key) {
        return values[i];
      }
    }
    return null;
  }

  public int size() {
    return size;
  }
}
