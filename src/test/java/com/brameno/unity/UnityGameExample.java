/*
 * Runs one game session from system properties: it picks the launch intent from -Dlink,
 * initialises the plugin against a loopback VoucherApiServer and starts every redemption whose
 * property is given, all with -Dmethod (Transactional by default). It then does what a game's
 * scripts do with transactional grants and commits the codes of each onEnableContent message that
 * carries a commitUrl. It stops once 3 s pass without a new message.
 */
package com.brameno.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import voucherapi.VoucherApiServer;

/**
 * The start: does what Unity and a game's C# scripts do with the plugin, against the voucher API
 * replacement. Run by the README's command with -Dmethod, -Dlink, -Dreferrer, -Dappsflyer,
 * -Dadjust and -Dkochava; every message that Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	@Test
	public void play() throws Exception {
		VoucherApiServer server = VoucherApiServer.start(0, "key", "secret");
		String method = System.getProperty("method", "Transactional");
		String link = System.getProperty("link");
		// Without -Dlink the activity starts from a plain MAIN intent, so there is no deep link to
		// redeem.
		Intent launch = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, launch).setup().get();

		Plugin plugin = Plugin.getInstance();
		plugin.init("Game", "key", "secret", server.getUrl().toString());
		System.out.println("testAndSetInstallState() = " + plugin.testAndSetInstallState());

		if (link != null) plugin.redeemForDeepLink(method);
		if (System.getProperty("referrer") != null) {
			// The store's broadcast, delivered to the receivers that the app's manifest declares
			Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", System.getProperty("referrer"));
			RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
			// Idling the main looper runs the receivers, which store the referrer before
			// redeemForInstallReferrer reads it.
			shadowOf(Looper.getMainLooper()).idle();
			plugin.redeemForInstallReferrer(method);
		}
		if (System.getProperty("appsflyer") != null) plugin.redeemForAppsFlyer(method, System.getProperty("appsflyer"));
		if (System.getProperty("adjust") != null) plugin.redeemForAdjust(method, System.getProperty("adjust"));
		if (System.getProperty("kochava") != null) plugin.redeemForKochava(method, System.getProperty("kochava"));

		// Waits for the answers until none comes for 3 s, committing each unlocked content's vouchers.
		int seen = 0;
		for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			// seen indexes the messages list, which only grows, so each message is handled once,
			// and any new message restarts the 3 s wait.
			for (; seen < UnityPlayer.messages.size(); seen++) {
				quiet = System.currentTimeMillis();
				String[] message = UnityPlayer.messages.get(seen);
				if (!message[1].equals("onEnableContent")) continue;
				JSONObject app = new JSONObject(message[2]).getJSONObject("app");
				// Only grants with a commitUrl are committed; every other message is just printed
				// by the stub.
				if (app.has("commitUrl")) plugin.commit(app.getString("commitUrl"), app.getJSONObject("vouchers").names().toString());
			}
		}
		server.stop();
	}
}
