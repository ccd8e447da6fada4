/*
 * Before each finder on this entity runs, applies the central-certification rules for TSILIB to
 * the finder, but only when the session holds a logged-in user code; without one the finder runs
 * unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class LiberacaoLimitesFinderListener implements FinderListener {
	@Override
	public void beforeExecute(EntityMetaData entityMetaData, FinderWrapper finderWrapper) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TSILIB", finderWrapper, codUsuarioLogado);
		}
	}
}
