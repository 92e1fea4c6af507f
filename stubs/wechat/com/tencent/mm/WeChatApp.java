// Stand-in for the WeChat app (package com.tencent.mm) on a Robolectric phone: it installs itself as the
// real OpenSDK checks it, shows what the SDK sent it, and answers as the app does. Not part of the plug-in.
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    private static Application App() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts WeChat on the phone, signed as the SDK expects; without it WeChat is absent. */
    public static void Install() throws Exception {
        Field its_signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        its_signature.setAccessible(true);
        PackageInfo its_info = new PackageInfo();
        its_info.packageName = PACKAGE;
        its_info.signatures = new Signature[]{new Signature((String) its_signature.get(null))};
        its_info.applicationInfo = new ApplicationInfo();
        its_info.applicationInfo.packageName = PACKAGE;
        Bundle its_meta = its_info.applicationInfo.metaData = new Bundle();
        its_meta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        its_meta.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntryActivity");
        shadowOf(App().getPackageManager()).installPackage(its_info);
    }

    /** What the game last registered with WeChat (weixin://registerapp?appid=...), or null. */
    public static String Registration() {
        String its_last = null;
        for (Intent its_intent : shadowOf(App()).getBroadcastIntents())
            if ("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(its_intent.getAction()))
                its_last = its_intent.getStringExtra("_mmessage_content");
        return its_last;
    }

    /** The last request that reached WeChat since the previous call, or null. */
    public static Intent Request() {
        Intent its_last = null;
        for (Intent its_intent; (its_intent = shadowOf(App()).getNextStartedActivity()) != null; )
            if (PACKAGE.equals(its_intent.getComponent().getPackageName()))
                its_last = its_intent;
        // The SDK sends through one PendingIntent: Android replaces its extras at each send, Robolectric merges them.
        ShadowPendingIntent.reset();
        return its_last;
    }

    /** Answers the game as WeChat does, and returns the game's activity that the answer started. */
    public static Activity Answer(BaseResp its_resp) throws Exception {
        MMessageActV2.Args its_args = new MMessageActV2.Args();
        its_args.targetPkgName = App().getPackageName();
        its_args.targetClassName = its_args.targetPkgName + (its_resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
        its_args.bundle = new Bundle();
        its_resp.toBundle(its_args.bundle);
        its_args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(new ContextWrapper(App()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, its_args);
        Intent its_intent = shadowOf(App()).getNextStartedActivity();
        ShadowPendingIntent.reset();
        ActivityInfo its_target = App().getPackageManager().resolveActivity(its_intent, 0).activityInfo;
        String its_class = its_target.targetActivity != null ? its_target.targetActivity : its_target.name;
        return Robolectric.buildActivity(Class.forName(its_class).asSubclass(Activity.class), its_intent).setup().get();
    }

    /** WeChat here takes no money: a payment always comes back unpaid. */
    public static Activity AnswerPay() throws Exception {
        PayResp its_resp = new PayResp();
        its_resp.errCode = BaseResp.ErrCode.ERR_COMM;
        return Answer(its_resp);
    }
}
