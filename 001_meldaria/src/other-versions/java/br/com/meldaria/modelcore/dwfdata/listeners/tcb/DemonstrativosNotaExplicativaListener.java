/*
 * Rejects an update that gives an explanatory note a parent while other notes in the same
 * accounting period already name it as their parent. Only beforeUpdate is overridden, and it runs
 * the check on the event's own JDBC wrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Valida a nota explicativa relacionada.
 */
public class DemonstrativosNotaExplicativaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 5583150187095087629L;


    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
		validatingOfChildren(event.getJdbcWrapper(), (DynamicVO) event.getVo());
	}


	/**
	 * <p>Uma nota que informa NUDNEPAI não pode ser pai de outras notas explicativas.
	 */
	private void validatingOfChildren(JdbcWrapper jdbc, DynamicVO vo) throws Exception{
		ResultSet rs = null;

		try {
			// No parent set means no conflict, so no query runs.
			if (BigDecimalUtil.isEmpty(vo.asBigDecimal("NUDNEPAI"))) return;

			NativeSql sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT SEQUENCIA FROM TCBDNE WHERE NUPERIODOCTB =:NUPERIODOCTB");
			sql.appendSql(" AND NUDNEPAI = :NUDNEPAI ORDER BY SEQUENCIA");
			sql.setNamedParameter("NUPERIODOCTB", vo.asBigDecimal("NUPERIODOCTB"));
			// Children are the notes whose NUDNEPAI equals this note's SEQUENCIA.
			sql.setNamedParameter("NUDNEPAI", vo.asBigDecimal("SEQUENCIA"));
			
			rs = sql.executeQuery();
			List<Integer> filhos = new ArrayList<>();
			while (rs.next()){
				filhos.add(rs.getInt("SEQUENCIA"));
			}
			// The message lists the children in SEQUENCIA order, e.g. [2, 5].
			if (filhos.size() > 0)
				throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E05198",
						new Exception("Registro não pode ter uma nota 'Nota Explicativa Pai', pois ele é pai das seguintes notas explicativas: "+filhos.toString()));
		}
		finally{
			// Closes the result set even when the error above is thrown.
			JdbcUtils.closeResultSet(rs);
		}
	}

}
