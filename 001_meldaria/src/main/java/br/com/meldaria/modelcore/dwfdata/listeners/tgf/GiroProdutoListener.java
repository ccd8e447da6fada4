/*
 * On update, recomputes the suggested purchase cost and marks edits to the turnover suggestion. On
 * insert, and on updates that touch either suggestion, it refuses nonzero purchase suggestions for
 * products that may not be bought.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class GiroProdutoListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// SUGCOMPCUSTGER is CUSTOGER times SUGCOMPRA, with nulls read as zero: CUSTOGER 2.5 and
		// SUGCOMPRA 4 give 10, and under dialect 1 the result is rounded to 6 decimals.
		if (event.getModifingFields().isModifingAny("CUSTOREP,SUGCOMPRA")) {
			BigDecimal sugCompCustGer = BigDecimal.ZERO;

			if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
				sugCompCustGer = BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("CUSTOGER")
						.multiply(vo.asBigDecimalOrZero("SUGCOMPRA")), 6);
			} else {
				sugCompCustGer = vo.asBigDecimalOrZero("CUSTOGER").multiply(vo.asBigDecimalOrZero("SUGCOMPRA"));
			}

			vo.setProperty("SUGCOMPCUSTGER", sugCompCustGer);
			event.getModifingFields().setReavaliate(true);
		}

		// SUGCPAGIRALTERADO becomes 'S' only when the session property
		// mgecom.analise.giro.update.item.tela is true.
		if ((event.getModifingFields().isModifingAny("SUGCOMPRAGIR"))
				&& (JapeSession.getPropertyAsBoolean("mgecom.analise.giro.update.item.tela", false))) {
			vo.setProperty("SUGCPAGIRALTERADO", "S");
			event.getModifingFields().setReavaliate(true);
		}

		if ((event.getModifingFields().isModifingAny("SUGCOMPRA,SUGCOMPRAGIR"))) {
			validaPermicaoDeCompraDoProduto(vo);
		}

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Inserts are always checked, whatever the suggested quantities.
		validaPermicaoDeCompraDoProduto(vo);
	}

	private void validaPermicaoDeCompraDoProduto(DynamicVO vo) throws Exception {
		BigDecimal codprod = vo.asBigDecimal("CODPROD");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codprod });
		
		// A product without PERMCOMPPROD must keep both SUGCOMPRA and SUGCOMPRAGIR at zero; a
		// nonzero value in either fails with CORE_E01587.
		if((!produtoVO.asBoolean("PERMCOMPPROD")) && ((vo.asDouble("SUGCOMPRA") != 0) || (vo.asDouble("SUGCOMPRAGIR") != 0))) {
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01587", new PersistenceException("O produto não permite compra."));
		}
	}

}
