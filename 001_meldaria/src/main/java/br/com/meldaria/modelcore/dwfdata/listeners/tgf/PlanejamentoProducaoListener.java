/*
 * Guards production-plan records. On insert and update it requires a positive quantity whenever a
 * planning date is set, and on update it also keeps the planned quantity at or above what the
 * TGFROM rows report as produced. Changing the quantity, date, carrier or variation fields clears
 * the matching release user and timestamp pairs and flags the modified fields for re-evaluation.
 * Deletion is refused while any TGFROM row still references the plan, and the refusal lists the
 * load orders involved.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

        // Sums QTDPROD over every TGFROM row of the plan. SUM returns one row whose value is null
        // when nothing matches, and the null check below treats that as nothing produced.
        if (event.getModifingFields().isModifing("QTD")) {
            BigDecimal nuPlan = vo.asBigDecimal("NUPLAN");
            NativeSql queryQtdProduzida = new NativeSql(event.getJdbcWrapper());

            queryQtdProduzida.appendSql("SELECT SUM(QTDPROD) FROM TGFROM WHERE NUPLAN = :NUPLAN");
            queryQtdProduzida.setNamedParameter("NUPLAN", nuPlan);

            ResultSet rs = queryQtdProduzida.executeQuery();
            if (rs.next()) {
                BigDecimal qtdPlanejado = vo.asBigDecimalOrZero("QTD");
                BigDecimal qtdProduzido = rs.getBigDecimal(1);

                // For example, 80 planned against 100 produced throws, while 100 planned against
                // 100 produced passes, since equality is allowed.
                if (qtdProduzido != null && qtdPlanejado.doubleValue() < qtdProduzido.doubleValue()) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00921", new MGEModelException(String.format("A quantidade do planejamento não pode ser menor do que já foi produzido (Número do planejamento: %s, Planejado: %s < Produzido: %s).", nuPlan, qtdPlanejado, qtdProduzido)));
                }
            }
        }

        // A quantity or date change invalidates both the logistics and the production release, so
        // both user/time pairs are cleared. The modified-field set is then flagged for
        // re-evaluation after these extra property changes.
        if (event.getModifingFields().isModifingAny("QTD,DTPLA")) {
            vo.setProperty("CODUSULIBLOG", null);
            vo.setProperty("CODUSULIBPROD", null);
            vo.setProperty("DHLIBLOG", null);
            vo.setProperty("DHLIBPROD", null);

            event.getModifingFields().setReavaliate(true);
        }

        // A carrier change resets only the logistics release pair.
        if (event.getModifingFields().isModifing("CODPARCTRANSP")) {
            vo.setProperty("CODUSULIBLOG", null);
            vo.setProperty("DHLIBLOG", null);

            event.getModifingFields().setReavaliate(true);
        }

        // A variation change resets only the production release pair.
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
     * Grouping by ORDEMCARGA lists each load order once. The names are joined as "A, B", and any
     * non-empty list aborts the delete.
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
            if (listaOCs.length() > 0) {
                listaOCs.append(", ");
            }

            listaOCs.append(rs.getString("ORDEMCARGA"));
        }

        if (listaOCs.length() > 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00922", new MGEModelException(String.format("Planejamento de produção não pode ser excluído, pois participa de romaneio(s) na(s) Ordem(ns) de Carga \"%s\".", listaOCs.toString())));
        }
    }

    /**
     * Shared by insert and update. When DTPLA is null nothing is checked; when a date is set, QTD
     * (with null read as zero) must be above zero.
     */
    private void validarVO(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        Timestamp dataPlan = vo.asTimestamp("DTPLA");

        if (dataPlan != null) {
            boolean temQtd = (vo.asBigDecimalOrZero("QTD").floatValue() > 0);
            if (!temQtd) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00923", new MGEModelException("Quantidade não informada."));
            }

            // The past-date check runs only for event type 4 and only when DTPLA itself changes.
            // It compares dates without their time, so a plan dated today passes and one dated
            // yesterday fails.
            if (event.getType() == 4 && event.getModifingFields().isModifing("DTPLA") && TimeUtils.compareOnlyDates(dataPlan, new Timestamp(System.currentTimeMillis())) < 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00924", new MGEModelException("Data de planejamento anterior a hoje."));
            }

        }

    }

}
