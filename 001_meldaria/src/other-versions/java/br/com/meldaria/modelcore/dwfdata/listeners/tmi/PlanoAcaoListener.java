/*
 * Checks action plans and keeps a PlanoAcaoMeta link row in step with the plan's NUMET. Insert and
 * update require the planned start not to be after the planned end, and require CODEXE whenever
 * NUMET is set. Insert creates the link, and a NUMET change replaces or removes it. Deletion is
 * refused while the referenced OrdemServico can still be found.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class PlanoAcaoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (vo.asTimestamp("DTINIPREVISTO").getTime() > vo.asTimestamp("DTFIMPREVISTO").getTime())
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04150", new PersistenceException("\"Início previsto\" não pode ser maior que \"Fim previsto\""));
        if (vo.asBigDecimal("NUMET") != null) {
            if (vo.asBigDecimal("CODEXE") == null) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04151", new PersistenceException("Informe o Exercício"));
            }
            addPlanoAcaoMeta(vo);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();
        // The branches form an else-if chain. An update that changes a planned date therefore gets
        // only the date check, and the NUMET and CODEXE branches do not run in that same update.
        if (modFields.isModifingAny("DTINIPREVISTO,DTFIMPREVISTO")) {
            if (vo.asTimestamp("DTINIPREVISTO").getTime() > vo.asTimestamp("DTFIMPREVISTO").getTime()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04153", new PersistenceException("\"Início previsto\" não pode ser maior que \"Fim previsto\""));
            }
        } else if (modFields.isModifing("NUMET")) {
            if (vo.asBigDecimal("NUMET") != null) {
                if (vo.asBigDecimal("CODEXE") == null) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04152", new PersistenceException("Informe o Exercício"));
                }
                DynamicVO oldVO = (DynamicVO) event.getOldVO();
                // The old link is removed only when the previous NUMET was set, so a plan gaining
                // its first meta just gets a new link.
                if (oldVO.asBigDecimal("NUMET") != null) {
                    removePlanoAcaoMeta(oldVO);
                }
                addPlanoAcaoMeta(vo);
            } else {
                // NUMET was cleared, so the link to the previous meta is removed and none is
                // added.
                removePlanoAcaoMeta((DynamicVO) event.getOldVO());
            }
        } else if (modFields.isModifing("CODEXE") && vo.asBigDecimal("CODEXE") == null && vo.asBigDecimal("NUMET") != null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04152", new PersistenceException("Informe o Exercício"));
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (vo.asBigDecimal("NUMOS") != null) {
            // Only a successful lookup reaches the throw. A FinderException, meaning the OS row is
            // not found, is swallowed, and the delete proceeds.
            try {
                DynamicVO osVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", new Object[] { vo.asBigDecimal("NUMOS") });
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04154",
                        new Exception("O plano de ação " + vo.asBigDecimal("CODPLA") + " não pode ser excluído porque está relacionado à OS " + osVO.asBigDecimal("NUMOS") + "."));
            } catch (FinderException ignored) { }
        }
    }

    /**
     * Builds the link from the entity's default value object and fills only CODPLA and NUMET.
     * Callers run it in before-insert or before-update.
     */
    public void addPlanoAcaoMeta(DynamicVO vo) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO planoMetaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PlanoAcaoMeta");
        planoMetaVO.setProperty("CODPLA", vo.asBigDecimal("CODPLA"));
        planoMetaVO.setProperty("NUMET", vo.asBigDecimal("NUMET"));
        entityFacade.createEntity("PlanoAcaoMeta", (EntityVO) planoMetaVO);
    }

    /**
     * Deletes by the CODPLA and NUMET pair taken from the given VO. Update passes the old VO, so
     * the pair removed is the previous one.
     */
    public void removePlanoAcaoMeta(DynamicVO vo) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        entityFacade.removeByCriteria(new FinderWrapper("PlanoAcaoMeta", "this.CODPLA = ? AND this.NUMET = ?",
                new Object[] { vo.asBigDecimal("CODPLA"), vo.asBigDecimal("NUMET") }));
    }
}
