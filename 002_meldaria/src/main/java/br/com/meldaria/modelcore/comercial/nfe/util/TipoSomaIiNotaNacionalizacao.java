/*
 * Maps a stored numeric code to where import tax (II) is added on a nationalization note: 0 for
 * not applicable, 1 for the item's other-expenses field in the XML, 2 for the note total. Any
 * unknown code falls back to NAO_SE_APLICA.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public enum TipoSomaIiNotaNacionalizacao {

	NAO_SE_APLICA(0),
	SOMA_II_EM_VOUTROS_ITEM_DO_XML(1),
	SOMA_II_NO_TOTAL_NOTA(2);
	
	private int ordem;

	private TipoSomaIiNotaNacionalizacao(int ordem) {
		this.ordem = ordem;
	}
	
	public int getOrdem() {
		return ordem;
	}
	
	public BigDecimal getOrdemAsBigDecimal() {
		return new BigDecimal(ordem);
	}
	
	/**
	 * A null code becomes zero, giving NAO_SE_APLICA; intValue truncates fractions, so 1.5 maps to
	 * code 1.
	 */
	public static TipoSomaIiNotaNacionalizacao findByOrdem(BigDecimal ordem) {
		ordem = BigDecimalUtil.getValueOrZero(ordem);
		return findByOrdem(ordem.intValue());
	}
	
	/**
	 * A linear scan over all three constants; for example, code 7 matches none and returns the
	 * default.
	 */
	public static TipoSomaIiNotaNacionalizacao findByOrdem(int ordem) {
		for (TipoSomaIiNotaNacionalizacao tipo : TipoSomaIiNotaNacionalizacao.values()) {
			if (ordem == tipo.getOrdem()) {
				return tipo;
			}
		}

		// Valor default se não mapeado
		return NAO_SE_APLICA;
	}
	
	public boolean isNaoSeAplica() {
		return NAO_SE_APLICA.getOrdem() == this.ordem;
	}
	
	public boolean isSomaImpostoDeImportacaoEmOutrosDoItemNoXML() {
		return SOMA_II_EM_VOUTROS_ITEM_DO_XML.getOrdem() == this.ordem;
	}
	
	public boolean isSomaImpostoDeImportacaoNoTotalNota() {
		return SOMA_II_NO_TOTAL_NOTA.getOrdem() == this.ordem;
	}

}
