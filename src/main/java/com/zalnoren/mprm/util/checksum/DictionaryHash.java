/*
 * Hashes a dictionary as the sum of key hash XOR value hash over its entries, so enumeration order
 * does not matter. Array values are hashed by content and other values by their string form, so
 * Integer 3 and String "3" hash alike.
 */
package com.zalnoren.mprm.util.checksum;

import java.util.*;

/** Order-independent hashes of dictionaries. */
public class DictionaryHash {
	public static int calculateHash(Dictionary d) {
		int h = 0;
		for (Enumeration e = d.keys(); e.hasMoreElements();) {
			Object k = e.nextElement(), v = d.get(k);
			h += k.hashCode() ^ (v instanceof Object[] ? Arrays.hashCode((Object[]) v) : String.valueOf(v).hashCode());
		}
		return h;
	}
	/**
	 * Sums the per-dictionary hashes, so the order of the array does not matter either; sums wrap
	 * on int overflow.
	 */
	public static int calculateServicesHash(Dictionary[] ds) {
		int h = 0;
		for (int i = 0; i < ds.length; i++) h += calculateHash(ds[i]);
		return h;
	}
}
