/*
 * Helpers for ProvideCapability. escapeSplit breaks a string on commas, honouring backslash
 * escapes and, when asked, double quotes. getObject turns an attribute value into a String,
 * Double, Long, version string or List, according to a type name.
 */
package com.zalnoren.mprm.gateway.impl.agent.ee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class TypedValue {
	static Object getObject(String className, String value) {
		return getObject(className, value, false);
	}
	
	static List escapeSplit(String toSplit, boolean quoteEscape) {
		ArrayList parts = new ArrayList(3);
		StringBuffer current = new StringBuffer();

		boolean inQuotes = false;

		int len = toSplit.length();
		for (int i = 0; i < len; i++) {
			char ch = toSplit.charAt(i);

			// A backslash takes the next character literally and drops itself; for example,
			// "a\,b,c" splits to ["a,b","c"]. An escaped quote does not toggle the quote state,
			// and a trailing lone backslash is kept as an ordinary character.
			if (ch == '\\' && i + 1 < len) {
				current.append(toSplit.charAt(i + 1));
				i++;
			} else if (ch == '"') {
				inQuotes = !inQuotes;
				// Quote characters are kept in the output; callers strip them.
				current.append('"');
			} else if (ch == ',') {
				if (!quoteEscape || !inQuotes) {
					parts.add(current.toString());
					current.delete(0, current.length());
				} else {
					current.append(ch);
				}
			} else {
				current.append(ch);
			}
		}

		// Only a trailing empty part is dropped: "a," gives ["a"], but "a,,b" gives ["a","","b"],
		// and an empty input gives an empty list.
		if (current.length() > 0) {
			parts.add(current.toString());
		}

		return parts;
	}
	
	private static Object getObject(String className, String value, boolean trimList) {
		// An empty value returns "" for any type name, including list and unknown types.
		if (value.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		
		// One leading quote and one trailing quote are removed independently of each other.
		if (value.charAt(0) == '"')
			value = value.substring(1);
		
		if (value.endsWith("\""))
			value = value.substring(0, value.length() - 1);
		
		
		// ignore white spaces
		StringBuffer fixedName = new StringBuffer();
		// Only ' ' characters are removed, so "List < Long >" matches the List and Long names,
		// while tabs would remain.
		for (int i = 0; i < className.length(); i++) {
			char c = className.charAt(i);
			if (c != ' ') {
				fixedName.append(c);
			}
		}
		className = fixedName.toString();
		
		if (TYPE_STRING.equals(className)) {
			return value;
		}

		if (TYPE_DOUBLE.equals(className)) {
			return new Double(Double.parseDouble(value));
		}

		if (TYPE_LONG.equals(className)) {
			return new Long(Long.parseLong(value));
		}

		// Version values are returned as plain strings without checking their format.
		if (TYPE_VERSION.equals(className)) {
			return value;
		}

		// The element type is read only when '<' comes before '>'; an unknown or missing element
		// type falls to listType 0, which keeps plain strings.
		if (className.startsWith(TYPE_LIST)) {
			String genericType = null, t;
			int genericStart = className.indexOf('<');
			int genericEnd = className.indexOf('>');
			
			if (genericStart != -1 && genericStart < genericEnd) {
				genericType = className.substring(genericStart + 1, genericEnd);
			}

			List paramList = new ArrayList(1);

			int listType = 0;

			if (TYPE_STRING.equals(genericType)) {
				listType = 1;
			} else if (TYPE_DOUBLE.equals(genericType)) {
				listType = 2;
			} else if (TYPE_LONG.equals(genericType)) {
				listType = 3;
			} else if (TYPE_VERSION.equals(genericType)) {
				listType = 4;
			} 
			
			// Quotes do not protect commas here; for example, the type "List<Long>" with the value
			// "1, 2" yields [1, 2] after each element is trimmed.
			Collection tokens = escapeSplit(value, false); 
			
			switch (listType) {
			case 0:
			case 1:
				for (Iterator i = tokens.iterator(); i.hasNext();) {
					t = (String)i.next();
					// The package-level getObject passes trimList as false, so String elements
					// keep their spaces: "a, b" gives ["a"," b"].
					paramList.add(trimList ? t.trim() : t);
				}
				break;
			case 2:
				for (Iterator i = tokens.iterator(); i.hasNext();) {
					t = (String)i.next();
					// A malformed number throws NumberFormatException to the caller.
					paramList.add(new Double(Double.parseDouble(t.trim())));
				}
				break;
			case 3:
				for (Iterator i = tokens.iterator(); i.hasNext();) {
					t = (String)i.next();
					paramList.add(new Long(Long.parseLong(t.trim())));
				}
				break;
			case 4:
				for (Iterator i = tokens.iterator(); i.hasNext();) {
					t = (String)i.next();
					paramList.add(t.trim());
				}
				break;
			default:
				break;
			}

			return paramList;
		}

		// Any other type name throws, with the type and the value in the message.
		throw new IllegalArgumentException(className + ' ' + value);
	}
	
	private static String TYPE_STRING = "String"; //$NON-NLS-1$
	private static String TYPE_DOUBLE = "Double"; //$NON-NLS-1$
	private static String TYPE_LONG = "Long"; //$NON-NLS-1$
	private static String TYPE_VERSION = "Version"; //$NON-NLS-1$
	private static String TYPE_LIST = "List"; //$NON-NLS-1$

}
