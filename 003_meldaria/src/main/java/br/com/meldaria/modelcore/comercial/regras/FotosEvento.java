/*
 * Keeps a PedidoPorEvento row in step with a record's operation type. When an update moves the
 * record onto a TipoOperacao with INTEGRAEVENTO S, a row for its NUNOTA is created; when an update
 * moves it off such a type, or it is deleted, the row is removed. A record with STATUSNOTA L under
 * such a type can neither leave it nor be deleted, and on update any record under it must have a
 * non-zero CODPROJ. Each helper opens and closes its own JapeSession around the facade call.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class FotosEvento extends RegraAdapter {
	
	@Override
	public void beforeUpdate(final ContextoRegra ctx) throws Exception {
		final DynamicVO cabVO    = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		final DynamicVO topVO    = (DynamicVO) cabVO.getProperty("TipoOperacao");
		// The old value object supplies the type as it was before the change, so the transition
		// can be detected.
		final DynamicVO oldTopVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO().getProperty("TipoOperacao");

		// A missing CODPROJ counts as zero and is rejected.
		if ("S".equals(topVO.asString("INTEGRAEVENTO")) && cabVO.asBigDecimalOrZero("CODPROJ").intValue() == 0) {
			throw new Exception("Top de integra\u00e7\u00e3o com evento exige o preenchimento do projeto. Informe o campo Projeto!");
		}

		if ("S".equals(oldTopVO.asString("INTEGRAEVENTO")) && !"S".equals(topVO.asString("INTEGRAEVENTO"))) {
			if ("L".equals(cabVO.asString("STATUSNOTA"))) {
				throw new Exception("Top n\u00e3o pode ser alterada, pois este documento j\u00e1 foi confirmado e existe um evento vinculado a ele!");
			}
		}

		// Only a transition acts. Saving without changing the flag touches no PedidoPorEvento row.
		if (!"S".equals(oldTopVO.asString("INTEGRAEVENTO")) && "S".equals(topVO.asString("INTEGRAEVENTO"))) {
			inserePedidoPorEvento(cabVO.asBigDecimal("NUNOTA"));
		} else if ("S".equals(oldTopVO.asString("INTEGRAEVENTO")) && !"S".equals(topVO.asString("INTEGRAEVENTO"))) {
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				removePedidoPorEvento(cabVO.asBigDecimal("NUNOTA"));
			}
		}
	}

	@Override
	public void beforeDelete(final ContextoRegra ctx) throws Exception {
		final DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		final DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");

		// Confirmed (L) records under an event-integrated type block the delete. Unconfirmed ones
		// have their row removed.
		if ("S".equals(topVO.asString("INTEGRAEVENTO")) && "L".equals(cabVO.asString("STATUSNOTA"))) {
			throw new Exception("Documento n\u00e3o pode ser cancelado, pois j\u00e1 foi confirmado e existe um evento vinculado a ele!");
		}

		if ("S".equals(topVO.asString("INTEGRAEVENTO")) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
			removePedidoPorEvento(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	private void removePedidoPorEvento(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Removes every PedidoPorEvento row whose NUNOTA matches.
			dwfEntityFacade.removeByCriteria(
					new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] { nuNota }));
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void inserePedidoPorEvento(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO pedidoPorEventoVO = null;
			final FinderWrapper finder = new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] { nuNota });

			final Collection<PersistentLocalEntity> notasEvento = dwfEntityFacade.findByDynamicFinder(finder);

			// A row is created only when none exists for the NUNOTA, so switching the type back
			// and forth does not duplicate rows. A null result counts as none.
			if (notasEvento == null || notasEvento.isEmpty()) {
				pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PedidoPorEvento");
				pedidoPorEventoVO.setProperty("NUNOTA", nuNota);
				dwfEntityFacade.createEntity("PedidoPorEvento", (EntityVO) pedidoPorEventoVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
