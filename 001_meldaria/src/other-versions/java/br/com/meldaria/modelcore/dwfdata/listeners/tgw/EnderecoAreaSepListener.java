/*
 * Rejects inserting or updating an address range in TGWEAS when it overlaps a range stored for any
 * area in TGWARS, using the event's JdbcWrapper. A conflict throws CORE_E04038, naming the area
 * and the start and end codes of the first returned match.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class EnderecoAreaSepListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		DynamicVO vo =(DynamicVO)event.getVo();
		validarFaixaEndereco(vo,jdbc);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		DynamicVO vo = (DynamicVO)event.getVo();
		validarFaixaEndereco(vo,jdbc);
	}
	
	private void validarFaixaEndereco(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql(" SELECT ARS.NOMEAREASEP");
		sql.appendSql(" , EAS.CODENDINI");
		sql.appendSql(" , EAS.CODENDFIM");
		sql.appendSql(" FROM TGWEAS EAS");
		sql.appendSql(" ,    TGWEND ED1");
		sql.appendSql(" ,    TGWEND ED2");
		sql.appendSql(" ,    TGWARS ARS");
		// Overlap test on TGWEND.ENDERECO: a stored range matches when its start is at or before
		// the new end and its end is at or after the new start. Example: stored 40..50 against new
		// 50..60 matches, because touching boundaries count; new 51..60 does not.
		sql.appendSql(" WHERE EAS.CODAREASEP = ARS.CODAREASEP");
		sql.appendSql(" AND EAS.CODENDINI = ED1.CODEND");
		sql.appendSql(" AND ED1.ENDERECO <= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDFIN)");
		sql.appendSql(" AND EAS.CODENDFIM = ED2.CODEND");
		sql.appendSql(" AND ED2.ENDERECO >= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDINI)");
		sql.setNamedParameter("ENDINI", vo.asBigDecimal("CODENDINI"));
		// If either code has no TGWEND row, its subquery yields NULL, the comparison is not true,
		// and no conflict is found.
		sql.setNamedParameter("ENDFIN", vo.asBigDecimal("CODENDFIM"));

		ResultSet rset = null;
		rset = sql.executeQuery();
		if(rset.next()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04038", new PersistenceException(String.format("A Área [%s] já contém a faixa de endereço de [%s] até [%s].", rset.getString("NOMEAREASEP"), rset.getString("CODENDINI"), rset.getString("CODENDFIM"))));
		}
	}
}
