/*
 * Before a band is inserted, sets its ORDEMAVAL to one more than the number of bands already
 * stored for the same NUMET. The number comes from a native count query on a JDBC wrapper taken
 * from the DWF facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Valores <i>default</i> para faixas de farol.
 */
public class FaixaFarolListener extends PersistenceEventAdapter {

	/**
	 * Define a ordem de avaliação como a próxima da meta.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO fmeVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			NativeSql queNumFarol = new NativeSql(jdbc);
			// COUNT(FAROL) counts only rows with a non-null FAROL. For example, 3 bands for NUMET
			// 10 give the new band ORDEMAVAL 4, and no bands give 1.
			queNumFarol.appendSql("SELECT COUNT(FAROL) FROM TMIFME WHERE NUMET = :NUMET");
			queNumFarol.setNamedParameter("NUMET", fmeVO.asBigDecimal("NUMET"));
			ResultSet rset = null;
			try
			{
				rset = queNumFarol.executeQuery();
				// When no row comes back, ORDEMAVAL keeps the value it arrived with.
				if (rset.next())
				{
					fmeVO.setProperty("ORDEMAVAL", BigDecimal.valueOf(rset.getInt(1) + 1));
				}
			}finally
			{
				// The nested finally blocks close the result set first and then the session, also
				// when the query throws.
				JdbcUtils.closeResultSet(rset);
			}
		}finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
