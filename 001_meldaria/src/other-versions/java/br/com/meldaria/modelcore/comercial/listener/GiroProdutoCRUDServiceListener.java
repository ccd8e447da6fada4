/*
 * Fills calculated purchase-suggestion fields on product turnover rows, both for every row of a
 * loaded result and for a single row after an update. afterResult and afterUpdate each open a Jape
 * session and then a JDBC session, run setCamposCalculadosTGFGIR, and close both in finally. The
 * calculation adjusts the suggestion against minimum and maximum stock, asks a database function
 * for a purchase-multiple quantity, and flags whether the adjustment changed anything.
 */
package br.com.meldaria.modelcore.comercial.listener;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class GiroProdutoCRUDServiceListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader {

	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		// Loading is handed entirely to ParallelDatasetLoader; this listener only post-processes
		// the rows it returns.
		return new ParallelDatasetLoader().loadData(finder);
	}

	@Override
	public void afterResult(Collection result) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Iterator ite = result.iterator();
			// All rows share one JDBC session, so an exception on one row stops the loop and is
			// passed to MGEModelException.throwMe.
			while (ite.hasNext()) {
				DynamicVO giroProdutoVO = (DynamicVO) ite.next();

				setCamposCalculadosTGFGIR(giroProdutoVO, jdbc);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session, reversing the order in which
			// they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@Override
	public void afterUpdate(DynamicVO giroProdutoVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			setCamposCalculadosTGFGIR(giroProdutoVO, jdbc);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setCamposCalculadosTGFGIR(DynamicVO giroProdutoVO, JdbcWrapper jdbc) throws Exception {
		// The raw suggestion is the starting point; only the bounds and the final-stock terms
		// treat null as zero.
		BigDecimal sugCompraGirAjustado = giroProdutoVO.asBigDecimal("SUGCOMPRAGIR");
		BigDecimal estoqueMax = BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("ESTMAX"));
		BigDecimal estoqueMin = BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("ESTMIN"));
		// Projected stock is ESTOQUE + PEDCPAPEND - PEDVDAPEND + SUGCOMPRAGIR; for example, 10 + 5
		// - 8 + 3 = 10.
		BigDecimal estoqueFinal = BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("ESTOQUE"))
				.add(BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("PEDCPAPEND")))
				.subtract(BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("PEDVDAPEND")))
				.add(BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("SUGCOMPRAGIR")));
		// Ajustando sugestão conforme estoque mínimo(usada como sugestão a menor) e máximo
		// do produto

		if (estoqueFinal.doubleValue() < estoqueMin.doubleValue()) {
			// When projected stock is below the minimum, the shortfall is added; with minimum 15
			// and projected 10, a suggestion of 3 becomes 8.
			sugCompraGirAjustado = sugCompraGirAjustado.add(estoqueMin.subtract(estoqueFinal));
		} else if (estoqueFinal.doubleValue() > estoqueMax.doubleValue()) {
			// When projected stock is above the maximum, the excess is removed; with maximum 6 and
			// projected 10, a suggestion of 3 becomes -1, which is then raised to 0. A value
			// between the bounds, inclusive, is left unchanged.
			sugCompraGirAjustado = sugCompraGirAjustado.subtract(estoqueFinal.subtract(estoqueMax));

			if (sugCompraGirAjustado.doubleValue() < 0) {
				sugCompraGirAjustado = BigDecimal.ZERO;
			}
		}

		giroProdutoVO.setProperty("SUGCOMPRAGIRAJUSTADO", sugCompraGirAjustado);
		// The multiple-based quantity is computed from the adjusted suggestion, not from the
		// original SUGCOMPRAGIR.
		giroProdutoVO.setProperty("SUGCOMPRAGIRAJUSTADOMULTCPA", getQtdTotalMultCpa(giroProdutoVO, jdbc, sugCompraGirAjustado));

		// Reads back the value just set, so "S" means the min/max adjustment changed the
		// suggestion and "N" means it did not.
		if (BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("SUGCOMPRAGIR")).doubleValue() != BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("SUGCOMPRAGIRAJUSTADO")).doubleValue()) {
			giroProdutoVO.setProperty("TEMSUGGIROAJUSTADO", "S");
		} else {
			giroProdutoVO.setProperty("TEMSUGGIROAJUSTADO", "N");
		}
	}

	private BigDecimal getQtdTotalMultCpa(DynamicVO giroProdutoVO, JdbcWrapper jdbc, BigDecimal sugCompraGirAjustado) throws Exception {
		ResultSet rs = null;
		try {
			NativeSql queMinMultpl = new NativeSql(jdbc);
			// The database function takes CODPROD, CODPARCFORN, the adjusted suggestion and the
			// volume code, in the order the parameters are added below.
			queMinMultpl.appendSql("SELECT ${user.name}.SNK_MATGIR_GET_QTDTOTALMULTCPA(?, ?, ?,?) FROM DUAL");

			String codvol = null;
			// An UNPADRAO of null or "N" uses the product's CODVOL, "S" uses CODVOLCOMPRA, and any
			// other value passes a null volume.
			if (giroProdutoVO.asString("UNPADRAO") == null || "N".equals(giroProdutoVO.asString("UNPADRAO"))) {
				codvol = giroProdutoVO.asString("CODVOL");
			} else if ("S".equals(giroProdutoVO.asString("UNPADRAO"))) {
				codvol = giroProdutoVO.asString("CODVOLCOMPRA");
			}

			queMinMultpl.addParameter(giroProdutoVO.asBigDecimal("CODPROD"));
			queMinMultpl.addParameter(giroProdutoVO.asBigDecimal("CODPARCFORN"));
			queMinMultpl.addParameter(sugCompraGirAjustado);
			queMinMultpl.addParameter(codvol);

			rs = queMinMultpl.executeQuery();
			// Only a positive result is returned; no row, a null, zero or a negative value all
			// fall through to ZERO.
			if (rs.next()) {
				BigDecimal result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
				if (result.compareTo(BigDecimal.ZERO) > 0) {
					return result;
				}
			}
		} finally {
			// The result set is closed in finally even when the query or its reading throws.
			if (rs != null)
				rs.close();
		}

		return BigDecimal.ZERO;
	}
}
