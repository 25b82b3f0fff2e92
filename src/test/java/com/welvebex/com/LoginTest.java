/*
 * Tests MainActivity's WeChat login against WeChatApp and WeChatServers. LogToWeChat sends a
 * SendAuth request, WeChatApp answers with a code, and the servers trade that code for tokens and
 * user info, which reach Unity as a Get_USERINFO message while the refresh token is saved to
 * WeChatLog.txt. AutoLogToWeChat reuses that saved token, and WeChatLogOut deletes it. Other tests
 * cover refused logins, requests that WeChat starts itself, and a launch outside the task root.
 */
package com.welvebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.File;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import wechatstub.WeChatApp;
import wechatstub.WeChatServers;

public class LoginTest extends WeChatPluginTest {

	@Test
	public void startRegistersWithWeChatInLandscape() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		// The first broadcast must be the SDK's registration with WeChat, sent while the activity
		// starts.
		assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void logToWeChatSendsUserInfoAndSavesRefreshToken() throws Exception {
		main.LogToWeChat();
		// The limit of 2 splits off only the method name, so spaces inside the JSON stay in
		// got[1].
		String[] got = unity(1).split(" ", 2);
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WeChatApp.received.get(0)).scope);
		assertEquals(MainActivity.Get_USERINFO, got[0]);
		JSONObject user = new JSONObject(got[1]);
		assertEquals(WeChatServers.OPENID, user.getString("userID"));
		assertEquals(WeChatServers.NICKNAME, user.getString("userName"));
		assertEquals(WeChatServers.SEX, user.getString("sex"));
		assertEquals(WeChatServers.HEADIMGURL, user.getString("userIcon"));
		assertEquals(WeChatServers.UNIONID, user.getString("unionid"));
		// The token saved on disk must be the same refresh token reported to Unity, because
		// AutoLogToWeChat later reuses it.
		assertEquals(user.getString("refresh_token"), new FileService(main).read("WeChatLog.txt"));
	}

	@Test
	public void autoLogToWeChatWithSavedTokenSendsUserInfo() throws Exception {
		main.LogToWeChat();
		unity(1);
		main.AutoLogToWeChat();
		// A saved login is first reported as 1, and the user info comes as the third message,
		// after the one from the first login.
		assertEquals("AutoLogToWeChatHandle 1", unity(2));
		assertTrue(unity(3).startsWith(MainActivity.Get_USERINFO + " {\"userID\":\"" + WeChatServers.OPENID));
	}

	@Test
	public void autoLogToWeChatWithRefusedTokenAnswersZero() throws Exception {
		// WeChatServers never issued this token, so the refresh is refused with an errcode, and
		// the 1 is followed by 0.
		new FileService(main).save("WeChatLog.txt", "not-a-token");
		main.AutoLogToWeChat();
		assertEquals("AutoLogToWeChatHandle 1", unity(1));
		assertEquals("AutoLogToWeChatHandle 0", unity(2));
	}

	@Test
	public void autoLogToWeChatWhileNetworkFailsAnswersZero() throws Exception {
		new FileService(main).save("WeChatLog.txt", "saved-token");
		// With the servers stopped the connection fails instead of getting an answer, and Unity
		// must still get 0 after 1.
		WeChatServers.stop();
		main.AutoLogToWeChat();
		assertEquals("AutoLogToWeChatHandle 1", unity(1));
		assertEquals("AutoLogToWeChatHandle 0", unity(2));
	}

	@Test
	public void launchOutsideTaskRootCallsSuperAndFinishes() {
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class);
		// A shadow that is not the task root imitates a second launch on top of a running game.
		shadowOf(again.get()).setIsTaskRoot(false);
		again.create();
		// Android throws SuperNotCalledException after onCreate unless this is set
		assertTrue(ReflectionHelpers.getField(again.get(), "mCalled"));
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void weChatLogOutDeletesSavedLoginSoAutoLoginAnswersZero() throws Exception {
		main.LogToWeChat();
		unity(1);
		main.WeChatLogOut();
		assertFalse(new File(main.getFilesDir(), "WeChatLog.txt").exists());
		main.AutoLogToWeChat();
		assertEquals("AutoLogToWeChatHandle 0", unity(2));
	}

	@Test
	public void refusedLoginsShowTheirToasts() throws Exception {
		int[] codes = { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED,
				BaseResp.ErrCode.ERR_UNSUPPORT, BaseResp.ErrCode.ERR_SENT_FAILED };
		// Toasts pair with codes by index; each login in the loop must show its own toast before
		// the next one starts.
		String[] toasts = { "授权取消", "授权关闭", "不支持微信登录", "返回未知错误：null" };
		for (int i = 0; i < codes.length; i++) {
			WeChatApp.authErrCode = codes[i];
			main.LogToWeChat();
			// The count is taken before the wait, so the wait ends only on a toast shown after
			// this call.
			int shown = ShadowToast.shownToastCount();
			WeChatApp.waitFor(() -> ShadowToast.shownToastCount() > shown, 5000);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// A condition that never holds just pumps for 300 ms, giving late messages time to arrive
		// before the check that none reached Unity.
		WeChatApp.waitFor(() -> false, 300);
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void requestsFromWeChatShowTheirToasts() throws Exception {
		GetMessageFromWX.Req get = new GetMessageFromWX.Req();
		get.openId = "get-openid";
		// The request goes to the app's WXEntryActivity as WeChat would send it, and the toast
		// must carry its openId.
		WeChatApp.request(get);
		WeChatApp.waitFor(() -> ShadowToast.shownToastCount() == 1, 5000);
		assertEquals("从微信得到消息 ： get-openid", ShadowToast.getTextOfLatestToast());
		ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
		show.openId = "show-openid";
		show.message = new WXMediaMessage();
		WeChatApp.request(show);
		WeChatApp.waitFor(() -> ShadowToast.shownToastCount() == 2, 5000);
		assertEquals("显示微信发来的消息 ： show-openid", ShadowToast.getTextOfLatestToast());
	}
}
