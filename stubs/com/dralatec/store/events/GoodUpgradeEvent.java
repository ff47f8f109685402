// Stand-in for the store SDK's event of the same name.
package com.dralatec.store.events;

public class GoodUpgradeEvent {

    private final String mGoodItemId;
    private final String mCurrentUpgrade;

    /** currentUpgrade is the item id of the upgrade now applied, or null for none. */
    public GoodUpgradeEvent(String goodItemId, String currentUpgrade) {
        mGoodItemId = goodItemId;
        mCurrentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    public String getCurrentUpgrade() {
        return mCurrentUpgrade;
    }
}
