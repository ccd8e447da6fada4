/*
 * Keeps a numeric code and a text value that the constructor picks from that code; after
 * construction both are only read back through the getters.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.AgentClassLoader;

class InspetorHelper$15 {
	public int getCode() {
		return this.code;
	}
	
	public String getValue() {
		return this.value;
	}

	String value;

	int code;
	
	public InspetorHelper$15(int code, int size, String value) {
		this.code = code;
		switch (code) {
			case 91:
			case 92:
			case 93:
				this.value = AgentClassLoader.decryptString("");
				break;
				
			case 2004:
				this.value = AgentClassLoader.decryptString("");
				break;
			case 2005:
				this.value = AgentClassLoader.decryptString("");
				break;
				
			case -6:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				// In this group the value also depends on size and the given value: the first
				// branch is taken only when size is zero and the value differs from the fixed
				// comparison string.
				if (size == 0 && !AgentClassLoader.decryptString("").equals(value)) {
					this.value = AgentClassLoader.decryptString("");
				} else {
					this.value = AgentClassLoader.decryptString("");
				}
				break;
			default:
				this.value = AgentClassLoader.decryptString("");
				break;
		}
	}
	
}
