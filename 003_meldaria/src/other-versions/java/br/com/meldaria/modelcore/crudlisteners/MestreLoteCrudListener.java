/*
 * Fills calculated totals for batch master rows, with the strategy taken from the TSIPAR parameter
 * RESCAMPOSTCBLOT. beforeFind reads the mode into an instance field and, for modes 1 and 2, turns
 * off the "lctos" calculated-field group of MestreLote. afterResult then acts only when the mode
 * is neither 0 nor 2: it queries the totals in batches and writes them onto the result VOs. The
 * mode is shared state, so beforeFind must run before afterResult. loadCustomData hands loading to
 * ParallelDatasetLoader when record paging is on, and otherwise returns null.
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

	private static final int RESOLUCAO_UMA_QUERY = 0;
	private static final int RESOLUCAO_SUBCONSULTAS = 1;
	private static final int DESATIVAR_CAMPOS_CALCULADOS = 2;
	/**
	 * Stays 0 when the parameter row is missing; a later call without a row keeps the previous
	 * mode.
	 */
	private int tratamentoCamposCalculados = RESOLUCAO_UMA_QUERY;

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception 
	{
		if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros"))
		{
			return (new ParallelDatasetLoader()).loadData(finder);
		}
		return null;
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queParamDESABEXPTCBLOT = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queParamDESABEXPTCBLOT = new NativeSql(jdbc);
			queParamDESABEXPTCBLOT.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'RESCAMPOSTCBLOT' AND CODUSU = 0");
			rset = queParamDESABEXPTCBLOT.executeQuery();
			if (rset.next()) {
				tratamentoCamposCalculados = rset.getInt(1);
				// With the group off, the main query does not compute the totals; mode 1 fills
				// them in afterResult, and mode 2 leaves them unset.
				if (tratamentoCamposCalculados == RESOLUCAO_SUBCONSULTAS || tratamentoCamposCalculados == DESATIVAR_CAMPOS_CALCULADOS)
				{
					JapeSession.getCurrentSession().turnOffCalculatedFieldByGroup("MestreLote", "lctos");
				}
			}
		} finally {
			// Closed in finally so the result set, statement and session are released even if the
			// query fails.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queParamDESABEXPTCBLOT);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterResult(Collection result) throws Exception 
	{
		// Any mode other than 0 and 2 goes on to load the totals.
		if (tratamentoCamposCalculados == RESOLUCAO_UMA_QUERY || tratamentoCamposCalculados == DESATIVAR_CAMPOS_CALCULADOS) 
		{
			return;
		}
		
		JdbcWrapper jdbc = null;
		
		// Batch size: 250 rows produce three queries of 100, 100 and 50 rows.
		int dadosProcessar = 100;
		int dadosProcessados = 0;		
		
		try 
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			Set<BigDecimal> lotes = new HashSet<BigDecimal>();
			Set<BigDecimal> empresas = new HashSet<BigDecimal>();
			Set<Timestamp> referencias = new HashSet<Timestamp>();
			Map<String, DynamicVO> lotesPorChave = new HashMap<String, DynamicVO>();
			for (Iterator<?> ite = result.iterator(); ite.hasNext();) 
			{
				DynamicVO vo = (DynamicVO)ite.next();
				lotes.add(vo.asBigDecimal("NUMLOTE"));
				empresas.add(vo.asBigDecimal("CODEMP"));
				referencias.add(vo.asTimestamp("REFERENCIA"));
				// Composite key NUMLOTE:CODEMP:epoch millis, e.g. lote 5, empresa 2 and a
				// REFERENCIA of 0 ms give "5:2:0", used to match query rows back to their VOs.
				String chave = vo.asBigDecimal("NUMLOTE") + ":" + vo.asBigDecimal("CODEMP") + ":" + vo.asTimestamp("REFERENCIA").getTime();
				lotesPorChave.put(chave, vo);
				
				dadosProcessados ++;
				
				// Fires on every 100th row and on the last row, so a partial final batch is still
				// queried.
				if(dadosProcessados >= dadosProcessar || !ite.hasNext())
				{
					NativeSql queCamposCalculados = new NativeSql(jdbc);
					queCamposCalculados.loadSql(MestreLoteCrudListener.class, "queValoresCalculadosLote.sql");
					// CODEMP and NUMLOTE are written into the SQL as literal values, while
					// REFERENCIA gets one bind placeholder per value, filled from the set added as
					// a parameter.
					StringUtils.replaceString("${CODEMP}", SQLUtils.buildINClauseByValues("TCBLAN.CODEMP", empresas), queCamposCalculados.getSqlBuf(), false);
					StringUtils.replaceString("${REFERENCIA}", SQLUtils.buildINClause("TCBLAN.REFERENCIA", referencias.size()), queCamposCalculados.getSqlBuf(), false);
					queCamposCalculados.addParameter(referencias);
					StringUtils.replaceString("${NUMLOTE}", SQLUtils.buildINClauseByValues("TCBLAN.NUMLOTE", lotes), queCamposCalculados.getSqlBuf(), false);
					ResultSet rset = null;
					try {
						rset = queCamposCalculados.executeQuery();
						while (rset.next()) {
							// The IN clauses match any combination of the three sets, so returned
							// rows whose key is in no map entry are skipped.
							DynamicVO loteVO = lotesPorChave.get(rset.getBigDecimal("NUMLOTE") + ":" + rset.getBigDecimal("CODEMP") + ":" + rset.getTimestamp("REFERENCIA").getTime());
							if (loteVO != null) {
								loteVO.setProperty("VLRDIFERENCA", rset.getBigDecimal("DIFERENCA"));
								loteVO.setProperty("VLRCREDITO", rset.getBigDecimal("CREDITO"));
								loteVO.setProperty("VLRDEBITO", rset.getBigDecimal("DEBITO"));
								loteVO.setProperty("QTDLANC", rset.getBigDecimal("QTDLCTOS"));
							}
						}
						// Cleared so the next batch's IN clauses hold only its own values;
						// lotesPorChave is not cleared.
						empresas.clear();
						lotes.clear();
						referencias.clear();
					} finally 
					{
						JdbcUtils.closeResultSet(rset);
						NativeSql.releaseResources(queCamposCalculados);
					}
					
					dadosProcessados = 0;
				}
			}
				
		} finally 
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
