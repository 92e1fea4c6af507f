/*
 * Receives the results WeChat sends back to the app and forwards login and pay outcomes to Unity.
 * Each intent goes through InitAPI, which hands it to the SDK, and the SDK then calls onResp on
 * this activity. onResp reads the callback target that WeChatSDK.LoginReq or PayReq last stored in
 * the static GameObjectName and CallBackFuncName fields, calls Unity with a code or error number,
 * and closes the activity.
 */
package com.valvotra.game.hewo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mobile.common.UnityToAndroid;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvotra.game.hewo.WeChatSDK;

/** 微信登录与支付回调结果的Activity */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	/**
	 * Created lazily per activity instance with the id saved by WeChatSDK.Init and reused for
	 * later intents.
	 */
	private IWXAPI wxAPI;

	/** unity回调GameObjectName */
	public static String GameObjectName = "GameObjectName";
	/** unity回调CallBackFuncName */
	public static String CallBackFuncName = "WXCallBack";

	/**
	 * Every intent, from onCreate or onNewIntent, reaches handleIntent. With no APP_ID (the process
	 * was recreated while in WeChat, so Unity is not running) the activity only closes.
	 */
	public void InitAPI(Intent intent){
		//一定要找到APP_ID，而且当前不为空
		if(WeChatSDK.APP_ID == null){ finish(); return; }

		if(wxAPI == null) wxAPI = WXAPIFactory.createWXAPI(this, WeChatSDK.APP_ID);
		wxAPI.handleIntent(intent, this);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//注册当前实例
		InitAPI(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent now being handled.
		setIntent(intent);
		//注册当前实例
		InitAPI(intent);
	}

	/**
	 * Requests started from WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {

	}
	
	@Override
	public void onResp(BaseResp resp) {
		String result = "";
		switch (resp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:                    //当发起登录请求
				try{
					// Unity always receives a string: the auth code on success, or an empty string
					// on any failure or when the cast throws, after a toast naming denial, cancel
					// or a general error.
					if (resp.errCode == BaseResp.ErrCode.ERR_OK)
						result = ((SendAuth.Resp) resp).code;
					else{
						String str = "授权异常";
						if(resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED)
							str = "用户拒绝授权";
						else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
							str = "用户取消授权";
						Toast.makeText(this,str, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e){
					Log.d("Unity3D", "login_exception = " + e);
				}
				UnityToAndroid.callUnity(GameObjectName,CallBackFuncName,result);
				finish();
			break;
			// Unity gets the raw errCode as text, e.g. "0" for success or "-2" when the user
			// cancels, while the toasts only inform the player.
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				UnityToAndroid.showToast("微信支付...");
				Log.d("Unity3D", "onPayFinish, errCode = " + resp.errCode);
				String its_msg = "支付失败，其他异常情形";
				if(resp.errCode == BaseResp.ErrCode.ERR_OK)
					its_msg = "微信支付成功";
				else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
					its_msg = "用户取消支付";
					
				UnityToAndroid.showToast(its_msg);
				UnityToAndroid.callUnity(GameObjectName, CallBackFuncName, String.valueOf(resp.errCode));
				finish();
			break;
			// Any other response type only closes the activity without calling Unity.
			default:
				finish();
			break;
		}
	}

}
