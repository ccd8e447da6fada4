/*
 * After a financial change record is deleted, copies its fields into TGFRAF_EXC, with the deletion
 * time stored in DTEXC. At most one archived row is kept per NUFIN and SEQUENCIA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class RegistroAlteracaoFinanceiroListener extends PersistenceEventAdapter {

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO registroAltfinanceiroVO = (DynamicVO) event.getVo();
		
		NativeSql sql = null;
		// Counts archived rows with the same NUFIN and SEQUENCIA. Any existing copy makes the hook
		// return without inserting, so repeated deletes of the same key leave a single row.
		BigDecimal registrosAltfinanceiroEXC = NativeSql.getBigDecimal("COUNT(1)", "TGFRAF_EXC", "NUFIN = ? AND SEQUENCIA = ?",
				new Object[] { registroAltfinanceiroVO.asBigDecimal("NUFIN"), registroAltfinanceiroVO.asBigDecimal("SEQUENCIA") });
		
		if (registrosAltfinanceiroEXC.intValue() > 0) {
			return;
		}
		
		try {
			sql = new NativeSql(event.getJdbcWrapper());
			sql.appendSql(
				"INSERT INTO TGFRAF_EXC (NUFIN, SEQUENCIA, NUREMESSA, CODUSU, DTALTER, CAMPO, STATUS, OCORRENCIA, TIPO, VALORENVIADO, TIPOENVIO, DTEXC) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
			// Parameters are bound by position and must follow the column list above. The twelfth,
			// DTEXC, is the current time rather than a value from the deleted record.
			sql.addParameter(registroAltfinanceiroVO.asBigDecimal("NUFIN"));
			sql.addParameter(registroAltfinanceiroVO.asBigDecimal("SEQUENCIA"));
			sql.addParameter(registroAltfinanceiroVO.asBigDecimal("NUREMESSA"));
			sql.addParameter(registroAltfinanceiroVO.asBigDecimal("CODUSU"));
			sql.addParameter(registroAltfinanceiroVO.asTimestamp("DTALTER"));
			sql.addParameter(registroAltfinanceiroVO.asString("CAMPO"));
			sql.addParameter(registroAltfinanceiroVO.asString("STATUS"));
			sql.addParameter(registroAltfinanceiroVO.asString("OCORRENCIA"));
			sql.addParameter(registroAltfinanceiroVO.asString("TIPO"));
			sql.addParameter(registroAltfinanceiroVO.asString("VALORENVIADO"));
			sql.addParameter(registroAltfinanceiroVO.asString("TIPOENVIO"));
			sql.addParameter(TimeUtils.getNow());
			sql.executeUpdate();
			
		} finally {
			// The statement's resources are released whether or not the insert fails.
			NativeSql.releaseResources(sql);
		}
	}
}
