/*
 * Plays Unity's side in one run: it sets the activity the plug-in looks for, installs WeChatApp,
 * then calls each WeChatSDK entry point as a game might and prints what reached WeChat after each
 * call. Answers go back to the GameObject named WeChat, and UnityPlayer prints each callback it
 * receives.
 */
package com.valvotra.game.hewo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Does Unity's part: calls the plug-in as the game's C# would, with the WeChat stand-in installed. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void UnityCallsThePlugin() throws Exception {
        // UnityToAndroid reads the host activity from this field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        WeChatApp.Install();
        int its_scene = SendMessageToWX.Req.WXSceneSession;

        WeChatSDK.Init("wx0123456789abcdef");
        System.out.println("Init reached WeChat: " + WeChatApp.Registration());
        WeChatSDK.LoginReq("WeChat", "OnLogin", "state42");
        Show("LoginReq");
        // WeChat answers the login with a code, which is expected to reach WeChat.OnLogin.
        SendAuth.Resp its_login = new SendAuth.Resp();
        its_login.code = "0a1B2c3D";
        WeChatApp.Answer(its_login);

        WeChatSDK.PayReq("WeChat", "OnPay", "1900000109", "wx201410272009395522657a690389285100", "5K8264ILTKCH16CQ", "1412000000", "C380BEC2BFD727A4B6845133519F3AD6");
        Show("PayReq");
        // This payment answer always carries ERR_COMM.
        WeChatApp.AnswerPay();

        WeChatSDK.ShareWebpageReq(its_scene, "https://example.com/hewo", "Hewo", "Come and play");
        Show("ShareWebpageReq");
        WeChatSDK.ShareTextReq(its_scene, "Hello from Hewo");
        Show("ShareTextReq");
        // ShareImageReq needs a real image file; this one is 64x48, and its thumbnail is requested
        // at 32x24.
        File its_png = File.createTempFile("shot", ".png");
        try (FileOutputStream its_out = new FileOutputStream(its_png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, its_out);
        }
        WeChatSDK.ShareImageReq(its_scene, its_png.getPath(), 32, 24);
        Show("ShareImageReq");
        WeChatSDK.ShareMinniProgramReq(its_scene, "https://example.com/hewo", "gh_d43f693ca31f", "pages/index", "Hewo", "Come and play");
        Show("ShareMinniProgramReq");
    }

    private static void Show(String its_call) {
        // Request drains what was started since the previous call, so each Show prints only the
        // request sent by the call just before it.
        Intent its_request = WeChatApp.Request();
        System.out.println(its_call + " reached WeChat:");
        Bundle its_extras = its_request.getExtras();
        // Sorted keys keep the printout stable; only non-null _wx extras print, and byte arrays
        // such as the thumbnail show as their length.
        for (String its_key : new TreeSet<>(its_extras.keySet())) {
            Object its_value = its_extras.get(its_key);
            if (its_key.startsWith("_wx") && its_value != null)
                System.out.println("  " + its_key + " = " + (its_value instanceof byte[] ? ((byte[]) its_value).length + " bytes" : its_value));
        }
    }
}
