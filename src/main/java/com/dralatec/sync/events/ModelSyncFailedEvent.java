/*
 * Failed meta-data sync: SERVER_ERROR with the exception's message, or UPDATE_FAILED naming the
 * failed components.
 */
package com.dralatec.sync.events;

public class ModelSyncFailedEvent {

    public final SyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public ModelSyncFailedEvent(SyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
