/*
 * Blocks deleting a unit/franchise while any INSTITUTION row still points to it through BPID.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class BPUniversidadeListener extends PersistenceEventAdapter {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// The count runs on the event's own wrapper, inside the delete being attempted.
		NativeSql sql = new NativeSql(event.getJdbcWrapper());

		sql.appendSql("SELECT COUNT(*)");
		sql.appendSql(" FROM INSTITUTION");
		sql.appendSql(" WHERE");
		sql.appendSql(" BPID = ?");
		sql.addParameter(vo.asBigDecimal("ID"));

		ResultSet rs = sql.executeQuery();
		int qtFranquias = 0;
		if (rs.next()) {
			qtFranquias = rs.getInt(1);
		}
		// A single referencing institution is enough to throw. Since this runs before the delete,
		// the row is left untouched.
		if (qtFranquias > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00365", new Exception("Não é possivel excluir, está Unidade/Franquia está relacionada a uma ou mais Instituições."));
		}
	}

}
