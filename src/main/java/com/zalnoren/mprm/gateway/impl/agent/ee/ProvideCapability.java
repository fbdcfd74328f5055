/*
 * Parses a manifest header value into a list of ManifestClause objects. The value is first split
 * into clauses on commas outside quotes, then each clause is split on ';' into an optional leading
 * name followed by key=value entries. Keys ending in ':' become directives, and keys of the form
 * name:Type become typed attributes whose values TypedValue converts. In strict mode a clause that
 * does not start with a name is rejected.
 */
package com.zalnoren.mprm.gateway.impl.agent.ee;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleException;

public class ProvideCapability {
    private static final String SEP1 = ";"; //$NON-NLS-1$
    private static final String SEP2 = "="; //$NON-NLS-1$

    /**
     * getClauses returns this list itself, not a copy.
     */
    private final ArrayList clauses = new ArrayList(2);

    public ProvideCapability(String value) throws BundleException {
        this(value, false);
    }

    public ProvideCapability(String value, boolean strict) throws BundleException {
        // quoteEscape is true, so a comma inside double quotes stays within its clause.
        List tokens = TypedValue.escapeSplit(value, true);

		ArrayList paramKeys = new ArrayList(2);
		ArrayList paramValues = new ArrayList(2);
		ArrayList dirKeys = new ArrayList(2);
		ArrayList dirValues = new ArrayList(2);

		for (int i = 0; i < tokens.size(); i++) {
		    paramKeys.clear();
		    paramValues.clear();
		    dirKeys.clear();
		    dirValues.clear();

		    String clauseName = null;

		    // The semicolon split uses a plain StringTokenizer, so it does not look at quotes.
		    StringTokenizer st = new StringTokenizer((String)tokens.get(i), SEP1, false);

		    int tokenIndex = 0;
		    while (st.hasMoreTokens()) {
	    		boolean isDirective = false;
	    		boolean isTyped = false;
	
	    		String param = st.nextToken();
	    		List split = splitString(param, SEP2);
	    		String key;
	    		// A first token without '=' is the clause name; for example, in "osgi.ee;
	    		// osgi.ee=JavaSE" the name is "osgi.ee". Outside strict mode, a first token that
	    		// has '=' gives an empty name and is parsed as an ordinary entry.
	    		if (tokenIndex == 0) {
	    		    if (split.size() <= 1) {
	        			clauseName = param.trim();
	        			tokenIndex++;
	        			continue;
	    		    }
	    		    if (strict) {
	    		        throw new BundleException("Clause must start with a name");
	    		    }
	    		    
	    		    // clause without a name
	    		    clauseName = ""; //$NON-NLS-1$
	    		}

			    key = (String)split.get(0);
			    Object val = null;
			    // For "uses:=\"a\"" the split is ["uses:", "\"a\""], so the key becomes "uses" and
			    // the entry is stored as a directive.
			    if (key.endsWith(":")) { //$NON-NLS-1$
					isDirective = true;
					key = key.substring(0, key.length() - 1);
			    } else {
					int pos;
					// For "version:Version=1.0" the key becomes "version" and the value is
					// converted by TypedValue using the type name "Version".
					if ((pos = key.indexOf(':')) >= 0) {
						isTyped = true;
						String className = key.substring(pos + 1);
						key = key.substring(0, pos);
						if (split.size() > 1) {
							val = TypedValue.getObject(className, ((String)split.get(1)).trim());
						}
					}
			    }
	
			    // splitString drops the '=' characters, so values that contained '=' are joined
			    // back; for example, "a=b=c" splits to ["a","b","c"] and gives the value "b=c".
			    if (!isTyped && split.size() > 1) {
			    	if (split.size() == 2) {
			    		val = split.get(1);
			    	} else {
				    	StringBuffer joined = new StringBuffer();
				    	for (int k = 1; k < split.size() - 1; k++) {
				    		joined.append(((String)split.get(k)) + '=');
				    	}
				    	joined.append(split.get(split.size() - 1));
	
				    	val = joined.toString();
			    	}
			    }
	
			    if (isDirective) {
			    	dirKeys.add(key.trim());
			    	dirValues.add(val != null ? fixQuotes(val) : null);
			    } else if (isTyped) {
			    	paramKeys.add(key.trim());
			    	paramValues.add(val);
			    } else {
			    	paramKeys.add(key.trim());
			    	paramValues.add(val != null ? fixQuotes(val) : null);
			    }

			    tokenIndex++;
		    }

		    clauses.add(new ManifestClause(clauseName, paramKeys, paramValues, dirKeys, dirValues));
		}
    }
    
    public List getClauses() {
        return clauses;
    }

    private static String fixQuotes(Object val) {
        String v = ((String)val).trim();
        if (v.length() < 2) {
            return v;
        }
        
        if (v.startsWith("\"") && v.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            v = v.substring(1, v.length() - 1);
        }

        return v.trim();
    }

    /**
     * Split a string using the specified separator.
     * 
     * @param toSplit
     *            the string to split.
     * @param sep
     *            the separator string.
     * @return a List of strings or an empty List if no
     *         tokens are found.
     */
    private static List splitString(String toSplit, String sep) {
        // StringTokenizer skips empty tokens, so consecutive separators collapse and a string made
        // only of separators yields an empty list.
        List parts = new ArrayList(2);
        StringTokenizer token = new StringTokenizer(toSplit, sep, false);

        while (token.hasMoreTokens()) {
            parts.add(token.nextToken());
        }

        return parts;
    }
}
