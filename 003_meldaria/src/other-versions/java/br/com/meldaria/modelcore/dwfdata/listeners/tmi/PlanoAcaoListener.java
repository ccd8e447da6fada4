/*
 * Validates action plans and keeps their PlanoAcaoMeta link rows in step with the plan's NUMET.
 * Inserts and date edits require the planned start not to be after the planned end, and a plan
 * with a goal must also have an exercise. Setting, changing or clearing NUMET creates or removes
 * the matching link row, and deletion is refused while the plan points to an existing service
 * order.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import javax.ejb.FinderException;

public class PlanoAcaoListener extends PersistenceEventAdapter {
	
	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Compares millisecond values, so equal start and end dates are accepted.
		if( vo.asTimestamp("DTINIPREVISTO").getTime() > vo.asTimestamp("DTFIMPREVISTO").getTime() ) {
			throw new PersistenceException("\"Início previsto\" não pode ser maior que \"Fim previsto\"");
        }
		
		// A link row is created only when a goal is set; without NUMET, CODEXE is optional.
		if (vo.asBigDecimal("NUMET") != null) {
        	// se a meta foi informada, o exercicio tambem deve ser informado
        	if (vo.asBigDecimal("CODEXE") == null) {
        		throw new PersistenceException("Informe o Exercício");
        	}
        	
        	addPlanoAcaoMeta(vo);
        }
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
    	ModifingFields modFields = event.getModifingFields();
    	DynamicVO vo = (DynamicVO) event.getVo(); 
    	// The branches are exclusive: an update that changes either date gets only the date check,
    	// and the NUMET and CODEXE branches run only when no date changed.
    	if(modFields.isModifingAny("DTINIPREVISTO,DTFIMPREVISTO")) {
    		if( vo.asTimestamp("DTINIPREVISTO").getTime() > vo.asTimestamp("DTFIMPREVISTO").getTime() ) {
    			throw new PersistenceException("\"Início previsto\" não pode ser maior que \"Fim previsto\"");
            }
        } else if (modFields.isModifing("NUMET")) {
        	if (vo.asBigDecimal("NUMET") != null) {
        		if (vo.asBigDecimal("CODEXE") == null) {
	        		throw new PersistenceException("Informe o Exercício");
	        	}
        		
        		// The old link is removed using the old VO's CODPLA and NUMET before the new one
        		// is created, so moving a plan from goal 5 to goal 8 deletes the (plan, 5) link
        		// and inserts (plan, 8).
        		DynamicVO oldVO = (DynamicVO) event.getOldVO();
        		if (oldVO.asBigDecimal("NUMET") != null) {
        			removePlanoAcaoMeta(oldVO);
        		}
        		addPlanoAcaoMeta(vo);
        	} else {
        		// NUMET was cleared, so only the link for the previous goal is deleted.
        		removePlanoAcaoMeta((DynamicVO) event.getOldVO());
        	}
        } else if (modFields.isModifing("CODEXE")) {
        	// exercicio removido com a meta preenchida: avisa o usuario
        	if (vo.asBigDecimal("CODEXE") == null && vo.asBigDecimal("NUMET") != null) {
        		// Clearing the exercise while a goal is still set is rejected.
        		throw new PersistenceException("Informe o Exercício");
        	}
        }
    }
    
    public void beforeDelete(PersistenceEvent event) throws Exception {
    	DynamicVO vo = (DynamicVO) event.getVo();
    	// Only plans linked to a service order are checked.
    	if (vo.asBigDecimal("NUMOS") != null) {
    		try {
        		// If the order is found, the exception below aborts the delete; it is not a
        		// FinderException, so the catch does not absorb it. A missing order raises
        		// FinderException, which is swallowed, and the delete proceeds.
        		DynamicVO osVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] {vo.asBigDecimal("NUMOS")});
        		throw new Exception("O plano de ação " + vo.asBigDecimal("CODPLA") + " não pode ser excluído porque está relacionado à OS " + osVO.asBigDecimal("NUMOS") + ".");
        	} catch (FinderException e) {}
    	}
    }
    
    /**
     * Starts from the entity's default VO, so the remaining PlanoAcaoMeta fields keep their
     * defaults, then sets the plan and goal keys. Used by both insert and update.
     */
    public void addPlanoAcaoMeta(DynamicVO vo) throws Exception {
    	EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
    	DynamicVO planoMetaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PlanoAcaoMeta");
    	
		planoMetaVO.setProperty("CODPLA", vo.asBigDecimal("CODPLA"));
		planoMetaVO.setProperty("NUMET", vo.asBigDecimal("NUMET"));
		entityFacade.createEntity("PlanoAcaoMeta", (EntityVO) planoMetaVO);
    }
    
    public void removePlanoAcaoMeta(DynamicVO vo) throws Exception {
    	EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
    	// Matches on both CODPLA and NUMET, so only the link for that exact plan and goal pair is
    	// deleted.
    	entityFacade.removeByCriteria(new FinderWrapper("PlanoAcaoMeta", "this.CODPLA = ? AND this.NUMET = ?", 
    			new Object[] { vo.asBigDecimal("CODPLA"), vo.asBigDecimal("NUMET") }));
    }
}
