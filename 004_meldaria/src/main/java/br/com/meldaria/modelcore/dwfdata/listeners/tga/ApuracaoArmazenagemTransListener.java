/*
 * Before a record is deleted, finds each ApuracaoContratoItens row whose NUNOTA equals the
 * record's CODTRA and loads its parent ApuracaoContratoArmarzenagem row by CODFATCONT. When the
 * record's CODDEST matches the parent's CONTRATO, the parent and its items for this note are
 * removed only if nothing has been invoiced, discounted or transferred, and otherwise the whole
 * delete is refused. For any other parent, the item's VLRLIQFAT is taken back out of the parent's
 * VLRTRANS, and the parent is then either rewritten with new totals and status or removed. In
 * every case that does not throw, the item rows linking this note to that parent are removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class ApuracaoArmazenagemTransListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	public ApuracaoArmazenagemTransListener() {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO laudoVO = (DynamicVO)event.getVo();
		BigDecimal nuNota = laudoVO.asBigDecimalOrZero("CODTRA");
		// A missing CODTRA becomes zero here, so the search then runs with NUNOTA = 0 instead of
		// failing.
		Collection<PersistentLocalEntity> pesagemEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ApuracaoContratoItens", "TGAAPCI.NUNOTA = ? ", new Object[]{nuNota}));
		if (pesagemEntity != null && !pesagemEntity.isEmpty()) {
			for (PersistentLocalEntity dynamicVOs : pesagemEntity) {
				DynamicVO armApur = (DynamicVO)dynamicVOs.getValueObject();
				DynamicVO dynamicVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ApuracaoContratoArmarzenagem", new Object[]{armApur.asBigDecimalOrZero("CODFATCONT")});

				// Parents belonging to the destination contract take this branch, while all other
				// parents are adjusted in the else branch.
				if (laudoVO.asBigDecimalOrZero("CODDEST").compareTo(dynamicVO.asBigDecimalOrZero("CONTRATO")) == 0) {
					// All three amounts must be zero for removal, so any invoiced, discounted or
					// transferred value makes the error below abort the delete.
					if (BigDecimalUtil.isNullOrZero(dynamicVO.asBigDecimalOrZero("VLRFATURADO")) && BigDecimalUtil.isNullOrZero(dynamicVO.asBigDecimalOrZero("VLRDESC")) && BigDecimalUtil.isNullOrZero(dynamicVO.asBigDecimalOrZero("VLRTRANS"))) {
						EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ?", new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
						EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ApuracaoContratoItens", "this.NUNOTA = ? and this.CODFATCONT = ?", new Object[]{nuNota, dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
					} else {
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05131", new Exception("Já existem movimentações na transferência de destino. Exclusão não permitida."));
					}
				} else {
					// The parent is fetched again as an entity because only an entity can be
					// written back through setValueObject.
					Collection<PersistentLocalEntity> fatCotEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ? ", new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
					if (!fatCotEntity.isEmpty()) {
						DynamicVO fatVO = (DynamicVO)((PersistentLocalEntity)fatCotEntity.iterator().next()).getValueObject();
						BigDecimal vlrFatur = dynamicVO.asBigDecimalOrZero("VLRFATURADO");
						BigDecimal vlrDes = dynamicVO.asBigDecimalOrZero("VLRDESC");
						BigDecimal vlrLiq = dynamicVO.asBigDecimalOrZero("VLRLIQ");
						// Removes this item's contribution from the transferred total, for example
						// VLRTRANS 500 minus VLRLIQFAT 200 gives 300.
						BigDecimal vlrTrans = dynamicVO.asBigDecimalOrZero("VLRTRANS").subtract(armApur.asBigDecimalOrZero("VLRLIQFAT"));
						// The parent is kept when the three amounts do not sum to zero or TIPCOBR
						// is "T". With all three at zero and another TIPCOBR, the parent and its
						// items are removed instead.
						if (vlrFatur.add(vlrDes).add(vlrTrans).compareTo(BigDecimalUtil.ZERO_VALUE) != 0 || "T".equals(dynamicVO.asString("TIPCOBR"))) {
							// VLRLIQ and VLRLIQFAT both get the old VLRLIQ plus the new VLRTRANS,
							// for example 1000 + 300 = 1300.
							fatVO.setProperty("VLRLIQ", vlrLiq.add(vlrTrans));
							fatVO.setProperty("VLRLIQFAT", vlrLiq.add(vlrTrans));
							fatVO.setProperty("VLRTRANS", vlrTrans);
							// "A" can only be reached when all three amounts are zero, which the
							// check above allows only for TIPCOBR "T".
							if (!BigDecimalUtil.isNullOrZero(vlrTrans) || !BigDecimalUtil.isNullOrZero(vlrDes) || !BigDecimalUtil.isNullOrZero(vlrFatur)) {
								fatVO.setProperty("STATUS", "P");
							} else {
								fatVO.setProperty("STATUS", "A");
							}

							((PersistentLocalEntity)fatCotEntity.iterator().next()).setValueObject((EntityVO) fatVO);
							// Only the item rows tying this note to this parent are removed, so
							// other notes' items under the same parent remain.
							EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ApuracaoContratoItens", "this.NUNOTA = ? and this.CODFATCONT = ?", new Object[]{nuNota, dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
						} else {
							EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ?", new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
							EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ApuracaoContratoItens", "this.NUNOTA = ? and this.CODFATCONT = ?", new Object[]{nuNota, dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
						}
					}
				}
			}
		}
	}
}
