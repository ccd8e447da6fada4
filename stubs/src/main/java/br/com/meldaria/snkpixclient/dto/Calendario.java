// Stand-in for br.com.meldaria.snkpixclient.dto.Calendario (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

/**
 * Dates of a charge: creation (RFC 3339), expiry in seconds, due date and days valid after it.
 */
public class Calendario {

	private String criacao;
	private int expiracao;
	private String dataDeVencimento;
	private int validadeAposVencimento;

	public String getCriacao() {
		return criacao;
	}

	public void setCriacao(String criacao) {
		this.criacao = criacao;
	}

	public int getExpiracao() {
		return expiracao;
	}

	public void setExpiracao(int expiracao) {
		this.expiracao = expiracao;
	}

	public String getDataDeVencimento() {
		return dataDeVencimento;
	}

	public void setDataDeVencimento(String dataDeVencimento) {
		this.dataDeVencimento = dataDeVencimento;
	}

	public int getValidadeAposVencimento() {
		return validadeAposVencimento;
	}

	public void setValidadeAposVencimento(int validadeAposVencimento) {
		this.validadeAposVencimento = validadeAposVencimento;
	}

}
