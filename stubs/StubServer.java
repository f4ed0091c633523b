/*
 * A stand-in for the identity server, for tests and tries only: it is not the real server.
 * It answers the paths that BjcaRestSdk calls, from the users in stubs/users.properties and the
 * tokens and randoms it hands out while it runs. Start: java stubs/StubServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

	static final Properties USERS = new Properties();

	// Touched by the server's one dispatcher thread only.
	static final Map<String, String> TOKENS = new HashMap<>(); // token -> user

	static final Map<String, String> RANDOMS = new HashMap<>(); // token -> the random last given to it

	static final SecureRandom RND = new SecureRandom();

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in identity server on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port) throws IOException {
		try (Reader reader = new InputStreamReader(new FileInputStream("stubs/users.properties"), UTF_8)) {
			USERS.load(reader);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		String cookieUser = TOKENS.get(cookie.substring(cookie.indexOf('=') + 1));
		int code = 401; // when no reply is made
		String reply = null;
		try {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			switch (ex.getRequestURI().getPath()) {
			case "/identity/authenticate": {
				String name = q.get("username"), password = q.get("password");
				String user = password.equals(USERS.getProperty(name + ".password")) ? name
						: name.equals(password) ? certUser(name) : null;
				if (user != null) {
					reply = "token.id=" + newToken(user);
				}
				break;
			}
			case "/identity/logout":
				if (TOKENS.remove(q.get("subjectid")) != null) {
					reply = "";
				}
				break;
			case "/identity/isTokenValid":
				reply = "boolean=" + TOKENS.containsKey(q.get("tokenid"));
				break;
			case "/identity/attributes": {
				String user = TOKENS.get(q.get("subjectid"));
				if (user == null) {
					break;
				}
				if (q.containsKey("attributenames")) {
					reply = head(true) + jsonAttr(user, q.get("attributenames")) + "}";
					break;
				}
				StringBuilder text = new StringBuilder("userdetails.token.id=" + q.get("subjectid") + "\n");
				for (String attr : names(user + ".attr.")) {
					text.append("userdetails.attribute.name=" + attr + "\n");
					for (String value : USERS.getProperty(user + ".attr." + attr).split(",")) {
						text.append("userdetails.attribute.value=" + value + "\n");
					}
				}
				reply = text + "userdetails.attribute.name=signData\nuserdetails.attribute.value="
						+ digest(text.toString().trim()) + "\n";
				break;
			}
			case "/bjca/random/generate": {
				String token = q.get("tokenId");
				if (!TOKENS.containsKey(token)) {
					reply = head(false) + "}";
					break;
				}
				String random = newId();
				RANDOMS.put(token, random);
				String signed = head(true) + ",\"random\":\"" + random + "\"";
				reply = signed + ",\"signData\":\"" + digest(signed + "}") + "\"}";
				break;
			}
			case "/bjca/random/getAllUserAttributes": {
				String token = q.get("tokenId"), user = TOKENS.get(token);
				boolean ok = user != null && RANDOMS.remove(token, q.get("random"));
				StringBuilder json = new StringBuilder(head(ok));
				if (ok) {
					for (String attr : names(user + ".attr.")) {
						json.append(jsonAttr(user, attr));
					}
				}
				reply = json + "}";
				break;
			}
			case "/bjca/appList": {
				List<String> apps = new ArrayList<>();
				if (cookieUser != null) {
					for (String app : names(cookieUser + ".app.")) {
						apps.add("{\"name\":\"" + app + "\",\"url\":\"" + USERS.getProperty(cookieUser + ".app." + app) + "\"}");
					}
				}
				reply = head(cookieUser != null) + ",\"result\":[" + String.join(",", apps) + "]}";
				break;
			}
			case "/bjca/authentication": {
				Map<String, String> form = params(body);
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(Base64.getDecoder().decode(form.get("userCert"))));
				Matcher cn = Pattern.compile("CN=([^,]+)").matcher(cert.getSubjectX500Principal().getName());
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initVerify(cert);
				signature.update(form.get("random").getBytes(UTF_8));
				boolean ok = cn.find() && USERS.containsKey(cn.group(1) + ".password")
						&& signature.verify(Base64.getDecoder().decode(form.get("signData")));
				reply = head(ok) + (ok && "true".equals(form.get("isReturnToken"))
						? ",\"tokenId\":\"" + newToken(cn.group(1)) + "\"" : "") + "}";
				break;
			}
			case "/bjca/log/access":
				if (cookieUser != null) {
					System.out.println(cookieUser + " " + body);
				}
				reply = head(cookieUser != null) + "}";
				break;
			default:
				code = 404;
			}
		} catch (Exception e) { // a request that is missing a part, or a certificate or signature that is not one
			reply = head(false) + "}";
		}
		byte[] bytes = reply == null ? new byte[0] : reply.getBytes(UTF_8);
		ex.sendResponseHeaders(reply == null ? code : 200, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** The start of a JSON reply, without its closing brace. */
	static String head(boolean ok) {
		return "{\"status\":" + (ok ? 0 : 1) + ",\"message\":\"" + (ok ? "成功！" : "令牌、随机数或签名无效！") + "\"";
	}

	/** A user's attribute as a JSON field of its values, or nothing when the user has none of that name. */
	static String jsonAttr(String user, String attr) {
		String values = USERS.getProperty(user + ".attr." + attr);
		return values == null ? "" : ",\"" + attr + "\":[\"" + values.replace(",", "\",\"") + "\"]";
	}

	/** The names of the user file's keys that start with prefix, the prefix cut off, sorted. */
	static List<String> names(String prefix) {
		List<String> names = new ArrayList<>();
		for (String key : new TreeSet<>(USERS.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				names.add(key.substring(prefix.length()));
			}
		}
		return names;
	}

	static String certUser(String certId) {
		for (String key : USERS.stringPropertyNames()) {
			if (key.endsWith(".certId") && USERS.getProperty(key).equals(certId)) {
				return key.substring(0, key.length() - ".certId".length());
			}
		}
		return null;
	}

	static String newId() {
		return new BigInteger(130, RND).toString(32);
	}

	static String newToken(String user) {
		String token = newId();
		TOKENS.put(token, user);
		return token;
	}

	/** Stands in for the server's signature: the Base64 SHA-256 of the text. */
	static String digest(String text) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)));
	}

	static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
}
