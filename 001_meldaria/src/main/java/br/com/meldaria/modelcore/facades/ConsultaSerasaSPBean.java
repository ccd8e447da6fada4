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

/**
 * Session bean whose services build partner or prospect records from the latest Serasa
 * consultation and update a consultation's expiry date.
 */
public class ConsultaSerasaSPBean implements SessionBean {
	private SessionContext context;

	private static final String RESOURCEID_CONFIG = "configuracao.serasa";
	private static final String RESOURCEID_CONFIG_GLOBAL = "configuracao.serasa.sup";

	private boolean homologacao;

	private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat HHmmss = new SimpleDateFormat("HHmmss");
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat MMYYYY = new SimpleDateFormat("MM/yyyy");
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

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

	private final static Map<String, Integer> COLUMNS_COLSPAN = new HashMap<>();

	private final static List<String> LIST_COLUMN_GROUP = new ArrayList<>();

	static {
		LIST_COLUMN_GROUP.add("ANOCONS");
	}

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

	private final static Map<String, Integer> INDICE_TO_VALUE = new HashMap<>();
	static {
		// Tier 4 shares its value with tier 3 within each letter, so B3 and B4 both map to 4, M3
		// and M4 to 7, and A3 and A4 to 10.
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

	private final static Map<String, String> FORMAT_FIELDS = new HashMap<>();

	static {
		FORMAT_FIELDS.put("DOCUMENTO", "cpfcnpj");
	}

	/**
	 * Loads the latest consultation into a new partner record and returns it as a dataset save
	 * response. Nothing is returned when loadRecordsRequest is absent.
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
				this.getDadosImportacaoSerasa(dwfEntityFacade, jdbc, ctx, true);
			}

		} catch (Exception e) {
			// Every failure, including the filter errors, passes through
			// throwsMGEExceptionRollingBack.
			throwsMGEExceptionRollingBack(e);
		} finally {
			// The JDBC session opened inside the Jape session is closed before that Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same flow as importarDadosParceiroSerasaToJson, but builds a prospect record.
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
	 * Reads the filter, finds the latest consultation and answers with one record built from it.
	 */
	private void getDadosImportacaoSerasa(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, ServiceContext ctx,
			boolean isParceiro) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
		JsonElement fieldsFilter = JsonUtils.getJsonElement(requestBody, "fieldsFilter");
		// The request must carry insertionMode. In insertion mode the record is looked up by
		// CPFCNPJ, otherwise by CODPARC or CODPAP.
		boolean isInsertion = JsonUtils.getJsonElement(requestBody, "insertionMode").getAsBoolean();

		DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest) DatasetUtils.Request
				.fromJson(DatasetUtils.LoadRecordsRequest.class, request);

		loadRecordsRequest.standAlone = false;

		BigDecimal codParc = null;
		BigDecimal codProspect = null;
		String cpfCnpj = null;

