/*
 * Ends a state sync once any requested state reached the server. It lists the components whose
 * state changed and those that failed to apply it; both lists are empty when no state was applied.
 */
package com.dralatec.sync.events;

import java.util.List;

public class StateSyncFinishedEvent {

    public final List<String> StateChangedComponents;
    public final List<String> StateChangeFailedComponents;

    public StateSyncFinishedEvent(List<String> stateChangedComponents,
                                  List<String> stateChangeFailedComponents) {
        StateChangedComponents = stateChangedComponents;
        StateChangeFailedComponents = stateChangeFailedComponents;
    }
}
