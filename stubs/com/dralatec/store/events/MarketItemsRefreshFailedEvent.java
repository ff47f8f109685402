// Stand-in for the store SDK's event of the same name.
package com.dralatec.store.events;

public class MarketItemsRefreshFailedEvent {
}
