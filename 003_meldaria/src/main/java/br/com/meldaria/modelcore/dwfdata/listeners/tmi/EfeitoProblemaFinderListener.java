/*
 * Limits EfeitoProblema queries to the management units the logged-in user may reach by rewriting
 * the finder's where clause before it runs. A missing session user, or user 0, leaves the query
 * untouched.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.AcessoUnidadeGerencialUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class EfeitoProblemaFinderListener implements FinderListener {

	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if (codUsuarioLogado != null && codUsuarioLogado.intValue() != 0) {
			String unidadesComAcesso = AcessoUnidadeGerencialUtil.getNivelUnidadesComAcesso(codUsuarioLogado);
			if (StringUtils.isEmpty(unidadesComAcesso)) {
				// If the user has no accessible units, any existing filter is replaced with the
				// always-false 1 <> 1, so the query returns no rows.
				finder.setWhere("1 <> 1");
			} else {
				StringBuffer finalBuffer = new StringBuffer();
				// An existing filter is kept and joined with AND. The EXISTS clause ties TMIUNG to
				// the record's UnidadeGerencial->CODUNG and appends the condition string returned
				// for this user.
				if (StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
					finalBuffer.append(finder.getWhere()).append(" AND ");
				}
				
				finalBuffer.append(" EXISTS( SELECT UNG2.CODUNG FROM TMIUNG UNG2 WHERE UNG2.CODUNG = UnidadeGerencial->CODUNG AND  ");
				finalBuffer.append(unidadesComAcesso).append(" ) ");
				
				finder.setWhere(finalBuffer.toString());
			}
		}
	}

}
