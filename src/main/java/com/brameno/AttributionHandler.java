package com.brameno;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared handler. Every redeem call queues a task on one worker, which is paused until setup. The
 * task posts campaign data to the API and reports back through EnableContentListener.
 */
public class AttributionHandler {
	protected static final String logTag = "BrameNo";

	protected static AttributionHandler singleton = null;
	/**
	 * Log calls are gated by enum order: a message prints when the current level's ordinal is at
	 * or below the message's own. At INFO, VERBOSE and DEBUG messages are skipped.
	 */
	protected static LogLevel logLevel = LogLevel.INFO;

	protected static final int referrerRetryCount = 100;
	protected static final int referrerRetryInterval = 10;
	/**
	 * String.matches needs the whole value to match, hence the leading and trailing ".*".
	 * "utm_source=x&brameno_cmp_42" matches. "brameno_cmp_" with no digit does not, and neither
	 * does a value with a line break before the code, since "." does not match line terminators.
	 */
	protected static final String referenceCodePattern = ".*brameno_cmp_[0-9]+.*";

	protected String apiKey;
    protected String apiSecret;
	protected URL apiUrl;
	protected PausableThreadPoolExecutor executor;
	protected boolean autoCommit = true;

    /**
     * Starts the API redemption handler with the given configuration and default API endpoint.
	 * @param apiKey The access key to Brameno's API
     * @param apiSecret The password to Brameno's API
     * @return A valid instance of AttributionHandler
     */
	public static AttributionHandler setup(String apiKey, String apiSecret) {
		return setup(apiKey, apiSecret, null);
	}

    /**
     * Starts the API redemption handler with the given configuration and a custom API endpoint.
	 * @param apiKey The access key to Brameno's API
     * @param apiSecret The password to Brameno's API
     * @param apiUrl A custom API endpoint to override the default
     * @return A valid instance of AttributionHandler
     */
	public static AttributionHandler setup(String apiKey, String apiSecret, URL apiUrl) {
		return instance().doSetup(apiKey, apiSecret, apiUrl);
	}

	/**
	 * Returns an instance of AttributionHandler initialized using {@link #setup(String, String) setup} or {@link #setup(String, String, URL) setup}
	 * @return A valid instance of AttributionHandler
	 */
	public static AttributionHandler instance() {
		// Creates the single instance lazily under the class lock. setup may run again later,
		// which overwrites the credentials and resumes an already running executor.
		synchronized (AttributionHandler.class) {
			if (singleton == null) singleton = new AttributionHandler();

			return singleton;
		}
	}

	/**
	 * @param logLevel The log level to be used when printing system messages to logcat
	 */
	public static void setLogLevel(LogLevel logLevel) {
		// The check uses the level before the change. Switching from INFO to VERBOSE is logged;
		// switching away from ERROR is not.
		if (AttributionHandler.logLevel.ordinal() <= LogLevel.INFO.ordinal()) Log.i(logTag, "Setting log level to "+logLevel.name());
		AttributionHandler.logLevel = logLevel;
	}

	/**
	 * Initializes the handler. A redemption action may be called as soon as this component is created,
     * however it must not be started until the handler is initialized. Redemption actions called before initialization
     * will be queued and executed after initialization is complete.
	 */
	protected AttributionHandler() {
		if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Initializing handler");
		// The worker starts paused, so redemption calls made before doSetup wait in the queue
		// instead of running without a key, secret or URL. doSetup resumes it.
		executor = new PausableThreadPoolExecutor();
		executor.pause();
	}

	/**
	 * Configures the handler. A redemption action may be called as soon as this component is created,
     * however it must not be started until the handler is initialized via this method. Redemption actions called before initialization
     * will be queued and executed after initialization is complete.
	 * @param apiKey The access key to Brameno's API
     * @param apiSecret The password to Brameno's API
	 * @param apiUrl A custom API endpoint to override the default
	 * @return A reference to the current AttributionHandler instance
	 */
    public AttributionHandler doSetup(String apiKey, String apiSecret, URL apiUrl) {
		if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Setting up access configuration");

		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		if (apiUrl == null) try {this.apiUrl = new URL ("https://api.brameno.com"); } catch (Exception ex) { /* ignore */ }
		else this.apiUrl = apiUrl;

		if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Starting execution queue");
		executor.resume();

		return this;
	}

