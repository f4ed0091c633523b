/*
 * Sends one HTTP request, with an optional cookie header and an optional UTF-8 body, and keeps the
 * reply body as text with each line ended by SdkConsant.WRAP. Build it, call invoke() once, then
 * check isFailed() before reading getResult(). Failures go through fail(), which writes a local
 * status into the map the caller passed in: "302" for a URL that cannot be parsed, "303" for a
 * connection or read error, and "304" for any HTTP status other than 200.
 */
package cn.org.bjca.uams.process;

import cn.org.bjca.uams.SdkConsant;
import cn.org.bjca.uams.common.HttpCookie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP call of BjcaRestSdk. On failure the status and message go into the caller's map,
 * isFailed() is true and getResult() is null.
 */
public class RequestProcessor {

	/**
	 * Owned by the caller; fail() writes STATUS and MESSAGE into it so the caller's own result map
	 * carries the error.
	 */
	private Map map;

	private String requestUrl;

	private HttpCookie cookie;

	private String params;

	private String method;

	private String result;

	private boolean failed;

	public RequestProcessor(Map map, String requestUrl, HttpCookie cookie) {
		this(map, requestUrl, cookie, null, "GET");
	}

	/**
	 * params, when not null, is sent as the request body in UTF-8.
	 */
	public RequestProcessor(Map map, String requestUrl, HttpCookie cookie, String params, String method) {
		this.map = map;
		this.requestUrl = requestUrl;
		this.cookie = cookie;
		this.params = params;
		this.method = method;
	}

	/**
	 * Makes the request with HttpURLConnection, so the JVM-wide default timeouts apply.
	 */
	public RequestProcessor invoke() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setRequestMethod(method);
			if (cookie != null) {
				conn.setRequestProperty(SdkConsant.COOKIE, cookie.getName() + SdkConsant.EQUAL + cookie.getValue());
			}
			if (params != null) {
				// getOutputStream() throws unless doOutput is set first.
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(params.getBytes(SdkConsant.UTF_8));
				out.close();
			}
			int code = conn.getResponseCode();
			// Only 200 passes, so other 2xx codes fail too; a refusal from StubServer is a
			// bodiless 401, which ends up here as "304".
			if (code != HttpURLConnection.HTTP_OK) {
				return fail("304", "服务端返回HTTP状态码" + code + "！");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), SdkConsant.UTF_8));
			StringBuffer sbf = new StringBuffer();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// readLine() drops each line's own terminator, so "\r\n" and "\n" replies come out
				// alike, and every line, including the last, ends with one WRAP; an empty body
				// gives "".
				sbf.append(line).append(SdkConsant.WRAP);
			}
			reader.close();
			result = sbf.toString();
		} catch (MalformedURLException e) {
			return fail("302", "服务器URL格式错误，检查服务器URL！");
		} catch (IOException e) {
			return fail("303", "连接或读取服务端失败！");
		} finally {
			// Runs on the fail() paths as well as on success.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return this;
	}

	/**
	 * Returns this so that invoke() can end with "return fail(...)".
	 */
	private RequestProcessor fail(String status, String message) {
		failed = true;
		map.put(SdkConsant.STATUS, status);
		map.put(SdkConsant.MESSAGE, message);
		return this;
	}

	public boolean isFailed() {
		return failed;
	}

	public String getResult() {
		return result;
	}
}
