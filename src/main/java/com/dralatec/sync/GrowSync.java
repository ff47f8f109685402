/*
 * Runs a fixed chain against the sync server. initialize sets the URL and rebuilds the components,
 * and checkComponentsReady waits until every component's state is ready. A /model request then
 * fetches meta-data, which waits in mPendingMetaData until the components it names are ready, and
 * a /state request follows once it is applied. A differing state goes to the resolver, whose
 * choice decides what is applied, and any state the server asked for is sent to /state/update. The
 * singleton's URL, components and pending meta-data carry each step to the next.
 */
package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.sync.component.StoreSyncComponent;
import com.dralatec.sync.component.SyncComponent;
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
import com.dralatec.sync.events.SyncErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the components' meta-data and state in step with the sync server. Everything runs on the
 * calling thread, and the progress is posted as events on the core bus.
 */
public class GrowSync {

    private static final String TAG = "DRALATEC GrowSync";
    /**
     * Created on the first getInstance call and then reused, so the resolver, the URL and the
     * components last across calls.
     */
    private static GrowSync sInstance;

    /** While null, a conflict takes the server's state. */
    public IStateConflictResolver StateConflictResolver;

    /**
     * Null until initialize sets it; checkComponentsReady waits on it, and request puts it in
     * front of every path.
     */
    private String mServerUrl;
    /**
     * Replaced on each initialize once the old components have been unregistered.
     */
    private List<SyncComponent> mComponents = new ArrayList<SyncComponent>();
    /**
     * Holds the /model reply while it waits for the components it names to be ready; null when
     * nothing waits.
     */
    private JSONObject mPendingMetaData;

    public static GrowSync getInstance() {
        if (sInstance == null) {
            sInstance = new GrowSync();
        }
        return sInstance;
    }

    /**
     * Expects {"serverUrl": ...}; starts the components, and the sync once all of them are ready.
     */
    public static void initialize(JSONObject params) throws JSONException {
        GrowSync sync = getInstance();
        sync.mServerUrl = params.getString("serverUrl");
        // The old components are unregistered first, so a repeated initialize leaves only the new
        // set registered.
        for (SyncComponent component : sync.mComponents) {
            component.unregister();
        }
        sync.mComponents = new ArrayList<SyncComponent>();
        // The store is the only component created here.
        sync.mComponents.add(new StoreSyncComponent());
        for (SyncComponent component : sync.mComponents) {
            component.register();
        }
        // Succeeds at once only if every component is already ready; otherwise it returns and has
        // to be called again later.
        sync.checkComponentsReady();
    }

    public void checkComponentsReady() {
        // Not initialized yet, so nothing starts.
        if (mServerUrl == null) {
            return;
        }
        for (SyncComponent component : mComponents) {
            // A single component that is not ready is enough to return without posting anything.
            if (!component.isStateReady()) {
                return;
            }
        }
        // Every call that gets this far posts this event and starts a new meta-data sync.
        post(new GrowSyncInitializedEvent());
        syncMetaData();
    }

    private void syncMetaData() {
        post(new ModelSyncStartedEvent());
        // Cleared first, so a failed request leaves nothing for finalizeMetaDataSync to apply.
        mPendingMetaData = null;
        JSONObject lastUpdates = new JSONObject();
        for (SyncComponent component : mComponents) {
            // Each component writes its own entry into the one body sent to /model.
            component.putLastUpdate(lastUpdates);
        }
        try {
            mPendingMetaData = request("/model", lastUpdates);
        } catch (Exception e) {
            // A failed /model request ends the run here, and no state sync follows.
            post(new ModelSyncFailedEvent(SyncErrorCode.SERVER_ERROR, e.getMessage()));
            return;
        }
        // May return at once, leaving the reply pending.
        finalizeMetaDataSync();
    }

    /**
     * Applies the pending meta-data once every component it names is ready for it, then syncs the
     * state.
     */
    public void finalizeMetaDataSync() {
        // Nothing has been fetched, or it has already been applied.
        if (mPendingMetaData == null) {
            return;
        }
        for (SyncComponent component : mComponents) {
            // A component that the reply names but that is not ready holds back all components.
            // The reply stays pending for a later call.
            if (component.hasMetaData(mPendingMetaData) && !component.isMetaDataReady()) {
                return;
            }
        }
        JSONObject metaData = mPendingMetaData;
        // Taken and cleared before it is applied, so a repeated call cannot apply the same reply
        // twice.
        mPendingMetaData = null;
        List<String> changed = new ArrayList<String>();
        List<String> failed = new ArrayList<String>();
        for (SyncComponent component : mComponents) {
            sortResult(component, component.handleMetaData(metaData), changed, failed);
        }
        // Failure is reported if any component failed, yet the preparation and the state sync
        // below still run.
        if (failed.isEmpty()) {
            post(new ModelSyncFinishedEvent(changed));
        } else {
            // The failing names are joined with ", ", so a lone failing store gives the message
            // "store".
            post(new ModelSyncFailedEvent(SyncErrorCode.UPDATE_FAILED, String.join(", ", failed)));
        }
        for (SyncComponent component : mComponents) {
            // Every component prepares before the state request is made.
            component.prepareForSync();
        }
        syncState();
    }

