/*
 * Builds debug helpers: it turns device ids into seeded numeric tags, gives a concurrent map,
 * formats arrays as text for log messages, and provides a logger that drops all output. A static
 * block derives a ten-entry seed table from the SHA-1 digest of the "mprm.debug.seed" property, or
 * of a random string when that property is unset. The tag hash reads that table, so the same id
 * yields the same tag within one run, and across runs only if the seed property is fixed.
 */
package com.zalnoren.mprm.debug.util;

import com.zalnoren.mprm.debug.LogCommunicator;
import com.zalnoren.util.encode.Base64;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Util
{
  /**
   * Ten 16-bit values, each taken from two consecutive digest bytes, used as a repeating XOR mask
   * over the device id characters.
   */
  private static final short[] SEED;

  //---------------------------------------------------------------------
  static
  {
    String seed = System.getProperty("mprm.debug.seed");
    // A blank or whitespace-only property counts as unset, so the seed is random and tags change
    // on every JVM start.
    if (seed == null || (seed = seed.trim()).length() == 0)
    {
      seed = randomString();
    }

    MessageDigest sha1;
    try
    {
      sha1 = MessageDigest.getInstance(System.getProperty("mprm.debug.sha1.alias", "SHA1"));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e.toString());
    }
    byte[] digest = sha1.digest(seed.getBytes());

    SEED = new short[10];
    for (int i = SEED.length; i-- > 0; )
    {
      // Packs bytes 2i and 2i+1 big-endian, and masks each one to undo sign extension; for example
      // the bytes 0x12 and 0x34 give 0x1234.
      SEED[i] = (short) (((digest[2 * i] << 8) & 0xFF00) | (digest[2 * i + 1] & 0xFF));
    }
  }

  //---------------------------------------------------------------------
  /**
   * Translates the argument "deviceId" to a short number string representation,
   * so that the real "deviceId" is not published. The same "deviceId"
   * returns the same number string representation.
   *
   */
  public static String tempDeviceId(String deviceId)
  {
    // Null input throws NullPointerException from value.length(). An empty id hashes to 0, giving
    // "0". The int can overflow to a negative value, so the string may start with '-'.
    return String.valueOf(xorAndHash(deviceId));
  }


  private static final int xorAndHash(String value)
  {
    int hash = 0;
    int len = value.length();
    for (int i = len; i-- > 0; )
    {
      // Walks from the last character to the first, and character i is XORed with SEED[i % 10].
      // For "ab" the result is (('b' ^ SEED[1]) * 31) + ('a' ^ SEED[0]), with int overflow
      // wrapping silently.
      hash = (hash * 31) + ((value.charAt(i) ^ SEED[i % SEED.length]) & 0xFFFF);
    }

    return hash;
  }

  //---------------------------------------------------------------------
  public static Map getThreadSafeMap()
  {
    try
    {
      // try to instantiate ConcurrentHashMap
      Class hashMapCl = Class.forName("java.util.concurrent.ConcurrentHashMap");
      // Reflection lets this class load and run on runtimes that lack java.util.concurrent. The
      // arguments are initial capacity 1000, load factor 0.75 and one concurrency level per
      // available processor.
      Constructor hashMapCtor = hashMapCl.getConstructor(new Class[] {int.class, float.class, int.class });
      
      return (Map)hashMapCtor.newInstance(new Object[] {
        new Integer(1000), new Float(0.75f), new Integer(Runtime.getRuntime().availableProcessors())});
    }
    catch (Throwable t) // not only exceptions, but also a LinkageError
    {}
    
    // This fallback is reached when the class or constructor is missing or cannot be linked, since
    // Throwable catches both.
    return Collections.synchronizedMap(new HashMap());
  }

  //---------------------------------------------------------------------
  public static String barrMessage(String message, byte[] barr)
  {
    StringBuffer sb = new StringBuffer();

    if (message != null)
    {
      sb.append(message);
    }

    if (barr != null)
    {
      int i = 0;
      sb.append(" byte[").append(barr.length).append("] {");
      for (; i < barr.length; i++)
      {
        // Masks each byte to print it as unsigned, 0 to 255.
        sb.append(barr[i] & 0xFF).append(", ");
      }
      if (i == 0)
      {
        sb.append('}');
      }
      else
      {
        // Overwrites the comma of the last ", " and keeps its space. For message "rx" and bytes
        // {1, -1} the result is "rx byte[2] {1, 255} ", while an empty array gives "rx byte[0] {}"
        // and a null array gives "rx null".
        sb.setCharAt(sb.length() - 2, '}');
      }
    }
    else
    {
      sb.append(' ').append(NULL);
    }

    return sb.toString();
  }

  public static String arrMessage(String message, Object arr)
  {
    StringBuffer sb = new StringBuffer();

    if (message != null)
    {
      sb.append(message);
    }

    // The space is always added, even when message is null.
    sb.append(' ');
    if (arr != null)
    {
      Class componentClass = arr.getClass().getComponentType();
      if (componentClass == null)
      {
        // A non-array object is appended by its toString.
        sb.append(arr);
      }
      else
      {
        String clazz = componentClass.getName();
        int len = Array.getLength(arr);
        int i = 0;
        // Prints only the part of the component type name after the last dot. An int[] {3} with
        // message "m" gives "m int[1] {3} ", and String elements print as "String[...]".
        sb.append(clazz.substring(clazz.lastIndexOf('.') + 1)).append('[').append(len).append("] {");
        for (; i < len; i++)
        {
          sb.append(Array.get(arr, i)).append(", ");
        }
        if (i == 0)
        {
          sb.append('}');
        }
        else
        {
          sb.setCharAt(sb.length() - 2, '}');
        }
      }
    }
    else
    {
      sb.append(NULL);
    }

    return sb.toString();
  }

  public static final String NULL = "null";

//---------------------------------------------------------------------
  private static String randomString()
  {
    byte[] bytes = new byte[12];
    new SecureRandom().nextBytes(bytes);

    // Twelve bytes from SecureRandom are encoded as Base64, so the digest is fed readable
    // characters.
    return new String(Base64.encode(bytes));
  }

  //---------------------------------------------------------------------
  public static final LogCommunicator SKIP_LC = new LogCommunicator(false)

  {
    protected boolean isDebugOn(String category, int level, int detailLevel)
    {
      return false;
    }

    protected int isDebugOn(String category, String deviceType, String deviceId, int level,
        int detailLevel)
    {
      return 0;
    }

    protected boolean isDebugOff(String category)
    {
      return true;
    }

    protected boolean isDebugOff(String category, String deviceType, String deviceId)
    {
      return true;
    }

    protected void sendLog(String category, int level, String message, Throwable exc)
    {
    }

    public void sendLog(String category, String deviceType, String deviceId, int level,
        String message, Throwable exc, int debugOnType)
    {
    }
  };

}
