/*
 * Runs the game's flow once against a local SyncServer, and the order of the calls matters. The
 * server is started first, because its URL goes into initNative. Unity's handlers and conflict
 * resolver are registered before initNative, so the conflict raised during the state sync reaches
 * Unity. The store's initialized event and market refresh then let the meta-data and the state
 * sync run. Unity settles the conflict by a strategy number, a balance change and an integration
 * event are sent, and the reset empties the server's state and then the local balances. GrowSync
 * runs on the calling thread, so each printed balance already shows the step before it.
 */
package com.dralatec.example;

import com.dralatec.BusProvider;
import com.dralatec.highway.unity.GrowHighway;
import com.dralatec.highway.unity.GrowSync;
import com.dralatec.highway.unity.ServicesEventHandler;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.sync.server.SyncServer;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Plays Unity and the game's store against the sync server's stand-in: initializes the bridge,
 * syncs the store's economy and balances, settles the conflict as Unity, sends a balance change
 * and an integration event, and resets the player's state.
 */
public class UnityGameExample {

    public static void main(String[] args) throws Exception {
        System.out.println("== starting the sync server");
        // The server starts with 50 coins and asks for the balances back, while the store below
        // has 10, so the state sync finds a difference.
        SyncServer server = new SyncServer(new JSONObject("{\"metadata\": {\"store\": {\"lastUpdate\": 1,"
                + " \"model\": {\"currencies\": [{\"itemId\": \"coins\"}], \"goods\": [{\"itemId\": \"sword\"}]}}},"
                + " \"state\": {\"balances\": {\"coins\": 50}}, \"request\": [\"sync.balances\"]}"));
        server.start();

        System.out.println("== Unity: initializing the bridge");
        // Registered before initNative so that GrowSync's events reach Unity from the start, the
        // conflict included.
        ServicesEventHandler.initialize();
        // With this resolver set, GrowSync hands a differing state to Unity instead of taking the
        // server's state.
        GrowSync.registerUnityConflictResolver();
        GrowHighway.setIntegrationVersion("{\"integration\": \"store\", \"version\": \"1.0.0\"}");
        // androidClassName names the class to start, and params carries the serverUrl that
        // GrowSync.initialize requires.
        GrowHighway.initNative(new JSONObject().put("androidClassName", "com.dralatec.sync.GrowSync")
                .put("params", new JSONObject().put("serverUrl", server.getUrl())).toString());

        System.out.println("== store: 10 coins, initialized, refreshing the market");
        HashMap<String, Object> balances = new HashMap<String, Object>();
        balances.put("coins", 10);
        StoreInventory.resetAllItemsBalances(balances);
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        // The tests show that this refresh lets the pending meta-data be applied. The state sync
        // then compares 10 coins with 50 and raises the conflict.
        DralatecStore.getInstance().refreshMarketItemsDetails();

        System.out.println("== Unity: taking the server's state");
        // Strategy 0 is REMOTE_STATE, so the state argument is ignored and the coins become the
        // server's 50.
        GrowSync.resolveConflict(0, null);
        System.out.println("balances: " + StoreInventory.allItemsBalances());

        System.out.println("== store: 5 coins more");
        balances.put("coins", 55);
        StoreInventory.resetAllItemsBalances(balances);
        // Per the tests, a change event like this one reaches the server as a
        // sync_c_balance_changed event. The balances are set first so that they match it.
        BusProvider.getInstance().post(new CurrencyBalanceChangedEvent("coins", 55, 5));

        System.out.println("== Unity: sending an integration event");
        GrowHighway.sendEvent("{\"eventName\": \"HighwayIntegrationEvent\", \"eventData\": {\"integration\": \"store\"}}");

        System.out.println("== Unity: resetting the player's state");
        // Fully qualified because the imported GrowSync is the bridge's class of the same name.
        // The server's state is reset first and the local balances after it, so the print shows
        // them empty.
        com.dralatec.sync.GrowSync.getInstance().resetState();
        System.out.println("balances: " + StoreInventory.allItemsBalances());
        server.stop();
    }
}
