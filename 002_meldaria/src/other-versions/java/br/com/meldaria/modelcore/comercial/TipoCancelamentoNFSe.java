/*
 * Pairs each NFSe cancellation mode with a string code from "1" to "4" and maps a code back to its
 * constant.
 */
package br.com.meldaria.modelcore.comercial;

public enum TipoCancelamentoNFSe {
	
	VIA_WEB_SERVICE("1"),
	VIA_WEB_SERVICE_COM_VLR_LIMITE("2"),
	VIA_PREFEITURA_COM_PROTOCOLO("3"),
	VIA_PREFEITURA_SEM_PROTOCOLO("4");
	
	private String value;
	
	private TipoCancelamentoNFSe(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public static TipoCancelamentoNFSe getTipoCancelamentoNFSe(String value) {
		TipoCancelamentoNFSe tipoCancelamentoNFSe = null;
		for (TipoCancelamentoNFSe tipo : TipoCancelamentoNFSe.values()) {
			// The scan does not stop at a match; null or unknown values return null.
			if(tipo.getValue().equals(value)) {
				tipoCancelamentoNFSe = tipo;
			}
		}
		return tipoCancelamentoNFSe;
	}
}
