/*
 * Holds one process-wide count of set-session executions: incExecSetSession adds one, and
 * resetExecSetSession returns the count and sets it back to zero.
 */
package br.com.meldaria.modelcore.mbean;

public class SankhyawMBeanData {

	// singleton
	private static SankhyawMBeanData instance = new SankhyawMBeanData();
	
	private int countStpSetSession = 0;
	
	private SankhyawMBeanData() {}
	
	public static SankhyawMBeanData getInstance() {
		return instance;
	}

	public void incExecSetSession() {
		countStpSetSession++;
	}

	public int resetExecSetSession() {
		int ret = countStpSetSession;
		countStpSetSession = 0;
		return ret;
	}
}
