package com.welvebex.com;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import wechatstub.WeChatApp;
import wechatstub.WeChatServers;

/**
 * Does Unity's part: starts MainActivity as the game would, calls the methods named by -Dcall
 * (comma-separated, in order; -Darg.NAME, else -Darg, is the argument of one that takes one), waits for the work
 * they start, and prints what reached Unity, the toasts shown and what was sent to WeChat.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		WeChatServers.start();
		WeChatApp.install(WeChatApp.DEFAULT_VERSION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String call : System.getProperty("call", "WeChatLogOut").split(",")) {
			String arg = System.getProperty("arg." + call, System.getProperty("arg"));
			Method method = Arrays.stream(MainActivity.class.getMethods()).filter(m -> m.getName().equals(call)).findFirst().get();
			boolean takesArg = method.getParameterCount() == 1;
			System.out.println("Unity -> MainActivity." + call + "(" + (takesArg ? arg : "") + ")");
			method.invoke(main, takesArg ? new Object[] { arg } : new Object[0]);
			settle();
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		System.out.println("Saved login: " + (new File(main.getFilesDir(), "WeChatLog.txt").exists() ? "kept" : "none"));
	}

	/** Runs the work until nothing new has happened for a second. */
	private static void settle() throws Exception {
		long[] last = { 0, System.currentTimeMillis() };
		WeChatApp.waitFor(() -> {
			long seen = UnityPlayer.messages.size() + WeChatApp.received.size()
					+ shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
			if (seen != last[0]) {
				last[0] = seen;
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - last[1] > 1000;
		}, 15000);
	}
}
