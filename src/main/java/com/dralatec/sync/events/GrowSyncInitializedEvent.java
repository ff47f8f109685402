/*
 * Posted once a server URL is set and all components are ready.
 */
package com.dralatec.sync.events;

public class GrowSyncInitializedEvent {
}
