/*
 * On update, recomputes SUGCOMPCUSTGER as CUSTOREP times SUGCOMPRA, and flags SUGCPAGIRALTERADO
 * when SUGCOMPRAGIR changes under a session flag, marking the modified fields for reevaluation
 * after each change. Both on insert and on updates touching either suggestion, it rejects non-zero
 * suggestions for products whose PERMCOMPPROD is false.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class GiroProdutoListener extends PersistenceEventAdapter {
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (event.getModifingFields().isModifingAny("CUSTOREP,SUGCOMPRA")) {
			BigDecimal sugCompCustGer = BigDecimal.ZERO;
			// Under dialect 1 the product is rounded to six decimals; otherwise it keeps the full
			// scale of the multiplication, for example 1.1234 times 3.123 keeps scale 7.
			if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
				sugCompCustGer = BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("CUSTOREP").multiply(vo.asBigDecimalOrZero("SUGCOMPRA")), 6);
			else {
				sugCompCustGer = vo.asBigDecimalOrZero("CUSTOREP").multiply(vo.asBigDecimalOrZero("SUGCOMPRA"));
			}
			vo.setProperty("SUGCOMPCUSTGER", sugCompCustGer);
			event.getModifingFields().setReavaliate(true);
		}
		if ((event.getModifingFields().isModifingAny("SUGCOMPRAGIR")) && (JapeSession
				.getPropertyAsBoolean("mgecom.analise.giro.update.item.tela", false))) {
			// The flag is set only when the mgecom.analise.giro.update.item.tela session property
			// is true, defaulting to false.
			vo.setProperty("SUGCPAGIRALTERADO", "S");
			event.getModifingFields().setReavaliate(true);
		}
		if (event.getModifingFields().isModifingAny("SUGCOMPRA,SUGCOMPRAGIR"))
			validaPermicaoDeCompraDoProduto(vo);
	}

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaPermicaoDeCompraDoProduto(vo);
	}

	private void validaPermicaoDeCompraDoProduto(DynamicVO vo) throws Exception {
		BigDecimal codprod = vo.asBigDecimal("CODPROD");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { codprod });
		// The row passes when the product allows purchase or both suggestions are zero.
		if ((!produtoVO.asBoolean("PERMCOMPPROD")) && ((vo.asDouble("SUGCOMPRA") != 0.0D)
				|| (vo.asDouble("SUGCOMPRAGIR") != 0.0D))) {
			throw new PersistenceException("O produto não permite compra.");
		}
	}
}
