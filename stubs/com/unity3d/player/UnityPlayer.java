// Stand-in for the Unity engine, which loads this library and cannot run here: a message to a
// Unity game object is printed as one line instead.
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
