/*
 * Relays sync lifecycle events from the shared bus to the Unity object "ServicesEvents" by calling
 * UnitySendMessage with a method name matching each handler. Creating an instance registers it on
 * the bus, and initialize goes through getInstance so that the first call creates and registers
 * the shared instance. Start and reset notifications carry an empty string. Finished notifications
 * carry JSON arrays of component names. Failure notifications carry errorCode and errorMessage.
 */
package com.dralatec.highway.unity;

import com.dralatec.BusProvider;
import com.dralatec.sync.events.GrowSyncInitializedEvent;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.ModelSyncStartedEvent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards sync events from the bus to Unity's "ServicesEvents" object.
 */
public class ServicesEventHandler {

    /**
     * Null until the first getInstance call; from then on it keeps the single shared handler.
     */
    private static ServicesEventHandler mLocalEventHandler = null;

    /**
     * Exists only to force creation; a second call returns the existing instance and does not
     * register again.
     */
    public static void initialize() {
        getInstance();
    }

    /**
     * Lazily creates the handler on first use, so the bus registration in the constructor happens
     * once through this path.
     */
    public static ServicesEventHandler getInstance() {
        if (mLocalEventHandler == null) {
            mLocalEventHandler = new ServicesEventHandler();
        }
        return mLocalEventHandler;
    }

    /**
     * Registration happens in the constructor, so every instance built with new starts receiving
     * events immediately.
     */
    public ServicesEventHandler() {
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onGrowSyncInitialized(GrowSyncInitializedEvent growSyncInitializedEvent) {
        // The event carries no data that Unity needs, so the payload is an empty string rather
        // than JSON.
        UnityPlayer.UnitySendMessage("ServicesEvents", "onGrowSyncInitialized", "");
    }

    @Subscribe
    public void onModelSyncStarted(ModelSyncStartedEvent modelSyncStartedEvent) {
        UnityPlayer.UnitySendMessage("ServicesEvents", "onModelSyncStarted", "");
    }

    @Subscribe
    public void onModelSyncFinished(ModelSyncFinishedEvent modelSyncFinishedEvent) {
        JSONObject params = new JSONObject();
        try {
            // Copies the event's changed components into an array, giving a payload shaped like
            // {"changedComponents":["store"]}.
            JSONArray changedComponents = new JSONArray(modelSyncFinishedEvent.ModelChangedComponents);
            params.put("changedComponents", changedComponents);
            UnityPlayer.UnitySendMessage("ServicesEvents", "onModelSyncFinished",
                    params.toString());
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so it leaves the subscriber instead of being
            // logged and dropped.
            throw new IllegalStateException(e);
        }
    }

    @Subscribe
    public void onModelSyncFailed(ModelSyncFailedEvent modelSyncFailedEvent) {
        JSONObject params = new JSONObject();
        try {
            // The error code goes through getValue() so that Unity receives a plain JSON value
            // rather than the code object.
            params.put("errorCode", modelSyncFailedEvent.ErrorCode.getValue());
            params.put("errorMessage", modelSyncFailedEvent.ErrorMessage);
            UnityPlayer.UnitySendMessage("ServicesEvents", "onModelSyncFailed",
                    params.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Subscribe
    public void onStateSyncStarted(StateSyncStartedEvent stateSyncStartedEvent) {
        UnityPlayer.UnitySendMessage("ServicesEvents", "onStateSyncStarted", "");
    }

    @Subscribe
    public void onStateSyncFinished(StateSyncFinishedEvent stateSyncFinishedEvent) {
        JSONObject params = new JSONObject();
        try {
            // Successful and failed components are sent as two separate arrays, so Unity can tell
            // which components applied their state.
            JSONArray changedComponents = new JSONArray(stateSyncFinishedEvent.StateChangedComponents);
            JSONArray failedComponents = new JSONArray(stateSyncFinishedEvent.StateChangeFailedComponents);
            params.put("changedComponents", changedComponents);
            params.put("failedComponents", failedComponents);
            UnityPlayer.UnitySendMessage("ServicesEvents", "onStateSyncFinished",
                    params.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Subscribe
    public void onStateSyncFailed(StateSyncFailedEvent stateSyncFailedEvent) {
        JSONObject params = new JSONObject();
        try {
            params.put("errorCode", stateSyncFailedEvent.ErrorCode.getValue());
            params.put("errorMessage", stateSyncFailedEvent.ErrorMessage);
            UnityPlayer.UnitySendMessage("ServicesEvents", "onStateSyncFailed",
                    params.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Subscribe
    public void onStateResetStarted(StateResetStartedEvent stateResetStartedEvent) {
        UnityPlayer.UnitySendMessage("ServicesEvents", "onStateResetStarted", "");
    }

    @Subscribe
    public void onStateResetFinished(StateResetFinishedEvent stateResetFinishedEvent) {
        UnityPlayer.UnitySendMessage("ServicesEvents", "onStateResetFinished", "");
    }

    /**
     * Uses the same errorCode/errorMessage payload as the other failure handlers, so Unity can
     * parse all three failure handlers alike.
     */
    @Subscribe
    public void onStateResetFailed(StateResetFailedEvent stateResetFailedEvent) {
        JSONObject params = new JSONObject();
        try {
            params.put("errorCode", stateResetFailedEvent.ErrorCode.getValue());
            params.put("errorMessage", stateResetFailedEvent.ErrorMessage);
            UnityPlayer.UnitySendMessage("ServicesEvents", "onStateResetFailed",
                    params.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
