/*
 * Connects the financial module to the PJBank boleto API. It creates account credentials, issues
 * boletos for titles, downloads combined PDFs, reconciles the bank statement to settle paid
 * titles, and cancels queued boletos. Requests are form-encoded HTTPS calls whose URLs come from
 * UrlPjbank, and a system parameter chooses the sandbox or production host on each call. Local
 * state lives in the BoletoRapido entity (TGFPJB), its history entity and the TGFPJBRA
 * cancellation queue, and history rows are written only by atualizarBoleto. The batch routines
 * conciliarExtrato and invalidarBoletos open their own Jape session and run each statement record
 * or queue row in its own transaction block.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class BoletoRapidoHelper {

	/**
	 * Production form body for account creation. gerarCredencial replaces each ${...} placeholder
	 * in a copy of it, and it carries a ${agencia} placeholder for the partner code.
	 */
	private static final String PARAMETROS_CRIA_CONTA_PJBANK_PROD = "nome_empresa=${nome_empresa}&conta_repasse=${conta_repasse}&agencia_repasse=${agencia_repasse}&banco_repasse=${banco_repasse}&cnpj=${cnpj}&ddd=${ddd}&telefone=40096830&email=${email}&agencia=${agencia}";
	/**
	 * Sandbox variant of the account-creation body. It matches the production one except that
	 * agencia is sent empty, so substituting the partner code has no effect in homologation.
	 */
	private static final String PARAMETROS_CRIA_CONTA_PJBANK_HOMO = "nome_empresa=${nome_empresa}&conta_repasse=${conta_repasse}&agencia_repasse=${agencia_repasse}&banco_repasse=${banco_repasse}&cnpj=${cnpj}&ddd=${ddd}&telefone=40096830&email=${email}&agencia=";
	/**
	 * Emission body filled by gerarBoleto. The text is sent as it stands, so every value must
	 * already be form-safe. This is why getValorFormatado turns spaces into '+' and the due date's
	 * slashes are sent as %2F.
	 */
	private static final String PARAMETROS_EMISSAO_BOLETO = "vencimento=${dtVencimento}&valor=${valor}&juros=${juros}&multa=${multa}&desconto=${desconto}&nome_cliente=${nomeCliente}&cpf_cliente=${cpfCliente}&endereco_cliente=${enderecoCliente}&numero_cliente=${numeroCliente}&complemento_cliente=${complementoCliente}&bairro_cliente=${bairroCliente}&cidade_cliente=${cidadeCliente}&estado_cliente=${estadoCliente}&cep_cliente=${cepCliente}&pedido_numero=${pedido_numero}&logo_url=${logo}&texto=${texto}&grupo=${grupo}&webhook=${webhook}";
	/**
	 * Sent as agencia, and only in the production account-creation body, because only that
	 * template has the placeholder.
	 */
	private static final String CODIGO_IDENTIFICACAO_PARCEIRO = "0455";
	/**
	 * Boolean system parameter. True selects the sandbox host and sandbox form body, and false
	 * selects production.
	 */
	private static final String PARAMETROS_AMBIENTE = "br.com.meldaria.inte.bol.rapido.homologacao";
	private static final String PARAMETROS_VALOR_TAXA = "bol.rapido.taxa.boleto";
	/**
	 * Single pattern shared by three uses: due dates sent on emission, range dates in statement
	 * queries, and dates parsed from statement records.
	 */
	private static final SimpleDateFormat FORMAT_MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * Uses 64 significant digits with half-up rounding. baixarTitulos divides and subtracts at
	 * this precision, so the only rounding is the explicit two-decimal step on each share.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Motive texts that conciliarExtrato writes into the boleto history for confirmed, sent,
	 * cancelled and automatically settled boletos.
	 */
	private static final String BOLETO_CONFIRMADO = "Boleto Confirmado";
	private static final String BOLETO_ENVIADO = "Boleto Enviado";
	private static final String BOLETO_CANCELADO = "Boleto Cancelado";
	private static final String BOLETO_BAIXADO_AUTOMATICAMENTE = "Boleto pago, baixado automaticamente.";

	/**
	 * Reads the parameter on every URL build, so a changed setting applies to the next request
	 * without a restart. A failure while reading the parameter becomes a registered CORE_E00405
	 * error instead of falling back to a host.
	 */
	private static String getUrlBase() {
		try {
			if (!MGECoreParameter.getParameterAsBoolean(PARAMETROS_AMBIENTE)) {
				return "https://api.pjbank.com.br"; // Produção
			} else {
				return "https://sandbox.pjbank.com.br"; // Homologação
			}
		} catch (Exception e) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00405", new IllegalArgumentException());	
		}
	}

	/**
	 * Reads the same parameter as getUrlBase, so the account-creation body always matches the host
	 * in use. Unlike getUrlBase, a failure here propagates unchanged to gerarCredencial.
	 */
	private static String getParametrosBoleto() throws Exception {
		if (MGECoreParameter.getParameterAsBoolean(PARAMETROS_AMBIENTE)) {
			return PARAMETROS_CRIA_CONTA_PJBANK_HOMO;
		} else {
			return PARAMETROS_CRIA_CONTA_PJBANK_PROD;
		}
	}

	/**
	 * Endpoint paths that are appended to the selected host. Callers replace the bracketed tokens
	 * ([PJBCRED], [NMPEDIDO], date and page tokens) with StringUtils.replaceString before opening
	 * the URL.
	 */
	private static enum UrlPjbank {
		URL_BOLETO_RAPIDO_EXTRATO_POR_DATA("/recebimentos/[PJBCRED]/transacoes?data_inicio=[dtInicial]&data_fim=[dtFinal]&pagina=[pagina]"),
		URL_BOLETO_RAPIDO_INVALIDAR_BOLETO("/recebimentos/[PJBCRED]/transacoes/[NMPEDIDO]"),
		URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK("/recebimentos"),
		URL_BOLETO_RAPIDO_ATUALIZA_CONTA_PJBANK("/recebimentos/[PJBCRED]"),
		URL_BOLETO_RAPIDO_IMPRIME_BOLETO("/recebimentos/[PJBCRED]/transacoes"),
		URL_BOLETO_RAPIDO_IMPRIME_BOLETO_CARNE("/recebimentos/[PJBCRED]/transacoes/lotes");
		String url;

		UrlPjbank(String url) {
			this.url = url;
		}

		/**
		 * The host is joined at call time, not when the enum is built, so the URL follows the
		 * current parameter value.
		 */
		public String getUrl() {
			return getUrlBase() + url;
		}
	}

	/**
	 * status is the one-letter code stored in SITREGBOL and in the ACAO column of the cancellation
	 * queue. A, B and O are set by this system after local events, while C, E, P, R and X come
	 * from statement states. The queries here treat A, C, E and P as still open.
	 */
	private static enum StatusBoleto {
		AGUARDANDO_CANCELAMENTO_SISTEMA("A", "aguardando cancelamento"), 
		BAIXADO_SISTEMA("B", "baixado"), 
		/**
		 * Has the same label as BAIXADO_SISTEMA. getStatusBoleto maps the bank text "baixado" to
		 * this code X, and conciliarExtrato then records such boletos as CANCELADO_SISTEMA.
		 */
		CANCELADO_BANCO("X", "baixado"),
		CANCELADO_SISTEMA("O", "cancelado"),
		CONFIRMADO_BANCO("C", "confirmado"),
		ENVIADO_BANCO("E", "enviado"),
		PENDENTE_BANCO("P", "pendente"),
		REJEITADO_BANCO("R", "rejeitado");
		
		String status;
		String label;

		StatusBoleto(String status, String label) {
			this.status = status;
			this.label = label;
		}

		public String getStatus() {
			return status;
		}
		
		public String getLabel() {
			return label;
		}
	}

	/**
	 * Length rules for the payer fields in the emission body. getValorFormatado checks the
	 * character count of the non-empty value against min and max. Example: a CPF formatted with
	 * dots and dash has 14 characters and passes CNPJ_CPF, while a formatted CNPJ has 18 and is
	 * rejected.
	 */
	private static enum ValidadorDadosBoleto {
		NOME_CLIENTE(3, 80, "Nome Cliente"),
		CNPJ_CPF(11, 14, "CNPJ/CPF"),
		LOGRADOURO(3, 80, "Logradouro"),
		NUMERO(1, 10, "Numero"),
		COMPLEMENTO(0, 80, "Complemento", true),
		BAIRRO(3, 80, "Bairro"),
		CIDADE(3, 80, "Cidade"),
		ESTADO(2, 2, "Estado"),
		CEP(8, 10, "CEP");

		String label;
		int min;
		int max;
		/**
		 * When true, a missing or empty value is sent as an empty string instead of raising an
		 * error. COMPLEMENTO is the only entry that sets it.
		 */
		boolean isEmpty;

		/**
		 * The three-argument form makes the field required.
		 */
		ValidadorDadosBoleto(int min, int max, String label) {
			this(min, max, label, false);
		}

		ValidadorDadosBoleto(int min, int max, String label, boolean isEmpty) {
			this.min = min;
			this.max = max;
			this.label = label;
			this.isEmpty = isEmpty;
		}
	}

	/**
	 * Regera o boleto dado o NUFIN do titulo
	 * 
	 * @param nuFin
	 * @throws Exception
	 */
	public static void atualizarBoleto(BigDecimal nuFin) throws Exception {
		// Marks the title's current boleto as pendente (P) in the history, then has BoletoHelper
		// generate a boleto again for this NUFIN with a new number. Generation uses the title's
		// own bank account and output type 1. The title must exist and have a linked BoletoRapido,
		// because that row supplies the order number recorded in the history. The JDBC session
		// opened here is closed in finally whether or not generation succeeds.
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			DynamicVO boletoRapidoVO = finVO.asDymamicVO("BoletoRapido");
			HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"),
					boletoRapidoVO.asBigDecimal("NMPEDIDO"), StatusBoleto.PENDENTE_BANCO.getStatus(), "menssagemReenviadoComAlt");
			atualizarBoleto(jdbc, historico);
			// Generation is limited to this single title and is delegated to BoletoHelper.
			BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
			cfg.setGerarNumeroBoleto(true);
			cfg.setUsaContaBcoFinanceiros(true);
			cfg.setFinanceirosSelecionados(Arrays.asList(nuFin));
			cfg.setTipoSaidaBoleto(1);
			BoletoHelper boletoHelper = new BoletoHelper();
			boletoHelper.gerarBoleto(cfg);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Gerar a credencial para conta bancária
	 * 
	 * @param numConta
	 * @throws Exception
	 */
	public static String gerarCredencial(BigDecimal numConta) throws Exception {
		// Registers the bank account with PJBank and stores the returned credential and key on it.
		// The company, razão social and CNPJ are checked in that order, and each failure raises
		// its own registered error before any network call. The confirmation text is returned even
		// when a 200/201 body does not parse into a credential; in that case nothing is stored on
		// the account.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity contaBancariaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] { numConta });
		DynamicVO contaBancariaVO = (DynamicVO) contaBancariaEntity.getValueObject();
		// Copies the template for the current environment. The substitutions below edit this
		// buffer in place.
		StringBuffer postParams = new StringBuffer(getParametrosBoleto());
		if (contaBancariaVO.asBigDecimal("CODEMP") == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00406",
					new IllegalArgumentException("Para Gerar Credencial é obrigatorio informar a empresa nesta conta"));
		}
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { contaBancariaVO.asBigDecimal("CODEMP") });
		DynamicVO bancoVO = contaBancariaVO.asDymamicVO("Banco");
		DynamicVO agenciaVO = contaBancariaVO.asDymamicVO("AgenciaBancaria");
		// The DDD sent to PJBank comes from the company's city, not from the bank account.
		DynamicVO CidadeVO = empresaVO.asDymamicVO("Cidade");
		String razaoSocial = StringUtils.getEmptyAsNull(empresaVO.asString("RAZAOSOCIAL"));
		if (razaoSocial == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00407",
					new IllegalArgumentException("Para Gerar Credencial é obrigatorio informar uma razão social"));
		String cnpjEmpresa = StringUtils.getEmptyAsNull(empresaVO.asString("CGC"));
		if (cnpjEmpresa == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00408",
					new IllegalArgumentException("Número de CNPJ inválido."));

		StringUtils.replaceString("${nome_empresa}", razaoSocial, postParams);
		StringUtils.replaceString("${cnpj}", cnpjEmpresa, postParams);
		// The account, agency and bank codes go through stringZero with widths 7, 5 and 3 before
		// being sent as the repasse fields.
		StringUtils.replaceString("${conta_repasse}", StringUtils.stringZero(contaBancariaVO.getProperty("CODCTABCO"), 7), postParams);
		StringUtils.replaceString("${agencia_repasse}", StringUtils.stringZero(agenciaVO.getProperty("CODAGE"), 5), postParams);
		StringUtils.replaceString("${banco_repasse}", StringUtils.stringZero(bancoVO.getProperty("CODBCO"), 3), postParams);
		StringUtils.replaceString("${ddd}", StringUtils.getNullAsEmpty(CidadeVO.asString("DDD")), postParams);
		StringUtils.replaceString("${telefone}", StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")), postParams);
		StringUtils.replaceString("${email}", StringUtils.getNullAsEmpty(empresaVO.asString("EMAIL")), postParams);
		StringUtils.replaceString("${agencia}", CODIGO_IDENTIFICACAO_PARCEIRO, postParams);
		// Sets the JVM-wide default HTTPS socket factory to a TLS 1.2 context before this
		// connection is opened.
		ignorarCertificadosHTTPS();
		
		URL url = new URL(UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl());
		
		log("[gerarCredencial] URL: " + url.toString());
		log("[gerarCredencial] Parâmetros: " + postParams.toString());

		HttpURLConnection conn = null;
		try {
			// The cast requires an HTTPS URL, which both possible hosts provide.
			conn = (HttpsURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept", "application/json");

			conn.setRequestMethod("POST");
			OutputStream os = null;
			try {
				// Connecting, writing and reading each have their own error code, so the log shows
				// which stage failed.
				conn.connect();
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00409",
						new IllegalStateException("Falha ao conectar no serviço de credenciamento do PJBank. \n"
						+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\n" 
						+ "Erro: " + e.getMessage(), e));
			}
			try {
				os = conn.getOutputStream();
				// The body is encoded with the platform default charset, since getBytes is called
				// without a charset.
				os.write(postParams.toString().getBytes());
				os.flush();
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00410",
						new IllegalStateException("Falha ao enviar requisição ao serviço de credenciamento do PJBank. \n"
						+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\n" 
						+ "Erro: " + e.getMessage(), e));
			} finally {
				if (os != null) {
					os.close();
				}
			}
			InputStream inputStream = null;
			try {
				int statusHttp = conn.getResponseCode();
				log("[gerarCredencial] Response status: " + statusHttp);
				// Only status 400 is read from the error stream. For other error codes
				// getInputStream throws, and the catch below wraps that as a read failure.
				if (statusHttp == 400) {
					inputStream = conn.getErrorStream();
				} else {
					inputStream = conn.getInputStream();
				}

				StringBuffer response = new StringBuffer();
				byte[] buf = new byte[1024];
				int length;
				while ((length = inputStream.read(buf)) > 0) {
					// The body is read 1024 bytes at a time and each chunk is decoded as
					// ISO-8859-1 until read returns -1.
					response.append(new String(buf, 0, length, "ISO-8859-1"));
				}
				// A 400 is raised inside the surrounding try, so callers get it wrapped in
				// CORE_E00411 with the PJBank msg included in the text.
				if (statusHttp == 400) {
					JsonObject error = JsonUtils.convertStringToJsonObject(response.toString());
					if (error != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00413",
								new Exception(error.get("msg").getAsString()));
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00412",
								new Exception("Erro " + statusHttp + " ao gerar credencial"));
					}
				}
				// Gson parses whatever body arrived. The status check below alone decides whether
				// the account is updated.
				Credencial credencial = (Credencial) new Gson().fromJson(response.toString(), Credencial.class);
				// Fields are written only on 200 or 201. Empty strings become null, so a blank
				// credential or key clears the stored value instead of saving an empty string.
				if (credencial != null && (statusHttp == 200 || statusHttp ==201)) {
					log("[gerarCredencial] Credencial: " + credencial.toString());
					contaBancariaVO.setProperty("EMITEBOLETA", "S");
					contaBancariaVO.setProperty("PJBCRED", StringUtils.getEmptyAsNull(credencial.getCredencial()));
					contaBancariaVO.setProperty("PJBCHAVE", StringUtils.getEmptyAsNull(credencial.getChave()));
					contaBancariaEntity.setValueObject((EntityVO) contaBancariaVO);
				}
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00411",
						new IllegalStateException("Falha ao ler resposta do serviço de credenciamento do PJBank. \n"
						+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\n" 
						+ "Erro: " + e.getMessage(), e));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} finally {
			// Disconnects in finally, after the streams have been closed, whatever the outcome.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "Credencial da Conta " + contaBancariaVO.getProperty("CODCTABCO") + " foi criada com sucesso!";
	}

	/**
	 * Gerar boleto para uma conta bancária considerando os dados do financeiro
	 * relacionado
	 * 
	 * @param contaBancariaVO -> Conta Bancária que gerara o boleto
	 * @param finVO    -> Financeiro relacionado
	 * @param grupo    -> Grupo enviado ao PJBank
	 * @param codparc   -> Código do parceiro que estará associado ao boleto
	 * @param valorboleto -> Valor do boleto
	 * @param isAgrupado
	 * @return
	 * @throws Exception
	 */
	public static BoletoHelper.Boleto gerarBoleto(DynamicVO contaBancariaVO, DynamicVO finVO, String grupo,
			int codparc, BigDecimal valorboleto, boolean isAgrupado) throws Exception {
		// Issues a boleto for one title. It rejects overdue titles, picks the order number, fills
		// the emission body from the partner's data and POSTs it. It then upserts BoletoRapido,
		// writes the barcode data on the Financeiro row and records the history. The returned
		// Boleto carries the barcode, digitable line, nosso número, internal account code and
		// IDUNICO. The JDBC session opened here is closed in finally on every path.
		JdbcWrapper jdbc = null;
		try {
			// Puts a property on the current Jape session before any work. This method does not
			// remove it.
			JapeSession.putProperty("br.com.meldaria.mgecore.impressao.boletos", true);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Time is cleared on both today and the due date, so a title due today is not treated
			// as overdue.
			Timestamp hoje = TimeUtils.clearTime(TimeUtils.getNow());
			DynamicVO financeiroVO = null;
			ignorarCertificadosHTTPS();	
			
			Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));
			// Overdue title: if it already has a boleto, the existing one is returned with only
			// the account and IDUNICO and no barcode fields. Otherwise generation is refused with
			// CORE_E05575.
			if (dtVenc.compareTo(hoje) < 0) {
				if (finVO.asBigDecimal("IDUNICO") != null) {
					DynamicVO boletoRapidoVO = finVO.asDymamicVO("BoletoRapido");
					return new BoletoHelper.Boleto(contaBancariaVO.asBigDecimal("CODCTABCOINT"), boletoRapidoVO.asBigDecimal("IDUNICO"));
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05575",
							new Exception("Boleto já vencido. Não e permitido processar boleto vencido"));
				}
			}
			StringBuffer postParams = new StringBuffer(PARAMETROS_EMISSAO_BOLETO);

			// Dados Parceiro
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { Integer.valueOf(codparc) });
			// The partner must have a neighborhood, address and city, and the city must have a
			// state. Their fields supply the payer data.
			DynamicVO bairroVO = parceiroVO.asDymamicVO("Bairro");
			DynamicVO enderecoVO = parceiroVO.asDymamicVO("Endereco");
			DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
			DynamicVO ufVO = cidadeVO.asDymamicVO("UnidadeFederativa");
			DynamicVO boletoRapidoVO = null;
			BigDecimal numPedido = BigDecimal.ZERO;
			
			// Order number rule: an existing boleto keeps its NMPEDIDO when the requested value
			// equals its stored VRBOLETO, with a missing value counted as zero. A changed value,
			// or a title without a boleto, takes a new number from the TGFPJB_NMPEDIDO sequence of
			// the title's company. compareTo ignores scale, so a stored 150.0 and a requested
			// 150.00 keep the number, while a request of 160.00 gets a new one.
			if (finVO.asBigDecimal("IDUNICO") != null) {
				boletoRapidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", new Object[] { finVO.asBigDecimal("IDUNICO") });
				if(valorboleto.compareTo(boletoRapidoVO.asBigDecimalOrZero("VRBOLETO")) == 0) {
					numPedido = boletoRapidoVO.asBigDecimal("NMPEDIDO");	
				} else {
					numPedido = new BigDecimal(ComercialUtils.pegaCodigoTGFNUM("NMPEDIDO", "BoletoRapido", "TGFPJB", "TGFPJB_NMPEDIDO", finVO.asBigDecimal("CODEMP")).intValue());
				}
			} else {
				numPedido = new BigDecimal(ComercialUtils.pegaCodigoTGFNUM("NMPEDIDO", "BoletoRapido", "TGFPJB", "TGFPJB_NMPEDIDO", finVO.asBigDecimal("CODEMP")).intValue());
			}
			
			String credencial = contaBancariaVO.asString("PJBCRED");
			BigDecimal codContInt = contaBancariaVO.asBigDecimal("CODCTABCOINT");

			// The due date is sent as MM%2Fdd%2Fyyyy, because the slashes must be percent-encoded
			// inside the form body.
			StringUtils.replaceString("${dtVencimento}", String.valueOf(FORMAT_MM_DD_YYYY.format(finVO.asTimestamp("DTVENC"))).replace("/", "%2F"), postParams);
			StringUtils.replaceString("${valor}", valorboleto.toString(), postParams);
			// Monthly interest is the partner's daily rate rounded to two decimals, then
			// multiplied by 30. Example: a daily rate of 0.033 rounds to 0.03 and is sent as 0.90.
			StringUtils.replaceString("${juros}",String.valueOf(BigDecimalUtil.getRounded(BaixaHelper.getTaxaDiariaJuros(parceiroVO), 2)
					.multiply(BigDecimalUtil.valueOf(30L))),postParams);
			// The fine and the title's VLRDESC discount are both rounded to two decimals before
			// being sent.
			StringUtils.replaceString("${multa}",String.valueOf(BigDecimalUtil.getRounded(BaixaHelper.getTaxaMulta(parceiroVO), 2)), postParams);
			StringUtils.replaceString("${desconto}", String.valueOf(BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESC"), 2)), postParams);

			// Each payer field passes through getValorFormatado, which can throw before any
			// request is sent.
			StringUtils.replaceString("${nomeCliente}", getValorFormatado(ValidadorDadosBoleto.NOME_CLIENTE, parceiroVO.asString("NOMEPARC")), postParams);
			StringUtils.replaceString("${cpfCliente}", getValorFormatado(ValidadorDadosBoleto.CNPJ_CPF, parceiroVO.asString("CGC_CPF")), postParams);
			// The street type and name are joined with '+' before validation, so the joined length
			// counts toward the LOGRADOURO limits.
			StringUtils.replaceString("${enderecoCliente}", getValorFormatado(ValidadorDadosBoleto.LOGRADOURO, enderecoVO.asString("TIPO") + "+" + enderecoVO.asString("NOMEEND")), postParams);
			// A missing street number is sent as "0", which still meets NUMERO's minimum of one
			// character.
			StringUtils.replaceString("${numeroCliente}", getValorFormatado(ValidadorDadosBoleto.NUMERO, StringUtils.isEmpty(parceiroVO.asString("NUMEND")) ? "0" : parceiroVO.asString("NUMEND")), postParams);
			StringUtils.replaceString("${complementoCliente}", getValorFormatado(ValidadorDadosBoleto.COMPLEMENTO, parceiroVO.asString("COMPLEMENTO")), postParams);
			StringUtils.replaceString("${bairroCliente}", getValorFormatado(ValidadorDadosBoleto.BAIRRO, bairroVO.asString("NOMEBAI")), postParams);
			StringUtils.replaceString("${cidadeCliente}", getValorFormatado(ValidadorDadosBoleto.CIDADE, cidadeVO.asString("NOMECID")), postParams);
			StringUtils.replaceString("${estadoCliente}", getValorFormatado(ValidadorDadosBoleto.ESTADO, ufVO.asString("UF")), postParams);
			StringUtils.replaceString("${cepCliente}", getValorFormatado(ValidadorDadosBoleto.CEP, parceiroVO.asString("CEP")), postParams);
			// The order number sent here is the key invalidarBoletos later uses to delete the
			// boleto at PJBank.
			StringUtils.replaceString("${pedido_numero}", String.valueOf(numPedido), postParams);
			
			// The logo is a fixed address, and texto and webhook are always sent empty.
			StringUtils.replaceString("${logo}", "https://goo.gl/images/3Zafnx", postParams);
			StringUtils.replaceString("${texto}", "", postParams);
			StringUtils.replaceString("${webhook}", "", postParams);
			StringUtils.replaceString("${grupo}", grupo, postParams);

			StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_IMPRIME_BOLETO.getUrl());
			// The credential is placed in the path. This call sends no X-CHAVE header.
			StringUtils.replaceString("[PJBCRED]", credencial, uriBuf);
						
			log("[gerarBoleto] URL: " + uriBuf.toString());
			log("[gerarBoleto] Parâmetros: " + postParams.toString());

			StringBuffer response = new StringBuffer();
			int statusHttp = 0;
			HttpsURLConnection conn = null;
			try {
				URL url = new URL(uriBuf.toString());
				conn = (HttpsURLConnection) url.openConnection();

				conn.setDoOutput(true);
				conn.setDoInput(true);
				// Allows 20 s to connect and 60 s to read. Of the POST calls in this class, only
				// this emission request sets timeouts.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(60000);

				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Accept", "application/json");

				conn.setRequestMethod("POST");
				try {
					conn.connect();
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00414",
							new IllegalStateException("Falha ao conectar no web service Boleto Rapido. \n"
							+ "URL: " + url.toString() + "\n" + "Erro: " + e.getMessage(), e));
				}
				try {
					OutputStream os = conn.getOutputStream();
					// The body is encoded with the platform default charset.
					os.write(postParams.toString().getBytes());
					os.flush();
					os.close();
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00415",
							new IllegalStateException("Falha ao enviar requisição ao Boleto Rapido. \n"
							+ "URL: " + url.toString() + "\n" + "Erro: " + e.getMessage(), e));
				}
				try {
					statusHttp = conn.getResponseCode();
					log("[gerarBoleto] Response status: " + statusHttp);
					InputStream inputStream = null;
					// Bodies of 400 and 500 responses are read from the error stream so their JSON
					// msg can be reported below. Other error codes make getInputStream throw
					// inside this block.
					if (statusHttp == 400 || statusHttp == 500) {
						inputStream = conn.getErrorStream();
					} else {
						inputStream = conn.getInputStream();
					}

					byte[] buf = new byte[1024];
					int length;
					while ((length = inputStream.read(buf)) > 0) {
						response.append(new String(buf, 0, length, "ISO-8859-1"));
					}
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00416",
							new IllegalStateException("Falha ao ler resposta do Boleto Rapido. \n"
							+ "URL: " + url.toString() + "\n" 
							+ "Erro: " + e.getMessage(), e));
				}
			} finally {
				conn.disconnect();
			}
			// The status is checked after the connection is closed, using the buffered text. 400
			// and 500 raise the PJBank msg as CORE_E00418, and any other code besides 200 and 201
			// raises CORE_E00417.
			if (statusHttp == 400 || statusHttp == 500) {
				JsonObject error = JsonUtils.convertStringToJsonObject(response.toString());
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00418",
						new Exception(error.get("msg").getAsString()));
			} else if (statusHttp != 200 && statusHttp != 201) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00417",
						new Exception("Falha na geração do boleto rápido. Status HTTP: " + statusHttp));
			}
			// Everything from parsing to the history is wrapped, so any failure here reaches the
			// caller as CORE_E00419 with the underlying message appended.
			try {
				log("[gerarBoleto] Response original: " + (response != null ? response.toString() : ""));
				ResponseBoletoRapido respBolRapido = (ResponseBoletoRapido) new Gson().fromJson(response.toString(), ResponseBoletoRapido.class);
				if(respBolRapido == null) {
					System.out.println(response.toString());
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00420",
							new Exception("Não foi possível converter a resposta do PJBank."));
				}
				log("[gerarBoleto] ResponseBoletoRapido: " + respBolRapido.toString());
				// Empty fields become null. A missing bank status defaults to pendente, and a
				// missing order number falls back to the one that was sent.
				BigDecimal idUnico = getBigDecimalOrNull(respBolRapido.getId_unico());
				String statusBoleto = getStringOrNull(respBolRapido.getRegistro_sistema_bancario());
				statusBoleto = statusBoleto != null ? statusBoleto : StatusBoleto.PENDENTE_BANCO.getStatus();
				String numeroBanco = getStringOrNull(respBolRapido.getBanco_numero());
				BigDecimal numPedidoResp = getBigDecimalOrNull(respBolRapido.getPedido_numero());
				numPedidoResp = numPedidoResp != null ? numPedidoResp : numPedido;
				PersistentLocalEntity boletoRapidoEntity = null;
				// Upsert keyed by the IDUNICO PJBank returned: an existing row is updated, and a
				// FinderException leads to a new row built from default values.
				try {
					boletoRapidoEntity = dwfEntityFacade.findEntityByPrimaryKey("BoletoRapido", new Object[] { idUnico });
					boletoRapidoVO = (DynamicVO) boletoRapidoEntity.getValueObject();
				} catch (FinderException f) {
					boletoRapidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BoletoRapido");
				}
				// Every field is overwritten, so issuing again replaces the stored value, links,
				// token, due date and status.
				boletoRapidoVO.setProperty("VRBOLETO", valorboleto);
				boletoRapidoVO.setProperty("NMTOKEN", respBolRapido.getToken_facilitador());
				boletoRapidoVO.setProperty("NUMBANCO", numeroBanco);
				boletoRapidoVO.setProperty("DTVENC", finVO.asTimestamp("DTVENC"));
				boletoRapidoVO.setProperty("SITREGBOL", statusBoleto);
				boletoRapidoVO.setProperty("CODPARC", new BigDecimal(codparc));
				boletoRapidoVO.setProperty("IDUNICO", idUnico);
				boletoRapidoVO.setProperty("CODCTABCOINT", codContInt);
				boletoRapidoVO.setProperty("LINKBOLETO", respBolRapido.getLinkBoleto());
				boletoRapidoVO.setProperty("LINKGRUPO", respBolRapido.getLinkGrupo());
				boletoRapidoVO.setProperty("NMPEDIDO", numPedidoResp);
				if (boletoRapidoEntity != null) {
					boletoRapidoEntity.setValueObject((EntityVO) boletoRapidoVO);
				} else {
					dwfEntityFacade.createEntity("BoletoRapido", (EntityVO) boletoRapidoVO);
				}
				// The Financeiro row is loaded again by NUFIN instead of writing into finVO, so
				// the barcode fields reach the persistent entity.
				PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { finVO.getProperty("NUFIN") });
				financeiroVO = (DynamicVO) finEntity.getValueObject();
				financeiroVO.setProperty("IDUNICO", idUnico);
				// CODBARRA is the digitable line with spaces and dots removed; for example "123.45
				// 678" becomes "12345678".
				financeiroVO.setProperty("CODBARRA", respBolRapido.getLinhaDigitavel().replace(" ", "").replace(".", ""));
				financeiroVO.setProperty("LINHADIGITAVEL", respBolRapido.getLinhaDigitavel());
				financeiroVO.setProperty("NOSSONUM", respBolRapido.getNossonumero());
				finEntity.setValueObject((EntityVO) financeiroVO);
				// The history comes last because atualizarBoleto loads BoletoRapido by primary
				// key, and that row exists only after the upsert above.
				HistoricoBoletoRapido historico = new HistoricoBoletoRapido(idUnico, numPedidoResp, statusBoleto, "menssagemBolCridado");
				atualizarBoleto(jdbc, historico);
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00419",
						new IllegalStateException("Falha na geração do boleto rápido. " + e.getMessage(), e));
			}
			// financeiroVO is set only on the success path above, because overdue titles already
			// returned earlier.
			return new BoletoHelper.Boleto(financeiroVO.asString("CODBARRA"), financeiroVO.asString("LINHADIGITAVEL"), financeiroVO.asString("NOSSONUM"),
					contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT"), financeiroVO.asBigDecimalOrZero("IDUNICO"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Pega o arquivo do boleto atravez do seu link
	 * 
	 * @param link
	 * @return byte[]
	 * @throws Exception
	 * @throws IOException
	 */
	private static byte[] getBytesBoleto(String link) throws Exception, IOException {
		// Downloads a file from a link, with a cache per Jape session. The key combines a fixed
		// prefix with the link, so within one session each link is fetched once and its bytes are
		// reused after that. When there is no current session, nothing is read from or stored in
		// the cache.
		String cacheKey = BoletoRapidoHelper.class.getClass().getName() + "getBoletoPdfPjb@cache:" + link;

		if (JapeSession.hasCurrentSession() && (JapeSession.getProperty(cacheKey) != null)) {
			return (byte[]) (byte[]) JapeSession.getProperty(cacheKey);
		}

		StringBuilder msgErro = new StringBuilder();

		HttpsURLConnection conn = null;
		byte[] bytes = null;
		try {
			URL url = null;

			try {
				url = new URL(link);
				log("[getBytesBoleto] URL: " + url.toString());

			} catch (Exception ex) {
				// Each failure stage appends its own text to msgErro and registers it under the
				// same code, CORE_E05576.
				msgErro.append("Erro ao criar URL de comunicação para download do boleto (PJ-Bank).");

				Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05576",
						new Exception(msgErro.toString()));

				throw error;
			}

			try {
				conn = (HttpsURLConnection) url.openConnection();
				// Ignorar requisições sem resposta
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(60000);

				// Connection failures, including timeouts after the 5 s connect limit, are
				// reported with the address appended.
				conn.connect();
			} catch (Exception ex) {
				msgErro.append("Erro de conexão (timeout) para download do boleto (PJ-Bank). ");
				msgErro.append("Endereço: ").append(url.toString());

				Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05576",
						new Exception(msgErro.toString()));

				throw error;
			}
			InputStream inputStream = null;
			ByteArrayOutputStream os = null;
			try {
				inputStream = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int read;
				byte[] data = new byte[1024];
				// Reads until -1, so the whole body, whatever its length, is collected in memory.
				while ((read = inputStream.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, read);
				}
				buffer.flush();
				bytes = buffer.toByteArray();
			} catch (Exception ex) {
				msgErro.append("Não foi possível ler o bytes do boleto. ");
				msgErro.append("Endereço: ").append(url.toString());

				Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05576",
						new Exception(msgErro.toString()));

				throw error;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (os != null) {
					os.close();
				}
			}
			// Bytes are cached only after a complete read, so a failed download leaves no entry
			// behind.
			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, bytes);
			}

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bytes;
	}

	/**
	 * Consulta o serviço de geração de carnê do PJBank
	 * 
	 * @param boletos     -> Coleção de boletos que irão compor o carnê
	 * @param contaCorrenteVo -> Conta bancária que estará relacionada a todos os
	 *                    boletos
	 * @param tipo        -> Formato solicitado ("carne" envia o formato)
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] getPdfBoletoRapido(Collection<Map<String, Object>> boletos, DynamicVO contaCorrenteVo, String tipo)
			throws Exception {
		// Requests one combined PDF for several boletos of the same account. It builds a form body
		// listing their order numbers, POSTs it with the account key, and downloads the returned
		// link through getBytesBoleto. The result is null when the response is not 200 or 201, or
		// when its body does not parse.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		byte[] bytes = null;
		List<BigDecimal> listNumPed = new ArrayList<BigDecimal>();
		DynamicVO vo;
		BigDecimal idUnicoBoleto;
		StringBuilder param = new StringBuilder();
		// Example with tipo "carne" and order numbers 12 and 15: the final body is
		// formato=carne&pedido_numero%5B%5D=12&pedido_numero%5B%5D=15. For any other tipo there is
		// no formato, and the body starts with the first '&'.
		if ("carne".equals(tipo)) {
			param.append("formato=${formato}");
		}
		for (Map<String, Object> boleto : boletos) {
			idUnicoBoleto = ((BigDecimal) boleto.get("IDUNICO"));
			// Entries whose IDUNICO is zero have no boleto and are skipped. Every other entry adds
			// the NMPEDIDO of its BoletoRapido row.
			if (idUnicoBoleto.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
				vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", new Object[] { idUnicoBoleto });
				listNumPed.add(vo.asBigDecimal("NMPEDIDO"));
				// The array parameter name has its brackets URL-encoded. Each order number first
				// goes in as a named placeholder and is substituted in the second pass below.
				param.append("&pedido_numero%5B%5D=${nmPed" + vo.asBigDecimal("NMPEDIDO") + "}");
			}
		}
			
		StringBuffer postParams = new StringBuffer(param);
		if ("carne".equals(tipo)) {
			StringUtils.replaceString("${formato}", tipo, postParams);
		}
		for (BigDecimal bigDecimal : listNumPed) {
			StringUtils.replaceString("${nmPed" + bigDecimal + "}",bigDecimal.toString(), postParams);
		}
		
		ignorarCertificadosHTTPS();

		StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_IMPRIME_BOLETO_CARNE.getUrl());
		// The account credential in the path and PJBCHAVE in the X-CHAVE header identify the
		// account to PJBank.
		StringUtils.replaceString("[PJBCRED]", contaCorrenteVo.asString("PJBCRED"), uriBuf);
		URL url = new URL(uriBuf.toString());
		HttpURLConnection conn = null;
		try {
			
			log("[getPdfBoletoRapido] URL: " + url.toString());
			
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("X-CHAVE", contaCorrenteVo.asString("PJBCHAVE"));

			conn.setRequestMethod("POST");
			OutputStream os = null;
			try {
				conn.connect();
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05577",
						new IllegalStateException("Falha ao conectar no serviço de credenciamento do PJBank. \n"
						+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\n" + "Erro: " + e.getMessage(), e));
			}
			try {
				os = conn.getOutputStream();
				os.write(postParams.toString().getBytes());
				os.flush();
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05578",
						new IllegalStateException("Falha ao enviar requisição ao serviço de credenciamento do PJBank. \n"
						+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\n" 
						+ "Erro: " + e.getMessage(), e));
			} finally {
				if (os != null) {
					os.close();
				}
			}
			InputStream inputStream = null;
			try {
				int statusHttp = conn.getResponseCode();
				if (statusHttp == 400) {
					inputStream = conn.getErrorStream();
				} else {
					inputStream = conn.getInputStream();
				}

				StringBuffer response = new StringBuffer();
				byte[] buf = new byte[1024];
				int length;
				while ((length = inputStream.read(buf)) > 0) {
					response.append(new String(buf, 0, length, "ISO-8859-1"));
				}
				// A 400 body that parses as JSON raises its msg. The surrounding catch wraps it
				// again as CORE_E05579.
				if (statusHttp == 400) {
					JsonObject error = JsonUtils.convertStringToJsonObject(response.toString());
					if (error != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05581",
								new Exception(error.get("msg").getAsString()));
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05580",
								new Exception("Erro " + statusHttp + " ao gerar credencial"));
					}
				}
				Carne carne = (Carne) new Gson().fromJson(response.toString(), Carne.class);
				if (carne != null && (statusHttp == 200 || statusHttp ==201)) {
					log("[getPdfBoletoRapido] Carne: " + carne.toString());
					// The PDF comes from a second request to the link given in the response.
					bytes = getBytesBoleto(carne.linkBoleto);
				}
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05579",
						new IllegalStateException("Falha ao ler resposta do serviço de credenciamento. \n"
						+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\n" 
						+ "Erro: " + e.getMessage(), e));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bytes;
	}

	/**
	 * Rotina de consulta ao serviço de extrato do PJBank para fazer a conciliação
	 * dos titulos a serem baixados a partir do extrato de cada conta com gestão de
	 * boleto integrada ao PJBank. Para cada uma consulta, por páginas, o intervalo
	 * das datas de vencimento dos boletos dessa conta que ainda não foram baixados
	 * ou que estejam confirmados.
	 * 
	 * @throws Exception
	 */
	public static void conciliarExtrato() throws Exception {
		// Batch entry point that opens its own Jape session. For every account with a PJBank
		// credential, it pages through the statement over the due-date range of that account's
		// open boletos. Each record is applied in its own transaction block. Errors are printed
		// and caught at page and run level, so the method returns normally even when nothing was
		// reconciled.
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			ignorarCertificadosHTTPS();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Accounts without PJBCRED are never queried.
			Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", " this.PJBCRED IS NOT NULL", new Object[0]));
			for (DynamicVO contaVO : contas) {
				boolean proximaPagina = true;
				int pagina = 1;
				// The range comes from getIntervalo. An account with no open boletos gets null
				// dates and is skipped without any request.
				Intervalo intervalo = getIntervalo(contaVO.asBigDecimal("CODCTABCOINT"));
				while (proximaPagina && intervalo.isPreenchido()) {
					
					// Reset at the start of each pass, so a failure before the page is parsed
					// stops paging for this account.
					proximaPagina = false;

					StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl());
					StringUtils.replaceString("[PJBCRED]", contaVO.asString("PJBCRED"), uriBuf);
					StringUtils.replaceString("[dtInicial]", FORMAT_MM_DD_YYYY.format(intervalo.dtIni), uriBuf);
					StringUtils.replaceString("[dtFinal]", FORMAT_MM_DD_YYYY.format(intervalo.dtFin), uriBuf);
					StringUtils.replaceString("[pagina]", String.valueOf(pagina), uriBuf);
					HttpURLConnection conn = null;
					try {
						int statusHttp = 0;
						try {
							log("[conciliarExtrato] " + uriBuf.toString());
							URL url = new URL(uriBuf.toString());
							conn = (HttpURLConnection) url.openConnection();

							// The response code is read inside the connect try, so an unreachable
							// service is registered as CORE_E00423.
							conn.setDoOutput(true);
							conn.setDoInput(true);

							conn.setRequestProperty("charset", "utf-8");
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							conn.setRequestProperty("Accept", "application/json");
							conn.setRequestProperty("X-CHAVE", contaVO.asString("PJBCHAVE"));

							conn.setRequestMethod("GET");
							statusHttp = conn.getResponseCode();
						} catch (Exception e) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00423",
									new IllegalStateException("Falha ao conectar no serviço de extrato do PJBank. \n"
									+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl() + "\n"
									+ "Erro: " + e.getMessage(), e));
						}
						log("[conciliarExtrato] Response status: " + statusHttp);
						// Codes other than 200 and 201 are only logged. proximaPagina stays false,
						// which ends paging for the account.
						if (statusHttp == 200 || statusHttp ==201) {
							StringBuffer response = new StringBuffer();
							InputStream inputStream = null;
							try {
								inputStream = conn.getInputStream();
								byte[] buf = new byte[1024];
								int length;
								while ((length = inputStream.read(buf)) > 0) {
									response.append(new String(buf, 0, length, "utf-8"));
								}
							} catch (Exception e) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00424",
										new IllegalStateException("Falha ao ler resposta do serviço de extrato do PJBank. \n"
										+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl() + "\n" 
										+ "Erro: " + e.getMessage(), e));
							} finally {
								if (inputStream != null) {
									inputStream.close();
								}
							}
							// An empty array ends paging. A non-empty page advances the page
							// counter, so the next pass requests the following page.
							JsonArray registros = JsonUtils.convertStringToJsonArray(response.toString());
							Iterator<JsonElement> it = registros.iterator();
							proximaPagina = it.hasNext();
							pagina++;
							while (it.hasNext()) {
								JsonElement registro = it.next();
								log("[conciliarExtrato] Response original: " + (registro != null ? registro.toString() : ""));
								ResponseExtrato responseExtrato = (ResponseExtrato) new Gson().fromJson(registro, ResponseExtrato.class);

								StringBuilder where = new StringBuilder();
								where.append(" this.IDUNICO = ? ");
								where.append(" AND EXISTS(SELECT 1 FROM TGFPJB B WHERE B.IDUNICO = this.IDUNICO AND B.SITREGBOL IN ('A', 'C', 'E', 'P'))");
								FinderWrapper finder = new FinderWrapper("Financeiro", where.toString(), new Object[] { responseExtrato.id_unico });
								Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);

								// Each record runs in its own transaction block with its own JDBC
								// session. An exception logs the boleto and account, then cancels
								// the block through CanceledTransactionException.
								hnd.execWithTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										JdbcWrapper jdbc = null;
										try {
											jdbc = dwfEntityFacade.getJdbcWrapper();
											jdbc.openSession();
											log("[conciliarExtrato] ResponseExtrato: " + responseExtrato.toString());
											log(responseExtrato.getId_unico(), financeiros);
											
											BigDecimal idUnico = getBigDecimalOrNull(responseExtrato.getId_unico());
											BigDecimal numPedido = getBigDecimalOrNull(responseExtrato.getPedido_numero());
											
											// A record without id_unico is skipped even when
											// titles were matched.
											if ((idUnico != null) && !financeiros.isEmpty()) {
												
												DynamicVO boletoRapidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", new Object[] { idUnico });
												// The boleto is acted on when the mapped status
												// differs from SITREGBOL, or when it is still
												// confirmed but the record now has a payment date
												// and value. Example: stored C and a confirmado
												// record without payment gives no action. The same
												// record with valor_pago and data_pagamento leads to
												// a settlement attempt. Unknown bank text maps to
												// "", differs from the stored code and enters the
												// block, but matches no branch, so nothing is
												// written.
												String statusBoleto = getStatusBoleto(responseExtrato.getRegistro_sistema_bancario());
												boolean atualizaBoleto = !statusBoleto.equals(boletoRapidoVO.asString("SITREGBOL"));
												if (!atualizaBoleto && isBoletoConfirmado(statusBoleto)) {
													atualizaBoleto = temDadosPagamento(responseExtrato);
												}
												
												if (atualizaBoleto) {
													HistoricoBoletoRapido historico = new HistoricoBoletoRapido(idUnico, numPedido);
													if (isBoletoConfirmado(statusBoleto)) {
														
														// For a confirmed boleto with payment data and at
														// least one open title, the titles are settled and
														// the boleto is recorded as B; otherwise it is
														// recorded as C.
														boolean baixou = false;
														if (isBaixaTitulos(responseExtrato, financeiros)) {
															baixou = baixarTitulos(contaVO, responseExtrato, financeiros);
														}
														if (baixou) {
															historico.setMotivo(BOLETO_BAIXADO_AUTOMATICAMENTE);
															historico.setSitRegBol(StatusBoleto.BAIXADO_SISTEMA.getStatus());
														} else {
															historico.setMotivo(BOLETO_CONFIRMADO);
															historico.setSitRegBol(StatusBoleto.CONFIRMADO_BANCO.getStatus());
														}
														// Payment figures are saved on the boleto before the
														// history row is written, whether or not any titles
														// were settled.
														gravarRetornoExtrato(dwfEntityFacade, responseExtrato);
														atualizarBoleto(jdbc, historico);
														
													} else if (isBoletoEnviado(statusBoleto)) {
														historico.setMotivo(BOLETO_ENVIADO);
														historico.setSitRegBol(StatusBoleto.ENVIADO_BANCO.getStatus());
														atualizarBoleto(jdbc, historico);
													} else if (isBoletoRejeitado(statusBoleto)) {
														// The bank's rejection reason becomes the history
														// motive.
														historico.setMotivo(responseExtrato.getRegistro_rejeicao_motivo());
														historico.setSitRegBol(StatusBoleto.REJEITADO_BANCO.getStatus());
														atualizarBoleto(jdbc, historico);
													} else if (isBoletoCanceladoBanco(statusBoleto)) {
														historico.setMotivo(BOLETO_CANCELADO);
														historico.setSitRegBol(StatusBoleto.CANCELADO_SISTEMA.getStatus());
														atualizarBoleto(jdbc, historico);
														// Dropping the queue entry keeps invalidarBoletos
														// from sending a DELETE for a boleto the bank has
														// already closed.
														removerBoletoFilaCancelamento(jdbc, idUnico);
													}
												}
											}
										} catch (Exception ex) {
											ex.printStackTrace();
											StringBuilder msg = new StringBuilder();
											msg.append("Erro na conciliação de extratos do Boleto Rápido.");
											msg.append("\nBoleto: ").append(responseExtrato.getId_unico()).append(", Conta: ").append(contaVO.asBigDecimal("CODCTABCOINT"));
											if (ex.getMessage() != null) {
												msg.append("\nVeja o erro: ").append(ex.getMessage());
											}
											log(msg.toString());
											throw new JapeSession.CanceledTransactionException();
										} finally {
											JdbcWrapper.closeSession(jdbc);
										}
									}
								});

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Regra da baixa dos boleto
	 * 
	 * @param contaVO
	 * @param responseExtrato
	 * @param financeiros
	 * @return
	 * @throws Exception
	 * @throws PersistenceException
	 */
	private static boolean baixarTitulos(final DynamicVO contaVO, final ResponseExtrato responseExtrato, final Collection<DynamicVO> financeiros)
			throws Exception, PersistenceException {
		// Settles the matched titles against one payment, and returns false unless the payment
		// date, the amount and at least one title are present. The gap between the amount paid and
		// the titles' VLRDESDOB total becomes interest when positive and discount when negative.
		// The bank fee is passed as the administrative fee. The conciliation date is the credit
		// date, or the payment date when there is no credit date.
		boolean baixou = false;
		final BigDecimal valorPago = getBigDecimalOrNull(responseExtrato.getValor_pago());
		final Timestamp dtPgto = getTimestampOrNull(responseExtrato.getData_pagamento());
		final Timestamp dtCredito = getTimestampOrNull(responseExtrato.getData_credito());
		final BigDecimal tarifa = getBigDecimalOrZero(responseExtrato.getValor_tarifa());
		if ((dtPgto != null) && (valorPago != null) && !financeiros.isEmpty()) {

			BigDecimal qtdTits = BigDecimalUtil.valueOf(financeiros.size());
			Timestamp dtConsiliacao = dtCredito != null ? dtCredito : dtPgto;

			// Several titles share one boleto. The difference and the fee are split by each
			// title's share of the total and rounded to cents, and the last title absorbs the
			// rounding residue. Example: three titles of 10.00 paid with 31.00 give a difference
			// of 1.00. Each share is 1/3, giving 0.33, the residue after three titles is 0.01, and
			// the last title receives 0.34.
			if (qtdTits.intValue() > 1) {
				baixou = true;
				BigDecimal valorTotalTits = BigDecimal.ZERO;
				for (DynamicVO finBaixaVO : financeiros) {
					valorTotalTits = valorTotalTits.add(finBaixaVO.asBigDecimalOrZero("VLRDESDOB"), MATH_CTX);
				}
				/**
				 * Regra para cada titulo: Proporcao por finan = vlr titulo / vlr total dos
				 * titulos baixados Dif Juro Desc = vlr total recebido - vlr total dos titulos
				 * baixados Dif Tarifa = valor tarifa Vlr Juro Desc por Finan = Proporcao por
				 * Finan * Dif Juro Desc (arredondado) Vlr Tarifa por Finan = Proporcao por
				 * Finan * Dif Tarifa (ultimo titulo recebe a diferenca) Saldo Dif Juro Desc =
				 * saldo Dif Juro Desc - Vlr Juro Desc por Finan (ultimo titulo recebe a
				 * diferenca) Saldo Dif Tarifa = saldo Dif Tarifa - Vlr Tarifa por Finan
				 * (ultimo titulo recebe a diferenca)
				 */
				int diferencaPgto = valorPago.compareTo(valorTotalTits);
				// The difference is kept unsigned. diferencaPgto, taken just before, decides below
				// whether it goes out as interest or as discount.
				BigDecimal vlrDifTotal = valorPago.subtract(valorTotalTits, MATH_CTX).abs();
				BigDecimal vlrDifJuroDesc = vlrDifTotal;
				BigDecimal vlrDifTarifa = tarifa;
				log(responseExtrato.getId_unico(), "[baixarTitulos (Agrupado)] valor total dos títulos sistema: " + valorTotalTits
						+ ", valor pago: " + valorPago + ", vlrJuroDesc: " + vlrDifTotal);
				for (Iterator<DynamicVO> it = financeiros.iterator(); it.hasNext();) {
					DynamicVO finVO = it.next();
					BigDecimal proporcaoBaixa = getProporcaoBaixa(valorTotalTits, finVO.asBigDecimalOrZero("VLRDESDOB"));
					BigDecimal vlrJuroDescPorFinan = BigDecimalUtil.getRounded(vlrDifTotal.multiply(proporcaoBaixa, MATH_CTX), 2);
					BigDecimal vlrTarifaPorFinan = BigDecimalUtil.getRounded(tarifa.multiply(proporcaoBaixa, MATH_CTX), 2);
					vlrDifJuroDesc = vlrDifJuroDesc.subtract(vlrJuroDescPorFinan, MATH_CTX);
					vlrDifTarifa = vlrDifTarifa.subtract(vlrTarifaPorFinan, MATH_CTX);
					// Residues are computed after subtracting the current title's share, so adding
					// them to the last title makes the parts add up exactly to the total
					// difference and to the fee.
					if (!it.hasNext()) {
						vlrJuroDescPorFinan = vlrJuroDescPorFinan.add(vlrDifJuroDesc, MATH_CTX);
						vlrTarifaPorFinan = vlrTarifaPorFinan.add(vlrDifTarifa, MATH_CTX);
					}
					if (diferencaPgto == 0) {
						baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, vlrTarifaPorFinan, BigDecimal.ZERO, BigDecimal.ZERO);
					} else if (diferencaPgto > 0) {
						baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, vlrTarifaPorFinan, vlrJuroDescPorFinan, BigDecimal.ZERO);
					} else {
						baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, vlrTarifaPorFinan, BigDecimal.ZERO, vlrJuroDescPorFinan);
					}
				}
			} else {
				// Single title: the whole difference, rounded to cents, and the whole fee go to
				// it. Example: a title of 100.00 paid with 98.50 is settled with a discount of
				// 1.50.
				baixou = true;
				/**
				 * Regra para quando tem apenas um titulo: Dif Juro Desc = valor total recebido
				 * - valor titulo Dif Tarifa = valor tarifa
				 */
				DynamicVO finVO = financeiros.iterator().next();
				BigDecimal vlrTitulo = finVO.asBigDecimalOrZero("VLRDESDOB");
				int diferencaPgto = valorPago.compareTo(vlrTitulo);
				BigDecimal vlrJuroDesc = BigDecimalUtil.getRounded(valorPago.subtract(vlrTitulo, MATH_CTX).abs(), 2);
				log(responseExtrato.getId_unico(), "[baixarTitulos (Normal)] valor título sistema: " + vlrTitulo + ", valor pago: " + valorPago + ", vlrJuroDesc: " + vlrJuroDesc);
				if (diferencaPgto == 0) {
					baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, tarifa, BigDecimal.ZERO, BigDecimal.ZERO);
				} else if (diferencaPgto > 0) {
					baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, tarifa, vlrJuroDesc, BigDecimal.ZERO);
				} else {
					baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, tarifa, BigDecimal.ZERO, vlrJuroDesc);
				}
			}
		}
		return baixou;
	}

	/**
	 * Share of one title in the total, at MATH_CTX precision. A title with a zero or negative
	 * value, or whose share evaluates to zero, gets proportion 1. Example: 25.00 of 100.00 gives
	 * 0.25.
	 */
	private static BigDecimal getProporcaoBaixa(final BigDecimal valorBaixaTotal, final BigDecimal vlrBaixa) {
		BigDecimal proporcao;
		if (vlrBaixa.doubleValue() > 0) {
			proporcao = vlrBaixa.divide(valorBaixaTotal, MATH_CTX);
			proporcao = proporcao.doubleValue() > 0 ? proporcao : BigDecimal.ONE;
		} else {
			proporcao = BigDecimal.ONE;
		}
		return proporcao;
	}

	/*** Indica se tem titulos a serem baixados ***/
	private static boolean isBaixaTitulos(ResponseExtrato responseExtrato, Collection<DynamicVO> financeiros) throws Exception {
		// True when the record has payment data and at least one matched title has no DHBAIXA.
		// When there is a single title, that title decides alone.
		boolean isBaixa = false;
		if (temDadosPagamento(responseExtrato) && !financeiros.isEmpty()) {
			if (financeiros.size() > 1) {
				for (DynamicVO finVO : financeiros) {
					isBaixa = finVO.asTimestamp("DHBAIXA") == null;
					if (isBaixa) {
						break;
					}
				}
			} else {
				DynamicVO finVO = financeiros.iterator().next();
				isBaixa = finVO.asTimestamp("DHBAIXA") == null;
			}
		}
		return isBaixa;
	}
	
	/**
	 * Payment data means that both data_pagamento and valor_pago are non-empty. The date must
	 * match MM/dd/yyyy, or parsing throws.
	 */
	private static boolean temDadosPagamento(ResponseExtrato responseExtrato) throws Exception {
		BigDecimal valorPago = getBigDecimalOrNull(responseExtrato.getValor_pago());
		Timestamp dtPgto = getTimestampOrNull(responseExtrato.getData_pagamento());
		return ((dtPgto != null) && (valorPago != null));
	}

	/**
	 * Grava as informações do extrato no boleto rápido
	 * 
	 * @param dwfEntityFacade
	 * @param responseExtrato
	 * @throws Exception
	 * @throws PersistenceException
	 */
	private static void gravarRetornoExtrato(EntityFacade dwfEntityFacade, ResponseExtrato responseExtrato) throws Exception, PersistenceException {
		// Copies the fee, amount paid, net amount, info link, and payment and credit dates from
		// the record onto the boleto row. Empty strings become null, so a record without these
		// fields clears any previously stored values.
		BigDecimal idUnico = getBigDecimalOrNull(responseExtrato.getId_unico());
		if (idUnico != null) {
			PersistentLocalEntity boletoRapidoEntity = dwfEntityFacade.findEntityByPrimaryKey("BoletoRapido", new Object[] { idUnico });
			DynamicVO boletoRapidoVO = (DynamicVO) boletoRapidoEntity.getValueObject();
			boletoRapidoVO.setProperty("VRTARIFA", getBigDecimalOrNull(responseExtrato.getValor_tarifa()));
			boletoRapidoVO.setProperty("VRPAGO", getBigDecimalOrNull(responseExtrato.getValor_pago()));
			boletoRapidoVO.setProperty("VRLIQUIDO", getBigDecimalOrNull(responseExtrato.getValor_liquido()));
			boletoRapidoVO.setProperty("LINKINFO", getStringOrNull(responseExtrato.getLink_info()));
			boletoRapidoVO.setProperty("DTPAG", getTimestampOrNull(responseExtrato.getData_pagamento()));
			boletoRapidoVO.setProperty("DTCRED", getTimestampOrNull(responseExtrato.getData_credito()));
			boletoRapidoEntity.setValueObject((EntityVO) boletoRapidoVO);
		}
	}

	/**
	 * Baixa o título usando o lançamento (CODLANCBAIXABOLRAP) e o tipo de
	 * operação (CODTIPOPERBAIXABOLRAP) configurados na conta bancária
	 * 
	 * @param finVO
	 * @param contaVO
	 * @param dtBaixa
	 * @param dtConsiliacao
	 * @param vlrTaxa
	 * @param vlrJuro
	 * @param vlrDesconto
	 * @throws Exception
	 */
	private static void baixarTitulo(DynamicVO finVO, DynamicVO contaVO, Timestamp dtBaixa, Timestamp dtConsiliacao, BigDecimal vlrTaxa, BigDecimal vlrJuro, BigDecimal vlrDesconto) throws Exception {

		// Gets settlement data for the title on the payment date from BaixaHelper. It then sets
		// the company, account, launch code and operation type from the bank account's boleto
		// settings. The total is computed again by calculaValorBaixa after the fee, interest and
		// discount are set, so those setters must run before it.
		BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
		baixaHelper.setImprimirComprovanteCartao(false);
		baixaHelper.setBaixandoBoletoRapido(true);
		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);
		dadosBaixa.getDadosAdicionais().setCodEmpresa(contaVO.asBigDecimal("CODEMP"));
		dadosBaixa.getDadosBancarios().setCodConta(contaVO.asBigDecimal("CODCTABCOINT"));
		dadosBaixa.getDadosBancarios().setCodLancamento(contaVO.asBigDecimal("CODLANCBAIXABOLRAP"));
		// The settlement is marked as reconciled only when the account enables PJBCONBAIXCRED and
		// a conciliation date exists.
		if (contaVO.asBoolean("PJBCONBAIXCRED") && dtConsiliacao != null) {
			dadosBaixa.getDadosBancarios().setConciliado("S");
			dadosBaixa.getDadosBancarios().setDataConciliacao(dtConsiliacao);
		}
		dadosBaixa.getDadosAdicionais().setCodTipoOperacao(contaVO.asBigDecimal("CODTIPOPERBAIXABOLRAP"));
		dadosBaixa.getDadosBancarios().setNumDocumento(finVO.asBigDecimal("NUMNOTA"));
		dadosBaixa.getValoresBaixa().setVlrDesconto(finVO.asDouble("VLRDESC"));
		dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxa.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrJuros(vlrJuro.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDesconto.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrTotal(
				BaixaHelper.calculaValorBaixa(dadosBaixa, finVO.asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), finVO.asInt("CODMOEDA")));
		baixaHelper.baixar(dadosBaixa);
	}

	/**
	 * Pega todos os boleto da fila de cancelamento(TGFPJBRA) e invalida os boletos
	 * no PJBank, atualiza o historico do boleto e remove ele da fila.
	 * 
	 * @throws Exception
	 */
	public static void invalidarBoletos() throws Exception {
		// Works through the cancellation queue. For each TGFPJBRA row, joined to its boleto and
		// account, it sends a DELETE for the order number. In a transaction block it then removes
		// the row on 404, or records status O and removes the row on 200 or 201. Any other outcome
		// leaves the row queued, so a later run tries it again. Errors on one row are printed and
		// the loop moves to the next row.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queBoletos = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			queBoletos = new NativeSql(jdbcWrapper);
			queBoletos.appendSql("SELECT");
			queBoletos.appendSql("   P.IDUNICO,P.NMPEDIDO,C.PJBCHAVE,C.PJBCRED,C.CODCTABCOINT");
			queBoletos.appendSql(" FROM");
			queBoletos.appendSql(" TGFPJBRA P ");
			queBoletos.appendSql("   INNER JOIN TGFPJB B ON(P.IDUNICO = B.IDUNICO)");
			queBoletos.appendSql("   INNER JOIN TSICTA C ON(B.CODCTABCOINT = C.CODCTABCOINT)");
			ResultSet rs = queBoletos.executeQuery();
			while (rs.next()) {
				HttpsURLConnection conn = null;
				try {
					final BigDecimal idUnico = rs.getBigDecimal("IDUNICO");
					final BigDecimal numPedido = rs.getBigDecimal("NMPEDIDO");
					String credencial = rs.getString("PJBCRED");
					String chave = rs.getString("PJBCHAVE");
					
					// Called for each row, so the JVM-wide default socket factory is replaced on
					// every iteration.
					ignorarCertificadosHTTPS();
					
					StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_INVALIDAR_BOLETO.getUrl());
					StringUtils.replaceString("[PJBCRED]", credencial, uriBuf);
					StringUtils.replaceString("[NMPEDIDO]", numPedido.toString(), uriBuf);
					int responseCode = -1;
					log("[invalidarBoletos] " + uriBuf.toString());
					try {
						URL url = new URL(uriBuf.toString());
						conn = (HttpsURLConnection) url.openConnection();
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setRequestProperty("charset", "utf-8");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.setRequestProperty("Accept", "application/json");
						conn.setRequestProperty("X-CHAVE", chave);

						// At PJBank the boleto is identified by the order number, not the IDUNICO,
						// and the account key goes in X-CHAVE.
						conn.setRequestMethod("DELETE");
						responseCode = conn.getResponseCode();						
					} catch (Exception e) {
						throw new IllegalStateException("Falha ao conectar no serviço de invalidação de boleto. \n" + "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_INVALIDAR_BOLETO.getUrl()
								+ "\n" + "Erro: " + e.getMessage(), e);
					}
					log("[invalidarBoletos] Response status: " + responseCode);
					// The body of a successful DELETE is read only so it can be logged.
					if (responseCode == 200 ||responseCode == 201) {
						StringBuffer response = new StringBuffer();
						InputStream inputStream = null;
						try {
							inputStream = conn.getInputStream();
							byte[] buf = new byte[1024];
							int length;
							while ((length = inputStream.read(buf)) > 0) {
								response.append(new String(buf, 0, length, "utf-8"));
							}
						} catch (Exception e) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00424",
									new IllegalStateException("Falha ao ler resposta do serviço de extrato do PJBank. \n"
									+ "URL: " + UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl() + "\n" 
									+ "Erro: " + e.getMessage(), e));
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}
						log("[invalidarBoletos] Response original: " + response.toString());
					}
					// Copied into a final local so the anonymous transaction block can read it.
					final int statusHttp = responseCode;
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								// 404 (not found): the row is removed from the queue, and the
								// boleto's status and history stay unchanged.
								if (statusHttp == 404) {
									removerBoletoFilaCancelamento(jdbc, idUnico);
								} else if (statusHttp == 200 || statusHttp == 201) {
 									HistoricoBoletoRapido historico = new HistoricoBoletoRapido(idUnico, numPedido, StatusBoleto.CANCELADO_SISTEMA.getStatus(),
 											"menssagemBolCancelado");
									atualizarBoleto(jdbc, historico);
									removerBoletoFilaCancelamento(jdbc, idUnico);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new JapeSession.CanceledTransactionException();
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();							
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the query first, then the JDBC session, then the Jape session.
			NativeSql.releaseResources(queBoletos);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Coloca o boleto do título (pelo nuFin) na fila de cancelamento
	 * 
	 * @param nuFin
	 * @throws Exception
	 * @throws PersistenceException
	 */
	public static void ajustarBoleto(BigDecimal nuFin) throws Exception, PersistenceException {
		// Marks the title's boleto as awaiting cancellation (A), and atualizarBoleto inserts it
		// into the queue that invalidarBoletos processes. The title must have an IDUNICO and a
		// linked BoletoRapido. This method manages its own JDBC session.
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			DynamicVO boletoRapidoVO = finVO.asDymamicVO("BoletoRapido");
			HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"),
					boletoRapidoVO.asBigDecimal("NMPEDIDO"), StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemBolCanceladoJob");
			atualizarBoleto(jdbc, historico);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Coloca na fila de cancelamento o boleto do título que teve os valores
	 * alterados
	 * 
	 * @param jdbc
	 * @param finVO
	 * @throws Exception
	 */
	public static void removerBolUpdValores(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		// Same queueing as ajustarBoleto, but it runs in the caller's JDBC session on a title that
		// is already loaded. Only the motive text differs.
		DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
		HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"),
				boletoRapidoVo.asBigDecimal("NMPEDIDO"), StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemAltTitulo");
		atualizarBoleto(jdbc, historico);
	}

	/**
	 * Coloca na fila de cancelamento o boleto do título renegociado
	 * 
	 * @param jdbc
	 * @param finVO
	 * @throws Exception
	 */
	public static void atualizaBoletoRenegociado(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		// Queues the boleto for cancellation in the caller's session with the renegotiation
		// motive, like removerBolUpdValores.
		DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
		HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"),
				boletoRapidoVo.asBigDecimal("NMPEDIDO"), StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemRenegociacao");
		atualizarBoleto(jdbc, historico);
	}

	/**
	 * Coloca na fila de cancelamento o boleto do título excluido
	 * 
	 * @param jdbc
	 * @param finVO
	 * @throws Exception
	 */
	public static void atualizaBoletoExcluido(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		// Queues the boleto for cancellation in the caller's session with the deleted-title
		// motive.
		DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
		HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"),
				boletoRapidoVo.asBigDecimal("NMPEDIDO"), StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemExclusao");
		atualizarBoleto(jdbc, historico);
	}

	/**
	 * Coloca na fila de cancelamento o boleto do título da nota excluida
	 * 
	 * @param jdbc
	 * @param finVO
	 * @param nunNota
	 * @throws Exception
	 */
	public static void atualizaBoletoExcluidoNota(JdbcWrapper jdbc, DynamicVO finVO, BigDecimal nunNota) throws Exception {
		// Queues the boleto for cancellation in the caller's session with the deleted-invoice
		// motive.
		DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
		HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"),
				boletoRapidoVo.asBigDecimal("NMPEDIDO"), StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemBoletoExclusao");
		atualizarBoleto(jdbc, historico);
	}

	/**
	 * Coloca na fila de cancelamento o boleto do título baixado manualmente
	 * 
	 * @param jdbc
	 * @param finVO
	 * @throws Exception
	 */
	public static void atualizaBoletoBaixa(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		// Queues the boleto for cancellation in the caller's session with the manual-settlement
		// motive.
		DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
		HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"),
				boletoRapidoVo.asBigDecimal("NMPEDIDO"), StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemBaixaManual");
		atualizarBoleto(jdbc, historico);
	}

	/**
	 * Utiliza do Historico para atualizar o status do boleto no banco, inclusive no
	 * financeiro quando for cancelado
	 * 
	 * @param jdbc
	 * @param hist
	 * @throws Exception
	 * @throws PersistenceException
	 */
	public static void atualizarBoleto(JdbcWrapper jdbc, HistoricoBoletoRapido hist) throws Exception, PersistenceException {
		// Central status writer. It queues status A first, then sets SITREGBOL on the boleto and
		// inserts a history row stamped with the current time and the current user, or zero when
		// nobody is logged in. For status O it also detaches every title carrying this IDUNICO.
		// The boleto row must already exist, or the primary-key lookup raises a FinderException.
		incluirBoletoFilaCancelamento(jdbc, hist);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codUsu = AuthenticationInfo.getCurrentOrNull() != null ? AuthenticationInfo.getCurrent().getUserID() : BigDecimal.ZERO;
		PersistentLocalEntity boletoEntity = dwfEntityFacade.findEntityByPrimaryKey("BoletoRapido", new Object[] { hist.getIdUnico() });
		DynamicVO boletoVO = (DynamicVO) boletoEntity.getValueObject();
		boletoVO.setProperty("SITREGBOL", hist.getSitRegBol());
		DynamicVO historicoBoletoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BoletoRapidoHist");

		historicoBoletoVO.setProperty("SITREGBOL", hist.getSitRegBol());
		historicoBoletoVO.setProperty("MOTIVO", hist.getMotivo());
		historicoBoletoVO.setProperty("IDUNICO", hist.getIdUnico());
		historicoBoletoVO.setProperty("CODUSU", codUsu);
		historicoBoletoVO.setProperty("DTALT", TimeUtils.getNow());
		dwfEntityFacade.createEntity("BoletoRapidoHist", (EntityVO) historicoBoletoVO);
		// Only O detaches titles: their IDUNICO, digitable line, barcode and nosso número are
		// cleared, and the old id is kept in IDUNIORIG. A bank-side X reaches this path because
		// conciliarExtrato records it as O.
		if (isBoletoCancelado(hist.sitRegBol)) {
			Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
					"this.IDUNICO = ?", new Object[] { hist.getIdUnico() }));
			for (PersistentLocalEntity finEntity : financeiros) {
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				boletoVO.setProperty("IDUNIORIG", finVO.asBigDecimalOrZero("IDUNICO"));
				finVO.setProperty("IDUNICO", null);
				finVO.setProperty("LINHADIGITAVEL", null);
				finVO.setProperty("CODIGOBARRA", null);
				finVO.setProperty("NOSSONUM", null);
				finEntity.setValueObject((EntityVO) finVO);
			}
		}
		// The boleto is saved last so that the IDUNIORIG set in the loop is included.
		boletoEntity.setValueObject((EntityVO) boletoVO);
	}
	
	/**
	 * Inserts a queue row only for status A, with an exact match, and the ACAO column receives the
	 * status code. SQL errors are printed and not rethrown, so the status and history are still
	 * written when queueing fails.
	 */
	private static void incluirBoletoFilaCancelamento(JdbcWrapper jdbc, HistoricoBoletoRapido historico) throws Exception {
		if (isBoletoAguardandoCancelamento(historico.sitRegBol)) {
			NativeSql insertFilaCancelamento = null;
			try {
				insertFilaCancelamento = new NativeSql(jdbc);
				insertFilaCancelamento.appendSql("INSERT INTO TGFPJBRA (IDUNICO, NMPEDIDO, DTALT, ACAO) VALUES (?, ?, ?, ?)");
				insertFilaCancelamento.addParameter(historico.getIdUnico());
				insertFilaCancelamento.addParameter(historico.getNumPedido());
				insertFilaCancelamento.addParameter(TimeUtils.getNow());
				insertFilaCancelamento.addParameter(historico.getSitRegBol());
				insertFilaCancelamento.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				NativeSql.releaseResources(insertFilaCancelamento);
			}
		}
	}

	/**
	 * Deletes every queue row for the IDUNICO. Finding no matching rows is not an error.
	 */
	private static void removerBoletoFilaCancelamento(JdbcWrapper jdbc, BigDecimal idUnico) throws Exception {
		NativeSql deleteFilaCancelamento = null;
		try {
			deleteFilaCancelamento = new NativeSql(jdbc);
			deleteFilaCancelamento.appendSql("DELETE FROM TGFPJBRA WHERE IDUNICO = :IDUNICO");
			deleteFilaCancelamento.setNamedParameter("IDUNICO", idUnico);
			deleteFilaCancelamento.executeUpdate();
		} finally {
			NativeSql.releaseResources(deleteFilaCancelamento);
		}
	}

	/**
	 * Define TLS 1.2 como padrão das conexões HTTPS, mantendo a validação
	 * padrão dos certificados
	 */
	private static void ignorarCertificadosHTTPS() {
		// Affects every HttpsURLConnection created afterwards in the JVM, not only those of this
		// class. If building the context fails, the error is ignored and the previous default
		// factory stays in place.
		try {
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Intervalo de datas para consultar o serviço de extrato
	 */
	private static class Intervalo {
		/**
		 * Null dates mean the account has no open boletos and should not be queried.
		 */
		Timestamp dtIni;
		Timestamp dtFin;

		public boolean isPreenchido() {
			return dtIni != null && dtFin != null;
		}

		@Override
		public String toString() {
			return "Intervalo [dtIni=" + dtIni + ", dtFin=" + dtFin + "]";
		}
	}

	/**
	 * Gera a partir do banco o primeiro e ultimo dia de vencimento dos boletos
	 * desta conta
	 * 
	 * @param conta
	 * @return
	 * @throws Exception
	 */
	private static Intervalo getIntervalo(BigDecimal conta) throws Exception {
		// Takes the minimum and maximum DTVENC of the account's boletos in A, E, P or C. The
		// aggregate query returns one row even when nothing matches, and then both dates are null
		// and isPreenchido is false.
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MIN(B.DTVENC) AS DTINICIO, MAX(B.DTVENC) AS DTFINAL FROM TGFPJB B WHERE B.SITREGBOL IN ('A', 'E', 'P', 'C') AND B.CODCTABCOINT = :CODCTABCOINT");
			sql.setNamedParameter("CODCTABCOINT", conta);
			Intervalo intervalo = new Intervalo();
			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				intervalo.dtIni = rset.getTimestamp("DTINICIO");
				intervalo.dtFin = rset.getTimestamp("DTFINAL");
			}
			log("[getIntervaloDatasBoletos] " + intervalo.toString());
			return intervalo;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Validation runs before any transformation, so the limits count the characters as given.
	 * Accented letters are then replaced and spaces become '+'. For example, a city name of 9
	 * characters containing one space passes CIDADE and is sent with a '+' in place of the space.
	 */
	private static String getValorFormatado(ValidadorDadosBoleto validador, String valor) {
		String newValue = StringUtils.getEmptyAsNull(valor);
		if (newValue == null) {
			if (validador.isEmpty) {
				return "";
			}
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00428",
					new IllegalArgumentException(validador.label + " não pode ser nulo ou vazio"));
		}
		int digitos = newValue.length();
		if (digitos < validador.min) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00427",
					new IllegalArgumentException(validador.label + " inválido: número de dígitos menor que " + validador.min));
		}
		if (digitos > validador.max) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00426",
					new IllegalArgumentException(validador.label + " inválido: número de dígitos maior que " + validador.max));
		}
		newValue = StringUtils.replaceAccentuatedChars(newValue);
		newValue = newValue.replace(" ", "+");
		return newValue;
	}

	/**
	 * Turns a stored code into a localized label, ignoring case. Codes without a branch, X
	 * included, return "".
	 */
	public static String getLabelSitboleto(String status) {
		if (StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus().equalsIgnoreCase(status)) {
			return I18nServerSideBundle.getString("aguardCancel", BoletoRapidoHelper.class);
		} else if (StatusBoleto.BAIXADO_SISTEMA.getStatus().equalsIgnoreCase(status)) {
			return I18nServerSideBundle.getString("baixado", BoletoRapidoHelper.class);
		} else if (StatusBoleto.CONFIRMADO_BANCO.getStatus().equalsIgnoreCase(status)) {
			return I18nServerSideBundle.getString("confirmado", BoletoRapidoHelper.class);
		} else if (StatusBoleto.ENVIADO_BANCO.getStatus().equalsIgnoreCase(status)) {
			return I18nServerSideBundle.getString("enviado", BoletoRapidoHelper.class);
		} else if (StatusBoleto.CANCELADO_SISTEMA.getStatus().equalsIgnoreCase(status)) {
			return I18nServerSideBundle.getString("cancelado", BoletoRapidoHelper.class);
		} else if (StatusBoleto.PENDENTE_BANCO.getStatus().equalsIgnoreCase(status)) {
			return I18nServerSideBundle.getString("pendente", BoletoRapidoHelper.class);
		} else if (StatusBoleto.REJEITADO_BANCO.getStatus().equalsIgnoreCase(status)) {
			return I18nServerSideBundle.getString("rejeitado", BoletoRapidoHelper.class);
		}
		return "";
	}

	/**
	 * Maps the bank's registro_sistema_bancario text to a local code, ignoring case. "baixado"
	 * becomes X, and any other text, null included, becomes "".
	 */
	private static String getStatusBoleto(String status) {
		if ("baixado".equalsIgnoreCase(status)) {
			return StatusBoleto.CANCELADO_BANCO.getStatus();
		} else if ("confirmado".equalsIgnoreCase(status)) {
			return StatusBoleto.CONFIRMADO_BANCO.getStatus();
		} else if ("enviado".equalsIgnoreCase(status)) {
			return StatusBoleto.ENVIADO_BANCO.getStatus();
		} else if ("pendente".equalsIgnoreCase(status)) {
			return StatusBoleto.PENDENTE_BANCO.getStatus();
		} else if ("rejeitado".equalsIgnoreCase(status)) {
			return StatusBoleto.REJEITADO_BANCO.getStatus();
		}
		return "";
	}

	private static boolean isBoletoConfirmado(String status) {
		return StatusBoleto.CONFIRMADO_BANCO.getStatus().equalsIgnoreCase(status);
	}

	private static boolean isBoletoEnviado(String status) {
		return StatusBoleto.ENVIADO_BANCO.getStatus().equalsIgnoreCase(status);
	}

	private static boolean isBoletoCancelado(String status) {
		return StatusBoleto.CANCELADO_SISTEMA.getStatus().equalsIgnoreCase(status);
	}

	private static boolean isBoletoPendente(String status) {
		return StatusBoleto.PENDENTE_BANCO.getStatus().equalsIgnoreCase(status);
	}

	private static boolean isBoletoRejeitado(String status) {
		return StatusBoleto.REJEITADO_BANCO.getStatus().equalsIgnoreCase(status);
	}

	private static boolean isBoletoBaixado(String status) {
		return StatusBoleto.BAIXADO_SISTEMA.getStatus().equalsIgnoreCase(status);
	}
	
	private static boolean isBoletoCanceladoBanco(String status) {
		return StatusBoleto.CANCELADO_BANCO.getStatus().equalsIgnoreCase(status);
	}
	
	/**
	 * Unlike the other predicates this comparison is case-sensitive, so a lowercase "a" is not
	 * queued by incluirBoletoFilaCancelamento.
	 */
	private static boolean isBoletoAguardandoCancelamento(String status) {
		return StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus().equals(status);
	}

	/**
	 * Turns a missing fee or amount into zero so the arithmetic in baixarTitulos can proceed.
	 */
	private static BigDecimal getBigDecimalOrZero(String value) {
		BigDecimal b = getBigDecimalOrNull(value);
		return b != null ? b : BigDecimal.ZERO;
	}

	/**
	 * Empty strings count as missing, and any other text is parsed by BigDecimalUtil.valueOf.
	 */
	private static BigDecimal getBigDecimalOrNull(String value) {
		value = getStringOrNull(value);
		return value == null ? null : BigDecimalUtil.valueOf(value);
	}

	private static String getStringOrNull(String value) {
		return StringUtils.getEmptyAsNull(value);
	}

	/**
	 * Parses with the shared MM/dd/yyyy pattern, and text it cannot parse raises a ParseException.
	 */
	private static Timestamp getTimestampOrNull(String value) throws Exception {
		value = getStringOrNull(value);
		return value == null ? null : new Timestamp(FORMAT_MM_DD_YYYY.parse(value).getTime());
	}

	public static class HistoricoJobBoletoRapido {
		BigDecimal idUnico;
		String status;
		String statusNew;

		public HistoricoJobBoletoRapido(BigDecimal idUnico, String status, String statusNew) {
			this.idUnico = idUnico;
			this.status = status;
			this.statusNew = statusNew;
		}

		public BigDecimal getIdUnico() {
			return idUnico;
		}

		public void setIdUnico(BigDecimal idUnico) {
			this.idUnico = idUnico;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getStatusNew() {
			return statusNew;
		}

		public void setStatusNew(String statusNew) {
			this.statusNew = statusNew;
		}
	}

	/**
	 * Carries one status change into atualizarBoleto, which uses idUnico, numPedido, sitRegBol and
	 * motivo. atualizarBoleto takes the date and the user from the clock and the login, not from
	 * this object.
	 */
	public static class HistoricoBoletoRapido {
		BigDecimal idUnico;
		BigDecimal numPedido;
		String sitRegBol;
		Timestamp dtAlt;
		BigDecimal codUsu;
		BigDecimal nufin;
		String motivo;

		/**
		 * Leaves status and motive null. conciliarExtrato sets both in each branch before calling
		 * atualizarBoleto.
		 */
		public HistoricoBoletoRapido(BigDecimal idUnico, BigDecimal numPedido) {
			this.idUnico = idUnico;
			this.numPedido = numPedido;
		}
		
		public HistoricoBoletoRapido(BigDecimal idUnico, BigDecimal numPedido, String sitRegBol, String motivo) {
			this.idUnico = idUnico;
			this.numPedido = numPedido;
			this.sitRegBol = sitRegBol;
			this.motivo = motivo;
		}

		public HistoricoBoletoRapido(BigDecimal idUnico, BigDecimal numPedido, String sitRegBol, Timestamp dtAlt, BigDecimal codUsu, String motivo) {
			this.idUnico = idUnico;
			this.numPedido = numPedido;
			this.sitRegBol = sitRegBol;
			this.dtAlt = dtAlt;
			this.codUsu = codUsu;
			this.motivo = motivo;
		}

		public BigDecimal getNumPedido() {
			return numPedido;
		}

		public void setNumPedido(BigDecimal numPedido) {
			this.numPedido = numPedido;
		}

		public BigDecimal getIdUnico() {
			return idUnico;
		}

		public void setIdUnico(BigDecimal idUnico) {
			this.idUnico = idUnico;
		}

		public String getSitRegBol() {
			return sitRegBol;
		}

		public void setSitRegBol(String sitRegBol) {
			this.sitRegBol = sitRegBol;
		}

		public Timestamp getDtAlt() {
			return dtAlt;
		}

		public void setDtAlt(Timestamp dtAlt) {
			this.dtAlt = dtAlt;
		}

		public BigDecimal getCodUsu() {
			return codUsu;
		}

		public void setCodUsu(BigDecimal codUsu) {
			this.codUsu = codUsu;
		}

		public String getMotivo() {
			return motivo;
		}

		public void setMotivo(String motivo) {
			this.motivo = motivo;
		}

		public BigDecimal getNufin() {
			return nufin;
		}

		public void setNufin(BigDecimal nufin) {
			this.nufin = nufin;
		}
	}

//=================GSON classes=================//

	public static class ResponseExtrato {
		/**
		 * Gson maps the statement's JSON keys to these fields by name, so the fields keep the
		 * API's snake_case. Every value arrives as a string and is converted by the getXOrNull
		 * helpers.
		 */
		private String valor;
		private String valor_pago;
		private String valor_liquido;
		private String valor_original;
		private String valor_tarifa;
		private String nosso_numero;
		private String nosso_numero_original;
		private String link_info;
		private String id_unico;
		private String id_unico_original;
		private String pedido_numero;
		private String banco_numero;
		private String token_facilitador;
		private String data_vencimento;
		private String data_pagamento;
		private String data_credito;
		private String pagador;
		private String registro_sistema_bancario;
		private String linkGrupo;
		private String registro_rejeicao_motivo;

		public String getValor() {
			return valor;
		}

		public void setValor(String valor) {
			this.valor = valor;
		}

		public String getValor_pago() {
			return valor_pago;
		}

		public void setValor_pago(String valor_pago) {
			this.valor_pago = valor_pago;
		}

		public String getValor_liquido() {
			return valor_liquido;
		}

		public void setValor_liquido(String valor_liquido) {
			this.valor_liquido = valor_liquido;
		}

		public String getValor_tarifa() {
			return valor_tarifa;
		}

		public void setValor_tarifa(String valor_tarifa) {
			this.valor_tarifa = valor_tarifa;
		}

		public String getNosso_numero() {
			return nosso_numero;
		}

		public void setNosso_numero(String nosso_numero) {
			this.nosso_numero = nosso_numero;
		}

		public String getNosso_numero_original() {
			return nosso_numero_original;
		}

		public void setNosso_numero_original(String nosso_numero_original) {
			this.nosso_numero_original = nosso_numero_original;
		}

		public String getId_unico() {
			return id_unico;
		}

		public void setId_unico(String id_unico) {
			this.id_unico = id_unico;
		}

		public String getId_unico_original() {
			return id_unico_original;
		}

		public void setId_unico_original(String id_unico_original) {
			this.id_unico_original = id_unico_original;
		}

		public String getPedido_numero() {
			return pedido_numero;
		}

		public void setPedido_numero(String pedido_numero) {
			this.pedido_numero = pedido_numero;
		}

		public String getBanco_numero() {
			return banco_numero;
		}

		public void setBanco_numero(String banco_numero) {
			this.banco_numero = banco_numero;
		}

		public String getToken_facilitador() {
			return token_facilitador;
		}

		public void setToken_facilitador(String token_facilitador) {
			this.token_facilitador = token_facilitador;
		}

		public String getData_vencimento() {
			return data_vencimento;
		}

		public void setData_vencimento(String data_vencimento) {
			this.data_vencimento = data_vencimento;
		}

		public String getData_pagamento() {
			return data_pagamento;
		}

		public void setData_pagamento(String data_pagamento) {
			this.data_pagamento = data_pagamento;
		}

		public String getData_credito() {
			return data_credito;
		}

		public void setData_credito(String data_credito) {
			this.data_credito = data_credito;
		}

		public String getPagador() {
			return pagador;
		}

		public void setPagador(String pagador) {
			this.pagador = pagador;
		}

		public String getRegistro_sistema_bancario() {
			return registro_sistema_bancario;
		}

		public void setRegistro_sistema_bancario(String registro_sistema_bancario) {
			this.registro_sistema_bancario = registro_sistema_bancario;
		}

		public String getLinkGrupo() {
			return linkGrupo;
		}

		public void setLinkGrupo(String linkGrupo) {
			this.linkGrupo = linkGrupo;
		}

		public String getRegistro_rejeicao_motivo() {
			return registro_rejeicao_motivo;
		}

		public void setRegistro_rejeicao_motivo(String registro_rejeicao_motivo) {
			this.registro_rejeicao_motivo = registro_rejeicao_motivo;
		}

		public String getValor_original() {
			return valor_original;
		}

		public void setValor_original(String valor_original) {
			this.valor_original = valor_original;
		}

		public String getLink_info() {
			return link_info;
		}

		public void setLink_info(String link_info) {
			this.link_info = link_info;
		}

		@Override
		public String toString() {
			return "ResponseExtrato [valor=" + valor + ", valor_pago=" + valor_pago + ", valor_liquido=" + valor_liquido + ", valor_original=" + valor_original
					+ ", valor_tarifa=" + valor_tarifa + ", nosso_numero=" + nosso_numero + ", nosso_numero_original=" + nosso_numero_original + ", link_info=" + link_info
					+ ", id_unico=" + id_unico + ", id_unico_original=" + id_unico_original + ", pedido_numero=" + pedido_numero + ", banco_numero=" + banco_numero
					+ ", token_facilitador=" + token_facilitador + ", data_vencimento=" + data_vencimento + ", data_pagamento=" + data_pagamento + ", data_credito="
					+ data_credito + ", pagador=" + pagador + ", registro_sistema_bancario=" + registro_sistema_bancario + ", linkGrupo=" + linkGrupo
					+ ", registro_rejeicao_motivo=" + registro_rejeicao_motivo + "]";
		}
	}

	public static class Carne {
		/**
		 * Of the carnê response, only linkBoleto is used, as the address getBytesBoleto downloads
		 * the PDF from.
		 */
		private String status;
		private String linkBoleto;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getLinkBoleto() {
			return linkBoleto;
		}

		public void setLinkBoleto(String linkBoleto) {
			this.linkBoleto = linkBoleto;
		}

		@Override
		public String toString() {
			return "Carne [status=" + status + ", linkBoleto=" + linkBoleto + "]";
		}
		
	}

	public static class Credencial {
		/**
		 * gerarCredencial stores credencial and chave on the bank account as PJBCRED and PJBCHAVE.
		 * These values later go into request paths and the X-CHAVE header.
		 */
		private String credencial;
		private String chave;
		private String conta_virtual;
		private String agencia_virtual;
		private String status_conta;
		private String status;
		private String msg;

		public String getStatus_conta() {
			return status_conta;
		}

		public void setStatus_conta(String status_conta) {
			this.status_conta = status_conta;
		}

		public String getConta_virtual() {
			return conta_virtual;
		}

		public void setConta_virtual(String conta_virtual) {
			this.conta_virtual = conta_virtual;
		}

		public String getAgencia_virtual() {
			return agencia_virtual;
		}

		public void setAgencia_virtual(String agencia_virtual) {
			this.agencia_virtual = agencia_virtual;
		}

		public String getCredencial() {
			return credencial;
		}

		public void setCredencial(String credencial) {
			this.credencial = credencial;
		}

		public String getChave() {
			return chave;
		}

		public void setChave(String chave) {
			this.chave = chave;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		@Override
		public String toString() {
			// A chave não é exibida para não vazar em logs
			return "Credencial [credencial=" + credencial + ", chave=" + (chave != null ? "***" : null) + ", conta_virtual=" + conta_virtual + ", agencia_virtual=" + agencia_virtual
					+ ", status_conta=" + status_conta + ", status=" + status + ", msg=" + msg + "]";
		}
		
	}

	public static class ResponseBoletoRapido {
		/**
		 * Gson target of the emission response. gerarBoleto strips linhaDigitavel to build
		 * CODBARRA, so a missing value makes that step fail, and the failure is reported as
		 * CORE_E00419.
		 */
		private String nossonumero;
		private String id_unico;
		private String id_unico_original;
		private String banco_numero;
		private String token_facilitador;
		private String linkBoleto;
		private String linkGrupo;
		private String linhaDigitavel;
		private String pedido_numero;
		private String valor;
		private String valor_pago;
		private String valor_liquido;
		private String valor_tarifa;
		private String registro_sistema_bancario;

		public String getNossonumero() {
			return nossonumero;
		}

		public void setNossonumero(String nossonumero) {
			this.nossonumero = nossonumero;
		}

		public String getId_unico() {
			return id_unico;
		}

		public void setId_unico(String id_unico) {
			this.id_unico = id_unico;
		}

		public String getBanco_numero() {
			return banco_numero;
		}

		public void setBanco_numero(String banco_numero) {
			this.banco_numero = banco_numero;
		}

		public String getToken_facilitador() {
			return token_facilitador;
		}

		public void setToken_facilitador(String token_facilitador) {
			this.token_facilitador = token_facilitador;
		}

		public String getLinkBoleto() {
			return linkBoleto;
		}

		public void setLinkBoleto(String linkBoleto) {
			this.linkBoleto = linkBoleto;
		}

		public String getLinkGrupo() {
			return linkGrupo;
		}

		public void setLinkGrupo(String linkGrupo) {
			this.linkGrupo = linkGrupo;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getPedido_numero() {
			return pedido_numero;
		}

		public void setPedido_numero(String pedido_numero) {
			this.pedido_numero = pedido_numero;
		}

		public String getId_unico_original() {
			return id_unico_original;
		}

		public void setId_unico_original(String id_unico_original) {
			this.id_unico_original = id_unico_original;
		}

		public String getValor() {
			return valor;
		}

		public void setValor(String valor) {
			this.valor = valor;
		}

		public String getValor_pago() {
			return valor_pago;
		}

		public void setValor_pago(String valor_pago) {
			this.valor_pago = valor_pago;
		}

		public String getValor_liquido() {
			return valor_liquido;
		}

		public void setValor_liquido(String valor_liquido) {
			this.valor_liquido = valor_liquido;
		}

		public String getValor_tarifa() {
			return valor_tarifa;
		}

		public void setValor_tarifa(String valor_tarifa) {
			this.valor_tarifa = valor_tarifa;
		}
		
		public String getRegistro_sistema_bancario() {
			return registro_sistema_bancario;
		}

		public void setRegistro_sistema_bancario(String registro_sistema_bancario) {
			this.registro_sistema_bancario = registro_sistema_bancario;
		}

		@Override
		public String toString() {
			return "ResponseBoletoRapido [nossonumero=" + nossonumero + ", id_unico=" + id_unico + ", id_unico_original=" + id_unico_original + ", banco_numero="
					+ banco_numero + ", token_facilitador=" + token_facilitador + ", linkBoleto=" + linkBoleto + ", linkGrupo=" + linkGrupo + ", linhaDigitavel="
					+ linhaDigitavel + ", pedido_numero=" + pedido_numero + ", valor=" + valor + ", valor_pago=" + valor_pago + ", valor_liquido=" + valor_liquido
					+ ", valor_tarifa=" + valor_tarifa  + ", registro_sistema_bancario=" + registro_sistema_bancario + "]";
		}			
	}

//=================GSON classes=================//

	private static void log(String idUnico, Collection<DynamicVO> financeiros) throws Exception {
		// Builds the NUFIN list only when detailed logging is on; for example, two titles give
		// "financeiros[10, 11]".
		if (MGECoreParameter.getParameterAsBoolean("mgefin.log.detalhado.boleto.rapido")) {
			StringBuilder sb = new StringBuilder();
			sb.append("financeiros[");
			for(Iterator<DynamicVO> it = financeiros.iterator(); it.hasNext();) {
				DynamicVO vo = it.next();
				sb.append(vo.asBigDecimal("NUFIN"));
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append("]");
			log(idUnico, sb.toString());
		}
	}
	
	/**
	 * Log entry without a boleto id.
	 */
	private static void log(String msg) throws Exception {
		log(null, msg);
	}

	/**
	 * Writes to standard output only when mgefin.log.detalhado.boleto.rapido is true, and the
	 * parameter is read on every call. Lines take the form "[BoletoRapidoHelper] ID: <id>
	 * <message>", and the ID part is left out when idUnico is null.
	 */
	private static void log(String idUnico, Object msg) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("mgefin.log.detalhado.boleto.rapido")) {
			StringBuilder sb = new StringBuilder();
			sb.append("[BoletoRapidoHelper]");
			if (idUnico != null) {
				sb.append(" ID: ").append(idUnico);
			}
			sb.append(" ").append(String.valueOf(msg));
			System.out.println(sb.toString());
		}
	}
}
