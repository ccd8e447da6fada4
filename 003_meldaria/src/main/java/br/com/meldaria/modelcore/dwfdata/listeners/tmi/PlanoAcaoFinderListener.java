/*
 * Limits action-plan queries to the managerial units the logged-in user can access, by appending
 * an EXISTS subquery over TMIUNG to the finder's WHERE clause before execution. No session
 * property switches it off; only a null or zero user code skips the filter.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.AcessoUnidadeGerencialUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Planos de acao: acesso por usuario/unidades gerenciais
 */
public class PlanoAcaoFinderListener implements FinderListener {

    public void beforeExecute(EntityMetaData entity, FinderWrapper finder)
            throws Exception {
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        if (codUsuarioLogado != null && codUsuarioLogado.intValue() != 0) {
            String unidadesComAcesso = AcessoUnidadeGerencialUtil.getNivelUnidadesComAcesso(codUsuarioLogado);

            // An empty access string replaces any existing WHERE with an always-false condition,
            // so no action plans are returned.
            if (StringUtils.isEmpty(unidadesComAcesso)) {
                finder.setWhere("1 <> 1");
            } else {
                StringBuffer finalBuffer = new StringBuffer();
                // An existing filter is preserved and joined with AND; a null or empty one is
                // dropped and the EXISTS clause stands alone.
                if (StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
                    finalBuffer.append(finder.getWhere()).append(" AND ");
                }
                // The access fragment is inserted verbatim after the subquery's AND, so it must be
                // a complete SQL condition on the correlated TMIUNG row.
                finalBuffer.append(" EXISTS( SELECT UNG2.CODUNG FROM TMIUNG UNG2 WHERE UNG2.CODUNG = UnidadeGerencial->CODUNG AND  ");
                // e filtro + existencia usuario
                finalBuffer.append(unidadesComAcesso).append(" ) ");
                finder.setWhere(finalBuffer.toString());
            }
        }
    }
    
}
