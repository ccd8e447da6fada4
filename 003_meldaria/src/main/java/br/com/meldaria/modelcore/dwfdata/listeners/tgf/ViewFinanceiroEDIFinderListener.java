/*
 * Before a finder runs, this listener reads the logged-in user's code from the session. When that
 * code is present, it hands the code, the finder and the name TGFFIN to
 * CentralCertificacaoUtils.aplicaRegrasCentral.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class ViewFinanceiroEDIFinderListener implements FinderListener {


    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        // If no user is set in the session, nothing is applied and the finder runs as built.
        if (codUsuarioLogado != null) {
            CentralCertificacaoUtils.aplicaRegrasCentral("TGFFIN", finder, codUsuarioLogado);
        }
    }

}
