/*
 * Holds the environment filters of a received agent, read from its record and descriptor, in the
 * string form that AgentRuntime.isCompatible checks. The constructor parses the DESCRITOR clob
 * into an AgentDescriptor and takes version bounds, customer id and OS codes from it, plus ID and
 * VERSAO from the record; the other fields are set only through setters.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.vo.DynamicVO;

public class AgentToReceive {
    private String id;
    private String operacao;
    private String minVersion;
    private String maxVersion;
    private String so;
    private String db;
    /**
     * Not set by the constructor, so it stays null unless set; isVersionInRange then compares
     * major.minor.release only.
     */
    private String minVersionBuild;
    private String maxVersionBuild;
    private String versao;
    private String idCliente;
    private String hash;
	
	public AgentToReceive(DynamicVO agenteVO) {
		// The descriptor is parsed from the DESCRITOR clob's characters, with null as the second
		// argument.
		AgentDescriptor descritor = new AgentDescriptor(new String(agenteVO.asClob("DESCRITOR")), null);
		
		this.id = agenteVO.asString("ID");
		this.minVersion = descritor.getEnvironmentFilters().getMinimumVersion();
		this.maxVersion = descritor.getEnvironmentFilters().getMaximumVersion();
		this.idCliente = descritor.getEnvironmentFilters().getCustomerID();
		
		// OS codes 0, 1 and 2 map to "all", "linux" and "win"; any other code leaves so null,
		// which isCompatible rejects.
		switch (descritor.getEnvironmentFilters().getSo()) {
		case 0:
			this.so = "all";
			break;
		case 1:
			this.so = "linux";
			break;
		case 2:
			this.so = "win";
			break;
		}
		
		switch (descritor.getEnvironmentFilters().getSo()) {
		case 0:
			this.db = "all";
			break;
		case 1:
			this.db = "oracle";
			break;
		case 2:
			this.db = "sqlserver";
			break;
		}
		
		this.versao = agenteVO.asString("VERSAO");
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOperacao() {
		return operacao;
	}
	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}
	public String getMinVersion() {
		return minVersion;
	}
	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}
	public String getMaxVersion() {
		return maxVersion;
	}
	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}
	public String getSo() {
		return so;
	}
	public void setSo(String so) {
		this.so = so;
	}
	public String getDb() {
		return db;
	}
	public void setDb(String db) {
		this.db = db;
	}
	public String getMinVersionBuild() {
		return minVersionBuild;
	}
	public void setMinVersionBuild(String minVersionBuild) {
		this.minVersionBuild = minVersionBuild;
	}
	public String getMaxVersionBuild() {
		return maxVersionBuild;
	}
	public void setMaxVersionBuild(String maxVersionBuild) {
		this.maxVersionBuild = maxVersionBuild;
	}
	public String getVersao() {
		return versao;
	}
	public void setVersao(String versaoAgent) {
		this.versao = versaoAgent;
	}
	public String getIdCliente() {
		return idCliente;
	}
	public void setIdCliente(String idCliente) {
		this.idCliente = idCliente;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
}
