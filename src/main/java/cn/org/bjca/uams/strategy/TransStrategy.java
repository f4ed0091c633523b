package cn.org.bjca.uams.strategy;

import java.util.Map;

/**
 * Turns a reply of the server into a result map.
 */
public interface TransStrategy {

	/**
	 * The implementations here return a new HashMap, which callers may add to.
	 */
	Map trans(String str);
}
