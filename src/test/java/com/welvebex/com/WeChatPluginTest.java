package com.welvebex.com;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wechatstub.WeChatApp;
import wechatstub.WeChatServers;

/** Starts MainActivity as the game does, with WeChat installed and its servers up. */
@RunWith(RobolectricTestRunner.class)
public abstract class WeChatPluginTest {

	protected MainActivity main;

	@Before
	public void startGame() throws Exception {
		WeChatServers.start();
		WeChatApp.install(WeChatApp.DEFAULT_VERSION);
		UnityPlayer.messages.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Waits for Unity to get its n-th message (from 1) and gives it as "method param". */
	protected static String unity(int n) throws Exception {
		WeChatApp.waitFor(() -> UnityPlayer.messages.size() >= n, 5000);
		String[] m = UnityPlayer.messages.get(n - 1);
		return m[1] + " " + m[2];
	}
}
