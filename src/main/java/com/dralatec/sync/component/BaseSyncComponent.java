/*
 * Base class for sync components that keeps two readiness flags, one for state and one for
 * meta-data, and reports their changes to GrowSync. It implements the SyncComponent JSON handling
 * on top of the subclass hooks readState, writeState, getStateKey and updateMetaData. State is
 * exchanged under the key getStateKey(). Meta-data is read from metadata.<componentName>, which
 * holds lastUpdate and model. register must be called before the subclass's @Subscribe methods
 * receive bus events.
 */
package com.dralatec.sync.component;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.GrowSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSyncComponent implements SyncComponent {

    /**
     * Set true only by markReady and never cleared in this class.
     */
    private boolean stateReady  = false;
    /**
     * Changed only through setMetaDataReady, which also decides when GrowSync is told.
     */
    private boolean metaDataReady = false;

    @Override
    public void register() {
        BusProvider.getInstance().register(this);
    }

    /**
     * Events raised before markReady are dropped, so store activity during startup is not reported
     * as a state change.
     */
    protected void sendStateEvent(String eventName, JSONObject extras) {
        if (!stateReady) {
            DralatecUtils.LogDebug("DRALATEC SyncComponent", "Tried to send event while not ready for state sync. ignoring the event.");
            return;
        }

        GrowSync.getInstance().sendStateSyncEvent(eventName, extras);
    }

    @Override
    public void addStateIfRequested(JSONArray jsonArray, JSONObject stateJson) {
        if (isSyncRequested(jsonArray)) {
            putState(stateJson);
        }
    }

    @Override
    public void putLastUpdate(JSONObject metaDataJson) {
        try {
            String lastUpdateStr = KeyValueStorage.getValue(getLastUpdateKey());

            long lastUpdate = -1L;
            if (!TextUtils.isEmpty(lastUpdateStr)) {
                lastUpdate = Long.parseLong(lastUpdateStr);
            }

            metaDataJson.put(getComponentName() + "LastUpdate", lastUpdate);
        }catch (Exception e) {
            DralatecUtils.LogError("DRALATEC SyncComponent", "Unable to get last update for component " + getComponentName() + ": " + e.getLocalizedMessage());
        }
    }

    protected void setMetaDataReady(boolean metaDataReady) {
        // Acts only on a real change, so finalizeMetaDataSync runs once per false-to-true
        // transition and repeated true calls are ignored.
        if (this.metaDataReady != metaDataReady) {
            this.metaDataReady = metaDataReady;
            if (this.metaDataReady) {
                GrowSync.getInstance().finalizeMetaDataSync();
            }
        }
    }

    @Override
    public boolean isSyncRequested(JSONArray jsonArray) {
        try {
            if (jsonArray != null) {
                String componentLabelKey = "sync." + this.getStateKey();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String label = jsonArray.getString(i);
                    if (label.equals(componentLabelKey)) {
                        return true;
                    }
                }
            }
        }catch (Exception e) {
            DralatecUtils.LogError("DRALATEC SyncComponent", "Unable to parse JSON received from server " + jsonArray.toString());
        }
        return false;
    }

    protected abstract boolean updateMetaData(JSONObject metaData, long lastUpdate);

    @Override
    public SyncComponent.SyncResult handleMetaData(JSONObject metaData) {
        try {
            SyncResult result = SyncResult.FINISHED_NOT_UPDATED;

            if (metaData.has("metadata")) {
                JSONObject metaDataTree = metaData.getJSONObject("metadata");

                if (metaDataTree.has(getComponentName())) {
                    JSONObject componentMetaData = metaDataTree.getJSONObject(getComponentName());
                    // A missing lastUpdate or model throws here, which turns the result into
                    // FAILED.
                    long lastUpdate = componentMetaData.getLong("lastUpdate");
                    JSONObject componentJsonData = componentMetaData.getJSONObject("model");
                    DralatecUtils.LogDebug("DRALATEC SyncComponent", "Updating meta-data for: " + getComponentName());
                    boolean updated = updateMetaData(componentJsonData, lastUpdate);
                    if (updated) {
                        result = SyncComponent.SyncResult.FINISHED_UPDATED;
                    }
                }
            }

            return result;
        }catch (Exception e) {
            DralatecUtils.LogError("DRALATEC SyncComponent", "Unable to parse JSON received from server " + metaData.toString());
        }

        return SyncComponent.SyncResult.FAILED;
    }

    @Override
    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean isStateReady() {
        return stateReady;
    }

    @Override
    public boolean isMetaDataReady() {
        return metaDataReady;
    }

    @Override
    public boolean hasMetaData(JSONObject metaData) {
        try {
            if (metaData.has("metadata")) {
                return metaData.getJSONObject("metadata").has(getComponentName());
            }
        }catch (Exception e) {
            DralatecUtils.LogError("DRALATEC SyncComponent", "Unable to parse JSON received from server " + metaData.toString());
        }
        return false;
    }

    @Override
    public SyncComponent.SyncResult handleState(JSONObject state) {

        // Starts as FAILED but is set to FINISHED_NOT_UPDATED inside the try, so only an exception
        // leaves it FAILED. An absent state key leaves it FINISHED_NOT_UPDATED.
        SyncComponent.SyncResult result = SyncResult.FAILED;
        try {
            result = SyncComponent.SyncResult.FINISHED_NOT_UPDATED;
            if (state.has(getStateKey())) {
                final JSONObject componentJsonData = state.getJSONObject(getStateKey());
                DralatecUtils.LogDebug("DRALATEC SyncComponent", "Updating state for: " + getComponentName() + " with: " + componentJsonData.toString());
                boolean updated = updateState(componentJsonData);
                if (updated) {
                    result = SyncComponent.SyncResult.FINISHED_UPDATED;
                }
            }
        }catch (Exception e) {
            DralatecUtils.LogError("DRALATEC SyncComponent", "Unable to parse JSON received from server " + state.toString());
            result = SyncComponent.SyncResult.FAILED;
        }

        return result;
    }

    @Override
    public void prepareForSync() {

    }

    @Override
    public void resetState() {
        // Goes through updateState, so an empty state gets the same revert-on-failure handling as
        // a server state.
        updateState(new JSONObject());
    }

    @Override
    public void putState(JSONObject target) {
        // A null state becomes an empty object, so the state key is always present in the target.
        JSONObject localState = getCurrentState();
        if (localState == null) {
            localState = new JSONObject();
            DralatecUtils.LogError("DRALATEC SyncComponent", "Got null state for component: " + getComponentName());
        }
        try {
            target.put(getStateKey(), localState);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC SyncComponent", "Unable to apply state to JSON " + e.getLocalizedMessage());
        }
    }
    
    protected JSONObject getCurrentState() {
        JSONObject out;
        // Before markReady an empty object is returned instead of calling readState.
        if (!stateReady) {
            out = new JSONObject();
        }else {
            out = readState();
        }
        return out;
    }

    /**
     * Snapshots the current state first. If writeState fails, it writes the snapshot back. It
     * returns true only when the new state was written. Before markReady the snapshot is an empty
     * object, so any revert then writes {}.
     */
    protected boolean updateState(JSONObject state) {
        boolean updated = false;
        JSONObject oldState = getCurrentState();

        if (writeState(state)) {
            DralatecUtils.LogDebug("DRALATEC SyncComponent", getComponentName() + " State was updated successfully!");
            updated = true;
        }else {
            DralatecUtils.LogDebug("DRALATEC SyncComponent", "Unable to updated state for " + getComponentName() + " reverting to old state!");
            if (writeState(oldState)) {
                DralatecUtils.LogDebug("DRALATEC SyncComponent", "Reverting state for " + getComponentName() + " was successful!");
            }else {
                DralatecUtils.LogError("DRALATEC SyncComponent", "Unable to revert state for " + getComponentName() + " ERROR!");
            }
        }
        return updated;
    }

    protected abstract JSONObject readState();

    protected abstract boolean writeState(JSONObject state);

    protected abstract String getStateKey();

    protected void markReady() {
        // The flag is set before checkComponentsReady so that the check sees this component as
        // ready.
        this.stateReady = true;
        GrowSync.getInstance().checkComponentsReady();
    }

    protected String getLastUpdateKey() {
        // For the component "store" this gives "dralatec.sync.store.meta.lastUpdate".
        return "dralatec.sync." + getComponentName() + ".meta.lastUpdate";
    }
}
