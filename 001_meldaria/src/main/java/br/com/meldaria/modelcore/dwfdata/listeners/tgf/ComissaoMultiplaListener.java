/*
 * Blocks inserts, updates and deletes of a row tied to a note when the session property ending in
 * EhCentralNotas holds the string "true", the note header is confirmed ("L" in STATUSNOTA), and
 * the logged user's authorization for the note's movement type lacks the "A" right. All three
 * before-hooks delegate to the same check, which changes no data and only throws to stop the
 * write.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ComissaoMultiplaListener extends PersistenceEventAdapter {
   public void beforeInsert(PersistenceEvent event) throws Exception {
      this.validarAlteracao(event);
   }

   public void beforeUpdate(PersistenceEvent event) throws Exception {
      this.validarAlteracao(event);
   }

   public void beforeDelete(PersistenceEvent event) throws Exception {
      this.validarAlteracao(event);
   }

    private void validarAlteracao(PersistenceEvent event) throws Exception {

        // Only the exact string "true" enables the check; a missing property or any other value
        // skips it entirely, so outside that flag this listener imposes no rule.
        boolean ehCentralNotas = "true".equals((String) JapeSession.getProperty(
                "br.com.meldaria.mgecomercial.comissaomultipla.EhCentralNotas"));

        if (ehCentralNotas) {
            DynamicVO comissaoMultiplaVO = (DynamicVO) event.getVo();
            // Loads the note header through the row's NUNOTA, because the movement type and status
            // that decide the rule live there, not on the row itself.
            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                    "CabecalhoNota", new Object[]{comissaoMultiplaVO.asBigDecimal("NUNOTA")});

            String tipMov = cabVO.asString("TIPMOV");
            boolean isConfirmada = "L".equals(cabVO.asString("STATUSNOTA"));

            // The logged user's code is combined with the movement type to resolve that user's
            // access to it.
            BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

            ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);

            // Unconfirmed notes pass freely, and a null access or null authorization also lets the
            // change through, so only an authorization that explicitly lacks "A" blocks it.
            if (isConfirmada && tipMovAcess != null) {
                MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
                if (autho != null && !autho.hasAuthorization("A")) {
                    // The error is registered under its code and rethrown, aborting the
                    // persistence before the row is written.
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01313",
                            new IllegalStateException("O usuário logado não possui permissão para alterar o documento \"" + tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
                }
            }
        }
    }
}
