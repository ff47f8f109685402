/*
 * Posted when the server's /state/reset request fails; the components then keep their state.
 */
package com.dralatec.sync.events;

public class StateResetFailedEvent {

    public final SyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public StateResetFailedEvent(SyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
