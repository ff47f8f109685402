/*
 * Tests the Unity bridge by what it sends out. Unity messages and error logs appear in the
 * captured System.out, so the assertions look for "UnitySendMessage" and "ERROR" lines, along with
 * events on the core and Highway buses. Each test covers one entry point, including how it fails:
 * initNative, setIntegrationVersion, sendEvent, the forwarding of sync failures, and the Unity
 * conflict resolver.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.SyncTestCase;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;
import com.dralatec.highway.unity.GrowHighway;
import com.dralatec.highway.unity.GrowSync;
import com.dralatec.highway.unity.ServicesEventHandler;
import com.dralatec.store.StoreInventory;
import com.dralatec.sync.events.GrowSyncInitializedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.server.SyncServer;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class UnityBridgeTest extends SyncTestCase {

    @Test
    public void initNativeStartsTheNamedClassAndLogsWhatItCannotStart() throws Exception {
        // Names a class that does not exist, so one error is logged.
        GrowHighway.initNative("{\"androidClassName\": \"com.dralatec.NoSuchClass\", \"params\": {}}");
        // params has no serverUrl, so GrowSync.initialize throws and a second error is logged.
        GrowHighway.initNative("{\"androidClassName\": \"com.dralatec.sync.GrowSync\", \"params\": {}}");
        // split gives one more piece than there are matches, so the subtraction counts the error
        // lines.
        assertEquals(2, out.toString().split("ERROR DRALATEC Unity GrowHighway").length - 1);

        // After the two failures, a proper start yields exactly one initialized event.
        initSync(startServer(config(STORE_AT_1, 0)).getUrl(), 0);
        assertEquals(1, recorder.of(GrowSyncInitializedEvent.class).size());
    }

    @Test
    public void setIntegrationVersionRecordsOnlyACompleteVersion() {
        GrowHighway.setIntegrationVersion("{\"integration\": \"store\", \"version\": \"2.1\"}");
        // Has no version, so nothing is stored and an error is logged.
        GrowHighway.setIntegrationVersion("{\"integration\": \"profile\"}");

        assertEquals("2.1", GrowIntegrationVersions.sIntegrationVersions.get("store"));
        assertFalse(GrowIntegrationVersions.sIntegrationVersions.containsKey("profile"));
        assertTrue(out.toString().contains("ERROR DRALATEC Unity GrowHighway"));
    }

    @Test
    public void sendEventPostsTheNamedEventAndDropsOneItCannotBuild() throws Exception {
        // A separate Recorder on Highway's bus, which is a different bus from the core one.
        Recorder highway = new Recorder();
        HighwayBusProvider.getInstance().register(highway);
        // An unknown event name gives no event.
        GrowHighway.sendEvent("{\"eventName\": \"NoSuchEvent\", \"eventData\": {\"integration\": \"store\"}}");
        // The extra itemId field makes this event fail to build, so it is dropped as well.
        GrowHighway.sendEvent("{\"eventName\": \"HighwayIntegrationEvent\", \"eventData\": "
                + "{\"integration\": \"store\", \"itemId\": \"coins\"}}");
        GrowHighway.sendEvent("{\"eventName\": \"HighwayIntegrationEvent\", \"eventData\": {\"integration\": \"store\"}}");
        HighwayBusProvider.getInstance().unregister(highway);

        // Only the third call posts an event.
        assertEquals(1, highway.events.size());
        // The field is protected, so reflection reads it.
        Field integration = HighwayIntegrationEvent.class.getDeclaredField("mIntegration");
        integration.setAccessible(true);
        assertEquals("store", integration.get(highway.events.get(0)));
    }

    @Test
    public void servicesEventHandlerForwardsSyncFailuresToUnity() throws Exception {
        SyncServer server = startServer(config(STORE_AT_1, 0));
        // Stopped at once, so every request to its URL fails.
        server.stop();
        ServicesEventHandler.initialize();

        // The components become ready and the initialized event goes to Unity, but the /model
        // request fails with errorCode 0, SERVER_ERROR's value.
        initSync(server.getUrl(), 0);
        // The reset request fails too, so Unity hears the start and the failure.
        com.dralatec.sync.GrowSync.getInstance().resetState();

        String unity = out.toString();
        assertTrue(unity.contains("UnitySendMessage ServicesEvents.onGrowSyncInitialized \n"));
        assertTrue(unity.contains("UnitySendMessage ServicesEvents.onModelSyncFailed {\"errorCode\":0,"));
        // After the model request fails, the state sync never starts.
        assertFalse(unity.contains("onStateSyncStarted"));
        assertTrue(unity.contains("UnitySendMessage ServicesEvents.onStateResetStarted \n"));
        assertTrue(unity.contains("UnitySendMessage ServicesEvents.onStateResetFailed {\"errorCode\":0,"));
    }

    @Test
    public void unityResolverSettlesAConflictWithEachStrategy() throws Exception {
        // Registered once; each round then starts a new server and a new sync.
        GrowSync.registerUnityConflictResolver();
        // Each case lists the strategy number, the state sent and the coins expected. 0 takes the
        // server's 50, 1 keeps the local 10 and ignores the empty string, and 2 applies the given
        // 70.
        String[][] cases = {{"0", null, "50"}, {"1", "", "10"}, {"2", "{\"balances\": {\"coins\": 70}}", "70"}};
        for (String[] strategy : cases) {
            JSONObject config = config(STORE_AT_1, 50);
            // Clears the output so only this round's conflict message is checked.
            out.reset();
            startSync(startServer(config).getUrl(), 10);
            // The local 10 differs from the server's 50, so the diff equals the server's state.
            // Each state is sent as a JSON string inside the message.
            assertTrue(out.toString().contains("UnitySendMessage ServicesEvents.onConflict {\"remoteState\":"
                    + "\"{\\\"balances\\\":{\\\"coins\\\":50}}\",\"currentState\":\"{\\\"balances\\\":{\\\"coins\\\":10}}\","
                    + "\"stateDiff\":\"{\\\"balances\\\":{\\\"coins\\\":50}}\"}"));

            GrowSync.resolveConflict(Integer.parseInt(strategy[0]), strategy[1]);
            int expected = Integer.parseInt(strategy[2]);
            assertEquals(expected, (int) StoreInventory.allItemsBalances().get("coins"));
            // The server asked for the balances, so its config ends up with the same coins.
            assertEquals(expected, coins(config));
        }

        recorder.events.clear();
        startSync(startServer(config(STORE_AT_1, 50)).getUrl(), 10);
        // "balances" is a number, not an object, so the store cannot apply it and is listed as
        // failed.
        GrowSync.resolveConflict(2, "{\"balances\": 5}");
        assertEquals(Collections.singletonList("store"),
                recorder.of(StateSyncFinishedEvent.class).get(0).StateChangeFailedComponents);
    }
}
