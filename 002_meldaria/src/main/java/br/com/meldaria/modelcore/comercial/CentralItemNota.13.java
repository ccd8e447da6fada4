package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.regras.AlteracaoTOP;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class CentralItemNota {
	/**
	 * Used only for intermediate discount arithmetic, so the rounding at two places is decided
	 * afterwards.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private DynamicVO cabVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade;
	private boolean ehCompra;
	private boolean ehVenda;

	private boolean paramEditMPSomaApenasKit;
	private boolean paramEditMPSomaExt;
	private boolean paramEditMPSomaPreco;
	private boolean paramEditMPSomaCusto;
	private boolean paramSuporteKitSW;

	private boolean paramUsaDescontoBonificacao;
	private boolean paramUsaDescontoFOB;
	private boolean paramUsaDescontoPorRegiaoFOB;
	private boolean paramUsaSimulacaoFormasPagamento;
	private boolean paramUsaZerarDescontoTipNeg;

	private boolean paramTemMpRequisicao;
	private boolean paramTemMpTransferencia;
	private boolean paramTemMpCompra;
	private boolean paramTemMpVenda;

	private int paramDecCusto;
	private int paramDecVlrVolAlt;
	private int paramRecalculaPrecoAlteraTipNeg;
	private int paramTipoTabela;
	private boolean usaTabelaPorTOP;

	private boolean paramConfKitInd;
	private boolean paramMatemUSOPRODMPVenda;

	private boolean paramUsaPercDescFobVenda;

	/**
	 * Re-applies price, cost, discount, totals and taxes to an item after a header field changes.
	 * campoAlterado names that field.
	 */
	private void reinicializaVlrUnit(ParamsReinicializacaoProduto paramsReinicializacao)
			throws Exception {
		DynamicVO itemNotaVO = paramsReinicializacao.itemNotaVO;
		BigDecimal nuNota = paramsReinicializacao.nuNota;
		boolean calculaICMS = paramsReinicializacao.calculaICMS;
		boolean recalculaDesconto = paramsReinicializacao.recalculaDesconto;
		boolean alterandoPercDescFOB = "PERCDESCFOB".equals(paramsReinicializacao.campoAlterado);
		boolean alterandoParceiro = "CODPARC".equals(paramsReinicializacao.campoAlterado);
		boolean alterandoEmpresa = "CODEMP".equals(paramsReinicializacao.campoAlterado);
		boolean zerarST = paramsReinicializacao.zerarST;
		boolean somarMP = false;

		KitIndependenteHelper kitInd = null;
		boolean ehMateriaPrima = ehMateriaPrima(itemNotaVO);
		DynamicVO produtoPaiVO = null;

		if (paramConfKitInd) {
			if (ehMateriaPrima) {
				produtoPaiVO = KitIndependenteHelper.buscaProdutoPai(itemNotaVO);
				if (produtoPaiVO != null) {
					kitInd = new KitIndependenteHelper(produtoPaiVO);
				} else {
					// Without a parent product, the item still counts as raw material only when
					// USOPROD is "D".
					ehMateriaPrima = "D".equals(itemNotaVO.asString("USOPROD"));
				}
			} else {
				kitInd = new KitIndependenteHelper(itemNotaVO);
			}
			if (kitInd != null && kitInd.possuiConfiguracaoKit()) {
				somarMP = kitInd.isSomaCustoCompAoKit() || kitInd.isSomaPrecoCompAoKit();
			}
		} else {
			// Without kit configuration, any of the four global parameters enables summing.
			somarMP = paramEditMPSomaApenasKit || paramEditMPSomaCusto || paramEditMPSomaPreco || paramEditMPSomaExt;
		}

		// A raw material is repriced only when its values are summed into a kit.
		if (!(ehMateriaPrima) || (somarMP)) {
			// Busca o preco se o usuario alterou o TipVenda ou se o produto eh
			// de lancamento Qtd
			BigDecimal precoComponente = null;

			// Repricing runs only for these cases: the parameter is set, the product is launched
			// by quantity, or a sale uses table-by-TOP, FOB discounts or payment simulation.
			if (paramRecalculaPrecoAlteraTipNeg == 1 || "Q".equals(getProdutoDoItem(itemNotaVO).asString("TIPLANCNOTA"))
					|| (ehVenda && (usaTabelaPorTOP || paramUsaDescontoFOB || paramUsaDescontoPorRegiaoFOB || paramUsaSimulacaoFormasPagamento || paramUsaPercDescFobVenda))) {

				boolean precoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");

				if (ehMateriaPrima && precoKit && paramConfKitInd && kitInd.possuiConfiguracaoKit() && kitInd.isRecebePrecoComponente()) {
					precoComponente = buscaPrecoComponente(produtoPaiVO.asBigDecimal("CODPROD"), itemNotaVO);
				}

				if ( // Sem NUTAB, segue apenas com preco de componente ou quando a sessao
						// AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL permitir
						itemNotaVO.asBigDecimal("NUTAB") != null || (precoComponente != null && precoComponente.doubleValue() > 0) || JapeSession
								.getPropertyAsBoolean(AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL,
								                      false)) {
					ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
					params.codProd = itemNotaVO.asBigDecimal("CODPROD");
					params.codVol = itemNotaVO.asString("CODVOL");
					params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
					params.controle = itemNotaVO.asString("CONTROLE");
					params.nuNota = nuNota;
					params.seqNota = itemNotaVO.asBigDecimal("SEQUENCIA");
					// Recomputed from the item rather than the local flag, which may have been
					// narrowed above. With kit configuration, it also needs a parent product.
					params.fMP = ehMateriaPrima(itemNotaVO) && ((produtoPaiVO != null) || !paramConfKitInd);
					// The discount is cleared only when recalculating and not editing PERCDESCFOB.
					// It also needs either the zeroing parameter, or a partner change on an item
					// with a promotion.
					params.zerarDesconto = ((paramUsaZerarDescontoTipNeg) || ((alterandoParceiro) && (itemNotaVO.asBigDecimalOrZero("NUPROMOCAO").intValue() > 0))) && recalculaDesconto && !alterandoPercDescFOB;
					params.precoAbaComponentes = precoComponente;
					params.qtdDinamica = itemNotaVO.asBigDecimalOrZero("QTDNEG");
					params.qtdNeg = itemNotaVO.asBigDecimalOrZero("QTDNEG");
					params.tipoSeparacao = itemNotaVO.asString("TIPOSEPARACAO");

					// The discount fields are cleared before pricing, and unreleased approval
					// requests for this item are removed.
					if (params.zerarDesconto) {
						itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
						itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);
						itemNotaVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemNotaVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"),
						                                                     25);
					}

					ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);

					// Obtem o percentual maximo de desconto antes da atribuicao
					// (quando perde precisao aumenta ligeiramente o percentual).
					BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;

					if (recalculaDesconto &&
							itemNotaVO.asDouble("VLRTOT") > 0.0 &&
							itemNotaVO.asDouble("VLRDESC") != 0.0) {
						// Taken before the item fields are overwritten below, with 64 digits, so
						// no precision is lost. For example, VLRDESC 10 over VLRTOT 30 gives
						// 33.333…%, where a two-place PERCDESC of 33.33 would not reproduce a
						// discount of exactly 10.
						percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC").divide(itemNotaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100, mathCtx);
					}

					itemNotaVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
					itemNotaVO.setProperty("CONTROLE", pui.getControle());
					itemNotaVO.setProperty("CODVOL", pui.getCodVol());
					itemNotaVO.setProperty("USOPROD", pui.getUsoProd());
					itemNotaVO.setProperty("CUSTO", pui.getCusto());
					itemNotaVO.setProperty("NUTAB", pui.getNuTab());
					itemNotaVO.setProperty("PRECOBASE", pui.getPrecoBase());
					itemNotaVO.setProperty("VLRCUS", pui.getVlrCus());

					// Aplica o PercDescPrecisaoMaxima.
					if (percDescPrecisaoMaxima.doubleValue() != 0.0) {
						// Starts as true, so the precise percentage is kept when VLRTOT or
						// PERCDESC is zero and no check is possible.
						boolean temPerdaDePrecisao = true;

						if (itemNotaVO.asDouble("VLRTOT") > 0.0 && itemNotaVO.asDouble("PERCDESC") != 0.0) {
							BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").
									multiply(itemNotaVO.asBigDecimalOrZero("PERCDESC"), mathCtx).
									divide(BIGD_100, mathCtx);
							// Rebuilds the discount from PERCDESC and rounds it to 2 places. With
							// VLRTOT 30, PERCDESC 33.33 gives 9.999, which rounds to 10.00 and
							// matches VLRDESC 10, so nothing was lost. PERCDESC 33.3 gives 9.99,
							// which does not match.
							temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).
									compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0;
						}

						if (temPerdaDePrecisao) {
							// The precise value is stored only if pricing kept the same
							// percentage. It is a transient property, so the VO must accept
							// transient properties before it is set.
							if (itemNotaVO.asDouble("PERCDESC") == pui.getPercDesc().doubleValue()) {
								itemNotaVO.setAceptTransientProperties(true);
								itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
							}
						}
					}

					// Forces a discount recalculation unless the item's percentage and the
					// computed one are both zero.
					if (itemNotaVO.asBigDecimalOrZero("PERCDESC").compareTo(pui.getPercDesc()) != 0 ||
							itemNotaVO.asBigDecimalOrZero("PERCDESC").compareTo(pui.getPercDesc()) == 0 &&
									pui.getPercDesc().compareTo(BigDecimal.ZERO) != 0) {
						recalculaDesconto = true;
					}

					// A computed zero does not overwrite the item's discount unless the zeroing
					// parameter is on.
					if (recalculaDesconto && (paramUsaZerarDescontoTipNeg || (BigDecimal.ZERO.compareTo(pui.getPercDesc()) != 0))) {
						itemNotaVO.setProperty("PERCDESC", pui.getPercDesc());
					}

					itemNotaVO.setProperty("VLRUNIT", pui.getVlrUnit());
					itemNotaVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
					itemNotaVO.setProperty("VLRUNITMOE", pui.getVlrUnitMoeda());

					if (params.camposDinamicos != null) {
						Iterator<Map.Entry<String, Object>> it = params.camposDinamicos.entrySet().iterator();
						Map.Entry<String, Object> entry;
						String fieldName;
						Object fieldValue;

						while (it.hasNext()) {
							entry = it.next();
							fieldName = entry.getKey();
							fieldValue = entry.getValue();

							// Only fields that exist on the item are copied. Other keys are
							// ignored.
							if (itemNotaVO.containsProperty(fieldName)) {
								itemNotaVO.setProperty(fieldName, fieldValue);
							}
						}
					}

					// atualiza o custo/preco do KIT
					if (!(ehMateriaPrima) && somarMP && paramConfKitInd && kitInd.possuiConfiguracaoKit()) {
						kitInd.setModoContextual(true);

						if (kitInd.isSomaCustoCompAoKit()) {
							kitInd.somarCustoCompAoKit();
						}
						if (kitInd.isSomaPrecoCompAoKit()) {
							kitInd.somarPrecoCompAoKit();
						}
					}

					// In a sale with USARPRECOCUSTO P or D under table type 7, pricing must have
					// produced a table.
					if (paramTipoTabela == 7 && ehVenda && "P-D".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
						if (itemNotaVO.getProperty("NUTAB") == null) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02012", new IllegalStateException("Vendedor não habilitado para este Tipo de Negociação."));
						}
					}

					double vlrCus = itemNotaVO.asDouble("VLRCUS");

					if (paramUsaDescontoBonificacao && (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0) && (vlrCus > 0.0)) {
						// Bonificação não deve ser compatível com alteração de preço
						if (itemNotaVO.asDouble("VLRUNIT") != vlrCus) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02013", new IllegalStateException("Bonificação é incompatível com digitação de preço."));
						}
						// The unit price becomes the cost minus the bonus per unit, rounded to the
						// product's DECVLR. For example, VLRCUS 10, VLRDESCBONIF 6, QTDNEG 4 and
						// DECVLR 2 give 1.50 per unit, so VLRUNIT is 8.50.
						itemNotaVO.setProperty("VLRUNIT", BigDecimal.valueOf(vlrCus - BigDecimalUtil.getRoundedDouble((itemNotaVO.asDouble("VLRDESCBONIF") / itemNotaVO.asDouble("QTDNEG")),
								prodVO.asInt("DECVLR"))));
					}

					boolean isUnidadeAlternativa = !StringUtils.safelyEquals(prodVO.asString("CODVOL"), itemNotaVO.asString("CODVOL"));

					/*
					 * Alterando parceiro/empresa com volume alternativo, aplica o multiplicador
					 * de valor do volume ao custo e ao preço unitário do item.
					 */
					if (isUnidadeAlternativa && (alterandoParceiro || alterandoEmpresa) &&
							((paramTipoTabela == 9) || (paramTipoTabela == 4))) {
						DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));

						boolean volumeAlternativo = isUnidadeAlternativa && (volAltVO != null);

						if (volumeAlternativo && (volAltVO.asDouble("MULTIPVLR") != 1.0)) {
							// Cost and price are scaled by the volume's value multiplier and
							// rounded with the alternative-volume decimals. For example, VLRUNIT
							// 2.50 with MULTIPVLR 12 becomes 30.00.
							itemNotaVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemNotaVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
							                                                           getCasasDecimais(volumeAlternativo)));
							itemNotaVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemNotaVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")),
							                                                            getCasasDecimais(volumeAlternativo)));
						}
					}

					// transforma todos os valores já calculados para a
					// unidade alternativa.
					if (isUnidadeAlternativa) {
						UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemNotaVO);
					}

					calcularValorTotal(recalculaDesconto, itemNotaVO, false, isUnidadeAlternativa);

					// volta a manter todos os valores já calculados na
					// unidade padrão do produto
					if (isUnidadeAlternativa) {
						UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemNotaVO);
					}

					// ICMS is always cleared, so no stale tax is left when calculaICMS is false.
					getImpostosHelpper().zerarICMS(itemNotaVO);

					if (zerarST) {
						getImpostosHelpper().zerarST((ItemNotaVO) itemNotaVO.wrapInterface(ItemNotaVO.class));
					}

					if (calculaICMS) {
						getImpostosHelpper().calcularImpostosItem((ItemNotaVO) itemNotaVO.wrapInterface(ItemNotaVO.class), itemNotaVO.asBigDecimal("CODPROD"));
					}

					// Kit value is pushed to the components only when the kit does not receive it
					// from them. This keeps the two directions from running together.
					if (!(ehMateriaPrima) && !somarMP) {
						if ((kitInd != null) && kitInd.possuiConfiguracaoKit()) {
							kitInd.distribuirKitAosComp();
						} else {
							SuporteKitHelper suporteKit = new SuporteKitHelper(itemNotaVO);
							suporteKit.ratearKit();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns PRECO from the first composition row matching kit, component, location and trimmed
	 * CONTROLE, or null if there is none. The result set and session are closed even on failure.
	 */
	private BigDecimal buscaPrecoComponente(BigDecimal codProdPai, DynamicVO itemComponenteVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queComposicaoProduto = new NativeSql(jdbc);
			queComposicaoProduto.appendSql("SELECT PRECO FROM TGFICP WHERE CODPROD = :CODPRODKIT AND CODMATPRIMA = :CODMATPRIMA ");
			queComposicaoProduto.appendSql(" AND CODLOCALMP = :CODLOCAL ");
			queComposicaoProduto.appendSql(" AND CONTROLEMP = :CONTROLE ");
			queComposicaoProduto.setNamedParameter("CODPRODKIT", codProdPai);
			queComposicaoProduto.setNamedParameter("CODMATPRIMA", itemComponenteVO.asBigDecimal("CODPROD"));
			queComposicaoProduto.setNamedParameter("CODLOCAL", itemComponenteVO.asBigDecimal("CODLOCALORIG"));
			queComposicaoProduto.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemComponenteVO.asString("CONTROLE")));
			ResultSet rset = null;
			try {
				rset = queComposicaoProduto.executeQuery();
				if (rset.next()) {
					return rset.getBigDecimal(1);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	/**
	 * Always false unless kit support or kit configuration is on. The movement type selects which
	 * parameter applies, and the item must have USOPROD "D" or "M". A null USOPROD counts as
	 * empty, so it is never raw material.
	 */
	private boolean ehMateriaPrima(DynamicVO itemVO) throws Exception {
		if (!paramSuporteKitSW && !paramConfKitInd) {
			return false;
		}

		boolean temMp = false;
		if ("J-Q-L".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = paramTemMpRequisicao;
		} else if ("T".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = paramTemMpTransferencia;
		} else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = paramTemMpCompra;
		} else if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1) {
			// Sales also count when kit configuration or the USOPROD-keeping parameter is on.
			temMp = paramTemMpVenda || paramConfKitInd || paramMatemUSOPRODMPVenda;
		}
		boolean ehMP = false;
		if (temMp && Arrays.asList("D", "M").contains(StringUtils.getNullAsEmpty(itemVO.asString("USOPROD")))) {
			ehMP = true;
		}
		return ehMP;
	}

	/**
	 * An alternative volume takes precedence. After that, purchases use cost decimals, other
	 * movements use the product's DECVLR, and 2 is used when there is no product.
	 */
	private int getCasasDecimais(boolean volumeAlternativo) throws Exception {
		if (volumeAlternativo) {
			return paramDecVlrVolAlt;
		}

		if (ehCompra) {
			return paramDecCusto;
		} else if (prodVO != null) {
			return prodVO.asInt("DECVLR");
		} else {
			return 2;
		}
	}

	public static class CalculoDescontoInfo {
		public BigDecimal curDesc = BigDecimal.ZERO;
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		public BigDecimal curDescMax = BigDecimal.ZERO;
		public BigDecimal curDif = BigDecimal.ZERO;
		public BigDecimal curTotTab = BigDecimal.ZERO;
	}

	public static class CentralItemNotaInfo {
		public String labelControleEstoque;
		public String listaOpcoesControleEstoque;
		public String tipControleEstoque;
		public String tipLancNota;
	}

	public static class VariaveisDesconto {
		public double CPROG = 0;
		public double CPROV = 0;
		public double CTIP = 0;
		public double CVGP = 0;
		public double LIQ = 0;
		public double MIN = 0;
		public double TAB = 0;
	}

	public static class ParamsInicializacaoProduto {
		public BigDecimal codProd;
		public String codVol;
		public BigDecimal codLocal;
		public String controle;
		public BigDecimal nuNota;
		public BigDecimal seqNota;
		public BigDecimal codTab;
		public BigDecimal codVend;
		public BigDecimal precoAbaComponentes;
		public boolean chamadoPelaTela = false;
		public boolean carrinho = false;
		public boolean fMP = false;
		public boolean forcarCalcPreco = false;
		public String nrSerieReserva;
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		public boolean buscarApenasPreco;
		public BigDecimal qtdDinamica;
		public BigDecimal qtdNeg;
		public Map<String, Object> camposDinamicos;
		public String tipoSeparacao;
		public BigDecimal vlrUnit;
	}

	private static class ParamsReinicializacaoProduto {

		private DynamicVO itemNotaVO;
		private BigDecimal nuNota;
		private boolean calculaICMS;
		private boolean recalculaDesconto;
		private String campoAlterado;
		private boolean zerarST;

		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado, boolean zerarST) {
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
			this.campoAlterado = campoAlterado;
			this.zerarST = zerarST;
		}

		/**
		 * zerarST is left false.
		 */
		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado) {
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
			this.campoAlterado = campoAlterado;
		}

		public ParamsReinicializacaoProduto() {
		}
	}

    public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO, boolean verificacoesBasicasItem, BigDecimal sequencia)
            throws Exception {
        // Passes false as the extra last argument.
        return getLocal(codLocalOrigItem, codLocalOrigemItemAnterior, codProd, cabVO, verificacoesBasicasItem, sequencia, false);
    }
}
