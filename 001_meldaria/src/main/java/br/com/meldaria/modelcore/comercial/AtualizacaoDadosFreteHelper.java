/*
 * Queues freight data per invoice in memory, then writes it into TGFCAB with one batched UPDATE.
 * Each queued amount is increased by the freight already summed from TGFFNF for that invoice.
 * System parameters decide which columns the UPDATE sets, so the statement text is built once and
 * then bound per invoice. Separately, it finds the freight orders (NUPEDFRETE) linked to given
 * invoices and sets a pending flag on their items through the entity layer. Callers queue entries
 * with addDadosFreteNota before calling atualizarDadosFreteNota.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

public class AtualizacaoDadosFreteHelper
{
	private EntityFacade dwfEntityFacade = null;
	/**
	 * Entries accumulate for the helper's lifetime; atualizarDadosFreteNota reads them but does
	 * not remove them.
	 */
	private List<DadosFreteNota> lisDadosFreteNotas = new ArrayList<DadosFreteNota>();
	
	public AtualizacaoDadosFreteHelper(EntityFacade dwfEntityFacade)
	{
		this.dwfEntityFacade = dwfEntityFacade;
	}
	
	public void atualizarDadosFreteNota() throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql updFreteNota = null;
		
		try
		{
			// With nothing queued no session is opened, and the finally block runs with both
			// resources still null.
			if (!lisDadosFreteNotas.isEmpty())
			{
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				
				String paramCampoAdicionalParaFrete = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.campo.adicional.para.gravar.calculo.frete"));
				boolean paramAquisicaoServFreteIncluso = MGECoreParameter.getParameterAsBoolean("mgecom.aquisicao.servico.frete.com.frete.incluso");
				boolean isRatExtNotaFrInc = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
				boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
				boolean isCampoAdicional = false;
				
				// The additional-column mode and the included-freight mode cannot be combined, so
				// this check runs before any SQL is built.
				if (paramCampoAdicionalParaFrete != null && paramAquisicaoServFreteIncluso)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00920", new Exception("Os par\u00e2metros CAMPOCALCFRETE e AQSERVFRETINC s\u00e3o incompat\u00edveis."));
				}
				
				updFreteNota = new NativeSql(jdbc);
				updFreteNota.setReuseStatements(true);
				updFreteNota.setBatchUpdateSize(50);
				
				if (paramAquisicaoServFreteIncluso)
				{
					// VLRFRETE is replaced only when TIPFRETE is 'N'; any other non-null TIPFRETE
					// keeps the stored value.
					updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN TIPFRETE <> 'N' OR (TIPFRETE = 'S' AND CIF_FOB IN('C','R')) THEN VLRFRETE ELSE :VLRFRETE END) ");
					// For included freight ('S') with CIF_FOB 'C' or 'R', the new amount goes to
					// FRETEVLRPAGO instead.
					updFreteNota.appendSql(" \t\t\t\t, FRETEVLRPAGO = (CASE WHEN TIPFRETE = 'S' AND CIF_FOB IN('C','R') THEN :VLRFRETE ELSE FRETEVLRPAGO END) ");
				}
				else if (paramCampoAdicionalParaFrete != null && DataDictionaryUtils.campoExisteEmTabela("TGFCAB", paramCampoAdicionalParaFrete))
				{
					// Reached only when the configured column exists in TGFCAB; otherwise the
					// plain UPDATE below is used. Notes linked to a freight order keep VLRFRETE.
					updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN NUPEDFRETE IS NOT NULL OR TIPFRETE <> 'N' THEN VLRFRETE ELSE :VLRFRETE END) ");
					// The column name is concatenated into the SQL and also used as the named
					// parameter, so the loop must bind it under that same name.
					updFreteNota.appendSql(" \t\t\t\t, " + paramCampoAdicionalParaFrete + " = (CASE WHEN NUPEDFRETE IS NOT NULL THEN :" + paramCampoAdicionalParaFrete + " ELSE " + paramCampoAdicionalParaFrete + " END) ");
					
					isCampoAdicional = true;
				}
				else
				{
					updFreteNota.appendSql(" UPDATE TGFCAB SET VLRFRETE = (CASE WHEN TIPFRETE <> 'N' THEN VLRFRETE ELSE :VLRFRETE END) ");
				}
				
				if (isRatExtNotaFrInc)
				{
					// Adds the new amount to the existing freight unless TIPFRETE is 'N'. Example:
					// TIPFRETE 'S', VLRFRETE 100, new amount 30 gives 130; with 'N' it gives 30.
					updFreteNota.appendSql(" \t\t\t\t, VLRFRETETOTAL = (CASE WHEN TIPFRETE <> 'N' THEN VLRFRETE ELSE 0 END + :VLRFRETE) ");
				}
                // A null due date keeps the stored VENCFRETE through NULLVALUE.
                updFreteNota.appendSql(" \t\t\t\t, VENCFRETE = (NULLVALUE(:VENCFRETE, VENCFRETE))");

				if (isRatICMSFretCTE)
				{
					updFreteNota.appendSql(" \t\t\t\t, BASEICMSFRETE = :BASEICMSFRETE, ICMSFRETE = :ICMSFRETE");
				}
				
				updFreteNota.appendSql(" WHERE NUNOTA = :NUNOTA");
				
				for (DadosFreteNota doc : lisDadosFreteNotas)
				{
					// Example: queued 50 plus TGFFNF rows of 20 and 10 gives 80. Entries queued by
					// the list overload start at zero, so they get the TGFFNF total alone. Each
					// call opens its own session.
					BigDecimal vlrFrete = doc.vlrFrete.add(getValorFreteAtualizado(doc.nuNota));

					if (isCampoAdicional)
					{
						// The same total is bound under the additional column's name and under
						// VLRFRETE.
						updFreteNota.setNamedParameter(paramCampoAdicionalParaFrete, vlrFrete);
					}
					
					updFreteNota.setNamedParameter("VLRFRETE", vlrFrete);
					// 91 = java.sql.Types.DATE
					updFreteNota.setNamedParameter("VENCFRETE", doc.dtVencimento != null ? doc.dtVencimento : new NullParameter(91));
					updFreteNota.setNamedParameter("NUNOTA", doc.nuNota);
					
					if (isRatICMSFretCTE)
					{
						updFreteNota.setNamedParameter("BASEICMSFRETE", doc.baseIcmsFrete);
						updFreteNota.setNamedParameter("ICMSFRETE", doc.icmsFrete);
					}
					
					
					// With a batch size of 50, rows are sent in groups. For example, 120 entries
					// go out as 50 and 50 here, and the last 20 go out at flushBatchTail.
					updFreteNota.addBatch();
				}

				updFreteNota.flushBatchTail();
			}
		}
		finally
		{
			// The statement is released before its session closes, also when binding or execution
			// throws.
			NativeSql.releaseResources(updFreteNota);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Runs in two steps: a query picks the freight orders, then each order's items are updated
	 * through the entity layer.
	 */
	public void atualizarPendentePedidoFrete(List<BigDecimal> notas, String pendente) throws Exception
	{
		List<BigDecimal> pedidosFrete = getPedidosFrete(notas, pendente);
		
		for (BigDecimal nunota : pedidosFrete)
		{
			atualizarPedidoFrete(nunota, pendente);
		}
	}
	
	private List<BigDecimal> getPedidosFrete(List<BigDecimal> notas, String pendente) throws Exception
	{
		List<BigDecimal> pedidosFrete = new ArrayList<BigDecimal>();
		JdbcWrapper jdbc = null;
		ResultSet rsetPedidoFrete = null;
		
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sqlPedidoFrete = new NativeSql(jdbc);
			
			sqlPedidoFrete.appendSql(" SELECT NUPEDFRETE ");
			sqlPedidoFrete.appendSql(" FROM TGFCAB ");
			// Placeholder replaced below with an IN clause over the given invoice numbers.
			sqlPedidoFrete.appendSql(" WHERE /*NOTAS*/ ");
			sqlPedidoFrete.appendSql("   AND NULLVALUE(NUPEDFRETE, 0) <> 0 ");
			sqlPedidoFrete.appendSql("   AND EXISTS(SELECT 1 ");
			sqlPedidoFrete.appendSql("\t\t   \t     FROM TGFCAB C");
			sqlPedidoFrete.appendSql("\t\t \t\t WHERE C.NUNOTA = TGFCAB.NUPEDFRETE ");
			// Only orders whose PENDENTE differs from the target are returned.
			sqlPedidoFrete.appendSql("\t\t \t\t   AND C.PENDENTE <> :PENDENTE");
			// When the target is not 'N', orders whose linked invoices still have TGFFNF rows are
			// excluded.
			sqlPedidoFrete.appendSql("\t\t \t\t   AND (:PENDENTE = 'N' OR NOT EXISTS(SELECT 1 ");
			sqlPedidoFrete.appendSql("\t\t\t\t\t\t\t\t\t\t\t\t\t  FROM TGFFNF FNF");
			sqlPedidoFrete.appendSql("\t\t\t\t\t\t\t\t\t\t\t\t\t       INNER JOIN TGFCAB CAB ON CAB.NUNOTA = FNF.NUNOTA ");
			sqlPedidoFrete.appendSql("\t\t\t\t\t\t\t\t\t\t\t\t\t  WHERE CAB.NUPEDFRETE = C.NUNOTA) ))");
			// Groups by order so that an order shared by several invoices is returned once.
			sqlPedidoFrete.appendSql(" GROUP BY NUPEDFRETE");
			
			StringUtils.replaceString("/*NOTAS*/", SQLUtils.buildINClauseByValues("NUNOTA", notas), sqlPedidoFrete.getSqlBuf(), false);
			
			sqlPedidoFrete.setNamedParameter("PENDENTE", pendente);
			rsetPedidoFrete = sqlPedidoFrete.executeQuery();
			
			while (rsetPedidoFrete.next())
			{
				pedidosFrete.add(rsetPedidoFrete.getBigDecimal("NUPEDFRETE"));
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetPedidoFrete);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return pedidosFrete;
	}
	
	/**
	 * A FinderException is swallowed, so an order whose items cannot be found is skipped without
	 * error.
	 */
	public void atualizarPedidoFrete(BigDecimal nuPedFrete, String pendente) throws Exception
	{
		try
		{
			FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuPedFrete});
			Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(finderItens);
			
			if (!itensEntity.isEmpty())
			{
				for (PersistentLocalEntity itemEntity : itensEntity)
				{
					// Each item's value object is changed and written back, so the new flag
					// persists through the entity.
					DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
					itemVO.setProperty("PENDENTE", pendente);
					itemEntity.setValueObject((EntityVO) itemVO);
				}
			}
		}
		catch (FinderException ignored) {}
	}
	
	/**
	 * Returns the sum of TGFFNF.VLRFRETE for the invoice; no rows or null values yield zero via
	 * NULLVALUE and getValueOrZero.
	 */
	public BigDecimal getValorFreteAtualizado(BigDecimal nuNota) throws Exception
	{
		BigDecimal vlrFrete = BigDecimal.ZERO;
		JdbcWrapper jdbc = null;
		ResultSet rsetVlrFrete = null;
		
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sqlVlrFrete = new NativeSql(jdbc);
			
			sqlVlrFrete.appendSql(" SELECT SUM(NULLVALUE(VLRFRETE, 0)) AS VLRFRETE ");
			sqlVlrFrete.appendSql(" FROM TGFFNF ");
			sqlVlrFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
			
			sqlVlrFrete.setNamedParameter("NUNOTA", nuNota);
			rsetVlrFrete = sqlVlrFrete.executeQuery();
			
			if (rsetVlrFrete.next())
			{
				vlrFrete = BigDecimalUtil.getValueOrZero(rsetVlrFrete.getBigDecimal("VLRFRETE"));
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetVlrFrete);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return vlrFrete;
	}
	
	/**
	 * A null or empty list is ignored. Entries get zero amounts and a null due date, so VENCFRETE
	 * is kept and the ICMS fields, when bound, are set to zero.
	 */
	public void addDadosFreteNota(List<BigDecimal> lisNotas)
	{
		if (lisNotas != null && !lisNotas.isEmpty())
		{
			for (BigDecimal nuNota : lisNotas)
			{
				lisDadosFreteNotas.add(new DadosFreteNota(nuNota, null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
			}
		}
	}
	
	/**
	 * Stores the values as given; a null dtVencimento keeps the stored due date during the update.
	 */
	public void addDadosFreteNota(BigDecimal nuNota, Timestamp dtVencimento, BigDecimal vlrFrete, BigDecimal baseIcmsFrete, BigDecimal icmsFrete)
	{
		lisDadosFreteNotas.add(new DadosFreteNota(nuNota, dtVencimento, vlrFrete, baseIcmsFrete, icmsFrete));
	}
}
