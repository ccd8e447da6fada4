/*
 * Fetches a company's or person's registration data from two outside sources and turns it into
 * partner ("Parceiro") or prospect ("ParceiroProspect") value objects. The sources are the
 * ReceitaWS REST service, with an IBGE municipality lookup as a fallback for cities, and the SEFAZ
 * cadastral query made through ServicosNFeHelper2. Each source fills one or more InfoParceiro
 * holders, which carry a field map plus error and alert flags. The public entry points then map
 * those holders to value objects and return them as a JSON save response or a dataSet XML element,
 * or write them back onto an existing partner. Street, district, city and UF codes are looked up
 * in local tables, and missing rows are created on the fly.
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
import br.com.meldaria.modelcore.dwfdata.listeners.ParceiroListener;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EnderecoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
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

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.brazilutils.br.uf.UF;
import org.brazilutils.br.uf.ie.InscricaoEstadual;
import org.jdom.Element;

/**
 * Keeps no per-call state; its only instance field is the timestamp formatter used when parsing
 * SEFAZ replies.
 */
public class ImportadorDadosParceiro {
	/**
	 * Chooses whether a lookup fills partner fields (address codes such as CODEND, CODBAI, CODCID)
	 * or prospect fields (free-text address plus CODUF).
	 */
	public enum Tipo {PARCEIRO, PROSPECT};
	/**
	 * RECEITA routes to getInfoReceitaFederal, which accepts a CNPJ only; SEFAZ routes to
	 * getInfoSefaz, which also accepts a CPF or a state registration plus a UF.
	 */
	public enum FonteDados{RECEITA, SEFAZ};
	/**
	 * Default ReceitaWS address; getInfoReceitaFederal replaces the literal [cnpj] with the
	 * queried number, and the system property receitaws.url can override the whole template.
	 */
	private static final String URL_RECEITA = "https://www.receitaws.com.br/v1/cnpj/[cnpj]";
	/**
	 * IBGE municipality endpoint; validaIbgeCidade replaces [] with the city name after turning
	 * its spaces into hyphens.
	 */
	private static final String URL_IBGE_LOCALIDADES = "https://servicodados.ibge.gov.br/api/v1/localidades/municipios/[]";
	/**
	 * Parses dhCons from SEFAZ replies, for example 2020-05-04T10:15:30. Because it is an instance
	 * field, calls on the same importer share one formatter.
	 */
	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public ImportadorDadosParceiro() {
	}
	
	/**
	 * Partner-only shortcut: same as passing hasProspect=false.
	 */
	public void importarDadosParceiroToJson(EntityFacade dwfEntityFacade, ServiceContext ctx) throws Exception {
		this.importarDadosParceiroToJson(dwfEntityFacade, ctx, false);
	}
	
