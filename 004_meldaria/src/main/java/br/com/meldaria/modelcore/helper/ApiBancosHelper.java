package br.com.meldaria.modelcore.helper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import console.ServerInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import license.LicenseResumeInfo;

import org.apache.log4j.Logger;

public class ApiBancosHelper {

	public static class StatusContaBaixaRequest {
		private Integer idApiBanco;
		private Long idSeqBol;

		public Integer getIdApiBanco() {
			return idApiBanco;
		}

		public void setIdApiBanco(Integer idApiBanco) {
			this.idApiBanco = idApiBanco;
		}

		public Long getIdSeqBol() {
			return idSeqBol;
		}

		public void setIdSeqBol(Long idSeqBol) {
			this.idSeqBol = idSeqBol;
		}

		public StatusContaBaixaRequest(Integer idApiBanco, Long idSeqBol) {
			super();
			this.idApiBanco = idApiBanco;
			this.idSeqBol = idSeqBol;
		}

	}

	public static class Parceiro {
		private String codparc;
		private String nome;

		public String getCodparc() {
			return codparc;
		}

		public void setCodparc(String codparc) {
			this.codparc = codparc;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}
	}

	public enum TIPO_BASE {
		NAO_REGISTRADA(0),
		TESTE(1),
		TREINAMENTO(2),
		PRODUCAO(3);

		private Integer tipoBase;

		TIPO_BASE(Integer tipoBase) {
			this.tipoBase = tipoBase;
		}

		public Integer getTipoBase() {
			return this.tipoBase;
		}
	}

	private static final String ID_API_BANCO = "idapibanco";
	private static final String DATA_VENCIMENTO = "dataVencimento";
	private static final String INDICADORPIX = "INDICADORPIX";
	private static final String STATUSAPI = "statusapi";
	private static final String CODCTABCOINT = "CODCTABCOINT";
	private static final String VALOR_ORIGINAL = "valorOriginal";
	private static final String CODIGO_CONTA_BANCO = "codctabco";
	private static final String CODIGO_BANCO = "codbco";
	private static final String CODBCO = "CODBCO";
	private static final String CODEMP = "CODEMP";
	private static final String CODIGO_EMPRESA = "codemp";
	private static final String CODIGO_AGENCIA = "codage";
	private static final String DESCONTO = "desconto";
	private static final String MODALIDADE = "modalidade";
	private static final String NOME_PARCEIRO = "nomeparc";
	private static final String NUMERO_TITULO_CLIENTE = "numeroTituloCliente";
	private static final String TIPOBASE = "tipobase";
	private static final String VARIACAO = "variacao";
	private static final String ULTIMO_NUMERO_BOLETO = "ultnumbol";
	private static final String CLIENT_SECRET = "clientsecret";
	private static final String CLIENT_ID = "clientid";
	private static final String OCORRENCIA_EXCLUSAO = "OCORRENCIA_EXCLUSAO";
	private static final String OCORRENCIA_ENTRADA = "OCORRENCIA_ENTRADA";
	private static final String OCORRENCIA_BAIXA = "OCORRENCIA_BAIXA";
	private static final String NUMERO_REMESSA = "NUREMESSA";
	private static final String ID_PARCEIRO = "idparceiro";

	private static final String BOLETO_ID = "boletoId";
	private static final String NUMERO_CONVENIO = "numeroConvenio";

	private static final String ABATIMENTO = "ABATIMENTO";
	private static final String ABATIMENTOCAN = "ABATIMENTOCAN";

	private static final String VLRDESC = "VLRDESC";
	private static final String NUMERO_NOTA = "NUMNOTA";
	private static final String NUFIN = "NUFIN"; // numeroTituloBeneficiario
	private static final String NOSSO_NUMERO = "NOSSONUM";
	private static final String CONVENIO = "convenio";
	private static final String CARTEIRA = "carteira";
	private static final String CODIGO_CONTA = "codcta";
	private static final String NUMERO_TITULO_BENEFICIARIO = "numeroTituloBeneficiario";
	private static final String DESCRICAO_STATUS = "descricaoStatus";
	private static final String DESCREDENCIAR = "descredenciar";
	private static final String IDAPIBANCO = "IDAPIBANCO";
	private static final String DT_VENCIMENTO = "DTVENC";
	private static final String DATA_ENVIO_API = "DHENVIOAPI";
	private static final String CODIGO_PARCEIRO = "CODPARC";
	private static final String SEQUENCIA = "SEQUENCIA";

