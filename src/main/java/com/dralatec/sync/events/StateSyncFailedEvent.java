/*
 * State sync could not reach or read the server; GrowSync posts it only with SERVER_ERROR.
 */
package com.dralatec.sync.events;

public class StateSyncFailedEvent {

    public final SyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public StateSyncFailedEvent(SyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
