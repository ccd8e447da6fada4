/*
 * Caps the unloading terminals of one MDF-e at five. Before a row is inserted, it opens a session
 * and counts the rows of TGFTERDESC with the same NUVIAG and SEQMDFE as the new row. It refuses
 * the insert with a registered error once five exist. The Jape session and the JDBC wrapper
 * session are closed in the finally block on both the normal and the exception path.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class TerminalDescarregamentoMDFEListener extends PersistenceEventAdapter {
  
  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO vo = (DynamicVO) event.getVo();
    
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    
    try {
      hnd = JapeSession.open();
      
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbc = dwfEntityFacade.getJdbcWrapper();

      jdbc.openSession();

      NativeSql sqlTermDesc = new NativeSql(jdbc);

      sqlTermDesc.appendSql(" SELECT COUNT(CODTERMDESC) AS QTDMOT ");
      sqlTermDesc.appendSql(" FROM TGFTERDESC ");
      sqlTermDesc.appendSql(" WHERE NUVIAG = :NUVIAG ");
      sqlTermDesc.appendSql(" AND SEQMDFE = :SEQMDFE ");

      sqlTermDesc.cleanParameters();

      sqlTermDesc.setNamedParameter("NUVIAG", vo.asBigDecimal("NUVIAG"));
      sqlTermDesc.setNamedParameter("SEQMDFE", vo.asBigDecimal("SEQMDFE"));

      ResultSet rsTermDesc = sqlTermDesc.executeQuery();

      if (rsTermDesc.next()) {
        // The count excludes the row being inserted. With 4 existing terminals the insert passes
        // and the MDF-e ends with 5; with 5 existing, the attempt to add a sixth throws.
        if (rsTermDesc.getInt("QTDMOT") >= 5) {
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02277", new Exception("São permitidos somente 5 terminais de descarregamento no MDF-e."));
        }
      }
      rsTermDesc.close();
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