	/**
	 * Handles a dataset request: reads loadRecordsRequest and a non-empty fieldsFilter array from
	 * the body, queries the source chosen by FONTE_DADOS, and answers through
	 * DatasetUtils.buildSaveResponse with one record per returned InfoParceiro. When hasProspect
	 * is true, prospect fields and the ParceiroProspect DAO are used. A source error becomes a
	 * response holding only an "erro" property, and per-record alerts are added under "alerta".
	 */
	@SuppressWarnings("rawtypes")
	public void importarDadosParceiroToJson(EntityFacade dwfEntityFacade, ServiceContext ctx, boolean hasProspect) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
	    JsonObject request = (JsonObject)JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
	    JsonElement fieldsFilter = JsonUtils.getJsonElement(requestBody, "fieldsFilter");
	    DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest)DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);
	    // The request is reused only to shape the save response, so it is marked as not
	    // stand-alone before being passed on.
	    loadRecordsRequest.standAlone = false;
	    
	    FonteDados fonteDados = null;
	    String cnpjCpf = null;
	    String ie = null;
	    String uf = null;
	    BigDecimal codParc = null;
	    
	    // An empty or non-array fieldsFilter falls to the CORE_E01598 exception at the end of the
	    // method.
	    if(fieldsFilter.isJsonArray() && (fieldsFilter.getAsJsonArray().size() != 0)) {
	    	Map<String, String> fields = new HashMap<String, String>();
	    	
	    	// Flattens every object in the array into one map; when a key appears in more than one
	    	// object, the later value wins.
	    	for (JsonElement json : fieldsFilter.getAsJsonArray()) {
	    		for(Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
	    			fields.put(entry.getKey(), JsonUtils.getString(json.getAsJsonObject(), entry.getKey()));
	    		}
			}
	    	
	    	// Only "RF" (ReceitaWS) and "SF" (SEFAZ) are accepted; any other value, including a
	    	// missing one, raises CORE_E01599.
	    	String fonteDadosStr = fields.get("FONTE_DADOS");
	    	if("RF".equals(fonteDadosStr)) {
	    		fonteDados = FonteDados.RECEITA;
	    	} else if("SF".equals(fonteDadosStr)) {
	    		fonteDados = FonteDados.SEFAZ;
	    	} else {
	    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01599", new Exception("Fonte de dados desconhecido: " + fonteDadosStr));
	    	}
	    	
	    	cnpjCpf = fields.get("CGC_CPF");
	    	// Prospects carry their key in CODPAP, partners in CODPARC; the key is optional and is
	    	// only used to keep the stored name and to tag the SEFAZ log row.
	    	String codFieldName = hasProspect? "CODPAP" : "CODPARC";
	    	if(fields.containsKey(codFieldName)) {
	    		codParc = BigDecimalUtil.valueOf(fields.get(codFieldName));
	    	}
	    	
	    	// Both branches below leave at least one element here, so index 0 is always present.
	    	List<InfoParceiro> infoParceiros = new ArrayList<>();
		    
		    if(fonteDados == FonteDados.RECEITA) {
		    	infoParceiros.add(this.getInfoReceitaFederal(dwfEntityFacade, cnpjCpf, hasProspect? Tipo.PROSPECT : Tipo.PARCEIRO));
		    } else if(fonteDados == FonteDados.SEFAZ) {
		    	uf = fields.get("UF");
		    	ie = fields.get("IDENTINSCESTAD");
		    	infoParceiros = this.getInfoSefaz(dwfEntityFacade, cnpjCpf, ie, uf, hasProspect? Tipo.PROSPECT : Tipo.PARCEIRO, codParc);
		    }
		    
		    // Only the first holder is checked for an error, because every source failure is
		    // reported as a single-element list whose only holder has temErro set.
		    InfoParceiro infoParc = infoParceiros.get(0);
		    if(infoParc == null) {
		    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01600", new Exception("Erro interno InfoParceiro não foi inicializado"));
		    }
		    
		    // On error, the response carries just the message and no dataset.
		    if(infoParc.temErro) {
		    	JsonObject response = new JsonObject();
		    	response.addProperty("erro", infoParc.msgErro);
		    	ctx.setJsonResponse(response);
		    } else {
		    	Collection<DynamicVO> registros = new ArrayList<>();
		    	
		    	JsonObject avisos = new JsonObject();
		    	// A SEFAZ query by CNPJ can return several establishments, and each becomes its
		    	// own record.
		    	for (InfoParceiro info: infoParceiros) {
		    		DynamicVO parcVO = hasProspect? this.buildProspectVO(dwfEntityFacade, info) : this.buildParceiroVO(dwfEntityFacade, info);
		    		// Must run after the VO is built, so that with the keep-name parameter set the
		    		// stored name overwrites the imported one.
		    		this.atualizarNomeParceiroProspect(dwfEntityFacade, codParc, hasProspect, parcVO);
		    		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(hasProspect ? "ParceiroProspect" : "Parceiro");
		    		// Fills presentation and derived fields of the detached VO from its codes so
		    		// the client receives a complete record; nothing is persisted.
		    		entityDAO.populateDeattachedValueObject(parcVO, null, true, false, false, false);
		    		
		    		// Gerar aviso se houver
		    		if (info.getTemAlerta() && (info.msgAlerta != null) && (parcVO.asString("IDENTINSCESTAD") != null)) {
		    			// Alerts are keyed by state registration so the client can tell
		    			// establishments apart. Records without an IE share the single
		    			// "alertMessage" key, so a later one replaces an earlier one.
		    			avisos.addProperty(parcVO.asString("IDENTINSCESTAD"), info.msgAlerta.toString()); 
		    		} else if (info.getTemAlerta() && (info.msgAlerta != null)) {
		    			avisos.addProperty("alertMessage", info.msgAlerta.toString());
		    		}
		    		
		    		registros.add(parcVO);
				}
		    	
		    	// Writes the dataset response into ctx first; the alert object is then attached to
		    	// that same response object.
		    	DatasetUtils.buildSaveResponse(ctx, loadRecordsRequest, registros);
		    	
		    	// Adicionar avisos se houver
		    	if (!JsonUtils.isEmpty(avisos)) {
		    		// Reads back the response just produced by buildSaveResponse in order to
		    		// append "alerta".
		    		JsonObject response = ctx.getJsonResponse();
		    		response.add("alerta", avisos);
		    	}
		    }
	    } else {
	    	// Reached when fieldsFilter is not an array or has no elements.
	    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01598", new Exception("Filtro não informado."));
	    }
	}
	
	/**
	 * XML twin of the partner JSON path: queries the given source and returns either an "erro"
	 * element with the message or a dataSet result for entity Parceiro, with an "alerta" child
	 * holding one "aviso" per holder that raised an alert. Partner mode only.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public Element importarDadosParceiroToElement(EntityFacade dwfEntityFacade, String cnpj, String inscricaoEstadual, String uf, BigDecimal codParc, FonteDados fonteDados) throws Exception {
		List<InfoParceiro> infoParceiros = new ArrayList<>();
		if(fonteDados == FonteDados.RECEITA) {
	    	infoParceiros.add(this.getInfoReceitaFederal(dwfEntityFacade, cnpj, Tipo.PARCEIRO));
	    } else if(fonteDados == FonteDados.SEFAZ) {
	    	infoParceiros = this.getInfoSefaz(dwfEntityFacade, cnpj, inscricaoEstadual, uf, Tipo.PARCEIRO, codParc);
	    }
		
		Element resultElement = null;
		// Only the first holder is tested for the error flag; failures always come back as a
		// single error holder.
		InfoParceiro parceiro = infoParceiros.get(0);
		if(parceiro.temErro) {
			resultElement = new Element("erro");
			resultElement.setText(parceiro.msgErro);
		} else {
			// The fieldset list comes from the keys the first holder filled, so every record is
			// rendered with that holder's field names.
			Object[] fields = parceiro.dadosParceiro.keySet().toArray();
			Collection<DynamicVO> registros = new ArrayList<>();
			
			Element alerta = new Element("alerta");
			// One dataset row per holder, all built as Parceiro VOs.
			for (InfoParceiro info: infoParceiros) {
				DynamicVO parcVO = this.buildParceiroVO(dwfEntityFacade, info);
				this.atualizarNomeParceiroProspect(dwfEntityFacade, codParc, false, parcVO);
	    		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance("Parceiro");
	    		entityDAO.populateDeattachedValueObject(parcVO, null, true, false, false, false);
	    		
	    		// Each aviso carries the record's IE and the alert text as attributes; msgAlerta
	    		// is set whenever temAlerta is true in this class.
	    		if(info.getTemAlerta()) {
	    			Element aviso = new Element("aviso");
	    			XMLUtils.addAttributeElement(aviso, "IE", parcVO.asString("IDENTINSCESTAD"));
	    			XMLUtils.addAttributeElement(aviso, "alerta", info.msgAlerta.toString());
	    			alerta.addContent(aviso);
	    		}
				
				registros.add(parcVO);
			}
			
			// The alert container is appended only when it has at least one aviso.
			resultElement = this.buildDynamicVOToElement("Parceiro", fields, registros);
			if(!alerta.getChildren().isEmpty()) {
				resultElement.addContent(alerta);
			}
		}
		return resultElement;
	}
	
	/**
	 * Prospect variant returning XML: builds one ParceiroProspect row and attaches a plain-text
	 * "alerta" element when the holder raised an alert. For SEFAZ, only the first establishment
	 * returned is used.
	 */
	@SuppressWarnings({ "rawtypes" }) 
	public Element importarDadosProspectToElement(EntityFacade dwfEntityFacade, String cnpj, String uf, BigDecimal codPap, FonteDados fonteDados) throws Exception {
		InfoParceiro info = null;
		if(fonteDados == FonteDados.RECEITA) {
	    	info = this.getInfoReceitaFederal(dwfEntityFacade, cnpj, Tipo.PROSPECT);
	    } else if(fonteDados == FonteDados.SEFAZ) {
	    	// No state registration is passed, so the SEFAZ query is keyed by CPF or CNPJ.
	    	info = this.getInfoSefaz(dwfEntityFacade, cnpj, null, uf, Tipo.PROSPECT, codPap).get(0);
	    }
		
		Element resultElement = null;
		if(info.temErro) {
			resultElement = new Element("erro");
			resultElement.setText(info.msgErro);
		} else {
			DynamicVO papVO = this.buildProspectVO(dwfEntityFacade, info);
			this.atualizarNomeParceiroProspect(dwfEntityFacade, codPap, true, papVO);
			// The fieldset list is the set of keys the holder actually filled, so the fields
			// differ between the RECEITA and SEFAZ sources.
			resultElement = this.buildProspectVOToElement(dwfEntityFacade, papVO, info.dadosParceiro.keySet().toArray());
			this.buildMsgAlertaElement(resultElement, info);
		}
		
		return resultElement;
	}
	
	/**
	 * Refreshes a stored partner in place: loads it by primary key, fetches fresh data from the
	 * chosen source, copies every filled key onto the stored VO and writes it back through the
	 * entity.
	 */
	@SuppressWarnings({ "rawtypes" })
	public void atualizarDadosParceiro(EntityFacade dwfEntityFacade, BigDecimal codParc, FonteDados fonteDados) throws Exception {
		PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
		DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
		InfoParceiro info = null;
		
		if(fonteDados == FonteDados.RECEITA) {
	    	info = this.getInfoReceitaFederal(dwfEntityFacade, parceiroVO.asString("CGC_CPF"), Tipo.PARCEIRO);
	    } else if(fonteDados == FonteDados.SEFAZ) {
	    	// The code-based SEFAZ overload lets the helper build the query from the stored
	    	// partner; only the first establishment is applied.
	    	info = this.getInfoSefaz(dwfEntityFacade, codParc, Tipo.PARCEIRO).get(0);
	    }
		
		Map<String, Object> dadosParceiro = info.dadosParceiro;
		// With this parameter on, the stored NOMEPARC is kept by dropping the imported name before
		// the merge.
		if(MGECoreParameter.getParameterAsBoolean("com.manter.nome.parceiro.importacao")) {
			dadosParceiro.remove("NOMEPARC");
		}
		// Only keys present in the map are written, so fields the source did not fill keep their
		// stored values.
		ValueObjectManager.getSingleton().updateValueObject(parceiroVO, dadosParceiro);
		parceiroEntity.setValueObject((EntityVO)parceiroVO);
	}
	
	/**
	 * Returns the company whose digital certificate signs SEFAZ queries, read from a numeric
	 * parameter.
	 */
	public static BigDecimal getEmpresaPadraoCertificadoDigital() throws Exception {
		BigDecimal codEmp = new BigDecimal(MGECoreParameter.getParameterAsInt("empresa.padrao.utilizacao.certificado.digital"));
		// A value of 0 means the parameter is not set, and the call fails with CORE_E01601.
		if(codEmp.intValue() == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01601", new Exception("Nenhuma empresa padrão para utilização de certificado digital foi cadastrada no parâmetro \"EMPPADCERTDIG\"."));
		}
		return codEmp;
	}
	
	/**
	 * Fills the prospect VO's derived fields and wraps it as a one-row ParceiroProspect dataSet.
	 */
	@SuppressWarnings("rawtypes")
	private Element buildProspectVOToElement(EntityFacade dwfEntityFacade, DynamicVO vo, Object[] fields) throws Exception {
		Collection<DynamicVO> registros = this.buildListDynamicVO(dwfEntityFacade, vo, "ParceiroProspect");
		return this.buildDynamicVOToElement("ParceiroProspect", fields, registros);
	}
	
	/**
	 * Builds the dataSet descriptor expected by CRUDUtils.buildDataSetResult: root entity,
	 * presentation fields on, a root entity path of "", and a fieldset listing the fields
	 * comma-joined.
	 */
	@SuppressWarnings("rawtypes")
	private Element buildDynamicVOToElement(String entityName, Object[] fields, Collection<DynamicVO> registros) throws Exception {
		Element dsElem = new Element("dataSet");
		XMLUtils.addAttributeElement(dsElem, "rootEntity", entityName);
		XMLUtils.addAttributeElement(dsElem, "includePresentationFields", "S");
		
		Element entityElem = new Element("entity");
		XMLUtils.addAttributeElement(entityElem, "path", "");
		dsElem.addContent(entityElem);
		
		Element fieldSetElem = new Element("fieldset");
		// For example, the fields RAZAOSOCIAL, CGC_CPF and CEP become the list
		// "RAZAOSOCIAL,CGC_CPF,CEP".
		XMLUtils.addAttributeElement(fieldSetElem, "list", StringUtils.joinArray(fields, ","));
		entityElem.addContent(fieldSetElem);
		
		return CRUDUtils.buildDataSetResult(registros, dsElem);
	}
	
	/**
	 * Populates the detached VO through the entity's DAO and returns it as a one-element
	 * collection.
	 */
	@SuppressWarnings("rawtypes")
	private Collection<DynamicVO> buildListDynamicVO(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName) throws Exception {
		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
		entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);
		Collection<DynamicVO> registros = new ArrayList<>();
		registros.add(vo);
		return registros;
	}
	
	/**
	 * Copies prospect fields from the holder into a default ParceiroProspect VO; keys the holder
	 * never filled come back as null from get.
	 */
	@SuppressWarnings({"rawtypes" })
	private DynamicVO buildProspectVO(EntityFacade dwfEntityFacade, InfoParceiro info) throws Exception {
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
		// SITCADRF is stored as a number: the exact text "ATIVA" gives 1, and anything else,
		// including null or SEFAZ's cSituacao, gives 0.
		prospectVO.setProperty("SITCADRF", "ATIVA".equals(info.get("SITCADRF")) ? BigDecimal.ONE : BigDecimal.ZERO);
		prospectVO.setProperty("DHCADRF", info.get("DHCADRF"));
		prospectVO.setProperty("CNAE", info.get("CNAE"));
		prospectVO.setProperty("INDCREDNFE", info.get("INDCREDNFE"));
		prospectVO.setProperty("INDCREDCTE", info.get("INDCREDCTE"));
		prospectVO.setProperty("DTINIATIV", info.get("DTINIATIV"));
		prospectVO.setProperty("DTULTSIT", info.get("DTULTSIT"));
		prospectVO.setProperty("DTBAIXA", info.get("DTBAIXA"));
		// Cuts REGAPUR to at most 50 characters; a 70-character regime text keeps its first 50,
		// and a shorter text is kept whole.
		prospectVO.setProperty("REGAPUR", (info.get("REGAPUR") == null) ? null : info.get("REGAPUR").toString().substring(0, Math.min(info.get("REGAPUR").toString().length(), 50)));
		return prospectVO;
	}
	
	/**
	 * Partner counterpart of buildProspectVO: uses address codes (CODEND, CODBAI, CODCID) instead
	 * of free-text address fields and has no CODUF.
	 */
	@SuppressWarnings({"rawtypes"})
	private DynamicVO buildParceiroVO(EntityFacade dwfEntityFacade, InfoParceiro info) throws Exception {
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
		parcVO.setProperty("SITCADRF", "ATIVA".equals(info.get("SITCADRF")) ? BigDecimal.ONE : BigDecimal.ZERO);
		parcVO.setProperty("DHCADRF", info.get("DHCADRF"));
		parcVO.setProperty("CNAE", info.get("CNAE"));
		parcVO.setProperty("INDCREDNFE", info.get("INDCREDNFE"));
		parcVO.setProperty("INDCREDCTE", info.get("INDCREDCTE"));
		parcVO.setProperty("DTINIATIV", info.get("DTINIATIV"));
		parcVO.setProperty("DTULTSIT", info.get("DTULTSIT"));
		parcVO.setProperty("DTBAIXA", info.get("DTBAIXA"));
		// Same 50-character cut as in the prospect VO.
		parcVO.setProperty("REGAPUR", (info.get("REGAPUR") == null) ? null : info.get("REGAPUR").toString().substring(0, Math.min(info.get("REGAPUR").toString().length(), 50)));
		return parcVO;
	}
	
	/**
	 * Queries ReceitaWS for one CNPJ and returns a single holder. HTTP 429, 500 and other non-200
	 * codes, as well as a reply whose status is not OK, are returned as error holders rather than
	 * thrown. A null or invalid CNPJ throws. With a successful reply, partner mode resolves or
	 * creates street, district and city codes, and prospect mode keeps the text and resolves only
	 * the UF code.
	 */
	@SuppressWarnings({"rawtypes"})
	private InfoParceiro getInfoReceitaFederal(EntityFacade dwfEntityFacade, String cnpj, Tipo tipo) throws Exception {
		if(cnpj == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01602", new IllegalArgumentException("Para consulta na ReceitaWS deve-se informar o CNPJ"));
		}
		
		// The CNPJ is validated before any network call, so a bad number never reaches the
		// service.
		ValidadorCpfCnpj validador = new ValidadorCpfCnpj(cnpj);
		CACHelper.IbgeResult ibgeResult = new CACHelper.IbgeResult();
		
		if(!validador.isValid()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01603", new Exception("CNPJ inválido."));
		}
		
		// The system property overrides the default template; the template must still contain
		// [cnpj] for the number to be inserted.
		StringBuffer uriBuf = new StringBuffer(System.getProperty("receitaws.url", URL_RECEITA));
		StringUtils.replaceString("[cnpj]", cnpj, uriBuf);
		URL url = new URL(uriBuf.toString());
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setUseCaches(false);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("charset", "utf-8");
		// Only the connect timeout is limited, to 30 seconds; no read timeout is set.
		conn.setConnectTimeout(30000);
		int statusHttp = conn.getResponseCode();
		
		InfoParceiro info = new InfoParceiro();
		
		//Recebendo erro HTTP 429. 3 requests per minute, avisamos para o usuário e paramos a execução...
		if(statusHttp == 429) {
			StringBuffer bufErro = new StringBuffer();
			bufErro.append("Não foi possível realizar a consulta (ReceitaWS).");
			bufErro.append("\nO Servidor da ReceitaWS permite 3 consultas por minuto e esse limite foi excedido.");
			bufErro.append("\nTente novamente em alguns instantes");
			bufErro.append("\n\nA URL desta tentativa foi: ").append(uriBuf.toString());
			
			info.temErro = true;
			info.msgErro = bufErro.toString();
			// Returns before the body is read; the message includes the URL that was tried.
			return info;
		}
		
		// The body is read before the status is examined further, and a read that returns 0 or -1
		// bytes ends the loop.
		InputStream inputStream = conn.getInputStream();
		StringBuffer response = new StringBuffer();
		byte[] buf = new byte[1024];
		int length;
		while((length = inputStream.read(buf)) > 0) {
			response.append(new String(buf, 0, length, "utf-8"));
		}
		
		if(statusHttp == 200) {
			// When the identical-match parameter is on, lookups compare exact text; otherwise
			// findCodeByQuery wraps each argument in % for a LIKE match.
			boolean permitirLike = !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz");
			CACHelper.ReceitaWsResult json = new Gson().fromJson(response.toString(), CACHelper.ReceitaWsResult.class);
			// HTTP 200 can still carry a failure; the case-insensitive status field decides, and
			// the service's message becomes the error text.
			if(!"OK".equalsIgnoreCase(json.status)) {
				info.temErro = true;
				info.msgErro = json.message;
			} else {
				info.add("RAZAOSOCIAL", json.nome);
				// CNPJ and CEP keep only their digits, for example 12.345.678/0001-95 becomes
				// 12345678000195.
				info.add("CGC_CPF", ((json.cnpj != null) ? json.cnpj.replaceAll("\\D", "") : null));
				info.add("CEP", (json.cep != null) ? json.cep.replaceAll("\\D", "") : null);
				info.add("COMPLEMENTO", json.complemento);
				info.add("NUMEND", json.numero);
				info.add("SITCADRF", json.situacao);
				
				String telefone = null;
				if(json.telefone != null) {
					// When several phones are listed with "/", only the first is kept.
					if(json.telefone.indexOf("/") > -1) {
						String telefones[] = json.telefone.split("/");
						telefone = telefones[0].replaceAll("\\D", "");
					} else {
						telefone = json.telefone.replaceAll("\\D", "");
					}
					
					// Digits-only numbers 9 or 10 long that do not start with 55 get 55 prepended;
					// for example "(11) 3333-4444" becomes 1133334444 (10 digits) and then
					// 551133334444.
					if(      !StringUtils.isEmpty(telefone) 
						   && (StringUtils.trim(telefone).length() > 8)
		                   && (StringUtils.trim(telefone).length() < 11)
		                   && (!telefone.startsWith("55")) ) {
						telefone = "55" + telefone;
					}
				}
				info.add("TELEFONE", telefone);
				
				// Partners need foreign-key codes, so address parts are looked up or created here;
				// prospects store plain text instead.
				if(tipo == Tipo.PARCEIRO) {
					BigDecimal codEnd = null;
					if(StringUtils.isNotEmpty(json.logradouro)) {
						// The first word of the street is tried as a street type, for example "Rua
						// das Flores" gives the type candidate "Rua" and the name "das Flores".
						String[] partesLogradouro = json.logradouro.split(" ");
						String tipoEnd = null;
						String nomeEnd = null;
						
						// The type candidate is matched against TipoEndereco by TIPO first and
						// then by DESCRICAO, both case-insensitively; tipoEnd stays null when
						// neither matches.
						if(partesLogradouro.length > 1) {
							Collection<?> tiposEnd = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoEndereco", "ignorecase(this.TIPO) = ignorecase(?)", new Object[]{ partesLogradouro[0] }));
							if(!tiposEnd.isEmpty()) {
								PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator().next();
								DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
								tipoEnd = tipoEndVO.asString("TIPO");
							} else {
								tiposEnd = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoEndereco", "ignorecase(this.DESCRICAO) = ignorecase(?)", new Object[]{ partesLogradouro[0] }));
								if(!tiposEnd.isEmpty()){
									PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator().next();
									DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
									tipoEnd = tipoEndVO.asString("TIPO");
								}
							}
							
							// The name is everything after the first word, trimmed; a one-word
							// street becomes the whole name with no type.
							nomeEnd = StringUtils.trim(json.logradouro.substring(partesLogradouro[0].length(), json.logradouro.length()));
						} else {
							nomeEnd = StringUtils.trim(json.logradouro);
						}

						// Without a resolved type, the street is searched by name alone; otherwise
						// both name and type must match.
						if(tipoEnd == null) {
							codEnd = this.findCodeByQuery(dwfEntityFacade.getJdbcWrapper(), "SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?)", permitirLike, nomeEnd);
						} else {
							codEnd = this.findCodeByQuery(dwfEntityFacade.getJdbcWrapper(), "SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?) AND ignorecase(TIPO) LIKE ignorecase(?)", permitirLike, nomeEnd, tipoEnd);
						}
						
						// A missing street is created, and a creation failure leaves CODEND null
						// because incluirEndereco swallows the error.
						if(codEnd == null) {
							codEnd = this.incluirEndereco(dwfEntityFacade, nomeEnd, tipoEnd);
						}
					}
					
					// A district with an empty or null name is never created; CODBAI then stays
					// null.
					BigDecimal codBai = this.findCodeByQuery(dwfEntityFacade.getJdbcWrapper(), "SELECT CODBAI, NOMEBAI FROM TSIBAI WHERE ignorecase(NOMEBAI) LIKE ignorecase(?)", permitirLike, json.bairro);
					if((codBai == null) && (StringUtils.getEmptyAsNull(json.bairro) != null)) {
						codBai = this.incluirBairro(dwfEntityFacade, json.bairro);
					}
					
					// A city is matched by name and also by UF code, through TSIUFS.
					BigDecimal codCid = this.findCodeByQuery(dwfEntityFacade.getJdbcWrapper(), "SELECT CID.CODCID, CID.NOMECID FROM TSICID CID WHERE ignorecase(CID.NOMECID) LIKE ignorecase(?) AND EXISTS(SELECT 1 FROM TSIUFS UFS WHERE UFS.CODUF = CID.UF AND ignorecase(UFS.UF) LIKE ignorecase(?))", permitirLike, json.municipio, json.uf);
					// When no city matches, the UF must resolve to an existing code before
					// getCodCid tries the CEP table, IBGE and finally creating the city; an
					// unknown UF leaves CODCID null.
					if((codCid == null) && (StringUtils.getEmptyAsNull(json.municipio) != null) && (StringUtils.getEmptyAsNull(json.uf) != null)) {
						BigDecimal codUF = this.findCodeByQuery(dwfEntityFacade.getJdbcWrapper(), "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", permitirLike, json.uf);
						if(null != codUF) {
							codCid = getCodCid(dwfEntityFacade, info, ibgeResult, json, codUF);
						}
					}
					
					// The trade name becomes the partner's short name and may be null.
					info.add("NOMEPARC", json.fantasia);
					info.add("CODEND", codEnd);
					info.add("CODBAI", codBai);
					info.add("CODCID", codCid);
				} else {
					// Prospects keep the address as text exactly as ReceitaWS returned it.
					info.add("NOMEPAP", json.fantasia);
					info.add("ENDERECO", json.logradouro);
					info.add("NOMEBAI", json.bairro);
					info.add("NOMECID", json.municipio);
					
					// An unknown UF is created so the prospect always gets a code when the service
					// returned a UF.
					BigDecimal codUF = this.findCodeByQuery(dwfEntityFacade.getJdbcWrapper(), "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", permitirLike, json.uf);
					if((codUF == null) && (StringUtils.getEmptyAsNull(json.uf) != null)) {
						codUF = this.incluirUF(dwfEntityFacade, json.uf);
					}
					
					info.add("CODUF", codUF);
				}
			}
		} else if(statusHttp == 500) {
			// The message includes the HTTP reason phrase.
			info.temErro = true;
			info.msgErro = "Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage();
		} else {
			// Any other status produces a generic unavailability message that lists probable
			// causes and the URL tried.
			StringBuffer bufErro = new StringBuffer();
			bufErro.append("Não foi possível realizar a consulta (ReceitaWS).");
			bufErro.append("\nProváveis causas:");
			bufErro.append("\n - O Servidor da ReceitaWS está indisponível");
			bufErro.append("\n - O Servidor do MeldariaW não tem acesso à internet");
			bufErro.append("\n - A configuração do serviço está incorreta");
			bufErro.append("\n\nA URL desta tentativa foi: ").append(uriBuf.toString());
			
			info.temErro = true;
			info.msgErro = bufErro.toString();
		}
		
		return info;
	}
	
	/**
	 * Resolves a city code for a ReceitaWS reply in three steps: the CEP table TSICEP, then the
	 * IBGE code matched against TSICID.CODMUNFIS, and finally creating the city under codUF.
	 */
	private BigDecimal getCodCid(EntityFacade dwfEntityFacade, InfoParceiro info, CACHelper.IbgeResult ibgeResult, CACHelper.ReceitaWsResult json, BigDecimal codUF) throws Exception {
		// Only dots and hyphens are removed, for example 01.310-100 becomes 01310100.
		String cepFormatado = Pattern.compile("[.-]").matcher(json.cep).replaceAll("");
		
		// A missing CEP row is read as 0, which means not found.
		BigDecimal codCid = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODCID", "TSICEP", "CEP = ?", cepFormatado));
		
		if(codCid.compareTo(BigDecimal.ZERO) != 0)
		{
			return codCid;
		}
		
		// Returns 0 when IBGE has no id or no local city carries that code.
		BigDecimal codCidValidaIbge = validaIbgeCidade(dwfEntityFacade, info, ibgeResult, json);
		
		// Creation may record an alert on info and returns null if the insert fails.
		codCid = codCidValidaIbge.compareTo(BigDecimal.ZERO) != 0 ? codCidValidaIbge : this.incluirCidade(dwfEntityFacade, json.municipio, codUF, info);
		
		return codCid;
	}
	
	/**
	 * Asks IBGE for the municipality and returns the local CODCID whose CODMUNFIS equals the IBGE
	 * id, or 0 when none match. An HTTP 429, 404 or 500 reply sets an alert on info instead of an
	 * error.
	 */
	private static BigDecimal validaIbgeCidade(EntityFacade dwfEntityFacade, InfoParceiro info, CACHelper.IbgeResult ibgeResult, CACHelper.ReceitaWsResult json) throws Exception {
		StringBuffer uriBufIbge = new StringBuffer(URL_IBGE_LOCALIDADES);
		// Spaces become hyphens in the city name, for example "Santo Andre" becomes "Santo-Andre".
		StringUtils.replaceString("[]", StringUtils.replaceString(json.municipio, " ", "-"), uriBufIbge);
		// -1 is the "no IBGE code" marker; it stays unless a 200 reply carries an id.
		ibgeResult.setCodIbge(BigDecimal.valueOf(-1l));
		
		URL urlIbge = new URL(uriBufIbge.toString());
		HttpURLConnection conn = (HttpURLConnection)urlIbge.openConnection();
		conn.setUseCaches(false);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("charset", "utf-8");
		// Connect timeout of 10 seconds, shorter than the ReceitaWS call.
		conn.setConnectTimeout(10000);
		int statusHttp = conn.getResponseCode();
		
		//Recebendo erro HTTP 429 / 404 / 500. Avisamos o usuário.
		int[] codigos = {429, 404, 500};
		// Only these three codes produce the alert; any other non-200 status leaves the code at -1
		// without a message.
		boolean isCodErro = Arrays.stream(codigos).anyMatch(codigo -> codigo == statusHttp);
		if(isCodErro) {
			StringBuffer bufAviso = new StringBuffer();
			bufAviso.append("Não foi possível realizar a consulta (Ibge).");
			bufAviso.append("\nNão foi possível validar se a cidade existe no cadastro das cidades");
			bufAviso.append("\n\nA URL desta tentativa foi: ").append(uriBufIbge.toString());
			bufAviso.append("\n\n");
			
			// The alert text replaces any earlier alert on this holder.
			info.temAlerta = true;
			info.msgAlerta = new StringBuilder(bufAviso.toString());
		} 
		
		InputStream inputStream = conn.getInputStream();
		StringBuffer response = new StringBuffer();
		byte[] bufIbge = new byte[1024];
		int length;
		while((length = inputStream.read(bufIbge)) > 0) {
			response.append(new String(bufIbge, 0, length, "utf-8"));
		}
		
		// The reply is parsed into IbgeResult, and its id becomes the code; a missing id keeps -1.
		if(statusHttp == 200) {
			CACHelper.IbgeResult json2 = new Gson().fromJson(response.toString(), CACHelper.IbgeResult.class);
			ibgeResult.setCodIbge(json2.id != null ? BigDecimalUtil.getBigDecimal(json2.id.toString()) : BigDecimal.valueOf(-1l));
		} 
		
		// With -1 no row is expected to match, so the method returns 0.
		return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODCID", "TSICID", "CODMUNFIS = ?", ibgeResult.getCodIbge()));
	}
	

	/**
	 * Queries SEFAZ by state registration when one is given and not ISENTO, otherwise by CPF or
	 * CNPJ, signed with the default certificate company. The raw reply is queued for asynchronous
	 * storage against codParc. The reply is then parsed synchronously into one holder per
	 * establishment.
	 */
	@SuppressWarnings({"rawtypes"})
	private List<InfoParceiro> getInfoSefaz(EntityFacade dwfEntityFacade, String cnpjCpf, String inscricaoEstadual, String uf, Tipo tipo, final BigDecimal codParc) throws Exception {
		if(uf == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01604", new IllegalArgumentException("Para consulta na SEFAZ deve-se informar a UF."));
		}
		
		// The UF is upper-cased before it is checked against TSIUFS, so "sp" is accepted when "SP"
		// exists.
		uf = uf.toUpperCase();
		if(!this.isValidUF(uf)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01605", new Exception("UF inválida: " + uf));
		}
		
		ServicosNFeHelper2.TipoConsulta tipoConsulta = null;
		String valorConsulta = null;
		
		if((StringUtils.getEmptyAsNull(inscricaoEstadual) != null) && (!"ISENTO".equalsIgnoreCase(StringUtils.trim(inscricaoEstadual)))) {
			tipoConsulta = ServicosNFeHelper2.TipoConsulta.IE;
			valorConsulta = inscricaoEstadual.replaceAll("[^\\d]", "");
		} else if(StringUtils.getEmptyAsNull(cnpjCpf) != null) {
			// Length decides the document type: up to 11 characters is treated as a CPF, and
			// anything longer as a CNPJ, each brought to 11 or 14 characters by stringZero.
			if(cnpjCpf.length() <= 11) {
				tipoConsulta = ServicosNFeHelper2.TipoConsulta.CPF;
				valorConsulta = StringUtils.stringZero(cnpjCpf, 11);
			} else {
				tipoConsulta = ServicosNFeHelper2.TipoConsulta.CNPJ;
				valorConsulta = StringUtils.stringZero(cnpjCpf, 14);
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01606",  new Exception("Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!"));
		}
		
		// The certificate company is read here, so a missing parameter fails before any query is
		// made.
		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		final Element xmlRetornoSefaz = helper.consultaCadastroSefaz(tipoConsulta, valorConsulta, uf, getEmpresaPadraoCertificadoDigital());
		
		// Captured on the calling thread, because the asynchronous task has no session of its own.
		final AuthenticationInfo authenticationInfo = AuthenticationInfo.getCurrentOrNull();
		// Runs after the current call and does not delay the parsing below.
		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("ImportadorDadosParceiro.asyncTask.salvaRetornoConsultaCadastroSefaz", true, true);
        t.setTaskBody(new Runnable() {
            public void run() {
            	try {
            		if (authenticationInfo != null) {
            			// Copies the caller's identity onto the task's thread, so the stored row
            			// records the right user.
            			AuthenticationInfo authAsync = new AuthenticationInfo(authenticationInfo.getName(), authenticationInfo.getUserID(), authenticationInfo.getGroupID(), authenticationInfo.getAuthenticationID());
            			authAsync.makeCurrent();
            		}
            		// A null codParc is stored as 0.
            		salvaRetornoConsultaCadastroSefaz(BigDecimalUtil.getValueOrZero(codParc), xmlRetornoSefaz, EntityFacadeFactory.getDWFFacade());
            	} catch (Exception e) {
            		StringBuffer msg = new StringBuffer();
            		msg.append("Erro ao salvar o retorno de consultaCadastroSefaz para o parceiro ");
            		msg.append(codParc).append(".");
            		// Failures are registered as CORE_E05716 with the original exception as the
            		// cause.
            		IllegalStateException e1 = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05716", new IllegalStateException(msg.toString()));
        			e1.initCause(e);
        			throw e1;
        		}
            }
        });
        AsyncAction.addTask(t);
		
		// The same XML element is shared with the task, which only reads it.
		return this.processarRetornoSefaz(dwfEntityFacade, xmlRetornoSefaz, tipo);
	}
	
	/**
	 * Persists one CadastroSefaz row with the partner code, the time, the user (0 when no user is
	 * authenticated) and the serialized reply. This only happens when the archive parameter is on
	 * and the reply is non-null.
	 */
	public static void salvaRetornoConsultaCadastroSefaz(BigDecimal codParc, Element xmlRetornoSefaz, EntityFacade dwfEntityFacade) throws Exception {
		boolean paramArmazenarConsulta = (boolean) MGECoreParameter.getParameter("com.armazenar.consulta.cadastro.sefaz");
		
		if(paramArmazenarConsulta && xmlRetornoSefaz != null) {
			DynamicVO cadastroVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CadastroSefaz");
			cadastroVO.setProperty("CODPARC", codParc);
			cadastroVO.setProperty("DHCONSULTA", TimeUtils.getNow());
			cadastroVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getUserID());
			// The XML is stored as a character array.
			cadastroVO.setProperty("XMLRET", XMLUtils.elementToString(xmlRetornoSefaz).toCharArray());
			
			dwfEntityFacade.createEntity("CadastroSefaz", (EntityVO)cadastroVO);
		}
    }
	
	/**
	 * Lets the helper build the query from a stored partner or prospect, then parses the reply as
	 * usual; nothing is queued for storage on this path.
	 */
	private List<InfoParceiro> getInfoSefaz(EntityFacade dwfEntityFacade, BigDecimal codParc, Tipo tipo) throws Exception {
		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		Element xmlRetornoSefaz = helper.consultaSituacaoCadastroSefaz(codParc, getEmpresaPadraoCertificadoDigital(), (Tipo.PROSPECT == tipo));
		return this.processarRetornoSefaz(dwfEntityFacade, xmlRetornoSefaz, tipo);
	}
	
	/**
	 * Turns a SEFAZ reply into holders: one per infCad element, each with document, IE, address,
	 * dates, credit flags and situation, and partner or prospect location fields. When no infCad
	 * is present, it returns a single error holder built from cStat, xMotivo and cSit, so the list
	 * is never empty.
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	private List<InfoParceiro> processarRetornoSefaz(EntityFacade dwfEntityFacade, Element xmlRetornoSefaz, Tipo tipo) throws Exception {
		// infCons carries the consulted UF and dates shared by every infCad.
		Element infCons = XMLUtils.SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//infCons");
		String ufConsultaSefaz = XMLUtils.SimpleXPath.getNodeText(infCons, "UF");
		
		List<InfoParceiro> infoParceiros = new ArrayList<>();
		List<Element> infoElement = ComercialNFEUtils.getListInfCadPesquisaSefaz(infCons);
		// Same exact-versus-LIKE switch as in the ReceitaWS path; here it only affects the UF
		// lookup.
		boolean permitirLike = !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz");
		
		if(!infoElement.isEmpty()) {
			for (Element infCad : infoElement) {
				InfoParceiro info = new InfoParceiro();
				
				String nome = XMLUtils.SimpleXPath.getNodeText(infCad, ".//xNome");
				String uf = XMLUtils.SimpleXPath.getNodeText(infCad, ".//UF");
				String cSit = XMLUtils.SimpleXPath.getNodeText(infCad, ".//cSit");
				
				// A record whose UF is ZZ takes the UF of the query instead.
				if("ZZ".equalsIgnoreCase(uf)) {
					uf = ufConsultaSefaz;
				}
				
				if(nome != null) {
					info.add("RAZAOSOCIAL", nome);
				}
				
				String cnpj = XMLUtils.SimpleXPath.getNodeText(infCad, ".//CNPJ");
				String cpf = XMLUtils.SimpleXPath.getNodeText(infCad, ".//CPF");

				// Decides which document goes to CGC_CPF. With the parameter on, an 11-character
				// CNPJ and no CPF become a CPF padded to 11. With it off, the same CNPJ is padded
				// to 14. A CNPJ longer than 11 always wins over a CPF.
				boolean cnpjEhNulo = (cnpj == null);
				boolean cpfEhNulo = (cpf == null);
				//Conforme parâmetro, um CNPJ de onze caracteres retornado pela SEFAZ é tratado como CPF.
				if (cpfEhNulo && MGECoreParameter.getParameterAsBoolean("mge.mantem.cpf.se.sefaz.retornar.cnpj.com.onze.caracteres")
						&& !cnpjEhNulo && cnpj.length() == 11) {
					cpf = cnpj;
					cpfEhNulo = false;
				}
	
				if(!cnpjEhNulo && (cnpj.length() > 11 || cpfEhNulo)) {
					info.add("CGC_CPF", StringUtils.stringZero(cnpj, 14));
				} else if(!cpfEhNulo) {
					info.add("CGC_CPF", StringUtils.stringZero(cpf, 11));
				}
				
				// ISENTO is stored as is; any other IE is checked against the UF's rules.
				String inscricaoEstadual = XMLUtils.SimpleXPath.getNodeText(infCad, ".//IE");
				if(inscricaoEstadual != null) {
					if("ISENTO".compareToIgnoreCase(inscricaoEstadual) != 0) {
						InscricaoEstadual inscEst = null;
						try {
							// UF.valueOf throws for an unknown UF, and setNumber is applied before
							// the length check; any exception here becomes CORE_E05836.
							inscEst = UF.valueOf(uf).getInscricaoEstadual();
							inscEst.setNumber(inscricaoEstadual);
							
							// Short registrations are left-padded with zeros to the UF's default
							// length, for example 8 digits for a 9-digit UF gives a leading 0.
							if(inscricaoEstadual.length() < inscEst.defaultDigitCount()) {
								inscricaoEstadual = StringUtils.padl(inscricaoEstadual, inscEst.defaultDigitCount(), '0');
							}
						} catch (Exception e) { 
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05836", new Exception(I18nServerSideBundle.getString("msgUFInvalida", ParceiroListener.class)));
						}
					}
					
					info.add("IDENTINSCESTAD", inscricaoEstadual);
				}
				
				Element ender = XMLUtils.SimpleXPath.selectSingleNode(infCad, ".//ender");
				
				String cep = XMLUtils.SimpleXPath.getNodeText(ender, ".//CEP");
				if(cep != null) {
					info.add("CEP", cep);
				}
				
				info.add("COMPLEMENTO", XMLUtils.SimpleXPath.getNodeText(ender, ".//xCpl"));
				
				String numero = XMLUtils.SimpleXPath.getNodeText(ender, ".//nro");
				
				if(numero != null) {
					info.add("NUMEND", numero);
				}
				
				String fantasia = XMLUtils.SimpleXPath.getNodeText(infCad, ".//xFant");
				String logradouro = XMLUtils.SimpleXPath.getNodeText(ender, ".//xLgr");
				String bairro = XMLUtils.SimpleXPath.getNodeText(ender, ".//xBairro");
				String municipio = XMLUtils.SimpleXPath.getNodeText(ender, ".//xMun");
				String codigoMunicipio = XMLUtils.SimpleXPath.getNodeText(ender, ".//cMun");
				String situacao = XMLUtils.SimpleXPath.getNodeText(infCad, ".//cSituacao");
				
				// An unknown UF is created so that the UF code is available for city lookups and
				// prospects.
				BigDecimal codUF = this.findCodeByQuery(dwfEntityFacade.getJdbcWrapper(), "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", permitirLike, uf);
				if((codUF == null) && (StringUtils.getEmptyAsNull(uf) != null)) {
					codUF = this.incluirUF(dwfEntityFacade, uf);
				}
				
				// The query timestamp is stored as DHCADSEFAZ for every establishment in the same
				// reply.
				String dhCons = XMLUtils.SimpleXPath.getNodeText(infCons, ".//dhCons");
				if(dhCons != null) {
					info.add("DHCADSEFAZ", new Timestamp(yyyymmddThhmmss.parse(dhCons).getTime()));
				}
				
				String cnae = XMLUtils.SimpleXPath.getNodeText(infCad, ".//CNAE");
				info.add("CNAE", cnae);
				
				// The credit indicators default to zero when the tag is absent.
				BigDecimal indCredNFe = BigDecimalUtil.ZERO_VALUE;
				if (XMLUtils.SimpleXPath.getNodeText(infCad, ".//indCredNFe") != null) {
					indCredNFe = BigDecimalUtil.valueOf(XMLUtils.SimpleXPath.getNodeText(infCad, ".//indCredNFe"));
				}
				info.add("INDCREDNFE", indCredNFe);
				
				BigDecimal indCredCTe = BigDecimalUtil.ZERO_VALUE;
				if (XMLUtils.SimpleXPath.getNodeText(infCad, ".//indCredCTe") != null) {
					indCredCTe = BigDecimalUtil.valueOf(XMLUtils.SimpleXPath.getNodeText(infCad, ".//indCredCTe"));
				}
				info.add("INDCREDCTE", indCredCTe);

				// Start, last-situation and closing dates are read from infCons, not from the
				// individual infCad, and are parsed as yyyy-MM-dd; empty tags are skipped.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				if (!StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dIniAtiv"))) {
					info.add("DTINIATIV", new Timestamp(formatter.parse(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dIniAtiv")).getTime()));
				}
				if (!StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dUltSit"))) {
					info.add("DTULTSIT", new Timestamp(formatter.parse(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dUltSit")).getTime()));
				}
				if (!StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dBaixa"))) {
					info.add("DTBAIXA", new Timestamp(formatter.parse(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dBaixa")).getTime()));
				}

				String regApur = XMLUtils.SimpleXPath.getNodeText(infCad, ".//xRegApur");
				info.add("REGAPUR", regApur);
				info.add("SITCADRF", situacao);
				
				// The partner name falls back to the legal name when no trade name exists.
				if(tipo == Tipo.PARCEIRO) {
					if(fantasia != null) {
						info.add("NOMEPARC", fantasia);
					} else {
						info.add("NOMEPARC", nome);
					}
					
					if(logradouro != null) {
						// An existing street is searched by description and CEP first; only a miss
						// leads to creating one.
						BigDecimal codEnd = EnderecoUtils.findCodigoEnderecoByDescription(logradouro, dwfEntityFacade, cep);
						if(codEnd == null) {
							String[] partesLogradouro = logradouro.split(" ");
							// Unlike the ReceitaWS path, the first word stays as the type even
							// when TipoEndereco has no match for it.
							String tipoEnd = partesLogradouro[0];
							String nomeEnd = null;
							
							if(partesLogradouro.length > 1) {
								Collection<?> tiposEnd = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoEndereco", "ignorecase(this.TIPO) = ignorecase(?)", new Object[]{ partesLogradouro[0] }));
								if(!tiposEnd.isEmpty()) {
									PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator().next();
									DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
									tipoEnd = tipoEndVO.asString("TIPO");
								} else {
									tiposEnd = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoEndereco", "ignorecase(this.DESCRICAO) = ignorecase(?)", new Object[]{ partesLogradouro[0] }));
									if(!tiposEnd.isEmpty()){
										PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator().next();
										DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
										tipoEnd = tipoEndVO.asString("TIPO");
									}
								}
								
								// The street name is everything after the first word, trimmed.
								nomeEnd = StringUtils.trim(logradouro.substring(partesLogradouro[0].length(), logradouro.length()));
							} else {
								nomeEnd = StringUtils.trim(logradouro);
							}
							
							// Created without a fresh name search; a failed insert leaves CODEND
							// null.
							codEnd = this.incluirEndereco(dwfEntityFacade, nomeEnd, tipoEnd);
						}
						
						info.add("CODEND", codEnd);
					}
					
					if(bairro != null) {
						// Searched by description and CEP; an empty name is never created.
						BigDecimal codBai = EnderecoUtils.findCodigoBairroByDescription(bairro, dwfEntityFacade, cep);
						if((codBai == null) && (StringUtils.getEmptyAsNull(bairro) != null)) {
							codBai = this.incluirBairro(dwfEntityFacade, bairro);
						}
						
						info.add("CODBAI", codBai);
					}
					
					BigDecimal codCid = null;
					if(municipio != null) {
						// The city is matched by name, UF code and CEP.
						codCid = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(municipio, codUF, dwfEntityFacade, cep);
					}
					
					// Falls back to the fiscal municipality code cMun against TSICID.CODMUNFIS.
					if(codCid == null && codigoMunicipio != null) {
						codCid = (BigDecimal) NativeSql.getBigDecimal("CODCID", "TSICID", "CODMUNFIS = ?", new BigDecimal(codigoMunicipio));
					}
					
					// A city is created only after both lookups fail, which can record an alert on
					// info.
					if(codCid == null) {
						codCid = this.incluirCidade(dwfEntityFacade, municipio, codUF, info);
					}
					
					info.add("CODCID", codCid);
					// cSit must be numeric here; partners store it as a number, while prospects
					// keep the raw text.
					info.add("SITCADSEFAZ", new BigDecimal(cSit));
				} else {
					if(fantasia != null) {
						info.add("NOMEPAP", fantasia);
					} else {
						info.add("NOMEPAP", nome);
					}
					
					info.add("ENDERECO", logradouro);
					info.add("NOMEBAI", bairro);
					info.add("NOMECID", municipio);
					info.add("CODUF", codUF);
					// Prospects keep text fields and the UF code only.
					info.add("SITCADSEFAZ", cSit);
				}
				
				infoParceiros.add(info);
			}
		} else {
			// Não encontrou... verificar o porquê
			StringBuffer bufErro = new StringBuffer();
			// Built only when no infCad was returned; each optional line is added only when its
			// tag exists.
			bufErro.append("Não foi possível obter os dados cadastrais.");
			
			if(XMLUtils.SimpleXPath.getNodeText(infCons, ".//cStat") != null) {
				bufErro.append("\nSTATUS: ").append(XMLUtils.SimpleXPath.getNodeText(infCons, ".//cStat"));
			}
			
			if(XMLUtils.SimpleXPath.getNodeText(infCons, ".//xMotivo") != null) {
				bufErro.append("\nMOTIVO: ").append(XMLUtils.SimpleXPath.getNodeText(infCons, ".//xMotivo"));
			}
			
			// A cSit of "0" anywhere in the reply adds a line saying the taxpayer is not enabled
			// at SEFAZ.
			Element cSit = XMLUtils.SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//cSit");
			if((cSit != null) && ("0".equals(cSit.getTextTrim()))) {
				bufErro.append("\nO contribuinte não está habilitado na SEFAZ.");
			}
			
			// The single error holder makes every caller's get(0) check see the failure.
			InfoParceiro info = new InfoParceiro();
			info.temErro = true;
			info.msgErro = bufErro.toString();
			infoParceiros.add(info);
		}
		
		return infoParceiros;
	}
	
	/**
	 * Runs a query whose first column is a code and whose second is a name, binding each argument
	 * either exactly or wrapped in %, and returns the code of the row with the shortest trimmed
	 * name, or null. For example, with LIKE "%Centro%" matching "Centro" and "Centro Historico",
	 * the first is chosen.
	 */
	private BigDecimal findCodeByQuery(JdbcWrapper jdbc, String query, boolean usaLike, String... strArg) throws Exception {
		// Keys are ordered by trimmed length only, so names of equal length count as the same key
		// and the later row's code replaces the earlier one.
		Map<String, BigDecimal> treeMap = new TreeMap<>(new Comparator<String>() {
			@Override
			public int compare(String nome1, String nome2) {
				return (nome1.trim().length() - nome2.trim().length());
			}
		});
		
		// A null argument array skips the query and returns null.
		if(strArg != null) {
			NativeSql sql = null;
			ResultSet rs = null;
			
			try {
				sql = new NativeSql(jdbc);
				
				sql.appendSql(query);
				for(int i=0; i<strArg.length; i++) {
					// Each argument, for example "SP", is bound as "%SP%" in LIKE mode.
					if(usaLike) {
						sql.addParameter("%" + strArg[i] + "%");
					} else {
						sql.addParameter(strArg[i]);
					}
				}
				
				rs = sql.executeQuery();
				while(rs.next()) {
					// Column 2 (the name) is the key and column 1 (the code) is the value.
					treeMap.put(rs.getString(2), rs.getBigDecimal(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sql);
			}
		}
		
		// The first entry is the shortest name; an empty result returns null.
		BigDecimal codigo = null;
		if(treeMap.entrySet().iterator().hasNext()) {
			codigo = treeMap.entrySet().iterator().next().getValue();
		}
		
		return codigo;
	}
	
	/**
	 * Creates an Endereco with the given name and type and returns its new CODEND; any creation
	 * failure is swallowed and yields null.
	 */
	@SuppressWarnings("rawtypes")
	private BigDecimal incluirEndereco(EntityFacade dwfEntityFacade, String nomeEndereco, String tipoEndereco) throws Exception {
		BigDecimal codEnd = null;
		
		try {
			DynamicVO enderecoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
			
			enderecoVO.setProperty("NOMEEND", nomeEndereco);
			enderecoVO.setProperty("TIPO", tipoEndereco);
			dwfEntityFacade.createEntity("Endereco", (EntityVO)enderecoVO);
			
			codEnd = enderecoVO.asBigDecimal("CODEND");
		} catch(Exception e) {
			//Erro na inclusao do endereco e ignorado.
		}
		
		return codEnd;
	}
	
	/**
	 * Creates a Cidade under the given UF and returns its CODCID, or null when creation fails.
	 * When the IBGE-code validation parameter is on, it sets a session flag before the insert and
	 * marks info with an alert asking for the fiscal municipality code.
	 */
	@SuppressWarnings("rawtypes")
	private BigDecimal incluirCidade(EntityFacade dwfEntityFacade, String nomeCidade, BigDecimal codUf, InfoParceiro info) throws Exception {
		BigDecimal codCid = null;
		
		try {
			DynamicVO cidadeVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
			
			cidadeVO.setProperty("NOMECID", nomeCidade);
			cidadeVO.setProperty("UF", codUf);
			
			// The session property is set before createEntity so that the insert runs with it in
			// place.
			if (MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge")) {
				JapeSession.putProperty("mgecore.import.receita.nao.validar.codmunfis.tab.ibge", Boolean.TRUE);
				// setTemAlerta replaces msgAlerta with an empty builder, which drops any IBGE
				// alert text recorded earlier on this holder.
				info.setTemAlerta(true);
			}
			
			dwfEntityFacade.createEntity("Cidade", (EntityVO)cidadeVO);
			
			// The message is appended only after a successful insert; if creation throws, the
			// alert flag stays set with empty text.
			if (info.getTemAlerta()) {
				info.setMsgAlerta("Cidade foi inserida, porém será necessário informar o 'Código Mun. Domicílio Fiscal', no cadastro de cidades.");
			}
			
			codCid = cidadeVO.asBigDecimal("CODCID");
		} catch(Exception e) {
			//Erro na inclusao da cidade e ignorado.
		}
		
		return codCid;
	}
	
	/**
	 * Creates a Bairro with the given name and returns its CODBAI; failures yield null.
	 */
	@SuppressWarnings("rawtypes")
	private BigDecimal incluirBairro(EntityFacade dwfEntityFacade, String nomeBairro) throws Exception {
		BigDecimal codBai = null;
		
		try {
			DynamicVO bairroVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
			
			bairroVO.setProperty("NOMEBAI", nomeBairro);
			dwfEntityFacade.createEntity("Bairro", (EntityVO)bairroVO);
			
			codBai = bairroVO.asBigDecimal("CODBAI");
		} catch(Exception e) {
			//Erro na inclusao do bairro e ignorado.
		}
		
		return codBai;
	}
	
	/**
	 * Creates a UnidadeFederativa with the given abbreviation and returns its CODUF; failures
	 * yield null.
	 */
	@SuppressWarnings("rawtypes")
	private BigDecimal incluirUF(EntityFacade dwfEntityFacade, String uf) throws Exception {
		BigDecimal codUF = null;
		
		try {
			DynamicVO ufVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
			
			ufVO.setProperty("UF", uf);
			dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO)ufVO);
			
			codUF = ufVO.asBigDecimal("CODUF");
		} catch(Exception e) {
			//Erro na inclusao da UF e ignorado.
		}
		
		return codUF;
	}
	
	/**
	 * Adds a plain-text "alerta" child only when the holder raised an alert.
	 */
	private void buildMsgAlertaElement(Element result, InfoParceiro info) {
		if(info.getTemAlerta()) {
			Element alerta = new Element("alerta");
			alerta.setText(info.getMsgAlerta());
			result.addContent(alerta);
		}
	}
	
	/**
	 * Checks that the UF exists in TSIUFS with an exact, case-sensitive match; callers upper-case
	 * the value first.
	 */
	private boolean isValidUF(String uf) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql;
		ResultSet rset = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT 1 FROM TSIUFS WHERE UF = ?");
			sql.addParameter(uf);
			
			rset = sql.executeQuery();
			return rset.next();
		} finally {
			JdbcUtils.closeResultSet(rset);
			// Closes the session opened here, even when the query throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * With the keep-name parameter on and a key given, copies the currently stored NOMEPAP or
	 * NOMEPARC onto the imported VO so the name is not replaced.
	 */
	private void atualizarNomeParceiroProspect(EntityFacade dwfEntityFacade, BigDecimal codParcPap, boolean isProspect, DynamicVO parcPapVO) throws Exception {
		if(MGECoreParameter.getParameterAsBoolean("com.manter.nome.parceiro.importacao") && codParcPap != null) {
			String entityName = isProspect? "ParceiroProspect" : "Parceiro";
			String nomeCampo = isProspect? "NOMEPAP" : "NOMEPARC";
			DynamicVO parcPapCorrenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, codParcPap);
			parcPapVO.setProperty(nomeCampo, parcPapCorrenteVO.asString(nomeCampo));
		}
	}
	
	/**
	 * Result of one source lookup: a map from entity field name to value, an error flag with its
	 * message, and an alert flag with accumulated text. Error and alert are independent, and
	 * callers check temErro first.
	 */
	private static class InfoParceiro {
		@SuppressWarnings("rawtypes")
		private Map<String, Object> dadosParceiro = new HashMap<>();
		private boolean temErro;
		private boolean temAlerta;
		private String msgErro;
		private StringBuilder msgAlerta;
		
		public InfoParceiro() {
		}
		
		@SuppressWarnings("unchecked")
		public void add(String nome, Object value) {
			this.dadosParceiro.put(nome, value);
		}
		
		public Object get(String nomeCampo) {
			return this.dadosParceiro.get(nomeCampo);
		}
		
		/**
		 * Also resets the message builder, so it must be called before setMsgAlerta.
		 */
		public void setTemAlerta(boolean alerta) {
			this.temAlerta = alerta;
			this.msgAlerta = new StringBuilder();
		}
		
		public boolean getTemAlerta() {
			return this.temAlerta;
		}
		
		/**
		 * Appends to the builder; calling it before any setTemAlerta or other initialization of
		 * msgAlerta would find it null.
		 */
		public void setMsgAlerta(String msg) {
			this.msgAlerta.append(msg);
		}
		
		/**
		 * Returns "" when no builder exists, so XML text is never null.
		 */
		public String getMsgAlerta() {
			return this.msgAlerta != null ? this.msgAlerta.toString() : "";
		}
	}
}
