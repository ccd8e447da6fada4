/*
 * Rejects inserting or updating a record whose NUNOTA and SEQUENCIA pair already appears in
 * TGFDRCSTAJUSTE. Both hooks pass the event's value object to one validation method. That method
 * opens its own JDBC session from the DWF facade and queries the table. It throws a registered
 * error naming the conflicting sequences when a row is found, and otherwise sets DIGITADO to "S"
 * before the save goes on.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

/**
 * <b>Classe:</b> br.com.meldaria.modelcore.dwfdata.listeners.tgf.AjusteSeqFiscalNotasEntradaListener
 * 
 * <p>
 * <b>Descricao:</b>	Listener que evita a vinculação de um item de nota com mais de uma
 * 						sequência fiscal (Substituição Tributária), consultando TGFDRCSTAJUSTE.
 * </p>
 *
 */
public class AjusteSeqFiscalNotasEntradaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		this.validarSequenciaFiscal( (DynamicVO) event.getVo() );

	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		this.validarSequenciaFiscal( (DynamicVO) event.getVo() );

	}

	/**
	 * Any row with the same NUNOTA and SEQUENCIA counts as a conflict, whatever its
	 * SEQUENCIAFISCAL. The session comes from the facade and not from the event, so this method
	 * must close it itself in the finally block.
	 */
	private void validarSequenciaFiscal(DynamicVO ajuSeqFisNotaEntVO) throws Exception {
	
		EntityFacade dwfEntityFacadeFactory = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try {
			jdbc = dwfEntityFacadeFactory.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SEQUENCIAFISCAL, SEQUENCIA " +
						  "FROM TGFDRCSTAJUSTE " +
						  "WHERE NUNOTA = :NUNOTA " +
						  "AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("NUNOTA", ajuSeqFisNotaEntVO.asBigDecimal("NUNOTA") );
			sql.setNamedParameter("SEQUENCIA", ajuSeqFisNotaEntVO.asBigDecimal("SEQUENCIA") );

			rset = sql.executeQuery();
			
			// One matching row is enough, and the message reads both columns from that first row;
			// for example item 3 already tied to fiscal sequence 7 names both numbers.
			if(rset.next()){
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E06759",
						new Exception("Sequência: "+ rset.getBigDecimal("SEQUENCIA") +
								", do item da nota já está vinculada na sequência fiscal: "+ rset.getBigDecimal("SEQUENCIAFISCAL")));
			}
			
			// Reached only when no row matched, so DIGITADO is set only on records that passed the
			// check.
			ajuSeqFisNotaEntVO.setProperty("DIGITADO", "S");

		}finally {
			// The result set is closed before the session it came from, and both calls run even
			// when the conflict error was thrown.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}		
}
