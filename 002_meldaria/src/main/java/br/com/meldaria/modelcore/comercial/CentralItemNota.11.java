package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class CentralItemNota {
	/**
	 * Divisions use 64 digits with HALF_UP, because a quotient such as 1/3 has no exact decimal
	 * and would throw ArithmeticException without a MathContext.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private EntityFacade dwfEntityFacade;

	private DynamicVO cabVO;
	private DynamicVO prodVO;
	private BigDecimal codProdPaiMP;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private boolean descFOB;
	private boolean ehCompra;
	private boolean ehOracle;
	private boolean ehVenda;

	// Parâmetros do sistema
	private boolean paramAceitaDescontoEmProduto;
	private boolean paramArredondaDesconto2CasasDecimais;
	private boolean paramArredondaVlrDesc;
	private boolean paramCalcPercDescSemImpostos;
	private boolean paramCalcPrecoICMS;
	private boolean paramDigitarQtdXValorTranf;
	private boolean paramDistribuiDescontoConfirmacao;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramEditMPSomaExt;
	private boolean paramEditMPSomaPreco;
	private boolean paramEditMPSomaCusto;
	private boolean paramSuporteKitSW;
	private boolean paramIcmsProdutoAcabadoMPs;
	private boolean paramPodeAlterarSemFin;
	private boolean paramPodeAlterarVlrLiq;
	private boolean paramPrecoUnidAlt;
	private boolean paramRepeteUltimoControle;
	private boolean paramTaxaInclusaCusto;
	private boolean paramTruncaVlrTotal;
	private boolean paramUsaDescontoBonificacao;
	private boolean paramUsaDescontoFOB;
	private boolean paramUsaDescontoPorRegiaoFOB;
	private boolean paramUsaLiberacaoLimites;
	private boolean paramUsaSTEmbutidoPreco;
	private boolean paramUsaSimulacaoFormasPagamento;
	private boolean paramUsaZerarDescontoTipNeg;
	private boolean paramUtilizaControle;
	private boolean paramExcluiUtilizaControle;
	private boolean paramUtilizaLocal;
	private boolean paramPrecoPorControle;
	private boolean paramControlaCustoPorControle;
	private boolean paramPrecoPorLocal;
	private boolean usaDescontoPromocional;
	private boolean usaProdutoPorReferenciaNaCentral;
	private boolean paramUsaTabelaCompraPorCR;
	private boolean paramUsaMultiplicadorDeValorSoEmVendas;
	private boolean paramTemMpRequisicao;
	private boolean paramTemMpTransferencia;
	private boolean paramTemMpCompra;
	private boolean paramTemMpVenda;
	private int paramAliqDesc;
	private int paramDecCusto;
	private int paramDecPreco;
	private int paramDecVlrVolAlt;
	private int paramRecalculaPrecoAlteraTipNeg;
	private int paramTipoTabela;

	private int paramValidaDescMaximo;


	private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;
	private boolean paramUSATABALTERN;

	private boolean paramConfKitInd;
	private boolean paramMatemUSOPRODMPVenda;
	private boolean paramUsaPercDescFobVenda;


	private boolean paramStIpiEmbutidoComoDescontoItem;

	private boolean paramInibirEventosSubtracaoStIpi;

	private boolean paramCalcVlrDescPurchaseWithTwoDecimals;

	private String mascarapercdesc;

	private boolean paramRemoveSTEmbutidoDesconto;
	private boolean paramUsaMaiorDescontoPromocional;

	/**
	 * Returns the maximum discount as a fraction, so 1 means 100% and 0.15 means 15%. Promotion
	 * products with validation mode 3 get 1, purchases use the product's DESCMAX, and sales may
	 * combine it with a promotion.
	 */
	private BigDecimal getMultDescMax(final DynamicVO itemNotaVO) throws Exception {
			BigDecimal result = null;
			// se obteve valor do campo PROMOCAO e configuração valida promoção
			if ("S".equals(prodVO.asString("PROMOCAO")) && paramValidaDescMaximo == 3) {
				result = BigDecimal.ONE;
			} else if (ehCompra) {
				// On purchases a null DESCMAX counts as zero, so the ceiling is 0. A DESCMAX of 15
				// becomes 0.15.
				result = prodVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx);
			} else {
				BigDecimal taxa = BigDecimal.ZERO;

				// A special rate for the product and negotiation type is looked up only when
				// TIPJURO is not "I". It wins over DESCMAX and the FOB group maximum.
				if (!"I".equals(tpvVO.asString("TIPJURO"))) {
					taxa = ComercialUtils.getTaxaEspecialTipoNegociacao
							(prodVO.asBigDecimal("CODPROD"), tpvVO.asBigDecimal("CODTIPVENDA"));
				}

				result = BigDecimal.ZERO;
				if (taxa.doubleValue() != 0) {
					result =  taxa;
				} else if (prodVO.asDouble("DESCMAX") > 0) {
					result =  prodVO.asBigDecimal("DESCMAX").divide(BIGD_100, mathCtx);
				} else if (descFOB) {
					result = ComercialUtils.getDescontoMaximoGrupoProduto
						(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"), cabVO.asTimestamp("DTNEG"),
								itemNotaVO.asBigDecimalOrZero("NUTAB")).divide(BIGD_100, mathCtx);
				}

				if (!"N".equals(tpvVO.asString("DESCPROM")) && ehVenda) {
					if (usaDescontoPromocional) {
						if ("D".equals(tpvVO.asString("DESCPROM"))) {
							//Verifica se existe um desconto máximo para o produto
								//(ou seja, se este campo não for nulo e diferente de zero)
								if( prodVO.getProperty("DESCMAX") != null && prodVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) == 0){
								//Nessa situação usaremos o desconto do tipo de negociação, caso haja.
								result = BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX"));
							}
						}

						ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
						params.data = cabVO.asTimestamp("DTNEG");
						params.codParc = cabVO.asBigDecimal("CODPARC");
						params.codProd = prodVO.asBigDecimal("CODPROD");
						params.codEmp = cabVO.asBigDecimal("CODEMP");
						params.codLocal = itemNotaVO.asBigDecimalOrZero("CODLOCALORIG");
						params.finalidade = 0;
						params.tpvVO = tpvVO;
						params.nutab = BigDecimalUtil.getValueOrZero(itemNotaVO.asBigDecimal("NUTAB"));
						params.qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
						params.codVend = cabVO.asBigDecimal("CODVEND");
						params.controle = itemNotaVO.asString("CONTROLE");
						ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
						BigDecimal taxaPromo = BigDecimal.ZERO;

						// Type 0 turns the promotion value into a percentage of VLRCUS. With a
						// VLRCUS of zero, taxaPromo stays 0, which avoids dividing by zero.
						if (dp.tipo == 0) {
							if (itemNotaVO.asDouble("VLRCUS") != 0) {
								if (dp.isDescontoPorQuantidade()) {
									// A quantity promotion gives a price. With a price of 90 and
									// VLRCUS 100, this is (1 - 0.9) x 100 = 10%.
									taxaPromo = BigDecimalUtil.getRounded(
										BigDecimal.ONE.subtract(dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"),
											mathCtx)).multiply(BIGD_100), 6);
								} else {
									// Otherwise the promotion gives an amount. With an amount of
									// 10 and VLRCUS 100, this is 10%.
									taxaPromo = BigDecimalUtil.getRounded(
										dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"),
											mathCtx).multiply(BIGD_100), 6);
								}
							}
						} else if (dp.getTipo() == 2) {
							// Type 2 gives a sale price, and an interest discount from the
							// negotiation type is subtracted from it only for TIPTAXA "E" or "U"
							// with TIPJURO "I".
							BigDecimal vlrDescTpv = new BigDecimal(0);
							BigDecimal taxaTpv = ComercialUtils.getTaxaEspecialTipoNegociacao(
								itemNotaVO.asBigDecimal("CODPROD"),
								tpvVO.asBigDecimal("CODTIPVENDA"));
							if (taxaTpv.doubleValue() == 0) {
								taxaTpv = BigDecimalUtil.getValueOrZero(
									tpvVO.asBigDecimal("TAXAJURO")).divide(
									BigDecimalUtil.valueOf(100L),
									mathCtx);
							}

							if (taxaTpv.doubleValue() != 0) {
								if ("E".equals(tpvVO.asString("TIPTAXA"))) {
									if ("I".equals(tpvVO.asString("TIPJURO"))) {
										vlrDescTpv = dp.valorVenda.multiply(taxaTpv);
									}
								} else if ("U".equals(tpvVO.asString("TIPTAXA"))) {
									if ("I".equals(tpvVO.asString("TIPJURO"))) {
										vlrDescTpv = dp.valorVenda.multiply(taxaTpv);
									}
								}
								}

							// This first rate uses the gross sale price and only drives the two
							// session flags below. With VLRCUS 100 and a sale price of 110 it is
							// -10%, which sets the negative-discount flag.
							if (itemNotaVO.asDouble("VLRCUS") != 0) {
								taxaPromo = BigDecimalUtil.getRounded(
									itemNotaVO.asBigDecimalOrZero("VLRCUS").subtract(dp.valorVenda).divide(
										itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx).multiply(
										BigDecimal.valueOf(100)), 6);
									}
							//Permite que o desconto negativo seja aplicado ao final do evento
							if (BigDecimalUtil.getValueOrZero(taxaPromo).compareTo(BigDecimal.ZERO) < 0) {
								JapeSession.putProperty(
										"permite.desconto.negativo.desconto.promocional.valor.venda",
										Boolean.TRUE
								);
							} else { // se o percentual de desconto manualmente digitado pelo operador
								//for menor ou igual que o valor promocional (descontoMaximo do tipneg)
								if (itemNotaVO.asBigDecimalOrZero("PERCDESC")
										.compareTo(taxaPromo) <= 0
								// e o VLRUNITLIQ manualmente digitado pelo operador for maior ou igual ao valor promocional
										&& itemNotaVO.asBigDecimalOrZero("VLRUNITLIQ")
										.compareTo(dp.valorVenda.subtract(vlrDescTpv)) >= 0) {
									//se o percentual de desconto ou VLRUNITLIQ não conferem,
									//então a validação de desconto máximo não será ignorada
									//e consequentemente uma exceção será disparada
									JapeSession.putProperty(
											"ignora.validacao.desconto.maximo",
											Boolean.TRUE
									);
								}
							}
							// This is recomputed on the price net of vlrDescTpv, and this value is
							// the one that feeds the result. Moving it above the flags would
							// change which case sets them.
							if (itemNotaVO.asDouble("VLRCUS") != 0) {
								taxaPromo = BigDecimalUtil.getRounded(
									itemNotaVO.asBigDecimalOrZero("VLRCUS").subtract(
										dp.valorVenda.subtract(vlrDescTpv)).divide(
										itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx).multiply(
										BigDecimal.valueOf(100)), 6);
							}
						} else {
							// Any other promotion type already gives a percentage.
							taxaPromo = dp.valor;
						}

						// The percentage becomes a fraction before being combined. A zero
						// promotion leaves the result unchanged.
						taxaPromo = taxaPromo.divide(BIGD_100, mathCtx);
						if (taxaPromo.doubleValue() != 0) {
							// "O" adds the promotion to the ceiling and "M" keeps the larger of
							// the two. Any other non-"N" mode, including "D", replaces the
							// ceiling.
							if ("O".equals(tpvVO.asString("DESCPROM"))) {
								result = result.add(taxaPromo);
							} else if ("M".equals(tpvVO.asString("DESCPROM"))) {
								if (taxaPromo.doubleValue() > result.doubleValue()) {
									result =  taxaPromo;
								}
							} else {
								result = taxaPromo;
							}
						}
					}
				}
			}
			return result;
		}

	/**
	 * The product already loaded on the item is reused, and it is read by CODPROD only when
	 * absent.
	 */
	private DynamicVO getProdutoDoItem(final DynamicVO itemNotaVO) throws Exception {
		if (itemNotaVO.asDymamicVO("Produto") == null) {
			return (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemNotaVO.asBigDecimal("CODPROD")});
		} else {
			return itemNotaVO.asDymamicVO("Produto");
		}
	}

	/**
	 * Returns null when there is no parent raw-material product code.
	 */
	private DynamicVO getProdutoPaiMP() throws Exception {
		return codProdPaiMP == null ? null : (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
			new Object[]{codProdPaiMP});
	}

	/**
	 * Builds the value a discount percentage is applied to. Service amounts of a kit parent are
	 * excluded, and taxes are added according to the operation type's flags.
	 */
	private BigDecimal getValorTotalParaDesconto(final DynamicVO itemVO) throws Exception {
		final BigDecimal curTotServ;
		{
			BigDecimal tot = BigDecimal.ZERO;
			// Caso seja um produto PAI e processe perfil do produto PAI
			if (!paramConfKitInd
				&& paramEditMPSomaApenasKit
				&& "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0
				&& "D".equals(
				ComercialUtils.getInfoProdutoEmpresa(
					3,
					cabVO.asInt("CODEMP"),
					prodVO.asBigDecimalOrZero("CODPROD"))
			)) {
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					final NativeSql queSoma = new NativeSql(jdbc);
					queSoma.loadSql(this.getClass(), "queSoma.sql");
					queSoma.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					queSoma.setNamedParameter("SEQUENCIA", itemVO.asBigDecimalOrZero("SEQUENCIA"));
					final ResultSet queSomaRset = queSoma.executeQuery();
					// When there is no row or TOTSERVICO is null, nothing is deducted.
					if (queSomaRset.next()) {
						tot = BigDecimalUtil.getValueOrZero(queSomaRset.getBigDecimal("TOTSERVICO"));
					}
				} finally {
					// The session is closed even when the query fails.
					JdbcWrapper.closeSession(jdbc);
				}
			}
			curTotServ = tot;
		}
		final BigDecimal result;
		{
			BigDecimal tot = null;
			final BigDecimal vlrIPI;
			// IPI is included unless SOMARIPI is "N".
			if (!"N".equals(topVO.asString("SOMARIPI"))) {
				vlrIPI = itemVO.asBigDecimalOrZero("VLRIPI");
			} else {
				vlrIPI = BigDecimal.ZERO;
			}
			if (paramCalcPercDescSemImpostos) {
				// Without taxes, the base is VLRTOT minus services, and both IPI and ST are
				// ignored.
				tot = itemVO.asBigDecimalOrZero("VLRTOT").subtract(curTotServ);
			} else if ((paramTipoTabela == 9) && !ehCompra)// OS COM ORÇAMENTO
			{
				// With VLRTOT 100, IPI 10, ST 5, services 20 and VLRREPRED 3, the base is 92.
				tot = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).
					add(itemVO.asBigDecimalOrZero("VLRSUBST")).
					subtract(curTotServ).
					subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
			} else if (!"N".equals(topVO.asString("SOMASUBST"))) {
				tot = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).
					add(itemVO.asBigDecimalOrZero("VLRSUBST")).
					subtract(curTotServ);
			} else {
				tot = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).
					subtract(curTotServ);
			}
			// Total zerado: usa quantidade x valor unitário
			if (tot.doubleValue() == 0) {
				tot = itemVO.asBigDecimalOrZero("QTDNEG").
					multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), BigDecimalUtil.MATH_CTX);
			}
			result = tot;
		}

		return result;
	}

	/**
	 * Loads all system parameters into fields. A Boolean parameter that comes back null fails on
	 * unboxing.
	 */
	private void inicializaParametros() throws Exception {
		// Parâmetros do sistema(Extras)
		paramUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
		paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
		paramDigitarQtdXValorTranf = (Boolean) MGECoreParameter.getParameter("com.digita.qtdxvlr.transferencia");
		paramPodeAlterarVlrLiq = (Boolean) MGECoreParameter.getParameter("com.edita.vlrliq.itens");
		paramAceitaDescontoEmProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");
		paramRepeteUltimoControle =
			(Boolean) MGECoreParameter.getParameter("com.repete.ultimo.controle.digitado");
		paramCalcPercDescSemImpostos = (Boolean) MGECoreParameter.getParameter("com.calc.perc.desc.sem.impostos");
		paramTipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		paramArredondaVlrDesc = (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");
		paramCalcPrecoICMS = (Boolean) MGECoreParameter.getParameter("com.calc.preco.icms");
		paramUsaDescontoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob");
		paramUsaDescontoPorRegiaoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob");
		paramUsaZerarDescontoTipNeg = (Boolean) MGECoreParameter.getParameter("com.usa.zerar.desconto.tipneg");
		paramTaxaInclusaCusto = (Boolean) MGECoreParameter.getParameter("com.taxa.negociacao.afeta.top");
		paramUsaDescontoBonificacao = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.bonificacao");
		paramUsaLiberacaoLimites = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		paramDistribuiDescontoConfirmacao =
			(Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");

		paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();

		paramUsaMaiorDescontoPromocional = (Boolean) MGECoreParameter.getParameter("mge.usar.maior.desconto.promocional");

		paramAliqDesc = ((BigDecimal) MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
		paramIcmsProdutoAcabadoMPs = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");
		paramPrecoUnidAlt = (Boolean) MGECoreParameter.getParameter("com.preco.unidade.alternativa");
		paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
		paramDecCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
		paramUsaSTEmbutidoPreco = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");
		paramEditMPSomaExt = (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras");
		paramEditMPSomaCusto = (Boolean) MGECoreParameter.getParameter("com.soma.custo.mp.no.pa");
		paramSuporteKitSW = (Boolean) MGECoreParameter.getParameter("com.habilitar.suporte.kit.sw");
		paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		paramMatemUSOPRODMPVenda =
			MGECoreParameter.getParameterAsBoolean("com.tem.uso.prod.mat.prima.venda");

		paramArredondaDesconto2CasasDecimais = (Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
		paramTruncaVlrTotal = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
		// Summing the raw-material price is off whenever extras are summed, so this must be read
		// after paramEditMPSomaExt.
		paramEditMPSomaPreco = !paramEditMPSomaExt &&
			(Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa");
		paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter.getParameter(
			"com.recalcula.preco.altera.tipneg")).intValue();
		paramPodeAlterarSemFin = (Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro");
		paramUsaSimulacaoFormasPagamento =
			(Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		paramPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
		paramPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
		paramControlaCustoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");

		paramUsaTabelaCompraPorCR =
			(Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado");
		paramUsaMultiplicadorDeValorSoEmVendas =
			MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");

		paramTemMpRequisicao =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.requisicao");
		paramTemMpTransferencia =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.transferencia");
		paramTemMpCompra =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.compra");
		paramTemMpVenda =
			(Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.venda");

		paramExcluiUtilizaControle =
			(Boolean) MGECoreParameter.getParameter("com.exclui.preco.por.controle");

		// This must follow paramDecCusto and paramUsaSTEmbutidoPreco, which it depends on.
		ehOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
		// With 6 cost decimals, no ST in the price and a dialect other than 0, prices use 4
		// decimals. Otherwise they use the cost decimals.
		paramDecPreco = paramDecCusto > 4 && !paramUsaSTEmbutidoPreco && !ehOracle ? 4 : paramDecCusto;

		paramUSATABALTERN = (Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa");

		try {
			DynamicVO paramSomaPrecoMPVO =
				(DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
			// This is true only when INTEIRO is 1. When the row does not exist, the field keeps
			// its previous value, false on a new instance.
			paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
		} catch (FinderException f) {
			//Parâmetro não existe.
		}

		usaDescontoPromocional = ComercialUtils.usaDescontoPromocional();

		final int paramProdPorRef =
			((BigDecimal) MGECoreParameter.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();
		// Modes 1 and 2 both enable product lookup by reference.
		usaProdutoPorReferenciaNaCentral = (paramProdPorRef == 1 || paramProdPorRef == 2);

		// An empty parameter is passed on as null.
		String paramTOPsCompraCustoFornecedor = StringUtils.getEmptyAsNull((String)
				MGECoreParameter.getParameter("com.tops.preco.fornecedor"));
		this.paramTOPsCompraCustoFornecedor = ListBuilder.buildNumericListFromParameter(paramTOPsCompraCustoFornecedor);
		paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");

		paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");

		paramInibirEventosSubtracaoStIpi =  MGECoreParameter.getParameterAsBoolean("com.inibir.eventos.subtracao.st.ipi");

		paramCalcVlrDescPurchaseWithTwoDecimals = MGECoreParameter.getParameterAsBoolean("com.calc.vlr.discount.purchase.with.two.decimals");

		mascarapercdesc =  MGECoreParameter.getParameter("com.mascara.perc.desc").toString();

		paramRemoveSTEmbutidoDesconto = MGECoreParameter.getParameterAsBoolean("mge.remove.st.embutido.desconto");
	}
}
