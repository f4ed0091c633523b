package cn.org.bjca.uams.strategy;

import cn.org.bjca.uams.SdkConsant;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the text form of a user's attributes: a name line starts an attribute, and each value
 * line after it adds a value, several values joined with a comma. Other lines are skipped.
 */
public class TransAttributeStrToMap implements TransStrategy {

	public Map trans(String str) {
		Map map = new HashMap();
		String name = null;
		String[] lines = str.split(SdkConsant.WRAP);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(SdkConsant.USERDETAILS_ATTRIBUTE_NAME)) {
				name = lines[i].substring(SdkConsant.USERDETAILS_ATTRIBUTE_NAME.length());
			} else if (name != null && lines[i].startsWith(SdkConsant.USERDETAILS_ATTRIBUTE_VALUE)) {
				String value = lines[i].substring(SdkConsant.USERDETAILS_ATTRIBUTE_VALUE.length());
				Object values = map.get(name);
				// Values keep line order: value lines a then b give a + COMMA + b. A repeated name
				// line appends to the same key.
				map.put(name, values == null ? value : values + SdkConsant.COMMA + value);
			}
		}
		// Set even when no attribute was read, and it overwrites an attribute of the same name.
		map.put(SdkConsant.STATUS, "0");
		map.put(SdkConsant.MESSAGE, "获取用户属性成功！");
		return map;
	}
}
