/*
 * Runs credit queries against a remote bureau service and turns the stored results into display
 * blocks. novaConsulta builds a fixed-width request from JSON configuration (buildParametersUrl),
 * posts it over HTTPS (consultaUrlSerasa) and hands the raw reply to ProcessadorSerasa, which
 * persists it and returns a consultation number. The display methods read the persisted tables by
 * that number and append Form, Grid, MultiLayout and Custom blocks to a DataResult, mostly through
 * buildForm, the buildGrid overloads and buildGridTable. State crosses calls in two fields:
 * homologacao, set while building the request and read when picking the endpoint, and the static
 * tipoRelato, set by buscaInfGerais and read by montaRetornoRelato.
 */
package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jdom.Element;

import meldaria.crypt.Base64;
import java.util.LinkedHashMap;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Field;
import br.com.meldaria.modelcore.comercial.serasa.dto.Form;
import br.com.meldaria.modelcore.comercial.serasa.dto.Group;
import br.com.meldaria.modelcore.comercial.serasa.dto.GroupedForm;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import com.meldaria.util.BigDecimalUtil;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.FieldCustom;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooter;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooterField;
import br.com.meldaria.modelcore.comercial.serasa.dto.LineGroupBuilder;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueFooterReducer;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueGetter;
import java.sql.SQLException;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.RangeInadimplencia;
import java.util.List;
import java.sql.Timestamp;
import java.util.LinkedList;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import java.sql.Types;
import java.util.Locale;
import br.com.meldaria.modelcore.comercial.serasa.dto.QuadroPojo;
import com.meldaria.util.CollectionUtils;
import java.util.HashSet;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.comercial.serasa.dto.DadosConsulta;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import br.com.meldaria.modelcore.comercial.serasa.dto.ColunaPojo;

public class ConsultaSerasaHelper {
	/**
	 * Ids of the three configuration resources that buildParametersUrl reads: the mandatory one
	 * holding credentials and the environment flag, the optional one holding per-query options,
	 * and the job variant used when usaConfJob is on. buildParametersUrl passes the same strings
	 * to getConfig as literals, so renaming a resource means changing both places.
	 */
	private static final String RESOURCEID_CONFIG = "configuracao.serasa";
	private static final String RESOURCEID_CONFIG_GLOBAL = "configuracao.serasa.sup";
	private static final String RESOURCEID_CONFIG_JOB = "configuracao.serasa.job";
	/**
	 * Chooses the test endpoint over production inside consultaUrlSerasa. It is assigned only in
	 * buildParametersUrl from the global configuration, so a request string must be built before a
	 * connection is opened; novaConsulta keeps that order. A freshly constructed helper starts
	 * with false and would use production.
	 */
	private boolean homologacao;
	/**
	 * Display patterns for dates on the card, in alert texts and in the consultation-data block.
	 * The second pattern adds the time of day and is used only for the consultation timestamp.
	 */
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Report-type codes as stored in TIPRELATO. The branching methods compare tipoRelato against
	 * the literal "1" to decide between the split summary/individual tables and the single
	 * combined table.
	 */
	private static final String RELATO_ANALITICO = "1";
	private static final String RELATO_SINTETICO = "2";
    /**
     * When true, buildParametersUrl takes both the credentials and the option set from the job
     * configuration resource instead of the global and per-query ones. Set through setUsaConfJob
     * before calling novaConsulta.
     */
    private boolean usaConfJob = false;
	/**
	 * Report type copied from the TIPRELATO column by buscaInfGerais and read by
	 * montaRetornoRelato, which passes it to the helpers that branch on "1". Because the field is
	 * static, every instance sees the last value any instance wrote, and buscaInfGerais must run
	 * for the current consultation before montaRetornoRelato.
	 */
	private static String tipoRelato = "";
	/**
	 * Optional host overrides for the test and production endpoints, loaded once in the
	 * constructor. An empty value makes consultaUrlSerasa use its built-in host for that
	 * environment; only the host part is replaced, never the path.
	 */
	private String paramUrlHomologacao = "";
	private String paramUrlproducao = "";
    
    /**
     * Reads both endpoint-host parameters at construction time, so a parameter change is seen only
     * by helpers created after it. Parameter read failures propagate as the declared Exception.
     */
    public ConsultaSerasaHelper() throws Exception{
    	paramUrlHomologacao = MGECoreParameter.getParameterAsString("mge.url.request.serasa.homologacao");
		paramUrlproducao = MGECoreParameter.getParameterAsString("mge.url.request.serasa.producao");
	}

	/**
	 * Runs a new query end to end. The request string is built first, which also settles
	 * homologacao, then posted; the reply map holds one entry keyed by the Base64 of
	 * "endpoint|body". ProcessadorSerasa optionally saves the request string and then persists the
	 * reply together with product, document, partner and prospect, returning the new consultation
	 * number that callers use for every display method below.
	 */
	public BigDecimal novaConsulta(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, String cpfCnpj, String produtoSerasa, BigDecimal codParc, BigDecimal codPap, BigDecimal codUsuLogado) throws MGEModelException, Exception, IOException {
		// Parameter flag: when on, the outgoing fixed-width request string is written out through
		// the processor before the reply is processed, so a saved file always matches what was
		// sent.
		boolean salvarArquivo = MGECoreParameter.getParameterAsBoolean("mge.salvar.arquivo.serasa");
		BigDecimal nuConsulta;
		Map<String, String> retornoSerasa;
		// Must precede consultaUrlSerasa: apart from building the request it loads the
		// configuration that sets homologacao and validates that credentials exist, raising a
		// registered error before any network traffic when they are missing.
		String queryUrl = buildParametersUrl(dwfEntityFacade, codUsuLogado,cpfCnpj, produtoSerasa);
		retornoSerasa = consultaUrlSerasa(queryUrl);
		ProcessadorSerasa processor = new ProcessadorSerasa();
		if (salvarArquivo) {
			processor.gravarArquivo(queryUrl,  false);
		}
		nuConsulta = processor.processar(jdbc, dwfEntityFacade, retornoSerasa, produtoSerasa, cpfCnpj, codParc, codPap);
		return nuConsulta;
	}
	
	/**
	 * Returns the newest consultation for the subject that is still valid, or null. The key has a
	 * fixed precedence: codParc, then codProspect, then the document. The MAX subquery picks the
	 * highest number for that key and the date test is applied to that single row afterwards, so
	 * when the newest consultation has expired the result is null even if an older one would still
	 * be valid.
	 */
	public BigDecimal getUltConsulta(JdbcWrapper jdbc, String cpfCnpj, BigDecimal codParc, BigDecimal codProspect) throws Exception {
		BigDecimal nuConsulta = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
		sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUCONSULTA");
		sql.appendSql("  FROM TSERACS");
		sql.appendSql(" WHERE ");
		
		// The outer filter limits rows to the subject; the subquery below repeats the same column
		// so that MAX is taken over that subject only. Both blocks must keep the same precedence
		// or the outer and inner rows could refer to different subjects.
		if (codParc != null) {
			sql.appendSql("CODPARC =:CODPARC");
		} else if (codProspect != null) {
			sql.appendSql("CODPAP =:CODPAP");
		} else {
			sql.appendSql("DOCUMENTO =:CPFCNPJ");
		}

		sql.appendSql(" AND NUCONSULTA = ");
		sql.appendSql("(SELECT MAX (NUCONSULTA) AS CONSULTA ");
		sql.appendSql("   FROM TSERACS ");
		sql.appendSql(" WHERE ");
		
		// Parameters are bound here once per name; a named parameter used twice in the text fills
		// both placeholders, so the outer block does not bind again.
		if (codParc != null) {
			sql.appendSql("CODPARC =:CODPARC");
			sql.setNamedParameter("CODPARC", codParc);
		} else if (codProspect != null) {
			sql.appendSql("CODPAP =:CODPAP");
			sql.setNamedParameter("CODPAP", codProspect);
		} else {
			sql.appendSql("DOCUMENTO =:CPFCNPJ");
			sql.setNamedParameter("CPFCNPJ", cpfCnpj);
		}
		
		sql.appendSql(" )");
		// onlydate(dbDate()) compares against the database's current date without its time part,
		// so a consultation whose DTLIMITE is today still counts as valid.
		sql.appendSql(" AND DTLIMITE >= onlydate(dbDate())");
		rs = sql.executeQuery();
			if (rs.next()) {
				nuConsulta = rs.getBigDecimal("NUCONSULTA");
			}
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is wrapped and registered under a fixed error code
			// before being rethrown, so callers always receive the registered form.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03520", new Exception(e));
		} finally {
			// Runs whether or not the query succeeded; both the statement wrapper and the result
			// set are released.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return nuConsulta;
	}
	
