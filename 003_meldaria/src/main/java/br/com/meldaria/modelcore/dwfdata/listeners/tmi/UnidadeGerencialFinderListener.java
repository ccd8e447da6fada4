/*
 * Filters queries on managerial units by the logged-in user's access, appending the fragment from
 * AcessoUnidadeGerencialUtil directly to the WHERE clause instead of wrapping it in a subquery.
 * The filter is skipped when ignore.finderlistener.unidade.gerencial is set in the session or the
 * user code is null or 0.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.AcessoUnidadeGerencialUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Unidades gerenciais: acesso por usuario/unidades gerenciais
 */
public class UnidadeGerencialFinderListener implements FinderListener {

	public void beforeExecute(EntityMetaData entity, FinderWrapper finder)
			throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		boolean ignore = JapeSession.getPropertyAsBoolean("ignore.finderlistener.unidade.gerencial", false);
		if ( !ignore && (codUsuarioLogado != null && codUsuarioLogado.intValue() != 0) ) {
			String unidadesComAcesso = AcessoUnidadeGerencialUtil.getNivelUnidadesComAcesso(codUsuarioLogado);
			// No accessible units yields the always-false condition 1 <> 1, replacing any previous
			// filter.
			if (StringUtils.isEmpty(unidadesComAcesso)) {
				finder.setWhere("1 <> 1");
			} else {
				StringBuffer finalBuffer = new StringBuffer();
				if ( StringUtils.getEmptyAsNull(finder.getWhere()) != null ) {
					finalBuffer.append(finder.getWhere()).append(" AND ");
				}
				// The fragment is appended as-is, so here it must be a condition valid against the
				// queried entity itself.
				finalBuffer.append(unidadesComAcesso);
				finder.setWhere(finalBuffer.toString() );
			}
		}
	}
}
