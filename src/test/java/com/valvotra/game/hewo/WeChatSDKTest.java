/*
 * Checks WeChatSDK against WeChatApp on a Robolectric phone: each test calls WeChatSDK as Unity
 * would, reads the request that reached WeChat, and answers it so that the entry activity reports
 * back to Unity and shows a toast. Reset runs before every test because WeChatSDK keeps its state
 * in static fields. Answered checks the three results of an answer in one place: the activity
 * finished, the next Unity message and the latest toast.
 */
package com.valvotra.game.hewo;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;
import com.valvotra.game.hewo.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatSDKTest {
    /**
     * Every share here uses this scene, and the webpage test checks that it arrives unchanged.
     */
    private static final int SCENE = SendMessageToWX.Req.WXSceneTimeline;

    @Before
    public void Reset() throws Exception {
        // wxAPI is private and static, so it is cleared by reflection with a null target; APP_ID
        // is cleared too, or a later test's Init would keep an earlier test's id.
        Field its_api = WeChatSDK.class.getDeclaredField("wxAPI");
        its_api.setAccessible(true);
        its_api.set(null, null);
        WeChatSDK.APP_ID = null;
        UnityPlayer.Messages.clear();
        // A fresh activity per test, because the plug-in finds its host and shows toasts through
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void Ready() throws Exception {
        WeChatApp.Install();
        WeChatSDK.Init("wxA");
    }

    private static Bundle Sent() {
        return WeChatApp.Request().getExtras();
    }

    private static void Answered(Activity its_activity, String its_unity, String its_toast) {
        assertTrue(its_activity.isFinishing());
        // Messages are consumed from the front, so consecutive checks see consecutive callbacks;
        // an empty list matches an expected null.
        assertEquals(its_unity, UnityPlayer.Messages.isEmpty() ? null : UnityPlayer.Messages.remove(0));
        assertEquals(its_toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only errCode is set, so a reused login response keeps its code c0de across answers.
     */
    private static void Answered(BaseResp its_resp, int its_code, String its_unity, String its_toast) throws Exception {
        its_resp.errCode = its_code;
        Answered(WeChatApp.Answer(its_resp), its_unity, its_toast);
    }

    private static Bitmap Thumb(Bundle its_sent) {
        // The thumbnail travels as PNG bytes under this key; decoding them proves they form an
        // image and gives its size.
        byte[] its_png = its_sent.getByteArray("_wxobject_thumbdata");
        return BitmapFactory.decodeByteArray(its_png, 0, its_png.length);
    }

    @Test
    public void InitRegistersOnlyTheFirstId() throws Exception {
        WeChatApp.Install();
        WeChatSDK.Init("");
        WeChatSDK.Init(null);
        // Neither the empty nor the null id counts, so nothing is registered and a share sends
        // nothing.
        assertTrue(WeChatSDK.NotInstalled(true));
        assertEquals("微信SDK未初始化", ShadowToast.getTextOfLatestToast());
        WeChatSDK.ShareTextReq(SCENE, "hi");
        assertNull(WeChatApp.Request());
        WeChatSDK.Init("wxA");
        WeChatSDK.Init("wxB");
        assertEquals("weixin://registerapp?appid=wxA", WeChatApp.Registration());
        assertEquals("wxA", WeChatSDK.APP_ID);
    }

    @Test
    public void NotInstalledUntilWeChatIs() throws Exception {
        WeChatSDK.Init("wxA");
        assertTrue(WeChatSDK.NotInstalled(true));
        assertEquals("未检测到微信，请先安装该软件", ShadowToast.getTextOfLatestToast());
        WeChatSDK.LoginReq("Obj", "OnLogin", "s1");
        assertNull(WeChatApp.Request());
        WeChatApp.Install();
        assertFalse(WeChatSDK.NotInstalled(true));
    }

    @Test
    public void LoginBringsTheCodeOrNothing() throws Exception {
        Ready();
        WeChatSDK.LoginReq("Obj", "OnLogin", "s1");
        Bundle its_sent = Sent();
        assertEquals("snsapi_userinfo", its_sent.getString("_wxapi_sendauth_req_scope"));
        assertEquals("s1", its_sent.getString("_wxapi_sendauth_req_state"));
        SendAuth.Resp its_resp = new SendAuth.Resp();
        its_resp.code = "c0de";
        // Only ERR_OK passes the code to Unity; the three other codes here send an empty message
        // and a toast.
        Answered(its_resp, ERR_OK, "Obj.OnLogin(c0de)", null);
        Answered(its_resp, ERR_AUTH_DENIED, "Obj.OnLogin()", "用户拒绝授权");
        Answered(its_resp, ERR_USER_CANCEL, "Obj.OnLogin()", "用户取消授权");
        Answered(its_resp, ERR_COMM, "Obj.OnLogin()", "授权异常");
        // the next answer to a live instance
        Activity its_live = Robolectric.buildActivity(WXEntryActivity.class).setup().newIntent(WeChatApp.Answer(its_resp).getIntent()).get();
        // Drops the message from the answer that only supplied the intent.
        UnityPlayer.Messages.remove(0);
        Answered(its_live, "Obj.OnLogin()", "授权异常");
        WeChatSDK.APP_ID = null; // the process was recreated while in WeChat
        // With APP_ID gone even ERR_OK gives Unity nothing, and the latest toast is still the
        // earlier error.
        Answered(its_resp, ERR_OK, null, "授权异常");
    }

    @Test
    public void PayBringsTheErrCode() throws Exception {
        Ready();
        WeChatSDK.PayReq("Obj", "OnPay", "partner", "prepay", "nonce", "1412000000", "sign");
        Bundle its_sent = Sent();
        // Key and value pairs: i steps by 2, so i = 0 checks _wxapi_payreq_appid against wxA.
        String[] its_fields = {"appid", "wxA", "partnerid", "partner", "prepayid", "prepay", "packagevalue", "Sign=WXPay", "noncestr", "nonce", "timestamp", "1412000000", "sign", "sign"};
        for (int i = 0; i < its_fields.length; i += 2)
            assertEquals(its_fields[i + 1], its_sent.getString("_wxapi_payreq_" + its_fields[i]));
        // The ERR_COMM answer reaches Unity as -1; the codes pass as numbers, -2 for cancel and 0
        // for success.
        Answered(WeChatApp.AnswerPay(), "Obj.OnPay(-1)", "支付失败，其他异常情形");
        // This earlier toast is no longer the latest, so it is looked up among all toasts shown.
        assertTrue(ShadowToast.showedToast("微信支付..."));
        Answered(new PayResp(), ERR_USER_CANCEL, "Obj.OnPay(-2)", "用户取消支付");
        Answered(new PayResp(), ERR_OK, "Obj.OnPay(0)", "微信支付成功");
    }

    @Test
    public void ShareWebpageWithTheIcon() throws Exception {
        Ready();
        WeChatSDK.ShareWebpageReq(SCENE, "https://example.com", "Title", "Desc");
        Bundle its_sent = Sent();
        assertEquals("https://example.com", its_sent.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("Title", its_sent.getString("_wxobject_title"));
        assertEquals("Desc", its_sent.getString("_wxobject_description"));
        assertEquals(SCENE, its_sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertNotNull(Thumb(its_sent));
    }

    @Test
    public void ShareText() throws Exception {
        Ready();
        WeChatSDK.ShareTextReq(SCENE, "hello");
        assertEquals("hello", Sent().getString("_wxtextobject_text"));
    }

    @Test
    public void ShareImageWithAScaledThumbnail() throws Exception {
        Ready();
        File its_file = File.createTempFile("shot", ".png");
        // Deleting the new file leaves a path with nothing behind it, so the share must send
        // nothing.
        its_file.delete();
        WeChatSDK.ShareImageReq(SCENE, its_file.getPath(), 16, 12);
        assertNull(WeChatApp.Request());
        try (FileOutputStream its_out = new FileOutputStream(its_file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, its_out);
        }
        // The file holds a 64x48 image, yet the thumbnail must come out at the requested 16x12.
        WeChatSDK.ShareImageReq(SCENE, its_file.getPath(), 16, 12);
        Bundle its_sent = Sent();
        assertEquals(its_file.getPath(), its_sent.getString("_wximageobject_imagePath"));
        Bitmap its_thumb = Thumb(its_sent);
        assertEquals(16, its_thumb.getWidth());
        assertEquals(12, its_thumb.getHeight());
    }

    @Test
    public void ShareMiniProgramRelease() throws Exception {
        Ready();
        WeChatSDK.ShareMinniProgramReq(SCENE, "https://example.com", "gh_1", "pages/index", "Title", "Desc");
        Bundle its_sent = Sent();
        assertEquals("https://example.com", its_sent.getString("_wxminiprogram_webpageurl"));
        assertTrue(its_sent.getString("_wxminiprogram_username").startsWith("gh_1"));
        assertTrue(its_sent.getString("_wxminiprogram_path").startsWith("pages/index"));
        assertEquals(0, its_sent.getInt("_wxminiprogram_type"));
        assertNotNull(Thumb(its_sent));
    }

    @Test
    public void ShareResultOnlyFinishes() throws Exception {
        Ready();
        // A share's answer gives Unity no message and no toast; the activity only finishes.
        Answered(WeChatApp.Answer(new SendMessageToWX.Resp()), null, null);
    }
}
