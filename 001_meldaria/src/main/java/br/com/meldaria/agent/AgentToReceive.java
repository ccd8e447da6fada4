/*
 * Holds the settings of an agent to be received, filled either through setters or from a database
 * row. The row constructor parses the row's descriptor text into an AgentDescriptor. It copies
 * that descriptor's environment filters (version range, customer ID, system code) and maps the
 * system code to the so and db labels. Every column name and label is produced at run time by
 * decodeString or AgentContext.decryptString, and decodeString keys its result to whichever method
 * calls it.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.vo.DynamicVO;

public class AgentToReceive {

	private String db;
	private String id;
	private String hash;
	private String so;
	private String minVersion;
	private String maxVersion;
	private String minVersionBuild;
	private String maxVersionBuild;
	private String versao;
	private String operacao;
	private String idCliente;
	
	public void setVersao(final String versao) {
		this.versao = versao;
	}

	public String getId() {
		return id;
	}

	public void setMinVersionBuild(String minVersionBuild) {
		this.minVersionBuild = minVersionBuild;
	}

	public void setMaxVersionBuild(String maxVersionBuild) {
		this.maxVersionBuild = maxVersionBuild;
	}

	public String getMinVersionBuild() {
		return minVersionBuild;
	}

	public String getMaxVersionBuild() {
		return maxVersionBuild;
	}

	public String getOperacao() {
		return operacao;
	}

	public String getVersao() {
		return versao;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public void setIdCliente(String idCliente) {
		this.idCliente = idCliente;
	}
	
	public String getMaxVersion() {
		return maxVersion;
	}

	public void setSo(String so) {
		this.so = so;
	}

	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}

	public String getMinVersion() {
		return minVersion;
	}
	
	public String getIdCliente() {
		return idCliente;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDb(String db) {
		this.db = db;
	}

	public String getSo() {
		return so;
	}

	public String getDb() {
		return db;
	}

	public AgentToReceive() {
		super();
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
	
	
	/**
	 * The descriptor is read first because the version range, customer ID and both labels all come
	 * from its environment filters; minVersionBuild, maxVersionBuild, hash and operacao stay null
	 * here.
	 */
	public AgentToReceive(DynamicVO row) {
		AgentDescriptor descritor = new AgentDescriptor(new String(row.asClob(AgentContext.decryptString(""))), null);
		this.id = row.asString(AgentToReceive.decodeString(""));
		this.minVersion = descritor.getEnvironmentFilters().getMinimumVersion();
		this.maxVersion = descritor.getEnvironmentFilters().getMaximumVersion();
		this.idCliente = descritor.getEnvironmentFilters().getCustomerID();
		// A system code other than 0, 1 or 2 matches no case, so so stays null; the same holds for
		// db in the next switch.
		switch (descritor.getEnvironmentFilters().getSo()) {
		case 0: {
			this.so = AgentContext.decryptString("");
			break;
		}
		case 1: {
			this.so = AgentToReceive.decodeString("");
			break;
		}
		case 2: {
			this.so = AgentContext.decryptString("");	
		}
		}
		switch (descritor.getEnvironmentFilters().getSo()) {
		case 0: {
			this.db = AgentToReceive.decodeString("");
			break;
		}
		case 1: {
			this.db = AgentContext.decryptString("");
			break;
		}
		case 2: {
			this.db = AgentToReceive.decodeString("");	
		}
		}
		this.versao = row.asString(AgentContext.decryptString(""));		
        
	}
	
	// Decodes a string keyed by the calling method's name followed by its class name.
	public static String decodeString(String input) {
		// The new exception only supplies the stack: element 0 is decodeString and element 1 its
		// caller, so the same input decodes differently from another method or class (a
		// constructor shows as <init>).
		StackTraceElement[] stacktrace = new CloneNotSupportedException().getStackTrace();
		StackTraceElement callerMethod = stacktrace[1];
		
		final StringBuffer buffer = new StringBuffer(callerMethod.getMethodName()).append(callerMethod.getClassName());
				
		int keyLen = buffer.length();

		// Because << binds tighter than ^, factor is 24^1 = 25 and quo is (7<<4)^6 = 118; the two
		// masks alternate across output characters.
		int factor = 3 << 3 ^ 1;
		int quo = (2 ^ 5) << 4 ^ 3 << 1;

		int strLen = input.length();
		char[] buf = new char[strLen];
		
		int reset = (keyLen-1);
		int idx = reset;
		
		// Walks input from its last character back; buf[i--] takes index i before decrementing, so
		// input.charAt(i+1) is that same position. Each pair shares one key character, taken from
		// the key's end, and idx wraps to the end after passing 0. Example, input length 3, key
		// length 2: buf[2]=key[1]^in[2]^25, buf[1]=key[1]^in[1]^118, buf[0]=key[0]^in[0]^25. Empty
		// input skips the loop and returns an empty string.
		loop: for (int i = (strLen-1); i >= 0;) {
			buf[i--] = (char) (buffer.charAt(idx) ^ input.charAt(i+1) ^ factor);
			if (i < 0) break loop;
			buf[i--] = (char) (buffer.charAt(idx--) ^ input.charAt(i+1) ^ quo);
			if (idx < 0) idx = reset;
		}
		return new String(buf);
	}
}
