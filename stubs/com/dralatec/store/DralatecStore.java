// Stand-in for the store SDK's entry point. There is no market here, so a refresh of the market's
// item details starts and finishes at once.
package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;

public class DralatecStore {

    private static final DralatecStore sInstance = new DralatecStore();

    public static DralatecStore getInstance() {
        return sInstance;
    }

    public void refreshMarketItemsDetails() {
        BusProvider.getInstance().post(new MarketItemsRefreshStartedEvent());
        BusProvider.getInstance().post(new MarketItemsRefreshFinishedEvent());
    }
}
