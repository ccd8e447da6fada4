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

@SuppressWarnings("rawtypes")
public class CentralFaturamento {
	
	/**
	 * Products and differences of quantities and prices keep 64 significant digits with HALF_UP,
	 * so precision is lost only at the final scaling to two decimals.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private BigDecimal codTpv;

	private Collection<String> mensagens;

	private Collection<String> produtosContagem;

	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;

	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;

	private JdbcWrapper jdbcWrapper;

	// Tipos de movimento que calculam taxa do boleto
	private String paramTipMovCalculaTaxaBoleto;

	private boolean paramContratoSoftware;

	private boolean paramImpFiscalTrunca;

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

	private BigDecimal ordemCargaFat;

	private boolean paramMantemFinanceiroSeparacaoProdutoServico;

	private boolean paramValidaSaldoFlexTardioFaturamento;

	private BigDecimal getVlrBaixado(DynamicVO finVO) throws Exception {
		try {
			// Looks up the TGFFIN row whose NUFIN is the negative of this title's NUFIN. For
			// example, NUFIN 1234 reads the row with NUFIN -1234. Any failure, or no value, yields
			// zero instead of an exception.
			return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRDESDOB", "TGFFIN", "NUFIN = ?", finVO
					.asBigDecimalOrZero("NUFIN").multiply(BigDecimal.valueOf(-1L))));
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Item total is quantity times unit price at two decimals. For example, 3 x 0.335 = 1.005,
	 * which truncation turns into 1.00.
	 */
	private BigDecimal getVlrTotal(DynamicVO cabVO, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {

		if (paramImpFiscalTrunca
				&& (ehCupomFiscal(cabVO) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao")))) {
			// Cupom fiscal com impressora que trunca: o total do item é truncado em vez de arredondado
			return BigDecimalUtil.truncateMGE(qtdNeg.multiply(vlrUnit, mathCtx), 2);
		}

		return BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, mathCtx), 2);
	}

