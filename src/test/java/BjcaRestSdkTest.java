/*
 * Tests run against a StubServer started once for the class on a free loopback port, with
 * setServerUrl called before every test so that tests that clear or redirect the URL do not leak
 * into the next. Tokens come from logging in as alice. Some asserts expect String statuses ("0",
 * "304") and others Integer ones (0, 1): statuses from a JSON reply reach the map as Jackson
 * numbers, while local failure codes and text replies give Strings.
 */
import cn.org.bjca.uams.rest.spi.BjcaRestSdk;
import cn.org.bjca.uams.strategy.StrategyContext;
import cn.org.bjca.uams.strategy.TransJsonStringToMap;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;

import static cn.org.bjca.uams.SdkConsant.*;
import static org.junit.Assert.*;

/**
 * Each job of BjcaRestSdk against the stand-in server of stubs/, as the user alice of stubs/users.properties.
 */
public class BjcaRestSdkTest {

	private static HttpServer server;

	private final BjcaRestSdk sdk = BjcaRestSdk.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back through server.getAddress().
		server = StubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setServerUrl() {
		// Without its trailing slash, which setServerUrl adds.
		assertEquals("0", sdk.setServerUrl("http://localhost:" + server.getAddress().getPort()).get(STATUS));
	}

	private String login() {
		return (String) sdk.loginByPWD("alice", "alice123").get(TOKEN_ID);
	}

	@Test
	public void blankServerUrlIsRefusedAndClearsTheUrl() {
		assertEquals("301", sdk.setServerUrl(" ").get(STATUS));
		// With the URL cleared, the request fails with "302", the code RequestProcessor uses for a
		// URL it cannot parse.
		assertEquals("302", sdk.verifyToken("t").get(STATUS));
	}

	@Test
	public void loginByPWD() {
		assertNotNull(login());
		// StubServer answers a wrong password with a bodiless 401, which RequestProcessor turns
		// into "304".
		assertEquals("304", sdk.loginByPWD("alice", "wrong").get(STATUS));
	}

	@Test
	public void loginByCertUniqueId() {
		String token = (String) sdk.loginByCert("CERT-ALICE-0001").get(TOKEN_ID);
		assertEquals("0", sdk.verifyToken(token).get(STATUS));
	}

	@Test
	public void loginByCertWithSignature() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(getClass().getResourceAsStream("/alice.p12"), "changeit".toCharArray());
		String cert = Base64.getEncoder().encodeToString(store.getCertificate("alice").getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign((PrivateKey) store.getKey("alice", "changeit".toCharArray()));
		signature.update("r1".getBytes(StandardCharsets.UTF_8));
		// The signature covers the UTF-8 bytes of the random "r1"; StubServer verifies it with the
		// certificate's key and takes the user from the certificate's CN.
		String signData = Base64.getEncoder().encodeToString(signature.sign());
		Map map = sdk.loginByCert(cert, signData, "r1", true);
		assertEquals("0", sdk.verifyToken((String) map.get(TOKEN_ID)).get(STATUS));
		// The same signature does not verify against "r2", so StubServer replies with a JSON
		// status of 1.
		assertEquals(1, sdk.loginByCert(cert, signData, "r2", true).get(STATUS));
	}

	@Test
	public void logOutEndsTheToken() {
		String token = login();
		assertEquals("0", sdk.logOut(token).get(STATUS));
		// The token is gone, so StubServer's logout gives a bodiless 401, hence "304".
		assertEquals("304", sdk.logOut(token).get(STATUS));
	}

	@Test
	public void verifyToken() {
		String token = login();
		assertEquals("0", sdk.verifyToken(token).get(STATUS));
		sdk.logOut(token);
		// Here the server still answers 200, with "boolean=false", yet the result is "301", not an
		// HTTP failure code.
		assertEquals("301", sdk.verifyToken(token).get(STATUS));
	}

