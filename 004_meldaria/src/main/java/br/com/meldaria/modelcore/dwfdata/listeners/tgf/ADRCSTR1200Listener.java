/*
 * Before each update of this record, sets its DIGITADO to "S" and runs two native UPDATEs setting
 * DIGITADO = 'S' on rows of TGFADRCSTR1210 and TGFADRCSTR1220 that match its CODEMP, REFERENCIA,
 * COD_ITEM and UNID_ITEM. Both statements reuse one NativeSql over a JdbcWrapper from the DWF
 * facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ADRCSTR1200Listener extends PersistenceEventAdapter {
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO reg1200 = (DynamicVO) event.getVo();

        reg1200.setProperty("DIGITADO", "S");

        // Starts null so the finally block has a value even when getting the facade throws.
        JdbcWrapper jdbc = null;
        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            NativeSql queFilhos = new NativeSql(jdbc);

            queFilhos.appendSql("UPDATE TGFADRCSTR1210 SET DIGITADO = 'S' WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND COD_ITEM = :CODITEM AND UNID_ITEM = :UNIDITEM");
            queFilhos.setNamedParameter("CODEMP", reg1200.asBigDecimal("CODEMP"));
            queFilhos.setNamedParameter("REFERENCIA", reg1200.asTimestamp("REFERENCIA"));
            queFilhos.setNamedParameter("CODITEM", reg1200.asBigDecimal("COD_ITEM"));
            queFilhos.setNamedParameter("UNIDITEM", reg1200.asString("UNID_ITEM"));
            queFilhos.executeUpdate();

            // Clears the SQL text so the next statement is not appended to this one; parameters
            // are bound again below.
            queFilhos.resetSqlBuf();

            queFilhos.appendSql("UPDATE TGFADRCSTR1220 SET DIGITADO = 'S' WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND COD_ITEM = :CODITEM AND UNID_ITEM = :UNIDITEM");
            queFilhos.setNamedParameter("CODEMP", reg1200.asBigDecimal("CODEMP"));
            queFilhos.setNamedParameter("REFERENCIA", reg1200.asTimestamp("REFERENCIA"));
            queFilhos.setNamedParameter("CODITEM", reg1200.asBigDecimal("COD_ITEM"));
            queFilhos.setNamedParameter("UNIDITEM", reg1200.asString("UNID_ITEM"));
            queFilhos.executeUpdate();

        } finally {
            // Runs on success and failure alike; if the first UPDATE throws, the second never
            // runs.
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
