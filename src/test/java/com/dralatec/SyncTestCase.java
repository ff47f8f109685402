/*
 * Gives each test a clean setup that can be watched. Before each test, System.out goes to a
 * buffer, the stored meta-data and balances are emptied, the singleton's resolver is cleared and a
 * Recorder joins the core bus. After each test, the recorder leaves, every server the test started
 * is stopped and System.out is restored. The helpers build server configs and run GrowSync's start
 * in the game's order: initNative, then the store's initialized event, then the market refresh. A
 * test can stop after any step to see what that step does alone.
 */
package com.dralatec;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.unity.GrowHighway;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.sync.GrowSync;
import com.dralatec.sync.server.SyncServer;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Starts sync servers, records what is posted on the core bus and what is printed, and empties
 * the storage, the balances and the resolver before each test.
 */
public abstract class SyncTestCase {

    /**
     * An economy with a single currency, coins, and no goods.
     */
    protected static final String ECONOMY = "{\"currencies\": [{\"itemId\": \"coins\"}], \"goods\": []}";
    /**
     * Server meta-data that holds ECONOMY at lastUpdate 1.
     */
    protected static final String STORE_AT_1 = "{\"store\": {\"lastUpdate\": 1, \"model\": " + ECONOMY + "}}";
    /**
     * The storage key for the store's last meta-data update; after a sync it reads "1".
     */
    protected static final String LAST_UPDATE_KEY = "dralatec.sync.store.meta.lastUpdate";

    /**
     * Holds every event posted on the core bus while the test runs.
     */
    protected final Recorder recorder = new Recorder();
    /**
     * Unity messages and error logs land here, and the tests search it for "UnitySendMessage" and
     * "ERROR" lines.
     */
    protected final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * Every server from startServer, stopped in tearDownSync.
     */
    private final List<SyncServer> servers = new ArrayList<SyncServer>();

    /**
     * Otto also hands an event to handlers of its supertypes, so this Object handler receives
     * every event posted on the bus.
     */
    public static class Recorder {
        public final List<Object> events = new ArrayList<Object>();

        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Keeps the events of the given type in posting order.
         */
        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<T>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }
    }

    @Before
    public void setUpSync() {
        // autoFlush is on, so the printed output is in the buffer as soon as it is written.
        System.setOut(new PrintStream(out, true));
        KeyValueStorage.setValue("meta.storeinfo", null);
        KeyValueStorage.setValue(LAST_UPDATE_KEY, null);
        StoreInventory.resetAllItemsBalances(new HashMap<String, Object>());
        // GrowSync is a singleton, so a resolver set by one test would otherwise stay for the
        // next.
        GrowSync.getInstance().StateConflictResolver = null;
        BusProvider.getInstance().register(recorder);
    }

    @After
    public void tearDownSync() {
        BusProvider.getInstance().unregister(recorder);
        for (SyncServer server : servers) {
            server.stop();
        }
        // Restored last, after the servers are stopped.
        System.setOut(stdout);
    }

    /** A server config with the given meta-data, the given coins and the balances requested. */
    protected static JSONObject config(String metaData, int coins) throws Exception {
        // config(STORE_AT_1, 50) gives {"metadata": {"store": ...}, "state": {"balances":
        // {"coins": 50}}, "request": ["sync.balances"]}, so the server asks for the balances back.
        return new JSONObject("{\"metadata\": " + metaData + ", \"state\": {\"balances\": {\"coins\": "
                + coins + "}}, \"request\": [\"sync.balances\"]}");
    }

    protected SyncServer startServer(JSONObject config) throws Exception {
        // Tests keep the config object they pass here and read it later, expecting the server to
        // change it in place.
        SyncServer server = new SyncServer(config);
        server.start();
        servers.add(server);
        return server;
    }

    /** As Unity does: starts GrowSync through the bridge. */
    protected static void initNative(String serverUrl) throws Exception {
        // Builds the JSON that Unity hands to GrowHighway.initNative.
        GrowHighway.initNative(new JSONObject().put("androidClassName", "com.dralatec.sync.GrowSync")
                .put("params", new JSONObject().put("serverUrl", serverUrl)).toString());
    }

    /** initNative, then the store initializes with the given coins. */
    protected static void initSync(String serverUrl, int coins) throws Exception {
        HashMap<String, Object> balances = new HashMap<String, Object>();
        balances.put("coins", coins);
        // The balances are set before GrowSync starts, so they are the current state in the first
        // state sync.
        StoreInventory.resetAllItemsBalances(balances);
        initNative(serverUrl);
        // Posted after initNative, so GrowSync is already set up when the store reports that it is
        // initialized.
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
    }

    /** initSync, then the market refresh that lets the meta-data be applied. */
    protected static void startSync(String serverUrl, int coins) throws Exception {
        initSync(serverUrl, coins);
        // Without this step, the meta-data stays pending and no state sync runs.
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    protected static int coins(JSONObject config) throws Exception {
        // Reads the coins that the server holds, after the server has updated the config.
        return config.getJSONObject("state").getJSONObject("balances").getInt("coins");
    }
}