	@Test
	public void generateRandomCutsOutWhatWasSigned() throws Exception {
		Map map = sdk.generateRandom(login());
		String origCont = (String) map.get(ORIGCONT_KEY);
		// StubServer signs its reply up to the random plus a closing brace, so ORIGCONT_KEY must
		// end exactly there for the digest below to match.
		assertTrue(origCont.endsWith("\"random\":\"" + map.get("random") + "\"}"));
		assertEquals(StubServer.digest(origCont), map.get(SIGNDATA_KEY));
	}

	@Test
	public void getUserAttributeGivesTheValuesAsSet() {
		String token = login();
		Map map = sdk.getUserAttribute(token, "mail", (String) sdk.generateRandom(token).get("random"));
		assertEquals(0, map.get(STATUS));
		// The server sends the values as a JSON array; comparing with a HashSet checks that the
		// SDK turned it into a Set.
		assertEquals(new HashSet(Arrays.asList("alice@example.com", "alice@example.org")), map.get("mail"));
	}

	@Test
	public void getAllUserAttributesNeedsTheRandom() {
		String token = login();
		String random = (String) sdk.generateRandom(token).get("random");
		// RANDOMS.remove(token, value) removes only on a match, so the wrong random leaves the
		// real one in place and the next line can still use it, once.
		assertEquals(1, sdk.getAllUserAttributes(token, "wrong").get(STATUS));
		assertEquals(Arrays.asList("Alice"), sdk.getAllUserAttributes(token, random).get("cn"));
	}

	@Test
	public void getUserAttributeWithoutRandom() {
		assertEquals(Arrays.asList("Engineer"), sdk.getUserAttributeWithoutRandom(login(), "title").get("title"));
	}

	@Test
	public void getAllUserAttributesWithoutRandomJoinsValues() throws Exception {
		Map map = sdk.getAllUserAttributesWithoutRandom(login());
		// This reply is the text form, whose repeated value lines come back joined with a comma.
		assertEquals("alice@example.com,alice@example.org", map.get("mail"));
		assertEquals("Alice", map.get("cn"));
		assertEquals(StubServer.digest((String) map.get(ORIGCONT_KEY)), map.get(SIGNDATA_KEY));
	}

	@Test
	public void getUserAppList() {
		String token = login();
		Map map = sdk.getUserAppList(token);
		assertEquals("0", map.get(STATUS));
		assertTrue(((String) map.get(RESULT)).contains("\"url\":\"http://mail.example.com/\""));
		assertTrue(((String) map.get(RESULT)).contains("\"url\":\"http://wiki.example.com/\""));
		sdk.logOut(token);
		// After logout the cookie no longer names a user and the server reports status 1, which
		// comes back here as the String "1".
		assertEquals("1", sdk.getUserAppList(token).get(STATUS));
	}

	@Test
	public void recordLogReachesTheServerWithItsUser() throws Exception {
		String token = login();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// StubServer prints the log line on its own thread but through System.out, so swapping the
		// stream in this JVM captures it; the finally restores it even when the assert fails.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			assertEquals(0, sdk.recordLog("opened the mail", token).get(STATUS));
		} finally {
			System.setOut(out);
		}
		assertEquals("alice opened the mail", printed.toString("UTF-8").trim());
		sdk.logOut(token);
		assertEquals(1, sdk.recordLog("opened the mail", token).get(STATUS));
	}

	@Test
	public void failuresGiveLocalCodes() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// Closing the socket leaves a port with no listener, so the connection is refused and
		// RequestProcessor gives "303".
		closed.close();
		sdk.setServerUrl("http://localhost:" + closed.getLocalPort() + "/");
		assertEquals("303", sdk.verifyToken("t").get(STATUS));
		// "token.id=x" is not JSON, so Jackson throws and TransJsonStringToMap gives "309".
		assertEquals("309", new StrategyContext(new TransJsonStringToMap()).trans("token.id=x").get(STATUS));
	}
}
