/*
 * Extends finders and result lists for hierarchical entities whose where clause carries the
 * personalized-filter marker. beforeFind records the entity, its analytic flag field and its key
 * field in instance fields, and outside HTML5 sessions it restricts the search to analytic rows.
 * afterResult relies on those fields. It reads the main finder from the session, resolves the
 * table and parent field, then adds every missing ancestor of the returned rows and, in HTML5
 * sessions, every descendant. PlanoContaECD keys are handled as strings and all other entities'
 * keys as numbers, through parallel pairs of methods.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HierarchyCrudListener extends CRUDServiceListenerAdapter {

    // The most codes passed to one inCollection query. Larger sets are split into batches of this
    // size.
    private static final int IN_COLLECTION_MAX_PARAMS = 1000;
    
    // Parent field name, looked up from the table in afterResult and used to read parents and to
    // match children.
    private String nomeCampoPai;
    // ANALITICO or ANALITICA, whichever the entity has. It is set in beforeFind and also gates the
    // work in afterResult.
    private String nomeCampoAnalitico;
    // Key field set in beforeFind. afterResult uses it to collect codes and to skip rows already
    // in the result.
    private String nomeCampoChave;
    // Resolved by loadTableName and kept for later calls.
    private String tableName;
    // Set by beforeFind and read by afterResult and both loaders, so beforeFind must run on this
    // instance first.
    private String entityName;

    // constantes para personalização
    public static final String CHAVE_PERSNALIZED_FILTER = "/*HAS_PERSONALIZED_FILTER*/";
    public static final String CAMPO_GRAU = "GRAU";
    
    // entidades personalizadas
    public static final Map<String, String> campoChave = new HashMap<>();
    static {
    	// Mapeando as entidade e campo chave nela (entidade, campo)
    	campoChave.put("PlanoContaECD","CTACTB");
    	campoChave.put("FormatadorRemessa","CODIGO");
    }

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        // A null where is treated as empty, so such finders are left unchanged.
        String where = StringUtils.getNullAsEmpty(finder.getWhere());
        // se não tiver o CHAVE_PERSNALIZED_FILTER
        // então não é necessário filtrar apenas analíticos para entidades e grids de
        // consulta,
        // onde deve-se mostrar todos os registros
        if (where.indexOf(CHAVE_PERSNALIZED_FILTER) > -1) {
        	// nome da entidade
        	entityName = finder.getEntity();
        	
        	// recuperando o campo chave para entidades personalizadas
        	boolean usarCampoEspecificoParaChave = HierarchyCrudListener.campoChave.containsKey(entityName);
        	
        	// acessando a entidade
            EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);

            Iterator iterator;
            
            Map fields = entityDAO.getSQLProvider().getAllFieldsByName();
            // ANALITICO wins when the entity has both fields.
            if(fields.containsKey("ANALITICO")) {
                nomeCampoAnalitico = "ANALITICO";
            } else if(fields.containsKey("ANALITICA")) {
                nomeCampoAnalitico = "ANALITICA";
            }

            // configurando o nome do campo chave da entidade
            if (usarCampoEspecificoParaChave) {
            	// a entidade possui campo chave específico
            	String nomeCampoParaChave = HierarchyCrudListener.campoChave.get(entityName);
            	// Takes the key member whose field name equals the mapped name. Entities not in
            	// campoChave use their first key member instead.
            	iterator = entityDAO.getEntity().getEntityKey().getMembers().iterator();
            	while (iterator.hasNext()) {
            		String fieldName = ((EntityKeyMember)iterator.next()).getFieldName();
            		if (nomeCampoParaChave.equals(fieldName)) {
            			nomeCampoChave = fieldName;
            			break;
            		}
            	}
            } else {
            	//a entidade possui campo chave padrão
            	nomeCampoChave = ((EntityKeyMember) entityDAO.getEntity().getEntityKey().getMembers().iterator().next()).getFieldName();
            }

            // HTML5 sessions get no analytic-only restriction. For them, afterResult also loads
            // descendants.
            boolean isHTML5 = JapeSession.getPropertyAsBoolean("html5.listener", Boolean.FALSE);
            if (nomeCampoAnalitico != null && !isHTML5) {
                String tempWhere = finder.getWhere();
                if (tempWhere.length() != CHAVE_PERSNALIZED_FILTER.length()) {
                    tempWhere += " AND ";
                }
                finder.setWhere(tempWhere + this.nomeCampoAnalitico + " = 'S' ");
            }

        }
    }

    @Override
    public void afterResult(Collection result) throws Exception {
        // The finder comes from the session, not from this call. Without one, without the marker,
        // or with an empty result, the result is left as is.
        FinderWrapper finder = (FinderWrapper) JapeSession.getProperty("doLoadRecords.mainFinder");
       
        // Chooses string or numeric key handling by the entity name recorded in beforeFind.
        boolean isCampoCodigoString = "PlanoContaECD".equals(entityName);
        
        if (!result.isEmpty() && finder != null) {
            String where = StringUtils.getNullAsEmpty(finder.getWhere());
            if (where.indexOf(CHAVE_PERSNALIZED_FILTER) > -1) {
                // The table name is needed to resolve the parent field. Without it, or without an
                // analytic field, nothing is added.
                loadTableName();

                boolean isHTML5 = JapeSession.getPropertyAsBoolean("html5.listener", Boolean.FALSE);
                
                if (nomeCampoAnalitico != null && tableName != null) {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
                    nomeCampoPai = MGEUtils.getNomeCampoPai(tableName, jdbc);

                    if(isCampoCodigoString) { // campo de chave não numérico
                        // codigoAbuscarPai
                        Set<String> parentsToLoad = new HashSet<>();
                        // codigoAbuscarFilhos
                        Set<String> childrenToLoad = new HashSet<>();
                        // codigosJaRetornados
                        Set<String> valuesAlreadyOnResult = new HashSet<>();


                        // For each row, its parent code goes into parentsToLoad and its key into
                        // valuesAlreadyOnResult. In HTML5 sessions its key also goes into
                        // childrenToLoad, so its children are fetched.
                        Iterator ite = result.iterator();
                        while(ite.hasNext()) {
                            DynamicVO vo = (DynamicVO) ite.next();
                            String codigoPai = getCodigoPaiFromStringCode(vo);
                            valuesAlreadyOnResult.add(vo.asString(nomeCampoChave));

                            if(codigoPai != null) {
                                parentsToLoad.add(codigoPai);
                            }
                            if(isHTML5) {
                                childrenToLoad.add(vo.asString(nomeCampoChave));
                            }
                        }
                        // Ancestors load first. Both passes share valuesAlreadyOnResult, so a row
                        // found by both is added once.
                        buscaRelacionamentosFromStringCode(parentsToLoad, dwfFacade, result, valuesAlreadyOnResult, false);
                        if(isHTML5) {
                            buscaRelacionamentosFromStringCode(childrenToLoad, dwfFacade, result, valuesAlreadyOnResult, true);
                        }

                    } else {
                        // Same collection as the string branch, with numeric codes read through
                        // asBigDecimal and getCodigoPai.
                        Set<BigDecimal> parentsToLoad = new HashSet<>();
                        Set<BigDecimal> childrenToLoad = new HashSet<>();
                        Set<BigDecimal> valuesAlreadyOnResult = new HashSet<>();

                        Iterator ite = result.iterator();
                        while(ite.hasNext()) {
                            DynamicVO vo = (DynamicVO) ite.next();
                            BigDecimal codigoPai = getCodigoPai(vo);

                            valuesAlreadyOnResult.add(vo.asBigDecimal(nomeCampoChave));

                            if(codigoPai != null) {
                                parentsToLoad.add(codigoPai);
                            }
                            if(isHTML5) {
                                childrenToLoad.add(vo.asBigDecimal(nomeCampoChave));
                            }
                        }
                        buscaRelacionamentos(parentsToLoad, dwfFacade, result, valuesAlreadyOnResult, false);
                        if(isHTML5) {
                            buscaRelacionamentos(childrenToLoad, dwfFacade, result, valuesAlreadyOnResult, true);
                        }
                    }
                }
            }
        }
    }

    // Tries the dataset stored in the session, then the dataset info. Either one gives the table
    // of the main object. Once found, the name is kept and both lookups are skipped later.
    private void loadTableName() {
        if (tableName == null) {
            DataSet dataSet = (DataSet) JapeSession.getProperty("doLoadRecords.dataSet");
            if(dataSet != null) {
                EntityMetaData emd = dataSet.getRootEntityDAO().getEntity();
                tableName = emd.getEntityObject(emd.getMainObject()).getTable();
            }
        }
        if (tableName == null) {
            DatasetUtils.DatasetInfo datasetInfo = (DatasetUtils.DatasetInfo) JapeSession.getProperty("doLoadRecords.dsInfo");
            if(datasetInfo != null) {
                EntityMetaData entityMetadata = datasetInfo.entityDAO.getEntity();
                tableName = entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable();
            }
        }
    }

    // Adds to globalResult, level by level, the rows related to the given codes, then recurses on
    // the next level's codes. For parents, codes are matched on the key field, and each new row's
    // parent is queued if it is not yet present. For children, codes are matched on the parent
    // field, and every found row's key is queued.
    private void buscaRelacionamentos(Set<BigDecimal> codigos, EntityFacade dwfFacade, Collection globalResult, Set<BigDecimal> valuesAlreadyOnResult, boolean isFilhos) throws Exception {
        if (codigos == null || codigos.isEmpty()) {
            return;
        }
        Set<BigDecimal> relationsToLoad = new HashSet<>();

        List<BigDecimal> codigosList = new ArrayList<>(codigos);
        // Example: 2500 codes give three queries, over positions 0–999, 1000–1999 and 2000–2499.
        for (int i = 0; i < codigosList.size(); i += IN_COLLECTION_MAX_PARAMS) {
            List<BigDecimal> codigosSubList = codigosList.subList(i, Math.min(i + IN_COLLECTION_MAX_PARAMS, codigosList.size()));
            String workingField = isFilhos ? nomeCampoPai : nomeCampoChave;
            FinderWrapper finder = new FinderWrapper(this.entityName, "this." + workingField + " inCollection[0]", new Object[]{codigosSubList});
            Collection vos = dwfFacade.findByDynamicFinderAsVO(finder);
            Iterator<DynamicVO> ite = vos.iterator();
            while(ite.hasNext()) {
                DynamicVO vo = ite.next();
                BigDecimal keyValue = vo.asBigDecimal(nomeCampoChave);
                // A row already present is not added again, but in the children pass it still
                // queues its own children.
                if(!valuesAlreadyOnResult.contains(keyValue)) {
                    globalResult.add(vo);
                    valuesAlreadyOnResult.add(keyValue);
                }
                if(isFilhos) {
                    relationsToLoad.add(keyValue);
                } else {
                    BigDecimal codigoPai = getCodigoPai(vo);
                    if(codigoPai != null && !valuesAlreadyOnResult.contains(codigoPai)) {
                        relationsToLoad.add(codigoPai);
                    }
                }
            }
        }

        // Recursion stops when a level queues no codes: no children were found, or every parent
        // found is present or has none.
        if(!relationsToLoad.isEmpty()) {
            buscaRelacionamentos(relationsToLoad, dwfFacade, globalResult, valuesAlreadyOnResult, isFilhos);
        }
    }

    // Any parent value at or below -9999 yields null, so that row queues no parent.
    private BigDecimal getCodigoPai(DynamicVO vo) {
        long result = vo.asLong(nomeCampoPai);
        return result <= -9999 ? null : BigDecimal.valueOf(result);
    }

    // String counterpart of buscaRelacionamentos. It compares keys read with asString and takes
    // parents from getCodigoPaiFromStringCode.
    private void buscaRelacionamentosFromStringCode(Set<String> codigos, EntityFacade dwfFacade, Collection globalResult, Set<String> valuesAlreadyOnResult, boolean isFilhos) throws Exception {
        if (codigos == null || codigos.isEmpty()) {
            return;
        }
        Set<String> relationsToLoad = new HashSet<>();
        List<String> codigosList = new ArrayList<>(codigos);
        for (int i = 0; i < codigosList.size(); i += IN_COLLECTION_MAX_PARAMS) {
            List<String> codigosSubList = codigosList.subList(i, Math.min(i + IN_COLLECTION_MAX_PARAMS, codigosList.size()));
            String workingField = isFilhos ? nomeCampoPai : nomeCampoChave;
            FinderWrapper finder = new FinderWrapper(this.entityName, "this." + workingField + " inCollection[0]", new Object[]{codigosSubList});
            Collection vos = dwfFacade.findByDynamicFinderAsVO(finder);
            Iterator<DynamicVO> ite = vos.iterator();
            while(ite.hasNext()) {
                DynamicVO vo = ite.next();
                String keyValue = vo.asString(nomeCampoChave);
                if(!valuesAlreadyOnResult.contains(keyValue)) {
                    globalResult.add(vo);
                    valuesAlreadyOnResult.add(keyValue);
                }
                if(isFilhos) {
                    relationsToLoad.add(keyValue);
                } else {
                    String codigoPai = getCodigoPaiFromStringCode(vo);
                    if(codigoPai != null && !valuesAlreadyOnResult.contains(codigoPai)) {
                        relationsToLoad.add(codigoPai);
                    }
                }
            }
        }

        if(!relationsToLoad.isEmpty()) {
            buscaRelacionamentosFromStringCode(relationsToLoad, dwfFacade, globalResult, valuesAlreadyOnResult, isFilhos);
        }
    }

    // Returns the parent code as text. A value that parses to a number at or below -9999 gives
    // null. Non-numeric codes such as "1.01" pass through unchanged, and so does a null value,
    // since Long.valueOf(null) throws NumberFormatException.
    private String getCodigoPaiFromStringCode(DynamicVO vo) {
        String result = vo.asString(nomeCampoPai);
        try {
            long codigoPaiConvertido = Long.valueOf(result);
            if(codigoPaiConvertido <= -9999) {
                result = null;
            }
        } catch (NumberFormatException ignored) {
            // código não numérico: mantém o valor original
        }
        return result;
    }
}
