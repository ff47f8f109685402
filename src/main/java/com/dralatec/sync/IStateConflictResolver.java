package com.dralatec.sync;

import org.json.JSONObject;

/**
 * Settles a conflict between the server's state and this device's state.
 */
public interface IStateConflictResolver {

    /**
     * The callback must be called once. Without that the state sync never ends, and a second call
     * applies and posts again.
     */
    void resolveConflict(JSONObject remoteState, JSONObject currentState, JSONObject stateDiff,
                         IStateConflictResolverCallback callback);

    interface IStateConflictResolverCallback {
        /**
         * state is used only with RESOLVED_STATE.
         */
        void onResolve(ConflictResolveStrategy strategy, JSONObject state);
    }

    /**
     * Unity sends the ordinal: take the server's state, keep this device's, or take the given state.
     */
    enum ConflictResolveStrategy {
        REMOTE_STATE, CURRENT_STATE, RESOLVED_STATE
    }
}
