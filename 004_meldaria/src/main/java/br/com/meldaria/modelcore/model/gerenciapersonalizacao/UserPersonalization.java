/*
 * Holds a user's identity for personalization: user code, account id and its token, company id and
 * a developer flag. Three constructors cover an empty object, a fully filled one, and one with
 * only the user code.
 */
package br.com.meldaria.modelcore.model.gerenciapersonalizacao;

import java.math.BigDecimal;

public class UserPersonalization {

	private BigDecimal codUsu;
	private String accountIdToken;
	private BigDecimal accountId;
	private boolean isDevelepor;
	private BigDecimal companyId;
	
	public UserPersonalization(){}
	
	public UserPersonalization(BigDecimal codUsu, String accountIdToken, BigDecimal accountId, boolean isDevelepor, BigDecimal companyId) {
		this.codUsu = codUsu;
		this.accountIdToken = accountIdToken;
		this.accountId = accountId;
		this.isDevelepor = isDevelepor;
		this.companyId = companyId;
	}
	
	
	/**
	 * Leaves every other field at its default: null for the references and false for the developer
	 * flag.
	 */
	public UserPersonalization(BigDecimal codUsu) {
		super();
		this.codUsu = codUsu;
	}
	
	public BigDecimal getCodUsu() {
		return codUsu;
	}
	
	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
	
	public String getAccountIdToken() {
		return accountIdToken;
	}
	
	public void setAccountIdToken(String accountIdToken) {
		this.accountIdToken = accountIdToken;
	}
	
	public BigDecimal getAccountId() {
		return accountId;
	}
	
	public void setAccountId(BigDecimal accountId) {
		this.accountId = accountId;
	}
	
	/**
	 * These are bean-style boolean accessors, so tools that read properties see them under the
	 * name develepor.
	 */
	public boolean isDevelepor() {
		return isDevelepor;
	}
	
	public void setDevelepor(boolean isDevelepor) {
		this.isDevelepor = isDevelepor;
	}

	public BigDecimal getCompanyId() {
		return companyId;
	}

	public void setCompanyId(BigDecimal companyId) {
		this.companyId = companyId;
	}	
	
		
}
