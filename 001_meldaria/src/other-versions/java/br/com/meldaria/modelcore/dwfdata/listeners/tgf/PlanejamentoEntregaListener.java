/*
 * Before a delivery plan is inserted, checks its origin order NUNOTAORIG with two SQL files loaded
 * relative to this class. The first query must return a row for the order to be accepted. The
 * second must return none, or the order is refused as containing items other than kits. The checks
 * run in that order, so an unusable order fails before its items are examined.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class PlanejamentoEntregaListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sqlNunotaPedido = null;
        NativeSql sqlItensPedido = null;
        ResultSet rsetNunotaPedido = null;
        ResultSet rsetItensPedido = null;

        try {
            jdbc = event.getJdbcWrapper();
            DynamicVO newVO = (DynamicVO) event.getVo();

            sqlNunotaPedido = new NativeSql(jdbc);
            sqlNunotaPedido.loadSql(getClass(), "quePlanejamentoEntrega_VerificaPedido.sql");
            // NUNOTAORIG is read as an int and bound as NUNOTA in both queries.
            sqlNunotaPedido.setNamedParameter("NUNOTA", newVO.asInt("NUNOTAORIG"));
            rsetNunotaPedido = sqlNunotaPedido.executeQuery();

            // No row from the first query means the order cannot be used here.
            if (!rsetNunotaPedido.next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05532", new PersistenceException("Esse pedido não pode ser usado aqui."));
            }
            rsetNunotaPedido.close();

            sqlItensPedido = new NativeSql(jdbc);
            sqlItensPedido.loadSql(getClass(), "quePlanejamentoEntrega_VerificaItensPedido.sql");
            sqlItensPedido.setNamedParameter("NUNOTA", newVO.asInt("NUNOTAORIG"));
            rsetItensPedido = sqlItensPedido.executeQuery();

            // Any row here aborts the insert; judging by the message, the row is an order item
            // that is not a kit.
            if (rsetItensPedido.next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05533", new PersistenceException("Só é permitido planejar entrega de pedidos que contenham apenas Kits."));
            }
            rsetItensPedido.close();

        } finally {
            NativeSql.releaseResources(sqlNunotaPedido);
            NativeSql.releaseResources(sqlItensPedido);
            JdbcUtils.closeResultSet(rsetNunotaPedido);
        }
    }

}
