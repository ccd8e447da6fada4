/*
 * Blocks deletion of a structure node that still has linked employees, and otherwise removes its
 * child nodes and its vacancy rows before the node itself goes. beforeDelete takes the JDBC
 * session from the DWF facade, hands it to existeFuncionarioVinculado, and closes it in the
 * finally block whether the check passes or throws.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class NoEstruturaListener extends PersistenceEventAdapter {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			DynamicVO nodeVO = (DynamicVO) event.getVo();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			BigDecimal nuNo = (BigDecimal) nodeVO.getProperty("NUNO");
			// The link check runs before any removal, so nothing is deleted when this exception is
			// thrown.
			if (existeFuncionarioVinculado(nuNo, jdbc)) {
				throw new IllegalStateException("Não é possível excluir este nível pois existem funcionários vinculados a ele!");
			}

			Object[] args = { nuNo };
			// Only direct children, whose NUNOPAI equals this node, match this criteria.
			FinderWrapper finder = new FinderWrapper("NoEstrutura", "this.NUNOPAI = ?", args);
			entityFacade.removeByCriteria(finder);

			FinderWrapper finderVagas = new FinderWrapper("VagaPorNoEstrutura", "this.NUNO = ?", args);
			entityFacade.removeByCriteria(finderVagas);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

	}

	/**
	 * Método responsável por verificar se existe funcionários ligados a TGFNES
	 */
	private boolean existeFuncionarioVinculado(BigDecimal nuNo, JdbcWrapper jdbc) throws Exception {
		// Returns true when the query yields at least one row, which happens only when some TFPLFU
		// row has NUNO equal to the given node and that node exists in TGFNES.
		NativeSql nativeSql = new NativeSql(jdbc);
		StringBuffer sql = new StringBuffer();

		sql.append(" SELECT");
		sql.append(" 	1");
		sql.append(" FROM TGFNES NES");
		sql.append(" WHERE");
		sql.append(" 	EXISTS(");
		sql.append(" 		SELECT");
		sql.append(" 			1");
		sql.append(" 		FROM TFPLFU LFU");
		sql.append(" 		WHERE");
		sql.append(" 			LFU.NUNO = NES.NUNO AND");
		sql.append(" 			NES.NUNO = ?");
		sql.append(" 	)");

		nativeSql.addParameter(nuNo);
		ResultSet rs = nativeSql.executeQuery(sql.toString());
		if (rs.next()) {
			return true;
		}
		return false;
	}

}
