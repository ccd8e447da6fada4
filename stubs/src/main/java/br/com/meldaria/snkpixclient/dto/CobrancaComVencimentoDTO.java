// Stand-in for br.com.meldaria.snkpixclient.dto.CobrancaComVencimentoDTO (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

import java.util.List;

/**
 * A charge with due date, as sent to the bank.
 */
public class CobrancaComVencimentoDTO {

	private String txid;
	private String status;
	private String chave;
	private String calendarioDataDeVencimento;
	private int calendarioValidadeAposVencimento;
	private String devedorCpfCnpj;
	private String devedorNome;
	private String devedorEmail;
	private String devedorLogradouro;
	private String devedorCidade;
	private String devedorUf;
	private String devedorCep;
	private String valorOriginal;
	private int valorMultaModalidade;
	private String valorMultaValorPerc;
	private int valorJuroModalidade;
	private String valorJuroValorPerc;
	private int valorAbatimentoModalidade;
	private String valorAbatimentoValorPerc;
	private int valorDescontoModalidade;
	private String valorDescontoValorPerc;
	private List<InfoAdicional> infoAdicionais;

	public String getTxid() {
		return txid;
	}

	public void setTxid(String txid) {
		this.txid = txid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getCalendarioDataDeVencimento() {
		return calendarioDataDeVencimento;
	}

	public void setCalendarioDataDeVencimento(String calendarioDataDeVencimento) {
		this.calendarioDataDeVencimento = calendarioDataDeVencimento;
	}

	public int getCalendarioValidadeAposVencimento() {
		return calendarioValidadeAposVencimento;
	}

	public void setCalendarioValidadeAposVencimento(int calendarioValidadeAposVencimento) {
		this.calendarioValidadeAposVencimento = calendarioValidadeAposVencimento;
	}

	public String getDevedorCpfCnpj() {
		return devedorCpfCnpj;
	}

	public void setDevedorCpfCnpj(String devedorCpfCnpj) {
		this.devedorCpfCnpj = devedorCpfCnpj;
	}

	public String getDevedorNome() {
		return devedorNome;
	}

	public void setDevedorNome(String devedorNome) {
		this.devedorNome = devedorNome;
	}

	public String getDevedorEmail() {
		return devedorEmail;
	}

	public void setDevedorEmail(String devedorEmail) {
		this.devedorEmail = devedorEmail;
	}

	public String getDevedorLogradouro() {
		return devedorLogradouro;
	}

	public void setDevedorLogradouro(String devedorLogradouro) {
		this.devedorLogradouro = devedorLogradouro;
	}

	public String getDevedorCidade() {
		return devedorCidade;
	}

	public void setDevedorCidade(String devedorCidade) {
		this.devedorCidade = devedorCidade;
	}

	public String getDevedorUf() {
		return devedorUf;
	}

	public void setDevedorUf(String devedorUf) {
		this.devedorUf = devedorUf;
	}

	public String getDevedorCep() {
		return devedorCep;
	}

	public void setDevedorCep(String devedorCep) {
		this.devedorCep = devedorCep;
	}

	public String getValorOriginal() {
		return valorOriginal;
	}

	public void setValorOriginal(String valorOriginal) {
		this.valorOriginal = valorOriginal;
	}

	public int getValorMultaModalidade() {
		return valorMultaModalidade;
	}

	public void setValorMultaModalidade(int valorMultaModalidade) {
		this.valorMultaModalidade = valorMultaModalidade;
	}

	public String getValorMultaValorPerc() {
		return valorMultaValorPerc;
	}

	public void setValorMultaValorPerc(String valorMultaValorPerc) {
		this.valorMultaValorPerc = valorMultaValorPerc;
	}

	public int getValorJuroModalidade() {
		return valorJuroModalidade;
	}

	public void setValorJuroModalidade(int valorJuroModalidade) {
		this.valorJuroModalidade = valorJuroModalidade;
	}

	public String getValorJuroValorPerc() {
		return valorJuroValorPerc;
	}

	public void setValorJuroValorPerc(String valorJuroValorPerc) {
		this.valorJuroValorPerc = valorJuroValorPerc;
	}

	public int getValorAbatimentoModalidade() {
		return valorAbatimentoModalidade;
	}

	public void setValorAbatimentoModalidade(int valorAbatimentoModalidade) {
		this.valorAbatimentoModalidade = valorAbatimentoModalidade;
	}

	public String getValorAbatimentoValorPerc() {
		return valorAbatimentoValorPerc;
	}

	public void setValorAbatimentoValorPerc(String valorAbatimentoValorPerc) {
		this.valorAbatimentoValorPerc = valorAbatimentoValorPerc;
	}

	public int getValorDescontoModalidade() {
		return valorDescontoModalidade;
	}

	public void setValorDescontoModalidade(int valorDescontoModalidade) {
		this.valorDescontoModalidade = valorDescontoModalidade;
	}

	public String getValorDescontoValorPerc() {
		return valorDescontoValorPerc;
	}

	public void setValorDescontoValorPerc(String valorDescontoValorPerc) {
		this.valorDescontoValorPerc = valorDescontoValorPerc;
	}

	public List<InfoAdicional> getInfoAdicionais() {
		return infoAdicionais;
	}

	public void setInfoAdicionais(List<InfoAdicional> infoAdicionais) {
		this.infoAdicionais = infoAdicionais;
	}

}
