package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import com.google.gson.Gson;
import com.meldaria.util.JdbcUtils;
import java.sql.ResultSet;
import javax.ejb.FinderException;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.modelcore.comercial.serasa.ProcessadorSerasa;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import java.io.Reader;
import java.sql.Clob;
import java.util.Arrays;
import java.sql.SQLException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import java.util.Locale;
import br.com.meldaria.modelcore.metadata.FieldOption;
import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import br.com.meldaria.modelcore.util.ConfigUtils;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.jdom.Element;
import meldaria.crypt.Base64;
import java.rmi.RemoteException;
import java.util.TreeMap;
import javax.ejb.EJBException;

public class ConsultaSerasaSPBean implements SessionBean {
	/**
	 * Set only by setSessionContext and read only by throwsMGEExceptionRollingBack, so the
	 * container must inject it before any entry point can report a failure with rollback.
	 */
	private SessionContext context;

	private static final String RESOURCEID_CONFIG = "configuracao.serasa";
	private static final String RESOURCEID_CONFIG_GLOBAL = "configuracao.serasa.sup";

    /**
     * Instance state shared by two steps of one consultation: buildParametersUrl sets it from the
     * global configuration key "homologacao" (true only for "S"), and consultaUrlSerasa reads it
     * to choose the endpoint. The value stays on the bean instance until the next
     * buildParametersUrl call overwrites it.
     */
    private boolean homologacao;

	private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat HHmmss = new SimpleDateFormat("HHmmss");
	/**
	 * Day/month/year format used by consultar for the consultation and expiry dates, by buildCard
	 * for the birth date and by formatField for entity type 0 fields without the "H" user type.
	 */
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat MMYYYY = new SimpleDateFormat("MM/yyyy");
	/**
	 * Date-and-time variant chosen by formatField when a date field has user type "H", and used
	 * for the consultation timestamp in the header block.
	 */
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Maps a field name to the number of layout columns its form field occupies; buildForm reads
	 * it by metadata name and turns a missing entry or 0 into 1. The same map is passed for the
	 * general-information form, the extra bureau forms and the share-capital form of the
	 * company-structure section.
	 */
	private static final Map<String, Integer> COLUMNS_FIELDS_TGFINGR = new HashMap<String, Integer>();

	static {

		COLUMNS_FIELDS_TGFINGR.put("NRUTRG", 3);
		COLUMNS_FIELDS_TGFINGR.put("DTUTRG", 3);
		COLUMNS_FIELDS_TGFINGR.put("NIRE", 3);
		COLUMNS_FIELDS_TGFINGR.put("CIDADE", 3);

		COLUMNS_FIELDS_TGFINGR.put("UF", 3);
		COLUMNS_FIELDS_TGFINGR.put("CEP", 3);
		COLUMNS_FIELDS_TGFINGR.put("NRFAX", 2);

		COLUMNS_FIELDS_TGFINGR.put("FONECOM", 2);
		COLUMNS_FIELDS_TGFINGR.put("DATAULTATCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("VRCAPSOCCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("VRCAPREACS", 3);
		COLUMNS_FIELDS_TGFINGR.put("VRCAPAUTCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("DESCDNACS", 3);
		COLUMNS_FIELDS_TGFINGR.put("DESCDCRAOCS", 3);
		COLUMNS_FIELDS_TGFINGR.put("DESCPARCS", 3);

		COLUMNS_FIELDS_TGFINGR.put("PERCIMPORT", 2);
		COLUMNS_FIELDS_TGFINGR.put("PERCEXPORT", 2);
		COLUMNS_FIELDS_TGFINGR.put("PERCEXPORT", 2);
		COLUMNS_FIELDS_TGFINGR.put("OPCAOTRIBUTARIA", 3);
		COLUMNS_FIELDS_TGFINGR.put("CNAE", 3);

		COLUMNS_FIELDS_TGFINGR.put("CODSERASA", 3);
		COLUMNS_FIELDS_TGFINGR.put("NUMEMPREGADOS", 3);
		COLUMNS_FIELDS_TGFINGR.put("NROFILIAIS", 3);
		COLUMNS_FIELDS_TGFINGR.put("NRODEPENDENTES", 3);
	}

	// COLUMNS GRID
	private static final Map<String, Integer> COLUMNS_COLSPAN = new HashMap<>();

	// Lista de Colunas Agrupadora
	private static final List<String> LIST_COLUMN_GROUP = new ArrayList<>();

	static {
		LIST_COLUMN_GROUP.add("ANOCONS");
	}

	/**
	 * Numeric fields that formatField prints with BigDecimal.toString instead of currency
	 * formatting, so a count such as 12 is shown as "12" and not with two decimals. Both
	 * buildGrid, buildForm and Custom.asStringCustom consult this list by field name.
	 */
	private final static List<String> LIST_FIELD_NOT_FORMAT_TO_NUMBER = new ArrayList<>();

	static {
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QUANTIDADE");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDRESUMO");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("VARA");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("NROFILIAIS");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("NUMEMPREGADOS");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("NRODEPENDENTES");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("SITCPF");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDETOTAL");
		LIST_FIELD_NOT_FORMAT_TO_NUMBER.add("QTDE");
	}

	/**
	 * Fields that buildGrid leaves out of the grid cells while still visiting them on every row,
	 * so that a footer reducer registered under the same name can read the value; their totals
	 * appear only in the footer.
	 */
	private final static List<String> COLUNMS_FOOTER = new ArrayList<>();

	static {
		COLUNMS_FOOTER.add("QTDREFERENCIA");
		COLUNMS_FOOTER.add("QTDPENDENCIA");
		COLUNMS_FOOTER.add("VALORTOTAL");
		COLUNMS_FOOTER.add("TOTDEB");
		COLUNMS_FOOTER.add("QTDOCOR");
		COLUNMS_FOOTER.add("QTDACOES");
		COLUNMS_FOOTER.add("QTDPROTESTO");
		COLUNMS_FOOTER.add("VALOR");
		COLUNMS_FOOTER.add("QTDEOCORR");
	}

	/**
	 * Turns a market-relationship index code into a 1..10 scale that montaRetornoRelato feeds to
	 * mapValues(value, 1, 10, -180, 0) for the gauge angle. Example: "M2" maps to 6, and
	 * (6-1)*180/9-180 gives -80; "SR" maps to 1 and gives -180.
	 */
	private final static Map<String, Integer> INDICE_TO_VALUE = new HashMap<>();
	static {
		INDICE_TO_VALUE.put("SR", 1);
		INDICE_TO_VALUE.put("B1", 2);
		INDICE_TO_VALUE.put("B2", 3);
		INDICE_TO_VALUE.put("B3", 4);
		INDICE_TO_VALUE.put("B4", 4);
		INDICE_TO_VALUE.put("M1", 5);
		INDICE_TO_VALUE.put("M2", 6);
		INDICE_TO_VALUE.put("M3", 7);
		INDICE_TO_VALUE.put("M4", 7);
		INDICE_TO_VALUE.put("A1", 8);
		INDICE_TO_VALUE.put("A2", 9);
		INDICE_TO_VALUE.put("A3", 10);
		INDICE_TO_VALUE.put("A4", 10);
	}

	/**
	 * Field name to formatting rule applied by buildForm after the value is formatted; the only
	 * rule handled is "cpfcnpj", which passes the value through StringUtils.formataCgcCpf.
	 */
	private final static Map<String, String> FORMAT_FIELDS = new HashMap<>();

	static {
		FORMAT_FIELDS.put("DOCUMENTO", "cpfcnpj");
	}

	/**
	 * Prefills a new or existing Parceiro form from the latest still-valid consultation; the work
	 * happens only when the body carries "loadRecordsRequest", otherwise the response is left
	 * untouched.
	 */
	public void importarDadosParceiroSerasaToJson(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
			if (request != null) {
				// The true flag selects the partner path, which resolves address, neighbourhood
				// and city codes and builds a Parceiro value object.
				this.getDadosImportacaoSerasa(dwfEntityFacade, jdbc, ctx, true);
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prospect counterpart of importarDadosParceiroSerasaToJson; same session handling, but it
	 * builds a ParceiroProspect value object with textual address fields.
	 */
	public void importarDadosProspectSerasaToJson(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
			if (request != null) {
				this.getDadosImportacaoSerasa(dwfEntityFacade, jdbc, ctx, false);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects "loadRecordsRequest", "fieldsFilter" and a boolean "insertionMode" in the body; the
	 * last is read with getAsBoolean, so it must be present. In insertion mode the lookup key is
	 * the filter's CPFCNPJ, otherwise CODPARC or CODPAP; when no valid consultation exists, no
	 * save response is written at all.
	 */
	private void getDadosImportacaoSerasa(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, ServiceContext ctx,
			boolean isParceiro) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
		JsonElement fieldsFilter = JsonUtils.getJsonElement(requestBody, "fieldsFilter");
		boolean isInsertion = JsonUtils.getJsonElement(requestBody, "insertionMode").getAsBoolean();

		DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest) DatasetUtils.Request
				.fromJson(DatasetUtils.LoadRecordsRequest.class, request);

		loadRecordsRequest.standAlone = false;

		BigDecimal codParc = null;
		BigDecimal codProspect = null;
		String cpfCnpj = null;

		// When fieldsFilter is not an array, all three keys stay null and getUltConsulta falls
		// through to its document branch with a null document.
		if (fieldsFilter.isJsonArray()) {
			JsonArray fields = fieldsFilter.getAsJsonArray();
			// An empty filter array is rejected with a code that depends on the flag: CORE_E03511
			// for partners, CORE_E03510 for prospects.
			if (fields.getAsJsonArray().size() == 0) {

				if (isParceiro) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03511",
							new Exception("Parceiro não informado no filtro."));
				}

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03510",
						new Exception("Prospect não informado no filtro."));

			}

			// Only the first filter entry is read; further entries are ignored.
			JsonObject field = fields.iterator().next().getAsJsonObject();
			if (isInsertion) {
				cpfCnpj = JsonUtils.getString(field, "CPFCNPJ");
			} else {
				if (isParceiro) {
					codParc = JsonUtils.getBigDecimal(field, "CODPARC");
				} else {
					codProspect = JsonUtils.getBigDecimal(field, "CODPAP");
				}

			}
		}

		// getUltConsulta gives codParc precedence over codProspect and both over the document, so
		// exactly one of them decides which consultation is used.
		BigDecimal nuConsulta = this.getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);

		if (!BigDecimalUtil.isEmpty(nuConsulta)) {

			// The general-information row shares the consultation number as its key; the dotted
			// path AnaliseCreditoSerasa.DOCUMENTO read later reaches the related consultation
			// header through this value object.
			DynamicVO dadosVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InformacaoGeralSerasa",
					new Object[] { nuConsulta });

			DadosConsulta dados = new DadosConsulta();

			// May insert rows: for partners it resolves or creates address, neighbourhood and city
			// records, for prospects the state record, before the value object is built from the
			// resulting codes.
			dados.preparaDadosConsulta(dadosVO, isParceiro, jdbc, dwfEntityFacade);

			DynamicVO vo = null;
			String entityName = null;

			if (isParceiro) {
				vo = this.buildParceiroVO(dwfEntityFacade, dadosVO, dados);
				entityName = "Parceiro";
			} else {
				vo = this.buildProspectVO(dwfEntityFacade, dadosVO, dados);
				entityName = "ParceiroProspect";
			}

			// The value object is never persisted here; it is populated as a detached record and
			// returned to the client as a one-element save response so the form can show it.
			Collection<DynamicVO> registros = this.buildListDynamicVO(dwfEntityFacade, vo, entityName);

