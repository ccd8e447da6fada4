/*
 * Restricts queries on managerial goals to the managerial units the logged-in user may access, by
 * rewriting the finder's WHERE clause before it runs. The access condition comes from
 * AcessoUnidadeGerencialUtil as an SQL fragment and is wrapped in an EXISTS subquery over TMIUNG.
 * No filter is added when the user code is null or 0, or when the session property
 * ignore.finderlistener.metas.gerenciais is true.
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
 * Metas gerenciais: acesso por usuario/unidades gerenciais
 */
public class MetaGestaoIndicadoresFinderListener implements FinderListener {

	public void beforeExecute(EntityMetaData entity, FinderWrapper finder)
			throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		boolean ignore = JapeSession.getPropertyAsBoolean("ignore.finderlistener.metas.gerenciais", false);
		
		if (codUsuarioLogado != null && codUsuarioLogado.intValue() != 0 && !ignore) {
			String unidadesComAcesso = AcessoUnidadeGerencialUtil.getNivelUnidadesComAcesso(codUsuarioLogado);
			
			// With an empty access string, the whole WHERE is replaced by an always-false
			// condition, so the query returns no rows rather than every row.
			if (StringUtils.isEmpty(unidadesComAcesso)) {
				finder.setWhere("1 <> 1");
			} else {
				StringBuffer finalBuffer = new StringBuffer();
				// A non-empty existing filter is kept and ANDed with the access check; otherwise
				// the EXISTS clause becomes the whole WHERE.
				if ( StringUtils.getEmptyAsNull(finder.getWhere()) != null ) {
					finalBuffer.append(finder.getWhere()).append(" AND ");
				}
				// The access fragment is spliced verbatim after the subquery's AND, so it must be
				// a complete SQL condition; UNG2 is tied to each record through
				// UnidadeGerencial->CODUNG.
				finalBuffer.append(" EXISTS( SELECT 1 FROM TMIUNG UNG2 WHERE UNG2.CODUNG = UnidadeGerencial->CODUNG AND  ");
				// e filtro + existencia usuario
				finalBuffer.append(unidadesComAcesso).append(" ) ");
				finder.setWhere(finalBuffer.toString() );
			}
		}
	}
}
