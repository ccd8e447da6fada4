/*
 * Before an item row is inserted or updated, checks the item against the palletisation rule, but
 * only when the boolean parameter "wms.exige.normal.paletizacao" is on. Both hooks call the same
 * private check. The check finds the item in TGFITE joined to TGFPRO, keeping only products
 * flagged EXIGELASTROCAMADAS = 'S'. When such a row exists, it loads the Produto entity and hands
 * it, with the item's company, to WmsHelper.validaExigenciaNormaPaletizacao.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ItemNotaRecebimentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaNormaPaletizacao(vo, event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validaNormaPaletizacao(vo, event.getJdbcWrapper());
	}

	/**
	 * The item is located by the note number and the VO's SEQNOTA, which is bound to
	 * TGFITE.SEQUENCIA.
	 */
	private void validaNormaPaletizacao(DynamicVO iterVO, JdbcWrapper jdbc) throws Exception {
		boolean isValida = MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao");
		if (isValida) {
			NativeSql sqlItemPossuiNormaPaletizacao = new NativeSql(jdbc);
			sqlItemPossuiNormaPaletizacao.appendSql(" SELECT ITE.CODPROD, ITE.CODEMP ");
			sqlItemPossuiNormaPaletizacao.appendSql(" FROM TGFITE ITE ");
			sqlItemPossuiNormaPaletizacao.appendSql(" 	INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODPROD) ");
			sqlItemPossuiNormaPaletizacao.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
			sqlItemPossuiNormaPaletizacao.appendSql(" 	AND ITE.SEQUENCIA = :SEQUENCIA ");
			// A product without the 'S' flag yields no row, so the helper is never called for it.
			sqlItemPossuiNormaPaletizacao.appendSql(" 	AND PRO.EXIGELASTROCAMADAS = 'S' ");
			sqlItemPossuiNormaPaletizacao.setNamedParameter("NUNOTA", iterVO.asBigDecimal("NUNOTA"));
			sqlItemPossuiNormaPaletizacao.setNamedParameter("SEQUENCIA", iterVO.asBigDecimal("SEQNOTA"));
			ResultSet rsetItemPossuiNormaPaletizacao = sqlItemPossuiNormaPaletizacao.executeQuery();
			BigDecimal codProd = null;
			BigDecimal codEmp = null;
			// Only the first returned row is read; codProd and codEmp stay null when nothing
			// matches.
			if (rsetItemPossuiNormaPaletizacao.next()) {
				codProd = rsetItemPossuiNormaPaletizacao.getBigDecimal("CODPROD");
				codEmp = rsetItemPossuiNormaPaletizacao.getBigDecimal("CODEMP");
			}

			rsetItemPossuiNormaPaletizacao.close();
			// A null codProd means either no item row or an unflagged product, and validation is
			// skipped.
			if (codProd != null) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { codProd });
				// The company passed on is the one stored on the item row, not one taken from the
				// VO.
				WmsHelper.validaExigenciaNormaPaletizacao(produtoVO, jdbc, codEmp);
			}

		}

	}

}
