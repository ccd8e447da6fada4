/*
 * Before a finder runs, passes it to CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira
 * with the logged user's code and the EMPRESA/CODEMP pair, so the rule it adds applies to the
 * query.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class ControlePortariaFinderListener implements FinderListener {

    @Override
    public void beforeExecute(final EntityMetaData entity, final FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        // Without a logged user in the session the finder runs unchanged.
        if (codUsuarioLogado != null) {
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "EMPRESA", "CODEMP");
        }
    }

}
