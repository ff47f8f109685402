// Stand-in for the core SDK's key-value storage, kept in memory for the life of the process.
package com.dralatec.data;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStorage {

    private static final Map<String, String> sValues = new HashMap<String, String>();

    /** Returns null when the key is absent. */
    public static synchronized String getValue(String key) {
        return sValues.get(key);
    }

    /** A null value removes the key. */
    public static synchronized void setValue(String key, String value) {
        if (value == null) {
            sValues.remove(key);
        } else {
            sValues.put(key, value);
        }
    }
}
