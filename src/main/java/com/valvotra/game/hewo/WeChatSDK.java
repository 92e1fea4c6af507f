/*
 * Wraps the WeChat open SDK for a Unity game. Init creates and registers one shared IWXAPI client
 * and stores the app id. Every other public method first calls NotInstalled, which stops the
 * request when that client was never created or WeChat is absent. Login and pay requests record
 * the Unity object and method names in WXEntryActivity's static fields, because the answer arrives
 * later in that activity and not here. Share methods build a media object, wrap it in a message
 * with a thumbnail and a timestamped transaction id, and send it to the chosen scene.
 */
package com.valvotra.game.hewo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mobile.common.CommonTools;
import com.mobile.common.UnityToAndroid;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvotra.game.hewo.wxapi.WXEntryActivity;

import java.io.File;

public class WeChatSDK{
    /**
     * Created once by Init and kept for the process; null means Init has not succeeded, which
     * NotInstalled reports the same way as a missing WeChat app.
     */
    private static IWXAPI wxAPI;
    /**
     * Public so WXEntryActivity can create its own client with the same id and PayReq can fill
     * appId; stays null until Init receives a non-empty id.
     */
    public static String APP_ID;

    
    /** 初始化微信SDK */
    public static void Init(String its_app_id){
        // A second Init is ignored even when given a different id, so the first registered id
        // stays in use.
        if(wxAPI != null)return;

        // Rejecting a null or empty id leaves wxAPI null, so later requests stop at NotInstalled
        // instead of using an unregistered client.
        if(its_app_id == null || its_app_id.isEmpty()){
            Log.i("Unity3D","init wechat tool failed ! app_id is empty!");
            return;
        }
        APP_ID = its_app_id;
        wxAPI = WXAPIFactory.createWXAPI(UnityToAndroid.getActivity(), APP_ID);
        boolean result = wxAPI.registerApp(APP_ID);
        Log.i("Unity3D","init wechat tool " + result);
    }
    /** 是否未安装微信
     * @param isPrompt 是否弹出提示
    */
    public static boolean NotInstalled(boolean isPrompt){
        // Checked before isWXAppInstalled so an uninitialized client is never dereferenced; both
        // failures return true, and callers can tell them apart only by the toast.
        if(wxAPI == null){
            if(isPrompt)
                UnityToAndroid.showToast("微信SDK未初始化");
            return true;
        }
        if(!wxAPI.isWXAppInstalled()){
            if(isPrompt)
                UnityToAndroid.showToast("未检测到微信，请先安装该软件");
            return true;
        }
        return false;
    }
    /** 登录请求 */
    public static void LoginReq(String method_obj,String method_name,String e_state){
        if(NotInstalled(true)) return;
        // The callback names must be set before sendReq, because WXEntryActivity.onResp reads them
        // when WeChat answers; each later login or pay call overwrites them.
        WXEntryActivity.GameObjectName = method_obj;
        WXEntryActivity.CallBackFuncName = method_name;
        final SendAuth.Req e_req = new SendAuth.Req();
        // The state string travels with the request unchanged; only the auth code is passed back
        // to Unity.
        e_req.scope = "snsapi_userinfo";
        e_req.state = e_state;
        wxAPI.sendReq(e_req);
    }
    /** 支付请求 
     * @param its_partnerId 微信支付分配的商户号
     * @param its_prepayId 微信返回的支付交易会话ID
     * @param its_nonceStr 随机字符串
     * @param its_timeStamp 时间戳
     * @param its_sign 签名
    */
    public static void PayReq(String method_obj,String method_name,String its_partnerId,String its_prepayId,String its_nonceStr,String its_timeStamp,String its_sign){
        if(NotInstalled(true)) return;

        WXEntryActivity.GameObjectName = method_obj;
        WXEntryActivity.CallBackFuncName = method_name;

        PayReq req = new PayReq();
        // Uses the id stored by Init; the signed fields below are copied as given, and nothing
        // here computes or checks them.
        req.appId = APP_ID;//应用ID
        req.partnerId = its_partnerId;//商户号
        req.prepayId = its_prepayId;//预支付交易ID
        // Fixed package value that the WeChat app pay request uses.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = its_nonceStr;//随机字符串
        req.timeStamp = its_timeStamp;//时间戳
        req.sign = its_sign;
        
		wxAPI.sendReq(req);
    }

