/*
 * Maps a stored numeric code to the choice of whether customs expenses are added to the note
 * total: 0 for not applicable, 1 for adding them. Lookups fall back to NAO_SE_APLICA.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public enum TipoSomaDespAduNotaNacionalizacao {

	NAO_SE_APLICA(0),
	SOMA_DESP_ADUANEIRA_NO_TOTAL_NOTA(1);
	
	private int ordem;

	private TipoSomaDespAduNotaNacionalizacao(int ordem) {
		this.ordem = ordem;
	}
	
	public int getOrdem() {
		return ordem;
	}
	
	public BigDecimal getOrdemAsBigDecimal() {
		return new BigDecimal(ordem);
	}
	
	/**
	 * A null code becomes zero and any fraction is truncated by intValue, so 1.9 maps to code 1.
	 */
	public static TipoSomaDespAduNotaNacionalizacao findByOrdem(BigDecimal ordem) {
		ordem = BigDecimalUtil.getValueOrZero(ordem);
		return findByOrdem(ordem.intValue());
	}
	
	public static TipoSomaDespAduNotaNacionalizacao findByOrdem(int ordem) {
		// Codes with no constant, such as 5 or -1, drop out of the loop and take the default
		// below.
		for (TipoSomaDespAduNotaNacionalizacao tipo : TipoSomaDespAduNotaNacionalizacao.values()) {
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
	
	public boolean isSomaDespAduNoTotalNota() {
		return SOMA_DESP_ADUANEIRA_NO_TOTAL_NOTA.getOrdem() == this.ordem;
	}

}
