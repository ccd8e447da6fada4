/*
 * Keeps the exploitation percentages (PERCEXPLORACAO) of a company's third-party rural production
 * records from adding up to more than 100. Insert and update share one check, which sums the saved
 * percentages and adds the incoming one.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class TerceiroProducaoRuralListener extends PersistenceEventAdapter
{
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		validaPorcentagem(vo, true);
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		validaPorcentagem(vo, false);
	}
	
	/**
	 * On update, the partner's own saved row is left out of the sum so that its old percentage is
	 * not counted along with the new value.
	 */
	private void validaPorcentagem(DynamicVO vo, boolean ehUpdate) throws Exception 
	{
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql natSql = null;
		BigDecimal porcentagemSalva = BigDecimal.ZERO;
		
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			natSql = new NativeSql(jdbc);
			natSql.appendSql(" SELECT SUM(PERCEXPLORACAO) AS SOMA ");
			natSql.appendSql(" FROM TGFLCDPRTERC ");
			natSql.appendSql(" WHERE CODEMP = :CODEMP ");
			if(ehUpdate)
				natSql.appendSql(" AND CODPARC <> :CODPARC ");
			
			natSql.setNamedParameter("CODPARC", vo.asBigDecimalOrZero("CODPARC"));
			natSql.setNamedParameter("CODEMP", vo.asBigDecimalOrZero("CODEMP"));
			
			rs = natSql.executeQuery();
			
			// SUM without GROUP BY returns one row, and its value is null when no rows match,
			// which getValueOrZero turns into 0.
			if (rs.next()) 
			{
				porcentagemSalva = porcentagemSalva.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMA")));
				// compareTo returns 1 only when the total exceeds 100, so exactly 100 is allowed:
				// saved 60 plus new 40 passes, and 60 plus 41 fails.
				if(porcentagemSalva.add(vo.asBigDecimalOrZero("PERCEXPLORACAO")).compareTo(BigDecimal.valueOf(100)) == 1)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06793",
							new Exception("Soma dos percentuais de exploração não pode ser maior que 100%"));
				}
			}
		}
		finally 
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(natSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
