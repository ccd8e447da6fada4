/*
 * Adds hierarchy support to entity finds whose where clause carries the personalized-filter
 * marker: before the find it records the entity, its analytic field and its key field, and outside
 * html5 mode it limits the query to analytic rows. After the result loads, it reads the session's
 * main finder and table, resolves the parent field, and appends every ancestor of the returned
 * rows to the same collection; in html5 mode it also appends every descendant. The lookups run in
 * batched queries that recurse one level at a time. The instance fields set in beforeFind are read
 * by afterResult, so beforeFind must run first on the same instance. Only PlanoContaECD uses
 * String codes; every other entity uses BigDecimal codes.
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

public class HierarchyCrudListener extends CRUDServiceListenerAdapter
{
	/**
	 * Upper bound on values in one inCollection query: 2500 codes are sent as chunks of 1000, 1000
	 * and 500.
	 */
	private static final int IN_COLLECTION_MAX_PARAMS = 1000;
	
	/**
	 * These fields are not reset between calls, so each keeps its last value when a later call
	 * does not assign it; tableName in particular is filled only once.
	 */
	private String nomeCampoPai;
	private String nomeCampoAnalitico;
	private String nomeCampoChave;
	private String tableName;
	private String entityName;

	/**
	 * The where clause must contain this text for either hook to act; without it both hooks return
	 * without changes.
	 */
	public static final String CHAVE_PERSNALIZED_FILTER = "/*HAS_PERSONALIZED_FILTER*/";
	
	public static final String CAMPO_GRAU = "GRAU";

	/**
	 * Entities listed here use the named key field; every other entity uses the first member of
	 * its entity key.
	 */
	public static final Map<String, String> campoChave = new HashMap<String, String>();

	static
	{
		campoChave.put("PlanoContaECD", "CTACTB");
		campoChave.put("FormatadorRemessa", "CODIGO");
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception
	{
		// getNullAsEmpty keeps a null where clause from throwing here, and such a clause simply
		// doesn't match.
		if(StringUtils.getNullAsEmpty(finder.getWhere()).indexOf(CHAVE_PERSNALIZED_FILTER) > -1) 
		{
			//Guarda a entidade que está buscando registros
			entityName = finder.getEntity();
			//Verifica se deve usar uma chave diferente da padrão
			boolean usarCampoEspecificoParaChave = campoChave.containsKey(entityName);
						
			EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
			
			Map allFields = entityDAO.getSQLProvider().getAllFieldsByName();
			
			// ANALITICO wins over ANALITICA; if the entity has neither, the field keeps its
			// previous value (null on a fresh instance) and no analytic filter is added.
			if(allFields.containsKey("ANALITICO"))
				nomeCampoAnalitico = "ANALITICO";
			else if (allFields.containsKey("ANALITICA"))
				nomeCampoAnalitico = "ANALITICA";

			// If no key member matches the mapped name, nomeCampoChave is left as it was.
			if (usarCampoEspecificoParaChave) 
			{
				String nomeCampoParaChave = campoChave.get(entityName);
				for (Object current : entityDAO.getEntity().getEntityKey().getMembers()) 
				{
					String fieldName = ((EntityKeyMember) current).getFieldName();
					if (nomeCampoParaChave.equals(fieldName)) 
					{
						nomeCampoChave = fieldName;
						break;
					}
				}
			} 
			else 
				nomeCampoChave = ((EntityKeyMember) entityDAO.getEntity().getEntityKey().getMembers().iterator().next()).getFieldName();		
			
			boolean isHTML5 = JapeSession.getPropertyAsBoolean("html5.listener", false);
			// In html5 mode non-analytic rows are not filtered out; afterResult loads their
			// children instead.
			if(nomeCampoAnalitico != null && !isHTML5)
			{
				String where = finder.getWhere();
				if (where.length() != CHAVE_PERSNALIZED_FILTER.length())
					where += " AND ";		
				
				finder.setWhere(where + nomeCampoAnalitico + " = 'S' ");
			}
		}
	}
	
	@Override
	public void afterResult(Collection result) throws Exception 
	{		
		// The marker check uses the finder stored in the session, not the one passed to
		// beforeFind.
		FinderWrapper finder = (FinderWrapper) JapeSession.getProperty("doLoadRecords.mainFinder");
		boolean isCampoCodigoString = "PlanoContaECD".equals(entityName);
		
		if(!result.isEmpty() && finder != null)
		{			
			if(StringUtils.getNullAsEmpty(finder.getWhere()).indexOf(CHAVE_PERSNALIZED_FILTER) > -1) 
			{
				// Without a table name the parent field can't be resolved, so nothing is loaded
				// when both session sources are absent.
				loadTableName();
				boolean isHTML5 = JapeSession.getPropertyAsBoolean("html5.listener", false);
				if(nomeCampoAnalitico != null && tableName != null)
				{												
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
	
					nomeCampoPai = MGEUtils.getNomeCampoPai(tableName, jdbc);
	
					if (isCampoCodigoString)
					{
						// valuesAlreadyOnResult is seeded with every key already returned, so the
						// lookups below never append a row twice.
						Set<String> parentsToLoad = new HashSet<String>();
						Set<String> childrenToLoad = new HashSet<String>();					
						Set<String> valuesAlreadyOnResult = new HashSet<String>();		                
		                for (Iterator ite = result.iterator(); ite.hasNext();) 
		                {
		                	DynamicVO vo = (DynamicVO)ite.next();
		                	String codigoPai = getCodigoPaiFromStringCode(vo);
		                    valuesAlreadyOnResult.add(vo.asString(nomeCampoChave));
		                    if(codigoPai != null) {
		                    	parentsToLoad.add(codigoPai);
		                    }
		                    if (isHTML5)
		                    {
		                    	childrenToLoad.add(vo.asString(nomeCampoChave));	                    	
		                    }
		                }
		                //Buscar relacionamentos (AQUI ESTÁ A MÁGICA)
		                //Busca os pais de todos os registros do resultado.
		                buscaRelacionamentosFromStringCode(parentsToLoad, dwfFacade, result, valuesAlreadyOnResult, false);
		                
		                if (isHTML5)
		                {
			                //Busca os filhos de todos os registros do resultado.
			                buscaRelacionamentosFromStringCode(childrenToLoad, dwfFacade, result, valuesAlreadyOnResult, true);
		                }
					}
					else
					{
						// Same flow as the String branch, with codes read as BigDecimal.
						Set<BigDecimal> parentsToLoad = new HashSet<BigDecimal>();
						Set<BigDecimal> childrenToLoad = new HashSet<BigDecimal>();					
						Set<BigDecimal> valuesAlreadyOnResult = new HashSet<BigDecimal>();		                
		                for (Iterator ite = result.iterator(); ite.hasNext();) 
		                {
		                	DynamicVO vo = (DynamicVO)ite.next();
		                	BigDecimal codigoPai = getCodigoPai(vo);
		                    valuesAlreadyOnResult.add(vo.asBigDecimal(nomeCampoChave));
		                    if(codigoPai != null) {
		                    	parentsToLoad.add(codigoPai);
		                    }
		                    if (isHTML5)
		                    {
		                    	childrenToLoad.add(vo.asBigDecimal(nomeCampoChave));                    	
		                    }
		                }
		                //Buscar relacionamentos (AQUI ESTÁ A MÁGICA)
		                //Busca os pais de todos os registros do resultado.
		                buscaRelacionamentos(parentsToLoad, dwfFacade, result, valuesAlreadyOnResult, false);
		                
		                if (isHTML5)
		                {
			                //Busca os filhos de todos os registros do resultado.
			                buscaRelacionamentos(childrenToLoad, dwfFacade, result, valuesAlreadyOnResult, true);
		                }
					}
				}
			}				
		}
	}


	/**
	 * Tries the session's dataSet first and then its dsInfo; tableName stays null when neither
	 * property is set.
	 */
	private void loadTableName()
	{
		if(tableName == null)
		{
			DataSet dataSet = (DataSet) JapeSession.getProperty("doLoadRecords.dataSet");
			if(dataSet != null)
			{
				EntityMetaData emd = dataSet.getRootEntityDAO().getEntity();	
				tableName = emd.getEntityObject(emd.getMainObject()).getTable();		
			}
		}
		
		if(tableName == null)
		{
			DatasetUtils.DatasetInfo datasetInfo = (DatasetUtils.DatasetInfo) JapeSession.getProperty("doLoadRecords.dsInfo");
			if(datasetInfo != null) 
			{
				EntityMetaData entityMetadata = datasetInfo.entityDAO.getEntity();	
				tableName = entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable();		
			}
		}
	}

	//Busca os relacionamentos da lista de codigos de 2 maneiras:
	//Se isFilhos == true, 
	//--> Filtra pelo nomeCampoPai
	//--> Quebra em listas de IN_COLLECTION_MAX_PARAMS (1000) elementos
	//--> Para cada registro encontrado, mantem seu codigo em "relationsToLoad", 
	//caso o codigo não esteja em "valuesAlreadyOnResult", adiciona o VO no "globalResult"
	
	//Se isFilhos == false,
	//--> Filtra pelo nomeCampoChave
	//--> Quebra em listas de IN_COLLECTION_MAX_PARAMS (1000) elementos
	//--> Para cada registro encontrado, 
	//caso o codigo não esteja em "valuesAlreadyOnResult", adiciona o VO no "globalResult"
	//Além disso para cada codigo carregado, encontra seu respectivo getCodigoPai()
	//e, caso codPai nao esteja em "valuesAlreadyOnResult", adiciona em "relationsToLoad"
	private void buscaRelacionamentos(Set<BigDecimal> codigos, EntityFacade dwfFacade, Collection globalResult, 
			Set<BigDecimal> valuesAlreadyOnResult, boolean isFilhos) throws Exception 
	{
        // An empty set is the stopping case for the recursion below.
        if(codigos == null || codigos.isEmpty()) {
        	return;
        }
		Set<BigDecimal> relationsToLoad = new HashSet<BigDecimal>();
        // Copied to a list so it can be cut into subList chunks.
        List<BigDecimal> codigosList = new ArrayList<BigDecimal>(codigos);
    
        for(int i = 0 ; i < codigosList.size() ; i += IN_COLLECTION_MAX_PARAMS) 
        {
	        List<BigDecimal> codigosSubList = codigosList.subList(i, Math.min(i + IN_COLLECTION_MAX_PARAMS, codigosList.size()));
	        
	        // For children, it finds rows whose parent is in the chunk; for parents, it finds rows
	        // whose key is in the chunk.
	        String workingField = isFilhos ? nomeCampoPai : nomeCampoChave;
	        
	        FinderWrapper finder = new FinderWrapper(entityName, "this." + workingField + " inCollection[0]", new Object[] { codigosSubList });
	        Collection vos = dwfFacade.findByDynamicFinderAsVO(finder);
	        for (Iterator<DynamicVO> ite = vos.iterator(); ite.hasNext();) 
	        {
	            DynamicVO vo = ite.next();
	            
	            BigDecimal keyValue = vo.asBigDecimal(nomeCampoChave);
	            // globalResult grows in place, so new rows reach the caller's collection directly.
	            if(!valuesAlreadyOnResult.contains(keyValue)) 
	            {
	                globalResult.add(vo);
	                valuesAlreadyOnResult.add(keyValue);
	            }
	            
	            // Children: every key found becomes a parent code for the next level, so the
	            // descent stops when a level returns no rows. Parents: only unseen parent codes
	            // are queued. For example, result C(30, parent 20) queues 20, the query finds
	            // B(20, parent 10) and queues 10, and finding A stops the climb if its parent is
	            // null.
	            if(isFilhos) 
	            {
	            	relationsToLoad.add(keyValue);
	            }
	            else
	            {
		            BigDecimal codigoPai = getCodigoPai(vo);
		            if(codigoPai != null && !valuesAlreadyOnResult.contains(codigoPai)) {
		            	relationsToLoad.add(codigoPai);
		            }
	            }
	        }
        }
        
        if(!relationsToLoad.isEmpty()) {
        	buscaRelacionamentos(relationsToLoad, dwfFacade, globalResult, valuesAlreadyOnResult, isFilhos);
        }
	}

	private BigDecimal getCodigoPai(DynamicVO vo) 
	{
		// Parent values at or below -9999 become null, so no parent is queued for that row.
		long result = vo.asLong(nomeCampoPai);
		return (result <= -9999 ? null : BigDecimal.valueOf(result));
	}


	/**
	 * String-code twin of buscaRelacionamentos, with the same chunking, dedup and recursion.
	 */
	private void buscaRelacionamentosFromStringCode(Set<String> codigos, EntityFacade dwfFacade, Collection globalResult,
			Set<String> valuesAlreadyOnResult, boolean isFilhos) throws Exception
	{
		if(codigos == null || codigos.isEmpty()) {
        	return;
        }
		
		Set<String> relationsToLoad = new HashSet<String>();
        List<String> codigosList = new ArrayList<String>(codigos);
    
        for(int i = 0 ; i < codigosList.size() ; i += IN_COLLECTION_MAX_PARAMS) 
        {
        	List<String> codigosSubList = codigosList.subList(i, Math.min(i + IN_COLLECTION_MAX_PARAMS, codigosList.size()));
	        
        	String workingField = isFilhos ? nomeCampoPai : nomeCampoChave;
	        
	        FinderWrapper finder = new FinderWrapper(entityName, "this." + workingField + " inCollection[0]", new Object[] { codigosSubList });
	        Collection vos = dwfFacade.findByDynamicFinderAsVO(finder);
	        for (Iterator<DynamicVO> ite = vos.iterator(); ite.hasNext();) 
	        {
	            DynamicVO vo = ite.next();
	            
	            String keyValue = vo.asString(nomeCampoChave);
	            if(!valuesAlreadyOnResult.contains(keyValue)) 
	            {
	                globalResult.add(vo);
	                valuesAlreadyOnResult.add(keyValue);
	            }
	            
	            if(isFilhos) 
	            {
	            	relationsToLoad.add(keyValue);
	            }
	            else
	            {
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


	/**
	 * A parent that parses as a long at or below -9999 becomes null. Text that does not parse,
	 * including null since Long.valueOf(null) throws NumberFormatException, is returned unchanged.
	 */
	private String getCodigoPaiFromStringCode(DynamicVO vo) 
	{
		String result = vo.asString(nomeCampoPai);
		try
		{
			long codigoPaiConvertido = Long.valueOf(result);			
			if(codigoPaiConvertido <= -9999)
			{
				result = null;
			}
		}
		catch(NumberFormatException e)
		{
			// para o código não consegue converter para inteiro possivelmente será null
		}
		
		return result;
	}
}
