/*
 * During note confirmation, rejects the update when any RomaneioCarga row tied to the note points,
 * through NUNOTAOP, to a CabecalhoNota whose STATUSNOTA is not "L". The first such row throws an
 * IllegalStateException registered as CORE_E01200, naming both note numbers. Outside confirmation,
 * and for notes with no romaneio rows, the update passes without lookups.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class ConfirmacaoOrdemCarga extends RegraAdapter {

	private static final long serialVersionUID = -1062273577078292702L;

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if (!ehConfirmacao()) // Só valida durante a confirmação da nota.
			return;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = ctx.getPrePersistEntityState().getNewVO();
		BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");

		// Se tem romaneio ligado a esta nota.
		FinderWrapper finderRomaneio = new FinderWrapper("RomaneioCarga", "this.NUNOTA = ?", new Object[] { nuNota });
		// The finder matches RomaneioCarga rows on this note's NUNOTA; each row found costs one
		// primary-key lookup of its production note in the loop below.
		Collection<DynamicVO> romaneios = dwfFacade.findByDynamicFinderAsVO(finderRomaneio);

		if (romaneios.isEmpty())
			return;

		for (DynamicVO romaneioVO : romaneios) {
			// Se o status da ordem for diferente de confirmado, lança exceção.
			DynamicVO ordemProducaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					romaneioVO.asBigDecimal("NUNOTAOP"));
			if (!"L".equals(ordemProducaoVO.asString("STATUSNOTA"))) {
				String msg = "A fatura <b>" + nuNota + "</b> está ligada à ordem de produção <b>"
						+ ordemProducaoVO.asBigDecimal("NUNOTA") + "</b>, ";
				msg += "a qual não está confirmada!";
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01200", new IllegalStateException(msg));
			}
		}
	}

	private boolean ehConfirmacao() {
		// Reads the flag with getRequiredPropertyAsBoolean, not the defaulting
		// getPropertyAsBoolean used by the other rules here.
		return JapeSession.getRequiredPropertyAsBoolean("CabecalhoNota.confirmando.nota");
	}
}
