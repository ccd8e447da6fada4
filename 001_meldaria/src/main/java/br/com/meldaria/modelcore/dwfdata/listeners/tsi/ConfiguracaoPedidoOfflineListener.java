/*
 * Manages the PADRAO flag across TSICPO rows. The first row ever inserted is forced to 'S'.
 * Whenever a row is inserted, or updated with PADRAO switched to true, a native UPDATE sets 'N' on
 * every other row. Both hooks run before the row is written, and each helper opens and closes its
 * own JDBC session.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ConfiguracaoPedidoOfflineListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();

        // The lookup runs before the new row exists, so an empty table means this is the first
        // configuration and it becomes the default whatever PADRAO was sent.
        if (!existsOthersConfigs()) {
            vo.setProperty("PADRAO","S");
        } else if (vo.asBoolean("PADRAO")) {
            markOthersConfigsAsNotDefault(vo.asBigDecimal("CODCONFIG"));
        }

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();

        // Only a change of PADRAO triggers the reset. Saving an already-default row with other
        // edits leaves the rest untouched, and switching a row to 'N' clears nothing.
        if(event.getModifingFields().isModifing("PADRAO")) {
            if (vo.asBoolean("PADRAO")) {
                markOthersConfigsAsNotDefault(vo.asBigDecimal("CODCONFIG"));
            }
        }

    }


    private void markOthersConfigsAsNotDefault(BigDecimal id) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            NativeSql updateSql = new NativeSql(jdbc);

            // A null id makes the first condition true for every row, so all rows are reset.
            // Otherwise only rows with a different CODCONFIG are reset; e.g. id 7 resets rows 6
            // and 8 but keeps row 7.
            updateSql.appendSql("UPDATE TSICPO SET PADRAO = 'N' " +
                    "WHERE (:CODCONFIG IS NULL OR CODCONFIG <> :CODCONFIG)");

            updateSql.setNamedParameter("CODCONFIG", id);

            updateSql.executeUpdate();

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Passing null matches every row, so this only asks whether the table has any row at all.
     */
    private boolean existsOthersConfigs() throws Exception {
        return existsOthersConfigs(null);
    }

    private boolean existsOthersConfigs(BigDecimal id) throws Exception {
        JdbcWrapper jdbc = null;
        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            NativeSql nSql = new NativeSql(jdbc);
            nSql.appendSql( "SELECT 1 FROM TSICPO " +
                    "WHERE (:CODCONFIG IS NULL OR CODCONFIG <> :CODCONFIG)");
            nSql.setNamedParameter("CODCONFIG", id);

            ResultSet resultSet = nSql.executeQuery();

            // A single row answers the question; the result set is not read further.
            if (!resultSet.next()) {
                return false;
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return true;
    }

}
