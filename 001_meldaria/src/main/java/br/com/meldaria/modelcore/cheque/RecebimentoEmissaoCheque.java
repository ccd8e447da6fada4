/*
 * Cheque receipt or issue event, reported by getTipo with type code R.
 */
package br.com.meldaria.modelcore.cheque;

public class RecebimentoEmissaoCheque extends EventoCheque {

	@Override
	public String getTipo() {
		return TipoEventoCheque.RECEBIMENTO_EMISSAO.getValue();
	}
}
