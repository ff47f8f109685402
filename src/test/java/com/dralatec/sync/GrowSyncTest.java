/*
 * Tests GrowSync through the core bus and a local SyncServer. The server's economy is stored only
 * after the market refresh, and stored meta-data stays in place unless a reply applies, while a
 * reply without a model fails. Without a resolver a differing state takes the server's value,
 * store events reach /event only once the store is initialized, and a reset empties both the
 * server and this device.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.SyncTestCase;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.SyncErrorCode;
import com.dralatec.sync.server.SyncServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GrowSyncTest extends SyncTestCase {

    @Test
    public void modelSyncStoresTheServersEconomyOnceTheMarketIsRefreshed() throws Exception {
        SyncServer server = startServer(config(STORE_AT_1, 0));
        initSync(server.getUrl(), 0);
        // The meta-data is pending, so the model sync has not finished yet.
        assertTrue(recorder.of(ModelSyncFinishedEvent.class).isEmpty());

        DralatecStore.getInstance().refreshMarketItemsDetails();
        assertEquals(new JSONObject(ECONOMY).toString(), KeyValueStorage.getValue("meta.storeinfo"));
        // The stored last update is the reply's lastUpdate as a string.
        assertEquals("1", KeyValueStorage.getValue(LAST_UPDATE_KEY));
        List<String> syncEvents = new ArrayList<String>();
        for (Object event : recorder.events) {
            // Keeps only GrowSync's own events, by their package.
            if (event.getClass().getPackage().getName().equals("com.dralatec.sync.events")) {
                syncEvents.add(event.getClass().getSimpleName());
            }
        }
        // The full order: initialized, the model sync start and finish, then the state sync start
        // and finish.
        assertEquals(Arrays.asList("GrowSyncInitializedEvent", "ModelSyncStartedEvent", "ModelSyncFinishedEvent",
                "StateSyncStartedEvent", "StateSyncFinishedEvent"), syncEvents);
        assertEquals(Collections.singletonList("store"),
                recorder.of(ModelSyncFinishedEvent.class).get(0).ModelChangedComponents);
    }

    @Test
    public void modelSyncKeepsTheStoredEconomyUnlessANewerValidOneComes() throws Exception {
        String stored = new JSONObject(ECONOMY).toString();
        // lastUpdate 1 matches what is stored, and lastUpdate 2 comes with a model holding only an
        // empty currencies list; the test expects the stored economy to stay for both.
        String[] notApplied = {STORE_AT_1, "{\"store\": {\"lastUpdate\": 2, \"model\": {\"currencies\": []}}}"};
        for (String metaData : notApplied) {
            // Storage is seeded again each round, because each round syncs anew.
            KeyValueStorage.setValue("meta.storeinfo", stored);
            KeyValueStorage.setValue(LAST_UPDATE_KEY, "1");
            recorder.events.clear();
            startSync(startServer(config(metaData, 0)).getUrl(), 0);
            assertEquals(stored, KeyValueStorage.getValue("meta.storeinfo"));
            assertEquals("1", KeyValueStorage.getValue(LAST_UPDATE_KEY));
            // Not applying the meta-data is not a failure: the finished event names no component.
            assertEquals(Collections.emptyList(),
                    recorder.of(ModelSyncFinishedEvent.class).get(0).ModelChangedComponents);
        }

        // lastUpdate 3 with no model makes the store fail, so UPDATE_FAILED carries "store" as its
        // message.
        startSync(startServer(config("{\"store\": {\"lastUpdate\": 3}}", 0)).getUrl(), 0);
        ModelSyncFailedEvent failed = recorder.of(ModelSyncFailedEvent.class).get(0);
        assertEquals(SyncErrorCode.UPDATE_FAILED, failed.ErrorCode);
        assertEquals("store", failed.ErrorMessage);
    }

    @Test
    public void stateSyncWithoutResolverTakesTheServersStateWhenItDiffers() throws Exception {
        // With no resolver set, the server's 50 replaces the local 10, and the store is reported
        // as changed.
        startSync(startServer(config(STORE_AT_1, 50)).getUrl(), 10);
        assertEquals(50, (int) StoreInventory.allItemsBalances().get("coins"));
        assertEquals(Collections.singletonList("store"),
                recorder.of(StateSyncFinishedEvent.class).get(0).StateChangedComponents);

        recorder.events.clear();
        // Equal balances give an empty diff, so nothing is applied and no component is named.
        startSync(startServer(config(STORE_AT_1, 50)).getUrl(), 50);
        assertEquals(Collections.emptyList(),
                recorder.of(StateSyncFinishedEvent.class).get(0).StateChangedComponents);
    }

    @Test
    public void storeChangesReachTheServerOnlyOnceTheStoreIsReady() throws Exception {
        SyncServer server = startServer(config(STORE_AT_1, 0));
        // Only GrowSync is started; the store has not posted its initialized event.
        initNative(server.getUrl());
        BusProvider.getInstance().post(new CurrencyBalanceChangedEvent("coins", 5, 5));
        // A change made before the store is ready does not reach the server.
        assertTrue(server.events.isEmpty());

        // Calls initNative again, which rebuilds the components before the store becomes ready.
        startSync(server.getUrl(), 0);
        // Five store events, one of each kind, each expected to reach the server as one /event
        // request.
        BusProvider.getInstance().post(new CurrencyBalanceChangedEvent("coins", 5, 5));
        BusProvider.getInstance().post(new GoodBalanceChangedEvent("sword", 1, 1));
        BusProvider.getInstance().post(new GoodEquippedEvent("sword"));
        BusProvider.getInstance().post(new GoodUnEquippedEvent("sword"));
        BusProvider.getInstance().post(new GoodUpgradeEvent("sword", null));

        List<String> names = new ArrayList<String>();
        for (JSONObject event : server.events) {
            names.add(event.getString("name"));
        }
        // Each request's name is "sync_" plus a short type prefix and the action.
        assertEquals(Arrays.asList("sync_c_balance_changed", "sync_g_balance_changed", "sync_g_equipped",
                "sync_g_unequipped", "sync_g_upgrade"), names);
        // The extras keep the item, the new balance and the amount added.
        assertEquals("{\"itemId\":\"coins\",\"balance\":5,\"amountAdded\":5}",
                server.events.get(0).getJSONObject("extras").toString());
        // A null upgrade is sent as "none".
        assertEquals("none", server.events.get(4).getJSONObject("extras").getString("currentUpgradeItemId"));
    }

    @Test
    public void resetStateEmptiesTheBalancesHereAndOnTheServer() throws Exception {
        JSONObject config = config(STORE_AT_1, 50);
        startSync(startServer(config).getUrl(), 50);
        // Starts after a full sync, so both sides hold 50 coins.
        GrowSync.getInstance().resetState();

        assertTrue(StoreInventory.allItemsBalances().isEmpty());
        // The server's state in the config is emptied as well.
        assertEquals(0, config.getJSONObject("state").length());
        assertEquals(1, recorder.of(StateResetFinishedEvent.class).size());
    }
}
