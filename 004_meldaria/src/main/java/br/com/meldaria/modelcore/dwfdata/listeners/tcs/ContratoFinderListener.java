package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

/**
 * Listener usado para validar o acesso as centrais na tela Contratos.
 */
public class ContratoFinderListener implements FinderListener {

    /**
     * Runs before every search on the Contracts screen and narrows it to the certification
     * centrals the logged-in user may access. Searches without a user, or with the ignore flag
     * set, are not restricted.
     */
    @Override
    public void beforeExecute(EntityMetaData entityMD, FinderWrapper finderWrapper) throws Exception {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        // Ignora se for executado sem usuário.
        if (codUsuarioLogado == null) return;

        // Ignora quando a sessão indica que as regras da central não devem ser aplicadas.
        if (JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE)) return;

        // Restringe Contratos.
        CentralCertificacaoUtils.aplicaRegrasCentral("TCSCON", finderWrapper, codUsuarioLogado);
    }
}
