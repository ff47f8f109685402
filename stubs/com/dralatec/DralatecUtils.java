// Stand-in for the core SDK's log: each line goes to stdout as "tag: msg", errors marked ERROR.
package com.dralatec;

public class DralatecUtils {

    public static void LogDebug(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

    public static void LogError(String tag, String msg) {
        System.out.println("ERROR " + tag + ": " + msg);
    }
}
