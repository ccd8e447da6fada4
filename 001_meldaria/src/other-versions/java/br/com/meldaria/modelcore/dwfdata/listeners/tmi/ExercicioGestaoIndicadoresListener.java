/*
 * Guards indicator-management exercises. Deletion is refused while MetaExercicio rows still point
 * at the exercise, and insert requires DTINI before DTFIN and stamps the current user and change
 * time. After an update that touches either date, the dates are checked again. Then each goal of
 * the exercise is copied, removed and created again, with the exercise's RealizadoMeta rows
 * deleted in between.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ExercicioGestaoIndicadoresListener extends PersistenceEventAdapter {

    /**
     * A single linked MetaExercicio found for CODEXE is enough to throw CORE_E02458 and keep the
     * exercise.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO exeVO = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> exerciciosMeta = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MetaExercicio", "this.CODEXE = ?", new Object[] {exeVO.asBigDecimal("CODEXE")}));
        if (!exerciciosMeta.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02458", new Exception("Ainda há uma ou mais metas vinculadas a este exercício. Remova-as primeiro."));    
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO exeVO = (DynamicVO) event.getVo();
        validarDatas(exeVO);
        registraAlteracaoUsuario(exeVO);
    }
    
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO exeVO = (DynamicVO) event.getVo();
        // Only updates whose modifying fields include DTINI or DTFIN trigger revalidation and the
        // goal rebuild, while every update refreshes the user stamp.
        if (event.getModifingFields().containsKey("DTINI") || event.getModifingFields().containsKey("DTFIN")) {
            BigDecimal codExe = exeVO.asBigDecimal("CODEXE");
            validarDatas(exeVO);
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<?> exerciciosMetaEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MetaExercicio", "this.CODEXE = ?", new Object[] {codExe}));
            Collection<DynamicVO> exerciciosMeta = new ArrayList<DynamicVO>();
            
            // Each entity's value object is kept before remove is called on it, because the goals
            // are recreated from these saved VOs after the RealizadoMeta cleanup.
            Iterator<?> ite = exerciciosMetaEntities.iterator();
            while(ite.hasNext()) {
                PersistentLocalEntity mxeEntity = (PersistentLocalEntity) ite.next();
                DynamicVO mxeVO = (DynamicVO) mxeEntity.getValueObject();
                exerciciosMeta.add(mxeVO);
                mxeEntity.remove();
            }
            
            // Com as metas guardadas em memória, removemos os RealizadoMeta do exercício.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.CODEXE = ?", new Object[] {codExe}));
            
            // Hora de recria-las com a nova data.
            Iterator<?> ite1 = exerciciosMeta.iterator();
            // The saved VOs are recreated in the order the finder returned them.
            while (ite1.hasNext()) {
                DynamicVO mxeVO = (DynamicVO) ite1.next();
                dwfEntityFacade.createEntity("MetaExercicio", (EntityVO) mxeVO);
            }
        }
        registraAlteracaoUsuario(exeVO);
    }
    
    /**
     * Sets CODUSU to the authenticated user and DHALTER to the current time. It is called from
     * beforeInsert and from afterUpdate.
     */
    private void registraAlteracaoUsuario(DynamicVO exeVO) {
        exeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
        exeVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
    }
    
    private void validarDatas(DynamicVO exeVO) throws Exception {
        // Equal dates fail as well as reversed ones, because a difference of zero meets the >=
        // test. A missing date makes getTime throw a NullPointerException.
        if (exeVO.asTimestamp("DTINI").getTime() >= exeVO.asTimestamp("DTFIN").getTime()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02459", new Exception("A data inicial não pode ser maior ou igual à data final do exercício."));
        }
    }
}
