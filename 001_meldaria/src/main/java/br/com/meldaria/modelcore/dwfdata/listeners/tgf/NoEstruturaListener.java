/*
 * Guards deletion of a structure node: beforeDelete refuses it while any employee row still points
 * at the node, and otherwise removes the node's direct children and its per-node vacancy rows. The
 * private existence query runs on the same JDBC session the facade hands out, and beforeDelete
 * closes that session in its finally block whether the checks pass or throw.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class NoEstruturaListener extends PersistenceEventAdapter {

    public void beforeDelete(PersistenceEvent event) throws Exception {

        JdbcWrapper jdbc = null;
        try {
            DynamicVO nodeVO = (DynamicVO) event.getVo();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            BigDecimal nuNo = (BigDecimal) nodeVO.getProperty("NUNO");
            // The employee check comes before any removal, so a refused delete leaves children and
            // vacancies untouched.
            if (this.existeFuncionarioVinculado(nuNo, jdbc)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04031", new IllegalStateException(
                    "Não é possível excluir este nível pois existem funcionários vinculados a ele!"));
            }
            Object[] args = { nuNo };
            // Only rows whose NUNOPAI equals this node are matched, one level down; the same args
            // array is reused for the vacancy finder below.
            FinderWrapper finder = new FinderWrapper("NoEstrutura", "this.NUNOPAI = ?", args);
            entityFacade.removeByCriteria(finder);


            FinderWrapper finderVagas = new FinderWrapper("VagaPorNoEstrutura", "this.NUNO = ?", args);
            entityFacade.removeByCriteria(finderVagas);

        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * Returns true when the query yields at least one row, meaning a TGFNES row with this NUNO
     * exists and some TFPLFU row shares that NUNO.
     */
    private boolean existeFuncionarioVinculado(BigDecimal nuNo, JdbcWrapper jdbc) throws Exception {
        NativeSql nativeSql = new NativeSql(jdbc);
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" \t1");
        sql.append(" FROM TGFNES NES");
        sql.append(" WHERE");
        sql.append(" \tEXISTS(");
        sql.append(" \t\tSELECT");
        sql.append(" \t\t\t1");
        sql.append(" \t\tFROM TFPLFU LFU");
        sql.append(" \t\tWHERE");
        sql.append(" \t\t\tLFU.NUNO = NES.NUNO AND");
        sql.append(" \t\t\tNES.NUNO = ?");
        sql.append(" \t)");

        nativeSql.addParameter(nuNo);
        ResultSet rs = nativeSql.executeQuery(sql.toString());

        if (rs.next())
            return true;

        return false;
    }

}
