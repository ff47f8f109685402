// Stand-in for the store SDK's event of the same name.
package com.dralatec.store.events;

public class GoodUnEquippedEvent {

    private final String mGoodItemId;

    public GoodUnEquippedEvent(String goodItemId) {
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
