/*
 * Holds one TransStrategy chosen by the caller and hands each reply text to it, returning that
 * strategy's map.
 */
package cn.org.bjca.uams.strategy;

import java.util.Map;

public class StrategyContext {

	private TransStrategy strategy;

	public StrategyContext(TransStrategy strategy) {
		this.strategy = strategy;
	}

	public Map trans(String str) {
		return strategy.trans(str);
	}
}
