/*
 * Recalculates the purchase-suggestion fields of product turnover rows after they are loaded or
 * updated. afterResult and afterUpdate each open a JapeSession and a JDBC session, pass the rows
 * to setCamposCalculadosTGFGIR, and close both sessions in finally. That method adjusts
 * SUGCOMPRAGIR against the stock limits and asks a database function, through getQtdTotalMultCpa,
 * for the quantity rounded to purchase multiples. All results are written back into the same
 * DynamicVO, so callers see the computed fields on the rows they already hold.
 */
package br.com.meldaria.modelcore.comercial.listener;

import br.com.meldaria.jape.EntityFacade;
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

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		// Loading is handed to ParallelDatasetLoader with the finder unchanged.
		return new ParallelDatasetLoader().loadData(finder);
	}

	@Override
	public void afterResult(Collection result) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// One JDBC session serves every row of the result, so each function call reuses the
			// same connection instead of opening one per row.
			Iterator ite = result.iterator();
			while (ite.hasNext()) {
				DynamicVO giroProdutoVO = (DynamicVO) ite.next();
				setCamposCalculadosTGFGIR(giroProdutoVO, jdbc);
			}

		} catch (Exception e) {
			// Any failure is rethrown through MGEModelException.throwMe; the finally block still
			// closes the JDBC session and then the JapeSession.
			MGEModelException.throwMe(e);
		} finally {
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
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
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
		BigDecimal sugCompraGirAjustado = giroProdutoVO.asBigDecimal("SUGCOMPRAGIR");
		BigDecimal estoqueMax = BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("ESTMAX"));
		BigDecimal estoqueMin = BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("ESTMIN"));
		// Projected stock is ESTOQUE plus pending purchases minus pending sales plus the raw
		// suggestion, with each missing value counted as zero.
		BigDecimal estoqueFinal = BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("ESTOQUE"))
				.add(BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("PEDCPAPEND")))
				.subtract(BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("PEDVDAPEND")))
				.add(BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("SUGCOMPRAGIR")));

		// Example: ESTOQUE 10, PEDCPAPEND 5, PEDVDAPEND 8 and SUGCOMPRAGIR 3 give 10; with ESTMIN
		// 20 the suggestion rises to 3 + (20 − 10) = 13.
		if (estoqueFinal.doubleValue() < estoqueMin.doubleValue()) {
			sugCompraGirAjustado = sugCompraGirAjustado.add(estoqueMin.subtract(estoqueFinal));
		} else if (estoqueFinal.doubleValue() > estoqueMax.doubleValue()) {
			// Over the maximum, the excess is taken off the suggestion; with ESTMAX 6 the value
			// above becomes 3 − (10 − 6) = −1. A missing ESTMAX counts as zero, so any positive
			// projection lands here.
			sugCompraGirAjustado = sugCompraGirAjustado.subtract(estoqueFinal.subtract(estoqueMax));
			// Negative suggestions are clamped to zero, so the example above stores 0.
			if (sugCompraGirAjustado.doubleValue() < 0.0D) {
				sugCompraGirAjustado = BigDecimal.ZERO;
			}
		}

		giroProdutoVO.setProperty("SUGCOMPRAGIRAJUSTADO", sugCompraGirAjustado);
		giroProdutoVO.setProperty("SUGCOMPRAGIRAJUSTADOMULTCPA",
				getQtdTotalMultCpa(giroProdutoVO, jdbc, sugCompraGirAjustado));
		// The flag is "S" only when the adjustment changed the value, comparing both sides with
		// nulls read as zero.
		if (BigDecimalUtil.getValueOrZero(giroProdutoVO.asBigDecimal("SUGCOMPRAGIR")).doubleValue() != BigDecimalUtil
				.getValueOrZero(giroProdutoVO.asBigDecimal("SUGCOMPRAGIRAJUSTADO")).doubleValue()) {
			giroProdutoVO.setProperty("TEMSUGGIROAJUSTADO", "S");
		} else {
			giroProdutoVO.setProperty("TEMSUGGIROAJUSTADO", "N");
		}
	}

	private BigDecimal getQtdTotalMultCpa(DynamicVO giroProdutoVO, JdbcWrapper jdbc, BigDecimal sugCompraGirAjustado)
			throws Exception {
		ResultSet rs = null;
		try {
			NativeSql queMinMultpl = new NativeSql(jdbc);
			queMinMultpl.appendSql("SELECT ${user.name}.SNK_MATGIR_GET_QTDTOTALMULTCPA(?, ?, ?,?) FROM DUAL");
			String codvol = null;
			// The unit sent to the function is CODVOL when UNPADRAO is null, CODVOLCOMPRA when it
			// is "S", and null for any other value.
			if (giroProdutoVO.asString("UNPADRAO") == null) {
				codvol = giroProdutoVO.asString("CODVOL");
			} else if ("S".equals(giroProdutoVO.asString("UNPADRAO"))) {
				codvol = giroProdutoVO.asString("CODVOLCOMPRA");
			}
			queMinMultpl.addParameter(giroProdutoVO.asBigDecimal("CODPROD"));
			queMinMultpl.addParameter(giroProdutoVO.asBigDecimal("CODPARCFORN"));
			queMinMultpl.addParameter(sugCompraGirAjustado);
			queMinMultpl.addParameter(codvol);
			rs = queMinMultpl.executeQuery();
			// The function's result is used only when the first column reads as a positive
			// integer; otherwise, including an empty result, zero is returned.
			if (rs.next() && rs.getInt(1) > 0) {
				return rs.getBigDecimal(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return BigDecimal.ZERO;
	}
}