    private void syncState() {
        post(new StateSyncStartedEvent());
        final JSONObject remote;
        final JSONArray labels;
        JSONObject current = new JSONObject();
        JSONObject diff = new JSONObject();
        try {
            // The body is empty. A reply without "state" throws and fails the sync, while a
            // missing "request" just leaves labels null.
            JSONObject reply = request("/state", new JSONObject());
            remote = reply.getJSONObject("state");
            labels = reply.optJSONArray("request");
            for (SyncComponent component : mComponents) {
                // Each component writes its current state into one object, keyed like the server's
                // state.
                component.putState(current);
            }
            Iterator<String> stateKeys = remote.keys();
            while (stateKeys.hasNext()) {
                String stateKey = stateKeys.next();
                // Every value under the server's state must be an object; otherwise getJSONObject
                // throws and the sync fails.
                JSONObject remoteEntries = remote.getJSONObject(stateKey);
                JSONObject currentEntries = current.optJSONObject(stateKey);
                JSONObject changes = new JSONObject();
                // Only keys the server sends are checked, so an entry that exists only here never
                // enters the diff.
                Iterator<String> keys = remoteEntries.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = remoteEntries.get(key);
                    // Values are compared by their string form, and an entry missing here reads as
                    // "null" and counts as different. Example: the server has
                    // {"balances":{"coins":50}} and this device has 10 coins; "50" differs from
                    // "10", so the diff is {"balances":{"coins":50}}.
                    if (currentEntries == null
                            || !String.valueOf(value).equals(String.valueOf(currentEntries.opt(key)))) {
                        changes.put(key, value);
                    }
                }
                // Only state keys with at least one differing entry enter the diff.
                if (changes.length() > 0) {
                    diff.put(stateKey, changes);
                }
            }
        } catch (Exception e) {
            post(new StateSyncFailedEvent(SyncErrorCode.SERVER_ERROR, e.getMessage()));
            return;
        }

        // With no difference nothing is applied, but requested state is still sent.
        if (diff.length() == 0) {
            finishStateSync(null, labels);
        } else if (StateConflictResolver == null) {
            // Without a resolver, the server's state wins.
            finishStateSync(remote, labels);
        } else {
            // The resolver may call back later, so remote and labels are final for the callback to
            // use. The diff holds only the server's values that differ.
            StateConflictResolver.resolveConflict(remote, current, diff,
                    new IStateConflictResolver.IStateConflictResolverCallback() {
                        @Override
                        public void onResolve(IStateConflictResolver.ConflictResolveStrategy strategy,
                                              JSONObject state) {
                            // Unity's numbers 0, 1 and 2 map to REMOTE_STATE, CURRENT_STATE and
                            // RESOLVED_STATE; only the last one uses the given state.
                            switch (strategy) {
                                case REMOTE_STATE:
                                    finishStateSync(remote, labels);
                                    break;
                                case CURRENT_STATE:
                                    // Keeping this device's state means applying nothing.
                                    finishStateSync(null, labels);
                                    break;
                                default:
                                    finishStateSync(state, labels);
                            }
                        }
                    });
        }
    }

    /**
     * Applies the given state (none when null), sends the state that the server requested and
     * posts the result.
     */
    private void finishStateSync(JSONObject state, JSONArray labels) {
        List<String> changed = new ArrayList<String>();
        List<String> failed = new ArrayList<String>();
        // Null means the current state stays, so the components' handleState is not called.
        if (state != null) {
            for (SyncComponent component : mComponents) {
                sortResult(component, component.handleState(state), changed, failed);
            }
        }
        JSONObject requested = new JSONObject();
        for (SyncComponent component : mComponents) {
            // labels is null when the server sent no "request", and each component adds its state
            // only if asked. With ["sync.balances"], the store adds its balances.
            component.addStateIfRequested(labels, requested);
        }
        // When nothing is requested, no /state/update call is made.
        if (requested.length() > 0) {
            try {
                request("/state/update", requested);
            } catch (Exception e) {
                // A failed upload replaces the finished event, so state already applied above is
                // not reported.
                post(new StateSyncFailedEvent(SyncErrorCode.SERVER_ERROR, e.getMessage()));
                return;
            }
        }
        post(new StateSyncFinishedEvent(changed, failed));
    }

    /**
     * A failure here is only logged: no event is posted and the caller gets no error.
     */
    public void sendStateSyncEvent(String eventName, JSONObject extras) {
        try {
            // Gives bodies such as {"name":"sync_c_balance_changed","extras":{...}}, which the
            // tests read on the server.
            request("/event", new JSONObject().put("name", eventName).put("extras", extras));
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Couldn't send state event " + eventName + ": " + e.getMessage());
        }
    }

    /**
     * Empties the player's state on the server, then in every component.
     */
    public void resetState() {
        post(new StateResetStartedEvent());
        try {
            // The server is reset first; if that fails, the components keep their state.
            request("/state/reset", new JSONObject());
        } catch (Exception e) {
            post(new StateResetFailedEvent(SyncErrorCode.SERVER_ERROR, e.getMessage()));
            return;
        }
        for (SyncComponent component : mComponents) {
            component.resetState();
        }
        post(new StateResetFinishedEvent());
    }

    /**
     * FINISHED_NOT_UPDATED goes into neither list, so a component that applied nothing is not
     * named.
     */
    private static void sortResult(SyncComponent component, SyncComponent.SyncResult result,
                                   List<String> changed, List<String> failed) {
        if (result == SyncComponent.SyncResult.FINISHED_UPDATED) {
            changed.add(component.getComponentName());
        } else if (result == SyncComponent.SyncResult.FAILED) {
            failed.add(component.getComponentName());
        }
    }

    /**
     * Every sync event goes on the core bus, not on Highway's bus.
     */
    private static void post(Object event) {
        BusProvider.getInstance().post(event);
    }

    /** POSTs the JSON body to serverUrl + path and returns the server's JSON answer. */
    private JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        DralatecUtils.LogDebug(TAG, "POST " + path + " " + body);
        // The URL is mServerUrl followed by the path, such as "/model" or "/state/update".
        HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status other than 200 throws, so callers treat it the same way as an unreachable
            // server.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + status + " to " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read as UTF-8 and must be a single JSON object.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including a thrown error.
            connection.disconnect();
        }
    }
}
