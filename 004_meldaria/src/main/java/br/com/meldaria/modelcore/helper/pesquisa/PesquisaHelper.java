/*
 * Runs a lookup search over a dictionary entity and returns the matching rows together with the
 * metadata needed to show them. getSuggestion resolves the entity instance, using the parent
 * instance's name when there is one. It loads the searchable field metadata through
 * CartaoVisitaHelper, optionally shaped by a per-user search descriptor stored as JSON, and hands
 * it to executeFinder. executeFinder extends the parsed filter with active-record, reference and
 * PK conditions, builds an ordering, loads rows from a listener, the smart-search service or the
 * entity facade finder, and packs everything into a ResultSearch. getSuggestion then completes
 * that result with the entity description, image field and a resource ID read through a reusable
 * prepared query.
 */
package br.com.meldaria.modelcore.helper.pesquisa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.FinderWrapper.Pagination;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.Criteria;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.ForeignSearchFieldMetadata;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.ParsedQuery;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.SearchDescriptor;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.SearchFieldMetadata;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteHelper;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An instance keeps its JDBC wrapper, helpers and one prepared statement for its whole lifetime,
 * and each getSuggestion call sets the isCompacted flag on the shared CartaoVisitaHelper, so
 * concurrent calls on one instance would share that flag and that statement.
 */
public class PesquisaHelper {
    
    private JdbcWrapper jdbc;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private CartaoVisitaHelper cartaoVisitaHelper;
    /**
     * Stays null unless the smart-search parameter was on when the instance was built;
     * executeFinder tests it for null to decide whether smart search can be tried at all.
     */
    private PesquisaInteligenteHelper pesquisaInteligenteService;
    
    /**
     * Prepared once in the constructor with statement reuse on, then rebound with the ENTITY
     * parameter and executed again on every getSuggestion call.
     */
    private NativeSql queResourceID;
    
