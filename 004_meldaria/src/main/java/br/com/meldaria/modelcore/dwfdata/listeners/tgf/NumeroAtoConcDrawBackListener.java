/*
 * Keeps drawback concession act numbers (NROATOCONCDRAW) in step across the items of one invoice
 * (NUNOTA) when a number is inserted or changed on one item (SEQUENCIA). The session property
 * tipoReplicacao picks the scope: "0" or an absent property does nothing, "1" covers other items
 * with the same CODPROD, "2" also needs the same CONTROLE, and "3" covers every other item.
 * Candidate items always exclude the triggering SEQUENCIA and must have CODCFO 7127, 7211, 3211 or
 * 3127. Before it writes, each replication method sets the property to "0", so its own inserts and
 * updates pass through this listener without replicating again, and nothing in this class sets it
 * back.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class NumeroAtoConcDrawBackListener extends PersistenceEventAdapter {
	/**
	 * Compared with the session property value; getProperty returns "0" when the property is not
	 * set, which disables replication.
	 */
	private static final String NAO_REPLICAR = "0";
	private static final String REPLICAR_ITENS_MESMO_PRODUTO = "1";
	private static final String REPLICAR_ITENS_MESMO_PRODUTO_E_CONTROLE = "2";
	private static final String REPLICAR_TODOS_ITENS = "3";

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		String tipoReplicacao = (String) JapeSession.getProperty(
				"br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao",
				NAO_REPLICAR);

		if (!NAO_REPLICAR.equals(tipoReplicacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The inserted row supplies the invoice key and the number to copy to the matching
			// items.
			DynamicVO nroDrawVO = (DynamicVO) event.getVo();

			replicarNumeroDraw(dwfFacade, nroDrawVO, tipoReplicacao);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		String tipoReplicacao = (String) JapeSession.getProperty(
				"br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao",
				NAO_REPLICAR);

		if (!NAO_REPLICAR.equals(tipoReplicacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO newNroDrawVO = (DynamicVO) event.getVo();
			// The old VO holds the number being replaced, which identifies the sibling items that
			// received it earlier.
			DynamicVO oldNroDrawVO = (DynamicVO) event.getOldVO();

			replicarAlteracaoDraw(dwfFacade, newNroDrawVO, oldNroDrawVO,
					tipoReplicacao);
		}
	}

	/**
	 * Finds matching items that still hold the old number, through the EXISTS on TGFDRAW, and
	 * overwrites their number with the new one. For example, changing item 1 of invoice 10 from
	 * "A" to "B" under mode "3" moves every other eligible item of invoice 10 that has "A" to "B".
	 * Items that never had "A" are not touched.
	 */
	private void replicarAlteracaoDraw(EntityFacade dwfFacade,
			DynamicVO newNroDrawVO, DynamicVO oldNroDrawVO, String tipoReplicacao)
			throws Exception {
		FinderWrapper finder = null;

		if (REPLICAR_ITENS_MESMO_PRODUTO.equals(tipoReplicacao)) {
			// Loads the triggering item itself, because the drawback row has no CODPROD and the
			// filter needs it.
			DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"ItemNota", new Object[] { newNroDrawVO.asBigDecimal("NUNOTA"),
							newNroDrawVO.asBigDecimal("SEQUENCIA") });
			finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211 ,3211, 3127) AND this.CODPROD = ? AND "
					+ "EXISTS(SELECT 1 FROM TGFDRAW WHERE NUNOTA = this.NUNOTA AND SEQUENCIA = this.SEQUENCIA AND NROATOCONCDRAW = ?)");
			finder.setFinderArguments(new Object[] {
					newNroDrawVO.asBigDecimal("NUNOTA"),
					newNroDrawVO.asBigDecimal("SEQUENCIA"),
					itemVO.asBigDecimal("CODPROD"),
					oldNroDrawVO.asString("NROATOCONCDRAW") });
		} else if (REPLICAR_ITENS_MESMO_PRODUTO_E_CONTROLE
				.equals(tipoReplicacao)) {
			DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"ItemNota", new Object[] { newNroDrawVO.asBigDecimal("NUNOTA"),
							newNroDrawVO.asBigDecimal("SEQUENCIA") });

			finder = new FinderWrapper(
					"ItemNota",
					"this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211 ,3211, 3127) AND this.CODPROD = ? AND this.CONTROLE = ? AND "
							+ "EXISTS(SELECT 1 FROM TGFDRAW WHERE NUNOTA = this.NUNOTA AND SEQUENCIA = this.SEQUENCIA AND NROATOCONCDRAW = ?)");

			// CONTROLE is bound as read here, while the insert path turns a null CONTROLE into an
			// empty string.
			finder.setFinderArguments(new Object[] {
					newNroDrawVO.asBigDecimal("NUNOTA"),
					newNroDrawVO.asBigDecimal("SEQUENCIA"),
					itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"),
					oldNroDrawVO.asString("NROATOCONCDRAW") });
		} else if (REPLICAR_TODOS_ITENS.equals(tipoReplicacao)) {
			finder = new FinderWrapper(
					"ItemNota",
					"this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211 ,3211, 3127)  AND "
							+ "EXISTS(SELECT 1 FROM TGFDRAW WHERE NUNOTA = this.NUNOTA AND SEQUENCIA = this.SEQUENCIA AND NROATOCONCDRAW = ?)");

			finder.setFinderArguments(new Object[] {
					newNroDrawVO.asBigDecimal("NUNOTA"),
					newNroDrawVO.asBigDecimal("SEQUENCIA"),
					oldNroDrawVO.asString("NROATOCONCDRAW") });
		}

		Collection<DynamicVO> itensCol = dwfFacade.findByDynamicFinderAsVO(finder);

		// The property is switched off before the loop because each setValueObject below fires
		// beforeUpdate on this listener again.
		if (!itensCol.isEmpty()) {
			// Desativa a replicação para as alterações feitas a seguir
			JapeSession.putProperty(
					"br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao",
					NAO_REPLICAR);

			for (DynamicVO itemVO : itensCol) {
				FinderWrapper finderDraw = new FinderWrapper("NumeroAtoConcDrawBack",
						"this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NROATOCONCDRAW = ?");
				finderDraw.setFinderArguments(new Object[] {
						itemVO.asBigDecimal("NUNOTA"),
						itemVO.asBigDecimal("SEQUENCIA"),
						oldNroDrawVO.asString("NROATOCONCDRAW") });

				Collection<PersistentLocalEntity> nroDrawEntityCol = dwfFacade
						.findByDynamicFinder(finderDraw);

				// The item matched the finder but its row may no longer exist by this point, so
				// the item is skipped.
				if (nroDrawEntityCol.isEmpty()) {
					continue;
				}

				// Only the first matching drawback row is updated, even if the same number appears
				// more than once on the item.
				PersistentLocalEntity nroDrawEntity = (PersistentLocalEntity) nroDrawEntityCol
						.iterator().next();
				DynamicVO nroDrawVO = (DynamicVO) nroDrawEntity.getValueObject();
				nroDrawVO.setProperty("NROATOCONCDRAW",
						newNroDrawVO.asString("NROATOCONCDRAW"));
				nroDrawEntity.setValueObject(nroDrawVO);
			}
		}
	}

	/**
	 * Creates a drawback row with the same number on each matching item that does not have one
	 * yet. Mode "3" filters only by invoice and CFOP, while modes "1" and "2" first read the
	 * triggering item to get CODPROD and CONTROLE.
	 */
	private void replicarNumeroDraw(EntityFacade dwfFacade, DynamicVO nroDrawVO, String tipoReplicacao)
			throws Exception {
		FinderWrapper finder = null;

		if (REPLICAR_ITENS_MESMO_PRODUTO.equals(tipoReplicacao)) {
			DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"ItemNota", new Object[] { nroDrawVO.asBigDecimal("NUNOTA"),
							nroDrawVO.asBigDecimal("SEQUENCIA") });
			finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211 ,3211, 3127) AND this.CODPROD = ?");
			finder.setFinderArguments(new Object[] {
					nroDrawVO.asBigDecimal("NUNOTA"),
					nroDrawVO.asBigDecimal("SEQUENCIA"),
					itemVO.asBigDecimal("CODPROD") });
		} else if (REPLICAR_ITENS_MESMO_PRODUTO_E_CONTROLE.equals(tipoReplicacao)) {
			DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"ItemNota", new Object[] { nroDrawVO.asBigDecimal("NUNOTA"),
							nroDrawVO.asBigDecimal("SEQUENCIA") });
			finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211 ,3211, 3127) AND this.CODPROD = ? AND this.CONTROLE = ?");
			// A null CONTROLE is bound as an empty string.
			finder.setFinderArguments(new Object[] {
					nroDrawVO.asBigDecimal("NUNOTA"),
					nroDrawVO.asBigDecimal("SEQUENCIA"),
					itemVO.asBigDecimal("CODPROD"),
					StringUtils.getNullAsEmpty(itemVO.asString("CONTROLE")) });
		} else if (REPLICAR_TODOS_ITENS.equals(tipoReplicacao)) {
			finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.CODCFO IN (7127, 7211 ,3211, 3127)");
			finder.setFinderArguments(new Object[] {
					nroDrawVO.asBigDecimal("NUNOTA"),
					nroDrawVO.asBigDecimal("SEQUENCIA") });
		}

		Collection<DynamicVO> itensCol = dwfFacade.findByDynamicFinderAsVO(finder);

		if (!itensCol.isEmpty()) {
			// Desativa a replicação para as inclusões feitas a seguir
			JapeSession.putProperty(
					"br.com.meldaria.mgecom.centralnota.drawback.tipoReplicacao",
					NAO_REPLICAR);

			for (DynamicVO itemVO : itensCol) {
				FinderWrapper finderDraw = new FinderWrapper("NumeroAtoConcDrawBack",
						"this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NROATOCONCDRAW = ?");
				finderDraw.setFinderArguments(new Object[] {
						itemVO.asBigDecimal("NUNOTA"),
						itemVO.asBigDecimal("SEQUENCIA"),
						nroDrawVO.asString("NROATOCONCDRAW") });

				Collection<DynamicVO> nroDrawCol = dwfFacade
						.findByDynamicFinderAsVO(finderDraw);

				// The item already carries this number, so it is skipped to avoid a duplicate row.
				if (!nroDrawCol.isEmpty()) {
					continue;
				}

				// Starts from the entity's default values and then sets only the key fields and
				// the number.
				DynamicVO newNroDrawVO = (DynamicVO) dwfFacade
						.getDefaultValueObjectInstance("NumeroAtoConcDrawBack");
				newNroDrawVO.setProperty("NUNOTA",
						itemVO.asBigDecimal("NUNOTA"));
				newNroDrawVO.setProperty("SEQUENCIA",
						itemVO.asBigDecimal("SEQUENCIA"));
				newNroDrawVO.setProperty("NROATOCONCDRAW",
						nroDrawVO.asString("NROATOCONCDRAW"));

				dwfFacade.createEntity("NumeroAtoConcDrawBack",
						(EntityVO) newNroDrawVO);
			}
		}
	}
}
