/*
 * One run through the jobs of BjcaRestSdk, printing each result map.
 * Arguments: the server URL, a user name and a password.
 */
import cn.org.bjca.uams.SdkConsant;
import cn.org.bjca.uams.rest.spi.BjcaRestSdk;

import java.util.Map;

public class Example {

	public static void main(String[] args) {
		BjcaRestSdk sdk = BjcaRestSdk.getInstance();
		// Set before the first request: the JDK reads its default timeouts at its first
		// connection, so values set later would not apply.
		sdk.setConnectionTimeout("5000");
		sdk.setReadTimeout("5000");
		System.out.println("setServerUrl: " + sdk.setServerUrl(args[0]));
		Map login = sdk.loginByPWD(args[1], args[2]);
		System.out.println("loginByPWD: " + login);
		// No token means the login failed, and every call below needs one.
		String token = (String) login.get(SdkConsant.TOKEN_ID);
		if (token == null) {
			return;
		}
		System.out.println("verifyToken: " + sdk.verifyToken(token));
		Map random = sdk.generateRandom(token);
		System.out.println("generateRandom: " + random);
		System.out.println("getAllUserAttributes: " + sdk.getAllUserAttributes(token, (String) random.get("random")));
		System.out.println("getUserAppList: " + sdk.getUserAppList(token));
		System.out.println("recordLog: " + sdk.recordLog("ran the example", token));
		System.out.println("logOut: " + sdk.logOut(token));
	}
}
