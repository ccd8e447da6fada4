// Stand-in for br.com.meldaria.snkpixclient.dto.Cobranca (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

public class Cobranca {

	private String txid;
	private Calendario calendario;
	private String status;
	private Valor valor;
	private String chave;
	private String emv;
	private PagamentoPix pagamento;

	public String getTxid() {
		return txid;
	}

	public void setTxid(String txid) {
		this.txid = txid;
	}

	public Calendario getCalendario() {
		return calendario;
	}

	public void setCalendario(Calendario calendario) {
		this.calendario = calendario;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Valor getValor() {
		return valor;
	}

	public void setValor(Valor valor) {
		this.valor = valor;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getEmv() {
		return emv;
	}

	public void setEmv(String emv) {
		this.emv = emv;
	}

	public PagamentoPix getPagamento() {
		return pagamento;
	}

	public void setPagamento(PagamentoPix pagamento) {
		this.pagamento = pagamento;
	}

}