			DatasetUtils.buildSaveResponse(ctx, loadRecordsRequest, registros);
		}
	}

	/**
	 * Naming rule: RAZAO is cut to its first 40 characters (a 55-character name keeps characters
	 * 0..39). When RAZAO and NOMEFANTASIA are both null but NOME exists, NOME fills both the
	 * corporate name and the partner name; otherwise the possibly empty truncated RAZAO and the
	 * possibly null NOMEFANTASIA are used.
	 */
	private DynamicVO buildParceiroVO(EntityFacade dwfEntityFacade, DynamicVO dadosVO, DadosConsulta dados)
			throws Exception {

		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");

		String razaoSocial = "";

		if (dadosVO.asString("RAZAO") != null) {

			if ((dadosVO.asString("RAZAO")).length() > 40) {
				razaoSocial = (dadosVO.asString("RAZAO")).substring(0, 40);
			} else {
				razaoSocial = dadosVO.asString("RAZAO");

			}
		}

		if ((dadosVO.asString("RAZAO") == null) && (dadosVO.asString("NOMEFANTASIA") == null)
				&& (dadosVO.asString("NOME") != null)) {

			parcVO.setProperty("RAZAOSOCIAL", (dadosVO.asString("NOME")));
			parcVO.setProperty("NOMEPARC", (dadosVO.asString("NOME")));
		} else {

			parcVO.setProperty("RAZAOSOCIAL", razaoSocial);
			parcVO.setProperty("NOMEPARC", (dadosVO.asString("NOMEFANTASIA")));
		}

		parcVO.setProperty("CGC_CPF", dadosVO.asString("AnaliseCreditoSerasa.DOCUMENTO"));
		// Person type follows the stored document's length: 14 characters give "J", anything else
		// "F", so an unmasked CNPJ such as "12345678000199" gives "J" and an 11-digit CPF gives
		// "F".
		parcVO.setProperty("TIPPESSOA", parcVO.asString("CGC_CPF").length() == 14 ? "J" : "F");
		// The three codes come from DadosConsulta.preparaDadosConsulta and are null when neither a
		// match nor a newly created record was found.
		parcVO.setProperty("CODBAI", dados.getCodBai());
		parcVO.setProperty("CODCID", dados.getCodCid());
		parcVO.setProperty("CODEND", dados.getCodEnd());

		// Keeps only digits of the postal code and writes an empty string when none was returned.
		parcVO.setProperty("CEP",
				(dadosVO.asString("CEP") != null) ? StringUtils.onlyNumber(dadosVO.asString("CEP")) : "");

		// Only parentheses are removed from the commercial phone, so "(11) 3333-4444" becomes "11
		// 3333-4444"; a null phone stays null.
		parcVO.setProperty("TELEFONE",
				(dadosVO.asString("FONECOM") != null) ? dadosVO.asString("FONECOM").replaceAll("[()]", "")
						: dadosVO.asString("FONECOM"));

		parcVO.setProperty("IDENTINSCESTAD", dadosVO.asString("INSCRICAOESTADUAL"));
		// Flags the prefilled partner as a customer.
		parcVO.setProperty("CLIENTE", "S");

		return parcVO;

	}

	/**
	 * Same naming and person-type rules as buildParceiroVO, but the prospect keeps neighbourhood,
	 * city and address as text instead of codes and also receives birth date, mother's name and
	 * identity-document data from the general-information row.
	 */
	private DynamicVO buildProspectVO(EntityFacade dwfEntityFacade, DynamicVO dadosVO, DadosConsulta dados)
			throws Exception {

		DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParceiroProspect");
		String razaoSocial = "";

		if (dadosVO.asString("RAZAO") != null) {

			if ((dadosVO.asString("RAZAO")).length() > 40) {
				razaoSocial = (dadosVO.asString("RAZAO")).substring(0, 40);
			} else {
				razaoSocial = dadosVO.asString("RAZAO");

			}
		}

		if ((dadosVO.asString("RAZAO") == null) && (dadosVO.asString("NOMEFANTASIA") == null)
				&& (dadosVO.asString("NOME") != null)) {

			prospectVO.setProperty("RAZAOSOCIAL", (dadosVO.asString("NOME")));
			prospectVO.setProperty("NOMEPAP", (dadosVO.asString("NOME")));
		} else {

			prospectVO.setProperty("RAZAOSOCIAL", razaoSocial);
			prospectVO.setProperty("NOMEPAP", (dadosVO.asString("NOMEFANTASIA")));
		}

		prospectVO.setProperty("CGC_CPF", dadosVO.asString("AnaliseCreditoSerasa.DOCUMENTO"));
		prospectVO.setProperty("TIPPESSOA", prospectVO.asString("CGC_CPF").length() == 14 ? "J" : "F");
		prospectVO.setProperty("NOMEBAI", dadosVO.asString("BAIRRO"));
		prospectVO.setProperty("NOMECID", dadosVO.asString("CIDADE"));
		prospectVO.setProperty("ENDERECO", dadosVO.asString("ENDERECO"));
		prospectVO.setProperty("CEP",
				(dadosVO.asString("CEP") != null) ? StringUtils.onlyNumber(dadosVO.asString("CEP")) : "");
		prospectVO.setProperty("TELEFONE",
				(dadosVO.asString("FONECOM") != null) ? dadosVO.asString("FONECOM").replaceAll("[()]", "")
						: dadosVO.asString("FONECOM"));
		prospectVO.setProperty("DTNASC", dadosVO.asTimestamp("DATANASC"));
		prospectVO.setProperty("NOMEMAE", dadosVO.asString("NOMEMAE"));
		prospectVO.setProperty("UFRG", dadosVO.asString("UFRG"));
		prospectVO.setProperty("DATAEMISSAORG", dadosVO.asTimestamp("DTRG"));
		prospectVO.setProperty("EMISSAORG", dadosVO.asString("EMISRG"));

		return prospectVO;

	}

	/**
	 * Lets the entity DAO fill the detached value object before it is wrapped in the
	 * single-element collection that DatasetUtils.buildSaveResponse expects.
	 */
	private Collection<DynamicVO> buildListDynamicVO(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName)
			throws Exception {
		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
		entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);

		Collection<DynamicVO> registros = new ArrayList<>();

		registros.add(vo);

		return registros;

	}

	/**
	 * Moves the consultation's DTLIMITE to the requested date; because getUltConsulta only returns
	 * consultations with DTLIMITE on or after today, this decides how long the stored result is
	 * reused before a new request is forced.
	 */
	public void atualizarDataExpiracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal nuConsulta = JsonUtils.getBigDecimal(requestBody, "nuConsulta");
			Timestamp dtConsulta = JsonUtils.getTimestamp(requestBody, "dataExpiracao");

			// The consultation is loaded by its number from the body; a missing record surfaces as
			// an exception and rolls the transaction back.
			PersistentLocalEntity analiseRisco = dwfEntityFacade.findEntityByPrimaryKey("AnaliseCreditoSerasa", new Object[]{nuConsulta});
			DynamicVO analiseRiscoVO = (DynamicVO) analiseRisco.getValueObject();

			analiseRiscoVO.setProperty("DTLIMITE", dtConsulta);
			// Writing the value object back to the entity is what persists the new DTLIMITE.
			analiseRisco.setValueObject((EntityVO) analiseRiscoVO);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


    /**
     * Resolves a partner and sets BLOQUEAR to "S" with the given reason in MOTBLOQ. Resolution
     * order: the prospect's CODPARC when codProspect is given, else the first partner whose
     * CGC_CPF equals the digits-only document, else the codParc sent in the params.
     */
    public void permitirVendaAPrazo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");
            String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
            // Strips every non-digit, so "12.345.678/0001-99" becomes "12345678000199", matching
            // how CGC_CPF is compared below.
            if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");
            }
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
            String motivo = JsonUtils.getString(params, "motivo");
            // A prospect code overrides any codParc sent; a prospect without CODPARC therefore
            // ends in CORE_E03512.
            if (!BigDecimalUtil.isEmpty(codProspect)) {
                DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", new Object[]{codProspect});
                codParc = prospectVO.asBigDecimal("CODPARC");
            } else if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                // When several partners share the document, the first returned wins; when none
                // match, the codParc from the params is kept.
                Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[]{cpfCnpj}));
                if (!parceiros.isEmpty()) {
                    DynamicVO parceiroVO = parceiros.iterator().next();
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                }
            }
            if (BigDecimalUtil.isEmpty(codParc)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03512", new Exception("Parceiro consultado não encontrado na base dados, realize o cadastro do parceiro para que seja possível atualizar as informações."));
            }
            PersistentLocalEntity parceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[]{codParc});
            // Second guard for a code that passed the emptiness check but finds no entity; both
            // cases raise the same error code.
            if (parceiro == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03512", new Exception("Parceiro consultado não encontrado na base dados, realize o cadastro do parceiro para que seja possível atualizar as informações."));
            }
            DynamicVO parceiroVO = (DynamicVO)parceiro.getValueObject();
            parceiroVO.setProperty("BLOQUEAR", "S");
            parceiroVO.setProperty("MOTBLOQ", motivo);

            parceiro.setValueObject((EntityVO) parceiroVO);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Writes the new limit to the partner's LIMCRED and appends a LimiteCredito history row.
     * Partner resolution runs only when codParc is empty: a prospect must already be linked to a
     * Parceiro (CORE_E03514), a document must match a partner (CORE_E03513), and the document is
     * compared exactly as received.
     */
    public void atualizarLimiteCredito(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(requestBody, "codProspect");
            String cpfCnpj = JsonUtils.getString(requestBody, "cpfCnpj");
            BigDecimal limiteCredito = JsonUtils.getBigDecimal(requestBody, "limiteCredito");

            DynamicVO parceiroVO = null;

            if (BigDecimalUtil.isEmpty(codParc)) {
                if (!BigDecimalUtil.isEmpty(codProspect)) {
                    DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", new Object[]{codProspect});
                    // Follows the prospect's relation to its partner record; null means the
                    // prospect was never converted.
                    parceiroVO = prospectVO.asDymamicVO("Parceiro");
                    if (parceiroVO == null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03514", new Exception("O prospect informado ainda não foi convertido para parceiro, para atualizar o limite é obrigatório que exista o parceiro cadastrado."));
                    }
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                } else if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                    Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[]{cpfCnpj}));
                    if (parceiros.isEmpty()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03513", new Exception("O CPF/CNPJ informado ainda não foi convertido para parceiro, para atualizar o limite é obrigatório que exista o parceiro cadastrado."));
                    }
                    parceiroVO = parceiros.iterator().next();
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                }
                // Reached when neither a prospect nor a document was sent, or the resolved partner
                // has no code.
                if (BigDecimalUtil.isEmpty(codParc)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03515", new Exception("Não foi possível atualizar o limite, o parceiro não cadastrado no sistema."));
                }
            }

            // From here codParc is known, either sent directly or resolved above.
            PersistentLocalEntity parceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[]{codParc});

            parceiroVO = (DynamicVO)parceiro.getValueObject();
            parceiroVO.setProperty("LIMCRED", limiteCredito);
            parceiro.setValueObject((EntityVO)parceiroVO);

            DynamicVO complementoParcVO = null;
            BigDecimal codCred = BigDecimal.ZERO;
            try {
                complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", codParc);
                if(complementoParcVO.asBigDecimal("CODCRED") != null) codCred = complementoParcVO.asBigDecimal("CODCRED");
            } catch (Exception ignored) {
                // partner without a complement record keeps CODCRED zero
            }

            // History row for the manual change: the same limit, rounded to two decimals by
            // BigDecimalUtil.getRounded, goes into the calculated, effective, monthly and
            // monthly-calculated fields, with the logged-in user and a fixed observation text.
            DynamicVO limiteCreditoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LimiteCredito");
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            limiteCreditoVO.setProperty("CODPARC", codParc);
            // Calculation and effective timestamps are both set to now because the manual value
            // takes effect immediately.
            limiteCreditoVO.setProperty("DTCALC", TimeUtils.getNow());
            // CODCRED comes from the partner's complement record when it has one, otherwise stays
            // zero.
            limiteCreditoVO.setProperty("CODCRED", codCred);
            limiteCreditoVO.setProperty("LIMCREDCALC", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("CODUSU", codUsuLogado);
            limiteCreditoVO.setProperty("DTEFETIVACAO", TimeUtils.getNow());
            limiteCreditoVO.setProperty("LIMCRED", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("LIMCREDMENSAL", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("LIMCREDMENSALCALC", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("OBS", "Limite de crédito alterado pela tela análise de risco");

            dwfEntityFacade.createEntity("LimiteCredito", (EntityVO)limiteCreditoVO);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Answers with the number of the latest consultation that is still valid, written as the
     * "nuConsulta" attribute of the XML body element; no remote request is made.
     */
    public void verificaConsulta(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");

            String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
            if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");
            }
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
            BigDecimal nuConsulta = getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);

            XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuConsulta", nuConsulta);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

	/**
	 * Classe usada para retornar os dados que sera usado na montagem da tela.
	 */
	public class DataResult {
		/**
		 * Filled by buildCard, either from CartaoVisitaHelper for a registered partner or
		 * prospect, or by hand from the general-information row.
		 */
		public PesquisaHelper.ResultSearch cartao;
		/**
		 * Layouts in display order; sections are appended in the order consultar and the
		 * montaRetorno methods run.
		 */
		public List<Layout> data = new ArrayList<Layout>();
		public Map<String, String> info = new HashMap<String, String>();
		/**
		 * Suggested limit read from the company report's LIMCREDVALOR; stays null for the
		 * individual-person product.
		 */
		public BigDecimal limiteCredito;
		/**
		 * Partner's current LIMCRED, set only when a partner code is known.
		 */
		public BigDecimal limiteCreditoAtual;
		/**
		 * Partner's or prospect's own INTERVANALISCRED, or the global parameter
		 * "mgecom.intervalo.dias.consulta.serasa" when that is zero or empty.
		 */
		public BigDecimal qtdDiasExpira;
		public BigDecimal nuConsulta;
		/**
		 * Day/month/year text of DHCONSULTA; this and dataExpiraCons stay null when the
		 * consultation header row is missing.
		 */
		public String dataConsulta;
		public String dataExpiraCons;
	}

	/**
	 * Classe usada para mapear um layout multiplo na objeto a ser retornado.
	 */
	public class MultiLayout extends Layout {
		
		/**
		 * Sub-layouts shown under one title; callers add a block only when its query returned rows
		 * and check blocks.isEmpty to fall back to an "empty" placeholder.
		 */
		public ArrayList<Layout> blocks;

		public MultiLayout() {
			type = "MULTI";
			blocks = new ArrayList<Layout>();
		}
		
	}

	/**
	 * Classe usada para mapear um layout no formato de grid na objeto a ser retornado.
	 */
	public class Grid extends Layout {
		
		/**
		 * Header rows: row 0 holds the data columns, and a further row holds group columns in
		 * buildGrid or deeper header levels in buildGridTable and the payment-history grids.
		 */
		public ArrayList<ArrayList<Column>> columns;
		/**
		 * Each inner list holds one row's formatted cells in header order; a row produced by a
		 * LineGroupBuilder holds a single cell with the group heading.
		 */
		public ArrayList<ArrayList<String>> rows;
		/**
		 * Null unless the caller creates it before buildGrid; when present, buildGrid feeds every
		 * row to its reducers and then fills its values.
		 */
		public GridFooter footer;

		public Grid() {
			super();
			type = "GRID";
			columns = new ArrayList<ArrayList<Column>>();
			rows = new ArrayList<ArrayList<String>>();
		}
	
	}

	/**
	 * Classe usada para mapear um layout no formato de form simples na objeto a ser retornado.
	 */
	public class Form extends Layout{
		
		/**
		 * Sorted by data-dictionary order at the end of buildForm.
		 */
		public ArrayList<Field> fields;
		
		public Form() {
			super();
			type = "FORM";
			fields = new ArrayList<Field>();
		}
	}

	/**
	 * Classe usada para mapear um layout no formato de formulario agrupado na objeto a ser retornado.
	 */
	public class GroupedForm extends Layout {
		
		/**
		 * Stays null until buildGroupedForm assigns the groups it built.
		 */
		public ArrayList<Group> groups;
		
		public GroupedForm() {
			type = "GROUPEDFORM";
		}
	
	}

	/**
	 * Classe usada para mapear um campo customizado na objeto a ser retornado.
	 */
	public static class FieldCustom {
		/**
		 * Text shown next to a custom value; Custom keeps these in its fields map keyed by the
		 * same name as the value.
		 */
		public String label;

		public FieldCustom(String label) {
			this.label = label;
		}
	}

	/**
	 * Main screen request. It derives the product from the document, resolves the consultation to
	 * show, optionally runs a new remote request or reprocesses a stored response, then builds the
	 * header block, general information, product sections and card, and answers with the
	 * serialized DataResult.
	 */
	public void consultar(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject params = (JsonObject) JsonUtils.getJsonElement(requestBody, "params");
			
			String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
			String produtoSerasa = null;
			
			if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
				// More than 11 digits selects the company report ("RELATO"), otherwise the person
				// report ("BUREAU"): a 14-digit CNPJ gives RELATO, an 11-digit CPF gives BUREAU.
				cpfCnpj = cpfCnpj.replaceAll("[^0-9]","");
				produtoSerasa = cpfCnpj.length() > 11 ? "RELATO" : "BUREAU";
			}
			
			
			BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
			BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
			BigDecimal nuConsulta = JsonUtils.getBigDecimal(params, "nuConsulta");
			// Both flags are on only for the exact value "S"; any other value or a missing key
			// means off.
			boolean novaConsulta = "S".equals(JsonUtils.getString(params, "novaConsulta"));
			boolean isReprocessar = "S".equals(JsonUtils.getString(params, "reprocessar"));
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			
			// At least one of partner code, prospect code or document is required.
			if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codProspect) && StringUtils.getEmptyAsNull(cpfCnpj) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03516", new Exception("Parceiro a ser consultado não foi informado."));
			}
			
			
			// A registered partner or prospect overrides the document sent in the request with its
			// own CGC_CPF, and the product is derived again from that stored value; a record
			// without CGC_CPF is rejected with CORE_E05701.
			if (!BigDecimalUtil.isEmpty(codParc) || !BigDecimalUtil.isEmpty(codProspect)) {
				// The partner code wins when both codes are present.
				String entityName = codParc != null ?  "Parceiro" : "ParceiroProspect";
				BigDecimal pk = codParc != null ? codParc : codProspect;
				DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[] {pk});
				if (StringUtils.isEmpty(vo.asString("CGC_CPF"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05701", new Exception("O "+(codParc != null ? "parceiro ": "prospect ")+ pk +" não possui CNPJ/CPF informado."));
				}
				produtoSerasa = vo.asString("CGC_CPF").length() > 11 ? "RELATO" : "BUREAU";
				cpfCnpj = vo.asString("CGC_CPF"); 
			}
			
			// Runs only when no consultation number was sent. A document that matches a partner
			// supplies codParc, so the lookup and any new request are tied to that partner.
			if (BigDecimalUtil.isEmpty(nuConsulta)) {
				if (BigDecimalUtil.isEmpty(codParc) && StringUtils.getEmptyAsNull(cpfCnpj) != null) {
					Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] {cpfCnpj}));
					if (!parceiros.isEmpty()) {
						DynamicVO parcVO = parceiros.iterator().next();
						codParc = parcVO.asBigDecimal("CODPARC");
					}
				}
				nuConsulta = getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);
				// Without a valid stored consultation, a new remote request is forced unless the
				// caller asked to reprocess.
				if (!isReprocessar && BigDecimalUtil.isEmpty(nuConsulta)) {
					novaConsulta = true;
				}
			}
			
			// Replaces nuConsulta with the number ProcessadorSerasa returns after storing the new
			// response.
			if (novaConsulta) {
				nuConsulta = novaConsulta(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, codUsuLogado);
			}
			
			//Valida MSG
			if (!isReprocessar) {
				// A stored message with option RTME or RTMI aborts the screen with that message as
				// CORE_E03517; FinderException is swallowed, so a consultation without a message
				// record continues.
				try {
					DynamicVO msgVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MensagemConsultaSerasa", new Object[] {nuConsulta});
					if (msgVO != null && ("RTME".equals(msgVO.asString("CODOPCAO")) || "RTMI".equals(msgVO.asString("CODOPCAO"))) ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03517", new Exception(msgVO.asString("MSG")));
					}
				} catch (FinderException ignored) { }
			}
			
			// Re-parses the stored raw response and continues with the number the processor
			// returns.
			if (isReprocessar) {
				nuConsulta = reprocessaConsulta(jdbc, dwfEntityFacade, nuConsulta, produtoSerasa);
			}
			
			DataResult dataResult = new DataResult();
			
			Grid grid = null;
			Form form = null;
			GroupedForm groupedForm = null;
			Custom custom = null;
			MultiLayout multiLayout = null;
			
			// Consultation header: dates, requesting user and expiry, shown as the first block of
			// the screen.
			NativeSql queTSERACS = new NativeSql(jdbc);
			queTSERACS.loadSql(this.getClass(), "queTSERACS.sql");
			queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERACS.setReuseStatements(true);
			
			ResultSet rsTSERACS = queTSERACS.executeQuery();
			if (rsTSERACS.next()) {
				// DHCONSULTA and DTLIMITE are read as timestamps and formatted as day/month/year
				// text.
				dataResult.dataConsulta = DDMMYYYY.format(rsTSERACS.getTimestamp("DHCONSULTA"));
				dataResult.dataExpiraCons = DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE"));
				
				NativeSql queTSIUSU = new NativeSql(jdbc);
				queTSIUSU.loadSql(this.getClass(), "queTSIUSU.sql");
				queTSIUSU.setNamedParameter("CODUSU", rsTSERACS.getBigDecimal("CODUSU"));
				queTSIUSU.setReuseStatements(true);
				
				ResultSet rsTSIUSU = queTSIUSU.executeQuery();
				String nomeUsuario = "";
				if (rsTSIUSU.next()) {
					nomeUsuario = rsTSIUSU.getString("NOMEUSU");
				}
				
				// Template "dadosConsulta" with no field list, so only the three custom fields
				// added below appear in it.
				custom = new Custom("Dados da consulta", "dadosConsulta", null, "AnaliseCreditoSerasa", rsTSERACS);
				custom.addCustomField("NOMEUSU", new FieldCustom("Consultado por "), nomeUsuario);
				custom.addCustomField("DHEXPIRA", new FieldCustom("Consulta expira em "), DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE")));
				custom.addCustomField("DHCONSULTA", new FieldCustom("Data da consulta "), DDMMYYYY_HHMMSS.format(rsTSERACS.getTimestamp("DHCONSULTA")));
				dataResult.data.add(custom);
				
				// The user query is released inside the header branch because it only exists when
				// a header row was found.
				NativeSql.releaseResources(queTSIUSU);
				JdbcUtils.closeResultSet(rsTSIUSU);
				
			}
			
			NativeSql.releaseResources(queTSERACS);
			JdbcUtils.closeResultSet(rsTSERACS);
			
			// The product chooses which general-information SQL file is loaded; both are bound to
			// the same consultation number.
			NativeSql queInfGerais = new NativeSql(jdbc);
			if (isProdutoRelato(produtoSerasa)) {
				queInfGerais.loadSql(this.getClass(), "queInfGeraisRelato.sql");
			} else {
				queInfGerais.loadSql(this.getClass(), "queInfGeraisBureau.sql");
			}
			queInfGerais.setNamedParameter("NUCONSULTA", nuConsulta);
			queInfGerais.setReuseStatements(true);
			
			ResultSet rsInfGerais = queInfGerais.executeQuery();
			if (rsInfGerais.next()) {
				// The first general-information row becomes a grouped form, wrapped in a
				// MultiLayout that also collects the product-specific blocks below.
				groupedForm = buildGroupedForm(rsInfGerais, "Identificação/Localização", "InformacaoGeralSerasa", COLUMNS_FIELDS_TGFINGR, null);
				multiLayout = new MultiLayout();
				multiLayout.title = "Identificação/Localização";
				multiLayout.blocks.add(groupedForm);
				// Company report adds the predecessor grid; person report adds other activity,
				// bank reference, vehicles, real estate and other assets. Each block is added only
				// when its query returns a row.
				if (isProdutoRelato(produtoSerasa)) {
					NativeSql queTSERANTEC = new NativeSql(jdbc);
					queTSERANTEC.loadSql(this.getClass(), "queTSERANTEC.sql");
					queTSERANTEC.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERANTEC.setReuseStatements(true);
					
					ResultSet rsTSERANTEC = queTSERANTEC.executeQuery();
					if (rsTSERANTEC.next()) {
						grid = buildGrid(rsTSERANTEC, "Antecessora", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Antecessores";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSERANTEC);
					JdbcUtils.closeResultSet(rsTSERANTEC);
					
				} else {
					NativeSql queTSERATV = new NativeSql(jdbc);
					queTSERATV.loadSql(this.getClass(), "queTSERATV.sql");
					queTSERATV.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERATV.setReuseStatements(true);
					
					ResultSet rsTSERATV = queTSERATV.executeQuery();
					if (rsTSERATV.next()) {
						// buildForm reads only the current row, so only the first activity row
						// becomes form fields.
						form = buildForm(rsTSERATV, "Outra Atividade","OutrasAtividadesSerasa", COLUMNS_FIELDS_TGFINGR, null);
						form.title = "Outra Atividade";
						multiLayout.blocks.add(form);
					}
					
					NativeSql.releaseResources(queTSERATV);
					JdbcUtils.closeResultSet(rsTSERATV);
					
					NativeSql queTSERRBCO = new NativeSql(jdbc);
					queTSERRBCO.loadSql(this.getClass(), "queTSERRBCO.sql");
					queTSERRBCO.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERRBCO.setReuseStatements(true);
					
					ResultSet rsTSERRBCO = queTSERRBCO.executeQuery();
					
					if (rsTSERRBCO.next()) {
						// Also reads only the first bank reference row; form is reassigned, and
						// the earlier form stays in multiLayout.blocks.
						form = buildForm(rsTSERRBCO, "Referência","ReferenciaBancaria", COLUMNS_FIELDS_TGFINGR, null);
						form.title = "Referência";
						multiLayout.blocks.add(form);
					}
					NativeSql.releaseResources(queTSERRBCO);
					JdbcUtils.closeResultSet(rsTSERRBCO);
					
					NativeSql queTSERVEI = new NativeSql(jdbc);
					queTSERVEI.loadSql(this.getClass(), "queTSERVEI.sql");
					queTSERVEI.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERVEI.setReuseStatements(true);
					
					ResultSet rsTSERVEI = queTSERVEI.executeQuery();
					if (rsTSERVEI.next()) {
						grid = buildGrid(rsTSERVEI, "Veículos", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Veículos";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSERVEI);
					JdbcUtils.closeResultSet(rsTSERVEI);
					
					NativeSql queTSERIMOV = new NativeSql(jdbc);
					queTSERIMOV.loadSql(this.getClass(), "queTSERIMOV.sql");
					queTSERIMOV.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSERIMOV.setReuseStatements(true);
					
					ResultSet rsTSERIMOV = queTSERIMOV.executeQuery();
					if (rsTSERIMOV.next()) {
						grid = buildGrid(rsTSERIMOV, "Patrimonio", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Patrimonio";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSERIMOV);
					JdbcUtils.closeResultSet(rsTSERIMOV);
					
					NativeSql queTSEROUTRBENS = new NativeSql(jdbc);
					queTSEROUTRBENS.loadSql(this.getClass(), "queTSEROUTRBENS.sql");
					queTSEROUTRBENS.setNamedParameter("NUCONSULTA", nuConsulta);
					queTSEROUTRBENS.setReuseStatements(true);
					
					ResultSet rsTSEROUTRBENS = queTSEROUTRBENS.executeQuery();
					if (rsTSEROUTRBENS.next()) {
						grid = buildGrid(rsTSEROUTRBENS, "Outro Bem", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
						grid.title = "Outro Bem";
						multiLayout.blocks.add(grid);
					}
					
					NativeSql.releaseResources(queTSEROUTRBENS);
					JdbcUtils.closeResultSet(rsTSEROUTRBENS);
					
				}
				// The wrapper is added only when general information exists; without it the screen
				// starts directly with the product sections.
				dataResult.data.add(multiLayout);
			}
			
			NativeSql.releaseResources(queInfGerais);
			JdbcUtils.closeResultSet(rsInfGerais);
			
			
			// Product sections run after general information, so the order in DataResult.data is
			// header, identification, then sections.
			if (isProdutoRelato(produtoSerasa)) {
				montaRetornoRelato(nuConsulta, dwfEntityFacade, jdbc, dataResult);
			} else {
				montaRetornoBureau(nuConsulta, dwfEntityFacade, jdbc, dataResult);
			}
			
			// Runs last because it needs the final consultation number and the resolved partner or
			// prospect codes.
			buildCard(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, nuConsulta, dataResult);
			
			dataResult.nuConsulta = nuConsulta;
			
			// DataResult serializes to a JSON object, so the cast of the tree holds.
			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(dataResult));
			
		}catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Recarrega apenas os dados do cartao do parceiro ou prospect.
	 */
	public void reloadCard(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject params = (JsonObject) JsonUtils.getJsonElement(requestBody, "params");
			BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
			BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
			
			DataResult dataResult = new DataResult();
			
			// Passes no document, product or consultation number, so only the branch for a
			// registered partner or prospect can fill the card; with neither code the card stays
			// null.
			buildCard(jdbc, dwfEntityFacade, null, null, codParc, codProspect, null, dataResult);
			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(dataResult));
			
		}catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Two paths: a registered partner or prospect gets its card, current limit and expiry interval
	 * from its own record and returns early; otherwise, with a consultation number, the card is
	 * assembled by hand from the general-information row. Any exception in the second path is
	 * swallowed, so the card may be missing or only partly filled.
	 */
	private void buildCard(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, String cpfCnpj, String produtoSerasa,
			BigDecimal codParc, BigDecimal codProspect, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		if (!BigDecimalUtil.isEmpty(codParc) || !BigDecimalUtil.isEmpty(codProspect)) {
			// The partner entity is chosen whenever codParc is non-null, even if a prospect code
			// is also present.
			String entityName = codParc != null ? "Parceiro" : "ParceiroProspect";
			DynamicVO parcProspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName,
					new Object[] { codParc != null ? codParc : codProspect });
			if (!BigDecimalUtil.isEmpty(codParc))
				dataResult.limiteCreditoAtual = parcProspVO.asBigDecimalOrZero("LIMCRED");
			if (BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED")))
				dataResult.qtdDiasExpira = (BigDecimal) MGECoreParameter
						.getParameter("mgecom.intervalo.dias.consulta.serasa");
			else
				dataResult.qtdDiasExpira = parcProspVO.asBigDecimalOrZero("INTERVANALISCRED");
			dataResult.cartao = CartaoVisitaHelper.buildFromVO(dwfEntityFacade, jdbc, entityName, parcProspVO);
			return;
		}
		if (nuConsulta != null)
			try {
				DynamicVO dadosCadastraisVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("InformacaoGeralSerasa", new Object[] { nuConsulta });
				Map<String, Object> data = new HashMap<String, Object>();
				CartaoVisitaHelper.SearchFieldMetadata fm = new CartaoVisitaHelper.SearchFieldMetadata();
				// Company card: key NUCONSULTA, description RAZAO, and one metadata entry per
				// shown field, each paired with a value put into the single data map under the
				// same field name.
				if (isProdutoRelato(produtoSerasa)) {
					dataResult.cartao = new PesquisaHelper.ResultSearch();
					dataResult.cartao.pkField = "NUCONSULTA";
					dataResult.cartao.allPks = Arrays.asList(new String[] { "NUCONSULTA" });
					dataResult.cartao.fieldsMetadata = new ArrayList<>();
					dataResult.cartao.descriptionField = "RAZAO";
					dataResult.cartao.data = Arrays.asList(new Map[] { data });
					data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
					data.put("RAZAO", dadosCadastraisVO.asString("RAZAO"));

					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "CGCCPF";
					fm.description = "CPF/CNPJ";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					// Formats the document passed in, not a stored one, so the card shows whatever
					// consultar resolved.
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
					if (!"http://".equals(dadosCadastraisVO.asString("HOMEPAGE")))
						data.put("HOMEPAGE", dadosCadastraisVO.asString("HOMEPAGE"));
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
					// Person card: key NUCONSULTA, description NOME, with CPF situation, birth
					// date, phone and address.
					dataResult.cartao = new PesquisaHelper.ResultSearch();
					dataResult.cartao.pkField = "NUCONSULTA";
					dataResult.cartao.allPks = Arrays.asList(new String[] { "NUCONSULTA" });
					dataResult.cartao.fieldsMetadata = new ArrayList<>();
					dataResult.cartao.descriptionField = "NOME";
					dataResult.cartao.data = Arrays.asList(new Map[] { data });
					data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
					data.put("NOME", dadosCadastraisVO.asString("NOME"));
					// Translates the numeric SITCPF into text; a code outside 1..3 or a null puts
					// null into the card.
					Map<BigDecimal, String> situacao = new HashMap<BigDecimal, String>();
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
					// Birth date is formatted only when present, so a missing date leaves the key
					// out.
					if (dadosCadastraisVO.asTimestamp("DATANASC") != null)
						data.put("DATANASC", DDMMYYYY.format(dadosCadastraisVO.asTimestamp("DATANASC")));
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
				return;
			}
	}

	/**
	 * Loads the consultation header, reads its stored raw response CLOB and sends it to
	 * ProcessadorSerasa under the key "reprocessamento" with the stored DOCUMENTO, CODPARC and
	 * CODPAP. Without a header row or response, the original number is returned unchanged.
	 */
	private BigDecimal reprocessaConsulta(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal nuConsulta,
			String produtoSerasa) throws Exception {
		StringBuffer respostaSerasa = null;
		NativeSql queTSERACS = new NativeSql(jdbc);
		queTSERACS.loadSql(getClass(), "queTSERACS.sql");
		queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERACS.setReuseStatements(true);
		ResultSet rsTSERACS = queTSERACS.executeQuery();
		if (rsTSERACS.next() && rsTSERACS.getClob("RESPOSTA") != null) {
			char[] bytes = getClobToChar(rsTSERACS.getClob("RESPOSTA"));
			if (bytes != null) {
				respostaSerasa = new StringBuffer();
				respostaSerasa.append(bytes);
				Map<String, String> resposta = new HashMap<String, String>();
				resposta.put("reprocessamento", respostaSerasa.toString());
				ProcessadorSerasa processor = new ProcessadorSerasa();
				nuConsulta = processor.processar(jdbc, dwfEntityFacade, resposta, produtoSerasa,
						rsTSERACS.getString("DOCUMENTO"), rsTSERACS.getBigDecimal("CODPARC"),
						rsTSERACS.getBigDecimal("CODPAP"));
			}
		}
		return nuConsulta;
	}

	// Reads the whole CLOB in a single read; a partial read is reported as a persistence error.
	private char[] getClobToChar(Clob clob) throws Exception {
		char[] result = null;
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			char[] charArray = new char[(int) clob.length()];
			int charsReaden = reader.read(charArray);
			if (charsReaden > 0 && charsReaden != (int) clob.length()) {
				throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03518",
						new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:"
								+ charsReaden + ")."));
			}
			result = charArray;
		}
		return result;
	}

	private boolean isProdutoRelato(String produtoSerasa) {
		// Any other value, including null, is treated as the person product.
		return "RELATO".equals(produtoSerasa);
	}

	/**
	 * Keeps the value of the last row seen instead of adding values, for footer fields whose query
	 * already returns the total on every row.
	 */
	public class ValueFooterReducer implements GridFooterReducer {

		BigDecimal sum = BigDecimal.ZERO;
		boolean formatNumber = false;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
			// Copies the footer field's flag so getValue knows whether to format as currency with
			// two decimals.
			this.formatNumber = field.formatNumber;
			this.sum = rset.getBigDecimal(fieldName);

		}

		@Override
		public String getValue() {
			if (formatNumber)
				return formatField(sum, 2, "N", 2, true);

			return sum.toString();
		}

	}

	// CLASSES
	public class GridFooter {
		/**
		 * Footer fields keyed by the column name that buildGrid matches per row.
		 */
		private Map<String, GridFooterField> fields = new HashMap<String, GridFooterField>();
		@SuppressWarnings("unused")
		private Map<String, String> values = new HashMap<String, String>();
	}

	public class GridFooterField {
		public String label;
		/**
		 * Transient, so Gson leaves the reducer and flag out of the JSON; only the label is sent.
		 */
		public transient GridFooterReducer resolver;
		public transient boolean formatNumber;

		public GridFooterField(String label, GridFooterReducer resolver, boolean formatNumber) {
			this.label = label;
			this.resolver = resolver;
			this.formatNumber = formatNumber;
		}
	}

	/**
	 * Reads a cell of an already formatted row by column name; buildGrid implements it over its
	 * column index map.
	 */
	public interface ValueGetter {
		public String getValue(String fieldName);
	}

	/**
	 * Returns the heading text that groups a row; rows with the same text are collected together.
	 */
	public static interface LineGroupBuilder {
		public String getLineGroup(ValueGetter getter);
	}

	// Runs each bureau query and adds a grid, or an empty placeholder, per section
	private void montaRetornoBureau(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc, DataResult dataResult) throws Exception, SQLException {
		// Every query in this method is bound to the same consultation number and released before
		// the next one runs.
		NativeSql queTSERCCC = new NativeSql(jdbc);
		queTSERCCC.loadSql(getClass(), "queTSERCCC.sql");
		queTSERCCC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERCCC.setReuseStatements(true);
		ResultSet rsTSERCCC = queTSERCCC.executeQuery();
		if (rsTSERCCC.next()) {
			Grid grid = buildGrid(rsTSERCCC, "ConsultaCreditoCheque", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Registro de Consultas Realizadas para o CPF na Serasa Experian";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Registro de Consultas Realizadas para o CPF na Serasa Experian", "empty"));
		}

		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERDRE = new NativeSql(jdbc);
		queTSERDRE.loadSql(getClass(), "queTSERDRE.sql");
		queTSERDRE.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDRE.setReuseStatements(true);
		ResultSet rsTSERDRE = queTSERDRE.executeQuery();
		if (rsTSERDRE.next()) {
			Grid grid = buildGrid(rsTSERDRE, "DocRoubadosFurtadosExtraviados", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Documentos Roubados/Furtados/Extraviados";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Documentos Roubados/Furtados/Extraviados", "empty"));
		}

		NativeSql.releaseResources(queTSERDRE);
		JdbcUtils.closeResultSet(rsTSERDRE);
		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERPSC = new NativeSql(jdbc);
		queTSERPSC.loadSql(getClass(), "queTSERPSC.sql");
		queTSERPSC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPSC.setReuseStatements(true);

		ResultSet rsTSERPSC = queTSERPSC.executeQuery();
		if (rsTSERPSC.next()) {
			// Participations are grouped by situation, start date and last update. The heading
			// joins the non-empty parts, such as "ATIVA    -    Desde: <date>    -     Última
			// atualização: <date>", and is null when all three are empty. The include list keeps
			// these hidden fields as columns so the getter can read them.
			Grid grid = buildGrid(null, rsTSERPSC, "ParticipacaoSocietaria", COLUMNS_COLSPAN, LIST_COLUMN_GROUP, new LineGroupBuilder() {
				@Override
				public String getLineGroup(ValueGetter getter) {
					String strGroup = null;
					if(StringUtils.getEmptyAsNull(getter.getValue("SITUACAO")) != null) 
						strGroup = getter.getValue("SITUACAO");
					if(StringUtils.getEmptyAsNull(getter.getValue("DTINIPARTIC")) != null) {
						if(strGroup == null) 
							strGroup = "    -    Desde: " + getter.getValue("DTINIPARTIC");
						else
							strGroup += "    -    Desde: " + getter.getValue("DTINIPARTIC");
					}
					if(StringUtils.getEmptyAsNull(getter.getValue("DTULTATU")) != null) {
						if(strGroup == null) 
							strGroup = "    -     Última atualização: " + getter.getValue("DTULTATU");
						else
							strGroup += "    -     Última atualização: " + getter.getValue("DTULTATU");
					}
					return strGroup;
				}
			}, Arrays.<String>asList("SITUACAO", "DTINIPARTIC", "DTULTATU"));
			grid.title = "Participação societária";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Participação societária", "empty"));
		}

		NativeSql.releaseResources(queTSERPSC);
		JdbcUtils.closeResultSet(rsTSERPSC);

		NativeSql queTSERRCH = new NativeSql(jdbc);
		queTSERRCH.loadSql(getClass(), "queTSERRCH.sql");
		queTSERRCH.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERRCH.setReuseStatements(true);
		ResultSet rsTSERRCH = queTSERRCH.executeQuery();
		if (rsTSERRCH.next()) {
			Grid grid = buildGrid(rsTSERRCH, "ChequeRecheque", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Cheque/Recheque";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Cheque/Recheque", "empty"));
		}

		NativeSql.releaseResources(queTSERRCH);
		JdbcUtils.closeResultSet(rsTSERRCH);

		NativeSql queTSERSUS = new NativeSql(jdbc);
		queTSERSUS.loadSql(getClass(), "queTSERSUS.sql");
		queTSERSUS.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERSUS.setReuseStatements(true);
		ResultSet rsTSERSUS = queTSERSUS.executeQuery();
		if (rsTSERSUS.next()) {
			Grid grid = buildGrid(rsTSERSUS, "ContumanciaSustacao", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Contumácia sustação";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Contumácia sustação", "empty"));
		}

		NativeSql.releaseResources(queTSERSUS);
		JdbcUtils.closeResultSet(rsTSERSUS);

		NativeSql queTSERRCNC = new NativeSql(jdbc);
		queTSERRCNC.loadSql(getClass(), "queTSERRCNC.sql");
		queTSERRCNC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERRCNC.setReuseStatements(true);
		ResultSet rsTSERRCNC = queTSERRCNC.executeQuery();
		if (rsTSERRCNC.next()) {
			Grid grid = buildGrid(rsTSERRCNC, "ResumoConcentre", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Resumo concentre";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Resumo concentre", "empty"));
		}

		NativeSql.releaseResources(queTSERRCNC);
		JdbcUtils.closeResultSet(rsTSERRCNC);

		NativeSql queTSERPPAG = new NativeSql(jdbc);
		queTSERPPAG.loadSql(getClass(), "queTSERPPAG.sql");
		queTSERPPAG.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERPPAG.setReuseStatements(true);
		ResultSet rsTSERPPAG = queTSERPPAG.executeQuery();
		if (rsTSERPPAG.next()) {
			// The grid is created first so its footer exists before buildGrid reads the rows.
			Grid grid = new Grid();
			grid.footer = new GridFooter();
			
			// The occurrence total is taken from the last row and shown as a plain number.
			grid.footer.fields.put("QTDEOCORR", new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			
			grid.title = "Detalhes pendências de pagamento";
			
			dataResult.data.add(buildGrid(grid, rsTSERPPAG, "DetalhePendenciaPagamento", COLUMNS_COLSPAN, LIST_COLUMN_GROUP, null, null));
			
		} else {
			dataResult.data.add(new Custom("Detalhes pendências de pagamento", "empty"));
		}

		NativeSql.releaseResources(queTSERPPAG);
		JdbcUtils.closeResultSet(rsTSERPPAG);

		NativeSql queTSERDCHQ = new NativeSql(jdbc);
		queTSERDCHQ.loadSql(getClass(), "queTSERDCHQ.sql");
		queTSERDCHQ.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDCHQ.setReuseStatements(true);
		ResultSet rsTSERDCHQ = queTSERDCHQ.executeQuery();
		if (rsTSERDCHQ.next()) {
			Grid grid = buildGrid(rsTSERDCHQ, "ChequeSemFundo", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Cheque sem fundo";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Cheque sem fundo", "empty"));
		}
		
		NativeSql.releaseResources(queTSERDCHQ);
		JdbcUtils.closeResultSet(rsTSERDCHQ);

		NativeSql queTSERDPROT = new NativeSql(jdbc);
		queTSERDPROT.loadSql(getClass(), "queTSERDPROT.sql");
		queTSERDPROT.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDPROT.setReuseStatements(true);
		ResultSet rsTSERDPROT = queTSERDPROT.executeQuery();
		if (rsTSERDPROT.next()) {
			Grid grid = buildGrid(rsTSERDPROT, "DetalheProtestoBureau", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Protesto";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Protesto", "empty"));
		}

		NativeSql.releaseResources(queTSERDPROT);
		JdbcUtils.closeResultSet(rsTSERDPROT);

		NativeSql queTSERDAJ = new NativeSql(jdbc);
		queTSERDAJ.loadSql(getClass(), "queTSERDAJ.sql");
		queTSERDAJ.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDAJ.setReuseStatements(true);
		ResultSet rsTSERDAJ = queTSERDAJ.executeQuery();
		if (rsTSERDAJ.next()) {
			Grid grid = buildGrid(rsTSERDAJ, "DetalheAcoesJudiciaisBureau", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Ação Judicial";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Ação Judicial", "empty"));
		}

		NativeSql.releaseResources(queTSERDAJ);
		JdbcUtils.closeResultSet(rsTSERDAJ);

		NativeSql queTSERFLC = new NativeSql(jdbc);
		queTSERFLC.loadSql(getClass(), "queTSERFLC.sql");
		queTSERFLC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERFLC.setReuseStatements(true);
		ResultSet rsTSERFLC = queTSERFLC.executeQuery();
		if (rsTSERFLC.next()) {
			Grid grid = buildGrid(rsTSERFLC, "Falência", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Falencia";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Falência", "empty"));
		}

		NativeSql.releaseResources(queTSERFLC);
		JdbcUtils.closeResultSet(rsTSERFLC);

		NativeSql queTSERDVENC = new NativeSql(jdbc);
		queTSERDVENC.loadSql(getClass(), "queTSERDVENC.sql");
		queTSERDVENC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDVENC.setReuseStatements(true);
		ResultSet rsTSERDVENC = queTSERDVENC.executeQuery();
		if (rsTSERDVENC.next()) {
			Grid grid = buildGrid(rsTSERDVENC, "DividaVencida", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Dívida vencida";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Dívida vencida", "empty"));
		}

		NativeSql.releaseResources(queTSERDVENC);
		JdbcUtils.closeResultSet(rsTSERDVENC);

		NativeSql queTSERALT = new NativeSql(jdbc);
		queTSERALT.loadSql(getClass(), "queTSERALT.sql");
		queTSERALT.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERALT.setReuseStatements(true);
		ResultSet rsTSERALT = queTSERALT.executeQuery();
		if (rsTSERALT.next()) {
			Grid grid = buildGrid(rsTSERALT, "EndTelAlternativo", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Telefone alternativo";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Telefone alternativo", "empty"));
		}

		NativeSql.releaseResources(queTSERALT);
		JdbcUtils.closeResultSet(rsTSERALT);
	}

	/**
	 * Adds the field over all rows, with null counting as zero: rows 100.00, null and 50.50 give
	 * 150.50.
	 */
	public class SumFooterReducer implements GridFooterReducer {
		BigDecimal sum = BigDecimal.ZERO;
		boolean formatNumber = false;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
			this.formatNumber = field.formatNumber;
			this.sum = this.sum.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(fieldName)),
					BigDecimalUtil.MATH_CTX);

		}

		@Override
		public String getValue() {
			if (formatNumber) {
				return formatField(sum, 2, "N", 2, true);
			}
			return sum.toString();
		}
	}

	public class Column {
		/**
		 * Header text; buildGrid takes it from the field description, buildGridTable uses the
		 * group value itself for generated header columns.
		 */
		public String label;
		/**
		 * Field name used to read the value from the result set or row map and to match footer,
		 * group and option lists.
		 */
		public String nome;
		public int colspan;
		/**
		 * Entity type code that formatField switches on; 2 forces number formatting in the
		 * manually built history grids.
		 */
		public int sqlType;
		/**
		 * Transient, like isOption and table, so these helper values are used while formatting
		 * rows but not sent in the JSON.
		 */
		public transient String userType;
		public transient boolean isOption;
		public transient String table;
		/**
		 * False for hidden fields that buildGrid keeps only because the caller listed them in
		 * includeInvisible.
		 */
		public boolean visible = true;
		public String align;

		public Column() {
		}

		public Column(String nome) {
			this.nome = nome;
		}

		public Column(String nome, String label) {
			this.label = label;
			this.nome = nome;
		}
	}

	/**
	 * Every company-report section is built inside the first TSERRLT row; when that query returns
	 * nothing, no company section is added at all, not even placeholders.
	 */
	private void montaRetornoRelato(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			DataResult dataResult) throws Exception, SQLException {
		// TSERRLT
		NativeSql queTSERRLT = new NativeSql(jdbc);
		queTSERRLT.loadSql(this.getClass(), "queTSERRLT.sql");
		queTSERRLT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRLT.setReuseStatements(true);
		ResultSet rsTSERRLT = queTSERRLT.executeQuery();

		if (rsTSERRLT.next()) {
			// BEGIN - Limite de credito

			String campos[] = new String[] { "LIMCREDDHCALCULO", "LIMCREDOBS" };
			// The constructor copies only non-empty values of the listed fields; the value and
			// observation are then added under the template keys "VALOR" and "OBSERVACAO", the
			// value with two decimals.
			Custom limiteCredito = new Custom("Limite de crédito", "layoutrelato", campos, "Relato", rsTSERRLT);

			limiteCredito.addCustomField("LIMCREDVALOR", rsTSERRLT, "VALOR", 2);
			limiteCredito.addCustomField("LIMCREDOBS", rsTSERRLT, "OBSERVACAO", 0);

			String txtMetodologia;
			// CUSTOM
			if (!BigDecimalUtil.isEmpty(rsTSERRLT.getBigDecimal("LIMCREDVALOR"))) {
				// The methodology prefix is shown only when a limit value exists.
				txtMetodologia = "O LIMITE DE CREDITO SUGERIDO LEVOU EM CONSIDERACAO O MOTIVO: ";
			} else {
				txtMetodologia = "";
			}
			limiteCredito.addCustomField("PREOBS", new FieldCustom("Metodologia"), txtMetodologia);

			// The suggested limit is also returned at the top level of DataResult.
			dataResult.limiteCredito = rsTSERRLT.getBigDecimal("LIMCREDVALOR");
			dataResult.data.add(limiteCredito);

			// END - Limite de credito

			// BEGIN - Faturamento presumido
			Custom faturamentoPresumido = new Custom("Faturamento presumido", "layoutrelato", campos, "Relato",
					rsTSERRLT);
			faturamentoPresumido.addCustomField("VLFATP", rsTSERRLT, "VALOR", 2);
			faturamentoPresumido.addCustomField("FATPRESFRASENCALC", rsTSERRLT, "OBSERVACAO", 0);

			// Three cases: a presumed revenue value gets the explanatory prefix, no value and no
			// phrase gets the "not possible" message, and a phrase without a value gets an empty
			// prefix.
			String txtInterpretacao;
			// CUSTOM
			if (!BigDecimalUtil.isEmpty(rsTSERRLT.getBigDecimal("VLFATP"))) {
				txtInterpretacao = "O FATURAMENTO PRESUMIDO DEFINIDO LEVOU EM CONSIDERACAO O MOTIVO:";
			} else if (StringUtils.getEmptyAsNull(rsTSERRLT.getString("FATPRESFRASENCALC")) == null) {
				txtInterpretacao = "NÃO FOI POSSÍVEL O CALCULO.";
			} else {
				txtInterpretacao = "";
			}
			faturamentoPresumido.addCustomField("PREOBS", new FieldCustom("Interpretação"), txtInterpretacao);

			dataResult.data.add(faturamentoPresumido);
			// END - Faturamento presumido

			// BEGIN - Alertas em negocios de pessoas juridicas
			Custom alertaNegociosPj = new Custom("Alerta em negócios pessoa jurídica", "alertaneg",
					new String[] { "FRASEALERTA" }, "Relato", rsTSERRLT);
			// The values map is non-empty only when FRASEALERTA has text.
			if (!alertaNegociosPj.values.isEmpty()) {
				dataResult.data.add(alertaNegociosPj);
			} else {
				dataResult.data.add(new Custom("Alerta em negócios pessoa jurídica", "empty"));
			}
			// END - Alertas em negocios de pessoas juridicas

			// BEGIN - ALERTA IDENTIDADE DE PJ 
			if (rsTSERRLT.getString("IDPJFRASE") != null) {
				dataResult.data.add(new Custom("Alerta de identidade PJ", "alertaident", new String[] { "IDPJFRASE" }, "Relato", rsTSERRLT));
			} else {
				dataResult.data.add(new Custom("Alerta de identidade PJ", "empty"));
			}
			// END - ALERTA IDENTIDADE DE PJ
			
			// BEGIN - CollectionRecoveryScore
			if (rsTSERRLT.getString("IRCCLASSE") != null && rsTSERRLT.getString("IRCINTERPRETACAO") != null) {
				campos = new String[] { "IRCCLASSE", "IRCINTERPRETACAO" };
				dataResult.data.add(
						new Custom("Indicador de recuperação de crédito", "collectionscore", campos, "Relato", rsTSERRLT));
			} else {
				dataResult.data.add(new Custom("Indicador de recuperação de crédito", "empty"));
			}
			// END - CollectionRecoveryScore

			// BEGIN - Indice de relacionamento com o mercado
			if (rsTSERRLT.getString("IRMVALOR") != null && rsTSERRLT.getString("IRMFRASE") != null) {

				campos = new String[] { "IRMFRASE" };

				String indice = null;
				String nivel = null;
				String descricao = null;

				// "SR" keeps its code with level "0"; any other value is split into a letter and a
				// level digit, so "M2" gives index "M", level "2", the medium description and,
				// through mapValues, a gauge of -80.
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

				int gauge = mapValues(INDICE_TO_VALUE.get(rsTSERRLT.getString("IRMVALOR")), 1, 10, -180, 0);

				Custom irm = new Custom("Índice de relacionamento com o mercado", "irm", campos, "Relato", rsTSERRLT);
				irm.addCustomField("INDICE", new FieldCustom("Índice"), indice);
				irm.addCustomField("DESCRINDICE", new FieldCustom("Descrição"), descricao);
				irm.addCustomField("NIVEL", new FieldCustom("Nível"), nivel);
				irm.addCustomField("GAUGE", new FieldCustom("Gauge"), String.valueOf(gauge));
				dataResult.data.add(irm);
			} else {
				dataResult.data.add(new Custom("Índice de relacionamento com o mercado", "empty"));
			}
			// END - Indice de relacionamento com o mercado

			// BEGIN - Risco de credito do setor
			if (rsTSERRLT.getString("RCSMSGFRASE") != null) {
				campos = new String[] { "RCSMSGFRASE" };
			} else {
				campos = new String[] { "RCSFATOR" };
			}

			Custom rcs = new Custom("Risco de crédito do setor", "alertacred", campos, "Relato", rsTSERRLT);
			rcs.addCustomField("RCSPRINY", rsTSERRLT, "PRINY", 2);

			dataResult.data.add(rcs);
			// END - Risco de credito do setor

			// BEGIN - Principal fornecedor
			NativeSql queTSERPRCFORN = new NativeSql(jdbc);
			queTSERPRCFORN.loadSql(this.getClass(), "queTSERPRCFORN.sql");
			queTSERPRCFORN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPRCFORN.setReuseStatements(true);
			ResultSet rsTSERPRCFORN = queTSERPRCFORN.executeQuery();

			// Unlike most sections, suppliers add no placeholder when empty.
			if (rsTSERPRCFORN.next()) {
				Grid grid = buildGrid(rsTSERPRCFORN, "PrincipalFornecedor", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				grid.title = "Principais fornecedores";
				dataResult.data.add(grid);
			}

			NativeSql.releaseResources(queTSERPRCFORN);
			JdbcUtils.closeResultSet(rsTSERPRCFORN);
			// END - Principal fornecedor

			// BEGIN - Quadro societario
			NativeSql queTSERQRS = new NativeSql(jdbc);
			queTSERQRS.loadSql(this.getClass(), "queTSERQRS.sql");
			queTSERQRS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERQRS.setReuseStatements(true);
			ResultSet rsTSERQRS = queTSERQRS.executeQuery();

			if (rsTSERQRS.next()) {
				final MultiLayout quadroSocietario = new MultiLayout();
				quadroSocietario.title = "Quadro societário";

				Collection<String> fields = new ArrayList<String>();
				fields.add("DATAULTATCS");
				fields.add("VRCAPSOCCS");
				fields.add("VRCAPREACS");
				fields.add("VRCAPAUTCS");
				fields.add("DESCDNACS");
				fields.add("DESCDCRAOCS");
				fields.add("DESCPARCS");

				// The share-capital form reads the current TSERRLT row restricted to the seven
				// listed fields, followed by the partners grid.
				quadroSocietario.blocks.add(buildForm(rsTSERRLT, "", "Relato", COLUMNS_FIELDS_TGFINGR, fields));
				quadroSocietario.blocks
						.add(buildGrid(rsTSERQRS, "QuadroSocietario", COLUMNS_COLSPAN, LIST_COLUMN_GROUP));
				dataResult.data.add(quadroSocietario);
			} else {
				dataResult.data.add(new Custom("Quadro societário", "empty"));
			}

			NativeSql.releaseResources(queTSERQRS);
			JdbcUtils.closeResultSet(rsTSERQRS);
			// END - Quadro societario

			// BEGIN - Quadro administrativo
			NativeSql queTSERQRA = new NativeSql(jdbc);
			queTSERQRA.loadSql(this.getClass(), "queTSERQRA.sql");
			queTSERQRA.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERQRA.setReuseStatements(true);
			ResultSet rsTSERQRA = queTSERQRA.executeQuery();

			if (rsTSERQRA.next()) {
				Grid gridQuadroAdm = buildGrid(rsTSERQRA, "QuadroAdministrativo", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridQuadroAdm.title = "Quadro administrativo";
				dataResult.data.add(gridQuadroAdm);
			} else {
				dataResult.data.add(new Custom("Quadro administrativo", "empty"));
			}

			NativeSql.releaseResources(queTSERQRA);
			JdbcUtils.closeResultSet(rsTSERQRA);
			// END - Quadro administrativo

			// BEGIN - Participacoes
			NativeSql queTSERPART = new NativeSql(jdbc);
			queTSERPART.loadSql(this.getClass(), "queTSERPART.sql");
			queTSERPART.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPART.setReuseStatements(true);
			ResultSet rsTSERPART = queTSERPART.executeQuery();

			if (rsTSERPART.next()) {
				// Groups participation rows by company, document and city/UF, building headings
				// such as "<company>  Cnpj: <doc> Cidade/UF: <city>/<uf>"; the four fields are
				// kept as columns even when hidden.
				final Grid gridParticipacao = buildGrid(null, rsTSERPART, "Participacoes", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, new LineGroupBuilder() {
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
						}, java.util.Arrays.asList("EMPRESAPARTICIPADA", "CNPJCPFPARTICIPADA", "MUNICIPIO", "UF"));

				gridParticipacao.title = "Participações";
				dataResult.data.add(gridParticipacao);
			} else {
				dataResult.data.add(new Custom("Participações", "empty"));
			}

			NativeSql.releaseResources(queTSERPART);
			JdbcUtils.closeResultSet(rsTSERPART);
			// END - Participacoes

			NativeSql sql;
			ResultSet rs;
			ArrayList<Map<String, Object>> rows;

			// BEGIN - Relacionamento com os fornecedores
			sql = new NativeSql(jdbc);
			// Sums QUANTIDADE per period in the database, ordered by SEQUENCIA, while the loop
			// adds the period sums for the final row.
			sql.appendSql("SELECT DESCRPERIODO, SUM(QUANTIDADE) AS QUANTIDADE, SEQUENCIA FROM TSERRELFORN"
					+ " WHERE NUCONSULTA = :NUCONSULTA"
					+ " GROUP BY DESCRPERIODO, SEQUENCIA ORDER BY SEQUENCIA");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			BigDecimal totalFontesConsultas = BigDecimal.ZERO;
			while (rs.next()) {
				BigDecimal qtd = rs.getBigDecimal("QUANTIDADE");
				totalFontesConsultas = totalFontesConsultas.add(qtd);

				Map<String, Object> row = new HashMap<String, Object>();
				row.put("DESCRPERIODO", rs.getString("DESCRPERIODO"));
				row.put("QUANTIDADE", qtd);
				rows.add(row);
			}
			rs.close();

			String columns[] = null;
			String groupColumns[] = null;
			String columnsAlign[] = null;

			// A total row labelled "FONTES CONSULTADAS" is appended: periods with 3 and 5 give a
			// total of 8.
			if (!rows.isEmpty()) {
				Map<String, Object> rowFC = new HashMap<String, Object>();
				rowFC.put("DESCRPERIODO", "FONTES CONSULTADAS");
				rowFC.put("QUANTIDADE", totalFontesConsultas);

				rows.add(rowFC);

				columns = new String[] { "DESCRPERIODO", "QUANTIDADE" };
				groupColumns = new String[] { "DESCRPERIODO" };
				// With DESCRPERIODO as the only group column, each period becomes a header column
				// and flat mode puts all quantities into one row.
				Grid gridRelForn = buildGridTable(rows, "RelacionamentoFornecedor", columns,
						java.util.Arrays.asList(groupColumns), true);
				gridRelForn.classNames = "fixed";
				gridRelForn.title = "Relacionamento com os fornecedores";
				dataResult.data.add(gridRelForn);
			} else {
				dataResult.data.add(new Custom("Relacionamento com os fornecedores", "empty"));
			}
			// END - Relacionamento com os fornecedores

			// BEGIN - Registro de consultas
			final MultiLayout registroConsultas = new MultiLayout();
			registroConsultas.title = "Registros de consultas";

			sql = new NativeSql(jdbc);
			// Monthly consultation counts ordered newest first; the year and month pair is the
			// grouping key, so duplicate pairs raise CORE_E03519 in buildGridTable.
			sql.appendSql("SELECT ANOCONS, MESDESCOM, SUM(QTDCONS) AS QTDCONS FROM TSERRGC"
					+ " WHERE NUCONSULTA = :NUCONSULTA"
					+ " GROUP BY ANOCONS, MESCONS, MESDESCOM ORDER BY ANOCONS DESC, MESCONS DESC");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
				row.put("MESDESCOM", rs.getString("MESDESCOM"));
				row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
				rows.add(row);
			}
			rs.close();

			columns = null;
			groupColumns = null;
			columnsAlign = null;

			if (!rows.isEmpty()) {
				columns = new String[] { "ANOCONS", "MESDESCOM", "QTDCONS" };
				groupColumns = new String[] { "ANOCONS", "MESDESCOM" }; // ordem
																		// existe
																		// relacao
				Grid gridRegCons = buildGridTable(rows, "RegistroConsultaSerasa", columns,
						java.util.Arrays.asList(groupColumns), true);
				gridRegCons.classNames = "fixed";
				registroConsultas.blocks.add(gridRegCons);
			}

			NativeSql queTSERULC = new NativeSql(jdbc);
			queTSERULC.loadSql(this.getClass(), "queTSERULC.sql");
			queTSERULC.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERULC.setReuseStatements(true);
			ResultSet rsTSERULC = queTSERULC.executeQuery();

			// The last-consultations grid joins the monthly grid in the same MultiLayout.
			if (rsTSERULC.next()) {
				Grid gridUltCons = buildGrid(rsTSERULC, "UltimaConsultaSerasa", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP);
				gridUltCons.classNames = "fixed";
				gridUltCons.title = "Cinco últimas consultas";
				registroConsultas.blocks.add(gridUltCons);
			}

			if (!registroConsultas.blocks.isEmpty()) {
				dataResult.data.add(registroConsultas);
			} else {
				dataResult.data.add(new Custom("Registro de consulta", "empty"));
			}

			NativeSql.releaseResources(queTSERULC);
			JdbcUtils.closeResultSet(rsTSERULC);
			// END - Registro de consultas

			// BEGIN - Evolucao de compromissos com fornecedores
			NativeSql queTSEREVCF = new NativeSql(jdbc);
			queTSEREVCF.loadSql(this.getClass(), "queTSEREVCF.sql");
			queTSEREVCF.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSEREVCF.setReuseStatements(true);
			ResultSet rsTSEREVCF = queTSEREVCF.executeQuery();

			if (rsTSEREVCF.next()) {
				Grid gridEvolucao = buildGrid(rsTSEREVCF, "EvolucaoCompromissoFornecedor", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP);
				gridEvolucao.classNames = "fixed";
				gridEvolucao.title = "Evolução de compromissos com fornecedores";
				dataResult.data.add(gridEvolucao);
			} else {
				dataResult.data.add(new Custom("Evolução de compromissos com fornecedores", "empty"));
			}

			NativeSql.releaseResources(queTSEREVCF);
			JdbcUtils.closeResultSet(rsTSEREVCF);
			// END - Evolucao de compromissos com fornecedores

			// BEGIN - Referenciais de negocios
			NativeSql queTSERRFN = new NativeSql(jdbc);
			queTSERRFN.loadSql(this.getClass(), "queTSERRFN.sql");
			queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRFN.setReuseStatements(true);
			ResultSet rsTSERRFN = queTSERRFN.executeQuery();

			if (rsTSERRFN.next()) {
				Grid gridRefNeg = buildGrid(rsTSERRFN, "ReferencialNegocio", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridRefNeg.classNames = "fixed";
				gridRefNeg.title = "Referênciais de negócios";
				dataResult.data.add(gridRefNeg);
			} else {
				dataResult.data.add(new Custom("Referênciais de negócios", "empty"));
			}

			NativeSql.releaseResources(queTSERRFN);
			JdbcUtils.closeResultSet(rsTSERRFN);
			// END - Referenciais de negocios

			// BEGIN - Pendencias financeiras
			NativeSql queTSERPFIN = new NativeSql(jdbc);
			queTSERPFIN.loadSql(this.getClass(), "queTSERPFIN.sql");
			queTSERPFIN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPFIN.setReuseStatements(true);
			ResultSet rsTSERPFIN = queTSERPFIN.executeQuery();

			// Count and total both come from the last row through ValueFooterReducer; only the
			// total is formatted as currency.
			if (rsTSERPFIN.next()) {
				Grid gridPFin = new Grid();
				gridPFin.title = "Pendências financeiras";
				gridPFin.footer = new GridFooter();
				gridPFin.footer.fields.put("QTDPENDENCIA",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				gridPFin.footer.fields.put("VALORTOTAL",
						new GridFooterField("Total", new ValueFooterReducer(), true));

				dataResult.data.add(buildGrid(gridPFin, rsTSERPFIN, "PendenciasFinanceiras", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Pendências financeiras", "empty"));
			}

			NativeSql.releaseResources(queTSERPFIN);
			JdbcUtils.closeResultSet(rsTSERPFIN);
			// END - Pendencias financeiras

			// BEGIN - Referencias financeiras
			NativeSql queTSERRFIN = new NativeSql(jdbc);
			queTSERRFIN.loadSql(this.getClass(), "queTSERRFIN.sql");
			queTSERRFIN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRFIN.setReuseStatements(true);
			ResultSet rsTSERRFIN = queTSERRFIN.executeQuery();

			if (rsTSERRFIN.next()) {
				Grid gridRFin = new Grid();
				gridRFin.title = "Referências financeiras";
				gridRFin.footer = new GridFooter();
				gridRFin.footer.fields.put("QTDREFERENCIA",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				gridRFin.footer.fields.put("VALORTOTAL",
						new GridFooterField("Total", new ValueFooterReducer(), true));

				dataResult.data.add(buildGrid(gridRFin, rsTSERRFIN, "ReferenciaFinanceira", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Referências financeiras", "empty"));
			}

			NativeSql.releaseResources(queTSERRFIN);
			JdbcUtils.closeResultSet(rsTSERRFIN);
			// END - Referencias financeiras

			// BEGIN - Anotacoes no SPC
			NativeSql queTSERASPC = new NativeSql(jdbc);
			queTSERASPC.loadSql(this.getClass(), "queTSERASPC.sql");
			queTSERASPC.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERASPC.setReuseStatements(true);
			ResultSet rsTSERASPC = queTSERASPC.executeQuery();

			if (rsTSERASPC.next()) {

				Grid gridAnotacoes = new Grid();
				gridAnotacoes.title = "Anotações SPC";
				gridAnotacoes.footer = new GridFooter();
				gridAnotacoes.footer.fields.put("QTDOCOR",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
				gridAnotacoes.footer.fields.put("TOTDEB",
						new GridFooterField("Total", new ValueFooterReducer(), true));

				// Annotations are grouped under "Associado Credor: <name> - Origem: <origin>",
				// with both fields kept as columns even when hidden.
				gridAnotacoes = buildGrid(gridAnotacoes, rsTSERASPC, "AnotacoesSPC", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, new LineGroupBuilder() {
							@Override
							public String getLineGroup(ValueGetter getter) {
								return "Associado Credor: " + getter.getValue("NOMASS") + " - Origem: "
										+ getter.getValue("ORIGEM");
							}
						}, java.util.Arrays.asList("NOMASS", "ORIGEM"));

				dataResult.data.add(gridAnotacoes);
			} else {
				dataResult.data.add(new Custom("Anotações SPC", "empty"));
			}

			NativeSql.releaseResources(queTSERASPC);
			JdbcUtils.closeResultSet(rsTSERASPC);
			// END - Anotacoes no SPC

			// BEGIN - Resgistro de consultas SPC
			final MultiLayout consultaSpc = new MultiLayout();
			consultaSpc.title = "Registro de consultas SPC";
			sql = new NativeSql(jdbc);
			// Same year and month layout as the consultation registry, built from TSERTCM and
			// followed by the detailed consultations grid.
			sql.appendSql("SELECT ANOCONS, MESDESCR, SUM(QTDCONS) AS QTDCONS FROM TSERTCM WHERE NUCONSULTA = :NUCONSULTA "
					+ "GROUP BY ANOCONS, MESCONS, MESDESCR ORDER BY ANOCONS DESC, MESDESCR DESC");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
				row.put("MESDESCR", rs.getString("MESDESCR"));
				row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
				rows.add(row);
			}

			if (!rows.isEmpty()) {
				columns = new String[] { "ANOCONS", "MESDESCR", "QTDCONS" }; // ordem
																				// existe
																				// relacao
				groupColumns = new String[] { "ANOCONS", "MESDESCR" }; // ordem
																		// existe
																		// relacao
				consultaSpc.blocks.add(buildGridTable(rows, "TotalConsumoMes", columns,
						java.util.Arrays.asList(groupColumns), true));
			}

			NativeSql queTSERRCSPC = new NativeSql(jdbc);
			queTSERRCSPC.loadSql(this.getClass(), "queTSERRCSPC.sql");
			queTSERRCSPC.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRCSPC.setReuseStatements(true);
			ResultSet rsTSERRCSPC = queTSERRCSPC.executeQuery();

			if (rsTSERRCSPC.next()) {
				consultaSpc.blocks.add(buildGrid(rsTSERRCSPC, "RegistroConsultaSPC", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP));
			}

			if (!consultaSpc.blocks.isEmpty()) {
				dataResult.data.add(consultaSpc);
			} else {
				dataResult.data.add(new Custom("Registro de consultas SPC", "empty"));
			}

			NativeSql.releaseResources(queTSERRCSPC);
			JdbcUtils.closeResultSet(rsTSERRCSPC);
			// END - Resgistro de consultas SPC

			// BEGIN - HISTORICO DE PAGAMENTOS POR QUANTIDADE
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 "
							+ ",PERC5, DESCR6, VALOR6, PERC6, QTDFONTESHISTPAG FROM TSERHPQ WHERE NUCONSULTA = :NUCONSULTA");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			String qtdFontes = "0";
			// The source count shown in the footer is taken from the last row read.
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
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

				// Built by hand without buildGrid: header row 0 holds the six descriptions, the
				// first five spanning two columns (value and percentage) and the sixth one; header
				// row 1 holds the eleven value and percentage columns.
				Grid gridHistQtd = new Grid();
				gridHistQtd.title = "Histórico de pagamentos por quantidade";
				gridHistQtd.columns.add(new ArrayList<Column>());
				gridHistQtd.columns.add(new ArrayList<Column>());

				columns = new String[] { "DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6" };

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

				columns = new String[] { "VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4", "PERC4",
						"VALOR5", "PERC5", "VALOR6" };

				for (String colName : columns) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoQuantidade", colName);
					Column column = new Column(colName);
					column.label = fm.getDescription();
					column.sqlType = 2;
					column.userType = fm.getUserType();

					gridHistQtd.columns.get(1).add(column);
				}

				gridHistQtd.rows.add(new ArrayList<String>());

				// All result rows are appended into a single grid row, eleven cells per source
				// row.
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
				gridHistQtd.footer.fields.put("QTDFONTESHISTPAG",
						new GridFooterField("Fontes consultadas:", new ValueFooterReducer(), false));
				// The footer value is set directly because buildGrid, and therefore the reducer,
				// never runs for this grid.
				gridHistQtd.footer.values.put("QTDFONTESHISTPAG", qtdFontes);
				dataResult.data.add(gridHistQtd);
			}
			// END - HISTORICO DE PAGAMENTOS POR QUANTIDADE

			// Historico de pagamentos por valores
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL"
							+ " FROM TSERHPV WHERE NUCONSULTA = :NUCONSULTA ORDER BY MES DESC");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();

			// Months are shown as abbreviated month and two-digit year in Brazilian Portuguese.
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));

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

				// Raw sums feed the average row: each value column, each percentage and the total.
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
			// Average row: each VALORn is its sum divided by the month count and each PERCn is the
			// sum of VALORn over the sum of TOTAL times 100. Two months with VALOR1 100 and 300
			// and TOTAL 400 and 600 give VALOR1 200, PERC1 40 and TOTAL 500.
			if (!rows.isEmpty()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("MES", "Média");
				row.put("VALOR1", BigDecimalUtil
						.formatCurrency(medValor1.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC1", BigDecimalUtil.formatCurrency(
						medValor1.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR2", BigDecimalUtil
						.formatCurrency(medValor2.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC2", BigDecimalUtil.formatCurrency(
						medValor2.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR3", BigDecimalUtil
						.formatCurrency(medValor3.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC3", BigDecimalUtil.formatCurrency(
						medValor3.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR4", BigDecimalUtil
						.formatCurrency(medValor4.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC4", BigDecimalUtil.formatCurrency(
						medValor4.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR5", BigDecimalUtil
						.formatCurrency(medValor5.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC5", BigDecimalUtil.formatCurrency(
						medValor5.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR6", BigDecimalUtil
						.formatCurrency(medValor6.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC6", BigDecimalUtil.formatCurrency(
						medValor6.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR7", BigDecimalUtil
						.formatCurrency(medValor7.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC7", BigDecimalUtil.formatCurrency(
						medValor7.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("TOTAL", BigDecimalUtil
						.formatCurrency(medTotal.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				rows.add(row);

				Grid gridHistValor = new Grid();
				gridHistValor.title = "Histórico de pagamentos por valores";
				gridHistValor.columns.add(new ArrayList<Column>());
				gridHistValor.columns.add(new ArrayList<Column>());

				// Header row 0 starts and ends with blank columns above the month and total
				// columns; descriptions 1 to 5 span two columns each.
				columns = new String[] { "DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6", "DESCR7" };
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

				// Every column except MES is forced to number type; the cells below are added in
				// this same order.
				columns = new String[] { "MES", "VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4",
						"PERC4", "VALOR5", "PERC5", "PERC6", "VALOR7", "TOTAL" };

				for (String colName : columns) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoValores", colName);
					column = new Column(colName);
					column.label = fm.getDescription();
					if ("MES".equals(colName)) {
						column.sqlType = fm.getSqlType();
					} else {
						column.sqlType = 2;
					}
					column.userType = fm.getUserType();

					gridHistValor.columns.get(1).add(column);
				}

				for (Map<String, Object> rowValue : rows) {
					ArrayList<String> linha = new ArrayList<String>();
					linha.add(rowValue.get("MES") != null ? rowValue.get("MES").toString() : "");
					linha.add(rowValue.get("VALOR1") != null ? rowValue.get("VALOR1").toString() : "");
					linha.add(rowValue.get("PERC1") != null ? rowValue.get("PERC1").toString() : "");
					linha.add(rowValue.get("VALOR2") != null ? rowValue.get("VALOR2").toString() : "");
					linha.add(rowValue.get("PERC2") != null ? rowValue.get("PERC2").toString() : "");
					linha.add(rowValue.get("VALOR3") != null ? rowValue.get("VALOR3").toString() : "");
					linha.add(rowValue.get("PERC3") != null ? rowValue.get("PERC3").toString() : "");
					linha.add(rowValue.get("VALOR4") != null ? rowValue.get("VALOR4").toString() : "");
					linha.add(rowValue.get("PERC4") != null ? rowValue.get("PERC4").toString() : "");
					linha.add(rowValue.get("VALOR5") != null ? rowValue.get("VALOR5").toString() : "");
					linha.add(rowValue.get("PERC5") != null ? rowValue.get("PERC5").toString() : "");
					linha.add(rowValue.get("PERC6") != null ? rowValue.get("PERC6").toString() : "");
					linha.add(rowValue.get("VALOR7") != null ? rowValue.get("VALOR7").toString() : "");
					linha.add(rowValue.get("TOTAL") != null ? rowValue.get("TOTAL").toString() : "");
					gridHistValor.rows.add(linha);
				}

				dataResult.data.add(gridHistValor);
			}

			// BEGIN - Grafias
			NativeSql queTSERGRAF = new NativeSql(jdbc);
			queTSERGRAF.loadSql(this.getClass(), "queTSERGRAF.sql");
			queTSERGRAF.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERGRAF.setReuseStatements(true);
			ResultSet rsTSERGRAF = queTSERGRAF.executeQuery();

			if (rsTSERGRAF.next()) {
				// Spellings grid, with a placeholder when empty.
				Grid gridGrafia = buildGrid(rsTSERGRAF, "Grafias", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridGrafia.classNames = "fixed";
				gridGrafia.title = "Grafias";
				dataResult.data.add(gridGrafia);
			} else {
				dataResult.data.add(new Custom("Grafias", "empty"));
			}

			NativeSql.releaseResources(queTSERGRAF);
			JdbcUtils.closeResultSet(rsTSERGRAF);
			// END - Grafias

			// BEGIN - Resumo
			NativeSql queTSERRESU = new NativeSql(jdbc);
			queTSERRESU.loadSql(this.getClass(), "queTSERRESU.sql");
			queTSERRESU.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRESU.setReuseStatements(true);
			ResultSet rsTSERRESU = queTSERRESU.executeQuery();

			if (rsTSERRESU.next()) {
				Grid gridResumo = buildGrid(rsTSERRESU, "ResumoSerasa", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridResumo.classNames = "fixed";
				gridResumo.title = "Resumos";
				dataResult.data.add(gridResumo);
			} else {
				dataResult.data.add(new Custom("Resumos", "empty"));
			}
			// END - Resumo

			// BEGIN - Acoes judiciais
			NativeSql queTSERACJ = new NativeSql(jdbc);
			queTSERACJ.loadSql(this.getClass(), "queTSERACJ.sql");
			queTSERACJ.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERACJ.setReuseStatements(true);
			ResultSet rsTSERACJ = queTSERACJ.executeQuery();

			// Action count comes from the last row, while VALOR is summed over all rows by
			// SumFooterReducer and formatted as currency.
			if (rsTSERACJ.next()) {
				Grid gridAcoes = new Grid();
				gridAcoes.classNames = "fixed";
				gridAcoes.title = "Ações Judiciais";

				gridAcoes.footer = new GridFooter();
				gridAcoes.footer.fields.put("QTDACOES",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				gridAcoes.footer.fields.put("VALOR", new GridFooterField("Total", new SumFooterReducer(), true));

				dataResult.data.add(buildGrid(gridAcoes, rsTSERACJ, "AcoesJudiciais", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Ações judiciais", "empty"));
			}

			NativeSql queTSERPROT = new NativeSql(jdbc);
			queTSERPROT.loadSql(this.getClass(), "queTSERPROT.sql");
			queTSERPROT.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPROT.setReuseStatements(true);
			ResultSet rsTSERPROT = queTSERPROT.executeQuery();

			// Same footer arrangement as the judicial actions: count from the last row, values
			// summed.
			if (rsTSERPROT.next()) {
				Grid gridProtesto = new Grid();
				gridProtesto.classNames = "fixed";
				gridProtesto.title = "Protestos";

				gridProtesto.footer = new GridFooter();
				gridProtesto.footer.fields.put("QTDPROTESTO",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				gridProtesto.footer.fields.put("VALOR", new GridFooterField("Total", new SumFooterReducer(), true));

				dataResult.data.add(buildGrid(gridProtesto, rsTSERPROT, "Protestos", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Protestos", "empty"));
			}

		}

		// The main row is released only after every section that reads it has been built.
		NativeSql.releaseResources(queTSERRLT);
		JdbcUtils.closeResultSet(rsTSERRLT);
	}

	public class Group {
		/**
		 * Value of the field metadata property UIGroupName, or null for fields without one.
		 */
		public String name;
		public ArrayList<Field> fields;

		public Group(String name) {
			this.name = name;
			this.fields = new ArrayList<Field>();
		}
	}

	public class Field {
		private String value;
		private String label;
		/**
		 * Layout width from COLUMNS_FIELDS_TGFINGR, at least 1.
		 */
		private int columns;
		/**
		 * Data-dictionary order, used to sort the form's fields.
		 */
		private int order;
		private String group;

		public Field(String label, String value, int columns, int order, String group) {
			super();
			this.label = label;
			this.value = value;
			this.columns = columns;
			this.order = order;
			this.group = group;
		}
	}

	/**
	 * Converte linearmente o valor do intervalo de entrada para o intervalo de saida.
	 */
	private int mapValues(int value, int in_min, int in_max, int out_min, int out_max) {
		// Integer arithmetic truncates toward zero: with the gauge range 1..10 to -180..0, 1 gives
		// -180, 2 gives 180/9-180 = -160, 5 gives 720/9-180 = -100 and 10 gives 0.
		return (value - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	private Grid buildGrid(final ResultSet rset, String entity, Map<String, Integer> mapColspan,
			List<String> colunsGroup) throws Exception {
		// Plain grid: no preset footer, no line grouping and no hidden fields.
		return buildGrid(null, rset, entity, mapColspan, colunsGroup, null, null);
	}

	/**
	 * Precondition: the caller has already moved rset to its first row, so this method reads that
	 * row and all following ones. Columns come from the entity's data-dictionary fields sorted by
	 * order, hidden fields are skipped unless listed in includeInvisible, group fields go to a
	 * second header row, and footer fields are visited only for their reducers.
	 */
	private Grid buildGrid(Grid grid, final ResultSet rset, String entity, Map<String, Integer> mapColspan,
			List<String> colunsGroup, LineGroupBuilder lineGroupBuilder, List<String> includeInvisible)
			throws Exception {

		if (grid == null)
			grid = new Grid();

		final ArrayList<Column> colunas = new ArrayList<Column>();
		final ArrayList<Column> colunasWithFooter = new ArrayList<Column>();
		final ArrayList<Column> colunasGroup = new ArrayList<Column>();
		final Map<String, Integer> colunasIndex = new HashMap<String, Integer>();

		List<FieldMetadata> lFm = DataDictionaryUtils.getFieldsMetadata(entity);
		// Ascending by metadata order; Collections.sort is stable, so fields with equal order keep
		// their original relative order.
		Collections.sort(lFm, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				FieldMetadata fm1 = (FieldMetadata) o1;
				FieldMetadata fm2 = (FieldMetadata) o2;
				if (fm1.getOrder() > fm2.getOrder()) {
					return 1;
				} else if (fm1.getOrder() < fm2.getOrder()) {
					return -1;
				} else {
					return 0;
				}
			}

		});

		for (FieldMetadata fm : lFm) {

			if (!fm.isVisible() && (includeInvisible == null || !includeInvisible.contains(fm.getName())))
				continue;

			Column column = new Column();
			column.label = fm.getDescription();
			column.nome = fm.getName();
			column.sqlType = fm.getEntityType();
			column.userType = fm.getUserType();
			// Fields with options show the option description instead of the stored value.
			column.isOption = !fm.getOptions().isEmpty();
			column.table = fm.getTableName();
			column.visible = fm.isVisible();

			if (mapColspan != null && mapColspan.containsKey(fm.getName()))
				column.colspan = mapColspan.get(fm.getName());

			if (colunsGroup.contains(fm.getName())) {
				colunasGroup.add(column);
			} else {
				// Footer-only fields get no cell and no index, though reducers still see them.
				if (!COLUNMS_FOOTER.contains(fm.getName())) {
					colunas.add(column);
					// Index of the column's cell within a row, used by the ValueGetter passed to
					// LineGroupBuilder.
					colunasIndex.put(column.nome, colunas.size() - 1);
				}
				colunasWithFooter.add(column);
			}
		}

		grid.columns.add(colunas);

		if (!colunasGroup.isEmpty())
			grid.columns.add(colunasGroup);

		ArrayList<ArrayList<String>> linhas = new ArrayList<ArrayList<String>>();
		ResultSetMetaData rsMD = rset.getMetaData();
		// do-while because the current row was already advanced by the caller; a while loop would
		// skip it.
		do {
			ArrayList<String> linha = new ArrayList<String>();
			for (Column column : colunasWithFooter) {

				boolean formatNumber = true;
				if (LIST_FIELD_NOT_FORMAT_TO_NUMBER.contains(column.nome)) {
					formatNumber = false;
				}

				if (!COLUNMS_FOOTER.contains(column.nome)) {
					if (column.isOption) {
						linha.add(DataDictionaryUtils
								.getFieldOptionPorValor(column.table, column.nome, rset.getString(column.nome))
								.getDescription());
					} else {
						// The JDBC type picks the Java type and the column's entity type picks the
						// display format.
						Object valor = convertToPrimitiveType(rset, rsMD, rset.findColumn(column.nome), column.nome);
						linha.add(formatField(valor, column.sqlType, column.userType, 0, formatNumber));
					}
				}

				if (grid.footer != null) {
					final GridFooterField footerField = grid.footer.fields.get(column.nome);
					if (footerField != null) {
						// Reducers run once per row for each footer field, before the next row is
						// read.
						footerField.resolver.reduce(column.nome, footerField, rset);
					}
				}
			}
			linhas.add(linha);
		} while (rset.next());

		if (lineGroupBuilder != null) {
			Map<String, ArrayList<ArrayList<String>>> groups = new HashMap<String, ArrayList<ArrayList<String>>>();
			// Rows are bucketed by the heading the builder returns; rows with the same heading are
			// joined even when they were not adjacent.
			for (final ArrayList<String> linha : linhas) {
				String groupValue = lineGroupBuilder.getLineGroup(new ValueGetter() {

					@Override
					public String getValue(String campo) {
						return linha.get(colunasIndex.get(campo));
					}

				});
				ArrayList<ArrayList<String>> group = groups.get(groupValue);
				if (group == null) {
					groups.put(groupValue, group = new ArrayList<ArrayList<String>>());
				}

				group.add(linha);
			}

			linhas = new ArrayList<ArrayList<String>>();

			// Each group is emitted as its rows followed by a one-cell heading row; groups come
			// out in HashMap iteration order, not query order.
			for (Map.Entry<String, ArrayList<ArrayList<String>>> group : groups.entrySet()) {
				linhas.addAll(group.getValue());
				ArrayList<String> groupLine = new ArrayList<String>();
				groupLine.add(group.getKey());
				linhas.add(groupLine);
			}
		}

		grid.rows.addAll(linhas);

		if (grid.footer != null) {
			// Footer texts are computed once, after every row has passed through the reducers.
			for (Map.Entry<String, GridFooterField> footerFieldEntry : grid.footer.fields.entrySet()) {
				grid.footer.values.put(footerFieldEntry.getKey(), footerFieldEntry.getValue().resolver.getValue());
			}
		}

		return grid;
	}

	/**
	 * Null becomes an empty string and a precision of 0 becomes 2. Type 0 is formatted as a date,
	 * with time for user type "H"; type 2 as a currency BigDecimal or, for listed count fields,
	 * plain text (7 prints "7"); type 4 as a char array; anything else is cast to String.
	 */
	private String formatField(final Object value, int fieldType, String userType, int precisao,
			boolean isFormatNumber) {
		if (value == null) {
			return "";
		}
		if (precisao == 0) {
			precisao = 2;
		}

		String ret = null;
		switch (fieldType) {
		case 0:
			if ("H".equals(userType)) {
				ret = DDMMYYYY_HHMMSS.format(value);
			} else {
				ret = DDMMYYYY.format(value);
			}
			break;
		case 2:
			if (isFormatNumber) {
				ret = BigDecimalUtil.formatCurrency((BigDecimal) value, precisao).toString();
			} else {
				ret = ((BigDecimal) value).toString();
			}
			break;
		case 4:
			ret = new String((char[]) value);
			break;
		default:
			ret = (String) value;
		}

		return ret;
	}

	/**
	 * Builds a grid from in-memory rows: each group column adds an empty header row, each row is
	 * keyed by its joined group values, and a repeated key raises CORE_E03519. Non-group columns
	 * become the data cells, one grid row per key, or all in a single row when flat is true.
	 */
	private Grid buildGridTable(Collection<Map<String, Object>> vos, String entity, String[] columns,
			List<String> groups, boolean flat) throws Exception {
		Grid grid = new Grid();

		ArrayList<Column> colunas = new ArrayList<Column>();
		ArrayList<Column> colunasAgrupamento = new ArrayList<Column>();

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

		// LinkedHashMap keeps the rows in the order they were read, which fixes the header order.
		Map<String, Map<String, Object>> groupData = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> vo : vos) {

			String groupHash = getGroupHash(vo, colunasAgrupamento);
			if (groupData.containsKey(groupHash)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03519",
						new IllegalArgumentException(
								"Foram encontradas mais de uma linha com o agrupamento: " + groupHash));
			}

			groupData.put(groupHash, vo);
		}

		ArrayList<String> linha = null;
		if (flat) {
			linha = new ArrayList<String>();
		}

		for (Map.Entry<String, Map<String, Object>> entry : groupData.entrySet()) {
			String groupHash = entry.getKey();
			String[] colsValues = groupHash.split(":");

			for (int i = 0; i < colsValues.length; i++) {
				String colValue = colsValues[i];

				ArrayList<Column> colLine = grid.columns.get(i);
				// The last group level gets one header column per key; an earlier level adds a
				// column with colspan 1 the first time a value appears in that header row and
				// increments its colspan afterwards.
				if (i == colsValues.length - 1) {
					Column col = new Column(colValue);
					col.label = colValue;
					col.sqlType = 2;
					colLine.add(col);
				} else {
					Column col = getColumn(colLine, colValue);
					if (col == null) {
						col = new Column(colValue);
						col.colspan = 1;
						col.label = colValue;
						col.sqlType = 2;
						colLine.add(col);
					} else {
						col.colspan++;
					}
				}
			}

			Map<String, Object> vo = entry.getValue();
			if (!flat) {
				linha = new ArrayList<String>();
			}

			for (Column column : colunas) {
				linha.add(getValueAsString(vo, column));
			}

			if (!flat && linha != null) {
				grid.rows.add(linha);
			}
		}

		if (flat && linha != null) {
			grid.rows.add(linha);
		}

		return grid;
	}

	/**
	 * Linear search by name within one header row; returns null when no column has that name.
	 */
	public Column getColumn(ArrayList<Column> columns, String colName) {
		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);
			if (col.nome.equals(colName)) {
				return col;
			}
		}

		return null;
	}

	public String getValueAsString(Map<String, Object> vo, Column col) throws Exception {
		// Formatting by type and user type is done by EntityDAO.getFieldAsString.
		return EntityDAO.getFieldAsString(vo.get(col.nome), col.sqlType, col.userType);
	}

	/**
	 * Joins the formatted group values with ":", so a year A and month M give "A:M", which
	 * buildGridTable splits again by level.
	 */
	private String getGroupHash(Map<String, Object> vo, ArrayList<Column> groupColumns) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Column col : groupColumns) {
			if (sb.length() > 0) {
				sb.append(":");
			}
			sb.append(getValueAsString(vo, col));
		}

		return sb.toString();
	}

	/**
	 * Groups the sorted form fields by their group name in first-seen order; fields without a
	 * group name end up together in a group whose name is null.
	 */
	private GroupedForm buildGroupedForm(ResultSet rSet, String title, String entityName,
			Map<String, Integer> mapFields, Collection<String> fields) throws Exception {
		Form fm = buildForm(rSet, title, entityName, mapFields, fields);
		Map<String, Group> groupsMap = new HashMap<String, Group>();
		ArrayList<Group> groups = new ArrayList<Group>();

		for (Field field : fm.fields) {
			String groupName = field.group;
			Group group = groupsMap.get(groupName);
			if (group == null) {
				groupsMap.put(groupName, group = new Group(groupName));
				groups.add(group);
			}
			group.fields.add(field);
		}

		GroupedForm gForm = new GroupedForm();
		gForm.groups = groups;
		return gForm;
	}

	/**
	 * Reads only the current row of rSet. A dotted column label switches the metadata entity, the
	 * optional field list filters by bare field name, hidden fields are dropped, option values
	 * show their description, empty values are skipped, and the result is sorted by metadata
	 * order.
	 */
	private Form buildForm(final ResultSet rSet, String title, String entityName, Map<String, Integer> mapFields,
			Collection<String> fields) throws Exception {

		Form form = new Form();
		form.title = title;

		ResultSetMetaData rsMD = rSet.getMetaData();

		for (int i = 1; i <= rsMD.getColumnCount(); i++) {

			String entidade = entityName;

			String fieldName = rsMD.getColumnLabel(i);
			String fieldNameOrig = fieldName;

			// A label such as "AnaliseCreditoSerasa.DOCUMENTO" reads metadata of entity
			// AnaliseCreditoSerasa, field DOCUMENTO, while the value is still read by the full
			// label.
			if (fieldName.contains(".")) {
				String[] parts = fieldName.split("\\.");
				entidade = parts[0];
				fieldName = parts[1];
			}

			if (fields != null && !fields.contains(fieldName))
				continue;

			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entidade, fieldName);
			
			if(!fm.isVisible()) continue;

			Integer columns = mapFields.get(fm.getName());
			if (columns == null || columns == 0) {
				columns = 1;
			}

			boolean formatNumber = true;
			if (LIST_FIELD_NOT_FORMAT_TO_NUMBER.contains(fm.getName())) {
				formatNumber = false;
			}

			String value = null;
			FieldOption fo = null;
			// An option lookup is tried for every non-null value; only when none matches is the
			// value formatted by type.
			if (rSet.getObject(fieldNameOrig) != null) {
				fo = DataDictionaryUtils.getFieldOptionPorValor(fm.getTableName(), fm.getName(),
						rSet.getObject(fieldNameOrig).toString());
			}

			if (fo != null) {
				value = fo.getDescription();
			} else {
				Object valor = convertToPrimitiveType(rSet, rsMD, i, fieldNameOrig);
				value = formatField(valor, fm.getEntityType(), fm.getUserType(), 0, formatNumber);
			}

			// Fields whose formatted value is empty are left out, so the form shows only data that
			// was returned.
			if (StringUtils.getEmptyAsNull(value) != null) {
				if (FORMAT_FIELDS.containsKey(fieldName)) {
					String typeFormat = FORMAT_FIELDS.get(fieldName);
					if ("cpfcnpj".equals(typeFormat)) {
						value = StringUtils.formataCgcCpf(value);
					}
				}
				Field fiels = new Field(fm.getDescription(), value, columns, fm.getOrder(),
						StringUtils.getEmptyAsNull(fm.getProperty("UIGroupName")));
				form.fields.add(fiels);
			}
		}

		Collections.sort(form.fields, new Comparator<Field>() {
			@Override
			public int compare(Field o1, Field o2) {
				return o1.order - o2.order;
			}
		});

		return form;
	}

	/**
	 * Numeric JDBC types become BigDecimal, DATE and TIMESTAMP become Timestamp, everything else
	 * is read as String; the type is read by column index and the value by name.
	 */
	private Object convertToPrimitiveType(final ResultSet rSet, final ResultSetMetaData rsMD, int i,
			String fieldNameOrig) throws SQLException {
		Object valor = null;

		switch (rsMD.getColumnType(i)) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.SMALLINT:
			valor = rSet.getBigDecimal(fieldNameOrig);
			break;
		case Types.TIMESTAMP:
		case Types.DATE:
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
 * Order matters: buildParametersUrl sets homologacao and builds the request, consultaUrlSerasa
 * posts it to the endpoint that flag selects, and ProcessadorSerasa stores the response and
 * returns the new consultation number.
 */
private BigDecimal novaConsulta(JdbcWrapper jdbc, EntityFacade dwfEntityFacade,
			String cpfCnpj, String produtoSerasa, BigDecimal codParc, BigDecimal codPap, BigDecimal codUsuLogado)
			throws MGEModelException, Exception, IOException {
		String queryUrl = buildParametersUrl(dwfEntityFacade, codUsuLogado, cpfCnpj, produtoSerasa);
		Map<String, String> retornoSerasa = consultaUrlSerasa(queryUrl);
		ProcessadorSerasa processor = new ProcessadorSerasa();
		BigDecimal nuConsulta = processor.processar(jdbc, dwfEntityFacade, retornoSerasa, produtoSerasa, cpfCnpj, codParc,
				codPap);
		return nuConsulta;
	}

	/**
	 * Filters by exactly one key, partner code, then prospect code, then document, takes the
	 * highest consultation number for that key in a subquery, and keeps it only when its DTLIMITE
	 * is today or later. An older valid consultation is therefore not returned when the newest one
	 * has expired; null means none. Any failure is wrapped as CORE_E03520.
	 */
	private BigDecimal getUltConsulta(JdbcWrapper jdbc, String cpfCnpj, BigDecimal codParc, BigDecimal codProspect)
			throws Exception {
		BigDecimal nuConsulta = null;

		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT NUCONSULTA");
			sql.appendSql("  FROM TSERACS");
			sql.appendSql(" WHERE ");
			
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

			// onlydate(dbDate()) compares against the current date without time, so a consultation
			// expiring today still counts as valid.
			sql.appendSql(" AND DTLIMITE >= onlydate(dbDate())");
			rs = sql.executeQuery();
			if (rs.next()) {
				nuConsulta = rs.getBigDecimal("NUCONSULTA");
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03520", new Exception(e));
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return nuConsulta;
	}

    /**
     * Posts a form-encoded body "p=<request>" over HTTPS, reads the whole reply and returns a
     * one-entry map whose key is the Base64 of "endpoint|parameters" and whose value is the reply
     * text. An HTTP 500 raises CORE_E03522, and I/O failures while connecting or writing become
     * CORE_E03521.
     */
    private Map<String, String> consultaUrlSerasa(String queryUrl) throws Exception {
        StringBuffer body = null;
        BufferedReader reader = null;
        String strURL = null;
        HttpsURLConnection conn = null;
        Map<String, String> resposta = new HashMap<>();

        if (this.homologacao) {
            strURL = "https://mqlinuxext.serasa.com.br/Homologa/consultahttps";
        } else {
            strURL = "https://sitenet43.serasa.com.br/Prod/consultahttps";
        }

        // Force TLS 1.2 while keeping the default certificate validation
        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new java.security.SecureRandom());
            // Replaces the JVM-wide default socket factory, so every later HttpsURLConnection in
            // the process uses this TLS 1.2 context; if setup fails, the previous default stays in
            // place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }


        DataOutputStream dos = null;
        // URL encoding turns the padding spaces of the fixed-width request into '+', which the
        // form decoder on the other side turns back into spaces.
        String encodedParamUrl = URLEncoder.encode(queryUrl, "UTF-8");
        String parametros = "p=" + encodedParamUrl;
        URL url = new URL(strURL);

        try {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true); // Makes sure we receive response from remote
            conn.setDoOutput(true); // Prepares connection to send request
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.connect();

            dos = new DataOutputStream(conn.getOutputStream()); // Opens connection stream
            dos.writeBytes(parametros);
            dos.flush();

            int statusHttp = conn.getResponseCode();

            if (statusHttp == 500) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03522",
                        new Exception("Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage()));
            }

            body = new StringBuffer();
            try {
                InputStream inputStream = conn.getInputStream();
                byte[] buf = new byte[1024];
                int length;
                while ((length = inputStream.read(buf)) > 0) {
                    // ISO-8859-1 maps each byte to one character, so a chunk boundary at 1024
                    // bytes can never split a character.
                    body.append(new String(buf, 0, length, "ISO-8859-1"));
                }

            } catch (Exception e) {
                // Read failures become an IllegalStateException, which the IOException handler
                // below does not catch.
                throw new IllegalStateException("Falha ao ler resposta do serviço do Serasa. " + "\nURL: " + strURL + "\nErro: " + e.getMessage(), e);
            }

            String urlEnvio = strURL + "|" + parametros;
            resposta.put(Base64.encodeString(urlEnvio), body != null ? body.toString() : null);
        } catch (IOException ioException) {
            String strUrl = url.toString();
            if (strUrl != null && strUrl.indexOf("?") > -1) {
                strUrl = strUrl.substring(0, strUrl.indexOf("?"));
            }
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append("Não foi possível realizar a consulta no Serasa.");
            msgBuf.append("\nProváveis causas:");
            msgBuf.append("\n - O Servidor do Serasa está indisponível");
            msgBuf.append("\n - O Servidor MeldariaW não tem acesso à internet");
            msgBuf.append("\n - A configuração do serviço está incorreta");
            msgBuf.append("\n\nA URL desta tentativa foi: ").append(strUrl);

            Exception friendlyException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03521", new Exception(msgBuf.toString()));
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

        return resposta;
    }

    /**
     * Reads the user's configuration element for the resource id, Base64-decodes its text and
     * parses it as JSON; null when no configuration exists.
     */
    private JsonObject getConfig(BigDecimal codUsu, String resouceID) throws Exception {
        Element configElem = ConfigUtils.getConfigAsXML(codUsu, resouceID);

        if (configElem != null) {
            String conteudo = Base64.decodeToString(XMLUtils.getContentAsString(configElem));
            return JsonUtils.convertStringToJsonObject(conteudo);
        }
        return null;
    }

    /**
     * Requires the global configuration (CORE_E03523) and a non-empty user and password
     * (CORE_E03524); the per-user configuration falls back to the global one. The request starts
     * with the user padded right to 8 characters and the password to 16, followed by the product's
     * fixed-width block.
     */
    private String buildParametersUrl(EntityFacade dwfEntityFacade, BigDecimal codUsuLogado, String cpfCnpj, String produtoSerasa) throws Exception {
        StringBuffer paramUrl = null;

        // Pega os dados do usuário/senha já computados
        JsonObject globalConf = getConfig(codUsuLogado, "configuracao.serasa.sup");

        if (globalConf == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03523",
                    new Exception("Configuração da consulta não encontrada, é necessário que essa seja feita na tela Configuração Serasa."));
        }
        this.homologacao = "S".equals(JsonUtils.getString(globalConf, "homologacao"));
        String usuario = JsonUtils.getString(globalConf, "usuario");
        String senha = JsonUtils.getString(globalConf, "senha");

        // Pega as configurações defaults, onde contém os códigos utilizados para concatenar nos campos da url de consulta
        JsonObject conf = getConfig(codUsuLogado, "configuracao.serasa");

        if (conf == null) {
            conf = globalConf;
        }

        if (StringUtils.getEmptyAsNull(usuario) == null || StringUtils.getEmptyAsNull(senha) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03524",
                    new Exception("Usuário/Senha não foram definidos. Verifique na tela Configuração Serasa se os dados foram informados."));
        }

        paramUrl = new StringBuffer();
        paramUrl.append(StringUtils.padr(usuario, 8, ' '));
        paramUrl.append(StringUtils.padr(senha, 16, ' '));

        if (isProdutoRelato(produtoSerasa)) {
            // Each option is on only for the exact value "S" in the "relato" object.
            JsonObject relato = JsonUtils.getJsonObject(conf, "relato");
            boolean riscoCredEmpSetor = "S".equals(JsonUtils.getString(relato, "riscoCredEmp"));
            boolean riscoCredSetor = "S".equals(JsonUtils.getString(relato, "riscoCredSetor"));
            boolean spcRelato = "S".equals(JsonUtils.getString(relato, "spcRelato"));
            boolean recCredito = "S".equals(JsonUtils.getString(relato, "recCredito"));
            boolean quadroSocial = "S".equals(JsonUtils.getString(relato, "quadroSocial"));
            boolean participacao = "S".equals(JsonUtils.getString(relato, "participacao"));
            boolean endTelAdic = "S".equals(JsonUtils.getString(relato, "endTelAdic"));
            boolean historicoQuadroSocial = "S".equals(JsonUtils.getString(relato, "historicoQuadroSocial"));
            boolean historicoParticipantes = "S".equals(JsonUtils.getString(relato, "historicoParticipantes"));
            boolean rendaEstimada = "S".equals(JsonUtils.getString(relato, "rendaEstimada"));
            boolean spcSocioAdmRelato = "S".equals(JsonUtils.getString(relato, "spcSocioAdmRelato"));
            boolean fatPresumido = "S".equals(JsonUtils.getString(relato, "fatPresumido"));
            boolean gastoEstimado = "S".equals(JsonUtils.getString(relato, "gastoEstimado"));
            boolean relMercado = "S".equals(JsonUtils.getString(relato, "relMercado"));
            boolean limCredPJ = "S".equals(JsonUtils.getString(relato, "limCredPJ"));
            boolean collectionScore = "S".equals(JsonUtils.getString(relato, "collectionScore"));
            boolean sitFiscal = "S".equals(JsonUtils.getString(relato, "sitFiscal"));
            boolean alertaIdent = "S".equals(JsonUtils.getString(relato, "alertaIdent"));
            boolean pagamento = "S".equals(JsonUtils.getString(relato, "pagamento"));
            boolean consDetalhado = "S".equals(JsonUtils.getString(relato, "consDetalhado"));

            // When both risk options are on, only the sector risk is requested.
            if (riscoCredSetor && riscoCredEmpSetor) {
                riscoCredEmpSetor = false;
            }

            boolean novoQuadroSocial = false;
            String qdSoc = " ";
            // Both company-structure options give "2", structure alone "1", participations alone
            // "3" and neither a blank; any of them also sets the new-structure flag sent later.
            if (quadroSocial && participacao) {
                qdSoc = "2";
                novoQuadroSocial = true;
            } else if (quadroSocial) {
                qdSoc = "1";
                novoQuadroSocial = true;
            } else if (participacao) {
                qdSoc = "3";
                novoQuadroSocial = true;
            }

            // Campos do layout IP20/RELA em posições fixas
            paramUrl.append("IP20");
            paramUrl.append("RELA");
            paramUrl.append("N");
            paramUrl.append("2");
            paramUrl.append(StringUtils.padl(" ", 8));
            // The company block carries only the first eight digits of the document, left-padded
            // with zeros to nine: "12345678000199" gives "012345678".
            paramUrl.append(StringUtils.padl(cpfCnpj.substring(0, 8), 9, '0'));
            paramUrl.append("2");
            paramUrl.append("2");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append(StringUtils.padl(qdSoc, 1));
            paramUrl.append("3");
            paramUrl.append("3");
            paramUrl.append(StringUtils.padl(recCredito ? "E" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 68));
            paramUrl.append(StringUtils.padl(recCredito ? "CK50" : " ", 4));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 3));
            paramUrl.append(StringUtils.padl(" ", 20));
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 15));
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append(StringUtils.padl(" ", 9));
            paramUrl.append(StringUtils.padl("N", 1));
            paramUrl.append(StringUtils.padl(" ", 4));
            paramUrl.append(StringUtils.padl(" ", 9));
            paramUrl.append(StringUtils.padl(" ", 4));
            paramUrl.append(StringUtils.padl(" ", 32));
            paramUrl.append(StringUtils.padl(" ", 8));
            paramUrl.append(StringUtils.padl(" ", 100));
            paramUrl.append(StringUtils.padl(!alertaIdent ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 20));
            paramUrl.append(StringUtils.padl(fatPresumido ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl("S", 1));
            // Written as a plain "S" or "N" rather than a padded blank.
            paramUrl.append(limCredPJ ? "S" : "N");
            paramUrl.append(StringUtils.padl(collectionScore ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 25));
            paramUrl.append(StringUtils.padl(" ", 6));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 9));
            paramUrl.append(StringUtils.padl(consDetalhado ? "H" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(rendaEstimada ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(historicoQuadroSocial ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(historicoParticipantes ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl("N", 1));
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(spcRelato ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(fatPresumido ? "CFP3" : " ", 4));
            paramUrl.append(StringUtils.padl(novoQuadroSocial ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(relMercado ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(riscoCredSetor ? "CRES" : " ", 4));
            paramUrl.append(StringUtils.padl(gastoEstimado ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(gastoEstimado ? "CGEJ" : " ", 4));
            paramUrl.append(StringUtils.padl(alertaIdent ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(alertaIdent ? "CRA5" : " ", 4));
            paramUrl.append(StringUtils.padl(alertaIdent ? "NRI3" : " ", 4));
            paramUrl.append(StringUtils.padl("S", 1));
            paramUrl.append(StringUtils.padl(" ", 17));
            paramUrl.append(StringUtils.padl("N", 1));
            paramUrl.append(StringUtils.padl(endTelAdic ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(sitFiscal ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(pagamento ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(pagamento ? "CIPJ" : " ", 4));
            paramUrl.append(StringUtils.padl(spcSocioAdmRelato ? "S" : " ", 1));
            paramUrl.append(StringUtils.padl(" ", 1));
            paramUrl.append(StringUtils.padl(riscoCredEmpSetor ? "S" : " ", 1));
        } else {
            JsonObject bureau = JsonUtils.getJsonObject(conf, "bureau");

            // In the person block an option is on when its key is present at all, whatever its
            // value; only a missing key gives "N".
            String resuGrafia = JsonUtils.getString(bureau, "resuGrafia") == null ? "N" : "S";
            String regConsulta = JsonUtils.getString(bureau, "regConsulta") == null ? "N" : "S";
            String partSocietaria = JsonUtils.getString(bureau, "partSocietaria") == null ? "N" : "S";
            String resumoAnotacoes = JsonUtils.getString(bureau, "resumoAnotacoes") == null ? "N" : "S";
            String pendPagamento = JsonUtils.getString(bureau, "pendPagamento") == null ? "N" : "S";
            String dividaVencida = JsonUtils.getString(bureau, "dividaVencida") == null ? "N" : "S";
            String chequeSemFundo = JsonUtils.getString(bureau, "chequeSemFundo") == null ? "N" : "S";
            String chequeSustado = JsonUtils.getString(bureau, "chequeSustado") == null ? "N" : "S";
            String protestos = JsonUtils.getString(bureau, "protestos") == null ? "N" : "S";
            String acoesJudiciais = JsonUtils.getString(bureau, "acoesJudiciais") == null ? "N" : "S";
            String falencia = JsonUtils.getString(bureau, "falencia") == null ? "N" : "S";
            String referencias = JsonUtils.getString(bureau, "referencias") == null ? "N" : "S";
            String docRoubFurtExtra = JsonUtils.getString(bureau, "docRoubFurtExtra") == null ? "N" : "S";
            String habPagamento = JsonUtils.getString(bureau, "habPagamento") == null ? "N" : "S";
            String histPagamento = JsonUtils.getString(bureau, "histPagamento") == null ? "N" : "S";
            String identPessoal = JsonUtils.getString(bureau, "identPessoal") == null ? "N" : "S";
            String profissionais = JsonUtils.getString(bureau, "profissionais") == null ? "N" : "S";
            String patrimonio = JsonUtils.getString(bureau, "patrimonio") == null ? "N" : "S";
            String outrasAtividades = JsonUtils.getString(bureau, "outrasAtividades") == null ? "N" : "S";

            // Campos do layout B49C em posições fixas
            paramUrl.append("B49C");
            paramUrl.append(StringUtils.padl(" ", 6));
            // The full document is left-padded with zeros to 15 characters, and its type letter is
            // "F" for exactly 11 digits and "J" otherwise.
            paramUrl.append(StringUtils.padl(cpfCnpj, 15, '0'));
            paramUrl.append(cpfCnpj.length() == 11 ? "F" : "J");
            paramUrl.append(StringUtils.padr("C", 6));
            paramUrl.append("FI");
            paramUrl.append("0000000");
            paramUrl.append(StringUtils.padl(" ", 12));
            paramUrl.append("N");
            paramUrl.append("99");
            paramUrl.append("N");
            paramUrl.append("INI");
            paramUrl.append("A");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 42));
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
            paramUrl.append("P006");
            paramUrl.append(resuGrafia);
            paramUrl.append("N");
            paramUrl.append("S");
            paramUrl.append(regConsulta);
            paramUrl.append(partSocietaria);
            paramUrl.append("00");
            paramUrl.append("99");
            paramUrl.append(resumoAnotacoes);
            paramUrl.append(pendPagamento);
            paramUrl.append(dividaVencida);
            paramUrl.append(chequeSemFundo);
            paramUrl.append(chequeSustado);
            paramUrl.append(protestos);
            paramUrl.append(acoesJudiciais);
            paramUrl.append(falencia);
            paramUrl.append(" ");
            paramUrl.append("N");
            paramUrl.append("N");
            paramUrl.append("N");
            paramUrl.append(referencias);
            paramUrl.append(docRoubFurtExtra == "S" ? "T" : docRoubFurtExtra);
            paramUrl.append(StringUtils.padl(" ", 88));
            paramUrl.append("P007");
            paramUrl.append("S");
            paramUrl.append(habPagamento);
            paramUrl.append(histPagamento);
            paramUrl.append(identPessoal);
            paramUrl.append(profissionais);
            paramUrl.append(patrimonio);
            paramUrl.append(outrasAtividades);
            paramUrl.append("N");
            paramUrl.append("N");
            paramUrl.append(StringUtils.padl(" ", 102));
            paramUrl.append("T999");
        }

        // The buffer is always created before this point, so the non-null branch is the one taken.
        return paramUrl != null ? paramUrl.toString() : null;
    }

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The only lifecycle method with an effect: it keeps the context that rollback marking relies
	 * on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Marks the container transaction rollback-only first, so the work already done in the session
	 * is undone, then hands the error to MGEModelException.throwMe.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * reduce is called once per row for each footer field, getValue once after the last row.
	 */
	public interface GridFooterReducer {
		void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException;
		String getValue();
	}

	public class Layout {
		/**
		 * Layout kind set by each subclass constructor: "MULTI", "GRID", "FORM", "GROUPEDFORM" or
		 * "CUSTOM".
		 */
		public String type;
		public String title;
		/**
		 * Extra style name; the company-report grids set "fixed".
		 */
		public String classNames;
	}

	/**
	 * Adds one per reduce call, ignoring the field value, so three rows give "3".
	 */
	public class CountFooterReducer implements GridFooterReducer {
		BigDecimal sum = BigDecimal.ZERO;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) {
			sum = sum.add(BigDecimal.ONE);
		}

		public String getValue() {
			return sum.toString();
		}
	}

	/**
	 * Layout rendered by a named client template, such as "empty" for sections without data. The
	 * two-argument constructor leaves the field and value maps null, so addCustomField works only
	 * on instances made with the five-argument constructor.
	 */
	public class Custom extends Layout {
		@SuppressWarnings("unused")
		private Map<String, FieldCustom> fields;
		@SuppressWarnings("unused")
		private Map<String, String> values;

		@SuppressWarnings("unused")
		private String tpl, entityName;

		public Custom(String title, String tpl) throws Exception {
			type = "CUSTOM";

			this.tpl = tpl;
			this.title = title;
		}

		public Custom(String title, String tpl, String[] arrFields, String entityName, ResultSet rs) throws Exception {
			this(title, tpl);

			this.entityName = entityName;

			fields = new HashMap<String, ConsultaSerasaSPBean.FieldCustom>();
			values = new HashMap<String, String>();

			if (arrFields != null) {
				for (String field : arrFields) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, field);
					FieldCustom fieldCustom = new FieldCustom(fm.getDescription());
					// A field is kept only when its formatted value is non-empty, so the template
					// never receives blank entries.
					if (asString(fm,rs) != null && !asString(fm,rs).isEmpty()) {
						fields.put(field, fieldCustom);
						values.put(field, asString(fm,rs));
					}
				}
			}
		}

		public void addCustomField(String name, FieldCustom field, String value) throws Exception {
			fields.put(name, field);
			values.put(name, value);
		}

		/**
		 * Metadata is found by the original name while the value is stored under customName when
		 * one is given: ("LIMCREDVALOR", rs, "VALOR", 2) stores that field's label and its
		 * two-decimal value under "VALOR".
		 */
		public void addCustomField(String name, ResultSet rset, String customName, int precisao) throws Exception {
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, name);
			if (customName != null) {
				name = customName;
			}
			fields.put(name, new FieldCustom(fm.getDescription()));
			values.put(name, asStringCustom(fm,rset, precisao));
		}

		private String asString(FieldMetadata fm, ResultSet rs) throws Exception {
			return EntityDAO.getFieldAsString(rs.getObject(fm.getName()), fm.getEntityType(), fm.getUserType());
		}

		private String asStringCustom(FieldMetadata fm, ResultSet rset, int precisao) throws Exception {
			boolean formatNumber = true;
			if (LIST_FIELD_NOT_FORMAT_TO_NUMBER.contains(fm.getName())) {
				formatNumber = false;
			}

			// A null numeric field shows as zero with the requested precision; a positive
			// precision reads the value as BigDecimal for currency formatting; otherwise the
			// generic formatter is used.
			if (rset.getObject(fm.getName()) == null && fm.getEntityType() == 2) {
				return BigDecimalUtil.formatCurrency(BigDecimal.ZERO, precisao);
			} else if (precisao > 0) {
				return formatField(rset.getBigDecimal(fm.getName()), fm.getEntityType(), fm.getUserType(), precisao, formatNumber);
			} else {
				return EntityDAO.getFieldAsString(rset.getObject(fm.getName()), fm.getEntityType(), fm.getUserType());
			}
		}
	}

	/**
	 * Holds the codes that preparaDadosConsulta resolves or creates; buildParceiroVO reads the
	 * address, neighbourhood and city codes through the getters.
	 */
	public class DadosConsulta {
		private BigDecimal codEnd, codBai, codCid, codUF;

		@SuppressWarnings("unused")
		private void preparaDadosConsulta(DynamicVO dadosVO, boolean isParceiro, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
			// Partners get address, neighbourhood and city codes, each created when no name
			// matches and the text is non-empty; a city is created only when its state already
			// exists. Prospects only get the state resolved or created.
			if (isParceiro) {
				// The name is matched with LIKE on "%name%" ignoring case, so "CENTRO" also finds
				// "CENTRO NORTE"; findCodeByQuery keeps the shortest matching name.
				codEnd = findCodeByQuery(jdbc, "SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?)", dadosVO.asString("ENDERECO"));
				if (codEnd == null && StringUtils.getEmptyAsNull(dadosVO.asString("ENDERECO")) != null) {
					codEnd = incluirEndereco(dwfEntityFacade, dadosVO.asString("ENDERECO"));
				}
				codBai = findCodeByQuery(jdbc, "SELECT CODBAI, NOMEBAI FROM TSIBAI WHERE ignorecase(NOMEBAI) LIKE ignorecase(?)", dadosVO.asString("BAIRRO"));
				if (codBai == null && StringUtils.getEmptyAsNull(dadosVO.asString("BAIRRO")) != null) {
					codBai = incluirBairro(dwfEntityFacade, dadosVO.asString("BAIRRO"));
				}
				codCid = findCodeByQuery(jdbc, "SELECT CID.CODCID, CID.NOMECID FROM TSICID CID WHERE ignorecase(CID.NOMECID) LIKE ignorecase(?) AND EXISTS(SELECT 1 FROM TSIUFS UFS WHERE UFS.CODUF = CID.UF AND ignorecase(UFS.UF) LIKE ignorecase(?))", dadosVO.asString("CIDADE"), dadosVO.asString("UF"));
				if (codCid == null && StringUtils.getEmptyAsNull(dadosVO.asString("CIDADE")) != null && StringUtils.getEmptyAsNull(dadosVO.asString("UF")) != null) {
					codUF = findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", dadosVO.asString("UF"));
					if (codUF != null) {
						codCid = incluirCidade(dwfEntityFacade, dadosVO.asString("CIDADE"), codUF, dadosVO);
					}
				}
			} else {
				codUF = findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", dadosVO.asString("UF"));
				if (codUF == null && StringUtils.getEmptyAsNull(dadosVO.asString("UF")) != null) {
					codUF = incluirUF(dwfEntityFacade, dadosVO.asString("UF"));
				}
			}
		}

		/**
		 * The generated code is read from the value object after createEntity; any failure is
		 * swallowed and returns null, leaving the partner's code empty.
		 */
		private BigDecimal incluirEndereco(EntityFacade dwfEntityFacade, String nomeEndereco) throws Exception {
			BigDecimal codEnd = null;

			try {
				DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
				enderecoVO.setProperty("NOMEEND", nomeEndereco);
				dwfEntityFacade.createEntity("Endereco", (EntityVO) enderecoVO);
				codEnd = enderecoVO.asBigDecimal("CODEND");
			} catch (Exception e) {
			}

			return codEnd;
		}

		private BigDecimal incluirCidade(EntityFacade dwfEntityFacade, String nomeCidade, BigDecimal codUf, DynamicVO dadosVO) throws Exception {
			BigDecimal codCid = null;

			try {
				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
				cidadeVO.setProperty("NOMECID", nomeCidade);
				cidadeVO.setProperty("UF", codUf);
				dwfEntityFacade.createEntity("Cidade", (EntityVO) cidadeVO);
				codCid = cidadeVO.asBigDecimal("CODCID");
			} catch (Exception e) {

			}

			return codCid;
		}

		private BigDecimal incluirBairro(EntityFacade dwfEntityFacade, String nomeBairro) throws Exception {
			BigDecimal codBai = null;

			try {
				DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
				bairroVO.setProperty("NOMEBAI", nomeBairro);
				dwfEntityFacade.createEntity("Bairro", (EntityVO) bairroVO);
				codBai = bairroVO.asBigDecimal("CODBAI");
			} catch (Exception e) {

			}

			return codBai;
		}

		private BigDecimal incluirUF(EntityFacade dwfEntityFacade, String uf) throws Exception {
			BigDecimal codUF = null;

			try {
				DynamicVO ufVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
				ufVO.setProperty("UF", uf);
				dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO) ufVO);
				codUF = ufVO.asBigDecimal("CODUF");
			} catch (Exception e) {

			}

			return codUF;
		}

		/**
		 * Binds each argument as a positional "%value%" pattern and collects rows as name (column
		 * 2) to code (column 1) in a map ordered by name length. The shortest name wins: "CENTRO"
		 * (6) beats "CENTRO NORTE" (12). Names of equal length compare equal, so the later row's
		 * code replaces the earlier one; no rows give null.
		 */
		private BigDecimal findCodeByQuery(JdbcWrapper jdbc, String query, String... strArg) throws Exception {
			// Ordered by name length, so the shortest matching name comes first
			Map<String, BigDecimal> treeMap = new TreeMap<String, BigDecimal>(new Comparator<String>() {
				@Override
				public int compare(String nome1, String nome2) {
					return nome1.length() - nome2.length();
				}
			});

			if (strArg != null) {
				NativeSql sql = null;
				ResultSet rs = null;

				try {
					sql = new NativeSql(jdbc);
					sql.appendSql(query);

					for (int i = 0; i < strArg.length; i++) {
						sql.addParameter("%" + strArg[i] + "%");
					}

					rs = sql.executeQuery();

					while (rs.next()) {
						treeMap.put(rs.getString(2), rs.getBigDecimal(1));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
					NativeSql.releaseResources(sql);
				}
			}

			BigDecimal codigo = null;

			if (treeMap.entrySet().iterator().hasNext()) {
				codigo = ((Map.Entry<String, BigDecimal>) treeMap.entrySet().iterator().next()).getValue();
			}

			return codigo;
		}

		public BigDecimal getCodEnd() {
			return codEnd;
		}

		public BigDecimal getCodBai() {
			return codBai;
		}

		public BigDecimal getCodCid() {
			return codCid;
		}

		public BigDecimal getCodUF() {
			return codUF;
		}
	}
}
