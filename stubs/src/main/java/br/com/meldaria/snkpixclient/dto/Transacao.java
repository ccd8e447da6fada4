// Stand-in for br.com.meldaria.snkpixclient.dto.Transacao (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class Transacao {

	private Cobranca cobranca;
	private String comprovante;
	private QrCodePIX qrCodePIX;

	public Cobranca getCobranca() {
		return cobranca;
	}

	public void setCobranca(Cobranca cobranca) {
		this.cobranca = cobranca;
	}

	public String getComprovante() {
		return comprovante;
	}

	public void setComprovante(String comprovante) {
		this.comprovante = comprovante;
	}

	public QrCodePIX getQrCodePIX() {
		return qrCodePIX;
	}

	public void setQrCodePIX(QrCodePIX qrCodePIX) {
		this.qrCodePIX = qrCodePIX;
	}

}
