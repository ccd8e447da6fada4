/*
 * Looks up Brazilian postal codes (CEP) and returns the matching addresses as a <ceps> XML
 * element. obterDadosCep first reads the local CEP table and then, when needed, tries three web
 * providers in turn: a SOAP POST, then two XML GET services. It stops at the first provider that
 * yields an address. When local insertion is allowed, resolveCeps finds or creates the state,
 * city, neighbourhood and street rows, then the CEP row that links them; otherwise the answer
 * becomes an unsaved Endereco that resolveCepResponse may use to rewrite the existing local
 * records. Text lengths are capped by field sizes read once from the data dictionary and kept in
 * static fields.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PesquisaCepHelper {
	
	/**
	 * Maps street-type abbreviations (keys) to full descriptions (values). Several abbreviations
	 * share one description, for example BEC and BC both give Beco, so any reverse lookup by
	 * description returns whichever key the HashMap iteration reaches first.
	 */
	private static Map<String, String> tipoLogradouro;
	/**
	 * Maps two-letter state codes, in upper case, to state names. resolveUf uses it to decide
	 * whether a code is known at all, and buildAddressFromWS uses it to fill descUf. The map is
	 * public and mutable, so entries added elsewhere take effect at once.
	 */
	public static Map<String, String> estadosBySigla = new HashMap<String, String>();
	private static Logger log = Logger.getLogger(PesquisaCepHelper.class.getName());
	
	/**
	 * Marker in the provider URL templates that is replaced with the CEP value just before the
	 * request is built.
	 */
	private static final String CEP_VALUE_PLACEHOLDER = "{CEP_VALUE_PLACEHOLDER}";
	/**
	 * Only passed to setConnectionTimeout; no separate read timeout is configured here.
	 */
	private static final int DEFAULT_HTTP_TIMEOUT = 60000; // in milliseconds
	
	static {
		// Both lookup maps are filled once, when the class loads, before any static method can
		// run.
		tipoLogradouro = new HashMap<>();
		tipoLogradouro.put("AL", "Alameda");
		tipoLogradouro.put("AV", "Avenida");
		tipoLogradouro.put("BEC", "Beco");
		tipoLogradouro.put("BC", "Beco");
		tipoLogradouro.put("EST", "Estrada");
		tipoLogradouro.put("FAZ", "Fazenda");
		tipoLogradouro.put("JD", "Jardim");
		tipoLogradouro.put("PCA", "Praça");
		tipoLogradouro.put("PC", "Praça");
		tipoLogradouro.put("QD", "Quadra");
		tipoLogradouro.put("ROD", "Rodovia");
		tipoLogradouro.put("RUA", "Rua");
		tipoLogradouro.put("R", "Rua");
		tipoLogradouro.put("SIT", "Sítio");
		tipoLogradouro.put("TV", "Travessa");
		tipoLogradouro.put("VIA", "Via");
		tipoLogradouro.put("V", "Via");
		tipoLogradouro.put("VIE", "Viela");
		tipoLogradouro.put("VLA", "Viela");
		tipoLogradouro.put("A", "Área");
		tipoLogradouro.put("AER", "Aeroporto");
		tipoLogradouro.put("CPO", "Campo");
		tipoLogradouro.put("CH", "Chácara");
		tipoLogradouro.put("COL", "Colônia");
		tipoLogradouro.put("CON", "Condomínio");
		tipoLogradouro.put("CJ", "Conjunto");
		tipoLogradouro.put("DT", "Distrito");
		tipoLogradouro.put("ESP", "Esplanada");
		tipoLogradouro.put("ETC", "Estação");
		tipoLogradouro.put("FAV", "Favela");
		tipoLogradouro.put("FRA", "Feira");
		tipoLogradouro.put("LD", "Ladeira");
		tipoLogradouro.put("LG", "Lago");
		tipoLogradouro.put("LGA", "Lagoa");
		tipoLogradouro.put("LRG", "Largo");
		tipoLogradouro.put("LOT", "Loteamento");
		tipoLogradouro.put("MRO", "Morro");
		tipoLogradouro.put("NUC", "Núcleo");
		tipoLogradouro.put("PRQ", "Parque");
		tipoLogradouro.put("PAT", "Pátio");
		tipoLogradouro.put("REQ", "Recanto");
		tipoLogradouro.put("RES", "Residencial");
		tipoLogradouro.put("ST", "Setor");
		tipoLogradouro.put("TR", "Trecho");
		tipoLogradouro.put("TRV", "Trevo");
		tipoLogradouro.put("VLE", "Vale");
		tipoLogradouro.put("VER", "Vereda");
		tipoLogradouro.put("VD", "Viaduto");
		tipoLogradouro.put("VL", "Vila");

		estadosBySigla.put("AM", "Amazonas");
		estadosBySigla.put("AC", "Acre");
		estadosBySigla.put("AL", "Alagoas");
		estadosBySigla.put("AP", "Amapá");
		estadosBySigla.put("BA", "Bahia");
		estadosBySigla.put("CE", "Ceará");
		estadosBySigla.put("DF", "Distrito Federal");
		estadosBySigla.put("ES", "Espírito Santo");
		estadosBySigla.put("GO", "Goiás");
		estadosBySigla.put("MT", "Mato Grosso");
		estadosBySigla.put("MS", "Mato Grosso do Sul");
		estadosBySigla.put("MA", "Maranhão");
		estadosBySigla.put("MG", "Minas Gerais");
		estadosBySigla.put("PA", "Pará");
		estadosBySigla.put("PB", "Paraíba");
		estadosBySigla.put("PR", "Paraná");
		estadosBySigla.put("PE", "Pernambuco");
		estadosBySigla.put("PI", "Piauí");
		estadosBySigla.put("RJ", "Rio de Janeiro");
		estadosBySigla.put("RN", "Rio G. do Norte");
		estadosBySigla.put("RS", "Rio G. do Sul");
		estadosBySigla.put("RO", "Rondônia");
		estadosBySigla.put("RR", "Roraima");
		estadosBySigla.put("SC", "Santa Catarina");
		estadosBySigla.put("SP", "São Paulo");
		estadosBySigla.put("SE", "Sergipe");
		estadosBySigla.put("TO", "Tocantins");
	}
	
	/**
	 * Normalises the input by upper-casing it, trimming it and dropping one trailing dot, then
	 * looks it up by abbreviation. An unknown code returns the original, unnormalised argument.
	 * Example: " av. " becomes "AV" and returns "Avenida"; "Boulevard" comes back unchanged.
	 */
	public static String descricaoTipoLogradouro(String tipo) {
		if (tipo == null) {
			return null;
		}
		String desc = tipo;
		tipo = tipo.toUpperCase().trim();
		if (tipo.endsWith(".")) {
			tipo = tipo.substring(0, tipo.length() - 1);
		}
		tipo = tipoLogradouro.get(tipo);
		if (tipo != null) {
			desc = tipo;
		}		
		return desc;
	}	
	
	public static String getSiglaTipoLogradouro(String tipoDescricao) {
		// Same as the two-argument form with abreviado false, so the caller gets the map's own
		// spelling of the description.
		return getSiglaTipoLogradouro(tipoDescricao, false);
	}
	
	/**
	 * Reverse lookup: the normalised text is compared case-insensitively with every description.
	 * On a match it returns either the abbreviation or the map's spelling, so "avenida." gives
	 * "Avenida", or "AV" when abbreviated. With no match the normalised text itself is returned,
	 * so "Boulevard." gives "BOULEVARD". For descriptions with two abbreviations, such as Beco,
	 * the abbreviated result depends on HashMap order.
	 */
	public static String getSiglaTipoLogradouro(String tipoDescricao, boolean abreviado) {		
		if (tipoDescricao == null) {
			return null;
		}
		String desc = tipoDescricao;
		tipoDescricao = tipoDescricao.toUpperCase().trim();
		if (tipoDescricao.endsWith(".")) {
			tipoDescricao = tipoDescricao.substring(0, tipoDescricao.length() - 1);
		}

		for (Map.Entry<String, String> entry : tipoLogradouro.entrySet()) {
			if (tipoDescricao.equalsIgnoreCase(entry.getValue())) {
				if (abreviado) {
					tipoDescricao = entry.getKey();
				} else {
					tipoDescricao = entry.getValue();
				}
				break;
			}
		}
		if (tipoDescricao != null) {
			desc = tipoDescricao;
		}		
		return desc;
	}	
	
	/**
	 * Returns the live values view, duplicates included (Beco, Praça, Rua, Via and Viela appear
	 * twice). Its iteration order decides which description wins in every prefix match that uses
	 * it.
	 */
	public static Collection<String> getAllDescricoes() {
		return tipoLogradouro.values();
	}
	
	/**
	 * Returns every local CEP row whose CEP column equals the argument exactly. A null argument is
	 * searched as an empty string, and single quotes are doubled before going into the filter.
	 * Rows that fail checkIntegrityCepEntity are dropped, and the result is an empty list, never
	 * null, when nothing qualifies.
	 */
	public static List<Endereco> obterDadosDoCepLocal(String cep) throws Exception {
		List<Endereco> enderecos = new ArrayList<>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// CEP
		Collection<PersistentLocalEntity> cepsEntity = dwfEntityFacade.findByDynamicFilter("CEP", "this.CEP = '" + StringUtils.getNullAsEmpty(cep).replace("'", "''") + "'");

		if (cepsEntity != null && !cepsEntity.isEmpty()) {
			for (PersistentLocalEntity cepEntity : cepsEntity) {
				DynamicVO cepVo = (DynamicVO) cepEntity.getValueObject();
				if(checkIntegrityCepEntity(cepVo)) {
					enderecos.add(buildEndereco(cepVo));					
				}
			}
		}
		
		return enderecos;
	}
	
	/**
	 * buildEndereco reads nested paths such as "Cidade.NOMECID", so a row is accepted only when
	 * the Endereco, Bairro and Cidade related objects are all present.
	 */
	private static boolean checkIntegrityCepEntity(DynamicVO cepVo) {
		if(cepVo == null) return false;
		
		if(cepVo.getProperty("Endereco") == null) return false;
		if(cepVo.getProperty("Bairro") == null) return false;
		if(cepVo.getProperty("Cidade") == null) return false;
		
		return true;
	}
	
	/**
	 * Copies codes and descriptions from a CEP value object, reaching names through its related
	 * Cidade, Bairro and Endereco objects. State data comes from the city's UnidadeFederativa;
	 * when that is absent, codUf and descUf stay null. The description setters cut each text to
	 * its field size.
	 */
	public static Endereco buildEndereco(DynamicVO cepVo) {
		Endereco end = new Endereco();
		
		end.setCodEnd((BigDecimal) cepVo.getProperty("CODEND"));
		end.setCodCid((BigDecimal) cepVo.getProperty("CODCID"));
		end.setCodBairro((BigDecimal) cepVo.getProperty("CODBAI"));
		end.setDescCid((String) cepVo.getProperty("Cidade.NOMECID"));
		end.setDescBairro((String) cepVo.getProperty("Bairro.NOMEBAI"));
		// setDescEnd may set tipoEndereco from a recognised prefix of the street name, and the
		// next line then replaces it with the stored Endereco.TIPO. This order makes the database
		// value win.
		end.setDescEnd((String) cepVo.getProperty("Endereco.NOMEEND"));
		end.setTipoEndereco((String) cepVo.getProperty("Endereco.TIPO"));
		end.setCep((String) cepVo.getProperty("CEP"));
		
		DynamicVO ufVo = (DynamicVO) cepVo.getProperty("Cidade.UnidadeFederativa");
		if(ufVo != null) {
			end.setCodUf((BigDecimal) ufVo.getProperty("CODUF"));
			end.setDescUf((String) ufVo.getProperty("DESCRICAO"));
		}
		
		return end;
	}
	
	/**
	 * Asks the Correios SOAP service, whose URL comes from a core parameter. A non-200 status
	 * raises CORE_E05391; a parse failure or SOAP fault raises CORE_E05392; a reply without a
	 * return element raises CORE_E05393. With resolveFromLocal the fields are persisted through
	 * resolveCeps, otherwise the method returns one unsaved Endereco with an empty type.
	 */
	@SuppressWarnings("unchecked")
	public static List<Endereco> obterDadosDoCepCorreios(String cep, Boolean resolveFromLocal) throws Exception {
		String correiosUrl = MGECoreParameter.getParameterAsString("mge.core.url.ws.busca.cep.correios");
		HttpClient httpClient = new HttpClient();
		httpClient.setConnectionTimeout(DEFAULT_HTTP_TIMEOUT);
		PostMethod method = new PostMethod(correiosUrl);
		method.addRequestHeader("Cache-Control","no-cache");
		method.addRequestHeader("Pragma","no-cache");
		// Sends an empty quoted SOAPAction header together with a text/xml UTF-8 body holding the
		// envelope.
		method.addRequestHeader("SOAPAction", "\"\"");
		RequestEntity requestEntity = new StringRequestEntity(buildRequestSoapCorreios(cep),"text/xml", "utf-8");
		method.setRequestEntity(requestEntity);
		List<Endereco> ceps = new ArrayList<>();
		// executeMethod performs the request; connection and I/O exceptions are not caught here
		// and reach the caller, which in obterDadosCep means the next provider is tried.
		int statusCode = httpClient.executeMethod(method);
		
		if (statusCode != HttpStatus.SC_OK) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05391", new Exception("Erro ao realizar consulta de CEP no provedor Correios. Erro: " + method.getStatusLine()));
		}

		String responseBody = method.getResponseBodyAsString();
		Element respElem = null;
		try {
			// A SOAP fault raised inside processResultSoapCorreios is also caught here and
			// rewrapped, so its text survives only as part of this exception's message.
			respElem = processResultSoapCorreios(responseBody);	
		}catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05392", new Exception("Erro ao realizar consulta de CEP no provedor Correios. Erro: " + e.getMessage()));
		}
		
		if(respElem == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05393", new Exception("Erro ao resolver CEP no provedor dos Correios. Reponse não encontrado."));
		}
		
		// The reply names the street element "end"; each value read here may be null or empty, and
		// the resolve methods treat empty values as code 0.
		String UF = XMLUtils.getContentChildAsString(respElem, "uf");
		String nomeCidade = XMLUtils.getContentChildAsString(respElem, "cidade");
		String nomeBairro = XMLUtils.getContentChildAsString(respElem, "bairro");
		String nomeLogradouro = XMLUtils.getContentChildAsString(respElem, "end");
		
		if(resolveFromLocal) {
			ceps = resolveCeps(cep, UF, nomeCidade, nomeBairro, nomeLogradouro);			
		}else {
			ceps.add(buildAddressFromWS(cep, nomeBairro, nomeCidade, nomeLogradouro, UF, ""));
		}
		
		return ceps;
	}
	
	/**
	 * Asks ViaCEP with a GET to the configured base URL followed directly by the CEP and "/xml",
	 * so the parameter value must end with a path separator. A non-200 status raises CORE_E05394
	 * and an "erro" element in the reply raises CORE_E05395. This reply carries no street type, so
	 * an empty type is passed on.
	 */
	@SuppressWarnings("unchecked")
	public static List<Endereco> obterDadosDoCepViaCep(String cep, Boolean resolveFromLocal) throws Exception {
		String viaCepUrl = MGECoreParameter.getParameterAsString("mge.core.url.ws.busca.cep.viacep") + CEP_VALUE_PLACEHOLDER + "/xml";
		
		HttpClient httpClient = new HttpClient();
		httpClient.setConnectionTimeout(DEFAULT_HTTP_TIMEOUT);
		HttpMethodBase method = new GetMethod(viaCepUrl.replace(CEP_VALUE_PLACEHOLDER, cep));
		List<Endereco> ceps = new ArrayList<>();		
		int statusCode = httpClient.executeMethod(method);
		
		if (statusCode != HttpStatus.SC_OK) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05394", new Exception("Erro ao realizar consulta de CEP no provedor ViaCEP. Erro: " + method.getStatusLine()));
		}
		
		// The whole body is read into memory before parsing, so the stream can be closed right
		// after the document is built.
		byte[] bytesResponse = method.getResponseBody();
		SAXBuilder saxBuilder = new SAXBuilder();
		// não resolve entidades externas da resposta
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ByteArrayInputStream byteInpoutStram = new ByteArrayInputStream(bytesResponse);
		// Parsing errors are not caught here; they propagate to obterDadosCep, which logs them and
		// moves to the next provider.
		Document respDoc = saxBuilder.build(byteInpoutStram);
		byteInpoutStram.close();
		Element respElem = respDoc.getRootElement();
		Element error = XMLUtils.getChild(respElem, "erro");
		
		if(error != null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05395", new Exception("Erro ao resolver CEP. CEP não encontrado."));
		}
		
		String UF = XMLUtils.getContentChildAsString(respElem, "uf"); 
		// This provider names the city "localidade" and the street "logradouro", unlike the SOAP
		// reply.
		String nomeCidade = XMLUtils.getContentChildAsString(respElem, "localidade"); 
		String nomeBairro = XMLUtils.getContentChildAsString(respElem, "bairro");
		String nomeLogradouro = XMLUtils.getContentChildAsString(respElem, "logradouro"); 
		
		if(resolveFromLocal) {
			ceps = resolveCeps(cep, UF, nomeCidade, nomeBairro, nomeLogradouro);
		}else {
			ceps.add(buildAddressFromWS(cep, nomeBairro, nomeCidade, nomeLogradouro, UF, ""));
		}
		
		return ceps;
	}
	
	/**
	 * Asks Republica Virtual with a GET of the form base?cep=<cep>&formato=xml. A non-200 status
	 * raises CORE_E05396 and a resultado of "0" raises CORE_E05397. This is the only provider that
	 * also supplies a street type, which is passed to resolveCeps or buildAddressFromWS.
	 */
	@SuppressWarnings("unchecked")
	public static List<Endereco> obterDadosDoCepRepublicaVirtual(String cep, Boolean resolveFromLocal) throws Exception {
		String republicaVirtualUrl = MGECoreParameter.getParameterAsString("mge.core.url.ws.busca.cep.repvirtual") + "?cep=" + CEP_VALUE_PLACEHOLDER + "&formato=xml";
		
		HttpClient httpClient = new HttpClient();
		httpClient.setConnectionTimeout(DEFAULT_HTTP_TIMEOUT);
		HttpMethodBase method = new GetMethod(republicaVirtualUrl.replace(CEP_VALUE_PLACEHOLDER, cep));
		List<Endereco> ceps = new ArrayList<>();		
		int statusCode = httpClient.executeMethod(method);		
		if (statusCode != HttpStatus.SC_OK) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05396", new Exception("Erro ao realizar consulta de CEP no provedor Republica Virtual. Erro: " + method.getStatusLine()));
		}
		
		byte[] bytesResponse = method.getResponseBody();
		SAXBuilder saxBuilder = new SAXBuilder();
		// não resolve entidades externas da resposta
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ByteArrayInputStream byteInpoutStram = new ByteArrayInputStream(bytesResponse);
		Document respDoc = saxBuilder.build(byteInpoutStram);
		byteInpoutStram.close();
		Element respElem = respDoc.getRootElement();
		// Only the exact text "0" counts as not found; a missing resultado element lets processing
		// continue with whatever fields are present.
		if("0".equals(XMLUtils.getContentChildAsString(respElem, "resultado"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05397", new Exception("Erro ao resolver CEP no provedor Republica Virtual."));
		}
		
		String UF = XMLUtils.getContentChildAsString(respElem, "uf");
		String nomeCidade = XMLUtils.getContentChildAsString(respElem, "cidade");
		String nomeBairro = XMLUtils.getContentChildAsString(respElem, "bairro");
		String nomeLogradouro = XMLUtils.getContentChildAsString(respElem, "logradouro");
		// This local String hides the static tipoLogradouro map for the rest of the method, so the
		// name here refers to the provider's type text.
		String tipoLogradouro = XMLUtils.getContentChildAsString(respElem, "tipo_logradouro");
		
		if(resolveFromLocal) {
			ceps = resolveCeps(cep, UF, nomeCidade, nomeBairro, nomeLogradouro, tipoLogradouro);			
		}else {
			ceps.add(buildAddressFromWS(cep, nomeBairro, nomeCidade, nomeLogradouro, UF, tipoLogradouro));
		}
		
		return ceps;
	}
	
	/**
	 * Returns the codes of the state rows for a two-letter code, and the list is never empty. A
	 * code not present in estadosBySigla (the lookup is case-sensitive) yields [0] without
	 * touching the database. A known code is matched case-insensitively on the UF column and all
	 * hits are returned. With no hit, a row is created from the map's name and the code.
	 */
	private static List<BigDecimal> resolveUf(String UF) throws Exception {
		String ufName = estadosBySigla.get(UF);
		List<BigDecimal> codEstados = new ArrayList<>();

		if (StringUtils.isEmpty(ufName)) {
			codEstados.add(new BigDecimal(0));
			return codEstados;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Estado
		Collection<PersistentLocalEntity> estadosEntity = dwfEntityFacade.findByDynamicFilter("UnidadeFederativa", "UPPER(this.UF) = UPPER('" + UF + "')");
		
		if (estadosEntity != null && !estadosEntity.isEmpty()) {
			for(PersistentLocalEntity estadoEntity : estadosEntity) {
				DynamicVO estadoVo = (DynamicVO) estadoEntity.getValueObject();
				codEstados.add((BigDecimal)estadoVo.getProperty("CODUF"));
			}
		} else {
			// The new state's CODUF is read back from the same value object after createEntity,
			// and that value becomes the only element of the result.
			DynamicVO estadoVoAdded = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
			estadoVoAdded.setProperty("DESCRICAO", ufName);
			estadoVoAdded.setProperty("UF", UF);
			dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO)estadoVoAdded);
			codEstados.add((BigDecimal)estadoVoAdded.getProperty("CODUF"));
		}
		
		return codEstados;
	}
	
	/**
	 * Returns the codes of the cities matching the name within the given states, and the list is
	 * never empty. An empty name yields [0] without a query. No match either raises CORE_E05399,
	 * when IBGE table validation is on, or creates the city under the first state code. An empty
	 * codUfs list is rejected with CORE_E05398.
	 */
	private static List<BigDecimal> resolveCidade(String nomeCidade, List<BigDecimal> codUfs) throws Exception {
		if(codUfs.size() < 1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05398", new Exception("Quantidade de UFs deve ser maior que 1."));
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// buildFilter turns the state codes into an OR group, for example [12] into " (this.UF =
		// 12)", which the query appends after " AND ". An unknown state therefore restricts the
		// search to UF = 0.
		String filter = buildFilter(codUfs, "UF", "OR", "");
		if (StringUtils.isNotEmpty(filter)) {
			filter = " AND " + filter;
		}
		List<BigDecimal> codCidades = new ArrayList<>();
		
		if (StringUtils.isEmpty(nomeCidade)) {
			codCidades.add(new BigDecimal(0));
			return codCidades;
		}
		
		// With this parameter on, accents are removed before the search and also in the name of
		// any city created below, so the stored name matches later unaccented lookups.
		if(MGECoreParameter.getParameterAsBoolean("busca.cep.cidade.sem.acento")) {
			nomeCidade = StringUtils.replaceAccentuatedChars(nomeCidade);
		}
		
		// Apostrophes become "_", which LIKE reads as any single character. So "Pau D'Alho" still
		// finds a stored "Pau D'Alho" without a quote entering the filter.
		Collection<PersistentLocalEntity> cidadesEntity = dwfEntityFacade.findByDynamicFilter("Cidade", "ignorecase(this.NOMECID) LIKE ignorecase('" + 
			nomeCidade.replaceAll("'", "_") + "')" + filter);
		
		if (cidadesEntity != null && !cidadesEntity.isEmpty()) {
			for (PersistentLocalEntity cidadeEntity : cidadesEntity) {
				DynamicVO cidadeVo = (DynamicVO) cidadeEntity.getValueObject();
				codCidades.add((BigDecimal)cidadeVo.getProperty("CODCID"));
			}
		}else {
			if(MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05399", new Exception("o parâmetro VALIDARTABIBGE está ativado e não será possível cadastrar a cidade automaticamente, efetue o cadastro manualmente."));
			}
			
			DynamicVO cidadeAddedVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
			cidadeAddedVo.setProperty("NOMECID", nomeCidade);
			// The new city belongs to the first state code only, even when several states matched.
			cidadeAddedVo.setProperty("UF", codUfs.get(0));
			dwfEntityFacade.createEntity("Cidade", (EntityVO)cidadeAddedVo);
			codCidades.add((BigDecimal)cidadeAddedVo.getProperty("CODCID"));
		}
		
		return codCidades;
	}
	
	/**
	 * Returns the codes of neighbourhoods whose name matches case-insensitively, and the list is
	 * never empty. The search is not limited to a city, so every same-named neighbourhood anywhere
	 * is returned. An empty name yields [0]; no match creates a row holding only NOMEBAI.
	 */
	private static List<BigDecimal> resolveBairro(String nomeBairro) throws Exception {
		
		List<BigDecimal> codBairros = new ArrayList<>();
		
		if (StringUtils.isEmpty(nomeBairro)) {
			codBairros.add(new BigDecimal(0));
			return codBairros;
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		//Bairro
		Collection<PersistentLocalEntity> bairrosEntity = dwfEntityFacade.findByDynamicFilter("Bairro", "ignorecase(this.NOMEBAI) LIKE ignorecase('" + 
			nomeBairro.replaceAll("'", "_") + "')");
		// The same "_" wildcard substitution as in resolveCidade applies to the name in this
		// filter.
		if (bairrosEntity != null && !bairrosEntity.isEmpty()) {
			for (PersistentLocalEntity bairroEntity : bairrosEntity) {
				DynamicVO bairroVo = (DynamicVO) bairroEntity.getValueObject();
				codBairros.add((BigDecimal)bairroVo.getProperty("CODBAI"));
			}
		}else {
			DynamicVO bairroVoAdded = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
			bairroVoAdded.setProperty("NOMEBAI", nomeBairro);
			dwfEntityFacade.createEntity("Bairro", (EntityVO)bairroVoAdded);
			codBairros.add((BigDecimal)bairroVoAdded.getProperty("CODBAI"));
		}
		
		return codBairros;
	}
	
	/**
	 * Returns the codes of streets matching the name, and the list is never empty. An empty name
	 * yields [0]. Matching uses only the name after any type prefix is removed; it does not use
	 * the type, city or neighbourhood. With no match, a street is created with the cleaned name
	 * and the type.
	 */
	private static List<BigDecimal> resolveLogradouro(String logradouroName, String tipo) throws Exception {
		
		List<BigDecimal> codLogradouros = new ArrayList<>();
		
		if (StringUtils.isEmpty(logradouroName)) {
			codLogradouros.add(new BigDecimal(0));
			return codLogradouros;
		}
		
		// With no type given, the first description the name starts with, in HashMap order,
		// becomes the type, with no space required. Example: "Rua Augusta" gives the type "Rua";
		// "Viaduto X" may give "Via" if that description comes first.
		if (StringUtils.isEmpty(tipo)) {
			Collection<String> allTypes = getAllDescricoes();
			for(String type : allTypes) {
				if (logradouroName.startsWith(type)) {
					tipo = type;
					break;
				}
			}
		}
		
		// The prefix is removed only when the type is followed by a space, so "Avenida Paulista"
		// with type "Avenida" is searched as "Paulista", while "Viaduto X" with type "Via" keeps
		// its full name.
		if (StringUtils.isNotEmpty(tipo)) {
			if(logradouroName.startsWith(tipo + " "))
				logradouroName = logradouroName.replaceFirst(tipo + " ", "");
		}
		
		if(StringUtils.isNotEmpty(tipo) && tipo.length() > 8) { //tamanho padrão do campo TIPO
			tipo = tipo.substring(0, 8);
		}
		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// Logradouro
		Collection<PersistentLocalEntity> logradourosEntity = entityFacade.findByDynamicFilter("Endereco", "ignorecase(this.NOMEEND) LIKE ignorecase('" + 
			logradouroName.replaceAll("'", "_") + "')");
		// All matching street rows are returned, and the caller narrows them by combining these
		// codes with the city and neighbourhood codes.
		if (logradourosEntity != null && !logradourosEntity.isEmpty()) {
			for (PersistentLocalEntity logradouroEntity : logradourosEntity) {
				DynamicVO logradouroVo = (DynamicVO) logradouroEntity.getValueObject();
				codLogradouros.add((BigDecimal)logradouroVo.getProperty("CODEND"));
			}
		}else {
			DynamicVO logradouroVoAdded = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Endereco");
			logradouroVoAdded.setProperty("NOMEEND", logradouroName);
			logradouroVoAdded.setProperty("TIPO", tipo);
			entityFacade.createEntity("Endereco", (EntityVO)logradouroVoAdded);
			codLogradouros.add((BigDecimal)logradouroVoAdded.getProperty("CODEND"));
		}
		
		return codLogradouros;
	}
	
	private static List<Endereco> resolveCeps(String cep, String UF, String nomeCidade, String nomeBairro, String nomeLogradouro) throws Exception {
		// Used by the providers that return no street type; the empty type makes resolveLogradouro
		// infer one from the name.
		return resolveCeps(cep, UF, nomeCidade, nomeBairro, nomeLogradouro, "");
	}
	
	/**
	 * Persists a provider answer. Each part is first cut to its field size and then passed through
	 * removeCaracteresEspeciais. The codes are resolved in a fixed order: the state first, because
	 * the city search is filtered by state codes, then city, neighbourhood and street, and each
	 * step's failure is wrapped in its own error code (CORE_E05400 to CORE_E05403). Because every
	 * resolve method returns a non-empty list, the get(0) calls below always have a value.
	 */
	private static List<Endereco> resolveCeps(String cep, String UF, String nomeCidade, String nomeBairro, String nomeLogradouro, String tipoEndereco) throws Exception {
		
		// The two-letter UF code is cut to the state description size, which leaves it unchanged
		// at the default size of 40.
		if (StringUtils.isNotEmpty(UF))
			UF = removeCaracteresEspeciais(StringUtils.substr(UF, 0, getLengthDescUf()));
		
		if (StringUtils.isNotEmpty(nomeCidade))
			nomeCidade = removeCaracteresEspeciais(StringUtils.substr(nomeCidade, 0, getLengthDescCid()));
		
		if (StringUtils.isNotEmpty(nomeBairro))
			nomeBairro = removeCaracteresEspeciais(StringUtils.substr(nomeBairro, 0, getLengthDescBairro()));
		
		if (StringUtils.isNotEmpty(nomeLogradouro))
			nomeLogradouro = removeCaracteresEspeciais(StringUtils.substr(nomeLogradouro, 0, getLengthDescEnd()));
		
		if (StringUtils.isNotEmpty(tipoEndereco))
			tipoEndereco = removeCaracteresEspeciais(StringUtils.substr(tipoEndereco, 0, getLengthTipoEndereco()));

		List<BigDecimal> codUfs;		
		try {
			codUfs = resolveUf(UF);
		}catch(Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05400", new Exception("Não foi possível encontrar ou cadastrar o estado: " + UF + " " + e.getMessage()));
		}
		
		List<BigDecimal> codCids;
		try {
			codCids = resolveCidade(nomeCidade, codUfs);
		}catch(Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05401", new Exception("Não foi possível encontrar ou cadastrar a cidade: " + nomeCidade + " " + e.getMessage()));
		}
		
		List<BigDecimal> codBairros;
		try {
			codBairros = resolveBairro(nomeBairro);
		}catch(Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05402", new Exception("Não foi possível encontrar ou cadastrar o bairro: " + nomeBairro + " " + e.getMessage()));
		}
		
		List<BigDecimal> codLogradouros;
		try {
			codLogradouros = resolveLogradouro(nomeLogradouro, tipoEndereco);
		}catch(Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05403", new Exception("Não foi possível encontrar ou cadastrar o endereço: " + nomeLogradouro + " " + e.getMessage()));
		}

		List<Endereco> ceps = new ArrayList<>();
		// The OR groups are joined with AND. Example: cities [5], neighbourhoods [7, 9] and
		// streets [3] give " (this.CODCID = 5) AND  (this.CODBAI = 7 OR this.CODBAI = 9) AND
		// (this.CODEND = 3)". The CEP value itself is not part of this filter.
		String filter = buildFilter(codCids, "CODCID", "OR", "");
		filter += " AND " + buildFilter(codBairros, "CODBAI", "OR", "");
		filter += " AND " + buildFilter(codLogradouros, "CODEND", "OR", "");
		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> cepsEntity = entityFacade.findByDynamicFilter("CEP", filter);
		
		if (cepsEntity != null && !cepsEntity.isEmpty()) {
			for (PersistentLocalEntity cepEntity : cepsEntity) {
				DynamicVO cepVo = (DynamicVO) cepEntity.getValueObject();
				ceps.add(buildEndereco(cepVo));
			}
		}else {
			// With no existing row for these codes, a CEP row is created from the first code of
			// each list and the requested CEP, and the new value object is returned through
			// buildEndereco.
			DynamicVO cepVoAdded = (DynamicVO) entityFacade.getDefaultValueObjectInstance("CEP");
			cepVoAdded.setProperty("CODCID", codCids.get(0));
			cepVoAdded.setProperty("CODBAI", codBairros.get(0));
			cepVoAdded.setProperty("CODEND", codLogradouros.get(0));
			cepVoAdded.setProperty("CEP", cep);
			entityFacade.createEntity("CEP", (EntityVO)cepVoAdded);
			ceps.add(buildEndereco(cepVoAdded));
		}
		
		return ceps;
	}
	
	/**
	 * Joins the values as equality tests on one field inside a single pair of parentheses with a
	 * leading space. Each value goes through its string form, wrapped in concat on both sides, so
	 * an empty concat suits numeric codes. Example: [1, 2] on "UF" with "OR" gives " (this.UF = 1
	 * OR this.UF = 2)". An empty list gives "".
	 */
	private static String buildFilter(List<?> values, String fieldName, String operator, String concat) {
		String filter = "";
		for(int i = 0; i < values.size(); i++) {
			if(i == 0) {
				filter += " (this." + fieldName + " = " + concat + values.get(i) + concat;	
			}else {
				filter += " " + operator + " this." + fieldName + " = " + concat + values.get(i) + concat;
			}
			
			if(i == values.size() - 1) {
				filter += ")";
			}
		}
		
		return filter;
	}
	
	/**
	 * Builds the consultaCEP SOAP envelope; the CEP replaces the placeholder as-is inside the cep
	 * element.
	 */
	private static String buildRequestSoapCorreios(String cep) {
		String cepPleaceHolder = "{CEP_PLEACE_HOLDER}";
		String template = 
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cli=\"http://cliente.bean.master.sigep.bsb.correios.com.br/\">"+
				"<soapenv:Header/>"+
				"<soapenv:Body>"+
				"<cli:consultaCEP>"+
				"<cep>" + cepPleaceHolder + "</cep>"+
				"</cli:consultaCEP>"+
				"</soapenv:Body>"+
				"</soapenv:Envelope>";
		return template.replace(cepPleaceHolder, cep);
	}
	
	/**
	 * Parses the SOAP reply and detaches the root so it can be searched on its own. A soap:Fault
	 * anywhere raises CORE_E05404, carrying the faultstring text when there is one. Otherwise it
	 * returns the first "return" descendant, or null when there is none, which the caller reports
	 * as CORE_E05393.
	 */
	private static Element processResultSoapCorreios(String response) throws Exception {
		Document doc = XMLUtils.buildDocumentFromString(response);
		
		Element rootElem = doc.detachRootElement();
		
		Element faultElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//soap:Fault");
		
		if(faultElem != null) {
			Element faultMessageElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//faultstring");
			String faultMessage = null;
			if(faultMessageElement != null) {
				faultMessage = faultMessageElement.getText();	
			}
			throw SKError.registry(TSLevel.ERROR, "CORE_E05404", new Exception("Erro SOAP correios." +  (faultMessage != null ? " Menssagem: " + faultMessage : "")));
		}
		
		return XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//return");
	}
	
	/**
	 * Holds one address, built either from a local CEP row (with codes) or from a provider answer
	 * (descriptions only, codes null). The description setters cut their text to the data
	 * dictionary field sizes. Fields that are never set stay null.
	 */
	public static class Endereco {
		private BigDecimal codEnd; //código do logradouro
		private BigDecimal codCid; //código de id de cidade
		private BigDecimal codBairro; //código de id do bairro
		private BigDecimal codUf; //Código de id do estado
		private String descEnd; //descrição do logradouro
		private String descCid; //descrição da cidade
		private String descBairro; //descrição do bairro
		private String descUf; //descrição da unidade federativa
		/**
		 * Starts empty and may be set as a side effect of setDescEnd as well as through its own
		 * setter.
		 */
		private String tipoEndereco = ""; //tipo do endereço
		private String cep; //CEP
		
		public BigDecimal getCodEnd() {
			return codEnd;
		}
		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}
		public BigDecimal getCodCid() {
			return codCid;
		}
		public void setCodCid(BigDecimal codCid) {
			this.codCid = codCid;
		}
		public BigDecimal getCodBairro() {
			return codBairro;
		}
		public void setCodBairro(BigDecimal codBairro) {
			this.codBairro = codBairro;
		}
		public String getCep() {
			return cep;
		}
		public void setCep(String cep) {
			this.cep = cep;
		}
		public BigDecimal getCodUf() {
			return codUf;
		}
		public void setCodUf(BigDecimal codUf) {
			this.codUf = codUf;
		}
		public String getDescEnd() {
			return descEnd;
		}
		/**
		 * Checks whether the name starts with a known description followed by a space and, if so,
		 * records that description as tipoEndereco, so "Rua Augusta" sets "Rua". When no prefix
		 * matches, the earlier tipoEndereco is kept.
		 */
		public void setDescEnd(String descEnd) {
			if (StringUtils.isNotEmpty(descEnd)) {
				Collection<String> allTypes = getAllDescricoes();
				for(String type : allTypes) {
					if (descEnd.startsWith(type + " ")) {
						tipoEndereco = type;
						break;
					}
				}
			}

			if (StringUtils.isNotEmpty(tipoEndereco)) {
				this.descEnd = descEnd.replace(tipoEndereco + " ", "");
			}
			// The stored value is the given name passed through getNullAsEmpty and cut to the
			// NOMEEND field size.
			descEnd = StringUtils.getNullAsEmpty(descEnd);
			descEnd = StringUtils.substr(descEnd, 0, getLengthDescEnd());
			this.descEnd = descEnd;
		}
		
		public String getDescCid() {
			return descCid;
		}
		
		public void setDescCid(String descCid) {
			// Passes the name through getNullAsEmpty, then cuts it to the NOMECID field size; the
			// bairro and UF setters follow the same two steps with their own sizes.
			this.descCid = StringUtils.getNullAsEmpty(descCid);
			this.descCid = StringUtils.substr(this.descCid, 0, getLengthDescCid());
		}
		
		public String getDescBairro() {
			return descBairro;
		}
		
		public void setDescBairro(String descBairro) {
			this.descBairro = StringUtils.getNullAsEmpty(descBairro);
			this.descBairro = StringUtils.substr(this.descBairro, 0, getLengthDescBairro());
		}
		
		public String getDescUf() {
			return descUf;
		}
		
		public void setDescUf(String descUf) {
			this.descUf = StringUtils.getNullAsEmpty(descUf);
			this.descUf = StringUtils.substr(this.descUf, 0, getLengthDescUf());
		}
		
		public String getTipoEndereco() {
			return tipoEndereco;
		}
		
		public void setTipoEndereco(String tipoEndereco) {
			// Cut to the TIPO field size, which is 8 characters by default.
			this.tipoEndereco = StringUtils.getNullAsEmpty(tipoEndereco);
			this.tipoEndereco = StringUtils.substr(this.tipoEndereco, 0, getLengthTipoEndereco());
		}
		
	}
	
	/** Pega o tamanho do campo para Logradouro */
	private static Integer descEndLength;
	/** Pega o tamanho do campo para Cidade */
	private static Integer descCidLength;
	/** Pega o tamanho do campo para Bairro */
	private static Integer descBairroLength;
	/** Pega o tamanho do campo para Estado */
	private static Integer descUfLength;
	/** Pega o tamanho do campo para Tipo de Endereço */
	private static Integer tipoEnderecoLength;
	
	/**
	 * Fallback field sizes, used when the data dictionary has no metadata for the field or the
	 * lookup throws. For example, street names are cut to 20 characters in that case.
	 */
	private static final Integer DEFAULT_DESC_END_LENGTH = 20;
	private static final Integer DEFAULT_DESC_CID_LENGTH = 60;
	private static final Integer DEFAULT_DESC_BAIRRO_LENGTH = 20;
	private static final Integer DEFAULT_DESC_UF_LENGTH = 40;
	private static final Integer DEFAULT_TIPO_ENDERECO_LENGTH = 8;	
	
	/**
	 * Reads the size of Endereco.NOMEEND once and caches it in a static field for the life of the
	 * class. The fallback value is cached too, so it is never read again after a failed lookup.
	 */
	private static Integer getLengthDescEnd() {
		if(descEndLength == null) {
			try {
				final FieldMetadata fMd = DataDictionaryUtils.getFieldMetadata("Endereco", "NOMEEND");
				
				if(fMd != null) {
					descEndLength = fMd.getSize();
				}else {
					descEndLength = DEFAULT_DESC_END_LENGTH;
				}
			}catch(Exception e) {
				descEndLength = DEFAULT_DESC_END_LENGTH;
			}
		}
		
		return descEndLength;
	}
	
	/**
	 * Same lazy caching, for Cidade.NOMECID with a fallback of 60.
	 */
	private static Integer getLengthDescCid() {
		if(descCidLength == null) {
			try {
				final FieldMetadata fMd = DataDictionaryUtils.getFieldMetadata("Cidade", "NOMECID");
				
				if(fMd != null) {
					descCidLength = fMd.getSize();
				}else {
					descCidLength = DEFAULT_DESC_CID_LENGTH;
				}
			}catch(Exception e) {
				descCidLength = DEFAULT_DESC_CID_LENGTH;
			}
		}
		
		return descCidLength;
	}
	
	/**
	 * Same lazy caching, for Bairro.NOMEBAI with a fallback of 20.
	 */
	private static Integer getLengthDescBairro() {
		if(descBairroLength == null) {
			try {
				final FieldMetadata fMd = DataDictionaryUtils.getFieldMetadata("Bairro", "NOMEBAI");
				
				if(fMd != null) {
					descBairroLength = fMd.getSize();
				}else {
					descBairroLength = DEFAULT_DESC_BAIRRO_LENGTH;
				}
			}catch(Exception e) {
				descBairroLength = DEFAULT_DESC_BAIRRO_LENGTH;
			}
		}
		
		return descBairroLength;
	}
	
	/**
	 * Same lazy caching, for UnidadeFederativa.DESCRICAO with a fallback of 40. This size also
	 * limits the UF code in resolveCeps and buildAddressFromWS.
	 */
	private static Integer getLengthDescUf() {
		if(descUfLength == null) {
			try {
				final FieldMetadata fMd = DataDictionaryUtils.getFieldMetadata("UnidadeFederativa", "DESCRICAO");
				
				if(fMd != null) {
					descUfLength = fMd.getSize();
				}else {
					descUfLength = DEFAULT_DESC_UF_LENGTH;
				}
			}catch(Exception e) {
				descUfLength = DEFAULT_DESC_UF_LENGTH;
			}
		}

		return descUfLength;
	}
	
	/**
	 * Same lazy caching, for Endereco.TIPO with a fallback of 8.
	 */
	private static Integer getLengthTipoEndereco() {
		if(tipoEnderecoLength == null) {
			try {
				final FieldMetadata fMd = DataDictionaryUtils.getFieldMetadata("Endereco", "TIPO");
				
				if(fMd != null) {
					tipoEnderecoLength = fMd.getSize();
				}else {
					tipoEnderecoLength = DEFAULT_TIPO_ENDERECO_LENGTH;
				}
			}catch(Exception e) {
				tipoEnderecoLength = DEFAULT_TIPO_ENDERECO_LENGTH;
			}
		}
		
		return tipoEnderecoLength;
	}	
	
	/**
	 * Main lookup. When tipoConsultaCep is 1 and local rows exist, they are returned without any
	 * web call. Otherwise canInsert is true when there are no local rows, or when the mode is 1
	 * (which at this point means no local rows). Each provider's exception is logged and the next
	 * provider is tried. If every provider fails, the local rows are returned when there are any,
	 * else null. The local query runs outside the try, so its exceptions are not wrapped in
	 * CORE_E04348.
	 */
	public static Element obterDadosCep(Integer tipoConsultaCep, String cep) throws Exception {
		List<Endereco> cepsLocal = PesquisaCepHelper.obterDadosDoCepLocal(cep);
			
		try {
			if(cepsLocal.size() > 0 && tipoConsultaCep == 1) {
				return buildResponse(cepsLocal);
			}
			List<Endereco> cepsResolved = new ArrayList<>();
			// Example: mode 2 with one local row gives false, so providers return unsaved
			// addresses and resolveCepResponse may update that local row; mode 2 with no local
			// rows gives true, so providers persist what they find.
			Boolean canInsert = cepsLocal.size() == 0 || tipoConsultaCep == 1;
			Exception error = null;
			
			try {
				 cepsResolved = PesquisaCepHelper.obterDadosDoCepCorreios(cep, canInsert);
			}catch (Exception e) {
				error = e;
				log.warn("Erro ao resolver cep pelo provedor Correios.", e);
			}
			
			if(cepsResolved.size() > 0) {
				return resolveCepResponse(cepsResolved, cepsLocal, canInsert);
			}
			
			try {
				 cepsResolved = PesquisaCepHelper.obterDadosDoCepViaCep(cep, canInsert);
			}catch (Exception e) {
				error = e;
				log.warn("Erro ao resolver cep pelo provedor ViaCep.", e);
			}
			
			if(cepsResolved.size() > 0) {
				return resolveCepResponse(cepsResolved, cepsLocal, canInsert);
			}
			
			try {
				 cepsResolved = PesquisaCepHelper.obterDadosDoCepRepublicaVirtual(cep, canInsert);
			}catch (Exception e) {
				error = e;
				log.warn("Erro ao resolver cep pelo provedor RepublicaVirtual.", e);
			}
			
			if(cepsResolved.size() > 0) {
				return resolveCepResponse(cepsResolved, cepsLocal, canInsert);
			}
			
			if(cepsLocal != null && cepsLocal.size() > 0) {
				return buildResponse(cepsLocal);
			}
			return null;
		}catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04348", new MGEModelException("Erro ao obter dados do CEP: " + e.getMessage()));
		}
	}
	
	/**
	 * Serviço de resolução do CEP, resolve pelos locais possíveis, atualiza e/ou persisti os dados de logradouro necessário
	 * @param cepsWebServices Lista de CEPs retornados dos serviços web
	 * @param cepsFromLocal Lista de CEPs encontrados no banco para cepsWebServices
	 * @param insert Se true insere as informações resolvidas no novo cadastro
	 * @return Resposta formatada no modelo : <ceps><enderecos/>...</ceps>
	 * @throws Exception Erros gerais da aplicação
	 */
	public static Element resolveCepResponse(List<Endereco> cepsWebServices, List<Endereco> cepsFromLocal, Boolean insert) throws Exception {
		
		// Compares the first provider address with a local one: the local entry whose city name
		// matches after removing accents and ignoring case, or else the first local entry.
		// Example: a provider city "São Paulo" against locals "Campinas" and "Sao Paulo" picks
		// "Sao Paulo".
		Endereco cepFromWebService = cepsWebServices.get(0);
		Endereco cepLocal = null;

		if(cepsFromLocal != null && cepsFromLocal.size() > 0) {
			String nomeCidWS = StringUtils.replaceAccentuatedChars(cepFromWebService.getDescCid());
			for(Endereco end : cepsFromLocal) {
				String nomeCidLocal = StringUtils.replaceAccentuatedChars(end.getDescCid());
				if(nomeCidWS.toUpperCase().equals(nomeCidLocal.toUpperCase())) {
					cepLocal = end;
					break;
				}
			}
			
			if(cepLocal == null) {
				cepLocal = cepsFromLocal.get(0);
			}
		}
		List<Endereco> cepsResponse = new ArrayList<Endereco>();

		// Only when insertion is off and the descriptions differ are the local records rewritten,
		// and then only the updated address is returned; otherwise the provider list is returned
		// when there are no local rows, or the local rows unchanged.
		if(!insert && cepFromWebService != null && cepLocal != null && isDescriptionsDifferent(cepFromWebService, cepLocal)) {
			cepsResponse.add(updateAddress(cepLocal, cepFromWebService));
		}else if(cepsFromLocal.isEmpty()) {
			cepsResponse =  cepsWebServices;
		} else {
			cepsResponse = cepsFromLocal;
		}

		return buildResponse(cepsResponse);
	}
	
	/**
	 * Make the response to endpoint findCEP
	 * @param ceps Ceps to build the response
	 * @return Returns XML
	 */
	public static Element buildResponse(List<PesquisaCepHelper.Endereco> ceps) {
		// The quantidade attribute equals the list size, and each address becomes an enderecos
		// child with code and description attributes; tipoEndereco is not written.
		Element cepsElem = new Element("ceps");
		cepsElem.setAttribute("quantidade", Integer.valueOf(ceps.size()).toString());
		for(PesquisaCepHelper.Endereco endereco : ceps) {
			Element enderecosElem = new Element("enderecos");
			XMLUtils.addAttributeElement(enderecosElem, "cep", endereco.getCep());
			XMLUtils.addAttributeElement(enderecosElem, "codBairro", endereco.getCodBairro());
			XMLUtils.addAttributeElement(enderecosElem, "codCid", endereco.getCodCid());
			XMLUtils.addAttributeElement(enderecosElem, "codEnd", endereco.getCodEnd());
			XMLUtils.addAttributeElement(enderecosElem, "codUf", endereco.getCodUf());
			XMLUtils.addAttributeElement(enderecosElem, "descBairro", endereco.getDescBairro());
			XMLUtils.addAttributeElement(enderecosElem, "descCid", endereco.getDescCid());
			XMLUtils.addAttributeElement(enderecosElem, "descEnd", endereco.getDescEnd());
			XMLUtils.addAttributeElement(enderecosElem, "descUf", endereco.getDescUf());
			cepsElem.addContent(enderecosElem);
		}
		return cepsElem;
	}
	
	/**
	 * Valida Se o CEP possui tamanho normal, e remove caracteres '.' e '-', e retorna caso esteja correto
	 * @param cep Cep que vai ser validado
	 * @return Retorna o cep sem os caracteres '.' e '-'
	 * @throws MGEModelException CEP vazio ou com tamanho inválido
	 */
	public static String validaCep(String cep) throws MGEModelException {
		if (StringUtils.isEmpty(cep)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04349", new MGEModelException("CEP não informado."));
		}
		// Only dots and hyphens are removed before the length check, so "01.001-000" becomes
		// "01001000" and passes, while "0100-100" leaves 7 characters and raises CORE_E04350.
		cep = cep.replaceAll("\\.", "").replaceAll("-", "");
		if (cep.length() != 8) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04350", new MGEModelException("CEP com quantidade de caracteres: " + cep.length() + ", inválido."));
		}
		return cep;
	}
	
	/**
	 * Verifica se as 4 difersas descrições são similares
	 * @param endOne Instância de um endereço externo
	 * @param endTwo Instância de um endereço interno
	 * @return Returns true if they are differents
	 */
	public static Boolean isDescriptionsDifferent(PesquisaCepHelper.Endereco endOne, PesquisaCepHelper.Endereco endTwo) {
		// Compares bairro, city, street and state descriptions ignoring case only, with no accent
		// removal, so "Sao Paulo" against "São Paulo" counts as different and triggers
		// updateAddress.
		return !endOne.getDescBairro().toUpperCase().equals(endTwo.getDescBairro().toUpperCase()) ||
				!endOne.getDescCid().toUpperCase().equals(endTwo.getDescCid().toUpperCase()) ||
				!endOne.getDescEnd().toUpperCase().equals(endTwo.getDescEnd().toUpperCase()) ||
				!endOne.getDescUf().toUpperCase().equals(endTwo.getDescUf().toUpperCase());
	}
	
	/**
	 * Rewrites the local records behind oldEnd to match newEnd. The CEP row is loaded by its
	 * four-part key (CODCID, CODBAI, CODEND, CEP). An existing street is looked for by exact name
	 * and type and an existing neighbourhood by exact name, both ignoring case. The CEP row is
	 * then either pointed at those rows or the old rows are renamed in place. The updated CEP
	 * value object is returned through buildEndereco.
	 */
	public static Endereco updateAddress(PesquisaCepHelper.Endereco oldEnd, PesquisaCepHelper.Endereco newEnd) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO enderecoExistenteVo = null;
		DynamicVO bairroExistenteVo = null;

		PersistentLocalEntity cepEntity = entityFacade.findEntityByPrimaryKey("CEP", new Object[]{oldEnd.getCodCid(), oldEnd.getCodBairro(), oldEnd.getCodEnd(), oldEnd.getCep()});
		DynamicVO cepVo = (DynamicVO) cepEntity.getValueObject();

		Collection<PersistentLocalEntity> enderecosExistente = entityFacade.findByDynamicFilter("Endereco", "ignorecase(this.NOMEEND) = ignorecase('" + 
			newEnd.getDescEnd().replaceAll("'", "_") + "') AND ignorecase(this.TIPO) = ignorecase('" + StringUtils.getNullAsEmpty(newEnd.getTipoEndereco()).replace("'", "''") + "')");
		if (enderecosExistente != null && !enderecosExistente.isEmpty()) {
			PersistentLocalEntity enderecoEntity = enderecosExistente.iterator().next();
			enderecoExistenteVo = (DynamicVO) enderecoEntity.getValueObject();
		}

		Collection<PersistentLocalEntity> bairrosExistente = entityFacade.findByDynamicFilter("Bairro", "ignorecase(this.NOMEBAI) = ignorecase('" + 
			newEnd.getDescBairro().replaceAll("'", "_") + "')");
		if (bairrosExistente != null && !bairrosExistente.isEmpty()) {
			PersistentLocalEntity bairroEntity = bairrosExistente.iterator().next();
			bairroExistenteVo = (DynamicVO) bairroEntity.getValueObject();
		}

		PersistentLocalEntity estadoEntity = entityFacade.findEntityByPrimaryKey("UnidadeFederativa", new Object[]{oldEnd.getCodUf()});
		PersistentLocalEntity cidadeEntity = entityFacade.findEntityByPrimaryKey("Cidade", new Object[]{oldEnd.getCodCid()});

		DynamicVO estadoVo = (DynamicVO) estadoEntity.getValueObject();
		DynamicVO cidadeVo = (DynamicVO) cidadeEntity.getValueObject();

		// The state description and the city name are overwritten on the old rows themselves,
		// which every other CEP pointing to that city or state also sees.
		estadoVo.setProperty("DESCRICAO", newEnd.getDescUf());
		cidadeVo.setProperty("NOMECID", 
			MGECoreParameter.getParameterAsBoolean("busca.cep.cidade.sem.acento") ? StringUtils.replaceAccentuatedChars(newEnd.getDescCid()) : newEnd.getDescCid());

		estadoEntity.setValueObject((EntityVO) estadoVo);
		cidadeEntity.setValueObject((EntityVO) cidadeVo);

		// With no neighbourhood of the new name and a non-empty new name, the old neighbourhood
		// row is renamed. Otherwise the CEP points to the existing row's code, or to 0 when the
		// new name is empty.
		if (bairroExistenteVo == null && StringUtils.isNotEmpty(newEnd.getDescBairro())) {
			PersistentLocalEntity bairroEntity = entityFacade.findEntityByPrimaryKey("Bairro", new Object[]{oldEnd.getCodBairro()});
			DynamicVO bairroVo = (DynamicVO) bairroEntity.getValueObject();
			bairroVo.setProperty("NOMEBAI", newEnd.getDescBairro());
			bairroEntity.setValueObject((EntityVO) bairroVo);

		} else {
			cepVo.setProperty("CODBAI", StringUtils.isEmpty(newEnd.getDescBairro()) ? new BigDecimal(0) : bairroExistenteVo.getProperty("CODBAI"));
		}

		// The street follows the same rule as the neighbourhood. Before renaming, the first
		// description followed by a space is removed from the front of the new name, so "Rua Nova"
		// is stored as "Nova".
		if (enderecoExistenteVo == null && StringUtils.isNotEmpty(newEnd.getDescEnd())) {
			PersistentLocalEntity enderecoEntity = entityFacade.findEntityByPrimaryKey("Endereco", new Object[]{oldEnd.getCodEnd()});
			DynamicVO enderecoVo = (DynamicVO) enderecoEntity.getValueObject();
			String endereco = newEnd.getDescEnd();
			if (endereco != null) {
				Collection<String> allTypes = getAllDescricoes();
				for (String addressType : allTypes) {
					if (endereco.startsWith(addressType + " ")) {
						endereco = endereco.replaceFirst(addressType + " ", "");
						break;
					}
				}
			}
			enderecoVo.setProperty("NOMEEND", endereco);
			enderecoEntity.setValueObject((EntityVO) enderecoVo);

		} else {
			cepVo.setProperty("CODEND", StringUtils.isEmpty(newEnd.getDescEnd()) ? new BigDecimal(0) : enderecoExistenteVo.getProperty("CODEND"));
		}

		cepEntity.setValueObject((EntityVO) cepVo);

		return buildEndereco(cepVo);
	}

	/**
	 * Turns a provider answer into an Endereco without touching the database, applying the same
	 * size cut and character cleanup as resolveCeps. Codes stay null. descUf receives the state
	 * name from estadosBySigla for the upper-cased code. The type is set only through setDescEnd's
	 * prefix detection.
	 */
	private static Endereco buildAddressFromWS(String cep, String nomeBairro, String nomeCidade, String nomeLogradouro, String UF,
			String tipoEndereco) throws Exception {
		if (StringUtils.isNotEmpty(UF))
			UF = removeCaracteresEspeciais(StringUtils.substr(UF, 0, PesquisaCepHelper.getLengthDescUf()));
		if (StringUtils.isNotEmpty(nomeCidade))
			nomeCidade = removeCaracteresEspeciais(StringUtils.substr(nomeCidade, 0, PesquisaCepHelper.getLengthDescCid()));
		if (StringUtils.isNotEmpty(nomeBairro))
			nomeBairro = removeCaracteresEspeciais(StringUtils.substr(nomeBairro, 0, PesquisaCepHelper.getLengthDescBairro()));
		if (StringUtils.isNotEmpty(nomeLogradouro))
			nomeLogradouro = removeCaracteresEspeciais(StringUtils.substr(nomeLogradouro, 0, PesquisaCepHelper.getLengthDescEnd()));
		if (StringUtils.isNotEmpty(tipoEndereco))
			tipoEndereco = removeCaracteresEspeciais(StringUtils.substr(tipoEndereco, 0, PesquisaCepHelper.getLengthTipoEndereco()));

		PesquisaCepHelper.Endereco end = new PesquisaCepHelper.Endereco();

		end.setCep(cep);
		end.setDescBairro(nomeBairro);
		end.setDescCid(nomeCidade);
		end.setDescEnd(nomeLogradouro);
		if (StringUtils.isNotEmpty(UF)) {
			end.setDescUf(PesquisaCepHelper.estadosBySigla.get(UF.toUpperCase()));
		}

		return end;
	}
	
	/**
	 * Cleans the text with NFeUtils, then reads the "com.manter.caracteres" parameter, which lists
	 * characters to keep, on every call. If any of those characters is still present, the text is
	 * returned as it is. Otherwise it is converted with transformUTF8 and cleaned a second time.
	 * With an empty parameter the second pass always runs.
	 */
	private static String removeCaracteresEspeciais(String str) throws Exception {
		String outPut = NFeUtils.removeCaracteresEspeciais(str);

		String characterAccept = StringUtils
				.getNullAsEmpty(MGECoreParameter.getParameterAsString("com.manter.caracteres"));
		boolean testarUTF8 = true;

		for (char c : characterAccept.toCharArray()) {
			if (outPut.indexOf(c) > -1) {
				testarUTF8 = false;
			}
		}
		if (testarUTF8) {
			outPut = StringUtils.transformUTF8(outPut);
			outPut = NFeUtils.removeCaracteresEspeciais(outPut);
		}
		return outPut;
	}
}
