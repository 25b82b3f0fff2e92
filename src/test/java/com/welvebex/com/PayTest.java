/*
 * Tests SendOrderToWeChat end to end: the order JSON is signed and sent to the unified-order
 * endpoint, the prepay id that comes back is put into a PayReq for WeChatApp, and the pay result
 * reaches Unity as SendOrderToWeChatHandle with its errCode.
 */
package com.welvebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelpay.PayReq;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import wechatstub.WeChatApp;
import wechatstub.WeChatServers;

public class PayTest extends WeChatPluginTest {

	private static String order(String mchSecret) {
		// The body holds < and &, so the order XML must survive them; mch_secret is the key the
		// order is signed with, and WeChatServers accepts only MERCHANT_KEY.
		return "{\"attach\":\"a\",\"body\":\"Coins <x> & y\",\"out_trade_no\":\"T1001\",\"total_fee\":\"600\","
				+ "\"spbill_create_ip\":\"127.0.0.1\",\"notify_url\":\"https://localhost/notify\",\"mch_secret\":\"" + mchSecret + "\"}";
	}

	@Test
	public void orderIsCancelledByDefaultAndPaidWhenTheUserPays() throws Exception {
		main.SendOrderToWeChat(order(WeChatServers.MERCHANT_KEY));
		// WeChatApp.pays starts false, so the first payment ends in ERR_USER_CANCEL (-2).
		assertEquals("SendOrderToWeChatHandle -2", unity(1));
		PayReq req = (PayReq) WeChatApp.received.get(0);
		assertEquals("Sign=WXPay", req.packageValue);
		assertTrue(req.prepayId.startsWith("wx"));
		WeChatApp.pays = true;
		main.SendOrderToWeChat(order(WeChatServers.MERCHANT_KEY));
		assertEquals("SendOrderToWeChatHandle 0", unity(2));
	}

	@Test
	public void orderSignedWithWrongSecretSendsNoPayReq() throws Exception {
		// A wrong key makes the server answer FAIL, so no PayReq is made and nothing reaches Unity
		// within the 1.5 s wait.
		main.SendOrderToWeChat(order("wrong-secret"));
		WeChatApp.waitFor(() -> false, 1500);
		assertTrue(WeChatApp.received.isEmpty());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void emptyOrderShowsItsToast() throws Exception {
		main.SendOrderToWeChat("");
		WeChatApp.waitFor(() -> ShadowToast.shownToastCount() > 0, 5000);
		assertEquals("拉起微信支付失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderTimesAreBeijingTimeOffsetInHours() {
		// Millisecond 0 is midnight UTC, which is 08:00 in Beijing.
		assertEquals("19700101080000", Constants.StampToDate("0", 0));
		assertEquals("19700101070000", Constants.StampToDate("0", -1));
	}
}
