/*
 * Posted before the request to the server's /model path.
 */
package com.dralatec.sync.events;

public class ModelSyncStartedEvent {
}
