/*
 * Handles changes to links between data-dictionary instances. Every insert, update or delete
 * broadcasts MODIFIED, and updates and deletes also restart the origin entity. Before a delete,
 * only links with ADICIONAL 'S' may go, and the link's foreign-key constraint is dropped from both
 * tables. After a delete, an additional child destination instance that no longer appears in any
 * link is removed.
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

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

public class LigacaoDynamicListener extends PersistenceEventAdapter {
	public void afterDelete(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
		
		DynamicVO ligacaoVO = (DynamicVO) event.getVo();		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DataDictionaryUtils.restartEntity((BigDecimal) ligacaoVO.getProperty("NUINSTORIG"));
		
		StringBuffer where = new StringBuffer();
		where.append(" this.NUINSTANCIA = ? AND");
		where.append(" this.NUINSTANCIAPAI IS NOT NULL AND");
		where.append(" this.ADICIONAL = 'S' AND");
		where.append(" NOT EXISTS(SELECT 1 FROM TDDLIG LIG WHERE LIG.NUINSTORIG = this.NUINSTANCIA OR LIG.NUINSTDEST = this.NUINSTANCIA)"); 
		
		// The destination instance qualifies only if it has a parent, is flagged ADICIONAL 'S',
		// and appears in no TDDLIG row as origin or destination.
		FinderWrapper instanciaFinder = new FinderWrapper("Instancia", where.toString(), new Object[]{(BigDecimal) ligacaoVO.getProperty("NUINSTDEST")});
		Collection instancia = dwfEntityFacade.findByDynamicFinder(instanciaFinder);
		
		if (!instancia.isEmpty()) {
			PersistentLocalEntity instanciaDestinoEntity = (PersistentLocalEntity)instancia.iterator().next();

			instanciaDestinoEntity.remove();
		}
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	    DynamicVO ligacaoVO = (DynamicVO) event.getVo();
	    DataDictionaryUtils.restartEntity((BigDecimal) ligacaoVO.getProperty("NUINSTORIG"));
		fireBroadcastEvent(event);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO ligacaoVO = (DynamicVO) event.getVo();
		// A link whose ADICIONAL is not 'S', null included, cannot be deleted, and the exception
		// stops the delete before any constraint is touched.
		if (!"S".equals(ligacaoVO.getProperty("ADICIONAL")))
			throw new MGEModelException("Somente as ligações personalizadas podem ser removidas.");
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
		
		// Remove as constraints criadas dinamicamente para a ligacao
		StringBuffer queryBuf = new StringBuffer();
		// Fetches the origin and destination table names. The LEFT JOINs keep the row when an
		// instance is missing, and that name is then null.
		queryBuf.append("SELECT INSORIG.NOMETAB, INSDEST.NOMETAB ");
		queryBuf.append("FROM ");
		queryBuf.append("\tTDDLIG LIG ");
		queryBuf.append("\tLEFT JOIN TDDINS INSORIG ON(INSORIG.NUINSTANCIA = LIG.NUINSTORIG) ");
		queryBuf.append("\tLEFT JOIN TDDINS INSDEST ON(INSDEST.NUINSTANCIA = LIG.NUINSTDEST) ");
		queryBuf.append("WHERE ");
		queryBuf.append("\tLIG.NUINSTORIG = ? AND ");
		queryBuf.append("\tLIG.NUINSTDEST = ?");
		
		PreparedStatement pstm = jdbc.getPreparedStatement(queryBuf.toString());
		pstm.setBigDecimal(1, (BigDecimal) ligacaoVO.getProperty("NUINSTORIG"));
		pstm.setBigDecimal(2, (BigDecimal) ligacaoVO.getProperty("NUINSTDEST"));
		
		ResultSet rs = pstm.executeQuery();
		if (rs.next()) {
			String nomeTabelaOrigem = rs.getString(1);
			String nomeTabelaDestino = rs.getString(2);
			
			// The same constraint name, NOMELIGACAO, is dropped from both tables; when no link row
			// is found, nothing is dropped.
			DataDictionaryUtils.removerConstraintFK((String) ligacaoVO.getProperty("NOMELIGACAO"), nomeTabelaOrigem);
			DataDictionaryUtils.removerConstraintFK((String) ligacaoVO.getProperty("NOMELIGACAO"), nomeTabelaDestino);
		}
	}

	private void fireBroadcastEvent(PersistenceEvent event) {
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}
}