	private static final String STATUS = "STATUS";
	private static final String STATUS_API = "STATUSAPI";
	private static final String STATUS_BANCO = "STATUSBANCO";
	private static final String STATUS_ENVIO = "STATUSENVIO";
	private static final String TIPO_ENVIO = "TIPOENVIO";
	private static final String BOLETO = "boleto";
	private static final String API_CONCILIACAO_AUTOMATICA = "APICONCILIACAOAUTOMATICA";
	private static final String TABLE_TSICTA = "TSICTA T";
	private static final String NAO_FOI_POSSIVEL_OBTER_OS_DADOS_DA_LICENCA = "Não foi possível obter os dados da licença SAS do sistema. Por favor confira seus dados de acesso de licença.";
	private static String apiBancoEnvironment = System.getProperty("api.bancos.environment", "prod");

	private static final int BOLETO_PAGINA = 50;
	private static final int BOLETO_PIX_PAGINA = 25;

	private static String MSG_SUCESSO_BAIXA_VIA_API = "Título Baixado Automaticamente via API";
	private static String MSG_ERRO_BAIXA_VIA_API = "Não foi possível realizar a baixa automática.";

	private static final Logger LOGGER = Logger.getLogger(ApiBancosHelper.class);

	/**
	 * Resolves the partner identity in order: SAS pattern info, then the license summary, then
	 * system properties. Throws CORE_E07109 unless both code and name end up non-null.
	 */
	public static Parceiro getParceiro() {
		Parceiro parceiro = new Parceiro();
		SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
		if (patternInfo != null) {
			parceiro.setCodparc(patternInfo.getClientId());
			parceiro.setNome(patternInfo.getClientName());
		}

		// The license is consulted only when pattern info gave an empty code. Its name then
		// overwrites any name taken from pattern info.
		if (StringUtils.isEmpty(parceiro.getCodparc())) {
			ServerInfo serverInfo = SASComm.getServerInfo();
			if (serverInfo != null) {
				LicenseResumeInfo licenseResume = serverInfo.getLicenses();
				parceiro.setCodparc(licenseResume.getClientID());
				parceiro.setNome(licenseResume.getClientName());
			}
		}

		// The system-property fallback applies only when api.bancos.environment is set to
		// something other than "prod", compared case-insensitively. With the property absent the
		// value is "prod", so the fallback is skipped.
		if (!"prod".equalsIgnoreCase(apiBancoEnvironment)) {
			// The fallback runs only when both values are still null. If the license supplied just
			// one of them, nothing is filled in and the check below throws.
			if (parceiro.getCodparc() == null && parceiro.getNome() == null) {
				parceiro.setCodparc(System.getProperty("api.bancos.id.parceiro", null));
				parceiro.setNome(System.getProperty("api.bancos.nome.parceiro", null));
			}
		}

		if (parceiro.getCodparc() == null || parceiro.getNome() == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07109", new IllegalStateException(
					NAO_FOI_POSSIVEL_OBTER_OS_DADOS_DA_LICENCA));
		}
		return parceiro;
	}

	/**
	 * Sends the account to the "contas" endpoint with descredenciar=true and statusapi "N". Only a
	 * successful response changes the local account row. Any other response body is parsed and
	 * returned without touching the database.
	 */
	public static JsonObject descredenciarConta(DynamicVO conta) throws Exception {

		JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");

		JsonObject jsonObject = null;
		JsonObject credenciais = null;
		Parceiro parceiro = getParceiro();
		credenciais = new JsonObject();
		credenciais.addProperty(CODIGO_BANCO, conta.asBigDecimal(CODBCO));
		credenciais.addProperty(CODIGO_EMPRESA, conta.asBigDecimal(CODEMP));
		// Agency and account numbers keep only their digits, and fall back to "0" when null or
		// digit-free. For example "1234-5" becomes "12345" and "X" becomes "0".
		credenciais.addProperty(CODIGO_AGENCIA, (conta.asString("CODAGE") != null
				&& !conta.asString("CODAGE").replaceAll("[^0-9]", "").isEmpty())
						? conta.asString("CODAGE").replaceAll("[^0-9]", "")
						: "0");
		credenciais.addProperty(CODIGO_CONTA, conta.asBigDecimal(CODCTABCOINT));
		credenciais.addProperty(CODIGO_CONTA_BANCO, (conta.asString("CODCTABCO") != null
				&& !conta.asString("CODCTABCO").replaceAll("[^0-9]", "").isEmpty())
						? conta.asString("CODCTABCO").replaceAll("[^0-9]", "")
						: "0");
		credenciais.addProperty(CONVENIO, conta.asBigDecimal("CONVENIO"));
		credenciais.addProperty(CARTEIRA, conta.asBigDecimal("CARTEIRA"));
		credenciais.addProperty(VARIACAO, conta.asBigDecimal("VARIACAO"));
		credenciais.addProperty(MODALIDADE, conta.asBigDecimal("MODALIDADE"));
		credenciais.addProperty(ULTIMO_NUMERO_BOLETO, conta.asBigDecimal("REMBCO"));
		credenciais.addProperty(STATUSAPI, "N");
		// The registry value must match a TIPO_BASE constant name exactly, or valueOf throws
		// IllegalArgumentException. The number sent is the constant's code, for example PRODUCAO
		// sends 3.
		credenciais.addProperty(TIPOBASE, TIPO_BASE.valueOf(RegistroBaseHelper.getRegistroBase()).getTipoBase());
		credenciais.addProperty(DESCREDENCIAR, true);
		credenciais.addProperty(ID_PARCEIRO, parceiro.getCodparc());
		credenciais.addProperty(NOME_PARCEIRO, parceiro.getNome());
		credenciais.addProperty("nomeusu", AuthenticationInfo.getCurrent().getName());
		credenciais.addProperty("codusu", AuthenticationInfo.getCurrent().getUserID());
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		InspetorResponse response = apiBancosConnection.doPost(credenciais.toString(), "contas");

		try {

			if (Boolean.TRUE.equals(response.isOk())) {
				// The session flag is set only on success, before the account update that follows.
				JapeSession.putProperty("CREDENCIAMENTO", true);
				// On success the account gets STATUSAPI "N" and loses its registration date.
				// DTDESCREDCONTA is set to today built from a dd/MM/yyyy string, so any time part
				// is zero.
				jsonObject = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();
				((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) contaDAO
						.prepareToUpdateByPK(new Object[] { conta.asBigDecimal(CODCTABCOINT) }).set(STATUS_API, "N"))
								.set("DTREGCONTA", null))
										.set("DTDESCREDCONTA", TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy"))))
												.update();
			} else {
				jsonObject = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();
			}
			return jsonObject;

		} catch (Exception e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07110", new IllegalStateException(e.getMessage()));
		}

	}

	/**
	 * Jackson serializes the request through its getters, so the body carries idApiBanco and
	 * idSeqBol. Null fields are written as null.
	 */
	public static InspetorResponse getStatusBoleto(StatusContaBaixaRequest request) throws Exception {

		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		String body = new ObjectMapper().writeValueAsString(request);
		return apiBancosConnection.doPost(body, "boleto/getStatusPorIdSequencial");

	}

	/**
	 * Runs the status check in its own low-priority session inside one transaction, with timeout
	 * disabled. The session is closed whether or not the check throws.
	 */
	private static void atualizaStatusBoleto(final JsonObject boleto) throws Exception {

		JapeSession.SessionHandle hnd = null;

		hnd = JapeSession.open();
		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
		hnd.setCanTimeout(false);
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					verificarStatusBoleto(boleto, new StringBuilder());

				}
			});
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * On failure, every ControleTituloFinanceiro row with this NUFIN is set to STATUS "X", and the
	 * error is recorded on each matching Financeiro row. Any exception here, including a boleto
	 * without numeroTituloBeneficiario, is only printed and never reaches the caller.
	 */
	private static void atualizaStatusBoletosComErro(final JsonObject boleto, Exception erro) {
		JapeSession.SessionHandle hnd = null;

		hnd = JapeSession.open();
		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
		hnd.setCanTimeout(false);
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					JapeWrapper hbaDAO = JapeFactory.dao("ControleTituloFinanceiro");
					Collection<DynamicVO> dynamicVOsHba = hbaDAO.find("NUFIN  = ?",
							new Object[] { boleto.get(NUMERO_TITULO_BENEFICIARIO).getAsString() });
					for (DynamicVO vo : dynamicVOsHba) {

						((FluidUpdateVO) hbaDAO.prepareToUpdateByPK(new Object[] { vo.getPrimaryKey() }).set(STATUS,
								"X")).update();
					}

					JapeWrapper finDAO = JapeFactory.dao("Financeiro");
					Collection<DynamicVO> dynamicVOsFin = finDAO.find("NUFIN  = ?",
							new Object[] { boleto.get(NUMERO_TITULO_BENEFICIARIO).getAsString() });
					for (DynamicVO vo : dynamicVOsFin) {

						setErroCampoBaixaApi(finDAO, vo, erro);

					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Runs in an autonomous transaction, so the IDSEQBOL update commits independently of the
	 * caller's transaction.
	 */
	private static void atualizaIdSequencialBoletoConta(final Integer codCtaBcoInt, final Long idSeqBol)
			throws Exception {
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;
				NativeSql nativeSql = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					nativeSql = new NativeSql(jdbc);
					nativeSql.appendSql(" UPDATE TSICTA SET IDSEQBOL = :IDSEQBOL WHERE CODCTABCOINT = :CODCTABCOINT ");
					nativeSql.setNamedParameter("IDSEQBOL", new BigDecimal(idSeqBol.longValue()));
					nativeSql.setNamedParameter("CODCTABCOINT", new BigDecimal(codCtaBcoInt.intValue()));
					nativeSql.executeUpdate();
				} finally {
					// The statement is released before the JDBC session is closed. Both are called
					// even when the update fails.
					NativeSql.releaseResources(nativeSql);
					JdbcWrapper.closeSession(jdbc);
				}

				return null;
			}
		});
	}

	public static void inserirAlterarBoletoApiBanco(List<ApiBoleto> boletosEnviar, Boolean saveRetorno)
			throws Exception {
		inserirAlterarBoletoApiBanco(boletosEnviar, saveRetorno, false);
	}

	/**
	 * A null isEdi counts as false and selects boleto/boletoFullConfig. An empty list sends no
	 * request at all.
	 */
	public static void inserirAlterarBoletoApiBanco(List<ApiBoleto> boletosEnviar, Boolean saveRetorno, Boolean isEdi)
			throws Exception {
		InspetorResponse response = null;
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();

		if (!boletosEnviar.isEmpty()) {
			String jsonStr = "";
			ObjectMapper object = new ObjectMapper();

			try {

				jsonStr = object.writeValueAsString(boletosEnviar);
				printFromDebug(String.format("Rotina para enviar os boletos pendentes para o MS"));
				printFromDebug(String.format("Request: %s ", jsonStr));
				String pathApi;
				if (Boolean.TRUE.equals(isEdi)) {
					pathApi = "boleto/inserirBoletoEdi";
				} else {
					pathApi = "boleto/boletoFullConfig";
				}
				response = apiBancosConnection.doPost(jsonStr, pathApi);
				printFromDebug(String.format("Response: %s ", response.getResponseBody()));
				// A non-OK response is only logged at debug level, and no HBA row is updated.
				if (Boolean.TRUE.equals(response.isOk())) {
					JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
					for (JsonElement item : listBoletos) {
						if (item.getAsJsonObject().get("id").isJsonNull() == false) {
							// Returns are written only when saveRetorno is Boolean.TRUE, so null
							// behaves as false.
							if (Boolean.TRUE.equals(saveRetorno)) {
								JsonObject boletoElement = item.getAsJsonObject().get(BOLETO).getAsJsonObject();
								String mensagem = (item.getAsJsonObject().has("message")
										&& !item.getAsJsonObject().get("message").isJsonNull())
												? item.getAsJsonObject().get("message").getAsString()
												: null;
								salvarRetornoOcorrencia(boletosEnviar, boletoElement, "E", mensagem);
							}
						}
					}
				}

			} catch (IOException e) {
				printFromDebug(String.format("Envia Boletos para o MS: %s ", e.getMessage()));
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same flow as sending, but against boleto/reprocessarRegistros, and returns are always saved.
	 */
	public static void reprocessarBoletoApiBanco(List<ApiBoleto> boletosReprocessar) throws Exception {
		InspetorResponse response = null;
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();

		if (!boletosReprocessar.isEmpty()) {
			String jsonStr = "";
			ObjectMapper object = new ObjectMapper();
			try {

				jsonStr = object.writeValueAsString(boletosReprocessar);
				printFromDebug(
						String.format("Rotina para enviar os boletos pendentes de reprocessamento para o MS"));
				printFromDebug(String.format("Request: %s ", jsonStr));

				response = apiBancosConnection.doPost(jsonStr, "boleto/reprocessarRegistros");
				printFromDebug(String.format("Response: %s ", response.getResponseBody()));

				if (Boolean.TRUE.equals(response.isOk())) {
					JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
					for (JsonElement item : listBoletos) {
						if (item.getAsJsonObject().get("id").isJsonNull() == false) {
							JsonObject boletoElement = item.getAsJsonObject().get(BOLETO).getAsJsonObject();
							String mensagem = (item.getAsJsonObject().has("message")
									&& !item.getAsJsonObject().get("message").isJsonNull())
											? item.getAsJsonObject().get("message").getAsString()
											: null;
							salvarRetornoOcorrencia(boletosReprocessar, boletoElement, "E", mensagem);
						}
					}
				}
			} catch (IOException e) {
				printFromDebug(String.format("Envia Boletos de reprocessamento para o MS: %s ", e.getMessage()));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow against boleto/cancelar. Returns go through the cancellation-specific save.
	 */
	public static void cancelarBoletoApiBanco(List<ApiBoletoCancela> boletosCancelar) throws Exception {
		InspetorResponse response = null;

		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();

		if (!boletosCancelar.isEmpty()) {
			String jsonStr = "";
			ObjectMapper object = new ObjectMapper();

			try {

				jsonStr = object.writeValueAsString(boletosCancelar);
				printFromDebug(String.format("Rotina para enviar os boletos pendentes para o MS"));
				printFromDebug(String.format("Request: %s ", jsonStr));
				response = apiBancosConnection.doPost(jsonStr, "boleto/cancelar");

				printFromDebug(String.format("Response: %s ", response.getResponseBody()));

				if (Boolean.TRUE.equals(response.isOk())) {
					JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
					for (JsonElement item : listBoletos) {
						if (item.getAsJsonObject().get("id").isJsonNull() == false) {
							JsonObject boletoElement = item.getAsJsonObject().get(BOLETO).getAsJsonObject();
							String mensagem = (item.getAsJsonObject().has("message")
									&& !item.getAsJsonObject().get("message").isJsonNull())
											? item.getAsJsonObject().get("message").getAsString()
											: null;
							salvarRetornoCancelamentoBoleto(boletosCancelar, boletoElement, "E", mensagem);
						}
					}
				}
			} catch (IOException e) {
				printFromDebug(String.format("Cancela Boletos no MS: %s ", e.getMessage()));
				e.printStackTrace();
			}

		}

	}

	/**
	 * For each boleto in the response, scans every sent boleto. A sent boleto matches when its
	 * numeroTituloCliente equals the response's. A sent boleto with an empty or non-numeric number
	 * also matches, so it is written once per response item.
	 */
	private static void salvarRetornoOcorrencia(List<ApiBoleto> boletosEnviar, JsonObject boletoElement, String status,
			String mensagem) throws Exception {

		try {
			for (ApiBoleto boleto : boletosEnviar) {

				if (StringUtils.isEmpty(boleto.getNumeroTituloCliente())
						|| !StringUtils.isNumeric(boleto.getNumeroTituloCliente())
						|| StringUtils.getNullAsEmpty(boleto.getNumeroTituloCliente()).equals(
								JsonUtils.getString(boletoElement, NUMERO_TITULO_CLIENTE))) {

					// Non-matching-format numbers replace the service message with a fixed "Status
					// 400" text pointing at TGFHBA. Valid numbers keep the message from the
					// response, which may be null.
					mensagem = (!StringUtils.isEmpty(boleto.getNumeroTituloCliente())
							&& StringUtils.isNumeric(boleto.getNumeroTituloCliente())) ? mensagem
									: "Status 400: Solicitacao nao enviada ao banco por problema no Nosso Nro na tabela TGFHBA";
					String statusBoleto = JsonUtils.getString(boletoElement, "status");
					// The HBA id is narrowed with intValue before becoming a BigDecimal.
					salvaRetornoHBA(new BigDecimal(boleto.getIdHba().intValue()), status, statusBoleto, mensagem);
				}
			}
		} catch (Exception e) {
			printFromDebug(String.format("Salva Retorno (Envio) na HBA: %s ", e.getMessage()));
			e.printStackTrace();

		}

	}

}
