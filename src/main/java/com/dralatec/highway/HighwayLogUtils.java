package com.dralatec.highway;

import com.dralatec.DralatecUtils;

/**
 * Highway's log calls, handed on to the core SDK's log.
 */
public class HighwayLogUtils {

    /**
     * Tag and message pass unchanged to the core log.
     */
    public static void LogDebug(String tag, String msg) {
        DralatecUtils.LogDebug(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        DralatecUtils.LogError(tag, msg);
    }
}
