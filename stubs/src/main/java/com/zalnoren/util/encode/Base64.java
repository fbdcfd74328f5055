/* Stand-in for the maker's platform encoding library (not served by any registry). */
package com.zalnoren.util.encode;

public class Base64 {
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }
}
