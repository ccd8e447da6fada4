/*
 * Guards and maintains managerial goals around persistence. Deleting a goal is refused while other
 * goals depend on it; otherwise its MetaExercicio, FaixaFarol and ParametroMeta rows are removed
 * first. Inserts and relevant updates run cyclic-reference checks through
 * MetasGestaoIndicadoresHelper, and a change of PERIODICIDADE also clears realized values and
 * regenerates planned values per exercise. When a record is created by copying, afterInsert clones
 * the source goal's related rows onto the new NUMET.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.MetasGestaoIndicadoresHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaGestaoIndicadoresListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO metVO = (DynamicVO) event.getVo();
		BigDecimal nuMet = metVO.asBigDecimal("NUMET");
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// The helper returns the NUMETs of goals that depend on this one; any result aborts the
		// delete with a message listing them.
		List<BigDecimal> metasDependentes = MetasGestaoIndicadoresHelper.getListDependentes(nuMet, dwfEntityFacade);
		if (metasDependentes.size() > 0) {
			
			StringBuffer listaDependentes = new StringBuffer();
			for (BigDecimal nuMetDependente : metasDependentes) {
				listaDependentes.append(nuMetDependente);
				listaDependentes.append(", ");
			}
			
			// Strips the trailing ", " left by the loop, so for dependents 7 and 12 the buffer "7,
			// 12, " becomes "7, 12". The list is non-empty here, so there are always at least two
			// characters to remove.
			listaDependentes.delete(listaDependentes.length() - 2, listaDependentes.length());
			
			throw new Exception("A meta " + nuMet + " não pode ser excluída porque a(s) seguinte(s) meta(s) depende(m) dela: " + listaDependentes.toString());
		}
		
		String whereMeta = "this.NUMET = ?";
		Object[] paramMeta = { nuMet };
		
		// Child rows are removed before the goal itself is deleted, each matched on the same NUMET
		// parameter.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MetaExercicio", whereMeta, paramMeta));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("FaixaFarol", whereMeta, paramMeta));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametroMeta", whereMeta, paramMeta));
	}
	
	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO metVO = (DynamicVO)event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// One cache map is passed to both helper calls for this insert rather than a fresh map per
		// call.
		Map<BigDecimal,DynamicVO> cacheMetasVO = new HashMap<BigDecimal,DynamicVO>();
		MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, null, cacheMetasVO, dwfEntityFacade);
		
		// Second check covers the four planned and realized expression fields; the first call
		// passed no field list.
		MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, new String[] {
				"EXPVALPREVPER", "EXPVALPREVACUM",
				"EXPVALREALPER", "EXPVALREALACUM" }, cacheMetasVO, dwfEntityFacade);
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
    	DynamicVO metVO = (DynamicVO) event.getVo();
    	BigDecimal nuMet = metVO.asBigDecimal("NUMET");
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	Map<BigDecimal,DynamicVO> cacheMetasVO = new HashMap<BigDecimal,DynamicVO>();
    	// Each check runs only when its inputs changed: the parent goal for NUMETPAI, and the
    	// expression fields or periodicity for the expression check.
    	if (event.getModifingFields().containsKey("NUMETPAI")) {
    		MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, null, cacheMetasVO, dwfEntityFacade);
		}
    	
    	if (event.getModifingFields().isModifingAny("EXPVALPREVPER,EXPVALPREVACUM,EXPVALREALPER,EXPVALREALACUM") || event.getModifingFields().containsKey("PERIODICIDADE")) {
    		MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, new String[] {
    				"EXPVALPREVPER", "EXPVALPREVACUM",
    				"EXPVALREALPER", "EXPVALREALACUM" }, cacheMetasVO, dwfEntityFacade);
		}
    	
    	// On a periodicity change, dependent goals are validated first, then this goal's realized
    	// values are deleted, then planned values are regenerated for every exercise linked
    	// through MetaExercicio.
    	if (event.getModifingFields().containsKey("PERIODICIDADE")) {
    		MetasGestaoIndicadoresHelper.validaPeriodicidadeMetasDependentes(metVO, cacheMetasVO, dwfEntityFacade);
    		
    		// exclui valores realizados
    		dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.NUMET = ?", new Object[]{nuMet}));
    		
    		// gera o valor previsto para a meta como um todo em todos os exercicios que utilizam a meta
    		Collection<?> exerciciosMeta = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MetaExercicio", "this.NUMET = ?",
                    new Object[]{metVO.asBigDecimal("NUMET")}));
    		
    		Iterator<?> ite = exerciciosMeta.iterator();
    		while(ite.hasNext()) {
    			DynamicVO mxeVO = (DynamicVO) ite.next();
    			// Uses the event's VO, which holds the updated fields, together with the exercise
    			// referenced by each MetaExercicio row.
    			MetasGestaoIndicadoresHelper.geraPrevistosMetaNoExercicio(metVO, mxeVO.asDymamicVO("ExercicioGestaoIndicadores"));
    		}
    	}
    }
    
    /**
     * Copy mode is signalled through session properties; the source key comes from
     * copied.record.pk.field:NUMET, and nothing is duplicated when it is absent.
     */
    public void afterInsert(PersistenceEvent event) throws Exception {
    	if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
        	BigDecimal nuMetOrigem = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUMET");
        	BigDecimal nuMetDest = ((DynamicVO) event.getVo()).asBigDecimal("NUMET");
        	if (nuMetOrigem != null) {
        		duplicaRelacionamento("FaixaFarol", nuMetOrigem, nuMetDest);
        		duplicaRelacionamento("MetaExercicio", nuMetOrigem, nuMetDest);
        		duplicaRelacionamento("ParametroMeta", nuMetOrigem, nuMetDest);
        	}
        }
    }

	/**
	 * Loads the source goal by primary key, reads its related collection for the given entity, and
	 * re-creates each row under the destination NUMET. Each call reloads the source goal, so the
	 * three calls in afterInsert mean three lookups.
	 */
	private void duplicaRelacionamento(String entityName, BigDecimal nuMetOrigem, BigDecimal nuMetDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", new Object[] { nuMetOrigem });
		Collection<EntityVO> destino = metVO.asCollection(entityName);
        for(EntityVO destinoVO : destino) {
        	((DynamicVO) destinoVO).clearReferences();
        	((DynamicVO) destinoVO).setProperty("NUMET", nuMetDest);
            dwfFacade.createEntity(entityName, destinoVO);
        }
	}
    
}
