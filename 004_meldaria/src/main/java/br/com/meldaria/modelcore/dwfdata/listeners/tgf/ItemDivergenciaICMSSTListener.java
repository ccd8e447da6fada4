/*
 * Keeps ICMS ST divergence rows and their note-level summary in step. Before insert or update, a
 * row with no calculated values gets them from a tax recalculation of the matching note item.
 * Insert, update and delete then re-total every divergence row of the same NUNOTA into the
 * ApuracaoDivergenciaICMSST record. Per-row work runs first, so the totals see the freshly
 * calculated values of the row in the event.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.mgeliv.model.ApuracaoDivergenciaICMSSTConfig;
import br.com.meldaria.modelcore.mgeliv.model.ApuracaoDivergenciaICMSSTHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class ItemDivergenciaICMSSTListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		calcularSubstTrib(vo);
		totalizaSubstTrib(vo, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		calcularSubstTrib(vo);
		totalizaSubstTrib(vo, false);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// After a delete, the finder no longer returns the removed row, so the totals are rebuilt
		// from the rows that remain.
		totalizaSubstTrib(vo, false);
	}

	/**
	 * Runs only when both calculated fields are zero or null, so calculated values already present
	 * are never overwritten. It loads the note header entity and the item keyed by NUNOTA and
	 * SEQUENCIA. ImpostosHelpper is set neither to update nor to save taxes, so the calculation
	 * only fills the in-memory item. atualizarInfoSubstTrib is called around calcularImpostosItem,
	 * first with false and then with true.
	 */
	private void calcularSubstTrib(DynamicVO vo) throws Exception {

		if (equalsZero(vo.asBigDecimal("BASESUBSTITCALC")) && equalsZero(vo.asBigDecimal("VLRSUBSTCALC"))) {

			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentLocalEntity = dwf.findEntityByPrimaryKey("CabecalhoNota",
					vo.asBigDecimal("NUNOTA"));
			DynamicVO cabVO = (DynamicVO) persistentLocalEntity.getValueObject();
			DynamicVO itemVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[] { vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("SEQUENCIA") });

			ImpostosHelpper impostosHelpper = new ImpostosHelpper();

			impostosHelpper.referenciarNota(cabVO, persistentLocalEntity);
			impostosHelpper.setAtualizaImpostos(false);
			impostosHelpper.setSalvarImposto(false);

			// A row filled by calculation is marked as not manually entered, and its CODTRIB is
			// copied from the item, with null becoming zero.
			vo.setProperty("DIGITADO", "N");
			vo.setProperty("CODTRIB", itemVO.asBigDecimalOrZero("CODTRIB"));

			ItemNotaVO itemNotaVO = (ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class);

			ApuracaoDivergenciaICMSSTHelper.atualizarInfoSubstTrib(vo, itemNotaVO, false);
			impostosHelpper.calcularImpostosItem(itemNotaVO, itemVO.asBigDecimalOrZero("CODPROD"));
			ApuracaoDivergenciaICMSSTHelper.atualizarInfoSubstTrib(vo, itemNotaVO, true);
		}

	}

	/**
	 * On insert the row in the event is added by hand because it is not yet stored. Every row adds
	 * to the four note totals before any skip, so skipped rows still count in the base and ST
	 * sums.
	 */
	private void totalizaSubstTrib(DynamicVO vo, boolean inserindo) throws Exception {

		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finder = new FinderWrapper("ItemDivergenciaICMSST", "this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { vo.asBigDecimal("NUNOTA") });
		Collection<DynamicVO> itensApuracaoCollection = dwf.findByDynamicFinderAsVO(finder);

		if (inserindo)
			itensApuracaoCollection.add(vo);

		ApuracaoDivergenciaICMSSTConfig config = new ApuracaoDivergenciaICMSSTConfig();
		BigDecimal baseSubstNota = BigDecimal.ZERO;
		BigDecimal vlrSubstNota = BigDecimal.ZERO;
		BigDecimal baseSubstTot = BigDecimal.ZERO;
		BigDecimal vlrSubstTot = BigDecimal.ZERO;
		BigDecimal vlrApuracao = BigDecimal.ZERO;
		BigDecimal vlrDivergenciaItem = BigDecimal.ZERO;

		for (DynamicVO itemApuracaoVO : itensApuracaoCollection) {
			boolean isDigitado = vo.asBoolean("DIGITADO");

			BigDecimal baseSubstitItem = itemApuracaoVO.asBigDecimalOrZero("BASESUBSTITITEM");
			BigDecimal vlrSubstItem = itemApuracaoVO.asBigDecimalOrZero("VLRSUBSTITEM");
			BigDecimal baseSubstitCalc = itemApuracaoVO.asBigDecimalOrZero("BASESUBSTITCALC");
			BigDecimal vlrSubstCalc = itemApuracaoVO.asBigDecimalOrZero("VLRSUBSTCALC");

			baseSubstNota = baseSubstNota.add(baseSubstitItem);
			vlrSubstNota = vlrSubstNota.add(vlrSubstItem);
			baseSubstTot = baseSubstTot.add(baseSubstitCalc);
			vlrSubstTot = vlrSubstTot.add(vlrSubstCalc);

			// With this setting on, a row that already has an item ST value adds nothing to the
			// divergence total.
			if (!isDigitado && config.isConsiderarApenasSemCalc() && !equalsZero(vlrSubstItem)) {
				continue;
			}

			// Example: VLRSUBSTCALC 120 and VLRSUBSTITEM 100 give a divergence of 20, which is
			// written to DIFVLRSUBST only when positive.
			if (!isDigitado) {
				vlrDivergenciaItem = vlrSubstCalc.subtract(vlrSubstItem);

				if (vlrDivergenciaItem.compareTo(BigDecimal.ZERO) > 0)
					vo.setProperty("DIFVLRSUBST", vlrDivergenciaItem);
			} else {
				vlrDivergenciaItem = vo.asBigDecimalOrZero("DIFVLRSUBST");
			}

			// Only positive divergences add to VLRTOTDIVSUBST, and rows with CODTRIB 60 are left
			// out. With the 20 from the example and a CODTRIB other than 60, the total grows by
			// 20.
			if (BigDecimalUtil.getValueOrZero(vlrDivergenciaItem).compareTo(BigDecimal.ZERO) > 0) {
				if( 60 == itemApuracaoVO.asInt("CODTRIB")){
					continue;
				}
				vlrApuracao = vlrApuracao.add(vlrDivergenciaItem);
			} else {
				vlrDivergenciaItem = BigDecimal.ZERO;
			}
		}

		// The summary record shares the NUNOTA key with its rows. All five totals are replaced,
		// not added to, each time the method runs.
		DynamicVO apuracaoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ApuracaoDivergenciaICMSST",
				vo.asBigDecimal("NUNOTA"));

		apuracaoVO.setProperty("BASESUBSTITNOTA", baseSubstNota);
		apuracaoVO.setProperty("VLRSUBSTNOTA", vlrSubstNota);
		apuracaoVO.setProperty("BASESUBSTITCALC", baseSubstTot);
		apuracaoVO.setProperty("VLRSUBSTCALC", vlrSubstTot);
		apuracaoVO.setProperty("VLRTOTDIVSUBST", vlrApuracao);

		dwf.saveEntity("ApuracaoDivergenciaICMSST", (EntityVO) apuracaoVO);
	}

	/**
	 * Null counts as zero, so a missing value and an explicit 0 lead the same way.
	 */
	private boolean equalsZero(BigDecimal arg) {
		return (BigDecimalUtil.getValueOrZero(arg).compareTo(BigDecimal.ZERO) == 0);
	}
}