    /** 分享网页
     * @param its_share_scene 分享到哪的场景，参考WXScene常量
     * @param its_url 跳转的url
     * @param its_title 分享卡片的标题
     * @param its_description 分享卡片的描述
     */
    public static void ShareWebpageReq(int its_share_scene,String its_url,String its_title,String its_description){
        if(NotInstalled(true)) return;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = its_url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The app icon serves as the card thumbnail and is converted to bytes again on every call.
        msg.thumbData = GetAppIconBytes();
        msg.title = its_title;
        msg.description = its_description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = BuildTransaction("webpage");
        req.message = msg;
        req.scene = its_share_scene;//场景
        wxAPI.sendReq(req);
    }
    /** 分享文字
     * @param its_share_scene 分享到哪的场景，参考WXScene常量
     * @param its_text 分享的文本
     */
    public static void ShareTextReq(int its_share_scene,String its_text){
        if(NotInstalled(true)) return;
        WXTextObject textObj = new WXTextObject();
        textObj.text = its_text;
        WXMediaMessage msg = new WXMediaMessage(textObj);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = BuildTransaction("text");
        req.message = msg;
        req.scene = its_share_scene;//场景
        wxAPI.sendReq(req);
    }

    /** 分享图片
     * @param its_share_scene 分享到哪的场景，参考WXScene常量
     * @param its_img_path 图片的绝对本地路径
     * @param its_width 缩略图的目标宽度
     * @param its_height 缩略图的目标高度
     */
    public static void ShareImageReq(int its_share_scene,String its_img_path,int its_width,int its_height){
        if(NotInstalled(true)) return;
        try{
            // 检查文件是否存在
            File file = new File(its_img_path);
            // A missing file only logs and returns, with no toast, so the Unity side gets no
            // feedback.
            if (!file.exists()) {
                Log.e("Unity3D", "Image file not exists: " + its_img_path);
                return;
            }

            // 创建WXImageObject对象
            WXImageObject imgObj = new WXImageObject();
            // The image is passed by path, so WeChat reads the file itself; the bitmap decoded
            // below is used only for the thumbnail.
            imgObj.imagePath = its_img_path;

            // 创建WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(imgObj);

            // 设置缩略图
            Bitmap originalBitmap = BitmapFactory.decodeFile(its_img_path);
            // Any exception from decoding or shrinking to its_width by its_height is caught below,
            // and then no request is sent.
            msg.thumbData = CommonTools.BitmapToByteAndSmall(originalBitmap,its_width,its_height);

            // 创建SendMessageToWX.Req对象
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = BuildTransaction("img");
            req.message = msg;
            req.scene = its_share_scene;

            // 发送请求
            wxAPI.sendReq(req);

        }catch(Exception e){
            Log.e("Unity3D", "ShareImageToTimeline error: " + e.getMessage());
        }
    }

    /** 分享小程序
     * @param its_share_scene 分享到哪的场景，参考WXScene常量
     * @param its_url 兼容低版本的网页链接
     * @param its_userName 要打开的小程序的原始id
     * @param its_path 你的小程序的页面列表能找到或能跳转到的页面
     * @param its_title 分享卡片的标题
     * @param its_description 分享卡片的描述
     */
    public static void ShareMinniProgramReq(int its_share_scene,String its_url,String its_userName,String its_path,String its_title,String its_description){
        if(NotInstalled(true)) return;

        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = its_url; // 兼容低版本的网页链接
        // Always shares the release build of the mini program.
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版
        miniProgramObj.userName = its_userName;     // 小程序原始id
        miniProgramObj.path = its_path;            //小程序页面列表能找到或能跳转到的页面
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = its_title;                    // 小程序消息title
        msg.description = its_description;               // 小程序消息desc
        msg.thumbData = GetAppIconBytes();                      // 小程序消息封面图片

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = BuildTransaction("miniProgram");
        req.message = msg;
        req.scene = its_share_scene;
        wxAPI.sendReq(req);
        
    }

    /**
     * Appends the current millisecond time to the type, e.g. "img" at 1234 gives "img1234"; two
     * calls of one type in the same millisecond get the same id.
     */
    private static String BuildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }
    /**
     * Chains the icon lookup, drawable-to-bitmap and bitmap-to-bytes steps of CommonTools; used by
     * the webpage and mini program shares.
     */
    private static byte[] GetAppIconBytes(){
        return CommonTools.BitmapToByte(CommonTools.DrawableToBitmap(CommonTools.GetAppIcon()));
    }

}
