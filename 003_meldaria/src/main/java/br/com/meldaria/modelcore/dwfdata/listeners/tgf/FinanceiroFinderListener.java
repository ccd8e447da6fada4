/*
 * Before queries on financial titles run, narrows the finder with the certification central rules
 * for TGFFIN and the logged-in user.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

//Aplica regras certificação
public class FinanceiroFinderListener implements FinderListener {

    public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {

        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        // When the session context has no logged-in user, the finder runs without these rules.
        if (codUsuarioLogado != null) {
            CentralCertificacaoUtils.aplicaRegrasCentral("TGFFIN",finder, codUsuarioLogado);
        }

    }

}
