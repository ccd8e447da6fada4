/*
 * Reacts to a change of the partner (CODPARC) on an invoice header, both on insert and on update.
 * Updates that swap the partner on TOPs that move third-party stock are rejected. Otherwise
 * ISSRETIDO is refreshed, and on update the freight IRF, CFOP, item prices, ISS fields and ICMS
 * are recomputed, followed by the header discount/surcharge. Finally any credit/debit notice is
 * posted to the rule bus, and on update the release event 44 is checked. All work mutates the new
 * header VO and the item entities in place.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class AlteracaoParceiro extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {

        if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARC")){
            validarAlteracoes(ctx, true);
        }
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {

        if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARC")){
            validarAlteracoes(ctx, false);
        }
	}

	/**
	 * Null-safe inequality: both null gives false, exactly one null gives true, otherwise the
	 * negation of equals. For example, (null, 5) gives true and (7, 7) gives false.
	 */
	private boolean isDifferent(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return false;
			}
		} else if (o2 != null) {
			return !o1.equals(o2);
		}

		return true;
	}

    private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception {

        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
        DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
        DynamicVO oldParceiroVO = null;
        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

        if (oldCabVO != null) {
            oldParceiroVO = oldCabVO.asDymamicVO("Parceiro");
        }
        BigDecimal oldCodParc = null;

        if (oldParceiroVO != null) {
            oldCodParc = oldParceiroVO.asBigDecimal("CODPARC");
        }

        // On insert there is no previous partner, so this guard applies only to updates. Any TOP
        // where ATUALESTTERC is not "N" blocks a partner change with registered error CORE_E05148.
        if (!inserindo && !"N".equals(topVO.asString("ATUALESTTERC")) && this.isDifferent(parceiroVO.asBigDecimal("CODPARC"), oldCodParc)) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05148", new IllegalStateException("Parceiro não pode ser alterado em TOP que atualizam estoque de Terceiros."));
        } else if (cabVO.asInt("CODPARC") == 0) {
            return;
        } else {
            boolean buscaIssRetidoContrato = (Boolean) MGECoreParameter.getParameter("os.busca.issretido.contrato");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // When the header is being duplicated (session property set), ISSRETIDO is left as
            // copied rather than re-derived.
            boolean ehDuplicacaoNota = JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;
            if (!ehDuplicacaoNota) {
                DynamicVO conVO;
                // With the parameter on and a contract linked, ISSRETIDO comes from the contract's
                // RETEMISS; otherwise ImpostosHelpper derives it from the note.
                if (buscaIssRetidoContrato && cabVO.asInt("NUMCONTRATO") != 0) {
                    conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{cabVO.asBigDecimal("NUMCONTRATO")});
                    cabVO.setProperty("ISSRETIDO", conVO.asString("RETEMISS"));
                } else {
                    cabVO.setProperty("ISSRETIDO", ImpostosHelpper.notaRetemIss(cabVO));
                }
            }

            // Tax and price recalculation runs only on update; inserts still reach the
            // credit/debit notice below.
            if (!inserindo) {
                ImpostosHelpper impostosHelper = new ImpostosHelpper();
                impostosHelper.carregarNota(cabVO);
                // Freight IRF is written to VLRIRF only when TIPFRETE is "S" and the new partner
                // has RETEMINSS "S".
                if ("S".equals(cabVO.asString("TIPFRETE")) && "S".equals(parceiroVO.asString("RETEMINSS"))) {
                    BigDecimal vlrIRFFrete = impostosHelper.getVlrIRFFrete();
                    cabVO.setProperty("VLRIRF", vlrIRFFrete);
                }

                impostosHelper.atualizaCFO(nuNota);
                // Substring checks on the TIPMOV code: "C" is found at index 2 of "O-C-E", so it
                // counts as a purchase; "V" is found in "P-V-D", so it counts as a sale.
                boolean ehCompra = "O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1;
                boolean ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1;
                int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
                // && binds tighter than ||, so this reads as (not purchase and type 2) or type 3,
                // 4 or 9, or (sale and dynamic pricing). A purchase with type 2 gives false, while
                // a purchase with type 3 gives true.
                boolean reinicializaParceiro = !ehCompra && tipTabPreco == 2 || tipTabPreco == 3 || tipTabPreco == 4 || tipTabPreco == 9 || ehVenda && CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO);
                boolean isCupomFiscal = ComercialUtils.isNotaAcompanhamentoCF(cabVO.asBigDecimal("NUNOTA"));
                // ISS is recalculated on purchases whose previous partner was a Simples supplier
                // with a positive ALIQISSRETSIMPLES, when the old header retained ISS.
                boolean recalcularISS = ehCompra && "S".equals(oldParceiroVO.asString("SIMPLES")) && "S".equals(oldParceiroVO.asString("FORNECEDOR")) && oldParceiroVO.asDouble("ALIQISSRETSIMPLES") > 0.0 && "S".equals(ImpostosHelpper.notaRetemIss(oldCabVO));
                String calcIcms = topVO.asString("CALCICMS");
                if (reinicializaParceiro || recalcularISS) {
                    Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
                    // Becomes true if any item has a null BASEIPI, which then forces the full tax
                    // recalculation after the loop.
                    boolean recalcularImpostos = false;

                    for (PersistentLocalEntity itemNotaEntity : itensNota) {
                        DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
                        if (reinicializaParceiro) {
                            CentralItemNota centralItemNota = new CentralItemNota();
                            centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
                            // Coupon-fiscal companion notes keep their item prices; only the ISS,
                            // IPI and CODTRIB checks below apply to them.
                            if (!isCupomFiscal) {
                                centralItemNota.recalcularValores("CODPARC", null, itemNotaVO, nuNota);
                                int tipTabPrecos = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
                                // With table type 2 on a currency TOP, the currency unit value,
                                // discount and quantity are recomputed from the header's VLRMOEDA,
                                // and the current values are snapshotted into _OLD properties.
                                if (tipTabPrecos == 2 && "S".equals(topVO.asString("OPERCOMMOEDA"))) {
                                    CACHelper.DecimaisGerais decimais = CACHelper.DecimaisGerais.build(cabVO, itemNotaVO);
                                    BigDecimal vlrCotacaoMoeda = cabVO.asBigDecimal("VLRMOEDA");
                                    CACHelper.recalcularValoresMoeda(cabVO, itemNotaVO, "VLRUNITMOE", vlrCotacaoMoeda, decimais);
                                    CACHelper.recalcularValoresMoeda(cabVO, itemNotaVO, "VLRDESCMOE", vlrCotacaoMoeda, decimais);
                                    CACHelper.recalcularValoresMoeda(cabVO, itemNotaVO, "QTDNEG", vlrCotacaoMoeda, decimais);
                                    // The _OLD names are transient properties, so the VO must
                                    // accept them before they can be set.
                                    itemNotaVO.setAceptTransientProperties(true);
                                    itemNotaVO.setProperty("VLRUNIT_OLD", itemNotaVO.asBigDecimalOrZero("VLRUNIT"));
                                    itemNotaVO.setProperty("VLRDESC_OLD", itemNotaVO.asBigDecimalOrZero("VLRDESC"));
                                    itemNotaVO.setProperty("VLRTOT_OLD", itemNotaVO.asBigDecimalOrZero("VLRTOT"));
                                    itemNotaVO.setProperty("VLRUNITMOE_OLD", itemNotaVO.asBigDecimalOrZero("VLRUNITMOE"));
                                    itemNotaVO.setProperty("VLRDESCMOE_OLD", itemNotaVO.asBigDecimalOrZero("VLRDESCMOE"));
                                    itemNotaVO.setProperty("VLRTOTMOE_OLD", itemNotaVO.asBigDecimalOrZero("VLRTOTMOE"));
                                }
                            }
                        }

                        // Items with USOPROD "S" have their ISS base, value and rate cleared.
                        if (recalcularISS && "S".equals(itemNotaVO.asString("USOPROD"))) {
                            itemNotaVO.setProperty("BASEISS", null);
                            itemNotaVO.setProperty("VLRISS", null);
                            itemNotaVO.setProperty("ALIQISS", null);
                        }

                        if (itemNotaVO.asBigDecimal("BASEIPI") == null) {
                            recalcularImpostos = true;
                        }

                        // On sales whose TOP CALCICMS is not "G", "B" or "A", the tax code is
                        // cleared.
                        if (ehVenda && !"G".equals(calcIcms) && !"B".equals(calcIcms) && !"A".equals(calcIcms)) {
                            itemNotaVO.setProperty("CODTRIB", null);
                        }

                        // Writing the VO back persists every change made to the item in this
                        // iteration.
                        itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
                    }

                    if (recalcularImpostos) {
                        impostosHelper.setForcarRecalculo(true);
                    }

                    // Kit items are excluded, then ICMS is calculated over the note with the items
                    // just updated.
                    impostosHelper.setIgnorarCalculoItensKit(true);
                    impostosHelper.calculaICMS(true);
                } else {
                    // Without item reprocessing, the same rule as for a change of operation
                    // purpose applies: recalculate when the note is released or CALCICMS is not
                    // "G", forcing it unless it is a coupon note or CALCICMS is "B".
                    if ("L".equals(cabVO.asString("STATUSNOTA")) || !"G".equals(topVO.asString("CALCICMS"))) {
                        if (!isCupomFiscal && !"B".equals(topVO.asString("CALCICMS"))) {
                            impostosHelper.setForcarRecalculo(true);
                        }
                        impostosHelper.recalculoICMS(cabVO, oldCabVO);
                    }
                }

                // The header discount/surcharge is recalculated after taxes, so it sees the
                // updated item values.
                CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
                centralCabecalhoNota.inicializaNota(cabVO);
                centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
            }

            // A non-null notice is added as a message for the user on both insert and update.
            String avisoCreditoDebito = CompensacaoDevolucaoHelper.getAvisoCreditoDebito(cabVO);
            if (avisoCreditoDebito != null) {
                ctx.getBarramentoRegra().addMensagem(avisoCreditoDebito);
            }

            // The release check for event 44 runs only on updates.
            if (!inserindo) {
                LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
            }

        }
    }
}
