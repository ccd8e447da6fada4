/*
 * Deletes rows older than 45 days from two statistics tables: TSISESSAOITERACAO, aged by
 * DHULTATIVIDADE, and TSIESTATSERVICO, aged by DTACESSO. onTime gets one JdbcWrapper and runs both
 * purges in sequence. Each purge counts the old rows, works out how many batches of 200 are
 * needed, and runs the same capped DELETE that many times. Exceptions inside the first purge are
 * caught there, so the second purge still runs.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class EstatisticaServicoCleannerJob implements ScheduledAction {
	/**
	 * Age threshold in days: a row qualifies when the absolute day difference between the database
	 * date and its timestamp exceeds this value.
	 */
	final private static int DIAS_RETROATIVOS_ESTATISTICA = 45;
	/**
	 * Row cap for each DELETE statement, and also the divisor used to compute how many batches to
	 * run.
	 */
	final private static int QTD_REGISTROS_PARA_DELETAR = 200;
	
	@Override
	public void onTime(ScheduledActionContext scheduledActionContext) {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		
		deleteTsiSessaoIteracao( jdbc );
		
		deleteTsiEstatServico( jdbc );		
	}

	/**
	 * Remove em lotes os registros de TSISESSAOITERACAO cuja DHULTATIVIDADE tem mais de DIAS_RETROATIVOS_ESTATISTICA dias.
	 */
	private void deleteTsiSessaoIteracao(JdbcWrapper jdbc) {
		NativeSql qryQtyRegs = null;
		ResultSet rsQtyRegs = null;
		
		try {
			qryQtyRegs = new NativeSql(jdbc);
			qryQtyRegs.appendSql("SELECT COUNT(1) AS qty FROM TSISESSAOITERACAO WHERE ABS(diffdays(dbdate(), DHULTATIVIDADE)) > :DIAS");
			qryQtyRegs.setNamedParameter("DIAS", DIAS_RETROATIVOS_ESTATISTICA);

			rsQtyRegs = qryQtyRegs.executeQuery();
			if(rsQtyRegs.next()) {
				// Batch sizing only goes ahead when a count was read; a zero count is turned into
				// zero delete runs further below.
				if(rsQtyRegs.getBigDecimal("qty") != null) {
					NativeSql qryDel = new NativeSql(jdbc);
					
					// dialeto 0: Oracle, limita o lote com ROWNUM
					if( jdbc.getDialect() == 0 ) {
						qryDel.appendSql( "DELETE FROM TSISESSAOITERACAO WHERE ROWNUM <= :QTYTODEL AND ABS(diffdays(dbdate(), DHULTATIVIDADE)) > :DIAS" );
					}
					else {
						// Other dialects cap the batch with the TOP(n) form instead of ROWNUM.
						qryDel.appendSql( "DELETE TOP(:QTYTODEL) FROM TSISESSAOITERACAO WHERE ABS(diffdays(dbdate(), DHULTATIVIDADE)) > :DIAS" );
					}
						
					qryDel.setNamedParameter("QTYTODEL", QTD_REGISTROS_PARA_DELETAR);
					qryDel.setNamedParameter("DIAS", DIAS_RETROATIVOS_ESTATISTICA);

					BigDecimal qtyRegs = rsQtyRegs.getBigDecimal("qty");
					BigDecimal qtyToDel = new BigDecimal( QTD_REGISTROS_PARA_DELETAR );
					
					// The number of runs is the old-row count divided by 200, rounded up (divide
					// with rounding mode 2, then ceiling). For example, 450 rows give 2.25, so 3
					// deletes run; 0 rows give no runs.
					int quantasVezesDeveExecutar = BigDecimal.ZERO.compareTo( BigDecimalUtil.getValueOrZero( qtyRegs ) ) == 0 ? 0 : qtyRegs.divide( qtyToDel, 2 ).setScale( 0, RoundingMode.CEILING ).intValue();
					
					// Rows are removed in capped batches instead of one unbounded DELETE. The same
					// query is reused because each run deletes up to 200 of the rows that still
					// match the age condition.
					for(int i = 0; i < quantasVezesDeveExecutar; i++) {
						qryDel.executeUpdate();
						// Yielding between batches lets other threads run during a long purge.
						Thread.yield();
					}
					
					NativeSql.releaseResources( qryDel );
																									
				}
			}	
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources( qryQtyRegs );
		}
	}	
	
	/**
	 * Remove em lotes os registros de TSIESTATSERVICO cujo DTACESSO tem mais de DIAS_RETROATIVOS_ESTATISTICA dias.
	 */
	private void deleteTsiEstatServico(JdbcWrapper jdbc) {
		NativeSql qryQtyRegs = null;
		ResultSet rsQtyRegs = null;
		
		try {
			qryQtyRegs = new NativeSql(jdbc);
			qryQtyRegs.appendSql("SELECT COUNT(1) AS qty FROM TSIESTATSERVICO WHERE ABS(diffdays(dbdate(), DTACESSO)) > :DIAS");
			qryQtyRegs.setNamedParameter("DIAS", DIAS_RETROATIVOS_ESTATISTICA);

			rsQtyRegs = qryQtyRegs.executeQuery();
			if(rsQtyRegs.next()) {
				if(rsQtyRegs.getBigDecimal("qty") != null) {
					NativeSql qryDel = new NativeSql(jdbc);
										
					// dialeto 0: Oracle, limita o lote com ROWNUM
					if( jdbc.getDialect() == 0 ) {
						qryDel.appendSql( "DELETE FROM TSIESTATSERVICO WHERE ROWNUM <= :QTYTODEL AND ABS(diffdays(dbdate(), DTACESSO)) > :DIAS" );
					}
					else {
						qryDel.appendSql( "DELETE TOP(:QTYTODEL) FROM TSIESTATSERVICO WHERE ABS(diffdays(dbdate(), DTACESSO)) > :DIAS" );
					}

					qryDel.setNamedParameter("QTYTODEL", QTD_REGISTROS_PARA_DELETAR);
					qryDel.setNamedParameter("DIAS", DIAS_RETROATIVOS_ESTATISTICA);

					BigDecimal qtyRegs = rsQtyRegs.getBigDecimal("qty");
					BigDecimal qtyToDel = new BigDecimal( QTD_REGISTROS_PARA_DELETAR );
					
					int quantasVezesDeveExecutar = BigDecimal.ZERO.compareTo( BigDecimalUtil.getValueOrZero( qtyRegs ) ) == 0 ? 0 : qtyRegs.divide( qtyToDel, 2 ).setScale( 0, RoundingMode.CEILING ).intValue();
					
					for(int i = 0; i < quantasVezesDeveExecutar; i++) {
						qryDel.executeUpdate();
						Thread.yield();
					}

					NativeSql.releaseResources( qryDel );
														
				}
			}	
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources( qryQtyRegs );
		}
	}	
}
