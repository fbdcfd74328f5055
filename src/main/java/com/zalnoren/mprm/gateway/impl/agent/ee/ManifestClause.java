package com.zalnoren.mprm.gateway.impl.agent.ee;

import java.util.ArrayList;
import java.util.List;

/**
 * One clause of a manifest header parsed by ProvideCapability: its name, attributes and
 * directives. The lists are copied, since the parser clears and reuses them for the next clause.
 */
public class ManifestClause {
    private final String clause;
    private final List attrKeys, attrValues, dirKeys, dirValues;

    public ManifestClause(String clause, List attrKeys, List attrValues, List dirKeys, List dirValues) {
        this.clause = clause;
        this.attrKeys = new ArrayList(attrKeys);
        this.attrValues = new ArrayList(attrValues);
        this.dirKeys = new ArrayList(dirKeys);
        this.dirValues = new ArrayList(dirValues);
    }

    public String getClause() {
        return clause;
    }

    /** Returns the value of the named attribute, or null when the clause has none. */
    public Object getAttribute(String key) {
        int i = attrKeys.indexOf(key);
        return i < 0 ? null : attrValues.get(i);
    }
}
