/*
 * Fetches registration data for a partner or prospect from either the ReceitaWS CNPJ service (an
 * HTTP GET returning JSON) or a SEFAZ registry query (XML), and turns it into Parceiro or
 * ParceiroProspect value objects. Each reply is first read into one or more InfoParceiro holders,
 * each a map of entity field names plus error and alert flags. For partners, street, neighborhood,
 * city and state names are resolved to stored codes through findCodeByQuery or EnderecoUtils, and
 * missing rows are created by the incluir helpers. The public entry points then write a JSON save
 * response, build a dataSet XML element, or update an existing Parceiro in place. MGECoreParameter
 * settings decide whether name lookups use LIKE, whether the current name is kept, and whether
 * SEFAZ replies are stored in CadastroSefaz.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.TipoConsulta;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.AsyncAction.AsyncTask;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EnderecoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

public class ImportadorDadosParceiro {

	/**
	 * The literal "[cnpj]" placeholder is replaced with the CNPJ in getInfoReceitaFederal before
	 * the connection is opened.
	 */
	private static final String URL_RECEITA = "https://www.receitaws.com.br/v1/cnpj/[cnpj]";
	/**
	 * Parses the SEFAZ dhCons value, which has a literal T between date and time; it is held per
	 * instance and used only by processarRetornoSefaz.
	 */
	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Chooses the service that is queried; the JSON entry point maps the filter codes "RF" and
	 * "SF" to these values.
	 */
	public enum FonteDados {
		RECEITA, SEFAZ
	}

	/**
	 * Decides which fields a holder gets: PARCEIRO resolves addresses to CODEND, CODBAI and CODCID
	 * and fills NOMEPARC, while PROSPECT keeps the text names ENDERECO, NOMEBAI and NOMECID plus
	 * CODUF and NOMEPAP.
	 */
	public enum Tipo {
		PARCEIRO, PROSPECT
	}

	public void importarDadosParceiroToJson(EntityFacade dwfEntityFacade, ServiceContext ctx) throws Exception {

		// Both the dataset request and the fieldsFilter array come from the same JSON body; the
		// dataset request is only used later to shape the save response.
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
		JsonElement fieldsFilter = JsonUtils.getJsonElement(requestBody, "fieldsFilter");

		DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest) DatasetUtils.Request
				.fromJson(DatasetUtils.LoadRecordsRequest.class, request);

		loadRecordsRequest.standAlone = false;

		FonteDados fonteDados = null;
		String cnpjCpf = null;
		String ie = null;
		String uf = null;
		BigDecimal codParc = null;

		// A fieldsFilter that is not an array, or an empty array, goes to the final else branch
		// and raises CORE_E01598.
		if (fieldsFilter.isJsonArray() && fieldsFilter.getAsJsonArray().size() != 0) {

			Map<String, String> fields = new HashMap<String, String>();

			// Every object in the filter array is flattened into one map, so a key that appears in
			// two objects keeps the value from the later object.
			for (JsonElement json : fieldsFilter.getAsJsonArray()) {
				for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
					fields.put(entry.getKey(), JsonUtils.getString(json.getAsJsonObject(), entry.getKey()));
				}
			}

			String fonteDadosStr = fields.get("FONTE_DADOS");

			// Only "RF" and "SF" are accepted; any other value, including a missing FONTE_DADOS
			// key (null), raises CORE_E01599.
			if ("RF".equals(fonteDadosStr)) {
				fonteDados = FonteDados.RECEITA;
			} else if ("SF".equals(fonteDadosStr)) {
				fonteDados = FonteDados.SEFAZ;
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01599",
						new Exception("Fonte de dados desconhecido: " + fonteDadosStr));
			}

			// CGC_CPF may be null here; the ReceitaWS path then raises CORE_E01602, and the SEFAZ
			// path needs an inscrição estadual instead.
			cnpjCpf = fields.get("CGC_CPF");

			// CODPARC is optional; when given, it becomes the partner code on the SEFAZ history
			// row and lets atualizarNomeParceiroProspect restore the stored name.
			if (fields.containsKey("CODPARC")) {
				codParc = BigDecimalUtil.valueOf(fields.get("CODPARC"));
			}

			List<InfoParceiro> infoParceiros = new ArrayList<InfoParceiro>();

			// ReceitaWS always yields exactly one holder, while SEFAZ yields one holder per infCad
			// element or a single error holder.
			if (fonteDados == FonteDados.RECEITA) {
				infoParceiros.add(this.getInfoReceitaFederal(dwfEntityFacade, cnpjCpf, Tipo.PARCEIRO));
			} else if (fonteDados == FonteDados.SEFAZ) {

				uf = fields.get("UF");
				ie = fields.get("IDENTINSCESTAD");

				infoParceiros = this.getInfoSefaz(dwfEntityFacade, cnpjCpf, ie, uf, Tipo.PARCEIRO, codParc);
			}

			// Checking only the first holder is enough because processarRetornoSefaz returns an
			// error holder alone in its list, and ReceitaWS returns one holder.
			InfoParceiro infoParc = infoParceiros.get(0);

			if (infoParc == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01600",
						new Exception("Erro interno InfoParceiro não foi inicializado"));
			}

			// On error the response carries only an "erro" property with the message and no
			// dataset records.
			if (infoParc.temErro) {
				JsonObject response = new JsonObject();
				response.addProperty("erro", infoParc.msgErro);

				ctx.setJsonResponse(response);
			} else {

				Collection<DynamicVO> registros = new ArrayList<>();
				JsonObject avisos = new JsonObject();

				for (InfoParceiro info : infoParceiros) {

					// Each holder becomes a detached Parceiro VO; the stored name is restored
					// before the DAO completes the VO, so the restored name is the one that goes
					// into the response.
					DynamicVO parcVO = buildParceiroVO(dwfEntityFacade, info);

					this.atualizarNomeParceiroProspect(dwfEntityFacade, codParc, false, parcVO);

					EntityDAO entityDAO = dwfEntityFacade.getDAOInstance("Parceiro");
					entityDAO.populateDeattachedValueObject(parcVO, null, true, false, false, false);

					// Alerts are keyed by inscrição estadual, so a holder without an IE or without
					// a message is left out, and two holders with the same IE keep only the later
					// message.
					if (info.getTemAlerta() && info.msgAlerta != null && parcVO.asString("IDENTINSCESTAD") != null) {
						avisos.addProperty(parcVO.asString("IDENTINSCESTAD"), info.msgAlerta.toString());
					}

					registros.add(parcVO);
				}

				// buildSaveResponse must run first because it writes the response object into ctx;
				// the alert object is then added to that same response.
				DatasetUtils.buildSaveResponse(ctx, loadRecordsRequest, registros);

				if (!JsonUtils.isEmpty(avisos)) {
					JsonObject response = ctx.getJsonResponse();
					response.add("alerta", avisos);
				}
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01598", new Exception("Filtro não informado."));
		}
	}

	/**
	 * @param codParc
	 *            parceiro que irá utilizar os dados do parceiro obtido pela
	 *            consulta.
	 */
	public Element importarDadosParceiroToElement(EntityFacade dwfEntityFacade, String cnpj, String inscricaoEstadual,
			String uf, BigDecimal codParc, FonteDados fonteDados) throws Exception {

		// XML counterpart of importarDadosParceiroToJson, with the source and keys passed
		// directly. fonteDados must be RECEITA or SEFAZ; with any other value the list stays empty
		// and get(0) throws.
		List<InfoParceiro> infoParceiros = new ArrayList<InfoParceiro>();

		if (fonteDados == FonteDados.RECEITA) {
			infoParceiros.add(this.getInfoReceitaFederal(dwfEntityFacade, cnpj, Tipo.PARCEIRO));
		} else if (fonteDados == FonteDados.SEFAZ) {
			infoParceiros = this.getInfoSefaz(dwfEntityFacade, cnpj, inscricaoEstadual, uf, Tipo.PARCEIRO, codParc);
		}

		Element resultElement = null;

		InfoParceiro parceiro = infoParceiros.get(0);

		if (parceiro.temErro) {
			resultElement = new Element("erro");
			resultElement.setText(parceiro.msgErro);
		} else {

			// The fieldset columns for every record are taken from the first holder's map keys, in
			// HashMap iteration order.
			Object[] fields = parceiro.dadosParceiro.keySet().toArray();
			Collection<DynamicVO> registros = new ArrayList<DynamicVO>();
			Element alerta = new Element("alerta");

			for (InfoParceiro info : infoParceiros) {

				DynamicVO parcVO = buildParceiroVO(dwfEntityFacade, info);

				this.atualizarNomeParceiroProspect(dwfEntityFacade, codParc, false, parcVO);

				EntityDAO entityDAO = dwfEntityFacade.getDAOInstance("Parceiro");
				entityDAO.populateDeattachedValueObject(parcVO, null, true, false, false, false);

				// Unlike the JSON path, every alerting holder adds an aviso element carrying its
				// IE and alert text as attributes, even when the IE is null.
				if (info.getTemAlerta()) {
					Element aviso = new Element("aviso");
					XMLUtils.addAttributeElement(aviso, "IE", parcVO.asString("IDENTINSCESTAD"));
					XMLUtils.addAttributeElement(aviso, "alerta", info.msgAlerta.toString());
					alerta.addContent(aviso);
				}

				registros.add(parcVO);
			}

			resultElement = this.buildDynamicVOToElement("Parceiro", fields, registros);

			// The alerta element is appended only when at least one aviso was produced.
			if (!alerta.getChildren().isEmpty()) {
				resultElement.addContent(alerta);
			}

		}

		return resultElement;
	}

	/**
	 * @param codPap
	 *            prospecto que irá utilizar os dados do prospecto obtido pela
	 *            consulta.
	 */
	public Element importarDadosProspectToElement(EntityFacade dwfEntityFacade, String cnpj, String uf,
			BigDecimal codPap, FonteDados fonteDados) throws Exception {

		// Prospect variant: the SEFAZ query receives a null inscrição estadual, so it always
		// searches by CPF/CNPJ, and only the first holder is used; a fonteDados other than RECEITA
		// or SEFAZ leaves info null.
		InfoParceiro info = null;

		if (fonteDados == FonteDados.RECEITA) {
			info = this.getInfoReceitaFederal(dwfEntityFacade, cnpj, Tipo.PROSPECT);
		} else if (fonteDados == FonteDados.SEFAZ) {
			info = this.getInfoSefaz(dwfEntityFacade, cnpj, null, uf, Tipo.PROSPECT, codPap).get(0);
		}

		Element resultElement = null;

		if (info.temErro) {
			resultElement = new Element("erro");
			resultElement.setText(info.msgErro);
		} else {
			DynamicVO papVO = buildProspectVO(dwfEntityFacade, info);

			// With isProspect true, the stored NOMEPAP of the given ParceiroProspect replaces the
			// fetched name when the keep-name parameter is on.
			this.atualizarNomeParceiroProspect(dwfEntityFacade, codPap, true, papVO);

			// The field list comes from the holder's map keys, so only fields the source actually
			// filled are listed.
			resultElement = this.buildProspectVOToElement(dwfEntityFacade, papVO, info.dadosParceiro.keySet().toArray());

			// Any alert is added as one alerta element whose text is the accumulated message.
			this.buildMsgAlertaElement(resultElement, info);
		}

		return resultElement;
	}

	/**
	 * Reloads an existing Parceiro, fetches fresh data for its CGC_CPF (ReceitaWS) or its code
	 * (SEFAZ), copies the holder's map onto the stored VO and saves it back. The holder's error
	 * flag is not read here; error holders carry no entries in dadosParceiro.
	 */
	public void atualizarDadosParceiro(EntityFacade dwfEntityFacade, BigDecimal codParc, FonteDados fonteDados)
			throws Exception {

		PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
		DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();

		InfoParceiro info = null;

		if (fonteDados == FonteDados.RECEITA) {
			info = this.getInfoReceitaFederal(dwfEntityFacade, parceiroVO.asString("CGC_CPF"), Tipo.PARCEIRO);
		} else if (fonteDados == FonteDados.SEFAZ) {
			// The code-based overload lets the SEFAZ helper read the partner's own document data,
			// and it queues no history task.
			info = this.getInfoSefaz(dwfEntityFacade, codParc, Tipo.PARCEIRO).get(0);
		}

		Map<String, Object> dadosParceiro = info.dadosParceiro;

		// Removing NOMEPARC from the map before the merge keeps the partner's current name,
		// matching what atualizarNomeParceiroProspect does on the import paths.
		if (MGECoreParameter.getParameterAsBoolean("com.manter.nome.parceiro.importacao")) {
			dadosParceiro.remove("NOMEPARC");
		}

		// Map keys are copied as they are, so the field names written by the getInfo methods must
		// match Parceiro fields.
		ValueObjectManager.getSingleton().updateValueObject(parceiroVO, dadosParceiro);
		parceiroEntity.setValueObject((EntityVO) parceiroVO);
	}

	/**
	 * Company code passed to every SEFAZ helper call; a configured value of zero raises
	 * CORE_E01601.
	 */
	public static BigDecimal getEmpresaPadraoCertificadoDigital() throws Exception {
		BigDecimal codEmp = new BigDecimal(
				MGECoreParameter.getParameterAsInt("empresa.padrao.utilizacao.certificado.digital"));

		if (codEmp.intValue() == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01601",
					new Exception(
							"Nenhuma empresa padrão para utilização de certificado digital foi cadastrada no parâmetro \"EMPPADCERTDIG\"."));
		}

		return codEmp;
	}

	/**
	 * Constrói um elemento XML, através de um DynamicVO.
	 * 
	 * @param vo
	 *            DynamicVO do pojo cuja estrutura será retornada.
	 * @param fields
	 *            Lista dos nomes dos campos que constarão na listagem.
	 */
	private Element buildProspectVOToElement(EntityFacade dwfEntityFacade, DynamicVO vo, Object[] fields)
			throws Exception {

		// The VO is completed by the ParceiroProspect DAO and wrapped in a one-element collection
		// before rendering.
		Collection<DynamicVO> registros = buildListDynamicVO(dwfEntityFacade, vo, "ParceiroProspect");
		return buildDynamicVOToElement("ParceiroProspect", fields, registros);
	}

	/**
	 * Constrói um elemento XML, através de uma coleção de DynamicVO.
	 * 
	 * @param fields
	 *            Lista dos nomes dos campos que constarão na listagem.
	 */
	private Element buildDynamicVOToElement(String entityName, Object[] fields, Collection<DynamicVO> registros)
			throws Exception {

		// Builds a dataSet description with rootEntity set to the entity name, presentation fields
		// enabled and a single entity with an empty path; for fields {"CEP","NUMEND"} the fieldset
		// list becomes "CEP,NUMEND". CRUDUtils then renders the records against that description.
		Element dsElem = new Element("dataSet");
		XMLUtils.addAttributeElement(dsElem, "rootEntity", entityName);
		XMLUtils.addAttributeElement(dsElem, "includePresentationFields", "S");

		Element entityElem = new Element("entity");
		XMLUtils.addAttributeElement(entityElem, "path", "");
		dsElem.addContent(entityElem);

		Element fieldSetElem = new Element("fieldset");
		XMLUtils.addAttributeElement(fieldSetElem, "list", StringUtils.joinArray(fields, ","));
		entityElem.addContent(fieldSetElem);

		return CRUDUtils.buildDataSetResult(registros, dsElem);
	}

	private Collection<DynamicVO> buildListDynamicVO(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName)
			throws Exception {
		// The DAO completes the detached VO in place, and the same VO is returned inside the
		// collection.
		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
		entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);
		Collection<DynamicVO> registros = new ArrayList<DynamicVO>();
		registros.add(vo);
		return registros;
	}

	private DynamicVO buildProspectVO(EntityFacade dwfEntityFacade, InfoParceiro info) throws Exception {

		// Copies holder fields by name onto a default ParceiroProspect VO; a key the source did
		// not fill yields null for that property.
		DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParceiroProspect");

		prospectVO.setProperty("RAZAOSOCIAL", info.get("RAZAOSOCIAL"));
		prospectVO.setProperty("NOMEPAP", info.get("NOMEPAP"));
		prospectVO.setProperty("CGC_CPF", info.get("CGC_CPF"));
		prospectVO.setProperty("IDENTINSCESTAD", info.get("IDENTINSCESTAD"));
		prospectVO.setProperty("NOMEBAI", info.get("NOMEBAI"));
		prospectVO.setProperty("NOMECID", info.get("NOMECID"));
		prospectVO.setProperty("ENDERECO", info.get("ENDERECO"));
		prospectVO.setProperty("CEP", info.get("CEP"));
		prospectVO.setProperty("NUMEND", info.get("NUMEND"));
		prospectVO.setProperty("COMPLEMENTO", info.get("COMPLEMENTO"));
		prospectVO.setProperty("TELEFONE", info.get("TELEFONE"));
		prospectVO.setProperty("CODUF", info.get("CODUF"));
		prospectVO.setProperty("SITCADSEFAZ", info.get("SITCADSEFAZ"));
		prospectVO.setProperty("DHCADSEFAZ", info.get("DHCADSEFAZ"));
		// Only the exact text "ATIVA" becomes 1; any other situation text, or a missing one,
		// becomes 0.
		prospectVO.setProperty("SITCADRF", "ATIVA".equals(info.get("SITCADRF")) ? new BigDecimal(1) : new BigDecimal(0));
		prospectVO.setProperty("DHCADRF", info.get("DHCADRF"));
		prospectVO.setProperty("CNAE", info.get("CNAE"));
		prospectVO.setProperty("INDCREDNFE", info.get("INDCREDNFE"));
		prospectVO.setProperty("INDCREDCTE", info.get("INDCREDCTE"));
		prospectVO.setProperty("DTINIATIV", info.get("DTINIATIV"));
		prospectVO.setProperty("DTULTSIT", info.get("DTULTSIT"));
		prospectVO.setProperty("DTBAIXA", info.get("DTBAIXA"));
		prospectVO.setProperty("REGAPUR", info.get("REGAPUR"));

		return prospectVO;
	}

	private DynamicVO buildParceiroVO(EntityFacade dwfEntityFacade, InfoParceiro info) throws Exception {
		// Same mapping as buildProspectVO, except that the address is given as CODEND, CODBAI and
		// CODCID codes and the name goes to NOMEPARC; there is no CODUF here.
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");

		parcVO.setProperty("RAZAOSOCIAL", info.get("RAZAOSOCIAL"));
		parcVO.setProperty("NOMEPARC", info.get("NOMEPARC"));
		parcVO.setProperty("CGC_CPF", info.get("CGC_CPF"));
		parcVO.setProperty("IDENTINSCESTAD", info.get("IDENTINSCESTAD"));
		parcVO.setProperty("CODBAI", info.get("CODBAI"));
		parcVO.setProperty("CODCID", info.get("CODCID"));
		parcVO.setProperty("CODEND", info.get("CODEND"));
		parcVO.setProperty("CEP", info.get("CEP"));
		parcVO.setProperty("NUMEND", info.get("NUMEND"));
		parcVO.setProperty("COMPLEMENTO", info.get("COMPLEMENTO"));
		parcVO.setProperty("TELEFONE", info.get("TELEFONE"));
		parcVO.setProperty("SITCADSEFAZ", info.get("SITCADSEFAZ"));
		parcVO.setProperty("DHCADSEFAZ", info.get("DHCADSEFAZ"));
		// Same conversion as the prospect VO: "ATIVA" becomes 1 and anything else becomes 0.
		parcVO.setProperty("SITCADRF", "ATIVA".equals(info.get("SITCADRF")) ? new BigDecimal(1) : new BigDecimal(0));
		parcVO.setProperty("DHCADRF", info.get("DHCADRF"));
		parcVO.setProperty("CNAE", info.get("CNAE"));
		parcVO.setProperty("INDCREDNFE", info.get("INDCREDNFE"));
		parcVO.setProperty("INDCREDCTE", info.get("INDCREDCTE"));
		parcVO.setProperty("DTINIATIV", info.get("DTINIATIV"));
		parcVO.setProperty("DTULTSIT", info.get("DTULTSIT"));
		parcVO.setProperty("DTBAIXA", info.get("DTBAIXA"));
		parcVO.setProperty("REGAPUR", info.get("REGAPUR"));

		return parcVO;
	}

	/**
	 * Utiliza o serviço ReceitaWS para obter dados cadastrais a partir de um CNPJ.
	 * 
	 * @param cnpj
	 *            CNPJ que será utilizado para solicitar os dados.
	 * @return InfoParceiro com os dados obtidos.
	 */
	private InfoParceiro getInfoReceitaFederal(EntityFacade dwfEntityFacade, String cnpj, Tipo tipo) throws Exception {
		// Validates the CNPJ, calls the service, and fills a new holder: on HTTP 200 with status
		// OK it holds the data, otherwise it holds an error message. Only validation failures are
		// thrown.
		InfoParceiro info;

		if (cnpj == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01602",
					new IllegalArgumentException("Para consulta na ReceitaWS deve-se informar o CNPJ"));
		}

		// A null CNPJ raises CORE_E01602 above; one that ValidadorCpfCnpj rejects raises
		// CORE_E01603 before any network call.
		ValidadorCpfCnpj validador = new ValidadorCpfCnpj(cnpj);

		if (!validador.isValid()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01603", new Exception("CNPJ inválido."));
		}

		StringBuffer uriBuf = new StringBuffer(URL_RECEITA);
		// The CNPJ is placed into the URL exactly as received, with no digits-only cleanup.
		StringUtils.replaceString("[cnpj]", cnpj, uriBuf);

		URL url = new URL(uriBuf.toString());

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("charset", "utf-8");
		// getResponseCode sends the request; the status picks both the stream that is read and the
		// branch below.
		int statusHttp = conn.getResponseCode();

		// Em respostas de erro o corpo vem pelo error stream; getInputStream lançaria exceção.
		InputStream inputStream = statusHttp >= 400 ? conn.getErrorStream() : conn.getInputStream();

		StringBuffer response = new StringBuffer();
		byte[] buf = new byte[1024];
		int length;

		// The error stream can be null, which ends the loop with an empty body; each chunk of up
		// to 1024 bytes is decoded as UTF-8.
		while (inputStream != null && (length = inputStream.read(buf)) > 0) {
			response.append(new String(buf, 0, length, "utf-8"));
		}

		info = new InfoParceiro();

		// Only status 200 is parsed. Status 500 reports the HTTP reason phrase, and any other
		// status, such as 404, reports a generic multi-line message that includes the URL that was
		// tried.
		if (statusHttp == 200) {

			// The parameter asks for identical matches, so when it is on, the name lookups below
			// search without LIKE wildcards.
			boolean permitirLike = !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz");

			CACHelper.ReceitaWsResult json = new Gson()
					.fromJson(response.toString(), CACHelper.ReceitaWsResult.class);

			// An HTTP 200 reply can still report a failure in its status field; any value other
			// than OK (compared case-insensitively) becomes an error carrying the service message.
			if (!"OK".equalsIgnoreCase(json.status)) {
				info.temErro = true;
				info.msgErro = json.message;
			} else {
				info.add("RAZAOSOCIAL", json.nome);
				// Non-digits are removed, so a formatted CNPJ keeps only its 14 digits and a CEP
				// such as 12345-678 becomes 12345678.
				info.add("CGC_CPF", json.cnpj != null ? json.cnpj.replaceAll("\\D", "") : null);
				info.add("CEP", json.cep != null ? json.cep.replaceAll("\\D", "") : null);
				info.add("COMPLEMENTO", json.complemento);
				info.add("NUMEND", json.numero);
				info.add("SITCADRF", json.situacao);

				String telefone = null;

				// Verifica se possui mais de um número (separados por /).
				if (json.telefone != null) {
					if (json.telefone.indexOf("/") > -1) {
						String[] telefones = json.telefone.split("/");
						// Only the first of several numbers separated by slashes is kept, with its
						// non-digits removed.
						telefone = telefones[0].replaceAll("\\D", "");
					} else {
						telefone = json.telefone.replaceAll("\\D", "");
					}

					// Concatena o DDI 55 para números de telefone do Brasil.
					if (StringUtils.isEmpty(telefone) == false && (StringUtils.trim(telefone).length()) > 8
							&& (StringUtils.trim(telefone).length()) < 11) {
						// Only 9- or 10-digit numbers get the prefix: "(11) 1234-5678" becomes
						// 1112345678, ten digits, and then 551112345678. An 11-digit number is
						// left unchanged, and one already starting with 55 is not prefixed again.
						if (telefone.startsWith("55") == false) {
							telefone = "55" + telefone;
						}
					}
				}

				info.add("TELEFONE", telefone);

				// The partner branch resolves each address part to a stored code and creates a
				// missing Endereco or Bairro; a missing city is created only when its state code
				// is already stored.
				if (tipo == Tipo.PARCEIRO) {

					BigDecimal codEnd = null;

					if (StringUtils.isNotEmpty(json.logradouro)) {
						// With more than one word, the first word is tried as a street type, first
						// against TipoEndereco.TIPO and then against DESCRICAO, both
						// case-insensitive. For "Rua das Flores", a match gives tipoEnd from TIPO
						// and nomeEnd "das Flores". When the first word is not a known type,
						// tipoEnd stays null but nomeEnd still excludes that word.
						String[] partesLogradouro = json.logradouro.split(" ");
						String tipoEnd = null;
						String nomeEnd = null;

						if (partesLogradouro.length > 1) {
							Collection<?> tiposEnd = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("TipoEndereco",
											"ignorecase(this.TIPO) = ignorecase(?)", new Object[] { partesLogradouro[0] }));

							if (!tiposEnd.isEmpty()) {
								PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator()
										.next();
								DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
								tipoEnd = tipoEndVO.asString("TIPO");

							} else {

								tiposEnd = dwfEntityFacade
										.findByDynamicFinder(new FinderWrapper("TipoEndereco",
												"ignorecase(this.DESCRICAO) = ignorecase(?)",
												new Object[] { partesLogradouro[0] }));

								if (!tiposEnd.isEmpty()) {
									PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator()
											.next();
									DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
									tipoEnd = tipoEndVO.asString("TIPO");
								}
							}

							nomeEnd = StringUtils.trim(
									json.logradouro.substring(partesLogradouro[0].length(), json.logradouro.length()));
						} else {
							nomeEnd = StringUtils.trim(json.logradouro);
						}

						// Without a resolved type the street is matched by name alone; with one,
						// TSIEND.TIPO must also match.
						if (tipoEnd == null) {
							codEnd = findCodeByQuery(dwfEntityFacade.getJdbcWrapper(),
									"SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?)",
									permitirLike, nomeEnd);
						} else {
							codEnd = findCodeByQuery(dwfEntityFacade.getJdbcWrapper(),
									"SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?) AND ignorecase(TIPO) LIKE ignorecase(?)",
									permitirLike, nomeEnd, tipoEnd);
						}

						// A street that is not found is created; incluirEndereco returns null if
						// the creation fails, leaving CODEND null.
						if (codEnd == null) {
							codEnd = incluirEndereco(dwfEntityFacade, nomeEnd, tipoEnd);
						}
					}

					BigDecimal codBai = findCodeByQuery(dwfEntityFacade.getJdbcWrapper(),
							"SELECT CODBAI, NOMEBAI FROM TSIBAI WHERE ignorecase(NOMEBAI) LIKE ignorecase(?)", permitirLike,
							json.bairro);

					// A neighborhood is created only when the service returned a non-empty name.
					if (codBai == null && StringUtils.getEmptyAsNull(json.bairro) != null) {
						codBai = incluirBairro(dwfEntityFacade, json.bairro);
					}

					// The city name must belong to a TSIUFS row whose UF matches the returned
					// state, so same-named cities in other states are not picked.
					BigDecimal codCid = findCodeByQuery(dwfEntityFacade.getJdbcWrapper(),
							"SELECT CID.CODCID, CID.NOMECID FROM TSICID CID WHERE ignorecase(CID.NOMECID) LIKE ignorecase(?) AND EXISTS(SELECT 1 FROM TSIUFS UFS WHERE UFS.CODUF = CID.UF AND ignorecase(UFS.UF) LIKE ignorecase(?))",
							permitirLike, json.municipio, json.uf);

					// Creating a city needs both the city and state names and an existing UF code;
					// unlike the prospect branch, this path does not create the state.
					if (codCid == null && StringUtils.getEmptyAsNull(json.municipio) != null
							&& StringUtils.getEmptyAsNull(json.uf) != null) {

						BigDecimal codUF = findCodeByQuery(dwfEntityFacade.getJdbcWrapper(),
								"SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", permitirLike, json.uf);
						if (codUF != null) {
							codCid = incluirCidade(dwfEntityFacade, json.municipio, codUF, info);
						}
					}

					info.add("NOMEPARC", json.fantasia);
					info.add("CODEND", codEnd);
					info.add("CODBAI", codBai);
					info.add("CODCID", codCid);
				}

				else {
					// Prospects keep the address as text, and only the state is turned into a
					// code, creating the UF row when it is missing.
					info.add("NOMEPAP", json.fantasia);
					info.add("ENDERECO", json.logradouro);
					info.add("NOMEBAI", json.bairro);
					info.add("NOMECID", json.municipio);

					BigDecimal codUF = findCodeByQuery(dwfEntityFacade.getJdbcWrapper(),
							"SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", permitirLike, json.uf);

					if (codUF == null && StringUtils.getEmptyAsNull(json.uf) != null) {
						codUF = incluirUF(dwfEntityFacade, json.uf);
					}

					info.add("CODUF", codUF);
				}
			}
		} else if (statusHttp == 500) {
			info.temErro = true;
			info.msgErro = "Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage();
		} else {
			StringBuffer bufErro = new StringBuffer();
			bufErro.append("Não foi possível realizar a consulta (ReceitaWS).");
			bufErro.append("\nProváveis causas:");
			bufErro.append("\n - O Servidor da ReceitaWS está indisponível");
			bufErro.append("\n - O Servidor do GestorW não tem acesso à internet");
			bufErro.append("\n - A configuração do serviço está incorreta");
			bufErro.append("\n\nA URL desta tentativa foi: ").append(uriBuf.toString());

			info.temErro = true;
			info.msgErro = bufErro.toString();
		}
		return info;
	}

	/**
	 * Consulta SEFAZ para obter os dados cadastrais de acordo com o tipo de parâmetro.
	 * 
	 * @param uf
	 *            Unidade da Federação que será utilizada para identificar o endpoint de cada SEFAZ.
	 * @param cnpjCpf
	 *            CPF/CNPJ que será utilizado para realizar a pesquisa na SEFAZ
	 * @param inscricaoEstadual
	 *            Inscrição Estadual que será utilizada para realizar a pesquisa na SEFAZ, cso não seja informada a consulta será feita pelo CPF/CNPJ
	 * @param codParc
	 *            Código do parceiro
	 * @param tipo
	 *            verrificar classe {@link Tipo}
	 */
	private List<InfoParceiro> getInfoSefaz(EntityFacade dwfEntityFacade, String cnpjCpf, String inscricaoEstadual,
			String uf, Tipo tipo, BigDecimal codParc) throws Exception {

		// Queries the registry by inscrição estadual or CPF/CNPJ, queues the reply to be stored as
		// history, then parses it. A null UF raises CORE_E01604; otherwise it is uppercased and
		// must exist in TSIUFS, or CORE_E01605 is raised.
		if (uf == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01604",
					new IllegalArgumentException("Para consulta na SEFAZ deve-se informar a UF."));
		}

		uf = uf.toUpperCase();

		if (isValidUF(uf) == false) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01605", new Exception("UF inválida: " + uf));
		}

		TipoConsulta tipoConsulta = null;
		String valorConsulta = null;

		if (StringUtils.getEmptyAsNull(inscricaoEstadual) != null
				&& "ISENTO".equalsIgnoreCase(StringUtils.trim(inscricaoEstadual)) == false) {
			tipoConsulta = TipoConsulta.IE;
			valorConsulta = inscricaoEstadual.replaceAll("[^\\d]", "");
		} else {

			// Without a usable inscrição estadual, a CPF/CNPJ is required, or CORE_E01606 is
			// raised.
			if (StringUtils.getEmptyAsNull(cnpjCpf) == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01606", new Exception(
						"Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!"));
			}

			// The length is that of the string as received, so a value of up to 11 characters is
			// padded with zeros to 11 as a CPF and a longer one to 14 as a CNPJ; this expects
			// digits only.
			if (cnpjCpf.length() <= 11) {
				tipoConsulta = TipoConsulta.CPF;
				valorConsulta = StringUtils.stringZero(cnpjCpf, 11);
			} else {
				tipoConsulta = TipoConsulta.CNPJ;
				valorConsulta = StringUtils.stringZero(cnpjCpf, 14);
			}
		}

		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		// The registry query runs synchronously, so its reply is both queued for storage and
		// parsed below.
		final Element xmlRetornoSefaz = helper.consultaCadastroSefaz(tipoConsulta, valorConsulta, uf,
				ImportadorDadosParceiro.getEmpresaPadraoCertificadoDigital());

		// The caller's authentication is captured here; the task body builds a copy of it and
		// makes that copy current, so the saved history row can read the requesting user.
		final AuthenticationInfo authenticationInfo = AuthenticationInfo.getCurrentOrNull();

		AsyncTask t = new AsyncTask("ImportadorDadosParceiro.asyncTask.salvaRetornoConsultaCadastroSefaz", true,
				true);
		t.setTaskBody(new Runnable() {
			@Override
			public void run() {
				try {

					if (authenticationInfo != null) {
						AuthenticationInfo authAsync = new AuthenticationInfo(authenticationInfo.getName(),
								authenticationInfo.getUserID(), authenticationInfo.getGroupID(),
								authenticationInfo.getAuthenticationID());
						authAsync.makeCurrent();
					}

					// A null partner code is stored as zero.
					ImportadorDadosParceiro.salvaRetornoConsultaCadastroSefaz(BigDecimalUtil.getValueOrZero(codParc),
							xmlRetornoSefaz, EntityFacadeFactory.getDWFFacade());

				} catch (Exception e) {
					StringBuffer msg = new StringBuffer();
					msg.append("Erro ao salvar o retorno de consultaCadastroSefaz para o parceiro ");
					msg.append(codParc).append(".");
					IllegalStateException e1 = SKError.registry(TSLevel.ERROR, "CORE_E05716",
							new IllegalStateException(msg.toString()));
					e1.initCause(e);
					throw e1;
				}
			}
		});

		// The task is only queued; parsing and returning the holders does not wait for the history
		// row to be written.
		AsyncAction.addTask(t);

		return processarRetornoSefaz(dwfEntityFacade, xmlRetornoSefaz, tipo);
	}

	/**
	 * Cria uma linha na entidade CadastroSefaz, para manter o histórico das consultas a SEFAZ.
	 */
	public static void salvaRetornoConsultaCadastroSefaz(BigDecimal codParc, Element xmlRetornoSefaz, EntityFacade dwfEntityFacade ) throws Exception {

		// A row is written only when the storage parameter is on and a reply exists; CODUSU is
		// zero when no user is current, and the reply XML is stored as characters.
		boolean paramArmazenarConsulta = (boolean) MGECoreParameter.getParameter("com.armazenar.consulta.cadastro.sefaz");

		if (paramArmazenarConsulta && xmlRetornoSefaz != null) {
			DynamicVO cadastroVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("CadastroSefaz");
			cadastroVO.setProperty("CODPARC", codParc);
			cadastroVO.setProperty("DHCONSULTA", TimeUtils.getNow());
			cadastroVO.setProperty("CODUSU",
					AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO
							: AuthenticationInfo.getCurrent().getUserID());
			cadastroVO.setProperty("XMLRET", XMLUtils.elementToString(xmlRetornoSefaz).toCharArray());

			dwfEntityFacade.createEntity("CadastroSefaz", (EntityVO) cadastroVO);
		}
	}

	/**
	 * Realiza a consulta SEFAZ de acordo com o tipo de parâmetro passado.
	 * 
	 * @param codParc
	 *            código do parceiro que será utilizado para realizar a consulta na SEFAZ.
	 * @param tipo
	 *            tipo de cadastro {@link Tipo}.
	 * @return a lista de {@link InfoParceiro}.
	 */
	private List<InfoParceiro> getInfoSefaz(EntityFacade dwfEntityFacade, BigDecimal codParc, Tipo tipo)
			throws Exception {

		// Lets the helper derive the query from the stored partner or prospect identified by
		// codParc; the flag tells it which entity to read. No history row is queued on this path.
		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		Element xmlRetornoSefaz = helper.consultaSituacaoCadastroSefaz(codParc,
				ImportadorDadosParceiro.getEmpresaPadraoCertificadoDigital(), Tipo.PROSPECT == tipo);

		return processarRetornoSefaz(dwfEntityFacade, xmlRetornoSefaz, tipo);
	}

	/**
	 * Processa o retorno do cadastro da SEFAZ.
	 * 
	 * @param xmlRetornoSefaz
	 *            o elemnto com o retorno da SEFAZ.
	 * @return a lista de {@link InfoParceiro}.
	 */
	private List<InfoParceiro> processarRetornoSefaz(EntityFacade dwfEntityFacade, Element xmlRetornoSefaz, Tipo tipo)
			throws Exception {

		// Builds one holder per infCad element returned by ComercialNFEUtils; when there is none,
		// the list holds a single error holder built from cStat, xMotivo and cSit.
		Element infCons = SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//infCons");
		List<InfoParceiro> infoParceiros = new ArrayList<InfoParceiro>();
		List<Element> infoElement = ComercialNFEUtils.getListInfCadPesquisaSefaz(infCons);
		// Same rule as the ReceitaWS path: the identical-match parameter disables the LIKE
		// wildcards in findCodeByQuery.
		boolean permitirLike = !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz");

		if (!infoElement.isEmpty()) {
			for (Element infCad : infoElement) {
				InfoParceiro info = new InfoParceiro();

				String nome = SimpleXPath.getNodeText(infCad, ".//xNome");
				String cSit = SimpleXPath.getNodeText(infCad, ".//cSit");

				if (nome != null)
					info.add("RAZAOSOCIAL", nome);

				// Only a CNPJ node is read and padded to 14 characters; a record without one
				// leaves CGC_CPF absent.
				String cnpj = SimpleXPath.getNodeText(infCad, ".//CNPJ");
				if (cnpj != null)
					info.add("CGC_CPF", StringUtils.stringZero(cnpj, 14));

				String inscricaoEstadual = SimpleXPath.getNodeText(infCad, ".//IE");
				if (inscricaoEstadual != null) {
					info.add("IDENTINSCESTAD", inscricaoEstadual);
				}

				Element ender = SimpleXPath.selectSingleNode(infCad, ".//ender");

				String cep = SimpleXPath.getNodeText(ender, ".//CEP");
				if (cep != null)
					info.add("CEP", cep);

				info.add("COMPLEMENTO", SimpleXPath.getNodeText(ender, ".//xCpl"));

				String numero = SimpleXPath.getNodeText(ender, ".//nro");
				if (numero != null)
					info.add("NUMEND", numero);

				String fantasia = SimpleXPath.getNodeText(infCad, ".//xFant");
				String uf = SimpleXPath.getNodeText(infCad, ".//UF");
				String logradouro = SimpleXPath.getNodeText(ender, ".//xLgr");
				String bairro = SimpleXPath.getNodeText(ender, ".//xBairro");
				String municipio = SimpleXPath.getNodeText(ender, ".//xMun");
				String codigoMunicipio = SimpleXPath.getNodeText(ender, ".//cMun");
				String situacao = SimpleXPath.getNodeText(infCad, ".//cSituacao");

				// The state code is resolved, and created if missing, for every record whatever
				// the Tipo; partners use it for the city lookup and prospects store it as CODUF.
				BigDecimal codUF = findCodeByQuery(dwfEntityFacade.getJdbcWrapper(),
						"SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", permitirLike, uf);

				if (codUF == null && StringUtils.getEmptyAsNull(uf) != null) {
					codUF = incluirUF(dwfEntityFacade, uf);
				}

				// dhCons comes from infCons, so every holder of one reply gets the same query
				// time; parse reads only the pattern's part, so any text after the seconds is
				// ignored.
				String dhCons = SimpleXPath.getNodeText(infCons, ".//dhCons");

				if (dhCons != null) {
					info.add("DHCADSEFAZ", new Timestamp(this.yyyymmddThhmmss.parse(dhCons).getTime()));
				}

				String cnae = SimpleXPath.getNodeText(infCad, ".//CNAE");
				info.add("CNAE", cnae);

				// Both credit indicators default to zero when their node is absent.
				BigDecimal indCredNFe = BigDecimalUtil.ZERO_VALUE;

				if ((SimpleXPath.getNodeText(infCad, ".//indCredNFe") != null)) {
					indCredNFe = BigDecimalUtil.valueOf(SimpleXPath.getNodeText(infCad, ".//indCredNFe"));
				}

				info.add("INDCREDNFE", indCredNFe);

				BigDecimal indCredCTe = BigDecimalUtil.ZERO_VALUE;

				if ((SimpleXPath.getNodeText(infCad, ".//indCredCTe") != null)) {
					indCredCTe = BigDecimalUtil.valueOf(SimpleXPath.getNodeText(infCad, ".//indCredCTe"));
				}

				info.add("INDCREDCTE", indCredCTe);

				// The three dates use the yyyy-MM-dd pattern and are added only when the node text
				// is not empty.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

				if (!StringUtils.isEmpty(SimpleXPath.getNodeText(infCons, ".//dIniAtiv"))) {
					info.add("DTINIATIV", new Timestamp(
							formatter.parse(SimpleXPath.getNodeText(infCons, ".//dIniAtiv")).getTime()));
				}

				if (!StringUtils.isEmpty(SimpleXPath.getNodeText(infCons, ".//dUltSit"))) {
					info.add("DTULTSIT", new Timestamp(
							formatter.parse(SimpleXPath.getNodeText(infCons, ".//dUltSit")).getTime()));
				}

				if (!StringUtils.isEmpty(SimpleXPath.getNodeText(infCons, ".//dBaixa"))) {
					info.add("DTBAIXA",
							new Timestamp(formatter.parse(SimpleXPath.getNodeText(infCons, ".//dBaixa")).getTime()));
				}

				String regApur = SimpleXPath.getNodeText(infCad, ".//xRegApur");
				info.add("REGAPUR", regApur);

				// SITCADRF receives the cSituacao text, which the VO builders turn into 1 only
				// when it equals "ATIVA".
				info.add("SITCADRF", situacao);

				if (tipo == Tipo.PARCEIRO) {

					// The trade name is preferred, and the corporate name is used when xFant is
					// absent.
					if (fantasia != null) {
						info.add("NOMEPARC", fantasia);
					} else {
						info.add("NOMEPARC", nome);
					}

					if (logradouro != null) {
						// EnderecoUtils is tried first with the CEP; if it finds nothing, the
						// street is split as in the ReceitaWS path and created directly, without a
						// TSIEND name search.
						BigDecimal codEnd = EnderecoUtils.findCodigoEnderecoByDescription(logradouro, dwfEntityFacade,
								cep);

						if (codEnd == null) {
							String[] partesLogradouro = logradouro.split(" ");
							String tipoEnd = null;
							String nomeEnd = null;

							if (partesLogradouro.length > 1) {
								Collection<?> tiposEnd = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
										"TipoEndereco", "ignorecase(this.TIPO) = ignorecase(?)", new Object[] { partesLogradouro[0] }));

								if (!tiposEnd.isEmpty()) {
									PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator()
											.next();
									DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
									tipoEnd = tipoEndVO.asString("TIPO");

								} else {

									tiposEnd = dwfEntityFacade
											.findByDynamicFinder(new FinderWrapper("TipoEndereco",
													"ignorecase(this.DESCRICAO) = ignorecase(?)",
													new Object[] { partesLogradouro[0] }));

									if (!tiposEnd.isEmpty()) {
										PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd
												.iterator().next();
										DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
										tipoEnd = tipoEndVO.asString("TIPO");
									}
								}

								nomeEnd = StringUtils.trim(
										logradouro.substring(partesLogradouro[0].length(), logradouro.length()));

							} else {
								nomeEnd = StringUtils.trim(logradouro);
							}

							codEnd = incluirEndereco(dwfEntityFacade, nomeEnd, tipoEnd);
						}

						info.add("CODEND", codEnd);
					}

					if (bairro != null) {
						// The neighborhood is looked up with the CEP and created when it is
						// missing and has a non-empty name.
						BigDecimal codBai = EnderecoUtils.findCodigoBairroByDescription(bairro, dwfEntityFacade, cep);

						if (codBai == null && StringUtils.getEmptyAsNull(bairro) != null) {
							codBai = incluirBairro(dwfEntityFacade, bairro);
						}

						info.add("CODBAI", codBai);
					}

					BigDecimal codCid = null;

					// The city is looked up by name, state code and CEP, then by the cMun value
					// against TSICID.CODMUNFIS, and is created only if both lookups fail; cMun
					// must be numeric for the BigDecimal conversion.
					if (municipio != null)
						codCid = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(municipio, codUF, dwfEntityFacade,
								cep);

					if (codCid == null && codigoMunicipio != null)
						codCid = NativeSql.getBigDecimal("CODCID", "TSICID", "CODMUNFIS = ?", new BigDecimal(codigoMunicipio));

					if (codCid == null) {
						codCid = incluirCidade(dwfEntityFacade, municipio, codUF, info);
					}

					info.add("CODCID", codCid);
					// Partners store cSit as a number, so it must be present and numeric here;
					// prospects keep the raw text.
					info.add("SITCADSEFAZ", new BigDecimal(cSit));
				} else {
					if (fantasia != null) {
						info.add("NOMEPAP", fantasia);
					} else {
						info.add("NOMEPAP", nome);
					}

					info.add("ENDERECO", logradouro);
					info.add("NOMEBAI", bairro);
					info.add("NOMECID", municipio);
					info.add("CODUF", codUF);
					info.add("SITCADSEFAZ", cSit);
				}

				infoParceiros.add(info);
			}
		} else {
			// The error text combines a fixed line with any cStat and xMotivo found, and adds a
			// note when cSit is "0".
			StringBuffer bufErro = new StringBuffer();
			bufErro.append("Não foi possível obter os dados cadastrais.");

			if (SimpleXPath.getNodeText(infCons, ".//cStat") != null)
				bufErro.append("\nSTATUS: ").append(SimpleXPath.getNodeText(infCons, ".//cStat"));

			if (SimpleXPath.getNodeText(infCons, ".//xMotivo") != null)
				bufErro.append("\nMOTIVO: ").append(SimpleXPath.getNodeText(infCons, ".//xMotivo"));

			Element cSit = SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//cSit");
			if (cSit != null && "0".equals(cSit.getTextTrim()))
				bufErro.append("\nO contribuinte não está habilitado na SEFAZ.");

			InfoParceiro info = new InfoParceiro();
			info.temErro = true;
			info.msgErro = bufErro.toString();
			infoParceiros.add(info);
		}

		return infoParceiros;
	}

	/**
	 * Classe interna utilizada somente para guardar os dados do parceiro/prospect retornado da consulta.
	 */
	private static class InfoParceiro {

		/**
		 * Keys are the entity field names written by the getInfo methods and read by the VO
		 * builders and by atualizarDadosParceiro; a holder flagged with temErro has no entries.
		 */
		private Map<String, Object> dadosParceiro = new HashMap<String, Object>();

		/**
		 * Set together with msgErro whenever a query or its parsing produced no data.
		 */
		private boolean temErro;
		/**
		 * Set only through setTemAlerta, which also replaces the message buffer.
		 */
		private boolean temAlerta;
		private String msgErro;
		/**
		 * Stays null until setTemAlerta is called, which the JSON and element paths test before
		 * reading it.
		 */
		private StringBuilder msgAlerta;

		public InfoParceiro() {
		}

		public void add(String nome, Object value) {
			this.dadosParceiro.put(nome, value);
		}

		public Object get(String nomeCampo) {
			return this.dadosParceiro.get(nomeCampo);
		}

		/**
		 * Each call starts a new empty buffer, discarding any earlier alert text.
		 */
		public void setTemAlerta(boolean alerta) {
			this.temAlerta = alerta;
			this.msgAlerta = new StringBuilder();
		}

		public boolean getTemAlerta() {
			return this.temAlerta;
		}

		/**
		 * Appends to the buffer created by setTemAlerta, so it must be called after it.
		 */
		public void setMsgAlerta(String msg) {
			this.msgAlerta.append(msg);
		}

		/**
		 * Returns an empty string when no alert was ever flagged.
		 */
		public String getMsgAlerta() {
			return this.msgAlerta != null ? this.msgAlerta.toString() : "";
		}
	}

	// -------------------------------------------------------------------------------------------------
	//
	// MÉTODOS AUXILIARES PARA FACILITAR A BUSCA DE CÓDIGOS NO BANCO DE DADOS.
	//
	// -------------------------------------------------------------------------------------------------

	/**
	 * Executa uma consulta no banco de dados, procurando pelo campo texto correspondente ao código esperado.
	 * 
	 * @param jdbc
	 *            Wrapper que será utilizado para obter a conexão e executar a consulta.
	 * @param query
	 *            SQL que será compinada para encontrar o código esperado.
	 * @param strArg
	 *            Parâmetros da consulta.
	 * @param usaLike
	 *            Utiliza (ou não) "LIKE" na consulta.
	 * @return Código obtido pela consulta ou null quando não for encontrado.
	 */
	private BigDecimal findCodeByQuery(JdbcWrapper jdbc, String query, boolean usaLike, String... strArg)
			throws Exception {
		// Orders names by trimmed length, so the first entry is the shortest matching name: a LIKE
		// search for "Centro" that returns "Centro Histórico" and "Centro" picks the code of
		// "Centro". Names of equal trimmed length compare as equal, so the later row's code
		// replaces the earlier one under the same key.
		Map<String, BigDecimal> treeMap = new TreeMap<String, BigDecimal>(new Comparator<String>() {
			@Override
			public int compare(String nome1, String nome2) {
				return nome1.trim().length() - nome2.trim().length();
			}
		});

		if (strArg != null) {
			NativeSql sql = null;
			ResultSet rs = null;
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);

				for (int i = 0; i < strArg.length; i++) {

					// With usaLike every argument is wrapped in %, giving a contains match;
					// otherwise the value is bound as it is, and the queries still compare with
					// LIKE on ignorecase values.
					if (usaLike) {
						sql.addParameter("%" + strArg[i] + "%");
					} else {
						sql.addParameter(strArg[i]);
					}
				}

				// Column 2 must be the name and column 1 the code, as in every query passed by
				// this class.
				rs = sql.executeQuery();

				while (rs.next()) {
					treeMap.put(rs.getString(2), rs.getBigDecimal(1));
				}
			} finally {
				// The result set and statement are released even when the query fails.
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sql);
			}
		}

		BigDecimal codigo = null;

		// An empty result gives null, which callers treat as "not found" and may answer by
		// creating the row.
		if (treeMap.entrySet().iterator().hasNext()) {
			codigo = treeMap.entrySet().iterator().next().getValue();
		}

		return codigo;
	}

	/**
	 * Utiliza o DAO para realizar a inclusão de novo endereço no banco de dados.
	 * 
	 * @param nomeEndereco
	 *            Nome do endereço.
	 * @return Código do endereço gravado (como identificado no banco de dados) ou null quando não for possível gravar os dados.
	 */
	private BigDecimal incluirEndereco(EntityFacade dwfEntityFacade, String nomeEndereco, String tipoEndereco)
			throws Exception {
		// Any exception from building or creating the row is swallowed and null is returned; the
		// code is read back from the same VO after createEntity.
		BigDecimal codEnd = null;

		try {
			DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
			enderecoVO.setProperty("NOMEEND", nomeEndereco);
			enderecoVO.setProperty("TIPO", tipoEndereco);
			dwfEntityFacade.createEntity("Endereco", (EntityVO) enderecoVO);
			codEnd = enderecoVO.asBigDecimal("CODEND");
		} catch (Exception ignored) {
		}

		return codEnd;
	}

	/**
	 * Utiliza o DAO para realizar a inclusão de nova cidade no banco de dados.
	 * 
	 * @param nomeCidade
	 *            Nome da cidade.
	 * @param codUf
	 *            Código da unidade federativa.
	 * @param info
	 *            InfoParceiro para informações de alerta caso seja necessário.
	 * @return Código da cidade gravada (como identificado no banco de dados) ou null quando não for possível gravar os dados.
	 */
	private BigDecimal incluirCidade(EntityFacade dwfEntityFacade, String nomeCidade, BigDecimal codUf,
			InfoParceiro info) throws Exception {
		BigDecimal codCid = null;

		try {
			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
			cidadeVO.setProperty("NOMECID", nomeCidade);
			cidadeVO.setProperty("UF", codUf);

			// When this validation parameter is on, a session property is set before createEntity
			// and the holder is flagged, so the caller can warn that the city's fiscal
			// municipality code still has to be filled in.
			if (MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge")) {
				JapeSession.putProperty("mgecore.import.receita.nao.validar.codmunfis.tab.ibge", true);
				info.setTemAlerta(true);
			}

			dwfEntityFacade.createEntity("Cidade", (EntityVO) cidadeVO);
			// The alert text is appended only after the city was created successfully.
			if (info.getTemAlerta()) {
				info.setMsgAlerta(
						"Cidade foi inserida, porém será necessário informar o 'Código Mun. Domicílio Fiscal', no cadastro de cidades.");
			}

			codCid = cidadeVO.asBigDecimal("CODCID");
		} catch (Exception ignored) {
		}

		return codCid;
	}

	/**
	 * Utiliza o DAO para realizar a inclusão de novo bairro no banco de dados.
	 * 
	 * @param nomeBairro
	 *            Nome do bairro.
	 * @return Código do bairro gravado (como identificado no banco de dados) ou null quando não for possível gravar os dados.
	 */
	private BigDecimal incluirBairro(EntityFacade dwfEntityFacade, String nomeBairro) throws Exception {
		// Same pattern as incluirEndereco: any failure is swallowed and null is returned.
		BigDecimal codBai = null;

		try {
			DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
			bairroVO.setProperty("NOMEBAI", nomeBairro);
			dwfEntityFacade.createEntity("Bairro", (EntityVO) bairroVO);
			codBai = bairroVO.asBigDecimal("CODBAI");
		} catch (Exception ignored) {
		}

		return codBai;
	}

	/**
	 * Utiliza o DAO para realizar a inclusão de nova unidade federativa no banco de dados.
	 * 
	 * @param uf
	 *            Nome da UF.
	 * @return Código da UF gravada (como identificado no banco de dados) ou null quando não for possível gravar os dados.
	 */
	private BigDecimal incluirUF(EntityFacade dwfEntityFacade, String uf) throws Exception {
		// Same pattern as incluirEndereco: any failure is swallowed and null is returned.
		BigDecimal codUF = null;

		try {
			DynamicVO ufVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
			ufVO.setProperty("UF", uf);

			dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO) ufVO);
			codUF = ufVO.asBigDecimal("CODUF");
		} catch (Exception ignored) {
		}

		return codUF;
	}

	/**
	 * Adds the accumulated alert text as one alerta child, only when the holder is flagged.
	 */
	private void buildMsgAlertaElement(Element result, InfoParceiro info) {
		if (info.getTemAlerta()) {
			Element alerta = new Element("alerta");
			alerta.setText(info.getMsgAlerta());
			result.addContent(alerta);
		}
	}

	/**
	 * Compares with plain equality instead of ignorecase, which is why getInfoSefaz uppercases the
	 * UF first; it uses its own JDBC wrapper from the DWF facade and closes that session in
	 * finally.
	 */
	private boolean isValidUF(String uf) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT 1 FROM TSIUFS WHERE UF = ?");
			sql.addParameter(uf);

			rset = sql.executeQuery();

			return rset.next();
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Mantém o nome do parceiro/prospect original em caso de estar habilitado o parâmetro de preservação. Os campos atualizados
	 * não devem preservar a razão social/nome por parceiro/prospect.
	 */
	private void atualizarNomeParceiroProspect(EntityFacade dwfEntityFacade, BigDecimal codParcPap, boolean isProspect,
			DynamicVO parcPapVO) throws Exception {

		// Acts only when the keep-name parameter is on and a code is given; the fetched name on
		// the VO is then overwritten with the stored one, so the given code must identify an
		// existing record.
		if (MGECoreParameter.getParameterAsBoolean("com.manter.nome.parceiro.importacao") && codParcPap != null) {
			String entityName = isProspect ? "ParceiroProspect" : "Parceiro";
			String nomeCampo = isProspect ? "NOMEPAP" : "NOMEPARC";

			DynamicVO parcPapCorrenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName,
					codParcPap);
			parcPapVO.setProperty(nomeCampo, parcPapCorrenteVO.asString(nomeCampo));
		}
	}
}
