/*
 * Keeps link records between instances consistent with the data dictionary and notifies other
 * components through a MODIFIED broadcast after every insert, update and delete. Before a delete,
 * beforeDelete lets only links with ADICIONAL = 'S' through and drops the foreign-key constraint
 * named after the link from both the origin and destination tables. After the delete, afterDelete
 * restarts the origin instance's entity and removes the destination instance if it is an
 * additional child that no remaining link references. An update restarts the origin entity and
 * then broadcasts.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

public class LigacaoDynamicListener extends PersistenceEventAdapter {
   @Override
   public void afterDelete(PersistenceEvent event)
		throws Exception {
      // The broadcast goes out before the origin entity is restarted and the destination is
      // cleaned up, so it fires even if that later work throws.
      fireBroadcastEvent(event);
      
      DynamicVO ligacaoVO = (DynamicVO)event.getVo();
      
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      
      // The deleted link belonged to its origin instance, so that instance's entity is restarted
      // through DataDictionaryUtils.
      DataDictionaryUtils.restartEntity((BigDecimal)ligacaoVO.getProperty("NUINSTORIG"));
      
      // The destination instance qualifies only if it has a parent, is flagged ADICIONAL = 'S' and
      // appears as neither origin nor destination in any TDDLIG row. This runs after the delete,
      // so the removed link no longer counts. If destination 20 was referenced only by this link,
      // it is removed. If any other link still points to or from 20, it stays.
      StringBuffer where = new StringBuffer();
      
      where.append(" this.NUINSTANCIA = ? AND");
      where.append(" this.NUINSTANCIAPAI IS NOT NULL AND");
      where.append(" this.ADICIONAL = 'S' AND");
      where.append(" NOT EXISTS(SELECT 1 FROM TDDLIG LIG WHERE LIG.NUINSTORIG = this.NUINSTANCIA OR LIG.NUINSTDEST = this.NUINSTANCIA)");

      FinderWrapper instanciaFinder = new FinderWrapper("Instancia", where.toString(), new Object[] { (BigDecimal)ligacaoVO.getProperty("NUINSTDEST") });
      
      Collection instancia = dwfEntityFacade.findByDynamicFinder(instanciaFinder);
      
      // An empty result leaves the destination instance in place. Otherwise only the first entity
      // returned is removed.
      if (!instancia.isEmpty()) {
    	  PersistentLocalEntity instanciaDestinoEntity = (PersistentLocalEntity)instancia.iterator().next();
    	  
    	  instanciaDestinoEntity.remove();
      }
   }
   
   @Override
   public void afterUpdate(PersistenceEvent event)
		throws Exception {
      
	  // Reinicia a entidade de origem da ligação.
	  DynamicVO ligacaoVO = (DynamicVO)event.getVo();
      // Here the origin entity is restarted before the broadcast, so listeners see the refreshed
      // entity.
      DataDictionaryUtils.restartEntity((BigDecimal)ligacaoVO.getProperty("NUINSTORIG"));

	  fireBroadcastEvent(event);
   }
   
   @Override
   public void beforeDelete(PersistenceEvent event)
		throws Exception {
      DynamicVO ligacaoVO = (DynamicVO)event.getVo();

      // Any other value, including null, raises CORE_E02457 before a session is opened or a
      // constraint is touched.
      if (!"S".equals(ligacaoVO.getProperty("ADICIONAL"))) {
   	     throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02457", new MGEModelException("Somente as ligações personalizadas podem ser removidas."));
      }

      JdbcWrapper jdbc = event.getJdbcWrapper();

      jdbc.openSession();

      StringBuffer queryBuf = new StringBuffer();

      // The LEFT JOINs make a missing instance give a null table name rather than drop the row.
      queryBuf.append("SELECT INSORIG.NOMETAB, INSDEST.NOMETAB ");
      queryBuf.append("FROM ");
      queryBuf.append("\tTDDLIG LIG ");
      queryBuf.append("\tLEFT JOIN TDDINS INSORIG ON(INSORIG.NUINSTANCIA = LIG.NUINSTORIG) ");
      queryBuf.append("\tLEFT JOIN TDDINS INSDEST ON(INSDEST.NUINSTANCIA = LIG.NUINSTDEST) ");
      queryBuf.append("WHERE ");
      queryBuf.append("\tLIG.NUINSTORIG = ? AND ");
      queryBuf.append("\tLIG.NUINSTDEST = ?");

      PreparedStatement pstm = jdbc.getPreparedStatement(queryBuf.toString());
      pstm.setBigDecimal(1, (BigDecimal)ligacaoVO.getProperty("NUINSTORIG"));
      pstm.setBigDecimal(2, (BigDecimal)ligacaoVO.getProperty("NUINSTDEST"));

      ResultSet rs = pstm.executeQuery();

      // If no TDDLIG row matches the origin/destination pair, no constraint is dropped.
      if (rs.next()) {
		 String nomeTabelaOrigem = rs.getString(1);
		 String nomeTabelaDestino = rs.getString(2);

		 // The constraint name comes from NOMELIGACAO, and removal is attempted on both the origin
		 // and destination tables.
		 DataDictionaryUtils.removerConstraintFK((String)ligacaoVO.getProperty("NOMELIGACAO"), nomeTabelaOrigem);
		 DataDictionaryUtils.removerConstraintFK((String)ligacaoVO.getProperty("NOMELIGACAO"), nomeTabelaDestino);
      } 
   }

   /**
    * Sends MODIFIED with no payload through the broadcaster singleton.
    */
   private void fireBroadcastEvent(PersistenceEvent event) {
	  EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
   }

   @Override
   public void afterInsert(PersistenceEvent event) throws Exception {
	   fireBroadcastEvent(event);
   }
}
