import cn.org.bjca.uams.rest.spi.BjcaRestSdk;
import org.junit.Test;

import java.net.ServerSocket;

import static cn.org.bjca.uams.SdkConsant.STATUS;
import static org.junit.Assert.assertEquals;

/**
 * In a JVM of its own (surefire's reuseForks=false): the JDK reads its default timeouts at its first connection.
 */
public class TimeoutTest {

	/**
	 * Fails the test instead of hanging if the timeouts were not applied.
	 */
	@Test(timeout = 5000)
	public void timeoutsApplyToRequests() throws Exception {
		BjcaRestSdk sdk = BjcaRestSdk.getInstance();
		sdk.setConnectionTimeout("1000");
		sdk.setReadTimeout("500");
		try (ServerSocket silent = new ServerSocket(0)) { // accepts connections and never answers
			sdk.setServerUrl("http://localhost:" + silent.getLocalPort() + "/");
			// The connection is accepted, so the 500 ms read timeout expires first, as an
			// IOException, reported as 303.
			assertEquals("303", sdk.verifyToken("t").get(STATUS));
		}
	}
}
