/*
 * Queues freight data for invoice headers (TGFCAB) and writes it back in one batched UPDATE, and
 * syncs the PENDENTE flag of linked freight orders. Callers first fill the queue through either
 * addDadosFreteNota overload, then call atualizarDadosFreteNota. That method adds to each queued
 * freight value the sum held in TGFFNF for the same NUNOTA, read by getValorFreteAtualizado.
 * atualizarPendentePedidoFrete finds the freight orders (NUPEDFRETE) of a set of notes, via
 * getPedidosFrete, whose status needs changing, then updates their items through
 * atualizarPedidoFrete. Every query opens and closes its own JdbcWrapper session.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

public class AtualizacaoDadosFreteHelper {
	private EntityFacade dwfEntityFacade = null;
	
	/**
	 * Pending updates, filled by addDadosFreteNota and read by atualizarDadosFreteNota; nothing in
	 * this class removes entries, so they stay queued after an update runs.
	 */
	private List<DadosFreteNota> lisDadosFreteNotas = new ArrayList<DadosFreteNota>();
	
	public AtualizacaoDadosFreteHelper(EntityFacade dwfEntityFacade) {
		this.dwfEntityFacade = dwfEntityFacade;
	}
	
	public void atualizarDadosFreteNota() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql updFreteNota = null;
		
		try {
			// With an empty queue no session is opened and the parameter conflict below is not
			// checked.
			if (!lisDadosFreteNotas.isEmpty()) {				
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				
				String paramCampoAdicionalParaFrete = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("mgecom.campo.adicional.para.gravar.calculo.frete"));
				boolean paramAquisicaoServFreteIncluso = MGECoreParameter.getParameterAsBoolean("mgecom.aquisicao.servico.frete.com.frete.incluso");
				boolean isRatExtNotaFrInc = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
				boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
				boolean altVlrFrete = MGECoreParameter.getParameterAsBoolean("mgecom.import.nao.alt.vlrfrete");
				boolean isCampoAdicional = false;
				
				// CAMPOCALCFRETE and AQSERVFRETINC pick different SET clauses below, so having
				// both set is rejected before any SQL is built.
				if (paramCampoAdicionalParaFrete != null && paramAquisicaoServFreteIncluso) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00920", new Exception("Os parâmetros CAMPOCALCFRETE e AQSERVFRETINC são incompatíveis."));
				}
				
				updFreteNota = new NativeSql(jdbc);
				// Each statement is reused and rows are sent in groups of 50; with 120 queued
				// notes, 20 rows remain after the full groups and are sent by flushBatchTail.
				updFreteNota.setReuseStatements(true);
				updFreteNota.setBatchUpdateSize(50);
				
				if (paramAquisicaoServFreteIncluso) {
					// In this mode the new value goes to FRETEVLRPAGO for CIF_FOB 'C' or 'R' with
					// TIPFRETE 'S', and VLRFRETE only changes when TIPFRETE is 'N'.
					updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN TIPFRETE <> 'N' OR (TIPFRETE = 'S' AND CIF_FOB IN('C','R')) THEN VLRFRETE ELSE :VLRFRETE END) ");
					updFreteNota.appendSql(" 			, FRETEVLRPAGO = (CASE WHEN TIPFRETE = 'S' AND CIF_FOB IN('C','R') THEN :VLRFRETE ELSE FRETEVLRPAGO END) ");
				} else if (paramCampoAdicionalParaFrete != null && DataDictionaryUtils.campoExisteEmTabela("TGFCAB", paramCampoAdicionalParaFrete)) {
					updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN NUPEDFRETE IS NOT NULL OR TIPFRETE <> 'N' THEN VLRFRETE ELSE :VLRFRETE END) ");
					updFreteNota.appendSql(" 			, " + paramCampoAdicionalParaFrete + " = (CASE WHEN NUPEDFRETE IS NOT NULL THEN :" + paramCampoAdicionalParaFrete + " ELSE " + paramCampoAdicionalParaFrete + " END) ");
					isCampoAdicional = true;
				} else {
					updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN TIPFRETE <> 'N' THEN VLRFRETE ELSE :VLRFRETE END) ");
				}
				
				if (isRatExtNotaFrInc) {
					updFreteNota.appendSql(" 			, VLRFRETETOTAL = (CASE WHEN TIPFRETE <> 'N' THEN VLRFRETE ELSE 0 END + :VLRFRETE) ");
				}
				
				// Every optional SET clause has a matching bind in the loop under the same
				// condition; changing one without the other leaves a named parameter unbound or
				// unused.
				if (!altVlrFrete) {
					// NULLVALUE keeps the stored due date when a null date is bound.
					updFreteNota.appendSql(" 			, VENCFRETE = (NULLVALUE(:VENCFRETE, VENCFRETE))");
				}
				
				if (isRatICMSFretCTE && !altVlrFrete) {
					updFreteNota.appendSql(" 			, BASEICMSFRETE = :BASEICMSFRETE, ICMSFRETE = :ICMSFRETE");
				}
				
				updFreteNota.appendSql(" WHERE NUNOTA = :NUNOTA");
				
				BigDecimal vlrFrete = null;
				
				for (DadosFreteNota doc : lisDadosFreteNotas) {
					// The queued value plus the TGFFNF total; e.g. 10.00 queued and 5.50 in TGFFNF
					// binds 15.50 to VLRFRETE (and to the additional column, if used).
					vlrFrete = doc.vlrFrete.add(getValorFreteAtualizado(doc.nuNota));
					
					if (isCampoAdicional) {
						updFreteNota.setNamedParameter(paramCampoAdicionalParaFrete, vlrFrete);
					}
					
					updFreteNota.setNamedParameter("VLRFRETE", vlrFrete);
					
					if (!altVlrFrete) {
						// A null date is bound as a typed DATE null so that NULLVALUE above falls
						// back to the current VENCFRETE.
						updFreteNota.setNamedParameter("VENCFRETE", ((doc.dtVencimento != null)?doc.dtVencimento:new NullParameter(Types.DATE)));
					}
					
					updFreteNota.setNamedParameter("NUNOTA", doc.nuNota);
					
					if (isRatICMSFretCTE && !altVlrFrete) {
						updFreteNota.setNamedParameter("BASEICMSFRETE", doc.baseIcmsFrete);
						updFreteNota.setNamedParameter("ICMSFRETE", doc.icmsFrete);
					}
					
					updFreteNota.addBatch();
				}
				
				// Sends the last group that did not reach the batch size of 50.
				updFreteNota.flushBatchTail();
			}
		} finally {
			NativeSql.releaseResources(updFreteNota);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Sets every item of each matching freight order to the given pendente value; orders already
	 * at that value are skipped by the query.
	 */
	public void atualizarPendentePedidoFrete(List<BigDecimal> notas, String pendente) throws Exception {
		List<BigDecimal> pedidosFrete = getPedidosFrete(notas, pendente);
		
		for (BigDecimal nunota : pedidosFrete) {
			atualizarPedidoFrete(nunota, pendente);
		}
	}
	
	/**
	 * Returns each distinct NUPEDFRETE referenced by the given notes whose order header has a
	 * PENDENTE different from the requested one.
	 */
	private List<BigDecimal> getPedidosFrete(List<BigDecimal> notas, String pendente) throws Exception {
		List<BigDecimal> pedidosFrete = new ArrayList<BigDecimal>();
		JdbcWrapper jdbc = null;
		NativeSql sqlPedidoFrete = null;
		ResultSet rsetPedidoFrete = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sqlPedidoFrete = new NativeSql(jdbc);
			sqlPedidoFrete.appendSql(" SELECT NUPEDFRETE ");
			sqlPedidoFrete.appendSql(" FROM TGFCAB ");
			sqlPedidoFrete.appendSql(" WHERE /*NOTAS*/ ");
			sqlPedidoFrete.appendSql("   AND NULLVALUE(NUPEDFRETE, 0) <> 0 ");
			sqlPedidoFrete.appendSql("   AND EXISTS(SELECT 1 ");
			sqlPedidoFrete.appendSql("			   	     FROM TGFCAB C");
			sqlPedidoFrete.appendSql("		 			WHERE C.NUNOTA = TGFCAB.NUPEDFRETE ");
			sqlPedidoFrete.appendSql("		 			  AND C.PENDENTE <> :PENDENTE");
			// When the target is not 'N', the order also qualifies only if no note pointing to it
			// has freight rows in TGFFNF.
			sqlPedidoFrete.appendSql("		 			  AND (:PENDENTE = 'N' OR NOT EXISTS(SELECT 1 ");
			sqlPedidoFrete.appendSql("												 	  FROM TGFFNF FNF");
			sqlPedidoFrete.appendSql("												 	       INNER JOIN TGFCAB CAB ON CAB.NUNOTA = FNF.NUNOTA ");
			sqlPedidoFrete.appendSql("												 	 	  WHERE CAB.NUPEDFRETE = C.NUNOTA) ))");
			sqlPedidoFrete.appendSql(" GROUP BY NUPEDFRETE");
			
			// The NUNOTA IN clause built from notas replaces the placeholder, completing the WHERE
			// before the AND conditions.
			StringUtils.replaceString("/*NOTAS*/", SQLUtils.buildINClauseByValues("NUNOTA", notas), sqlPedidoFrete.getSqlBuf(), false);
			sqlPedidoFrete.setNamedParameter("PENDENTE", pendente);
			
			rsetPedidoFrete = sqlPedidoFrete.executeQuery();
			
			while (rsetPedidoFrete.next()) {
				pedidosFrete.add(rsetPedidoFrete.getBigDecimal("NUPEDFRETE"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetPedidoFrete);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return pedidosFrete;
	}
	
	public void atualizarPedidoFrete(BigDecimal nuPedFrete, String pendente) throws Exception {
	    FinderWrapper finderItens = null;
	    Collection<PersistentLocalEntity> itensEntity = null;
	    DynamicVO itemVO = null;
	    
	    try {
	        // Loads the order's items, since the flag is written on each ItemNota rather than on
	        // the header.
	        finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuPedFrete });
	        itensEntity = dwfEntityFacade.findByDynamicFinder(finderItens);
	        
	        if (!itensEntity.isEmpty()) {
	            for (PersistentLocalEntity itemEntity : itensEntity) {
	                itemVO = (DynamicVO)itemEntity.getValueObject();
	                itemVO.setProperty("PENDENTE", pendente);
	                // The changed value object must be written back to the entity for the new
	                // PENDENTE to take effect.
	                itemEntity.setValueObject((EntityVO)itemVO);
	            }
	        }
	    } catch (FinderException e) {
	        // Se não encontrar o pedido de frete, não faz nada.
	    }
	}
	
	/**
	 * Sums VLRFRETE of all TGFFNF rows for the note; with no rows SUM gives a null, which is
	 * passed through getValueOrZero.
	 */
	public BigDecimal getValorFreteAtualizado(BigDecimal nuNota) throws Exception {
		BigDecimal vlrFrete = BigDecimal.ZERO;
		JdbcWrapper jdbc = null;
		NativeSql sqlVlrFrete = null;
		ResultSet rsetVlrFrete = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sqlVlrFrete = new NativeSql(jdbc);
			sqlVlrFrete.appendSql(" SELECT SUM(NULLVALUE(VLRFRETE, 0)) AS VLRFRETE ");
			sqlVlrFrete.appendSql(" FROM TGFFNF ");
			sqlVlrFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
			
			sqlVlrFrete.setNamedParameter("NUNOTA", nuNota);
			
			rsetVlrFrete = sqlVlrFrete.executeQuery();
			
			if (rsetVlrFrete.next()) {
				vlrFrete = BigDecimalUtil.getValueOrZero(rsetVlrFrete.getBigDecimal("VLRFRETE"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetVlrFrete);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return vlrFrete;
	}
	
	/**
	 * Queues each note with no due date and zero values, so the update binds only the TGFFNF total
	 * as freight and keeps the stored due date; a null or empty list queues nothing.
	 */
	public void addDadosFreteNota(List<BigDecimal> lisNotas) {
		if ((lisNotas != null) && !lisNotas.isEmpty()) {			
			for (BigDecimal nuNota : lisNotas) {
				lisDadosFreteNotas.add(new DadosFreteNota(nuNota, null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
			}
		}
	}
	
	/**
	 * Queues one note with explicit values; base and ICMS are bound only when ICMS apportionment
	 * is on and mgecom.import.nao.alt.vlrfrete is off.
	 */
	public void addDadosFreteNota(BigDecimal nuNota, Timestamp dtVencimento, BigDecimal vlrFrete, BigDecimal baseIcmsFrete, BigDecimal icmsFrete) {
		lisDadosFreteNotas.add(new DadosFreteNota(nuNota, dtVencimento, vlrFrete, baseIcmsFrete, icmsFrete));
	}
}
