/*
 * Checks rotating inventory counts before insert when the counted address takes only one lot. The
 * count is rejected if WmsHelper finds stock of another lot at the address, or if the same
 * inventory already has a count for that address and product with a different lot. Each call opens
 * its own JapeSession and JDBC session and closes them in the finally block, in reverse order of
 * opening.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class InventarioRotativoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		JapeSession.SessionHandle hnd = null;
		NativeSql sqlInventario = null;
		NativeSql queEndLoteUnico = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO vo = (DynamicVO) event.getVo();

			BigDecimal nuInventario = vo.asBigDecimal("NUIVT");
			BigDecimal codEnd = vo.asBigDecimal("CODEND");
			BigDecimal codProd = vo.asBigDecimal("CODPROD");
			String controle = vo.asString("CONTROLE");

			// Addresses without the single-lot setting skip both checks.
			if (WmsHelper.isLoteUnico(codEnd)) {
				// The stock check runs first, so CORE_E06897 wins over CORE_E06370 when both
				// apply.
				if (!WmsHelper.verificaLoteUnicoEstoque(codEnd, codProd, controle)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06897",
							new Exception("Endereco ja contem estoque de um lote, nao e possível concluir a operacao"));
				}

				sqlInventario = new NativeSql(jdbc);
				sqlInventario.appendSql(" SELECT 1 ");
				sqlInventario.appendSql(" FROM TGWIVR ");
				sqlInventario.appendSql(" WHERE NUIVT = :INVENTARIO ");
				sqlInventario.appendSql(" AND CODEND = :ENDERECO ");
				sqlInventario.appendSql(" AND CODPROD = :PRODUTO ");
				// Lots are compared ignoring case and surrounding spaces, so an existing count
				// with ' a1' matches a new 'A1' and is allowed, while 'A2' is rejected.
				sqlInventario.appendSql(" AND UPPER(TRIM(CONTROLE)) <> UPPER(TRIM(:LOTE)) ");

				sqlInventario.setNamedParameter("INVENTARIO", nuInventario);
				sqlInventario.setNamedParameter("ENDERECO", codEnd);
				sqlInventario.setNamedParameter("PRODUTO", codProd);
				sqlInventario.setNamedParameter("LOTE", controle);

				ResultSet resultSetIvt = sqlInventario.executeQuery();

				if (resultSetIvt.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06370",
							new Exception("Endereco aceita apenas um lote por produto, essa contagem nao sera efetivada"));
				}
			}

		} finally {
			NativeSql.releaseResources(queEndLoteUnico);
			NativeSql.releaseResources(sqlInventario);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

}
