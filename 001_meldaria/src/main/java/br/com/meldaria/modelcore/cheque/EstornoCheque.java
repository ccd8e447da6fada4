/*
 * Cheque reversal event, reported by getTipo with type code E.
 */
package br.com.meldaria.modelcore.cheque;

public class EstornoCheque extends EventoCheque {

	@Override
	public String getTipo() {
		return TipoEventoCheque.ESTORNO.getValue();
	}
}
