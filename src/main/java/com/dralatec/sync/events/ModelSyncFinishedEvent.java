/*
 * A meta-data sync with no failures, listing the components whose meta-data changed, possibly
 * none.
 */
package com.dralatec.sync.events;

import java.util.List;

public class ModelSyncFinishedEvent {

    public final List<String> ModelChangedComponents;

    public ModelSyncFinishedEvent(List<String> modelChangedComponents) {
        ModelChangedComponents = modelChangedComponents;
    }
}
