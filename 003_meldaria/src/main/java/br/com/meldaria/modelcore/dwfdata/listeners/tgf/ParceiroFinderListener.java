/*
 * Adds a rule to each Parceiro query before it runs. It reads the logged-in user code from
 * JapeSessionContext and passes that code, the finder, the entity name "Parceiro" and the field
 * CODPARC to CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class ParceiroFinderListener implements FinderListener {
    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        // When the session holds no user code, the finder runs unchanged.
        if (codUsuarioLogado != null) {
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Parceiro", "CODPARC");
        }
    }
}
