package com.dralatec.highway.unity;

import android.text.TextUtils;

import com.dralatec.highway.HighwayLogUtils;
import com.dralatec.sync.IStateConflictResolver;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class is responsible for handling conflict resolution between unity
 * and native classes.
 *
 * <p>Basically it'll register a native conflict resolver that will take
 * both a remote state and a current local state and ask Unity to resolve the
 * conflict and then return to native with the selected resolution.
 */
public class GrowSync {

    private static String TAG = "DRALATEC Unity GrowSync";
    /**
     * Only one pending conflict can be held. It is set when the resolver sends a conflict to Unity
     * and cleared once resolveConflict has passed on the answer.
     */
    private static IStateConflictResolver.IStateConflictResolverCallback sConflictResolverCallback;

    /**
     * Registers a conflict resolver that sends every conflict to Unity and keeps the
     * callback until {@link #resolveConflict} is called.
     */
    public static void registerUnityConflictResolver() {
        HighwayLogUtils.LogDebug(TAG, "registering unity conflict resolver");
        // Replaces whatever resolver was set before; calling this again installs another
        // Unity-backed resolver.
        com.dralatec.sync.GrowSync.getInstance().StateConflictResolver =
                new IStateConflictResolver() {
                    @Override
                    public void resolveConflict(JSONObject remoteState, JSONObject currentState,
                                                JSONObject stateDiff,
                                                IStateConflictResolverCallback callback) {
                        HighwayLogUtils.LogDebug(TAG, "Calling Unity to resolve conflict");
                        if (sConflictResolverCallback != null) {
                            HighwayLogUtils.LogError(TAG, "That's weird .... the resolver " +
                                    "callback is already set. Overwriting it.");
                        }

                        // A second conflict that arrives before the first is resolved replaces the
                        // earlier callback, and that earlier callback is never called.
                        sConflictResolverCallback = callback;
                        JSONObject params = new JSONObject();
                        try {
                            // The states are sent as JSON strings nested inside params, so the
                            // Unity side must parse each one again.
                            params.put("remoteState", remoteState.toString());
                            params.put("currentState", currentState.toString());
                            params.put("stateDiff", stateDiff.toString());
                            UnityPlayer.UnitySendMessage("ServicesEvents",
                                    "onConflict", params.toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                };
    }

    /**
     * Resolves a conflict with the given arguments.
     *
     * @param conflictResolveStrategy the solution to the conflict
     * @param stateStr the state after the conflict is resolved (if applicable)
     */
    public static void resolveConflict(int conflictResolveStrategy, String stateStr) {
        HighwayLogUtils.LogDebug(TAG, "resolving unity conflict with strategy: "
                + conflictResolveStrategy + " and resolved state: " + stateStr);

        try {
            if (sConflictResolverCallback != null) {
                JSONObject state = null;
                // A null or empty stateStr passes a null state to the callback.
                if (!TextUtils.isEmpty(stateStr)) {
                    state = new JSONObject(stateStr);
                }

                IStateConflictResolver.ConflictResolveStrategy strategy =
                        IStateConflictResolver.ConflictResolveStrategy.values()[conflictResolveStrategy];
                sConflictResolverCallback.onResolve(strategy, state);

                // Cleared only after onResolve returns; if onResolve throws, the callback stays
                // set.
                sConflictResolverCallback = null;
            } else {
                HighwayLogUtils.LogError(TAG, "Can't resolve conflict because resolver " +
                        "callback is null!");
            }
        } catch (JSONException e) {
            HighwayLogUtils.LogError(TAG, "Couldn't create JSON from state srt. Can't " +
                    "resolve conflicts. error: " + e.getMessage());
        }
    }

}
