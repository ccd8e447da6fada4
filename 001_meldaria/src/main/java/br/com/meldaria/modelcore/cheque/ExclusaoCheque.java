/*
 * Cheque deletion event, reported by getTipo with type code X.
 */
package br.com.meldaria.modelcore.cheque;

public class ExclusaoCheque extends EventoCheque {

	@Override
	public String getTipo() {
		return TipoEventoCheque.EXCLUSAO.getValue();
	}
}