	/**
	 * Redeems reward vouchers for content unlock of users that installed the app from a trackable campaign.
	 * Note: Detecting installs from trackable campaigns requires the Google Play install referrer API. The InstallReferrerReceiver class
     * can be declared in the manifest to detect and store the install referral. The InstallReferrerReceiver should be declared like
     * any other Android BroadcastReceiver. To chain multiple receivers on the same intent filter, use MultipleInstallReferrerReceiver.
	 * @param method Voucher redemption method. {@link RedeemMethod#Quick "Quick"} calls will send the redemption information to Brameno's API
     * to check the eligibility of the request, then return redeemed vouchers if the install was due to a trackable campaign.
     * The application should decide whether to unlock content or not depending on the supplied listener.
     * {@link RedeemMethod#Transactional "Transactional"} calls will additionally complete the redemption transaction documenting that the
     * reward vouchers were successfully used by the user.
     * Both redemption methods will call the {@link EnableContentListener#enableBramenoContent enableBramenoContent} method with the list of
     * vouchers to be redeemed, which is expected to synchronously return the list of vouchers that were successfully enabled.
	 * @param listener A valid implementation of {@link EnableContentListener EnableContentListener} to grant access to the content and return the list of successfully processed vouchers
	 * @param context A valid activity context to read the install referrer details from
	 */
	public void redeemForInstallReferrer(final RedeemMethod method, final EnableContentListener listener, final Context context) {
		if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Queuing "+method.name()+" redemption for install referrer");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Starting "+method.name()+" redemption for install referrer");

					int retryCount = 1;
					// Polls for the referrer stored by InstallReferrerReceiver: up to 100 checks
					// 10 ms apart, about one second in all. retryCount is 1 if the referrer is
					// already there and 101 if it never arrives.
					for (; retryCount <= referrerRetryCount; retryCount++) {
						if (context.getSharedPreferences("brameno", Context.MODE_PRIVATE).contains("referrer")) break;
						Thread.sleep(referrerRetryInterval);
					}
					// If no referrer arrived, the value is empty and the task ends without any
					// listener callback.
					String referrer = context.getSharedPreferences("brameno", Context.MODE_PRIVATE).getString("referrer", "");
					if (logLevel.ordinal() <= LogLevel.INFO.ordinal()) Log.i(logTag, "Extracted install referrer: "+referrer+" after "+retryCount+" attempts");

