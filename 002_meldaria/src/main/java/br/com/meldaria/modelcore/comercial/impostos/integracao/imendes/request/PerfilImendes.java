/*
 * Builds the profile part of a request. It takes the destination UFs, tax characteristics and
 * product purposes as arrays from the bean and sets the CFOP passed in. It always sets simplesN to
 * "S".
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.request;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.facades.IntegracaoImpostosBean;

public class PerfilImendes {
	
	private String[] uf; //lista UF
	private String cfop;
	private Integer[] caracTrib; //lista de caracteristicas tributarias
	private String[] finalidade;
	private String simplesN;
	
	
	public static PerfilImendes buildOf(IntegracaoImpostosBean bean, String cfop) {
		PerfilImendes perfil = new PerfilImendes();
		// The setters keep the array references returned by the bean; nothing is copied here.
		perfil.setCaracTrib(bean.getListCarac());
		perfil.setFinalidade(bean.getListUsoProd());
		perfil.setUf(bean.getListUF());
		// Fixed "S" whatever the company's regime in the bean.
		perfil.setSimplesN("S");
		perfil.setCfop(cfop);
		return perfil;
	}
	
	public String[] getUf() {
		return uf;
	}
	public void setUf(String[] uf) {
		this.uf = uf;
	}
	public String getCfop() {
		return cfop;
	}
	public void setCfop(String cfop) {
		this.cfop = cfop;
	}
	public Integer[] getCaracTrib() {
		return caracTrib;
	}
	public void setCaracTrib(Integer[] caracTrib) {
		this.caracTrib = caracTrib;
	}
	public String[] getFinalidade() {
		return finalidade;
	}
	public void setFinalidade(String[] finalidade) {
		this.finalidade = finalidade;
	}
	public String getSimplesN() {
		return simplesN;
	}
	public void setSimplesN(String simplesN) {
		this.simplesN = simplesN;
	}

	/**
	 * Single-value query returning the UF column of TSIUFS for the row whose CODUF matches the
	 * argument.
	 */
	private static String getSiglaUF(String codUf) throws Exception {
		return NativeSql.getString("UF", "TSIUFS", "CODUF = ? ", new Object[] {codUf});
	}
}
