/*
 * Connects commercial notes and their receivable titles to an external credit hub reached through
 * RequestUtil. Each authorization, operation, reversal and extension call records its result on
 * the note's CabecalhoNotaVendaMais row or on Financeiro rows. Most hub calls take two steps: a
 * GET on "query/<path>" returns named SQL queries, buscaInfoQueryVendaMais runs them locally to
 * build a JSON body, and the real call then sends that body. The note's titles are renegotiated
 * into partner titles with computed fees. A scheduled job pages through the hub's payment
 * reconciliation feed and settles matching titles, writing an occurrence row for each failure.
 * Cancellations and returns go through a FilaIntegracaoVendaMais retry queue. Due-date extensions
 * either raise the renegotiated title's fee and due date or leave an expense title pending for
 * criaDespesaProrrogacao.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.exceptions.InsuficientBalanceException;
import br.com.meldaria.modelcore.comercial.exceptions.VendaMaisApiRequestException;
import br.com.meldaria.modelcore.comercial.exceptions.VendaMaisApiResponseException;
import br.com.meldaria.modelcore.connection.RequestUtil;
import br.com.meldaria.modelcore.connection.Response;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao.Financeiro;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.financeiro.vendamais.AuthorizationGetResponseDto;
import br.com.meldaria.modelcore.financeiro.vendamais.BoletoVendaMais;
import br.com.meldaria.modelcore.financeiro.vendamais.CredencialVendaMais;
import br.com.meldaria.modelcore.financeiro.vendamais.ExpirationExtensionDTO;
import br.com.meldaria.modelcore.financeiro.vendamais.FinanceiroProrrogacaoVendaMais;
import br.com.meldaria.modelcore.financeiro.vendamais.FinanceiroResponseDto;
import br.com.meldaria.modelcore.financeiro.vendamais.OperationResponseDto;
import br.com.meldaria.modelcore.financeiro.vendamais.PageVendaMais;
import br.com.meldaria.modelcore.financeiro.vendamais.PaymentReconciliationVendaMais;
import br.com.meldaria.modelcore.financeiro.vendamais.TipoProcessoFilaIntegracaoEnum;
import br.com.meldaria.modelcore.financeiro.vendamais.TipoProdutoEnum;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.skw.environment.builder.HttpRequestBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.api.client.http.HttpStatusCodes;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JExcelApiExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdom.Element;

/**
 * Holds no instance state: every member is static, and the only mutable static is the page counter
 * that the settlement job uses.
 */
public class VendaMaisHelper {

	/**
	 * Passed as the first argument of every RequestUtil.callRequest call in this class.
	 */
	private static final Boolean USEHUB = true;
	/**
	 * These three path prefixes are chosen by getUrlHubVendaMais; they are the only
	 * environment-dependent part of the hub address used here.
	 */
	private static final String URL_API_HUB_HOMOLOG = "venda-mais-api-stag/";
	private static final String URL_API_HUB_DEV = "venda-mais-api-dev/";
	private static final String URL_API_HUB = "venda-mais-api/";
	private static final String PATHAPI_TICKET = "ticket";
	/**
	 * Zero-based page index for the reconciliation feed. baixaVendaMais resets and advances it,
	 * and buscaTitulosBaixados reads it, so it is shared by every caller in the JVM instead of
	 * being passed as an argument.
	 */
	private static Integer PAGE_NUMBER = 0;
	private static final String PATH_API_CREDENCIAL = "credential";
	private static final String PATH_API_PAYMENT_RECONCILIATION = "paymentReconciliation";
	private static final String PATH_API_AUTHORIZATION = "authorization";

	/**
	 * Grace period in days. calculaTaxaVendaMaisSemAntecipacao subtracts it before charging the
	 * variable fee, and dataAprovacaoEhMaiorQueDiasParaProrrogarSemAntecipacao uses it as a strict
	 * threshold.
	 */
	private static final int DIAS_PARA_PRORROGAR_SEM_ANTECIPACAO_E_NAO_CRIAR_DESPESA = 30;

	/**
	 * Production gets the plain prefix. Any other base picks the staging prefix when the
	 * "fin.url.ambiente.venda.mais" parameter contains "staging", and the dev prefix otherwise.
	 */
	public static String getUrlHubVendaMais() throws Exception {

		return RegistroBaseHelper.isProducao() ? URL_API_HUB
				: MGECoreParameter.getParameterAsString("fin.url.ambiente.venda.mais").contains("staging")
						? URL_API_HUB_HOMOLOG
						: URL_API_HUB_DEV;
	}

	/**
	 * Fetches one PDF per boleto and merges them in input order. A row whose NOSSONUM is null or
	 * empty is not sent to the hub; its NUMNOTA is collected as "not yet approved" instead. Hub
	 * failures are collected, not thrown, so every boleto is tried before any error is raised.
	 */
	public static byte[] getPdfBoletoVendaMais(final Collection<Map<String, Object>> boletos) throws Exception {

		List<InputStream> pdfList = new ArrayList<>();
		List<String> ticketNumberNotFound = new ArrayList<>();
		LinkedHashSet<String> linkedHashset = new LinkedHashSet<>();
		for (Map<String, Object> boleto : boletos) {
			// StringUtils.getEmptyAsNull makes an empty NOSSONUM behave like a missing one, so it
			// lands in the not-approved list rather than producing a hub call.
			String ticketNumber = StringUtils.getEmptyAsNull(boleto.get("NOSSONUM"));
			try {
				if (ticketNumber != null) {
					pdfList.add(getPdfBoletoTradeMasterHub(ticketNumber));
				} else {
					ticketNumberNotFound.add(StringUtils.getEmptyAsNull(boleto.get("NUMNOTA")));
				}

			} catch (Exception e) {

				log("[VendaMais] TicketNumber: " + ticketNumber);
				// A LinkedHashSet keeps the first-seen order and drops repeated messages. With ten
				// boletos failing on the same hub error, the final message shows it once.
				linkedHashset.add(e.getMessage());
				log("[gerarPDF] Error: " + e.getMessage().toString());

			}

		}
		// The not-approved check runs before the hub-error check. With one boleto lacking NOSSONUM
		// and another failing at the hub, only CORE_E07758 is raised and the hub message is
		// dropped.
		if (!ticketNumberNotFound.isEmpty()) {
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E07758",
					new Exception(
							"Não é possível imprimir este boleto. A operação de Crédito Venda Mais ainda não foi aprovada. Acesse a opinião 'Ver Acompanhamentos' para ver detalhes."));
		}

