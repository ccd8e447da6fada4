package br.com.meldaria.modelcore.scheduled;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A search token of the product tokenizer: its code (CODTOK), its content and its relevance for each
 * product code that produced it.
 */
public class Token {

	private BigDecimal codTok;
	private String token;
	private Map<BigDecimal, BigDecimal> relevanciaPorProduto = new HashMap<BigDecimal, BigDecimal>();

	public BigDecimal getCodTok() {
		return codTok;
	}

	public void setCodTok(BigDecimal codTok) {
		this.codTok = codTok;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public BigDecimal getRelevancia(BigDecimal codProd) {
		return relevanciaPorProduto.get(codProd);
	}

	public void setRelevancia(BigDecimal codProd, BigDecimal relevancia) {
		relevanciaPorProduto.put(codProd, relevancia);
	}

}
