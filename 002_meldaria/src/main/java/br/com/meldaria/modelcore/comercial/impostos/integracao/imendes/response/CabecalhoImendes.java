/*
 * Holds the header block of an Imendes tax response: the client document number, the response
 * timestamp, three product counters, a transaction number and a server message. It is a mutable
 * bean with a no-argument constructor and one getter and setter per field. A deserialiser can
 * therefore create it empty and fill it field by field. ImendesResponse keeps one instance as its
 * Cabecalho.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesMetadata;
import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesType;

/**Retorna dados de informações da integração e processamento da integração
 */
public class CabecalhoImendes {
	
	/**
	 * Stored as text, so any leading zeros of the 14-character identifier are kept; nothing here
	 * checks its length or digits.
	 */
	@ImendesMetadata(name = "cnpj", descr = "CNPJ/CPF do cliente.", size = 14)
	private String cnpj;
	
	/**
	 * Kept as the raw string in the format noted in obs; nothing here parses or validates it, so
	 * callers must convert it themselves.
	 */
	@ImendesMetadata(name = "dthr", descr = "Data e Hora do retorno do XML", type = ImendesType.Data, obs = "Formato: AAAA-MM-DDThh:mm:ss")
	private String dthr;
	
	/**
	 * The three counters are Long wrappers, so a key missing from the response leaves null rather
	 * than 0, and unboxing one without a null check throws.
	 */
	@ImendesMetadata(name = "prodEnv", descr = "N\u00c3\u00bamero de produtos enviados para a API", type = ImendesType.Numerico)
	private Long prodEnv;
	
	@ImendesMetadata(name = "prodRet", descr = "N\u00c3\u00bamero de produtos retornados da API", type = ImendesType.Numerico)
	private Long prodRet;
	
	@ImendesMetadata(name = "prodNaoRet", descr = "N\u00famero de produtos n\u00e3o retornados da API", type = ImendesType.Numerico)
	private Long prodNaoRet;
	
	@ImendesMetadata(name = "transacao", descr = "N\u00c3\u00bamero de transa\u00c3\u00a7\u00c3\u00a3o da API", type = ImendesType.Numerico)
	private Long transacao;
	
	/**
	 * The 255-character size lives only in the metadata; the setter accepts text of any length.
	 */
	@ImendesMetadata(name = "mensagem", descr = "Mensagem de retorno da API", type = ImendesType.Texto, size = 255, obs = "Mensagens que o servidor poder\u00c3\u00a1 enviar ao cliente.")
	private String mensagem;
	
	public CabecalhoImendes() {
		super();
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getDthr() {
		return dthr;
	}

	public void setDthr(String dthr) {
		this.dthr = dthr;
	}

	public Long getProdEnv() {
		return prodEnv;
	}

	public void setProdEnv(Long prodEnv) {
		this.prodEnv = prodEnv;
	}

	public Long getProdRet() {
		return prodRet;
	}

	public void setProdRet(Long prodRet) {
		this.prodRet = prodRet;
	}

	public Long getProdNaoRet() {
		return prodNaoRet;
	}

	public void setProdNaoRet(Long prodNaoRet) {
		this.prodNaoRet = prodNaoRet;
	}

	public Long getTransacao() {
		return transacao;
	}

	public void setTransacao(Long transacao) {
		this.transacao = transacao;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}
}
