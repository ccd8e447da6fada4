/*
 * Helper routines for a gateway layer. They load and copy a model document chosen through gateway
 * configuration, build parameterized criteria from key/value maps, and page record counts. They
 * also map JDBC rows into DTOs, convert incoming values by data-dictionary field type, and
 * assemble JSON and error responses. The model-document path runs from the option lookup to the
 * configuration, then to the model number, then to the document check. Error responses are built
 * by recursively nesting values under dotted alias paths.
 */
package br.com.meldaria.modelcore.gateway.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.gateway.dto.RelacionamentoDTO;
import br.com.meldaria.modelcore.gateway.dto.appkey.ApplicantionDTO;
import br.com.meldaria.modelcore.gateway.dto.appkey.ParceiroDTO;
import br.com.meldaria.modelcore.gateway.dto.appkey.SegmentDTO;
import br.com.meldaria.modelcore.gateway.entity.EntityValidation;
import br.com.meldaria.modelcore.gateway.entity.Paginate;
import br.com.meldaria.modelcore.gateway.entity.enuns.EntidadesParaValidacao;
import br.com.meldaria.modelcore.gateway.entity.enuns.RestricoesLGPD;
import br.com.meldaria.modelcore.gateway.repository.GatewayRepository;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GatewayHelper {
	
	/**
	 * Single-letter field-type codes compared against the TIPCAMPO values that getDataDictionary
	 * returns; transformValue picks its conversion by matching one of them case-insensitively.
	 */
	private static final String CONTEUDO_BINARIO = "B";
	private static final String TEXTO = "S";
	private static final String TEXTO_LONGO = "L";
	private static final String DATA = "D";
	private static final String DATA_HORA = "H";
	private static final String HORA = "T";
	private static final String NUMERO_DECIMAL = "F";  
	private static final String NUMERO_INTEIRO = "I";
	
	/**
	 * Copies every property of the model, by name, into a new record and saves it, so keys are
	 * copied too unless the caller cleared them first, as searchDocModel does with NUNOTA.
	 */
	public static DynamicVO duplicateAndSave(JapeWrapper dao, DynamicVO modeloVO) throws Exception {
		
		FluidCreateVO fluidCreateVO = dao.create();
		Iterator<VOProperty> iterator = modeloVO.iterator();
    	while (iterator.hasNext()){
    		VOProperty property = iterator.next();
    		fluidCreateVO.set(property.getName(), property.getValue());
    	}
    	return fluidCreateVO.save();
	}
	
    public static DynamicVO searchDocModel(BigDecimal nunota) throws Exception {
        JapeWrapper notaWrapper = JapeFactory.dao("CabecalhoNota");
        DynamicVO model = (DynamicVO)notaWrapper.findByPK(new Object[]{nunota});
        // Only documents whose TIPMOV is "Z" (any case) are accepted as models; anything else is
        // rejected with CORE_E07217.
        if (!"Z".equalsIgnoreCase(model.asString("TIPMOV"))) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07217", (Object)new Exception("O n\u00famero de nota modelo informado n\u00e3o corresponde a um documento modelo. \nFavor validar se a informa\u00e7\u00e3o est\u00e1 correta."));
        }
        // NUNOTA is the key the note was just found by, so nulling it keeps a copy made with
        // duplicateAndSave from carrying the model's key.
        model.setProperty("NUNOTA", (Object)null);
        return model;
    }

    /**
     * Resolves the option text to its stored numeric value, finds the ConfiguracaoGateway rows
     * with that TIPOMVTO, and takes the first. It reads that row's model-note number and loads and
     * checks that note. The JDBC session is closed in finally on both success and error paths.
     */
    public static DynamicVO buscarNotaModeloDoGatewayConfig(String tipoMovimentoGateway) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            BigDecimal param = buscarValorTDDOPCTipoMovimento(tipoMovimentoGateway, jdbc);
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finderWrapper = new FinderWrapper("ConfiguracaoGateway", " TIPOMVTO = ? ", new Object[]{param});
            Collection gatewayConfigs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            if (!GatewayHelper.existeConfigParaTipMov(gatewayConfigs).booleanValue()) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07218", (Object)new Exception("N\u00e3o existe uma configura\u00e7\u00e3o para o valor " + tipoMovimentoGateway + " informado na propriedade TipoMovimentoGateway. Favor verificar as configura\u00e7\u00f5es no EIP do cliente Meldaria."));
            }
            // When several configurations share the same movement type, only the first returned by
            // the finder is used.
            DynamicVO configuracao = (DynamicVO)gatewayConfigs.iterator().next();
            BigDecimal nunotaModelo = GatewayHelper.buscarNumeroNotaModeloConfigurada(configuracao, tipoMovimentoGateway);
            return GatewayHelper.searchDocModel(nunotaModelo);
        }
        finally {
            JdbcWrapper.closeSession((JdbcWrapper)jdbc);
        }
    }

    private static BigDecimal buscarNumeroNotaModeloConfigurada(DynamicVO configuracao, String tipoMovimentoGateway) throws Exception {
        String errorMensage = "N\u00e3o existe uma configura\u00e7\u00e3o de nota modelo para o valor " + tipoMovimentoGateway + " informado na propriedade TipoMovimentoGateway. Favor verificar as configura\u00e7\u00f5es no EIP do cliente Meldaria.";
        BigDecimal nunota = null;
        try {
            // Only the first ConfigGatewayCab child is consulted. An empty or missing child
            // collection throws inside the try, so it ends in the same CORE_E07131 error as a null
            // NOTAMODELO.
            DynamicVO configuracaoCab = (DynamicVO)configuracao.asCollection("ConfigGatewayCab").iterator().next();
            nunota = configuracaoCab == null ? null : configuracaoCab.asBigDecimal("NOTAMODELO");
        }
        catch (Exception e) {
            e.printStackTrace();
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07131", (Object)new Exception(errorMensage));
        }
        if (nunota == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07131", (Object)new Exception(errorMensage));
        }
        return nunota;
    }

    private static BigDecimal buscarValorTDDOPCTipoMovimento(String tipoMovimentoGateway, JdbcWrapper jdbc) throws Exception {
        String valorTipoMovimento = GatewayHelper.buscarValorTipoMovimento(jdbc, tipoMovimentoGateway);
        // A null, empty or "0" option value all mean the option text did not match. Any other
        // non-numeric text would fail in the BigDecimal constructor instead.
        if (valorTipoMovimento == null || valorTipoMovimento.isEmpty() || "0".equals(valorTipoMovimento)) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07219", (Object)new Exception("O tipo de movimento " + tipoMovimentoGateway + " informado na propriedade TipoMovimentoGateway n\u00e3o existe. Favor verificar as op\u00e7\u00f5es dispon\u00edveis."));
        }
        return new BigDecimal(valorTipoMovimento);
    }

    /**
     * The subquery picks the dictionary field TIPOMVTO of table TAGCON, and the outer query
     * returns the VALOR of its option whose text matches the parameter regardless of case.
     */
    private static String buscarValorTipoMovimento(JdbcWrapper jdbc, String param) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT VALOR FROM TDDOPC OPC,");
        sql.append(" (SELECT NUCAMPO FROM TDDCAM WHERE NOMECAMPO = 'TIPOMVTO' AND NOMETAB = 'TAGCON')CAMPO");
        sql.append(" WHERE OPC.NUCAMPO = CAMPO.NUCAMPO");
        sql.append(" AND ignoreCase(OPCAO) = ignoreCase(?)");
        return GatewayRepository.getValorTipMovtoConfiguracoes(sql.toString(), param, jdbc);
    }

    private static Boolean existeConfigParaTipMov(Collection gatewayConfigs) {
        return gatewayConfigs != null && gatewayConfigs.size() > 0;
    }
    
    /**
     * Uses an entity-specific validation from EntidadesParaValidacao when one exists, else generic
     * equality criteria over every map entry. Returns the first matching record, or null when none
     * match.
     */
    public static DynamicVO buscarDados(Map<String, Object> map, String entity) throws Exception {
    	
    	EntidadesParaValidacao entidade = EntidadesParaValidacao.findByEntityName(entity);
    	EntityValidation validation = null;
    	Map<String, Object[]> mapCriteriaParam = null;
    	
    	if(entidade != null) {
    		validation = entidade.getEntityValidation();
    	}
    	
    	if(validation == null) {
    		mapCriteriaParam = getCriteriaCondition(map, entity); 
    	}
    	else {
    		mapCriteriaParam = validation.getCriteriaCondition(map);
    	}
    	
    	// Both criteria builders return a map with exactly one entry, so the first entry holds the
    	// whole expression and its parameters.
    	String criteriaExpression = mapCriteriaParam.entrySet().iterator().next().getKey();
    	Object[] params = mapCriteriaParam.entrySet().iterator().next().getValue();

    	Collection<DynamicVO> collection = GatewayRepository.findByCriteria(entity, criteriaExpression, null, params);

		if(collection.isEmpty()) {
			return null;
		}
    	
    	return collection.iterator().next();
    }

	public static FinderWrapper.Pagination createPatterPagination() {
		return new FinderWrapper.Pagination();
	}
	
	
	/**
	 * Builds one condition per entry joined with AND, with parameters in the same iteration order.
	 * For example, {CODPARC=5, NOME="abc"} gives "CODPARC = ? AND ignoreCase(NOME) =
	 * ignoreCase(?)" with params [5, "abc"], in whatever order the map iterates. An empty map
	 * gives an empty expression and no params.
	 */
	public static Map<String, Object[]> getCriteriaCondition(Map<String, Object> map, String entity) {
		
		StringBuilder criteriaExpression = new StringBuilder();
		Object[] params = new Object[map.size()];
		int index = 0;
		
        for (Map.Entry<String, Object> entry : map.entrySet()) {
        	
        	if(index > 0) {
        		criteriaExpression.append(" AND ");
        	}
        	criteriaExpression.append(createCriteria(entry.getKey(), entry.getValue()));
        	params[index] = entry.getValue();
        	index++;
        }
        
        Map<String, Object[]> retrunMap = new HashMap<>();
        retrunMap.put(criteriaExpression.toString(), params);
		
		return retrunMap;
	}
	
	/**
	 * Only the listed fields with non-null values become conditions, yet the array is sized to the
	 * whole list. For fields [A, B, C] with only A and C set, the result is "A = ? AND C = ?" with
	 * params [a, c, null].
	 */
	public static Map<String, Object[]> getCriteriaCondition(Map<String, Object> map, List<String> fields) {
		
		Object[] params = new Object[fields.size()];
		StringBuilder criteriaExpression = new StringBuilder();
		int index = 0;
		
		for (String field : fields) {
			
			Object value = map.get(field);
			
			if(value != null) {
				
				if(index > 0) {
					criteriaExpression.append(" AND ");
				}
				criteriaExpression.append(createCriteria(field, value));
				params[index] = value;
				index++;
				
			}
		}
        
        Map<String, Object[]> retrunMap = new HashMap<>();
        retrunMap.put(criteriaExpression.toString(), params);
		
		return retrunMap;
	}
	
	private static String createCriteria(String key, Object value) {
		
		StringBuilder criteriaExpression = new StringBuilder();

		// String values are compared case-insensitively by wrapping both the column and the
		// placeholder in ignoreCase; other types use plain equality.
		if(value instanceof String) {
			criteriaExpression.append("ignoreCase(");
			criteriaExpression.append(key);
			criteriaExpression.append(") = ignoreCase(?)");
		}
		else {
			criteriaExpression.append(key);
			criteriaExpression.append(" = ?");
		}
		
		return criteriaExpression.toString();
	}
	
	/**
	 * Maps each field name of the table to its TIPCAMPO type code. When the table has no fields it
	 * returns null rather than an empty map.
	 */
	public static Map<String, String> getDataDictionary(String table) throws Exception{
		JapeWrapper notaWrapper = JapeFactory.dao("Campo");
		String where = "NOMETAB = ?";
		Collection<DynamicVO> collectionVO = notaWrapper.find(where, table);
		
		Map<String, String> map = new HashMap<>();
		if(collectionVO.isEmpty()){
			return null;
		}else{
			for (DynamicVO dynamicVO : collectionVO) {
				map.put(dynamicVO.asString("NOMECAMPO"), dynamicVO.asString("TIPCAMPO"));
			}
		}
		
		return map;
	}

	public static Timestamp firstDayMonth() {
		
		Timestamp dtAgora = new Timestamp(TimeUtils.getToday());
		Calendar calDtInicial = new GregorianCalendar();
		calDtInicial.setTime(dtAgora);
		// getActualMinimum on DATE is 1 for every month; only the day changes, so the time of day
		// from TimeUtils.getToday is kept.
		calDtInicial.set(Calendar.DATE, calDtInicial.getActualMinimum(Calendar.DATE));

		return new Timestamp(calDtInicial.getTimeInMillis());
	}
	
	public static Timestamp lastDayMonth() {
		
		Timestamp dtAgora = new Timestamp(TimeUtils.getToday());
		Calendar calDtFinal = new GregorianCalendar();
		calDtFinal.setTime(dtAgora);
		// getActualMaximum follows the month length, e.g. 29 for February in a leap year, 30 for
		// April.
		calDtFinal.set(Calendar.DATE, calDtFinal.getActualMaximum(Calendar.DATE));
	
		return new Timestamp(calDtFinal.getTimeInMillis());
		
	}
	
	public static Paginate configureResponsePage (String entity, String criteriaExpression, Paginate paginacao, Integer qtdRegister) throws Exception {
		
		return configureResponsePage(entity, criteriaExpression, paginacao, qtdRegister, null);
	}
	
	/**
	 * Counts matching rows, then marks more pages when the whole pages in the count exceed the
	 * current page. It fills the totals only when the caller has not already set them.
	 */
	public static Paginate configureResponsePage (String entity, String criteriaExpression, Paginate paginate, Integer qtdRegister, Object[] params) throws Exception {
		
		Integer totalRegisters = GatewayRepository.getTotalLinhasEntidade(entity, criteriaExpression, params);
		
		// With 45 records, page size 10 and page 3, 45/10 = 4 is greater than 3, so morePage is
		// set. An already-true flag is left alone.
		if(totalRegisters/paginate.getPageSize() > paginate.getPage() && ! paginate.hasMorePage()) {
			paginate.setMorePage(true);
		}
		
			if(paginate.getTotalElements() == null) {
			
			paginate.setTotalElements(totalRegisters);
			// Ceiling division on integers: (45 + 10 - 1) / 10 = 5 pages for 45 records.
			paginate.setTotalPages((totalRegisters + paginate.getPageSize() - 1) / paginate.getPageSize());
		}
		
		return paginate;
	}
	
	/**
	 * Builds one ApplicantionDTO per result row, each with its own new partner and segment DTOs
	 * filled from the same row. The cursor is consumed but not closed here.
	 */
	public static List<ApplicantionDTO> createApplicationDto (ResultSet rs) throws SQLException {
		
		List<ApplicantionDTO> applicantionDTOList = new ArrayList<>();
		
		while(rs.next()) {
			
			ApplicantionDTO applicantionDTO = new ApplicantionDTO();
			ParceiroDTO parceiroDTO = new ParceiroDTO();
			SegmentDTO segmentDTO = new SegmentDTO();
			
			parceiroDTO.setActive(rs.getString("PARCEIRO_ATIVO"));
			parceiroDTO.setCodPartner(rs.getBigDecimal("CODPARC"));
			parceiroDTO.setName(rs.getString("RAZAOSOCIAL"));
			
			segmentDTO.setCodSegment(rs.getBigDecimal("CODSEG"));
			segmentDTO.setName(rs.getString("SEGMENTO"));
			
			applicantionDTO.setActive(rs.getString("ATIVO"));
			applicantionDTO.setAppkey(rs.getString("APPKEY"));
			applicantionDTO.setName(rs.getString("DESCRICAO"));
			applicantionDTO.setPartner(parceiroDTO);
			applicantionDTO.setSegment(segmentDTO);
			
			applicantionDTOList.add(applicantionDTO);
		}
		
		return applicantionDTOList;
	}

	
	public static Map<String, RelacionamentoDTO> createRelationshipList (ResultSet rs, String entity, String linkedField) throws SQLException {
		
		Map<String, RelacionamentoDTO> mapRelationShip = new HashMap<>();
		
		while(rs.next()) {
			
			RelacionamentoDTO relationShip = new RelacionamentoDTO();
			
			String nomeCampoOrigem = rs.getString("NOMECAMPO_ORIGEM");
			String nomeInstanciaOrigem = rs.getString("NOMEINSTANCIA_ORIGEM");
			String nomeCampoDestino = rs.getString("NOMECAMPO_DESTINO");
			String nomeInstanciaDestino = rs.getString("NOMEINSTANCIA_DESTINO");
	
			// When the linked field is the row's origin field, origin and destination are swapped,
			// so the linked field always ends up as the target field.
			if(linkedField.equalsIgnoreCase(nomeCampoOrigem)) {
				
				relationShip.setOrigenEntity(nomeInstanciaDestino);
				relationShip.setTargetEntity(nomeInstanciaOrigem);
				relationShip.setOrigenField(nomeCampoDestino);
				relationShip.setTargetField(nomeCampoOrigem);
			}
			else {
				
				relationShip.setOrigenEntity(nomeInstanciaOrigem);
				relationShip.setTargetEntity(nomeInstanciaDestino);
				relationShip.setOrigenField(nomeCampoOrigem);
				relationShip.setTargetField(nomeCampoDestino);
			}
			
			// Keys each relationship by the instance on the far side from the given entity. A
			// later row with the same far-side instance replaces the earlier one.
			if(entity.equalsIgnoreCase(nomeInstanciaOrigem)) {
				
				mapRelationShip.put(nomeInstanciaDestino, relationShip);
				
			}
			else {
				
				mapRelationShip.put(nomeInstanciaOrigem, relationShip);
			}
		}
		
		return mapRelationShip;
	}
	
	/**
	 * Returns the name of the first primary-key field only; composite keys yield just their first
	 * field, and an entity with no key fields yields null.
	 */
	public static String getPkByEntity(String entity) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDAO = dwfFacade.getDAOInstance(entity);
		PersistentObjectUID objectUID = entityDAO.getSQLProvider().getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		//pegar somente uma PK
		for (EntityPropertyDescriptor pkField : pkFields) {
			return pkField.getField().getName();
		}
		
		return null;
	}

	
	/**
	 * The response must serialize to a JSON object; a value whose tree is an array or primitive
	 * makes getAsJsonObject throw. An incoming JsonObject is changed in place when pagination is
	 * added under "paginate".
	 */
	public static void createAndSetJsonResponseServiceContextFind(Object response, Paginate paginacao) {
		
		JsonObject jsonResponse = null;
		
		if(response instanceof JsonObject) {
			
			jsonResponse = (JsonObject) response;
		}
		else {
			jsonResponse = new Gson().toJsonTree(response).getAsJsonObject();
		}
		
		if(paginacao != null) {
			
			JsonObject jsonPagination = new Gson().toJsonTree(paginacao).getAsJsonObject();
			jsonResponse.add("paginate", jsonPagination);
		}
		
		ServiceContext sctx = ServiceContext.getCurrent();
		sctx.setJsonResponse(jsonResponse);
		
	}
	
	/**
	 * When the input map has a value for the key, it becomes the output name after dropping any
	 * prefix up to the first dot, e.g. "p.CODPARC" gives "CODPARC". With no value, the column is
	 * returned under its own name only when the input map is empty, else an empty map is returned.
	 */
	public static Map<String, Object> generateReturnValue(String key, Map<String, Object> inputMap, ResultSet rs) throws SQLException{
		
		Map<String, Object> map = new HashMap<>();
		
		if(inputMap.get(key) == null && StringUtils.isEmpty(inputMap.get(key))) {
			
			if(inputMap.isEmpty()) {
				map.put(key, rs.getObject(key));
			}	
		}
		else {
			
			String newKey = getKeyValidate(inputMap.get(key).toString());
			map.put(newKey, rs.getObject(key));
		}
		
		return map;
	}
	
	/**
	 * Cuts at the first dot only, so "a.b.c" becomes "b.c".
	 */
	private static String getKeyValidate(String key) {
		
		if(key.contains(".")) {
			
			return key.substring(key.indexOf(".") + 1, key.length());
		}
		
		return key;
	}
	
	/**
	 * Converts a raw value to the Java type the data dictionary gives for the field; an unknown
	 * field fails with CORE_E07220. The value must be non-null because every branch calls toString
	 * on it.
	 */
	public static Object transformValue(String key, Object value, Map<String, String> dataDictionary, String instance) throws Exception {
		
		String typeField = dataDictionary.get(key);
		
		if(typeField == null) {
			throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07220",
					(Object) new Exception("Propriedade '" + key + "' n\u00e3o existe para o objeto '"+ instance +"'"));
		}
		
		// Define tipo (inteiro, decimal, data, texto)
		
		if(NUMERO_INTEIRO.equalsIgnoreCase(typeField)) {
			String strValue = value.toString();
			// Integer fields drop everything after the first dot without rounding, so "12.7"
			// becomes BigDecimal 12.
			if (strValue.contains(".")) {
				strValue = strValue.substring(0, strValue.indexOf("."));
			}
			return new BigDecimal(strValue);
		}
		if(NUMERO_DECIMAL.equalsIgnoreCase(typeField)) {
			return new BigDecimal(value.toString());
		}
		if(DATA.equalsIgnoreCase(typeField)) {			
			return TimeUtils.toTimestamp(value.toString());
		}
		// Types other than I, F, D and H, including the text, long-text, binary and time codes,
		// fall through to the string branch.
		if(DATA_HORA.equalsIgnoreCase(typeField)) {
			return TimeUtils.toTimestamp(value.toString(), "yyyy-MM-dd HH:mm:ss");
		}
		else {
			return value.toString();
		}
		
	}
	
	/**
	 * Returns a map with "fieldSet" holding the values nested under their alias paths and
	 * "message" holding the joined messages of the whole cause chain.
	 */
	public static Map<String, Object> proccessError(Map<String, Object> value, Map<String, Object> fieldSet, Throwable cause){
		String mensage = getAllMessageStackTrace(cause);
		Map<String, Object> mapResponse = new HashMap<>();
		Map<String, Object> map = new HashMap<>();
		map = mountErrorResponse(value, fieldSet, map);
		mapResponse.put("fieldSet", map);
		mapResponse.put("message", mensage);
		
		return mapResponse;
	}

	public static Boolean isEntity(Object value) {
		return value instanceof Map;
	}
	
	public static Boolean isCollection(Object value) {
		return value instanceof Collection;
	}

	public static Boolean isList(Object value) {
		return value instanceof List;
	}
	public static Boolean isString(Object value) {
		return value instanceof String;
	}

	/**
	 * Walks the value map, placing each value at the dotted path of its alias from fieldSet. On a
	 * nested map it recurses with the matching fieldSet entry and returns at once, so entries
	 * after it in iteration order are not visited. LGPD masking is off here because false is
	 * passed as the restriction flag.
	 */
	private static Map<String, Object> mountErrorResponse(Map<String, Object> mapValue,
			Map<String, Object> fieldSet, Map<String, Object> mapResponse) {
		
		for(Map.Entry<String, Object> map : mapValue.entrySet()) {
			String key = map.getKey();
			Object value = map.getValue();
		
			if(value instanceof Map) {
				 mapResponse.putAll(mountErrorResponse((Map<String, Object>)value, (Map<String, Object>)fieldSet.get(key), mapResponse));
				 return mapResponse;
			}
			String[] properties = getAliasAsProperty(fieldSet, key);
			mapResponse.putAll(mountResponse(mapResponse, properties, value, 0, key, false));
		}
		
		return mapResponse;
	}
	
	/**
	 * A key without an alias maps to itself as a one-segment path; an alias "parceiro.nome"
	 * becomes ["parceiro", "nome"].
	 */
	public static String [] getAliasAsProperty(Map<String, Object> map, String key) {
		if(map.get(key)==null) {
			return new String[]{key};
		}
		return map.get(key).toString().split("\\.");
	}
	
	/**
	 * Recursively builds nested maps along the path: at the last segment it returns {segment:
	 * value}. Otherwise it either creates a new branch or merges into an existing one in map. For
	 * ["parceiro", "nome"] with no existing branch, the result is {parceiro: {nome: value}}.
	 */
	public static Map<String, Object> mountResponse(Map<String,Object> map, String[] paths, Object value, int index, String key, Boolean hasEntityRestriction){
		Map<String, Object> newMap = new HashMap<String, Object>();
		
		if(index == paths.length - 1){
			return setValue(index, paths, value, key, hasEntityRestriction);
		}
		if(map.get(paths[index])==null) {
			newMap.putAll(createProperty(map, paths, value, index, key, hasEntityRestriction));
		}else {
			newMap.putAll(setProperty(map, paths, value, index, key, hasEntityRestriction));
		}
		return newMap;
	}
	
	private static Map<String, Object> setValue(int index, String[] paths, Object value, String key, Boolean hasEntityRestriction){
		Map<String, Object> newMap = new HashMap<String, Object>(1);
		if(hasLGPDRestriction(key, hasEntityRestriction)) {
			// Restricted fields are replaced by a fixed notice text instead of their value.
			newMap.put(paths[index], "Campo omitido por possuir informações sensíveis");
		}else {
			newMap.put(paths[index], value);
		}
		return newMap;
	}
	
	private static Map<String, Object> createProperty(Map<String,Object> map, String[] paths, Object value, int index, String key, Boolean hasEntityRestriction) {
		Map<String, Object> newMap = new HashMap<String, Object>();
		String path = paths[index];
		++index;
		newMap.put(path, mountResponse(map, paths, value, index, key, hasEntityRestriction));
		return newMap;
	}

	/**
	 * Works on the caller's map itself rather than a copy, merging the deeper result into the
	 * existing branch. The value already stored under the segment must be a map, or the cast
	 * fails.
	 */
	private static Map<String, Object> setProperty(Map<String,Object> map, String[] paths, Object value, int index, String key, Boolean hasEntityRestriction) {
		Map<String, Object> newMap = new HashMap<String, Object>();
		newMap = map;
		String path = paths[index];
		++index;
		((Map<String, Object>) newMap.get(path)).putAll(mountResponse((Map<String, Object>) map.get(path), paths, value, index, key, hasEntityRestriction) );
		return newMap;
	}

	/**
	 * The LGPD field list is checked only when the entity itself is flagged as restricted.
	 */
	public static Boolean hasLGPDRestriction(String field, Boolean hasEntityRestriction){
		if(!hasEntityRestriction) return false;
		
		return RestricoesLGPD.RESTRICTIONS_LGPD.hasField(field);
	}

	/**
	 * Joins messages along the cause chain with ".\n", stopping at a cause that points to itself.
	 * A null top-level message is concatenated as the text "null". A later message is skipped only
	 * when it equals, ignoring case, the whole text gathered so far.
	 */
	private static String getAllMessageStackTrace(Throwable cause){
		String message = "";
		message += cause.getMessage();
		while(cause.getCause() != null && cause.getCause() != cause){
			cause = cause.getCause();
			if(cause.getMessage()!=null && !cause.getMessage().equalsIgnoreCase(message)) {
				message += ".\n" + cause.getMessage();
			}
		}
		
		return message;
	}
	
}
