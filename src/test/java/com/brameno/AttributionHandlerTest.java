/*
 * Tests AttributionHandler against a VoucherApiServer on loopback. Each test starts a new server,
 * clears the handler singleton and sets the handler up with the server's URL and the key and
 * secret the server accepts. Redemptions answer asynchronously: the App listener puts every
 * completion or failure into a queue, and App.next idles the main looper while polling, so
 * callbacks posted to the main thread still arrive. enableBramenoContent keeps the device object
 * and the codes it unlocked, which the tests compare with the completion and check for the
 * device-ID key each route sends. The stub's static AdvertisingIdClient fields decide which ID the
 * handler finds.
 */
package com.brameno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.brameno.AttributionHandler.RedeemMethod;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import voucherapi.VoucherApiServer;

@RunWith(RobolectricTestRunner.class)
public class AttributionHandlerTest {
	/**
	 * Started afresh on a free port for every test, so granted codes and served devices never
	 * carry over from another test.
	 */
	VoucherApiServer server;
	Activity activity;
	AttributionHandler handler;
	/**
	 * JUnit makes a new test instance per test, so every test gets an empty events queue and an
	 * empty enabled list.
	 */
	App app = new App();

	/** The app's listener: it unlocks every voucher it is given and records what it is told. */
	static class App implements AttributionHandler.EnableContentListener {
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		JSONObject device;
		List<String> enabled = new ArrayList<String>();
		boolean fail;

		/**
		 * Unlocks every voucher: the result is the key set of app's vouchers, so a campaign with
		 * two rewards gives two codes, such as BRM42-1 and BRM42-2.
		 */
		public List<String> enableBramenoContent(JSONObject app, JSONObject device) throws Exception {
			if (fail) throw new Exception("content failed");
			this.device = device;
			// Replaced rather than cleared, so a list already kept by a test, such as codes in
			// failures, keeps its content after later redemptions.
			enabled = new ArrayList<String>();
			for (Iterator<String> it = app.getJSONObject("vouchers").keys(); it.hasNext();) enabled.add(it.next());
			return enabled;
		}

		public void onBramenoRedeemComplete(List<String> codes) {
			// LinkedBlockingQueue refuses null, so a null code list is recorded as "none", which
			// the failures test expects when no voucher was granted.
			events.add(codes == null ? "none" : codes);
		}

		public void onBramenoRedeemFailed(Throwable ex) {
			events.add(ex);
		}

		/** The next callback, idling the main looper where the handler posts it; null after 5 s. */
		Object next() throws Exception {
			// Each round first runs whatever the handler has posted to the paused main looper and
			// then waits 10 ms; a callback posted during the wait is delivered in the next round.
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Object event = events.poll(10, TimeUnit.MILLISECONDS);
				if (event != null) return event;
			}
			return null;
		}

