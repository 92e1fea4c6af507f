package com.mobile.common;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/** 插件与Unity之间的桥: the activity Unity runs in, toasts on it, and messages back to Unity. */
public class UnityToAndroid {

    /** Unity所在的Activity */
    public static Activity getActivity(){
        return UnityPlayer.currentActivity;
    }

    /** 在Unity的Activity上弹出短提示 */
    public static void showToast(final String its_text){
        final Activity its_activity = getActivity();
        its_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(its_activity, its_text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 回调Unity: gameObject.method(message) */
    public static void callUnity(String its_gameObject, String its_method, String its_message){
        UnityPlayer.UnitySendMessage(its_gameObject, its_method, its_message);
    }
}