					if (referrer.length() != 0) {
						Map<String, String> dataMap = new HashMap<String, String>();
						dataMap.put("referrer", referrer);

						if (!isBramenoReferenceFound(dataMap)) {
							if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Install referrer does not contain BrameNo reference code, ignoring");
						}
						else {
							// The ANDROID_ID key is used only when no advertising ID could be
							// added.
							if (!addAdvIdIntoMap(dataMap, "gaid", context)) addAndIdIntoMap(dataMap, "andid", context);

							String jsonStr = new JSONObject(dataMap).toString();
							redeem(method, new URI(apiUrl.toString()+"/instref/"), "application/json", jsonStr, listener, null, context);
						}
					}
				} catch (Throwable t) {
					handleRedemptionFailed(t, context, listener);
				}
			}
		});
	}

	/**
     * Redeems reward vouchers for content unlock of users that installed the app from a trackable campaign.
     * @param method Voucher redemption method. {@link RedeemMethod#Quick "Quick"} calls will send the redemption information to Brameno's API
     * to check the eligibility of the request, then return redeemed vouchers if the install was due to a trackable campaign.
     * The application should decide whether to unlock content or not depending on the supplied listener.
     * {@link RedeemMethod#Transactional "Transactional"} calls will additionally complete the redemption transaction documenting that the
     * reward vouchers were successfully used by the user.
     * Both redemption methods will call the {@link EnableContentListener#enableBramenoContent enableBramenoContent} method with the list of
     * vouchers to be redeemed, which is expected to synchronously return the list of vouchers that were successfully enabled.
     * @param listener A valid implementation of {@link EnableContentListener EnableContentListener} to grant access to the content and return the list of successfully processed vouchers
     * @param context A valid activity context used to obtain the advertising ID
     * @param conversionData The AppsFlyer install conversion data from which to extract campaign tracking data
     */
    public void redeemForAppsFlyer(final RedeemMethod method, final EnableContentListener listener, final Context context, final Map<String, String> conversionData) {
        if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Queuing "+method.name()+" redemption for AppsFlyer");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Starting "+method.name()+" redemption for AppsFlyer");

                    if (conversionData != null) {
                        // The data is copied so the device ID keys added below leave the caller's
                        // conversion data unchanged.
                        Map<String, String> dataMap = new HashMap<String, String>(conversionData);

                        if (!isBramenoReferenceFound(dataMap)) {
                            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Conversion data does not contain BrameNo reference code, ignoring");
                        }
                        else {
                            if (!addAdvIdIntoMap(dataMap, "advertising_id", context)) addAndIdIntoMap(dataMap, "android_id", context);

                            String jsonStr = new JSONObject(dataMap).toString();
                            redeem(method, new URI(apiUrl.toString()+"/appsflyer/"), "application/json", jsonStr, listener, null, context);
                        }
                    }
                } catch (Throwable t) {
                    handleRedemptionFailed(t, context, listener);
                }
            }
        });
    }

	/**
     * Redeems reward vouchers for content unlock of users that installed the app from a trackable campaign.
     * @param method Voucher redemption method. {@link RedeemMethod#Quick "Quick"} calls will send the redemption information to Brameno's API
     * to check the eligibility of the request, then return redeemed vouchers if the install was due to a trackable campaign.
     * The application should decide whether to unlock content or not depending on the supplied listener.
     * {@link RedeemMethod#Transactional "Transactional"} calls will additionally complete the redemption transaction documenting that the
     * reward vouchers were successfully used by the user.
     * Both redemption methods will call the {@link EnableContentListener#enableBramenoContent enableBramenoContent} method with the list of
     * vouchers to be redeemed, which is expected to synchronously return the list of vouchers that were successfully enabled.
     * @param listener A valid implementation of {@link EnableContentListener EnableContentListener} to grant access to the content and return the list of successfully processed vouchers
	 * @param context A valid activity context used to obtain the advertising ID
	 * @param attribution The Adjust attribution metadata from which campaign and tracking parameters will be obtained
	 */
	public void redeemForAdjust(final RedeemMethod method, final EnableContentListener listener, final Context context, final Object attribution) {
		if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Queuing "+method.name()+" redemption for Adjust");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Starting "+method.name()+" redemption for Adjust");

					if (attribution != null) {
						Map<String, String> dataMap = objectToMap(attribution);
						if (!isBramenoReferenceFound(dataMap)) {
							if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Attribution data does not contain BrameNo reference code, ignoring");
						}
						else {
							if (!addAdvIdIntoMap(dataMap, "gps_adid", context)) addAndIdIntoMap(dataMap, "android_id", context);
							redeem(method, new URI(apiUrl.toString()+"/adjust/"), null, null, listener, dataMap, context);
						}
					}
				} catch (Throwable t) {
					handleRedemptionFailed(t, context, listener);
				}
			}
		});
	}

	/**
	 * Redeems reward vouchers for content unlock of users that installed the app from a trackable campaign.
	 * @param method Voucher redemption method. {@link RedeemMethod#Quick "Quick"} calls will send the redemption information to Brameno's API
     * to check the eligibility of the request, then return redeemed vouchers if the install was due to a trackable campaign.
     * The application should decide whether to unlock content or not depending on the supplied listener.
     * {@link RedeemMethod#Transactional "Transactional"} calls will additionally complete the redemption transaction documenting that the
     * reward vouchers were successfully used by the user.
     * Both redemption methods will call the {@link EnableContentListener#enableBramenoContent enableBramenoContent} method with the list of
     * vouchers to be redeemed, which is expected to synchronously return the list of vouchers that were successfully enabled.
	 * @param listener A valid implementation of {@link EnableContentListener EnableContentListener} to grant access to the content and return the list of successfully processed vouchers
	 * @param context A valid activity context
	 * @param message A string containing the JSON representation of the Kochava install session data
	 */
	public void redeemForKochava(final RedeemMethod method, final EnableContentListener listener, final Context context, final String message) {
		if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Queuing "+method.name()+" redemption for Kochava");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Starting "+method.name()+" redemption for Kochava");

					if (message != null) {
						if (!isBramenoReferenceFound(message)) {
							if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Referral does not contain BrameNo reference code, ignoring");
						}
						else {
							// The Kochava message is sent unchanged as the request body, and no
							// device ID is added.
							redeem(method, new URI(apiUrl.toString()+"/kochava_client/"), "application/json", message, listener, null, context);
						}
					}
				} catch (Throwable t) {
					handleRedemptionFailed(t, context, listener);
				}
			}
		});
	}

	/**
	 * Redeems reward vouchers for content unlock of users that installed the app from a trackable campaign.
	 * @param method Voucher redemption method. {@link RedeemMethod#Quick "Quick"} calls will send the redemption information to Brameno's API
     * to check the eligibility of the request, then return redeemed vouchers if the install was due to a trackable campaign.
     * The application should decide whether to unlock content or not depending on the supplied listener.
     * {@link RedeemMethod#Transactional "Transactional"} calls will additionally complete the redemption transaction documenting that the
     * reward vouchers were successfully used by the user.
     * Both redemption methods will call the {@link EnableContentListener#enableBramenoContent enableBramenoContent} method with the list of
     * vouchers to be redeemed, which is expected to synchronously return the list of vouchers that were successfully enabled.
	 * @param listener A valid implementation of {@link EnableContentListener EnableContentListener} to grant access to the content and return the list of successfully processed vouchers
	 * @param context A valid activity context used to obtain the advertising ID
	 * @param intent A valid Android implementation of Intent containing deep link information
	 */
	public void redeemForDeepLink(final RedeemMethod method, final Intent intent, final EnableContentListener listener, final Context context) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String data;
				try {
					// Only VIEW intents are handled. Any other action ends the task silently, with
					// no callback.
					if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
					data = intent.getDataString();
				} catch (Throwable t) {
					handleRedemptionFailed(t, context, listener);
					return;
				}
				// Hands the link to the String overload, which queues a second task. That task
				// runs after anything queued in between.
				redeemForDeepLink(method, data, listener, context);
			}
		});
	}

	/**
	 * Redeems reward vouchers for content unlock of users that installed the app from a trackable campaign.
	 * @param method Voucher redemption method. {@link RedeemMethod#Quick "Quick"} calls will send the redemption information to Brameno's API
     * to check the eligibility of the request, then return redeemed vouchers if the install was due to a trackable campaign.
     * The application should decide whether to unlock content or not depending on the supplied listener.
     * {@link RedeemMethod#Transactional "Transactional"} calls will additionally complete the redemption transaction documenting that the
     * reward vouchers were successfully used by the user.
     * Both redemption methods will call the {@link EnableContentListener#enableBramenoContent enableBramenoContent} method with the list of
     * vouchers to be redeemed, which is expected to synchronously return the list of vouchers that were successfully enabled.
	 * @param link A raw URL string containing the deep link information
	 * @param listener A valid implementation of {@link EnableContentListener EnableContentListener} to grant access to the content and return the list of successfully processed vouchers
	 * @param context A valid activity context used to obtain the advertising ID
	 */
	public void redeemForDeepLink(final RedeemMethod method, final String link, final EnableContentListener listener, final Context context) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (link != null) {
						if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Processing deep link "+link);
						if (!isBramenoReferenceFound(link)) return;

						Map<String, String> dataMap = new HashMap<String, String>();
						dataMap.put("url", link);

						if (!addAdvIdIntoMap(dataMap, "gaid", context)) addAndIdIntoMap(dataMap, "andid", context);
						redeem(method, new URI(apiUrl.toString()+"/deeplink/"), null, null, listener, dataMap, context);
					}
				} catch (Throwable t) {
					handleRedemptionFailed(t, context, listener);
				}
			}
		});

	}

	/**
     * Checks whether the install state of the app has already been recorded, and records it if not.
     * The state is kept in a file named 'installed' under the folder returned by {@link Context#getDir(String, int) getDir("brameno", 0)},
     * which is created if it does not exist yet.
     * @param context A valid activity context to determine the app's local folder location
     * @return true if the install state was already recorded, false if it was recorded by this call
     */
	public boolean testAndSetInstallState(Context context) throws Exception {
		// The lock only serializes calls on this instance within the process. The file holds one
		// byte, and only its existence matters.
		File rootPath = context.getDir("brameno", Context.MODE_PRIVATE);
		if (!rootPath.exists()) rootPath.mkdirs();
		boolean result = true;

		File installFile = new File(rootPath, "installed");
		synchronized (this) {
			if (!installFile.exists()) {
				OutputStream os = new FileOutputStream(installFile);
				try {
					os.write(1);
				} finally {
					os.close();
				}
				result = false;
			}
		}

		return result;
	}

	/**
	 * params is copied so the method flags added later do not change the caller's map.
	 */
	protected void redeem(RedeemMethod method, URI apiUrl, String contentType, String body, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
		Map<String, String> redeemParams;
		if (params == null) redeemParams = new HashMap<String, String>();
		else redeemParams = new HashMap<String, String>(params);

		switch (method) {
			case Quick:
				quickRedeem(apiUrl, contentType, body, listener, redeemParams, context);
				break;
			case Transactional:
				transactionalRedeem(apiUrl, contentType, body, listener, redeemParams, context);
				break;
		}
	}

	protected void quickRedeem(URI apiUrl, String contentType, String body, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
		String methodParam = getRedeemParamByMethod(RedeemMethod.Quick);
		// An empty-valued "quick_redeem" parameter marks the request as a quick redemption. A
		// value already present in params is kept.
		if (params.get(methodParam) == null) params.put(methodParam, "");

		Object result = callApiWithStringMap(apiUrl, params, contentType, body);

		if (!(result instanceof JSONObject)) throw new Exception("Invalid result format");
		JSONObject resultObj = (JSONObject)result;

		// In a quick redemption the listener is called whatever the voucher count. A failure here
		// goes to onBramenoRedeemFailed directly on the worker thread, not through
		// handleRedemptionFailed, so it is neither logged nor moved to the UI thread.
		if (listener != null) try {
			// getJSONObject throws if "app" or "device" is missing, which lands in the catch
			// below.
			List<String> enabledVoucherCodes = listener.enableBramenoContent(resultObj.getJSONObject("app"), resultObj.getJSONObject("device"));
			completeRedemption(enabledVoucherCodes, context, listener);
			clearInstallReferrer(context);
		} catch (Throwable t) {
			listener.onBramenoRedeemFailed(t);
		}
	}

	protected void transactionalRedeem(URI apiUrl, String contentType, String body, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
		String methodParam = getRedeemParamByMethod(RedeemMethod.Transactional);
		// An empty-valued "begin" parameter marks the transactional request. commit later posts
		// the enabled codes to the same URI.
		if (params.get(methodParam) == null) params.put(methodParam, "");

		Object result = callApiWithStringMap(apiUrl, params, contentType, body);

		if (!(result instanceof JSONObject)) throw new Exception("Invalid result format");
		JSONObject resultObj = (JSONObject)result;

		// If app.vouchers is empty, the listener gets no callback at all, neither complete nor
		// failed.
		if (resultObj.getJSONObject("app").getJSONObject("vouchers").length() > 0) {
			if (listener != null) {
				// Without auto-commit, the app receives this endpoint in app.commitUrl so it can
				// call commit itself after enabling content.
				if (!getAutoCommit()) resultObj.getJSONObject("app").put("commitUrl", apiUrl.toString());
				try {
					List<String> enabledVoucherCodes = listener.enableBramenoContent(resultObj.getJSONObject("app"), resultObj.getJSONObject("device"));
					// queue is false because this already runs on the single worker thread.
					// Queuing would put the commit behind any tasks submitted meanwhile.
					if (getAutoCommit()) commit(apiUrl, enabledVoucherCodes, listener, context, false);
				} catch (Throwable t) {
					handleRedemptionFailed(t, context, listener);
				}
			}
		}
	}

	public void commit(final URI apiUrl, List<String> enabledVoucherCodes, final EnableContentListener listener, final Context context, boolean queue) throws Throwable {
		// An empty list sends no request and triggers no listener callback.
		if (enabledVoucherCodes.size() > 0) {
			final HashMap<String, String[]> voucherParams = new HashMap<String, String[]>();
			voucherParams.put("redeem", enabledVoucherCodes.toArray(new String[enabledVoucherCodes.size()]));

			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Object result = callApi(apiUrl, voucherParams, null, null);

						List<String> redeemedVoucherCodes = new ArrayList<String>();
						if (result instanceof JSONObject) {
							JSONObject resultObj = (JSONObject)result;
							Iterator<String> it = resultObj.keys();
							while (it.hasNext()) {
								String key = it.next();
								try {
									Object val = resultObj.get(key);
									// Each result key whose value reads "OK", in any letter case,
									// counts as a redeemed voucher code. All other keys are
									// dropped.
									if (val.toString().equalsIgnoreCase("OK")) redeemedVoucherCodes.add(key);
								} catch (JSONException ex) { /* Ignore */ }
							}
						}

						// The stored referrer is cleared before notifying. A later
						// redeemForInstallReferrer then finds none and does nothing.
						clearInstallReferrer(context);
						completeRedemption(redeemedVoucherCodes, context, listener);
					} catch (Throwable t) {
						handleRedemptionFailed(t, context, listener);
					}
				}
			};

			if (queue) executor.execute(r);
			else r.run();
		}
	}

	/**
	 * @return Should the handler complete redemptions as soon as enableBramenoContent successfully returns? Default: yes
	 */
	public boolean getAutoCommit() {
		// Read on the worker thread and set from others, hence the lock.
		synchronized (this) { return autoCommit; }
	}

	/**
	 * @param autoCommit Should the handler complete redemptions as soon as enableBramenoContent successfully returns? Default: yes
	 */
	public void setAutoCommit(boolean autoCommit) {
		synchronized (this) { this.autoCommit = autoCommit; }
	}

	/**
	 * Maps are copied entry by entry, with toString applied to keys and values. Other objects
	 * contribute only their own public, non-static fields, not inherited ones, and fields holding
	 * null are skipped.
	 */
	protected static Map<String, String> objectToMap(Object obj) {
		Map<String, String> result = new HashMap<String, String>();

		if (obj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> m = (Map<Object, Object>)obj;
			// A null map value throws here.
			for (Object key : m.keySet()) result.put(key.toString(), m.get(key).toString());
		}
		else {
			Field[] fields = obj.getClass().getDeclaredFields();
			for (Field field : fields) {
				int modifiers = field.getModifiers();
				if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) continue;

				try {
					Object value = field.get(obj);
					if (value != null) result.put(field.getName(), value.toString());
				} catch (IllegalAccessException ex) {
					Log.d(logTag, "objectToMap: Skipping inaccessible field "+field.getName());
				}
			}
		}

		return result;
	}

	protected Object callApiWithStringMap(URI url, Map<String, String> params, String contentType, String body) throws Exception {
		Map<String, String[]> arrayParams = new HashMap<String, String[]>();
		for (String key : params.keySet()) arrayParams.put(key, new String[]{params.get(key)});
		return callApi(url, arrayParams, contentType, body);
	}

	protected Object callApi(URI url, Map<String, String[]> params, String contentType, String body) throws Exception {
		Uri.Builder builder = new Uri.Builder();

		builder.scheme(url.getScheme())
				.encodedAuthority(url.getRawAuthority())
				.path(url.getPath())
				.query(url.getQuery())
				.fragment(url.getFragment());

		if (params != null) {
			for (String key : params.keySet()) {
				String[] value = params.get(key);
				if (value.length == 0) continue;

				// Several values become repeated "key[]" parameters, a single value becomes a
				// plain "key", and an empty array is left out. For example redeem=["A","B"] gives
				// redeem[]=A&redeem[]=B, while a single code gives redeem=A.
				if (value.length > 1) {
					for (String item : value) builder.appendQueryParameter(key+"[]", item);
				}
				else builder.appendQueryParameter(key, value[0]);
			}
		}

		Uri newUri = builder.build();

		if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Sending request "+newUri.toString()+" with content type "+contentType+" and body "+body);

		HttpURLConnection conn = (HttpURLConnection) (new URL(newUri.toString())).openConnection();
		try {
			// Reads time out after 10 s and connects after 15 s, so a stalled request cannot hold
			// the single worker indefinitely.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);

			// HTTP Basic authentication built from key and secret. NO_WRAP keeps the encoded value
			// on one line, as a header value must be.
			String authString = apiKey + ":" + apiSecret;
			String encodedAuthString = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.NO_WRAP);
			conn.addRequestProperty("Authorization", "Basic " + encodedAuthString);

			// Content-Type is set only when there is a body. The Adjust and deep-link calls pass
			// null and send everything as query parameters.
			if (body != null) {
				conn.addRequestProperty("Content-Type", contentType);
				conn.setDoOutput(true);

				OutputStream os = null;
				try {
					os = conn.getOutputStream();

					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(body);
					writer.flush();
				} finally {
					if (os != null) os.close();
				}
			}

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) sb.append(line + "\n");
				String resultStr = sb.toString();

				if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Received response "+resultStr);

				JSONObject resultObj = new JSONObject(resultStr);
				// An "error" object in the response becomes an exception carrying its message.
				// Otherwise the "result" object is returned, and a missing one throws
				// JSONException.
				if (resultObj.has("error")) throw new Exception(resultObj.getJSONObject("error").getString("message"));

				return resultObj.getJSONObject("result");
			} finally {
				if (reader != null) reader.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	protected String getRedeemParamByMethod(RedeemMethod method) {
		switch(method) {
			case Quick: return "quick_redeem";
			case Transactional: return "begin";
		}
		return "";
	}

	protected boolean isBramenoReferenceFound(Map<String, String> kvp) {
		for (String key : kvp.keySet()) {
			// A null value makes matches throw. In the redeem tasks that is caught and reported as
			// a failed redemption.
			String value = kvp.get(key);

			if (isBramenoReferenceFound(value)) return true;
		}
		if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Reference code not found in map");
		return false;
	}

	protected boolean isBramenoReferenceFound(String value) {
		if (value.matches(referenceCodePattern)) return true;
		else {
			if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Reference code not found in "+value);
			return false;
		}
	}

	protected boolean addAdvIdIntoMap(Map<String, String> map, String key, Context context) {
		// An existing non-empty value under key is kept, and no lookup is made.
		if (map.containsKey(key) && map.get(key).length() > 0) return true;
		else {
			String devId = getAdvIdThread(context);
			if (devId != null) {
				if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) Log.d(logTag, "Adding advertiser ID to map: "+devId);
				map.put(key, devId);
				return true;
			}
			else { if (logLevel.ordinal() <= LogLevel.INFO.ordinal()) Log.i(logTag, "Skipping empty advertiser ID, falling back to legacy Android ID"); }
		}

		return false;
	}

	protected boolean addAndIdIntoMap(Map<String, String> map, String key, Context context) {
		try {
			if (map.containsKey(key) && map.get(key).length() > 0) return true;
			else {
				String andid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (andid != null && andid.length() != 0) {
					map.put(key, andid);
					return true;
				}
			}
		} catch (Throwable t) {
			Log.i(logTag, "ANDROID_ID could not be obtained, skipping");
		}

		return false;
	}

	/**
	 * Loads the Play Services advertising ID class by reflection, so the app needs no compile-time
	 * dependency on it. Returns null when the class is absent, any call fails, or ad tracking is
	 * limited. getAdvertisingIdInfo must not run on the main thread; here it is called from the
	 * worker.
	 */
	public String getAdvIdThread(Context context) {
		boolean isLAT = true;

		try
		{
			Class<?> c = context.getClassLoader().loadClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method m = c.getMethod("getAdvertisingIdInfo", Context.class);
			Object infoObj = m.invoke(null, context);

			m = infoObj.getClass().getMethod("getId");
			Object idObj = m.invoke(infoObj);
			String s = idObj !=null ? idObj.toString() : null;

			m = infoObj.getClass().getMethod("isLimitAdTrackingEnabled");
			Object limitObj = m.invoke(infoObj);
			isLAT = limitObj !=null && "true".equalsIgnoreCase(limitObj.toString());

			// The advertising ID is only used when ad tracking is not limited
			if(!isLAT)
				return s;

		}
		catch(Throwable t)
		{
			if (t instanceof ClassNotFoundException) Log.i(logTag, "Google Play Services could not be loaded, skipping");
			else Log.e(logTag, "Failed to detect device identifier", t);
		}

		return null;
	}

	protected void clearInstallReferrer(Context context) {
		// Clears every key in the "brameno" preferences, not only "referrer".
		context.getSharedPreferences("brameno", Context.MODE_PRIVATE).edit().clear().commit();
	}

	protected void completeRedemption(final List<String> redeemedVoucherCodes, final Context context, final EnableContentListener listener) {
		if (listener == null) return;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(logTag, "Running completeRedemption on thread "+Thread.currentThread().getName());

				List<String> codes = redeemedVoucherCodes;
				// An empty list is passed on as null, as onBramenoRedeemComplete documents for the
				// no-voucher case.
				if (redeemedVoucherCodes != null && redeemedVoucherCodes.size() == 0) codes = null;
				if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) {
					if (codes == null) Log.v(logTag, "Completing with null vouchers");
					else Log.v(logTag, "Completing with "+codes.size()+" vouchers");
				}

				if (listener != null) listener.onBramenoRedeemComplete(codes);
			}
		};

		// With an Activity the callback runs on its UI thread. Any other context runs it on the
		// calling thread, usually the worker.
		if (context instanceof Activity) ((Activity)context).runOnUiThread(r);
		else r.run();
	}

	protected void handleRedemptionFailed(final Throwable ex, final Context context, final EnableContentListener listener) {
		// Every failure is logged first. With no listener, nothing else happens.
		if (logLevel.ordinal() <= LogLevel.ERROR.ordinal()) Log.e(logTag, "Redemption failed", ex);
		if (listener == null) return;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				listener.onBramenoRedeemFailed(ex);
			}
		};

		// Follows the same thread rule as completeRedemption.
		if (context instanceof Activity) ((Activity)context).runOnUiThread(r);
		else r.run();
	}

	class PausableThreadPoolExecutor extends ThreadPoolExecutor {
		private boolean isPaused;
		private ReentrantLock pauseLock = new ReentrantLock();
		private Condition unpaused = pauseLock.newCondition();

		public PausableThreadPoolExecutor() {
			// One core thread, one maximum thread and an unbounded queue. Tasks run strictly one
			// at a time in submission order, and execute never rejects a task.
			super(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			pauseLock.lock();
			try {
				while (isPaused) unpaused.await();
			} catch (InterruptedException ie) {
				t.interrupt();
			} finally {
				pauseLock.unlock();
			}
		}

		public void pause() {
			pauseLock.lock();
			try {
				isPaused = true;
			} finally {
				pauseLock.unlock();
			}
		}

		public void resume() {
			pauseLock.lock();
			try {
				isPaused = false;
				unpaused.signalAll();
			} finally {
				pauseLock.unlock();
			}
		}
	}

	public static class InstallReferrerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String referrer = intent.getExtras().getString("referrer");
			if (AttributionHandler.logLevel.ordinal() <= LogLevel.INFO.ordinal()) Log.i(AttributionHandler.logTag, "Received install referrer: "+referrer);
			// commit writes synchronously, so the value is stored before onReceive returns. The
			// polling loop in redeemForInstallReferrer reads this key.
			context.getSharedPreferences("brameno", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
		}
	}

	public static class MultipleInstallReferrerReceiver extends BroadcastReceiver {
	 	@Override
	  	public void onReceive(Context context, Intent intent) {
	 		if (AttributionHandler.logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) Log.v(AttributionHandler.logTag, "Invoking multiple receivers");

			// Reads the app's own manifest to find every other receiver that handles
			// INSTALL_REFERRER. Each one is then called in turn with the same context and intent.
			String packageName = context.getPackageName();
			List<String> receiverClasses = new ArrayList<String>();

			try (XmlResourceParser xml = context.createPackageContext(packageName, 0).getAssets().openXmlResourceParser("AndroidManifest.xml"))
			{
				int eventType = xml.getEventType();
				String receiver = null;

				while(eventType != XmlResourceParser.END_DOCUMENT)
				{
					switch(eventType) {
						case XmlResourceParser.START_TAG:
							if(xml.getName().matches("receiver")) {
								receiver = getAttribute(xml, "name");
								// A relative name gets the package prefix, so ".Foo" in package
								// "com.x" becomes "com.x.Foo". "/." is then collapsed, so
								// "com.x/.Foo" becomes "com.x.Foo".
								if (receiver != null && receiver.startsWith(".")) receiver = context.getPackageName() + receiver;
								receiver = receiver.replaceAll("\\/\\.", "\\.");
							}

							else if(xml.getName().matches("action") && receiver != null && !receiver.equalsIgnoreCase(this.getClass().getName())) {
								String action = getAttribute(xml, "name");
								if (action != null && action.matches("com.android.vending.INSTALL_REFERRER")) receiverClasses.add(receiver);
							}

							break;
						case XmlResourceParser.END_TAG:
							if(xml.getName().matches("receiver")) receiver = null;
							break;
					}

					eventType = xml.nextToken();
				}
			}
			catch(Exception ex)
			{
				// After a parse failure, the receivers collected so far are still called.
				if (AttributionHandler.logLevel.ordinal() <= LogLevel.CRITICAL.ordinal()) Log.e(AttributionHandler.logTag, "Failed routing to install referrer receivers", ex);
			}

			for (String className : receiverClasses)
			{
				try
				{
					// Each receiver needs a public no-argument constructor. A failure in one is
					// logged, and the others still run.
					Class<?> receiverClass = this.getClass().getClassLoader().loadClass(className);
					Object obj = receiverClass.newInstance();
					if(obj instanceof BroadcastReceiver) {
						BroadcastReceiver receiver = ((BroadcastReceiver)obj);
						receiver.onReceive(context, intent);
					}
				}
				catch(Throwable t)
				{
					if (AttributionHandler.logLevel.ordinal() <= LogLevel.ERROR.ordinal()) Log.e(AttributionHandler.logTag, "Skipping receiver of class "+className, t);
				}
			}
	    }

	    private String getAttribute(XmlResourceParser xml, String name)
		{
			String attributeValue = null;

			// Attribute names are compared case-insensitively, and the first match wins.
			for(int i = 0; i < xml.getAttributeCount(); i++)
			{
	    		String attrName = xml.getAttributeName(i);
	    		if(attrName.equalsIgnoreCase(name))
	    		{
	    			attributeValue = xml.getAttributeValue(i);
	    			break;
	    		}
	    	}
	    	return attributeValue;
	 	}
	}

	public enum LogLevel {
		/**
		 * Log level for only the most detailed trace information.
		 */
		VERBOSE,
		/**
		 * Log level for developer informational messages.
		 */
		DEBUG,
		/**
		 * Log level for production informational messages.
		 */
		INFO,
		/**
		 * Log level for potential error messages.
		 */
		WARNING,
		/**
		 * Log level for errors that must be addressed.
		 */
		ERROR,
		/**
		 * Log level for fatal errors.
		 */
		CRITICAL
	}

	public enum RedeemMethod {
		/**
		 * See {@link AttributionHandler#redeemForInstallReferrer(RedeemMethod, AttributionHandler.EnableContentListener, Context) redeemForInstallReferrer} for usage information
		 */
		Quick,
		/**
		 * See {@link AttributionHandler#redeemForInstallReferrer(RedeemMethod, AttributionHandler.EnableContentListener, Context) redeemForInstallReferrer} for usage information
		 */
		Transactional
	}

	/**
	 * {@link AttributionHandler} tracks install campaign data and completes redemption transactions through asynchronous
     * callbacks on this listener interface. AttributionHandler calls {@link EnableContentListener#enableBramenoContent enableBramenoContent} to unlock
     * in-app content, and executes the redemption transaction using the returned voucher codes. AttributionHandler will call
     * {@link EnableContentListener#onBramenoRedeemComplete onBramenoRedeemComplete} on redemption completion and
     * {@link EnableContentListener#onBramenoRedeemFailed onBramenoRedeemFailed} if the redemption transaction cannot be completed.
     */
	public static interface EnableContentListener {
		/**
		 * Executed by {@link AttributionHandler} to unlock in-app content. The entire contents of the app/ and device/
		 * JSON nodes are returned, which may be used freely by the application. The
		 * returned list must contain only the vouchers that were redeemed for the current install.
		 * @param app The app node of the API result
		 * @param device The device node of the API result
		 * @return A valid list of the vouchers that were successfully redeemed
		 */
		List<String> enableBramenoContent(JSONObject app, JSONObject device) throws Exception;

		/**
		 * Executed on redemption success. The returned list contains only the vouchers
		 * of the current install.
		 * @param redeemedVoucherCodes Valid list of redeemed voucher codes for the current install, or null if no vouchers were redeemed
		 */
		void onBramenoRedeemComplete(List<String> redeemedVoucherCodes);

		/**
		 * Executed if the redemption transaction cannot be completed.
		 * @param ex Exception that caused redemption to fail
		 */
		void onBramenoRedeemFailed(Throwable ex);
	}
}
