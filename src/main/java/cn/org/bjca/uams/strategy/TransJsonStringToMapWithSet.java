package cn.org.bjca.uams.strategy;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * As TransJsonStringToMap, but each JSON array of the reply becomes a Set of its values.
 */
public class TransJsonStringToMapWithSet extends TransJsonStringToMap {

	public Map readJson2Map(String str) throws IOException {
		Map map = super.readJson2Map(str);
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() instanceof List) {
				// setValue makes no structural change, so the iteration goes on. Duplicates
				// collapse, order is lost, and nested arrays stay lists.
				entry.setValue(new HashSet((List) entry.getValue()));
			}
		}
		return map;
	}
}