		/** Waits for onBramenoRedeemComplete with the count codes that enableBramenoContent returned. */
		void assertCompleted(int count) throws Exception {
			Object event = next();
			// List.equals compares the elements in order, so the completion must report exactly
			// the codes the app accepted, in the same order.
			assertEquals(enabled, event);
			assertEquals(count, enabled.size());
		}
	}

	@Before
	public void setUp() throws Exception {
		// The key and secret must match those given to setup; otherwise every call is answered
		// "Invalid API key or secret".
		server = VoucherApiServer.start(0, "key", "secret");
		// Resets the stub's shared static field, which deviceIdFallsBackToAndroidId sets to true.
		AdvertisingIdClient.limitAdTracking = false;
		AttributionHandler.singleton = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = AttributionHandler.setup("key", "secret", server.getUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void deepLink(RedeemMethod method, String link) {
		handler.redeemForDeepLink(method, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app, activity);
	}

	@Test
	public void installStateIsRecordedOnce() throws Exception {
		// The first call finds no install record, reports false and writes the record; the second
		// call finds it and reports true.
		assertFalse(handler.testAndSetInstallState(activity));
		assertTrue(handler.testAndSetInstallState(activity));
	}

	@Test
	public void multipleReceiverHandsTheReferrerToTheDeclaredReceiver() {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x&brameno_cmp_42");
		new AttributionHandler.MultipleInstallReferrerReceiver().onReceive(activity, intent);
		// Only the end result is checked: the referrer string is stored unchanged under "referrer"
		// in the "brameno" preferences.
		assertEquals("utm_source=x&brameno_cmp_42", activity.getSharedPreferences("brameno", 0).getString("referrer", null));
	}

	@Test
	public void referenceCodeRule() {
		assertTrue(handler.isBramenoReferenceFound("utm_source=x&brameno_cmp_42"));
		assertFalse(handler.isBramenoReferenceFound("utm_source=x&brameno_cmp_"));
		// At least one digit must follow brameno_cmp_, and the third case expects false when the
		// code follows a newline, although the server's pattern would find it there.
		assertFalse(handler.isBramenoReferenceFound("utm_source=x\nbrameno_cmp_42"));
	}

	@Test
	public void logLevelGatesMessages() {
		AttributionHandler.setLogLevel(AttributionHandler.LogLevel.VERBOSE);
		handler.redeemForKochava(RedeemMethod.Quick, null, activity, null);
		AttributionHandler.setLogLevel(AttributionHandler.LogLevel.INFO);
		handler.redeemForAppsFlyer(RedeemMethod.Quick, null, activity, null);
		String logs = "";
		// ShadowLog keeps every Log call, so the messages under the "BrameNo" tag can be searched
		// after the calls return.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BrameNo")) logs += item.msg + "\n";
		assertTrue(logs.contains("Queuing Quick redemption for Kochava"));
		// The Kochava queuing message passes at VERBOSE and the AppsFlyer one is dropped at INFO,
		// so the queuing messages are logged below INFO.
		assertFalse(logs.contains("Queuing Quick redemption for AppsFlyer"));
	}

	@Test
	public void quickRedemptionForInstallReferrer() throws Exception {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x&brameno_cmp_42");
		new AttributionHandler.InstallReferrerReceiver().onReceive(activity, intent);
		handler.redeemForInstallReferrer(RedeemMethod.Quick, app, activity);
		// The server reports the first device key it finds, and gaid comes first in its list, so
		// the ID is expected back under gaid.
		app.assertCompleted(2);
		assertEquals(AdvertisingIdClient.id, app.device.getString("gaid"));
	}

	@Test
	public void transactionalRedemptionForAppsFlyerCommitsSeveralCodes() throws Exception {
		handler.redeemForAppsFlyer(RedeemMethod.Transactional, app, activity, Collections.singletonMap("campaign", "brameno_cmp_42"));
		app.assertCompleted(2);
		assertEquals(AdvertisingIdClient.id, app.device.getString("advertising_id"));
	}

	/**
	 * Its public fields are what the handler is expected to send; campaign holds the reference
	 * code of a campaign that grants one code.
	 */
	public static class Attribution {
		public String campaign = "brameno_cmp_7";
		public String network = "ads";
	}

	@Test
	public void redemptionForAdjustSendsThePublicFields() throws Exception {
		handler.redeemForAdjust(RedeemMethod.Transactional, app, activity, new Attribution());
		app.assertCompleted(1);
		assertEquals(AdvertisingIdClient.id, app.device.getString("gps_adid"));
	}

	@Test
	public void redemptionForKochava() throws Exception {
		handler.redeemForKochava(RedeemMethod.Quick, app, activity, "{\"campaign\":\"brameno_cmp_7\",\"android_id\":\"k1\"}");
		app.assertCompleted(1);
		// gaid, andid, advertising_id and gps_adid all come before android_id in the server's
		// list, so getting k1 means the Kochava request carries none of them.
		assertEquals("k1", app.device.getString("android_id"));
	}

	@Test
	public void redemptionForDeepLinkReachesACustomUrlWithPort() throws Exception {
		deepLink(RedeemMethod.Transactional, "mygame://open?brameno_cmp_42");
		app.assertCompleted(2);
		assertEquals(AdvertisingIdClient.id, app.device.getString("gaid"));
	}

	@Test
	public void callsBeforeSetupRunAfterIt() throws Exception {
		AttributionHandler.singleton = null;
		handler = AttributionHandler.instance();
		deepLink(RedeemMethod.Quick, "mygame://open?brameno_cmp_7");
		// Before setup, the handler is expected to queue the redemption and answer nothing; setup
		// then runs it, and it completes with campaign 7's single code.
		assertNull(app.events.poll(300, TimeUnit.MILLISECONDS));
		AttributionHandler.setup("key", "secret", server.getUrl());
		app.assertCompleted(1);
	}

	@Test
	public void deviceIdFallsBackToAndroidId() throws Exception {
		AdvertisingIdClient.limitAdTracking = true;
		deepLink(RedeemMethod.Quick, "mygame://open?brameno_cmp_7");
		app.next();
		// No advertising ID and no ANDROID_ID means no device key is sent, and the server then
		// returns an empty device object.
		assertEquals(0, app.device.length());

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		deepLink(RedeemMethod.Quick, "mygame://open?brameno_cmp_42");
		app.next();
		// Robolectric's settings accept the write, and the handler is expected to send the ID
		// under andid.
		assertEquals("a1b2", app.device.getString("andid"));
	}

	@Test
	public void failures() throws Throwable {
		// Data without a reference code sends nothing: the next callback is the next redemption's.
		deepLink(RedeemMethod.Quick, "mygame://open?campaign=7");
		deepLink(RedeemMethod.Quick, "mygame://open?brameno_cmp_7");
		app.assertCompleted(1);
		// Keeps the granted code for the commit below.
		List<String> codes = app.enabled;

		// The same device again gets no vouchers; committed codes are answered USED and dropped.
		deepLink(RedeemMethod.Quick, "mygame://open?brameno_cmp_7");
		// After the first grant the server recorded "7/" plus the advertising ID, so the repeat
		// grants nothing and the completion comes with null.
		assertEquals("none", app.next());
		// The quick grant already marked the code redeemed, so the server answers USED and the
		// listener again gets null.
		handler.commit(new URI(server.getUrl() + "/deeplink/"), codes, app, activity, true);
		assertEquals("none", app.next());

		// An unknown campaign, a throwing listener and a wrong secret reach onBramenoRedeemFailed.
		deepLink(RedeemMethod.Transactional, "mygame://open?brameno_cmp_5");
		// The server has no campaign 5, so grant throws, and its message is expected to reach the
		// listener unchanged.
		assertEquals("Unknown campaign 5", ((Throwable) app.next()).getMessage());
		app.fail = true;
		deepLink(RedeemMethod.Transactional, "mygame://open?brameno_cmp_42");
		assertEquals("content failed", ((Throwable) app.next()).getMessage());
		AttributionHandler.setup("key", "wrong", server.getUrl());
		deepLink(RedeemMethod.Quick, "mygame://open?brameno_cmp_42");
		// A new setup with another secret changes the Authorization header, which the server
		// rejects before it looks at the path or the query.
		assertEquals("Invalid API key or secret", ((Throwable) app.next()).getMessage());
	}
}
