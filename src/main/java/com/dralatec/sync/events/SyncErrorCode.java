package com.dralatec.sync.events;

/**
 * Why a sync failed; Unity gets the number.
 */
public enum SyncErrorCode {
    /** The server could not be reached or answered badly. */
    SERVER_ERROR(0),
    /** A component could not apply what came. */
    UPDATE_FAILED(1);

    /**
     * This is the number Unity receives, as errorCode.
     */
    private final int mValue;

    SyncErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