		if (fieldsFilter.isJsonArray()) {
			JsonArray fields = fieldsFilter.getAsJsonArray();
			if (fields.getAsJsonArray().size() == 0) {

				if (isParceiro) {
					// This throw ends the branch, so prospects fall through to CORE_E03510 without
					// needing an else.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03511",
							new Exception("Parceiro não informado no filtro."));
				}

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03510",
						new Exception("Prospect não informado no filtro."));

			}

			// Only the first filter entry is used, and any further entries are ignored. If
			// fieldsFilter is not an array, all three keys stay null when the last consultation is
			// looked up.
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

		BigDecimal nuConsulta = this.getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);

		// With no consultation found, no save response is built for the request.
		if (!BigDecimalUtil.isEmpty(nuConsulta)) {

			DynamicVO dadosVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("InformacaoGeralSerasa",
					new Object[] { nuConsulta });

			DadosConsulta dados = new DadosConsulta();

			// This must run before buildParceiroVO, which reads the neighbourhood, city and
			// address codes that it fills in. Prospects take those names as plain text from
			// dadosVO instead.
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

			Collection<DynamicVO> registros = this.buildListDynamicVO(dwfEntityFacade, vo, entityName);

			DatasetUtils.buildSaveResponse(ctx, loadRecordsRequest, registros);
		}
	}

	private DynamicVO buildParceiroVO(EntityFacade dwfEntityFacade, DynamicVO dadosVO, DadosConsulta dados)
			throws Exception {

		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");

		String razaoSocial = "";

		if (dadosVO.asString("RAZAO") != null) {

			// Keeps at most the first 40 characters. A 55-character RAZAO keeps characters 0 to
			// 39.
			if ((dadosVO.asString("RAZAO")).length() > 40) {
				razaoSocial = (dadosVO.asString("RAZAO")).substring(0, 40);
			} else {
				razaoSocial = dadosVO.asString("RAZAO");

			}
		}

		// NOME fills both name fields only when RAZAO and NOMEFANTASIA are both null, and it is
		// not cut to 40 characters. Otherwise RAZAOSOCIAL is the cut RAZAO, or "" when RAZAO is
		// null, and NOMEPARC may be null.
		if ((dadosVO.asString("RAZAO") == null) && (dadosVO.asString("NOMEFANTASIA") == null)
				&& (dadosVO.asString("NOME") != null)) {

			parcVO.setProperty("RAZAOSOCIAL", (dadosVO.asString("NOME")));
			parcVO.setProperty("NOMEPARC", (dadosVO.asString("NOME")));
		} else {

			parcVO.setProperty("RAZAOSOCIAL", razaoSocial);
			parcVO.setProperty("NOMEPARC", (dadosVO.asString("NOMEFANTASIA")));
		}

		parcVO.setProperty("CGC_CPF", dadosVO.asString("AnaliseCreditoSerasa.DOCUMENTO"));
		// A 14-character document is taken as a CNPJ and gives "J". Any other length, such as an
		// 11-digit CPF, gives "F".
		parcVO.setProperty("TIPPESSOA", parcVO.asString("CGC_CPF").length() == 14 ? "J" : "F");
		parcVO.setProperty("CODBAI", dados.getCodBai());
		parcVO.setProperty("CODCID", dados.getCodCid());
		parcVO.setProperty("CODEND", dados.getCodEnd());

		// Keeps only digits, so "01310-100" becomes "01310100". A null CEP becomes "", not null.
		parcVO.setProperty("CEP",
				(dadosVO.asString("CEP") != null) ? StringUtils.onlyNumber(dadosVO.asString("CEP")) : "");

		// Only the parentheses are removed, so "(11) 1234-5678" becomes "11 1234-5678". A null
		// phone stays null.
		parcVO.setProperty("TELEFONE",
				(dadosVO.asString("FONECOM") != null) ? dadosVO.asString("FONECOM").replaceAll("[()]", "")
						: dadosVO.asString("FONECOM"));

		parcVO.setProperty("IDENTINSCESTAD", dadosVO.asString("INSCRICAOESTADUAL"));
		parcVO.setProperty("CLIENTE", "S");

		return parcVO;

	}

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

		// Same name rule as buildParceiroVO, written to NOMEPAP.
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

	private Collection<DynamicVO> buildListDynamicVO(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName)
			throws Exception {
		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
		// Fills the detached value object through the entity's DAO so the response carries the
		// entity's full field set.
		entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);

		Collection<DynamicVO> registros = new ArrayList<>();

		// The save response takes a collection, so the single built record is wrapped in one.
		registros.add(vo);

		return registros;

	}

	/**
	 * Sets DTLIMITE of the credit analysis keyed by nuConsulta to the given dataExpiracao. The
	 * change is written back through setValueObject.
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

			PersistentLocalEntity analiseRisco = dwfEntityFacade.findEntityByPrimaryKey("AnaliseCreditoSerasa", new Object[]{nuConsulta});
			DynamicVO analiseRiscoVO = (DynamicVO) analiseRisco.getValueObject();

			analiseRiscoVO.setProperty("DTLIMITE", dtConsulta);
			analiseRisco.setValueObject((EntityVO) analiseRiscoVO);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
