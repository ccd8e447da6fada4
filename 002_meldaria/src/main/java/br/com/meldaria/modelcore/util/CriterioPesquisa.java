/*
 * Carries the inputs of one search as a serializable holder: the search value and criterion field,
 * relationship metadata with linked values, optional authentication, extra and literal criteria
 * with their parameters, and flags that steer how the search is run. The constructor fixes the
 * core inputs; everything else is set afterwards through setters and read back unchanged.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoVO;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CriterioPesquisa implements Serializable {

	/**
	 * Control number, set and read only through its accessors.
	 */
	private BigDecimal numeroControle;

	private CampoVO campoCriterio;

	private AuthenticationInfo authInfo;

	/**
	 * Values of the linked fields, read together with rsmd; isLigacoesPorNomeCampo reports whether
	 * they are keyed by field name.
	 */
	private Map valoresLigacoes;

	private RelationshipMetadata rsmd;

	private String valor;
	
	private boolean ligacoesPorNomeCampo;
	
	private Map outrosCriterios;
	
	/**
	 * Literal criterion text, paired with literalCriterioParameters for its parameter values.
	 */
	private String literalCriteria;
	
	private Collection literalCriterioParameters;

	private boolean ignoreEntityCriteria;

	private boolean ignoreFinderListener;
	
	/**
	 * Defaults to true in the constructor, unlike the other flags, which start false.
	 */
	private boolean salvarEstadoPesquisa;
	
	private boolean usaCampoSelecionadoPopUP;

	/**
	 * The value goes through StringUtils.getEmptyAsNull before being stored, so getValor can
	 * return null for an empty input.
	 */
	public CriterioPesquisa(String valor, CampoVO campoCriterio, RelationshipMetadata rsmd, Map valoresLigacoes){
	    this.valor = StringUtils.getEmptyAsNull(valor);
		this.campoCriterio = campoCriterio;
		this.rsmd = rsmd;
		this.valoresLigacoes = valoresLigacoes;
		ignoreEntityCriteria = false;
		this.salvarEstadoPesquisa = true;
	}
	
	/**
	 * Null when no AuthenticationInfo has been set, otherwise that object's authentication ID.
	 */
	public Integer getAuthenticationID() {
		return authInfo != null ? authInfo.getAuthenticationID() : null;
	}
	
	/**
	 * @return the campoCriterio
	 */
	public CampoVO getCampoCriterio() {
		return campoCriterio;
	}
	

	public void setLigacoesPorNomeCampo(boolean ligacoesPorNomeCampo) {
		this.ligacoesPorNomeCampo = ligacoesPorNomeCampo;
	}

	public boolean isLigacoesPorNomeCampo() {
		return ligacoesPorNomeCampo;
	}

	public void setNumeroControle(BigDecimal numeroControle) {
		this.numeroControle = numeroControle;
	}

	public BigDecimal getNumeroControle() {
		return numeroControle;
	}

	/**
	 * @return the rsmd
	 */
	public RelationshipMetadata getRsmd() {
		return rsmd;
	}

	/**
	 * @return the valor
	 */
	public String getValor() {
		return valor;
	}
	
	
	/**
	 * @return the valoresLigacoes
	 */
	public Map getValoresLigacoes() {
		return valoresLigacoes;
	}

	/**
	 * <p>
	 * Ver {@link #authInfo}
	 */
	public AuthenticationInfo getAuthInfo() {
		return authInfo;
	}

	/**
	 * <p>
	 * Ver {@link #authInfo}
	 * 
	 * @param authInfo
	 *            the authenticationInfo to set
	 */
	public void setAuthInfo(AuthenticationInfo authInfo) {
		this.authInfo = authInfo;
	}

	public Map getOutrosCriterios() {
		return outrosCriterios;
	}

	public void setOutrosCriterios(Map outrosCriterios) {
		this.outrosCriterios = outrosCriterios;
	}

	public String getLiteralCriteria() {
		return literalCriteria;
	}

	public void setLiteralCriteria(String literalCriteria) {
		this.literalCriteria = literalCriteria;
	}

	public Collection getLiteralCriterioParameters() {
		return literalCriterioParameters;
	}

	public void setLiteralCriterioParameters(Collection literalCriterioParameters) {
		this.literalCriterioParameters = literalCriterioParameters;
	}

	public boolean isIgnoreEntityCriteria() {
		return ignoreEntityCriteria;
	}

	public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
		this.ignoreEntityCriteria = ignoreEntityCriteria;
	}
	
	public boolean isSalvarEstadoPesquisa() {
		return salvarEstadoPesquisa;
	}

	public void setSalvarEstadoPesquisa(boolean salvarEstadoUltimaPesquisa) {
		this.salvarEstadoPesquisa = salvarEstadoUltimaPesquisa;
	}

	public boolean isUsaCampoSelecionadoPopUP() {
		return usaCampoSelecionadoPopUP;
	}

	public void setUsaCampoSelecionadoPopUP(boolean usaCampoSelecionadoPopUP) {
		this.usaCampoSelecionadoPopUP = usaCampoSelecionadoPopUP;
	}

	public boolean isIgnoreFinderListener() {
		return ignoreFinderListener;
	}

	public void setIgnoreFinderListener(boolean ignoreFinderListener) {
		this.ignoreFinderListener = ignoreFinderListener;
	}

}
