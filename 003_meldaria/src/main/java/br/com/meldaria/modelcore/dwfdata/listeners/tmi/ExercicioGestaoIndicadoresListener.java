/*
 * Guards and maintains management exercises identified by CODEXE. An insert checks that DTINI
 * comes before DTFIN and stamps the user and time. A delete is refused while any MetaExercicio
 * references the exercise. When an update changes DTINI or DTFIN, afterUpdate checks the dates
 * again and removes every MetaExercicio entity and RealizadoMeta row of the exercise. It then
 * creates the MetaExercicio records again from the value objects collected before removal, and
 * every update ends by stamping the user and time.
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

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ExercicioGestaoIndicadoresListener extends PersistenceEventAdapter {

    /**
     * Deletes nothing itself; linked goals must be removed before the exercise.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO exeVO = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Validar se existem metas vinculados
        Collection<?> exerciciosMeta = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "MetaExercicio", "this." + "CODEXE" + " = ?", new Object[] {
                        exeVO.asBigDecimal("CODEXE") }));
        // A single linked MetaExercicio is enough to block deletion, raised as a plain Exception.
        if (!exerciciosMeta.isEmpty())
            throw new Exception("Ainda há uma ou mais metas vinculadas a este exercício. Remova-as primeiro.");
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO exeVO = (DynamicVO) event.getVo();
        validarDatas(exeVO);
        registraAlteracaoUsuario(exeVO);
    }

    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO exeVO = (DynamicVO) event.getVo();
        // Only the presence of DTINI or DTFIN among the modified fields starts the rebuild; other
        // changes only update the user and time stamp.
        if (event.getModifingFields().containsKey("DTINI")
                || event.getModifingFields().containsKey("DTFIN")) {
            BigDecimal codExe = exeVO.asBigDecimal("CODEXE");
            // Dates are checked here in afterUpdate on updates, while inserts check them in
            // beforeInsert.
            validarDatas(exeVO);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Remover MetaExercicios e RealizadoMetas atuais
            Collection<?> exerciciosMetaEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                    "MetaExercicio", "this." + "CODEXE" + " = ?", new Object[] {
                            codExe }));

            // Each value object is taken before its entity is removed, so the data is still in
            // hand when the records are created again below.
            Collection<DynamicVO> exerciciosMeta = new ArrayList<DynamicVO>();
            Iterator<?> ite = exerciciosMetaEntities.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity mxeEntity = (PersistentLocalEntity) ite.next();
                DynamicVO mxeVO = (DynamicVO) mxeEntity.getValueObject();
                exerciciosMeta.add(mxeVO);
                mxeEntity.remove();
            }

            // RealizadoMeta rows of the exercise are removed by criteria and are not created
            // again.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this."
                    + "CODEXE" + " = ?", new Object[] { codExe }));

            // Recriar MetaExercicios
            ite = exerciciosMeta.iterator();
            // Each collected value object is passed back to createEntity as MetaExercicio, after
            // both removals above have run.
            while (ite.hasNext()) {
                DynamicVO mxeVO = (DynamicVO) ite.next();
                dwfEntityFacade.createEntity("MetaExercicio", (EntityVO) mxeVO);
            }
        }
        // Runs on every update, whether or not the dates changed.
        registraAlteracaoUsuario(exeVO);
    }

    /**
     * Registra o usuario e data/hora de alteracao do usuario logado
     */
    private void registraAlteracaoUsuario(DynamicVO exeVO) {
        // The user comes from AuthenticationInfo, not from the usuario_logado session property
        // that other listeners read.
        exeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
        exeVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
    }

    private void validarDatas(DynamicVO exeVO) throws Exception {
        // Equal dates also fail, because the check is >=. For example, a DTINI and DTFIN at the
        // same millisecond throw. Both fields must be set, since getTime is called on each.
        if (exeVO.asTimestamp("DTINI").getTime() >= exeVO
                .asTimestamp("DTFIN").getTime())
            throw new Exception("A data inicial não pode ser maior ou igual à data final do exercício.");
    }
}
