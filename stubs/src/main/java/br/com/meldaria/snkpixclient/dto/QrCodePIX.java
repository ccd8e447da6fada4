// Stand-in for br.com.meldaria.snkpixclient.dto.QrCodePIX (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class QrCodePIX {

	private String emv;
	private String imagem_base64;

	public String getEmv() {
		return emv;
	}

	public void setEmv(String emv) {
		this.emv = emv;
	}

	public String getImagem_base64() {
		return imagem_base64;
	}

	public void setImagem_base64(String imagem_base64) {
		this.imagem_base64 = imagem_base64;
	}

}
