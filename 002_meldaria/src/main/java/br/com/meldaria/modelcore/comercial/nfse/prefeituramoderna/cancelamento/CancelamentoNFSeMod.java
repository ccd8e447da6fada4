/*
 * Carries only the cancellation reason text, which CancelamentoNFSeModerna holds under its
 * Cancelamento field.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.cancelamento;

public class CancelamentoNFSeMod {
	
	private String Motivo;

	public String getMotivo() {
		return Motivo;
	}

	public void setMotivo(String motivo) {
		Motivo = motivo;
	}

}
