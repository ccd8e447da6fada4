/*
 * Contract for system warnings run without a request context, plus the shared entity name and
 * importance levels.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import java.math.BigDecimal;

public interface IAvisoSistema {
	static final String ENTITY_NAME = "AvisoSistema";
	 
	/**
	 * Lower code means higher importance: ALTISSIMA is 0, BAIXA is 3.
	 */
	public enum Importancia {
		ALTISSIMA(0),
		ALTA(1),
		MEDIA(2),
		BAIXA(3);
		
		private BigDecimal value;
		private Importancia(int _cod) {
			this.value = new BigDecimal(_cod);
		}
		public BigDecimal getValue() {
			return value;
		}
		public int intValue() {
			return value.intValue();
		}
	};

    public void executar() throws Exception;

}
