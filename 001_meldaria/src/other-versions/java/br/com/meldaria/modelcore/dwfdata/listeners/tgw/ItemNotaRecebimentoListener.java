/*
 * Checks palletization rules on each insert and update of a receiving note item, when the
 * parameter wms.exige.normal.paletizacao is on. Both hooks pass the event's record and JDBC
 * wrapper to one private check. The check looks up the item in TGFITE by NUNOTA and SEQNOTA,
 * joined to its product in TGFPRO. It keeps the product code only when that product has
 * EXIGELASTROCAMADAS = 'S'. For such a product it loads the Produto entity and hands it, with the
 * same wrapper, to WmsHelper.validaExigenciaNormaPaletizacao, and any exception from that call
 * propagates out of the hook.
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

/**
 * Listener para executar validações na manipulação dos itens da nota de recebimento.
 * 
 */
public class ItemNotaRecebimentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaNormaPaletizacao(vo, event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaNormaPaletizacao(vo, event.getJdbcWrapper());
	}

	/*
	 * ----------------------------------------------------------- 
	 * Métodos privados
	 * -----------------------------------------------------------
	 */

	private void validaNormaPaletizacao(DynamicVO iterVO, JdbcWrapper jdbc) throws Exception {
		// With the parameter off, no query runs and nothing is validated.
		if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao")) {

			// Buscar se o produto do item exige norma de paletização
			NativeSql sqlItemPossuiNormaPaletizacao = new NativeSql(jdbc);
			sqlItemPossuiNormaPaletizacao.appendSql(" SELECT ITE.CODPROD ");
			sqlItemPossuiNormaPaletizacao.appendSql(" FROM TGFITE ITE ");
			sqlItemPossuiNormaPaletizacao.appendSql(" 	INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODPROD) ");
			sqlItemPossuiNormaPaletizacao.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
			sqlItemPossuiNormaPaletizacao.appendSql(" 	AND ITE.SEQUENCIA = :SEQUENCIA ");
			sqlItemPossuiNormaPaletizacao.appendSql(" 	AND PRO.EXIGELASTROCAMADAS = 'S' ");
			sqlItemPossuiNormaPaletizacao.setNamedParameter("NUNOTA", iterVO.asBigDecimal("NUNOTA"));
			// The item's position on the note comes from this record's SEQNOTA and is matched to
			// SEQUENCIA in TGFITE.
			sqlItemPossuiNormaPaletizacao.setNamedParameter("SEQUENCIA", iterVO.asBigDecimal("SEQNOTA"));
			ResultSet rsetItemPossuiNormaPaletizacao = sqlItemPossuiNormaPaletizacao.executeQuery();
			// Stays null when the item is not found or its product does not require layers, which
			// skips the validation below.
			BigDecimal codProd = null;
			if (rsetItemPossuiNormaPaletizacao.next()) {
				codProd = rsetItemPossuiNormaPaletizacao.getBigDecimal("CODPROD");
			}
			rsetItemPossuiNormaPaletizacao.close();

			if (codProd != null) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Loads the product through the DWF facade, using the product code as its
				// single-column primary key.
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				WmsHelper.validaExigenciaNormaPaletizacao(produtoVO, jdbc);
			}
		}
	}
}
