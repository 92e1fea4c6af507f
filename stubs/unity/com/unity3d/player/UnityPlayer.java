// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer from Unity's classes.jar): Unity is
// the host engine that loads the plug-in and is not rebuilt. It holds only what the plug-in uses.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** The activity that Unity runs in; the host sets it. */
    public static Activity currentActivity;

    /** What Unity received, in order, each as "gameObject.method(message)". */
    public static final List<String> Messages = new ArrayList<String>();

    /** Hands a message to a method of a GameObject in the running scene. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String call = gameObject + "." + method + "(" + message + ")";
        System.out.println("Unity received " + call);
        Messages.add(call);
    }
}
