/*
 * During a note confirmation, this rule blocks the update when any load record (RomaneioCarga)
 * tied to the note's NUNOTA points, through NUNOTAOP, to a production-order header whose
 * STATUSNOTA is not "L". Outside a confirmation, the session flag read by ehConfirmacao ends the
 * rule at once.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ConfirmacaoOrdemCarga extends RegraAdapter {

	private static final long serialVersionUID = -1062273577078292702L;

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if (!ehConfirmacao()) {
			return;
		}
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = ctx.getPrePersistEntityState().getNewVO();
		BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
		
		// This finds the load records whose NUNOTA equals the note being updated. If none are
		// found, the rule ends without further checks.
		FinderWrapper finderRomaneio = new FinderWrapper("RomaneioCarga", "this.NUNOTA = ?", new Object[]{nuNota});
		Collection<DynamicVO> romaneios = dwfFacade.findByDynamicFinderAsVO(finderRomaneio);
		
		if (romaneios.isEmpty()) {
			return;
		}
		
		Iterator iterator = romaneios.iterator();
		while (iterator.hasNext()) {
			DynamicVO romaneioVO = (DynamicVO) iterator.next();
			// Each load record's production order is read as a CabecalhoNota by NUNOTAOP. The
			// first one that is not confirmed stops the loop with a message naming both the
			// invoice and the order numbers.
			DynamicVO ordemProducaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", romaneioVO.asBigDecimal("NUNOTAOP"));
			if (!"L".equals(ordemProducaoVO.asString("STATUSNOTA"))) {
				String msg = new StringBuilder("A fatura <b>").append(nuNota).append("</b> está ligada à ordem de produção <b>").append(ordemProducaoVO.asBigDecimal("NUNOTA")).append("</b>, ").toString();
				msg = new StringBuilder(msg).append("a qual não está confirmada!").toString();
				throw new IllegalStateException(msg);
			}
		}
	}
	
	/**
	 * Reads the session property "CabecalhoNota.confirmando.nota" through
	 * getRequiredPropertyAsBoolean.
	 */
	private boolean ehConfirmacao() {
		return JapeSession.getRequiredPropertyAsBoolean("CabecalhoNota.confirmando.nota");
	}
}
