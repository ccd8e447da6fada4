/*
 * Describes an agent to be received: target system and database, version range, customer id,
 * version and id. The row constructor parses a character column into an AgentDescriptor. It takes
 * the version range and customer id from the descriptor's environment filters, turns the numeric
 * system and database codes into strings with decoder helpers, and reads id and version straight
 * from the row. The no-argument constructor leaves every field null for the setters to fill.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationServiceContext;

public class AgentToReceive {
	private String so;
	private String db;
	private String versao;
	private String maxVersion;
	private String minVersion;
	private String minVersionBuild;
	private String maxVersionBuild;
	private String idCliente;
	private String operacao;
	private String hash;
	private String id;

	
	public String getVersao() {
		return versao;
	}
	public String getSo() {
		return so;
	}
	public void setVersao(String versao) {
		this.versao = versao;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String object) {
		this.hash = object;
	}
	public void setMaxVersionBuild(String object) {
		this.maxVersionBuild = object;
	}
	public void setMaxVersion(String max) {
		this.maxVersion = max;
	}
	public String getOperacao() {
		return operacao;
	}
	public void setMinVersionBuild(String minBuild) {
		this.minVersionBuild = minBuild;
	}
	public String getDb() {
		return db;
	}
	public String getMaxVersion() {
		return maxVersion;
	}
	public String getMaxVersionBuild() {
		return maxVersionBuild;
	}
	public String getIdCliente() {
		return idCliente;
	}
	public void setIdCliente(String id) {
		this.idCliente = id;
	}
	public void setDb(String object) {
		this.db = object;
	}
	public void setMinVersion(String min) {
		this.minVersion = min;
	}
	public void setSo(String object) {
		this.so = object;
	}
	public void setOperacao(String object) {
		this.operacao = object;
	}
	public String getMinVersionBuild() {
		return minVersionBuild;
	}
	public String getMinVersion() {
		return minVersion;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public AgentToReceive(DynamicVO dynamicVO) {
		// These helpers build their key from their caller, here this constructor, not from their
		// own class, so moving these calls elsewhere changes the names they produce.
		AgentDescriptor decodedMessage = new AgentDescriptor(new String(dynamicVO.asClob(AgenteInfo.decodeString(""))),null);
		this.id = dynamicVO.asString(AuthenticationServiceContext.decodeString(""));
		// minVersionBuild, maxVersionBuild, hash and operacao are not set here and stay null until
		// their setters run.
		this.minVersion = decodedMessage.getEnvironmentFilters().getMinimumVersion();
		this.maxVersion = decodedMessage.getEnvironmentFilters().getMaximumVersion();
		this.idCliente = decodedMessage.getEnvironmentFilters().getCustomerID();
		// Only codes 0, 1 and 2 set so; any other code leaves it null, and the db switch below
		// works the same way.
		switch (decodedMessage.getEnvironmentFilters().getSo()) {
		case 0:
			this.so = AgenteInfo.decodeString("");
			break;
		case 1:
			this.so = AuthenticationServiceContext.decodeString("");
			break;
		case 2:
			this.so = AgenteInfo.decodeString("");
			break;
		}
		switch (decodedMessage.getEnvironmentFilters().getDb()) {
		case 0:
			this.db = AuthenticationServiceContext.decodeString("");
			break;
		case 1:
			this.db = AgenteInfo.decodeString("");
			break;
		case 2:
			this.db = AuthenticationServiceContext.decodeString("");
			break;
		}
		this.versao = dynamicVO.asString(AgenteInfo.decodeString(""));
	}
	public AgentToReceive() {
		
	}
	// Decodes a string XOR-ed with the caller's class and method name.
	public static String decodeString(final String input) {
		final StackTraceElement[] stackTrace = new CloneNotSupportedException().getStackTrace();
		final StackTraceElement caller = stackTrace[1];
		final StringBuffer buffer = new StringBuffer(caller.getClassName());
		final String key = buffer.append(caller.getMethodName()).toString();
		
		final int unusedMask = 2 ^ 5;
		final int keyLength = key.length();
		final int inputLength = input.length();
		final char[] value = new char[inputLength];
		// Shifts come before XOR, so secondMask is 48 ^ 4 = 52 and firstMask below is 96 ^ 5 =
		// 101.
		final int secondMask = (3 ^ 5) << 3 ^ 4;
		final int firstMask = (3 ^ 5) << 4 ^ 5;
		int keyIndex = keyLength - 1;
		final int lastKeyIndex = keyLength - 1;
		for (int index = inputLength - 1; index >= 0;) {
			value[index] = (char)(firstMask ^ (input.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			if (index < 0) {
				break;
			}
			value[index] = (char)(secondMask ^ (input.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			keyIndex--;
			if (keyIndex < 0) {
				keyIndex = lastKeyIndex;
			}
		}
		return new String(value);
	}
}
