// Stand-in for br.com.meldaria.snkpixclient.PIXService (client of the banks' PIX services, not served by any registry).
// The banks' services are not reachable from this build: every call is refused.
package br.com.meldaria.snkpixclient;

import java.math.BigDecimal;

import br.com.meldaria.snkpixclient.dto.CSRDTO;
import br.com.meldaria.snkpixclient.dto.CobrancaComVencimentoDTO;
import br.com.meldaria.snkpixclient.dto.PaginaCobranca;
import br.com.meldaria.snkpixclient.dto.ParametrosDeConsultaDTO;
import br.com.meldaria.snkpixclient.dto.Transacao;
import br.com.meldaria.snkpixclient.enums.Banco;

public class PIXService {

	/**
	 * A raw answer of the bank.
	 */
	public static class Response {
		public int statusCode;
		public String body;

		public Response(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}
	}

	private final String url;
	private final Banco banco;
	private final String chavePix;

	public PIXService(String url, Banco banco, String chavePix, String clientId, String clientSecret, String apiKey) {
		this(url, banco, chavePix, clientId, clientSecret, apiKey, null);
	}

	public PIXService(String url, Banco banco, String chavePix, String clientId, String clientSecret, String apiKey, String certificadoBase64) {
		this.url = url;
		this.banco = banco;
		this.chavePix = chavePix;
	}

	private UnsupportedOperationException refused(String operation) {
		return new UnsupportedOperationException("PIX service of " + banco + " (" + url + ") is not available in this build: " + operation + " refused");
	}

	public Transacao registrarCobrancaCpf(String nome, String cpf, BigDecimal valor, String mensagem, String certificadoBase64) {
		throw refused("registrarCobrancaCpf");
	}

	public Transacao registrarCobrancaCnpj(String nome, String cnpj, BigDecimal valor, String mensagem, String certificadoBase64) {
		throw refused("registrarCobrancaCnpj");
	}

	public Transacao registrarCobrancaSemCpfCnpj(String nome, String documento, BigDecimal valor, String mensagem, String certificadoBase64) {
		throw refused("registrarCobrancaSemCpfCnpj");
	}

	public Transacao consultaStatusTransacao(String txid) {
		throw refused("consultaStatusTransacao " + txid);
	}

	public Transacao registrarCobrancaComVencimento(CobrancaComVencimentoDTO cobranca) {
		throw refused("registrarCobrancaComVencimento");
	}

	public Transacao consultarCobrancaComVencimento(CobrancaComVencimentoDTO cobranca) {
		throw refused("consultarCobrancaComVencimento " + cobranca.getTxid());
	}

	public Transacao revisarCobrancaComVencimento(CobrancaComVencimentoDTO cobranca, String txid) {
		throw refused("revisarCobrancaComVencimento " + txid);
	}

	public PaginaCobranca listarCobrancasComVencimento(ParametrosDeConsultaDTO parametros) {
		throw refused("listarCobrancasComVencimento (" + chavePix + ")");
	}

	public Response gerarCertificadoItau(CSRDTO csr) {
		throw refused("gerarCertificadoItau");
	}
}
