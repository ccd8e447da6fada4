/*
 * Narrows TGFITC finder queries with CentralCertificacaoUtils.aplicaRegrasCentral for the
 * logged-in user.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class ItemCotacaoFinderListener
  implements FinderListener
{
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");

		// The rules are skipped when no user is set in the session context or when the session's
		// IGNORAR_REGRAS flag is true; the flag defaults to false.
		if ((codUsuarioLogado != null) && (!JapeSession.getPropertyAsBoolean(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.valueOf(false)).booleanValue())) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFITC", finder, codUsuarioLogado);
		}
	}
}
