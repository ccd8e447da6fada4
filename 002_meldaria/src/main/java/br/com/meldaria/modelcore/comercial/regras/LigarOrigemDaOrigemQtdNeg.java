/*
 * Before a header update, when its operation type has LIGORIGORIG set, this note's TGFVAR links
 * are carried one level further back, to the origins of its origins. The note's own links with a
 * positive QTDATENDIDA are read first, and their total becomes the amount to distribute. Then, for
 * each linked origin item, that item's own links are read, and new CompraVendavariosPedido rows
 * tie this note's item to the earlier notes with negative quantities. Distribution stops once the
 * total is used up.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 public class LigarOrigemDaOrigemQtdNeg extends RegraAdapter {
	private static final long serialVersionUID = 1L;
		
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{  
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		
		// Without the LIGORIGORIG flag on the operation type, nothing is read or written.
		if(!cabVO.asBoolean("TipoOperacao.LIGORIGORIG")) 
			return;
			
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		JdbcWrapper jdbc = null;
		NativeSql queryDevol = null;
		NativeSql queryNotasOrig = null;
		ResultSet rsetDevol = null;
		ResultSet rsetNotasOrig = null;
		
		try 
		{
			jdbc = dwf.getJdbcWrapper();
			
			queryDevol = new NativeSql(jdbc);
			
			queryDevol.appendSql("  SELECT VARD.NUNOTAORIG ");
			queryDevol.appendSql("      , VARD.SEQUENCIAORIG ");
			queryDevol.appendSql("      , VARD.QTDATENDIDA ");
			queryDevol.appendSql("      , VARD.SEQUENCIA ");
			queryDevol.appendSql("   FROM TGFVAR VARD ");
			queryDevol.appendSql("  WHERE VARD.NUNOTA = :NUNOTA  ");
			queryDevol.appendSql("    AND VARD.NUNOTA <> VARD.NUNOTAORIG  ");
			queryDevol.appendSql("    AND VARD.QTDATENDIDA > 0 ");
			
			// The per-item query is built once with reused statements and run again with a new
			// NUNOTA and SEQUENCIA for each linked origin item. ORDER BY NUNOTAORIG DESC puts
			// newer origins first.
			queryNotasOrig = new NativeSql(jdbc);
			
			queryNotasOrig.appendSql("  SELECT VAR.NUNOTA ");
			queryNotasOrig.appendSql("      , VAR.SEQUENCIA ");
			queryNotasOrig.appendSql(" \t , VAR.NUNOTAORIG ");
			queryNotasOrig.appendSql(" \t , VAR.SEQUENCIAORIG ");
			queryNotasOrig.appendSql(" \t , VAR.QTDATENDIDA ");
			queryNotasOrig.appendSql("   FROM TGFVAR VAR ");
			queryNotasOrig.appendSql("  WHERE VAR.NUNOTA = :NUNOTA ");
			queryNotasOrig.appendSql("    AND VAR.SEQUENCIA = :SEQUENCIA ");
			queryNotasOrig.appendSql("    AND VAR.NUNOTA <> VAR.NUNOTAORIG  ");
			queryNotasOrig.appendSql("    AND VAR.QTDATENDIDA > 0  ");
			queryNotasOrig.appendSql("    ORDER BY VAR.NUNOTAORIG DESC ");
			queryNotasOrig.setReuseStatements(true);		
			
			BigDecimal saldo = BigDecimal.ZERO;	
			BigDecimal saldoBruto = BigDecimal.ZERO;	
			BigDecimal qtdDevolvida = null;
			BigDecimal qtdAtendida = null;
			List<Map<String, Object>> rowsDevol = new ArrayList<Map<String,Object>>();
						
			queryDevol.setNamedParameter("NUNOTA", nuNota);						
						
			rsetDevol = queryDevol.executeQuery();
		
			// The rows are copied into a list and the first result set is closed before any
			// per-item query runs.
			while(rsetDevol.next()) {
						
				Map<String, Object> rowDevol = new HashMap<String, Object>();
								
				rowDevol.put("NUNOTAORIG", rsetDevol.getBigDecimal("NUNOTAORIG"));		
				rowDevol.put("SEQUENCIAORIG", rsetDevol.getBigDecimal("SEQUENCIAORIG"));
				rowDevol.put("QTDATENDIDA", rsetDevol.getBigDecimal("QTDATENDIDA"));
				rowDevol.put("SEQUENCIA", rsetDevol.getBigDecimal("SEQUENCIA"));
							
				rowsDevol.add(rowDevol);
			}		
			
			JdbcUtils.closeResultSet(rsetDevol);
			NativeSql.releaseResources(queryDevol);
			
			// saldoBruto is the sum of QTDATENDIDA over all of this note's links, with nulls taken
			// as zero.
			for (Map<String, Object> rowDevol : rowsDevol) {
				saldoBruto = saldoBruto.add(BigDecimalUtil.getValueOrZero((BigDecimal) rowDevol.get("QTDATENDIDA")));
			}				
			
			for (Map<String, Object> rowDevol : rowsDevol) {
				
				queryNotasOrig.setNamedParameter("NUNOTA", rowDevol.get("NUNOTAORIG"));
				queryNotasOrig.setNamedParameter("SEQUENCIA", rowDevol.get("SEQUENCIAORIG"));
								
				rsetNotasOrig = queryNotasOrig.executeQuery();
				
				qtdDevolvida = BigDecimalUtil.getValueOrZero((BigDecimal) rowDevol.get("QTDATENDIDA"));
				
			    // Each origin link consumes from qtdDevolvida. If the remainder exceeds the link's
			    // QTDATENDIDA, the whole link quantity is used and the rest is carried on;
			    // otherwise the remainder is used. With one link of 10 and origin links of 6 and
			    // then 8, the rows are written as -6 and -4, and saldoBruto goes from 10 to 4 to
			    // 0, which ends the loop.
			    while (rsetNotasOrig.next() && saldoBruto.compareTo(BigDecimal.ZERO) > 0 ) {
			    	
			            saldo = qtdDevolvida.subtract(BigDecimalUtil.getValueOrZero(rsetNotasOrig.getBigDecimal("QTDATENDIDA")));
			                             				            			            	
			            if (saldo.compareTo(BigDecimal.ZERO) > 0) {
			                qtdAtendida = BigDecimalUtil.getValueOrZero(rsetNotasOrig.getBigDecimal("QTDATENDIDA"));
			                qtdDevolvida = saldo;
			            } else {
			                qtdAtendida = qtdDevolvida;
			            }
			            
			            DynamicVO varVO = (DynamicVO)dwf.getDefaultValueObjectInstance("CompraVendavariosPedido");
			                            
			    		// The new link keeps this note and the sequence of the item being linked,
			    		// and it points at the origin row's own origin.
			    		varVO.setProperty("NUNOTA", nuNota);
			    		varVO.setProperty("SEQUENCIA", rowDevol.get("SEQUENCIA"));
			    		varVO.setProperty("NUNOTAORIG", rsetNotasOrig.getBigDecimal("NUNOTAORIG"));
			    		varVO.setProperty("SEQUENCIAORIG", rsetNotasOrig.getBigDecimal("SEQUENCIAORIG"));
			    		// Ligação com a origem da origem grava a quantidade atendida negativa
			    		varVO.setProperty("QTDATENDIDA", qtdAtendida.negate());
			    				    							    								
		        		dwf.createEntity("CompraVendavariosPedido", (EntityVO)varVO);	        		
			
			            saldoBruto = saldoBruto.subtract(qtdAtendida);
			    }
			
			    // When the total is used up, the outer loop stops; otherwise the current result
			    // set is closed before the next origin item is queried.
			    if(saldoBruto.compareTo(BigDecimal.ZERO) <= 0) {			    	
			    	break;
			    } else {
			    	JdbcUtils.closeResultSet(rsetNotasOrig);
			    }	    			    
			}
						
			NativeSql.releaseResources(queryNotasOrig);	
					
		} 
		finally
		{
			// The result sets, queries and session are released in finally, so a failing query or
			// insert does not leave them open.
			JdbcUtils.closeResultSet(rsetDevol);
			JdbcUtils.closeResultSet(rsetNotasOrig);
			NativeSql.releaseResources(queryDevol);
			NativeSql.releaseResources(queryNotasOrig);	        		
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
}
