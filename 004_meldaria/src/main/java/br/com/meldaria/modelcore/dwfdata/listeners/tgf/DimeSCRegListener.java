package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.DimeSCHelper;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

/**
 * Classe listener da entidade DimeSCReg.
 *
 */
public class DimeSCRegListener extends PersistenceEventAdapter {

    /**
     * DTREF is stored as the month start. Any day in a month becomes day 1 of that month.
     */
    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        
        if (vo.containsProperty("DTREF")) {
            final Timestamp dtRef = vo.asTimestamp("DTREF");
            if (dtRef != null) {
                vo.setProperty("DTREF", new Timestamp(TimeUtils.getMonthStart(dtRef.getTime())));
            }
        }

        // Unlike DctfListener, insert overwrites DIGITADO with "S" whenever the property is
        // present, even if it has a value.
        if (vo.containsProperty("DIGITADO")) {
            vo.setProperty("DIGITADO", "S");
        }

        // Runs after DTREF is normalized, so the helper sees the stored month start.
        registrarAlteracaoManual(event);
    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        final ModifingFields modifingFields = event.getModifingFields();
        // Marks the modified fields for reevaluation, since DTREF and DIGITADO may be changed
        // below.
        modifingFields.setReavaliate(true);
        
        if (vo.containsProperty("DTREF")) {
            final Timestamp dtRef = vo.asTimestamp("DTREF");
            if (dtRef != null) {
                vo.setProperty("DTREF", new Timestamp(TimeUtils.getMonthStart(dtRef.getTime())));
            }
        }

        if (vo.containsProperty("DIGITADO")) {
            vo.setProperty("DIGITADO", "S");
        }

        verificarAlteracaoManual(event);
    }

    public void beforeDelete(final PersistenceEvent event) throws Exception {
        // When the session property is true, the delete goes ahead without touching child records.
        if (isIgnorarEventoDelete()) {
            return;
        }
        
        final DynamicVO vo = (DynamicVO) event.getVo();
        final EntityDAO entityDAO = event.getTargetDAO();
        final EntityMetaData metadata = entityDAO.getEntity();

        // Remove os registros filhos ao excluir o registro principal
        if ("DimeSC".equals(metadata.getName())) {
            // Deletes of other entity types reaching this listener remove only their own row.
            DimeSCHelper.removerRegistrosFilhos(vo);
        }
    }

    @Override
    public void afterDelete(final PersistenceEvent event) throws Exception {
        // When the session property is true, no manual change is registered for this delete
        // either.
        if (isIgnorarEventoDelete()) {
            return;
        }
        
        // Registered only after the delete has completed.
        registrarAlteracaoManual(event);
    }
    
    /**
     * Registra alteração manual.
     * 
     * @param event Objeto do tipo {@link PersistenceEvent} contendo as informações da operação realizada na entidade "DimeSCReg".
     */
    private void registrarAlteracaoManual(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        final EntityDAO entityDAO = event.getTargetDAO();
        final EntityMetaData metadata = entityDAO.getEntity();

        DimeSCHelper.registrarAlteracaoManual(metadata.getName(), vo);
    }

    /**
     * Verifica alteração manual.
     * 
     * @param event Objeto do tipo {@link PersistenceEvent} contendo as informações da operação realizada na entidade "DimeSCReg".
     */
    private void verificarAlteracaoManual(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        final ModifingFields modifingFields = event.getModifingFields();
        final EntityDAO entityDAO = event.getTargetDAO();
        final EntityMetaData metadata = entityDAO.getEntity();

        DimeSCHelper.verificarAlteracaoManual(metadata.getName(), vo, modifingFields);
    }
    
    /**
     * Verifica se a remoção dos registros filhos deve ser ignorada.
     * 
     * @return Valor {@code true} caso seja ignorar ou valor {@code false} caso contrário.
     */
    private boolean isIgnorarEventoDelete() {
        // Defaults to false when the property is unset, so child removal and registration run
        // unless a caller sets it.
        return JapeSession.getPropertyAsBoolean("br.com.mgeliv.dimesc.removendo.registros.filhos", false);
    }

}