	/**
	 * Posts the request as a single form field named p and returns a one-entry map from the Base64
	 * of "endpoint|body" to the raw reply text. The endpoint depends on homologacao and the
	 * optional host parameters. HTTP 500 and reply-read failures raise registered errors;
	 * connection-level IOExceptions become a message listing likely causes plus the endpoint
	 * without query string, with the original exception attached as cause.
	 */
	private Map<String, String> consultaUrlSerasa(String queryUrl) throws Exception {
		StringBuffer body = null;
		BufferedReader reader = null;
		int statusHttp;
		String strURL = null;
		InputStream inputStream;
		HttpsURLConnection conn = null;

		Map<String, String> resposta = new HashMap<String, String>();
		// Relies on homologacao having been set by buildParametersUrl for the same helper; the two
		// branches differ only in host default and path segment.
		if (homologacao) {

			// A configured host is trimmed and inserted between the scheme and the fixed
			// environment path, so the parameter must contain only a host name, optionally with
			// port.
			if (StringUtils.isNotEmpty(paramUrlHomologacao)) {
				strURL = "https://"+ StringUtils.trim(paramUrlHomologacao) + "/Homologa/consultahttps";
			} else {
				strURL = "https://mqlinuxext.serasa.com.br/Homologa/consultahttps";
			}
		} else {
			if (StringUtils.isNotEmpty(paramUrlproducao)) {
				strURL = "https://"+ StringUtils.trim(paramUrlproducao) + "/Prod/consultahttps";
			} else {
				strURL = "https://sitenet43.serasa.com.br/Prod/consultahttps";
			}
		}
		
		// Forces TLS 1.2 with the default trust managers (certificates are validated)
		try {
		    // setDefaultSSLSocketFactory is a static, process-wide setting: every
		    // HttpsURLConnection opened afterwards in the JVM uses this TLSv1.2 context, not only
		    // this request. If creating the context fails, the previous default factory stays in
		    // effect and the request proceeds.
		    SSLContext sc = SSLContext.getInstance("TLSv1.2");
		    sc.init(null, null, new SecureRandom());
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e1) {}

		DataOutputStream dos = null;
		// The whole fixed-width string, spaces included, is URL-encoded into one form value so
		// every position reaches the service unchanged; URLEncoder turns each space into "+", so
		// two blanks travel as "++".
		String encodedParamUrl = URLEncoder.encode(queryUrl, "UTF-8");
		String parametros = "p=" + encodedParamUrl;
		URL url = new URL(strURL);

		try {
			// setDoOutput enables sending a request body, and the form content type matches the
			// "p=..." payload written below; caching is disabled so every query reaches the
			// service.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.connect();
			// writeBytes sends only the low byte of each char, which is exact here because the
			// URL-encoded payload contains only ASCII characters.
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(parametros);
			dos.flush();
			// Only status 500 is handled here. Other statuses of 400 or more make getInputStream
			// throw, and that failure is reported through the reply-read error below together with
			// the endpoint.
			statusHttp = conn.getResponseCode();
			if (statusHttp == 500) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03522",
						new Exception("Houve um erro de execu\u00e7\u00e3o no servi\u00e7o. Mensagem obtida: " + conn.getResponseMessage()));
			}
			// Collects the decoded chunks; from this point body is never null, so the ternary in
			// the map entry always stores the text.
			body = new StringBuffer();
			try {
				inputStream = conn.getInputStream();
				// Reads in 1024-byte chunks and decodes each as ISO-8859-1. Because that charset
				// maps exactly one byte to one char, splitting the stream at arbitrary chunk
				// boundaries cannot break a character.
				byte[] buf = new byte[1024];
				int length;
				while ((length = inputStream.read(buf)) > 0) {
					body.append(new String(buf, 0, length, "ISO-8859-1"));
				}
			} catch (Exception e1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06548",
						new Exception("Falha ao ler resposta do servi\u00e7o do Serasa. \nURL: " + strURL + "\nErro: " + e1.getMessage()));
			}
			
			// The key records exactly what was sent, endpoint and body, Base64-encoded;
			// processaResultTSERACS decodes a stored URLENVIO back with the same codec.
			String urlEnvio = strURL + "|" + parametros;
			resposta.put(Base64.encodeString(urlEnvio), body != null ? body.toString() : null);
			return resposta;
		} catch (IOException ioException) {
			// The reported URL is cut at the first "?" so that any query string is not shown to
			// the user.
			String strUrl = url.toString();
			if ((strUrl != null) && (strUrl.indexOf("?") > -1)) {
				strUrl = strUrl.substring(0, strUrl.indexOf("?"));
			}
			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append("N\u00e3o foi poss\u00edvel realizar a consulta no Serasa.");
			msgBuf.append("\nProv\u00e1veis causas:");
			msgBuf.append("\n - O Servidor do Serasa est\u00e1 indispon\u00edvel");
			msgBuf.append("\n - O Servidor MeldariaW n\u00e3o tem acesso \u00e0 internet");
			msgBuf.append("\n - A configura\u00e7\u00e3o do servi\u00e7o est\u00e1 incorreta");
			msgBuf.append("\n\nA URL desta tentativa foi: ").append(strUrl);
			Exception friendlyException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03521", new Exception(msgBuf.toString()));
			// Attaches the network exception as cause so logs keep the underlying failure behind
			// the friendly message.
			friendlyException.initCause(ioException);
			throw friendlyException;
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (dos != null) {
				dos.close();
			}
		}
	}
	/**
	 * Loads a configuration resource for the user as an XML element, Base64-decodes its text
	 * content and parses it as a JSON object. A missing resource returns null, which callers treat
	 * as not configured; malformed content fails in decoding or parsing and propagates.
	 */
	private JsonObject getConfig(BigDecimal codUsu, String resouceID) throws Exception {
		Element configElem = ConfigUtils.getConfigAsXML(codUsu, resouceID);
		if (configElem != null) {
			String conteudo = Base64.decodeToString(XMLUtils.getContentAsString(configElem));
			JsonObject json = JsonUtils.convertStringToJsonObject(conteudo);
			return json;
		}
		return null;
	}
	

    /**
     * Builds the fixed-width request: user in 8 characters and password in 16, then either the
     * company-report layout (product RELATO) or the layout used for every other product. Each
     * value is written with an explicit width, so adding, removing or resizing any append shifts
     * every later position. Also sets homologacao, which consultaUrlSerasa reads afterwards.
     */
    private String buildParametersUrl(EntityFacade dwfEntityFacade, BigDecimal codUsuLogado, String cpfCnpj, String produtoSerasa) throws Exception {
        StringBuffer paramUrl = null;

        // The global resource is mandatory; without it no request can be built and a registered
        // error points the user to the configuration screen.
        JsonObject globalConf = getConfig(codUsuLogado, "configuracao.serasa.sup");
        if (globalConf == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03523", new Exception("Configuração da consulta não encontrada, é necessário que essa seja feita na tela Configuração Serasa."));
        }
        // Only the exact string "S" selects the test endpoint; any other or missing value means
        // production.
        homologacao = "S".equals(JsonUtils.getString(globalConf, "homologacao"));

        String usuario = JsonUtils.getString(globalConf, "usuario");
        String senha = JsonUtils.getString(globalConf, "senha");
        // Per-query options come from the second resource when it exists, otherwise from the
        // global one, so a single global configuration is enough to run queries.
        JsonObject conf = getConfig(codUsuLogado, "configuracao.serasa");
        if (conf == null) {
            conf = globalConf;
        }

        // Job mode replaces both the credentials and the option source with the job resource,
        // discarding the choices made above.
        if (usaConfJob) {
            conf = getConfig(codUsuLogado, "configuracao.serasa.job");
            usuario = JsonUtils.getString(conf, "usuario");
            senha = JsonUtils.getString(conf, "senha");
        }

        // getEmptyAsNull turns an empty value into null, so blank credentials are rejected exactly
        // like missing ones before anything is sent.
        if (StringUtils.getEmptyAsNull(usuario) == null || StringUtils.getEmptyAsNull(senha) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03524", new Exception("Usuário/Senha não foram definidos. Verifique na tela Configuração Serasa se os dados foram informados."));
        }

        paramUrl = new StringBuffer();

        // Fixed widths: 8 characters of user followed by 16 of password give 24 characters before
        // the product-specific section starts.
        paramUrl.append(StringUtils.padr(usuario, 8, ' '));
        paramUrl.append(StringUtils.padr(senha, 16, ' '));

        // Company-report branch. Every option below is read as a flag that is on only for the
        // exact string "S"; missing keys or a missing relato or monitora object leave the flag
        // off.
        if (isProdutoRelato(produtoSerasa)) {
            JsonObject relato = JsonUtils.getJsonObject(conf, "relato");
            JsonObject monitora = JsonUtils.getJsonObject(conf, "monitora");

            boolean riscoCredEmpSetor = "S".equals(JsonUtils.getString(relato, "riscoCredEmp"));
            boolean riscoCredSetor = "S".equals(JsonUtils.getString(relato, "riscoCredSetor"));
            boolean spcRelato = "S".equals(JsonUtils.getString(relato, "spcRelato"));
            boolean recCredito = "S".equals(JsonUtils.getString(relato, "recCredito"));
            boolean quadroSocial = "S".equals(JsonUtils.getString(relato, "quadroSocial"));
            boolean participacao = "S".equals(JsonUtils.getString(relato, "participacao"));
            boolean endTelAdic = "S".equals(JsonUtils.getString(relato, "endTelAdic"));
            boolean histQuadroSocial = "S".equals(JsonUtils.getString(relato, "historicoQuadroSocial"));
            boolean histPartic = "S".equals(JsonUtils.getString(relato, "historicoParticipantes"));
            boolean rendaEstimada = "S".equals(JsonUtils.getString(relato, "rendaEstimada"));
            boolean spcSocioAdmRelato = "S".equals(JsonUtils.getString(relato, "spcSocioAdmRelato"));
            boolean fatPresumido = "S".equals(JsonUtils.getString(relato, "fatPresumido"));
            boolean gastoEstimado = "S".equals(JsonUtils.getString(relato, "gastoEstimado"));
            boolean relMercado = "S".equals(JsonUtils.getString(relato, "relMercado"));
            boolean limCredPJ = "S".equals(JsonUtils.getString(relato, "limCredPJ"));
            boolean collectionScore = "S".equals(JsonUtils.getString(relato, "collectionScore"));
            boolean sitFiscal = "S".equals(JsonUtils.getString(relato, "sitFiscal"));
            boolean alertaIdent = "S".equals(JsonUtils.getString(relato, "alertaIdent"));
            boolean alertaIdentNRI1 = "S".equals(JsonUtils.getString(relato, "alertaIdentNRI1"));
            boolean alertaIdentNRI2 = "S".equals(JsonUtils.getString(relato, "alertaIdentNRI2"));
            boolean pagamento = "S".equals(JsonUtils.getString(relato, "pagamento"));
            boolean consDetalhado = "S".equals(JsonUtils.getString(relato, "consDetalhado"));
            boolean alertCadEmp = "S".equals(JsonUtils.getString(relato, "alertCadEmp"));
            boolean alertCadSocEmp = "S".equals(JsonUtils.getString(relato, "alertCadSocEmp"));
            boolean vendasCartao = "S".equals(JsonUtils.getString(relato, "vendasCartao"));
            boolean scoreAtac = "S".equals(JsonUtils.getString(relato, "scoreAtac"));
            boolean relMercadoSetor = "S".equals(JsonUtils.getString(relato, "relMercadoSetor"));
            boolean spcRelatoSociosAdm = "S".equals(JsonUtils.getString(relato, "spcRelatoSociosAdm"));
            boolean mosaicBusiness = "S".equals(JsonUtils.getString(relato, "mosaicBusiness"));

            boolean scoreSocios = "S".equals(JsonUtils.getString(relato, "scoreSocios"));
            boolean scoreEmpresa = "S".equals(JsonUtils.getString(relato, "scoreEmpresa"));
            boolean novoQuadroSocial = "S".equals(JsonUtils.getString(relato, "novoQuadroSocial"));
            boolean indRiskScoring = "S".equals(JsonUtils.getString(relato, "indRiskScoring"));
            boolean indAlertaScoring = "S".equals(JsonUtils.getString(relato, "indAlertaScoring"));
            boolean perfilFinanceiro = "S".equals(JsonUtils.getString(relato, "perfilFinanceiro"));
            boolean indFaturaRiskscoringGestor = "S".equals(JsonUtils.getString(relato, "indFaturaRiskscoringGestor"));
            boolean verificaTitulos = "S".equals(JsonUtils.getString(relato, "verificaTitulos"));
            boolean relatorioAvancadoPJ = "S".equals(JsonUtils.getString(relato, "relatorioAvancadoPJ"));
            boolean monitoraCarteira = "S".equals(JsonUtils.getString(monitora, "monitoraCarteira"));
            String qtdDiasMonitora = StringUtils.trim(JsonUtils.getString(monitora, "qtdDiasMonitora"));
            String perfilCliente = StringUtils.trim(JsonUtils.getString(monitora, "perfilCliente"));
            String grupoEmail = StringUtils.trim(JsonUtils.getString(monitora, "grupoEmail"));

            // The two sector-risk options are exclusive: when both are set the sector option wins
            // and the company-sector flag is cleared before its slot near the end of the layout is
            // written.
            if (riscoCredSetor && riscoCredEmpSetor) {
                riscoCredEmpSetor = false;
            }

            // One-character partner-table selector: both options give "2", the partner table alone
            // "1", participations alone "3", and neither "0".
            String qdSoc = "0";
            if (quadroSocial && participacao) {
                qdSoc = "2";
            } else if (quadroSocial) {
                qdSoc = "1";
            } else if (participacao) {
                qdSoc = "3";
            }

            // Fixed header of the company layout. The second 4-character code depends on
            // relatorioAvancadoPJ, which also forces several later slots.
            paramUrl.append("IP20");
            paramUrl.append(relatorioAvancadoPJ ? "RPME" : "RELA");
            paramUrl.append("N");
            paramUrl.append("2");
            paramUrl.append(StringUtils.padl(" ", 8));
            // First eight characters of the document, padded with zeros to nine; for example
            // "12345678000190" gives "012345678". The document must have at least eight characters
            // or substring throws.
            paramUrl.append(StringUtils.padl(cpfCnpj.substring(0, 8), 9, '0'));
            paramUrl.append("2");
            paramUrl.append("2");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append(StringUtils.padl(qdSoc, 1));
            paramUrl.append("3");
            paramUrl.append("3");
            // "E" when either the advanced report or risk scoring is requested, otherwise one
            // space.
            paramUrl.append(StringUtils.padl(relatorioAvancadoPJ || indRiskScoring ? "E" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));// CPL 006 local e placas
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 68));
            // This 4-character slot holds one code with fixed precedence: advanced report first,
            // then company score, then credit recovery; when none applies it is four spaces.
            if (relatorioAvancadoPJ) {
                paramUrl.append("HPJ8");
            } else if (scoreEmpresa) {
                paramUrl.append(StringUtils.padl(scoreEmpresa ? "C66M" : " ", 4)); // CPL 007 Grupo solicitado 1
            } else {
                paramUrl.append(StringUtils.padl(recCredito ? "HPJ4" : " ", 4)); // INDRECCRED
            }
            // Monitoring values are sent only when monitoraCarteira is on; otherwise their slots
            // are blank but keep their widths of 1, 3, 20 and 15, so later positions do not move.
            paramUrl.append(StringUtils.padl(monitoraCarteira ? "S" : " ", 1));
            paramUrl.append(StringUtils.padr(monitoraCarteira ? qtdDiasMonitora : " ", 3));
            paramUrl.append(StringUtils.padr(monitoraCarteira ? perfilCliente : " ", 20));
            paramUrl.append(StringUtils.padr(monitoraCarteira ? grupoEmail : " ", 15));
            paramUrl.append(StringUtils.padl(" ", 15));// CPL 008 CEP local
            paramUrl.append(StringUtils.padl(" ", 12));// CPL 009 logradouro
            paramUrl.append(StringUtils.padl(" ", 9));// CPL 010 número do local
            // From here most slots follow one pattern: a one-character "S"/"N" or "S"/space
            // indicator, sometimes followed by a 4-character criterion code that is written only
            // when its indicator is on.
            paramUrl.append(StringUtils.padl(verificaTitulos ? "S" : "N", 1));
            paramUrl.append(StringUtils.padl(" ", 4));//INDRESERVADOCUMENTO
            paramUrl.append(StringUtils.padl(" ", 9));// CPL 031
            paramUrl.append(StringUtils.padl(" ", 4));//CODGRUPLOTERESP
            paramUrl.append(StringUtils.padl(" ", 32));//CLIENTEREFERENCIA
            paramUrl.append(StringUtils.padl(" ", 8));//CODDEPTLOTERESP
            paramUrl.append(StringUtils.padl(" ", 100));//CPL 041 dtrefmonitoracao, qtdacoes e outros(fora de uso)
            paramUrl.append(StringUtils.padl(indAlertaScoring ? "S" : "N", 1));
            paramUrl.append(StringUtils.padl(" ", 1)); // fora de uso
            paramUrl.append(StringUtils.padl(" ", 20));// fora de uso
            paramUrl.append(StringUtils.padl(fatPresumido ? "S" : "N", 1)); // INDFATPRESUM
            paramUrl.append(StringUtils.padl(indFaturaRiskscoringGestor ? "S" : " ", 1));
            // Written without padding, so both literals must stay exactly one character long.
            paramUrl.append(relatorioAvancadoPJ || limCredPJ ? "H" : "N"); // INDLIMIETECREDPJ
            paramUrl.append(StringUtils.padl(collectionScore ? "S" : "N", 1)); // INCLUIR BLOCO COLLECTION SCORE?
            paramUrl.append(StringUtils.padl(" ", 31)); // BLOCOS FORA DE USO
            paramUrl.append(StringUtils.padl(" ", 1)); // INDFATURAEMPSETOR
            paramUrl.append(StringUtils.padl(" ", 9));// INDSTATUSCNPJ
            paramUrl.append(StringUtils.padl(consDetalhado ? "H" : " ", 1));// CONSDETCONSCPFSOLIC
            paramUrl.append(StringUtils.padl(scoreAtac ? "S" : "N", 1));
            paramUrl.append(StringUtils.padl(" ", 5)); // FORA DE USO
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : "N", 1)); // INDSPCRELATO - S: SIM | N: Básica
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : "N", 1)); // INDTIPORELATO - S: SIM | N: Básica
            paramUrl.append(StringUtils.padl(fatPresumido ? "HFP1" : " ", 4)); // INDINCLUIRFATPRESUMOC
            paramUrl.append(StringUtils.padl(novoQuadroSocial ? "S" : " ", 1)); // INDNOVOQUADROSOCIAL
            paramUrl.append(StringUtils.padl(" ", 1)); // INDANALISEDOC
            paramUrl.append(StringUtils.padl(perfilFinanceiro ? "S" : " ", 1)); // INDSEGVALFINAN 
            // The plain market-relationship indicator is suppressed when the sector variant is
            // chosen; the sector variant has its own slot further on.
            paramUrl.append(StringUtils.padl(relMercado && !relMercadoSetor ? "S" : "N", 1)); // INDICADVENMERC
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "S" : "N", 1)); // INDRISCOCRED
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "CRE6" : " ", 4)); // INDCRIERISCO
            paramUrl.append(StringUtils.padl(gastoEstimado ? "S" : "N", 1)); // INDGASTOESTIMADO
            paramUrl.append(StringUtils.padl(gastoEstimado ? "CGEJ" : " ", 4)); // INDCRIGASTODIJ
            paramUrl.append(StringUtils.padl(alertaIdent ? "S" : " ", 1)); // INDALERTAIDENTIF
            paramUrl.append(StringUtils.padl(alertaIdent ? "CRA5" : " ", 4)); // INDCRIALERTIDENT
            // Nested choice for the identity-alert code: NRI1 when its flag is set, else NRI2 when
            // that flag is set, else NRI3. All three are skipped and replaced by a blank when
            // alertaIdent is off.
            paramUrl.append(StringUtils.padl(alertaIdent ? (alertaIdentNRI1 ? "NRI1" : alertaIdentNRI2 ? "NRI2" : "NRI3") : " ", 4)); // INDNRIALERTIDENT
            paramUrl.append(StringUtils.padl(" ", 18)); // Não utilizados
            paramUrl.append(StringUtils.padl(" ", 1)); //INCLUBSCORE - NÃO UTILIZADO
            paramUrl.append(StringUtils.padl(endTelAdic ? "S" : " ", 1)); //CPL 079 - inclui endereços adicionais
            paramUrl.append(StringUtils.padl(" ", 1)); //NÃO UTILIZADO
            // Sent only when sitFiscal is on and recCredito is off.
            paramUrl.append(StringUtils.padl(sitFiscal && !recCredito ? "S" : " ", 1)); //SITUAX - INCLUI SIT FINANCEIRO CNPJ
            paramUrl.append(StringUtils.padl(pagamento ? "S" : " ", 1)); // INDPONTUALIDADE INF. SOBRE PONTUALIDADE
            paramUrl.append(StringUtils.padl(pagamento ? "CIPJ" : " ", 4)); // INDCRIPONTUALIDADE CRITERIO DE PONTUALIDADE
            // spcSocioAdmRelato drives two slots: this "S"/"N" one and a later "S"/space one.
            paramUrl.append(StringUtils.padl(spcSocioAdmRelato ? "S" : "N", 1)); // INDINSPCSOCIOADMREL INCLUIR SPC BCO DE SOCIOS
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(riscoCredEmpSetor ? "S" : " ", 1)); // INDRISCOCREDEMPSETOR
            paramUrl.append(StringUtils.padl(alertCadEmp ? "S" : " ", 1)); // INDALERTACADEMPRESA INSERE O BLOCO DE FORMA AUTOMÁTICA E CASO EXISTA ALGUMA EMPRESA COM INDÍCIOS DE FRAUDE RECEBE UM GRUPO DE CRITÉRIOS DE ALERTA EBS
            paramUrl.append(StringUtils.padl(alertCadSocEmp ? "S" : " ", 1)); // INDALERCADSOCEMPRESA INSERE O BLOCO DE FORMA AUTOMÁTICA E CASO EXISTA ALGUMA EMPRESA NO QUAL O SÓCIO PARTICIPA O INDÍCIO DE FRAUDE RECEBE UM GRUPO DE CRITÉRIOS DE ALERTA EBS.
            paramUrl.append(StringUtils.padl(scoreSocios ? "S" : " ", 1)); // INDSCORESOCIOS a Empresa e seus sócios
            paramUrl.append(StringUtils.padl(vendasCartao ? "S" : " ", 1)); // INDVENDASCARTAO Informações sobre histórico vendas cartão
            paramUrl.append(StringUtils.padl(" ", 1)); // INDANALISEDOCEMITIDOS Análise de Documentos Emitidos
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(relMercadoSetor ? "S" : " ", 1)); // INDICADVENMERCSETOR
            paramUrl.append(StringUtils.padl(spcSocioAdmRelato ? "S" : " ", 1)); // INDRELATOSPCSOCADM Relatório SPC Sócios e Administradores
            paramUrl.append(StringUtils.padl(" ", 1)); // CODMODELAGEMRISCOCREDITO DECISAO ANALITICA CREDITO
            paramUrl.append(StringUtils.padl(" ", 1)); // INDBOLETOINSPIRE INDICA QUE O RELATÓRIO DE CONSULTA: RELATÓRIO UNIFICADO – PJ UTILIZA AS INFORMAÇÕES DO PRODUTO RELATÓRIO BOLETO INSPIRE
            paramUrl.append(StringUtils.padl(" ", 2)); // QTDEXPHISTREFERENCIA
            paramUrl.append(StringUtils.padl(mosaicBusiness ? "S" : " ", 1)); // INDMOSAICBUSINESS
            paramUrl.append(StringUtils.padl(" ", 1)); // INDPREDITIVAJURIDICO INFORMAÇÕES PREDITIVAS JURÍDICAS
            paramUrl.append(StringUtils.padl(" ", 1)); // INDAZKAR INFORMANDO S O RELATÓRIO VIRÁ ACOMPANHADO DE NOTA TÉCNICA DO AUTOZKAR
            paramUrl.append(StringUtils.padl(" ", 1));
        } else {
            // Layout for every non-RELATO product: a fixed header with the whole document
            // zero-padded to 15 and a person-type letter, optional P002 feature blocks, then the
            // P006 option block and a closing code.
            paramUrl.append("B49C");
            paramUrl.append(StringUtils.padl(" ", 6));
            // Unlike the company branch, the full document is sent here, padded with zeros to 15
            // characters.
            paramUrl.append(StringUtils.padl(cpfCnpj, 15, '0'));
            // Person type comes from the digit count after stripping non-digits: 11 digits or
            // fewer give "F", more give "J".
            paramUrl.append(StringUtils.onlyNumber(cpfCnpj).trim().length() <= 11 ? "F" : "J");
            paramUrl.append(StringUtils.padr("C", 6)); // Opção de Consulta ALF_6
            paramUrl.append("FI"); // Modalidade ALF_2 
            paramUrl.append("0000000");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append("N");
            paramUrl.append("99");
            paramUrl.append("N");
            paramUrl.append("INI");
            paramUrl.append("A");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 42)); //piniciotempoorgaopub 8 DTNASCSOC 4 (OBRIGATORIO PRA PF)
            paramUrl.append(StringUtils.padl(" ", 2));
            paramUrl.append("P");
            paramUrl.append(StringUtils.padl(" ", 7));
            paramUrl.append(" ");
            paramUrl.append(StringUtils.padl(" ", 10));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 4));
            paramUrl.append("S");
            paramUrl.append(StringUtils.padl(" ", 8));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append("1");
            paramUrl.append(StringUtils.padl(" ", 259));

            // Insertion-ordered map from enabled feature code to its 21-character parameter. The
            // order of the checks below fixes the order of the features on the wire, and each code
            // is present at most once.
            JsonObject bureau = JsonUtils.getJsonObject(conf, "bureau");
            Map<String, String> map = new LinkedHashMap<>();
            if (JsonUtils.getBoolean(bureau, "AL05")) {
                map.put("AL05", StringUtils.padl(" ", 21)); // Não-Financiador
            }
            if (JsonUtils.getBoolean(bureau, "AL01")) {
                map.put("AL01", StringUtils.padl(" ", 21)); // Alertas Assinantes de Consultas (CMM10)
            }
            if (JsonUtils.getBoolean(bureau, "CAFI")) {
                map.put("CAFI", StringUtils.padl(" ", 21)); // Informações Cadastrais (CAD01)
            }
            if (JsonUtils.getBoolean(bureau, "CLC6")) {
                map.put("CLC6", StringUtils.padl(" ", 21)); // Linha de Crédito Segundo Financiadores
            }
            if (JsonUtils.getBoolean(bureau, "SPC1")) {
                // A few features carry a key read from the configuration in their 21-character
                // parameter; all others send blanks.
                map.put("SPC1", StringUtils.padl(JsonUtils.getString(bureau, "SPC1CHAVE"), 21)); // Mercado Financeiro
            }
            if (JsonUtils.getBoolean(bureau, "SPC5")) {
                map.put("SPC5", StringUtils.padl(JsonUtils.getString(bureau, "SPC5CHAVE"), 21)); // Mercado Não-Financiador
            }
            if (JsonUtils.getBoolean(bureau, "SPF3")) {
                map.put("SPF3", StringUtils.padl(" ", 21)); // Mercado Financeiro Últimos 4 Meses (CMM02)
            }
            if (JsonUtils.getBoolean(bureau, "TE45")) {
                map.put("TE45", StringUtils.padl(JsonUtils.getString(bureau, "TE45CHAVE"), 21)); // Score financeiro para empresa no segmento de pessoa fisica score financeiro
            }
            if (JsonUtils.getBoolean(bureau, "TE56")) {
                map.put("TE56", StringUtils.padl(" ", 21)); // QSA Pessoa Juridica
            }
            if (JsonUtils.getBoolean(bureau, "RMF1")) {
                map.put("RMF1", StringUtils.padl(" ", 21)); // Mercado Financeiro - Ult 13 Meses p/ ?G? na mesma modalidade "RMF1"
            }

            if (JsonUtils.getBoolean(bureau, "CGFB")) {
                map.put("CGFB", StringUtils.padl(" ", 21)); // Classe Gerencial
            }
            if (JsonUtils.getBoolean(bureau, "BPCP")) {
                map.put("BPCP", StringUtils.padl(" ", 21)); // Critérios de Análise de CP Comercial Pessoa Física
            }
            if (JsonUtils.getBoolean(bureau, "BPSP")) {
                map.put("BPSP", StringUtils.padl(" ", 21)); // Extrape BPT-SUP Pessoa Física
            }
            if (JsonUtils.getBoolean(bureau, "BPME")) {
                map.put("BPME", StringUtils.padl(" ", 21)); // Conjunto de Grupos de Critério de Análise de Crédito Instalações Comerciais / Industriais
            }
            if (JsonUtils.getBoolean(bureau, "BPIP")) {
                map.put("BPIP", StringUtils.padl(" ", 21)); // Critérios de Análise de Concessão de Crédito
            }
            if (JsonUtils.getBoolean(bureau, "RKP9")) {
                map.put("RKP9", StringUtils.padl(" ", 21)); // BPT CMMOB
            }
            if (JsonUtils.getBoolean(bureau, "BPDC")) {
                map.put("BPDC", StringUtils.padl(" ", 21)); // Decomposição de LC AutoCorum
            }
            if (JsonUtils.getBoolean(bureau, "BPTC")) {
                map.put("BPTC", StringUtils.padl(" ", 21)); // BPT - Ceiling Test
            }
            if (JsonUtils.getBoolean(bureau, "BPIC")) {
                map.put("BPIC", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPCM")) {
                map.put("BPCM", StringUtils.padl(" ", 21)); // BPT Ceiling Test - Modelo 2
            }
            if (JsonUtils.getBoolean(bureau, "BPIE")) {
                map.put("BPIE", StringUtils.padl(" ", 21)); // BPT-INDIVIDUAL ELITE - LUNA
            }
            if (JsonUtils.getBoolean(bureau, "BPM1")) {
                map.put("BPM1", StringUtils.padl(" ", 21)); // Conjunto de Grupos de Critério de Análise de Crédito Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPIR")) {
                map.put("BPIR", StringUtils.padl(" ", 21)); // Critérios de Análise Genéricos Individual
            }
            if (JsonUtils.getBoolean(bureau, "BPRF")) {
                map.put("BPRF", StringUtils.padl(" ", 21)); // BPT Renda Familiar
            }
            if (JsonUtils.getBoolean(bureau, "RMF6")) {
                map.put("RMF6", StringUtils.padl(" ", 21)); // Mercado Financeiro - Ult 13 Meses p/ ?G? na mesma modalidade "RMF6"
            }
            if (JsonUtils.getBoolean(bureau, "BPHP")) {
                map.put("BPHP", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPHM")) {
                map.put("BPHM", StringUtils.padl(" ", 21)); // Decomposição de LC AutoCorum - Consume
            }
            if (JsonUtils.getBoolean(bureau, "BPRD")) {
                map.put("BPRD", StringUtils.padl(" ", 21)); // CRITÉRIOS DE ANÁLISE PF – CRI
            }
            if (JsonUtils.getBoolean(bureau, "BPCT")) {
                map.put("BPCT", StringUtils.padl(" ", 21)); // AUTOCORUM – CONCESSÃO / MANUTENÇÃO
            }
            if (JsonUtils.getBoolean(bureau, "BPPO")) {
                map.put("BPPO", StringUtils.padl(" ", 21)); // SCORE FINANCEIRO PRODUTO POWERVIEW v3
            }
            if (JsonUtils.getBoolean(bureau, "BPPG")) {
                map.put("BPPG", StringUtils.padl(" ", 21)); // SCORE GLOBAL DE PRODUTOS PESSOA FÍSICA
            }
            if (JsonUtils.getBoolean(bureau, "BPTM")) {
                map.put("BPTM", StringUtils.padl(" ", 21)); // SCORECARD DETALHE
            }
            if (JsonUtils.getBoolean(bureau, "BPIA")) {
                map.put("BPIA", StringUtils.padl(" ", 21)); // SCORE DE INADIMPLÊNCIA AUTOCORUM – PARCEIROS
            }
            if (JsonUtils.getBoolean(bureau, "BPUC")) {
                map.put("BPUC", StringUtils.padl(" ", 21)); // BPT – SCORE PF (US CONSUMER)
            }
            if (JsonUtils.getBoolean(bureau, "BPCL")) {
                map.put("BPCL", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito Feirão LuS Imobiliário
            }
            if (JsonUtils.getBoolean(bureau, "BPDP")) {
                map.put("BPDP", StringUtils.padl(" ", 21)); // SCORE CREDITICIO DECIDATA
            }
            if (JsonUtils.getBoolean(bureau, "BPQD")) {
                map.put("BPQD", StringUtils.padl(" ", 21)); // Score Detalhe Decidata (Vantovas)
            }
            if (JsonUtils.getBoolean(bureau, "BPIV")) {
                map.put("BPIV", StringUtils.padl(" ", 21)); // Critérios de Análise de Crédito - P EBS Veículos 2V
            }
            // Features are packed four per block: "P002", then four slots of a 4-character code
            // plus 21 characters, then 11 spaces. A partial last block is completed with 25-space
            // empty slots and its 11 spaces. With five features the first block holds four plus
            // its tail; the fifth opens a second block, and after the loop count is 1, so three
            // empty slots and 11 spaces close it. With no feature the section is absent.
            if (map.size() > 0) {
                int count = 0;
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // count is 0 only for the first entry; 4 means the previous block is full, so
                    // a new header is written and the counter restarts.
                    if (count == 0 || count == 4) {
                        count = 0;
                        paramUrl.append("P002");
                    }

                    paramUrl.append(entry.getKey());
                    paramUrl.append(entry.getValue());

                    // Writing the tail as soon as the fourth slot is filled keeps every full block
                    // at the same length.
                    if (++count == 4) {
                        paramUrl.append(StringUtils.padl(" ", 11));
                    }
                }

                // Skipped when the last block ended exactly full, because its tail was already
                // written inside the loop.
                if (count < 4) {
                    for (int i = 1; i <= 4 - count; i++) {
                        paramUrl.append(StringUtils.padl(" ", 25));
                    }
                    paramUrl.append(StringUtils.padl(" ", 11));
                }
            }

            // The P006 options come from the same bureau object; each boolean becomes "S" or "N".
            bureau = JsonUtils.getJsonObject(conf, "bureau");
            String resuGrafia = JsonUtils.getBoolean(bureau, "resuGrafia") ? "S" : "N"; // Resumo de Grafia (GRA01)
            String regConsulta = JsonUtils.getBoolean(bureau, "regConsulta") ? "S" : "N"; // Registro de Consulta (CON01)
            String partSocietaria = JsonUtils.getBoolean(bureau, "partSocietaria") ? "S" : "N"; // Participação Societária (PAR01)
            String resumoAnotacoes = JsonUtils.getBoolean(bureau, "resumoAnotacoes") ? "S" : "N"; // Resumo de Anotações (SPC01)
            String pendPagamento = JsonUtils.getBoolean(bureau, "pendPagamento") ? "S" : "N"; // Pendência de Pagamento (SPC02)
            String dividaVencida = JsonUtils.getBoolean(bureau, "dividaVencida") ? "S" : "N"; // Dívida Vencida (SPC03)
            String chequeSemFundo = JsonUtils.getBoolean(bureau, "chequeSemFundo") ? "S" : "N"; // Cheque s/ Fundo (SPC04)
            String chequeSustado = JsonUtils.getBoolean(bureau, "chequeSustado") ? "S" : "N"; // Cheque Sustado (SPC05)
            String protestos = JsonUtils.getBoolean(bureau, "protestos") ? "S" : "N"; // Protestos (SPC06)
            String acoesJudiciais = JsonUtils.getBoolean(bureau, "acoesJudiciais") ? "S" : "N"; // Ações Judiciais (SPC07)
            String falencia = JsonUtils.getBoolean(bureau, "falencia") ? "S" : "N"; // Falência (SPC08)
            String referencias = JsonUtils.getBoolean(bureau, "referencias") ? "S" : "N"; // Referências (SPC09)
            String docRoubFurtExtra = JsonUtils.getBoolean(bureau, "docRoubFurtExtra") ? "S" : "N"; // Doc. Roub./Furt./Falso/Extr. (SPC10)
            String outrasGrafias = JsonUtils.getBoolean(bureau, "outrasGrafias") ? "S" : "N"; // Outras Grafias (GRA01)
            String resumoCadSintetico = JsonUtils.getBoolean(bureau, "resumoCadSintetico") ? "S" : "N"; // Resumo Cadastral Sintético (CAE03)
            String histScoringIndiv = JsonUtils.getBoolean(bureau, "histScoringIndiv") ? "S" : "N"; // Histórico de Scoring Individual (SCO01)
            String comprPrevPagamento = JsonUtils.getBoolean(bureau, "comprPrevPagamento") ? "S" : "N"; // Comprometimento Ŕ Previsão de Pagamento (PRG02)
            String cadComproPrevisto = JsonUtils.getBoolean(bureau, "cadComproPrevisto") ? "S" : "N"; // Caderno de Comprometimentos Previsto (PRG03)

            // An empty or missing occurrence count defaults to "99". The value is written as
            // given, and its length decides the padding at the end of the block.
            String quantidadeOcorrencias = StringUtils.isEmpty(JsonUtils.getString(bureau, "quantidadeOcorrencias")) ? "99" : JsonUtils.getString(bureau, "quantidadeOcorrencias");

            // P006 block: five one-character flags, "00", the occurrence count, then further
            // one-character flags in a fixed order.
            paramUrl.append("P006");
            paramUrl.append(resuGrafia); // ALF_1
            paramUrl.append(outrasGrafias); // ALF_1
            paramUrl.append(resumoCadSintetico); // ALF_1
            paramUrl.append(regConsulta); // ALF_1
            paramUrl.append(partSocietaria); // ALF_1
            paramUrl.append("00");
            paramUrl.append(quantidadeOcorrencias);
            paramUrl.append(resumoAnotacoes); // ALF_1
            paramUrl.append(pendPagamento); // ALF_1
            paramUrl.append(dividaVencida); // ALF_1
            paramUrl.append(chequeSemFundo); // ALF_1
            paramUrl.append(chequeSustado); // ALF_1
            paramUrl.append(protestos); // ALF_1
            paramUrl.append(acoesJudiciais); // ALF_1
            paramUrl.append(falencia); // ALF_1
            paramUrl.append(" "); // cpl 22 - INDEVENTOSCLIENTEIPF ao informar S irá conter informação de participação societária do cliente.
            paramUrl.append(histScoringIndiv); // ALF_1
            paramUrl.append(comprPrevPagamento); // ALF_1
            paramUrl.append(cadComproPrevisto); // ALF_1
            paramUrl.append(referencias); // ALF_1
            paramUrl.append(docRoubFurtExtra == "S" ? "T" : docRoubFurtExtra); // ALF_1
            // Keeps the block length constant for a one- or two-character count: 89 spaces after
            // one character, 88 after two.
            paramUrl.append(StringUtils.padl(" ", quantidadeOcorrencias.length() == 1 ? 89 : 88));
            paramUrl.append("T999");
        }

        return paramUrl != null ? paramUrl.toString() : null;
    }

  /**
   * Exact, case-sensitive comparison; only "RELATO" selects the company layout and the company
   * display blocks.
   */
  public boolean isProdutoRelato(String produtoSerasa) {
    return "RELATO".equals(produtoSerasa);
  }

  // buscar parceiro/prospect CNPJ/CPF
  public Map<String, String> isParceiroOrProspect(EntityFacade entityFacade,
      BigDecimal codParc, BigDecimal codProspect, String produtoSerasa, String cpfCnpj)
      throws Exception {
    // Resolves product and document from the stored partner, or the prospect when no partner code
    // is given. The map stays empty when both codes are empty; otherwise it holds cpfCnpj and
    // produtoSerasa. A record without a document raises a registered error naming the partner or
    // prospect code.
    Map<String, String> map = new HashMap<String, String>();
    if (!BigDecimalUtil.isEmpty(codParc) || !BigDecimalUtil.isEmpty(codProspect)) {
      // codParc takes precedence when both codes are given; the same choice selects the primary
      // key below.
      String entityName = codParc != null ? "Parceiro" : "ParceiroProspect";
      BigDecimal pk = codParc != null ? codParc : codProspect;
      DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[] {
          pk});
      if (StringUtils.isEmpty(vo.asString("CGC_CPF"))) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05701",
            new Exception("O " + (codParc != null ? "parceiro " : "prospect ") + pk
                + " não possui CNPJ/CPF informado."));
      }
      // The test is on the stored text: an 11-character document gives BUREAU, a 14-character one
      // RELATO.
      map.put("produtoSerasa", vo.asString("CGC_CPF").length() > 11 ? "RELATO" : "BUREAU");
      map.put("cpfCnpj", vo.asString("CGC_CPF"));
    }
    return map;
  }

  /**
   * Re-processes the reply stored for an earlier consultation without contacting the service. The
   * stored text goes to ProcessadorSerasa under the key "reprocessamento" together with the
   * original document, partner and prospect, and the number it returns replaces nuConsulta.
   * Without a row or reply the given number is returned unchanged.
   */
  public BigDecimal reprocessaConsulta(JdbcWrapper jdbc, EntityFacade entityFacade,
      BigDecimal nuConsulta, String produtoSerasa) throws Exception {
    StringBuffer respostaSerasa = null;

    NativeSql queTSERACS = new NativeSql(jdbc);
    queTSERACS.loadSql(LoadSql.class, "queTSERACS.sql");
    queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
    queTSERACS.setReuseStatements(true);


    ResultSet rsTSERACS = queTSERACS.executeQuery();

    // The CLOB is fetched twice, once for the null test and once for the content.
    if (rsTSERACS.next() && rsTSERACS.getClob("RESPOSTA") != null) {
      char[] bytes = getClobToChar(rsTSERACS.getClob("RESPOSTA"));

      if (bytes != null) {
        respostaSerasa = new StringBuffer();
        respostaSerasa.append(bytes);


        Map<String, String> resposta = new HashMap<>();
        resposta.put("reprocessamento", respostaSerasa.toString());

        ProcessadorSerasa processor = new ProcessadorSerasa();
        nuConsulta = processor.processar(jdbc, entityFacade, resposta, produtoSerasa,
            rsTSERACS.getString("DOCUMENTO"), rsTSERACS.getBigDecimal("CODPARC"),
            rsTSERACS.getBigDecimal("CODPAP"));
      }
    }
    return nuConsulta;
  }

  /**
   * Reads the whole CLOB with one call into an array sized to its length. A short read, some
   * characters but not all, raises a registered PersistenceError; a null CLOB gives null.
   */
  private char[] getClobToChar(Clob clob) throws Exception {
    char[] result = null;

    if (clob != null) {
      Reader reader = clob.getCharacterStream();
      char[] charArray = new char[(int) clob.length()];
      int charsReaden = reader.read(charArray);

      if (charsReaden > 0 && charsReaden != (int) clob.length()) {
        throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03518",
            new PersistenceError(
                "Erro ao ler coluna CLOB " + "(larg: " + clob.length() + ", lidos:" + charsReaden
                    + ")."));
      }

      result = charArray;
    }

    return result;
  }

  /**
   * Builds a flat form, then splits its fields into groups by UI group name. Groups appear in the
   * order of their first field and keep the form's order, which is sorted by dictionary order. A
   * null group name is a valid HashMap key, so fields without a group collect in one group of
   * their own.
   */
  public GroupedForm buildGroupedForm(ResultSet rSet, String title, String entityName,
      Map<String, Integer> mapFields, Collection<String> fields) throws Exception {
    Form fm = buildForm(rSet, title, entityName, mapFields, fields);
    Map<String, Group> groupsMap = new HashMap<String, Group>();
    ArrayList<Group> groups = new ArrayList<Group>();
    for (Field field : fm.fields) {
      String groupName = field.getGroup();
      Group group = groupsMap.get(groupName);
      if (group == null) {
        groupsMap.put(groupName, (group = new Group(groupName)));
        groups.add(group);
      }
      group.fields.add(field);
    }
    GroupedForm gForm = new GroupedForm();
    gForm.groups = groups;
    return gForm;
  }

  /**
   * Turns the current row of rSet into labelled fields. Each column label is looked up in the data
   * dictionary; a label such as "BUREAU_NOME" is split into entity "Bureau" and field "NOME",
   * other labels use entityName. Only visible fields with a non-empty formatted value appear,
   * sorted by dictionary order. The caller must already have positioned rSet on a row.
   */
  public Form buildForm(ResultSet rSet, String title, String entityName,
      Map<String, Integer> mapFields, Collection<String> fields) throws Exception {
    Form form = new Form();
    form.title = title;

    ResultSetMetaData rsMD = rSet.getMetaData();
    for (int i = 1; i <= rsMD.getColumnCount(); i++) {
      String entidade = entityName;

      String fieldName = rsMD.getColumnLabel(i);
      String fieldNameOrig = fieldName;

      // Only the first two parts are used, so anything after a second underscore is dropped from
      // the field name.
      if (fieldName.contains("_")) {
        String[] parts = fieldName.split("_");
        entidade = parts[0];
        fieldName = parts[1];
      }

      // The filter is applied to the field part after the split, not to the full alias.
      if (fields != null && !fields.contains(fieldName)) {
        continue;
      }

      // Upper-case alias prefixes are mapped to the entity names the dictionary expects; other
      // prefixes are used as written.
      if ("ANALISECREDITOSERASA".equalsIgnoreCase(entidade)) {
        entidade = "AnaliseCreditoSerasa";
      } else if ("BUREAU".equalsIgnoreCase(entidade)) {
        entidade = "Bureau";
      }


      FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entidade, fieldName);

      if (fm != null) {
        if (fm.isVisible()) {
          // Column span comes from mapFields by field name; absent or zero becomes 1.
          Integer columns = mapFields.get(fm.getName());
          if (columns == null || columns == 0) {
            columns = 1;
          }
          boolean formatNumber = true;

          // Fields in the not-format-to-number list keep their digits without numeric formatting.
          if (SerasaUtils.getListFieldNotFormatToNumber().contains(fm.getName())) {
            formatNumber = false;
          }

          String value = null;
          FieldOption fo = null;

          // Fields with an option list show the option description for the stored value; values
          // without a matching option fall through to normal formatting.
          if (rSet.getObject(fieldNameOrig) != null) {
            fo = DataDictionaryUtils.getFieldOptionPorValor(fm.getTableName(), fm.getName(),
                rSet.getObject(fieldNameOrig).toString());
          }

          if (fo != null) {
            value = fo.getDescription();
          } else {
            Object valor = convertToPrimitiveType(rSet, rsMD, i, fieldNameOrig);
            value = SerasaUtils.formatField(valor, fm.getEntityType(), fm.getUserType(), 0,
                formatNumber);
          }


          // Empty values are left out entirely, so the form only shows fields that have data;
          // fields mapped to "cpfcnpj" are punctuated before display.
          if (StringUtils.getEmptyAsNull(value) != null) {
            if (SerasaUtils.getFormatFields().containsKey(fieldName)) {
              String typeFormat = (String) SerasaUtils.getFormatFields().get(fieldName);
              if ("cpfcnpj".equals(typeFormat)) {
                value = StringUtils.formataCgcCpf(value);
              }
            }
            Field fiels = new Field(fm.getDescription(), value, columns, fm.getOrder(),
                StringUtils.getEmptyAsNull(fm.getProperty("UIGroupName")));
            form.fields.add(fiels);
          }
        }
      }
    }

    // Sorts ascending by the dictionary order of each field.
    Collections.sort(form.fields, new Comparator<Field>() {
      @Override
      public int compare(Field o1, Field o2) {
        return (o1.getOrder() - o2.getOrder());
      }
    });
    return form;
  }

  /**
   * Fills the card and, for partners and prospects, the limit and expiry interval. Without partner
   * and prospect it builds a one-record card from the consultation's general data, with company
   * fields for RELATO and person fields otherwise; any exception there is ignored and leaves the
   * card as built so far. With a partner or prospect the card is built from the stored record.
   */
  public void buildCard(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, String cpfCnpj,
      String produtoSerasa, BigDecimal codParc, BigDecimal codProspect, BigDecimal nuConsulta,
      DataResult dataResult) throws Exception {

    if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codProspect)) {

      // Without a consultation number nothing is set and the card stays as the caller left it.
      if (nuConsulta != null) {

        try {

          DynamicVO dadosCadastraisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
              "InformacaoGeralSerasa", new Object[] {nuConsulta});
          Map<String, Object> data = new HashMap<String, Object>();
          CartaoVisitaHelper.SearchFieldMetadata fm = new CartaoVisitaHelper.SearchFieldMetadata();

          if ("RELATO".equals(produtoSerasa)) {
            dataResult.cartao = new PesquisaHelper.ResultSearch();
            dataResult.cartao.pkField = "NUCONSULTA";
            dataResult.cartao.allPks = Arrays.asList(new String[] {"NUCONSULTA"});
            dataResult.cartao.fieldsMetadata = new ArrayList<>();
            dataResult.cartao.descriptionField = "RAZAO";

            // The data map is attached before it is filled; the list holds the same map object, so
            // the puts below still appear in the card.
            dataResult.cartao.data = Arrays.asList(new Map[] {data});

            data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
            data.put("RAZAO", dadosCadastraisVO.asString("RAZAO"));

            // Each field adds its metadata entry and then the value under the same field name; the
            // card pairs them by that name.
            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "CGCCPF";
            fm.description = "CPF/CNPJ";
            fm.type = "S";

            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("CGCCPF", StringUtils.formataCgcCpf(cpfCnpj));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "DESCRSITRF";
            fm.description = "Situação do CNPJ";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("DESCRSITRF", dadosCadastraisVO.asString("DESCRSITRF"));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "NOMEFANTASIA";
            fm.description = "Empresa";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("NOMEFANTASIA", dadosCadastraisVO.asString("NOMEFANTASIA"));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "HOMEPAGE";
            fm.description = "Homepage";
            fm.type = "L";
            dataResult.cartao.fieldsMetadata.add(fm);
            if (!"http://".equals(dadosCadastraisVO.asString("HOMEPAGE"))) {
              data.put("HOMEPAGE", dadosCadastraisVO.asString("HOMEPAGE"));
            }


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "RAMOATV";
            fm.description = "Ramo atividade";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("RAMOATV", dadosCadastraisVO.asString("RAMOATV"));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "FONECOM";
            fm.description = "Telefone";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("FONECOM", dadosCadastraisVO.asString("FONECOM"));

          } else {

            dataResult.cartao = new PesquisaHelper.ResultSearch();
            dataResult.cartao.pkField = "NUCONSULTA";
            dataResult.cartao.allPks = Arrays.asList(new String[] {"NUCONSULTA"});
            dataResult.cartao.fieldsMetadata = new ArrayList<>();
            dataResult.cartao.descriptionField = "NOME";

            dataResult.cartao.data = Arrays.asList(new Map[] {data});

            data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
            data.put("NOME", dadosCadastraisVO.asString("NOME"));

            // Situation codes 1 to 3 are translated to text; any other code leaves SITCPF null on
            // the card.
            Map<BigDecimal, String> situacao = new HashMap<>();
            situacao.put(new BigDecimal(1), "ATIVO");
            situacao.put(new BigDecimal(2), "REGULAR");
            situacao.put(new BigDecimal(3), "PENDENTE DE REGULARIZAÇÃO");

            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "SITCPF";
            fm.description = "Situação do CPF";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("SITCPF", situacao.get(dadosCadastraisVO.asBigDecimal("SITCPF")));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "DATANASC";
            fm.description = "Data Nascimento";
            fm.type = "D";
            dataResult.cartao.fieldsMetadata.add(fm);
            // The birth date is shown as dd/MM/yyyy only when present.
            if (dadosCadastraisVO.asTimestamp("DATANASC") != null) {
              data.put("DATANASC", DDMMYYYY.format(dadosCadastraisVO.asTimestamp("DATANASC")));
            }

            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "FONERES";
            fm.description = "Telefone";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("FONERES", dadosCadastraisVO.asString("FONERES"));

            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "ENDERECO";
            fm.description = "Endereço";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("ENDERECO", dadosCadastraisVO.asString("ENDERECO"));

          }

        } catch (Exception e) {
        }
      }

    } else {

      // codParc takes precedence; the same entity name drives the lookup and the card builder.
      String entityName = (codParc != null ? "Parceiro" : "ParceiroProspect");

      DynamicVO parcProspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName,
          new Object[] {(codParc != null ? codParc : codProspect)});

      // Only partners get the current credit limit; prospects leave limiteCreditoAtual untouched.
      if (!BigDecimalUtil.isEmpty(codParc)) {
        dataResult.limiteCreditoAtual = parcProspVO.asBigDecimalOrZero("LIMCRED");
      }

      // A zero or missing interval on the record falls back to the global parameter for
      // consultation validity days.
      if (BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED"))) {
        dataResult.qtdDiasExpira =
            (BigDecimal) MGECoreParameter.getParameter("mgecom.intervalo.dias.consulta.serasa");
      } else {
        dataResult.qtdDiasExpira = parcProspVO.asBigDecimalOrZero("INTERVANALISCRED");
      }

      // The card for a known partner or prospect comes from the stored record, not from the
      // consultation data.
      dataResult.cartao = CartaoVisitaHelper.buildFromVO(dwfEntityFacade, jdbc, entityName,
          parcProspVO);
    }
  }

	/**
	 * Appends the blocks of a non-RELATO consultation in display order: six feature and score
	 * blocks first, then one grid per detail table. Each section runs its own query and adds a
	 * grid only when a row exists, because buildGrid starts reading at the row the caller already
	 * moved to. The helpers return the same DataResult they receive, so every addition reaches the
	 * caller.
	 */
	public void montaRetornoBureau(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			DataResult dataResult) throws Exception, SQLException {
		// Each helper queries its own feature code or table and either appends one block or
		// nothing.
		dataResult = montaRendaEstimada(nuConsulta, dataResult, jdbc);
		dataResult = montaRecomendaCredito(nuConsulta, dataResult, jdbc);
		dataResult = montaSerasaScore(nuConsulta, dataResult, jdbc);
		dataResult = montaAnotacoesConsultaSPC(nuConsulta, dataResult, jdbc);
		dataResult = montaCapacidadePagamento(nuConsulta, dataResult, jdbc);
		dataResult = montaRiscoCreditoPerfil(nuConsulta, dataResult, jdbc);

		NativeSql queTSERCCC = new NativeSql(jdbc);
		queTSERCCC.loadSql(LoadSql.class, "queTSERCCC.sql");
		queTSERCCC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERCCC.setReuseStatements(true);

		ResultSet rsTSERCCC = queTSERCCC.executeQuery();
		// next() both tests for data and positions the cursor on the first row, which buildGrid's
		// do-while loop reads first.
		if (rsTSERCCC.next()) {
			Grid grid = buildGrid(rsTSERCCC, "ConsultaCreditoCheque", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Registro de Consultas Realizadas para o CPF na Serasa Experian";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERDRE = new NativeSql(jdbc);
		queTSERDRE.loadSql(LoadSql.class, "queTSERDRE.sql");
		queTSERDRE.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDRE.setReuseStatements(true);

		ResultSet rsTSERDRE = queTSERDRE.executeQuery();
		if (rsTSERDRE.next()) {
			Grid grid = buildGrid(rsTSERDRE, "DocRoubadosFurtadosExtraviados",
					SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			grid.title = "Documentos Roubados/Furtados/Extraviados";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDRE);
		JdbcUtils.closeResultSet(rsTSERDRE);

		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERPSC = new NativeSql(jdbc);
		queTSERPSC.loadSql(LoadSql.class, "queTSERPSC.sql");
		queTSERPSC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPSC.setReuseStatements(true);

		ResultSet rsTSERPSC = queTSERPSC.executeQuery();
		if (rsTSERPSC.next()) {
			// Passing null lets buildGrid create the grid. The three names in the last argument
			// are loaded as columns even when hidden, so the line-group builder can read them.
			Grid grid = buildGrid(null, rsTSERPSC, "ParticipacaoSocietaria", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), new LineGroupBuilder() {

						@Override
						public String getLineGroup(ValueGetter getter) {
							// Group label made of situation, start date and last update, each part
							// added only when non-empty; situation S with start D gives "S    -
							// Desde: D". Rows with identical labels share one group line.
							String strGroup = null;

							if (StringUtils.getEmptyAsNull(getter.getValue("SITUACAO")) != null) {
								strGroup = getter.getValue("SITUACAO");
							}

							if (StringUtils.getEmptyAsNull(getter.getValue("DTINIPARTIC")) != null) {
								if (strGroup == null) {
									strGroup = "    -    Desde: " + getter.getValue("DTINIPARTIC");
								} else {
									strGroup = strGroup + "    -    Desde: " + getter.getValue("DTINIPARTIC");
								}
							}

							if (StringUtils.getEmptyAsNull(getter.getValue("DTULTATU")) != null) {
								if (strGroup == null) {
									strGroup = "    -     Última atualização: " + getter.getValue("DTULTATU");
								} else {
									strGroup = strGroup + "    -     Última atualização: "
											+ getter.getValue("DTULTATU");
								}
							}

							return strGroup;
						}
					}, Arrays.asList("SITUACAO", "DTINIPARTIC", "DTULTATU"));
			grid.title = "Participação societária";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERPSC);
		JdbcUtils.closeResultSet(rsTSERPSC);

		NativeSql queTSERRCH = new NativeSql(jdbc);
		queTSERRCH.loadSql(LoadSql.class, "queTSERRCH.sql");
		queTSERRCH.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRCH.setReuseStatements(true);

		ResultSet rsTSERRCH = queTSERRCH.executeQuery();
		if (rsTSERRCH.next()) {
			Grid grid = buildGrid(rsTSERRCH, "ChequeRecheque", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Cheque/Recheque";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERRCH);
		JdbcUtils.closeResultSet(rsTSERRCH);

		NativeSql queTSERSUS = new NativeSql(jdbc);
		queTSERSUS.loadSql(LoadSql.class, "queTSERSUS.sql");
		queTSERSUS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERSUS.setReuseStatements(true);

		ResultSet rsTSERSUS = queTSERSUS.executeQuery();
		if (rsTSERSUS.next()) {
			Grid grid = buildGrid(rsTSERSUS, "ContumanciaSustacao", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Contumácia sustação";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERSUS);
		JdbcUtils.closeResultSet(rsTSERSUS);

		NativeSql queTSERRCNC = new NativeSql(jdbc);
		queTSERRCNC.loadSql(LoadSql.class, "queTSERRCNC.sql");
		queTSERRCNC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRCNC.setReuseStatements(true);

		ResultSet rsTSERRCNC = queTSERRCNC.executeQuery();
		if (rsTSERRCNC.next()) {
			Grid grid = buildGrid(rsTSERRCNC, "ResumoConcentre", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Resumo concentre";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERRCNC);
		JdbcUtils.closeResultSet(rsTSERRCNC);

		NativeSql queTSERPPAG = new NativeSql(jdbc);
		queTSERPPAG.loadSql(LoadSql.class, "queTSERPPAG.sql");
		queTSERPPAG.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPPAG.setReuseStatements(true);

		ResultSet rsTSERPPAG = queTSERPPAG.executeQuery();
		if (rsTSERPPAG.next()) {
			// The grid is created here so its footer exists before buildGrid reads rows; the
			// QTDEOCORR reducer accumulates every row and its value is resolved after the last
			// one.
			Grid grid = new Grid();
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCORR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			grid.title = "Detalhes pendências de pagamento";
			dataResult.data
					.add(buildGrid(grid, rsTSERPPAG, "DetalhePendenciaPagamento", SerasaUtils.getColumnsColspan(),
							SerasaUtils.getListColumnGroup(), null, null));
		}
		NativeSql.releaseResources(queTSERPPAG);
		JdbcUtils.closeResultSet(rsTSERPPAG);

		NativeSql queTSERDCHQ = new NativeSql(jdbc);
		queTSERDCHQ.loadSql(LoadSql.class, "queTSERDCHQ.sql");
		queTSERDCHQ.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDCHQ.setReuseStatements(true);

		ResultSet rsTSERDCHQ = queTSERDCHQ.executeQuery();
		if (rsTSERDCHQ.next()) {
			Grid grid = buildGrid(rsTSERDCHQ, "ChequeSemFundo", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Cheque sem fundo";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDCHQ);
		JdbcUtils.closeResultSet(rsTSERDCHQ);

		NativeSql queTSERDPROT = new NativeSql(jdbc);
		queTSERDPROT.loadSql(LoadSql.class, "queTSERDPROT.sql");
		queTSERDPROT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDPROT.setReuseStatements(true);

		ResultSet rsTSERDPROT = queTSERDPROT.executeQuery();
		if (rsTSERDPROT.next()) {
			Grid grid = buildGrid(rsTSERDPROT, "DetalheProtestoBureau", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Protesto";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDPROT);
		JdbcUtils.closeResultSet(rsTSERDPROT);

		NativeSql queTSERDAJ = new NativeSql(jdbc);
		queTSERDAJ.loadSql(LoadSql.class, "queTSERDAJ.sql");
		queTSERDAJ.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDAJ.setReuseStatements(true);

		ResultSet rsTSERDAJ = queTSERDAJ.executeQuery();
		if (rsTSERDAJ.next()) {
			Grid grid = buildGrid(rsTSERDAJ, "DetalheAcoesJudiciaisBureau", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Ação Judicial";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDAJ);
		JdbcUtils.closeResultSet(rsTSERDAJ);

		NativeSql queTSERFLC = new NativeSql(jdbc);
		queTSERFLC.loadSql(LoadSql.class, "queTSERFLC.sql");
		queTSERFLC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERFLC.setReuseStatements(true);

		ResultSet rsTSERFLC = queTSERFLC.executeQuery();
		if (rsTSERFLC.next()) {
			Grid grid = buildGrid(rsTSERFLC, "Falência", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Falencia";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERFLC);
		JdbcUtils.closeResultSet(rsTSERFLC);

		NativeSql queTSERDVENC = new NativeSql(jdbc);
		queTSERDVENC.loadSql(LoadSql.class, "queTSERDVENC_Bureau.sql");
		queTSERDVENC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDVENC.setReuseStatements(true);

		ResultSet rsTSERDVENC = queTSERDVENC.executeQuery();
		if (rsTSERDVENC.next()) {
			Grid grid = buildGrid(rsTSERDVENC, "DividaVencida", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Dívida vencida";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDVENC);
		JdbcUtils.closeResultSet(rsTSERDVENC);

		NativeSql queTSERALT = new NativeSql(jdbc);
		queTSERALT.loadSql(LoadSql.class, "queTSERALT.sql");
		queTSERALT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERALT.setReuseStatements(true);

		ResultSet rsTSERALT = queTSERALT.executeQuery();
		if (rsTSERALT.next()) {
			Grid grid = buildGrid(rsTSERALT, "EndTelAlternativo", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Telefone alternativo";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERALT);
		JdbcUtils.closeResultSet(rsTSERALT);
	}

	/**
	 * Adds the profile credit-risk block from the first RKP9 feature row. For subtype "001" with a
	 * non-negative PRINAD, the value is divided by 100 and shown as a percentage with two decimals
	 * inside an interpretation text, alongside the divided value. PRINAD 8750 becomes 87.50 and
	 * the text reads 87.50%. Failures are wrapped in a registered error naming the block.
	 */
	private DataResult montaRiscoCreditoPerfil(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;

		final String title = "Risco de Crédito do Perfil";
		try {
			queTSERBSS = new NativeSql(jdbc);

			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "RKP9");
			queTSERBSS.setReuseStatements(true);

			rsTserF900 = queTSERBSS.executeQuery();
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Risco de Crédito do Perfil";

			if (rsTserF900.next()) {
				if ("000".equals(rsTserF900.getString("SUBTIPO"))) {
					String texto = rsTserF900.getString("MENSAGEM");
					createGridHeader(quadro, texto);
				} else if ("001".equals(rsTserF900.getString("SUBTIPO"))) {
					String[] campos = { "PRINAD", "MEDIA" };
					BigDecimal valor = rsTserF900.getBigDecimal(campos[0]);

					// Negative values produce no block.
					if (valor.compareTo(BigDecimal.ZERO) >= 0) {
						valor = valor.divide(BigDecimal.valueOf(100), BigDecimalUtil.MATH_CTX);
						String vlrFormatado = SerasaUtils.formatField(valor, 2, "", 2, true) + "%";

						if (valor.compareTo(BigDecimal.ZERO) >= 0) {
							String texto = "Interpretação: Em média, consumidores com a mesma faixa etária e "
									+ "região, consultados por empresas semelhantes a sua, possuem " + vlrFormatado
									+ " de probabilidade de " + "pagamento em um horizonte de 12 meses.";

							Custom rcs = new Custom("Risco de Crédito do Perfil", "riskcredperfil", campos,
									"DetalhesF900", rsTserF900);

							rcs.addCustomField("TEXTO", new FieldCustom(""), texto);

							rcs.addCustomField("PRINADFORMATADO", new FieldCustom(""), valor.toString());
							rcs.addCustomField("PRINADFORMATPORC", new FieldCustom(""), vlrFormatado);
							dataResult.data.add(rcs);
						}
					}
				}
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07394",
					new Exception("Erro ao montar bloco de \"" + title + "\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERBSS);
			JdbcUtils.closeResultSet(rsTserF900);
		}
		return dataResult;
	}

	/**
	 * Adds the payment-capacity block from the first BPPG row. For subtype "1" and a non-negative
	 * CAPACIDADE the value is placed in a 500-wide band: 0–500, 501–1000 and so on up to
	 * 4501–5000; from 5001 the text becomes open-ended. For example 1200 falls in 1001–1500. The
	 * block holds that sentence and the exact value prefixed with R$.
	 */
	private DataResult montaCapacidadePagamento(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		String title = "Capacidade de pagamento";
		try {
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "BPPG");
			queTSERBSS.setReuseStatements(true);
			rsTserF900 = queTSERBSS.executeQuery();
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Capacidade de pagamento";

			if (rsTserF900.next()) {
				if ("0".equals(rsTserF900.getString("SUBTIPO"))) {
					String texto = rsTserF900.getString("MENSAGEM");
					createGridHeader(quadro, texto);
				} else if ("1".equals(rsTserF900.getString("SUBTIPO"))) {
					String[] campos = new String[] { "CAPACIDADE" };

					BigDecimal valor = rsTserF900.getBigDecimal(campos[0]);
					if (valor.compareTo(BigDecimal.ZERO) >= 0) {
						BigDecimal vlrMin = BigDecimal.ZERO;
						BigDecimal vlrMax = BigDecimal.ZERO;
						if (valor.compareTo(BigDecimal.ZERO) >= 0 && valor.compareTo(BigDecimal.valueOf(500L)) <= 0) {
							vlrMin = BigDecimal.ZERO;
							vlrMax = BigDecimal.valueOf(500L);
						} else if (valor.compareTo(BigDecimal.valueOf(501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(1000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(501L);
							vlrMax = BigDecimal.valueOf(1000L);
						} else if (valor.compareTo(BigDecimal.valueOf(1001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(1500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(1001L);
							vlrMax = BigDecimal.valueOf(1500L);
						} else if (valor.compareTo(BigDecimal.valueOf(1501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(2000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(1501L);
							vlrMax = BigDecimal.valueOf(2000L);
						} else if (valor.compareTo(BigDecimal.valueOf(2001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(2500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(2001L);
							vlrMax = BigDecimal.valueOf(2500L);
						} else if (valor.compareTo(BigDecimal.valueOf(2501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(3000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(2501L);
							vlrMax = BigDecimal.valueOf(3000L);
						} else if (valor.compareTo(BigDecimal.valueOf(3001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(3500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(3001L);
							vlrMax = BigDecimal.valueOf(3500L);
						} else if (valor.compareTo(BigDecimal.valueOf(3501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(4000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(3501L);
							vlrMax = BigDecimal.valueOf(4000L);
						} else if (valor.compareTo(BigDecimal.valueOf(4001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(4500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(4001L);
							vlrMax = BigDecimal.valueOf(4500L);
						} else if (valor.compareTo(BigDecimal.valueOf(4501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(5000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(4501L);
							vlrMax = BigDecimal.valueOf(5000L);
						} else if (valor.compareTo(BigDecimal.valueOf(5001L)) >= 0) {
							vlrMin = BigDecimal.valueOf(5001L);
							vlrMax = BigDecimal.valueOf(9999L);
						}

						String textoMeio = "entre R$";
						textoMeio = textoMeio + SerasaUtils.formatField(vlrMin, 2, "", 2, true);
						textoMeio = textoMeio + " e R$";
						textoMeio = textoMeio + SerasaUtils.formatField(vlrMax, 2, "", 2, true);
						// From 5001 up the sentence switches to the "acima de" form and drops the
						// 9999 upper bound set above.
						if (valor.compareTo(BigDecimal.valueOf(5001L)) >= 0) {
							textoMeio = "acima de R$";
							textoMeio = textoMeio + SerasaUtils.formatField(vlrMin, 2, "", 2, true);
						}
						String texto = "O consumidor pode possuir uma Capacidade Mensal de Pagamento ";
						texto = texto + textoMeio;
						texto = texto
								+ " para assumir um novo compromisso financeiro. Esta estimativa é baseada nas melhores práticas e modelos"
								+ " estatísticos, mas pode não refletir a capacidade real da pessoa para aquisição de novo compromisso financeiro. ";

						
						Custom rcs = new Custom("Capacidade de pagamento", "capacitpagamento", campos, "DetalhesF900",
								rsTserF900);
						rcs.addCustomField("TEXTO", new FieldCustom(""), texto);
						BigDecimal capacidade = rsTserF900.getBigDecimal(campos[0]);
						rcs.addCustomField("CAPACFORMATADO", new FieldCustom(""), "R$".concat(SerasaUtils.formatField(capacidade, 2, "", 2, true)));

						dataResult.data.add(rcs);
					}
				}
			}


		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07395",
					new Exception("Erro ao montar bloco de \"Capacidade de pagamento\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERBSS);
			JdbcUtils.closeResultSet(rsTserF900);
		}

		return dataResult;
	}

	/**
	 * Builds the annotations and consultations block from SPF3 rows, read as a small state machine
	 * keyed by SUBTIPO. 001 starts an annotation record, 002 adds creditor and city, 003 adds
	 * origin and commits the row, so each record's three rows must arrive in that order. 004 and
	 * 005 fill footer totals, 006 adds consultation rows, 007 builds the monthly grid, and 000
	 * stores a no-record message per TIPO.
	 */
	private DataResult montaAnotacoesConsultaSPC(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		boolean existeAnotacoes = false;
		boolean existeConsulta = false;
		String totalConsulta = "";
		String title = "Anotações e Consultas ao SPC";

		try {
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "SPF3");
			queTSERBSS.setReuseStatements(true);
			rsTserF900 = queTSERBSS.executeQuery();
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Anotações e Consultas ao SPC";

			Grid gridAnotacoes = buildGridAnotacoes();
			Grid gridConsultaParte1 = buildGridConsulta(true, null);
			Grid gridConsultaParte2 = null;
			Map<String, Object> field = new LinkedHashMap();
			Map<String, String> nadaConsta = new LinkedHashMap();
			while (rsTserF900.next()) {
				String subtipo = rsTserF900.getString("SUBTIPO");
				String tipo = rsTserF900.getString("TIPO");

				switch (subtipo) {
				case "000":
					nadaConsta.put(tipo, rsTserF900.getString("MENSAGEM"));
					break;
				case "001":
					// Types C, F and A become Comprador, Fiador and Avalista; any other code shows
					// empty.
					String tipoCompAfinAva = "C".equals(tipo) ? "Comprador"
							: ("F".equals(tipo) ? "Fiador" : ("A".equals(tipo) ? "Avalista" : ""));
					// A fresh map per record, pre-filled in column order, so later puts keep the
					// order buildGridAnotacoes declares.
					field = inializeFieldAnotacoes();
					field.put("DTINC",
							SerasaUtils.formatField(rsTserF900.getTimestamp("DTINC"), 0, "", 0, false));
					field.put("DTVENC",
							SerasaUtils.formatField(rsTserF900.getTimestamp("DTVENC"), 0, "", 0, false));
					field.put("VLRTOT",
							SerasaUtils.formatField(rsTserF900.getBigDecimal("VLRTOT"), 2, "", 2, true));
					field.put("TIPO", tipoCompAfinAva);
					// An empty contract number is shown as "00".
					field.put("NUMCON",
							!"".equals(rsTserF900.getString("NUMCON")) ? rsTserF900.getString("NUMCON") : "00");
					existeAnotacoes = true;
					break;
				case "002":
					field.put("NOMASS", rsTserF900.getString("NOMASS"));
					// City and state are joined as CIDADE/UF.
					field.put("CIDADE", rsTserF900.getString("CIDADE").concat("/").concat(rsTserF900.getString("UF")));
					break;
				case "003":
					field.put("ORIGEM", rsTserF900.getString("ORIGEM"));
					// The record is complete only at subtype 003; a record missing it never
					// becomes a row.
					gridAnotacoes.rows.add(buildLinhaAnotacoes(field));
					break;
				case "004":
					// The total arrives in hundredths and is divided by 100 before formatting:
					// 12345 is shown as 123.45.
					gridAnotacoes.footer.getValues().put("VLRTOTGERAL",
							SerasaUtils.formatField(rsTserF900.getBigDecimal("VLRTOT")
									.divide(BigDecimal.valueOf(100), BigDecimalUtil.MATH_CTX), 2, "", 2, true));
					break;
				case "005":
					gridAnotacoes.footer.getValues().put("QTDOCORRENCIA",
							SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTIDADE"), 2, "", 0, false));
					break;
				case "006":
					ArrayList<String> linha = new ArrayList<String>();
					linha.add(SerasaUtils.formatField(rsTserF900.getTimestamp("DTPROC"), 0, "", 0, false));
					linha.add(rsTserF900.getString("NOMASS"));
					
					gridConsultaParte1.rows.add(linha);
					existeConsulta = true;
					
					break;
				case "007":
					try {
						// The monthly grid reads its header labels from this same row; any failure
						// here hides the consultation part by clearing existeConsulta.
						gridConsultaParte2 = buildGridConsulta(false, rsTserF900);
						ArrayList<String> linha2 = new ArrayList<String>();
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTATUAL"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES1"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES2"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES3"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES4"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES5"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES6"), 2, "", 0, false));
						gridConsultaParte2.rows.add(linha2);
						totalConsulta = SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTIDADE"), 2, "", 0, false);
					} catch (Exception e) {
						e.printStackTrace();
						existeConsulta = false;
					}
					break;
				}
			}

			// Without annotation rows the section still shows its title and the stored message for
			// type A, when one exists.
			if (existeAnotacoes) {
				createGridHeader(quadro, "Anotações");
				quadro.blocks.add(gridAnotacoes);
			} else { 
				if (StringUtils.isNotEmpty(nadaConsta.get("A"))) {
					createGridHeader(quadro, "Anotações");
					createGridHeader(quadro, nadaConsta.get("A"));	
				}
			}

			// Both consultation grids and the total line are added together; the total text comes
			// from the last 007 row.
			if (existeConsulta) {
				createGridHeader(quadro, "Consultas ao SPC");
				quadro.blocks.add(gridConsultaParte1);
				quadro.blocks.add(gridConsultaParte2);
				createGridHeader(quadro, "TOTAL DE CONSULTAS: " + totalConsulta);
			} else {
				if (StringUtils.isNotEmpty(nadaConsta.get("C"))) {
					createGridHeader(quadro, "Consultas ao SPC");
					createGridHeader(quadro, nadaConsta.get("C"));	
				}
				
			}
			
			// The block is added only when one of the two parts produced something.
			if (!quadro.blocks.isEmpty()) {
				dataResult.data.add(quadro);
			}

		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07396",
					new Exception("Erro ao montar bloco de \"Anotações e Consultas ao SPC\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERBSS);
			JdbcUtils.closeResultSet(rsTserF900);
		}

		return dataResult;
	}

	/**
	 * Part 1 is a two-column grid of date and segment. Part 2 has two header rows: a year cell
	 * taken from the first four characters of REFATUAL, created with 7 to match the seven cells
	 * beneath it, over "Mês atual" and six month columns added by buildMesConsulta.
	 */
	private Grid buildGridConsulta(boolean gridParte1, ResultSet rsTserF900) throws Exception {
		if (gridParte1) {
			Grid grid = new Grid();
			grid.columns.add(new ArrayList<Column>());
			grid.columns.get(0).add(new Column("DATCON", "Data"));
			grid.columns.get(0).add(new Column("NOMASS", "Segmento"));
			return grid;
		} else {
			Grid grid = new Grid();
			grid.columns.add(new ArrayList<Column>());
			grid.columns.add(new ArrayList<Column>());
			grid.columns.get(0).add(new Column("ANOATUAL", rsTserF900.getString("REFATUAL").substring(0, 4), 7));
			grid.columns.get(1).add(new Column("QUANTATUAL", "Mês atual"));
			grid = buildMesConsulta(grid, rsTserF900);
			return grid;
		}
	}

	/**
	 * Appends six month columns counting back from the month before the reference month, wrapping
	 * from January to December. The month is read from characters five and six of REFATUAL; for
	 * month 03 the columns are Fev, Jan, Dez, Nov, Out, Set. Names are the upper-case
	 * abbreviations, labels the capitalised ones.
	 */
	private Grid buildMesConsulta(Grid grid, ResultSet rsTserF900) throws Exception {
		Map<Integer, String> mesesAbreviados = new HashMap<>();
		mesesAbreviados.put(1, "Jan");
		mesesAbreviados.put(2, "Fev");
		mesesAbreviados.put(3, "Mar");
		mesesAbreviados.put(4, "Abr");
		mesesAbreviados.put(5, "Mai");
		mesesAbreviados.put(6, "Jun");
		mesesAbreviados.put(7, "Jul");
		mesesAbreviados.put(8, "Ago");
		mesesAbreviados.put(9, "Set");
		mesesAbreviados.put(10, "Out");
		mesesAbreviados.put(11, "Nov");
		mesesAbreviados.put(12, "Dez");

		int mesAtual = Integer.parseInt(rsTserF900.getString("REFATUAL").substring(4, 6));
		mesAtual--;
		for (int i = 0; i < 6; i++) {
			// Wrapping happens before each use, so a count that reached 0 becomes 12.
			if (mesAtual == 0)
				mesAtual = 12;
			grid.columns.get(1).add(new Column(mesesAbreviados.get(mesAtual).toUpperCase(), mesesAbreviados.get(mesAtual)));
			mesAtual--;
		}
		
		return grid;
	}

	/**
	 * Header order here must match the key order of inializeFieldAnotacoes, because
	 * buildLinhaAnotacoes emits values in map order. The footer declares the two totals that
	 * montaAnotacoesConsultaSPC fills directly from its 004 and 005 rows.
	 */
	private Grid buildGridAnotacoes() {
		Grid grid = new Grid();
		grid.columns.add(new ArrayList<Column>());
		grid.columns.get(0).add(new Column("DTINC", "Data da Inclusão"));
		grid.columns.get(0).add(new Column("DTVENC", "Data do Vencimento"));
		grid.columns.get(0).add(new Column("NUMCON", "Contrato"));
		grid.columns.get(0).add(new Column("TIPO", "Comprador/Fiador/Avalista"));
		grid.columns.get(0).add(new Column("VLRTOT", "Valor (R$)"));
		grid.columns.get(0).add(new Column("CIDADE", "Cidade/UF"));
		grid.columns.get(0).add(new Column("NOMASS", "Associador Credor"));
		grid.columns.get(0).add(new Column("ORIGEM", "Origem"));
		

		grid.footer = new GridFooter();
		grid.footer.getFields().put("QTDOCORRENCIA", new GridFooterField("Total de Ocorrências:", new ValueFooterReducer(), false));
		grid.footer.getFields().put("VLRTOTGERAL", new GridFooterField("Total do Valor (R$):", new ValueFooterReducer(), false));

		return grid;
	}

	/**
	 * Relies on the insertion order of the map so cells line up with columns; a part that never
	 * arrived appears as a null cell.
	 */
	private ArrayList<String> buildLinhaAnotacoes(Map<String, Object> field) {
		ArrayList<String> linha = new ArrayList<String>();
		
		for(Map.Entry<String, Object> entry : field.entrySet()) {
			linha.add((String) entry.getValue());
		}

		return linha;
	}

	/**
	 * Fixes the key order of one annotation row; every key starts null, so a record still yields
	 * eight cells when a part is missing.
	 */
	private Map<String, Object> inializeFieldAnotacoes() {
		Map<String, Object> field = new LinkedHashMap<>();
		field.put("DTINC", null);
		field.put("DTVENC", null);
		field.put("NUMCON", null);
		field.put("TIPO", null);
		field.put("VLRTOT", null);
		field.put("CIDADE", null);
		field.put("NOMASS", null);
		field.put("ORIGEM", null);
		return field;
	}

	/**
	 * Adds the estimated-income block from the first BPRD row. Subtype "0" shows only the message.
	 * Otherwise a non-zero FATOR is placed in 1000-wide bands, 0–1000, 1001–2000 and so on up to
	 * 9001–10000, with 10001 and above shown as open-ended. For example 2500 falls in 2001–3000.
	 * The block holds the raw FATOR, the value with R$ and the sentence.
	 */
	private DataResult montaRendaEstimada(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc) throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		String title = "Renda Estimada";
		
		try {
			
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "BPRD");
			
			queTSERBSS.setReuseStatements(true);
			
			rsTserF900 = queTSERBSS.executeQuery();
			
			if (rsTserF900.next()) {
				
				String[] campos = null;
				String subTipo = rsTserF900.getString("SUBTIPO");
				if ("0".equals(subTipo)) {
					MultiLayout quadro = new MultiLayout();
					quadro.title = "Renda Estimada";
					createGridHeader(quadro, rsTserF900.getString("MENSAGEM"));

					dataResult.data.add(quadro);
				} else {
					
					// A zero or null factor produces no block.
					if (!BigDecimalUtil.isNullOrZero(rsTserF900.getBigDecimal("FATOR"))) {
						Custom bloco = new Custom("Renda Estimada", "rendaestimada", campos, "DetalhesF900", rsTserF900);
						
						BigDecimal fator = rsTserF900.getBigDecimal("FATOR");
						
						//valor minimo e valor maximo da faixa de renda estimada
						BigDecimal vlrMin = BigDecimal.ZERO;
						BigDecimal vlrMax = BigDecimal.ZERO;
						
						if (fator.compareTo(BigDecimal.ZERO) >= 0 && fator.compareTo(BigDecimal.valueOf(1000L)) <= 0) {
							vlrMin = BigDecimal.ZERO;
							vlrMax = BigDecimal.valueOf(1000L);
						} else if (fator.compareTo(BigDecimal.valueOf(1001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(2000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(1001L);
							vlrMax = BigDecimal.valueOf(2000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(2001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(3000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(2001L);
							vlrMax = BigDecimal.valueOf(3000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(3001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(4000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(3001L);
							vlrMax = BigDecimal.valueOf(4000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(4001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(5000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(4001L);
							vlrMax = BigDecimal.valueOf(5000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(5001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(6000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(5001L);
							vlrMax = BigDecimal.valueOf(6000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(6001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(7000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(6001L);
							vlrMax = BigDecimal.valueOf(7000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(7001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(8000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(7001L);
							vlrMax = BigDecimal.valueOf(8000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(8001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(9000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(8001L);
							vlrMax = BigDecimal.valueOf(9000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(9001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(10000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(9001L);
							vlrMax = BigDecimal.valueOf(10000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(10001L)) >= 0) {
				        	vlrMin = BigDecimal.valueOf(10001L);
							vlrMax = BigDecimal.valueOf(99999L);
				        }
						
						String textoMeio = "entre R$";
						textoMeio += SerasaUtils.formatField(vlrMin, 2, "", 2, true);
						textoMeio += " e R$";
						textoMeio += SerasaUtils.formatField(vlrMax, 2, "", 2, true);
						
						// From 10001 the sentence drops the 99999 upper bound and uses the
						// open-ended form.
						if (fator.compareTo(BigDecimal.valueOf(10001L)) >= 0) {
							textoMeio = "acima de R$";
							textoMeio += SerasaUtils.formatField(vlrMin, 2, "", 2, true);
				        }
						
						String texto = "O consumidor possui uma renda mensal estimada ";
						
						texto += textoMeio;
						texto += ". Esta estimativa é baseada nas melhores práticas e modelos estatísticos, mas pode não refletir a renda real da pessoa consultada.";
						
						bloco.addCustomField("FATOR", rsTserF900, "FATOR", 0);
						bloco.addCustomField("VALOR", new FieldCustom(""), "R$".concat(SerasaUtils.formatField(fator, 2, "", 2, true)));
						bloco.addCustomField("TEXTO", new FieldCustom(""), texto);
						dataResult.data.add(bloco);
					}
				}
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07397",
					new Exception("Erro ao montar bloco de \"Renda Estimada\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERBSS);
			
			JdbcUtils.closeResultSet(rsTserF900);
		}
		
		return dataResult;
	}

	/**
	 * Adds the credit-recommendation block from BPDC rows. Subtype 003 rows become approval items;
	 * any other row sets the summary, so the last such row wins. The block is added even without
	 * rows, with an empty message line and a grid whose first row is empty.
	 */
	private DataResult montaRecomendaCredito(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc) throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		String title = "Recomenda Crédito";
		
		try {
			
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "BPDC");
			
			queTSERBSS.setReuseStatements(true);
			
			rsTserF900 = queTSERBSS.executeQuery();
			
			DetalhesRecomendacao detalhesRecomendacao = new DetalhesRecomendacao();
			
			while (rsTserF900.next()) {
				
				String subTipo = rsTserF900.getString("SUBTIPO");
				if ("003".equals(subTipo)) {
					detalhesRecomendacao.itensRecomendacao.add(new ItemRecomendacao(rsTserF900.getString("APROVADO"), rsTserF900.getString("MENSAGEM")));
				} else {
					detalhesRecomendacao.setMensagem(rsTserF900.getString("MENSAGEM"));
				}
			}
			
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Recomenda Crédito";
			createGridHeader(quadro, detalhesRecomendacao.getMensagem());
			
			Grid grid = new Grid();
			grid.title = "Detalhes da Recomendação";
			grid.columns.add(new ArrayList<Column>());
			// An empty first row sits above the item rows.
			grid.rows.add(new ArrayList<String>());
			grid.columns.get(0).add(new Column("MENSAGEM", "Detalhes da Recomendação", 2, true));
			grid.columns.get(0).add(new Column("", "", 0, false, true));
			// Each item becomes two cells: "Sim"/"Não" and its description.
			for (ItemRecomendacao itemRecomendacao : detalhesRecomendacao.getItensRecomendacao()) {
				ArrayList<String> celulas = new ArrayList<String>();
				celulas.add(itemRecomendacao.isAprovado());
				celulas.add(itemRecomendacao.getDescricao());
				
				grid.rows.add(celulas);
			}
			
			quadro.blocks.add(grid);
			
			dataResult.data.add(quadro);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07398",
					new Exception("Erro ao montar bloco de \"Recomenda Crédito\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERBSS);
			
			JdbcUtils.closeResultSet(rsTserF900);
		}
		
		return dataResult;
	}

	/**
	 * Accumulates one recommendation: the summary message, empty until a non-003 row arrives, and
	 * the approval items. As an inner class its instances belong to a helper instance.
	 */
	public class DetalhesRecomendacao {
		
		private String mensagem = "";
		private List<ItemRecomendacao> itensRecomendacao = new ArrayList<>();
		
		public String getMensagem() {
			return mensagem;
		}
		
		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}
		
		public List<ItemRecomendacao> getItensRecomendacao() {
			return itensRecomendacao;
		}
		
		public void setItensRecomendacao(List<ItemRecomendacao> itensRecomendacao) {
			this.itensRecomendacao = itensRecomendacao;
		}
	}

	/**
	 * One recommendation item. The flag is true only for the exact string "S", and isAprovado
	 * returns display text, "Sim" or "Não", rather than a boolean.
	 */
	public class ItemRecomendacao {
		
		private boolean aprovado;
		private String descricao;
		
		public ItemRecomendacao(String aprovado, String mensagem) {
			this.aprovado = "S".equals(aprovado);
			this.descricao = mensagem;
		}
		
		public String getDescricao() {
			return descricao;
		}
		
		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
		
		public void setAprovado(boolean aprovado) {
			this.aprovado = aprovado;
		}
		
		public String isAprovado() {
			return aprovado ? "Sim" : "Não";
		}
	}

	/**
	 * One-column grid whose only cell is msg.
	 */
	private Grid buildCustomGridSingleRow(String msg) {
		Grid grid = new Grid();	
		grid.columns.add(new ArrayList<Column>());
		grid.columns.get(0).add(new Column("TEXTO"));
		grid.rows.add(new ArrayList<String>());
		grid.rows.get(0).add(msg);
		return grid;
	}

	/**
	 * Adds the score block from the first TSERBUR row. Return code "999999" gives a message block,
	 * with a title suffix for score types BPHP and BPHM. Otherwise a non-negative RCSFATOR gives a
	 * Custom block with the score band limits and a chance percentage, taken from the inverted
	 * TAXA when present and from the band otherwise. Failures inside that branch are printed and
	 * the block is skipped.
	 */
	private DataResult montaSerasaScore(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc) throws Exception {
		NativeSql queTSERSCRS = null;
		ResultSet rs = null;
		String title = "Serasa Score";
		MultiLayout quadro = new MultiLayout();
		
		try {
			
			queTSERSCRS = new NativeSql(jdbc);
			queTSERSCRS.loadSql(LoadSql.class, "queTSERBUR.sql");
			queTSERSCRS.setNamedParameter("NUCONSULTA", nuConsulta);
			
			queTSERSCRS.setReuseStatements(true);
			
			rs = queTSERSCRS.executeQuery();
			
			if (rs.next()) {
				
				if ("999999".equals(rs.getString("CODIGODERETORNO"))) {
					if ("BPHP".equals(rs.getString("TIPOSCORE")) || "BPHM".equals(rs.getString("TIPOSCORE"))) {
						title = title.concat(" com posivito");
					} 
					quadro.title = title;
					createGridHeader(quadro, rs.getString("RCSMSGFRASE"));
				
					dataResult.data.add(quadro);
				} else {
		   			try {
		   				BigDecimal fator = rs.getBigDecimal("RCSFATOR");
		   				if (fator.compareTo(BigDecimal.ZERO) >= 0) {
		   					
		   					// TAXA is shown as its complement to 100; see inverteValorTaxa.
		   					String taxa = inverteValorTaxa(rs.getString("TAXA"));
		   					
		   					Custom bloco = new Custom(title, "serasascore", new String[] {"RCSFATOR"}, "Bureau", rs);
							// Band limits and default chance come from RangeInadimplencia; when no
							// band matches, the block is added without them.
							RangeInadimplencia faixaScore = RangeInadimplencia.getInadimplencia(fator);
							
							if (faixaScore != null) {
								bloco.addCustomField("RANGEMIN", new FieldCustom("RANGEMIN"), Integer.valueOf(faixaScore.getRangeMin()).toString());
								bloco.addCustomField("RANGEMAX", new FieldCustom("RANGEMAX"), Integer.valueOf(faixaScore.getRangeMax()).toString());
								bloco.addCustomField("CHANCE", new FieldCustom("CHANCE"), (StringUtils.isNotEmpty(taxa) ? taxa.concat(" %") : faixaScore.getChance().concat(" %")));
							}
							dataResult.data.add(bloco);
		   				}	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07399",
					new Exception("Erro ao montar bloco de \"" + title + "\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERSCRS);
			
			JdbcUtils.closeResultSet(rs);
		}
		
		return dataResult;
	}

	/**
	 * Strips every non-alphanumeric character, reads the rest as hundredths and returns 100 minus
	 * it with two decimals. For example "12,34" becomes 1234, then 12.34, then 87.66. A value left
	 * with letters or no digits fails in the BigDecimal constructor.
	 */
	private String inverteValorTaxa(String string) throws Exception {
		
		BigDecimal taxa = new BigDecimal(string.replaceAll("[^a-zA-Z0-9]", ""));
		taxa = taxa.divide(BigDecimal.valueOf(100L), BigDecimalUtil.MATH_CTX);
		
		BigDecimal vlrInvertido = taxa.multiply(BigDecimal.valueOf(-1L)).add(BigDecimal.valueOf(100L));
		
		return SerasaUtils.formatField(vlrInvertido, 2, "", 2, true);
	}

	/**
	 * Appends the company-report blocks in display order. When the main TSERRLT row exists, the
	 * blocks that read its columns are included; otherwise only the table-driven blocks run.
	 * Several helpers branch on tipoRelato, so buscaInfGerais must have run for this consultation
	 * first.
	 */
	public void montaRetornoRelato(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc, DataResult dataResult) throws Exception, SQLException {
		
		NativeSql queTSERRLT = new NativeSql(jdbc);
		queTSERRLT.loadSql(LoadSql.class, "queTSERRLT.sql");
		
		queTSERRLT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRLT.setReuseStatements(true);
		
		
		ResultSet rsTSERRLT = queTSERRLT.executeQuery();
		
		// Shared field list for the revenue and credit-limit blocks.
		String[] campos = new String[] { "LIMCREDDHCALCULO", "LIMCREDOBS" };
		if (rsTSERRLT.next()) {
			// rsTSERRLT stays on its single row while the helpers below read from it; none of them
			// may advance it.
			dataResult = montarGrafias(jdbc, nuConsulta, dataResult);
			dataResult = montarRiscoCreditoSetor(rsTSERRLT, dataResult);
			dataResult = montarScoreSocietario(jdbc, nuConsulta, dataResult);
			dataResult = montarFaturamentoPresumido(campos, rsTSERRLT, dataResult);
			dataResult = montarLimiteCredito(campos, rsTSERRLT, dataResult);
			dataResult = montarAlertaNegociosPj(rsTSERRLT, dataResult);
			dataResult = montarAlertaIdentidadePj(rsTSERRLT, dataResult);
			dataResult = montaIndicadorRecuperacaoCredito(rsTSERRLT, dataResult);
			dataResult = montarMosaicBusiness(jdbc, nuConsulta, rsTSERRLT, dataResult);
			dataResult = montarIndiceRelacionamentoMercado(rsTSERRLT, dataResult);
			dataResult = montarQuadroSocietario(jdbc, nuConsulta, rsTSERRLT, dataResult);
			dataResult = montarQuadroAdminstrativo(jdbc, nuConsulta, dataResult);
			
			dataResult = montarQuadroSocialMaisCompleto(jdbc, nuConsulta, dataResult);
			
			dataResult = montarParticipacoes(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarUltimosRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarPerfilFinanceiro(jdbc, nuConsulta, dataResult);
			dataResult = montarPrincipalFornecedor(jdbc, nuConsulta, dataResult);
			dataResult = montarRelacionamentoFornecedores(jdbc, nuConsulta, dataResult);
			dataResult = montarCompromissoFornecedor(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarReferenciasNegocio(jdbc, nuConsulta, dataResult, tipoRelato);
			//sumarizados e detalhados
			dataResult = montarAnotacoesSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultaSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosQdadeSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarTotalHistoricoPagamentosSumarizado(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosValoresSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarAnotacoesNegativas(jdbc, nuConsulta, dataResult);
			dataResult = montarResumos(jdbc, nuConsulta, dataResult);
			//referencias
			dataResult = montarRefin(jdbc, nuConsulta, dataResult);
			dataResult = montarPefin(jdbc, nuConsulta, dataResult);
			dataResult = montarDividaVencida(jdbc, nuConsulta, dataResult);
			dataResult = montarFalenciaConcordata(jdbc, nuConsulta, dataResult);
			dataResult = montarParticipacaoFalancia(jdbc, nuConsulta, dataResult);
			dataResult = montarAcoesJudiciais(jdbc, nuConsulta, dataResult);
			dataResult = montarProtestos(jdbc, nuConsulta, dataResult);
			dataResult = montarCheques(jdbc, nuConsulta, dataResult);
			
			dataResult = montarRecheque(jdbc, nuConsulta, dataResult);
			// Reads the report row again, so it must run while rsTSERRLT is still open.
			dataResult = montarMonitore(jdbc, nuConsulta, dataResult, rsTSERRLT);
		} else {
			// Without the main report row the row-based blocks and the monitoring message are
			// skipped; the table-driven sequence is otherwise the same.
			dataResult = montarGrafias(jdbc, nuConsulta, dataResult);
			dataResult = montarScoreSocietario(jdbc, nuConsulta, dataResult);
			
			dataResult = montarQuadroAdminstrativo(jdbc, nuConsulta, dataResult);
			
			dataResult = montarQuadroSocialMaisCompleto(jdbc, nuConsulta, dataResult);
			
			dataResult = montarParticipacoes(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarUltimosRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarPerfilFinanceiro(jdbc, nuConsulta, dataResult);
			dataResult = montarPrincipalFornecedor(jdbc, nuConsulta, dataResult);
			dataResult = montarRelacionamentoFornecedores(jdbc, nuConsulta, dataResult);
			dataResult = montarCompromissoFornecedor(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarReferenciasNegocio(jdbc, nuConsulta, dataResult, tipoRelato);
			//sumarizados e detalhados
			dataResult = montarAnotacoesSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultaSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosQdadeSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarTotalHistoricoPagamentosSumarizado(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosValoresSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarAnotacoesNegativas(jdbc, nuConsulta, dataResult);
			dataResult = montarResumos(jdbc, nuConsulta, dataResult);
			//referencias
			
			dataResult = montarRefin(jdbc, nuConsulta, dataResult);
			dataResult = montarPefin(jdbc, nuConsulta, dataResult);
			dataResult = montarDividaVencida(jdbc, nuConsulta, dataResult);
			dataResult = montarFalenciaConcordata(jdbc, nuConsulta, dataResult);
			dataResult = montarParticipacaoFalancia(jdbc, nuConsulta, dataResult);
			dataResult = montarAcoesJudiciais(jdbc, nuConsulta, dataResult);
			dataResult = montarProtestos(jdbc, nuConsulta, dataResult);
			dataResult = montarCheques(jdbc, nuConsulta, dataResult);
			
			dataResult = montarRecheque(jdbc, nuConsulta, dataResult);
		}
		
		// Released only after every helper that reads rsTSERRLT has run.
		NativeSql.releaseResources(queTSERRLT);
		JdbcUtils.closeResultSet(rsTSERRLT);
	}

	/**
	 * Adds the monitoring message only when both the return code and the message are present on
	 * the report row.
	 */
	private DataResult montarMonitore(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult, ResultSet rsTSERRLT) throws Exception {
		if (rsTSERRLT.getString("CODIGODERETORNO") != null && rsTSERRLT.getString("MENSAGEMGERENCIE") != null) {
			dataResult.data.add(new Custom("Monitore Gerencie Carteira", "monitore", new String[] { "CODIGODERETORNO", "MENSAGEMGERENCIE" }, "Relato", rsTSERRLT));
		}
		return dataResult;
	}

	/**
	 * One score block per partner row, each with the band limits and chance for the partner's
	 * RCSFATOR and the partner's name and document. Any exception stops the loop and is printed;
	 * blocks added before it remain.
	 */
	private DataResult montarScoreSocietario(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) {
		String[] campos = null;
		NativeSql TSERSCRS = null;
		ResultSet rs = null;
		List<Object> rows = new ArrayList<Object>();
		try {
			TSERSCRS = new NativeSql(jdbc);
			TSERSCRS.loadSql(LoadSql.class, "queTSERSCRS.sql");
			TSERSCRS.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = TSERSCRS.executeQuery();
			while (rs.next()) {
				if (rs.getString("RCSFATOR") != null) { 
					campos = new String[] { "RCSFATOR" };
				}
				Custom rcs = new Custom("Score de Socios (" + rs.getString("NOME") + ")", "scoresocios", campos, "ScoreSocios", rs);
				rcs.addCustomField("TAXA", rs, "TAXA", 2);
				rcs.addCustomField("NOME", new FieldCustom("NOME"), rs.getString("NOME"));
				rcs.addCustomField("CGC", new FieldCustom("CGC"), rs.getString("CGC"));
				RangeInadimplencia faixaScore = RangeInadimplencia.getInadimplencia(new BigDecimal(rs.getString("RCSFATOR")));
				rcs.addCustomField("RANGEMIN", new FieldCustom("RANGEMIN"), Integer.valueOf(faixaScore.getRangeMin()).toString());
				rcs.addCustomField("RANGEMAX", new FieldCustom("RANGEMAX"), Integer.valueOf(faixaScore.getRangeMax()).toString());
				rcs.addCustomField("CHANCE", new FieldCustom("CHANCE"), faixaScore.getChance());
				dataResult.data.add(rcs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return dataResult;
	}

	/**
	 * Adds the credit-limit block when both value and observation exist, and records the numeric
	 * limit in dataResult.limiteCredito for the caller.
	 */
	private DataResult montarLimiteCredito(String[] campos, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getBigDecimal("LIMCREDVALOR") != null && rsTSERRLT.getString("LIMCREDOBS") != null) {
			Custom limiteCredito = new Custom("Limite de crédito", "layoutrelato", campos, "Relato", rsTSERRLT);
			limiteCredito.addCustomField("LIMCREDVALOR", rsTSERRLT, "VALOR", 2);
			limiteCredito.addCustomField("LIMCREDOBS", rsTSERRLT, "OBSERVACAO", 0);
			limiteCredito.addCustomField("PREOBS", new FieldCustom("Metodologia Utilizada"), "");
			dataResult.limiteCredito = rsTSERRLT.getBigDecimal("LIMCREDVALOR");
			dataResult.data.add(limiteCredito);
		}
		return dataResult;
	}

	/**
	 * Adds the estimated-revenue block when both value and phrase columns are non-null. The
	 * methodology text stays empty when a value exists; with no value it becomes a fixed message
	 * only if the phrase is blank.
	 */
	private DataResult montarFaturamentoPresumido(String[] campos, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getString("VLFATP") != null && rsTSERRLT.getString("FATPRESFRASENCALC") != null) {
			Custom faturamentoPresumido = new Custom("Faturamento estimado com positivo", "fatpresumido", campos, "Relato", rsTSERRLT);
			faturamentoPresumido.addCustomField("VLFATP", rsTSERRLT, "VALOR", 2);
			faturamentoPresumido.addCustomField("FATPRESFRASENCALC", rsTSERRLT, "OBSERVACAO", 0);
			String txtInterpretacao = "";
			if (!BigDecimalUtil.isEmpty(rsTSERRLT.getBigDecimal("VLFATP"))) {
				txtInterpretacao = "";
			} else {
				if (StringUtils.getEmptyAsNull(rsTSERRLT.getString("FATPRESFRASENCALC")) == null) {
					txtInterpretacao = "NO FOI POSSVEL O CALCULO.";
				}
			}
			faturamentoPresumido.addCustomField("PREOBS", new FieldCustom("Metodologia Utilizada"), txtInterpretacao);
			dataResult.data.add(faturamentoPresumido);
		}
		return dataResult;
	}

	/**
	 * Adds the business-alert block when both phrase and date are present; the date is shown as
	 * dd/MM/yyyy after a fixed prefix.
	 */
	private DataResult montarAlertaNegociosPj(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getString("FRASEALERTA") != null && rsTSERRLT.getTimestamp("DATAALERTA") != null) {
			Custom alertaNegociosPj = new Custom("Alerta em negócios PJ", "alertaneg", null, "Relato", rsTSERRLT);
			alertaNegociosPj.addCustomField("FRASEALERTA", new FieldCustom(""), rsTSERRLT.getString("FRASEALERTA"));
			alertaNegociosPj.addCustomField("DATAALERTA", new FieldCustom(""), "Informação Atualizada em " + DDMMYYYY.format(rsTSERRLT.getTimestamp("DATAALERTA")));
			dataResult.data.add(alertaNegociosPj);
		}
		return dataResult;
	}

	/**
	 * Added only when the identity-alert phrase exists.
	 */
	private DataResult montarAlertaIdentidadePj(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getString("IDPJFRASE") != null) {
			dataResult.data.add(new Custom("Alerta de identidade PJ", "alertaident", new String[] { "IDPJFRASE" }, "Relato", rsTSERRLT));
		}
		return dataResult;
	}

	/**
	 * Added only when class and interpretation both exist.
	 */
	private DataResult montaIndicadorRecuperacaoCredito(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getString("IRCCLASSE") != null && rsTSERRLT.getString("IRCINTERPRETACAO") != null) {
			String[] campos = { "IRCCLASSE", "IRCINTERPRETACAO" };
			dataResult.data.add(new Custom("Indicador de recuperação de crédito", "collectionscore", campos, "Relato", rsTSERRLT));
		}
		return dataResult;
	}

	/**
	 * Adds a block with an update-date line and a one-row grid of code and message from the first
	 * TSERINGR row; both date and code must be present.
	 */
	private DataResult montarMosaicBusiness(JdbcWrapper jdbc, BigDecimal nuConsulta, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		NativeSql queTSERINGR = null;
		ResultSet rs = null;
		try{
			queTSERINGR = new NativeSql(jdbc);
			queTSERINGR.loadSql(LoadSql.class, "queTSERINGR.sql");
			queTSERINGR.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERINGR.setReuseStatements(true);
			rs = queTSERINGR.executeQuery();

			if(rs.next()){
				Timestamp dtAtualizacao = rs.getTimestamp("DTATUALIZACAO");
				String codMosaic = rs.getString("CODMOSAIC");
				String msgMosaic = rs.getString("MSGMOSAIC");

				if(dtAtualizacao != null && codMosaic != null){
					String title = "Mosaic Business";
					MultiLayout quadro = new MultiLayout();
					quadro.title = title;
					//3a linha - cabecalho alinhado a esquerda
					String dataFormatada = SerasaUtils.getDDMMYYYY().format(dtAtualizacao);
					createGridHeader(quadro, "Informação atualizada em "+dataFormatada);

					//4a linha - grade com codigo e mensagem
					Grid grid = new Grid();
					grid.columns.add(new ArrayList());
					grid.columns.get(0).add(new Column("CODMOSAIC", "Código"));
					grid.columns.get(0).add(new Column("MSGMOSAIC", "Mensagem"));

					ArrayList linha = new ArrayList();
					linha.add(codMosaic);
					linha.add(msgMosaic);

					grid.rows.add(linha);
					quadro.blocks.add(grid);
					dataResult.data.add(quadro);
				}
			}
		}finally {
			NativeSql.releaseResources(queTSERINGR);
			JdbcUtils.closeResultSet(rs);
		}
		return dataResult;
	}

	/**
	 * Adds the market-relationship block. IRMVALOR is either "SR", meaning no relationship at
	 * level 0, or a letter and a level digit: "B3" gives index B, level 3 and the low text, M the
	 * medium text and any other letter the high one. The value is then converted to a number from
	 * 1 to 10 and mapped to a gauge angle from -180 to 0.
	 */
	private DataResult montarIndiceRelacionamentoMercado(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {

		if (rsTSERRLT.getString("IRMVALOR") != null && rsTSERRLT.getString("IRMFRASE") != null) {
			String[] campos = { "IRMFRASE" };
			String indice = null;
			String nivel = null;
			String descricao = null;

			if ("SR".equals(rsTSERRLT.getString("IRMVALOR"))) {
				indice = rsTSERRLT.getString("IRMVALOR");
				nivel = "0";
				descricao = "Sem Relacionamento";
			} else {
				indice = rsTSERRLT.getString("IRMVALOR").substring(0, 1);
				nivel = rsTSERRLT.getString("IRMVALOR").substring(1, 2);
				if ("B".equals(indice)) {
					descricao = "Baixo índice de relacionamento";
				} else if ("M".equals(indice)) {
					descricao = "Médio índce de relacionamento";
				} else {
					descricao = "Alto índice de relacionamento";
				}
			}

			// The lookup uses the full IRMVALOR string, such as "M3" or "SR".
			Integer nIndice = (Integer) SerasaUtils.getIndiceToValue().get(rsTSERRLT.getString("IRMVALOR"));
			// Linear integer map: 1 gives -180, 10 gives 0, and 5 gives (5-1)*180/9-180 = -100.
			int gauge = mapValues(nIndice, 1, 10, -180, 0);
			Custom irm = new Custom("Índice de relacionamento com o mercado", "irm", campos, "Relato", rsTSERRLT);
			irm.addCustomField("INDICE", new FieldCustom("Índice"), indice);
			irm.addCustomField("DESCRINDICE", new FieldCustom("Descrição"), descricao);
			irm.addCustomField("NIVEL", new FieldCustom("Nível"), nivel);
			irm.addCustomField("GAUGE", new FieldCustom("Gauge"), String.valueOf(gauge));
			dataResult.data.add(irm);
		}
		return dataResult;
	}

	/**
	 * Prefers the message column; when it is null the factor column is shown instead, and the
	 * block is added only if the chosen column has a value.
	 */
	private DataResult montarRiscoCreditoSetor(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		String[] campos = null;
		if (rsTSERRLT.getString("RCSMSGFRASE") != null) {
			campos = new String[] { "RCSMSGFRASE" };
		} else {
			campos = new String[] { "RCSFATOR" };
		}
		String valor = rsTSERRLT.getString(campos[0]);
		if (valor != null) {
			Custom rcs = new Custom("Risco de crédito do setor", "alertacred", campos, "Relato", rsTSERRLT);
			rcs.addCustomField("RCSPRINY", rsTSERRLT, "PRINY", 2);
			dataResult.data.add(rcs);
		}
		return dataResult;
	}

	/**
	 * Adds the main-suppliers grid with the first header row and every row reversed, so the last
	 * dictionary column is shown first; rows must be as long as the header for cells to stay under
	 * their columns.
	 */
	private DataResult montarPrincipalFornecedor(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql queTSERPRCFORN = new NativeSql(jdbc);
		queTSERPRCFORN.loadSql(LoadSql.class, "queTSERPRCFORN.sql");
		queTSERPRCFORN.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPRCFORN.setReuseStatements(true);
		ResultSet rsTSERPRCFORN = queTSERPRCFORN.executeQuery();
		
		if (rsTSERPRCFORN.next()) {
			Grid grid = buildGrid(rsTSERPRCFORN, "PrincipalFornecedor", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			grid.title = "Principais fornecedores";
			
			Collections.reverse(grid.columns.get(0));
			for (ArrayList<String> row : grid.rows) { 
				Collections.reverse(row);
			}
			
			dataResult.data.add(grid);
		}

		NativeSql.releaseResources(queTSERPRCFORN);
		JdbcUtils.closeResultSet(rsTSERPRCFORN);
		return dataResult;
	}

	/**
	 * Adds the partner-table block: a form with seven capital and registration fields taken from
	 * the report row, then the partner grid reduced to six columns in a fixed order by
	 * validaColunasDaGrid; other columns are dropped.
	 */
	private DataResult montarQuadroSocietario(JdbcWrapper jdbc, BigDecimal nuConsulta, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		NativeSql queTSERQRS = new NativeSql(jdbc);
		queTSERQRS.loadSql(LoadSql.class, "queTSERQRS.sql");
		queTSERQRS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERQRS.setReuseStatements(true);
		ResultSet rsTSERQRS = queTSERQRS.executeQuery();
		
		if (rsTSERQRS.next()) {
			MultiLayout quadroSocietario = new MultiLayout();
			quadroSocietario.title = "Quadro social";
			Collection<String> fields = new ArrayList<String>();
			fields.add("DATAULTATCS");
			fields.add("VRCAPSOCCS");
			fields.add("VRCAPREACS");
			fields.add("VRCAPAUTCS");
			fields.add("DESCDNACS");
			fields.add("DESCDCRAOCS");
			fields.add("DESCPARCS");

			// The form reads the report row, not the partner rows, with fields filtered to the
			// list above.
			quadroSocietario.blocks.add(buildForm(rsTSERRLT, "", "Relato", SerasaUtils.getColumnsFieldsTgfingr() , fields));
			Grid grid = buildGrid(rsTSERQRS, "QuadroSocietario", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			List<String> columnHeaders = new LinkedList();
			
			columnHeaders.add("CPFCNPJ");
			columnHeaders.add("SOCIOS");
			columnHeaders.add("DHADMISSAO");
			columnHeaders.add("NACIONALIDADE");
			columnHeaders.add("PERCENTUALVOTANTE");
			columnHeaders.add("PERCENTUAL");
			validaColunasDaGrid(grid,columnHeaders);

			quadroSocietario.blocks.add(grid);
			dataResult.data.add(quadroSocietario);
		}

		NativeSql.releaseResources(queTSERQRS);
		JdbcUtils.closeResultSet(rsTSERQRS);
		return dataResult;
	}

	/**
	 * Adds the administrative-board grid reduced to the seven listed columns, in that order.
	 */
	private DataResult montarQuadroAdminstrativo(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql queTSERQRA = new NativeSql(jdbc);
		queTSERQRA.loadSql(LoadSql.class, "queTSERQRA.sql");
		queTSERQRA.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERQRA.setReuseStatements(true);
		ResultSet rsTSERQRA = queTSERQRA.executeQuery();
		if (rsTSERQRA.next()) {
			Grid gridQuadroAdm = buildGrid(rsTSERQRA, "QuadroAdministrativo", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			gridQuadroAdm.title = "Quadro administrativo";
			List<String> columnHeaders = new LinkedList();

			columnHeaders.add("CPFCNPJ");
			columnHeaders.add("NOME");
			columnHeaders.add("CARGO");
			columnHeaders.add("NACIONALIDADE");
			columnHeaders.add("ESTADOCIVIL");
			columnHeaders.add("DTADMISSAO");
			columnHeaders.add("MANDATO");

			validaColunasDaGrid(gridQuadroAdm,columnHeaders);
			dataResult.data.add(gridQuadroAdm);
		}

		NativeSql.releaseResources(queTSERQRA);
		JdbcUtils.closeResultSet(rsTSERQRA);
		return dataResult;
	}

	/**
	 * Adds the participations grid, grouping rows by company name, document and city/UF. The
	 * document column is removed after grouping because the group label already holds it, and the
	 * rows are reversed so each group line, which buildGrid appends after its rows, comes before
	 * them.
	 */
	private DataResult montarParticipacoes(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql queTSERPART = new NativeSql(jdbc);
		queTSERPART.loadSql(LoadSql.class, "queTSERPART.sql");
		queTSERPART.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPART.setReuseStatements(true);
		ResultSet rsTSERPART = queTSERPART.executeQuery();
		if (rsTSERPART.next()) {
			Grid gridParticipacao = buildGrid(null, rsTSERPART, "Participacoes", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup(), new LineGroupBuilder() {
				@Override
				public String getLineGroup(ValueGetter getter) {
					String strGroup = null;
					if (StringUtils.getEmptyAsNull(getter.getValue("EMPRESAPARTICIPADA")) != null) {
						strGroup = getter.getValue("EMPRESAPARTICIPADA");
					}
					if (StringUtils.getEmptyAsNull(getter.getValue("CNPJCPFPARTICIPADA")) != null) {
						strGroup += "  Cnpj: " + getter.getValue("CNPJCPFPARTICIPADA");
					}
					if (StringUtils.getEmptyAsNull(getter.getValue("MUNICIPIO")) != null) {
						strGroup += " Cidade/UF: " + getter.getValue("MUNICIPIO");
					}
					if (StringUtils.getEmptyAsNull(getter.getValue("UF")) != null) {
						strGroup += "/" + getter.getValue("UF");
					}
					return strGroup;
				}
			}, Arrays.asList("EMPRESAPARTICIPADA", "CNPJCPFPARTICIPADA", "MUNICIPIO", "UF"));
			
			gridParticipacao.title = "Participações";
			int posColumn = getColPosition(gridParticipacao,  "CNPJCPFPARTICIPADA");
			gridParticipacao.columns.get(0).remove(posColumn);
			// Data rows have one cell more than the shortened header and lose that cell; one-cell
			// group lines are shorter and are left intact.
			for (ArrayList<String> row : gridParticipacao.rows) {
				if (row.size() > gridParticipacao.columns.get(0).size()) {
					row.remove(posColumn);
				}
			}
			Collections.reverse(gridParticipacao.rows);
			dataResult.data.add(gridParticipacao);
		}
		NativeSql.releaseResources(queTSERPART);
		JdbcUtils.closeResultSet(rsTSERPART);
		return dataResult;
	}

	/**
	 * Adds the supplier-relationship grid: quantities summed per period plus a final "FONTES
	 * CONSULTADAS" entry holding the total. In flat mode buildGridTable gives each period its own
	 * header column and puts every quantity in one row, so P1=3 and P2=5 show 3, 5 and 8. If
	 * buildGridTable rejects the rows, for example two results with the same period text, the
	 * block is left out.
	 */
	private DataResult montarRelacionamentoFornecedores(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT DESCRPERIODO, SUM(QUANTIDADE) AS QUANTIDADE, SEQUENCIA FROM TSERRELFORN WHERE NUCONSULTA = :NUCONSULTA GROUP BY DESCRPERIODO, SEQUENCIA ORDER BY SEQUENCIA");
		sql.setNamedParameter("NUCONSULTA", nuConsulta);
		ResultSet rs = sql.executeQuery();
		ArrayList<Map<String,Object>> rows = new ArrayList<>();
		BigDecimal qtd;
		Map<String,Object> row;
		BigDecimal totalFontesConsultas = BigDecimal.ZERO;
		while(rs.next()) {
			qtd = rs.getBigDecimal("QUANTIDADE");
			totalFontesConsultas = totalFontesConsultas.add(qtd);
			row = new HashMap<>();
			row.put("DESCRPERIODO", rs.getString("DESCRPERIODO"));
			row.put("QUANTIDADE", qtd);
			rows.add(row);
		}
		rs.close();
		String[] columns= null, groupColumns = null;
		if(!rows.isEmpty()) {
			try {
			row = new HashMap<>();
			row.put("DESCRPERIODO", "FONTES CONSULTADAS");
			row.put("QUANTIDADE", totalFontesConsultas);
			rows.add(row);
			columns = new String[]{"DESCRPERIODO", "QUANTIDADE"};
			groupColumns = new String[]{"DESCRPERIODO"};
			Grid gridRelForn = buildGridTable(rows, "RelacionamentoFornecedor", columns, Arrays.asList(groupColumns), true);
			gridRelForn.classNames = "fixed";
			gridRelForn.title= "Relacionamento com os fornecedores";
			dataResult.data.add(gridRelForn);
			} catch(Exception ex) {
				
			} 
		}
		return dataResult;
	}

	/**
	 * Adds the last-consultations block. The query file carries dialect-specific fragments:
	 * dialect code 0 activates the AVALFORM_ORACLE fragment and any other code the AVALFORM_SQL
	 * one.
	 */
	private DataResult montarUltimosRegistroConsultas(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		MultiLayout registroConsultas = new MultiLayout();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		String title = "Ultimas 5 consultas realizadas";
		registroConsultas.title = title;

		NativeSql queTSERULC = new NativeSql(jdbc);
		queTSERULC.loadSql(LoadSql.class, "queTSERULCUltimos.sql");
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
			queTSERULC.removeSQLComment("AVALFORM_ORACLE");
		} else {
			queTSERULC.removeSQLComment("AVALFORM_SQL");
		}

		queTSERULC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERULC.setReuseStatements(true);
		ResultSet rsTSERULC = queTSERULC.executeQuery();
		if (rsTSERULC.next()) {
			Grid gridUltCons = buildGrid(rsTSERULC, "UltimaConsultaSerasa", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			gridUltCons.classNames = "fixed";
			registroConsultas.blocks.add(gridUltCons);
		}

		if (!registroConsultas.blocks.isEmpty())
			dataResult.data.add(registroConsultas);

		NativeSql.releaseResources(queTSERULC);
		JdbcUtils.closeResultSet(rsTSERULC);

		return dataResult;
	}

	/**
	 * Adds monthly consultation counts under a two-level header, years over months, with one data
	 * row. For rows (A, Jan, 3), (A, Fev, 2), (B, Dez, 1) the year row shows A spanning two
	 * columns and B one, the month row Jan, Fev, Dez, and the data row 3, 2, 1.
	 */
	private DataResult montarRegistroConsultas(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		MultiLayout registroConsultas = new MultiLayout();
		registroConsultas.title = "Consultas à Serasa";

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("" + "SELECT ANOCONS, MESDESCOM, SUM(QTDCONS) AS QTDCONS "
				+ "FROM TSERRGC WHERE NUCONSULTA = :NUCONSULTA "
				+ "GROUP BY ANOCONS, MESCONS, MESDESCOM ORDER BY ANOCONS DESC, MESCONS DESC");

		sql.setNamedParameter("NUCONSULTA", nuConsulta);

		ResultSet rs = sql.executeQuery();
		ArrayList<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, Object> row = new HashMap<>();
			row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
			row.put("MESDESCOM", rs.getString("MESDESCOM"));
			row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
			rows.add(row);
		}
		rs.close();

		String[] columns = null;
		String[] groupColumns = null;

		if (!rows.isEmpty()) {
			columns = new String[] { "ANOCONS", "MESDESCOM", "QTDCONS" };
			groupColumns = new String[] { "ANOCONS", "MESDESCOM" };

			Grid gridRegCons = buildGridTable(rows, "RegistroConsultaSerasa", columns, Arrays.asList(groupColumns),
					true);
			gridRegCons.classNames = "fixed";
			registroConsultas.blocks.add(gridRegCons);
		}

		if (!registroConsultas.blocks.isEmpty())
			dataResult.data.add(registroConsultas);

		return dataResult;
	}

	/**
	 * For report type "1" adds three grids, summary, individual and assignor view, from their own
	 * tables; for any other type one grid from the query file. The same NativeSql is cleared with
	 * resetSqlBuf between queries.
	 */
	private DataResult montarCompromissoFornecedor(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			DataResult dataResult, String tipoRelato) throws Exception {
		NativeSql queTSEREVC = null;
		ResultSet rsTSEREVC = null;
		String title = "";
		String entity = "";
		try {
			queTSEREVC = new NativeSql(jdbc);
			if ("1".equals(tipoRelato)) {
				title = "Evolução de compromissos com fornecedores";
				entity = "EvolucaoCompFornecedorSum";
				queTSEREVC.appendSql("" + "SELECT * FROM TSEREVCFS "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);

				title = "Evolução de compromissos com fornecedores - Individual";
				entity = "EvolucaoCompFornecedorInd";
				queTSEREVC.resetSqlBuf();
				queTSEREVC.appendSql("" + "SELECT * FROM TSEREVCFI "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);

				queTSEREVC.resetSqlBuf();
				title = "Evolução de compromissos com fornecedores - Visão Cedente";
				entity = "EvolucaoCompFornecedorCed";
				queTSEREVC.appendSql("" + "SELECT * FROM TSEREVCFC "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);
			} else {
				title = "Evolução de compromissos com fornecedores";
				entity = "EvolucaoCompromissoFornecedor";
				queTSEREVC.loadSql(LoadSql.class, "queTSEREVCF.sql");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);
			}
		} finally {
			if (queTSEREVC != null)
				NativeSql.releaseResources(queTSEREVC);
			if (rsTSEREVC != null)
				JdbcUtils.closeResultSet(rsTSEREVC);
		}
		return dataResult;
	}

	/**
	 * Same pattern as montarCompromissoFornecedor: two tables for report type "1", one query file
	 * otherwise.
	 */
	private DataResult montarReferenciasNegocio(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			DataResult dataResult, String tipoRelato) throws Exception {
		NativeSql queTSERRFN = null;
		ResultSet rsTSERRFN = null;
		String title = "";
		String entity = "";

		try {
			queTSERRFN = new NativeSql(jdbc);
			if ("1".equals(tipoRelato)) {
				title = "Referenciais de negócios";
				entity = "ReferencialNegocioSum";
				queTSERRFN.appendSql("" + "SELECT * FROM TSERRFNS "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSERRFN.setReuseStatements(true);

				rsTSERRFN = queTSERRFN.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSERRFN, entity, title);

				queTSERRFN.resetSqlBuf();
				title = "Referenciais de negócios - Individual";
				entity = "ReferencialNegocioInd";
				queTSERRFN.appendSql("" + "SELECT * FROM TSERRFNI "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSERRFN.setReuseStatements(true);

				rsTSERRFN = queTSERRFN.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSERRFN, entity, title);
			} else {
				title = "Referenciais de negócios";
				entity = "ReferencialNegocio";
				queTSERRFN.loadSql(LoadSql.class, "queTSERRFN.sql");
				queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSERRFN.setReuseStatements(true);

				rsTSERRFN = queTSERRFN.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSERRFN, entity, title);
			}
		} finally {
			if (queTSERRFN != null)
				NativeSql.releaseResources(queTSERRFN);
			if (rsTSERRFN != null)
				JdbcUtils.closeResultSet(rsTSERRFN);
		}
		return dataResult;
	}

	/**
	 * Adds a fixed-layout grid with the given title only when rs has a row. It advances rs itself,
	 * so callers pass a freshly executed result set.
	 */
	private DataResult montarGradeGenérico(final DataResult dataResult, ResultSet rs, String entity, String title)
			throws Exception {
		Grid grid;
		if (rs.next()) {
			grid = buildGrid(rs, entity, SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			grid.classNames = "fixed";
			grid.title = title;
			dataResult.data.add(grid);
		}
		return dataResult;

	}

	/**
	 * Adds the pefin grid. Footer totals for count and value are accumulated by buildGrid while it
	 * reads the rows; the value total is created with true and the count with false.
	 */
	private DataResult montarPefin(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERPFIN = new NativeSql(jdbc);
		queTSERPFIN.loadSql(LoadSql.class, "queTSERPFIN.sql");
		queTSERPFIN.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPFIN.setReuseStatements(true);

		ResultSet rsTSERPFIN = queTSERPFIN.executeQuery();
		if (rsTSERPFIN.next()) {
			Grid gridPFin = new Grid();

			gridPFin.title = "Dívidas em Outros Segmentos";
			gridPFin.subTitle = "PEFIN (Ocorrências mais recentes - até cinco)";
			gridPFin.footer = new GridFooter();
			gridPFin.footer.getFields().put("QTDPENDENCIA",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridPFin.footer.getFields().put("VALORTOTAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(gridPFin, rsTSERPFIN, "PendenciasFinanceiras",
					SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERPFIN);
		JdbcUtils.closeResultSet(rsTSERPFIN);

		return dataResult;

	}

	/**
	 * Same construction as montarPefin over its own table and footer fields.
	 */
	private DataResult montarRefin(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERRFIN = new NativeSql(jdbc);
		queTSERRFIN.loadSql(LoadSql.class, "queTSERRFIN.sql");
		queTSERRFIN.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRFIN.setReuseStatements(true);

		ResultSet rsTSERRFIN = queTSERRFIN.executeQuery();
		if (rsTSERRFIN.next()) {
			Grid gridRFin = new Grid();
			gridRFin.title = "Dívidas em Instituições Financeiras";
			gridRFin.subTitle = "REFIN (Ocorrências mais recentes - até cinco)";
			gridRFin.footer = new GridFooter();
			gridRFin.footer.getFields().put("QTDREFERENCIA",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridRFin.footer.getFields().put("VALORTOTAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(gridRFin, rsTSERRFIN, "ReferenciaFinanceira", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERRFIN);
		JdbcUtils.closeResultSet(rsTSERRFIN);

		return dataResult;

	}

	private DataResult montarDividaVencida(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		// The consulted document is bound as CNPJ besides the number; the query file decides how
		// it filters.
		String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERDVENC = new NativeSql(jdbc);
		queTSERDVENC.loadSql(LoadSql.class, "queTSERDVENC.sql");
		queTSERDVENC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDVENC.setNamedParameter("CNPJ", cnpj);
		queTSERDVENC.setReuseStatements(true);

		ResultSet rsTSERDVENC = queTSERDVENC.executeQuery();
		if (rsTSERDVENC.next()) {
			Grid grid = new Grid();
			grid.title = "Dívidas Vencidas (Ocorrências mais recentes - até cinco)";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCORR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			grid.footer.getFields().put("VALORGERAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(grid, rsTSERDVENC, "DividaVencida", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERDVENC);
		JdbcUtils.closeResultSet(rsTSERDVENC);

		return dataResult;

	}

	/**
	 * Footer holds only the occurrence count.
	 */
	private DataResult montarParticipacaoFalancia(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERPFAL = new NativeSql(jdbc);
		queTSERPFAL.loadSql(LoadSql.class, "queTSERPFAL.sql");
		queTSERPFAL.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPFAL.setNamedParameter("CNPJ", cnpj);
		queTSERPFAL.setReuseStatements(true);

		ResultSet rsTSERPFAL = queTSERPFAL.executeQuery();
		if (rsTSERPFAL.next()) {
			Grid grid = new Grid();
			grid.title = "Participação em Falência";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCOR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

			dataResult.data.add(buildGrid(grid, rsTSERPFAL, "ParticipacaoFalencia", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERPFAL);
		JdbcUtils.closeResultSet(rsTSERPFAL);

		return dataResult;

	}

	/**
	 * Footer holds only the occurrence count; the document filter is bound as in
	 * montarDividaVencida.
	 */
	private DataResult montarFalenciaConcordata(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERFCONC = new NativeSql(jdbc);
		queTSERFCONC.loadSql(LoadSql.class, "queTSERFCONC.sql");
		queTSERFCONC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERFCONC.setNamedParameter("CNPJ", cnpj);
		queTSERFCONC.setReuseStatements(true);

		ResultSet rsTSERFCONC = queTSERFCONC.executeQuery();
		if (rsTSERFCONC.next()) {
			Grid grid = new Grid();
			grid.title = "Falência, Recuperação Judicial / Extrajudicial e Concordata";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("OCORFAC",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

			dataResult.data.add(buildGrid(grid, rsTSERFCONC, "FalenciaConcordata", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERFCONC);
		JdbcUtils.closeResultSet(rsTSERFCONC);

		return dataResult;

	}

	/**
	 * Footer holds count and value totals, accumulated row by row.
	 */
	private DataResult montarCheques(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERCSFU = new NativeSql(jdbc);
		queTSERCSFU.loadSql(LoadSql.class, "queTSERCSFU.sql");
		queTSERCSFU.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERCSFU.setReuseStatements(true);

		ResultSet rsTSERCSFU = queTSERCSFU.executeQuery();
		if (rsTSERCSFU.next()) {
			Grid grid = new Grid();
			grid.title = "Cheques";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCOR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			grid.footer.getFields().put("VALORTOTAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(grid, rsTSERCSFU, "ChequeSemFundoAchei", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERCSFU);
		JdbcUtils.closeResultSet(rsTSERCSFU);

		return dataResult;

	}

	/**
	 * Footer holds only the count of the latest occurrences.
	 */
	private DataResult montarRecheque(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERRECHE = new NativeSql(jdbc);
		queTSERRECHE.loadSql(LoadSql.class, "queTSERRECHE.sql");
		queTSERRECHE.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRECHE.setReuseStatements(true);

		ResultSet rsTSERRECHE = queTSERRECHE.executeQuery();
		if (rsTSERRECHE.next()) {
			Grid grid = new Grid();
			grid.title = "Informações do Recheque - Cheques Extraviados / Sustados";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDULTOCO",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

			dataResult.data.add(buildGrid(grid, rsTSERRECHE, "Recheque", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERRECHE);
		JdbcUtils.closeResultSet(rsTSERRECHE);

		return dataResult;

	}

	/**
	 * Método responsável por montar as anotações do SPC de sócios e administradores,
	 * exibidas somente quando houver registro.
	 */
	private DataResult montarAnotacoesSpc(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
			throws Exception {
		NativeSql queTSERASPC = new NativeSql(jdbc);
		queTSERASPC.loadSql(LoadSql.class, "queTSERASPC.sql");
		queTSERASPC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERASPC.setReuseStatements(true);
		ResultSet rsTSERASPC = queTSERASPC.executeQuery();
		if (rsTSERASPC.next()) {
			Grid gridAnotacoes = new Grid();
			gridAnotacoes.title = "Anotações SPC Sócios e Administradores";
			gridAnotacoes.footer = new GridFooter();
			gridAnotacoes.footer.getFields().put("QTDOCOR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridAnotacoes.footer.getFields().put("TOTDEB",
					new GridFooterField("Total", new ValueFooterReducer(), true));
			// Rows are grouped under the line "Associado Credor: X - Origem: Y"; both fields are
			// loaded as columns even when hidden so the builder can read them.
			gridAnotacoes = buildGrid(gridAnotacoes, rsTSERASPC, "AnotacoesSPC", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), new LineGroupBuilder() {
						@Override
						public String getLineGroup(ValueGetter getter) {
							return "Associado Credor: " + getter.getValue("NOMASS") + " - Origem: "
									+ getter.getValue("ORIGEM");
						}
					}, Arrays.asList("NOMASS", "ORIGEM"));
			dataResult.data.add(gridAnotacoes);
		}

		NativeSql.releaseResources(queTSERASPC);
		JdbcUtils.closeResultSet(rsTSERASPC);
		return dataResult;
	}

	private DataResult montarRegistroConsultaSpc(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
			throws Exception {
		// Combines two optional parts: monthly consumption as a year/month header grid with one
		// row of counts, and the detailed consultation grid. The block is added only when either
		// part exists.
		MultiLayout consultaSpc = new MultiLayout();
		consultaSpc.title = "Registro de consultas SPC";
		/* Consumo por mês
		 * MONTAR CONSUMO POR MES
		 */
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ANOCONS, MESDESCR, SUM(QTDCONS) AS QTDCONS FROM TSERTCM"
			+ " WHERE NUCONSULTA = :NUCONSULTA GROUP BY ANOCONS, MESCONS, MESDESCR ORDER BY ANOCONS DESC, MESDESCR DESC");
		sql.setNamedParameter("NUCONSULTA", nuConsulta);
		ResultSet rs = sql.executeQuery();
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		while(rs.next()) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
			row.put("MESDESCR", rs.getString("MESDESCR"));
			row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
			rows.add(row);
		}
		String[] columns = null;
		String[] groupColumns = null;
		if(rows.isEmpty() == false){
			/* MONTAR NOVO BLOCO CONSUMO */
			columns = new String[] { "ANOCONS", "MESDESCR", "QTDCONS" };
			groupColumns = new String[] { "ANOCONS", "MESDESCR" };
			consultaSpc.blocks.add(buildGridTable(rows, "TotalConsumoMes", columns, Arrays.asList(groupColumns), true));
		}
		
		/* MONTAR REGISTRO DE CONSULTAS */
		NativeSql queTSERRCSPC = new NativeSql(jdbc);
		queTSERRCSPC.loadSql(LoadSql.class, "queTSERRCSPC.sql");
		queTSERRCSPC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRCSPC.setReuseStatements(true);
		ResultSet rsTSERRCSPC = queTSERRCSPC.executeQuery();
		// buildGrid reads from the row reached here.
		if (rsTSERRCSPC.next()) {
			consultaSpc.blocks.add(
					buildGrid(rsTSERRCSPC, "RegistroConsultaSPC", SerasaUtils.getColumnsColspan(), 
					SerasaUtils.getListColumnGroup()));
		}
		if (!consultaSpc.blocks.isEmpty()) {
			dataResult.data.add(consultaSpc);
		}
		NativeSql.releaseResources(queTSERRCSPC);
		JdbcUtils.closeResultSet(rsTSERRCSPC);
		return dataResult;
	}

	/**
	 * Adds one first-row header per constant of ColunasPeriodoCabecalho, each spanning colSpan
	 * except COLUMN_MES. With usarSomentePeriodo the month column is left out, and the total
	 * column is added only with usarTotalizadorAnual, labelled "Últimos 12 meses".
	 */
	private Grid montarCabecalhoGrid(Grid grid, int colSpan, boolean usarSomentePeriodo ,boolean usarTotalizadorAnual) {
		for (ConstantesSerasa.ColunasPeriodoCabecalho coluna : ConstantesSerasa.ColunasPeriodoCabecalho.values()) {
			if (usarSomentePeriodo && (coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_MES.name()) ||
					coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_TOTAL.name()))) {
				if (!coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_MES.name())) {
					if (usarTotalizadorAnual && coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_TOTAL.name())) {
						Column column = new Column(coluna.name());
						column.label = "Últimos 12 meses";
						column.sqlType = Types.VARCHAR;
						column.userType = "S";
						column.colspan = colSpan;
						grid.columns.get(0).add(column);
					}
				}
			} else {
				Column column = new Column(coluna.name());
				column.label = coluna.getDescricao();
				column.sqlType = Types.VARCHAR;
				column.userType = "S";
				if (!coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_MES.name())) {
					column.colspan = colSpan;
				}
				grid.columns.get(0).add(column);
			}
		}
		return grid;
	}

	/**
	 * Adds one header per given name in list order, labelled through ConstantesSerasa.getLabel and
	 * spanning colSpan columns.
	 */
	private Grid montarCabecalhoGrid(Grid grid, int colSpan, List<String> colunasOrdenadas) {
		for (String coluna : colunasOrdenadas) {
			Column column = new Column(coluna);
			column.label = ConstantesSerasa.getLabel(coluna);
			column.sqlType = Types.VARCHAR;
			column.userType = "S";
			column.colspan = colSpan;
			grid.columns.get(0).add(column);
		}
		return grid;
	}

	/**
	 * Fills the second header row. For each remaining constant of ColunasPeriodoCabecalho it adds
	 * an empty spacer, a "Valores (R$)" cell and, with usarPercentual, a "%" cell. The loop starts
	 * at index 1, or 2 when usarSomentePeriodo is set without a totalizer; without
	 * usarSomentePeriodo an extra leading empty cell sits under the month column.
	 */
	private Grid montarSubCabecalhoGrid(Grid grid, boolean usarSomentePeriodo ,boolean usarPercentual, boolean periodoComTotalizador) {
		/*
		 * no primeiro cabeçalho o valor "MES" ocupa uma linha inteira, por isso nao
		 * estar contemplado na montagem do
		 * subcabeçalho
		 */
		Column column = new Column();
		int count = 1;
		if (usarSomentePeriodo) {
			if (!periodoComTotalizador) {
				count = 2;
			}
		} else {
			grid.columns.get(1).add(column);
		}
		for (int i = count; i < ConstantesSerasa.ColunasPeriodoCabecalho.values().length; i++) {
			/* isso serve para centralizar os subtitulos das colunas do primeiro cabecalho */
			column = new Column();
			grid.columns.get(1).add(column);
			/* aqui é o subtitulo propriamente dito */
			column = new Column("VALORES");
			column.label = "Valores (R$)";
			column.sqlType = Types.VARCHAR;
			column.userType = "S";
			grid.columns.get(1).add(column);
			if (usarPercentual) {
				column = new Column("PERC");
				column.label = "%";
				column.sqlType = Types.VARCHAR;
				column.userType = "S";
				grid.columns.get(1).add(column);
			}
		}
		return grid;
	}

	/**
	 * For report type "1" builds the summary and individual monthly grids through
	 * montarGradeHistoricoPagamento. Otherwise reads TSERHPV newest month first, formats each row
	 * and appends an average row: each VALORn is the mean over the months and each PERCn the share
	 * of VALORn in the grand total. For VALOR1 100 and 300 with TOTAL 400 and 600, the average row
	 * shows VALOR1 200 and PERC1 400/1000*100 = 40.
	 */
	private DataResult montarHistoricoPagamentosValoresSumarizado(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult, String tipoRelato) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
			if ("1".equals(tipoRelato)) {
				sql.appendSql("SELECT MES, DESCRICAO, CODFAIXA, DESCRFAIXA, PERCFAIXA FROM TSERHPVS WHERE NUCONSULTA = :NUCONSULTA");
				sql.setNamedParameter("NUCONSULTA", nuConsulta);
				rs = sql.executeQuery();
				dataResult = montarGradeHistoricoPagamento(dataResult, rs, "Histórico de pagamentos (Valores em Reais)");
				sql.resetSqlBuf();
				sql.appendSql(
						"SELECT MES, DESCRICAO, CODFAIXA, DESCRFAIXA, PERCFAIXA FROM TSERHPVI WHERE NUCONSULTA = :NUCONSULTA ORDER BY MES DESC, SEQUENCIA ASC");
				sql.setNamedParameter("NUCONSULTA", nuConsulta);
				rs = sql.executeQuery();
				dataResult = montarGradeHistoricoPagamento(dataResult, rs,
						"Histórico de pagamentos valores - Individual (Valores em Reais)");
			} else {
				SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));
				sql = new NativeSql(jdbc);
				sql.appendSql(
						"SELECT MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL FROM TSERHPV WHERE NUCONSULTA = :NUCONSULTA ORDER BY MES DESC");
				sql.setNamedParameter("NUCONSULTA", nuConsulta);
				rs = sql.executeQuery();
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				/*ACUMULADORES PARA O CALCULO DAS MEDIAS*/
				BigDecimal medValor1 = BigDecimal.ZERO;
				BigDecimal medPerc1 = BigDecimal.ZERO;
				BigDecimal medValor2 = BigDecimal.ZERO;
				BigDecimal medPerc2 = BigDecimal.ZERO;
				BigDecimal medValor3 = BigDecimal.ZERO;
				BigDecimal medPerc3 = BigDecimal.ZERO;
				BigDecimal medValor4 = BigDecimal.ZERO;
				BigDecimal medPerc4 = BigDecimal.ZERO;
				BigDecimal medValor5 = BigDecimal.ZERO;
				BigDecimal medPerc5 = BigDecimal.ZERO;
				BigDecimal medValor6 = BigDecimal.ZERO;
				BigDecimal medPerc6 = BigDecimal.ZERO;
				BigDecimal medValor7 = BigDecimal.ZERO;
				BigDecimal medPerc7 = BigDecimal.ZERO;
				BigDecimal medTotal = BigDecimal.ZERO;

				// Raw sums are kept next to the formatted rows because the average row is computed
				// from numbers, not from display strings.
				int qtdRegistros = 0;
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("MES", df2.format(rs.getTimestamp("MES")));
					row.put("VALOR1", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR1"), 2));
					row.put("PERC1", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC1"), 2));
					row.put("VALOR2", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR2"), 2));
					row.put("PERC2", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC2"), 2));
					row.put("VALOR3", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR3"), 2));
					row.put("PERC3", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC3"), 2));
					row.put("VALOR4", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR4"), 2));
					row.put("PERC4", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC4"), 2));
					row.put("VALOR5", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR5"), 2));
					row.put("PERC5", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC5"), 2));
					row.put("VALOR6", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR6"), 2));
					row.put("PERC6", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC6"), 2));
					row.put("VALOR7", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR7"), 2));
					row.put("PERC7", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC7"), 2));
					row.put("TOTAL", BigDecimalUtil.formatCurrency(rs.getBigDecimal("TOTAL"), 2));
					rows.add(row);

					medValor1 = medValor1.add(rs.getBigDecimal("VALOR1"));
					medPerc1 = medPerc1.add(rs.getBigDecimal("PERC1"));
					medValor2 = medValor2.add(rs.getBigDecimal("VALOR2"));
					medPerc2 = medPerc2.add(rs.getBigDecimal("PERC2"));
					medValor3 = medValor3.add(rs.getBigDecimal("VALOR3"));
					medPerc3 = medPerc3.add(rs.getBigDecimal("PERC3"));
					medValor4 = medValor4.add(rs.getBigDecimal("VALOR4"));
					medPerc4 = medPerc4.add(rs.getBigDecimal("PERC4"));
					medValor5 = medValor5.add(rs.getBigDecimal("VALOR5"));
					medPerc5 = medPerc5.add(rs.getBigDecimal("PERC5"));
					medValor6 = medValor6.add(rs.getBigDecimal("VALOR6"));
					medPerc6 = medPerc6.add(rs.getBigDecimal("PERC6"));
					medValor7 = medValor7.add(rs.getBigDecimal("VALOR7"));
					medPerc7 = medPerc7.add(rs.getBigDecimal("PERC7"));
					medTotal = medTotal.add(rs.getBigDecimal("TOTAL"));
					qtdRegistros++;
				}
				// The average row is appended only when at least one month was read, so
				// qtdRegistros is then at least 1.
				if (rows.isEmpty() == false){
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("MES", "Média");
					row.put("VALOR1", BigDecimalUtil
							.formatCurrency(medValor1.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC1",
							BigDecimalUtil.formatCurrency(
									medValor1.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR2", BigDecimalUtil
							.formatCurrency(medValor2.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC2",
							BigDecimalUtil.formatCurrency(
									medValor2.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR3", BigDecimalUtil
							.formatCurrency(medValor3.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC3",
							BigDecimalUtil.formatCurrency(
									medValor3.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR4", BigDecimalUtil
							.formatCurrency(medValor4.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC4",
							BigDecimalUtil.formatCurrency(
									medValor4.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR5", BigDecimalUtil
							.formatCurrency(medValor5.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC5",
							BigDecimalUtil.formatCurrency(
									medValor5.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR6", BigDecimalUtil
							.formatCurrency(medValor6.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC6",
							BigDecimalUtil.formatCurrency(
									medValor6.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR7", BigDecimalUtil
							.formatCurrency(medValor7.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC7",
							BigDecimalUtil.formatCurrency(
									medValor7.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("TOTAL", BigDecimalUtil.formatCurrency(
							medTotal.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
							2));
					rows.add(row);
					// Two header rows: range descriptions above, value and percentage columns
					// below.
					Grid gridHistValor = new Grid();
					gridHistValor.title = "Histórico de pagamentos por valores";
					/* PRIMEIRO CABECALHO */
					gridHistValor.columns.add(new ArrayList<Column>());
					/* SEGUNDO CABECALHO */
					gridHistValor.columns.add(new ArrayList<Column>());
					String[] columns = new String[] { "DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6", "DESCR7" };
					Column column = new Column();
					gridHistValor.columns.get(0).add(column);
					for (String colName : columns) {
						FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoValores", colName);
						column = new Column(colName);
						column.label = fm.getDescription();
						column.sqlType = fm.getSqlType();
						column.userType = fm.getUserType();
						if (!"DESCR6".equals(colName) && !"DESCR7".equals(colName)) {
							column.colspan = 2;
						}
						gridHistValor.columns.get(0).add(column);
					}
					column = new Column();
					gridHistValor.columns.get(0).add(column);
					columns = new String[] { "MES", "VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4",
							"PERC4", "VALOR5", "PERC5", "PERC6", "VALOR7", "TOTAL" };

					// The second header row types every column but MES as NUMERIC.
					for (String colName : columns) {
						FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoValores", colName);
						column = new Column(colName);
						column.label = fm.getDescription();
						if ("MES".equals(colName)) {
							column.sqlType = fm.getSqlType();
						} else {
							column.sqlType = Types.NUMERIC;
						}
						column.userType = fm.getUserType();
						gridHistValor.columns.get(1).add(column);
					}
					for(Map<String, Object> rowValue : rows) {
						ArrayList<String> linha = new ArrayList<String>();
						linha.add(rowValue.get("MES")!=null?rowValue.get("MES").toString():"");
						linha.add(rowValue.get("VALOR1")!=null?rowValue.get("VALOR1").toString():"");
						linha.add(rowValue.get("PERC1")!=null?rowValue.get("PERC1").toString():"");
						linha.add(rowValue.get("VALOR2")!=null?rowValue.get("VALOR2").toString():"");
						linha.add(rowValue.get("PERC2")!=null?rowValue.get("PERC2").toString():"");
						linha.add(rowValue.get("VALOR3")!=null?rowValue.get("VALOR3").toString():"");
						linha.add(rowValue.get("PERC3")!=null?rowValue.get("PERC3").toString():"");
						linha.add(rowValue.get("VALOR4")!=null?rowValue.get("VALOR4").toString():"");
						linha.add(rowValue.get("PERC4")!=null?rowValue.get("PERC4").toString():"");
						linha.add(rowValue.get("VALOR5")!=null?rowValue.get("VALOR5").toString():"");
						linha.add(rowValue.get("PERC5")!=null?rowValue.get("PERC5").toString():"");
						linha.add(rowValue.get("PERC6")!=null?rowValue.get("PERC6").toString():"");
						linha.add(rowValue.get("VALOR7")!=null?rowValue.get("VALOR7").toString():"");
						linha.add(rowValue.get("TOTAL")!=null?rowValue.get("TOTAL").toString():"");
						gridHistValor.rows.add(linha);
					}
					dataResult.data.add(gridHistValor);
				}
			}
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			if (rs != null) {
				JdbcUtils.closeResultSet(rs);
			}
		}
		return dataResult;
	}

    /**
     * Builds a month-by-range grid, ignoring rows whose DESCRICAO is "PMA". Distinct months are
     * sorted newest first; each month's ranges are ordered by their title's position in
     * columnHeaders. A row holds the month as MMM/yy in Portuguese, then for each range its faixa
     * and a "quantidade percentual" text. The grid is added only when a row survived the filter.
     */
    private DataResult montarGradeHistoricoPagamento(DataResult dataResult, ResultSet rs, String gridTitle) throws Exception {

        List<String> columnHeaders = Arrays.asList("MES", "A VISTA", "PONTUAL", "8-15", "16-30", "31-60", "+60", "TOTAL MES");

        List<QuadroPojo> quadros = new ArrayList<>();
        // The set removes repeated months; the sort below restores an order.
        HashSet<Timestamp> meses = new HashSet<>();
        while (rs.next()) {
            if (!"PMA".equals(rs.getString("DESCRICAO"))) {
                meses.add(rs.getTimestamp("MES"));
                quadros.add(new QuadroPojo(rs.getTimestamp("MES"), rs.getString("DESCRICAO"), rs.getString("CODFAIXA"),
                        rs.getString("DESCRFAIXA"), rs.getString("PERCFAIXA")));
            }
        }

        if (!quadros.isEmpty()) {

            Grid gridHistValorSumarizado = new Grid();
            gridHistValorSumarizado.title = gridTitle;

            gridHistValorSumarizado.columns.add(new ArrayList<>());
            gridHistValorSumarizado.columns.add(new ArrayList<>());

            gridHistValorSumarizado = montarCabecalhoGrid(gridHistValorSumarizado, 2, false, false);
            gridHistValorSumarizado = montarSubCabecalhoGrid(gridHistValorSumarizado, false, false, false);

            List<Timestamp> mesesOrdenados = new ArrayList<>();
            mesesOrdenados.addAll(meses);
            // most recent month first
            Collections.sort(mesesOrdenados, new Comparator<Timestamp>() {
                @Override
                public int compare(Timestamp o1, Timestamp o2) {
                    try {
                        return o2.compareTo(o1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }

            });
            for (Timestamp mes : mesesOrdenados) {
                List<QuadroPojo> quadrosPorMes = new ArrayList<>();
                for (QuadroPojo quadro : quadros) {
                    if (quadro.getMesAno().equals(mes)) {
                        quadrosPorMes.add(quadro);
                    }
                }
                // Titles missing from columnHeaders get -1 and sort before the known ones.
                ordernaQuadrosByOrdem(quadrosPorMes, columnHeaders);
                ArrayList<String> cells = new ArrayList<>();
                SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));
                cells.add(df2.format(mes));
                for (QuadroPojo quadro : quadrosPorMes) {
                    cells.add(quadro.getFaixa());
                    cells.add(quadro.getQuantidade() + " " + quadro.getPercentual());
                }

                gridHistValorSumarizado.rows.add(cells);
            }

            dataResult.data.add(gridHistValorSumarizado);
        }

        return dataResult;
    }

    /**
     * For report type "1" reads the summary ranges, orders them by columnHeaders and lays them out
     * as one row of faixa, quantity and percentage triples. Otherwise reads TSERHPQ and
     * concatenates every row's value and percentage pairs into a single grid row. Both variants
     * show a sources-consulted footer.
     */
    private DataResult montarHistoricoPagamentosQdadeSumarizado(JdbcWrapper jdbc, BigDecimal nuConsulta,
                                                                DataResult dataResult, String tipoRelato) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rs = null;

        try {
            if ("1".equals(tipoRelato)) {
                List<QuadroPojo> quadros = new ArrayList<>();

                List<String> columnHeaders = Arrays.asList("A VISTA", "PONTUAL", "8-15", "16-30", "31-60",
                        "+60");
                sql.appendSql("SELECT DESCRICAO, CODFAIXA, DESCRFAIXA, PERCFAIXA, QTDFONTESHISTPAG FROM TSERHPQS WHERE NUCONSULTA = :NUCONSULTA");
                sql.setNamedParameter("NUCONSULTA", nuConsulta);

                rs = sql.executeQuery();
                String qtdFontes = "0";

                while (rs.next()) {
                    quadros.add(new QuadroPojo(rs.getString("DESCRICAO"), rs.getString("CODFAIXA"),
                            rs.getString("DESCRFAIXA"), rs.getString("PERCFAIXA")));

                    qtdFontes = rs.getString("QTDFONTESHISTPAG");
                }
                if (!quadros.isEmpty()) {

                    Grid gridHistQtdSumarizado = new Grid();
                    gridHistQtdSumarizado.title = "Histórico de pagamentos por quantidade";

                    gridHistQtdSumarizado.columns.add(new ArrayList<>());
                    gridHistQtdSumarizado.columns.add(new ArrayList<>());

                    gridHistQtdSumarizado = montarCabecalhoGrid(gridHistQtdSumarizado, 3, columnHeaders);
                    // Three cells per range match the spacer, value and percentage sub-headers
                    // requested here.
                    gridHistQtdSumarizado = montarSubCabecalhoGrid(gridHistQtdSumarizado, true, true, false);

                    ordernaQuadrosByOrdem(quadros, columnHeaders);

                    for (QuadroPojo quadro : quadros) {
                        if (gridHistQtdSumarizado.rows.isEmpty()) {
                            gridHistQtdSumarizado.rows.add(new ArrayList<>());
                        }

                        gridHistQtdSumarizado.rows.get(0).add(quadro.getFaixa());
                        gridHistQtdSumarizado.rows.get(0).add(quadro.getQuantidade());
                        gridHistQtdSumarizado.rows.get(0).add(quadro.getPercentual());
                    }

                    gridHistQtdSumarizado.footer = new GridFooter();
                    gridHistQtdSumarizado.footer.getFields().put("QTDFONTESHISTPAG",
                            new GridFooterField("Fontes consultadas:", new ValueFooterReducer(), false));
                    // The footer value is set directly rather than reduced from rows, so it shows
                    // the count from the last record read.
                    gridHistQtdSumarizado.footer.getValues().put("QTDFONTESHISTPAG", qtdFontes);

                    dataResult.data.add(gridHistQtdSumarizado);
                }
            } else {
                sql = new NativeSql(jdbc);
                sql.appendSql(
                        "SELECT NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, "
                                + "PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 ,PERC5, DESCR6, VALOR6, PERC6, "
                                + "QTDFONTESHISTPAG FROM TSERHPQ WHERE NUCONSULTA = :NUCONSULTA");
                sql.setNamedParameter("NUCONSULTA", nuConsulta);
                rs = sql.executeQuery();

                ArrayList<Map<String, Object>> rows = new ArrayList<>();

                String qtdFontes = "0";
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("VALOR1", rs.getBigDecimal("VALOR1"));
                    row.put("PERC1", rs.getBigDecimal("PERC1"));
                    row.put("VALOR2", rs.getBigDecimal("VALOR2"));
                    row.put("PERC2", rs.getBigDecimal("PERC2"));
                    row.put("VALOR3", rs.getBigDecimal("VALOR3"));
                    row.put("PERC3", rs.getBigDecimal("PERC3"));
                    row.put("VALOR4", rs.getBigDecimal("VALOR4"));
                    row.put("PERC4", rs.getBigDecimal("PERC4"));
                    row.put("VALOR5", rs.getBigDecimal("VALOR5"));
                    row.put("PERC5", rs.getBigDecimal("PERC5"));
                    row.put("VALOR6", rs.getBigDecimal("VALOR6"));
                    row.put("PERC6", rs.getBigDecimal("PERC6"));
                    qtdFontes = rs.getString("QTDFONTESHISTPAG");
                    rows.add(row);
                }

                if (!rows.isEmpty()) {

                    Grid gridHistQtd = new Grid();
                    gridHistQtd.title = "Histórico de pagamentos por quantidade";

                    gridHistQtd.columns.add(new ArrayList<>());
                    gridHistQtd.columns.add(new ArrayList<>());

                    String[] columns = new String[]{"DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6"};

                    for (String colName : columns) {
                        FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoQuantidade", colName);
                        Column column = new Column(colName);
                        column.label = fm.getDescription();
                        column.sqlType = fm.getSqlType();
                        column.userType = fm.getUserType();
                        if (!"DESCR6".equals(colName)) {
                            column.colspan = 2;
                        }
                        gridHistQtd.columns.get(0).add(column);
                    }

                    columns = new String[]{"VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4", "PERC4",
                            "VALOR5", "PERC5", "VALOR6"};
                    for (String colName : columns) {

                        FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoQuantidade", colName);
                        Column column = new Column(colName);
                        column.label = fm.getDescription();
                        // 2 is java.sql.Types.NUMERIC.
                        column.sqlType = 2;
                        column.userType = fm.getUserType();
                        gridHistQtd.columns.get(1).add(column);
                    }

                    gridHistQtd.rows.add(new ArrayList<>());

                    for (Map<String, Object> row : rows) {
                        gridHistQtd.rows.get(0).add(row.get("VALOR1") != null ? row.get("VALOR1").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC1") != null ? row.get("PERC1").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR2") != null ? row.get("VALOR2").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC2") != null ? row.get("PERC2").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR3") != null ? row.get("VALOR3").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC3") != null ? row.get("PERC3").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR4") != null ? row.get("VALOR4").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC4") != null ? row.get("PERC4").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR5") != null ? row.get("VALOR5").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC5") != null ? row.get("PERC5").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR6") != null ? row.get("VALOR6").toString() : "");
                    }

                    gridHistQtd.footer = new GridFooter();
                    gridHistQtd.footer.getFields().put("QTDFONTESHISTPAG",
                            new GridFooterField("Fontes consultadas:", new ValueFooterReducer(), false));
                    gridHistQtd.footer.getValues().put("QTDFONTESHISTPAG", qtdFontes);

                    dataResult.data.add(gridHistQtd);
                }

            }
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }
            if (rs != null) {
                JdbcUtils.closeResultSet(rs);
            }
        }

        return dataResult;

    }

    /**
     * Adds two twelve-month grids, individual and market, each built by
     * montarGradeTotalHistoricoPagamento from its own table; the shared NativeSql is reset between
     * them.
     */
    private DataResult montarTotalHistoricoPagamentosSumarizado(JdbcWrapper jdbc, BigDecimal nuConsulta,
                                                                DataResult dataResult) throws Exception {

        NativeSql sql = new NativeSql(jdbc);
        ResultSet rs = null;

        try {
            sql.appendSql("SELECT DESCRICAO, CODFAIXA, DESCRFAIXA FROM TSERTMEI WHERE NUCONSULTA = :NUCONSULTA");
            sql.setNamedParameter("NUCONSULTA", nuConsulta);

            rs = sql.executeQuery();

            dataResult = montarGradeTotalHistoricoPagamento(dataResult, rs,
                    "Histórico de pagamentos - Individual (Valores em Reais)");

            sql.resetSqlBuf();
            sql.appendSql("SELECT DESCRICAO, CODFAIXA, DESCRFAIXA FROM TSERTMER WHERE NUCONSULTA = :NUCONSULTA");
            sql.setNamedParameter("NUCONSULTA", nuConsulta);

            rs = sql.executeQuery();

            dataResult = montarGradeTotalHistoricoPagamento(dataResult, rs,
                    "Histórico de pagamentos - Mercado (Valores em Reais)");

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }
            if (rs != null) {
                JdbcUtils.closeResultSet(rs);
            }
        }

        return dataResult;
    }

    /**
     * Single-row grid of faixa and quantity pairs ordered by columnHeaders, skipping "PMA" rows;
     * the TOTAL MES header is relabelled "Últimos 12 meses" once the header exists.
     */
    private DataResult montarGradeTotalHistoricoPagamento(DataResult dataResult, ResultSet rs, String gridTitle)
            throws Exception {
        List<QuadroPojo> quadros = new ArrayList<>();
        List<String> columnHeaders;
        columnHeaders = Arrays.asList("TOTAL MES", "A VISTA", "PONTUAL", "8-15", "16-30",
                "31-60", "+60");
        while (rs.next()) {
            if (!"PMA".equals(rs.getString("DESCRICAO"))) {
                quadros.add(new QuadroPojo(rs.getString("DESCRICAO"), rs.getString("CODFAIXA"),
                        rs.getString("DESCRFAIXA")));
            }
        }

        if (!quadros.isEmpty()) {
            Grid gridTotalHistQtd = new Grid();
            gridTotalHistQtd.title = gridTitle;

            gridTotalHistQtd.columns.add(new ArrayList<>());
            gridTotalHistQtd.columns.add(new ArrayList<>());
            gridTotalHistQtd = montarCabecalhoGrid(gridTotalHistQtd, 2, columnHeaders);
            gridTotalHistQtd = montarSubCabecalhoGrid(gridTotalHistQtd, true, false, true);

            ordernaQuadrosByOrdem(quadros, columnHeaders);

            for (QuadroPojo quadro : quadros) {
                if (gridTotalHistQtd.rows.isEmpty()) {
                    gridTotalHistQtd.rows.add(new ArrayList<>());
                }

                gridTotalHistQtd.rows.get(0).add(quadro.getFaixa());
                gridTotalHistQtd.rows.get(0).add(quadro.getQuantidade());

            }

            for (Column coluna : gridTotalHistQtd.columns.get(0)) {
                if ("TOTAL MES".equals(coluna.nome)) {
                    coluna.label = "Últimos 12 meses";
                }
            }

            dataResult.data.add(gridTotalHistQtd);
        }

        return dataResult;
    }

    /**
     * Adds the name-spellings grid when any row exists.
     */
    private DataResult montarGrafias(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
        Grid gridGrafia;
        NativeSql queTSERGRAF = new NativeSql(jdbc);

        queTSERGRAF.loadSql(LoadSql.class, "queTSERGRAF.sql");
        queTSERGRAF.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERGRAF.setReuseStatements(true);
        ResultSet rsTSERGRAF = queTSERGRAF.executeQuery();
        if (rsTSERGRAF.next()) {
            gridGrafia = buildGrid(rsTSERGRAF, "Grafias", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
            gridGrafia.classNames = "fixed";
            gridGrafia.title = "Grafias";
            dataResult.data.add(gridGrafia);
        }
        NativeSql.releaseResources(queTSERGRAF);
        JdbcUtils.closeResultSet(rsTSERGRAF);
        return dataResult;
    }

    /**
     * Adds the company-level negative-record summary. createGridFooter in company mode builds two
     * 4-column grids for the consulted document, and the block is added only when it holds a grid.
     */
    private DataResult montarAnotacoesNegativas(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
            throws Exception {

        String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);
        String title = "Anotações Negativas";

        MultiLayout anotacoesNegativas = new MultiLayout();
        anotacoesNegativas.title = title;
        montaQuadroAnotacoesNegativas(anotacoesNegativas, dataResult, jdbc, nuConsulta, cnpj);

        if (CollectionUtils.isNotEmpty(anotacoesNegativas.getBlocks())) {
            dataResult.data.add(anotacoesNegativas);
        }

        return dataResult;
    }

    /**
     * Summary grid, with the consulted document bound as CNPJ.
     */
    private DataResult montarResumos(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {

        Grid gridResumo;
        ResultSet rsTSERRESU;
        NativeSql queTSERRESU;
        String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

        queTSERRESU = new NativeSql(jdbc);
        queTSERRESU.loadSql(LoadSql.class, "queTSERRESU.sql");
        queTSERRESU.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERRESU.setNamedParameter("CNPJ", cnpj);
        queTSERRESU.setReuseStatements(true);
        rsTSERRESU = queTSERRESU.executeQuery();
        if (rsTSERRESU.next()) {
            gridResumo = buildGrid(rsTSERRESU, "ResumoSerasa", SerasaUtils.getColumnsColspan(),
                    SerasaUtils.getListColumnGroup());
            gridResumo.classNames = "fixed";
            gridResumo.title = "Resumos";
            dataResult.data.add(gridResumo);
        }
        NativeSql.releaseResources(queTSERRESU);
        JdbcUtils.closeResultSet(rsTSERRESU);
        return dataResult;
    }

    /**
     * Returns the document stored on the consultation header, or an empty string when the
     * consultation does not exist. Each block that needs it calls this query again.
     */
    private String buscaCnpjConsultado(JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception {
        NativeSql queTSERPERF;
        ResultSet rsTSERPERF;
        String cnpj = "";
        queTSERPERF = new NativeSql(jdbc);
        queTSERPERF.appendSql("SELECT ACS.DOCUMENTO AS CNPJ FROM TSERACS ACS\n" + " WHERE ACS.NUCONSULTA = :NUCONSULTA");
        queTSERPERF.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERPERF.setReuseStatements(true);
        rsTSERPERF = queTSERPERF.executeQuery();
        if (rsTSERPERF.next()) {
            cnpj = rsTSERPERF.getString("CNPJ");
        }
        NativeSql.releaseResources(queTSERPERF);
        JdbcUtils.closeResultSet(rsTSERPERF);
        return cnpj;
    }

    /**
     * Judicial-actions grid with count and value footers, filtered by the consulted document.
     */
    private DataResult montarAcoesJudiciais(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
            throws Exception {
        Grid gridAcoes;
        NativeSql queTSERACJ;
        ResultSet rsTSERACJ;
        String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);
        queTSERACJ = new NativeSql(jdbc);
        queTSERACJ.loadSql(LoadSql.class, "queTSERACJ.sql");
        queTSERACJ.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERACJ.setNamedParameter("CNPJ", cnpj);
        queTSERACJ.setReuseStatements(true);
        rsTSERACJ = queTSERACJ.executeQuery();
        if (rsTSERACJ.next()) {
            gridAcoes = new Grid();
            gridAcoes.classNames = "fixed";
            gridAcoes.title = "Ações Judiciais";
            gridAcoes.footer = new GridFooter();
            gridAcoes.footer.getFields().put("QTDACOES",
                    new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
            gridAcoes.footer.getFields().put("VALORGERAL",
                    new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));
            dataResult.data.add(buildGrid(gridAcoes, rsTSERACJ, "AcoesJudiciais", SerasaUtils.getColumnsColspan(),
                    SerasaUtils.getListColumnGroup(), null, null));
        }
        NativeSql.releaseResources(queTSERACJ);
        JdbcUtils.closeResultSet(rsTSERACJ);

        return dataResult;
    }

	/**
	 * Protests grid with count and value footers, filtered by the consulted document.
	 */
	private DataResult montarProtestos(JdbcWrapper jdbc, final BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		final String cnpj = this.buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERPROT = new NativeSql(jdbc);
		queTSERPROT.loadSql(LoadSql.class, "queTSERPROT.sql");
		queTSERPROT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPROT.setNamedParameter("CNPJ", cnpj);
		queTSERPROT.setReuseStatements(true);
		ResultSet rsTSERPROT = queTSERPROT.executeQuery();

		if (rsTSERPROT.next()) {
			Grid gridProtesto = new Grid();
			gridProtesto.classNames = "fixed";
			gridProtesto.title = "Protestos";
			gridProtesto.footer = new GridFooter();
			gridProtesto.footer.getFields().put("QTDPROTESTO", new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridProtesto.footer.getFields().put("VALORTOTAL", new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(gridProtesto, rsTSERPROT, "Protestos", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERPROT);
		JdbcUtils.closeResultSet(rsTSERPROT);

		return dataResult;
	}

	/**
	 * Maps value from [in_min, in_max] onto [out_min, out_max] with int arithmetic; the division
	 * truncates toward zero and in_min must differ from in_max.
	 */
	private int mapValues(int value, int in_min, int in_max, int out_min, int out_max) {
		return (value - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	/**
	 * Monta uma tabela (Grid) de acordo com o resultado de uma query (ResultSet).
	 * 
	 * @param rset
	 *            Resultado de uma query.
	 * @param entity
	 *            Entidade da tabela a ser utilizada para determinar o data type.
	 * @param mapColspan
	 *            Mapa de colspan que será utilizado na primeira linha.
	 * @param colunsGroup
	 *            Colunas que serão agrupadas.
	 * @return Grid construído pelo ResultSet.
	 * @throws Exception
	 */
	public Grid buildGrid(ResultSet rset, String entity, Map<String, Integer> mapColspan, List<String> colunsGroup) throws Exception {
		// Delegates with no preset grid, no line grouping and no hidden or removed fields. rset
		// must already be on its first row.
		return buildGrid(null, rset, entity, mapColspan, colunsGroup, null, null);
	}

	private Grid buildGrid(Grid grid, ResultSet rset, String entity, Map<String, Integer> mapColspan, List<String> colunsGroup, LineGroupBuilder lineGroupBuilder,
			List<String> includeInvisible) throws Exception {
		// Same as the full builder without a removal list.
		return buildGrid(grid, rset, entity, mapColspan, colunsGroup, lineGroupBuilder, includeInvisible, null);
	}

	/*
	 * Monta um Grid a partir de um ResultSet.
	 */
	private Grid buildGrid(Grid grid, ResultSet rset, String entity, Map<String, Integer> mapColspan, List<String> colunsGroup, LineGroupBuilder lineGroupBuilder,
			List<String> includeInvisible, List<String> removeVisible) throws Exception {
		// Dictionary fields of entity become columns in dictionary order; group columns form a
		// second header row, and footer-only columns are read for totals but not shown. Rows are
		// read from the current row onward, so the caller must have called next() successfully. A
		// grid passed in keeps its title, subtitle and footer.
		if (grid == null) grid = new Grid();
		ArrayList<Column> colunas = new ArrayList<Column>();
		ArrayList<Column> colunasWithFooter = new ArrayList<Column>();
		ArrayList<Column> colunasGroup = new ArrayList<Column>();
		// Maps each shown column name to its cell index, so ValueGetter can fetch a value from a
		// finished row by field name.
		final Map<String, Integer> colunasIndex = new HashMap<>();
		List<FieldMetadata> lFm = DataDictionaryUtils.getFieldsMetadata(entity);
		Collections.sort(lFm, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				FieldMetadata fm1 = (FieldMetadata) o1;
				FieldMetadata fm2 = (FieldMetadata) o2;

				if (fm1.getOrder() > fm2.getOrder()) { return 1; }
				if (fm1.getOrder() < fm2.getOrder()) { return -1; }
				return 0;
			}
		});
		for (FieldMetadata fm : lFm) {
			// Hidden fields are skipped unless requested through includeInvisible.
			if (!fm.isVisible() && (includeInvisible == null || !includeInvisible.contains(fm.getName()))) {
				continue;
			}

			Boolean isRemoveVisible = false;

			if (fm.isVisible() && removeVisible != null && removeVisible.contains(fm.getName())) {
				isRemoveVisible = true;
			}

			Column column = new Column();
			column.label = fm.getDescription();
			column.nome = fm.getName();
			column.sqlType = fm.getEntityType();
			column.userType = fm.getUserType();
			column.isOption = !fm.getOptions().isEmpty();
			column.table = fm.getTableName();
			column.visible = fm.isVisible();

			// Spans come from mapColspan by field name; others keep the Column default.
			if (mapColspan != null && mapColspan.containsKey(fm.getName())) {
				column.colspan = mapColspan.get(fm.getName());
			}

			// Group columns appear only in the second header row and are never read into data
			// rows.
			if (colunsGroup.contains(fm.getName())) {

				if (!isRemoveVisible) {
					colunasGroup.add(column);
				}
				continue;

			} else {
				// Footer columns are left out of header and rows but stay in colunasWithFooter so
				// their totals are still accumulated.
				if (!SerasaUtils.getColunmsFooter().contains(fm.getName())) {

					if (!isRemoveVisible) {

						colunas.add(column);
						colunasIndex.put(column.nome, colunas.size() - 1);
					}

				}
			}
			colunasWithFooter.add(column);
		}
		grid.columns.add(colunas);
		// The second header row exists only when a group column was found.
		if (!colunasGroup.isEmpty()) grid.columns.add(colunasGroup);

		ArrayList<ArrayList<String>> linhas = new ArrayList<ArrayList<String>>();
		ResultSetMetaData rsMD = rset.getMetaData();
		// do-while: the row the caller moved to is read first, then rset.next() continues until
		// exhausted.
		do {
			ArrayList<String> linha = new ArrayList<String>();
			for (Column column : colunasWithFooter) {
				boolean formatNumber = true;

				if (SerasaUtils.getListFieldNotFormatToNumber().contains(column.nome)) {
					formatNumber = false;
				}

				if (!SerasaUtils.getColunmsFooter().contains(column.nome)) {
					// Option fields show the description registered for the stored value.
					if (column.isOption) {
						linha.add(DataDictionaryUtils.getFieldOptionPorValor(column.table, column.nome, rset.getString(column.nome)).getDescription());
					} else {

						// findColumn resolves the index by name so the metadata's SQL type drives
						// the Java type of the value.
						Object valor = convertToPrimitiveType(rset, rsMD, rset.findColumn(column.nome), column.nome);

						// CPFCNPJ is punctuated before general formatting.
						if ("CPFCNPJ".equals(column.nome)) {
							valor = StringUtils.formataCgcCpf((String) valor);
						}

						linha.add(SerasaUtils.formatField(valor, column.sqlType, column.userType, 0, formatNumber));
					}
				}
				// Footer reducers see every row, including values of columns not displayed.
				if (grid.footer != null) {
					GridFooterField footerField = grid.footer.getFields().get(column.nome);
					if (footerField != null) {
						footerField.resolver.reduce(column.nome, footerField, rset);
					}
				}
			}
			linhas.add(linha);
		} while (rset.next());
		// Rows are bucketed by the label the builder returns; afterwards each bucket's rows are
		// followed by a single-cell line holding the label. Buckets come out in HashMap iteration
		// order, not in first-seen order.
		if (lineGroupBuilder != null) {
			Map<String, ArrayList<ArrayList<String>>> groups = new HashMap<String, ArrayList<ArrayList<String>>>();
			for (final ArrayList<String> linha : linhas) {
				String groupValue = lineGroupBuilder.getLineGroup(new ValueGetter() {

					@Override
					public String getValue(String fieldName) {
						return linha.get(colunasIndex.get(fieldName));
					}
				});
				ArrayList<ArrayList<String>> group = groups.get(groupValue);
				if (group == null) groups.put(groupValue, group = new ArrayList<ArrayList<String>>());
				group.add(linha);
			}
			linhas = new ArrayList<ArrayList<String>>();
			for (Map.Entry<String, ArrayList<ArrayList<String>>> group : groups.entrySet()) {
				linhas.addAll(group.getValue());
				ArrayList<String> groupLine = new ArrayList<String>();
				groupLine.add(group.getKey());
				linhas.add(groupLine);
			}
		}
		grid.rows.addAll(linhas);
		// Footer values are taken from the reducers once all rows were read.
		if (grid.footer != null) {
			for (Map.Entry<String, GridFooterField> footerFieldEntry : grid.footer.getFields().entrySet()) {
				grid.footer.getValues().put(footerFieldEntry.getKey(), footerFieldEntry.getValue().resolver.getValue());
			}
		}
		return grid;
	}

	/**
	 * @param vos
	 *            Colelction ordenada de VO's.
	 * @param entity
	 *            Entity dos VOs.
	 * @param columns
	 *            Nome dos campos dos VOs que serão usados como colunas. A ordem deve ser a mesma dos VOs.
	 * @param groups
	 *            Nome das colunas que contém os valores de agrupamento.
	 * @param flat
	 *            Caso true reúne todos os grupos em uma única linha.
	 * @return Grid conforme os VOs passados.
	 * @throws Exception
	 */
	private Grid buildGridTable(Collection<Map<String, Object>> vos, String entity, String[] columns, List<String> groups, boolean flat) throws Exception {
		// Each group column adds one header row, in the order those columns appear in columns; the
		// other columns become data cells. With flat, all groups' cells go into one row, otherwise
		// one row per group. Two maps with equal group values raise a registered
		// IllegalArgumentException.
		Grid grid = new Grid();
		ArrayList<Column> colunas = new ArrayList<Column>();
		ArrayList<Column> colunasAgrupamento = new ArrayList<Column>();

		// Cria as colunas que recebem valores dos VOs
		// Cria as colunas que agrupam linhas
		for (String colName : columns) {
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entity, colName);
			Column column = new Column(colName);
			column.sqlType = fm.getEntityType();
			column.label = fm.getDescription();
			column.userType = fm.getUserType();

			if (groups.contains(column.nome)) {
				colunasAgrupamento.add(column);
				grid.columns.add(new ArrayList<Column>());
			} else {
				colunas.add(column);
			}
		}

		// Associa os grupos com seus dados
		Map<String, Map<String, Object>> groupData = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> vo : vos) {
			// Group values are joined with ":" into the key, which is split again below to place
			// each level in its header row.
			String groupHash = getGroupHash(vo, colunasAgrupamento);
			if (groupData.containsKey(groupHash)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03519", new IllegalArgumentException("Foram encontradas mais de uma linha com o agrupamento: " + groupHash));
			}
			groupData.put(groupHash, vo);
		}

		ArrayList<String> linha = null;
		if (flat) {
			linha = new ArrayList<String>();
		}
		// Cria a tabela exibindo os agrupamentos com seus dados
		for (Map.Entry<String, Map<String, Object>> entry : groupData.entrySet()) {
			String groupHash = entry.getKey();
			String[] colsValues = groupHash.split(":");

			// Cria as colunas com os valores dos agrupamentos
			for (int i = 0; i < colsValues.length; i++) {
				String colValue = colsValues[i];
				ArrayList<Column> colLine = grid.columns.get(i);
				// Da coluna maior para a menor
				// Se for a última coluna sempre adiciona uma nova coluna
				if (i == colsValues.length - 1) {
					Column col = new Column(colValue);
					col.label = colValue;
					col.sqlType = 2;
					colLine.add(col);
					// Se não for a última, verifica se já existe uma coluna com o valor e incrementa o colspan
				} else {
					// Verifica se a coluna já existe
					Column col = getColumn(colLine, colValue);
					// Caso não exista adiciona
					if (col == null) {
						col = new Column(colValue);
						col.colspan = 1;
						col.label = colValue;
						col.sqlType = 2;
						colLine.add(col);
						// Caso exista incrementa o colspan
					} else {
						col.colspan++;
					}
				}
			}

			Map<String, Object> vo = entry.getValue();
			if (!flat) {
				linha = new ArrayList<String>();
			}
			// Cria as linhas da tabela com os dados
			for (Column column : colunas) {
				linha.add(getValueAsString(vo, column));
			}

			if (!flat && linha != null) {
				grid.rows.add(linha);
			}
		}
		// In flat mode the single accumulated row is added once, after all groups.
		if (flat && linha != null) {
			grid.rows.add(linha);
		}
		return grid;
	}

	/**
	 * Linear search of a header row by exact name; null when absent.
	 */
	public Column getColumn(ArrayList<Column> columns, String colName) {
		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);
			if (col.nome.equals(colName)) { return col; }
		}
		return null;
	}

	/**
	 * Formats a map value by the column's SQL and user type, the same formatting used for group
	 * keys.
	 */
	public String getValueAsString(Map<String, Object> vo, Column col) throws Exception {
		return EntityDAO.getFieldAsString(vo.get(col.nome), col.sqlType, col.userType);
	}

	/*
	 * Cria um hash de agurpamento ex: "911031:100027:925200"
	 */
	private String getGroupHash(Map<String, Object> vo, ArrayList<Column> groupColumns) throws Exception {
		// With no group columns every key is empty, so a second map is rejected as a duplicate.
		StringBuilder sb = new StringBuilder();
		for (Column col : groupColumns) {
			if (sb.length() > 0) {
				sb.append(":");
			}
			sb.append(getValueAsString(vo, col));
		}
		return sb.toString();
	}

	/*
	 * Faz a conversão do tipo do ResultSet para um Object em Java.
	 */
	private Object convertToPrimitiveType(ResultSet rSet, ResultSetMetaData rsMD, int i, String fieldNameOrig) throws SQLException {
		// The value is read by name while the type comes from index i; both must refer to the same
		// column.
		Object valor = null;
		switch (rsMD.getColumnType(i)) {
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE: // Double deve ser BigDecimal, pois somente BigDecimal
				// possui
				// a escala/precisão do campo em SQL
				valor = rSet.getBigDecimal(fieldNameOrig);
				break;
			case Types.DATE: // Deve retornar timestamp para manter data/hora
			case Types.TIMESTAMP:
				valor = rSet.getTimestamp(fieldNameOrig);
				break;
			case Types.VARCHAR:
				valor = rSet.getString(fieldNameOrig);
				break;
			default:
				valor = rSet.getString(fieldNameOrig);
				break;
		}
		return valor;
	}

	/**
	 * Reads the first consultation-header row: decodes the Base64 URLENVIO written by
	 * consultaUrlSerasa and trims RESPOSTA. SQL errors are printed and leave a partial or empty
	 * map; the result set is always closed here, so callers must not use it afterwards.
	 */
	public Map<String, String> processaResultTSERACS(ResultSet resultTSERACS, String urlEnvio, String resposta) {

		Map<String, String> map = new HashMap<>();

		try {
			if (resultTSERACS.next()) {
				if (resultTSERACS.getString("URLENVIO") != null) {
					map.put("urlenvio", Base64.decodeToString(resultTSERACS.getString("URLENVIO")));
				}
				map.put("resposta", resultTSERACS.getString("RESPOSTA").trim());
			}
		} catch (SQLException e) {

			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(resultTSERACS);
		}

		return map;
	}

	/**
	 * Adds an error block only when the message row exists and its option code is RTME, RTMI or
	 * T999; the block shows the message, the sent URL and the reply. The passed query and result
	 * set are released here in every case.
	 */
	public void processaRsTSERMSGCONS(ResultSet rsTSERMSGCONS, DynamicVO msgVO, String urlEnvio, String resposta, Custom customErro, DataResult dataResult,
			NativeSql queTSERMSGCONS) {

		try {
			if (rsTSERMSGCONS.next() && msgVO != null
					&& (("RTME".equals(msgVO.asString("CODOPCAO"))) || ("RTMI".equals(msgVO.asString("CODOPCAO"))) || ("T999".equals(msgVO.asString("CODOPCAO"))))) {
				String msgErro = msgVO.asString("MSG");

				customErro = new Custom("Mensage de Erro", "dadosErro", null, "MensagemConsultaSerasa", rsTSERMSGCONS);

				customErro.addCustomField("MSG", new FieldCustom("Mensgam Retorno "), msgErro);
				customErro.addCustomField("URLENVIO", new FieldCustom("URLENVIO"), urlEnvio);
				customErro.addCustomField("RESPOSTA", new FieldCustom("RESPOSTA"), resposta);

				dataResult.data.add(customErro);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queTSERMSGCONS);

			JdbcUtils.closeResultSet(rsTSERMSGCONS);

		}
	}

	/**
	 * From the first consultation row sets the consultation and expiry dates, looks up the user's
	 * name and adds a "Dados da consulta" block. Failures are printed and keep whatever was
	 * already set; the passed query and result set are always released here.
	 */
	public void processaRsTSERACS(ResultSet rsTSERACS, NativeSql queTSERACS, DataResult dataResult, Custom custom, JdbcWrapper jdbc) {
		try {
			if (rsTSERACS.next()) {
				dataResult.dataConsulta = DDMMYYYY.format(rsTSERACS.getTimestamp("DHCONSULTA"));
				dataResult.dataExpiraCons = DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE"));

				NativeSql queTSIUSU = new NativeSql(jdbc);
				queTSIUSU.loadSql(LoadSql.class, "queTSIUSU.sql");
				queTSIUSU.setNamedParameter("CODUSU", rsTSERACS.getBigDecimal("CODUSU"));
				queTSIUSU.setReuseStatements(true);

				ResultSet rsTSIUSU = queTSIUSU.executeQuery();
				String nomeUsuario = "";
				if (rsTSIUSU.next()) {
					nomeUsuario = rsTSIUSU.getString("NOMEUSU");
				}

				custom = new Custom("Dados da consulta", "dadosConsulta", null, "AnaliseCreditoSerasa", rsTSERACS);
				custom.addCustomField("NOMEUSU", new FieldCustom("Consultado por "), nomeUsuario);
				custom.addCustomField("DHEXPIRA", new FieldCustom("Consulta expira em "), DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE")));
				custom.addCustomField("DHCONSULTA", new FieldCustom("Data da consulta "), DDMMYYYY_HHMMSS.format(rsTSERACS.getTimestamp("DHCONSULTA")));
				dataResult.data.add(custom);
				NativeSql.releaseResources(queTSIUSU);
				JdbcUtils.closeResultSet(rsTSIUSU);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queTSERACS);
			JdbcUtils.closeResultSet(rsTSERACS);

		}

	}

	/**
	 * Adds the identification block: a grouped form from the general-information query, then for
	 * RELATO the predecessor grid, otherwise other activities, bank reference, vehicles,
	 * properties and other assets. It also stores TIPRELATO in tipoRelato for the later company
	 * helpers.
	 */
	public void buscaInfGerais(JdbcWrapper jdbc, DataResult dataResult, BigDecimal nuConsulta, String produtoSerasa) throws Exception {
			
				NativeSql queInfGerais = new NativeSql(jdbc);
				if (this.isProdutoRelato(produtoSerasa))
					queInfGerais.loadSql(LoadSql.class, "queInfGeraisRelato.sql");
				else
					queInfGerais.loadSql(LoadSql.class, "queInfGeraisBureau.sql");
				queInfGerais.setNamedParameter("NUCONSULTA", nuConsulta);
				queInfGerais.setReuseStatements(true);
				ResultSet rs = queInfGerais.executeQuery();
				if (rs.next()) {

					// A null TIPRELATO keeps the previous value of the shared field.
					if (rs.getString("TIPRELATO") != null)
						tipoRelato = rs.getString("TIPRELATO");
					
					//InformacaoGeralSerasa
					GroupedForm form = this.buildGroupedForm(	rs, 
									 "Identificação/Localização", 
									 "InformacaoGeralSerasa", 
									 SerasaUtils.getColumnsFieldsTgfingr(), 
									 null );
					
					MultiLayout layoutIdentificacao = new MultiLayout();
					layoutIdentificacao.title="Identificação/Localização";
					layoutIdentificacao.blocks.add(form);
					// Tratamento do serviço no caso de ser relato begin
					if (this.isProdutoRelato(produtoSerasa)) {
						//TSERANTEC
						NativeSql queTSERANTEC = new NativeSql(jdbc);
						queTSERANTEC.loadSql(LoadSql.class, "queTSERANTEC.sql");
						queTSERANTEC.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERANTEC.setReuseStatements(true);
						ResultSet rsTSERANTEC = queTSERANTEC.executeQuery();
						if (rsTSERANTEC.next()) {		
							Grid grid = buildGrid(rsTSERANTEC,
									"Antecessora",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							grid.title = "Antecessores";
							layoutIdentificacao.blocks.add(grid);
						}					
						NativeSql.releaseResources(queTSERANTEC);
						JdbcUtils.closeResultSet(rsTSERANTEC);
					}
					// Tratamento do serviço no caso de ser relato end
					else{
						//TSERATV
						NativeSql queTSERATV = new NativeSql(jdbc);
						queTSERATV.loadSql(LoadSql.class, "queTSERATV.sql");
						queTSERATV.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERATV.setReuseStatements(true);
						ResultSet rsTSERATV = queTSERATV.executeQuery();
						if (rsTSERATV.next()) {							
							Form formOutraAtividade = this.buildForm(rsTSERATV,"Outra Atividade", 
									 "OutrasAtividadesSerasa",
									 SerasaUtils.getColumnsFieldsTgfingr(),
									 null);							
							formOutraAtividade.title = "Outra Atividade";
							layoutIdentificacao.blocks.add(formOutraAtividade);
						}					
						NativeSql.releaseResources(queTSERATV);
						JdbcUtils.closeResultSet(rsTSERATV);

						//TSERRBCO
						NativeSql queTSERRBCO = new NativeSql(jdbc);
						queTSERRBCO.loadSql(LoadSql.class, "queTSERRBCO.sql");
						queTSERRBCO.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERRBCO.setReuseStatements(true);
						ResultSet rsTSERRBCO = queTSERRBCO.executeQuery();
						if (rsTSERRBCO.next()) {							
							Form formOutraAtividade = this.buildForm(rsTSERRBCO,"Referência", 
									 "ReferenciaBancaria",
									 SerasaUtils.getColumnsFieldsTgfingr(),
									 null);							
							formOutraAtividade.title = "Referência";
							layoutIdentificacao.blocks.add(formOutraAtividade);
						}					
						NativeSql.releaseResources(queTSERRBCO);
						JdbcUtils.closeResultSet(rsTSERRBCO);
						
						//TSERVEI
						NativeSql queTSERVEI = new NativeSql(jdbc);
						queTSERVEI.loadSql(LoadSql.class, "queTSERVEI.sql");
						queTSERVEI.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERVEI.setReuseStatements(true);
						ResultSet rsTSERVEI = queTSERVEI.executeQuery();
						if (rsTSERVEI.next()) {							
							Grid gridVeiculos = buildGrid(rsTSERVEI,
									"Veículos",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							gridVeiculos.title = "Veículos";
							layoutIdentificacao.blocks.add(gridVeiculos);
						}					
						NativeSql.releaseResources(queTSERVEI);
						JdbcUtils.closeResultSet(rsTSERVEI);
						
						//TSERIMOV
						NativeSql queTSERIMOV = new NativeSql(jdbc);
						queTSERIMOV.loadSql(LoadSql.class, "queTSERIMOV.sql");
						queTSERIMOV.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSERIMOV.setReuseStatements(true);
						ResultSet rsTSERIMOV = queTSERIMOV.executeQuery();
						if (rsTSERIMOV.next()) {							
							Grid gridImoveis = buildGrid(rsTSERIMOV,
									"Patrimonio",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							gridImoveis.title = "Patrimonio";
							layoutIdentificacao.blocks.add(gridImoveis);
						}					
						NativeSql.releaseResources(queTSERIMOV);
						JdbcUtils.closeResultSet(rsTSERIMOV);
						
						//TSEROUTRBENS
						NativeSql queTSEROUTRBENS = new NativeSql(jdbc);
						queTSEROUTRBENS.loadSql(LoadSql.class, "queTSEROUTRBENS.sql");
						queTSEROUTRBENS.setNamedParameter("NUCONSULTA", nuConsulta);
						queTSEROUTRBENS.setReuseStatements(true);
						ResultSet rsTSEROUTRBENS = queTSEROUTRBENS.executeQuery();
						if (rsTSEROUTRBENS.next()) {							
							Grid gridOutrosBens = buildGrid(rsTSEROUTRBENS,
									"Outro Bem",
									SerasaUtils.getColumnsColspan(),
									SerasaUtils.getListColumnGroup());							
							gridOutrosBens.title = "Outro Bem";
							layoutIdentificacao.blocks.add(gridOutrosBens);
						}					
						NativeSql.releaseResources(queTSEROUTRBENS);
						JdbcUtils.closeResultSet(rsTSEROUTRBENS);
					}
					
					dataResult.data.add(layoutIdentificacao);
				}
				NativeSql.releaseResources(queInfGerais);
				JdbcUtils.closeResultSet(rs);
				
		}

	/**
	 * Answers a dataset load request with one partner or prospect record filled from the newest
	 * valid consultation. The first entry of fieldsFilter supplies the key: CPFCNPJ in insertion
	 * mode, otherwise CODPARC or CODPAP. An empty filter array raises a registered error; without
	 * a valid consultation no response is built here.
	 */
	public void getDadosImportacaoSerasa(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, ServiceContext ctx, boolean isParceiro) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
		JsonElement fieldsFilter = JsonUtils.getJsonElement(requestBody, "fieldsFilter");

		// insertionMode must be present in the request body.
		boolean isInsertion = JsonUtils.getJsonElement(requestBody, "insertionMode").getAsBoolean();
		DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest) DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);
		loadRecordsRequest.standAlone = false;

		BigDecimal codParc = null;
		BigDecimal codProspect = null;
		String cpfCnpj = null;
		
		// A non-array filter leaves all three keys null.
		if(fieldsFilter.isJsonArray()) {
			JsonArray fields = fieldsFilter.getAsJsonArray();
			if (fields.getAsJsonArray().size() == 0) {
				if(isParceiro) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03511", new Exception("Parceiro não informado no filtro."));	
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03510", new Exception("Prospect não informado no filtro."));	
				}
			}
			JsonObject field = fields.iterator().next().getAsJsonObject();
			if (isInsertion) {
				cpfCnpj = JsonUtils.getString(field, "CPFCNPJ");
			} else {
				if(isParceiro) {
					codParc = JsonUtils.getBigDecimal(field, "CODPARC");
				} else {
					codProspect = JsonUtils.getBigDecimal(field, "CODPAP");
				}
			}
		}

		// Uses the precedence of getUltConsulta: partner, then prospect, then document.
		BigDecimal nuConsulta = this.getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);

		if (!BigDecimalUtil.isEmpty(nuConsulta)) {
			DynamicVO dadosVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InformacaoGeralSerasa", new Object[] {nuConsulta});

			DadosConsulta dados = new DadosConsulta();
			// Prepares derived values read by the VO builders, such as the address codes used for
			// partners.
			dados.preparaDadosConsulta(dadosVO, isParceiro, jdbc, dwfEntityFacade);

			DynamicVO vo = null;
			String entityName = null;

			if(isParceiro) {
				vo = this.buildParceiroVO(dwfEntityFacade, dadosVO, dados);
				entityName = "Parceiro";
			} else {
				vo =  this.buildProspectVO(dwfEntityFacade, dadosVO, dados);
				entityName = "ParceiroProspect";
			}

			Collection<DynamicVO> registros = this.buildListDynamicVO(dwfEntityFacade, vo, entityName);

			DatasetUtils.buildSaveResponse(ctx, loadRecordsRequest, registros);
		}		
	}

	/**
	 * Starts from the entity's default values and copies consultation data. The company name is
	 * cut to 40 characters, so a 45-character name keeps its first 40. A person with neither
	 * company nor trade name uses NOME for both names. Phone parentheses are removed and the
	 * postal code reduced to digits.
	 */
	private DynamicVO buildParceiroVO(EntityFacade dwfEntityFacade, DynamicVO dadosVO, DadosConsulta dados) throws Exception{
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");

		String razaoSocial = "";
		if (dadosVO.asString("RAZAO") != null) {
			if (dadosVO.asString("RAZAO").length() > 40) {
				razaoSocial = dadosVO.asString("RAZAO").substring(0, 40);
			} else {
				razaoSocial = dadosVO.asString("RAZAO");
			}
		}

		if (dadosVO.asString("RAZAO") == null && dadosVO.asString("NOMEFANTASIA") == null && dadosVO.asString("NOME") != null) {
			parcVO.setProperty("RAZAOSOCIAL", dadosVO.asString("NOME"));
			parcVO.setProperty("NOMEPARC", dadosVO.asString("NOME"));
		} else {
			parcVO.setProperty("RAZAOSOCIAL", razaoSocial);
			parcVO.setProperty("NOMEPARC", dadosVO.asString("NOMEFANTASIA"));
		}

		parcVO.setProperty("CGC_CPF", dadosVO.asString("AnaliseCreditoSerasa.DOCUMENTO"));
		parcVO.setProperty("TIPPESSOA", (parcVO.asString("CGC_CPF").length() == 14) ? "F" : "J");
		parcVO.setProperty("CODBAI", dados.getCodBai());
		parcVO.setProperty("CODCID", dados.getCodCid());
		parcVO.setProperty("CODEND", dados.getCodEnd());
		parcVO.setProperty("CEP", dadosVO.asString("CEP") != null ? StringUtils.onlyNumber(dadosVO.asString("CEP")) : "");
		parcVO.setProperty("TELEFONE", dadosVO.asString("FONECOM") != null ? dadosVO.asString("FONECOM").replaceAll("[()]", "") : dadosVO.asString("FONECOM"));
		parcVO.setProperty("IDENTINSCESTAD", dadosVO.asString("INSCRICAOESTADUAL"));
		parcVO.setProperty("CLIENTE", "S");

		return parcVO;
	}

	/**
	 * Same name rules as buildParceiroVO, plus address text, birth date, mother's name and ID
	 * document fields.
	 */
	private DynamicVO buildProspectVO(EntityFacade dwfEntityFacade, DynamicVO dadosVO, DadosConsulta dados) throws Exception{
		DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParceiroProspect");

		String razaoSocial = "";
		if (dadosVO.asString("RAZAO") != null) {
			if (dadosVO.asString("RAZAO").length() > 40) {
				razaoSocial = dadosVO.asString("RAZAO").substring(0, 40);
			} else {
				razaoSocial = dadosVO.asString("RAZAO");
			}
		}

		if (dadosVO.asString("RAZAO") == null && dadosVO.asString("NOMEFANTASIA") == null && dadosVO.asString("NOME") != null) {
			prospectVO.setProperty("RAZAOSOCIAL", dadosVO.asString("NOME"));
			prospectVO.setProperty("NOMEPAP", dadosVO.asString("NOME"));
		} else {
			prospectVO.setProperty("RAZAOSOCIAL", razaoSocial);
			prospectVO.setProperty("NOMEPAP", dadosVO.asString("NOMEFANTASIA"));
		}

		prospectVO.setProperty("CGC_CPF", dadosVO.asString("AnaliseCreditoSerasa.DOCUMENTO"));
		prospectVO.setProperty("TIPPESSOA", (prospectVO.asString("CGC_CPF").length() == 14) ? "J" : "F");
		prospectVO.setProperty("NOMEBAI", dadosVO.asString("BAIRRO"));
		prospectVO.setProperty("NOMECID", dadosVO.asString("CIDADE"));
		prospectVO.setProperty("ENDERECO", dadosVO.asString("ENDERECO"));
		prospectVO.setProperty("CEP", dadosVO.asString("CEP") != null ? StringUtils.onlyNumber(dadosVO.asString("CEP")) : "");
		prospectVO.setProperty("TELEFONE", dadosVO.asString("FONECOM") != null ? dadosVO.asString("FONECOM").replaceAll("[()]", "") : dadosVO.asString("FONECOM"));
		prospectVO.setProperty("DTNASC", dadosVO.asTimestamp("DATANASC"));
		prospectVO.setProperty("NOMEMAE", dadosVO.asString("NOMEMAE"));
		prospectVO.setProperty("UFRG", dadosVO.asString("UFRG"));
		prospectVO.setProperty("DATAEMISSAORG", dadosVO.asTimestamp("DTRG"));
		prospectVO.setProperty("EMISSAORG", dadosVO.asString("EMISRG"));

		return prospectVO;
	}

	/**
	 * Completes the detached VO through the entity DAO and wraps it in a one-element collection
	 * for the dataset response.
	 */
	private Collection<DynamicVO> buildListDynamicVO(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName) throws Exception{
		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
		entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);

		Collection<DynamicVO> registros = new ArrayList<DynamicVO>();
		registros.add(vo);
		return registros;
	}

	/**
	 * Adds one block with a section per partner, then per administrator; it is skipped when
	 * neither produced anything.
	 */
	private DataResult montarQuadroSocialMaisCompleto(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception{
		String title = "Quadro Social mais Completo";

		MultiLayout quadroMaisCompleto = new MultiLayout();			
		quadroMaisCompleto.title = title;

		this.montaQuadroDosSocios(quadroMaisCompleto, dataResult, jdbc, nuConsulta);
		this.montaQuadroDosAdministradores(quadroMaisCompleto, dataResult, jdbc, nuConsulta);

		if (CollectionUtils.isNotEmpty(quadroMaisCompleto.getBlocks())) {
			dataResult.data.add(quadroMaisCompleto);
		}

		return dataResult;
	}

	/**
	 * For each distinct partner document with a VINCULO, adds a name header, the partner's row
	 * grid and the two negative-record summary grids for that document. ENDERECO is loaded even
	 * when hidden so the line builder can add an "Endereço:" group line when it is non-blank.
	 */
	private void montaQuadroDosSocios(MultiLayout quadroMaisCompleto, DataResult dataResult, JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception, SQLException {
		// Cria uma lista de documentos para ser adicionado
		NativeSql queTSERQRS = new NativeSql(jdbc);
		queTSERQRS.appendSql("SELECT DISTINCT(CPFCNPJ) FROM TSERQRS\n WHERE NUCONSULTA = :NUCONSULTA AND VINCULO IS NOT NULL");
		queTSERQRS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERQRS.setReuseStatements(true);
		ResultSet rsTSERQRS = queTSERQRS.executeQuery();
		List<String> cpfCnpjList = new LinkedList<String>();
		while(rsTSERQRS.next()) {
			cpfCnpjList.add(rsTSERQRS.getString("CPFCNPJ"));
		}
		// Preenche as informações para cada CPF na lista de CPFS
		if (!cpfCnpjList.isEmpty()) {
			for (String cpfCnpj : cpfCnpjList) {
				NativeSql sql1 = new NativeSql(jdbc);
				sql1.appendSql("SELECT * FROM TSERQRS\n WHERE NUCONSULTA = :NUCONSULTA\n AND CPFCNPJ = :CPFCNPJ");
				sql1.setNamedParameter("NUCONSULTA", nuConsulta);
				sql1.setNamedParameter("CPFCNPJ", cpfCnpj);
				sql1.setReuseStatements(true);
				ResultSet rs = sql1.executeQuery();
				if (rs.next()) {
		    		String socio = rs.getString("SOCIOS");    	    		
		    		
		    		this.createGridHeader(quadroMaisCompleto, socio);
		    		
		    		List<String> columnHeaders = new LinkedList<String>();
		    		columnHeaders.add("CPFCNPJ");
		    		columnHeaders.add("DHADMISSAO");
		    		columnHeaders.add("DTFUNDACAO");
		    		columnHeaders.add("TELEFONE");
		    		columnHeaders.add("VINCULO");
		    		columnHeaders.add("PERCENTUALVOTANTE");
		    		columnHeaders.add("PERCENTUAL");
		    		
		    		LineGroupBuilder group = new LineGroupBuilder(){
						@Override
						public String getLineGroup(ValueGetter getter) {
							String strGroup = null;
							try {
								// A missing address leaves the row without a group line.
								if (!StringUtils.isEmpty(getter.getValue("ENDERECO").trim())) {
								    strGroup = "Endereço: "+ getter.getValue("ENDERECO");						
								}
							} catch (Exception e){};
							
							return strGroup;
						}				
		    		};
		    		
		            
		            Map<String, String> columnTitles = new HashMap<String, String>();
		            // The document column is titled CPF for a 14-character document and CNPJ
		            // otherwise.
		            columnTitles.put("CPFCNPJ", cpfCnpj.length() == 14 ? "CPF" : "CNPJ");
		            columnTitles.put("DHADMISSAO", "Data de Entrada na Sociedade");
		            columnTitles.put("DTFUNDACAO", "Fundação");
		            columnTitles.put("TELEFONE", "Telefone");
		            columnTitles.put("VINCULO", "Vínculo");
		            columnTitles.put("PERCENTUALVOTANTE", "Capital Votante");
		            columnTitles.put("PERCENTUAL", "Capital Total");

		            
		    		Grid grid = buildGrid(
		    				null,
				            rs,
				            "QuadroSocietario", 
				            SerasaUtils.getColumnsColspan(),
				            SerasaUtils.getListColumnGroup(),
				            group,
				            Arrays.asList("ENDERECO"));
							
		    		
		    		this.createGridContent(quadroMaisCompleto, grid, columnHeaders, columnTitles);		   
	    			this.createGridFooter(quadroMaisCompleto, jdbc, nuConsulta, cpfCnpj, true );
				}
		    	NativeSql.releaseResources(sql1);
		    	JdbcUtils.closeResultSet(rs);
			}
		}
    	NativeSql.releaseResources(queTSERQRS);
    	JdbcUtils.closeResultSet(rsTSERQRS);
	}

	/**
	 * For each distinct administrator document, adds a name header, a twelve-column row grid and
	 * the negative-record summary grids for that document.
	 */
	private void montaQuadroDosAdministradores(MultiLayout quadroMaisCompleto, DataResult dataResult,
			JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception, SQLException {

		NativeSql queTSERQRA = new NativeSql(jdbc);
		queTSERQRA.appendSql(
				 "SELECT DISTINCT(CPFCNPJ) FROM TSERQRA\n"+
				 " WHERE NUCONSULTA = :NUCONSULTA AND VINCULO = 'ADMINISTRADOR'"
				);

		queTSERQRA.setNamedParameter("NUCONSULTA",nuConsulta);
		queTSERQRA.setReuseStatements(true);
		ResultSet rsTSERQRA =  queTSERQRA.executeQuery();
		//Obtem o result set da tabela TSERQRA
		List<String> cpfCnpjList = new LinkedList<String>();
					
		//Preenche a lista com os CPF/CNPJ dos administradores
		while(rsTSERQRA.next()) {
			cpfCnpjList.add(rsTSERQRA.getString("CPFCNPJ"));
		}
		
		//Ir administrador por administrador e montar seu grid
		if(!cpfCnpjList.isEmpty()) {
			for(String cpfCnpj : cpfCnpjList) {
				NativeSql sql1 = new NativeSql(jdbc);

				sql1.appendSql("SELECT * FROM TSERQRA\n"+
								" WHERE NUCONSULTA = :NUCONSULTA\n"+
								" AND CPFCNPJ = :CPFCNPJ AND VINCULO = 'ADMINISTRADOR'");

				sql1.setNamedParameter("NUCONSULTA",nuConsulta);
				sql1.setNamedParameter("CPFCNPJ", cpfCnpj);
				sql1.setReuseStatements(true);
				ResultSet rs = sql1.executeQuery();

			if(rs.next()) {
				String socio = rs.getString("NOME");
				createGridHeader(quadroMaisCompleto, socio);
				
				List<String> columnHeaders = new LinkedList<String>();
				columnHeaders.add("CPFCNPJ");
				columnHeaders.add("IDENTIDADE");
				columnHeaders.add("DTNASCIMENTO");
				columnHeaders.add("ESTADOCIVIL");
				columnHeaders.add("NATURALDE");
				columnHeaders.add("NACIONALIDADE");
				columnHeaders.add("TELEFONE");
				columnHeaders.add("VINCULO");
				columnHeaders.add("CARGO");
				columnHeaders.add("DTADMISSAO");
				columnHeaders.add("MANDATO");
				columnHeaders.add("ENDERECO");
				//Titulos das colunas
				Map<String, String> columnTitles = new HashMap<String, String>();
				columnTitles.put("CPFCNPJ", cpfCnpj.length() == 14 ? "CPF" : "CNPJ");
				columnTitles.put("IDENTIDADE", "Identidade");
				columnTitles.put("DTNASCIMENTO", "Data Nasc");
				columnTitles.put("ESTADOCIVIL", "Estado Civil");
				columnTitles.put("NATURALDE", "Natural de");
				columnTitles.put("NACIONALIDADE", "Nacionalidade");
				columnTitles.put("TELEFONE", "Telefone");
				columnTitles.put("VINCULO", "Vínculo");
				columnTitles.put("CARGO", "Cargo");
				columnTitles.put("DTADMISSAO", "Data de Entrada");
				columnTitles.put("MANDATO", "Mandato");
				columnTitles.put("ENDERECO", "Endereço");

				//Montar grid, mostrando o administrador e as informações adicionais dele
				Grid grid = buildGrid(null, rs, "QuadroAdministrativo",
						SerasaUtils.getColumnsColspan(),
					    SerasaUtils.getListColumnGroup(), null,null);


				//monta o grid no MultiLayout
				createGridContent(quadroMaisCompleto, grid, columnHeaders, columnTitles);

				//Criar a tabela com as anotacoes negativas para este socio consultado
				createGridFooter(quadroMaisCompleto, jdbc, nuConsulta, cpfCnpj, true);
			}
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rs);
		}
		}
	        NativeSql.releaseResources(queTSERQRA);
			JdbcUtils.closeResultSet(rsTSERQRA);
	}

	/**
	 * Company mode: refin, pefin, overdue and bankruptcy in the first grid; judicial, protest,
	 * cheques and re-cheques in the second.
	 */
	private void montaQuadroAnotacoesNegativas(MultiLayout quadroMaisCompleto, DataResult dataResult,
			JdbcWrapper jdbc, BigDecimal nuConsulta, String cpfCnpj) throws Exception, SQLException {

	  createGridFooter(quadroMaisCompleto, jdbc, nuConsulta, cpfCnpj, false);
	}

	/**
	 * Builds two 4-column grids of negative-record summaries for one document, each with three
	 * rows: faixa, quantity and percentage. Every getBloco call adds exactly one entry, filled or
	 * title-only, and cells are appended in list order, so the call order must match each grid's
	 * header order. Partner mode filters the queries by the given document; company mode uses the
	 * company filter.
	 */
	private void createGridFooter(MultiLayout quadroMaisCompleto, JdbcWrapper jdbc, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador) throws Exception {
		
		List<QuadroPojo> quadros = new ArrayList<>();
		
		if (isSocioAdministrador) {
			/*MONTAR GRID COM PEFIN, PROTESTO, CHEQUES SUSTADOS E CANCELADOS E PARTICIPACAO EM FALENCIA*/
			getBlocoPefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoProtesto(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoChequeSusCanc(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoPartFalen(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			
			getBlocoRefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoAcaoJudic(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoChequeSemFundo(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoDivVencidas(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			
		}else {
		    /*MONTAR GRID COM REFIN, PEFIN, DIVIDAS VENCIDAS E FALENCIA/REC. JUDICIAL*/
		    getBlocoRefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoPefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoDivVencidas(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoFalenRec(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    /*MONTAR GRID COM ACAO JUDICIAL, PROTESTO, CHEQUES E RECHEQUES*/
		    getBlocoAcaoJudic(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoProtesto(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoCheques(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoRecheques(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		}
		
		/*ADICIONAR ELEMENTOS ESTATISTICOS AO GRID*/
		if (!quadros.isEmpty()) {
			Grid grid =  new Grid();
			
			/*Dados da primeira linha - faixa de cada bloco*/
			ArrayList<String> linha1 = new ArrayList<String>();
			
			/*Dados da segunda linha - quantidade de cada bloco*/
			ArrayList<String> linha2 = new ArrayList<String>();
			
			/*Dados da terceira linha - percentual de cada bloco*/
			ArrayList<String> linha3 = new ArrayList<String>();
			
			
			/*PRIMEIRO GRID*/
			grid.columns.add(new ArrayList());
			List<String> headersGrid = new ArrayList<>();
			if (isSocioAdministrador) {
				headersGrid = Arrays.asList("Pefin","Protesto","Cheque Sustado e Cancelado","Participação em Falência");
			}else {
				headersGrid = Arrays.asList("Refin","Pefin","Dívida Vencida","Falência/Rec. Judicial");
			}
			
			grid = montarCabecalhoGrid(grid, 0, headersGrid);
			
			// Only entries whose title is a header of this grid are used; the rest belong to the
			// second grid.
			for (QuadroPojo quadro : quadros) {
				if (headersGrid.contains(quadro.getTitulo())) {
					linha1.add(quadro.getFaixa());
					linha2.add(quadro.getQuantidade());
					linha3.add(quadro.getPercentual());	
				}
			}
			
			grid.rows.add(linha1);
			grid.rows.add(linha2);
			grid.rows.add(linha3);
			quadroMaisCompleto.blocks.add(grid);
			
			/*SEGUNDO GRID*/
			Grid grid2 =  new Grid();
			grid2.columns.add(new ArrayList());
			List<String> headersGrid2 = new ArrayList<>();
			if (isSocioAdministrador) {
				headersGrid2 = Arrays.asList("Refin","Ação Judicial","Cheque sem Fundo","Dívida Vencida");
			}else {
				headersGrid2 = Arrays.asList("Ação Judicial","Protesto","Cheques","Recheques");
			}
			grid2 = montarCabecalhoGrid(grid2, 0, headersGrid2);
			linha1 = new ArrayList<String>();
			linha2 = new ArrayList<String>();
			linha3 = new ArrayList<String>();
			
			for (QuadroPojo quadro : quadros) {
				if (headersGrid2.contains(quadro.getTitulo())) {
					linha1.add(quadro.getFaixa());
					linha2.add(quadro.getQuantidade());
					linha3.add(quadro.getPercentual());
				}
			}
			
			grid2.rows.add(linha1);
			grid2.rows.add(linha2);
			grid2.rows.add(linha3);
			quadroMaisCompleto.blocks.add(grid2);
		}
		
	}

	/* BLOCOS DE ANOTACOES
	 * PEFIN
	 * PROTESTO
	 * CHEQUE SUSTADO E CANCELADO
	 * PARTICIPACAO EM FALENCIA
	 * REFIN
	 * ACAO JUDICIAL
	 * CHEQUE SEM FUNDO
	 * DIVIDA VENCIDA
	 * FALENCIAS RECUP.JUDICIAL
	 * CHEQUE
	 * RECHEQUE
	 *  */

	private void getBlocoDivVencidas(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,
			Boolean isSocioAdministrador) throws Exception {
		
		// Count, latest date and the summary's total value for overdue debts; getBlocoAnotacoes
		// activates one of the two commented filters.
		String sql = "SELECT \n"
				+ "T.QTDEOCORR , MAX(T.DTOCORR) AS DTOCORR, T.CPFCNPJ ,\n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA= T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='DIVIDA VENCIDA') AS VALORTOTAL\n"
				+ "FROM TSERDVENC T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCORR, T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Dívida Vencida", "QTDEOCORR", "VALORTOTAL","DTOCORR", isSocioAdministrador);
	}

	private void getBlocoChequeSemFundo(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR, T.CPFCNPJ ,\n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA= T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='ACAO JUDICIAL') AS VALORTOTAL\n"
				+ "FROM TSERCSFU T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "AND T.CCF = 'N'\n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR, T.CPFCNPJ\n";
		// No value column: the entry carries count and date only.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Cheque sem Fundo", "QTDEOCOR", null,"DATAOCOR", isSocioAdministrador);
	}

	private void getBlocoCheques(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , T.CPFCNPJ ,\n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA= T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='ACAO JUDICIAL') AS VALORTOTAL\n"
				+ "FROM TSERCSFU T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR, T.CPFCNPJ\n";
		// Count only, plus date in partner mode.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Cheques", "QTDEOCOR", null,"DATAOCOR", isSocioAdministrador);
	}

	private void getBlocoRecheques(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDULTOCO , T.CPFCNPJ \n"
				+ "FROM TSERRECHE T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDULTOCO , T.CPFCNPJ \n";
		// Count only; no value or date column.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Recheques", "QTDULTOCO", null,null, isSocioAdministrador);
	}

	private void getBlocoAcaoJudic(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,
			Boolean isSocioAdministrador) throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDACOES, MAX(T.DATAACAO) AS DATAACAO, T.CPFCNPJ, \n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA = T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='ACAO JUDICIAL') AS VALORTOTAL\n"
				+ "FROM TSERACJ T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.CPFCNPJ, T.QTDACOES \n";
		// Count, latest date and the summary total for judicial actions.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Ação Judicial", "QTDACOES", "VALORTOTAL", "DATAACAO", isSocioAdministrador);

	}

	private void getBlocoRefin(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
			+ "T.QTDREFERENCIA, MAX(T.DTOCORRENCIA) AS DTOCORRENCIA, T.VALORTOTAL, T.CPFCNPJ\n"
			+ "FROM TSERRFIN T\n"
			+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
			+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
			+ "GROUP BY T.NUCONSULTA, T.QTDREFERENCIA, T.VALORTOTAL,  T.CPFCNPJ\n";
		// Count, latest date and the row's own total value.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Refin", "QTDREFERENCIA", "VALORTOTAL", "DTOCORRENCIA", isSocioAdministrador);
	}

	private void getBlocoPartFalen(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR , T.CPFCNPJ\n"
				+ "FROM TSERPFAL T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR , T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Participação em Falência", "QTDEOCOR", null, "DATAOCOR", isSocioAdministrador);
	
	}

	private void getBlocoFalenRec(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR , T.CPFCNPJ\n"
				+ "FROM TSERPFAL T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n"
				+ "/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR , T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Falência/Rec. Judicial", "QTDEOCOR", null, "DATAOCOR", isSocioAdministrador);
	
	}

	private void getBlocoChequeSusCanc(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta,
			String cpfCnpj, Boolean isSocioAdministrador) throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR , T.CPFCNPJ\n"
				+ "FROM TSERCSFU T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "AND T.CCF = 'S'\n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR , T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Cheque Sustado e Cancelado", "QTDEOCOR", null, "DATAOCOR", isSocioAdministrador);
	}

	private void getBlocoProtesto(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador) throws Exception {
		String sql = "SELECT \n"
					+"T.QTDPROTESTO "
					+", MAX(T.DATAPROTESTO) AS DATAPROTESTO"
					+ ", T.CPFCNPJ"
					+ ",T.VALORTOTAL\n"
					+"FROM  TSERPROT T\n"
					+"WHERE T.NUCONSULTA  = :NUCONSULTA\n"
					+"/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n"
					+"/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
					+"GROUP BY T.NUCONSULTA, T.QTDPROTESTO, T.CPFCNPJ, T.VALORTOTAL \n" ;
					getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql,
								"Protesto",
								"QTDPROTESTO",
								"VALORTOTAL",
								"DATAPROTESTO",
								isSocioAdministrador);
		
		}

	private void getBlocoPefin(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador) throws Exception, SQLException {
		String sql = "SELECT \n"
				+ "T.QTDPENDENCIA "
				+ ",MAX(T.DTOCORRENCIA)  AS DTOCORRENCIA "
				+ ", T.VALORTOTAL, T.CPFCNPJ\n"
				+ "FROM TSERPFIN T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n"
				+ "/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDPENDENCIA ,T.VALORTOTAL,  T.CPFCNPJ\n";
				getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql,
							"Pefin",
							"QTDPENDENCIA",
							"VALORTOTAL",
							"DTOCORRENCIA",
							isSocioAdministrador);
	}

	/**
	 * Runs one summary query and appends one QuadroPojo: title plus count, value and, in partner
	 * mode, the latest date, each read only when its column name is given. Without a row a
	 * title-only entry is added, so every call adds exactly one entry. CNPJ is bound in both
	 * modes; the activated filter decides which rows match.
	 */
	private void getBlocoAnotacoes(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, String paramSql, 
			String Coluna, String linha1, String linha2, String linha3, Boolean isSocioAdministrador) throws Exception, SQLException {
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
			sql.appendSql(paramSql);
			// activates the CPF/CNPJ filter that matches the kind of query
			if (isSocioAdministrador) {
				sql.removeSQLComment("SOMENTESOCIOADMINISTRADOR");
			}else {
				sql.removeSQLComment("SOMENTECNPJCONSULTADO");
			}
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			sql.setNamedParameter("CNPJ", cpfCnpj);
			sql.setReuseStatements(true);
	        rs = sql.executeQuery();
	        
	        if(rs.next()){
	        	if (isSocioAdministrador) {
	        		quadros.add(
		        			new QuadroPojo(
		        					Coluna,
			        				linha1 == null ? null : rs.getBigDecimal(linha1),
			        				linha2 == null ? null : rs.getBigDecimal(linha2),
			        				linha3 == null ? null : rs.getTimestamp(linha3)
			        				)
		        			);
	        	}else {
		        	quadros.add(
		        			new QuadroPojo(
		        					Coluna,
			        				linha1 == null ? null : rs.getBigDecimal(linha1),
			        				linha2 == null ? null : rs.getBigDecimal(linha2)
			        				)
		        			);
	        	}
			} else {
				quadros.add(new QuadroPojo(Coluna));
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			if (rs != null) {
				JdbcUtils.closeResultSet(rs);
			}
		}
	}

	/**
	 * Uses the column names themselves as titles.
	 */
	private void createGridContent(MultiLayout quadroMaisCompleto, Grid grid, List<String> columnHeaders) {
		Map<String, String> columnTitles = new HashMap<>();
		for(String column : columnHeaders) {
			columnTitles.put(column, column);
		}
		createGridContent(quadroMaisCompleto, grid, columnHeaders, columnTitles);
	}

	/**
	 * Reorders to columnHeaders, dropping other columns, then relabels the first header row from
	 * columnTitles; names without a title get a null label.
	 */
	private void createGridContent(MultiLayout quadroMaisCompleto, Grid grid, List<String> columnHeaders, Map<String, String> columnTitles) {
		validaColunasDaGrid(grid, columnHeaders);
		for(Column column : grid.columns.get(0)) {
			column.label = columnTitles.get(column.nome);
		}
		quadroMaisCompleto.blocks.add(grid);
	}

	/**
	 * Adds a single unlabelled field as a text line; used for section titles and messages inside a
	 * MultiLayout.
	 */
	private void createGridHeader(MultiLayout quadroMaisCompleto, String header) {
		Form form = new Form();
		form.fields.add(new Field("", header, 0, 0, null));
		quadroMaisCompleto.blocks.add(form);
	}

	/**
	 * Case-insensitive search of the first header row; returns null, not -1, when the column is
	 * missing.
	 */
	private Integer getColPosition(Grid grid, String nome) {
		List<Column> coluns = grid.columns.get(0);
	    for (int i = 0; i < coluns.size(); i++) {
	        if(coluns.get(i).nome.equalsIgnoreCase(nome)) {
	            return i;
	        }
	    }
	    return null;
	}

	/**
	 * Keeps only the columns named in headers, in that order, and rebuilds rows to match. For each
	 * kept column it collects by position the cells of every row long enough, sorts columns by
	 * their index in headers and rebuilds rows column by column. Header NOME, CPFCNPJ, CARGO with
	 * headers [CPFCNPJ, NOME] gives CPFCNPJ, NOME and drops CARGO.
	 */
	private void validaColunasDaGrid(Grid grid, List<String> headers) {
		List<ColunaPojo> colunas = new ArrayList<> ();
		for(ArrayList<Column> columns : grid.columns) {
			for(Column column : columns) {
			if(headers.contains(column.nome)) {
					int colPosition = columns.indexOf(column);
					List<String> celulas = new ArrayList<>();
					for(ArrayList<String> row : grid.rows) {
						if(row.size() > colPosition) {
							celulas.add(row.get(colPosition)); 
						}
					}
					colunas.add(new ColunaPojo(headers.indexOf(column.nome), column, celulas));
				}
			}
		}
		ordernaColunasByOrdem(colunas);
		ArrayList<Column> columns = new ArrayList<Column>();
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>> ();
		for (int posColumn = 0; posColumn < colunas.size(); posColumn++) {
			ColunaPojo colunaPojo = colunas.get(posColumn);
			columns.add(colunaPojo.getColuna());
			
			List<String> celulas = colunaPojo.getLinhas();
			// The first kept column fixes the number of rows; later columns add one cell to each
			// of those rows.
			if(rows.isEmpty()) {
				for(String valor : celulas) {
					ArrayList<String> linha = new ArrayList<String>();
					linha.add(valor);
					rows.add(linha);
				}
			}else {
				for (int posRow = 0; posRow < celulas.size(); posRow++) {
					rows.get(posRow).add(celulas.get(posRow));
				}
			}
		}
		grid.columns.clear();
		grid.columns.add(columns);
		grid.rows.clear();
		grid.rows.addAll(rows);		
	}

	/**
	 * perfil financeiro quadro  tabela tserperf
	 */
	private DataResult montarPerfilFinanceiro(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		String title	= "Perfil Financeiro";
		MultiLayout quadroPerfilFinanceiro = new MultiLayout();
		quadroPerfilFinanceiro.title	= title;
		Form form	= getFormPerfilFinanceiro(jdbc, nuConsulta);
		if(form != null) {
			quadroPerfilFinanceiro.blocks.add(form);
			
			Grid gridAtivos		= getGridContasPerfilFinanceiroByTipo("ATIVO", "Ativo", jdbc, nuConsulta);
			Grid gridPassivos	= getGridContasPerfilFinanceiroByTipo("PASSIVO", "Passivo", jdbc, nuConsulta);
			Grid gridDre		= getGridContasPerfilFinanceiroByTipo("DRE", "Demonstração de Resultado", jdbc, nuConsulta);
			quadroPerfilFinanceiro.blocks.addAll(Arrays.asList(gridAtivos, gridPassivos, gridDre));
			Grid gridIndices	= getGridIndicesPerfilFinanceiro(jdbc, nuConsulta);
			if(gridIndices != null) {
				quadroPerfilFinanceiro.blocks.add(gridIndices);
			}
			
			dataResult.data.add(quadroPerfilFinanceiro);
		}
		return dataResult;
	}

	/**
	 * Builds the index grid and rewrites percentage-type values. The display value is turned back
	 * from "1.234,56" style into a number, truncated and suffixed with " %", so "12,50" becomes
	 * 12.50 and then "12 %". FORMA is used only for that test and is removed from header and rows
	 * afterwards.
	 */
	private Grid getGridIndicesPerfilFinanceiro(JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception {
		NativeSql	ns	= null;
		ResultSet	rs	= null;
		try {
			ns	= new NativeSql(jdbc);
			ns.appendSql("SELECT * FROM TSERIND WHERE NUCONSULTA = :NUCONSULTA");
			ns.setNamedParameter("NUCONSULTA", nuConsulta);
			ns.setReuseStatements(true);
			rs = ns.executeQuery();
			if(!rs.next()) return null;

			List<String> fields	= new ArrayList<>();
			fields.add("INDICE");
			fields.add("EMPRESA");
			fields.add("PADRAO");
			Map<String, Integer> columnFields	= new HashMap<>();
			for(String fieldName : fields) columnFields.put(fieldName, 0);
			
			// Spans of 0 for the three fields and no grouping columns.
			Grid gridIndices = buildGrid(rs, "IndiceFinanceiro", columnFields, new ArrayList<>());
			
			int colForma	= getColPosition(gridIndices, "FORMA");
			int colEmpresa	= getColPosition(gridIndices, "EMPRESA");
			int colPadrao	= getColPosition(gridIndices, "PADRAO");
			
			// percentage indices are shown as whole numbers followed by " %"; the FORMA column is then dropped
			for(ArrayList<String> row : gridIndices.rows) {
				String forma	= row.get(colForma);
				if(forma.toUpperCase().startsWith("P")) {
					row.set(colEmpresa, BigDecimalUtil.valueOf(row.get(colEmpresa).replace(".","").replace(",", ".")).intValue() + " %");
					row.set(colPadrao, BigDecimalUtil.valueOf(row.get(colPadrao).replace(".","").replace(",", ".")).intValue() + " %");
				}
				row.remove(colForma);
			}
			gridIndices.columns.get(0).remove(colForma);

			return gridIndices;
		}finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Returns a two-column grid (Grupo, Valores) for one account type, or null when it has no
	 * rows. The first row is a subtitle line with the title, or the type code when the title is
	 * empty, followed by name and value rows formatted without decimals.
	 */
	private Grid getGridContasPerfilFinanceiroByTipo(String tipo, String title, JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception {
		NativeSql	ns	= null;
		ResultSet	rs	= null;
		Grid grid	= null;
		try {
			ns	= new NativeSql(jdbc);
			ns.appendSql("SELECT * FROM TSERCNT WHERE NUCONSULTA = :NUCONSULTA AND TIPO = :TIPO");
			ns.setNamedParameter("NUCONSULTA", nuConsulta);
			ns.setNamedParameter("TIPO", tipo);
			ns.setReuseStatements(true);
			rs = ns.executeQuery();
			
			Map<String, ArrayList<ArrayList<String>>> linhasAgrupadas = new HashMap<>();
			
			while(rs.next()) {
				ArrayList<String> row	= new ArrayList<>();
				// each row holds the account name and its formatted value
				row.add(rs.getString("NOMECONTA"));
				row.add(BigDecimalUtil.formatCurrency(rs.getBigDecimal("VLRCONTA"), 0));
				
				// Every row is keyed by the same tipo, so the map holds one group and the loop
				// below builds exactly one grid.
				ArrayList<ArrayList<String>> rowRegister	= linhasAgrupadas.get(tipo);
				if(rowRegister == null) {
					rowRegister = new ArrayList<>();
					ArrayList<String> subTitle	= new ArrayList<>();
					subTitle.add(title == null || title.isEmpty() ? tipo : title);
					subTitle.add("");
					rowRegister.add(subTitle);
				}
				
				rowRegister.add(row);
				
				linhasAgrupadas.put(tipo, rowRegister);
			}

			for (String key : linhasAgrupadas.keySet()) {
				grid	= buildGrid(key, Arrays.asList("Grupo", "Valores"), linhasAgrupadas.get(key));
			}
			
		}finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
		return grid;
	}

	/**
	 * Plain grid from ready-made rows; the title doubles as subtitle and each header uses its text
	 * as both name and label with span 0.
	 */
	private Grid buildGrid(String title, List<String> columnHeaders, ArrayList<ArrayList<String>> rows) {
		Grid grid = new Grid();
		grid.title	= title;
		grid.subTitle	= title;
		
		if(columnHeaders != null) {
			grid.columns.add(new ArrayList<>());
			for(String colHeader : columnHeaders) {
				Column col	= new Column(colHeader, colHeader);
				col.colspan	= 0;
				grid.columns.get(0).add(col);
			}
		}
		
		grid.rows.addAll(rows);

		return grid;
	}

	/**
	 * Returns the profile header form from the first TSERPERF row, or null when there is none;
	 * each of the seven fields spans 3 columns.
	 */
	private Form getFormPerfilFinanceiro(JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception, SQLException {
		NativeSql ns = null;
		ResultSet rs = null;
		try {
			ns	= new NativeSql(jdbc);
			ns.appendSql("SELECT * FROM TSERPERF WHERE NUCONSULTA = :NUCONSULTA");
			ns.setNamedParameter("NUCONSULTA", nuConsulta);
			ns.setReuseStatements(true);
			rs = ns.executeQuery();
			if(!rs.next()) return null;
			
			Collection<String> fields	= new ArrayList<>();
			fields.add("CNPJ");
			fields.add("RAZAO");
			fields.add("DTBALANCO");
			fields.add("TIPOBALANCO");
			fields.add("DEMONSTRATIVO");
			fields.add("PERIODO");
			fields.add("UNIDADE");
			
			Map<String, Integer> columnFields	= new HashMap<>();
			for(String fieldName : fields) columnFields.put(fieldName, 3);
			
			Form form	= buildForm(rs, "", "PerfilFinanceiro", columnFields, fields);
			
			// keeps only the date part of the "Data" field
			for (Field field : form.fields) {
				// Keeps only the first ten characters, the dd/MM/yyyy part, of the "Data" field.
				if(field.label.equalsIgnoreCase("Data") && field.value.length() > 10)
					field.value	= field.value.substring(0, 10); 
			}
			
			return form;

		}finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Sorts ascending by the headers index stored in each ColunaPojo.
	 */
	private void ordernaColunasByOrdem(List<ColunaPojo> colunas) {
	    Collections.sort(colunas, new Comparator<Object>() {
	        @Override
	        public int compare(Object o1, Object o2) {
	        	final ColunaPojo q1 = (ColunaPojo) o1;
	        	final ColunaPojo q2 = (ColunaPojo) o2;
	            if(q1.getOrdem() > q2.getOrdem()){
	                return 1;
	            }
	            else if(q1.getOrdem() < q2.getOrdem()){
	                return -1;
	            }
	            else{
	                return 0;
	            }
	        }
	    });
	}

	/**
	 * Gives each entry its title's position in columnHeaders and sorts by it; titles not listed
	 * get -1 and come first. Collections.sort is stable, so equal positions keep their relative
	 * order.
	 */
	private void ordernaQuadrosByOrdem(List<QuadroPojo> quadros, List<String> columnHeaders) {
		//ordem dos quadros
		for(QuadroPojo quadro : quadros) {
			quadro.setOrdem(columnHeaders.indexOf(quadro.getTitulo()));
		}
		
	    Collections.sort(quadros, new Comparator<Object>() {
	        @Override
	        public int compare(Object o1, Object o2) {
	        	final QuadroPojo q1 = (QuadroPojo) o1;
	        	final QuadroPojo q2 = (QuadroPojo) o2;
	            if(q1.getOrdem() > q2.getOrdem()){
	                return 1;
	            }
	            else if(q1.getOrdem() < q2.getOrdem()){
	                return -1;
	            }
	            else{
	                return 0;
	            }
	        }
	    });
	}

	/**
	 * Tells whether requests are built from the job configuration.
	 */
	public boolean isUsaConfJob() {
		return usaConfJob;
	}

	/**
	 * Must be set before novaConsulta for the job credentials and options to take effect.
	 */
	public void setUsaConfJob(boolean usaConfJob) {
		this.usaConfJob = usaConfJob;
	}
}
