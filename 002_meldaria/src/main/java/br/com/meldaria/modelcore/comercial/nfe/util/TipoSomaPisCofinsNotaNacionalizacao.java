/*
 * Maps a stored numeric code to where PIS and COFINS are added on a nationalization note. 0 means
 * the item's other-expenses field in the XML and 1 means the note total. It has no not-applicable
 * value, so unknown codes fall back to code 0.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public enum TipoSomaPisCofinsNotaNacionalizacao {
		
	SOMA_PIS_COFINS_EM_VOUTROS_ITEM_DO_XML(0),
	SOMA_PIS_COFINS_NO_TOTAL_NOTA(1);
	
	private int ordem;

	private TipoSomaPisCofinsNotaNacionalizacao(int ordem) {
		this.ordem = ordem;
	}
	
	public int getOrdem() {
		return ordem;
	}
	
	public BigDecimal getOrdemAsBigDecimal() {
		return new BigDecimal(ordem);
	}
	
	/**
	 * A null code becomes zero and therefore maps to the other-expenses option; 1.8 truncates to
	 * code 1.
	 */
	public static TipoSomaPisCofinsNotaNacionalizacao findByOrdem(BigDecimal ordem) {
		ordem = BigDecimalUtil.getValueOrZero(ordem);
		return findByOrdem(ordem.intValue());
	}
	
	/**
	 * For example, code 2 matches neither constant and returns
	 * SOMA_PIS_COFINS_EM_VOUTROS_ITEM_DO_XML.
	 */
	public static TipoSomaPisCofinsNotaNacionalizacao findByOrdem(int ordem) {
		for (TipoSomaPisCofinsNotaNacionalizacao tipo : TipoSomaPisCofinsNotaNacionalizacao.values()) {
			if (ordem == tipo.getOrdem()) {
				return tipo;
			}
		}

		// Valor default se não mapeado
		return SOMA_PIS_COFINS_EM_VOUTROS_ITEM_DO_XML;
	}
	
	public boolean isSomaPisCofinsEmOutrosDoItemNoXML() {
		return SOMA_PIS_COFINS_EM_VOUTROS_ITEM_DO_XML.getOrdem() == this.ordem;
	}
	
	public boolean isSomaPisCofinsNoTotalNota() {
		return SOMA_PIS_COFINS_NO_TOTAL_NOTA.getOrdem() == this.ordem;
	}
	
}