    /**
     * The smart-search parameter is read only here, so changing it later does not affect an
     * existing instance; the resource ID SQL is loaded from a resource file found relative to this
     * class.
     */
    public PesquisaHelper(JdbcWrapper jdbc) throws Exception {
	this.jdbc = jdbc;
	if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.utiliza.pesquisa.inteligente")){
	    this.pesquisaInteligenteService = new PesquisaInteligenteHelper();
	}
	this.cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);
	
	queResourceID = new NativeSql(jdbc);
	queResourceID.setReuseStatements(true);
	queResourceID.loadSql(getClass(), "PesquisaHelper_queResourceID.sql");
    }
    
    /**
     * Throws a registered PersistenceException when no instance has the criteria's entity name.
     * The search itself runs against the parent instance's name when a parent exists, while
     * origEntityName keeps the requested instance name for query parsing and reference lookups.
     */
    public ResultSearch getSuggestion(Criteria criteria) throws Exception {
	
	// Binds the model session of the given authentication ID into the Jape session context before
	// any lookup, so the code that follows in the same context sees that session.
	if (criteria.getAuthenticationID() != null) {
	    JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(criteria.getAuthenticationID().intValue()));
	}

	InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
            
        if (instVO == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01314", 
        	    new PersistenceException("Instancia não econtrada: " + criteria.getEntityName()));
        }

        String entityName = null;
        String origEntityName = instVO.getNome();

        InstanciaVO parentVO = instVO.getInstanciaPai();
        
        if (parentVO == null) {
            entityName = origEntityName;
        } else {
            entityName = parentVO.getNome();
        }
        
        // Has to be set before getFieldsMetadata below, which runs on this same shared helper.
        cartaoVisitaHelper.isCompacted = criteria.isCompacted();
        
        List<SearchFieldMetadata> fieldMetadataList;
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        
        SearchDescriptor searchDescriptorFromUser = null;       
        // With a logged user, a saved descriptor may shape the field list; getDescriptorFromUser
        // yields null when none is stored or it cannot be read or parsed.
        if (codUsu != null) {
            
            searchDescriptorFromUser = getDescriptorFromUser(codUsu, criteria.getEntityName());
            
            fieldMetadataList
    	    		= cartaoVisitaHelper.getFieldsMetadata(entityName, criteria.isCompacted(), 0, 
    	    		    null, criteria, searchDescriptorFromUser);
        } else {
            fieldMetadataList
	    		= cartaoVisitaHelper.getFieldsMetadata(entityName, criteria.isCompacted(), 0, 
	    		    null, criteria);
        }

        ResultSearch result = executeFinder(criteria, fieldMetadataList, entityName, origEntityName);
        
        result.entityDescription = instVO.getDescricao();
        result.imageField = cartaoVisitaHelper.getImageFieldName();
      //Preenche propriedade resourceId
        queResourceID.setNamedParameter("ENTITY", criteria.getEntityName());
        ResultSet rsQueResourceID = queResourceID.executeQuery();
        
       
       
        // Only the first row is read; when the query returns no row, resourceID stays null in the
        // result.
        if(rsQueResourceID.next()){
               
               result.resourceID = rsQueResourceID.getString("RESOURCEID");
        
        }
        
        return result;
        
    }
    
    /**
     * The query text and params come from parseQueryAndParameters, and every later filter is
     * appended to that same StringBuilder, joined with AND only when it already holds text.
     */
    private ResultSearch executeFinder(Criteria criteria, List<SearchFieldMetadata> fieldMetadataList, String entityName, String origEntityName) throws Exception {
	
	    ParsedQuery parsedQuery = cartaoVisitaHelper.parseQueryAndParameters(origEntityName, criteria, fieldMetadataList);
        
	    // Entities whose local name starts with AD_ may skip the active-record filter, but only
	    // while the parameter allowing inactives for them is on.
	    boolean showInactivesForAdictionalEntity = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.habilitar.pesquisa.inativos")
	    		&&
	    		criteria.getLocalEntityName() != null && criteria.getLocalEntityName().startsWith("AD_");
        // The active-record filter is added only when inactives are not requested, the search is
        // not made from the entity itself, and the AD_ exception above does not apply.
        if (!criteria.isShowInactives() &&
        		(
        				criteria.getLocalEntityName() == null || 
        				!criteria.getLocalEntityName().equals(criteria.getEntityName())
				) &&
				!showInactivesForAdictionalEntity	        
        ) {
            String filtro = buildFiltroAtivo(criteria.getEntityName());
            // buildFiltroAtivo returns a bare condition such as ATIVO = 'S', which is qualified
            // here into this.ATIVO = 'S' and wrapped in parentheses before being appended.
            if (filtro != null && !"null".equals(filtro)) {
                filtro = "this." + filtro;
                if (parsedQuery.query.length() > 0) 
                    parsedQuery.query.append(" AND ");
                parsedQuery.query.append("(").append(filtro).append(")");
            }
        }
        
        // When the search is made from another entity, the criteria that entity declares on its
        // reference to the searched instance is also applied.
        if (criteria.getLocalEntityName() != null && !criteria.getLocalEntityName().equals(criteria.getEntityName())) {
            
            EntityDAO localEntityDAO = null;
            
            // Any failure while getting the DAO is treated as having no local entity, and the
            // reference filter is then skipped.
            try {
        	localEntityDAO = dwfEntityFacade.getDAOInstance(criteria.getLocalEntityName());
            } catch (Exception e) {}
            
            if (localEntityDAO != null) {
                EntityReference entityReference = localEntityDAO.getEntity().getEntityReference(origEntityName);
                if (entityReference != null) {
                    String filtro = StringUtils.getEmptyAsNull(entityReference.getCriteria());
                    if (StringUtils.isNotEmpty(filtro) && !"null".equals(filtro)) {

                    	// For AD_ entities allowed to show inactives, the literal active condition
                    	// is removed; if nothing is left, getEmptyAsNull turns the text into null
                    	// and no filter is appended.
                    	if (filtro.contains("this.ATIVO = 'S'") && showInactivesForAdictionalEntity) {
                    		filtro = filtro.replace("this.ATIVO = 'S'", "").trim();
                    		filtro = StringUtils.getEmptyAsNull(filtro);
                    	}
                    	if (filtro != null) {
                            if (parsedQuery.query.length() > 0) 
                                parsedQuery.query.append(" AND ");
                            
                            parsedQuery.query.append("(").append(filtro).append(")");
                    	}
                    }
                }
            }
        }
               
        //Adiciona critérios para as PKs quando for informado o campo
        if (criteria.getPksFields() != null && criteria.getPksFields().length == 2 && criteria.getFieldName() != null){
            // Runs only when exactly two PK fields and a field name are given. Example: PKs
            // CODPARC and CODEMP, field name CODPARC, query (this.NOME LIKE ?), both known to the
            // dictionary and absent from the query text, so it gains AND (this.CODPARC = ? ) and
            // AND (this.CODEMP IS NOT NULL ). A PK already mentioned anywhere in the query text,
            // null or unknown to the dictionary adds nothing.
            String fieldName = criteria.getFieldName();
            String[] pksfield = criteria.getPksFields();
            StringBuilder buffer = new StringBuilder();
            String query = parsedQuery.query.toString();
            for(String pk : pksfield){
                if (pk == null || DataDictionaryUtils.getFieldMetadata(entityName, pk) == null) {
                    continue;
                }
                if(fieldName.equals(pk) && !query.contains(pk)){
                   if(query.isEmpty()){
                       buffer.append("(this." +pk +" = ? ");
                   }else{
                       buffer.append(" AND (this." +pk +" = ? )");
                   }
                }else if(!query.contains(pk)){
                    buffer.append(" AND (this."+pk+" IS NOT NULL )");
                }
            }
            parsedQuery.query.append(buffer);
        }
        
        // A query whose whole text is null or (null) is cleared, so the finder runs with no filter
        // at all.
        if ("null".equals(parsedQuery.query.toString()) || "(null)".equals(parsedQuery.query.toString()))
            parsedQuery.query.setLength(0);

        FinderWrapper finder = new FinderWrapper(entityName, parsedQuery.query.toString(), parsedQuery.params.toArray());
        // Passes through the caller's choice of whether the entity's own declared criteria apply
        // to this finder.
        finder.setIgnoreEntityCriteria(criteria.isIgnoreEntityCriteria());
        
        // A positive limit pages the finder, with getCurrentPage as the page and getLimit as its
        // size; in hierarchical mode the row count is also capped at that limit. With no limit
        // there is no pagination and hasMore later ends up false.
        if (criteria.getLimit() > 0) {
            Pagination pagination = new Pagination();
            pagination.setPage(criteria.getCurrentPage());
            pagination.setPageSize(criteria.getLimit());
            finder.setPagination(pagination);
            if (criteria.isAllowShowHierarchicalMode()) {
                finder.setMaxResults(criteria.getLimit());
            }
        }
        
        // Monta a ordenação do resultado
        StringBuffer orderBy = new StringBuffer();
        
        // se existe query, ordena primeiro o registro com exatamente aquela PK
        if (criteria.hasQuery()) {
            // Puts the row whose PK equals the typed query first. For a numeric PK CODPARC and
            // query 10, this yields ( CASE WHEN CODPARC = 10 THEN 0 ELSE 1 END ); a non-numeric
            // query on a numeric PK throws NumberFormatException inside the try, and the PK
            // ordering is simply skipped.
            try {
                // Recuperar tipo de dado do campo da chave primária.
                FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(entityName, parsedQuery.pkFieldName);
                // Type 1 is handled as text, and types 0 and 5 as date or timestamp, for which no
                // PK ordering is added.
                boolean isString = fmd.getEntityType() == 1;
                boolean isDateOrTimeStamp = fmd.getEntityType() == 5 || fmd.getEntityType() == 0;
                Object pkValue;
                if (isString) {
                    // escapa aspas simples do valor literal
                    pkValue = criteria.getQuery().trim().replace("'", "''");
                } else {
                    pkValue = new BigDecimal(criteria.getQuery().trim());
                }
                if (!isDateOrTimeStamp) {
                    orderBy.append("( CASE WHEN ");
                    orderBy.append(parsedQuery.pkFieldName).append(" = ");
                    if (isString) {
                        orderBy.append("'");
                    }
                    orderBy.append(pkValue);
                    if (isString) {
                        orderBy.append("'");
                    }
                    orderBy.append(" THEN 0 ELSE 1 END )");
                }
            } catch (NumberFormatException e) {
            }
        }
        
        // An explicitly named description field is looked up by exact name among the loaded
        // metadata and stays null if absent; otherwise CartaoVisitaHelper picks one.
        SearchFieldMetadata descriptionField = null;
        if (criteria.getDescriptionFieldName() != null) {
            for (SearchFieldMetadata field : fieldMetadataList) {
        	if (field.getFieldName().equals(criteria.getDescriptionFieldName())) {
        	    descriptionField = field;
        	    break;
        	}
            }
        } else {
            descriptionField = cartaoVisitaHelper.getDescriptionField(fieldMetadataList, false);
        }
        if (descriptionField != null) {
            // A description taken from a foreign entity is not used for ordering; with dialect 1
            // and no ordering yet, the PK is used instead.
            if (descriptionField instanceof ForeignSearchFieldMetadata) {
                if (1 == jdbc.getDialect() && orderBy.length() == 0) {
                    // adiciona a ordenação pela PK
                    orderBy.append(parsedQuery.pkFieldName);
                }
            } else {
                String fieldExpression = descriptionField.fieldName;
              //Seta OrderBy com o CAMPO
                if (descriptionField.isCalculado) {
                    InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
                    String calcFieldExpression = cartaoVisitaHelper.getFieldExpression(instVO.getNomeTabela(), descriptionField.fieldName);
                    if (calcFieldExpression != null) {
                        if (calcFieldExpression.startsWith("#type.sql#")) {
                            fieldExpression = "(" + calcFieldExpression.replace("#type.sql#", "") + ")";
                        } else {
                            // fórmula não é SQL: não ordena pelo campo
                            fieldExpression = null;
                        }
                    }
                }
                if (fieldExpression != null) {
                    // Example with query ab and field DESCR: the ordering becomes ( CASE WHEN
                    // ignorecase(convertToVarchar(DESCR))LIKE ignorecase('ab%') THEN 0 ELSE 1 END
                    // ), then the same with '%ab%', then DESCR. Rows starting with ab come first,
                    // then rows containing it, then the rest by description, all after any PK
                    // match term.
                    if (criteria.hasQuery()) {
                        // Se conter query busca da seguinte forma:
                        // 1º traz os registro initados pela query, depois traz os contidos
                        StringBuffer[] descriptionOrderBy = new StringBuffer[]{ new StringBuffer(criteria.getQuery().trim() + "%"),  new StringBuffer("%" + criteria.getQuery().trim() + "%")};
                        StringBuilder escapedValue;
                        for (StringBuffer descParam : descriptionOrderBy) {
                            // Single quotes in the pattern are doubled in place inside the buffer
                            // before it is embedded as a string literal.
                            if (descParam.toString().indexOf('\'') > -1) {
                                StringUtils.replaceString("'", "''", descParam);
                            }                            
                            if (orderBy.length() > 0) {
                                orderBy.append(",");
                            }
                            orderBy.append("( CASE WHEN ");
                            escapedValue = new StringBuilder();
                            escapedValue.append("'");
                            escapedValue.append(descParam);
                            escapedValue.append("'");
                            orderBy.append("ignorecase(convertToVarchar(").append(fieldExpression).append("))");
                            orderBy.append("LIKE ignorecase(").append(escapedValue).append(")");
                            orderBy.append(" THEN 0 ELSE 1 END )");
                        }
                        if (orderBy.length() > 0) {
                            orderBy.append(",");
                        }						
                        orderBy.append(fieldExpression);
                    } else {
                        // ordena pela descrição
                        orderBy.append(fieldExpression);
                    }
                } else if (1 == jdbc.getDialect() && orderBy.length() == 0) {
                    // adiciona a ordenação pela PK
                    orderBy.append(parsedQuery.pkFieldName);
                }
            }
        } else {
            // Without any description field, the PK is appended after whatever PK-match ordering
            // was already built.
            if (orderBy.length() > 0) {
                orderBy.append(",");
            }
            orderBy.append(parsedQuery.pkFieldName);
        }

        // DESC is appended once at the very end, so with several order terms it applies only to
        // the last one.
        if (criteria.isOrderByDesc() && orderBy.length() > 0) {
            orderBy.append(" DESC ");
        }
        
        finder.setOrderBy(orderBy.toString());
        
        // beforeFind sees the fully built finder, filter, pagination and ordering included, and
        // may change it before any rows are loaded.
        if (criteria.getPesquisaListener() != null) {
            criteria.getPesquisaListener().beforeFind(finder);
        }
        
        Collection<DynamicVO> resultVoList = null;
        
        // An Html5 listener can supply the rows itself; a null return falls through to smart
        // search or to the finder.
        if (criteria.getPesquisaListener() != null && criteria.getPesquisaListener() instanceof Html5PesquisaListener) {
            resultVoList = ((Html5PesquisaListener) criteria.getPesquisaListener()).loadCustomData(finder);
        }
                
        boolean isUsedSmartSearch = false;
        
        // Smart search is tried only when the service exists, no PK value is set and the query has
        // no SQL-like text; a null result from it falls back to the finder.
        if (resultVoList == null && pesquisaInteligenteService != null && StringUtils.isEmpty(criteria.getPkValue()) && !hasQueryNotSuportedToPesquisaInteligente(criteria)) {
            resultVoList = pesquisaInteligenteService.getInstanciaDynamicVO(criteria.getEntityName(), processQueryToPesquisaInteligente(criteria, fieldMetadataList));
            if (resultVoList != null) {
                isUsedSmartSearch = true;
            }
        }
        if (resultVoList == null) {
            resultVoList = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        }
        
        if (criteria.getPesquisaListener() != null && criteria.getPesquisaListener() instanceof Html5PesquisaListener) {
            ((Html5PesquisaListener) criteria.getPesquisaListener()).afterLoad(resultVoList, finder);
        }
        
        // caso não tenha encontrado o registro com a PK informada mostra mensagem
        if (resultVoList.isEmpty() && criteria.getPkValue() != null && criteria.isShowFinderError()) {
            // Applies when a PK value was given, error display is on and nothing came back. The
            // instance description is read to build the business error; if no instance row is
            // found, no error is raised and processing goes on with the empty collection.
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?");
            sql.addParameter(criteria.getEntityName());
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
        	throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01315", 
        		new EstoqueBusinessException(String.format("%s não existe ou não pode ser usado aqui.", rs.getString(1)),"WPES000001"));
            }
        }
        
        if (criteria.getPesquisaListener() != null) {
            criteria.getPesquisaListener().afterResult(resultVoList);
        }
        
        // removendo os linkFields
        cartaoVisitaHelper.removeLinkFields(fieldMetadataList, parsedQuery.pkFieldName);
        
        // Link fields were removed just above, so the row maps are built from the reduced list,
        // which is also the list returned as fieldsMetadata.
        List<Map<String, Object>> resultList = cartaoVisitaHelper.buildDataFromFieldsMetadata(dwfEntityFacade, entityName, origEntityName, fieldMetadataList, resultVoList, criteria);
        
        ResultSearch result = new ResultSearch();
        result.descriptionField = descriptionField != null ? descriptionField.fieldName : null;
        result.fieldsMetadata = fieldMetadataList;
        result.data = resultList;
        result.pkField = parsedQuery.pkFieldName;
        result.otherEntityPks = parsedQuery.otherEntityPks;
        result.allPks = parsedQuery.allPKs;
        // Taken from the pagination, so it is false whenever no positive limit was set.
        result.hasMore = finder.getPagination() != null ? finder.getPagination().hasMore() : false;
        result.isUsedSmartSearch = isUsedSmartSearch;
        
        return result;
    }
    
    /**
     * Smart search is ruled out when an external criteria carries its own query, or when the typed
     * query, uppercased, contains SELECT, LIKE, ? or =; when there is no query, it stays allowed.
     */
    private boolean hasQueryNotSuportedToPesquisaInteligente(Criteria criteria) {
	if (criteria.getExternalCriteria() != null && StringUtils.isNotEmpty(criteria.getExternalCriteria().getQuery())) {
	    return true;
	}
	if (!criteria.hasQuery()) {
	    return false;
	}
	String query = criteria.getQuery().trim().toUpperCase();
        if (query.contains("SELECT") || query.contains("LIKE") || query.contains("?") || query.contains("=")) {
            return true;
        }
        return false;
    }
    
    /**
     * Builds the smart-search expression from every searchable field. Example with NOME and CODIGO
     * searchable and query ana: (NOME:*ana*) OR (CODIGO:*ana*). With no searchable field it
     * returns *ana*, and with no query it returns null.
     */
    private String processQueryToPesquisaInteligente(Criteria criteria, List<SearchFieldMetadata> fieldMetadataList) {
        if (!criteria.hasQuery()) {
            return null;
        }
        String query = criteria.getQuery().trim();
        StringBuilder sb = new StringBuilder();
        
        for (SearchFieldMetadata field : fieldMetadataList) {
            if (field.canSearch) {
                if (sb.length() > 0) {
                    sb.append(" OR ");
                }
                sb.append("(").append(field.fieldName).append(":*").append(query).append("*)");
            }            
        }
        
        if (sb.length() > 0) {
            return sb.toString();
        }
        return "*" + query + "*";
    }
    
    /**
     * Looks for an ATIVO field, then falls back to ATIVA. Only a non-calculated field of type 2,
     * compared to 1, or of type 1, compared to 'S', yields a condition; every other case returns
     * null, which callers read as no filter.
     */
    public String buildFiltroAtivo(String nomeEntidade) throws Exception {
        FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVO");
        if (fmd == null) {
            fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVA");
        }        
        if (fmd != null && !fmd.isCalculado()) {
            if (fmd.getEntityType() == 2) {
                return fmd.getName() + " = 1";
            } else if (fmd.getEntityType() == 1) {                
                return fmd.getName() + " = 'S'";
            }
        }        
        return null;
    }

    /**
     * The {entityName} placeholder is replaced by the searched entity name, so Parceiro gives
     * PesqCfg:com.meldaria.search.descriptor.Parceiro, which is then read as a per-user resource
     * configuration.
     */
    public static final String DESCRIPTOR_CONFIG_KEY = "PesqCfg:com.meldaria.search.descriptor.{entityName}";
    
    /**
     * Reads the user's stored configuration as characters and parses it with Gson into a
     * SearchDescriptor; a missing config or any read or parse failure returns null instead of
     * throwing.
     */
    private SearchDescriptor getDescriptorFromUser(BigDecimal codUsu, String entityName) {
        
        String configKey = DESCRIPTOR_CONFIG_KEY.replace("{entityName}", entityName);
        
        try {
            char[] config = ConfiguracaoRecursoHelper.getConfigAsCharArray(configKey, codUsu);
            if (config == null) {
                return null;
            }
            Gson g = new Gson();
            return g.fromJson(new String(config), SearchDescriptor.class);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Hooks called by executeFinder: beforeFind after the finder is fully built, and afterResult
     * once rows are loaded and before they are turned into maps.
     */
    public static interface PesquisaListener {
	public void beforeFind(FinderWrapper finder) throws Exception;
	public void afterResult(Collection<DynamicVO> vos) throws Exception;
    }
    
    /**
     * Adds to the basic hooks: loadCustomData can replace the lookup entirely, and afterLoad runs
     * on whatever collection was loaded, whichever source produced it. visitMetadata is not called
     * from this class.
     */
    public static interface Html5PesquisaListener extends PesquisaListener {
	public Collection<DynamicVO> loadCustomData(FinderWrapper finder) throws Exception;
	public void afterLoad(Collection<DynamicVO> result, FinderWrapper finder) throws Exception;
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception;
    }
    
    /**
     * Do-nothing implementation whose loadCustomData returns null, so the normal smart-search or
     * finder lookup still runs; subclasses override only the hooks they need.
     */
    public static class Html5PesquisaListenerAdapter implements Html5PesquisaListener {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {}

	@Override
	public void afterResult(Collection<DynamicVO> vos) throws Exception {}

	@Override
	public Collection<DynamicVO> loadCustomData(FinderWrapper finder) throws Exception {return null;}

	@Override
	public void afterLoad(Collection<DynamicVO> result, FinderWrapper finder) throws Exception {}

	@Override
	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {}
	
    }
    
    /**
     * Filled by executeFinder and completed by getSuggestion with entityDescription, imageField
     * and resourceID; the fields are public and are also exposed through the getters.
     */
    public static class ResultSearch {
	public String entityDescription;
	public String imageField;
	public String pkField;
	public String descriptionField;
	public List<SearchFieldMetadata> fieldsMetadata;
	public List<Map<String, Object>> data;
	public Collection<String> otherEntityPks;
	public Collection<String> allPks;
	public boolean hasMore;
	public String resourceID;    
	
	/**
	 * True only when the rows came from the smart-search service, not from a listener or the
	 * finder.
	 */
	public boolean isUsedSmartSearch;
	
	public ResultSearch() {
	
	}
	
	public String getEntityDescription() {
	    return entityDescription;
	}
	public String getResourceID() {

            return resourceID;
        }

	public List<SearchFieldMetadata> getFieldsMetadata() {
	    return fieldsMetadata;
	}

	public List<Map<String, Object>> getData() {
	    return data;
	}

	public String getPkField() {
	    return pkField;
	}

	public String getDescriptionField() {
	    return descriptionField;
	}

	public boolean hasMore() {
	    return hasMore;
	}
	
	public boolean isUsedSmartSearch() {
	    return isUsedSmartSearch;
	}
	
    }    
    
}
