package cn.org.bjca.uams.strategy;

import cn.org.bjca.uams.SdkConsant;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses a JSON object reply into a mutable map.
 */
public class TransJsonStringToMap implements TransStrategy {

	/**
	 * Shared, since one configured ObjectMapper can read from several threads.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * A reply that is not a JSON object gives status "309".
	 */
	public Map trans(String str) {
		try {
			return readJson2Map(str);
		} catch (IOException e) {
			Map map = new HashMap();
			map.put(SdkConsant.STATUS, "309");
			map.put(SdkConsant.MESSAGE, "解析获取服务端json数据异常！");
			return map;
		}
	}

	public Map readJson2Map(String str) throws IOException {
		// JSON numbers stay numbers: {"status":0} gives Integer 0, not "0". An empty or non-object
		// reply throws an IOException.
		return MAPPER.readValue(str, HashMap.class);
	}
}
