package com.pririlio.onconnect.api.activity.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Summary values of a server activity, one per value id; a value set again for the same id
 * replaces the previous one.
 */
public class DataSummary {

    private final Map<Value.Id, Value> mValues = new HashMap<Value.Id, Value>();

    public DataSummary() {
    }

    public void setValue(Value value) {
        // Keyed by the value's own id. A Value with a null id sits under the null key, which only
        // getValueById(null) returns.
        mValues.put(value.getId(), value);
    }

    /**
     * @return the value with this id, or null when the server sent none
     */
    public Value getValueById(Value.Id id) {
        return mValues.get(id);
    }
}