	/**
	 * Always works on company 1 and the given ARQUIVO. It creates the numbering row when none
	 * exists; otherwise it overwrites ULTCOD on the first row found.
	 */
	private void gravaNaTGFNum(BigDecimal nroLote, String arquivo) throws Exception {
		Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?",
						new Object[] { BigDecimal.ONE, arquivo }));
		if (numeros.isEmpty()) {
			DynamicVO numeroVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ControleNumeracao");
			numeroVO.setProperty("ARQUIVO", arquivo);
			numeroVO.setProperty("CODEMP", BigDecimal.ONE);
			numeroVO.setProperty("NOMEARQ", "Nro Lote MP Autom.");
			numeroVO.setProperty("ULTCOD", nroLote);
			dwfEntityFacade.createEntity("ControleNumeracao", (EntityVO) numeroVO);
		} else {
			PersistentLocalEntity numeroEntity = (PersistentLocalEntity) numeros.iterator().next();
			DynamicVO numeroVO = (DynamicVO) numeroEntity.getValueObject();
			numeroVO.setProperty("ULTCOD", nroLote);
			numeroEntity.setValueObject((EntityVO) numeroVO);
		}
	}

	/**
	 * Bills one note and returns its NUNOTA. It returns zero when the note was removed for having
	 * no value or no items. It resets temItensAProcessar and maxItensNotaVenda on every call.
	 */
	private BigDecimal inclui(DynamicVO cabVO, ResultSet queSomaItens, NativeSql queSomaItensGrupo, boolean copia,
			boolean isECF, Collection<BigDecimal> notasSelecao) throws Exception {

		temItensAProcessar = false;

		boolean umaNotaPorPedido = cfg.isUmaNotaPorPedido();
		boolean forcarRecalculoFinanceiro = false;

		Timestamp dtAux = cabVO.asTimestamp("DTNEG");

		// The billing date from the configuration replaces DTNEG only when items are not being
		// copied.
		if (!copia && cfg.dtFaturamento != null) {
			dtAux = cfg.dtFaturamento;
		}

		NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
		NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
		paramNota.setBase(topFaturaVO.asString("BASENUMERACAO"));
		paramNota.setTipoNumeracao(topFaturaVO.asString("TIPONUMERACAO"));
		paramNota.setCodTop(cabVO.asBigDecimal("CODTIPOPER"));
		paramNota.setSerie(cabVO.asString("SERIENOTA"));
		paramNota.setCodEmp(cabVO.asBigDecimal("CODEMP"));
		paramNota.setCodModNF(topFaturaVO.asBigDecimal("CODMODNF"));
		paramNota.setCodModDoc(topFaturaVO.asBigDecimal("CODMODDOC"));
		DynamicVO numeracaoVO = nnh.buscaTGFNUM(paramNota, cabVO.asBigDecimal("CODUSU"), jdbcWrapper, false);

		maxItensNotaVenda = 0;

		int totalItensNota;

		// For purchases, the parameter limit replaces the numbering limit and leaves
		// maxItensNotaVenda at 0. That disables the item-limit check that keeps order items
		// pending further down.
		if (!copia && paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			totalItensNota = paramQtdeItensNotaCompra;
		} else {
			totalItensNota = numeracaoVO.asInt("TOTITENSNOTA");
			maxItensNotaVenda = totalItensNota;
		}

		alterarDtVenc();

		int totalServicosNota = numeracaoVO.asInt("TOTSERVNOTA");
		validarRestricaoExcecao(cabVO);

		PersistentLocalEntity cabEntity = (PersistentLocalEntity) dwfEntityFacade
				.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.getProperty("NUNOTA") });

		cabEntity.setValueObject((EntityVO) cabVO);
		BigDecimal vlrNotaAnt = cabVO.asBigDecimalOrZero("VLRNOTA");
		cabVO.asBigDecimalOrZero("VLRIRF");
		if (copia) {
			copiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
		} else {
			boolean faturaEmEstoque = cfg.isFaturaEmEstoque();
			// Returns that do not allow products without stock are forced to bill only what is in
			// stock. The finally block restores the previous setting and turns the WMS mode off,
			// on success and on failure.
			if (!paramPermiteDevolProdSemEstoque && "E".equals(cabVO.asString("TIPMOV"))) {
				cfg.setFaturaEmEstoque(true);
			}

			try {
				ligaFaturarEstWms();
				incluiItens(cabVO, queSomaItens, queSomaItensGrupo, totalServicosNota, totalItensNota, notasSelecao);
			} catch (Exception e) {
				// In remessa billing a failed item load removes the header before rethrowing. A
				// failure during removal is ignored so the original exception is the one that
				// propagates.
				if (cfg.isFaturamentoRemessa() && cabEntity != null) {
					try {
						cabEntity.remove();
					} catch (Exception ignored) {
					}
				}

				throw e;
			} finally {
				cfg.setFaturaEmEstoque(faturaEmEstoque);
				desligaFaturarEstWms();
			}
		}

		// The load order is used by this note only and then cleared, so the next note billed by
		// this instance does not inherit it.
		if (ordemCargaFat != null && ordemCargaFat.doubleValue() > 0) {
			cabVO.setProperty("ORDEMCARGA", ordemCargaFat);
			ordemCargaFat = null;
		}

		DynamicVO topOrigemVO = ((DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao"));

		// The note is discarded when its value is not positive and the value before the items were
		// added was nonzero. The intValue check means a previous value of 0.75 counts as zero, and
		// then the note is kept. Gift and consignment TOPs, and origins with separation, are never
		// discarded here.
		if (!(cabVO.asDouble("VLRNOTA") > 0.0D)
				&& vlrNotaAnt.intValue() != 0
				&& cabVO.asInt("CODTIPOPER") != paramTopBrinde 
				&& cabVO.asInt("CODTIPOPER") != paramTopBrindeNF
				&& cabVO.asInt("CODTIPOPER") != getTopConsignacao()
				&& !ComercialUtils.temSeparacao(topOrigemVO, cabOrigemVO)) {
			cabEntity.remove();

			if (!(cfg.isValidarEstoqueAntes() || cfg.isValidarAntesSegundaFase() || cfg.isFaturaEmEstoque())) {

				// Joins at most five messages into one error. With seven messages, only the first
				// five are shown.
				if (cabVO.asDouble("VLRNOTA") == 0.0D && mensagens != null && mensagens.isEmpty() == false) {
					int count = 0;
					StringBuilder msg = new StringBuilder();
					Iterator<String> it = mensagens.iterator();

					while (it.hasNext()) {
						count++;
						String s = it.next();
						msg.append(s);
						if (it.hasNext()) {
							msg.append("\n");
						}
						// The error is thrown on the fifth message, so any messages after it are
						// left out.
						if (count >= 5) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
						}
					}
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04656", new Exception(msg.toString()));
				} else if (cabVO.asDouble("VLRNOTA") <= 0.0D) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04657",
							new Exception("Nota com valor igual ou menor que zero. Cancelando operação."));
				}
			}

			if (!cfg.isDeixarItemPendente() && cabVO.asDouble("VLRNOTA") > 0.0D) {
				Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

				Iterator<?> ite = itensPendentes.iterator();

				while (ite.hasNext()) {
					PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) ite.next();
					DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("PENDENTE", "N");
					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
				}
			}

			if (cfg.isDeixarItemPendente()) {
				mensagens.add("Há pedido(s) não faturado(s), verifique estoque do(s) produto(s).");
			}
			// Zero tells the caller that no note was produced.
			return BigDecimal.ZERO;
		}

		// The partner's other discounts go into VLROUTROS, rounded to two decimals, only when they
		// are nonzero.
		if (BigDecimalUtil.getValueOrZero(vlrOutrosDescontosParceiro).doubleValue() != 0.0D) {
			cabVO.setProperty("VLROUTROS", BigDecimalUtil.getRounded(vlrOutrosDescontosParceiro, 2));
		}

		// The total discount is the indemnity discount plus the discounts of the origin notes
		// linked in TGFVAR, excluding the note itself. For example, 10.00 + 5.00 + 2.50 = 17.50.
		if (cfg.isCalcDescSomaOrigem()) {
			cabVO.setProperty("VLRDESCTOT",
					BigDecimalUtil.valueOf(totalDescIndenizacao).add(
							BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(nullValue(VLRDESCTOT,0))", "TGFCAB",
									"NUNOTA IN (SELECT NUNOTAORIG FROM TGFVAR WHERE NUNOTA=? AND NUNOTAORIG != NUNOTA)",
									cabVO.asBigDecimal("NUNOTA")))));
		}

		cabEntity.setValueObject((EntityVO) cabVO);

		// With CALCICMS "G" and no confirmation, taxes are not recalculated. Only the CFOP is
		// updated, and only when ATUALLIVFIS is not "N".
		if (!cfg.isConfirmarNota() && "G".equals(topFaturaVO.asString("CALCICMS"))) {
			if (!"N".equals(topFaturaVO.asString("ATUALLIVFIS"))) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
			}
		} else if (precisaCopiarImpostos()) {

			if (copiarProporcionalizarImpostosDevolucao(cabVO)) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();

				if (paramCalcularImpostosViaProcedure) {
					cabEntity.setValueObject((EntityVO) cabVO);
					impostosHelpper.referenciarNota(cabVO, cabEntity);
					impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
				} else {
					impostosHelpper.referenciarNota(cabVO, cabEntity);

					// The transient flag is set on the VO before the totals are computed, so it is
					// present while the item and note totals are calculated.
					cabVO.setAceptTransientProperties(true);
					cabVO.setProperty("COPIANDO_IMPOSTOS_DEVOLUCAO_PARCIAL", "S");
					final ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true);

					final BigDecimal vlrNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
					cabVO.setProperty("VLRNOTA", vlrNota);
					cabEntity.setValueObject((EntityVO) cabVO);

					impostosHelpper.setForcarAjusteTgfDinDespesasAcessorias(true);
					impostosHelpper.calcularImpostosProporcional();
				}
			} else {
				// A return where the user picked specific items recalculates the note total even
				// without the procedure parameter.
				boolean devolveuSelecionandoItens = ((cfg.getQtdItensFaturamento() != null)
						&& (cfg.getQtdItensFaturamento().size() > 0));

				if (paramCalcularImpostosViaProcedure || devolveuSelecionandoItens) {
					cabEntity.setValueObject((EntityVO) cabVO);

					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.referenciarNota(cabVO, cabEntity);

					cabVO.setAceptTransientProperties(true);
					cabVO.setProperty("COPIANDO_IMPOSTOS_DEVOLUCAO", "S");

					if (paramCalcularImpostosViaProcedure) {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
					} else {
						impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"),
								impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), true));
					}
				}
			}
		} else {

			// Taxes are recalculated unless CALCICMS is "D" or "B". For "D" this can be turned
			// back on below.
			boolean recalcularImpostos = ((!"D".equals(topFaturaVO.asString("CALCICMS")))
					&& (!"B".equals(topFaturaVO.asString("CALCICMS"))));
			double tempVlrNota = cabVO.asDouble("VLRNOTA");

			boolean recalcularIPI = false;
			boolean recalcularISS = false;
			boolean recalcularICMS = false;

			// With CALCICMS "D", a tax is recalculated when the destination TOP has it and the
			// origin TOP did not, or when the parameter forces it and the destination TOP has it.
			// The same rule applies to IPI, ISS and ICMS.
			if ("D".equals(topFaturaVO.asString("CALCICMS"))
					&& ((((!topOrigemVO.asBoolean("TEMIPI")) && (topFaturaVO.asBoolean("TEMIPI"))))
							|| ((paramRecalcCodTribTopCalcDigita) && (topFaturaVO.asBoolean("TEMIPI"))))) {
				recalcularIPI = true;
			}

			if ("D".equals(topFaturaVO.asString("CALCICMS"))
					&& ((((!topOrigemVO.asBoolean("TEMISS"))) && (topFaturaVO.asBoolean("TEMISS")))
							|| ((paramRecalcCodTribTopCalcDigita) && (topFaturaVO.asBoolean("TEMISS"))))) {
				recalcularISS = true;
			}

			if ("D".equals(topFaturaVO.asString("CALCICMS"))
					&& ((((!topOrigemVO.asBoolean("TEMICMS"))) && (topFaturaVO.asBoolean("TEMICMS")))
							|| ((paramRecalcCodTribTopCalcDigita) && (topFaturaVO.asBoolean("TEMICMS"))))) {
				recalcularICMS = true;
			}

			if ((paramRecalcCodTribTopCalcDigita || JapeSession.getPropertyAsBoolean("mge.recalc.imposto.para.vlr.moeda.alterado", false))
					&& "D".equals(topFaturaVO.asString("CALCICMS"))) {
				recalcularImpostos = true;
			}

			calcularICMS(cabVO, recalcularImpostos, recalcularICMS, recalcularIPI, recalcularISS);

			cabEntity.setValueObject((EntityVO) cabVO);

			// A change in the note value forces the financial records to be regenerated.
			if (tempVlrNota != cabVO.asDouble("VLRNOTA")) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}
		}

		///// FAZENDO O AJUSTE DO FLEX----
		ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
		ccFlexHelp.setCabecalhoNota(cabVO);

		DynamicVO topOrigem = ((DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao"));

		boolean temFlexOrigem = ccFlexHelp.temFlex(topOrigem, null);
		boolean temFlexDestino = ccFlexHelp.temFlex(null, null);

		// Flex is adjusted only when the destination TOP uses flex and the origin TOP does not.
		// Only items whose product has FLEX = 'S' are adjusted.
		if (!temFlexOrigem && temFlexDestino) {
			FinderWrapper finderItemnota = new FinderWrapper("ItemNota",
					" this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')",
					cabVO.asBigDecimal("NUNOTA"));
			
			Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(finderItemnota);
			ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
			
			for (PersistentLocalEntity item : itensNota) {
				DynamicVO itemVO = (DynamicVO) item.getValueObject();
				ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				pui.setControle(itemVO.asString("CONTROLE"));
				pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
				// Item com promoção e desconto no TGFDES: o percentual de desconto precisa ser o do TGFDES
				boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0 && itemVO.asBigDecimal("NUTAB") != null;
				if (temDescontoPromocional) {
					pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
				}
				pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
				ccFlexHelp.setTemDescontoPromocional(temDescontoPromocional);
				
				ccFlexHelp.setPrecoUnitarioInfo(pui);
				ccFlexHelp.calculaPrecoBaseFlex();
				
				// O preço base do item é atualizado quando há desconto promocional
				// ou quando o helper usa tabela flex diferente da tabela do item
				if (temDescontoPromocional || ccFlexHelp.getUsaTabelaFlexDifCodTab()) {
					itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
				}

				// With late validation, balance checking is skipped per item and done once after
				// the loop.
				ccFlexHelp.calculaVlrAcresDesconto(itemVO, 0.0, !paramValidaSaldoFlexTardioFaturamento);
				item.setValueObject((EntityVO) itemVO);
			}
			
			if (paramValidaSaldoFlexTardioFaturamento) {
				ccFlexHelp.validaDescontoAcrescimoTardio();
			}
		}

		// An industrialization return is a purchase whose value minus third-party items is zero or
		// less. For example, 100.00 - 100.00 = 0, so no financial records are generated.
		boolean retornoIndustrializacao = "C".equals(cabVO.asString("TIPMOV")) && (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) <= 0;
		
		if (topFaturaVO.asInt("ATUALFIN") != 0 && cabVO.asDouble("VLRNOTA") != 0.0 && !retornoIndustrializacao) { // Não gerar financeiro em nota de retorno de industrialização

			// A note with APROVADO "C" always has its financial records recalculated.
			if ("C".equals(cabVO.asString("APROVADO"))) {
				recalculaFin = true;
				forcarRecalculoFinanceiro = true;
			}

			// Titles are taken from the origin note, ordered by due date. Only positive NUFIN
			// values are read, and the DESDOBDUPL types M, V, F, K and T are excluded, including
			// the T copies created further down.
			FinderWrapper pesqFinFinder = new FinderWrapper("Financeiro",
					"this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K','T'))",
					new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") });
			pesqFinFinder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(pesqFinFinder);

			// A software contract billed one note per order keeps the existing titles when the
			// payment type has installments 1 to 5. The checks that follow can still switch
			// recalculation back on.
			if (paramContratoSoftware && umaNotaPorPedido && !financeiros.isEmpty()) {

				Collection<?> parcelas = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ? AND this.DIGVENDA IN (1, 2, 3, 4, 5)",
								new Object[] { cabVO.asBigDecimal("CODTIPVENDA") }));

				if (!parcelas.isEmpty()) {
					recalculaFin = false;
				}

			}

			// The order of these checks matters. A changed payment type forces recalculation. An
			// unchanged value clears it unless something forced it earlier. forcaRefazerFinanceiro
			// overrides both.
			if (cabVO.asInt("CODTIPVENDA") != 0 && (cabVO.asInt("CODTIPVENDA") != BigDecimalUtil.getValueOrZero(codTpv).intValue())) {
				recalculaFin = true;
			} else if (!forcarRecalculoFinanceiro
					&& cabOrigemVO.asBigDecimalOrZero("VLRNOTA").compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) == 0
					&& !MGECoreParameter.getParameterAsBoolean("com.utiliza.base.vencimento.faturamento")) {
				recalculaFin = false;
			}

			if (cfg.forcaRefazerFinanceiro) {
				recalculaFin = true;
			}

			if (copia && (((paramCodTipoTituloCompCpa != 0) && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))))
					|| ((paramCodTipoTituloCompVda != 0) && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV")))))) {
				geraFinanceiro(cabVO, dtAux,
						getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros,
						umaNotaPorPedido);
			} else if ((paramMantemFinanceiroSeparacaoProdutoServico && !financeiros.isEmpty()
					&& ComercialUtils.isUsaSeparacaPorTopEmpresa(topOrigemVO, cabOrigemVO))) {
				// With product/service separation, the existing titles are carried over instead of
				// being regenerated.
				incluiFinanceiro(getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO,
						financeiros);
			} else if (umaNotaPorPedido && !recalculaFin && !recalculaDtVenc && !financeiros.isEmpty()
					&& (!paramForcaGerFinApenasNotaGNRE || !ComercialUtils.apenasNotaComGNRE(cabOrigemVO, cabVO))
					&& (paramForcaGerFinApenasNotaGNRE || !podeReprocessarFinanceiroSeExisteFormulaParcelaIndependente(cabVO))) {
				// The existing titles are reused only for one note per order with nothing forcing
				// recalculation and with the GNRE and independent-installment conditions met.
				incluiFinanceiro(getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), cabVO,
						financeiros);
			} else {
				geraFinanceiro(cabVO, dtAux,
						getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")), financeiros,
						umaNotaPorPedido);
			}
		}

		///// GERANDO A TAXA DA NOTA----

		if (!copia && cfg.isConfirmarNota() && paramTaxaNaNota
				&& (paramTipMovCalculaTaxaBoleto.indexOf(cabVO.asString("TIPMOV")) > -1)) {
			// This block is reached only when TIPMOV occurs as a substring of the TIPMOV parameter
			// list. For example, "VD" matches both "V" and "D".
			DynamicVO complParcVO = null;
			try {
				complParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
						new Object[] { cabVO.asBigDecimal("CODPARC") });
			} catch (FinderException ignore) {
			}

			double taxaBoleta;

			// A partner marked exempt from the minimum boleto fee gets a zero fee. A missing
			// partner complement row is treated as not exempt.
			if (complParcVO != null && "S".equals(complParcVO.asString("ISENTOTAXAMINBOLETA"))) {
				taxaBoleta = 0;
			} else {
				taxaBoleta = getTaxaBoleta(cabVO.asBigDecimal("NUNOTA"));
			}

			// The note total and its titles are redone only when the fee differs from the current
			// VLRJURO.
			if (taxaBoleta != cabVO.asDouble("VLRJURO")) {
				cabVO.setProperty("VLRJURO", BigDecimal.valueOf(taxaBoleta));
				calcTotalNota(cabVO);
				cabEntity.setValueObject((EntityVO) cabVO);

				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
						"Financeiro",
						"this.NUNOTA = ? AND this.NUFIN > 0 AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M', 'V', 'F', 'K', 'T'))",
						new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));

				geraFinanceiro(cabVO, dtAux, getProvisao(copia, cabVO.asString("TIPMOV"), cabVO.asString("STATUSNOTA")),
						financeiros, umaNotaPorPedido);
			}

		}

		///// FATURAR COM O DESTINATARIO----

		if (cfg.isFaturarDestinatario()) {

			// Stamps the billed note's number on every title of this note.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator<?> ite = financeiros.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

				// Voltar o NÚMERO DA NOTA
				finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));

				// Alterar o NUNOTA
				finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				finEntity.setValueObject((EntityVO) finVO);
			}
		}
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));
		if ("S".equals(empresaVO.asString("UTILIZAWMS"))) {
			if (paramSeparacaoPorAreaConferencia) {
				if (empresaVO.asBoolean("WMSUSAREGVOLFAT")) {
					atualizarQtdVolume(cabVO.asBigDecimal("NUNOTA"));
				}
			}

			if (paramSomaPesoMetroCubico) {
				atualizarPesoM3(cabVO);
			}
		}

		// Aplica desconto especial do parceiro
		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0.00 && paramUsaDescontoEspecialParceiro) {

			// Each title of the note is duplicated as a DESDOBDUPL "T" copy, and the partner
			// discount is then processed on that copy.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator ite = financeiros.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();

				DynamicVO newFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

				ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);

				// The key and NUFIN are cleared so the copy is created as a new title instead of
				// replacing the original.
				newFinVO.setPrimaryKey(null);
				newFinVO.setProperty("NUFIN", null);
				newFinVO.setProperty("DESDOBDUPL", "T");

				dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
				procDescParc(newFinVO);
			}
		}

		Collection<PersistentLocalEntity> itensNotaFaturada = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ItemNota", "this.NUNOTA = ? ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		for (PersistentLocalEntity itemEntity : itensNotaFaturada) {
			preencherBeneficioItem(cabVO, null, itemEntity);
		}

		if (!copia) {
			// Outside copying, a note left with no items is removed and reported, and zero is
			// returned.
			if (itensNotaFaturada.isEmpty()) {
				cabEntity.remove();

				mensagens.add("Nota de Nro Único " + cabOrigemVO.asBigDecimal("NUNOTA")
						+ " não foi faturada por não possuir itens com estoque suficiente");
				return BigDecimal.ZERO;
			}
		}

		// Clears PENDENTE on the origin order items whose TOP has MARCARNAOPENDENTE "S".
		if (!cfg.isDeixarItemPendente() && !"S".equals(topFaturaVO.asString("TRAVAFIMIMP")) && !cfg.isFaturaEmEstoque()) {
			Collection<PersistentLocalEntity> itemPedidos = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.PENDENTE = 'S' AND this.NUNOTA IN (SELECT VAR.NUNOTAORIG FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTA  <> VAR.NUNOTAORIG ) ", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			for (PersistentLocalEntity itemPedido : itemPedidos) {
				DynamicVO itemVO = (DynamicVO) itemPedido.getValueObject();
				DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");

				if ("S".equals(topVO.asString("MARCARNAOPENDENTE"))) {
					// Remaining quantity is QTDNEG minus QTDENTREGUE minus QTDCONFERIDA.
					BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE"), mathCtx)
							.subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA"), mathCtx);
					// With no product count, qtdItensNota is 0 and the limit check below never
					// keeps an item pending.
					int qtdItensNota = produtosContagem != null ? produtosContagem.size() : 0;
					if (!ComercialUtils.temSeparacao(topOrigemVO, cabOrigemVO)) {
						// A sale item with remaining quantity stays pending when the note hit its
						// item limit. For example, a limit of 50 with 60 products counted and 3
						// units left keeps the item pending.
						if (!(temItensAProcessar && qtdNeg.compareTo(BigDecimal.ZERO) > 0 && maxItensNotaVenda > 0 && qtdItensNota > 0
								&& maxItensNotaVenda < qtdItensNota && ComercialUtils.ehVenda(topVO.asString("TIPMOV")))) {
							itemVO.setProperty("PENDENTE", "N");
							itemPedido.setValueObject((EntityVO) itemVO);
						}
					}
				}
			}
		}

		return cabVO.asBigDecimal("NUNOTA");
	}
}
