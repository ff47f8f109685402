// Stand-in for the store SDK's event of the same name.
package com.dralatec.store.events;

public class GoodEquippedEvent {

    private final String mGoodItemId;

    public GoodEquippedEvent(String goodItemId) {
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
