// Stand-in for the WeChat app under Robolectric: installed as package com.tencent.mm, it reads the
// requests that the real OpenSDK sends it (started activities) and answers through the SDK's own
// message format into the app's wxapi entry activities. It also starts the app's own activities that
// were asked for, as Android would. Pay answers "cancelled" unless a test's own call sets pays.
package wechatstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class WeChatApp {

	public static final String PACKAGE = "com.tencent.mm";
	public static final int DEFAULT_VERSION = 0x28000000;

	/** Every request WeChat got, in order. */
	public static final List<BaseReq> received = new CopyOnWriteArrayList<BaseReq>();
	/** How WeChat answers a login (BaseResp.ErrCode), and whether the user pays. */
	public static int authErrCode;
	public static boolean pays;
	public static boolean launched;

	/** Installs WeChat reporting this OPEN_SDK_VERSION, with its answers back at their defaults. */
	public static void install(int version) {
		received.clear();
		authErrCode = BaseResp.ErrCode.ERR_OK;
		pays = launched = false;
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", version);
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				"com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
		shadowOf(app().getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(PACKAGE, "com.tencent.mm.ui.LauncherUI");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, main);
	}

	public static void uninstall() {
		shadowOf(app().getPackageManager()).removePackage(PACKAGE);
	}

	/** Sends the app a request of WeChat's own (GetMessageFromWX.Req, ShowMessageFromWX.Req). */
	public static void request(BaseReq req) throws Exception {
		Bundle b = new Bundle();
		req.toBundle(b);
		deliver(b, ".wxapi.WXEntryActivity");
	}

	/** Runs what was started: WeChat takes its requests, the app's own activities are created. */
	public static void pump() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			ComponentName c = intent.getComponent();
			if (c == null) continue;
			if (c.getPackageName().equals(PACKAGE)) {
				receive(intent);
			} else {
				Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent).setup();
			}
		}
	}

	/** Pumps until the condition holds or the time is up; says whether it held. */
	public static boolean waitFor(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	private static void receive(Intent intent) throws Exception {
		Bundle b = intent.getExtras();
		switch (b == null ? 0 : b.getInt("_wxapi_command_type")) {
		case ConstantsAPI.COMMAND_SENDAUTH: {
			SendAuth.Req req = new SendAuth.Req(b);
			received.add(req);
			System.out.println("WeChat got a login request: scope " + req.scope + ", state " + req.state);
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = authErrCode;
			resp.state = req.state;
			// Real WeChat first asks the user to confirm; this stub answers at once with
			// authErrCode, and only an ERR_OK answer carries a code.
			if (authErrCode == BaseResp.ErrCode.ERR_OK) resp.code = WeChatServers.issueCode();
			answer(resp, req, ".wxapi.WXEntryActivity");
			break;
		}
		case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: {
			SendMessageToWX.Req req = new SendMessageToWX.Req(b);
			received.add(req);
			String what = req.message.mediaObject instanceof WXWebpageObject
					? "web page " + ((WXWebpageObject) req.message.mediaObject).webpageUrl
					: "image " + size(((WXImageObject) req.message.mediaObject).imageData);
			System.out.println("WeChat got a share to the " + (req.scene == SendMessageToWX.Req.WXSceneSession ? "chat" : "timeline")
					+ ": " + what + ", title " + req.message.title + ", description " + req.message.description
					+ ", thumb " + size(req.message.thumbData));
			// The share is answered at once with a default response, while real WeChat lets the
			// user choose to send or cancel.
			answer(new SendMessageToWX.Resp(), req, ".wxapi.WXEntryActivity");
			break;
		}
		case ConstantsAPI.COMMAND_PAY_BY_WX: {
			PayReq req = new PayReq();
			req.fromBundle(b);
			received.add(req);
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("appid", req.appId);
			fields.put("partnerid", req.partnerId);
			fields.put("prepayid", req.prepayId);
			fields.put("package", req.packageValue);
			fields.put("noncestr", req.nonceStr);
			fields.put("timestamp", req.timeStamp);
			boolean valid = req.appId != null && req.appId.equals(WeChatServers.prepayIds.get(req.prepayId))
					&& WeChatServers.sign(fields).equals(req.sign);
			System.out.println("WeChat got a PayReq: " + fields + ", sign " + req.sign + (valid ? "" : " (refused)"));
			PayResp resp = new PayResp();
			resp.prepayId = req.prepayId;
			// Real WeChat shows its pay screen and lets the user decide. This stub answers at
			// once: ERR_COMM when the appid or sign doesn't match what WeChatServers issued,
			// otherwise ERR_OK if pays is set and ERR_USER_CANCEL if not.
			resp.errCode = !valid ? BaseResp.ErrCode.ERR_COMM : pays ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
			answer(resp, req, ".wxapi.WXPayEntryActivity");
			break;
		}
		default:
			// Any other command, and an intent without extras, is counted only as a launch.
			launched = true;
			System.out.println("WeChat was launched");
		}
	}

	/** An image's width x height, or "none". */
	public static String size(byte[] image) {
		Bitmap bmp = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
		return bmp == null ? "none" : bmp.getWidth() + "x" + bmp.getHeight();
	}

	private static void answer(BaseResp resp, BaseReq req, String entry) throws Exception {
		resp.transaction = req.transaction;
		Bundle b = new Bundle();
		resp.toBundle(b);
		deliver(b, entry);
	}

	private static void deliver(Bundle b, String entry) throws Exception {
		b.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app().getPackageName();
		args.targetClassName = args.targetPkgName + entry;
		args.content = "weixin://sendresp?appid=" + args.targetPkgName;
		args.bundle = b;
		Context wechat = app().createPackageContext(PACKAGE, 0);
		MMessageActV2.send(wechat, args);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
