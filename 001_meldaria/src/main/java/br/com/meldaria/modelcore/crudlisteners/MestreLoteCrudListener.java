/*
 * Loads lot header records (MestreLote) and decides how their computed totals get filled, based on
 * the RESCAMPOSTCBLOT row in TSIPAR. beforeFind reads that setting into the instance field
 * tratamentoCamposCalculados. For modes 1 and 2 it also switches off the 'lctos' calculated-field
 * group in the current session. afterResult reads the same field, so it depends on beforeFind
 * having run first on this instance. In mode 1, afterResult fetches difference, credit, debit and
 * entry-count values in batches and writes them into the result VOs, while loadCustomData hands
 * loading to ParallelDatasetLoader when record paging is enabled.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MestreLoteCrudListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader
{
	/**
	 * Modes read from TSIPAR: 0 leaves the calculated fields to the session, 1 disables them and
	 * fills them with batched queries in afterResult, and 2 disables them with no replacement.
	 */
	private static final int RESOLUCAO_UMA_QUERY = 0;
	private static final int RESOLUCAO_SUBCONSULTAS = 1;
	private static final int DESATIVAR_CAMPOS_CALCULADOS = 2;
	/**
	 * Shared between beforeFind and afterResult; it starts at 0 and keeps its previous value when
	 * the TSIPAR query returns no row.
	 */
	private int tratamentoCamposCalculados = RESOLUCAO_UMA_QUERY;

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception
	{
		// With paging off the method returns null instead of a collection.
		if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros"))
		{
			return new ParallelDatasetLoader().loadData(finder);
		}
		return null;
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql queParam = null;
		ResultSet rset = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queParam = new NativeSql(jdbc);
			// Only the row with CODUSU = 0 is read, so per-user values are not consulted.
			queParam.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'RESCAMPOSTCBLOT' AND CODUSU = 0");
			rset = queParam.executeQuery();

			if (rset.next())
			{
				tratamentoCamposCalculados = rset.getInt(1);
				// A value outside 0 to 2 leaves the group on, yet afterResult still runs its
				// queries, because it only skips modes 0 and 2.
				if (tratamentoCamposCalculados == RESOLUCAO_SUBCONSULTAS || tratamentoCamposCalculados == DESATIVAR_CAMPOS_CALCULADOS)
				{
					JapeSession.getCurrentSession().turnOffCalculatedFieldByGroup("MestreLote", "lctos");
				}
			}
		}
		finally
		{
			// These run even when the query fails, releasing the result set, the statement and
			// then the session.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queParam);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterResult(Collection pResult) throws Exception
	{
		if (tratamentoCamposCalculados == RESOLUCAO_UMA_QUERY || tratamentoCamposCalculados == DESATIVAR_CAMPOS_CALCULADOS)
		{
			return;
		}
		JdbcWrapper jdbc = null;
		int dadosProcessar = 100;
		int dadosProcessados = 0;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// These sets collect only the distinct keys of the current batch and are cleared after
			// each query, while lotesPorChave keeps every VO seen so far.
			Set<BigDecimal> lotes = new HashSet<BigDecimal>();
			Set<BigDecimal> empresas = new HashSet<BigDecimal>();
			Set<Timestamp> referencias = new HashSet<Timestamp>();

			Map<String, DynamicVO> lotesPorChave = new HashMap<String, DynamicVO>();
			DynamicVO vo;
			Iterator<?> ite = pResult.iterator();
			NativeSql queCamposCalculados;
			while (ite.hasNext())
			{
				vo = (DynamicVO) ite.next();
				lotes.add(vo.asBigDecimal("NUMLOTE"));
				empresas.add(vo.asBigDecimal("CODEMP"));
				referencias.add(vo.asTimestamp("REFERENCIA"));

				// The key joins lot, company and reference in epoch milliseconds, so lot 5 of
				// company 1 gives "5:1:<millis>"; the same format is rebuilt from each result row
				// below.
				String chave = vo.asBigDecimal("NUMLOTE") + ":" + vo.asBigDecimal("CODEMP") + ":" + vo.asTimestamp("REFERENCIA").getTime();
				lotesPorChave.put(chave, vo);

				// Consulta os valores calculados em blocos de ate 100 lotes
				if (++dadosProcessados < 100 && ite.hasNext())
				{
					continue;
				}

				// Reached when the counter hits 100 or at the last element: 250 lots trigger
				// queries after items 100, 200 and 250, and an empty result runs no query.
				queCamposCalculados = new NativeSql(jdbc);
				queCamposCalculados.loadSql(MestreLoteCrudListener.class, "queValoresCalculadosLote.sql");
				// CODEMP and NUMLOTE go into the SQL as literal value lists, while REFERENCIA gets
				// a clause sized to its set and the timestamps themselves are bound as parameters.
				StringUtils.replaceString("${CODEMP}", SQLUtils.buildINClauseByValues("TCBLAN.CODEMP", empresas), queCamposCalculados.getSqlBuf(), false);
				StringUtils.replaceString("${REFERENCIA}", SQLUtils.buildINClause("TCBLAN.REFERENCIA", referencias.size()), queCamposCalculados.getSqlBuf(),
						false);
				queCamposCalculados.addParameter(referencias);
				StringUtils.replaceString("${NUMLOTE}", SQLUtils.buildINClauseByValues("TCBLAN.NUMLOTE", lotes), queCamposCalculados.getSqlBuf(), false);
				ResultSet rset = null;
				try
				{
					rset = queCamposCalculados.executeQuery();
					while (rset.next())
					{
						// The three IN filters are independent, so the query can return
						// combinations that were not loaded together; the map lookup and null
						// check drop those rows.
						DynamicVO loteVO = lotesPorChave.get(rset.getBigDecimal("NUMLOTE") + ":" + rset.getBigDecimal("CODEMP") + ":"
								+ rset.getTimestamp("REFERENCIA").getTime());
						if (loteVO != null)
						{
							loteVO.setProperty("VLRDIFERENCA", rset.getBigDecimal("DIFERENCA"));
							loteVO.setProperty("VLRCREDITO", rset.getBigDecimal("CREDITO"));
							loteVO.setProperty("VLRDEBITO", rset.getBigDecimal("DEBITO"));
							loteVO.setProperty("QTDLANC", rset.getBigDecimal("QTDLCTOS"));
						}
					}
					// Clearing here starts the next batch empty; lotesPorChave is not cleared, so
					// rows of a later batch can still reach earlier VOs.
					empresas.clear();
					lotes.clear();
					referencias.clear();
				}
				finally
				{
					JdbcUtils.closeResultSet(rset);
					NativeSql.releaseResources(queCamposCalculados);
				}
				// Reset so the next batch again counts up to 100.
				dadosProcessados = 0;
			}
		}
		finally
		{
			// The JDBC session opened at the start is closed once after all batches, even if a
			// query throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
