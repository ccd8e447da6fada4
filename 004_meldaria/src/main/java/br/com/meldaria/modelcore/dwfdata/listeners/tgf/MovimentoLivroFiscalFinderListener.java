/*
 * Narrows TGFLIV queries by the rules of CentralCertificacaoUtils before each finder on the entity
 * runs. The rules apply only when the session has a logged user and the session property for
 * ignoring them is not true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class MovimentoLivroFiscalFinderListener implements FinderListener {

    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        // With no logged user, or when the ignore property is set, the finder runs unchanged. The
        // property defaults to false when absent.
        if (codUsuarioLogado != null && !JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE)) {
            CentralCertificacaoUtils.aplicaRegrasCentral("TGFLIV", finder, codUsuarioLogado);
        }
    }
}
