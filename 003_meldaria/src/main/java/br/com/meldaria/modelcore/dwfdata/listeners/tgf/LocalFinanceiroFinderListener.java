/*
 * Runs before each finder this listener is attached to executes. When the session context holds a
 * logged-in user, it passes that user code and the finder to
 * CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira with "Local" and "CODLOCAL"; with no
 * user, the finder runs unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class LocalFinanceiroFinderListener implements FinderListener {

    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        if (codUsuarioLogado != null) {
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Local", "CODLOCAL");
        }
    }
}
