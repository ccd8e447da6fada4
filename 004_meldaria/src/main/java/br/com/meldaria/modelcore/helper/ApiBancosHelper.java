/*
 * Sends bank slips (boletos) to a remote bank-API service through ApiBancosConnection and writes
 * the service's answers back into the local financial tables. setup turns pending change records
 * (RegistroAlteracaoFinanceiro, table TGFRAF) into send-control rows (ControleTituloFinanceiro,
 * table TGFHBA) and marks the change records sent. enviaBoletosApiBanco then reads the pending HBA
 * slips, posts them in pages, and stores each returned status on its HBA row. Status polling runs
 * in two steps: selecionaStatusBoletosApi queues each returned slip JSON in TGFBOLBAIXA, and
 * processaStatusBoletosApi later replays the queue and settles titles through BaixaHelper,
 * recording any failure on the title. The remaining members cover account deregistration, EDI and
 * hybrid Pix slips, and the query screens, with plain beans that Jackson serializes as request
 * bodies.
 */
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
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.ListUtil;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.CollectionUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import br.com.meldaria.modelcore.log.LogIdUtils;

/**
 * Holds no instance state: every method of the outer class is static, and the nested classes are
 * the request, response and carrier beans passed between these methods and the service.
 */
public class ApiBancosHelper {

