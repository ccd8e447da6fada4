/*
 * Guards production plan rows. Inserts and updates both require a quantity whenever a plan date is
 * set, and on updates the date cannot be moved before today. Updates also refuse a quantity below
 * what TGFROM shows as already produced for the plan, and they clear the logistics and production
 * release stamps that each changed field affects. Deletes are refused while the plan has TGFROM
 * rows, which are listed by load order.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class PlanejamentoProducaoListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
        validarVO(event);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarVO(event);

        // The production already recorded is summed from TGFROM for this NUPLAN.
        if (event.getModifingFields().isModifing("QTD")) {
            BigDecimal nuPlan = vo.asBigDecimal("NUPLAN");
            NativeSql queryQtdProduzida = new NativeSql(event.getJdbcWrapper());
            queryQtdProduzida.appendSql("SELECT SUM(QTDPROD) FROM TGFROM WHERE NUPLAN = :NUPLAN");
            queryQtdProduzida.setNamedParameter("NUPLAN", nuPlan);
            ResultSet rs = queryQtdProduzida.executeQuery();
            // The sum query yields one row even with no matches, and its sum is then null, which
            // the null test lets through.
            if (rs.next()) {
                BigDecimal qtdPlanejado = vo.asBigDecimalOrZero("QTD");
                BigDecimal qtdProduzido = rs.getBigDecimal(1);
                // For example, planned 10 with 12 already produced throws; planned 12 with 10
                // produced passes.
                if (qtdProduzido != null && qtdPlanejado.doubleValue() < qtdProduzido.doubleValue()) {
                    throw new MGEModelException(String.format( "A quantidade do planejamento não pode ser menor do que já foi " +
                                                               "produzido (Número do planejamento: %s, Planejado: %s < Produzido: %s).",
                                                               nuPlan, qtdPlanejado, qtdProduzido));
                }
            }
        }

        // Changing the quantity or the date voids both releases, so the user and timestamp of the
        // logistics and production approvals are cleared and must be given again.
        if (event.getModifingFields().isModifingAny("QTD,DTPLA")) {
            vo.setProperty("CODUSULIBLOG", null);
            vo.setProperty("CODUSULIBPROD", null);
            vo.setProperty("DHLIBLOG", null);
            vo.setProperty("DHLIBPROD", null);
            event.getModifingFields().setReavaliate(true);
        }

        // A new carrier voids only the logistics release.
        if (event.getModifingFields().isModifing("CODPARCTRANSP")) {
            vo.setProperty("CODUSULIBLOG", null);
            vo.setProperty("DHLIBLOG", null);
            event.getModifingFields().setReavaliate(true);
        }

        // A change in either variation field voids only the production release.
        if (event.getModifingFields().isModifingAny("VARIACAO,VARIACAOMAPA")) {
            vo.setProperty("CODUSULIBPROD", null);
            vo.setProperty("DHLIBPROD", null);
            event.getModifingFields().setReavaliate(true);
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        verificaRomaneios(vo.asBigDecimal("NUPLAN"), event.getJdbcWrapper());
    }

    /**
     * Grouping by ORDEMCARGA lists each load order once, joined with commas. For example, rows
     * with orders 5, 5 and 7 give "5, 7" in the message.
     */
    private void verificaRomaneios(BigDecimal nuPlan, JdbcWrapper jdbc) throws Exception {
        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql("	ORDEMCARGA ");
        query.appendSql(" FROM ");
        query.appendSql(" 	TGFROM ");
        query.appendSql(" WHERE ");
        query.appendSql(" 	NUPLAN = :NUPLAN  ");
        query.appendSql(" GROUP BY ");
        query.appendSql(" 	ORDEMCARGA ");
        query.setNamedParameter("NUPLAN", nuPlan);

        ResultSet rs = query.executeQuery();
        StringBuffer listaOCs = new StringBuffer();
        while (rs.next()) {
            if (listaOCs.length() > 0)
                listaOCs.append(", ");
            listaOCs.append(rs.getString("ORDEMCARGA"));
        }

        // Any load order found blocks the delete; a plan without TGFROM rows passes.
        if (listaOCs.length() > 0)
            throw new MGEModelException(String.format( "Planejamento de produção não pode ser excluído, pois participa de romaneio(s) " +
                                                       "na(s) Ordem(ns) de Carga \"%s\".", listaOCs.toString()));
    }

    private void validarVO(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        Timestamp dataPlan = vo.asTimestamp("DTPLA");
        // A plan without a date skips every check here, the quantity check included.
        if (dataPlan != null) {
            // The quantity must be strictly positive; a missing QTD counts as zero.
            boolean temQtd = vo.asBigDecimalOrZero("QTD").floatValue() > 0;
            if (!temQtd) {
                throw new MGEModelException("Quantidade não informada.");
            }
            // For event type 4 with DTPLA changed, the new date is compared by day only against
            // now, so today is accepted and yesterday is rejected.
            if ((event.getType() == 4) && event.getModifingFields().isModifing("DTPLA")) {
                if (TimeUtils.compareOnlyDates(dataPlan, new java.sql.Timestamp(System.currentTimeMillis())) < 0) {
                    throw new MGEModelException("Data de planejamento anterior a hoje.");
                }
            }
        }
    }

}
