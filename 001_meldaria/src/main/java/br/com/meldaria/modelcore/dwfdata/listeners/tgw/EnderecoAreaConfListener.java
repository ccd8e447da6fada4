/*
 * Rejects inserting or updating an address range in TGWEAC when its span overlaps a range already
 * stored for any area in TGWARC. Both events run the same query on the event's own JdbcWrapper. A
 * conflict throws CORE_E01886, naming the area and the start and end codes of the first returned
 * match.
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

public class EnderecoAreaConfListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO voAmostra = (DynamicVO)event.getVo();

		JdbcWrapper jdbc = event.getJdbcWrapper();
		validarFaixaEndereco(voAmostra,jdbc);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO voAmostra = (DynamicVO)event.getVo();

		JdbcWrapper jdbc = event.getJdbcWrapper();
		validarFaixaEndereco(voAmostra,jdbc);
	}
	
	private void validarFaixaEndereco(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql(" SELECT ARC.NOMEAREACONF");
		sql.appendSql(" , EAC.CODENDINI");
		sql.appendSql(" , EAC.CODENDFIM");
		sql.appendSql(" FROM TGWEAC EAC");
		sql.appendSql(" ,    TGWEND ED1");
		sql.appendSql(" ,    TGWEND ED2");
		sql.appendSql(" ,    TGWARC ARC");
		// Two ranges overlap when each one starts at or before the other's end, compared on
		// TGWEND.ENDERECO. Example: stored 10..20 against new 15..30 matches, since 10 <= 30 and
		// 20 >= 15; new 21..30 does not, because 20 >= 21 fails.
		sql.appendSql(" WHERE EAC.CODAREACONF = ARC.CODAREACONF");
		sql.appendSql(" AND EAC.CODENDINI = ED1.CODEND");
		sql.appendSql(" AND ED1.ENDERECO <= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDFIN)");
		sql.appendSql(" AND EAC.CODENDFIM = ED2.CODEND");
		sql.appendSql(" AND ED2.ENDERECO >= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDINI)");
		sql.setNamedParameter("ENDINI", vo.asBigDecimal("CODENDINI"));
		sql.setNamedParameter("ENDFIN", vo.asBigDecimal("CODENDFIM"));

		ResultSet rset = null;
		rset = sql.executeQuery();
		// Any returned row counts as a conflict, and only the first one is reported.
		if(rset.next()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01886", new PersistenceException(String.format("A Área [%s] já contém a faixa de endereço de [%s] até [%s].", rset.getString("NOMEAREACONF"), rset.getString("CODENDINI"), rset.getString("CODENDFIM"))));
		}
	}
}
