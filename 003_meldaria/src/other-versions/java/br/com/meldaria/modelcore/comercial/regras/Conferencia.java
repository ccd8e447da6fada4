/*
 * Keeps note changes in line with the note's goods conference (conferência) state. Inserting or
 * deleting an item, or updating one with a changed QTDNEG, reopens a finished conference. The
 * current CabecalhoConferencia's STATUS goes from "F" to "D" when the configured
 * MOMENTOCONFERENCIA matches the note's state. When a header is updated during note confirmation,
 * the configuration may use moment "C" with items taking part. In that case the note must have
 * LIBCONF "S" and a current conference whose status is "F", or the update fails.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class Conferencia extends RegraAdapter {
    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName)) {
            validarNotaLiberadaConferencia(ctx, true);
        }
    }

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName)) {
            validarNotaLiberadaConferencia(ctx, true);
        }
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        if ("ItemNota".equals(entityName)) {
            validarNotaLiberadaConferencia(ctx, false);
        } else {
            // Header checks run only while the session marks a note confirmation; other header
            // updates pass unchecked.
            if (JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
                DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
                ConferenciaHelper helper = new ConferenciaHelper(cabVO);

                DynamicVO configConferenciaVO = helper.getConfiguracaoConferencia();
                // A missing configuration, another moment, or no items taking part in conference
                // lets the confirmation go on.
                if (configConferenciaVO != null && ("C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && ConferenciaHelper.itensParticipamConferencia(cabVO.asBigDecimal("NUNOTA")))) {
                    if (!"S".equals(cabVO.asString("LIBCONF"))) {
                        throw new Exception("A nota ou pedido exige conferência, mas ainda não foi liberada para conferência.");
                    }
                    String status = helper.getStatusConferenciaAtual();
                    if (status == null) {
                        throw new Exception(String.format("A nota ou pedido %s exige conferência, mas ainda não houve conferência.", cabVO.asBigDecimal("NUNOTA")));
                    }
                    if (!"F".equals(status)) {
                        throw new Exception(String.format("A nota ou pedido %s exige conferência, mas a conferência não foi finalizada corretamente.", cabVO.asBigDecimal("NUNOTA")));
                    }
                }
            }
        }
    }

    /**
     * ignorarQtd is true for insert and delete, where any item change counts; update passes false,
     * so only a QTDNEG change reopens the conference.
     */
    private void validarNotaLiberadaConferencia(ContextoRegra ctx, boolean ignorarQtd) throws Exception {
        DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
        ConferenciaHelper helper = new ConferenciaHelper(cabVO);

        DynamicVO configConferenciaVO = helper.getConfiguracaoConferencia();
        if (configConferenciaVO != null) {
            String statusAtual = helper.getStatusConferenciaAtual();
            // Example: with moment "F", a note in status "L" whose conference is "F" is reopened.
            // With moment "C", a note not yet "L" but with LIBCONF "S" is reopened.
            if ((("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && "L".equals(cabVO.asString("STATUSNOTA"))) || ("C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && (!"L".equals(cabVO.asString("STATUSNOTA")) && "S".equals(cabVO.asString("LIBCONF"))))) && "F".equals(statusAtual) && (ignorarQtd || isAlterouQuantidade(ctx))) {
                // NUCONFATUAL names the note's current conference header, which is loaded and
                // written back with STATUS "D".
                PersistentLocalEntity conferenciaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoConferencia", new Object[] { cabVO.asBigDecimal("NUCONFATUAL") });
                DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
                conferenciaVO.setProperty("STATUS", "D");
                conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
            }
        }
    }

    /**
     * Reached only from updates, where an old item VO is read alongside the new one.
     */
    private boolean isAlterouQuantidade(ContextoRegra ctx) throws Exception {
        DynamicVO newItemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO oldItemVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
        if (newItemVO.asDouble("QTDNEG") != oldItemVO.asDouble("QTDNEG")) {
            return true;
        }
        return false;
    }
}