		// The collected messages become one exception joined by " | ". For example, two distinct
		// errors "A" and "B" give the message "A | B".
		if (!linkedHashset.isEmpty()) {
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E07759",
					new Exception(linkedHashset.stream().collect(
							Collectors.joining(" | "))));
		}
		// Only reached when every boleto had a nosso número and every fetch succeeded.
		return mergePdf(pdfList);
	}

	/**
	 * Concatenates the pages of several PDFs into one document using the com.lowagie PDF classes.
	 * Pages are copied as imported templates, so the content keeps its layout but is redrawn
	 * rather than merged at the file level.
	 */
	public static byte[] mergePdf(List<InputStream> inputStreams) throws DocumentException, IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] pdfBytes = null;
		try {
			Document document = new Document();
			PdfWriter pdfWriter = PdfWriter.getInstance(document, outputStream);
			document.open();
			// Each source is read fully and closed before the next, so page order is input order
			// and then page order within each file.
			for (InputStream inputStream : inputStreams) {
				PdfReader pdfReader = new PdfReader(inputStream);
				// PdfReader pages are 1-based, so the loop runs from 1 to getNumberOfPages
				// inclusive.
				for (int pageNum = 1; pageNum <= pdfReader.getNumberOfPages(); pageNum++) {
					document.newPage();
					PdfContentByte pageContent = pdfWriter.getDirectContent();
					// Each imported page is drawn at the origin (0,0) of a fresh page of the
					// Document's default size, without scaling.
					PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, pageNum);
					pageContent.addTemplate(page, 0, 0);
				}
				pdfReader.close();
			}
			// Closing the document writes the PDF trailer into outputStream, which is why the
			// bytes are read only after this call.
			document.close();
			pdfBytes = outputStream.toByteArray();
			outputStream.flush();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return pdfBytes;
	}

	/**
	 * Asks the hub's ticket endpoint for one boleto by its nosso número (ourNumber) and the SAS
	 * id. It returns the Base64 "content" field decoded into an in-memory stream.
	 */
	public static InputStream getPdfBoletoTradeMasterHub(String ticketNumber) throws Exception {
		ByteArrayInputStream InputStreamFile = null;
		byte[] bytes = null;
        Map<String, String> queryParameters = new HashMap<>();
        // ourNumber carries the title's NOSSONUM; sasId identifies this installation to the hub,
        // as in every hub call in this class.
        queryParameters.put("ourNumber", ticketNumber);
        queryParameters.put("sasId", SASComm.getId());
        Response response = new Response();
        if (!response.hasErrorMessage()) {
            response = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(), PATHAPI_TICKET, "GET",
                    null, queryParameters);
        }
		// Gson returns null for an empty body, in which case no stream is built and the method
		// returns null.
		if (response.getStatus() == 200) {
            BoletoVendaMais boletoResponse = new Gson().fromJson(response.getResponse(), BoletoVendaMais.class);

			if (boletoResponse != null) {
				// The decoded bytes are wrapped in a ByteArrayInputStream, so the PDF is held
				// wholly in memory until mergePdf reads it.
				bytes = Base64.getDecoder().decode(boletoResponse.getContent());
				InputStreamFile = new ByteArrayInputStream(bytes);
			}
		} else if ((response.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST
                && response.getErrorMessage() != null
                && response.getErrorMessage().toLowerCase().contains("connection refused")) ||
                (response.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND && response.getResponse() != null
                && response.getResponse().toLowerCase().contains("default backend"))
                || (response.getResponse().toLowerCase().contains("html"))) {
			// Treated as "service unavailable": a 400 whose error message mentions "connection
			// refused", a 404 whose body mentions "default backend", or any body containing "html"
			// (for example a gateway error page). This same test recurs in every hub call here.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07761", new Exception("Serviço Venda Mais indisponível."));
		} else {
			// Any other failure is expected to carry a JSON error body, whose "error" text becomes
			// the message of CORE_E07760.
			ResponseErrorVendaMais responseError = new Gson().fromJson(response.getResponse(),
					ResponseErrorVendaMais.class);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07760", new Exception(responseError.getError()));
		}
		return InputStreamFile;
	}

	/**
	 * Writes to standard output with a fixed "[BoletoVendaMaisHelper]" prefix; String.valueOf
	 * turns a null message into "null".
	 */
	private static void log(String msg) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("[BoletoVendaMaisHelper]");
		sb.append(" ").append(String.valueOf(msg));
		System.out.println(sb.toString());
	}

	/**
	 * Runs each named query from the hub locally and returns a JSON object with one property per
	 * query key. A query flagged as multi-result becomes an array of row objects; any other
	 * becomes a single object. For example, {"note":{single},"items":{multi}} becomes
	 * {"note":{...},"items":[{...},{...}]}.
	 */
	public static JsonObject buscaInfoQueryVendaMais(JsonObject querys) {
		JsonObject infoQuery = new JsonObject();

		Set<Entry<String, JsonElement>> entries = querys.entrySet();

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet resultSet = null;
		for (Entry<String, JsonElement> entry : entries) {
			// Each entry value is parsed into ModeloQueryVendaMais, which supplies the SQL text
			// and the multi-result flag. The SQL text is executed exactly as received.
			ModeloQueryVendaMais modeloQuery = new Gson().fromJson(entry.getValue(), ModeloQueryVendaMais.class);
			String key = entry.getKey();
			try {
				// A fresh JDBC session is opened for each query and closed in the finally block,
				// so one failing query does not leave a session open for the next.
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				sql = new NativeSql(jdbc);
				sql.appendSql(modeloQuery.getQuery());

				resultSet = sql.executeQuery();

				// If executing or converting a query throws, the stack trace is printed and the
				// key is left out of infoQuery, so callers must cope with missing keys.
				if (modeloQuery.hasMultiResults()) {
					converteResultParaJsonArray(resultSet, key, infoQuery);
				} else {
					converteResultParaJsonObject(resultSet, key, infoQuery);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The result set, statement resources and session are released in that order on
				// every iteration.
				JdbcUtils.closeResultSet(resultSet);
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return infoQuery;
	}

	/**
	 * Every row is written into the same JSON object, so with several rows a later row overwrites
	 * earlier values of the same column. With no rows, the key maps to an empty object.
	 */
	public static void converteResultParaJsonObject(ResultSet result, String key, JsonObject jsonObject) throws SQLException {
		JsonObject jsonQuery = new JsonObject();

		try {
			// For a one-row query such as a note header, this loop runs once and the object holds
			// that row's columns.
			while (result.next()) {
				buildJsonFromColumns(result, jsonQuery);
			}

			// The key is added only after all rows are read. A failure mid-read is printed and
			// leaves the key absent.
			jsonObject.add(key, jsonQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one JSON object per row in result-set order. With no rows the key maps to an empty
	 * array rather than being absent.
	 */
	public static void converteResultParaJsonArray(ResultSet result, String key, JsonObject jsonObject)
			throws SQLException {
		JsonArray jsonArray = new JsonArray();

		try {
			while (result.next()) {
				JsonObject jsonQuery = new JsonObject();
				buildJsonFromColumns(result, jsonQuery);
				jsonArray.add(jsonQuery);
			}

			jsonObject.add(key, jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies every column of the current row into jsonQuery as a string property keyed by the
	 * lowercased column label. For example, column VLRNOTA with value 150.50 becomes
	 * "vlrnota":"150.50".
	 */
	private static void buildJsonFromColumns(ResultSet result, JsonObject jsonQuery) throws SQLException {
		int columns = result.getMetaData().getColumnCount();
		for (int i = 0; i < columns; i++) {
			Object value = result.getObject(i + 1);
			// SQL NULL becomes the empty string. Other values use toString, so a Timestamp appears
			// in JDBC's "yyyy-mm-dd hh:mm:ss.fffffffff" form rather than as a JSON date.
			String newValue = value == null ? "" : value.toString();
			String label = result.getMetaData().getColumnLabel(i + 1);

			// Clob columns are re-read through JdbcUtils as a char array, because toString on a
			// Clob does not return its text.
			if (value instanceof Clob) {
				newValue = new String((char[]) JdbcUtils.getTypedFieldFromResultSet(label, Clob.class, result));
			}
			// Lowercasing the label is why other methods read keys such as "codoperacaovendamais"
			// and "vlrnota" in lower case.
			jsonQuery.addProperty(label.toLowerCase(), newValue);
		}
	}

	/**
	 * Requests a credit authorization for the note through the two-step hub call. It stores the
	 * returned code on the note's extension row, together with a validity date of now plus the
	 * credential's expiry period.
	 */
	public static void processaAuthorizationVendaMais(BigDecimal nuNota) throws Exception {
		JsonObject responseBody;
		try {
			responseBody = processaRequestVendaMais(PATH_API_AUTHORIZATION, nuNota);
			// processaRequestVendaMais returns null when the hub answers 200 with an empty body;
			// the resulting failure here is caught below and rethrown as CORE_E07762.
			String authorizationCode = responseBody.get("authorizationCode").getAsString();
			// definirDataValidadeCredito makes its own hub call for the credential, so one
			// authorization involves three hub requests.
			Timestamp dataValidadeCredito = definirDataValidadeCredito(TimeUtils.getNow());

			// eTipoMovimentacaoVenda reads TIPMOV of the note itself. For a 'V' note,
			// criaRegistroCabecalhoNotaVendaMais stores TIPMOV and ignores the validity date. For
			// any other note it stores the validity date and resets ESTORNADO to "N".
			criaRegistroCabecalhoNotaVendaMais(nuNota, authorizationCode, dataValidadeCredito, eTipoMovimentacaoVenda(nuNota));
		} catch (InsuficientBalanceException ie) {
			// The insufficient-balance case is rethrown unchanged so callers can tell it apart.
			// Every other failure is turned into an IllegalStateException carrying only the
			// original message.
			throw ie;
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07762", new IllegalStateException(e.getMessage()));
		}
	}

	/**
	 * Convenience overload with no operation code and no validity date;
	 * registraNotaFaturadaVendaMais uses it with isTipMovVenda true.
	 */
	private static void criaRegistroCabecalhoNotaVendaMais(BigDecimal nuNota, String authorizationCode, boolean isTipMovVenda) throws Exception {
		criaRegistroCabecalhoNotaVendaMais(nuNota, authorizationCode, null, null, isTipMovVenda);
	}

	/**
	 * Overload with no operation code; processaAuthorizationVendaMais supplies the validity date
	 * through it.
	 */
	private static void criaRegistroCabecalhoNotaVendaMais(BigDecimal nuNota, String authorizationCode,
			Timestamp dataValidadeCredito, boolean isTipMovVenda) throws Exception {
		criaRegistroCabecalhoNotaVendaMais(nuNota, authorizationCode, null, dataValidadeCredito, isTipMovVenda);
	}
	
	/**
	 * Sends the approved note's operation to the hub and applies the result, all inside one
	 * transaction. It records the operation code, tags each installment with the hub's nosso
	 * número, and then renegotiates those installments into partner titles. Failures are recorded
	 * as a note follow-up (acompanhamento) and never propagated to the caller.
	 */
	private static void processaOperationVendaMais(BigDecimal nuNota) {

	    final JapeSession.SessionHandle hnd = JapeSession.open();
	    // Declared outside the TXBlock so the anonymous class can add to it. It collects the
	    // updated titles for renegociacaoVendaMais.
	    final List<DynamicVO> financeiros = new ArrayList<>();

	    try {
	        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        // All the changes below share this transaction, so a failure in any later step also
	        // leaves the header and title changes undone.
	        hnd.execWithTX(new TXBlock() {
	            @Override
	            public void doWithTx() throws Exception {
	                JsonObject responseBody;
	                PersistentLocalEntity cabecalhoNotaVendaMais = null;
	                DynamicVO cabecalhoNotaVendaMaisVO = null;
	                // A missing header and an empty CODAUTORIZACAOVENDAMAIS are handled alike:
	                // both end in the catch below, which writes a follow-up and returns.
	                try {
	                    cabecalhoNotaVendaMais = dwfEntityFacade
	                            .findEntityByPrimaryKey("CabecalhoNotaVendaMais", new Object[] { nuNota });
	                    cabecalhoNotaVendaMaisVO = (DynamicVO) cabecalhoNotaVendaMais.getValueObject();
	                    if (StringUtils.isEmpty(cabecalhoNotaVendaMaisVO.asString("CODAUTORIZACAOVENDAMAIS"))) {
	                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07795",
	                                new Exception("Não foi encontrado Nota com CODAUTORIZACAOVENDAMAIS registrada com esse NUNOTA !"));                       
	                    }
	                } catch (Exception e) {
	                    // Passing true writes the follow-up in the current transaction. Returning
	                    // normally from doWithTx lets that transaction finish, so the follow-up is
	                    // kept although no hub call is made.
	                    adicionaAcompanhamento(nuNota, hnd, "Solicitação de Crédito Venda Mais não enviada, pois não foi encontrado código de autorização para essa operação.", true);
	                    return;
	                }
	                // A header whose authorization was reversed (ESTORNADO = "S") is never sent as
	                // an operation; only a follow-up is written.
	                if (cabecalhoNotaVendaMaisVO != null && "S".equals(cabecalhoNotaVendaMaisVO.asString("ESTORNADO"))) { 
	                    adicionaAcompanhamento(nuNota, hnd, "Solicitação de Crédito Venda Mais não enviada, pois a autorização do pedido foi estornada anteriormente.", true);
	                    return;
	                }
	                // Two hub calls: GET query/operation to obtain the queries, then POST
	                // operation with the body built from them.
	                responseBody = processaRequestVendaMais("operation", nuNota);
	                OperationResponseDto operationResponse = new Gson().fromJson(responseBody, OperationResponseDto.class);
	                // The code and approval time are stored only when the hub returned a non-empty
	                // operation code. The header is saved in either case.
	                if (StringUtils.isNotEmpty(operationResponse.getNote().getOperationCode())) {
	                    cabecalhoNotaVendaMaisVO.setProperty("CODOPERACAOVENDAMAIS",
	                            operationResponse.getNote().getOperationCode());
	                    cabecalhoNotaVendaMaisVO.setProperty("DHAPROVACAO", TimeUtils.getNow());
	                }
	                // DHAPROVACAO set here is what the fee and due-date calculations of the
	                // renegotiation read.
	                cabecalhoNotaVendaMais.setValueObject((EntityVO) cabecalhoNotaVendaMaisVO);
	                // The hub returns one entry per installment. Each entry is matched to the
	                // note's local title by NUNOTA plus DESDOBRAMENTO.
	                for (FinanceiroResponseDto financeiro : operationResponse.getFinancial()) {
	                    FinderWrapper finder = new FinderWrapper("Financeiro",
	                            "this.NUNOTA = ? AND this.DESDOBRAMENTO = ?",
	                            new Object[] { nuNota, financeiro.getDesdobramento() });
	                    Collection<DynamicVO> financeirosVo = dwfEntityFacade.findByDynamicFinderAsVO(finder);
	                    // If no local title matches, next() throws NoSuchElementException. That
	                    // aborts the whole transaction and the message is recorded by the outer
	                    // catch.
	                    DynamicVO finVO = (DynamicVO) financeirosVo.iterator().next();
	                    PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
	                            new Object[] { finVO.getProperty("NUFIN") });
	                    finVO.setProperty("NOSSONUM", financeiro.getNossoNumero());
	                    finVO.setProperty("VENDAMAIS", "S");
	                    finVO.setProperty("HISTORICO", "Venda com crédito Meldaria Venda Mais");
	                    finEntity.setValueObject((EntityVO) finVO);
	                    // The link row uses RECDESP 0 for the note's own titles; the renegotiated
	                    // partner titles get a separate link row with 1.
	                    criaRegistroFinanceiroVendaMais(dwfEntityFacade, finVO.asBigDecimal("NUFIN"), nuNota, financeiro.getNossoNumero(), new BigDecimal(0));
	                    financeiros.add(finVO);
	                }
	                // Runs after every installment has been tagged, so the renegotiation clones
	                // already carry NOSSONUM and VENDAMAIS.
	                renegociacaoVendaMais(financeiros, nuNota);
	                
	            }
	        });
	    } catch (Exception e) {
	        // False opens a new transaction on the same handle, because the original transaction
	        // has already failed.
	        adicionaAcompanhamento(nuNota, hnd, e.getMessage(), false);
	        return;
	    } finally {
	        JapeSession.close(hnd);
	    }
	}

	/**
	 * Appends a follow-up message to the note. With temTransacao true it writes in the caller's
	 * active transaction; with false it opens one on hnd. Any failure is only printed, so callers
	 * never see an exception from here.
	 */
	private static void adicionaAcompanhamento(BigDecimal nuNota, SessionHandle hnd, String message,  boolean temTransacao) {
	    try {	    	
	    	// Both branches call ComercialUtils.addAcompanhamentoNota; the flag only decides who
	    	// owns the transaction.
	    	if (temTransacao) {
	    		ComercialUtils.addAcompanhamentoNota(nuNota, message);
	    	} else {
	    		hnd.execWithTX(new TXBlock() {
	    			@Override
	    			public void doWithTx() throws Exception {
	    				ComercialUtils.addAcompanhamentoNota(nuNota, message);
	    			}
	    		});
	    	}
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Upserts the note's extension row keyed by NUNOTA: it updates the first existing row or
	 * creates one from defaults. isTipMovVenda decides whether the row is marked as a sale or gets
	 * credit validity fields.
	 */
	private static void criaRegistroCabecalhoNotaVendaMais(BigDecimal nuNota, String authorizationCode,
			String operationCode, Timestamp dataValidadeCredito, boolean isTipMovVenda) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Only the first array element binds to the single placeholder.
		FinderWrapper finderCabecalhoNotaVendaMais = new FinderWrapper("CabecalhoNotaVendaMais",
				"NUNOTA = ? ", new Object[] { nuNota, nuNota });

		Collection<DynamicVO> retornoFinderCabecalhoNotaVendaMais = dwfEntityFacade
				.findByDynamicFinderAsVO(finderCabecalhoNotaVendaMais);
		Boolean isEmpty = retornoFinderCabecalhoNotaVendaMais.isEmpty();

		// A new row starts from the entity's default values; an existing one keeps its other
		// columns, such as DHAPROVACAO and ESTORNADO.
		DynamicVO vo = Boolean.TRUE.booleanValue() == isEmpty.booleanValue()
				? (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNotaVendaMais")
				: (DynamicVO) retornoFinderCabecalhoNotaVendaMais.iterator().next();
		
		vo.setProperty("NUNOTA", nuNota);
		vo.setProperty("CODAUTORIZACAOVENDAMAIS", authorizationCode);
		// Always written, even when null, so a stored operation code is replaced. The callers in
		// this class pass null, so re-authorizing a note clears its operation code.
		vo.setProperty("CODOPERACAOVENDAMAIS", operationCode);
		
		// A sale row gets TIPMOV "V" and keeps its ESTORNADO and DTVALIDADE. The other branch
		// re-enables a reversed row by setting ESTORNADO back to "N" and storing the new validity
		// date.
		if (isTipMovVenda) {
			vo.setProperty("TIPMOV", "V");
			if(StringUtils.isNotEmpty(operationCode)) {
				vo.setProperty("DHAPROVACAO", TimeUtils.getNow());
			}
			
		} else {
			// processaOperationVendaMais refuses rows flagged "S", so resetting the flag here is
			// what lets a re-authorized note proceed.
			vo.setProperty("ESTORNADO", "N");
			vo.setProperty("DTVALIDADE", dataValidadeCredito);
		}
 		
		// The emptiness flag computed before the lookup result was used decides between insert and
		// update.
		if (isEmpty) {
			dwfEntityFacade.createEntity("CabecalhoNotaVendaMais", (EntityVO) vo);
		} else {
			dwfEntityFacade.saveEntity("CabecalhoNotaVendaMais", (EntityVO) vo);
		}
	}

	/**
	 * Runs the shared two-step exchange for a note. It GETs "query/<path>" with NUNOTA and sasId,
	 * runs the returned queries locally, then POSTs the built body to "<path>". With path
	 * "authorization" the calls are GET query/authorization and POST authorization. It returns the
	 * parsed JSON object, or null for a 200 with an empty body.
	 */
	private static JsonObject processaRequestVendaMais(String path, BigDecimal nuNota) throws Exception {
		JsonObject bodyJson;
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("NUNOTA", nuNota.toString());
		queryParameters.put("sasId", SASComm.getId());
        // The query step receives the note number because the hub builds the queries for that
        // note.
        Response queryResponse = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(),
				"query/".concat(path), HttpRequestBuilder.HttpMethod.GET.name(), null, queryParameters);

		// isOk comes from Response; the POST below checks for exactly 200.
		if (queryResponse.isOk()) {

            JsonElement queryJsonElement = new JsonParser().parse(queryResponse.getResponse().toString());
            JsonObject queryJsonObject = queryJsonElement.getAsJsonObject();

			// Keys missing from bodyJson are queries that failed locally (see
			// buscaInfoQueryVendaMais); they are sent as absent, not as errors.
			bodyJson = buscaInfoQueryVendaMais(queryJsonObject);
			// Removing NUNOTA leaves only sasId as a query parameter on the POST; the note's data
			// travels in the JSON body.
			queryParameters.remove("NUNOTA");
            Response responseBody = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(), path,
                    HttpRequestBuilder.HttpMethod.POST.name(), bodyJson, queryParameters);

			// Only status 200 counts as success here; other 2xx codes fall through to the error
			// branches.
			if (responseBody.getStatus() == 200) {
				// An empty 200 body is returned as null, so callers that read fields must be
				// prepared for it.
				if (StringUtils.isEmpty(responseBody.getResponse())) {
					return null;
				}

                JsonElement authorizationJsonElement = new JsonParser().parse(responseBody.getResponse().toString());
				return authorizationJsonElement.getAsJsonObject();
			} else if ((responseBody.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST
                    && responseBody.getErrorMessage() != null
                    && responseBody.getErrorMessage().toLowerCase().contains("connection refused")) ||
                    (responseBody.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND && responseBody.getResponse() != null
                    && responseBody.getResponse().toLowerCase().contains("default backend"))
                    || (responseBody.getResponse().toLowerCase().contains("html"))) {
				// The unavailability test matches any body containing "html", so an error page of
				// any status is reported as "Serviço Venda Mais indisponível".
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07764", new Exception("Serviço Venda Mais indisponível"));
			} else {

				ResponseErrorVendaMais responseError = new Gson().fromJson(responseBody.getResponse(),
						ResponseErrorVendaMais.class);
                // Hub error code 4003 is the only one mapped to InsuficientBalanceException;
                // processaAuthorizationVendaMais lets that type through unchanged.
                if (responseError.getErrorCode() != null && 4003 == responseError.getErrorCode()) {
					throw (InsuficientBalanceException) SKError.registry(TSLevel.ERROR, "CORE_E07806", 
							new InsuficientBalanceException(responseError.getError()));
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07763", new Exception(responseError.getError()));
			}

		} else if ((queryResponse.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST
                && queryResponse.getErrorMessage() != null
                && queryResponse.getErrorMessage().toLowerCase().contains("connection refused")) ||
                (queryResponse.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND
                && queryResponse.getResponse().toLowerCase().contains("default backend"))
                || (queryResponse.getResponse().toLowerCase().contains("html"))) {		
			// Failures of the query step use the same unavailability test. They never map to the
			// balance exception, because that check exists only for the POST step.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07764", new Exception("Serviço Venda Mais indisponível"));
		} else {

            ResponseErrorVendaMais responseError = new Gson().fromJson(queryResponse.getResponse(),
                    ResponseErrorVendaMais.class);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07763", new Exception(responseError.getError()));
		}
	}

	/**
	 * Always throws: either CORE_E07764 for an unavailable service or CORE_E07763 with the hub's
	 * error text. Callers use it only after a failed response, so code after the call runs only on
	 * success.
	 */
	private static void validateServiceAndThrow(Response queryResponse) throws Exception {
		if ((queryResponse.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST &&
                queryResponse.getErrorMessage() != null
				&& queryResponse.getErrorMessage().toLowerCase().contains("connection refused")) ||
                (queryResponse.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND
				&& queryResponse.getResponse().toLowerCase().contains("default backend"))
				|| (queryResponse.getResponse().toLowerCase().contains("html"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07764", new Exception("Serviço Venda Mais indisponível"));
		} else {
			ResponseErrorVendaMais responseError = new Gson().fromJson(queryResponse.getResponse(),
					ResponseErrorVendaMais.class);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07763", new Exception(responseError.getError()));
		}
	}

	/**
	 * For a billed note, finds the authorization code of the order it came from (TGFVAR links the
	 * note to NUNOTAORIG) and writes a sale-type extension row for the billed note with that code.
	 * An empty code produces a follow-up instead. All exceptions are printed, not thrown.
	 */
	public static void registraNotaFaturadaVendaMais(BigDecimal nuNota) {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			// The join runs from the billed note (TGFCAB) through TGFVAR to the extension row of
			// the origin order (TGFCABVM).
			nativeSql.appendSql(" SELECT V.CODAUTORIZACAOVENDAMAIS FROM TGFCAB C ");
			nativeSql.appendSql(" INNER JOIN TGFVAR VAR ON C.NUNOTA = VAR.NUNOTA ");
			nativeSql.appendSql(" INNER JOIN TGFCABVM V ON VAR.NUNOTAORIG = V.NUNOTA ");
			nativeSql.appendSql(" WHERE C.NUNOTA = :NUNOTA ");
			nativeSql.setNamedParameter("NUNOTA", nuNota);

			ResultSet result = nativeSql.executeQuery();

			// Only the first row is read; an order-to-note link with several origins uses
			// whichever row comes first.
			if (result.next()) {
				if (StringUtils.isEmpty(result.getString("CODAUTORIZACAOVENDAMAIS"))) {
					adicionaAcompanhamento(nuNota, hnd, "Solicitação de Crédito Venda Mais não enviada, pois não foi encontrado código de autorização para essa operação.", false);
					return;
				}
			}
			// Passes true, so the new row is marked TIPMOV "V" with no validity date or ESTORNADO
			// reset.
			criaRegistroCabecalhoNotaVendaMais(nuNota, result.getString("CODAUTORIZACAOVENDAMAIS"), true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fetches a report template by name from "reports/template/<name>" and returns the response
	 * body, which callers treat as Base64 text.
	 */
	public static String requestReporttemplate(String name) throws Exception {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("sasId", SASComm.getId());
        Response response = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(),
				"reports/template/".concat(name), HttpRequestBuilder.HttpMethod.GET.name(), null, queryParameters);
		// The decoded bytes are discarded. The call only makes the method fail with
		// IllegalArgumentException when the body is not valid Base64, before any caller tries to
		// use it.
		Base64.getDecoder().decode(response.getResponse().getBytes());

		return response.getResponse();
	}

	/**
	 * Builds the settlement-occurrence spreadsheet. It downloads the "financial_occurrences" JRXML
	 * template, compiles and fills it against a local JDBC connection with the given parameters,
	 * and exports it as XLS. An empty report is rejected instead of returning a blank sheet.
	 */
	public static byte[] gerarRelatorioOcorrenciaBaixa(Map<String, Object> params)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String fileInBase64 = requestReporttemplate("financial_occurrences");
			// The caller's params map is changed: REPORT_CONNECTION is added, and the same
			// connection is also passed directly to fillReport.
			params.put("REPORT_CONNECTION", jdbcWrapper.getConnection());
			byte[] bytes = Base64.getDecoder().decode(fileInBase64);
			ByteArrayInputStream InputStreamFile = new ByteArrayInputStream(bytes);
			JasperDesign design = JRXmlLoader.load(InputStreamFile);
			JasperReport report = JasperReportsUtils.compileReport(design);
			JasperPrint print = JasperFillManager.fillReport(report, params, jdbcWrapper.getConnection());
			// A filled report without pages is raised as a JRException, which the JRException
			// catch below turns into CORE_E07789 with the same message.
			boolean noPages = print.getPages().isEmpty();
			if (noPages) {
				throw (JRException) SKError.registry(TSLevel.ERROR, "CORE_E07791", new JRException("Não foram encontradas ocorrências para o período informado."));
			}
			byte[] bytesInit = exportToXls(print);

			return bytesInit;
		} catch (JRException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07789", new Exception(e.getMessage()));
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07790", new Exception("Erro ao exportar xls de ocorrencia"));
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		
	}

	/**
	 * Exports a filled report to XLS bytes through JExcelApiExporter. Cells are typed from their
	 * content, the page background is not painted white, and blank gaps between rows and columns
	 * are removed.
	 */
	private static byte[] exportToXls(JasperPrint print) throws Exception {
		JRXlsAbstractExporter excelExporter = null;
		CustomByteArrayOutputStream resultStream = null;

		excelExporter = new JExcelApiExporter();
		resultStream = new CustomByteArrayOutputStream();
		excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, resultStream);

		// Cell-type detection is enabled both as a report property and as an exporter parameter
		// below.
		print.setProperty("net.sf.jasperreports.export.xls.detect.cell.type", "true");

		excelExporter.setParameter(JExcelApiExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
		excelExporter.setParameter(JExcelApiExporterParameter.JASPER_PRINT, print);
		excelExporter.setParameter(JExcelApiExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
		excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
		excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
        // Caps each sheet at 60000 rows, below the old XLS limit of 65536, so longer reports
        // continue on further sheets.
        excelExporter.setParameter(JExcelApiExporterParameter.MAXIMUM_ROWS_PER_SHEET, 60000);
		excelExporter.exportReport();	
		return resultStream.getInternalBuffer();
	}

	/**
	 * Renegotiates the note's titles into partner titles. Each original title becomes one new
	 * installment with the same values. The resulting receivable installments are then rewritten
	 * with the partner, the computed fee, the new due date and the credential's accounting codes,
	 * and each is linked to the note. Any failure is rethrown as IllegalArgumentException
	 * CORE_E07796 with the cause attached.
	 */
	private static void renegociacaoVendaMais(List<DynamicVO> financeiros, BigDecimal nuNota) throws Exception {
		try {
			List<DynamicVO> novosFinVOs = new ArrayList<>();
			Collection<PersistentLocalEntity> finOrigem = new ArrayList<>();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
			
			// Each original yields one clone (a new installment) and one entry in the list of
			// originals, so the new titles mirror the originals one for one.
			for (DynamicVO financeiro : financeiros) {
				// Clearing NUFIN on the clone makes the renegotiation create it as a new title
				// instead of updating the original.
				DynamicVO buildClone = financeiro.buildClone();
				buildClone.setProperty("NUFIN", null);
				novosFinVOs.add(buildClone);

				// Interest and fine of each original are passed along; with
				// setDescontoMultasJuros(0) below, none of them is waived.
				Financeiro titulo = new DadosRenegociacao.Financeiro(financeiro.asBigDecimal("NUFIN"),
						financeiro.asBigDecimal("VLRJURO"), financeiro.asBigDecimal("VLRMULTA"));
				dadosRenegociacao.addTitOriginal(titulo);

				PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro",
						financeiro.asBigDecimal("NUFIN"));
				finOrigem.add(financeiroEntity);
			}

			// NURENEG starts at zero. The finder below reads the number back from
			// dadosRenegociacao after renegociar, relying on it to hold the number the
			// renegotiation assigned.
			dadosRenegociacao.setNureneg(BigDecimal.ZERO);
			dadosRenegociacao.setDescontoMultasJuros(0);
			dadosRenegociacao.setManterNossoNumero(false);
			dadosRenegociacao.setRenegContatoDif(false);
			dadosRenegociacao.setAtualizaMetas(false);
			dadosRenegociacao.setTitsParcelados(novosFinVOs);

			RenegociacaoHelper renegociacaoHelper = new RenegociacaoHelper();
			renegociacaoHelper.setDadosRenegociacao(dadosRenegociacao);
			renegociacaoHelper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
			// Runs in the caller's transaction; finOrigem holds the entities of the original
			// titles.
			renegociacaoHelper.renegociar(finOrigem);

			CredencialVendaMais credencialVendaMais = buscaCredencial();
			DynamicVO cabecalhoNotaVendaMaisVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO("CabecalhoNotaVendaMais", new Object[] { nuNota });

			// Picks only the new receivable installments (RECDESP 1, DESDOBRAMENTO other than 0)
			// of this renegotiation.
			FinderWrapper findData = new FinderWrapper("Financeiro",
					null,
					"(this.NURENEG = ?) AND this.RECDESP = 1 AND this.DESDOBRAMENTO <> 0 ",
					new Object[] { dadosRenegociacao.getNureneg(), dadosRenegociacao.getNureneg().negate() });
			// -1 lifts the result limit so every installment is returned.
			findData.setMaxResults(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> nuFinsParaProcessar = dwfEntityFacade.findByDynamicFinderAsVO(findData);
			// Each installment is read as a VO, changed, and written back through its entity with
			// setValueObject.
			for (DynamicVO finVO : nuFinsParaProcessar) {
				// The fee is computed before DTVENC is changed at the DTVENC step below, because
				// both the fee and the new due date are based on the installment's current DTVENC.
				BigDecimal taxaVendaMais = calculaTaxaVendaMais(finVO, cabecalhoNotaVendaMaisVO, credencialVendaMais);
				PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
						new Object[] { finVO.asBigDecimal("NUFIN") });
				// The partner configured in the credential becomes the title's counterparty.
				finVO.setProperty("CODPARC", credencialVendaMais.getPartnerId());
				finVO.setProperty("HISTORICO", "VM - Nota " + finVO.asBigDecimalOrZero("NUMNOTA"));
				finVO.setProperty("CARTAODESC", taxaVendaMais);
				// With anticipation, the due date becomes the approval date plus anticipation
				// days; otherwise it is the current due date plus the credential's receive days.
				finVO.setProperty("DTVENC",
						alteraDataVencimento(finVO, cabecalhoNotaVendaMaisVO, credencialVendaMais));
				finVO.setProperty("CODNAT", credencialVendaMais.getFinancial().getNatureRevenueId());
				finVO.setProperty("CODTIPTIT", credencialVendaMais.getFinancial().getTitleTypeId());
				// Result center and project come from the credential only when it has one;
				// otherwise the title keeps its own value.
				finVO.setProperty("CODCENCUS", credencialVendaMais.getFinancial().getResultCenterId() != null ? credencialVendaMais.getFinancial().getResultCenterId() : finVO.asBigDecimal("CODCENCUS"));
				finVO.setProperty("CODPROJ", credencialVendaMais.getFinancial().getProjectId() != null ? credencialVendaMais.getFinancial().getProjectId() : finVO.asBigDecimal("CODPROJ"));
				// Link type 1 marks these as renegotiated partner titles.
				// buscaDataAprovacaoDoFinanceiro later joins through these links to find the
				// approval date.
				criaRegistroFinanceiroVendaMais(dwfEntityFacade, finVO.asBigDecimal("NUFIN"), nuNota, finVO.asString("NOSSONUM"), new BigDecimal(1));
				finEntity.setValueObject((EntityVO) finVO);
			}
		} catch (Exception e) {
			// The original message and cause are kept, but every failure surfaces as an
			// IllegalArgumentException.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07796", new IllegalArgumentException(e.getMessage(),e));
		}
	}

	/**
	 * Chooses the fee formula by the credential's product type: with anticipation, the fee is
	 * purely time-based; without it, a flat fee plus a variable fee after the grace period.
	 */
	private static BigDecimal calculaTaxaVendaMais(DynamicVO finVO, DynamicVO cabecalhoNotaVendaMaisVO,
			CredencialVendaMais credencialVendaMais) {
		
		if(credencialVendaMais.getProductType().isWithAnticipation()) {
			return calculaTaxaVendaMaisComAntecipacao(finVO, cabecalhoNotaVendaMaisVO, credencialVendaMais);
		}
			
		return calculaTaxaVendaMaisSemAntecipacao(finVO, cabecalhoNotaVendaMaisVO, credencialVendaMais);
	
	}

	/**
	 * Fee for products without anticipation: a flat percentage of the installment value, plus a
	 * daily share of the monthly variable percentage for each day beyond the 30-day grace.
	 * Example: VLRDESDOB 1000, flatFee 2, variableFee 3, 60-day difference gives 20.00 + (60−30) ×
	 * 0.001 × 1000 = 50.00.
	 */
	private static BigDecimal calculaTaxaVendaMaisSemAntecipacao(DynamicVO finVO, DynamicVO cabecalhoNotaVendaMaisVO,
			CredencialVendaMais credencialVendaMais) {
		
		// flatFee is a percentage: 2 × 1000 / 100 = 20.00, rounded HALF_UP to two places on its
		// own.
		BigDecimal taxaValorDesdobramento = credencialVendaMais.getFlatFee().multiply(finVO.asBigDecimal("VLRDESDOB"))
				.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);

		// The day difference between the due date and the approval date minus the 30-day grace
		// period.
		int diasOperacionais = TimeUtils.getDifference(finVO.asTimestamp("DTVENC"),
				cabecalhoNotaVendaMaisVO.asTimestamp("DHAPROVACAO")) 
			- DIAS_PARA_PRORROGAR_SEM_ANTECIPACAO_E_NAO_CRIAR_DESPESA;

		// Clamped at zero, so a title due within the grace period pays only the flat part (20.00
		// in the example above).
		if (diasOperacionais < 0) {
			diasOperacionais = 0;
		}

		// The monthly variable percentage becomes a daily fraction: 3 / 30 / 100 = 0.001.
		BigDecimal taxaVariavel = credencialVendaMais.getVariableFee()
				.divide(BigDecimal.valueOf(30), BigDecimalUtil.MATH_CTX).divide(BigDecimal.valueOf(100),
						BigDecimalUtil.MATH_CTX);

		BigDecimal taxaDiasOperacionais = BigDecimal.valueOf(diasOperacionais)
				.multiply(taxaVariavel, BigDecimalUtil.MATH_CTX).multiply(finVO.asBigDecimal("VLRDESDOB"),
						BigDecimalUtil.MATH_CTX);

		// Only the sum is rounded at the end, so the variable part keeps full precision until
		// then.
		return taxaValorDesdobramento.add(taxaDiasOperacionais).setScale(2, RoundingMode.HALF_UP);
	
	}

	/**
	 * Fee for products with anticipation: the monthly anticipation percentage spread per day over
	 * the days between approval and due date. Example: anticipationFee 1.5, 45 days, VLRDESDOB
	 * 1000 gives 0.05 × 45 × 1000 / 100 = 22.50.
	 */
	private static BigDecimal calculaTaxaVendaMaisComAntecipacao(DynamicVO finVO,
			DynamicVO cabecalhoNotaVendaMaisVO, CredencialVendaMais credencialVendaMais) {
		
		// Unlike the other formula there is no grace period and no clamp at zero.
		BigDecimal diasOperacionais = new BigDecimal(TimeUtils.getDifference(finVO.asTimestamp("DTVENC"),
				cabecalhoNotaVendaMaisVO.asTimestamp("DHAPROVACAO")));

		// The monthly percentage divided by 30 gives a daily percentage, 1.5 / 30 = 0.05.
		BigDecimal taxaAntecipacao = credencialVendaMais.getAnticipationFee()
				.divide(BigDecimal.valueOf(30), BigDecimalUtil.MATH_CTX);

		BigDecimal taxaDiasOperacionais = diasOperacionais.multiply(taxaAntecipacao, BigDecimalUtil.MATH_CTX);

		// Multiplied by the full value before dividing by 100, so the result stays a percentage
		// until the final step.
		BigDecimal taxaValorDesdobramento = taxaDiasOperacionais.multiply(finVO.asBigDecimal("VLRDESDOB"));

		return taxaValorDesdobramento.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
		
	}

	/**
	 * Fetches the partner credential (product type, fees, accounts, conciliation and extension
	 * settings) from "credential/withProductType". Every call is a fresh hub request; nothing is
	 * cached here.
	 */
	public static CredencialVendaMais buscaCredencial() throws Exception {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("sasId", SASComm.getId());
        Response response = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(), "credential/withProductType",
                "GET", null, queryParameters);
		// Only exactly 200 is parsed as a credential.
		if (response.getStatus() == 200) {
            CredencialVendaMais credencialResponse = new Gson().fromJson(response.getResponse(), CredencialVendaMais.class);
			return credencialResponse;
        } else if ((response.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST &&
                response.getErrorMessage() != null && response.getErrorMessage().toLowerCase().contains("connection refused"))
                || (response.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND &&
                response.getResponse() != null && response.getResponse().toLowerCase().contains("default backend")) ||
                (response.getResponse() != null && response.getResponse().toLowerCase().contains("html")) || response.getResponse() == null) {
			// Unlike the other hub calls, a null body is also treated as unavailability, and the
			// message comes from the localized bundle.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07761", new Exception(I18nServerSideBundle.getString("erroVendaMaisIndisponivel", VendaMaisHelper.class)));
		} else {
			// Any other status is read as a JSON error and its "error" text is raised as
			// CORE_E07760.
			ResponseErrorVendaMais responseError = new Gson().fromJson(response.getResponse(),
					ResponseErrorVendaMais.class);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07760", new Exception(responseError.getError()));
		}
	}

	/**
	 * Marks a payment being settled as conciliated when its title is a partner title and the
	 * credential enables automatic conciliation. It only changes the caller's dadosBaixa; nothing
	 * is written to the database.
	 */
	public static void conciliarTitulo(final BigDecimal nufin, DadosBaixa dadosBaixa) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PersistentLocalEntity entityFinanceiro = EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKey("Financeiro", nufin);
			DynamicVO titulo = (DynamicVO) entityFinanceiro.getValueObject();
			// Titles without VENDAMAIS skip the hub call entirely.
			if (titulo.asBoolean("VENDAMAIS")) {
				CredencialVendaMais credenciais = buscaCredencial();
				// The conciliation section may be absent from the credential; then nothing is
				// changed.
				if (credenciais.getConciliation() != null
						&& "S".equals(credenciais.getConciliation().getAutomaticConciliation())) {
					dadosBaixa.getDadosBancarios().setConciliado("S");
					dadosBaixa.getDadosBancarios().setDataConciliacao(dadosBaixa.getDataBaixa());

				}
			}
		} catch (Exception e) {
			// Any failure, including the credential call, is rethrown through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Scheduled settlement job. It reads the reconciliation feed page by page, settles each entry,
	 * and then resets the date parameter so the next run defaults to the previous day.
	 */
	public static void baixaVendaMais(Element config) throws Exception {
		// The shared counter is reset on each run, so a new run starts from page 0 even if a
		// previous one stopped midway.
		PAGE_NUMBER = 0;
		PageVendaMais pageVendaMais = buscaTitulosBaixados();
		baixaTitulo(pageVendaMais.getContent(), config);
		// The counter is advanced before each further request and the loop ends when it reaches
		// the reported total page count.
		while (PAGE_NUMBER < pageVendaMais.getTotalPages()) {
			++PAGE_NUMBER;
			baixaTitulo(buscaTitulosBaixados().getContent(), config);
		}
		// Reached only when every page was processed without an exception escaping.
		setaValorPadraoParametroDataBaixa();
	}

	/**
	 * Stores the epoch sentinel in "fin.data.baixa.venda.mais". buscaTitulosBaixados reads that
	 * value as "no date set" and uses yesterday instead. It runs in its own low-priority
	 * transaction; failures are only printed.
	 */
	private static void setaValorPadraoParametroDataBaixa() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						// A date set by a user in this parameter is therefore used by one run
						// only.
						MGECoreParameter.saveParameter("fin.data.baixa.venda.mais",
								TimeUtils.toTimestamp("01/01/1970"));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Requests one page of transfers from "paymentReconciliation", 250 entries per page, for a
	 * single transfer date. It returns null after recording an occurrence when the hub call fails.
	 */
	private static PageVendaMais buscaTitulosBaixados() throws Exception {
		// Yesterday relative to the moment of the call, used when no explicit date is configured.
		Timestamp transferDate = TimeUtils.dataAddDay(TimeUtils.getNow(), -1);
		SimpleDateFormat frmData = new SimpleDateFormat("yyyy-MM-dd");
		// Holds either an explicit transfer date or the sentinel written by
		// setaValorPadraoParametroDataBaixa.
		final Timestamp dataBaixa = (Timestamp) MGECoreParameter.getParameter("fin.data.baixa.venda.mais");
		final Timestamp dataBase = TimeUtils.toTimestamp("01/01/1970");
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("sasId", SASComm.getId());
		queryParameters.put("page", PAGE_NUMBER.toString());
		queryParameters.put("size", "250");
		// Compared by date only: a stored sentinel picks yesterday, any other stored date is sent
		// as is, both formatted as yyyy-MM-dd.
		queryParameters.put("transferDate", (TimeUtils.compareOnlyDates(dataBaixa, dataBase) == 0 ? frmData.format(transferDate) : frmData.format(dataBaixa)));
        Response response = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(),
                PATH_API_PAYMENT_RECONCILIATION, HttpRequestBuilder.HttpMethod.GET.name(), null, queryParameters);

		// Only 200 is parsed as a page; the page index sent is the shared PAGE_NUMBER.
		if (response.getStatus() == 200) {
            PageVendaMais pageResponse = new Gson().fromJson(response.getResponse(), PageVendaMais.class);
			return pageResponse;
        } else if ((response.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST &&
                response.getErrorMessage() != null && response.getErrorMessage().toLowerCase().contains("connection refused"))
                || (response.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND &&
                response.getResponse() != null && response.getResponse().toLowerCase().contains("default backend")) ||
                (response.getResponse().toLowerCase().contains("html"))) {
			// Failures use ticket number "000000". registraOcorrenciaBaixa upserts by ticket
			// number, so all such failures share and overwrite one occurrence row.
			registraOcorrenciaBaixa("Serviço Venda Mais indisponível", "000000", null);
		} else {
			ResponseErrorVendaMais responseError = new Gson().fromJson(response.getResponse(),
					ResponseErrorVendaMais.class);
			// The hub's error text is kept as the occurrence message, again under "000000".
			registraOcorrenciaBaixa(responseError.getError(), "000000", null);
		}
		return null;
	}

	/**
	 * Settles entries one at a time in feed order; an exception escaping one entry stops the rest
	 * of the page and the run.
	 */
	private static void baixaTitulo(List<PaymentReconciliationVendaMais> content, Element config) throws Exception {
		for (PaymentReconciliationVendaMais paymentReconciliationVendaMais : content) {
			efetuaBaixaTitulo(paymentReconciliationVendaMais, config);
		}
	}

	/**
	 * Settles one transferred payment. It validates the operation code, finds the local receivable
	 * by nosso número, compares the transferred net value with the title's own net value
	 * (VLRDESDOB minus CARTAODESC), fills a DadosBaixa, validates the bank account, and settles in
	 * its own transaction. Each rejection writes an occurrence row and returns without throwing.
	 */
	private static void efetuaBaixaTitulo(PaymentReconciliationVendaMais paymentReconciliation, Element config)
			throws Exception {

		// The attributes are read from the schedule's XML config, which
		// salvaInformacaoConfiguracaoVendaMais writes from the credential. "S" allows settling
		// with the partner's values when they differ.
		String isValoresDivergente = XMLUtils.getAttributeAsString(config, "isValoresDivergente");
		BigDecimal codigoLancamento = XMLUtils.getAttributeAsBigDecimal(config, "codigoLancamento");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Stops when no extension row has this operation code; the check has already written the
		// occurrence.
		if (efetuaValidacaoCodeOperacaoVendaMais(paymentReconciliation, config, dwfEntityFacade))return;
		
		// Only receivable titles (RECDESP 1) with the transferred nosso número match; if several
		// do, the first returned is settled.
		FinderWrapper finderFinanceiro = new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND RECDESP = 1",
				new Object[] { paymentReconciliation.getTicketNumber() });

		Collection<DynamicVO> retornoFinderFinanceiro = dwfEntityFacade.findByDynamicFinderAsVO(finderFinanceiro);

		if (retornoFinderFinanceiro.isEmpty()) {
			registraOcorrenciaBaixa(
					"Título correspondente não encontrado no sistema para baixa. Dado não encontrado : Nosso Número",
					paymentReconciliation.getTicketNumber(), null);
			return;
		}

		// This VO supplies all the values below and is also used for the history update after
		// settlement.
		DynamicVO financeiroVO = (DynamicVO) retornoFinderFinanceiro.iterator().next();
		
		// Example: VLRDESDOB 1000 and CARTAODESC 50 give a net 950. A transfer of 945 differs,
		// while a transfer of 950 matches even if the gross amount differs.
		final boolean valorParceiroDivergeDoNosso = paymentReconciliation.getPaymentTransferValue().compareTo(
		        financeiroVO.asBigDecimal("VLRDESDOB").subtract(financeiroVO.asBigDecimal("CARTAODESC"))) != 0;
		
		// With divergence not allowed, a mismatch blocks settlement and is recorded against the
		// title's NUFIN.
		if ("N".equals(isValoresDivergente)
				&& valorParceiroDivergeDoNosso) {
			registraOcorrenciaBaixa(
					"Baixa automática não realizada. Valor retornado pelo parceiro de crédito diverge do valor líquido deste título no sistema.",
					paymentReconciliation.getTicketNumber(), financeiroVO.asBigDecimal("NUFIN"));
			return;
		}

        // The settling user is the one currently authenticated, usually the scheduler's session
        // user.
        final BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"),
				AuthenticationInfo.getCurrent().getUserID());

		baixaHelper.setImprimirComprovanteCartao(false);
		baixaHelper.setBaixandoBoletoRapido(false);
        // The settlement date is the partner's transfer date, parsed as yyyy-MM-dd, not the date
        // of the run.
        final DadosBaixa dadosBaixa = baixaHelper
                .montaDadosBaixa(TimeUtils.toTimestamp(paymentReconciliation.getTransferDate(), "yyyy-MM-dd"), false);

        // Fetched once per entry, so each settlement makes its own credential request.
        CredencialVendaMais credencialVendaMais = buscaCredencial();

        // The settlement operation type comes from the credential's conciliation section.
        BigDecimal topBaixa = credencialVendaMais.getConciliation().getTopTicket();
		dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
		dadosBaixa.getDadosBancarios().setCodBanco(financeiroVO.asBigDecimal("CODBCO"));
		dadosBaixa.getDadosBancarios().setCodConta(financeiroVO.asBigDecimal("CODCTABCOINT"));
		dadosBaixa.getDadosBancarios().setCodLancamento(codigoLancamento);
		// With divergence allowed, the partner's gross amount replaces VLRDESDOB. With amount 1000
		// and transfer 945, the fee set below becomes 55.00 instead of the stored 50.
		dadosBaixa.getValoresBaixa().setVlrDesdob(
                "S".equals(isValoresDivergente) ? paymentReconciliation.getAmount().doubleValue()
				: financeiroVO.asBigDecimal("VLRDESDOB").doubleValue());
		dadosBaixa.getValoresBaixa().setVlrJuros(financeiroVO.asBigDecimal("VLRJURO").doubleValue());
		dadosBaixa.getValoresBaixa().setVlrMulta(financeiroVO.asBigDecimal("VLRMULTA").doubleValue());
        // The administrative fee is either the partner's amount minus transfer, rounded to two
        // places, or the fee stored when the title was renegotiated.
        dadosBaixa.getValoresBaixa()
				.setTaxaAdm("S".equals(isValoresDivergente)
                ? paymentReconciliation.getAmount().subtract(paymentReconciliation.getPaymentTransferValue())
                        .setScale(2, RoundingMode.HALF_UP).doubleValue()
                : financeiroVO.asBigDecimal("CARTAODESC").doubleValue());
		dadosBaixa.getValoresBaixa().setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").doubleValue());
		dadosBaixa.getValoresBaixa().setCodMoeda(financeiroVO.asInt("CODMOEDA"));
		// calculaValorBaixa receives dadosBaixa, so it must run after the values above are filled;
		// the same result is used for both total and settled amount.
		dadosBaixa.getValoresBaixa()
				.setVlrTotal((BaixaHelper.calculaValorBaixa(dadosBaixa, financeiroVO.asDouble("VLRDESDOB"),
						dadosBaixa.getImpostos().getOutrosImpostos(), financeiroVO.asInt("CODMOEDA"))));

		// The computation is repeated with the same inputs, so VlrBaixa equals VlrTotal.
		dadosBaixa.getValoresBaixa()
				.setVlrBaixa((BaixaHelper.calculaValorBaixa(dadosBaixa, financeiroVO.asDouble("VLRDESDOB"),
						dadosBaixa.getImpostos().getOutrosImpostos(), financeiroVO.asInt("CODMOEDA"))));

		// Runs after dadosBaixa is built but before any session is opened; a rejected account
		// writes an occurrence and stops here.
		if (efetuaValidacaoConta(paymentReconciliation, dwfEntityFacade, financeiroVO, dadosBaixa))return;

		JapeSession.SessionHandle hnd = null;

		// Low priority and no timeout let a long settlement finish without blocking interactive
		// work.
		hnd = JapeSession.open();
		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
		hnd.setCanTimeout(false);

		try {
            // Settlement and history update share one transaction, so the suffix is only added
            // when the settlement succeeds.
            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    // BaixaHelper was built for this title's NUFIN, and dadosBaixa carries every
                    // value filled above.
                    baixaHelper.baixar(dadosBaixa);
                    // Appends " Baixado automaticamente VM" to the history read before settlement.
                    JapeWrapper finDAO = JapeFactory.dao("Financeiro");
                    finDAO.prepareToUpdateByPK(financeiroVO.asBigDecimal("NUFIN"))
                            .set("HISTORICO", financeiroVO.asString("HISTORICO") + " Baixado automaticamente VM")
                            .update();
                }
            });
			// After a successful settlement with diverging values, an occurrence keeps the
			// original fee and net value for audit, e.g. "Taxa ... = [R$50]; Vlr.Líquido = [R$
			// 950]".
			if ("S".equals(isValoresDivergente) && valorParceiroDivergeDoNosso) {
				registraOcorrenciaBaixa("Baixa realizada com divergência de valores. Valores originais : Taxa Venda Mais = [R$"
						+ financeiroVO.asBigDecimal("CARTAODESC") + "]; Vlr.Líquido = [R$ "
						+ financeiroVO.asBigDecimal("VLRDESDOB").subtract(financeiroVO.asBigDecimal("CARTAODESC"))
						+ "];", paymentReconciliation.getTicketNumber(), financeiroVO.asBigDecimal("NUFIN"));
			}

		} catch (Exception e) {
			// Settlement failures are recorded rather than thrown, so the remaining entries of the
			// page still run.
			registraOcorrenciaBaixa("Baixa automática não realizada. " + e.getMessage(),
					paymentReconciliation.getTicketNumber(), financeiroVO.asBigDecimal("NUFIN"));
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}	

	/**
	 * Returns true, after recording an occurrence, when no extension row has the transfer's
	 * operation code; false lets settlement continue.
	 */
	public static Boolean efetuaValidacaoCodeOperacaoVendaMais(PaymentReconciliationVendaMais paymentReconciliation,
			Element config, EntityFacade dwfEntityFacade) throws Exception {
		FinderWrapper finderCabecalhoNotaVendaMais = new FinderWrapper("CabecalhoNotaVendaMais",
				"this.CODOPERACAOVENDAMAIS = ?", new Object[] { paymentReconciliation.getOperationCode() });
		Collection<DynamicVO> retornoFinderCabecalhoNotaVendaMais = dwfEntityFacade
				.findByDynamicFinderAsVO(finderCabecalhoNotaVendaMais);
		
		// A transfer for an operation never registered locally cannot be settled, even if the
		// nosso número exists.
		if (retornoFinderCabecalhoNotaVendaMais.isEmpty()) {
			registraOcorrenciaBaixa(
					"Título correspondente não encontrado no sistema para baixa. Dado não encontrado : Código de Operação "
							+ paymentReconciliation.getOperationCode(),
					paymentReconciliation.getTicketNumber(), null);
			return true;

		}

		
		return false;
	}
	
	/**
	 * Returns true, after recording an occurrence, when no local bank account matches both the
	 * title's internal account and the partner's account string; false lets settlement continue.
	 */
	public static Boolean efetuaValidacaoConta(PaymentReconciliationVendaMais paymentReconciliation,
			EntityFacade dwfEntityFacade, DynamicVO financeiroVO, DadosBaixa dadosBaixa) throws Exception {
		
		// The account string is the account number followed directly by its check digit, e.g.
		// "12345" and "6" give "123456".
		StringBuilder conta = new StringBuilder();
		conta.append(paymentReconciliation.getBankAccount());
		conta.append(paymentReconciliation.getBankAccountDigit());

		// A title without CODCTABCOINT is looked up with 0.
		FinderWrapper finderContaBancaria = new FinderWrapper("ContaBancaria",
				"this.CODCTABCOINT = ? AND this.CODCTABCO = ?", new Object[] {
						Objects.isNull(financeiroVO.asBigDecimal("CODCTABCOINT"))
								? Integer.valueOf(0)
								: financeiroVO.asBigDecimal("CODCTABCOINT"),
						conta.toString() });
		
		Collection<DynamicVO> retornoFinderContaBancaria = dwfEntityFacade
				.findByDynamicFinderAsVO(finderContaBancaria);
		
		// The occurrence carries the partner's account string but no NUFIN.
		if (retornoFinderContaBancaria.isEmpty()) {

			registraOcorrenciaBaixa(
					"Baixa automática não realizada. 'Conta Bancária' retornada pelo parceiro de crédito diverge da conta  deste título no sistema. Conta: "
							+ conta.toString(),
					paymentReconciliation.getTicketNumber(), null);
			return true;
		}
		return false;
	}

	/**
	 * Turns the credential's conciliation settings into the XML config of the "BVM" scheduled
	 * task. It creates the task if none is active or updates the active one, then schedules its
	 * next run. Failures are printed and rethrown as CORE_E07797.
	 */
	public static void salvaInformacaoConfiguracaoVendaMais(final CredencialVendaMais credencialVendaMais) {

		// The Boolean divergence flag is stored as "S"/"N", the values efetuaBaixaTitulo compares
		// against.
		String isValoresDivergente = credencialVendaMais.getConciliation().getAllowDivergenceValues()
				.booleanValue() ? "S" : "N";
		JapeSession.SessionHandle hnd = null;

		hnd = JapeSession.open();
		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
		hnd.setCanTimeout(false);

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// Only an active task counts; an inactive "BVM" task leads to a new one being created.
			FinderWrapper finderAgendamentoTarefa = new FinderWrapper("AgendamentoTarefa",
					"TIPOAGE = 'BVM' AND ATIVO ='S'");
			Collection<DynamicVO> retornoFinderAgendamentoTarefa = dwfEntityFacade
					.findByDynamicFinderAsVO(finderAgendamentoTarefa);
			// These three attributes are the ones the settlement job reads back with XMLUtils.
			Element config = new Element("config");
			XMLUtils.addAttributeElement(config, "isBaixaAutomatica",
					credencialVendaMais.getConciliation().getAutomaticDown());
			XMLUtils.addAttributeElement(config, "isValoresDivergente", isValoresDivergente);
			XMLUtils.addAttributeElement(config, "codigoLancamento",
					credencialVendaMais.getFinancial().getLauncherId());

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					// The lookup ran before the transaction; the choice between insert and update
					// uses that earlier result.
					if (retornoFinderAgendamentoTarefa.isEmpty()) {
						DynamicVO agendamentoTarefaVO = (DynamicVO) dwfEntityFacade
								.getDefaultValueObjectInstance("AgendamentoTarefa");
						// A new task is given NUAGENDAMENTO 1 and SEQUENCIA 1, and
						// AgendamentoTarefaHelper is then called with the NUAGENDAMENTO read back
						// from the VO.
						agendamentoTarefaVO.setProperty("NUAGENDAMENTO", new BigDecimal(1));
						agendamentoTarefaVO.setProperty("TIPOAGE", "BVM");
						agendamentoTarefaVO.setProperty("SEQUENCIA", new BigDecimal(1));
						agendamentoTarefaVO.setProperty("DESCRICAO", "Baixa Venda Mais");
						agendamentoTarefaVO.setProperty("CONFIG",
								XMLUtils.getXMLString(config, "ISO-8859-1").toCharArray());
						agendamentoTarefaVO.setProperty("ATIVO", "S");
						// The execution time loses its colons, e.g. "08:30" becomes "0830".
						agendamentoTarefaVO.setProperty("HORARIO",
								credencialVendaMais.getConciliation().getExecuteTime().replace(":", "").trim());
						agendamentoTarefaVO.setProperty("TIPOEXEC", "A");
						agendamentoTarefaVO.setProperty("DHPROXEXEC", TimeUtils.getNow());
						agendamentoTarefaVO.setProperty("STATUSULTEXEC", "F");

						dwfEntityFacade.createEntity("AgendamentoTarefa", (EntityVO) agendamentoTarefaVO);

						// Called after the create so the scheduler computes the next run from the
						// stored row.
						AgendamentoTarefaHelper.agendaProximoDisparo(
								agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"), "BVM");

					} else {
						// Only CONFIG, next execution and time are updated; the other fields of an
						// existing task are kept.
						DynamicVO agendamentoTarefaVO = (DynamicVO) retornoFinderAgendamentoTarefa.iterator().next();
						agendamentoTarefaVO.setProperty("CONFIG",
								XMLUtils.getXMLString(config, "ISO-8859-1").toCharArray());
						agendamentoTarefaVO.setProperty("DHPROXEXEC", TimeUtils.getNow());
						agendamentoTarefaVO.setProperty("HORARIO",
								credencialVendaMais.getConciliation().getExecuteTime().replace(":", "").trim());
						dwfEntityFacade.saveEntity("AgendamentoTarefa", (EntityVO) agendamentoTarefaVO);

						AgendamentoTarefaHelper.agendaProximoDisparo(
								agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"), "BVM");

					}
				}
			});

		} catch (Exception e) {
			// The original exception is both printed and attached as the cause.
			e.printStackTrace();
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"CORE_E07797", new IllegalArgumentException("Não foi possível salvar as configurações do usuário.",e));

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reverses the note's authorization at the hub and then marks the local row as reversed with a
	 * follow-up. On any failure it writes a "Cancelamento ... não realizado" follow-up and throws
	 * CORE_E07794.
	 */
	public static void revertAuthorizationVendaMais(BigDecimal nuNota) throws Exception {
		try {
			 // Two-step call with path "authorization/reverse"; its response body is ignored.
			 processaRequestVendaMais("authorization/reverse", nuNota);
			 // Local changes are made only after the hub accepted the reversal.
			 executeAfterReverse(nuNota);
		} catch (Exception e) {
			 // The failure follow-up is written outside any transaction opened here, relying on
			 // the caller's context.
			 String errorMessage = "Cancelamento Venda Mais não realizado. " + e.getMessage();
			 ComercialUtils.addAcompanhamentoNota(nuNota, errorMessage);
			 throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07794", new IllegalStateException(errorMessage));
			}
	}
	
	/**
	 * Runs after a successful reversal: records who reversed it and when, then flags the row.
	 */
	private static void executeAfterReverse(BigDecimal nuNota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("CabecalhoNotaVendaMais", new Object[] { nuNota });
		
		registrarAcompanhamento(nuNota, vo);
		cleanAuthorizationCode(dwfEntityFacade, vo);		
	}

	/**
	 * Follow-up text has the form "<code> | Estornado por <user id> - <name> | Estornado em
	 * dd/MM/yyyy HH:mm:ss".
	 */
	private static void registrarAcompanhamento(BigDecimal nuNota, DynamicVO vo) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(vo.asString("CODAUTORIZACAOVENDAMAIS")).append(" | ");
		sb.append("Estornado por ").append(AuthenticationInfo.getCurrent().getUserID()).append(" - ").append(AuthenticationInfo.getCurrent().getName()).append(" | ");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                sb.append("Estornado em ").append(sdf.format(new Timestamp(new Date().getTime())));
		ComercialUtils.addAcompanhamentoNota(nuNota, sb.toString());
	}

	/**
	 * Only sets ESTORNADO to "S"; CODAUTORIZACAOVENDAMAIS keeps its value, and
	 * processaOperationVendaMais refuses rows with this flag.
	 */
	private static void cleanAuthorizationCode(EntityFacade dwfEntityFacade, DynamicVO cabVendaMaisVO) throws Exception {
		// authorizationReplace relies on processaAuthorizationVendaMais resetting this flag to "N"
		// for non-sale notes.
		cabVendaMaisVO.setProperty("ESTORNADO", "S");
		dwfEntityFacade.saveEntity("CabecalhoNotaVendaMais", (EntityVO) cabVendaMaisVO);
	}
	
	/**
	 * Upserts the settlement occurrence for a ticket number: it creates a row, or overwrites date,
	 * message and NUFIN of the existing one. So each ticket keeps only its latest message.
	 * Failures are printed, never thrown.
	 */
	private static void registraOcorrenciaBaixa(final String message, final String nossoNumero, final BigDecimal nufin) {
		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// The lookup runs before the transaction and its result decides insert or update
			// inside it.
			FinderWrapper finderFinanceiroOcorrenciaVendaMais = new FinderWrapper("FinanceiroOcorrenciaVendaMais",
					"this.TICKETNUMBER = ?", new Object[] {  nossoNumero  });
			Collection<DynamicVO> retornofinderFinanceiroOcorrenciaVendaMais = dwfEntityFacade.findByDynamicFinderAsVO(finderFinanceiroOcorrenciaVendaMais);

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					// A new row stores the ticket number; an update leaves TICKETNUMBER unchanged.
					if (retornofinderFinanceiroOcorrenciaVendaMais.isEmpty()) {
						DynamicVO ocorrenciaFinanceiraVO = (DynamicVO) dwfEntityFacade
								.getDefaultValueObjectInstance("FinanceiroOcorrenciaVendaMais");
						ocorrenciaFinanceiraVO.setProperty("DTOCOR", TimeUtils.getNow());
						ocorrenciaFinanceiraVO.setProperty("OCORRENCIA", message);
						ocorrenciaFinanceiraVO.setProperty("TICKETNUMBER", nossoNumero);
						ocorrenciaFinanceiraVO.setProperty("NUFIN", nufin);
						dwfEntityFacade.createEntity("FinanceiroOcorrenciaVendaMais",
								(EntityVO) ocorrenciaFinanceiraVO);
					} else {
                        // A null NUFIN argument clears any title reference stored by an earlier
                        // occurrence.
                        DynamicVO ocorrenciaFinanceiraVO = (DynamicVO) retornofinderFinanceiroOcorrenciaVendaMais
                                .iterator().next();
						ocorrenciaFinanceiraVO.setProperty("DTOCOR", TimeUtils.getNow());
						ocorrenciaFinanceiraVO.setProperty("OCORRENCIA", message);
						ocorrenciaFinanceiraVO.setProperty("NUFIN", nufin);
						dwfEntityFacade.saveEntity("FinanceiroOcorrenciaVendaMais", (EntityVO) ocorrenciaFinanceiraVO);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Inserts a link row tying a title to the note and its nosso número. recDesp is 0 for the
	 * note's original titles and 1 for renegotiated partner titles; duplicates are not checked.
	 */
	private static void criaRegistroFinanceiroVendaMais(EntityFacade dwfEntityFacade, BigDecimal nuFin, BigDecimal nuNota, String nossoNumero, BigDecimal recDesp) throws Exception  {		

		DynamicVO financeiroVendaMaisVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FinanceiroVendaMais");
		financeiroVendaMaisVO.setProperty("NUFIN", nuFin);
		financeiroVendaMaisVO.setProperty("NUNOTA", nuNota);
		financeiroVendaMaisVO.setProperty("NOSSONUM", nossoNumero);
		// buscaDataAprovacaoDoFinanceiro joins TGFFINVM on NUFIN to reach the note's approval
		// date.
		financeiroVendaMaisVO.setProperty("RECDESP", recDesp);
		dwfEntityFacade.createEntity("FinanceiroVendaMais", (EntityVO) financeiroVendaMaisVO);
	
	}

	/**
	 * Returns the given date plus the credential's sales-order expiry period in days; any failure
	 * is rethrown through MGEModelException.throwMe.
	 */
	private static Timestamp definirDataValidadeCredito(Timestamp dataCodAutorizacao) throws Exception {
		Timestamp dtValidadeCredito = null;
		try {
			CredencialVendaMais credencial = buscaCredencial();
			// Requires the credential to have a salesOrders section; its absence ends up in the
			// catch.
			dtValidadeCredito = TimeUtils.dataAddDay(dataCodAutorizacao, credencial.getSalesOrders().getExpiryPeriod());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return dtValidadeCredito;
	}
	
	/**
	 * Asks "financialSituation" for the available credit limit of a CNPJ. It fails with the
	 * unavailability error, an insufficient-balance error for hub code 4003, or the hub's error
	 * text.
	 */
	public static BigDecimal buscaValorLimiteApi(String cnpj) throws Exception {
		JsonObject response = null;
        Map<String, String> queryParameters = new HashMap<>();
        queryParameters.put("sasId", SASComm.getId());
        queryParameters.put("cnpj", cnpj);
        Response responseBody = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(),
                "financialSituation", HttpRequestBuilder.HttpMethod.GET.name(), null, queryParameters);

		if (responseBody.getStatus() == 200) {
            JsonArray financialSituationElement = (JsonArray) new JsonParser()
                    .parse(responseBody.getResponse().toString());

			// The loop keeps overwriting response, so only the last array element is used; with
			// two entries, the second entry's availableLimit is returned.
			for (JsonElement array : financialSituationElement) {
				response = array.getAsJsonObject();
			}

			// The value is read as BigDecimal directly from the JSON number.
			return response.get("availableLimit").getAsBigDecimal();
        } else if ((responseBody.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST
                && responseBody.getErrorMessage() != null
                && responseBody.getErrorMessage().toLowerCase().contains("connection refused"))
                || (responseBody.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND
                && responseBody.getResponse() != null
                && responseBody.getResponse().toLowerCase().contains("default backend"))
                || (responseBody.getResponse() != null
                && responseBody.getResponse().toLowerCase().contains("html"))) {
			
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07764", new Exception("Serviço Venda Mais indisponível"));
		
		} else {
			ResponseErrorVendaMais responseError = new Gson().fromJson(responseBody.getResponse(),
					ResponseErrorVendaMais.class);
			
			// Unlike processaRequestVendaMais, this checks responseError for null before reading
			// the code.
			if (responseError != null && responseError.getErrorCode() != null
					&& 4003 == responseError.getErrorCode().intValue()) {
				throw (InsuficientBalanceException) SKError.registry(TSLevel.ERROR, "CORE_E07807",
                        new InsuficientBalanceException(responseError.getError()));
			}
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07763", new Exception(responseError.getError()));
		}
	}
	
	/**
	 * Reverses the current authorization and requests a new one. If the reversal throws, no new
	 * authorization is requested.
	 */
	public static void authorizationReplace(BigDecimal nuNota) throws Exception {
		revertAuthorizationVendaMais(nuNota);
		processaAuthorizationVendaMais(nuNota);
	}

	/**
	 * Returns {"valorNota": ..., "isAutorizacao": ...} from two SQL resources loaded next to this
	 * class. A property is absent when its query returns no row; with several rows the last one
	 * wins. Failures are rethrown as CORE_E07815.
	 */
	public static JsonObject buscaInfoAuthorizationReplace(BigDecimal nuNota) {
		JsonObject body = new JsonObject();
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql sqlValorNotaVendaMais = new NativeSql(jdbc);
			sqlValorNotaVendaMais.loadSql(VendaMaisHelper.class, "queValorNotaVendaMais.sql");
			sqlValorNotaVendaMais.setNamedParameter("NUNOTA", nuNota);

			ResultSet rsetValorNotaVendaMais = sqlValorNotaVendaMais.executeQuery();
			// Each row overwrites the previous value, so only the last VALORNOTA remains.
			while (rsetValorNotaVendaMais.next()) {
				body.addProperty("valorNota", rsetValorNotaVendaMais.getBigDecimal("VALORNOTA"));
			}

			NativeSql sqlAutorizacaoVendaMais = new NativeSql(jdbc);
			sqlAutorizacaoVendaMais.loadSql(VendaMaisHelper.class, "queAutorizacaoVendaMais.sql");
			sqlAutorizacaoVendaMais.setNamedParameter("NUNOTA", nuNota);

			ResultSet rsetAutorizacaoVendaMais = sqlAutorizacaoVendaMais.executeQuery();
			while (rsetAutorizacaoVendaMais.next()) {
				// AUTORIZACAO is read as an int; any non-zero value means true.
				body.addProperty("isAutorizacao", rsetAutorizacaoVendaMais.getInt("AUTORIZACAO") != 0);
			}

		} catch (Exception e) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07815", new IllegalArgumentException(e.getMessage(),e));
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			JdbcWrapper.closeSession(jdbc);
		}
		return body;
	}

	/**
	 * Post-processing for notes whose NF-e was handled. Approved sales notes of credit type get
	 * their operation sent; approved returns whose origin order is a credit order start the return
	 * flow. Each note is isolated: an exception is printed and the loop continues.
	 */
	public static void enviaNfeVendaMais(Collection<BigDecimal> notasAutorizadas) {

		for (BigDecimal nuNota : notasAutorizadas) {
			try {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
				DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
				DynamicVO toneVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");

				// Notes whose NF-e is not approved are skipped without any record.
				if (!ComercialUtils.ehNFEAprovada(cabVO))
					continue;

				// Sales require both the negotiation type flag EXVENDAMAIS and the operation type
				// flag USAVENDAMAIS. Returns (TIPMOV "D") are only checked for a credit origin.
				if (!"D".equals(cabVO.asString("TIPMOV"))) {
					if (toneVO.asBoolean("EXVENDAMAIS") && cabVO.asBoolean("TipoOperacao.USAVENDAMAIS"))
						processaOperationVendaMais(nuNota);

				} else if ("D".equals(cabVO.asString("TIPMOV")))
					if (notaOrigemEhVendaMais(nuNota, dwfFacade))
						devolucaoVendaMais(nuNota);

			} catch (Exception e) {
				// Errors here never reach the caller, which keeps the other notes in the batch
				// processing.
				e.printStackTrace();
			}
		}
	
	}

	/**
	 * True when the note's first order link points to an origin note that has an extension row. A
	 * missing link gives false, and so does any exception, including a failed lookup.
	 */
	private static boolean notaOrigemEhVendaMais(BigDecimal nuNota, EntityFacade dwfFacade) {
		try {
			FinderWrapper buscaCompraVenda = new FinderWrapper("CompraVendavariosPedido", "NUNOTA = ?",
					new Object[] { nuNota });
			buscaCompraVenda.setMaxResults(1);
			// Only the first link row is considered.
			Collection<DynamicVO> retornoCompraVenda = dwfFacade.findByDynamicFinderAsVO(buscaCompraVenda);

			if (retornoCompraVenda.isEmpty())
				return false;

			DynamicVO compraVenda = (DynamicVO) retornoCompraVenda.iterator().next();
			PersistentLocalEntity cabecalhoNotaVendaMais = dwfFacade.findEntityByPrimaryKey("CabecalhoNotaVendaMais",
					(BigDecimal) compraVenda.asBigDecimal("NUNOTAORIG"));

			// The result depends on findEntityByPrimaryKey returning a non-null entity; if it
			// throws instead, the catch below returns false.
			return cabecalhoNotaVendaMais != null;
		} catch (Exception exception) {
			// Errors are mapped to false, so a lookup failure reads as "not a credit note".
			return false;
		}
	}
	
	/**
	 * Loads the note and delegates; any failure, including a missing note, gives false.
	 */
	public static boolean ehNotaVendaMais(BigDecimal nuNota, EntityFacade dwfFacade) {
        try {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
            DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
            return ehNotaVendaMais(cabVO, dwfFacade);
        } catch (Exception e) {
            return false;
        }
	}
    
    /**
     * A non-return note counts when its negotiation type has EXVENDAMAIS; a return counts when its
     * origin has an extension row. The operation type flag USAVENDAMAIS is not checked here,
     * unlike in enviaNfeVendaMais.
     */
    public static boolean ehNotaVendaMais(DynamicVO cabVO, EntityFacade dwfFacade) {
        DynamicVO toneVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
        boolean ehNotaDevolucao = "D".equals(cabVO.asString("TIPMOV"));
        // asBoolean on the negotiation type VO decides on its own for non-return notes.
        if (!ehNotaDevolucao && toneVO.asBoolean("EXVENDAMAIS")) {  
            return true;
    
        }
        // Only reached for non-credit sales or returns; the left operand makes sales return false.
        return ehNotaDevolucao && notaOrigemEhVendaMais(cabVO.asBigDecimal("NUNOTA"), dwfFacade);
    }

    /**
     * Gives a renegotiated installment its new due date. With anticipation it is the approval date
     * plus anticipation days, the same for every installment of the note. Without it, it is each
     * installment's current due date plus the credential's receive days, e.g. due on day 10 with 2
     * receive days becomes day 12.
     */
    private static Timestamp alteraDataVencimento(DynamicVO finVO, DynamicVO cabecalhoNotaVendaMaisVO,
            CredencialVendaMais credencialVendaMais) {
		if(credencialVendaMais.getProductType().isWithAnticipation()) {
			// DHAPROVACAO must already be set on the header, which processaOperationVendaMais does
			// in the same transaction.
			return TimeUtils.dataAddDay(cabecalhoNotaVendaMaisVO.asTimestamp("DHAPROVACAO"), credencialVendaMais.getAnticipationDays());
		}
		// Must be called before DTVENC is overwritten, as renegociacaoVendaMais does.
		return TimeUtils.dataAddDay(finVO.asTimestamp("DTVENC"), credencialVendaMais.getDaysReceive());
	}	
	
    /**
     * Undoes the partner renegotiation of cancelled notes. Each credit note with a renegotiated
     * title has its renegotiation undone and gets a NotaCanceladaVendaMais record; sales notes
     * also get a cancellation queued to the hub. Client events tell the UI what happened.
     */
    public static void desfazRenegociacoesVendaMais(Collection<DynamicVO> notasCanceladas,
            boolean deveExibirMensagemCancelamento) throws Exception {

		JdbcWrapper jdbc = null; 
		// Non-credit notes are filtered out first; an empty result returns before any event is
		// raised.
		Collection<DynamicVO> notasVendaMais = buscaNotasVendaMais(notasCanceladas);
		if(notasVendaMais.isEmpty()) return;
		boolean temNotaDevolucao = false;
		boolean algumaNotaFoiCancelada = false;
		for (DynamicVO cabVO : notasVendaMais) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
            // Finds the note's first title carrying a NURENEG; its renegotiation number identifies
            // the one to undo.
            FinderWrapper encontraFinanceiro = new FinderWrapper("Financeiro", null,
					"this.NUNOTA = ? AND this.NURENEG IS NOT NULL ", nuNota);
            encontraFinanceiro.setMaxResults(1);
            Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(encontraFinanceiro);
            // Notes without any renegotiated title are skipped completely, so they get neither a
            // cancellation record nor a queued event.
            if (financeirosVO.isEmpty())
                continue;
            DynamicVO finVO = (DynamicVO) financeirosVO.iterator().next();
            BigDecimal nuReneg = finVO.asBigDecimal("NURENEG");

            // Set on the session before desfazer and not cleared in this method, so it stays set
            // for the rest of the session.
            JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
            RenegociacaoHelper renegociacaoHelper = new RenegociacaoHelper();
            renegociacaoHelper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
            // Undoing uses the same JDBC wrapper obtained in this iteration.
            renegociacaoHelper.desfazer(nuReneg, dwfFacade, jdbc);
            // Returns only raise the return event; sales notes queue a hub cancellation and raise
            // the cancellation event.
            if ("D".equals(cabVO.asString("TIPMOV"))) {
	    
				temNotaDevolucao = true;
	
			} else {
    
				// The queued row is processed later by processaEventoFilaIntegracao, with up to 10
				// attempts.
				adicionaCancelamentoNaFilaIntegracao(dwfFacade, nuNota);
				algumaNotaFoiCancelada = true;
		
			}
			// Written for every processed note, sales or return; validaAuthorizationVendaMais
			// looks up these rows by authorization code.
			adicionaCancelamentoNotaVendaMais(dwfFacade, nuNota);

		}

		// Each event is raised at most once per call, whatever the number of notes.
		if (deveExibirMensagemCancelamento) {
			if (algumaNotaFoiCancelada)
				ServiceContext.getCurrent()
						.addClientEvent("br.com.meldaria.comercial.desfaz.renegociacoes.vendamais", null);

			if (temNotaDevolucao)
				ServiceContext.getCurrent()
						.addClientEvent("br.com.meldaria.comercial.desfaz.renegociacoes.vendamais.devolucao", null);
		}
	}

	/**
	 * Keeps the notes that ehNotaVendaMais accepts, preserving their order.
	 */
	private static Collection<DynamicVO> buscaNotasVendaMais(Collection<DynamicVO> notas) {
	
		Collection<DynamicVO> notasVendaMais = new ArrayList<>();
	
		for (DynamicVO cabVO : notas)
			if (ehNotaVendaMais(cabVO, EntityFacadeFactory.getDWFFacade()))
				notasVendaMais.add(cabVO);
	
		return notasVendaMais;
	
	}

	/**
	 * Queues a cancellation for the note: NUCHAVE is the note number, ORIGEM "E", method POST, at
	 * most 10 attempts. processaEventoFilaIntegracao later sends it.
	 */
	private static void adicionaCancelamentoNaFilaIntegracao(EntityFacade dwfFacade, BigDecimal nuNota)
            throws Exception {
		DynamicVO filaIntegracaoVendaMaisVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("FilaIntegracaoVendaMais");
		filaIntegracaoVendaMaisVO.setProperty("NUCHAVE", nuNota);
		filaIntegracaoVendaMaisVO.setProperty("OPERACAO", TipoProcessoFilaIntegracaoEnum.CANCELAMENTO.getOperacao());
		filaIntegracaoVendaMaisVO.setProperty("ORIGEM", "E");
		filaIntegracaoVendaMaisVO.setProperty("METODO", HttpRequestBuilder.HttpMethod.POST.toString());
		// QTDMAX is the attempt limit that atualizaEventoFilaIntegracao compares with QTD.
		filaIntegracaoVendaMaisVO.setProperty("QTDMAX", BigDecimal.valueOf(10));
		dwfFacade.createEntity("FilaIntegracaoVendaMais", (EntityVO) filaIntegracaoVendaMaisVO);
	
	}
	
	/**
	 * Processes one queued integration event. It GETs the query URL of the event's type, builds
	 * the payload from the returned queries, calls the path stored in OPERACAO with the stored
	 * METODO, and records the result on the event. If the query step fails, nothing is sent and
	 * the event is left untouched.
	 */
	public static void processaEventoFilaIntegracao(DynamicVO eventoVO) throws Exception {

		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("nuNota", eventoVO.asBigDecimal("NUCHAVE").toString());
		queryParameters.put("sasId", SASComm.getId());

		// The enum is looked up by the stored OPERACAO text; it supplies the query URL and decides
		// the payload shape.
		TipoProcessoFilaIntegracaoEnum tipoProcessoFilaIntegracaoEnum = TipoProcessoFilaIntegracaoEnum
				.buscaPorOperacao(eventoVO.asString("OPERACAO"));

		// nuNota travels as a query parameter on both calls, unlike processaRequestVendaMais,
		// which removes it for the second one.
		Response queryResponse = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(),
				tipoProcessoFilaIntegracaoEnum.getUrlApi(), HttpRequestBuilder.HttpMethod.GET.name(), null,
				queryParameters);

		// A failed query step does not increment QTD, so such failures do not use up attempts.
		if (queryResponse.isOk()) {
			String operacao = eventoVO.asString("OPERACAO");
			String metodo = eventoVO.asString("METODO");
            // OPERACAO is used directly as the API path, e.g. "operationException/return" for
            // returns.
            Response response = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(), operacao, metodo,
                    montaPaylodFilaIntegracao(tipoProcessoFilaIntegracaoEnum, queryResponse), queryParameters);
			atualizaEventoFilaIntegracao(response, eventoVO);
		}
	}

	/**
	 * Records an attempt on the event: QTD + 1, status code and raw response. A 2xx marks it "S"
	 * and then triggers the return renegotiation. A failure keeps it pending until QTD reaches
	 * QTDMAX, when it becomes "E". With QTDMAX 10, the tenth failure gives QTD 10, not below 10,
	 * so the status becomes "E".
	 */
	private static void atualizaEventoFilaIntegracao(Response response, DynamicVO eventoVO) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// QTD must hold a number; the increment is done on the stored value.
		BigDecimal qtdTentativas = (eventoVO.asBigDecimal("QTD")).add(new BigDecimal(1));

		eventoVO.setProperty("QTD", qtdTentativas);
		eventoVO.setProperty("STATUSCODE", BigDecimal.valueOf(response.getStatus()));
		eventoVO.setProperty("RESPOSTA", response.getResponse());

		// Any 2xx counts as success here, unlike the checks for exactly 200 elsewhere.
		if (HttpStatusCodes.isSuccess(response.getStatus())) {

			eventoVO.setProperty("STATUS", "S");
			dwfFacade.saveEntity("FilaIntegracaoVendaMais", (EntityVO) eventoVO);

			// Runs after the event is saved as successful; it does nothing unless the operation is
			// a return.
			renegociacaoDevolucaoVendaMais(eventoVO);

		} else {
			BigDecimal qtdTentativasMax = eventoVO.asBigDecimal("QTDMAX");
            // Below the limit the row is saved with its status unchanged, so it is picked up
            // again.
            if (qtdTentativas.compareTo(qtdTentativasMax) < 0) {
                dwfFacade.saveEntity("FilaIntegracaoVendaMais", (EntityVO) eventoVO);
            } else {
                eventoVO.setProperty("STATUS", "E");
                dwfFacade.saveEntity("FilaIntegracaoVendaMais", (EntityVO) eventoVO);
            }
		}
	}
	
	/**
	 * Blocks reuse of an authorization: if the note's origin order has an authorization code that
	 * appears in a cancelled-note record and the hub reports it as "CAPTURED", CORE_E01192 is
	 * thrown. When any link, row or record is missing, nothing is checked.
	 */
	static void validaAuthorizationVendaMais(BigDecimal nuNota) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finderCompraVendaVariosPedido = new FinderWrapper("CompraVendavariosPedido",
				"NUNOTA = ?", new Object[] { nuNota });
        Collection<DynamicVO> retornoFinderCompraVendaVariosPedido = dwfEntityFacade
                .findByDynamicFinderAsVO(finderCompraVendaVariosPedido);
		Boolean isEmptyCompraVendaVariosPedido = retornoFinderCompraVendaVariosPedido.isEmpty();
		// Only the first order link, the first extension row and the first cancelled record are
		// considered.
		if (!isEmptyCompraVendaVariosPedido) {
			DynamicVO compraVendaVariosPedidosVo = (DynamicVO) retornoFinderCompraVendaVariosPedido.iterator().next();
			FinderWrapper finderCabecalhoNotaVendaMais = new FinderWrapper("CabecalhoNotaVendaMais",
					"NUNOTA = ?", new Object[] { compraVendaVariosPedidosVo.asBigDecimal("NUNOTAORIG") });
			Collection<DynamicVO> retornoFinderCabecalhoNotaVendaMais = dwfEntityFacade
					.findByDynamicFinderAsVO(finderCabecalhoNotaVendaMais);
			Boolean isEmptyCabecalhoNotaVendaMais = retornoFinderCabecalhoNotaVendaMais.isEmpty();
			if (!isEmptyCabecalhoNotaVendaMais) {
				DynamicVO cabecalhoNotaVendaMaisVo = (DynamicVO) retornoFinderCabecalhoNotaVendaMais.iterator().next();
				// Cancelled records are matched by authorization code, not by note, so a code
				// reused on another note is found too.
				FinderWrapper finderNotaCanceladaVendaMais = new FinderWrapper("NotaCanceladaVendaMais",
						"CODAUTORIZACAOVENDAMAIS = ?", new Object[] { cabecalhoNotaVendaMaisVo.asString("CODAUTORIZACAOVENDAMAIS") });
				Collection<DynamicVO> retornoFinderNotaCanceladaVendaMais = dwfEntityFacade
						.findByDynamicFinderAsVO(finderNotaCanceladaVendaMais);
				Boolean isEmptyNotaCanceladaVendaMais = retornoFinderNotaCanceladaVendaMais.isEmpty();
				if (!isEmptyNotaCanceladaVendaMais) {
					DynamicVO notaCanceladaVendaMaisVo = (DynamicVO) retornoFinderNotaCanceladaVendaMais.iterator().next();
					Map<String, String> queryParameters = new HashMap<>();
					queryParameters.put("sasId", SASComm.getId());
					queryParameters.put("authorizationCode", notaCanceladaVendaMaisVo.asString("CODAUTORIZACAOVENDAMAIS"));
                    // GET "authorization" with the code asks the hub for that authorization's
                    // current status.
                    Response response = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(),
                            PATH_API_AUTHORIZATION, "GET", null, queryParameters);
					if (response.getStatus() == 200) {
                        AuthorizationGetResponseDto authorizationGetResponseDto = new Gson().fromJson(response.getResponse(), AuthorizationGetResponseDto.class);
						// Any status other than "CAPTURED" is accepted.
						if ("CAPTURED".equals(authorizationGetResponseDto.getStatus())) {
                            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01192", new IllegalArgumentException("Código de autorização Venda Mais já foi utilizado."));    
						}
					} else if ((response.getStatus() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST
                            && response.getErrorMessage() != null
                            && response.getErrorMessage().toLowerCase().contains("connection refused")) ||
                            (response.getStatus() == HttpStatusCodes.STATUS_CODE_NOT_FOUND
                            && response.getResponse() != null
                            && response.getResponse().toLowerCase().contains("default backend"))
                            || (response.getResponse().toLowerCase().contains("html"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07761",
                                    new Exception("Serviço Venda Mais indisponível."));
					} else {
						ResponseErrorVendaMais responseError = new Gson().fromJson(response.getResponse(),
								ResponseErrorVendaMais.class);
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07760", new Exception(responseError.getError()));
					}
				}
			}
		}
	           	
 	}

	/**
	 * Copies the note's authorization and operation codes into a new NotaCanceladaVendaMais row;
	 * the extension row itself is left unchanged.
	 */
	private static void adicionaCancelamentoNotaVendaMais(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception {	
		
		PersistentLocalEntity cabecalhoNotaVendaMais = dwfFacade.findEntityByPrimaryKey("CabecalhoNotaVendaMais", nuNota);		
		DynamicVO cabecalhoNotaVendaMaisVO = (DynamicVO) cabecalhoNotaVendaMais.getValueObject();		
		String codigoAutorizacao = cabecalhoNotaVendaMaisVO.asString("CODAUTORIZACAOVENDAMAIS");
		String codigoOperacao = cabecalhoNotaVendaMaisVO.asString("CODOPERACAOVENDAMAIS");
		
		// A new row is created on every call, so cancelling the same note twice gives two records.
		DynamicVO cancelamentoNotaVendaMaisVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaCanceladaVendaMais");
		cancelamentoNotaVendaMaisVO.setProperty("NUNOTA", nuNota);
		cancelamentoNotaVendaMaisVO.setProperty("CODAUTORIZACAOVENDAMAIS", codigoAutorizacao);
		cancelamentoNotaVendaMaisVO.setProperty("CODOPERACAOVENDAMAIS", codigoOperacao);
		dwfFacade.createEntity("NotaCanceladaVendaMais", (EntityVO) cancelamentoNotaVendaMaisVO);
		
	}

	/**
	 * Starts the return flow for a return note in one transaction: it creates the return's
	 * extension row and queues a DEVOLUCAO event. Failures are printed, not thrown.
	 */
	public static void devolucaoVendaMais(BigDecimal nuNota) throws Exception {
	
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
	
			hnd.execWithTX(new JapeSession.TXBlock() {
	
						@Override
						public void doWithTx() throws Exception {
							criaRegistroDevolucaoCabecalhoNotaVendaMais(nuNota);
							adicionaDevolucaoNaFilaIntegracao(nuNota);
						}
	
					});
	
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			JapeSession.close(hnd);
		}
	
	}

	/**
	 * Creates a new extension row for the return with TIPMOV "D", ESTORNADO "N" and approval time
	 * now; it does not look for an existing row.
	 */
	private static void criaRegistroDevolucaoCabecalhoNotaVendaMais(BigDecimal nuNota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNotaVendaMais");

		vo.setProperty("NUNOTA", nuNota);
		vo.setProperty("TIPMOV", "D");
		vo.setProperty("ESTORNADO", "N");
		vo.setProperty("DHAPROVACAO", TimeUtils.getNow());

		dwfEntityFacade.createEntity("CabecalhoNotaVendaMais", (EntityVO) vo);
	
	}

	/**
	 * Queues the return with the same defaults as a cancellation: ORIGEM "E", POST, at most 10
	 * attempts.
	 */
	private static void adicionaDevolucaoNaFilaIntegracao(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO integracaoVendaMaisVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("FilaIntegracaoVendaMais");

		integracaoVendaMaisVO.setProperty("NUCHAVE", nuNota);
		integracaoVendaMaisVO.setProperty("OPERACAO", TipoProcessoFilaIntegracaoEnum.DEVOLUCAO.getOperacao());
		integracaoVendaMaisVO.setProperty("ORIGEM", "E");
		integracaoVendaMaisVO.setProperty("METODO", HttpRequestBuilder.HttpMethod.POST.toString());
		integracaoVendaMaisVO.setProperty("QTDMAX", BigDecimal.valueOf(10));

		dwfFacade.createEntity("FilaIntegracaoVendaMais", (EntityVO) integracaoVendaMaisVO);
	
	}

	/**
	 * After a successful return event, stores the hub's exceptionCode as the return's operation
	 * code. It then renegotiates all of the return note's titles and reassigns the new payable
	 * installments to the partner. Events of other operations are ignored.
	 */
	public static void renegociacaoDevolucaoVendaMais(DynamicVO eventoVO) throws Exception {

		// Only the return operation path triggers this; cancellation events end after the status
		// update.
		if ("operationException/return".equals(eventoVO.asString("OPERACAO"))) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject jsonResponse = new JsonParser().parse(eventoVO.asString("RESPOSTA")).getAsJsonObject();
	        BigDecimal nuNota = eventoVO.asBigDecimal("NUCHAVE");
	        // RESPOSTA must be a JSON object with "exceptionCode"; the code is stored only if the
	        // return already has an extension row.
	        registraCodigoOperacaoCabecalhoNotaVendaMais(nuNota, jsonResponse.get("exceptionCode").getAsString());
			// Every title of the return note is renegotiated, with no filter on RECDESP or
			// DESDOBRAMENTO.
			FinderWrapper finderFinanceiro = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota });
			Collection<DynamicVO> financeirosVo = dwfEntityFacade.findByDynamicFinderAsVO(finderFinanceiro);
			
			try {
				List<DynamicVO> novosFinVOs = new ArrayList<>();
				Collection<PersistentLocalEntity> finOrigem = new ArrayList<>();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
	
				// Same clone-and-collect scheme as renegociacaoVendaMais: one new installment per
				// original title, with NUFIN cleared.
				for (DynamicVO financeiroVO : financeirosVo) {
					DynamicVO buildClone = financeiroVO.buildClone();
					buildClone.setProperty("NUFIN", null);
					novosFinVOs.add(buildClone);
	
					Financeiro titulo = new DadosRenegociacao.Financeiro(financeiroVO.asBigDecimal("NUFIN"),
							financeiroVO.asBigDecimal("VLRJURO"), financeiroVO.asBigDecimal("VLRMULTA"));
					dadosRenegociacao.addTitOriginal(titulo);
					finOrigem.add(dwfFacade.findEntityByPrimaryKey("Financeiro", financeiroVO.asBigDecimal("NUFIN")));
				}
	
				dadosRenegociacao.setNureneg(BigDecimal.ZERO);
				dadosRenegociacao.setDescontoMultasJuros(0);
				dadosRenegociacao.setManterNossoNumero(false);
				dadosRenegociacao.setRenegContatoDif(false);
				dadosRenegociacao.setAtualizaMetas(false);
				dadosRenegociacao.setTitsParcelados(novosFinVOs);
	
				RenegociacaoHelper renegociacaoHelper = new RenegociacaoHelper();
				renegociacaoHelper.setDadosRenegociacao(dadosRenegociacao);
				renegociacaoHelper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
				renegociacaoHelper.renegociar(finOrigem);
	
				BigDecimal codigoParceiro = buscaCredencial().getPartnerId();
	
				// Here the new installments are payables (RECDESP -1), the opposite of the sale
				// flow.
				FinderWrapper findData = new FinderWrapper("Financeiro",
						null,
                        "(this.NURENEG = ?) AND this.RECDESP = -1 AND this.DESDOBRAMENTO <> 0 ",
						new Object[] { dadosRenegociacao.getNureneg() });
	
				findData.setMaxResults(-1);
	
				Collection<DynamicVO> nuFinsParaProcessar = dwfEntityFacade.findByDynamicFinderAsVO(findData);
				for (DynamicVO finVO : nuFinsParaProcessar) {
	
					// Set again for each installment before its save.
					JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
	
					PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
							new Object[] { finVO.asBigDecimal("NUFIN") });
					finVO.setProperty("CODPARC", codigoParceiro);
	
					// Each new installment gets a link row to the return note with its nosso
					// número.
					criaRegistroFinanceiroVendaMais(dwfEntityFacade, finVO.asBigDecimal("NUFIN"), nuNota,
							finVO.asString("NOSSONUM"), new BigDecimal(1));
					finEntity.setValueObject((EntityVO) finVO);
	
				}
	
			} catch (Exception e) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07796", new IllegalArgumentException(e.getMessage(),e));
			}
		}
	}
	
	/**
	 * Stores an operation code on the note's existing extension row; when no row exists, nothing
	 * is written.
	 */
	private static void registraCodigoOperacaoCabecalhoNotaVendaMais(BigDecimal nuNota, String operationCode) throws Exception {
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderCabecalhoNotaVendaMais = new FinderWrapper("CabecalhoNotaVendaMais",
				"NUNOTA = ? ", new Object[] { nuNota });
		Collection<DynamicVO> retornoFinderCabecalhoNotaVendaMais = dwfEntityFacade
				.findByDynamicFinderAsVO(finderCabecalhoNotaVendaMais);
		Boolean isEmpty = retornoFinderCabecalhoNotaVendaMais.isEmpty();

		// Only the first matching row is updated.
		if (!isEmpty) {
			DynamicVO vo = retornoFinderCabecalhoNotaVendaMais.iterator().next();
			vo.setProperty("NUNOTA", nuNota);
			vo.setProperty("CODOPERACAOVENDAMAIS", operationCode);
			dwfEntityFacade.saveEntity("CabecalhoNotaVendaMais", (EntityVO) vo);
		}

	}

	/**
	 * Builds the body for a queued event from the hub's queries: both types send "operationCode",
	 * and returns also send "returnAmount". For example,
	 * {"operationCode":{"codoperacaovendamais":"X1","vlrnota":"250.00"}} gives
	 * {"operationCode":"X1","returnAmount":"250.00"}. Other event types get an empty object.
	 */
	private static JsonObject montaPaylodFilaIntegracao(TipoProcessoFilaIntegracaoEnum tipoProcessoFilaIntegracaoEnum,
			Response queryResponse) {

		JsonObject bodyJson;
        JsonElement queryJsonElement = new JsonParser().parse(queryResponse.getResponse().toString());
        JsonObject queryJsonObject = queryJsonElement.getAsJsonObject();
		JsonObject payload = new JsonObject();
		// The keys are lower case because buildJsonFromColumns lowercases column labels;
		// "operationCode" must come from a single-row query so it is an object.
		bodyJson = buscaInfoQueryVendaMais(queryJsonObject);

		// Values are sent as strings, since buildJsonFromColumns stores every column as text.
		if (tipoProcessoFilaIntegracaoEnum.equals(TipoProcessoFilaIntegracaoEnum.DEVOLUCAO)) {
			payload.addProperty("operationCode", bodyJson.getAsJsonObject("operationCode")
                    .get("codoperacaovendamais").getAsString());
			payload.addProperty("returnAmount",
                    bodyJson.getAsJsonObject("operationCode").get("vlrnota").getAsString());

		} else if (tipoProcessoFilaIntegracaoEnum.equals(TipoProcessoFilaIntegracaoEnum.CANCELAMENTO)) {
			payload.addProperty("operationCode", bodyJson.getAsJsonObject("operationCode")
                    .get("codoperacaovendamais").getAsString());
		}

		return payload;
	}
	
	/**
	 * True when the note itself (CabecalhoNota, not its extension row) has TIPMOV "V".
	 */
	private static boolean eTipoMovimentacaoVenda(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity cabecalhoNotaVendaMais = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		DynamicVO cabecalhoNotaVendaMaisVO = (DynamicVO) cabecalhoNotaVendaMais.getValueObject();
		return "V".equals(cabecalhoNotaVendaMaisVO.asString("TIPMOV"));
	}
	
	/**
	 * Collects the data the extension screen shows for one renegotiated installment: partner,
	 * original title, nosso número, current due date, operation code and the latest extension's
	 * dates. Problems are returned as an "errorMsg" attribute rather than thrown.
	 */
	public static Element getInfosProrrogacaoVencimento(Element params) throws Exception {
		Element info = new Element("info");

		// A null params element, or a missing or zero nuReneg or desdob, stops here with a
		// localized message.
		if (params == null || BigDecimal.ZERO.compareTo(XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuReneg"))==0
                || BigDecimal.ZERO.compareTo(XMLUtils.getAttributeAsBigDecimalOrZero(params, "desdob"))==0) {

            XMLUtils.addAttributeElement(info, "errorMsg",
                    I18nServerSideBundle.getString("erroNuRenegDesdobNaoEncontrado", VendaMaisHelper.class));

			return info;
		}

		BigDecimal nuReneg = XMLUtils.getAttributeAsBigDecimal(params, "nuReneg");
		BigDecimal desdob = XMLUtils.getAttributeAsBigDecimal(params, "desdob");
		DynamicVO finVo = null;
		DynamicVO cabVMVo = null;
        CredencialVendaMais credencialVendaMais = null;

		try {
            // Looks for the original receivable (RECDESP 0) of that renegotiation and installment;
            // desdob is compared as an int.
            FinderWrapper finder = new FinderWrapper("Financeiro",
                    " RECDESP = 0 AND NURENEG = ? AND DESDOBRAMENTO = ? ",
                    new Object[] { nuReneg, desdob.intValue() });
            finder.setMaxResults(1);
			Collection<DynamicVO> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

			if (!financeiros.iterator().hasNext()) {
                XMLUtils.addAttributeElement(info, "errorMsg",
                        I18nServerSideBundle.getString("erroTitOrigemNaoEncontrado", VendaMaisHelper.class));
			
                return info;
		
			}

			finVo = financeiros.iterator().next();

			// A title without NUNOTA gives a null header, and the operation code attribute is then
			// omitted.
			cabVMVo = findCabecalhoVendaMaisByFindWrapper(finVo.asBigDecimal("NUNOTA"));
			credencialVendaMais = buscaCredencial();
            // info is replaced here, so an error after this point is attached to the new element,
            // and one before it to the initial element.
            info = buildInfoProrrogacaoVenc(finVo, cabVMVo);
			addDadosProrrogacao(info, finVo.asBigDecimal("NUFIN"));
        } catch (Exception e) {
			e.printStackTrace();
			XMLUtils.addAttributeElement(info, "errorMsg", e.getMessage());
		}

		return info;
	}
	
	/**
	 * Returns the data the client needs to create the pending extension expense: original NUFIN,
	 * base due date, new due date and extension sequence. A missing title or pending extension
	 * becomes an "errorMsg" property.
	 */
	public static JsonObject getInfosCriacaoDespesaProrrogacao(final BigDecimal nuReneg, final BigDecimal desdobramento)
			throws Exception {
		JsonObject responseBody = new JsonObject();
		try {
			DynamicVO finVo = buscaTituloOriginal(nuReneg, desdobramento);
			BigDecimal nuFin = finVo.asBigDecimal("NUFIN");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The lowest-sequence pending extension of the original title is the one offered
			// first.
			FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais",
					" NUFIN = ? AND PENDENTECRIARDESP = 'S' ", new Object[] { nuFin });
			finder.setOrderBy("SEQUENCIA ASC");
			Collection<DynamicVO> prorrogVoList = dwfFacade.findByDynamicFinderAsVO(finder);

			if (prorrogVoList.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07764", new Exception(I18nServerSideBundle.getString("erroTitOrigemNaoEncontrado", VendaMaisHelper.class)));
			}

			DynamicVO prorrogVo = (DynamicVO) prorrogVoList.iterator().next();

			if (!Objects.equals(prorrogVo.asString("PENDENTECRIARDESP"), "S")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07764", new Exception(I18nServerSideBundle.getString("erroTitOrigemNaoEncontrado", VendaMaisHelper.class)));
			}

			// The base date is the due date before this extension, so the expense covers only the
			// days this extension adds.
			Timestamp vencimentoBase = buscaDataBaseVencimentoAnterior(dwfFacade, finVo,prorrogVo.asBigDecimal("SEQUENCIA"));

			responseBody.addProperty("nroUnico", nuFin);
			responseBody.addProperty("dtVenc", TimeUtils.formataYYYYMMDD(vencimentoBase));
			responseBody.addProperty("nvDtVenc", TimeUtils.formataYYYYMMDD(prorrogVo.asTimestamp("NVDTVENC")));
			responseBody.addProperty("seqProrrog", prorrogVo.asBigDecimal("SEQUENCIA"));

		} catch (Exception e) {
			e.printStackTrace();
			responseBody.addProperty("errorMsg", e.getMessage());
		}

		return responseBody;
	}
	
	/**
	 * Finds the due date in force before the given extension: among completed, non-pending
	 * extensions with a lower sequence, ordered ascending, it returns the NVDTVENC of the first,
	 * i.e. the lowest sequence. With none it returns the title's own DTVENC. Example: completed
	 * sequences 1 and 2 and pending 3 give sequence 1's new date.
	 */
	private static Timestamp buscaDataBaseVencimentoAnterior(EntityFacade dwfFacade, DynamicVO finVo,
			BigDecimal sequencia) throws Exception {
		// Pending extensions are excluded, so earlier extensions still waiting for their expense
		// are not used as a base.
		FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais",
				"this.NUFIN = ? AND this.SEQUENCIA < ? AND this.PRORROGADO = 'S' AND this.PENDENTECRIARDESP = 'N'",
				new Object[] { finVo.asBigDecimal("NUFIN"), sequencia });

		finder.setOrderBy("SEQUENCIA ASC");

		Collection<DynamicVO> prorrogacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (prorrogacoes.isEmpty()) {
			return finVo.asTimestamp("DTVENC");
		}

		// The isEmpty check above guarantees an element, so the final DTVENC return is reached
		// only through that check.
		Iterator<DynamicVO> it = prorrogacoes.iterator();
		if (it.hasNext()) {
			DynamicVO prorrogacaoAnteriorVo = it.next();
			return prorrogacaoAnteriorVo.asTimestamp("NVDTVENC");
		}

		return finVo.asTimestamp("DTVENC");
	}
	
	/**
	 * Returns the first title matching the where clause, or null when none matches.
	 */
	private static DynamicVO getFinanceiroOrigem(final String where, final Object[] args,
			int maxResults) throws Exception {
		final Collection<DynamicVO> financeiros = findFinanceiroByFinderWrapper(where, args, maxResults);

		if (financeiros.isEmpty()) {
			return null;
		}

		return financeiros.iterator().next();
	}

	/**
	 * A maxResults of zero or below leaves the finder's default limit in place.
	 */
	private static Collection<DynamicVO> findFinanceiroByFinderWrapper(String where, Object[] args,
			int maxResults) throws Exception {
		FinderWrapper finder = new FinderWrapper("Financeiro", where, args);
		// Callers pass 1, so one row at most is loaded.
		if (maxResults > 0) {
			finder.setMaxResults(maxResults);
		}

		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
	
	/**
	 * Turns a title and its extension row into the "info" XML. Transient extension fields are
	 * filled first, so the current due date reflects the latest extension. Either argument may be
	 * null, and its attributes are then omitted.
	 */
	private static Element buildInfoProrrogacaoVenc(DynamicVO finVo, DynamicVO cabVo)
			throws Exception {
		Element info = new Element("info");

		if (finVo != null) {
			// Adds PRORROGADO, NVDTVENC and related transient values to finVo before they are read
			// below.
			VendaMaisHelper.fillProrrogFieldsInFinVO(finVo);

            XMLUtils.addAttributeElement(info, "codParc", finVo.asBigDecimal("CODPARC"));
            XMLUtils.addAttributeElement(info, "descParc", finVo.asString("Parceiro.NOMEPARC"));
            XMLUtils.addAttributeElement(info, "nroUnico", finVo.asBigDecimal("NUFIN"));
            XMLUtils.addAttributeElement(info, "desdob", finVo.asString("DESDOBRAMENTO"));
            XMLUtils.addAttributeElement(info, "nossoNum", finVo.asString("NOSSONUM"));

			// An extended title shows its latest new due date; otherwise its original DTVENC.
			Timestamp dtVenc = "S".equals(finVo.asString("PRORROGADO")) ? finVo.asTimestamp("NVDTVENC")
					: finVo.asTimestamp("DTVENC");
            XMLUtils.addAttributeElement(info, "dtVencAtual", TimeUtils.formataYYYYMMDD(dtVenc));
		}

		if (cabVo != null) {
            XMLUtils.addAttributeElement(info, "codOperVM", cabVo.asString("CODOPERACAOVENDAMAIS"));
		}

		return info;
	}
	
	/**
	 * Adds the latest extension's (highest SEQUENCIA) date and new due date to info; a title never
	 * extended gets neither attribute.
	 */
	private static void addDadosProrrogacao(Element info, BigDecimal nuFin) throws Exception {
        FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais",
                " NUFIN = ? AND SEQUENCIA = (SELECT MAX(PROR.SEQUENCIA) FROM TGFPRORVM PROR WHERE PROR.NUFIN = ?) ",
                new Object[] { nuFin, nuFin });

		Collection<DynamicVO> prorrogsVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (!prorrogsVO.isEmpty()) {
			DynamicVO prorrogVo = (DynamicVO) prorrogsVO.iterator().next();
            XMLUtils.addAttributeElement(info, "dtPror", TimeUtils.formataYYYYMMDD(prorrogVo.asTimestamp("DTPROR")));
			XMLUtils.addAttributeElement(info, "nvDtVenc",
					TimeUtils.formataYYYYMMDD(prorrogVo.asTimestamp("NVDTVENC")));
		}
	}

	/**
	 * Returns null for a null or zero note number without a lookup; otherwise the extension row by
	 * primary key.
	 */
	private static DynamicVO findCabecalhoVendaMaisByFindWrapper(BigDecimal nuNota) throws Exception {
		if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) == 0) {
			return null;
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVMVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNotaVendaMais", nuNota);

		return cabVMVo;
	}

    /**
     * Builds the extension request body: GET "query/operationExtension" for the title, runs the
     * queries locally, takes the "extendOperation" object and adds newDueDate. That query must be
     * single-row so it becomes an object.
     */
    private static JsonObject buildExtendOperationPayload(BigDecimal nuFin, String newDueDate) throws Exception {
		Map<String, String> queryParameters = buildDefaultQueryParameters();
		queryParameters.put("nuFin", String.valueOf(nuFin));

        Response queryResponse = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(), "query/operationExtension",
                HttpRequestBuilder.HttpMethod.GET.name(), null, queryParameters);

		// validateServiceAndThrow always throws, so the parsing below runs only for a successful
		// query.
		if (!queryResponse.isOk())
			validateServiceAndThrow(queryResponse);

        JsonElement queryJsonElement = new JsonParser().parse(queryResponse.getResponse().toString());
        JsonObject queryJsonObject = queryJsonElement.getAsJsonObject();
        // A local failure of this query leaves the key absent, and the following addProperty then
        // fails inside requestExpirationExtension's generic catch.
        JsonObject extensionPayload = buscaInfoQueryVendaMais(queryJsonObject).getAsJsonObject("extendOperation");
		extensionPayload.addProperty("newDueDate", newDueDate);
		return extensionPayload;
	}
	
	/**
	 * Extends an installment's due date: it asks the hub for an exception code, stores a local
	 * extension row, then applies the follow-up step (expense pending, fee update, or due-date
	 * update). It always returns a JSON object: status 200 with the codes and step on success, or
	 * an error object.
	 */
	public static JsonObject requestExpirationExtension(ExpirationExtensionDTO expExtDto) {
		JsonObject response;
        try {
            CredencialVendaMais credencialVendaMais = buscaCredencial();
            JsonObject extendOperationBody = buildExtendOperationPayload(expExtDto.getNuFin(), expExtDto.getNewDueDate());
            // The hub call happens before any local write; if saving fails afterwards, the hub has
            // accepted the extension but the client gets the generic 500 answer.
            String exceptionCode = callRequestExpirationExtension(extendOperationBody);
            expExtDto.setExceptionCode(exceptionCode);
            // The pending-expense flag is decided while saving, from the fee and product rules in
            // deveCriarDespesaProrrogacao.
            DynamicVO prorrogVO = saveExpirationExtension(expExtDto, credencialVendaMais);
            
			response = new JsonObject();
			response.addProperty("statusResponse", HttpStatusCodes.STATUS_CODE_OK);
			response.addProperty("exceptionCode", exceptionCode);
			response.addProperty("seqProrrog", prorrogVO.asBigDecimal("SEQUENCIA"));
            JsonObject statusPassoProrrogacao = processaStatusPassoProrrogacao(EntityFacadeFactory.getDWFFacade(), expExtDto,
                    credencialVendaMais, prorrogVO);
			response.add("statusPassoProrrogacao", statusPassoProrrogacao);
			
		} catch (VendaMaisApiRequestException e) {
			// Request errors carry a message for errorResponse and an empty serviceResponse.
			response = buildErrorResponse(e.getStatusCode(), "", e.getMessage());

		} catch (VendaMaisApiResponseException e) {
			// Non-200 hub answers pass the hub's raw body back as serviceResponse.
			response = buildErrorResponse(e.getStatusCode(), e.getMessage(), "");
		
		} catch (Exception e) {
			// Every other failure, local or remote, is reported as 500 with the localized
			// "unavailable" message.
			response = buildErrorResponse(HttpStatusCodes.STATUS_CODE_SERVER_ERROR, "",
                    I18nServerSideBundle.getString("erroVendaMaisIndisponivel", VendaMaisHelper.class));
		
		}
		return response;
	}

    /**
     * POSTs the extension body to "operationException/extension" and returns the hub's
     * exceptionCode. A null response raises a 204 request exception, and any status other than 200
     * raises a response exception with that status and body.
     */
    private static String callRequestExpirationExtension(JsonObject body) throws Exception {
        Map<String, String> queryParams = buildDefaultQueryParameters();
        Response responseBody = RequestUtil.callRequest(USEHUB, getUrlHubVendaMais(),
				"operationException/extension", HttpRequestBuilder.HttpMethod.POST.name(), body, queryParams);

		// Checked before any field of the response is read.
		if (responseBody == null)
			throw new VendaMaisApiRequestException(HttpStatusCodes.STATUS_CODE_NO_CONTENT, 
                    I18nServerSideBundle.getString("erroRetornoParcCredVazio", VendaMaisHelper.class));

		// Only 200 is accepted; a 201 would be treated as an error.
		if (responseBody.getStatus() != HttpStatusCodes.STATUS_CODE_OK)
			throw new VendaMaisApiResponseException(responseBody.getStatus(), responseBody.getResponse());

		return getExceptionCode(responseBody);
	}

	/**
	 * Decides the follow-up after an extension is saved. A pending expense returns
	 * CRIAR_DESPESA_PRORROGACAO for the client to call criaDespesaProrrogacao. An open title of a
	 * product without anticipation, whose new due date is more than 30 days after approval, gets
	 * its fee and due date updated (TAXA_ATUALIZADA). Any other open title gets only a new due
	 * date, and the result is still SEM_ALTERACAO.
	 */
	public static JsonObject processaStatusPassoProrrogacao(EntityFacade dwfFacade, 
			ExpirationExtensionDTO expExtDto, CredencialVendaMais credencial, DynamicVO prorrogVo) throws Exception {
		
		JsonObject statusJson = new JsonObject();

		 // A pending expense returns before any session is opened or any title is changed.
		 if (Objects.equals(prorrogVo.asString("PENDENTECRIARDESP"), "S")) {
			 statusJson.addProperty("status", "CRIAR_DESPESA_PRORROGACAO");
			 return statusJson;
		 }
		
		 SessionHandle hnd = null;
		 try {
			 hnd = JapeSession.open();
			 // The new due date string must be yyyy-MM-dd; it becomes a Timestamp at midnight.
			 Timestamp novoVencimento = Timestamp.valueOf(LocalDate.parse(expExtDto.getNewDueDate(), DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay());
		
			 // An open title with a long extension is charged on the title itself;
			 // saveExpirationExtension sends the settled-title case to an expense instead.
			 if (deveAtualizarTaxaDoTituloRenegociadoSemAntecipacao(dwfFacade, expExtDto.getTicketNumber(), credencial.getProductType(), novoVencimento)) {
				 BigDecimal valorAdicional = atualizaTaxaEDataVencTituloRenegociado(dwfFacade, expExtDto, credencial);
				 statusJson.addProperty("status", "TAXA_ATUALIZADA");
				 statusJson.addProperty("additionalValue", String.valueOf(valorAdicional));
				 return statusJson;
                 }

			 // Only open titles (no DHBAIXA) get the due-date update; settled ones are left as
			 // they are.
			 if (deveAtualizarVencimentoDoTituloRenegociadoSemAntecipacao(expExtDto.getTicketNumber())) {
				 atualizaDataVencTituloRenegociado(dwfFacade, expExtDto, credencial);
                }
			 // Returned whether or not the due date was updated.
			 statusJson.addProperty("status", "SEM_ALTERACAO");
			
			 return statusJson;
		 } finally {
			 JapeSession.close(hnd);
		 }
		
	}

	/**
	 * Raises the renegotiated title's fee by the variable fee for the extended days and moves its
	 * due date. Example: VLRDESDOB 1000, variableFee 3, 20 extended days give 3/30 × 20 × 1000 /
	 * 100 = 20.00, so CARTAODESC 50 becomes 70.00. Returns the added amount.
	 */
	public static BigDecimal atualizaTaxaEDataVencTituloRenegociado(EntityFacade dwfFacade,
			ExpirationExtensionDTO expExtDto, CredencialVendaMais credencial) throws Exception {
	       	
		DynamicVO tituloOriginalVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", expExtDto.getNuFin());
		DynamicVO prorrogacaoVm = buscaUltimaProrrogacao(dwfFacade, expExtDto.getNuFin());
		// With increment 0 the latest new due date stays as is on weekdays and moves to Monday on
		// Saturday or Sunday.
		Timestamp novoVencimento = buscaProximoDiaUtil(prorrogacaoVm.asTimestamp("NVDTVENC"), 0);
		// The extension just saved is the newest row, so skipping it yields the due date in force
		// before this extension.
		Timestamp vencimentoBase = buscaDataBaseVencimento(dwfFacade, expExtDto.getNuFin(), tituloOriginalVo.asTimestamp("DTVENC"));
		DynamicVO tituloRenegociadoVo = buscaTituloRenegociado(expExtDto.getTicketNumber());
		// Uses the renegotiated title's value and the no-anticipation formula only, matching the
		// guard in processaStatusPassoProrrogacao.
		BigDecimal valorAdicional = calculaTaxaProrrogacaoSemAntecipacao(tituloRenegociadoVo, vencimentoBase, novoVencimento, credencial.getVariableFee());
		BigDecimal valorAtualizado = tituloRenegociadoVo.asBigDecimal("CARTAODESC").add(valorAdicional);
        // The new due date is the latest extension date plus the credential's receive days, added
        // through TimeUtils.add.
        Timestamp dtVencAtualizada = new Timestamp(TimeUtils.add(prorrogacaoVm.asTimestamp("NVDTVENC").getTime(),
				credencial.getDaysReceive().intValue(), 5));
		
		JapeWrapper finDAO = JapeFactory.dao("Financeiro");
        // Fee and due date are written in two separate updates of the same title.
        finDAO.prepareToUpdateByPK(tituloRenegociadoVo.asBigDecimal("NUFIN")).set("CARTAODESC", valorAtualizado)
				.update();
        finDAO.prepareToUpdateByPK(tituloRenegociadoVo.asBigDecimal("NUFIN")).set("DTVENC",
                buscaProximoDiaUtil(dtVencAtualizada, 0)).update();
		
		return valorAdicional;
	}
	
	/**
	 * Moves only the renegotiated title's due date to the latest extension date plus receive days,
	 * pushed past weekends; the fee is left unchanged.
	 */
	public static void atualizaDataVencTituloRenegociado(EntityFacade dwfFacade, ExpirationExtensionDTO expExtDto, CredencialVendaMais credencial) throws Exception {
		DynamicVO prorrogacaoVm = buscaUltimaProrrogacao(dwfFacade, expExtDto.getNuFin());		
		DynamicVO tituloRenegociadoVo = buscaTituloRenegociado(expExtDto.getTicketNumber());
        Timestamp dtVencAtualizada = new Timestamp(TimeUtils.add(prorrogacaoVm.asTimestamp("NVDTVENC").getTime(),
				credencial.getDaysReceive().intValue(), 5));
		JapeWrapper finDAO = JapeFactory.dao("Financeiro");
        finDAO.prepareToUpdateByPK(tituloRenegociadoVo.asBigDecimal("NUFIN")).set("DTVENC",
                buscaProximoDiaUtil(dtVencAtualizada, 0)).update();
	}
	
    /**
     * Every hub call carries this installation's SAS id; callers add their own parameters to the
     * returned map.
     */
    private static Map<String, String> buildDefaultQueryParameters() {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("sasId", SASComm.getId());

		return queryParameters;
	}
	
	/**
	 * Extracts "exceptionCode" from a 200 response. An empty body or a missing or empty code
	 * raises a 204 request exception with the localized "empty return" message.
	 */
	private static String getExceptionCode(Response responseBody) {

		if (StringUtils.isEmpty(responseBody.getResponse())) {
			throw new VendaMaisApiRequestException(HttpStatusCodes.STATUS_CODE_NO_CONTENT, I18nServerSideBundle.getString("erroRetornoParcCredVazio", VendaMaisHelper.class));
		}

                JsonObject response = (JsonObject) new JsonParser().parse(responseBody.getResponse().toString());

		// The check is done on the JSON element before getAsString, so a missing property does not
		// reach the conversion.
		if (StringUtils.isEmpty(response.get("exceptionCode"))) {
			throw new VendaMaisApiRequestException(HttpStatusCodes.STATUS_CODE_NO_CONTENT, I18nServerSideBundle.getString("erroRetornoParcCredVazio", VendaMaisHelper.class));
		}

		return response.get("exceptionCode").getAsString();
	}
	
	/**
	 * Creates the local extension row for a confirmed hub extension: the hub's exception code as
	 * CODPROR, PRORROGADO "S", the current user, the new due date, the current time, and whether
	 * an expense is still to be created.
	 */
	private static DynamicVO saveExpirationExtension(ExpirationExtensionDTO expExtDto, CredencialVendaMais credencial)
			throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        DynamicVO prorrogVo;
		try {
			hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

            DynamicVO tituloOriginalVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
                    expExtDto.getNuFin());
            // Called before the new row exists, so buscaDataBaseVencimento skips the latest row
            // that was already stored.
            Timestamp vencimentoBase = buscaDataBaseVencimento(dwfEntityFacade, expExtDto.getNuFin(),
                    tituloOriginalVo.asTimestamp("DTVENC"));
            // Parsed as a date only (yyyy-MM-dd).
            Timestamp novoVencimento = TimeUtils.toDateTimestamp(expExtDto.getNewDueDate(), "yyyy-MM-dd");
            boolean pendenteCriarDespesa = deveCriarDespesaProrrogacao(dwfEntityFacade, expExtDto.getTicketNumber(),
                    credencial, vencimentoBase, novoVencimento);

            // SEQUENCIA is not set here; requestExpirationExtension reads it from the returned VO.
            prorrogVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProrrogacaoVendaMais");
			prorrogVo.setProperty("NUFIN", expExtDto.getNuFin());
			prorrogVo.setProperty("CODPROR", expExtDto.getExceptionCode());
			prorrogVo.setProperty("PRORROGADO", "S");
			prorrogVo.setProperty("CODUSUPROR", AuthenticationInfo.getCurrent().getUserID());
			prorrogVo.setProperty("NVDTVENC", novoVencimento);
			prorrogVo.setProperty("DTPROR", TimeUtils.getNow());
			// "S" here makes processaStatusPassoProrrogacao return CRIAR_DESPESA_PRORROGACAO and
			// lets criaDespesaProrrogacao act on this row.
			prorrogVo.setProperty("PENDENTECRIARDESP", pendenteCriarDespesa ? "S" : "N");
			dwfEntityFacade.createEntity("ProrrogacaoVendaMais", (EntityVO) prorrogVo);

        } finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return prorrogVo;
	}
	
    /**
     * All error answers share this shape: statusResponse, the raw hub body in serviceResponse, and
     * a local message in errorResponse.
     */
    private static JsonObject buildErrorResponse(int status, String response, String msgError) {
		JsonObject json = new JsonObject();
		json.addProperty("statusResponse", status);
		json.addProperty("serviceResponse", response);
		json.addProperty("errorResponse", msgError);

		return json;
	}
	
	/**
	 * Fills extension fields on a title VO: payable titles (RECDESP -1) are looked up as extension
	 * expenses, any other RECDESP as renegotiated receivables.
	 */
	public static void fillProrrogFieldsInFinVO(final DynamicVO finVO) throws Exception {
        if (BigDecimal.valueOf(-1L).compareTo(finVO.asBigDecimal("RECDESP")) == 0) {
            fillProrrogFieldsDespFin(finVO);
		} else {
			fillProrrogFieldsRecFin(finVO);
		}
	}
	
	/**
	 * For a renegotiated receivable, copies the latest extension of its original title (same
	 * NURENEG and DESDOBRAMENTO, RECDESP 0) onto the VO, and flags PENDENTECRIARDESP "S" when any
	 * extension of that original is waiting for its expense.
	 */
	private static void fillProrrogFieldsRecFin(final DynamicVO finVO) throws Exception {
        if (BigDecimal.ZERO.compareTo(finVO.asBigDecimalOrZero("NURENEG")) == 0
				|| StringUtils.isEmpty(finVO.asString("DESDOBRAMENTO"))) {
			return;
		}

		// Enabled before the extension fields below are set on the VO.
		finVO.setAceptTransientProperties(true);
        // A title with no NURENEG or no DESDOBRAMENTO returned above, so both values are present
        // here.
        DynamicVO finOrigVo = getFinanceiroOrigem(" RECDESP = 0 AND NURENEG = ? AND DESDOBRAMENTO = ? ",
                new Object[] { finVO.asBigDecimalOrZero("NURENEG"), finVO.asString("DESDOBRAMENTO") }, 1);

		if (finOrigVo != null) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuFin = finOrigVo.asBigDecimal("NUFIN");

            // MAX(SEQUENCIA) picks the latest extension; a title never extended keeps its own
            // values.
            FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais",
                    " NUFIN = ? AND SEQUENCIA = (SELECT MAX(PROR2.SEQUENCIA) FROM TGFPRORVM PROR2 WHERE PROR2.NUFIN = ?)",
                    new Object[] { nuFin, nuFin });
			finder.setMaxResults(1);
          
			Collection<DynamicVO> prorrogsVO = dwfFacade.findByDynamicFinderAsVO(finder);
			if (!prorrogsVO.isEmpty()) {
				DynamicVO prorrogVO = (DynamicVO) prorrogsVO.iterator().next();
				fillProrrogFields(finVO, prorrogVO);
			}

            // Checks all extensions of the original, not only the latest.
            if (prorrogacaoEstaPendenteDeCriarDespesaFinanceira(dwfFacade, nuFin)) {
				finVO.setProperty("PENDENTECRIARDESP", "S");
			}
		}
	}

	/**
	 * For an extension expense, copies the extension row whose NUFINDESP is this title's NUFIN
	 * onto the VO.
	 */
	private static void fillProrrogFieldsDespFin(final DynamicVO finVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
        // updateNuDespesaNaProrrog is what sets NUFINDESP, so only expenses created by
        // criaDespesaProrrogacao are found.
        FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais", " NUFINDESP = ? ",
                new Object[] { nuFin });
		finder.setMaxResults(1);

		Collection<DynamicVO> prorrogsVO = dwfFacade.findByDynamicFinderAsVO(finder);
		if (!prorrogsVO.isEmpty()) {
			DynamicVO prorrogVO = (DynamicVO) prorrogsVO.iterator().next();
			fillProrrogFields(finVO, prorrogVO);
		}

        if (prorrogacaoEstaPendenteDeCriarDespesaFinanceira(dwfFacade, nuFin)) {
			finVO.setProperty("PENDENTECRIARDESP", "S");
		}
	}

	/**
	 * True when the title has at least one extension with PENDENTECRIARDESP "S".
	 */
	private static Boolean prorrogacaoEstaPendenteDeCriarDespesaFinanceira(EntityFacade dwfFacade, BigDecimal nuFin)
			throws Exception {
        FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais", " NUFIN = ? AND PENDENTECRIARDESP = 'S' ",
                new Object[] { nuFin, nuFin });
		finder.setMaxResults(1);

		Collection<DynamicVO> prorrogsVO = dwfFacade.findByDynamicFinderAsVO(finder);

		return !prorrogsVO.isEmpty();
	}

	/**
	 * Copies the five extension fields as they are, including nulls.
	 */
	private static void fillProrrogFields(DynamicVO finVO, DynamicVO prorrogVO) {
		finVO.setProperty("CODPROR", prorrogVO.getProperty("CODPROR"));
		finVO.setProperty("PRORROGADO", prorrogVO.getProperty("PRORROGADO"));
		finVO.setProperty("CODUSUPROR", prorrogVO.getProperty("CODUSUPROR"));
		finVO.setProperty("DTPROR", prorrogVO.getProperty("DTPROR"));
		finVO.setProperty("NVDTVENC", prorrogVO.getProperty("NVDTVENC"));
	}
	
	/**
	 * Creates the payable expense for a pending extension. In one transaction it charges the
	 * partner fee for the extended days on the original title, due on the next business day after
	 * today, and links the new NUFIN to the extension row, clearing its pending flag. Returns the
	 * new NUFIN.
	 */
	public static BigDecimal criaDespesaProrrogacao(final BigDecimal nuFin, final BigDecimal seqProrrog)
			throws Exception {
		SessionHandle hnd = JapeSession.open();
		// Set inside the TXBlock, because the anonymous class cannot assign a local variable.
		final AtomicReference<BigDecimal> novoNufinRef = new AtomicReference<>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Fetched before the transaction, so a hub failure leaves nothing started.
			final CredencialVendaMais credencial = buscaCredencial();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // Requires a completed extension with this exact sequence; anything not marked
                    // pending is rejected with CORE_E07797.
                    DynamicVO prorrogacaoVm = VendaMaisHelper.buscaProrrogacao(dwfFacade, nuFin, seqProrrog);
                    if (!Objects.equals(prorrogacaoVm.asString("PENDENTECRIARDESP"), "S")) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07797", 
                                new IllegalArgumentException("Não deve ser gerado uma despesa financeira neste cenário."));

                    }
                    DynamicVO tituloOriginalVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
                    // Increment 1: tomorrow, moved to Monday if it falls on a weekend, e.g. Friday
                    // gives Monday.
                    Timestamp vencDesp = VendaMaisHelper.buscaProximoDiaUtil(new Timestamp(new Date().getTime()), 1);
                    // The base skips the latest extension, so the fee covers the period from the
                    // previous due date to this extension's new date.
                    Timestamp vencimentoBase = VendaMaisHelper.buscaDataBaseVencimento(dwfFacade, nuFin,

                            tituloOriginalVo.asTimestamp("DTVENC"));

                    EntityDAO finDAO = dwfFacade.getDAOInstance("Financeiro");
                    DynamicVO novoFinVO = (DynamicVO) finDAO.getDefaultValueObjectInstance();
                    // References cleared on the default VO leave no linked entities from the
                    // template.
                    novoFinVO.clearReferences();
                    novoFinVO.setProperty("NUNOTA", null);
                    novoFinVO.setProperty("NUMNOTA", tituloOriginalVo.asBigDecimal("NUMNOTA"));

                    // The extension accounts apply only when the credential has a
                    // financialExtension section; otherwise the entity defaults stay.
                    FinanceiroProrrogacaoVendaMais financeiroProrrogacaoVendaMais = credencial.getFinancialExtension();
                    if (Objects.nonNull(financeiroProrrogacaoVendaMais)) {
                        novoFinVO.setProperty("CODPROJ", financeiroProrrogacaoVendaMais.getProjectId());
                        novoFinVO.setProperty("CODCTABCOINT", financeiroProrrogacaoVendaMais.getBankAccountId());
                        novoFinVO.setProperty("CODNAT", financeiroProrrogacaoVendaMais.getNatureExpenseId());
                        novoFinVO.setProperty("CODCENCUS", financeiroProrrogacaoVendaMais.getResultCenterId());
                        novoFinVO.setProperty("CODTIPTIT", financeiroProrrogacaoVendaMais.getTitleTypeId());

                        DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
                                financeiroProrrogacaoVendaMais.getBankAccountId());
                        // The bank code is copied from the configured bank account when that
                        // account exists.
                        if (contaVO != null) {
                            novoFinVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
                        }
                    }

                    novoFinVO.setProperty("ORIGEM", "F");
                    novoFinVO.setProperty("VENDAMAIS", "S");
                    novoFinVO.setProperty("CODPARC", credencial.getPartnerId());
                    novoFinVO.setProperty("CODEMP", tituloOriginalVo.asBigDecimal("CODEMP"));
                    novoFinVO.setProperty("DESDOBRAMENTO", tituloOriginalVo.asString("DESDOBRAMENTO"));
                    novoFinVO.setProperty("NOSSONUM", tituloOriginalVo.asString("NOSSONUM"));
                    // RECDESP -1 makes it a payable, which fillProrrogFieldsInFinVO routes to
                    // fillProrrogFieldsDespFin.
                    novoFinVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
                    novoFinVO.setProperty("PROVISAO", "N");
                    novoFinVO.setProperty("DTVENC", vencDesp);
                    novoFinVO.setProperty("DTNEG", new Timestamp(new Date().getTime()));
                    novoFinVO.setProperty("DTENTSAI", new Timestamp(new Date().getTime()));
                    novoFinVO.setProperty("HISTORICO", VendaMaisHelper.montaHistoricoProrrogacao(
                            tituloOriginalVo.asBigDecimal("NUMNOTA"), tituloOriginalVo.asString("DESDOBRAMENTO")));
                    // The fee uses the original title's VLRDESDOB and the product-type formula of
                    // calculaTaxaProrrogacao.
                    novoFinVO.setProperty("VLRDESDOB", VendaMaisHelper.calculaTaxaProrrogacao(tituloOriginalVo,
                            vencimentoBase, prorrogacaoVm.asTimestamp("NVDTVENC"), credencial));
                    PersistentLocalEntity novoFinEntity = dwfFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
                    // NUFIN is read from the created entity, since the VO built above had none.
                    novoNufinRef.set(((DynamicVO) novoFinEntity.getValueObject()).asBigDecimal("NUFIN"));
                    // Linking in the same transaction clears the pending flag together with the
                    // creation of the expense.
                    VendaMaisHelper.updateNuDespesaNaProrrog(nuFin, seqProrrog, novoFinEntity);

                }
            });
			return (BigDecimal) novoNufinRef.get();
        } finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Decides whether a new extension needs a separate expense. With a zero fee it never does;
     * with anticipation it always does; without anticipation it does only when the renegotiated
     * title is already settled and the new due date is more than 30 days after approval. An open
     * title in that case gets its own fee raised instead.
     */
    private static Boolean deveCriarDespesaProrrogacao(EntityFacade dwfFacade, String nossoNum,
			CredencialVendaMais credencialVendaMais, Timestamp vencimentoBase, Timestamp novoVencimento)
            throws Exception {		
    	
		DynamicVO tituloRenegociadoVo = buscaTituloRenegociado(nossoNum);
		BigDecimal taxaVendaMais = calculaTaxaProrrogacao(tituloRenegociadoVo, vencimentoBase, novoVencimento, credencialVendaMais);
		
		// Example: a zero fee, as when base and new date coincide, gives false whatever the
		// product type.
		if(taxaVendaMais.compareTo(BigDecimal.ZERO) == 0)
			return false;

		// Anticipation products charge every non-zero extension as an expense, regardless of
		// settlement or grace.
		if(credencialVendaMais.getProductType().isWithAnticipation())
			return true;
		
        Timestamp dataAprovacao = buscaDataAprovacaoDoFinanceiro(dwfFacade, tituloRenegociadoVo.asBigDecimal("NUFIN"));
	    boolean ehTituloBaixado = tituloRenegociadoVo.asTimestamp("DHBAIXA") != null;
        // Both conditions are needed: a settled title past the 30-day limit.
        return ehTituloBaixado && dataAprovacaoEhMaiorQueDiasParaProrrogarSemAntecipacao(dataAprovacao, novoVencimento);
	  
	}

	/**
	 * True only for products without anticipation whose renegotiated title is still open and whose
	 * new due date is more than 30 days after approval.
	 */
	private static Boolean deveAtualizarTaxaDoTituloRenegociadoSemAntecipacao(EntityFacade dwfFacade, String nossoNum,
            TipoProdutoEnum tipoProduto, Timestamp novoVencimento) throws Exception {

		  if(tipoProduto.isWithAnticipation()) return false;
			
	      DynamicVO tituloRenegociadoVo = buscaTituloRenegociado(nossoNum);
	      Timestamp dataAprovacao = buscaDataAprovacaoDoFinanceiro(dwfFacade, tituloRenegociadoVo.asBigDecimal("NUFIN"));
		  boolean ehTituloBaixado = tituloRenegociadoVo.asTimestamp("DHBAIXA") != null;

          // The mirror of deveCriarDespesaProrrogacao's last check: open titles take the fee
          // themselves, settled ones get an expense.
          return !ehTituloBaixado
                  && dataAprovacaoEhMaiorQueDiasParaProrrogarSemAntecipacao(dataAprovacao, novoVencimento);
    }

	/**
	 * True when the renegotiated title has no DHBAIXA, i.e. it is not settled.
	 */
	private static Boolean deveAtualizarVencimentoDoTituloRenegociadoSemAntecipacao(String nossoNum) throws Exception {
	       DynamicVO tituloRenegociadoVo = buscaTituloRenegociado(nossoNum);
	       return Objects.isNull(tituloRenegociadoVo.asTimestamp("DHBAIXA"));
	}	
    
    /**
     * Finds the renegotiated receivable (RECDESP 1) carrying the nosso número, or null.
     */
    private static DynamicVO buscaTituloRenegociado(String nossoNum) throws Exception {
        return getFinanceiroOrigem(" RECDESP = 1 AND NOSSONUM = ? ",
                new Object[] { nossoNum }, 1);
	}
	
	/**
	 * Finds the original receivable (RECDESP 0) for a renegotiation and installment, or null.
	 */
	private static DynamicVO buscaTituloOriginal(BigDecimal nuReneg, BigDecimal desdobramento) throws Exception {
		
        return getFinanceiroOrigem(" RECDESP = 0 AND NURENEG = ?  AND DESDOBRAMENTO = ? ",
                new Object[] { nuReneg, desdobramento }, 1);
	}

	/**
	 * Strictly greater: exactly 30 days gives false, 31 gives true.
	 */
	private static Boolean dataAprovacaoEhMaiorQueDiasParaProrrogarSemAntecipacao(Timestamp dataAprovacao, Timestamp novoVencimento) {
		return TimeUtils.getDifference(dataAprovacao, novoVencimento) > DIAS_PARA_PRORROGAR_SEM_ANTECIPACAO_E_NAO_CRIAR_DESPESA;
	}
	
	/**
	 * Reads the note's approval date for a title through its link row (TGFFINVM to TGFCABVM). No
	 * row raises CORE_E07761 naming the title.
	 */
	private static Timestamp buscaDataAprovacaoDoFinanceiro(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet resultSet = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT CABVM.DHAPROVACAO FROM TGFCABVM CABVM ");
			nativeSql.appendSql(" INNER JOIN TGFFINVM FINVM ON FINVM.NUNOTA = CABVM.NUNOTA ");
			nativeSql.appendSql(" WHERE FINVM.NUFIN = :NUFIN ");
			nativeSql.setNamedParameter("NUFIN", nuFin);
						
            try (ResultSet result = nativeSql.executeQuery()) {
				// Only the first row is used when a title is linked to several notes.
				if (!result.next()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07761", new Exception(
                            String.format("Não existe data de aprovação para o financeiro %s.", nuFin)));
				}
				
				return result.getTimestamp(1);
			} 
			
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Returns the completed extension with this sequence, or throws CORE_E07797 when there is
	 * none.
	 */
	private static DynamicVO buscaProrrogacao(EntityFacade dwfFacade, BigDecimal nuFin, BigDecimal seqProrrog) throws Exception {
		FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais",
                "this.NUFIN = ? AND this.PRORROGADO  = 'S' AND this.SEQUENCIA = ? ",
                new Object[] { nuFin, seqProrrog });
		finder.setMaxResults(1);
		Collection<DynamicVO> prorrogacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (prorrogacoes.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07797",  new IllegalArgumentException(
                    String.format("Não existe uma prorrogação ativa para o Financeiro: %s.", nuFin)));
		}
		return prorrogacoes.iterator().next();
	}
	
	/**
	 * Returns the completed extension with the highest sequence, or throws CORE_E07797 when the
	 * title has none.
	 */
	private static DynamicVO buscaUltimaProrrogacao(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais",
                "this.NUFIN = ? AND this.PRORROGADO  = 'S'",
                new Object[] { nuFin });
		// Descending order with one result selects the newest extension.
		finder.setOrderBy("SEQUENCIA DESC");
		finder.setMaxResults(1);

		Collection<DynamicVO> prorrogacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (prorrogacoes.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07797",  new IllegalArgumentException(
                    String.format("Não existe uma prorrogação ativa para o Financeiro: %s.", nuFin)));
		}
		return prorrogacoes.iterator().next();
	}
	
    /**
     * Adds incremento days, then moves forward past Saturday and Sunday only; the time of day is
     * kept. Examples: Saturday with 0 gives Monday, Wednesday with 0 gives Wednesday, Friday with
     * 1 gives Monday.
     */
    public static Timestamp buscaProximoDiaUtil(Timestamp data, int incremento) {
		Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(data.getTime());
        cal.add(Calendar.DAY_OF_MONTH, incremento);
        // Uses the default time zone of Calendar.getInstance to decide the weekday.
        while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new Timestamp(cal.getTimeInMillis());
	}
	
    /**
     * Text of the expense history, with the note number and installment inserted.
     */
    private static String montaHistoricoProrrogacao(BigDecimal numnota, String desdobramento) {
		return String.format("Despesa gerada com origem na Prorrogação da Nota %s Parcela %s.", numnota, desdobramento);
	}

	/**
	 * Returns the due date before the latest extension: the new date of the second-newest
	 * extension, or the original due date when there are fewer than two. Example: sequences 1
	 * (date A) and 2 (date B) give A; only sequence 1 gives the original DTVENC.
	 */
	private static Timestamp buscaDataBaseVencimento(EntityFacade dwfFacade, BigDecimal nuFin, Timestamp dtVencOriginal)
			throws Exception {
                FinderWrapper finder = new FinderWrapper("ProrrogacaoVendaMais",
                "this.NUFIN = ? AND this.PRORROGADO = 'S'",
                new Object[] { nuFin });
		finder.setOrderBy("SEQUENCIA DESC");

		Collection<DynamicVO> prorrogacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (prorrogacoes.isEmpty()) {
			return dtVencOriginal;
		}

		Iterator<DynamicVO> it = prorrogacoes.iterator();
		// The newest row is skipped because it is the extension whose added days are being priced.
		it.next(); // Skip last prorrog
		if (it.hasNext()) {
			DynamicVO penultima = (DynamicVO) it.next();
			return penultima.asTimestamp("NVDTVENC");
		}

		return dtVencOriginal;
	}
	
	/**
	 * Chooses the extension fee formula by product type; both charge per day from base to new
	 * date, with no flat part and no grace period.
	 */
	private static BigDecimal calculaTaxaProrrogacao(DynamicVO finVO, Timestamp vencimentoBase,
			Timestamp novoVencimento, CredencialVendaMais credencialVendaMais) {
		
		if(credencialVendaMais.getProductType().isWithAnticipation()) {
			return calculaTaxaProrrogacaoComAntecipacao(finVO, vencimentoBase, novoVencimento, credencialVendaMais.getAnticipationFee());
		}
			
		return calculaTaxaProrrogacaoSemAntecipacao(finVO, vencimentoBase, novoVencimento, credencialVendaMais.getVariableFee());
	
	}

    /**
     * Anticipation fee for the extension days. Example: 15 days, fee 1.5, VLRDESDOB 1000 give 0.05
     * × 15 × 1000 / 100 = 7.50.
     */
    private static BigDecimal calculaTaxaProrrogacaoComAntecipacao(DynamicVO finVO, Timestamp vencimentoBase,
            Timestamp novoVencimento, BigDecimal taxaFixa) {
		BigDecimal diasOperacionais = new BigDecimal(TimeUtils.getDifference(vencimentoBase, novoVencimento));

        BigDecimal taxaAntecipacao = taxaFixa.divide(BigDecimal.valueOf(30), BigDecimalUtil.MATH_CTX);
        BigDecimal taxaDiasOperacionais = diasOperacionais.multiply(taxaAntecipacao, BigDecimalUtil.MATH_CTX);
        BigDecimal taxaValorDesdobramento = taxaDiasOperacionais.multiply(finVO.asBigDecimal("VLRDESDOB"));
		return taxaValorDesdobramento.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);

	}
	
    /**
     * Variable fee for the extension days, without the 30-day grace used at renegotiation.
     * Example: 20 days, variableFee 3, VLRDESDOB 1000 give 0.1 × 20 × 1000 / 100 = 20.00.
     */
    private static BigDecimal calculaTaxaProrrogacaoSemAntecipacao(DynamicVO finVO, Timestamp vencimentoBase,
            Timestamp novoVencimento, BigDecimal taxaVariavel) {
		BigDecimal diasOperacionais = new BigDecimal(TimeUtils.getDifference(vencimentoBase, novoVencimento));
		BigDecimal taxaDiaria = taxaVariavel.divide(BigDecimal.valueOf(30), BigDecimalUtil.MATH_CTX);
		BigDecimal taxaDias = diasOperacionais.multiply(taxaDiaria, BigDecimalUtil.MATH_CTX);
		BigDecimal valorBruto = taxaDias.multiply(finVO.asBigDecimal("VLRDESDOB"));
				
		return valorBruto.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
	}
	
    /**
     * Stores the expense NUFIN on the extension row (key NUFIN plus SEQUENCIA) and sets
     * PENDENTECRIARDESP to "N". After this, getInfosCriacaoDespesaProrrogacao no longer offers it,
     * and another call for the same sequence fails the pending check.
     */
    private static void updateNuDespesaNaProrrog(BigDecimal nuFin, BigDecimal seqProrrog,
			PersistentLocalEntity novoFinEntity) throws Exception {
		DynamicVO despesaVO = (DynamicVO) novoFinEntity.getValueObject();
		JapeWrapper prorrogDAO = JapeFactory.dao("ProrrogacaoVendaMais");
        prorrogDAO.prepareToUpdateByPK(nuFin, seqProrrog).set("NUFINDESP", despesaVO.asBigDecimal("NUFIN"))
				.set("PENDENTECRIARDESP", "N").update();
	}
	
}
