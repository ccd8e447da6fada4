/*
 * Cheque baixa event, reported by getTipo with type code B.
 */
package br.com.meldaria.modelcore.cheque;

public class BaixaCheque extends EventoCheque {

	@Override
	public String getTipo() {
		return TipoEventoCheque.BAIXA.getValue();
	}
}
