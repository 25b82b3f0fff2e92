/*
 * Tests sharing to WeChat: web pages and image files sent as SendMessageToWX requests to the chat
 * or the timeline, the thumbnails made for them, opening WeChat, and the check for timeline
 * support against the WeChat version installed. Each check reads the requests that WeChatApp
 * recorded.
 */
package com.welvebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import wechatstub.WeChatApp;

public class ShareTest extends WeChatPluginTest {

	/**
	 * Waits up to 5 s for the n-th request to reach WeChatApp, counting from 1, and fails the test
	 * if it never arrives.
	 */
	private static SendMessageToWX.Req share(int n) throws Exception {
		assertTrue(WeChatApp.waitFor(() -> WeChatApp.received.size() >= n, 5000));
		return (SendMessageToWX.Req) WeChatApp.received.get(n - 1);
	}

	@Test
	public void shareWebPageGoesToChatForSessionElseTimeline() throws Exception {
		main.ShareWebPage("{\"url\":\"https://example.com/p\",\"title\":\"T\",\"des\":\"D\",\"isSession\":\"WXSceneSession\"}");
		SendMessageToWX.Req req = share(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("https://example.com/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("T", req.message.title);
		assertEquals("D", req.message.description);
		// The web page thumb must decode as a 150x150 image.
		assertEquals("150x150", WeChatApp.size(req.message.thumbData));
		main.ShareWebPage("{\"url\":\"https://example.com/p\",\"title\":\"T\",\"des\":\"D\",\"isSession\":\"WXSceneTimeline\"}");
		// Any isSession value other than WXSceneSession must send the page to the timeline.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, share(2).scene);
	}

	@Test
	public void shareImageSendsImageAndItsThumb() throws Exception {
		File file = new File(main.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The real file on disk is 320x180, so its thumb at 160x90 shows halving with the
			// aspect ratio kept.
			Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		main.ShareImageToWX("{\"content\":\"" + file + "\",\"isSession\":\"WXSceneSession\"}");
		SendMessageToWX.Req req = share(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("320x180", WeChatApp.size(((WXImageObject) req.message.mediaObject).imageData));
		assertEquals("160x90", WeChatApp.size(req.message.thumbData));
	}

	@Test
	public void shareImageOfMissingFileSendsNothing() throws Exception {
		// With invalid data disallowed, Robolectric's BitmapFactory returns null for a file it
		// can't read, instead of a placeholder bitmap, so nothing gets shared.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		main.ShareImageToWX("{\"content\":\"" + new File(main.getFilesDir(), "missing.png") + "\",\"isSession\":\"WXSceneSession\"}");
		assertFalse(WeChatApp.waitFor(() -> !WeChatApp.received.isEmpty(), 1000));
	}

	@Test
	public void openWXLaunchesWeChat() throws Exception {
		main.OpenWX();
		// An intent that WeChatApp can't read as a command counts as a launch and sets launched.
		assertTrue(WeChatApp.waitFor(() -> WeChatApp.launched, 5000));
	}

	@Test
	public void checkTimelineSupportedByWeChatVersion() {
		// These two versions sit on either side of the limit: 0x21020001 supports the timeline and
		// 0x21020000 does not.
		WeChatApp.install(0x21020001);
		main.CheckTimelineSupported();
		assertEquals("可以发送到朋友圈 ", ShadowToast.getTextOfLatestToast());
		WeChatApp.install(0x21020000);
		main.CheckTimelineSupported();
		assertEquals("不支持发送到朋友圈", ShadowToast.getTextOfLatestToast());
		// With WeChat not installed, the check must give the same "not supported" toast.
		WeChatApp.uninstall();
		main.CheckTimelineSupported();
		assertEquals("不支持发送到朋友圈", ShadowToast.getTextOfLatestToast());
	}
}
