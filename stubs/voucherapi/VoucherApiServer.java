/*
 * Replacement of the voucher API that AttributionHandler calls, which can't be had here: a small
 * HTTP server on loopback doing the API's work for the tests and the example. Every call is a POST
 * with HTTP Basic key:secret to /instref/, /appsflyer/, /adjust/, /kochava_client/ or /deeplink/.
 * The campaign is the N of the reference code brameno_cmp_N, looked up in campaigns.properties beside
 * this file. A call with quick_redeem or begin grants the campaign's rewards as new voucher codes,
 * once per device and campaign; a call with redeem or redeem[] commits codes that begin granted.
 * Errors are answered with status 200 and {"error":{"message":...}}. Never packed into the library's jar.
 */
package voucherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VoucherApiServer implements HttpHandler {
	protected static final String campaignFile = "stubs/voucherapi/campaigns.properties";
	protected static final Pattern referenceCode = Pattern.compile("brameno_cmp_([0-9]+)");
	protected static final List<String> paths = Arrays.asList("/instref/", "/appsflyer/", "/adjust/", "/kochava_client/", "/deeplink/");
	protected static final List<String> deviceKeys = Arrays.asList("gaid", "andid", "advertising_id", "gps_adid", "android_id");

	protected final HttpServer server;
	protected final String authorization;
	protected final Properties campaigns = new Properties();
	protected final Set<String> servedDevices = new HashSet<String>();
	protected final Set<String> waitingCodes = new HashSet<String>();
	protected final Set<String> redeemedCodes = new HashSet<String>();
	protected int codeCount = 0;

	/** Starts the server on 127.0.0.1 and the given port (0: any free one). */
	public static VoucherApiServer start(int port, String apiKey, String apiSecret) throws IOException {
		return new VoucherApiServer(port, apiKey, apiSecret);
	}

	protected VoucherApiServer(int port, String apiKey, String apiSecret) throws IOException {
		FileReader reader = new FileReader(campaignFile);
		try {
			campaigns.load(reader);
		} finally {
			reader.close();
		}
		authorization = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public URL getUrl() throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = "{\"result\":" + answer(exchange) + "}";
		} catch (Exception ex) {
			answer = "{\"error\":{\"message\":" + JSONObject.quote(ex.getMessage()) + "}}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	protected JSONObject answer(HttpExchange exchange) throws Exception {
		if (!"POST".equals(exchange.getRequestMethod())) throw new Exception("Only POST is served");
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) throw new Exception("Invalid API key or secret");
		if (!paths.contains(exchange.getRequestURI().getPath())) throw new Exception("Unknown endpoint " + exchange.getRequestURI().getPath());

		Map<String, List<String>> query = new HashMap<String, List<String>>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) for (String pair : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			String key = URLDecoder.decode(kv[0], "UTF-8");
			if (!query.containsKey(key)) query.put(key, new ArrayList<String>());
			query.get(key).add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		if (query.containsKey("quick_redeem") || query.containsKey("begin")) return grant(query, body, query.containsKey("quick_redeem"));

		List<String> codes = new ArrayList<String>();
		if (query.containsKey("redeem")) codes.addAll(query.get("redeem"));
		if (query.containsKey("redeem[]")) codes.addAll(query.get("redeem[]"));
		if (codes.isEmpty()) throw new Exception("No redemption method or voucher code given");

		JSONObject result = new JSONObject();
		for (String code : codes) {
			if (waitingCodes.remove(code)) {
				redeemedCodes.add(code);
				result.put(code, "OK");
			}
			else result.put(code, redeemedCodes.contains(code) ? "USED" : "UNKNOWN");
		}
		return result;
	}

	protected JSONObject grant(Map<String, List<String>> query, String body, boolean quick) throws Exception {
		List<String> values = new ArrayList<String>();
		for (List<String> list : query.values()) values.addAll(list);
		values.add(body);
		Matcher m = referenceCode.matcher(String.join("\n", values));
		if (!m.find()) throw new Exception("No reference code found");
		String campaign = m.group(1);
		String rewards = campaigns.getProperty(campaign);
		if (rewards == null) throw new Exception("Unknown campaign " + campaign);

		JSONObject bodyObj = null;
		try { bodyObj = new JSONObject(body); } catch (Exception ex) { /* not a JSON body */ }
		JSONObject device = new JSONObject();
		String deviceId = null;
		for (String key : deviceKeys) {
			if (query.containsKey(key)) deviceId = query.get(key).get(0);
			else if (bodyObj != null && bodyObj.has(key)) deviceId = bodyObj.getString(key);
			else continue;
			device.put(key, deviceId);
			break;
		}

		JSONObject vouchers = new JSONObject();
		if (deviceId == null || servedDevices.add(campaign + "/" + deviceId)) {
			for (String reward : rewards.split(",")) {
				String code = "BRM" + campaign + "-" + (++codeCount);
				vouchers.put(code, reward.trim());
				(quick ? redeemedCodes : waitingCodes).add(code);
			}
		}
		return new JSONObject().put("app", new JSONObject().put("vouchers", vouchers)).put("device", device);
	}
}
