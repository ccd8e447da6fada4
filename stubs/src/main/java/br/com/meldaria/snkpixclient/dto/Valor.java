// Stand-in for br.com.meldaria.snkpixclient.dto.Valor (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

import java.math.BigDecimal;

public class Valor {

	private BigDecimal original;
	private Multa multa;
	private Juro juros;
	private Desconto desconto;
	private Abatimento abatimento;

	public BigDecimal getOriginal() {
		return original;
	}

	public void setOriginal(BigDecimal original) {
		this.original = original;
	}

	public Multa getMulta() {
		return multa;
	}

	public void setMulta(Multa multa) {
		this.multa = multa;
	}

	public Juro getJuros() {
		return juros;
	}

	public void setJuros(Juro juros) {
		this.juros = juros;
	}

	public Desconto getDesconto() {
		return desconto;
	}

	public void setDesconto(Desconto desconto) {
		this.desconto = desconto;
	}

	public Abatimento getAbatimento() {
		return abatimento;
	}

	public void setAbatimento(Abatimento abatimento) {
		this.abatimento = abatimento;
	}

}