	/**
	 * Body of the status poll. getStatusBoleto serializes it with Jackson, which reads the
	 * getters, so the JSON keys are idApiBanco and idSeqBol. idSeqBol is the account's stored
	 * position, and selecionaStatusBoletosApi compares the idSeqBol in the response against it
	 * before it moves the account forward.
	 */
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
			this.idApiBanco = idApiBanco;
			this.idSeqBol = idSeqBol;
        }

	}

	/**
	 * Client identity sent with account calls. Only getParceiro fills it, and that method returns
	 * it only when both codparc and nome are non-null.
	 */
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

	/**
	 * Database type sent as tipobase. Callers look a constant up by name with valueOf on the name
	 * from RegistroBaseHelper.getRegistroBase, so that name must match one of these four exactly,
	 * or valueOf throws IllegalArgumentException.
	 */
	public enum TIPO_BASE {
		NAO_REGISTRADA(0),
		TESTE(1),
		TREINAMENTO(2),
		PRODUCAO(3);

		// NAO REGISTRADA (0), TESTE (1), TREINAMENTO (2) e PRODUCAO (3)
		private Integer tipoBase;

		TIPO_BASE(Integer tipoBase) {
			this.tipoBase = tipoBase;
		}

		public Integer getTipoBase() {
			return this.tipoBase;
		}
	}

	/**
	 * JSON keys of the service bodies (lowercase or camelCase) and column names (uppercase). Many
	 * methods below write the same literals inline, so changing a constant here does not change
	 * those places.
	 */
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
	/**
	 * Read once, at class load, from the system property api.bancos.environment, with prod as the
	 * default. Any other value lets getParceiro fall back to the api.bancos.id.parceiro and
	 * api.bancos.nome.parceiro properties.
	 */
	private static String apiBancoEnvironment = System.getProperty("api.bancos.environment", "prod");

	/**
	 * Page sizes equal to the literals 50 and 25 passed to ListUtil.splitAnyList in
	 * enviaBoletosApiBanco, atualizaBoletoHibridoSemEmvPix and registraBoletoHibridoApi. Those
	 * calls use the literals, so editing these constants alone leaves the paging as it is.
	 */
	private static final int BOLETO_PAGINA = 50;
	private static final int BOLETO_PIX_PAGINA = 25;

	/**
	 * Text written to the title's BAIXAAPI column after an automatic settlement succeeds. The
	 * error text below is the fixed part that setErroCampoBaixaApi places after the timestamp when
	 * settlement fails.
	 */
	private static String MSG_SUCESSO_BAIXA_VIA_API = "Título Baixado Automaticamente via API";
	private static String MSG_ERRO_BAIXA_VIA_API = "Não foi possível realizar a baixa automática.";

	/**
	 * Used by the EDI methods. The other paths log through printFromDebug, which writes only in
	 * debug mode, or through printStackTrace.
	 */
	private static final Logger LOGGER = Logger.getLogger(ApiBancosHelper.class);

	/**
	 * Resolves the client identity in up to three steps: the pattern info's client id and name;
	 * then the license summary, if the id is still empty; then, outside prod only, the system
	 * properties. Throws IllegalStateException, registered as CORE_E07109, unless both fields end
	 * up non-null. enviaBoletosApiBanco and descredenciarConta call it before any request, so a
	 * missing license stops them before anything is sent.
	 */
	public static Parceiro getParceiro() {
		Parceiro parceiro = new Parceiro();
		SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
		if (patternInfo != null) {
			parceiro.setCodparc(patternInfo.getClientId());
			parceiro.setNome(patternInfo.getClientName());
		}

		// Only the id decides whether the license summary is consulted. A non-empty id with a null
		// name skips this lookup, and then fails the final check, because the property fallback
		// below also needs the id to be null.
		if (StringUtils.isEmpty(parceiro.getCodparc())) {
			ServerInfo serverInfo = SASComm.getServerInfo();
			if (serverInfo != null) {
				LicenseResumeInfo licenseResume = serverInfo.getLicenses();
				parceiro.setCodparc(licenseResume.getClientID());
				parceiro.setNome(licenseResume.getClientName());
			}
		}

		// The properties apply only when both sources gave nothing. If the license supplied just
		// one of the two fields, that partial result is kept and fails the check below.
		if (!"prod".equalsIgnoreCase(apiBancoEnvironment)) {
			if (parceiro.getCodparc() == null && parceiro.getNome() == null) {
				parceiro.setCodparc(System.getProperty("api.bancos.id.parceiro", null));
				parceiro.setNome(System.getProperty("api.bancos.nome.parceiro", null));
			}
		}

		// The check is for null only, so an empty string from either source passes.
		if (parceiro.getCodparc() == null || parceiro.getNome() == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07109", new IllegalStateException(
					NAO_FOI_POSSIVEL_OBTER_OS_DADOS_DA_LICENCA));
		}
		return parceiro;
	}

	/**
	 * Deregisters one bank account. Posts the account's full credential set to contas with
	 * statusapi N and descredenciar true. On an ok response it clears the local registration:
	 * STATUSAPI N, DTREGCONTA null and DTDESCREDCONTA set to today. It returns the parsed response
	 * body in both cases, so the caller must read that body to tell success from refusal. A parse
	 * failure or a failed update after the post is rethrown as IllegalStateException CORE_E07110.
	 */
	public static JsonObject descredenciarConta(DynamicVO conta) throws Exception {

		JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");

		JsonObject jsonObject = null;
		JsonObject credenciais = null;
		Parceiro parceiro = getParceiro();
		credenciais = new JsonObject();
		credenciais.addProperty(CODIGO_BANCO, conta.asBigDecimal(CODBCO));
		credenciais.addProperty(CODIGO_EMPRESA, conta.asBigDecimal(CODEMP));
		// Keeps only the digits of CODAGE. A null value, or one with no digits, is sent as the
		// string 0. Example: 1234-5 is sent as 12345.
		credenciais.addProperty(CODIGO_AGENCIA, (conta.asString("CODAGE") != null
				&& !conta.asString("CODAGE").replaceAll("[^0-9]", "").isEmpty())
						? conta.asString("CODAGE").replaceAll("[^0-9]", "")
						: "0");
		credenciais.addProperty(CODIGO_CONTA, conta.asBigDecimal(CODCTABCOINT));
		// Same digit filter for CODCTABCO. The result stays a string, so leading zeros are kept.
		// Example: 00012.345-6 becomes 000123456.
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
		// valueOf throws if the registry name is not one of the four constants. That aborts the
		// call before the post.
		credenciais.addProperty(TIPOBASE, TIPO_BASE.valueOf(RegistroBaseHelper.getRegistroBase()).getTipoBase());
		credenciais.addProperty(DESCREDENCIAR, true);
		credenciais.addProperty(ID_PARCEIRO, parceiro.getCodparc());
		credenciais.addProperty(NOME_PARCEIRO, parceiro.getNome());
		credenciais.addProperty("nomeusu", AuthenticationInfo.getCurrent().getName());
		credenciais.addProperty("codusu", AuthenticationInfo.getCurrent().getUserID());
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		// The post sits outside the try, so an exception from the connection reaches the caller
		// unwrapped. Only failures after the post are turned into CORE_E07110.
		InspetorResponse response = apiBancosConnection.doPost(credenciais.toString(), "contas");

		try {

			// Comparing with Boolean.TRUE.equals makes a null isOk count as not ok.
			if (Boolean.TRUE.equals(response.isOk())) {
				// Puts CREDENCIAMENTO=true into the Jape session before the account update, so the
				// flag is already set while that update runs.
				JapeSession.putProperty("CREDENCIAMENTO", true);
				// The body is parsed before the update, so a success response with a body that is
				// not JSON throws before the account is touched. The account row is found by
				// CODCTABCOINT, and DTDESCREDCONTA is built from today's date at dd/MM/yyyy
				// precision.
				jsonObject = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();
				((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) contaDAO
						.prepareToUpdateByPK(new Object[] { conta.asBigDecimal(CODCTABCOINT) }).set(STATUS_API, "N"))
								.set("DTREGCONTA", null))
										.set("DTDESCREDCONTA", TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy"))))
												.update();
			} else {
				// A refused request is returned, not thrown, so its error details reach the
				// caller. A body that is not JSON still ends in CORE_E07110.
				jsonObject = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();
			}
			return jsonObject;

		} catch (Exception e) {
			e.printStackTrace();
			// Only the message text survives the rewrap. The original stack trace is printed to
			// stderr first.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07110", new IllegalStateException(e.getMessage()));
		}

	}

	/**
	 * Asks the service for the slip changes of one account after a given sequence number. Posts
	 * {idApiBanco, idSeqBol} to boleto/getStatusPorIdSequencial and returns the raw response. Any
	 * exception from serialization or from the connection propagates to the caller.
	 */
	public static InspetorResponse getStatusBoleto(StatusContaBaixaRequest request) throws Exception {

		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		String body = new ObjectMapper().writeValueAsString(request);
		return apiBancosConnection.doPost(body, "boleto/getStatusPorIdSequencial");

	}

	/**
	 * Runs verificarStatusBoleto for one queued slip in a new Jape session with its own
	 * transaction, at low priority and with timeout disabled. The StringBuilder collects error
	 * text but nothing reads it after the call. An exception thrown by the settlement reaches
	 * processaStatusBoletosApi, which then records the error.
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
			// The session is closed whether the transaction completes or throws.
			JapeSession.close(hnd);
		}

	}

	/**
	 * Records a failed settlement in a new low-priority transaction. It sets STATUS X on every HBA
	 * row with the slip's NUFIN, and writes the error note into BAIXAAPI of the matching
	 * Financeiro rows. Every exception is printed and swallowed, so processaStatusBoletosApi
	 * continues with its own update and then the next queued slip.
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
					// NUFIN is bound as the string value of numeroTituloBeneficiario. Every
					// matching HBA row is marked, not only the newest one.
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
			// The return inside catch still runs finally, so the session is closed on this path as
			// well.
			return;
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Stores the newest processed sequence number in TSICTA.IDSEQBOL for one account. It uses an
	 * autonomous transaction, so the value commits separately from the caller's work.
	 * selecionaStatusBoletosApi reads this column back as the idSeqBol of the account's next poll.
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
					// Both ids are unboxed and converted to BigDecimal for binding, so a null
					// idSeqBol or codCtaBcoInt throws NullPointerException here.
					nativeSql.setNamedParameter("IDSEQBOL", new BigDecimal(idSeqBol.longValue()));
					nativeSql.setNamedParameter("CODCTABCOINT", new BigDecimal(codCtaBcoInt.intValue()));
					nativeSql.executeUpdate();
				} finally {
					// The statement and the JDBC session opened in this block are released in
					// finally, even when the update fails.
					NativeSql.releaseResources(nativeSql);
					JdbcWrapper.closeSession(jdbc);
				}

				return null;
			}
		});
	}

	/**
	 * Non-EDI shortcut. The slips go to boleto/boletoFullConfig.
	 */
	public static void inserirAlterarBoletoApiBanco(List<ApiBoleto> boletosEnviar, Boolean saveRetorno)
			throws Exception {
		inserirAlterarBoletoApiBanco(boletosEnviar, saveRetorno, false);
	}

	/**
	 * Posts one page of slips and, when saveRetorno is TRUE, writes each returned slip's status
	 * and message to its HBA row with STATUS E, through salvarRetornoOcorrencia. isEdi TRUE picks
	 * boleto/inserirBoletoEdi instead of boleto/boletoFullConfig. An empty list sends nothing. An
	 * IOException from serialization or from the connection is logged and swallowed; other
	 * exceptions propagate to the caller.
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
				if (Boolean.TRUE.equals(response.isOk())) {
					// An ok body must be a JSON array. Each item carries an id, a nested boleto
					// object and an optional message.
					JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
					for (JsonElement item : listBoletos) {
						// Items whose id is JSON null are skipped, and the HBA rows of those slips
						// are left unchanged.
						if (item.getAsJsonObject().get("id").isJsonNull() == false) {
							if (Boolean.TRUE.equals(saveRetorno)) {
								JsonObject boletoElement = item.getAsJsonObject().get(BOLETO).getAsJsonObject();
								// A missing message key and a JSON null message both become Java
								// null, which salvaRetornoHBA then writes into MSGERRO.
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
				// Logged only in debug mode. The stack trace also goes to stderr.
				printFromDebug(String.format("Envia Boletos para o MS: %s ", e.getMessage()));
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same flow as inserirAlterarBoletoApiBanco, except that it posts to
	 * boleto/reprocessarRegistros and always saves the returned status to HBA. Empty input sends
	 * nothing, and an IOException is logged and swallowed.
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
	 * Posts one page of cancellation items to boleto/cancelar. For every returned item with a
	 * non-null id, it writes the result back to HBA through salvarRetornoCancelamentoBoleto. Empty
	 * input sends nothing, and an IOException is logged and swallowed.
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
	 * Matches one returned slip against the sent page and stamps the HBA row of each match. A sent
	 * slip matches when its nosso número equals the returned numeroTituloCliente. A slip whose
	 * number is empty or non-numeric matches every returned item and gets a fixed Status 400 text
	 * instead of the service's message. Example: sent 123 and ABC, returned 123; both rows are
	 * updated, and ABC gets the fixed text. Any exception ends the scan for this returned item
	 * only, because the catch is outside the loop.
	 */
	private static void salvarRetornoOcorrencia(List<ApiBoleto> boletosEnviar, JsonObject boletoElement, String status,
			String mensagem) throws Exception {

		try {
			for (ApiBoleto boleto : boletosEnviar) {

				if (StringUtils.isEmpty(boleto.getNumeroTituloCliente())
						|| !StringUtils.isNumeric(boleto.getNumeroTituloCliente())
						|| StringUtils.getNullAsEmpty(boleto.getNumeroTituloCliente()).equals(
								JsonUtils.getString(boletoElement, NUMERO_TITULO_CLIENTE))) {

					mensagem = (!StringUtils.isEmpty(boleto.getNumeroTituloCliente())
							&& StringUtils.isNumeric(boleto.getNumeroTituloCliente())) ? mensagem
									: "Status 400: Solicitacao nao enviada ao banco por problema no Nosso Nro na tabela TGFHBA";
					// The status is read from the nested boleto object, not from the response
					// item, and is stored as STATUSBANCO.
					String statusBoleto = JsonUtils.getString(boletoElement, "status");
					// idHba must be set on the sent slip, because a null idHba throws on intValue.
					// That exception lands in the catch and stops the scan.
					salvaRetornoHBA(new BigDecimal(boleto.getIdHba().intValue()), status, statusBoleto, mensagem);
				}
			}
		} catch (Exception e) {
			// Reported only in debug mode. Nothing is rethrown, so the caller moves on to the next
			// response item.
			printFromDebug(String.format("Salva Retorno (Envio) na HBA: %s ", e.getMessage()));
			e.printStackTrace();

		}

	}


    /**
     * Bank codes compared with CODBCO values. In this class only BANCO_BRASIL (code 1) is
     * compared, and it changes the nosso número handling in gerarNossoNumeroAPIBanco and
     * getDetailBoletos.
     */
    public enum BANCO {
        BANCO_BRASIL(1),
        ITAU(341),
        SANTANDER(33);

        private Integer codBanco;

        BANCO(Integer banco) {
            this.codBanco = banco;
        }

		public Integer getBanco() {
			return codBanco;
		}

    }

    /**
     * Salva na HBA o retorno do cancelamento dos boletos
     *
     * @param boletosCancela boletos enviados para cancelamento
     * @param boletoElement  boleto retornado pela API
     * @param status         status a gravar na HBA
     * @param mensagem       mensagem de retorno
     * @throws Exception
     */
    private static void salvarRetornoCancelamentoBoleto(List<ApiBoletoCancela> boletosCancela, JsonObject boletoElement, String status, String mensagem) throws Exception {
        try {
            // Compara todos os boletos cancelados pela api, com os boletos retornados pela api para cri/sobrescrever o status
            for(ApiBoletoCancela boleto : boletosCancela) {
                // A sent slip is skipped only when its number is non-empty, numeric and different
                // from the returned one. Empty or non-numeric numbers fall through and match every
                // returned item.
                if (!StringUtils.isEmpty(boleto.getNumeroTituloCliente()) && StringUtils.isNumeric(boleto.getNumeroTituloCliente())
                        && !StringUtils.getNullAsEmpty(boleto.getNumeroTituloCliente()).equals(JsonUtils.getString(boletoElement, "numeroTituloCliente"))) {
                    continue; // Se as entidades nao compararem ignora o boleto
                }

                // Se o boleto possuir Nro invalido adiciona mensagem de erro
                boolean isForaPadraoNossoNumero = !StringUtils.isEmpty(boleto.getNumeroTituloCliente()) && StringUtils.isNumeric(boleto.getNumeroTituloCliente());
                // isForaPadraoNossoNumero is true when the number is non-empty and numeric, and
                // then the service's message is kept. Otherwise the fixed Status 400 text is used.
                mensagem = isForaPadraoNossoNumero ? mensagem : "Status 400: Solicitacao nao enviada ao banco por problema no Nosso Nro na tabela TGFHBA";

                String statusBoleto = JsonUtils.getString(boletoElement, "status");
                salvaRetornoHBA(new BigDecimal(boleto.getIdHba().intValue()), status, statusBoleto, mensagem);
            }
        } catch (Exception e) {
            printFromDebug(String.format("Salva Retorno (Cancelamento) na HBA: %s ", e.getMessage()));
            e.printStackTrace();
            // Nao relancar o erro pois este metodo e usado apenas para salvar o retorno do cancelamento do boleto
        }
    }

    /**
     * Salva o resultado da ultima solicitacao do boleto na aba retorno da API
     *
     * @param idHBA
     * @param status
     * @param statusBoleto
     * @param msgRetorno
     * @throws Exception
     */
    private static void salvaRetornoHBA(BigDecimal idHBA, String status, String statusBoleto, String msgRetorno) throws Exception {
        // Updates the HBA row by its ID. STATUS gets the caller's code (E from the send paths),
        // STATUSENVIO becomes P and DHENVIOAPI is set to now. MSGERRO is always overwritten, so a
        // null message clears an earlier error.
        JapeWrapper ocorrenciaDAO = JapeFactory.dao("ControleTituloFinanceiro");
        ocorrenciaDAO
                .prepareToUpdateByPK(idHBA)
                .set("STATUS", status)
                .set("STATUSENVIO", "P")
                .set("STATUSBANCO", statusBoleto) // Salvar o status que vem do retorno
                .set("DHENVIOAPI", TimeUtils.getNow())
                .set("MSGERRO", msgRetorno)
                .update();
    }

    /**
     * Método Principal para realizar a validação dos boletos passíveis de envio
     *
     * @throws Exception
     */
    public static void setup() throws Exception {
        // Collects three sources in this order: hybrid slips, emission and alteration slips after
        // filtering, and all cancellation and write-off slips. Each reader catches its own errors
        // and returns what it read, so a failing query gives fewer slips instead of an exception.
        List<ApiBoleto> boletosPendentesEnvioHBA = new ArrayList<>();

        List<ApiBoleto> boletosEmissao = getBoletosEmitidos();
        List<ApiBoleto> boletosCancelar = getBoletosCancelados();

        // Hybrid slips are added directly and skip filtrarBoletosEmissaoHBA, so their STATUS does
        // not need to be A.
        enviaBoletosHibridosHba(boletosPendentesEnvioHBA);

        // Cancellations are added without filtering. processaBoleto later treats them by their
        // TIPOENVIO.
        boletosPendentesEnvioHBA.addAll(filtrarBoletosEmissaoHBA(boletosEmissao));
        boletosPendentesEnvioHBA.addAll(boletosCancelar);

        processaBoletosPendentesEnvioHba(boletosPendentesEnvioHBA);
    }

    /**
     * Método responsável por fazer a filtragem dos boletos e retornar apenas os boletos disponíveis para envio
     * Baseado na situação de cada boleto.
     * @param boletosEnviar lista de boletos a serem filtrados
     * @return lista dos boletos filtrados
     * */
    public static List<ApiBoleto> filtrarBoletosEmissaoHBA(List<ApiBoleto> boletosEnviar) {
        List<ApiBoleto> boletosPendentes = new ArrayList<>();
        // Rules per slip: a Pix slip (INDICADORPIX S) of type E is dropped; otherwise types E and
        // A pass only with STATUS A; every other type, such as X or B, is dropped. Example: {pix
        // N, type A, status A} passes, {pix S, type E, status A} is dropped, {pix S, type A,
        // status A} passes.
        for (ApiBoleto apiBoleto : boletosEnviar) {
            if ("S".equals(apiBoleto.getIndicadorPix()) && "E".equals(apiBoleto.getTipoEnvio())) {
                continue;
            }
            if ("E".equals(apiBoleto.getTipoEnvio()) || "A".equals(apiBoleto.getTipoEnvio())) {
                if ("A".equals(apiBoleto.getStatusEnvio())) {
                    boletosPendentes.add(apiBoleto);
                }
            }
        }
        return boletosPendentes;
    }

    /**
     * Método responsável por enviar os boletos pendentes para a ApiBancosHelper.processaBoleto,
     * cada um em sua transacao
     *
     * @param boletosPendentes lista de boletos a serem processados
     */
    private static void processaBoletosPendentesEnvioHba(List<ApiBoleto> boletosPendentes) throws Exception {
        if (boletosPendentes.isEmpty()) {
            return;
        }
        for (ApiBoleto boleto : boletosPendentes) {
            // Each slip runs inside execEnsuringTX. processaBoleto's exceptions are caught inside
            // the block, so none reaches the transaction wrapper, and the loop always moves on to
            // the next slip.
            JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    try {
                        processaBoleto(boleto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Método insere ou altera os dados da HBA
     * Após a ultima lógica atualiza a Tabela de Ocorrencias
     *
     * @param boleto Variavel do tipo objeto a ser procurado na HBA e atualizado na RAF
     * @throws Exception
     */
    private static void processaBoleto(ApiBoleto boleto) throws Exception {
        ResultSet rsBoleto = null;
        try {
            rsBoleto = getBoletoHba(boleto);
            JapeWrapper ocorrenciaDAO = JapeFactory.dao("RegistroAlteracaoFinanceiro");

            // Walks the HBA rows for this NUFIN and nosso número, newest ID first. If no row is
            // left, it inserts a new HBA row and marks the RAF occurrence. A row without
            // STATUSBANCO is handled by atualizaBoletoHBASemStatus, which ends the walk. A
            // write-off row (TIPOENVIO B) of the same slip ends the walk and only the RAF row is
            // marked. Any other answered row is passed over. Example: row 9 has STATUSBANCO 2 and
            // TIPOENVIO E, row 7 has no STATUSBANCO; row 9 is skipped and row 7 is updated.
            while (true) {
                // Nenhum registro valido na HBA: cria uma nova instancia
                if (!rsBoleto.next()) {
                    insereBoletoHBA(boleto);
                    atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);
                    return;
                }
                String statusBoletoBanco = rsBoleto.getString("STATUSBANCO");
                if (statusBoletoBanco == null) {
                    atualizaBoletoHBASemStatus(boleto, ocorrenciaDAO, rsBoleto);
                    return;
                }
                // Only a matching write-off row stops the loop here. A false result reads the
                // next, older row.
                if (validaOcorrenciaRaf(boleto, rsBoleto)) {
                    break;
                }
            }
            atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the ResultSet that getBoletoHba returned. It is closed on every path,
            // including the early returns.
            JdbcUtils.closeResultSet(rsBoleto);
        }
    }

    /**
     * Método responsável por atualizar a HBA com os dados do boleto ainda sem status do banco
     *
     * @param boleto
     *            Variavel do tipo objeto a ser procurado na HBA e atualizado na RAF
     * @param ocorrenciaDAO
     *            Variavel do tipo JapeWrapper para realizar o update
     * @param boletoHba
     *            Variavel do tipo ResultSet com o registro da HBA
     * @throws Exception
     */
    private static void atualizaBoletoHBASemStatus(ApiBoleto boleto, JapeWrapper ocorrenciaDAO, ResultSet boletoHba) throws Exception {
        // Type A only marks the RAF occurrence and leaves the HBA row as it is. Types X and B
        // first turn the row into a pending cancellation (STATUS X, STATUSENVIO P, TIPOENVIO X).
        // Type E, or any other type, changes nothing, not even the RAF row.
        if ("A".equals(boleto.getTipoEnvio())) {
            atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);
        } else if ("X".equals(boleto.getTipoEnvio()) || "B".equals(boleto.getTipoEnvio())) {
            JapeWrapper hbaDAO = JapeFactory.dao("ControleTituloFinanceiro");
            // The row is addressed by the ID column, read as a string.
            hbaDAO
                    .prepareToUpdateByPK(boletoHba.getString("ID"))
                    .set("STATUS", "X")
                    .set("STATUSENVIO", "P") // Pendente de processamento
                    .set("TIPOENVIO", "X")
                    .update();
            atualizaOcorrenciaRaf(boleto, ocorrenciaDAO);
        }
    }

    /**
     * Método valida se o registro da HBA e uma baixa do mesmo boleto
     * (mesmo nosso numero e mesmo NUFIN)
     *
     * @param boleto
     * @param boletoHba - Variavel do tipo ResultSet para de validacao
     */
    private static boolean validaOcorrenciaRaf(ApiBoleto boleto, ResultSet boletoHba) throws Exception {
        // True only for an HBA row with TIPOENVIO B whose NOSSONUM and NUFIN equal the slip's
        // values. getBoletoHba already filters on NUFIN and NOSSONUM, so the TIPOENVIO test is the
        // one that usually decides. NUFIN is compared as text, the Integer's toString against
        // getString. getNumeroTituloCliente and getNumeroTituloBeneficiario must be non-null.
        return "B".equals(boletoHba.getString("TIPOENVIO")) && boleto.getNumeroTituloCliente().equals(boletoHba.getString("NOSSONUM")) && boleto.getNumeroTituloBeneficiario().toString().equals(boletoHba.getString("NUFIN"));
    }

    /**
     * Método responsável por atualizar a Tabela de Ocorrencias
     *
     * @param boleto        Variavel do tipo objeto a ser procurado na HBA e atualizado na RAF
     * @param ocorrenciaDAO Variavel do tipo JapeWrapper para realizar o update
     * @throws Exception
     */
    private static void atualizaOcorrenciaRaf(ApiBoleto boleto, JapeWrapper ocorrenciaDAO) throws Exception {
        // Marks the RAF row, keyed by NUFIN and SEQUENCIA, with STATUS E and sets NUREMESSA to -1.
        // The Integer NUFIN is converted back to BigDecimal for the key.
        ocorrenciaDAO
                .prepareToUpdateByPK(BigDecimalUtil.valueOf(boleto.getNumeroTituloBeneficiario().intValue()), boleto.getSequencia())
                .set("STATUS", "E")
                .set("NUREMESSA", BigDecimalUtil.valueOf(-1L))
                .update();
    }

    /**
     * Método usado para salvar os campos que serão usados para processar o Agendador API Banco
     * e criar uma instancia na HBA
     *
     * @param boleto : objeto com os campos necessários para realizar o insert
     * @throws Exception
     */
    private static void insereBoletoHBA(ApiBoleto boleto) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // Starts from the entity's default value object, so columns not set here keep their
        // defaults. STATUS is copied from the slip and STATUSENVIO starts as A.
        DynamicVO hbaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ControleTituloFinanceiro");
        hbaVO.setProperty("NUFIN", new BigDecimal(boleto.getNumeroTituloBeneficiario().intValue()));
        hbaVO.setProperty("NOSSONUM", boleto.getNumeroTituloCliente());
        hbaVO.setProperty("STATUS", boleto.getStatusEnvio());
        hbaVO.setProperty("STATUSENVIO", "A");
        hbaVO.setProperty("TIPOENVIO", boleto.getTipoEnvio());
        hbaVO.setProperty("DHALTER", TimeUtils.getNow());
        // DHENVIOAPI, STATUSBANCO and MSGERRO start null. A null STATUSBANCO is what makes
        // processaBoleto treat the row as not yet answered on later runs.
        hbaVO.setProperty("DHENVIOAPI", null);
        hbaVO.setProperty("STATUSBANCO", null);
        hbaVO.setProperty("MSGERRO", null);

        dwfFacade.createEntity("ControleTituloFinanceiro", (EntityVO) hbaVO);
    }

    /**
     * Método cosulta e retorna os dados necessarios para validar os dados de um boleto
     *
     * @param boleto : objeto com os campos necessários para realizar a pesquisa na HBA
     * @return registros da HBA do boleto, ou null em caso de erro
     * @throws Exception
     */
    public static ResultSet getBoletoHba(ApiBoleto boleto) throws Exception {
        ResultSet rsBoleto = null;
        NativeSql sqlParam = null;
        JdbcWrapper jdbc = null;
        try {
            // On success the ResultSet is returned open and the caller owns it. processaBoleto
            // closes it in its finally block.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sqlParam = new NativeSql(jdbc);
            // Newest row first (ORDER BY ID DESC). processaBoleto depends on this order when it
            // walks the rows.
            sqlParam.appendSql("SELECT ID,NUFIN,TIPOENVIO,NOSSONUM,STATUSBANCO from TGFHBA where NUFIN = :NUFIN and NOSSONUM = :NOSSONUM ORDER BY ID DESC");
            sqlParam.setNamedParameter("NUFIN", boleto.getNumeroTituloBeneficiario());
            sqlParam.setNamedParameter("NOSSONUM", boleto.getNumeroTituloCliente());

            rsBoleto = sqlParam.executeQuery();
            return rsBoleto;
        } catch (Exception e) {
            JdbcUtils.closeResultSet(rsBoleto);
            NativeSql.releaseResources(sqlParam);
            JdbcWrapper.closeSession(jdbc);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Retorna objeto de jdbc
     *
     * @return
     */
    private static JdbcWrapper getJdbcWrapper() {
        return EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    }

    /**
     * Método responsável por criar uma nova instancia de um objeto de tipo ApiBoleto.
     * Pesquisa os dados na RAF, passa os dados para um rsBoleto e repassa os dados do
     * resultado como parametros ao gerarNossoNumeroAPIBanco, alterando o numero do NossoNum
     * apenas nos boletos de Banco do Brasil.
     *
     * @return boletos em uma lista de boletos prontos para o envio
     */
    public static List<ApiBoleto> getBoletosEmitidos() {
        List<ApiBoleto> boletos = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rsBoleto = null;

        try {
            // Reads emission and alteration candidates from the SQL resource
            // ApiBancosHelpper_queBoletosEnvia.sql. The columns NUFIN, convenio, NOSSONUM, CODBCO,
            // INDICADORPIX, STATUS, TIPOENVIO and SEQUENCIA map one to one onto the slip.
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.loadSql(ApiBancosHelper.class, "ApiBancosHelpper_queBoletosEnvia.sql");

            rsBoleto = sql.executeQuery();

            while (rsBoleto.next()) {
                try {
                    ApiBoleto boleto = new ApiBoleto();
                    // A null NUFIN becomes 0 instead of failing. intValue keeps only the int range
                    // of the value.
                    boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsBoleto.getBigDecimal("NUFIN")).intValue());
                    // A null convenio becomes 0. getInt returns 0 for a null CODBCO, which never
                    // equals code 1, so in that case the stored NOSSONUM is used unchanged.
                    String nossoNum = gerarNossoNumeroAPIBanco((rsBoleto.getBigDecimal("convenio") != null) ? rsBoleto.getBigDecimal("convenio").intValue() : 0, rsBoleto.getString("NOSSONUM"), rsBoleto.getInt("CODBCO"));

                    boleto.setNumeroTituloCliente(nossoNum);
                    boleto.setIndicadorPix(rsBoleto.getString("INDICADORPIX"));
                    boleto.setStatusEnvio(rsBoleto.getString("STATUS"));
                    boleto.setTipoEnvio(rsBoleto.getString("TIPOENVIO"));
                    boleto.setSequencia(rsBoleto.getBigDecimal("SEQUENCIA"));

                    boletos.add(boleto);
                } catch (Exception e) {
                    printFromDebug(String.format("Erro ao enviar os boleto da RAF para a HBA: %s", e.getMessage()));
                    e.printStackTrace();
                    // desabilitando o lancamento do erro para que nao derrube a thread API BANCOS
                }
            }
        } catch (Exception e) {
            // A failure before or during the iteration returns whatever was collected up to that
            // point.
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rsBoleto);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return boletos;
    }

    /**
     * Método responsável por criar um ApiBoleto para cada boleto hibrido encontrado
     * e adiciona-lo a lista informada
     *
     * @param boletos lista de boletos a serem inseridos a partir do ResultSet de boletos hibridos existentes
     */
    public static void enviaBoletosHibridosHba(List<ApiBoleto> boletos) {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rsBoletoHibridos = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            // Same mapping as getBoletosEmitidos, but from
            // ApiBancosHelper_queBoletosHibridosRafEnviaHba.sql. INDICADORPIX is not read, and the
            // slips are appended to the caller's list instead of a new one.
            sql.loadSql(ApiBancosHelper.class, "ApiBancosHelper_queBoletosHibridosRafEnviaHba.sql");

            rsBoletoHibridos = sql.executeQuery();

            while (rsBoletoHibridos.next()) {
                try {
                    ApiBoleto boleto = new ApiBoleto();
                    boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsBoletoHibridos.getBigDecimal("NUFIN")).intValue());
                    // CODBCO is read as BigDecimal here. A null value raises NullPointerException,
                    // which the per-row SQLException catch does not handle, so the outer catch
                    // ends the read and the rows added so far are kept.
                    boleto.setNumeroTituloCliente(gerarNossoNumeroAPIBanco((rsBoletoHibridos.getBigDecimal("convenio") != null )? rsBoletoHibridos.getBigDecimal("convenio").intValue() : 0 , rsBoletoHibridos.getString("NOSSONUM"), rsBoletoHibridos.getBigDecimal("CODBCO").intValue()));
                    boleto.setStatusEnvio(rsBoletoHibridos.getString("STATUS"));
                    boleto.setTipoEnvio(rsBoletoHibridos.getString("TIPOENVIO"));
                    boleto.setSequencia(rsBoletoHibridos.getBigDecimal("SEQUENCIA"));

                    boletos.add(boleto);
                } catch (SQLException e) {
                    printFromDebug(String.format("Erro no fallback do boleto hibrido de nufin: %s , o erro foi =  : %s", rsBoletoHibridos.getBigDecimal("NUFIN"), e.getMessage()));
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rsBoletoHibridos);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método responsável por criar uma nova instancia de um objeto de tipo ApiBoleto.
     * Pesquisa os dados na RAF, passa os dados para um rsBoletos e repassa os dados do
     * resultado como parametros ao gerarNossoNumeroAPIBanco, alterando o numero do NossoNum
     * apenas nos boletos de Banco do Brasil.
     *
     * @return boletos em uma lista de boletos prontos para o cancelamento ou baixa
     */
    public static List<ApiBoleto> getBoletosCancelados() {
        List<ApiBoleto> boletos = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rsBoletos = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.loadSql(ApiBancosHelper.class, "ApiBancosHelpper_queAPIBoletosCancelBaixar.sql");

            rsBoletos = sql.executeQuery();

            while (rsBoletos.next()) {
                try {
                    ApiBoleto boleto = new ApiBoleto();
                    boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUFIN")).intValue());

                    boleto.setSequencia(rsBoletos.getBigDecimal("SEQUENCIA"));
                    boleto.setStatusEnvio(rsBoletos.getString("STATUS"));
                    boleto.setTipoEnvio(rsBoletos.getString("TIPOENVIO"));

                    // Rows with STATUS A and TIPOENVIO X use TGFFIN_EXC; every other row uses
                    // TGFFIN. The chosen table supplies the title's account for the agreement
                    // number and the bank code.
                    String tableFilter = "A".equals(rsBoletos.getString("STATUS")) && "X".equals(rsBoletos.getString("TIPOENVIO")) ? "TGFFIN_EXC" : "TGFFIN";
                    // Reads TSICTA.CONVENIO for the account of this NUFIN. The table name is
                    // concatenated into the condition, and NUFIN is bound as a parameter.
                    BigDecimal convenio = NativeSql.getBigDecimal("T.CONVENIO", "TSICTA T", "T.CODCTABCOINT =(SELECT F.CODCTABCOINT FROM ".concat(tableFilter).concat(" F WHERE F.NUFIN = :NUFIN)"), rsBoletos.getBigDecimal("NUFIN"));
                    // The first lookup of the bank code matches TSICTA on CODBCO. When it gives
                    // null or zero, the next statement looks it up by the title's account instead.
                    BigDecimal banco = NativeSql.getBigDecimal("T.CODBCO", "TSICTA T", "T.CODBCO =(SELECT F.CODBCO FROM ".concat(tableFilter).concat(" F WHERE F.NUFIN = :NUFIN)"), rsBoletos.getBigDecimal("NUFIN"));

                    if (BigDecimalUtil.isNullOrZero(banco)){
                        banco = NativeSql.getBigDecimal("T.CODBCO", "TSICTA T", "T.CODCTABCOINT =(SELECT F.CODCTABCOINT FROM ".concat(tableFilter).concat(" F WHERE F.NUFIN = :NUFIN)"), rsBoletos.getBigDecimal("NUFIN"));
                    }

                    // A missing agreement or bank becomes 0, and bank 0 keeps NOSSONUM unchanged.
                    String nossoNum = gerarNossoNumeroAPIBanco(convenio != null ? convenio.intValue() : 0, rsBoletos.getString("NOSSONUM"), banco != null ? banco.intValue() : 0);
                    boleto.setNumeroTituloCliente(nossoNum);

                    boletos.add(boleto);
                } catch (SQLException e) {
                    printFromDebug(String.format("Erro ao cancelar o boleto de nufin: %s , o erro foi =  : %s", rsBoletos.getBigDecimal("NUFIN"), e.getMessage()));
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rsBoletos);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return boletos;
    }

    /**
     * Método responsável por buscar os boletos e envia-los, em paginas de 50, para as funções
     * de envio, cancelamento e reprocessamento da API de bancos
     *
     * @param dwfEntityFacade
     * @param jdbcWrapper
     * @throws Exception
     */
    public static void enviaBoletosApiBanco(EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper) throws Exception {
        // Called only as a check. It throws when the license identity is missing, so no list is
        // read and nothing is posted.
        getParceiro();

        // All four lists are read before any post: sends, cancellations, reprocessing (flag true)
        // and EDI sends (extra flag true). Status written by an earlier page therefore cannot
        // change what a later list contains.
        List<ApiBoleto> boletosEnviar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbcWrapper, dwfEntityFacade, null, null, false);
        List<ApiBoletoCancela> boletosCancelar = getBoletoCancelaMS(jdbcWrapper);
        List<ApiBoleto> boletosReprocessar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbcWrapper, dwfEntityFacade, null, null, true);
        List<ApiBoleto> boletosEDIEnviar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbcWrapper, dwfEntityFacade, null, null, false, true);

        // Enviar P/ API Banco
        List<List<ApiBoleto>> boletosEnviarPaged = ListUtil.splitAnyList(boletosEnviar, 50);
        // Pages of 50, one POST each; 120 slips, for example, go out as three posts. An
        // IOException on a page is swallowed inside the callee, so later pages are still sent,
        // while any other exception stops the whole run.
        for (List<ApiBoleto> boletosEnviarPerPage : boletosEnviarPaged) {
            inserirAlterarBoletoApiBanco(boletosEnviarPerPage, true);

        }

        // Cancelar na API Banco
        List<List<ApiBoletoCancela>> boletosCancelarPaged = ListUtil.splitAnyList(boletosCancelar, 50);
        // Cancellations use the same 50-item paging. Their answers are matched to HBA rows by
        // idHba.
        for(List<ApiBoletoCancela> boletosCancelarPerPage : boletosCancelarPaged) {
            cancelarBoletoApiBanco(boletosCancelarPerPage);
        }

        // Reprocessar os boletos na API Banco
        List<List<ApiBoleto>> boletosReprocessarPaged = ListUtil.splitAnyList(boletosReprocessar, 50);
        // Reprocessing always saves the returned status, with no saveRetorno switch.
        for (List<ApiBoleto> boletosReprocessarPerPage : boletosReprocessarPaged) {
            ApiBancosHelper.reprocessarBoletoApiBanco(boletosReprocessarPerPage);
        }

        // Enviar EDI P/ API Banco
        List<List<ApiBoleto>> boletosEDIEnviarPaged = ListUtil.splitAnyList(boletosEDIEnviar, 50);
        // The EDI pages go to boleto/inserirBoletoEdi, and their returns are saved like the
        // regular sends.
        for (List<ApiBoleto> boletosEDIEnviarPerPage : boletosEDIEnviarPaged) {
            inserirAlterarBoletoApiBanco(boletosEDIEnviarPerPage, true, true);

        }
    }

    /**
     * Retorna Lista de Boletos a serem cancelados
     *
     * @param jdbcWrapper
     * @return
     * @throws Exception
     */
    public static List<ApiBoletoCancela> getBoletoCancelaMS(JdbcWrapper jdbcWrapper) throws Exception {
        List<ApiBoletoCancela> boletos = new ArrayList<>();

        // Reads HBA cancellation rows from SaldoBancarioHelpper_queAPIBoletosCancelaMS.sql on the
        // caller's JdbcWrapper, whose session the caller owns.
        NativeSql queSaldoDiasReal = new NativeSql(jdbcWrapper);
        queSaldoDiasReal.loadSql(SaldoBancarioHelpper.class, "SaldoBancarioHelpper_queAPIBoletosCancelaMS.sql");
        ResultSet rsQueSaldoDiasReal = queSaldoDiasReal.executeQuery();
        try {
            while (rsQueSaldoDiasReal.next()) {
                ApiBoletoCancela boleto = new ApiBoletoCancela();
                // ID is unboxed with intValue, so it must be non-null. It is the HBA key that
                // salvarRetornoCancelamentoBoleto updates later.
                boleto.setIdHba(rsQueSaldoDiasReal.getBigDecimal("ID").intValue());
                boleto.setNumeroTituloBeneficiario(BigDecimalUtil.getValueOrZero(rsQueSaldoDiasReal.getBigDecimal("NUFIN")).intValue());
                boleto.setStatusEnvio(rsQueSaldoDiasReal.getString("STATUS"));
                boleto.setTipoEnvio(rsQueSaldoDiasReal.getString("TIPOENVIO"));
                // NOSSONUM is used as stored, without gerarNossoNumeroAPIBanco, unlike the RAF
                // readers.
                boleto.setNumeroTituloCliente(rsQueSaldoDiasReal.getString("NOSSONUM"));
                boleto.setIdapibanco(BigDecimalUtil.getValueOrZero(rsQueSaldoDiasReal.getBigDecimal("IDAPIBANCO")).intValue());

                // A null VENDAMAIS is sent as N.
                boleto.setVendaMais(rsQueSaldoDiasReal.getString("VENDAMAIS") == null ? "N" : rsQueSaldoDiasReal.getString("VENDAMAIS"));

                boletos.add(boleto);
            }
            return boletos;
        } catch (Exception e) {
            e.printStackTrace();
            // Any read error becomes IllegalStateException CORE_E07116. It propagates out of
            // enviaBoletosApiBanco before any page is posted.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07116", new IllegalStateException(e.getMessage()));
        }
    }

    /**
     * Método responsável por modificar o nossoNum originário de Banco do Brasil
     * acrescentando o numero concatenado ao numero convenio e os 3 zeros a esquerda.
     *
     * @param convenio
     * @param nossoNumOld
     * @param banco codigo do banco
     * @return o nossoNum novo, ou o nossoNumOld caso seja diferente de BB
     * @throws Exception
     */
    public static String gerarNossoNumeroAPIBanco(Integer convenio, String nossoNumOld, Integer banco) throws Exception {

        String nossoNumero = "";

        // For bank code 1 the result is 000, then the agreement, then the old number. Example:
        // agreement 1234567 and number 0000012345 give 00012345670000012345. The same input with
        // bank 341, or with a null bank, is returned unchanged.
        if (BANCO.BANCO_BRASIL.getBanco().equals(banco)) {
            nossoNumero = "000" + convenio + nossoNumOld;
            // trim removes only the whitespace at the ends, such as trailing spaces of a padded
            // NOSSONUM.
            return nossoNumero.trim();
        }

        return nossoNumOld;
    }

    /**
     * @param jdbcWrapper
     * @param file
     * @return REs
     * @throws Exception
     */
    public static ResultSet getSaldoDiasReal(JdbcWrapper jdbcWrapper, String file) throws Exception {
        // Loads the named SQL resource relative to SaldoBancarioHelpper and runs it on the
        // caller's session. Several unrelated queries in this class go through it. The returned
        // ResultSet belongs to the caller.
        NativeSql queSaldoDiasReal = new NativeSql(jdbcWrapper);
        queSaldoDiasReal.loadSql(SaldoBancarioHelpper.class, file);
        return queSaldoDiasReal.executeQuery();
    }

    /**
     * Second step of status polling. It replays each slip queued in TGFBOLBAIXA, ordered by
     * IDAPIBANCO, through atualizaStatusBoleto. A row that succeeds is deleted. A row that fails
     * is recorded through atualizaStatusBoletosComErro and gets DHPROCESS set to now, so later
     * runs skip it for 60 minutes. The delete and update statements reuse the same NativeSql while
     * the select's ResultSet is still being read.
     */
    public static void processaStatusBoletosApi(JdbcWrapper jdbc) throws Exception {
        ResultSet resultSet = null;
        NativeSql nativeSql = new NativeSql(jdbc);

        try {
            printFromDebug("processaStatusBoletosApi Inicio");
            nativeSql.appendSql("SELECT NUFIN, RESPONSEBODY, DHPROCESS FROM TGFBOLBAIXA ORDER BY IDAPIBANCO ASC");
            resultSet = nativeSql.executeQuery();
            while (resultSet.next()) {
                printFromDebug("processaStatusBoletosApi resultSet.next()");
                // Registros processados há menos de 60 minutos são ignorados nesta execução
                Timestamp ultimoProcessamento = resultSet.getTimestamp("DHPROCESS");
                // Example: DHPROCESS 10:00 and now 10:45 give 45, so the row is skipped; at 11:00
                // the difference is 60 and the row is retried. A row that never failed has a null
                // DHPROCESS and is always taken.
                if (ultimoProcessamento != null) {
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    long diferencaMinutos = TimeUtils.getDifferenceInMinutes(now, ultimoProcessamento);
                    if (diferencaMinutos < 60) {
                        continue;
                    }
                }

                // The stored body is a single slip object as written by selecionaStatusBoletosApi,
                // with numeroTituloBeneficiario, idapibanco and the settlement amounts and dates.
                JsonObject boleto = null;
                // Dialeto 0 (Oracle) guarda o corpo da resposta em CLOB
                if (jdbc.getDialect() == 0) {
                    boleto = resultSet.getClob("RESPONSEBODY") != null
                            ? JsonUtils.convertStringToJsonObject(StringUtils.clobAsString(resultSet.getClob("RESPONSEBODY")))
                            : null;
                } else {
                    boleto = resultSet.getString("RESPONSEBODY") != null
                            ? JsonUtils.convertStringToJsonObject(resultSet.getString("RESPONSEBODY")) : null;
                }
                try {
                    printFromDebug(String.format("processaStatusBoletosApi atualizaStatusBoleto: %s ", boleto.toString()));
                    JapeWrapper finDAO = JapeFactory.dao("Financeiro");
                    // A title that no longer exists is not settled, but its queue row is still
                    // deleted below.
                    DynamicVO finVO = finDAO.findByPK(new Object[]{boleto.get("numeroTituloBeneficiario").getAsBigDecimal()});
                    if (finVO != null) {
                        atualizaStatusBoleto(boleto);
                    }
                    // resetSqlBuf and cleanParameters clear the previous statement text and
                    // bindings before the same NativeSql issues a new statement.
                    nativeSql.resetSqlBuf();
                    nativeSql.appendSql("DELETE FROM TGFBOLBAIXA WHERE NUFIN = :NUFIN");
                    nativeSql.cleanParameters();
                    nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                    nativeSql.executeUpdate();
                } catch (Exception e) {
                    printFromDebug(String.format("processaStatusBoletosApi atualizaStatusBoletosComErro: %s ", boleto.toString()));
                    // Records the error on HBA and on the title in a separate transaction. The
                    // DHPROCESS stamp that follows starts the 60-minute wait.
                    atualizaStatusBoletosComErro(boleto, e);
                    nativeSql.resetSqlBuf();
                    nativeSql.appendSql("UPDATE TGFBOLBAIXA SET DHPROCESS = :DHPROCESS WHERE NUFIN = :NUFIN");
                    nativeSql.cleanParameters();
                    nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                    nativeSql.setNamedParameter("DHPROCESS", TimeUtils.getNow());
                    nativeSql.executeUpdate();
                    e.printStackTrace();
                }
            }
            printFromDebug("processaStatusBoletosApi Fim");
        } catch (Exception e) {
            e.printStackTrace();
            printFromDebug(String.format("processaStatusBoletosApi Exception: %s ", e.getMessage()));
        } 
        finally {
            // Releases the shared NativeSql. The JDBC session belongs to the caller.
            NativeSql.releaseResources(nativeSql);
        }
    }

    /**
     * First step of status polling. For each registered account from
     * SaldoBancarioHelpper_queGetContasAPI.sql it asks for the changes after the account's
     * IDSEQBOL and stores each returned slip JSON in TGFBOLBAIXA. It inserts the row, or
     * overwrites the existing row by NUFIN when the insert fails. After that it moves IDSEQBOL
     * forward when the response's idSeqBol is higher. An exception for one account is logged and
     * the loop goes on to the next account.
     */
    public static void selecionaStatusBoletosApi(JdbcWrapper jdbc) throws Exception {
        NativeSql nativeSql = new NativeSql(jdbc);
        ResultSet rsQueContas = getSaldoDiasReal(jdbc, "SaldoBancarioHelpper_queGetContasAPI.sql");
        InspetorResponse statusContaResponse = new InspetorResponse();
        while (rsQueContas.next()) {
            printFromDebug("selecionaStatusBoletosApi rsQueContas.next()");
            try {
                StatusContaBaixaRequest statusContaBaixaRequest = new StatusContaBaixaRequest(
                        rsQueContas.getInt("IDAPIBANCO"), rsQueContas.getLong("IDSEQBOL"));

                statusContaResponse = getStatusBoleto(statusContaBaixaRequest);

                if (statusContaResponse != null) {
                    printFromDebug(String.format("selecionaStatusBoletosApi statusContaResponse: %s ", statusContaResponse.getResponseBody()));
                }

                // A response with isOk FALSE ends the whole method, not just this account. A null
                // isOk does not equal FALSE, so the code goes on to parse the body.
                if (Boolean.FALSE.equals(statusContaResponse.isOk())) {
                    return;
                }

                // The body must be an object with a boletos array and an idSeqBol field.
                JsonArray listaBoletos = new JsonParser().parse(statusContaResponse.getResponseBody()).getAsJsonObject().get("boletos").getAsJsonArray();
                for (JsonElement boletoElement : listaBoletos) {
                    JsonObject boleto = boletoElement.getAsJsonObject();
                    if (boleto != null) {
                        try {
                            printFromDebug(String.format("selecionaStatusBoletosApi insere dados TGFBOLBAIXA: %s ", boleto.toString()));
                            nativeSql.resetSqlBuf();
                            // The new row has DHPROCESS null, so processaStatusBoletosApi takes it
                            // on its next run.
                            nativeSql.appendSql("INSERT INTO TGFBOLBAIXA (NUFIN, RESPONSEBODY, IDAPIBANCO) VALUES(:NUFIN, :RESPONSEBODY, :IDAPIBANCO)");
                            nativeSql.cleanParameters();
                            nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                            nativeSql.setNamedParameter("RESPONSEBODY", boleto.toString());
                            nativeSql.setNamedParameter("IDAPIBANCO", rsQueContas.getInt("IDAPIBANCO"));
                            nativeSql.executeUpdate();
                        } catch (Exception e) {
                            printFromDebug(String.format("selecionaStatusBoletosApi atualiza dados TGFBOLBAIXA: %s ", boleto.toString()));
                            // When the insert fails, the row with this NUFIN gets the new
                            // RESPONSEBODY and DHALTER. DHPROCESS keeps its value, so an existing
                            // 60-minute wait stays in force.
                            nativeSql.resetSqlBuf();
                            nativeSql.appendSql("UPDATE TGFBOLBAIXA SET RESPONSEBODY = :RESPONSEBODY, DHALTER = :DHALTER WHERE NUFIN = :NUFIN");
                            nativeSql.cleanParameters();
                            nativeSql.setNamedParameter("RESPONSEBODY", boleto.toString());
                            nativeSql.setNamedParameter("DHALTER", TimeUtils.getNow());
                            nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                            nativeSql.executeUpdate();
                            e.printStackTrace();
                        }
                    }
                }
                // idSeqBol is parsed from the body again. Only a value greater than the one sent
                // moves the account forward. Example: sent 40 and returned 57 store 57; returned
                // 40 or 35 leave the stored value as it is.
                if (!new JsonParser().parse(statusContaResponse.getResponseBody()).getAsJsonObject().get("idSeqBol").isJsonNull()) {
                    Long idSeqBol = new JsonParser().parse(statusContaResponse.getResponseBody()).getAsJsonObject().get("idSeqBol").getAsLong();
                    if (idSeqBol > statusContaBaixaRequest.getIdSeqBol()) {
                        // Commits in its own transaction, separately from the queue inserts above.
                        atualizaIdSequencialBoletoConta(rsQueContas.getInt("CODCTABCOINT"), idSeqBol);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                printFromDebug(String.format("selecionaStatusBoletosApi Exception: %s ", e.getMessage()));
            }
            finally {
                // Releases the shared NativeSql after each account. The next account's statements
                // use the same object again.
                NativeSql.releaseResources(nativeSql);
            }
        }
    }

    /**
     * Fetches the EMV text for Pix slips that lack it. It lists those slips, splits them into
     * pages of 25 and posts each page through setBoletoSemEmvpix, which writes the returned codes
     * to Financeiro.EMVPIX.
     */
    public static void atualizaBoletoHibridoSemEmvPix(JdbcWrapper jdbcWrapper) {
        List<ApiBoletoPix> boletosSemEmvpix = getBoletoSemEmvpix(jdbcWrapper);
        List<List<ApiBoletoPix>> boletosPages = ListUtil.splitAnyList(boletosSemEmvpix, 25);
        for (List<ApiBoletoPix> boletosPerPage : boletosPages) {
            setBoletoSemEmvpix(boletosPerPage);
        }
    }

    /**
     * Reads SaldoBancarioHelpper_queryGetBoletoSemEmvPix.sql and rebuilds each nosso número with
     * gerarNossoNumeroAPIBanco, the same way as for sending. Any error ends the read and returns
     * what was collected so far.
     */
    private static List<ApiBoletoPix> getBoletoSemEmvpix(JdbcWrapper jdbcWrapper) {
        List<ApiBoletoPix> boletosPix = new ArrayList<>();

        try {
            ResultSet resultBoletoEmvpix = getSaldoDiasReal(jdbcWrapper, "SaldoBancarioHelpper_queryGetBoletoSemEmvPix.sql");

            while (resultBoletoEmvpix.next()) {
                BigDecimal nufin = resultBoletoEmvpix.getBigDecimal("NUFIN");

                // Rows without NUFIN are skipped, because NUFIN is the key the answer is written
                // back under.
                if (nufin == null) {
                    continue;
                }

                int convenio = resultBoletoEmvpix.getBigDecimal("convenio") != null ? resultBoletoEmvpix.getBigDecimal("convenio").intValue() : 0;

                String nossoNumero = gerarNossoNumeroAPIBanco(convenio,
                        resultBoletoEmvpix.getString("NOSSONUM"),
                        resultBoletoEmvpix.getBigDecimal("CODBCO").intValue());


                // gerarNossoNumeroAPIBanco returns null only when NOSSONUM is null and the bank is
                // not code 1. Such rows are left out.
                if (nossoNumero != null) {
                    ApiBoletoPix boletoRequest = new ApiBoletoPix();
                    boletoRequest.setNumeroTituloCliente(nossoNumero);
                    boletoRequest.setNumeroTituloBeneficiario(nufin.intValue());

                    boletosPix.add(boletoRequest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return boletosPix;
    }

    /**
     * Lists the accounts that have pending EDI control rows (TGFCONTROLEDIHBA with DHPROCESS
     * null), oldest ID first. There is no DISTINCT, so an account with several pending rows
     * appears once per row. Query errors propagate; per-row errors are logged and skipped.
     */
    public static List<BigDecimal> buscaContasEDIParaEnvioMS() throws Exception {
        NativeSql sql = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        List<BigDecimal> codCtaList = new ArrayList<>();

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.resetSqlBuf();
            sql.appendSql(" SELECT CODCTABCOINT FROM TGFCONTROLEDIHBA WHERE DHPROCESS IS NULL ORDER BY ID ASC ");

            rs = sql.executeQuery();

            while (rs.next()) {
                try {
                    BigDecimal codcta = rs.getBigDecimal("CODCTABCOINT");
                    if (codcta != null) {
                        codCtaList.add(codcta);
                    }
                } catch (Exception e) {
                    LOGGER.error("[ApiBancosHelper][buscaContasEDIParaEnvioMS] - Erro ao processar contas: ", e);
                }
            }
        }
        finally{
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        return codCtaList;
    }

    /**
     * For one account, reads its EDI titles and, for each title in its own transaction on one
     * session, inserts the RAF occurrence and the EDI HBA row when they do not exist yet. A
     * failure cancels that title's transaction with CORE_E07212. The exception leaves execWithTX,
     * ends the loop and is printed, so the titles after it are not handled in this call. Marking
     * the account as processed is done separately, by atualizaRegistroProcessamentoContaEDI.
     */
    public static void processaBoletosEDIEnvioMS(BigDecimal codcta) {
        List<Map<String, Object>> boletoList = new ArrayList<>();
        JapeSession.SessionHandle hnd = null;

        try {
            boletoList = buscaBoletosEdi(codcta);

            if (!boletoList.isEmpty()) {
                hnd = JapeSession.open();

                for (final Map<String, Object> boleto : boletoList) {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            try {
                                // The existence checks use their own JDBC sessions and return
                                // false on a query error. A false result leads to an insert
                                // attempt.
                                if (!existeNufinTGFRAF(boleto)) {
                                    insereBoletosTGFRAF(boleto);
                                }

                                // The HBA check matches on NUFIN or on nosso número, so it can
                                // skip the insert even when the RAF row was just created.
                                if (!existeNufinTGFHBA(boleto)) {
                                    insereBoletosTGFHBA(boleto);
                                }
                            } catch (Exception e) {
                                LOGGER.error("[ApiBancosHelper][processaBoletosEDIEnvioMS] - Erro ao processar o boleto nufin: " + boleto.get("nufin"), e);
                                // Wraps every failure as a cancelled transaction so that
                                // execWithTX ends this title's work.
                                throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E07212", new JapeSession.CanceledTransactionException());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads the account's EDI titles from ApiBancosHelper_queAPIBuscaBoletosEDI.sql. Each row
     * becomes a map with the keys nufin and nossoNumero, the shape that processaBoletosEDIEnvioMS
     * and the insert helpers read.
     */
    public static List<Map<String, Object>> buscaBoletosEdi(BigDecimal codcta) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        List<Map<String, Object>> boletoList = new ArrayList<>();

        try{
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);

            // Limits the titles to those negotiated in the last 18 months. The default uses
            // DATEADD and GETDATE, and dialect 0 switches to ADD_MONTHS. Example: a title
            // negotiated 17 months ago is read, one negotiated 19 months ago is not. The text
            // replaces the CONDICAO_DATA comment marker in the SQL.
            String condicaoData = " FIN.DTNEG > DATEADD(MONTH, -18, GETDATE()) ";

            // Dialeto 0 (Oracle)
            if (jdbc.getDialect() == 0) {
                condicaoData = " FIN.DTNEG > ADD_MONTHS(CURRENT_DATE, -18) ";
            }

            sql.loadSql(SaldoBancarioHelpper.class,"ApiBancosHelper_queAPIBuscaBoletosEDI.sql");
            sql.setNamedParameter("CODCTABCOINT", codcta);
            sql.replaceSQLComment("CONDICAO_DATA", condicaoData);
            rs = sql.executeQuery();

            while (rs.next()) {
                try {
                    BigDecimal nufin = rs.getBigDecimal("NUFIN");
                    String nossoNumero = rs.getString("NOSSONUM");

                    // A new map per row. Rows whose values cannot be read are logged and left out.
                    Map<String, Object> boletoInfo = new HashMap<>();
                    boletoInfo.put("nufin", nufin);
                    boletoInfo.put("nossoNumero", nossoNumero);

                    boletoList.add(boletoInfo);
                } catch (Exception e) {
                    LOGGER.error("[ApiBancosHelper][buscaBoletosEdi] - Erro ao processar titulos da conta ," + codcta, e);
                }
            }
        }
        finally{
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        return boletoList;
    }

    /**
     * Creates the RAF occurrence for an EDI title: SEQUENCIA 1, STATUS E, OCORRENCIA 01, TIPO E
     * and TIPOENVIO A, stamped with the current user and time. It runs only when no RAF row exists
     * for the NUFIN, so sequence 1 does not collide with an existing row. Errors are logged and
     * rethrown so that the caller cancels the title's transaction.
     */
    private static void insereBoletosTGFRAF(Map<String, Object> boletoInfo) throws Exception {
        try{
            EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
            DynamicVO rafVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("RegistroAlteracaoFinanceiro");
            rafVO.setProperty("NUFIN", boletoInfo.get("nufin"));
            rafVO.setProperty("SEQUENCIA", new BigDecimal(1));
            rafVO.setProperty("NUREMESSA", null);
            rafVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            rafVO.setProperty("DTALTER", TimeUtils.getNow());
            // CAMPO gets a single space, not null.
            rafVO.setProperty("CAMPO", " ");
            rafVO.setProperty("STATUS", "E");
            rafVO.setProperty("OCORRENCIA", "01");
            rafVO.setProperty("TIPO", "E");
            rafVO.setProperty("TIPOENVIO", "A");
            dwfEntity.createEntity("RegistroAlteracaoFinanceiro", (EntityVO)rafVO);
        }
        catch (Exception e){
            LOGGER.error("[ApiBancosHelper][insereBoletosTGFRAF] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
            throw e;
        }
    }

    /**
     * True when any RAF row has this NUFIN. A query error returns false, which callers handle the
     * same as a missing row.
     */
    private static boolean existeNufinTGFRAF(Map<String, Object> boletoInfo){
        NativeSql queSql = null;
        ResultSet resultSet = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            queSql = new NativeSql(jdbc);

            queSql.appendSql("SELECT NUFIN FROM TGFRAF WHERE NUFIN = :NUFIN");
            queSql.cleanParameters();
            queSql.setNamedParameter("NUFIN", boletoInfo.get("nufin"));
            resultSet = queSql.executeQuery();

            return resultSet.next();
        }
        catch (Exception e){
            LOGGER.error("[ApiBancosHelper][existeNufinTGFRAF] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
        }
        finally {
            JdbcUtils.closeResultSet(resultSet);
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(queSql);
        }
        return false;
    }

    /**
     * Creates the EDI HBA row with STATUS A, STATUSENVIO A and TIPOENVIO E. NOSSONUM is stored as
     * read from the title, without the 000+agreement prefix. Errors are logged and rethrown.
     */
    private static void insereBoletosTGFHBA(Map<String, Object> boletoInfo) throws Exception {
        try{
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO hbaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleTituloFinanceiro");
            hbaVO.setProperty("NUFIN", boletoInfo.get("nufin"));
            hbaVO.setProperty("NOSSONUM", boletoInfo.get("nossoNumero"));
            hbaVO.setProperty("STATUS", "A");
            hbaVO.setProperty("STATUSENVIO", "A");
            hbaVO.setProperty("TIPOENVIO", "E");
            hbaVO.setProperty("DHALTER", TimeUtils.getNow());
            // EDI S is the marker that existeNufinTGFHBA looks for.
            hbaVO.setProperty("EDI", "S");
            hbaVO.setProperty("DHENVIOAPI", null);
            hbaVO.setProperty("STATUSBANCO", null);
            hbaVO.setProperty("MSGERRO", null);
            dwfEntityFacade.createEntity("ControleTituloFinanceiro", (EntityVO)hbaVO);
        }
        catch(Exception e){
            LOGGER.error("[ApiBancosHelper][insereBoletosTGFHBA] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
            throw e;
        }
    }

    /**
     * Stamps DHPROCESS on every pending control row of the account, so buscaContasEDIParaEnvioMS
     * stops listing it. Rows added after this update stay pending. Errors are logged, not thrown.
     */
    public static void atualizaRegistroProcessamentoContaEDI(BigDecimal codcta) throws Exception{
        NativeSql sql = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql(" UPDATE TGFCONTROLEDIHBA SET DHPROCESS = :DHPROCESS WHERE CODCTABCOINT = :CODCTABCOINT AND DHPROCESS IS NULL ");
            sql.cleanParameters();
            sql.setNamedParameter("CODCTABCOINT", codcta);
            sql.setNamedParameter("DHPROCESS", TimeUtils.getNow());
            sql.executeUpdate();
        } catch (Exception e) {
            LOGGER.error("[ApiBancosHelper][atualizaRegistroProcessamentoContaEDI] - Erro ao atualizar TGFCONTROLEDIHBA, codcta: "+codcta, e);
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * True when an EDI HBA row (EDI S) has the same NUFIN or the same nosso número. Either match
     * counts, so a different title that shares the nosso número also prevents the insert. A query
     * error returns false.
     */
    private static boolean existeNufinTGFHBA(Map<String, Object> boletoInfo){
        NativeSql sql = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NUFIN FROM TGFHBA WHERE (NUFIN = :NUFIN OR NOSSONUM = :NOSSONUMERO) AND EDI = 'S' ");
            sql.cleanParameters();
            sql.setNamedParameter("NUFIN", boletoInfo.get("nufin"));
            sql.setNamedParameter("NOSSONUMERO", boletoInfo.get("nossoNumero"));
            rs = sql.executeQuery();

            return rs.next();
        }
        catch(Exception e){
            LOGGER.error("[ApiBancosHelper][existeNufinTGFHBA] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
        }
        finally{
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(sql);
        }
        return false;
    }

    /**
     * Request item for boleto/getEmvpix. Jackson serializes it as numeroTituloBeneficiario and
     * numeroTituloCliente.
     */
    public static class ApiBoletoPix {
        private Integer numeroTituloBeneficiario;
        private String numeroTituloCliente;

        public Integer getNumeroTituloBeneficiario() {
            return numeroTituloBeneficiario;
        }

        public String getNumeroTituloCliente() {
            return numeroTituloCliente;
        }

        public void setNumeroTituloBeneficiario(final Integer numeroTituloBeneficiario) {
            this.numeroTituloBeneficiario = numeroTituloBeneficiario;
        }

        public void setNumeroTituloCliente(final String numeroTituloCliente) {
            this.numeroTituloCliente = numeroTituloCliente;
        }
    }

	/**
	 * Posts one page to boleto/getEmvpix and writes each returned emv into Financeiro.EMVPIX,
	 * keyed by numeroTituloBeneficiario. Items missing either value are skipped. A failing item is
	 * printed and the others continue. Null or empty input returns at once, and nothing is thrown
	 * to the caller.
	 */
	private static void setBoletoSemEmvpix(List<ApiBoletoPix> boletosEnviar) {
		if(CollectionUtils.isEmpty(boletosEnviar)) return;
		
		InspetorResponse response = null;
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		ObjectMapper object = new ObjectMapper();
		
		try {
			String jsonStr = object.writeValueAsString(boletosEnviar);
			// Only an ok response is processed. Any other response leaves the titles without EMV
			// until a later call.
			response = apiBancosConnection.doPost(jsonStr, "boleto/getEmvpix");
			
			if(Boolean.TRUE.equals(response.isOk())) {
				JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
				for (JsonElement item : listBoletos) {
					try {
						BigDecimal numeroTituloBeneficiario = JsonUtils.getBigDecimal(item.getAsJsonObject(),"numeroTituloBeneficiario");
						String emv = JsonUtils.getString(item.getAsJsonObject(), "emv");
						
						if(numeroTituloBeneficiario != null && StringUtils.isNotEmpty(emv)) {
							JapeWrapper finDAO = JapeFactory.dao("Financeiro");
							finDAO.prepareToUpdateByPK(numeroTituloBeneficiario)
								.set("EMVPIX", emv)
							.update();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Settles a title from one slip status JSON, following the account's settings. It returns
	 * without change when the title already has DHBAIXA. For accounts with TIPOAPIBOLETO B, the
	 * settlement date is the receipt date when APIBAIXAAUTOMATICA is R, or the credit date when it
	 * is C; baixarTitulo then runs and BAIXAAPI records the success. Otherwise, accounts with
	 * BJBBAIBOLPAG S are settled at the current time through BoletoRapidoHelper. Errors on the B
	 * path are appended to sb and rethrown as CORE_E07766; errors on the other path are only
	 * printed.
	 */
	public static void verificarStatusBoleto(JsonObject boleto,StringBuilder sb) throws Exception {
		JapeWrapper finDAO = JapeFactory.dao("Financeiro");
		// The title and the account must both exist. A missing account makes the reads below
		// throw, and the caller records that failure on the title.
		DynamicVO finVO = finDAO.findByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
		
		JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
		DynamicVO contaVO = contaDAO.findOne("IDAPIBANCO = ?", boleto.get("idapibanco").getAsBigDecimal());
		
		/**
		 * Caso o titulo ja tenha sido baixado ele não ira entrar na verificação abaixo
		 */
		if(finVO.asTimestamp("DHBAIXA") != null) return;
		
		if("B".equals(contaVO.asString("TIPOAPIBOLETO"))) {
			
			// A JSON null amount counts as zero. A key absent altogether makes get return null,
			// and isJsonNull then throws.
			BigDecimal desconto = boleto.get("desconto").isJsonNull() ? BigDecimal.ZERO : boleto.get("desconto").getAsBigDecimal();
			BigDecimal valorJuros = boleto.get("valorJuroMoraRecebido").isJsonNull() ? BigDecimal.ZERO : boleto.get("valorJuroMoraRecebido").getAsBigDecimal();
			BigDecimal valorMulta = boleto.get("valorMultaRecebido").isJsonNull() ? BigDecimal.ZERO : boleto.get("valorMultaRecebido").getAsBigDecimal();
			BigDecimal valorTaxa = BigDecimalUtil.ZERO_VALUE;
			
			// Dates arrive as day.month.year. Replacing the dots with slashes fits the dd/MM/yyyy
			// parser below. A JSON null becomes the empty string, which disables the branch that
			// needs that date.
			String dataRecebimentoTitulo = boleto.get("dataRecebimentoTitulo").isJsonNull() ? "" : boleto.get("dataRecebimentoTitulo").getAsString().replace(".", "/");
			String dataCreditoLiquidacao = boleto.get("dataCreditoLiquidacao").isJsonNull() ? "" : boleto.get("dataCreditoLiquidacao").getAsString().replace(".", "/");
			String apiBaixaAutomatica = contaVO.asString("APIBAIXAAUTOMATICA"); // (R)ealizada ou (C)onfirmada
			String apiConciliacaoAutomatica = contaVO.asString("APICONCILIACAOAUTOMATICA"); // (N)ão conciliar, (R)ealizada, (C)onfirmada
			// SimpleDateFormat is lenient by default, so an out-of-range day rolls over into the
			// next month instead of failing.
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			
			BoletoBaixaAPI boletoApi = new BoletoBaixaAPI();
			boletoApi.setFinVO(finVO);
			boletoApi.setContaVO(contaVO);
			boletoApi.setVlrTaxa(valorTaxa);
			boletoApi.setVlrJuro(valorJuros);
			boletoApi.setVlrMulta(valorMulta);
			boletoApi.setVlrDesconto(desconto);
			
			// Baixa Recebimento
			if(apiBaixaAutomatica.equals("R") && !dataRecebimentoTitulo.equals("")) {
				// Reached only when APIBAIXAAUTOMATICA is R and a receipt date exists. With R and
				// no receipt date, neither branch runs and the title stays open. With C in
				// APICONCILIACAOAUTOMATICA and no credit date, no reconciliation date is set, and
				// baixarTitulo leaves the entry unreconciled.
				java.util.Date newDataRecebimentoTitulo = dateFormat.parse(dataRecebimentoTitulo);
				Timestamp timeStampDataBaixa = new Timestamp(newDataRecebimentoTitulo.getTime());
				Timestamp timeStampDataConciliacao = TimeUtils.getNow(); // Data atual
				
				try {
					boletoApi.setDtBaixa(timeStampDataBaixa);
					
					if(apiConciliacaoAutomatica.equals("N")) { // Não conciliar, data de conciliação é a data atual
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("R")) { // (R)ealizada, faz baixa e conciliação na msm data do recebimento
						timeStampDataConciliacao  = new Timestamp(newDataRecebimentoTitulo.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("C") && !dataCreditoLiquidacao.equals("")) { // (C)onfirmada, faz baixa a data de recebimento e concilia na data de credito
						java.util.Date newDataCreditoLiquidacao = dateFormat.parse(dataCreditoLiquidacao);
						timeStampDataConciliacao = new Timestamp(newDataCreditoLiquidacao.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					}
					
					// BAIXAAPI is written only after baixarTitulo returns.
					baixarTitulo(boletoApi);
					
					if(boleto.get("numeroTituloBeneficiario").getAsBigDecimal() != null) {						
						finDAO.prepareToUpdateByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal())
							.set("BAIXAAPI", MSG_SUCESSO_BAIXA_VIA_API)
						.update();
					}
				} catch (Exception e) {
					// The message is added to sb and then rethrown as CORE_E07766. Only the
					// message text is kept.
					sb.append(e.getMessage());
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07766", new Exception(e.getMessage()));
				}
				
			// Baixa Creditação
			} else if(apiBaixaAutomatica.equals("C") && !dataCreditoLiquidacao.equals("")) {
				// Reached when APIBAIXAAUTOMATICA is C and a credit date exists. The settlement
				// date is the credit date, and both R and C reconcile on that same date.
				java.util.Date newDataCreditoLiquidacao = dateFormat.parse(dataCreditoLiquidacao);
				Timestamp timeStampDataBaixa = new Timestamp(newDataCreditoLiquidacao.getTime());
				Timestamp timeStampDataConciliacao = TimeUtils.getNow(); // Data atual
				
				try {
					boletoApi.setDtBaixa(timeStampDataBaixa);
					
					if(apiConciliacaoAutomatica.equals("N")) { // Não conciliar, data de conciliação é a data atual
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("R")) { // (R)ealizada, concilia na data de credito
						java.util.Date newDatadataRecebimentoTitulo = dateFormat.parse(dataCreditoLiquidacao);
						timeStampDataConciliacao  = new Timestamp(newDatadataRecebimentoTitulo.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("C") && !dataCreditoLiquidacao.equals("")) { // (C)onfirmada, faz baixa/liquidação e concilia na data de credito
						timeStampDataConciliacao = new Timestamp(newDataCreditoLiquidacao.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					}
					
					baixarTitulo(boletoApi);
					
					if(boleto.get("numeroTituloBeneficiario").getAsBigDecimal() != null) {						
						finDAO.prepareToUpdateByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal())
							.set("BAIXAAPI", MSG_SUCESSO_BAIXA_VIA_API)
						.update();
					}
				} catch (Exception e) {
					sb.append(e.getMessage());
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07766", new Exception(e.getMessage()));
				}
			}
			
		} else if("S".equals(contaVO.asString("BJBBAIBOLPAG"))) {
			// Sends the slip's valorAbatimento and discount to BoletoRapidoHelper.baixarTitulo,
			// with now as both dates and a zero value argument. Errors here are printed and
			// swallowed, so processaStatusBoletosApi sees success and deletes the queue row.
			BigDecimal valorAbatimento = boleto.get("valorAbatimento").isJsonNull() ? BigDecimal.ZERO : boleto.get("valorAbatimento").getAsBigDecimal(); 
			BigDecimal desconto = boleto.get("desconto").isJsonNull() ? BigDecimal.ZERO : boleto.get("desconto").getAsBigDecimal();
			BigDecimal valor = BigDecimalUtil.ZERO_VALUE;
			
			try {
				BoletoRapidoHelper.baixarTitulo(finVO, contaVO, TimeUtils.getNow(), TimeUtils.getNow(), valorAbatimento, valor, desconto);
				
				if(boleto.get("numeroTituloBeneficiario").getAsBigDecimal() != null) {						
					finDAO.prepareToUpdateByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal())
						.set("BAIXAAPI", MSG_SUCESSO_BAIXA_VIA_API)
					.update();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the settlement data with BaixaHelper for the title and the current user, then runs
	 * it. Company and account come from the bank account. The posting code is CODLANCBAIXABOLRAP,
	 * or the company's CODLANCBCOREC when that is null. The operation type is
	 * CODTIPOPERBAIXABOLRAP, or the RCBTOPBAIXA parameter when that is null. The slip's interest
	 * and fine are added to the title's own amounts before BaixaHelper.calculaValorBaixa computes
	 * the total.
	 */
	public static void baixarTitulo(BoletoBaixaAPI boletoApi) throws Exception {
		BaixaHelper baixaHelper = new BaixaHelper(boletoApi.getFinVO().asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
		// The settlement is flagged as a quick-slip settlement, with card receipt printing turned
		// off.
		baixaHelper.setImprimirComprovanteCartao(false);
		baixaHelper.setBaixandoBoletoRapido(true);
		// Builds the default settlement data for the settlement date, which is then overridden
		// field by field below.
		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(boletoApi.getDtBaixa(), false);
		dadosBaixa.getDadosAdicionais().setCodEmpresa(boletoApi.getContaVO().asBigDecimal("CODEMP"));
		dadosBaixa.getDadosBancarios().setCodConta(boletoApi.getContaVO().asBigDecimal("CODCTABCOINT"));
		
		//Atribui Lançamento Padrão
		if (boletoApi.getContaVO().asBigDecimal("CODLANCBAIXABOLRAP") == null) {
			// Falls back to the company's financial settings: the title's Empresa, then
			// EmpresaFinanceiro.
			DynamicVO empVO = boletoApi.getFinVO().asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
			dadosBaixa.getDadosBancarios().setCodLancamento(empVO.asBigDecimal("CODLANCBCOREC"));
		} else {
			dadosBaixa.getDadosBancarios().setCodLancamento(boletoApi.getContaVO().asBigDecimal("CODLANCBAIXABOLRAP"));
		}
		
		//Atribui Top
		if (boletoApi.getContaVO().asBigDecimal("CODTIPOPERBAIXABOLRAP") == null) {
			// The parameter is cast to BigDecimal, so it must hold a numeric value.
			BigDecimal topBaixaRecebimentos = (BigDecimal)MGECoreParameter.getParameter("RCBTOPBAIXA");
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixaRecebimentos);
		} else {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(boletoApi.getContaVO().asBigDecimal("CODTIPOPERBAIXABOLRAP"));
		}
		
		//Atribui Conciliação conforme parâmetro na conta
		if (boletoApi.getContaVO().asBoolean("PJBCONBAIXCRED") && boletoApi.getDtConsiliacao() != null) {
			// Either of the two conditions can mark the entry reconciled. Both need a
			// reconciliation date, and when both hold they write the same values.
			dadosBaixa.getDadosBancarios().setConciliado("S");
			dadosBaixa.getDadosBancarios().setDataConciliacao(boletoApi.getDtConsiliacao());
		}
		
		//Atribui Conciliação conforme parâmetro API
		if((boletoApi.getContaVO().asString("APICONCILIACAOAUTOMATICA").equals("R") || boletoApi.getContaVO().asString("APICONCILIACAOAUTOMATICA").equals("C")) && boletoApi.getDtConsiliacao() != null) {
			dadosBaixa.getDadosBancarios().setConciliado("S");
			dadosBaixa.getDadosBancarios().setDataConciliacao(boletoApi.getDtConsiliacao());
		}
		
		// With fin.calcula.valor.liquido.boleta true, the title's VLRDESC is used and the slip's
		// discount is ignored. Otherwise the slip's discount applies. The parameter is unboxed, so
		// it must not be null.
		boolean isParamCalculaVlrLiqBoleto = (Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta");
		BigDecimal desconto = isParamCalculaVlrLiqBoleto ? boletoApi.getFinVO().asBigDecimal("VLRDESC") : boletoApi.getVlrDesconto();
		// Example: title VLRJURO 2.00 plus slip interest 1.50 gives 3.50; VLRMULTA 0 plus a slip
		// fine of 4.00 gives 4.00. A null VLRJURO or VLRMULTA on the title makes add throw.
		BigDecimal juros = boletoApi.getVlrJuro().add(boletoApi.getFinVO().asBigDecimal("VLRJURO"));
		BigDecimal multa = boletoApi.getVlrMulta().add(boletoApi.getFinVO().asBigDecimal("VLRMULTA"));
		
		dadosBaixa.getDadosBancarios().setNumDocumento(boletoApi.getFinVO().asBigDecimal("NUMNOTA"));
		// Amounts are passed to BaixaHelper as doubles. verificarStatusBoleto always passes a fee
		// of zero.
		dadosBaixa.getValoresBaixa().setTaxaAdm(boletoApi.getVlrTaxa().doubleValue());
		dadosBaixa.getValoresBaixa().setVlrMulta(multa.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrJuros(juros.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrDesconto(desconto.doubleValue());
		
		// The total comes from the title's VLRDESDOB, the other taxes already in the settlement
		// data and the title's currency, combined by BaixaHelper.
		dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, boletoApi.getFinVO().asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), boletoApi.getFinVO().asInt("CODMOEDA")));

		baixaHelper.baixar(dadosBaixa);
	}

	/**
	 * Writes a timestamped note into the title's BAIXAAPI: the time, the fixed failure text, then
	 * the exception message, or Erro desconhecido when the message is empty. The note is cut to
	 * 255 characters, so a 300-character note keeps its first 255. Errors are printed and
	 * swallowed.
	 */
	private static void setErroCampoBaixaApi(JapeWrapper finDAO, DynamicVO finVO, Exception erro) {
		try {
			String historico = TimeUtils.getNow("dd/MM/yyyy HH:mm:ss").concat(" ").concat(MSG_ERRO_BAIXA_VIA_API).concat(" ").concat(StringUtils.isEmpty(erro.getMessage()) ? "Erro desconhecido" : erro.getMessage());
			
			finDAO.prepareToUpdateByPK(finVO.getPrimaryKey())
			.set("BAIXAAPI", historico.length() > 255 ? historico.substring(0, 255) : historico)
			.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Makes sure the account has its occurrence header in ConfRegAlteracaoFinanceiro. If there is
	 * none, it creates one with codes 01 (entrada), 02 (baixa) and 03 (exclusão). If one exists,
	 * only its empty codes are filled. It then adds any missing field item among ABATIMENTO,
	 * VLRDESC, DTVENC and ABATIMENTOCAN.
	 */
	public static void criaOcorrencia(DynamicVO vo) throws Exception {
		JapeWrapper ocorrenciaDAO = JapeFactory.dao("ConfRegAlteracaoFinanceiro");
		
		DynamicVO ocorrenciaVO = ocorrenciaDAO.findOne("CODCTABCOINT  = ?", vo.asBigDecimal("CODCTABCOINT"));
		
		// A new header is created with all three codes. An existing header has only its null codes
		// replaced, and values already set are kept.
		if(ocorrenciaVO == null) {
			ocorrenciaVO = criarCabecalho(vo);
		} else {
			// Preenche as ocorrências padrão que estiverem vazias
			ocorrenciaDAO.prepareToUpdateByPK(ocorrenciaVO.getProperty("NUCRAF"))
		
			.set("OCORRENCIA_ENTRADA", ocorrenciaVO.getProperty("OCORRENCIA_ENTRADA") == null ? "01" : ocorrenciaVO.getProperty("OCORRENCIA_ENTRADA"))
			.set("OCORRENCIA_BAIXA", ocorrenciaVO.getProperty("OCORRENCIA_BAIXA") == null ? "02" : ocorrenciaVO.getProperty("OCORRENCIA_BAIXA"))
			.set("OCORRENCIA_EXCLUSAO", ocorrenciaVO.getProperty("OCORRENCIA_EXCLUSAO") == null ? "03" : ocorrenciaVO.getProperty("OCORRENCIA_EXCLUSAO"))
			.update();
		}
		
		// For an existing header, the VO read before the update is used. Only NUCRAF and the item
		// collection are read from it.
		compararItensOcorrencia(ocorrenciaVO);

	}

	/**
	 * Creates the header with the three default codes and returns the same VO that was passed to
	 * createEntity. compararItensOcorrencia then reads NUCRAF and the items from it.
	 */
	private static DynamicVO criarCabecalho(DynamicVO vo) throws Exception{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ocorrenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfRegAlteracaoFinanceiro");
		ocorrenciaVO.setProperty("CODCTABCOINT", vo.asBigDecimal("CODCTABCOINT"));
		ocorrenciaVO.setProperty("OCORRENCIA_BAIXA", "02");
		ocorrenciaVO.setProperty("OCORRENCIA_ENTRADA", "01");
		ocorrenciaVO.setProperty("OCORRENCIA_EXCLUSAO", "03");
		dwfFacade.createEntity("ConfRegAlteracaoFinanceiro", (EntityVO) ocorrenciaVO);
		return ocorrenciaVO;
	}

	/**
	 * Starts from the four required field names and removes each one already present as an item's
	 * NOMECAMPO. Whatever remains is inserted. Example: with items VLRDESC and DTVENC present,
	 * ABATIMENTO and ABATIMENTOCAN are created.
	 */
	private static void compararItensOcorrencia(DynamicVO ocorrenciaVo) throws Exception {
		BigDecimal nucraf = ocorrenciaVo.asBigDecimal("NUCRAF");

		Collection<EntityVO> itens = (Collection) ocorrenciaVo.asCollection("OcorrAlteracaoFinanceiro");
		List<String> itensPermissao = new ArrayList<String>();
		itensPermissao.add("ABATIMENTO");
		itensPermissao.add("VLRDESC");
		itensPermissao.add("DTVENC");
		itensPermissao.add("ABATIMENTOCAN");

		for (EntityVO itemVO: itens) {
			String nomeItem = ((DynamicVO) itemVO).asString("NOMECAMPO");
			
			if (itensPermissao.contains(nomeItem)) {
				itensPermissao.remove(nomeItem);
			}
		}

		if (!itensPermissao.isEmpty() && itensPermissao.size() > 0) {
			inserirPermissoesOcorrencia(itensPermissao, nucraf);
		}
	}

	/**
	 * Each missing field becomes an OcorrAlteracaoFinanceiro item under the header, with
	 * OCORRENCIA 99.
	 */
	private static void inserirPermissoesOcorrencia(List<String> itensPermissao, BigDecimal nucraf) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
		
		for (String item: itensPermissao) {
			DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("OcorrAlteracaoFinanceiro");
			itemVO.setProperty("NUCRAF", nucraf);
			itemVO.setProperty("NOMECAMPO", item);
			itemVO.setProperty("OCORRENCIA", "99");
			dwfFacade.createEntity("OcorrAlteracaoFinanceiro", (EntityVO) itemVO);
		}
	}

	/**
	 * True when the key's value is JSON null or an empty primitive string. An absent key makes get
	 * return null, and the call throws NullPointerException. A non-empty value such as 0 counts as
	 * present.
	 */
	public static Boolean isVazio(JsonObject object,String value) {
		return object.get(value).isJsonNull() || (object.get(value).isJsonPrimitive() && "".equals(object.get(value).getAsString()));
	}

	/**
	 * Links slips that the service holds without a NUFIN to local titles. Each item from
	 * boleto/getBoletoSemNufin that has an agreement, nosso número and due date is searched in
	 * Financeiro by NOSSONUM (without the 000+agreement prefix), account, VLRDESDOB and DTVENC.
	 * Matches are posted back through inserirAlterarBoletoApiBanco without saving returns. Parsing
	 * or lookup failures become CORE_E07281; an IOException from the GET is printed and swallowed.
	 */
	public static void associaBoletos() throws Exception {
		List<ApiBoleto> boletos = new ArrayList<>();
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		try {
			InspetorResponse response = apiBancosConnection.doGet("boleto/getBoletoSemNufin");
			try {
				if (Boolean.TRUE.equals(response.isOk())) {
					JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();

					for (JsonElement item : listBoletos) {
						JsonObject itemBoleto = item.getAsJsonObject();
						// codcta is read from the response item, outside the nested boleto object.
						BigDecimal codcta = itemBoleto.get("codcta").getAsBigDecimal();

						JsonObject boleto = item.getAsJsonObject().get("boleto").getAsJsonObject();
						if (boleto != null && codcta != null && !isVazio(boleto, "numeroConvenio")
								&& !isVazio(boleto, "numeroTituloCliente") && !isVazio(boleto, "dataVencimento")) {
							// Length of the prefix to remove: 000 plus the agreement number.
							// Example: agreement 1234567 gives length 10, so 00012345670000012345
							// leaves 0000012345.
							Integer removedSize = ("000" + boleto.get("numeroConvenio").getAsBigDecimal()).length();
							String nossonumSemAspas = boleto.get("numeroTituloCliente").toString();
							// The JSON text of a string value includes its quotes. The substring
							// removes the first and last character to drop them.
							String nossonum = nossonumSemAspas.substring(1, nossonumSemAspas.length() - 1);
							SimpleDateFormat dataVencimento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// Converts day.month.year into a Timestamp at 00:00 of that day,
							// through a parse, format and parse round trip.
							Timestamp dtVenc = new Timestamp(dataVencimento
									.parse(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.format(new SimpleDateFormat("dd.MM.yyyy")
													.parse(boleto.get("dataVencimento").getAsString())))
									.getTime());

							if (boleto.get("valorOriginal").getAsBigDecimal() != null && dtVenc != null) {
								JapeWrapper finDAO = JapeFactory.dao("Financeiro");
								// All four columns must match exactly, including the value, so a
								// title whose VLRDESDOB differs from valorOriginal is not linked.
								DynamicVO finVO = finDAO.findOne(
										"NOSSONUM = ? AND CODCTABCOINT = ? AND VLRDESDOB = ? AND DTVENC = ?",
										new Object[] { nossonum.substring(removedSize), codcta,
												boleto.get("valorOriginal").getAsBigDecimal(), dtVenc });
								if (finVO != null) {
									ApiBoleto boletoRequest = new ApiBoleto();
									// The full number, with the prefix, is sent back, not the
									// shortened one used for the lookup.
									boletoRequest.setNumeroTituloCliente(boleto.get("numeroTituloCliente").getAsString());
									boletoRequest
											.setNumeroTituloBeneficiario(finVO.asBigDecimalOrZero("NUFIN").intValue());
									boletoRequest.setIdapibanco(boleto.get("idapibanco").getAsInt());
									boletos.add(boletoRequest);
								}
							}
						}
					}

					if (!boletos.isEmpty()) {
						inserirAlterarBoletoApiBanco(boletos, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07281",
						new IllegalStateException(e.getMessage()));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Daily late-interest rate: the partner's PERCJURO when set, else the financial parameter
	 * taxa.diaria.juros.atraso, else 0. Example: a null PERCJURO and a parameter of 0.033 give
	 * 0.033.
	 */
	public static double getTaxaDiariaJuros(DynamicVO parceiroVO) throws Exception {
		double taxaDiariaJuros = 0.0D;
		if (parceiroVO.asBigDecimal("PERCJURO") != null) {
			taxaDiariaJuros = parceiroVO.asDouble("PERCJURO");
		} else {
			taxaDiariaJuros =
					BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso"))
							.doubleValue();
		}

		return taxaDiariaJuros;
	}

	/**
	 * Builds one page of the slip query screen by joining local titles with the service's data.
	 * Local titles come from ApiBancosHelper_queBoletos.sql plus the optional filters. Their
	 * NUFINs and account ids are sent to boleto/buscaBoletosFiltrados, and each returned slip gets
	 * the local note, partner, company and bank added. The service's page object is returned with
	 * an extra boletos array. If no local title is found, an empty JSON object is returned.
	 */
	public static JsonObject getDetailBoletos(JdbcWrapper jdbc, BoletosRequest boletoParams,
			BigDecimal Page) throws Exception {

		List<BoletosResponse> boletosResponse = new ArrayList<>();
		List<BoletosResponse> boletosMeldaRia = new ArrayList<>();
		JsonArray boletos = new JsonArray();
		NativeSql queDisponibilidadeRepo = null;
		JsonObject pageBoletos = new JsonObject();;

		try {
			queDisponibilidadeRepo = new NativeSql(jdbc);
			queDisponibilidadeRepo.setReuseStatements(true);
			queDisponibilidadeRepo.loadSql(ApiBancosHelper.class, "ApiBancosHelper_queBoletos.sql");

			// getContas must be non-null, and an empty collection adds no filter. The list filters
			// are appended as SQL text in the form of comma-separated IN lists.
			if (!boletoParams.getContas().isEmpty() && boletoParams.getContas().size() > 0) {
				StringBuilder queryContas = new StringBuilder();
				queryContas.append(" AND CTA.CODCTABCOINT IN (" + StringUtils.getCollectionCommaSeparated(boletoParams.getContas()) + ")");
				queDisponibilidadeRepo.appendSql(queryContas.toString());
			}

			// Zero and null both mean no filter for NUFIN, note number and partner.
			if (!BigDecimalUtil.isNullOrZero(boletoParams.getNumUnico())) {
				StringBuilder queryNufin = new StringBuilder();
				queryNufin.append(" AND F.NUFIN = " + boletoParams.getNumUnico());
				queDisponibilidadeRepo.appendSql(queryNufin.toString());
			}

			if (!BigDecimalUtil.isNullOrZero(boletoParams.getNumNota())) {
				StringBuilder queryNumNota = new StringBuilder();
				queryNumNota.append(" AND F.NUMNOTA = " + boletoParams.getNumNota());
				queDisponibilidadeRepo.appendSql(queryNumNota.toString());
			}

			if (!BigDecimalUtil.isNullOrZero(boletoParams.getCodParc())) {
				StringBuilder queryCodParc = new StringBuilder();
				queryCodParc.append(" AND P.CODPARC = " + boletoParams.getCodParc());
				queDisponibilidadeRepo.appendSql(queryCodParc.toString());
			}

			if (boletoParams.getBancos() != null && boletoParams.getBancos().size() > 0) {
				StringBuffer queryBancos = new StringBuffer();
				queryBancos.append(" AND CTA.CODBCO IN (" + StringUtils.getCollectionCommaSeparated(boletoParams.getBancos()) + ")");
				queDisponibilidadeRepo.appendSql(queryBancos.toString());
			}

			// Due and issue dates are parsed from day.month.year and reformatted. Settlement dates
			// are passed through as given, with single quotes doubled.
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataVencimentoInicial(), "DTVENC", ">=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataVencimentoFinal(), "DTVENC", "<=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataEmissaoInicial(), "DTNEG", ">=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataEmissaoFinal(), "DTNEG", "<=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataBaixaInicial(), "DHBAIXA", ">=", false);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataBaixaFinal(), "DHBAIXA", "<=", false);

			ResultSet rs = queDisponibilidadeRepo.executeQuery();

			Set<Integer> idApiBancos = new HashSet<>();
			List<BigDecimal> nufins = new ArrayList<>();
			String codParc = null;

			while (rs.next()) {
				BoletosResponse boleto = new BoletosResponse();
				BigDecimal nufin = rs.getBigDecimal("NUFIN");
				// getInt returns 0 for a null IDAPIBANCO, so the > 0 test leaves that title out of
				// the account-id set while its NUFIN is still sent.
				Integer idapibanco = rs.getInt("IDAPIBANCO");
				// Keeps the CGC_CPF of the last row read. It is sent as numeroInscricaoPagador
				// only when a partner filter is set.
				codParc = rs.getString("CGC_CPF");

				boleto.setNumUnico(nufin);
				boleto.setNumNota(rs.getBigDecimal("NUMNOTA"));
				boleto.setNossoNumero(rs.getString("NOSSONUM"));
				boleto.setDthEmissao(rs.getString("DTNEG"));
				boleto.setDthBaixa(rs.getString("DHBAIXA"));
				boleto.setVlrDesd(rs.getBigDecimal("VLRDESDOB"));
				boleto.setParceiro(rs.getInt("CODPARC"));
				boleto.setEmpresa(rs.getInt("CODEMP"));
				boleto.setNomeEmpresa(rs.getString("RAZAOSOCIAL"));
				boleto.setNomeParceiro(rs.getString("NOMEPARC"));
				boleto.setDescricaoBco(rs.getString("DESCRICAOBCO"));
				boleto.setCodBco(rs.getInt("CODBCO"));

				nufins.add(nufin);
				if (idapibanco != null && idapibanco > 0) {
					idApiBancos.add(idapibanco);
				}

				boletosMeldaRia.add(boleto);
			}

			// With no local titles the service is not called and the empty page object is
			// returned.
			if (!boletosMeldaRia.isEmpty() && boletosMeldaRia.size() > 0) {
				BoletosRequest boletoRequestMS = new BoletosRequest();

				boletoRequestMS.setNumeroTituloBeneficiario(nufins);
				boletoRequestMS.setStatus(boletoParams.getStatus());
				boletoRequestMS.setIdApiBanco(idApiBancos);
				boletoRequestMS.setContas(boletoParams.getContas());
				boletoRequestMS.setNumeroTituloCliente(boletoParams.getNumeroTituloCliente());
				boletoRequestMS.setDataVencimentoInicial(boletoParams.getDataVencimentoInicial());
				boletoRequestMS.setDataVencimentoFinal(boletoParams.getDataVencimentoFinal());
				boletoRequestMS.setDataEmissaoInicial(boletoParams.getDataEmissaoInicial());
				boletoRequestMS.setDataEmissaoFinal(boletoParams.getDataEmissaoFinal());
				boletoRequestMS.setDataRegistroInicial(boletoParams.getDataRegistroInicial());
				boletoRequestMS.setDataRegistroFinal(boletoParams.getDataRegistroFinal());
				boletoRequestMS.setDataBaixaInicial(boletoParams.getDataBaixaInicial());
				boletoRequestMS.setDataBaixaFinal(boletoParams.getDataBaixaFinal());

				if (!BigDecimalUtil.isNullOrZero(boletoParams.getCodParc())) {
					boletoRequestMS.setNumeroInscricaoPagador(codParc);
				} else {
					boletoRequestMS.setNumeroInscricaoPagador(null);
				}

				// The page number goes in the page query parameter. getBoletos returns null for a
				// response that is not ok, which leads to CORE_E07237 below.
				pageBoletos = getBoletos(boletoRequestMS, Page);

				if (pageBoletos == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07237", new IllegalStateException(
							"Não foi possível obter os boletos, a resposta do Micro Serviço está nula. Por favor, tente novamente!"));
				}

				// The service's page object must have a content array.
				boletos = pageBoletos.getAsJsonObject().get("content").getAsJsonArray();

				if (boletos != null && boletos.size() > 0) {

					for (JsonElement item : boletos) {
						BoletosResponse boletoResp = new BoletosResponse();
						JsonObject boleto = item.getAsJsonObject();

						// Finds the local title for the slip by NUFIN. null means the service has
						// a slip without a local title.
						BoletosResponse boletoComp = associaBoleto(boleto, boletosMeldaRia);
						String nossonumSemAspas = boleto.get("numeroTituloCliente").toString();
						// The number without quotes is kept whole for NOSSONUMEROCOMPLETO. For
						// local titles of bank code 1 the displayed number drops the 000+agreement
						// prefix, as in associaBoletos.
						String nossonumCompleto = nossonumSemAspas.substring(1, nossonumSemAspas.length() - 1);
						String nossonum = nossonumSemAspas.substring(1, nossonumSemAspas.length() - 1);
						if (boletoComp != null && boletoComp.getCodBco() != null
								&& BANCO.BANCO_BRASIL.getBanco().equals(boletoComp.getCodBco())) {
							Integer removedSize = ("000" + boleto.get("numeroConvenio").getAsBigDecimal()).length();
							nossonum = nossonum.substring(removedSize);
						}

						// Status 100 shows only its description. Any other code shows the code and
						// the description, so status 7 with description X is shown as 7 - X.
						String status = boleto.get("status").getAsInt() != 100
								? boleto.get("status").getAsString() + " - "
										+ boleto.get("descricaoStatus").getAsString()
										: boleto.get("descricaoStatus").getAsString();

						if (!boleto.get("numeroTituloBeneficiario").isJsonNull()) {
							boletoResp.setNumUnico(boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
						} else {
							boletoResp.setNumUnico(null);
						}

						boletoResp.setNossoNumero(nossonum);
						boletoResp.setNossoNumeroCompleto(nossonumCompleto);
						boletoResp.setConvenio(boleto.get("numeroConvenio").getAsString());
						boletoResp.setIdapibanco(boleto.get("idapibanco").getAsInt());
						// Service dates arrive as day.month.year and are shown as dd/MM/yyyy.
						// dataRegistro and boletoId are optional.
						boletoResp.setDthVenc(new SimpleDateFormat("dd/MM/yyyy").format(
								new SimpleDateFormat("dd.MM.yyyy").parse(boleto.get("dataVencimento").getAsString())));
						boletoResp.setDthEmissao(new SimpleDateFormat("dd/MM/yyyy").format(
								new SimpleDateFormat("dd.MM.yyyy").parse(boleto.get("dataEmissao").getAsString())));
						if (boleto.has("dataRegistro") && !boleto.get("dataRegistro").isJsonNull()) {
							boletoResp.setDthRegistro(new SimpleDateFormat("dd/MM/yyyy").format(
									new SimpleDateFormat("dd.MM.yyyy").parse(boleto.get("dataRegistro").getAsString())));
						}
						if (boleto.has("boletoId") && !boleto.get("boletoId").isJsonNull()) {
							boletoResp.setBoletoId(boleto.get("boletoId").getAsBigDecimal());
						}
						boletoResp.setVlrLiquido(boleto.get("valorOriginal").getAsBigDecimal());
						boletoResp.setStatus(status);

						if (boletoComp != null) {
							boletoResp.setNumNota(boletoComp.getNumNota());
							boletoResp.setParceiro(boletoComp.getParceiro());
							boletoResp.setNomeParceiro(boletoComp.getNomeParceiro());

							if (boletoComp.getDthBaixa() != null) {
								// The local settlement time, read as yyyy-MM-dd hh:mm:ss text, is
								// shown as a date only.
								SimpleDateFormat dthBaixa = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
								boletoResp.setDthBaixa(
										new SimpleDateFormat("dd/MM/yyyy").format(dthBaixa.parse(boletoComp.getDthBaixa())));
							}

							boletoResp.setEmpresa(boletoComp.getEmpresa());
							boletoResp.setNomeEmpresa(boletoComp.getNomeEmpresa());
							boletoResp.setDescricaoBco(boletoComp.getDescricaoBco());
							boletoResp.setCodBco(boletoComp.getCodBco());
							boletoResp.setIsFin(true);
							boletoResp.setVlrDesd(boletoComp.getVlrDesd());
						} else {
							boletoResp.setNumNota(null);
							boletoResp.setParceiro(null);
							boletoResp.setNomeParceiro(null);
							boletoResp.setDthBaixa(null);
							boletoResp.setEmpresa(null);
							boletoResp.setNomeEmpresa(null);
							boletoResp.setIsFin(false);
						}

						// When a settlement-date filter is set, slips without a local title are
						// left out, because the local query already applied that filter.
						if ((StringUtils.isNotEmpty(boletoParams.getDataBaixaInicial())
								|| StringUtils.isNotEmpty(boletoParams.getDataBaixaFinal()))
								&& (boletoComp == null)) {
							continue;
						} else {
							boletosResponse.add(boletoResp);
						}

					}

					// Added under boletos. The service's own content array stays in the object as
					// well.
					pageBoletos.add("boletos", converteListaBoletoResponseEmJsonArray(boletosResponse));

					// Verifica se o tamanho de boletos do sistema retornados com os criterios é menor que o tamanho de boletos do Micro Servico
					// Caso seja, o retorno do tamanho dos boletos tem que ser feito com base no retorno do sistema e nao do Micro Servico
					if ((StringUtils.isNotEmpty(boletoParams.getDataBaixaInicial())
							|| StringUtils.isNotEmpty(boletoParams.getDataBaixaFinal()))
							&& (boletosMeldaRia.size() < boletosResponse.size())) {
						// Tamanho da lista de boletos
						pageBoletos.addProperty("totalElements", boletosMeldaRia.size());

						// Número de elementos retornandos na página atual
						JsonObject pageable = pageBoletos.getAsJsonObject("pageable");
						// The counters are recalculated from the local count: the page holds
						// min(size, total minus offset) items, and the page count is total divided
						// by size, rounded up. Example: 23 local titles, size 10 and offset 20
						// give 3 elements and 3 pages.
						int offset = pageable.get("offset").getAsInt();
						int numberOfElements = Math.min(pageBoletos.get("size").getAsInt(),
								boletosMeldaRia.size() - offset);
						pageBoletos.addProperty("numberOfElements", numberOfElements);

						// Número de páginas
						double totalPages = (double) boletosMeldaRia.size() / pageBoletos.get("size").getAsInt();
						pageBoletos.addProperty("totalPages", (int) Math.ceil(totalPages));
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queDisponibilidadeRepo);
		}
		// On IOException the page object built so far is returned, which may be the initial empty
		// object.
		return pageBoletos;
	}

	/**
	 * Appends AND column operator converttodatetime('...') when the date is non-empty. With
	 * convertDateTime, day.month.year becomes year-month-day 00:00:00. Without it, the text is
	 * used as given, with single quotes doubled. A malformed date throws ParseException when
	 * conversion is requested.
	 */
	private static void appendDateFilter(NativeSql queDisponibilidadeRepo, String date, String column,
			String operator, boolean convertDateTime) throws ParseException {
		if (StringUtils.isNotEmpty(date)) {
			SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd.MM.yyyy");
			String formattedDate = convertDateTime
					? "converttodatetime('"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateTimeFormatter.parse(date)) + "')"
							: "converttodatetime('" + date.replace("'", "''") + "')";
							queDisponibilidadeRepo.appendSql(" AND " + column + " " + operator + " " + formattedDate);
		}
	}

	/**
	 * Finds the local title whose NUFIN equals the slip's numeroTituloBeneficiario and returns a
	 * copy of its display fields. Returns null when the slip has no NUFIN or no title matches.
	 * BigDecimal.equals also compares scale, so 10 and 10.0 do not match.
	 */
	public static BoletosResponse associaBoleto(JsonObject boleto, List<BoletosResponse> boletosMeldaRia) {
		BoletosResponse boletoResponse = new BoletosResponse();

		for (BoletosResponse boletoRow : boletosMeldaRia) {
			if (!boleto.get("numeroTituloBeneficiario").isJsonNull()
					&& boleto.get("numeroTituloBeneficiario").getAsBigDecimal().equals(boletoRow.getNumUnico())) {

				boletoResponse.setNumNota(boletoRow.getNumNota());
				boletoResponse.setDthBaixa(boletoRow.getDthBaixa());
				boletoResponse.setParceiro(boletoRow.getParceiro());
				boletoResponse.setNomeParceiro(boletoRow.getNomeParceiro());
				boletoResponse.setEmpresa(boletoRow.getEmpresa());
				boletoResponse.setNomeEmpresa(boletoRow.getNomeEmpresa());
				boletoResponse.setDescricaoBco(boletoRow.getDescricaoBco());
				boletoResponse.setCodBco(boletoRow.getCodBco());
				boletoResponse.setVlrDesd(boletoRow.getVlrDesd());

				return boletoResponse;
			}

		}

		return null;
	}

	/**
	 * Posts the filter to boleto/buscaBoletosFiltrados with the page as a query parameter. Returns
	 * the parsed page object, or null when the response is not ok. An IOException becomes
	 * CORE_E07282, and pagina must be non-null.
	 */
	public static JsonObject getBoletos(BoletosRequest boletoRequest, BigDecimal pagina) throws Exception {
		InspetorResponse response = null;
		JsonObject content = null;
		String jsonStr = "";
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		ObjectMapper object = new ObjectMapper();

		try {
			jsonStr = object.writeValueAsString(boletoRequest);
			Map<String, String> params = new HashMap<>();
			params.put("page", pagina.toString());

			response = apiBancosConnection.doPost(jsonStr, "boleto/buscaBoletosFiltrados", params);

			if (Boolean.TRUE.equals(response.isOk())) {
				content = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();
			}
			return content;

		} catch (IOException e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07282",
					new IllegalStateException(e.getMessage()));
		}
	}

    /**
     * Retorna o histórico de envio do boleto consultado na API de bancos
     */
    public static List<HistoricoBoletosResponse> getHistoricoBoletos(String nossoNumero, BigDecimal codBanco, BigDecimal boletoId) throws Exception {
        // Reads the send log of one slip from logEnvio/{nossoNumero}, optionally filtered by
        // bancoId and boletoId. Each item's logEnvio object becomes one entry, and its status is
        // shown as code - description. A missing or null field in any item raises CORE_E07283 for
        // the whole call. An IOException from the connection returns an empty list.
        InspetorResponse response = null;
        JsonArray listHistoricosBoleto = new JsonArray();
        List<HistoricoBoletosResponse> historicosBoletoResponse = new ArrayList<HistoricoBoletosResponse>();
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        try {
            Map<String, String> params = new HashMap<>();
            if (codBanco != null) {
                params.put("bancoId", codBanco.toString());
            }
            if (boletoId != null) {
                params.put("boletoId", boletoId.toString());
            }

            // nossoNumero is concatenated into the path as given. The optional filters go in as
            // query parameters.
            response = apiBancosConnection.doGet("logEnvio/" + nossoNumero, params);
            try {
                if (Boolean.TRUE.equals(response.isOk())) {
                    listHistoricosBoleto = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
                    if (listHistoricosBoleto.size() > 0) {
                        for (JsonElement item : listHistoricosBoleto) {
                            HistoricoBoletosResponse historicoBoletoResp = new HistoricoBoletosResponse();
                            JsonObject historicoBoleto = item.getAsJsonObject().get("logEnvio").getAsJsonObject();
                            historicoBoletoResp.setDthEvento(historicoBoleto.get("dhocorrencia").getAsString());
                            historicoBoletoResp.setDescricaoEvento(historicoBoleto.get("mensagem").getAsString());
                            historicoBoletoResp.setRetornoBanco(historicoBoleto.get("stacktrace").getAsString());
                            historicoBoletoResp.setSituacao(historicoBoleto.get("descricaoSituacao").getAsString());
                            historicoBoletoResp.setStatus(historicoBoleto.get("status").getAsString() + " - " + historicoBoleto.get("descricaoStatus").getAsString());
                            historicoBoletoResp.setTipoEvento(historicoBoleto.get("tipoEvento").getAsString());
                            historicosBoletoResponse.add(historicoBoletoResp);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07283", new IllegalStateException(e.getMessage()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return historicosBoletoResponse;
    }

    /**
     * Downloads contas/file and returns the body as bytes in the platform's default charset.
     * Returns null when the response is not ok or has no body. An exception from the GET itself
     * propagates unwrapped, because it sits outside the try.
     */
    public static byte[] buscaConteudoFile() throws Exception {
        InspetorResponse response = null;
        byte[] bytes = null;
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        response = apiBancosConnection.doGet("contas/file");
        try {
            if (Boolean.TRUE.equals(response.isOk())) {
                String body = response.getResponseBody();
                if (body != null) {
                    bytes = body.getBytes();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07283", new IllegalStateException(e.getMessage()));
        }
        return bytes;
    }

    /**
     * Reconciles each registered account with the database type of this installation. For each
     * IDAPIBANCO it reads contas/{id}. If the service still has the account as NAO_REGISTRADA, it
     * posts the account's data again with the local type. If the service has a different type, the
     * local account loses IDAPIBANCO and gets STATUSAPI N. Returns the registry name from
     * RegistroBaseHelper.
     */
    public static String verificarRegistroBase(JdbcWrapper jdbcWrapper) throws Exception {
        ResultSet rsContas = getSaldoDiasReal(jdbcWrapper, "ApiBancosHelper_queContas.sql");
        ArrayList<BigDecimal> contas = new ArrayList<>();
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        try {
            while (rsContas.next()) {
                // getInt returns 0 for a null column, so such an account is queried as contas/0.
                Integer idApiBanco = rsContas.getInt("IDAPIBANCO");
                contas.add(BigDecimal.valueOf(idApiBanco));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!contas.isEmpty()) {
            for (BigDecimal idApiBanco : contas) {
                JsonObject jsonObject = null;
                try {
                    // Read again for each account. valueOf throws for an unknown name, and since
                    // that is not an IOException it ends the method.
                    Integer tipoBaseSK = TIPO_BASE.valueOf(RegistroBaseHelper.getRegistroBase()).getTipoBase();
                    Integer tipoBaseNaoRegistrada = TIPO_BASE.NAO_REGISTRADA.getTipoBase();
                    // When this installation is itself NAO_REGISTRADA, every account is skipped
                    // and nothing is sent.
                    if (tipoBaseNaoRegistrada.equals(tipoBaseSK)) {
                        continue;
                    }
                    InspetorResponse response = apiBancosConnection.doGet("contas/" + idApiBanco);
                    try {
                        if (Boolean.TRUE.equals(response.isOk())) {
                            jsonObject = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();

                            // The response needs a non-empty id and tipobase before anything is
                            // compared.
                            if (Boolean.FALSE.equals(isVazio(jsonObject, "id"))
                                && Boolean.FALSE.equals(isVazio(jsonObject, "tipobase"))) {
                                Integer tipoBaseApi = jsonObject.get("tipobase").getAsInt();

                                if (tipoBaseNaoRegistrada.equals(tipoBaseApi)) {
                                    // Copies the service's own account fields, including its
                                    // client id and secret, into the new post. Only tipobase (the
                                    // local value) and descredenciar false are new.
                                    JsonObject contaBaseVazia = new JsonObject();
                                    contaBaseVazia.addProperty("codbco", jsonObject.get("codbco").getAsBigDecimal());
                                    contaBaseVazia.addProperty("codage", jsonObject.get("codage").getAsBigDecimal());
                                    contaBaseVazia.addProperty("codcta", jsonObject.get("codcta").getAsBigDecimal());
                                    contaBaseVazia.addProperty("codctabco", jsonObject.get("codctabco").getAsBigDecimal());
                                    contaBaseVazia.addProperty("convenio", jsonObject.get("convenio").getAsBigDecimal());
                                    contaBaseVazia.addProperty("carteira", jsonObject.get("carteira").getAsBigDecimal());
                                    contaBaseVazia.addProperty("variacao", jsonObject.get("variacao").getAsBigDecimal());
                                    contaBaseVazia.addProperty("modalidade", jsonObject.get("modalidade").getAsBigDecimal());
                                    contaBaseVazia.addProperty("ultnumbol", jsonObject.get("ultnumbol").getAsBigDecimal());
                                    contaBaseVazia.addProperty("statusapi", jsonObject.get("statusapi").getAsString());
                                    contaBaseVazia.addProperty("tipobase", tipoBaseSK);
                                    contaBaseVazia.addProperty("descredenciar", false);
                                    contaBaseVazia.addProperty("clientid", jsonObject.get("clientid").getAsString());
                                    contaBaseVazia.addProperty("clientsecret", jsonObject.get("clientsecret").getAsString());
                                    contaBaseVazia.addProperty("idparceiro", jsonObject.get("idparceiro").getAsBigDecimal());
                                    contaBaseVazia.addProperty("nomeparc", jsonObject.get("nomeparc").getAsString());
                                    // The response of this post is not read.
                                    apiBancosConnection.doPost(contaBaseVazia.toString(), "contas");

                                } else {
                                    if (!tipoBaseSK.equals(tipoBaseApi)) {
                                        // The local account is found by the codcta the service
                                        // returned.
                                        JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
                                        ((FluidUpdateVO) ((FluidUpdateVO) contaDAO.prepareToUpdateByPK(jsonObject.get("codcta").getAsBigDecimal())
                                            .set("IDAPIBANCO", null)).set("STATUSAPI", "N")).update();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07489", new IllegalStateException(e.getMessage()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return RegistroBaseHelper.getRegistroBase();
    }

    /**
     * Parses a comma-separated list of integers: 1,33,341 gives [1, 33, 341], and null gives an
     * empty list. Spaces or empty items make Integer.parseInt throw NumberFormatException.
     */
    public static Collection converteStringToArraylist(String input) {
        Collection<Integer> list = new ArrayList<>();
        if (input != null) {
            String[] strArray = input.split(",");
            for (int i = 0; i < strArray.length; i++) {
                list.add(Integer.parseInt(strArray[i]));
            }
        }
        return list;
    }

    /**
     * Registers hybrid slips (slip plus Pix) and writes the returned EMV text into the caller's
     * maps. The input is split into pages of 25, each page's NUFINs get full slip payloads from
     * ConfigBoletoApiHelper, and each page is posted through registroBoletoHibridoMS on one
     * session and JDBC connection. The maps must hold NUFIN as BigDecimal and NOSSONUM as String,
     * and EMVPIX is added to them in place. Errors are printed and swallowed.
     */
    public static void registraBoletoHibridoApi(Collection<Map<String, Object>> boletosPix) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            // Copied into a List because splitAnyList pages a List.
            List<Map<String, Object>> boletosImprimir = new ArrayList<>(boletosPix);
            List<List<Map<String, Object>>> list = ListUtil.splitAnyList(boletosImprimir, 25);
            for (List<Map<String, Object>> boletosPaginados : list) {
                Collection<BigDecimal> nufins = new ArrayList<>();
                Map<BigDecimal, String> configBoletoMap = new HashMap<>();
                List<ApiBoleto> boletosEnviar = new ArrayList<>();
                for (Map<String, Object> boleto : boletosPaginados) {
                    // configBoletoMap gives ConfigBoletoApiHelper the nosso número to use for each
                    // NUFIN.
                    nufins.add((BigDecimal) boleto.get("NUFIN"));
                    configBoletoMap.put((BigDecimal) boleto.get("NUFIN"), (String) boleto.get("NOSSONUM"));
                }
                boletosEnviar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbc, EntityFacadeFactory.getDWFFacade(), nufins, configBoletoMap, false);
                if (!boletosEnviar.isEmpty()) {
                    // Passes the whole boletosPix collection, not just this page, so the EMV match
                    // searches every map.
                    registroBoletoHibridoMS(jdbc, boletosEnviar, boletosPix);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Posts to boleto/registraBoletoFullConfig. For each returned item with a boleto object it
     * updates the HBA row through atualizarRetorno. When NUFIN and emv are both present, it puts
     * EMVPIX into every input map whose NUFIN matches as text. A per-item error is printed and the
     * other items continue.
     */
    private static void registroBoletoHibridoMS(JdbcWrapper jdbc, List<ApiBoleto> boletosEnviar, Collection<Map<String, Object>> boletosPix) throws Exception {
        InspetorResponse response = null;
        String jsonStr;
        ObjectMapper Obj = new ObjectMapper();
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        try {
            jsonStr = Obj.writeValueAsString(boletosEnviar);
            printFromDebug(String.format("Enviando os boletos hibridos para o MS"));
            printFromDebug(String.format("Request: %s ", jsonStr));
            String pathApi = "boleto/registraBoletoFullConfig";

            response = apiBancosConnection.doPost(jsonStr, pathApi);
            printFromDebug(String.format("Response: %s ", response.getResponseBody()));

            if (response.isOk()) {
                JsonArray listBoletos = new JsonParser().parse(response.getResponseBody().toString()).getAsJsonArray();
                if (listBoletos.size() > 0) {
                    for (JsonElement item : listBoletos) {
                        String emv = null;
                        String nufin = null;
                        try {
                            JsonObject itemObj = JsonUtils.parseJsonObject(item);
                            JsonObject boleto = JsonUtils.getJsonObject(itemObj, "boleto");
                            String mensagem = JsonUtils.getString(itemObj, "message");
                            if (StringUtils.isEmpty(boleto)) {
                                continue;
                            }
                            nufin = JsonUtils.getString(boleto, "numeroTituloBeneficiario");
                            emv = JsonUtils.getString(boleto, "emv");

                            // HBA is updated before the EMV check, so an answer without emv still
                            // records its status.
                            atualizarRetorno(jdbc, boletosEnviar, boleto, mensagem);

                            if (StringUtils.isEmpty(nufin) || StringUtils.isEmpty(emv)) {
                                continue;
                            }

                            // Compares the map's NUFIN through toString with the JSON string
                            // value.
                            for (Map<String, Object> boletoImprimir : boletosPix) {
                                if (nufin.equals(boletoImprimir.get("NUFIN").toString())) {
                                    boletoImprimir.put("EMVPIX", emv);
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("[Boleto Hibrido] Não foi possível atualizar o boleto com NUFIN = ".concat(StringUtils.isNotEmpty(nufin) ? nufin : ""));
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[Boleto Hibrido] Não foi possível enviar os boletos para o MS");
            e.printStackTrace();
        }
    }

    /**
     * Updates the HBA rows of the sent slips whose NUFIN matches the returned
     * numeroTituloBeneficiario: STATUS E, STATUSENVIO P, STATUSBANCO the returned status,
     * DHENVIOAPI now and MSGERRO the message. NUFIN is compared as text against the Integer's
     * toString. getIdHba must be set on every matching slip.
     */
    private static void atualizarRetorno(JdbcWrapper jdbcWrapper, List<ApiBoleto> boletosEnviar, JsonObject boleto, String msg) throws Exception {
        NativeSql queUpdateHba = null;
        try {
            for (ApiBoleto item : boletosEnviar) {
                if (boleto.get("numeroTituloBeneficiario").getAsString().equals(item.getNumeroTituloBeneficiario().toString())) {
                    queUpdateHba = new NativeSql(jdbcWrapper);
                    queUpdateHba.appendSql("UPDATE TGFHBA SET STATUS=:STATUS, STATUSENVIO=:STATUSENVIO, STATUSBANCO=:STATUSBANCO, DHENVIOAPI=:DHENVIOAPI, MSGERRO=:MSGERRO WHERE ID=:ID");
                    queUpdateHba.setNamedParameter("STATUS", "E");
                    queUpdateHba.setNamedParameter("STATUSENVIO", "P");
                    queUpdateHba.setNamedParameter("MSGERRO", msg);
                    queUpdateHba.setNamedParameter("STATUSBANCO", boleto.get("status").getAsInt());
                    queUpdateHba.setNamedParameter("DHENVIOAPI", TimeUtils.getNow());
                    queUpdateHba.setNamedParameter("ID", item.getIdHba().intValue());
                    queUpdateHba.executeUpdate();
                }
            }
        } finally {
            NativeSql.releaseResources(queUpdateHba);
        }
    }

    /**
     * Writes to the id log under ApiBancosHelper only when the parameter api.bancos.modo.debug is
     * on and the message is not empty. The parameter is read on every call. Messages are cut to
     * 3900 characters, so a 5000-character response keeps its first 3900.
     */
    private static void printFromDebug(String mensagem) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("api.bancos.modo.debug")) {
            if (StringUtils.getEmptyAsNull(mensagem) != null) {
                if (mensagem.length() > 3900) {
                    mensagem = mensagem.substring(0, 3900);
                }
                LogIdUtils.addLog("ApiBancosHelper", mensagem);
            }
        }
    }

    /**
     * Turns each response bean into a JSON object with uppercase keys. Gson's addProperty stores a
     * null value as JsonNull, so unset fields still appear, with null.
     */
    private static JsonArray converteListaBoletoResponseEmJsonArray(List<ApiBancosHelper.BoletosResponse> boletosResponse) {
        JsonArray boletos = new JsonArray();
        for (ApiBancosHelper.BoletosResponse boleto : boletosResponse) {
            JsonObject itemlist = new JsonObject();
            itemlist.addProperty("BOLETOID", boleto.getBoletoId());
            itemlist.addProperty("NUMUNICO", boleto.getNumUnico());
            itemlist.addProperty("NUMNOTA", boleto.getNumNota());
            itemlist.addProperty("NOSSONUMERO", boleto.getNossoNumero());
            itemlist.addProperty("DTHVENC", boleto.getDthVenc());
            itemlist.addProperty("DTHEMISSAO", boleto.getDthEmissao());
            itemlist.addProperty("DTHREGISTRO", boleto.getDthRegistro());
            itemlist.addProperty("VLRDESD", boleto.getVlrDesd());
            itemlist.addProperty("VLRLIQUIDO", boleto.getVlrLiquido());
            itemlist.addProperty("STATUS", boleto.getStatus());
            itemlist.addProperty("PARCEIRO", boleto.getParceiro());
            itemlist.addProperty("NOMEPARC", boleto.getNomeParceiro());
            itemlist.addProperty("DTHBAIXA", boleto.getDthBaixa());
            itemlist.addProperty("EMPRESA", boleto.getEmpresa());
            itemlist.addProperty("NOMEEMPRESA", boleto.getNomeEmpresa());
            itemlist.addProperty("ISFIN", boleto.getIsFin());
            itemlist.addProperty("CONVENIO", boleto.getConvenio());
            itemlist.addProperty("IDAPIBANCO", boleto.getIdapibanco());
            itemlist.addProperty("DESCRICAOBCO", boleto.getDescricaoBco());
            itemlist.addProperty("CODBCO", boleto.getCodBco());
            itemlist.addProperty("NOSSONUMEROCOMPLETO", boleto.getNossoNumeroCompleto());
            boletos.add(itemlist);
        }
        return boletos;
    }

    /**
     * Returns page pageNumber (counting from 1) of pageSize items as a subList view of the input,
     * or an empty list when the page is past the end. Example: 23 items, size 10, page 3 gives
     * indexes 20 to 22, and page 4 gives an empty list. Page 0 gives a negative start, and subList
     * then throws.
     */
    public static List<Map<String, Object>> getListaPagina(List<Map<String, Object>> todosBoletos, int pageSize, int pageNumber) {
        int startIndex = (pageNumber - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, todosBoletos.size());

        if (startIndex >= todosBoletos.size()) {
            return new ArrayList<>(); // Retorna uma lista vazia se a página estiver fora dos limites
        }

        // subList is a view, so later changes to the source list are visible through the page.
        return todosBoletos.subList(startIndex, endIndex);
    }

    /**
     * Page count rounded up: 23 items at 10 per page give 3, and 0 items give 0. A pageSize of 0
     * gives Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
     */
    public static int calcularQuantPaginas(int totalItems, int pageSize) {
        return (int) Math.ceil((double) totalItems / pageSize);
    }

    /**
     * One send-log entry, filled by getHistoricoBoletos. status holds the code and the description
     * joined by ' - '.
     */
    public static class HistoricoBoletosResponse {
        private String dthEvento;
        private String descricaoEvento;
        private String retornoBanco;
        private String status;
        private String tipoEvento;
        private String situacao;

        public String getDthEvento() {
            return dthEvento;
        }

        public void setDthEvento(String dthEvento) {
            this.dthEvento = dthEvento;
        }

        public String getDescricaoEvento() {
            return descricaoEvento;
        }

        public void setDescricaoEvento(String descricaoEvento) {
            this.descricaoEvento = descricaoEvento;
        }

        public String getRetornoBanco() {
            return retornoBanco;
        }

        public void setRetornoBanco(String retornoBanco) {
            this.retornoBanco = retornoBanco;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTipoEvento() {
            return tipoEvento;
        }

        public void setTipoEvento(String tipoEvento) {
            this.tipoEvento = tipoEvento;
        }

        public String getSituacao() {
            return situacao;
        }

        public void setSituacao(String situacao) {
            this.situacao = situacao;
        }
    }

	// region RESPONSES
	public static class BoletosResponse {
		/**
		 * Row of the query screen, used both for the local titles read in getDetailBoletos and for
		 * the merged result. isFin tells whether a local title was found. nossoNumero is the
		 * number shown on screen, and nossoNumeroCompleto keeps the service's full value.
		 */
		private BigDecimal numUnico;
		private BigDecimal numNota;
		private String nossoNumero;
		private String dthVenc;
		private String dthEmissao;
		private String dthRegistro;
		private String dthBaixa;
		private BigDecimal vlrDesd;
		private BigDecimal vlrLiquido;
		private String status;
		private Integer parceiro;
		private String nomeParceiro;
		private Integer empresa;
		private String nomeEmpresa;
		private Boolean isFin;
		private String convenio;
		private Integer idapibanco;
		private String descricaoBco;
		private Integer codBco;
		private BigDecimal boletoId;
		private String nossoNumeroCompleto;

		public String getNossoNumeroCompleto() {
			return nossoNumeroCompleto;
		}

		public void setNossoNumeroCompleto(String nossoNumeroCompleto) {
			this.nossoNumeroCompleto = nossoNumeroCompleto;
		}

		public BigDecimal getNumUnico() {
			return numUnico;
		}

		public void setNumUnico(BigDecimal numUnico) {
			this.numUnico = numUnico;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public String getNossoNumero() {
			return nossoNumero;
		}

		public void setNossoNumero(String nossoNumero) {
			this.nossoNumero = nossoNumero;
		}

		public String getDthVenc() {
			return dthVenc;
		}

		public void setDthVenc(String dthVenc) {
			this.dthVenc = dthVenc;
		}

		public String getDthEmissao() {
			return dthEmissao;
		}

		public void setDthEmissao(String dthEmissao) {
			this.dthEmissao = dthEmissao;
		}

		public String getDthRegistro() {
			return dthRegistro;
		}

		public void setDthRegistro(String dthRegistro) {
			this.dthRegistro = dthRegistro;
		}

		public String getDthBaixa() {
			return dthBaixa;
		}

		public void setDthBaixa(String dthBaixa) {
			this.dthBaixa = dthBaixa;
		}

		public BigDecimal getVlrDesd() {
			return vlrDesd;
		}

		public void setVlrDesd(BigDecimal vlrDesd) {
			this.vlrDesd = vlrDesd;
		}

		public BigDecimal getVlrLiquido() {
			return vlrLiquido;
		}

		public void setVlrLiquido(BigDecimal vlrLiquido) {
			this.vlrLiquido = vlrLiquido;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Integer getParceiro() {
			return parceiro;
		}

		public void setParceiro(Integer parceiro) {
			this.parceiro = parceiro;
		}

		public String getNomeParceiro() {
			return nomeParceiro;
		}

		public void setNomeParceiro(String nomeParceiro) {
			this.nomeParceiro = nomeParceiro;
		}

		public Integer getEmpresa() {
			return empresa;
		}

		public void setEmpresa(Integer empresa) {
			this.empresa = empresa;
		}

		public String getNomeEmpresa() {
			return nomeEmpresa;
		}

		public void setNomeEmpresa(String nomeEmpresa) {
			this.nomeEmpresa = nomeEmpresa;
		}

		public Boolean getIsFin() {
			return isFin;
		}

		public void setIsFin(Boolean isFin) {
			this.isFin = isFin;
		}

		public String getConvenio() {
			return convenio;
		}

		public void setConvenio(String convenio) {
			this.convenio = convenio;
		}

		public Integer getIdapibanco() {
			return idapibanco;
		}

		public void setIdapibanco(Integer idapibanco) {
			this.idapibanco = idapibanco;
		}

		public void setDescricaoBco(String descricaoBco) { this.descricaoBco = descricaoBco; }

		public String getDescricaoBco() { return descricaoBco; }

		public Integer getCodBco() { return codBco; }

		public void setCodBco(Integer codBco) { this.codBco = codBco; }

		public BigDecimal getBoletoId() {
			return boletoId;
		}

		public void setBoletoId(BigDecimal boletoId) {
			this.boletoId = boletoId;
		}
	}

	/**
	 * Slip payload that Jackson serializes for the send, reprocess, EDI and hybrid posts. The
	 * getter names set the JSON keys (getIsApi gives isApi), so renaming a getter changes the body
	 * sent. statusEnvio, tipoEnvio, sequencia and idHba carry local queue state read by setup and
	 * the return handlers, and they are serialized as well.
	 */
	public static class ApiBoleto {
		private Integer id;
		private Integer idapibanco;
		private Integer numeroConvenio;
		private Integer numeroCarteira;
		private Integer numeroVariacaoCarteira;
		private Integer codigoModalidade;
		private String dataEmissao;
		private String dataVencimento;
		private Double valorOriginal;
		private Double valorAbatimento;
		private Integer quantidadeDiasProtesto;
		private Integer quantidadeDiasNegativacao;
		private Integer orgaoNegativador;
		private String indicadorAceiteTituloVencido;
		private Integer numeroDiasLimiteRecebimento;
		private Integer status;
		private String codigoAceite;
		private Integer codigoTipoTitulo;
		private String descricaoTipoTitulo;
		private String indicadorPermissaoRecebimentoParcial;
		/**
		 * Holds the title's NUFIN as an Integer. Callers convert from BigDecimal with intValue,
		 * which keeps only the int range.
		 */
		private Integer numeroTituloBeneficiario;
		private String campoUtilizacaoBeneficiario;
		/**
		 * The nosso número as sent, already carrying the 000+agreement prefix for bank code 1.
		 */
		private String numeroTituloCliente;
		private String mensagemBloquetoOcorrencia;
		private String indicadorPix;
		private Desconto desconto;
		private Desconto segundoDesconto;
		private Desconto terceiroDesconto;
		private JurosMora jurosMora;
		private Multa multa;
		private Pagador pagador;
		private BeneficiarioFinal beneficiarioFinal;
		/**
		 * Copied from the RAF or HBA STATUS and TIPOENVIO. filtrarBoletosEmissaoHBA and
		 * processaBoleto branch on these values.
		 */
		private String statusEnvio;
		private String campoEnvio;
		private String tipoEnvio;
		private BigDecimal sequencia;
		/**
		 * Key of the HBA row that the answer is written to. The return handlers unbox it.
		 */
		private Integer idHba;
		private BigDecimal numNota;
		private BigDecimal idParceiro;
		private String nomeParceiro;
		private String nroDocumento;
		/**
		 * isApi, contabilizarDias and isPadraoMeldaria are boxed Booleans, so null is distinct from
		 * false. Unboxing an unset one in an if condition throws NullPointerException.
		 */
		private Boolean isApi;
		private Integer  instrucaoProtesto;
		private Integer  instrucaoNegativacao;
		private Boolean contabilizarDias;
		private String vendaMais;
		private Boolean isPadraoMeldaria;

		public Integer getId() {
			return id;
		}

		public Integer getIdapibanco() {
			return idapibanco;
		}

		public Integer getNumeroConvenio() {
			return numeroConvenio;
		}

		public Integer getNumeroCarteira() {
			return numeroCarteira;
		}

		public Integer getNumeroVariacaoCarteira() {
			return numeroVariacaoCarteira;
		}

		public Integer getCodigoModalidade() {
			return codigoModalidade;
		}

		public String getDataEmissao() {
			return dataEmissao;
		}

		public String getDataVencimento() {
			return dataVencimento;
		}

		public Double getValorOriginal() {
			return valorOriginal;
		}

		public Double getValorAbatimento() {
			return valorAbatimento;
		}

		public Integer getQuantidadeDiasProtesto() {
			return quantidadeDiasProtesto;
		}

		public Integer getQuantidadeDiasNegativacao() {
			return quantidadeDiasNegativacao;
		}

		public Integer getOrgaoNegativador() {
			return orgaoNegativador;
		}

		public String getIndicadorAceiteTituloVencido() {
			return indicadorAceiteTituloVencido;
		}

		public Integer getNumeroDiasLimiteRecebimento() {
			return numeroDiasLimiteRecebimento;
		}

		public Integer getStatus() {
			return status;
		}

		public String getCodigoAceite() {
			return codigoAceite;
		}

		public Integer getCodigoTipoTitulo() {
			return codigoTipoTitulo;
		}

		public String getDescricaoTipoTitulo() {
			return descricaoTipoTitulo;
		}

		public String getIndicadorPermissaoRecebimentoParcial() {
			return indicadorPermissaoRecebimentoParcial;
		}

		public Integer getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}

		public String getCampoUtilizacaoBeneficiario() {
			return campoUtilizacaoBeneficiario;
		}

		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}

		public String getMensagemBloquetoOcorrencia() {
			return mensagemBloquetoOcorrencia;
		}

		public String getIndicadorPix() {
			return indicadorPix;
		}

		public Desconto getDesconto() {
			return desconto;
		}

		public Desconto getSegundoDesconto() {
			return segundoDesconto;
		}

		public Desconto getTerceiroDesconto() {
			return terceiroDesconto;
		}

		public JurosMora getJurosMora() {
			return jurosMora;
		}

		public Multa getMulta() {
			return multa;
		}

		public Pagador getPagador() {
			return pagador;
		}

		public BeneficiarioFinal getBeneficiarioFinal() {
			return beneficiarioFinal;
		}

		public String getStatusEnvio() {
			return statusEnvio;
		}

		public String getCampoEnvio() {
			return campoEnvio;
		}

		public String getTipoEnvio() {
			return tipoEnvio;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public Integer getIdHba() {
			return idHba;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public BigDecimal getIdParceiro() {
			return idParceiro;
		}

		public String getNomeParceiro() {
			return nomeParceiro;
		}

		public String getNroDocumento() {
			return nroDocumento;
		}

		public Boolean getIsApi() {
			return isApi;
		}

		public Integer getInstrucaoProtesto() {
			return instrucaoProtesto;
		}

		public Integer getInstrucaoNegativacao() {
			return instrucaoNegativacao;
		}

		public Boolean getContabilizarDias() {
			return contabilizarDias;
		}

		public String getVendaMais() {
			return vendaMais;
		}

		public Boolean getIsPadraoMeldaria() {
			return isPadraoMeldaria;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setIdapibanco(final Integer idapibanco) {
			this.idapibanco = idapibanco;
		}

		public void setNumeroConvenio(final Integer numeroConvenio) {
			this.numeroConvenio = numeroConvenio;
		}

		public void setNumeroCarteira(final Integer numeroCarteira) {
			this.numeroCarteira = numeroCarteira;
		}

		public void setNumeroVariacaoCarteira(final Integer numeroVariacaoCarteira) {
			this.numeroVariacaoCarteira = numeroVariacaoCarteira;
		}

		public void setCodigoModalidade(final Integer codigoModalidade) {
			this.codigoModalidade = codigoModalidade;
		}

		public void setDataEmissao(final String dataEmissao) {
			this.dataEmissao = dataEmissao;
		}

		public void setDataVencimento(final String dataVencimento) {
			this.dataVencimento = dataVencimento;
		}

		public void setValorOriginal(final Double valorOriginal) {
			this.valorOriginal = valorOriginal;
		}

		public void setValorAbatimento(final Double valorAbatimento) {
			this.valorAbatimento = valorAbatimento;
		}

		public void setQuantidadeDiasProtesto(final Integer quantidadeDiasProtesto) {
			this.quantidadeDiasProtesto = quantidadeDiasProtesto;
		}

		public void setQuantidadeDiasNegativacao(final Integer quantidadeDiasNegativacao) {
			this.quantidadeDiasNegativacao = quantidadeDiasNegativacao;
		}

		public void setOrgaoNegativador(final Integer orgaoNegativador) {
			this.orgaoNegativador = orgaoNegativador;
		}

		public void setIndicadorAceiteTituloVencido(final String indicadorAceiteTituloVencido) {
			this.indicadorAceiteTituloVencido = indicadorAceiteTituloVencido;
		}

		public void setNumeroDiasLimiteRecebimento(final Integer numeroDiasLimiteRecebimento) {
			this.numeroDiasLimiteRecebimento = numeroDiasLimiteRecebimento;
		}

		public void setStatus(final Integer status) {
			this.status = status;
		}

		public void setCodigoAceite(final String codigoAceite) {
			this.codigoAceite = codigoAceite;
		}

		public void setCodigoTipoTitulo(final Integer codigoTipoTitulo) {
			this.codigoTipoTitulo = codigoTipoTitulo;
		}

		public void setDescricaoTipoTitulo(final String descricaoTipoTitulo) {
			this.descricaoTipoTitulo = descricaoTipoTitulo;
		}

		public void setIndicadorPermissaoRecebimentoParcial(final String indicadorPermissaoRecebimentoParcial) {
			this.indicadorPermissaoRecebimentoParcial = indicadorPermissaoRecebimentoParcial;
		}

		public void setNumeroTituloBeneficiario(final Integer numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}

		public void setCampoUtilizacaoBeneficiario(final String campoUtilizacaoBeneficiario) {
			this.campoUtilizacaoBeneficiario = campoUtilizacaoBeneficiario;
		}

		public void setNumeroTituloCliente(final String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}

		public void setMensagemBloquetoOcorrencia(final String mensagemBloquetoOcorrencia) {
			this.mensagemBloquetoOcorrencia = mensagemBloquetoOcorrencia;
		}

		public void setIndicadorPix(final String indicadorPix) {
			this.indicadorPix = indicadorPix;
		}

		public void setDesconto(final Desconto desconto) {
			this.desconto = desconto;
		}

		public void setSegundoDesconto(final Desconto segundoDesconto) {
			this.segundoDesconto = segundoDesconto;
		}

		public void setTerceiroDesconto(final Desconto terceiroDesconto) {
			this.terceiroDesconto = terceiroDesconto;
		}

		public void setJurosMora(final JurosMora jurosMora) {
			this.jurosMora = jurosMora;
		}

		public void setMulta(final Multa multa) {
			this.multa = multa;
		}

		public void setPagador(final Pagador pagador) {
			this.pagador = pagador;
		}

		public void setBeneficiarioFinal(final BeneficiarioFinal beneficiarioFinal) {
			this.beneficiarioFinal = beneficiarioFinal;
		}

		public void setStatusEnvio(final String statusEnvio) {
			this.statusEnvio = statusEnvio;
		}

		public void setCampoEnvio(final String campoEnvio) {
			this.campoEnvio = campoEnvio;
		}

		public void setTipoEnvio(final String tipoEnvio) {
			this.tipoEnvio = tipoEnvio;
		}

		public void setSequencia(final BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public void setIdHba(final Integer idHba) {
			this.idHba = idHba;
		}

		public void setNumNota(final BigDecimal numNota) {
			this.numNota = numNota;
		}

		public void setIdParceiro(final BigDecimal idParceiro) {
			this.idParceiro = idParceiro;
		}

		public void setNomeParceiro(final String nomeParceiro) {
			this.nomeParceiro = nomeParceiro;
		}

		public void setNroDocumento(final String nroDocumento) {
			this.nroDocumento = nroDocumento;
		}

		public void setIsApi(final Boolean isApi) {
			this.isApi = isApi;
		}

		public void setInstrucaoProtesto(final Integer instrucaoProtesto) {
			this.instrucaoProtesto = instrucaoProtesto;
		}

		public void setInstrucaoNegativacao(final Integer instrucaoNegativacao) {
			this.instrucaoNegativacao = instrucaoNegativacao;
		}

		public void setContabilizarDias(final Boolean contabilizarDias) {
			this.contabilizarDias = contabilizarDias;
		}

		public void setVendaMais(final String vendaMais) { this.vendaMais = vendaMais; }

		public void setIsPadraoMeldaria(Boolean isPadraoMeldaria) { this.isPadraoMeldaria = isPadraoMeldaria; }
	}

	/**
	 * Final beneficiary block nested in the slip payload.
	 */
	public static class BeneficiarioFinal {

		private Integer id;
		private Integer tipoInscricao;
		private String numeroInscricao;
		private String nome;
	
		public Integer getId() {
			return id;
		}

		public Integer getTipoInscricao() {
			return tipoInscricao;
		}

		public String getNumeroInscricao() {
			return numeroInscricao;
		}

		public String getNome() {
			return nome;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipoInscricao(final Integer tipoInscricao) {
			this.tipoInscricao = tipoInscricao;
		}

		public void setNumeroInscricao(final String numeroInscricao) {
			this.numeroInscricao = numeroInscricao;
		}

		public void setNome(final String nome) {
			this.nome = nome;
		}

	}

	/**
	 * Discount block. The slip payload holds up to three, as desconto, segundoDesconto and
	 * terceiroDesconto.
	 */
	public static class Desconto {

		private Integer id;
		private Integer tipo;
		private String dataExpiracao;
		private Double porcentagem;
		private Double valor;
	
		public Integer getId() {
			return id;
		}

		public Integer getTipo() {
			return tipo;
		}

		public String getDataExpiracao() {
			return dataExpiracao;
		}

		public Double getPorcentagem() {
			return porcentagem;
		}

		public Double getValor() {
			return valor;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipo(final Integer tipo) {
			this.tipo = tipo;
		}

		public void setDataExpiracao(final String dataExpiracao) {
			this.dataExpiracao = dataExpiracao;
		}

		public void setPorcentagem(final Double porcentagem) {
			this.porcentagem = porcentagem;
		}

		public void setValor(final Double valor) {
			this.valor = valor;
		}

	}

	// region REQUESTS

	public static class BoletosRequest {

		/**
		 * Filter of the query screen and, rebuilt inside getDetailBoletos, the body posted to
		 * boleto/buscaBoletosFiltrados. numeroTituloBeneficiario and idApiBanco are filled only on
		 * the rebuilt copy, from the local titles.
		 */
		private List<BigDecimal> numeroTituloBeneficiario;
		private Set<Integer> idApiBanco;
		private Collection<Integer> status;
		private Collection<Integer> contas;
		private BigDecimal numUnico;
		private BigDecimal numNota;
		private BigDecimal codParc;
		private String numeroTituloCliente;
		private String dataVencimentoInicial;
		private String dataVencimentoFinal;
		private String dataEmissaoInicial;
		private String dataEmissaoFinal;
		private String dataRegistroInicial;
		private String dataRegistroFinal;
		private String dataBaixaInicial;
		private String dataBaixaFinal;
		private String numeroInscricaoPagador;
		private Collection<Integer> bancos;
	
		public List<BigDecimal> getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}

		public void setNumeroTituloBeneficiario(List<BigDecimal> numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}

		public Collection<Integer> getStatus() {
			return status;
		}

		public void setStatus(Collection<Integer> status) {
			this.status = status;
		}

		public Set<Integer> getIdApiBanco() {
			return idApiBanco;
		}

		public void setIdApiBanco(Set<Integer> idApiBanco) {
			this.idApiBanco = idApiBanco;
		}

		public Collection<Integer> getContas() {
			return contas;
		}

		public void setContas(Collection<Integer> contas) {
			this.contas = contas;
		}

		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}

		public void setNumeroTituloCliente(String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}

		public String getDataVencimentoInicial() {
			return dataVencimentoInicial;
		}

		public void setDataVencimentoInicial(String dataVencimentoInicial) {
			this.dataVencimentoInicial = dataVencimentoInicial;
		}

		public String getDataVencimentoFinal() {
			return dataVencimentoFinal;
		}

		public void setDataVencimentoFinal(String dataVencimentoFinal) {
			this.dataVencimentoFinal = dataVencimentoFinal;
		}

		public String getDataEmissaoInicial() {
			return dataEmissaoInicial;
		}

		public void setDataEmissaoInicial(String dataEmissaoInicial) {
			this.dataEmissaoInicial = dataEmissaoInicial;
		}

		public String getDataEmissaoFinal() {
			return dataEmissaoFinal;
		}

		public void setDataEmissaoFinal(String dataEmissaoFinal) {
			this.dataEmissaoFinal = dataEmissaoFinal;
		}

		public String getDataRegistroInicial() {
			return dataRegistroInicial;
		}

		public void setDataRegistroInicial(String dataRegistroInicial) {
			this.dataRegistroInicial = dataRegistroInicial;
		}

		public String getDataRegistroFinal() {
			return dataRegistroFinal;
		}

		public void setDataRegistroFinal(String dataRegistroFinal) {
			this.dataRegistroFinal = dataRegistroFinal;
		}

		public String getNumeroInscricaoPagador() {
			return numeroInscricaoPagador;
		}

		public void setNumeroInscricaoPagador(String numeroInscricaoPagador) {
			this.numeroInscricaoPagador = numeroInscricaoPagador;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public BigDecimal getNumUnico() {
			return numUnico;
		}

		public void setNumUnico(BigDecimal numUnico) {
			this.numUnico = numUnico;
		}

		public Collection<Integer> getBancos() {
			return bancos;
		}

		public void setBancos(Collection<Integer> bancos) {
			this.bancos = bancos;
		}

		public String getDataBaixaInicial() {
			return dataBaixaInicial;
		}

		public void setDataBaixaInicial(String dataBaixaInicial) {
			this.dataBaixaInicial = dataBaixaInicial;
		}

		public String getDataBaixaFinal() {
			return dataBaixaFinal;
		}

		public void setDataBaixaFinal(String dataBaixaFinal) {
			this.dataBaixaFinal = dataBaixaFinal;
		}
	}

	/**
	 * Status-query bean with NUFINs, status codes and an account id. Jackson writes the last one
	 * under the key ipApiBanco.
	 */
	public static class StatusRequest {

		private List<Integer> nufins;
		private int[] status;
		private Integer ipApiBanco;

		public List<Integer> getNufins() {
			return nufins;
		}

		public void setNufins(List<Integer> nufins) {
			this.nufins = nufins;
		}

		public int[] getStatus() {
			return status;
		}

		public void setStatus(int[] status) {
			this.status = status;
		}

		public Integer getIpApiBanco() { return ipApiBanco; }

		public void setIpApiBanco(Integer ipApiBanco) { this.ipApiBanco = ipApiBanco; }
	}

	/**
	 * Cancellation item sent to boleto/cancelar. idHba is the HBA row updated with the answer.
	 * getBoletoCancelaMS fills every field and turns a null vendaMais into N.
	 */
	public static class ApiBoletoCancela {
		private Integer idapibanco;
		private Integer numeroTituloBeneficiario;
		private String numeroTituloCliente;
		private String statusEnvio;
		private String tipoEnvio;
		private Integer idHba;
		private String vendaMais;


		public Integer getIdapibanco() {
			return idapibanco;
		}

		public void setIdapibanco(Integer idapibanco) {
			this.idapibanco = idapibanco;
		}

		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}

		public void setNumeroTituloCliente(String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}

		public Integer getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}

		public void setNumeroTituloBeneficiario(Integer numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}

		public String getStatusEnvio() {
			return statusEnvio;
		}

		public void setStatusEnvio(String statusEnvio) {
			this.statusEnvio = statusEnvio;
		}

		public String getTipoEnvio() {
			return tipoEnvio;
		}

		public void setTipoEnvio(String tipoEnvio) {
			this.tipoEnvio = tipoEnvio;
		}

		public Integer getIdHba() {
			return idHba;
		}

		public void setIdHba(Integer idHba) {
			this.idHba = idHba;
		}

		public String getVendaMais() {
			return vendaMais;
		}

		public void setVendaMais(String vendaMais) {
			this.vendaMais = vendaMais;
		}
	}

	/**
	 * Fine block of the slip payload: type, date, number of days, percentage and fixed value.
	 */
	public static class Multa {
		private Integer id;
		private Integer tipo;
		private String data;
		private Integer qtdDiasMulta;
		private Double porcentagem;
		private Double valor;

		public Integer getId() {
			return this.id;
		}

		public Integer getTipo() {
			return this.tipo;
		}

		public String getData() {
			return this.data;
		}

		public Integer getQtdDiasMulta() {
			return this.qtdDiasMulta;
		}

		public Double getPorcentagem() {
			return this.porcentagem;
		}

		public Double getValor() {
			return this.valor;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipo(final Integer tipo) {
			this.tipo = tipo;
		}

		public void setData(final String data) {
			this.data = data;
		}

		public void setQtdDiasMulta(final Integer qtdDiasMulta) {
			this.qtdDiasMulta = qtdDiasMulta;
		}

		public void setPorcentagem(final Double porcentagem) {
			this.porcentagem = porcentagem;
		}

		public void setValor(final Double valor) {
			this.valor = valor;
		}
	}

	/**
	 * Late-interest block of the slip payload, with the same shape as the fine block.
	 */
	public static class JurosMora {
		private Integer id;
		private Integer tipo;
		private String data;
		private Integer qtdDiasJuros;
		private Double porcentagem;
		private Double valor;

		public Integer getId() {
			return this.id;
		}

		public Integer getTipo() {
			return this.tipo;
		}

		public String getData() {
			return this.data;
		}

		public Integer getQtdDiasJuros() {
			return this.qtdDiasJuros;
		}

		public Double getPorcentagem() {
			return this.porcentagem;
		}

		public Double getValor() {
			return this.valor;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipo(final Integer tipo) {
			this.tipo = tipo;
		}

		public void setData(final String data) {
			this.data = data;
		}

		public void setQtdDiasJuros(final Integer qtdDiasJuros) {
			this.qtdDiasJuros = qtdDiasJuros;
		}

		public void setPorcentagem(final Double porcentagem) {
			this.porcentagem = porcentagem;
		}

		public void setValor(final Double valor) {
			this.valor = valor;
		}
	}

	/**
	 * Payer block with registration and address fields.
	 */
	public static class Pagador {
		private Integer id;
		private Integer tipoInscricao;
		private String numeroInscricao;
		private String nome;
		private String endereco;
		private String cep;
		private String cidade;
		private String bairro;
		private String uf;
		private String telefone;
		/**
		 * A String here, while the slip payload's idParceiro is a BigDecimal.
		 */
		private String idparceiro;

		public Integer getId() {
			return this.id;
		}

		public Integer getTipoInscricao() {
			return this.tipoInscricao;
		}

		public String getNumeroInscricao() {
			return this.numeroInscricao;
		}

		public String getNome() {
			return this.nome;
		}

		public String getEndereco() {
			return this.endereco;
		}

		public String getCep() {
			return this.cep;
		}

		public String getCidade() {
			return this.cidade;
		}

		public String getBairro() {
			return this.bairro;
		}

		public String getUf() {
			return this.uf;
		}

		public String getTelefone() {
			return this.telefone;
		}

		public String getIdparceiro() {
			return this.idparceiro;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipoInscricao(final Integer tipoInscricao) {
			this.tipoInscricao = tipoInscricao;
		}

		public void setNumeroInscricao(final String numeroInscricao) {
			this.numeroInscricao = numeroInscricao;
		}

		public void setNome(final String nome) {
			this.nome = nome;
		}

		public void setEndereco(final String endereco) {
			this.endereco = endereco;
		}

		public void setCep(final String cep) {
			this.cep = cep;
		}

		public void setCidade(final String cidade) {
			this.cidade = cidade;
		}

		public void setBairro(final String bairro) {
			this.bairro = bairro;
		}

		public void setUf(final String uf) {
			this.uf = uf;
		}

		public void setTelefone(final String telefone) {
			this.telefone = telefone;
		}

		public void setIdparceiro(final String idparceiro) {
			this.idparceiro = idparceiro;
		}
	}

	/**
	 * Carrier between verificarStatusBoleto and baixarTitulo: the title and account VOs, the
	 * settlement and reconciliation dates, and the slip's fee, interest, fine and discount.
	 * vlrJuro and vlrMulta must be non-null, because baixarTitulo adds the title's amounts to
	 * them.
	 */
	public static class BoletoBaixaAPI {
		private DynamicVO finVO;
		private DynamicVO contaVO;
		private Timestamp dtBaixa;
		private Timestamp dtConsiliacao;
		private BigDecimal vlrTaxa;
		private BigDecimal vlrJuro;
		private BigDecimal vlrMulta;
		private BigDecimal vlrDesconto;

		public DynamicVO getFinVO() {
			return finVO;
		}

		public void setFinVO(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public DynamicVO getContaVO() {
			return contaVO;
		}

		public void setContaVO(DynamicVO contaVO) {
			this.contaVO = contaVO;
		}

		public Timestamp getDtBaixa() {
			return dtBaixa;
		}

		public void setDtBaixa(Timestamp dtBaixa) {
			this.dtBaixa = dtBaixa;
		}

		public Timestamp getDtConsiliacao() {
			return dtConsiliacao;
		}

		public void setDtConsiliacao(Timestamp dtConsiliacao) {
			this.dtConsiliacao = dtConsiliacao;
		}

		public BigDecimal getVlrTaxa() {
			return vlrTaxa;
		}

		public void setVlrTaxa(BigDecimal vlrTaxa) {
			this.vlrTaxa = vlrTaxa;
		}

		public BigDecimal getVlrJuro() {
			return vlrJuro;
		}

		public void setVlrJuro(BigDecimal vlrJuro) {
			this.vlrJuro = vlrJuro;
		}

		public BigDecimal getVlrMulta() {
			return vlrMulta;
		}

		public void setVlrMulta(BigDecimal vlrMulta) {
			this.vlrMulta = vlrMulta;
		}

		public BigDecimal getVlrDesconto() {
			return vlrDesconto;
		}

		public void setVlrDesconto(BigDecimal vlrDesconto) {
			this.vlrDesconto = vlrDesconto;
		}
	}

	/**
	 * Bean with the text fields codigo, versao, mensagem and ocorrencia.
	 */
	public static class HistoricoBoletoResponseErro {
		private String codigo;
		private String versao;
		private String mensagem;
		private String ocorrencia;

		public String getCodigo() {
			return codigo;
		}

		public void setCodigo(String codigo) {
			this.codigo = codigo;
		}

		public String getVersao() {
			return versao;
		}

		public void setVersao(String versao) {
			this.versao = versao;
		}

		public String getMensagem() {
			return mensagem;
		}

		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}

		public String getOcorrencia() {
			return ocorrencia;
		}

		public void setOcorrencia(String ocorrencia) {
			this.ocorrencia = ocorrencia;
		}
	}

	/**
	 * Integer codes 0 to 3 for emission, alteration, write-off or cancellation, and bank return
	 * events, read through getTipoEvento.
	 */
	public enum TIPO_EVENTO {
		EMISSAO(0), ALTERACAO(1), BAIXA_CANCELAMENTO(2), RETORNO_BANCO(3);

		private Integer tipoEvento;

		private TIPO_EVENTO(Integer tipoEvento) {
			this.tipoEvento = tipoEvento;
		}

		public Integer getTipoEvento() {
			return tipoEvento;
		}
	}
}
