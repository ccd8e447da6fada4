package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CentralFaturamento {

	private BigDecimal codTpv;

	private Collection<String> mensagens;

	private Collection<String> produtosContagem;
	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private String paramTipMovCalculaTaxaBoleto;
	private boolean paramContratoSoftware;
	private boolean paramSomaPesoMetroCubico;
	private boolean paramTaxaNaNota;
	private boolean paramRecalcCodTribTopCalcDigita;
	private boolean recalculaFin;
	private boolean recalculaDtVenc;
	private boolean temItensAProcessar;
	private boolean paramCalcularImpostosViaProcedure;
	private double totalDescIndenizacao;
	private int paramCodTipoTituloCompCpa;
	private int paramCodTipoTituloCompVda;
	private int paramQtdeItensNotaCompra;
	private int paramTopBrinde;
	private int paramTopBrindeNF;
	private boolean paramUsaDescontoEspecialParceiro;
	private BigDecimal vlrOutrosDescontosParceiro;
	private boolean paramSeparacaoPorAreaConferencia;
	private boolean paramForcaGerFinApenasNotaGNRE;
	private int maxItensNotaVenda;
	private boolean paramPermiteDevolProdSemEstoque;

	/**
	 * 64 significant digits, half-up, for the open-quantity subtraction.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Finishes a billed note: adds its items, handles a zero total, recalculates taxes and titles,
	 * then clears pending flags on the source orders. Returns the note's NUNOTA, or ZERO when the
	 * note was removed and nothing was billed.
	 */
	private BigDecimal inclui(DynamicVO cabVO, ResultSet queSomaItens, NativeSql queSomaItensGrupo, boolean copia, boolean isECF, Collection<BigDecimal> notasSelecao) throws Exception {
		this.temItensAProcessar = false;
		final boolean umaNotaPorPedido = cfg.isUmaNotaPorPedido();
		boolean forcarRecalculoFinanceiro = false;
		Timestamp dtAux = cabVO.asTimestamp("DTNEG");
		// Copies keep the negotiation date. Otherwise a configured billing date drives the
		// financial titles.
		if ((!copia) && (this.cfg.dtFaturamento != null)) {
			dtAux = this.cfg.dtFaturamento;
		}
		final NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
		final NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
		paramNota.setBase(this.topFaturaVO.asString("BASENUMERACAO"));
		paramNota.setTipoNumeracao(this.topFaturaVO.asString("TIPONUMERACAO"));
		paramNota.setCodTop(cabVO.asBigDecimal("CODTIPOPER"));
		paramNota.setSerie(cabVO.asString("SERIENOTA"));
		paramNota.setCodEmp(cabVO.asBigDecimal("CODEMP"));
		paramNota.setCodModNF(this.topFaturaVO.asBigDecimal("CODMODNF"));
		paramNota.setCodModDoc(this.topFaturaVO.asBigDecimal("CODMODDOC"));
		
		final DynamicVO numeracaoVO = nnh.buscaTGFNUM(paramNota, cabVO.asBigDecimal("CODUSU"), this.jdbcWrapper, false);
		this.maxItensNotaVenda = 0;
		int itensNota;
		// Copies, purchases without a limit parameter and non-purchases use the numbering's item
		// limit. Only this path sets maxItensNotaVenda, which later keeps order items pending.
		if (copia || paramQtdeItensNotaCompra == 0 || !ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			itensNota = numeracaoVO.asInt("TOTITENSNOTA");
			this.maxItensNotaVenda = itensNota;
		} else {
			itensNota = paramQtdeItensNotaCompra;
		}
		alterarDtVenc();

		int servPorNota = numeracaoVO.asInt("TOTSERVNOTA");
		validarRestricaoExcecao(cabVO);

		final PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.getProperty("NUNOTA") });
		cabEntity.setValueObject((EntityVO) cabVO);

		// Taken before the items are added, so the zero-total check can tell a note that lost its
		// value from one that never had one.
		final BigDecimal vlrNotaAnt = cabVO.asBigDecimalOrZero("VLRNOTA");
		cabVO.asBigDecimalOrZero("VLRIRF");

		if (copia) {
			this.copiaItens(queSomaItens, cabVO, servPorNota, itensNota, isECF);
		} else {
			final boolean faturaEmEstoque = this.cfg.isFaturaEmEstoque();

			// Returns ("E") may not go below stock unless the parameter allows it, so billing from
			// stock is forced just for the item insertion.
			if (!this.paramPermiteDevolProdSemEstoque && "E".equals(cabVO.asString("TIPMOV"))) {
				this.cfg.setFaturaEmEstoque(true);
			}
			try {
				ligaFaturarEstWms();
				this.incluiItens(cabVO, queSomaItens, queSomaItensGrupo, servPorNota, itensNota, notasSelecao);
			} finally {
				this.cfg.setFaturaEmEstoque(faturaEmEstoque);
				desligaFaturarEstWms();
			}
		}

		final DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
		// A note is dropped only if it had a value before the items were added and now has none.
		// Gift TOPs, the consignment TOP and origins with separation keep their zero-value note.
		if ((cabVO.asDouble("VLRNOTA") <= 0.0D) && (vlrNotaAnt.intValue() != 0) && (cabVO.asInt("CODTIPOPER") != this.paramTopBrinde) && (cabVO.asInt("CODTIPOPER") != this.paramTopBrindeNF)
				&& (cabVO.asInt("CODTIPOPER") != getTopConsignacao())
				&& (!ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO))) {
			cabEntity.remove();
			// With stock validated beforehand or billed from stock, the removal is silent and ZERO
			// is returned. Otherwise it ends in an error.
			if ((!this.cfg.isValidarEstoqueAntes()) && (!this.cfg.isValidarAntesSegundaFase()) && (!this.cfg.isFaturaEmEstoque())) {
				// Up to five messages are joined by newlines. With seven, the text is the first
				// five plus a trailing newline, because the iterator still has more.
				if (cabVO.asDouble("VLRNOTA") == 0.0D && mensagens != null && !mensagens.isEmpty()) {
					int count = 0;
					final StringBuilder msg = new StringBuilder();
					final Iterator<String> it = mensagens.iterator();
					while (it.hasNext()) {
						count++;
						final String s = (String) it.next();
						msg.append(s);
						if (it.hasNext()) {
							msg.append("\n");
						}
						// Exibe no máximo as cinco primeiras mensagens
						if(count >= 5) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
						}
					}
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
				}
				// Reached when there were no messages or the total is negative.
				if (cabVO.asDouble("VLRNOTA") <= 0.0D) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04657", new Exception("Nota com valor menor que zero. Cancelando operação."));
				}
			}
			if ((!this.cfg.isDeixarItemPendente()) && (cabVO.asDouble("VLRNOTA") > 0.0D)) {
				Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

				Iterator<?> ite = itensPendentes.iterator();
				while (ite.hasNext()) {
					final PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) ite.next();
					final DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("PENDENTE", (Object) "N");
					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
				}
			}
			if (this.cfg.isDeixarItemPendente()) {
				this.mensagens.add("Há pedido(s) não faturado(s), verifique estoque do(s) produto(s).");
			}
			return BigDecimal.ZERO;
		}
		if (BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosParceiro).doubleValue() != 0.0D) {
			cabVO.setProperty("VLROUTROS", BigDecimalUtil.getRounded(this.vlrOutrosDescontosParceiro, 2));
		}
		// Discount total is the compensation discount plus the summed discounts of every origin
		// note linked through TGFVAR.
		if (this.cfg.isCalcDescSomaOrigem()) {
			cabVO.setProperty("VLRDESCTOT",
					BigDecimalUtil.valueOf(this.totalDescIndenizacao).add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(nullValue(VLRDESCTOT,0))", "TGFCAB",
							"NUNOTA IN (SELECT NUNOTAORIG FROM TGFVAR WHERE NUNOTA=?)", cabVO.asBigDecimal("NUNOTA")))));
		}
		// Saved before tax calculation because the tax helpers work from the stored note.
		cabEntity.setValueObject((EntityVO) cabVO);

		// With CALCICMS "G" and no confirmation, only the CFOP is refreshed, and not at all when
		// ATUALLIVFIS is "N".
		if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS"))) {
			if (!"N".equals(this.topFaturaVO.asString("ATUALLIVFIS"))) {
				final ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
			}
		} else if (precisaCopiarImpostos()) {
			if (copiarProporcionalizarImpostosDevolucao(cabVO)) {
				final ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				if(paramCalcularImpostosViaProcedure) {
					cabEntity.setValueObject((EntityVO) cabVO);
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
				} else {
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true);
					BigDecimal vlrNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
					// VLRNOTA is stored before the proportional tax step so it sees the new total.
					cabVO.setProperty("VLRNOTA", vlrNota);
					cabEntity.setValueObject((EntityVO) cabVO);
					impostosHelpper.setForcarAjusteTgfDinDespesasAcessorias(true);
					impostosHelpper.calcularImpostosProporcional();
				}
			} else {

				// Quando a devolução selecionou itens, os totais da nota são recalculados
				boolean devolveuSelecionandoItens = cfg.getQtdItensFaturamento() != null && cfg.getQtdItensFaturamento().size() > 0;
				if(paramCalcularImpostosViaProcedure || devolveuSelecionandoItens) {
					cabEntity.setValueObject((EntityVO) cabVO);
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					// The transient flag is only accepted after transient properties are enabled.
					cabVO.setAceptTransientProperties(true);
					cabVO.setProperty("COPIANDO_IMPOSTOS_DEVOLUCAO", "S");
					if(paramCalcularImpostosViaProcedure) {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
					} else {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"),
								impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true));
					}
				}
			}
		} else {
			// CALCICMS "D" or "B" keeps the typed taxes. Each single tax is still recalculated
			// when the origin TOP lacks it and the billing TOP has it.
			boolean recalcularImpostos = (!"D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!"B".equals(this.topFaturaVO.asString("CALCICMS")));
			
			final double tempVlrNota = cabVO.asDouble("VLRNOTA");

			boolean recalcularIPI = false;
			boolean recalcularISS = false;
			boolean recalcularICMS = false;
			
			if (("D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!topOrigemVO.asBoolean("TEMIPI")) && (this.topFaturaVO.asBoolean("TEMIPI"))) {
				recalcularIPI = true;
			}
			if (("D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!topOrigemVO.asBoolean("TEMISS")) && (this.topFaturaVO.asBoolean("TEMISS"))) {
				recalcularISS = true;
			}
			if (("D".equals(this.topFaturaVO.asString("CALCICMS"))) && (!topOrigemVO.asBoolean("TEMICMS")) && (this.topFaturaVO.asBoolean("TEMICMS"))) {
				recalcularICMS = true;
			}

			if (((this.paramRecalcCodTribTopCalcDigita) || (JapeSession.getPropertyAsBoolean("mge.recalc.imposto.para.vlr.moeda.alterado", false))) && (("D".equals(this.topFaturaVO.asString("CALCICMS"))))) {
				recalcularImpostos = true;
			}
			
			calcularICMS(cabVO, recalcularImpostos, recalcularICMS, recalcularIPI, recalcularISS);
			cabEntity.setValueObject((EntityVO) cabVO);
			// A changed total makes the existing titles outdated, so financial is regenerated.
			if (tempVlrNota != cabVO.asDouble("VLRNOTA")) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}
		}

		
		ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
		ccFlexHelp.setCabecalhoNota(cabVO);
		
		DynamicVO topOrigem = this.cabOrigemVO.asDymamicVO("TipoOperacao");
		
		boolean temFlexOrigem = ccFlexHelp.temFlex(topOrigem, null);
		boolean temFlexDestino = ccFlexHelp.temFlex(null, null);
		
		// Flex values are rebuilt only when moving from a TOP without flex to one with flex, and
		// only for products marked FLEX 'S'.
		if (!temFlexOrigem && temFlexDestino) {
			FinderWrapper finder = new FinderWrapper("ItemNota", " this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", cabVO.asBigDecimal("NUNOTA"));
			Collection<PersistentLocalEntity> itensNotaFlex = dwfEntityFacade.findByDynamicFinder(finder);
			
			ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));

			for (PersistentLocalEntity item : itensNotaFlex) {
				DynamicVO itemVO = (DynamicVO) item.getValueObject();
				ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
				
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				pui.setControle(itemVO.asString("CONTROLE"));
				pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
				
				// A promotion needs NUPROMOCAO, a nonzero PERCDESCTGFDES and a price table. Its
				// percentage then replaces the item discount.
				boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0D && itemVO.asBigDecimal("NUTAB") != null;
				if(temDescontoPromocional) {
					pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));	
				}
				pui.setNuTab(itemVO.asBigDecimal("NUTAB"));

				ccFlexHelp.setTemDescontoPromocional(temDescontoPromocional);
				ccFlexHelp.setPrecoUnitarioInfo(pui);
				ccFlexHelp.calculaPrecoBaseFlex();
				
				if(temDescontoPromocional || ccFlexHelp.getUsaTabelaFlexDifCodTab()) {
					itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
				}
				
				ccFlexHelp.calculaVlrAcresDesconto(itemVO, 0D);
				
				item.setValueObject((EntityVO) itemVO);
			}
		}

		// A purchase whose total does not exceed its third-party items is an industrialization
		// return and gets no financial.
		final boolean retornoIndustrializacao = ("C".equals(cabVO.asString("TIPMOV")))
				&& (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) <= 0.0D);

		if ((this.topFaturaVO.asInt("ATUALFIN") != 0) && (cabVO.asDouble("VLRNOTA") != 0.0D) && (!retornoIndustrializacao)) {
			if ("C".equals(cabVO.asString("APROVADO"))) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}

			// Origin titles, ordered by due date then installment, excluding the listed DESDOBDUPL
			// kinds.
			FinderWrapper pesqFinFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K','T'))", new Object[] { this.cabOrigemVO.asBigDecimal("NUNOTA") });
			pesqFinFinder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
			Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(pesqFinFinder);
			// Payment types with installments numbered 1 to 5 keep the contract's existing titles.
			if (this.paramContratoSoftware && umaNotaPorPedido && !financeiros.isEmpty()) {
				Collection<?> tmpParceiros = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.DIGVENDA IN (1, 2, 3, 4, 5)", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") }));

				if (!tmpParceiros.isEmpty()) {
					this.recalculaFin = false;
				}
			}
			// Recalculation is forced whenever the note's sale type differs from 0 and from
			// codTpv. This also overrides the software-contract reset above.
			if ((cabVO.asInt("CODTIPVENDA") == 0) || (cabVO.asInt("CODTIPVENDA") == BigDecimalUtil.getValueOrZero(this.codTpv).intValue())) {
				if (!forcarRecalculoFinanceiro) {
					// Without a forced recalculation, an unchanged total lets the origin's titles
					// be reused.
					if (this.cabOrigemVO.asBigDecimalOrZero("VLRNOTA").compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) == 0) {
						this.recalculaFin = false;
					}
				}
			} else {
				this.recalculaFin = true;
			}
			// Copies with a complementary title type always get new titles.
			if ((copia) && (((this.paramCodTipoTituloCompCpa != 0) && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))) || ((this.paramCodTipoTituloCompVda != 0) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))))) {
				this.geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
			} else if ((umaNotaPorPedido) && (!this.recalculaFin) && (!this.recalculaDtVenc) && (!financeiros.isEmpty()) && (!this.paramForcaGerFinApenasNotaGNRE || !ComercialUtils.apenasNotaComGNRE(this.cabOrigemVO, cabVO))) { // Com o parâmetro ativo, considera também se a nota é apenas de GNRE
				this.incluiFinanceiro(getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO, financeiros);
			} else {
				this.geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);				
			}
		}
		// TIPMOV is matched as a substring of the parameter text.
		if ((!copia) && (this.cfg.isConfirmarNota()) && (this.paramTaxaNaNota) && (this.paramTipMovCalculaTaxaBoleto.indexOf(cabVO.asString("TIPMOV")) > -1)) {
			double taxaBoleta = 0.0D;
			DynamicVO complParcVO = null;
			try {
				// A partner without a complement record is charged the fee.
				complParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });
			} catch (FinderException ignored) {
			}
			if ((complParcVO != null) && ("S".equals(complParcVO.asString("ISENTOTAXAMINBOLETA")))) {
				taxaBoleta = 0.0D;
			} else {
				taxaBoleta = getTaxaBoleta(cabVO.asBigDecimal("NUNOTA"));
			}
			// Only a changed fee rewrites interest, the total and the titles.
			if (taxaBoleta != cabVO.asDouble("VLRJURO")) {
				cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxaBoleta));
				calcTotalNota(cabVO);
				cabEntity.setValueObject((EntityVO) cabVO);
				Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K', 'T'))", new Object[] { this.cabOrigemVO
								.asBigDecimal("NUNOTA") }));

				geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros, umaNotaPorPedido);
			}
		}
		if (this.cfg.isFaturarDestinatario()) {
			// Titles are found by this NUNOTA and get it back, so only NUMNOTA actually changes.
			Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				final PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				final DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				finVO.setProperty("NUMNOTA", (Object) cabVO.asBigDecimal("NUMNOTA"));
				finVO.setProperty("NUNOTA", (Object) cabVO.asBigDecimal("NUNOTA"));
				finEntity.setValueObject((EntityVO) finVO);
			}

		}

		final DynamicVO empresaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", (BigDecimal) cabVO.asBigDecimal("CODEMP"));

		if ("S".equals(empresaVO.asString("UTILIZAWMS"))) {
			if ((this.paramSeparacaoPorAreaConferencia) && (empresaVO.asBoolean("WMSUSAREGVOLFAT")))
				atualizarQtdVolume(cabVO.asBigDecimal("NUNOTA"));
			if (this.paramSomaPesoMetroCubico) {
				atualizarPesoM3(cabVO.asBigDecimal("NUNOTA"));
			}
		}


		 /* Nota de venda com valor de outros e desconto especial de parceiro habilitado:
		 cada título ganha uma cópia de desconto (DESDOBDUPL 'T'). */
		if (("V".equals(cabVO.asString("TIPMOV"))) && (0 != cabVO.asDouble("VLROUTROS") && this.paramUsaDescontoEspecialParceiro))
		{
			 // Fetched before the copies are inserted, so the new 'T' titles are not copied again.
			 Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(
	                new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			 Iterator ite = financeiros.iterator();

	         while (ite.hasNext()) {
	            final PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
	            final DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
	            DynamicVO newFinVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
	            ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);
	            // Clearing the key and NUFIN makes createEntity insert a new title instead of
	            // overwriting the source.
	            newFinVO.setPrimaryKey(null);
	            newFinVO.setProperty("NUFIN", null);
	            newFinVO.setProperty("DESDOBDUPL", "T");
	            this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
	            this.procDescParc(newFinVO);
	         }
		}

		Collection<PersistentLocalEntity> itensNotaFaturada = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		for (PersistentLocalEntity itemEntity : itensNotaFaturada) {
			preencherBeneficioItem(cabVO, null, itemEntity);
		}

		// Items may all be dropped for lack of stock. An empty billed note is removed and
		// reported.
		if ((!copia) && (itensNotaFaturada.isEmpty())) {
			cabEntity.remove();
			this.mensagens.add("Nota de Nro Único " + this.cabOrigemVO.asBigDecimal("NUNOTA") + " não foi faturada por não possuir itens com estoque suficiente");
			return BigDecimal.ZERO;
		}

		// Order items are released only when the order's TOP asks for it and billing neither
		// leaves items pending nor bills from stock.
		if ((!this.cfg.isDeixarItemPendente()) && (!"S".equals(this.topFaturaVO.asString("TRAVAFIMIMP"))) && !this.cfg.isFaturaEmEstoque()) {
			final Collection<PersistentLocalEntity> itemPedidos = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.PENDENTE = 'S' AND this.NUNOTA IN (SELECT VAR.NUNOTAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ?) ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
			for (PersistentLocalEntity itemPedido : itemPedidos) {
				final DynamicVO itemVO = (DynamicVO) itemPedido.getValueObject();
				final DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");
				if ("S".equals(topVO.asString("MARCARNAOPENDENTE"))) {
					// Quantity still open on the order item, e.g. QTDNEG 10, QTDENTREGUE 6,
					// QTDCONFERIDA 1 gives 3.
					BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE"), mathCtx).subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA"), mathCtx);
					int qtdItensNota = produtosContagem != null ? produtosContagem.size() : 0;
					// A sales item with quantity left stays pending while the note's product count
					// exceeds its item limit, e.g. limit 30 and 35 products. maxItensNotaVenda is
					// 0 on the purchase-limit path, so the item is never skipped there.
					if (temItensAProcessar && qtdNeg.compareTo(BigDecimal.ZERO) > 0 && maxItensNotaVenda > 0 && qtdItensNota > 0 && maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
						continue;
					}
					itemVO.setProperty("PENDENTE", "N");
					itemPedido.setValueObject((EntityVO) itemVO);
				}
			}

		}

		return cabVO.asBigDecimal("NUNOTA");
	}
}
