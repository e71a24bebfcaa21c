/*
 * Tests the Unity bridge Plugin the way a game's scripts use it, with string arguments, and reads
 * its replies from the UnityPlayer stub's message list. Each test clears the plugin's private
 * static instance by reflection, gives UnityPlayer a new activity and calls init against a
 * loopback server, so getInstance builds the plugin afresh. Replies are onEnableContent,
 * onRedeemComplete and onRedeemFailed messages to the game object named in init.
 */
package com.brameno.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import voucherapi.VoucherApiServer;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	VoucherApiServer server;
	Plugin plugin;

	@Before
	public void setUp() throws Exception {
		server = VoucherApiServer.start(0, "key", "secret");
		// A new game: Unity's player activity, and a plugin made afresh for it.
		Field thePlugin = Plugin.class.getDeclaredField("thePlugin");
		// The field is private, so reflection is needed; without this reset getInstance would
		// return the plugin made for an earlier test.
		thePlugin.setAccessible(true);
		thePlugin.set(null, null);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.messages.clear();
		plugin = Plugin.getInstance();
		plugin.init("Game", "key", "secret", server.getUrl().toString());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The next message that Unity receives, as "gameObject method payload"; null after 5 s. */
	String next() throws Exception {
		for (int i = 0; i < 500; i++) {
			// Runs whatever the plugin has posted to the main looper before each check; 500 rounds
			// of 10 ms give the 5 s limit.
			shadowOf(Looper.getMainLooper()).idle();
			if (!UnityPlayer.messages.isEmpty()) {
				String[] m = UnityPlayer.messages.remove(0);
				return m[0] + " " + m[1] + " " + m[2];
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void transactionalRedemptionThenCommit() throws Exception {
		plugin.redeemForAppsFlyer("Transactional", "{\"campaign\":\"brameno_cmp_42\"}");
		String message = next();
		assertTrue(message, message.startsWith("Game onEnableContent "));
		// 21 is the length of "Game onEnableContent ", so what remains is the JSON payload.
		JSONObject app = new JSONObject(message.substring(21)).getJSONObject("app");
		assertEquals(server.getUrl() + "/appsflyer/", app.getString("commitUrl"));

		// names() gives the codes as a JSON array string, such as ["BRM42-1","BRM42-2"], which is
		// the form commit takes and onRedeemComplete echoes.
		String codes = app.getJSONObject("vouchers").names().toString();
		plugin.commit(app.getString("commitUrl"), codes);
		assertEquals("Game onRedeemComplete " + codes, next());
	}

	@Test
	public void quickRedemptionReturnsNoCodes() throws Exception {
		plugin.redeemForKochava("Quick", "{\"campaign\":\"brameno_cmp_7\"}");
		assertTrue(next().startsWith("Game onEnableContent {\"app\":{\"vouchers\":{\"BRM7-"));
		// A quick grant is already redeemed on the server, so no onRedeemComplete follows, and
		// this next waits the full 5 s and returns null.
		assertEquals(null, next());
	}

	@Test
	public void errorsReachOnRedeemFailed() throws Exception {
		plugin.redeemForAdjust("Slow", "{\"campaign\":\"brameno_cmp_7\"}");
		// Enum.valueOf rejects the unknown name, and the message of its IllegalArgumentException
		// reaches onRedeemFailed unchanged.
		assertEquals("Game onRedeemFailed No enum constant com.brameno.AttributionHandler.RedeemMethod.Slow", next());
		plugin.redeemForInstallReferrer("Slow");
		assertEquals("Game onRedeemFailed No enum constant com.brameno.AttributionHandler.RedeemMethod.Slow", next());
		// redeemForDeepLink takes no link and reads the activity's intent, so the intent is set
		// first.
		plugin.getContext().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open?brameno_cmp_7")));
		plugin.redeemForDeepLink("Slow");
		assertEquals("Game onRedeemFailed No enum constant com.brameno.AttributionHandler.RedeemMethod.Slow", next());
		plugin.init("Game", "key", "secret", "api.example");
		// java.net.URL rejects a URL without a scheme, and init reports that MalformedURLException
		// through onRedeemFailed.
		assertEquals("Game onRedeemFailed no protocol: api.example", next());
	}

	@Test
	public void installStateIsZeroThenOne() {
		assertEquals(0, plugin.testAndSetInstallState());
		// Reports the same install record as AttributionHandler, as an int: 0 on the first call,
		// then 1.
		assertEquals(1, plugin.testAndSetInstallState());
	}
}
