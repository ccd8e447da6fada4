package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

/**
 * Limits every search on this entity to the companies allowed for the logged-in user.
 */
public class ContratoArmazenagemGeralFinderListener implements FinderListener {
    @Override
    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        //Obtém o código do usuário logado na sessão
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        // Searches run with no user in the session get no company restriction.
        if (codUsuarioLogado != null) {
            //Adiciona a regra de restrição por empresa quando há usuário logado
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "EMPRESA", "CODEMP");
        }
    }
}
