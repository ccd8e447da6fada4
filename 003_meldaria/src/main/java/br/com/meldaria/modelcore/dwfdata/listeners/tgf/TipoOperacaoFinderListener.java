/*
 * Adds per-user rules from CentralCertificacaoUtils and RestricaoTopUtil to TipoOperacao finder
 * queries, unless the screen flag set by TipoOperacaoCrudListener is present or the session
 * disables user restrictions.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class TipoOperacaoFinderListener implements FinderListener {

	/**
	 * Session key a caller sets to true to skip the user restrictions; it is read with a false
	 * default.
	 */
	public static final String DESCONSIDERAR_RESTRICOES_USUARIO = "br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO";

	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
        // Soh executa o listener se a propriedade nao estiver definida
    	if (JapeSessionContext.getProperty("finder.tela.TiposOperacao") == null) {
    		
			BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
			
			boolean desconsiderarRestricoesUsuario = JapeSession.getPropertyAsBoolean(DESCONSIDERAR_RESTRICOES_USUARIO, Boolean.FALSE);
					
			// A null or zero user id leaves the finder unchanged, as does the session flag above.
			if (!desconsiderarRestricoesUsuario && codUsuarioLogado != null && codUsuarioLogado.intValue() != 0) {
				CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "TOP", "CODTIPOPER");
				RestricaoTopUtil.adicionaRestricoesUsuario(codUsuarioLogado, finder);
			}
    	}
	}
}
