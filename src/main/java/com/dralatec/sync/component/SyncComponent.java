package com.dralatec.sync.component;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A part of the game's meta-data and state that GrowSync keeps in step with the server.
 */
public interface SyncComponent {

    /**
     * FINISHED_NOT_UPDATED counts neither as changed nor as failed.
     */
    enum SyncResult {
        FINISHED_UPDATED, FINISHED_NOT_UPDATED, FAILED
    }

    String getComponentName();

    boolean isStateReady();

    void register();

    void unregister();

    /**
     * Adds this component's entry to the body sent to /model.
     */
    void putLastUpdate(JSONObject metaDataJson);

    boolean hasMetaData(JSONObject metaData);

    boolean isMetaDataReady();

    SyncResult handleMetaData(JSONObject metaData);

    void prepareForSync();

    /**
     * Adds this component's sections, which are diffed section by section against the server's.
     */
    void putState(JSONObject target);

    SyncResult handleState(JSONObject state);

    boolean isSyncRequested(JSONArray jsonArray);

    void addStateIfRequested(JSONArray jsonArray, JSONObject stateJson);

    void resetState();
}
