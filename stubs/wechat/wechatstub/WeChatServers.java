// Stand-in for WeChat's login API (api.weixin.qq.com) and WeChat Pay's API (api.mch.weixin.qq.com),
// which these machines can't reach: an HTTPS server on 127.0.0.1:443, reached under the real host names
// through the JVM's -Djdk.net.hosts.file (stubs/hosts). Codes, tokens and prepay ids are made at run time.
package wechatstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class WeChatServers {

	/** The merchant key that WeChat Pay checks signs with. */
	public static final String MERCHANT_KEY = "stub-merchant-key";
	/** WeChat's signed-in user. */
	public static final String OPENID = "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
	public static final String NICKNAME = "WeChat stub user", SEX = "1", UNIONID = "u" + OPENID,
			HEADIMGURL = "https://localhost/avatar/" + OPENID + ".png";

	static final Map<String, String> codes = new ConcurrentHashMap<>(), accessTokens = new ConcurrentHashMap<>(),
			refreshTokens = new ConcurrentHashMap<>(), prepayIds = new ConcurrentHashMap<>();
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		File store = new File("target/wechat-stub.p12");
		if (!store.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-dname", "CN=api.weixin.qq.com", "-validity", "3650",
					"-ext", "SAN=dns:api.weixin.qq.com,dns:api.mch.weixin.qq.com", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", WeChatServers::handle);
		server.start();
	}

	/** Takes the servers off the network, as when it fails; start() brings them back. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** A new authorization code for the signed-in user, as WeChat gives the app on login. */
	public static String issueCode() {
		String code = newId();
		codes.put(code, OPENID);
		return code;
	}

	/** WeChat Pay's sign: the fields but sign, sorted by name, k=v joined with &, then &key=, MD5, upper case. */
	public static String sign(Map<String, String> fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
			// WeChat Pay leaves fields with empty values out of the signed string; this stub signs
			// every field except sign, empty ones included.
			if (!e.getKey().equals("sign")) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		sb.append("key=").append(MERCHANT_KEY);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, md5)).toUpperCase();
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void handle(HttpExchange ex) {
		try {
			Map<String, String> q = new TreeMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : query == null ? new String[0] : query.split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
			}
			String path = ex.getRequestURI().getPath(), answer;
			if (path.equals("/pay/unifiedorder")) {
				answer = unifiedOrder(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else {
				answer = login(path, q).toString();
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private static JSONObject login(String path, Map<String, String> q) throws Exception {
		JSONObject json = new JSONObject();
		String openid = null;
		if (path.equals("/sns/oauth2/access_token") && (openid = codes.remove(q.getOrDefault("code", ""))) != null) {
			String refresh = newId();
			refreshTokens.put(refresh, openid);
			json.put("refresh_token", refresh);
		} else if (path.equals("/sns/oauth2/refresh_token")
				&& (openid = refreshTokens.get(q.getOrDefault("refresh_token", ""))) != null) {
			json.put("refresh_token", q.get("refresh_token"));
		} else if (path.equals("/sns/userinfo") && q.getOrDefault("openid", "").equals(accessTokens.get(q.getOrDefault("access_token", "")))) {
			// WeChat's userinfo also returns fields such as province, city, country and privilege;
			// this stub returns only these five.
			return json.put("openid", OPENID).put("nickname", NICKNAME).put("sex", SEX)
					.put("headimgurl", HEADIMGURL).put("unionid", UNIONID);
		} else {
			return json.put("errcode", 40029).put("errmsg", "invalid code or token: " + path);
		}
		String access = newId();
		// Access tokens never expire in this stub, even though expires_in gives 7200 seconds as
		// WeChat's does.
		accessTokens.put(access, openid);
		return json.put("access_token", access).put("expires_in", 7200).put("openid", openid)
				.put("scope", "snsapi_userinfo");
	}

	private static String unifiedOrder(String xml) throws Exception {
		Map<String, String> order = new TreeMap<>();
		Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(xml);
		while (m.find()) order.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		// Only the sign is checked here, while WeChat Pay also rejects orders with missing
		// required fields or an unknown appid or mch_id.
		if (!sign(order).equals(order.get("sign"))) {
			return "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[签名错误]]></return_msg></xml>";
		}
		String prepayId = "wx" + newId();
		prepayIds.put(prepayId, order.get("appid"));
		return "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>"
				+ "<appid><![CDATA[" + order.get("appid") + "]]></appid><mch_id><![CDATA[" + order.get("mch_id")
				+ "]]></mch_id><result_code><![CDATA[SUCCESS]]></result_code><prepay_id><![CDATA[" + prepayId
				+ "]]></prepay_id><trade_type><![CDATA[APP]]></trade_type></xml>";
	}
}
