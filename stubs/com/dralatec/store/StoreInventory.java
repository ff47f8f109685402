// Stand-in for the store SDK's inventory: the balance of each item, kept in memory.
package com.dralatec.store;

import java.util.HashMap;
import java.util.Map;

public class StoreInventory {

    private static final Map<String, Integer> sBalances = new HashMap<String, Integer>();

    /** A copy of itemId to balance. */
    public static synchronized HashMap<String, Integer> allItemsBalances() {
        return new HashMap<String, Integer>(sBalances);
    }

    /**
     * Replaces every balance with the given ones; returns false and changes nothing when a balance
     * is not a number.
     */
    public static synchronized boolean resetAllItemsBalances(HashMap<String, Object> balances) {
        for (Object balance : balances.values()) {
            if (!(balance instanceof Number)) {
                return false;
            }
        }
        sBalances.clear();
        for (Map.Entry<String, Object> entry : balances.entrySet()) {
            sBalances.put(entry.getKey(), ((Number) entry.getValue()).intValue());
        }
        return true;
    }
}
