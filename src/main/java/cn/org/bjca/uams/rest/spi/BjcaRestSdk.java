/*
 * Client for an identity server's REST endpoints: password and certificate login, logout, token
 * checks, random generation, user attribute lookups, application lists and access logging. Each
 * public method appends a path to the base URL stored per thread by setServerUrl, passes the URL
 * to RequestProcessor (GET, or POST with a body, optionally with a token cookie) and turns the
 * response text into a Map. Failures come back as map entries, not exceptions: status "306" for an
 * encoding error, "301" or "305" for an empty or unrecognised reply, "309" for a JSON parse error,
 * and "0" for the success cases set here. setServerUrl must run on the same thread before any
 * request method, because the base URL is held in a ThreadLocal.
 */
package cn.org.bjca.uams.rest.spi;

import cn.org.bjca.uams.SdkConsant;
import cn.org.bjca.uams.common.HttpCookie;
import cn.org.bjca.uams.process.RequestProcessor;
import cn.org.bjca.uams.strategy.StrategyContext;
import cn.org.bjca.uams.strategy.TransAttributeStrToMap;
import cn.org.bjca.uams.strategy.TransJsonStringToMap;
import cn.org.bjca.uams.strategy.TransJsonStringToMapWithSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BjcaRestSdk {
	/**
	 * Each thread sees only the URL it set itself; pooled threads keep their value until
	 * setServerUrl replaces or clears it.
	 */
	private final static ThreadLocal amUrlThreadLocal = new ThreadLocal();// 存放am的url

	/**
	 * Holds no instance state, so the single shared instance can be used from any thread; the
	 * per-thread URL is the only state.
	 */
	private final static BjcaRestSdk bjcaRestSdk = new BjcaRestSdk();

	private BjcaRestSdk() {
	}

	public static BjcaRestSdk getInstance() {
		return bjcaRestSdk;
	}

	public Map setServerUrl(String serverUrl) {
		// Clears any earlier URL first, so a blank argument leaves this thread with no base URL
		// rather than a stale one.
		if (null != BjcaRestSdk.amUrlThreadLocal.get()) {
			BjcaRestSdk.amUrlThreadLocal.set(null);
		}
		Map resultMap = new HashMap();
		resultMap.put(SdkConsant.STATUS, "305");
		resultMap.put(SdkConsant.MESSAGE, "服务器URL未知错误，检查服务器URL！");
		// A null, empty or whitespace-only URL is rejected with status 301 and nothing is stored.
		if ((serverUrl == null) || (SdkConsant.BLANK.equals(serverUrl.trim()))) {

			resultMap.put(SdkConsant.STATUS, "301");
			resultMap.put(SdkConsant.MESSAGE, "服务器URL不能为空！");
			return resultMap;
		}
		if (serverUrl.lastIndexOf(SdkConsant.SLASH) < serverUrl.length() - 1) {
			serverUrl = serverUrl + SdkConsant.SLASH;
		}
		amUrlThreadLocal.set(serverUrl);
		resultMap.put(SdkConsant.STATUS, "0");
		resultMap.put(SdkConsant.MESSAGE, "服务器URL设置成功！");
		return resultMap;
	}

	/**
	 * Sends the URL-encoded user name and password as query parameters and reports the token id as
	 * TOKEN_ID with status 0.
	 */
	public Map loginByPWD(String userName, String password) {
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "identity/authenticate?username="
					+ URLEncoder.encode(userName, SdkConsant.UTF_8) + "&password="
					+ URLEncoder.encode(password, SdkConsant.UTF_8) + "&uri=service=initService";
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		// On failure the map is returned with whatever entries RequestProcessor put into it.
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result == null) || (result.length() == 0)) {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "返回结果为空！");
		} else {
			// A reply that contains "token" has its first 9 characters and its last character
			// removed, then the first "|"-separated piece is kept; for example "xxxxxxxxxABC|DEF!"
			// gives "ABC".
			if (result.indexOf(SdkConsant.TOKEN) != -1) {
				result = result.substring(9, result.length() - 1);
				// The pipe is escaped because split takes a regex, where a bare "|" is an
				// alternation of empty patterns.
				String[] results = result.split("\\|");
				map.put(SdkConsant.STATUS, "0");
				map.put(SdkConsant.TOKEN_ID, results[0]);
			} else {
				map.put(SdkConsant.STATUS, "305");
				map.put(SdkConsant.MESSAGE, "未知错误！");
			}
		}
		return map;
	}

	/**
	 * Sets a JVM-wide system property in milliseconds, read by the JDK's built-in URL connection
	 * handlers; unlike the server URL, it affects every thread.
	 */
	public void setConnectionTimeout(String connectionTimeout) {
		System.setProperty("sun.net.client.defaultConnectTimeout", connectionTimeout);
	}

	public void setReadTimeout(String readTimeout) {
		System.setProperty("sun.net.client.defaultReadTimeout", readTimeout);
	}

	/**
	 * Same flow and reply parsing as loginByPWD, with the certificate's unique id sent as both
	 * user name and password.
	 */
	public Map loginByCert(String CertUniqueId) {
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "identity/authenticate?username="
					+ URLEncoder.encode(CertUniqueId, SdkConsant.UTF_8) + "&password="
					+ URLEncoder.encode(CertUniqueId, SdkConsant.UTF_8) + "&uri=service=initService";
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result == null) || (result.length() == 0)) {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "返回结果为空！");
		} else {
			if (result.indexOf(SdkConsant.TOKEN) != -1) {
				result = result.substring(9, result.length() - 1);
				String[] results = result.split("\\|");
				map.put(SdkConsant.STATUS, "0");
				map.put(SdkConsant.TOKEN_ID, results[0]);
			} else {
				map.put(SdkConsant.STATUS, "305");
				map.put(SdkConsant.MESSAGE, "未知错误！");
			}
		}
		return map;
	}

	/**
	 * Status starts at 301 and becomes 0 only when the server answers with an exactly empty body.
	 */
	public Map logOut(String tokenId) {
		Map map = new HashMap();
		map.put(SdkConsant.STATUS, "301");
		map.put(SdkConsant.MESSAGE, "未知错误！");
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "identity/logout?subjectid="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8);
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result != null) && (result.equals(SdkConsant.BLANK))) {
			map.put(SdkConsant.STATUS, "0");
			map.put(SdkConsant.MESSAGE, "登出成功！");
		}
		return map;
	}

	/**
	 * Status starts at 301 and becomes 0 only when the reply contains "boolean=true"; any other
	 * body keeps 301.
	 */
	public Map verifyToken(String tokenId) {
		Map map = new HashMap();
		map.put(SdkConsant.STATUS, "301");
		map.put(SdkConsant.MESSAGE, "未知错误！");
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "identity/isTokenValid?tokenid="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8);
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result != null) && (result.indexOf("boolean=true") >= 0)) {
			map.put(SdkConsant.STATUS, "0");
			map.put(SdkConsant.MESSAGE, "验证成功，token有效！");
		}
		return map;
	}

	/**
	 * For a non-null reply, returns the parsed JSON map itself, so its status and message come
	 * from the server rather than from map.
	 */
	public Map generateRandom(String tokenId) {
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "bjca/random/generate?tokenId="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8);
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result != null)) {
			StrategyContext strategyContext = new StrategyContext(new TransJsonStringToMap());
			Map transMap = strategyContext.trans(result);
			// When the reply carries signData, origCont is the JSON with its last field dropped:
			// {"a":"1","signData":"S"} is cut at the last comma and closed, giving {"a":"1"}.
			if (result.contains(SdkConsant.SIGNDATA_KEY)) {
				String origCont = result.substring(0, result.lastIndexOf(SdkConsant.COMMA)) + "}";
				transMap.put(SdkConsant.ORIGCONT_KEY, origCont);
			}
			return transMap;
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 获取用户属性值
	 * 
	 * @param tokenId
	 *            令牌
	 * @param attributeName
	 *            属性名
	 * @param random
	 *            随机数
	 * @return
	 */
	public Map getUserAttribute(String tokenId, String attributeName, String random) {
		// The random value goes into the query without URL encoding, unlike tokenId, so it must
		// already be URL-safe.
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "bjca/random/getAllUserAttributes?tokenId="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8) + "&random=" + random;
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed()) {
			return map;
		}
		String result = requestProcessor.getResult();
		if ((result != null)) {
			StrategyContext strategyContext = new StrategyContext(new TransJsonStringToMapWithSet());
			Map resultMap = strategyContext.trans(result);
			// Only status, message and the requested attribute are copied from the parsed reply;
			// an attribute not in the reply is stored under attributeName as null.
			map.put(SdkConsant.STATUS, resultMap.get(SdkConsant.STATUS));
			map.put(SdkConsant.MESSAGE, resultMap.get(SdkConsant.MESSAGE));
			map.put(attributeName, resultMap.get(attributeName));
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 获取用户属性
	 * 
	 * @param tokenId
	 * @param random
	 * @return
	 */
	public Map getAllUserAttributes(String tokenId, String random) {
		// Same endpoint as getUserAttribute, but the whole parsed JSON map is returned; a parse
		// IOException yields status 309.
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "bjca/random/getAllUserAttributes?tokenId="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8) + "&random=" + random;
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result != null)) {
			try {
				return new TransJsonStringToMap().readJson2Map(result);
			} catch (IOException e) {
				e.printStackTrace();
				map.put(SdkConsant.STATUS, "309");
				map.put(SdkConsant.MESSAGE, "解析获取服务端json数据异常！");
				return map;
			}
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 获取用户属性值（没有随机数）
	 * 
	 * @param tokenId
	 *            令牌
	 * @param attributeName
	 *            属性名
	 * @return
	 */
	public Map getUserAttributeWithoutRandom(String tokenId, String attributeName) {
		// Asks the identity/attributes endpoint for a single named attribute and returns the reply
		// parsed as JSON, or status 309 if parsing fails.
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "identity/attributes?subjectid="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8) + "&attributenames="
					+ URLEncoder.encode(attributeName, SdkConsant.UTF_8);
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}

		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed()) {
			return map;
		}
		String result = requestProcessor.getResult();
		if ((result != null)) {
			try {
				return new TransJsonStringToMap().readJson2Map(result);
			} catch (IOException e) {
				e.printStackTrace();
				map.put(SdkConsant.STATUS, "309");
				map.put(SdkConsant.MESSAGE, "解析获取服务端json数据异常！");
				return map;
			}
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 获取用户属性
	 * 
	 * @param tokenId
	 * @return
	 */
	public Map getAllUserAttributesWithoutRandom(String tokenId) {
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "identity/attributes?subjectid="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8);
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null).invoke();
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result != null)) {
			// This endpoint's reply is parsed with TransAttributeStrToMap, a different reader from
			// the JSON parser the other attribute calls use.
			StrategyContext strategyContext = new StrategyContext(new TransAttributeStrToMap());
			Map transMap = strategyContext.trans(result);
			// origCont is the text before the last "userdetails.attribute.name", trimmed; for
			// "A\nuserdetails.attribute.name=signData ..." it is "A".
			if (result.contains(SdkConsant.SIGNDATA_KEY)) {
				String origCont = result.substring(0, result.lastIndexOf(SdkConsant.USER_ATTR_SUB));
				transMap.put(SdkConsant.ORIGCONT_KEY, origCont.trim());
			}
			return transMap;
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 返回指定token下所有应用
	 * 
	 * @param tokenId
	 * @return
	 */
	public Map getUserAppList(String tokenId) {
		Map map = new HashMap();
		String requestUrl = null;
		try {
			requestUrl = amUrlThreadLocal.get() + "bjca/appList?tokenId="
					+ URLEncoder.encode(tokenId, SdkConsant.UTF_8);
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		// The token is also sent as a cookie named iPlanetDirectoryPro.
		HttpCookie cookie = new HttpCookie("iPlanetDirectoryPro", tokenId);
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, cookie).invoke();
		if (requestProcessor.isFailed())
			return map;
		String result = requestProcessor.getResult();
		if ((result != null)) {
			// Reads exactly one character, 8 past the start of "status"; for "status":0 that is
			// "0".
			map.put(SdkConsant.STATUS, result.substring(result.indexOf("status") + 8, result.indexOf("status") + 9));
			// message runs from offset 9 after "message" to the next comma, or to the closing brace
			// when it is the last field. A message containing a comma is cut short.
			int messageEnd = result.indexOf(SdkConsant.COMMA, result.indexOf("message"));
			map.put(SdkConsant.MESSAGE, result.substring(result.indexOf("message") + 9,
					messageEnd != -1 ? messageEnd : result.lastIndexOf("}")));
			// The full raw reply is kept under RESULT for the caller to parse.
			map.put(SdkConsant.RESULT, result);
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 证书登录
	 * 
	 * @param userCert
	 *            用户证书
	 * @param signData
	 *            签名结果
	 * @param random
	 *            随机数
	 * @return 成功返回token，失败返回错误信息
	 */
	public Map loginByCert(String userCert, String signData, String random, boolean isReturnToken) {
		// Sends the certificate, signature, random value and token flag as a URL-encoded POST
		// form; a non-null reply is returned as its parsed JSON map.
		Map map = new HashMap();
		String requestUrl = amUrlThreadLocal.get() + "bjca/authentication";
		Map paramsMap = new HashMap();
		paramsMap.put("userCert", userCert);
		paramsMap.put("signData", signData);
		paramsMap.put("random", random);
		// Boxed so genQueryParams can call toString on it and send "true" or "false".
		paramsMap.put("isReturnToken", Boolean.valueOf(isReturnToken));
		String params = null;
		try {
			params = genQueryParams(paramsMap);
		} catch (UnsupportedEncodingException e1) {
			map.put(SdkConsant.STATUS, "306");
			map.put(SdkConsant.MESSAGE, "参数编码错误！");
			return map;
		}
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, null, params, "POST").invoke();

		String result = requestProcessor.getResult();
		if ((result != null)) {
			StrategyContext strategyContext = new StrategyContext(new TransJsonStringToMap());
			return strategyContext.trans(result);
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 记录日志
	 * 
	 * @param logContent
	 *            日志内容
	 * @param tokenId
	 *            令牌
	 * @return
	 */
	public Map recordLog(String logContent, String tokenId) {
		Map map = new HashMap();
		// logContent is the raw POST body, not form-encoded; the token travels only in the cookie.
		String requestUrl = amUrlThreadLocal.get() + "bjca/log/access";
		HttpCookie cookie = new HttpCookie("iPlanetDirectoryPro", tokenId);
		RequestProcessor requestProcessor = new RequestProcessor(map, requestUrl, cookie, logContent, "POST").invoke();

		String result = requestProcessor.getResult();
		if ((result != null)) {
			StrategyContext strategyContext = new StrategyContext(new TransJsonStringToMap());
			return strategyContext.trans(result);
		} else {
			map.put(SdkConsant.STATUS, "301");
			map.put(SdkConsant.MESSAGE, "未知错误！");
		}
		return map;
	}

	/**
	 * 将map中的参数转为拼接形式
	 * 
	 * @param params
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String genQueryParams(Map params) throws UnsupportedEncodingException {
		// Joins the entries as key=value pairs separated by "&", URL-encoding values but not keys;
		// for {random=a b} it gives "random=a+b". The order follows HashMap iteration, and a null
		// value throws on toString.
		StringBuffer sbf = new StringBuffer();
		for (Iterator it = params.keySet().iterator(); it.hasNext();) {
			String key = it.next().toString();
			String enCodeValue = URLEncoder.encode(params.get(key).toString(), SdkConsant.UTF_8);
			sbf.append(key).append(SdkConsant.EQUAL).append(enCodeValue).append("&");
		}
		// Drops the trailing "&"; an empty map gives an empty string.
		if (sbf.length() > 0) {
			sbf.deleteCharAt(sbf.length() - 1);
		}
		return sbf.toString();
	}
}
