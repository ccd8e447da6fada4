/*
 * Before a finder runs, adds a rule to it through CentralCertificacaoUtils for the logged-in user,
 * using EMPRESA and CODEMP. With no user in the session, the finder runs unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class LaudoClassificacaoFinderListener implements FinderListener {

    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {

        BigDecimal codUsuarioLogado = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");

        if (codUsuarioLogado != null){
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "EMPRESA", "CODEMP");
        }
    }
}
