// Stand-in for br.com.meldaria.snkpixclient.dto.PagamentoPix (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

import java.math.BigDecimal;

public class PagamentoPix {

	private String txId;
	private BigDecimal valor;
	private String horario;
	private Pagador pagador;

	public String getTxId() {
		return txId;
	}

	public void setTxId(String txId) {
		this.txId = txId;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public String getHorario() {
		return horario;
	}

	public void setHorario(String horario) {
		this.horario = horario;
	}

	public Pagador getPagador() {
		return pagador;
	}

	public void setPagador(Pagador pagador) {
		this.pagador = pagador;
	}

}
