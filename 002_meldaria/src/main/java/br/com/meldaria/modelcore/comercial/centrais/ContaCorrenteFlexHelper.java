/*
 * Works out the flex-account figures for one item of a sales document: the base price the item is
 * measured against, the surcharge or discount against that base (VLRACRESCDESC), and the retention
 * on surcharges. It then checks the result against the seller's or partner's available balance and
 * against product, quantity-tier or seller limits. Callers must call setCabecalhoNota first,
 * because it loads the operation type, negotiation type, seller, company and partner records that
 * every other method reads. setCodProduto and setPrecoUnitarioInfo must also be called before
 * calculaPrecoBaseFlex. The instance carries state between calls through its fields. When the
 * company uses dynamic flex, both calculations are handed to CalculoFlexDinamico instead.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoFlexDinamico;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class ContaCorrenteFlexHelper {
	/**
	 * Gives the FOB reduction's multiply, divide and subtract 64 significant digits with half-up
	 * rounding. The result is only rounded to the product's decimal places at the end.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private EntityFacade dwfEntityFacade;
	private CalculoFlexDinamico calculoFlexDinamico;

	/**
	 * The document header. It is set only through setCabecalhoNota, and calculaPrecoBaseFlex and
	 * calculaVlrAcresDesconto refuse to run while it is null.
	 */
	private DynamicVO cabVO = null;
	@SuppressWarnings("unused")
	private PersistentLocalEntity itemProdutoAcabadoEntity = null;
    /**
     * These four records, and empVO and parcVO below, are filled from the header's relations by
     * inicializaParametros. If the header changes, they only refresh when setCabecalhoNota is
     * called again.
     */
    private DynamicVO topVO = null;
    private DynamicVO tpvVO = null;
    private DynamicVO vendedorVO = null;
    private DynamicVO empVO = null;
    private DynamicVO parcVO = null;
    /**
     * Loaded by setCodProduto. Its DECVLR sets the rounding scale of most unit prices here, and
     * its FLEX, DESCMAXFLEX and ACRESCMAX fields feed the flex rules.
     */
    private DynamicVO prodVO = null;
    private boolean descFOB = false;
    /**
     * Read and overwritten by calculaPrecoBaseFlex, which may replace precoBase, vlrUnit, vlrCus,
     * percDesc and percDescBase. Callers see these changes on their own object.
     */
    private ComercialUtils.PrecoUnitarioInfo pui = null;
    /**
     * Stored by calculaVlrAcresDesconto so that validaDescontoAcrescimo and calcularFlexDinamico
     * can read and update the same item.
     */
    private DynamicVO itemVO = null;
    /**
     * The item's previous surcharge or discount. Balance validation only runs when the new value
     * differs from it, and only the difference is charged against the balance.
     */
    double vlrAcresDescAnt = 0;
    private boolean paramDescPro = false;
    private boolean paramDescFlexSemRepIcms;
    private boolean temDescontoPromocional = false;
	/**
	 * Reset on every calculaPrecoBaseFlex call. It becomes true only when the item's table has a
	 * separate flex table that is valid on the negotiation date.
	 */
	private boolean usaTabelaFlexDifCodTab = false;
	/**
	 * When true, the positive surcharges already on the same order count as balance before the
	 * seller's or partner's account is used.
	 */
	private boolean paramSaldoFlexPedido;
	/**
	 * Shopping-cart mode adds SALDODISPCAC to the available balance. It also makes
	 * calcularTotalPedido load its query from a resource file.
	 */
	private boolean modoCarrinhoCompra;

    /**
     * Session property read by isIgnorarValidacao. When it is true, only the balance check is
     * skipped; the per-item limit checks and retention still run.
     */
    public static final String IGNORAR_VALIDACAO_SALDO_FLEX = "mgecom.ignorar.validacao.saldo.flex";
    
	/**
	 * Compared by name with the seller's GRUPORETENCAO. PARCEIRO makes the partner's balance the
	 * one used; any other non-blank value uses the seller's.
	 */
	public static enum GrupoRetencao {
		VENDEDOR, PARCEIRO
	}
	
	/**
	 * Chooses which sign filter calcularTotalPedido applies: positive values for ACRESCIMO,
	 * negative values for DESCONTO.
	 */
	public static enum TotalPedido {
		ACRESCIMO, DESCONTO
	}

	public ContaCorrenteFlexHelper() throws Exception {
		// Every record lookup, finder and JDBC session in this class goes through this facade.
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}
	
	public void setModoCarrinhoCompra(boolean modoCarrinhoCompra) {
		this.modoCarrinhoCompra = modoCarrinhoCompra;
	}

	public void setCabecalhoNota(DynamicVO cabVO) throws Exception {
		if (cabVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00388",
					new Exception("Erro interno: Cabeçalho da nota deve ser inicializado!"));
		}
		this.cabVO = cabVO;

		// Must follow the assignment, because inicializaParametros reads relations from the new
		// header.
		inicializaParametros();
	}

	public void setPrecoUnitarioInfo(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
		if (pui == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00389",
					new Exception("Erro interno: Preço Unitário Info deve ser inicializado!"));
		}
		this.pui = pui;
	}

	public void setCodProduto(BigDecimal codProd) throws Exception {
		if (codProd == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00390",
					new Exception("Erro interno: Código do produto deve ser inicializado!"));
		}
		// Loads the whole product record by primary key. It is required by calculaPrecoBaseFlex
		// and by the non-dynamic path of calculaVlrAcresDesconto.
		this.prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
	}

    public void setDescontoFob(boolean descFOB) {
        this.descFOB = descFOB;
    }

    private void inicializaParametros() throws Exception {
        this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
        this.tpvVO = this.cabVO.asDymamicVO("TipoNegociacao");
        this.vendedorVO = this.cabVO.asDymamicVO("Vendedor");
        // The company's FLEX flag is read from its financial record, not from the company record
        // itself.
        this.empVO = this.cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
        this.parcVO = this.cabVO.asDymamicVO("Parceiro");

        // When true, a negotiation type with TIPTAXA E and TIPJURO O moves its rate into the
        // item's discount percentage instead of lowering the base price.
        paramDescPro = MGECoreParameter.getParameterAsBoolean("com.aceita.desconto.produto");
        // When true, VLRREPRED is left out of the item's net value in both the dynamic and the
        // static flex calculation.
        paramDescFlexSemRepIcms = MGECoreParameter.getParameterAsBoolean("com.desconto.flex.sem.vlrrepred");
        paramSaldoFlexPedido = MGECoreParameter.getParameterAsBoolean("com.pedido.usar.saldo.flex");
    }

    // Verifica se algum dos produtos licenciados habilita a conta flex
    private boolean temOpcionalContaFlex() {
        boolean returnValue = false;
        // Without the licensing module this returns false, so temFlex is false and flex is
        // disabled entirely.
        if (MGEUtils.isSasPresent()) {
            Map licences = SASComm.getLicensedProducts();
            if ((licences != null) && ((licences.containsKey("30353")) || (licences.containsKey("30342")) || (licences.containsKey("20480")))) {
                returnValue = true;
            }
        }
        return returnValue;
    }
    
	/**
	 * Asks the dynamic calculator for a base price. It sends the item's cost as both unit and
	 * total value for a quantity of one, with the real quantity as qtdDinamica and zero
	 * foreign-currency values. The returned price becomes pui's base price.
	 */
	private void calcularPrecoBaseDinamico() throws Exception {
		if (CalculoFlexDinamico.isCalcularPrecoBaseFlex()) {
			// Created lazily and reused by both dynamic paths of this instance.
			if (calculoFlexDinamico == null) {
				calculoFlexDinamico = new CalculoFlexDinamico();
			}

			CalculoFlexDinamico.CalculoPrecoBaseFlexDinamicoParam param = new CalculoFlexDinamico.CalculoPrecoBaseFlexDinamicoParam();
			param.setCabVO(cabVO);
			param.setCodProd(pui.getCodProd());
			param.setQtdNeg(BigDecimal.ONE);
			param.setVlrTot(pui.getVlrCus());
			param.setVlrUnit(pui.getVlrCus());
			param.setVlrUnitMoe(BigDecimal.ZERO);
			param.setVlrTotMoe(BigDecimal.ZERO);
			param.setQtdDinamica(pui.getQtdNeg());

			CalculoFlexDinamico.CalculoFlexDinamicoResult result = calculoFlexDinamico.calcularPrecoBase(param);
			pui.setPrecoBase(result.getPrecoDinamico());

		}
	}

	/**
	 * Calcula o preço base do item para a conta flex.
	 */
	public void calculaPrecoBaseFlex() throws Exception {
		// Cleared first so that a true value left from an earlier item cannot leak into this one.
		this.usaTabelaFlexDifCodTab = false;
		validaCabecalhoNota();

		if (pui == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00391",
					new Exception("Erro interno: Preço Unitário Info deve ser inicializado!"));
		}

		if (prodVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00392",
					new Exception("Erro interno: Código do produto deve ser inicializado!"));
		}

		BigDecimal nuTabPrecoBase = null;

		if (temFlex()) {
			// The dynamic path needs both the global switch and the header company's switch.
			// Otherwise the price-table rules below apply.
			if (CalculoFlexDinamico.isCalcularPrecoBaseFlex() && CalculoFlexDinamico.isEmpresaUsaCalculoFlexDinamico(cabVO.asBigDecimal("CODEMP"))) {
				calcularPrecoBaseDinamico();
			} else {
				TabelaPreco tabelaPreco = getTabelaFlex();
				// No table number on the item, or a table with no flex table configured. The base
				// price then comes from the partner region's table.
				if ((tabelaPreco == null) || (tabelaPreco.codTabFlex == null)) {
					// Sem tabela FLEX: preço base obtido pela tabela da região do parceiro
					List topsFlex = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("com.tops.flex"));

					// An operation type listed in com.tops.flex, or the region-avoidance
					// parameter, makes the base equal the unit price. In that case the FOB
					// reduction is skipped but the item discount rule still runs.
					if (topsFlex.contains(topVO.asBigDecimal("CODTIPOPER")) || MGECoreParameter.getParameterAsBoolean("mgecom.central.item.nota.evita.flex.regiao")) {
						pui.setPrecoBase(pui.getVlrUnit());
					} else {
						List tpvsFlex = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter
								.getParameter("com.tpvs.flex"));
						BigDecimal codTab = null;

						DynamicVO regParceiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Regiao",
								new Object[] { this.parcVO.asBigDecimal("CODREG") });

						// Listed negotiation types use the region's table directly. Others add the
						// item table's code as an offset: region CODTAB 10 with item table 2 gives
						// table 12, and with no item table the offset is zero, giving 10.
						if (tpvsFlex.contains(this.tpvVO.asBigDecimal("CODTIPVENDA"))) {
							nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(this.cabVO.asTimestamp("DTNEG"),
									regParceiroVO.asBigDecimal("CODTAB"));
						} else {
							codTab = BigDecimal.ZERO;
							if ((tabelaPreco != null) && (tabelaPreco.codTab != null)) {
								codTab = tabelaPreco.codTab;
							}

							nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(this.cabVO.asTimestamp("DTNEG"),
									BigDecimalUtil.valueOf(regParceiroVO.asInt("CODTAB") + codTab.intValue()));
						}

						// No version of the table is valid on the negotiation date, so the current
						// unit price becomes the base.
						if (nuTabPrecoBase == null) {
							pui.setPrecoBase(pui.getVlrUnit());
						} else {
							// The table price becomes both base and unit price. The unit price
							// then gets the negotiation type's interest or discount and product
							// rounding, and the cost is set to match it.
							pui.setPrecoBase(ComercialUtils.obtemPreco3(nuTabPrecoBase, this.prodVO
									.asBigDecimal("CODPROD"), pui.getCodLocalOrig(), this.cabVO.asTimestamp("DTNEG"), pui
									.getControle()));
							pui.setVlrUnit(pui.getPrecoBase());
							// Only positive prices get the negotiation adjustment; a zero table
							// price is left as it is.
							if (pui.getVlrUnit().doubleValue() > 0.0D) {
								ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
								pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(),
										this.prodVO.asInt("DECVLR")));
							}
							pui.setVlrCus(pui.getVlrUnit());
						}

						this.aplicarReducaoPrecoBaseFOB(pui);
					}

					// Runs in both region branches. It can only lower the base price, never raise
					// it.
					aplicaDescontoAoPrecoBase();
				} else {
					// Se a tabela FLEX existir

					if (tabelaPreco.codTab.intValue() == tabelaPreco.codTabFlex.intValue()) {
						// Caso especial. O próprio item já tem o preço da tabela FLEX
						BigDecimal precoTabela = pui.getVlrCus();
						// A zero or missing cost is replaced by the flex table's price on the
						// negotiation date. If that is still zero, the unit price is used.
						if (BigDecimalUtil.getValueOrZero(precoTabela).compareTo(BigDecimal.ZERO) == 0) {
							nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(cabVO.asTimestamp("DTNEG"),
									tabelaPreco.codTabFlex);
							if (nuTabPrecoBase != null) {
								precoTabela = ComercialUtils.obtemPreco3(nuTabPrecoBase,
										this.prodVO.asBigDecimal("CODPROD"), pui.getCodLocalOrig(),
										this.cabVO.asTimestamp("DTNEG"), pui.getControle());
							}
						}
						if (BigDecimalUtil.getValueOrZero(precoTabela).compareTo(BigDecimal.ZERO) == 0) {
							precoTabela = pui.getVlrUnit();
						}
						pui.setPrecoBase(precoTabela.subtract(BigDecimalUtil.getRounded(
								precoTabela.doubleValue() * pui.getPercDesc().doubleValue() / 100, this.prodVO
										.asInt("DECVLR"))));
						pui.setPercDescBase(pui.getPercDesc());
					} else {
						nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(this.cabVO.asTimestamp("DTNEG"),
								tabelaPreco.codTabFlex);
						// The flex table has no version valid on the date, so the base is the unit
						// price less the item discount, as in the same-table case.
						if (nuTabPrecoBase == null) {
							pui.setPrecoBase(pui.getVlrUnit().subtract(BigDecimalUtil.getRounded(
									pui.getVlrUnit().doubleValue() * pui.getPercDesc().doubleValue() / 100,
									this.prodVO.asInt("DECVLR"))));
						} else {
							pui.setPrecoBase(ComercialUtils.obtemPreco3(nuTabPrecoBase, this.prodVO
									.asBigDecimal("CODPROD"), pui.getCodLocalOrig(), this.cabVO.asTimestamp("DTNEG"), pui
									.getControle()));

							if (this.tpvVO.asBigDecimalOrZero("TAXAJURO").compareTo(BigDecimal.ZERO) != 0) {
								if ("E".equals(this.tpvVO.asString("TIPTAXA"))) {
									if ("I".equals(this.tpvVO.asString("TIPJURO"))) {
										pui.setPrecoBase(BigDecimalUtil.getRounded(
												pui.getPrecoBase().doubleValue()
														* (1.0D - this.tpvVO.asDouble("TAXAJURO") / 100.0D), this.prodVO
														.asInt("DECVLR")));
									} else if (("O".equals(this.tpvVO.asString("TIPJURO"))) && (this.paramDescPro)) {
										pui.setPercDesc(this.tpvVO.asBigDecimal("TAXAJURO"));
									}
								} else if ("U".equals(this.tpvVO.asString("TIPTAXA"))) {
									if ("I".equals(this.tpvVO.asString("TIPJURO"))) {
										pui.setPrecoBase(BigDecimalUtil.getRounded(
												pui.getPrecoBase().doubleValue()
														* (1.0D + this.tpvVO.asDouble("TAXAJURO") / 100.0D), this.prodVO
														.asInt("DECVLR")));
									}
								}
							}

							// For FOB freight with the FOB discount enabled, VLRDESC is divided by
							// 1000 and multiplied by the product's gross weight. Example: VLRDESC
							// 30 and PESOBRUTO 500 subtract 15.00.
							if ((descFOB) && (ComercialUtils.isFreteFOB(this.cabVO.asString("CIF_FOB")))) {
								try {
									DynamicVO descontoFobVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
											"DescontoFob", new Object[] { this.cabVO.asBigDecimal("CODEMP"),
													this.prodVO.asBigDecimal("CODGRUPOPROD"), this.prodVO.asBigDecimal("CODPROD") });
									if (descontoFobVO.asDouble("VLRDESC") > 0.0D) {
										pui.setPrecoBase(pui.getPrecoBase()
												.subtract(BigDecimalUtil.getRounded(
														descontoFobVO.asDouble("VLRDESC") / 1000.0D
																* this.prodVO.asDouble("PESOBRUTO"), this.prodVO
																.asInt("DECVLR"))));
									}
								} catch (FinderException e) {
								}
							}
							this.usaTabelaFlexDifCodTab = true;

							this.aplicarReducaoPrecoBaseFOB(pui);

							// Only with a promotional discount does the discounted unit price get
							// the chance to lower a flex-table base.
							if (temDescontoPromocional) {
								aplicaDescontoAoPrecoBase();
							}
						}
					}
				}
			}
		} else {
			pui.setPrecoBase(pui.getVlrUnit());
		}
	}

	/**
	 * Lowers the base price by the header's PERCDESCFOB on sales documents when the parameter is
	 * on. Example: base 200.00 with 2.5 percent and DECVLR 2 gives a reduction of 5.00 and a base
	 * of 195.00. A zero base or a non-positive percentage leaves the base unchanged.
	 */
	private void aplicarReducaoPrecoBaseFOB(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {

		boolean ehVenda = (cabVO != null) ? ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) : false;

		if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda") && ehVenda) {
			BigDecimal percDescFob = cabVO.asBigDecimalOrZero("PERCDESCFOB");
			BigDecimal vlrPrecoBase = BigDecimalUtil.getValueOrZero(pui.getPrecoBase());

			if (percDescFob.doubleValue() > 0 && vlrPrecoBase.doubleValue() != 0) {

				BigDecimal reducaoFOBPrecoBase = BigDecimalUtil.getRounded(
						vlrPrecoBase.multiply(percDescFob).divide(BigDecimal.valueOf(100), mathCtx),
						prodVO.asInt("DECVLR"));

				vlrPrecoBase = vlrPrecoBase.subtract(reducaoFOBPrecoBase, mathCtx);

				pui.setPrecoBase(BigDecimalUtil.getRounded(vlrPrecoBase, prodVO.asInt("DECVLR")));
			}
		}
	}

	private void aplicaDescontoAoPrecoBase() {
		// Expects precoBase to be set already. With a zero discount percentage nothing changes.
		if (pui.getPercDesc().doubleValue() != 0.0D) {
			// Example: unit price 100.00 with percDesc 10 gives 90.00. A base of 95.00 becomes
			// 90.00, while a base of 85.00 is kept.
			BigDecimal vlrUnitComDesconto = this.pui.getVlrUnit().subtract(
					BigDecimalUtil.getRounded(
							pui.getVlrUnit().doubleValue() * this.pui.getPercDesc().doubleValue() / 100.0D,
							this.prodVO.asInt("DECVLR")));

			// O preço base só é substituído pelo preço do item com desconto
			// quando este for menor que o preço base.
			if (vlrUnitComDesconto.doubleValue() < this.pui.getPrecoBase().doubleValue()) {
				this.pui.setPrecoBase(vlrUnitComDesconto);
			}
		}
	}

	/**
	 * Holds the item table's CODTAB and CODTABFLEX, both read through the NomeTabelasPreco
	 * relation; either one may be null.
	 */
	private class TabelaPreco {
		BigDecimal codTab = null;
		BigDecimal codTabFlex = null;
	}

	/**
	 * Returns null when pui has no table number. Otherwise it returns the two codes read from that
	 * table.
	 */
	private TabelaPreco getTabelaFlex() throws Exception {
		TabelaPreco tabelaPreco = null;
		if (pui.getNuTab() != null) {
			tabelaPreco = new TabelaPreco();
			DynamicVO tabPrecoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", pui
					.getNuTab());
			tabelaPreco.codTab = tabPrecoVO.asBigDecimal("NomeTabelasPreco.CODTAB");
			tabelaPreco.codTabFlex = tabPrecoVO.asBigDecimal("NomeTabelasPreco.CODTABFLEX");
		}
		return tabelaPreco;
	}
	
	private boolean temFlex() throws Exception {
		return temFlex(topVO, prodVO);
	}
	
	/**
	 * A null TOP falls back to the header's operation type. Each FLEX-style flag only disables
	 * flex when it equals "N", so a null flag counts as enabled. The seller also needs a non-blank
	 * GRUPORETENCAO. A null product skips the product's own flag and returns true.
	 */
	public boolean temFlex(DynamicVO currTopVO, DynamicVO currProdVo) throws Exception {
		if (currTopVO == null) {
			currTopVO = this.topVO;
		}
		if (temOpcionalContaFlex() && !"N".equals(currTopVO.asString("ATUALACDC")) && !"N".equals(this.tpvVO.asString("FLEX")) && !"N".equals(this.empVO.asString("FLEX")) && !"N".equals(this.parcVO.asString("FLEX")) && !"".equals(StringUtils.getNullAsEmpty(this.vendedorVO.asString("GRUPORETENCAO")))) {
			if (currProdVo != null) {
				return !"N".equals(currProdVo.asString("FLEX"));
			}
			return true;			
		}
		return false;
	}
	
	private void validaCabecalhoNota() throws Exception {
		if (cabVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00393",
					new Exception("Erro interno: Cabeçalho da nota deve ser inicializado!"));
		}
	}
	
	/**
	 * Computes the item's net unit value, rounded to the product's decimals, and passes it to the
	 * dynamic calculator along with the previous surcharge and the stored base price. Only result
	 * fields that exist on the item are copied back; unknown keys are ignored.
	 */
	private void calcularFlexDinamico(Boolean validar) throws Exception {
		if (CalculoFlexDinamico.isCalcularFlexDinamico()) {

			if (calculoFlexDinamico == null) {
				calculoFlexDinamico = new CalculoFlexDinamico();
			}

			BigDecimal vlrRepRed = paramDescFlexSemRepIcms ? BigDecimal.ZERO
					: itemVO.asBigDecimalOrZero("VLRREPRED");
			BigDecimal vlrUnitLiq = BigDecimalUtil.getRounded(
					CamposCalculadosItemNota.calculaValorLiquido(itemVO.asBigDecimal("QTDNEG"),
							itemVO.asBigDecimal("NUNOTA"),
							itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), vlrRepRed,
							itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI")),
					itemVO.asInt("Produto.DECVLR"));

			CalculoFlexDinamico.CalculoFlexDinamicoParam param = new CalculoFlexDinamico.CalculoFlexDinamicoParam();
			param.setCabVO(cabVO);
			param.setIteVO(itemVO);
			param.setUsoProd(itemVO.asString("USOPROD"));
			param.setVlrLiq(vlrUnitLiq);
			param.setVlrAcrDesAnt(BigDecimal.valueOf(vlrAcresDescAnt));

			param.setVlrPreBas(itemVO.asBigDecimalOrZero("PRECOBASE"));

			param.setValidar(validar);

			CalculoFlexDinamico.CalculoFlexDinamicoResult result = calculoFlexDinamico.calcularFlex(param);

			Map<String, Object> camposDinamicos = result.getCamposPorValor();
			if (camposDinamicos != null) {
				Iterator<Map.Entry<String, Object>> it = camposDinamicos.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					String fieldName = entry.getKey();
					Object fieldValue = entry.getValue();

					if (itemVO.containsProperty(fieldName)) {
						itemVO.setProperty(fieldName, fieldValue);
					}
				}
			}
		}
	}

	/**
	 * Checks that removing an item's surcharge keeps the balance non-negative. This runs unless
	 * ATUALACDC is P, and always runs when the order-balance parameter is on. Example: order
	 * surcharges 80 and discounts -30 leave 50, so an item surcharge of 40 passes on that alone. A
	 * surcharge of 60 does not, so the balance becomes 80 plus the account's SALDODISP.
	 */
	public void validaExclusaoAcres(DynamicVO itemVO) throws Exception {

		if (!"P".equals(topVO.asString("ATUALACDC")) || paramSaldoFlexPedido) {

			double saldoFlex = 0;
			// Starts as true, so without the order-balance parameter only the account balance is
			// counted.
			boolean saldoPedidoInsuficiente = true;

			if (paramSaldoFlexPedido) {
				double totalAcrescimoPedido = calcularTotalPedido(itemVO.asBigDecimal("NUNOTA"), TotalPedido.ACRESCIMO);
				double totalDescontoPedido = calcularTotalPedido(itemVO.asBigDecimal("NUNOTA"), TotalPedido.DESCONTO);

				saldoFlex = totalAcrescimoPedido - Math.abs(totalDescontoPedido);
				saldoPedidoInsuficiente = itemVO.asDouble("VLRACRESCDESC") > saldoFlex;

				if (saldoPedidoInsuficiente) {
					saldoFlex = totalAcrescimoPedido;
				}
			}

			String descGrupoRetencao;
			BigDecimal codGrupoRetencao;

			if (GrupoRetencao.PARCEIRO.name().equals(vendedorVO.asString("GRUPORETENCAO"))) {
				if (saldoPedidoInsuficiente) {
					saldoFlex += parcVO.asDouble("SALDODISP");
					if (modoCarrinhoCompra) {
						saldoFlex += parcVO.asDouble("SALDODISPCAC");
					}
				}
				descGrupoRetencao = "Parceiro";
				codGrupoRetencao = parcVO.asBigDecimal("CODPARC");

			} else {
				if (saldoPedidoInsuficiente) {
					saldoFlex += vendedorVO.asDouble("SALDODISP");
					if (modoCarrinhoCompra) {
						saldoFlex += vendedorVO.asDouble("SALDODISPCAC");
					}
				}
				descGrupoRetencao = "Vendedor";
				codGrupoRetencao = vendedorVO.asBigDecimal("CODVEND");
			}

			// Only a positive surcharge larger than the computed balance is rejected. A negative
			// value, meaning a discount, always passes.
			if (itemVO.asDouble("VLRACRESCDESC") > saldoFlex) {
				throw new Exception(String.format("A exclusão deixará o saldo disponível do %s [%s] negativo.",
						descGrupoRetencao, codGrupoRetencao));
			}
		}
	}

	public void calculaVlrAcresDesconto(DynamicVO itemVO, double vlrAcresDescAnt) throws Exception {
		// Delegates with validation turned on.
		calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt, true);
	}

	/**
	 * When flex does not apply, both the surcharge and the retention are zeroed. Otherwise the
	 * item and its previous value are stored for the validation steps.
	 */
	public void calculaVlrAcresDesconto(DynamicVO itemVO, double vlrAcresDescAnt, boolean validar) throws Exception {
		if (temFlex()) {
			this.itemVO = itemVO;
			this.vlrAcresDescAnt = vlrAcresDescAnt;
			validaCabecalhoNota();

			if (CalculoFlexDinamico.isCalcularFlexDinamico()
					&& CalculoFlexDinamico.isEmpresaUsaCalculoFlexDinamico(cabVO.asBigDecimal("CODEMP"))) {
				calcularFlexDinamico(validar);
			} else {
				if (prodVO == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00394",
							new Exception("Erro interno: Código do produto deve ser inicializado!"));
				}

				// On bonus operations the whole base value is a discount. Example: base 12.50 and
				// quantity 4 give -50.00, with no tier or unit conversion.
				if ("S".equals(topVO.asString("BONIFICACAO"))) {
					itemVO.setProperty("VLRACRESCDESC", BigDecimalUtil
							.getRounded(itemVO.asDouble("PRECOBASE") * -1 * itemVO.asDouble("QTDNEG"), 2));
				} else {
					// This local variable hides the field. The header is reloaded by NUNOTA only
					// to pass its TIPMOV to the alternative-unit lookup.
					DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
							"CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
					boolean paramPrecoUnidAlt = (Boolean) MGECoreParameter.getParameter("com.preco.unidade.alternativa");
					DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(prodVO.asBigDecimal("CODPROD"),
							itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), false, cabVO.asString("TIPMOV"));

					BigDecimal valorBase = itemVO.asBigDecimalOrZero("PRECOBASE");
					// An alternative unit with a multiplier other than 1 scales the base to that
					// unit. Example: base 2.00 with MULTIPVLR 12 gives 24.00, rounded to the
					// alternative-unit decimals.
					if (paramPrecoUnidAlt && uniAltVO != null && uniAltVO.asDouble("MULTIPVLR") != 1.0D) {

						valorBase = BigDecimalUtil.getRounded(itemVO.asDouble("PRECOBASE") * uniAltVO.asDouble("MULTIPVLR"),
								UnidadeProdutoUtils.getDecimaisVOA());
					}

					DescontosPorQuantidade descontosPorQuantidade = getDescontoFlex(itemVO.asBigDecimal("CODPROD"),
							itemVO.asBigDecimal("QTDNEG"));
					// The quantity-tier discount lowers the base. Example: 24.00 with DESCPRECO 5
					// gives 22.80. The stored PRECOBASEQTD is rounded, but the unrounded value is
					// used in the surcharge below.
					double precoBaseQtd = valorBase
							.doubleValue() * (1D - (descontosPorQuantidade == null ? 0D : descontosPorQuantidade.descPreco) / 100D);
					itemVO.setProperty("PRECOBASEQTD",
							BigDecimalUtil.getRounded(precoBaseQtd, itemVO.asInt("Produto.DECVLR")));
					
					BigDecimal vlrRepRed = paramDescFlexSemRepIcms ? BigDecimal.ZERO
							: itemVO.asBigDecimalOrZero("VLRREPRED");
					BigDecimal vlrUnitLiq = CamposCalculadosItemNota.calculaValorLiquido(itemVO.asBigDecimal("QTDNEG"),
							itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"),
							vlrRepRed, itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));

					// Without this parameter the net unit value keeps full precision until it is
					// multiplied by the quantity.
					if (MGECoreParameter.getParameterAsBoolean("com.arredonda.vlr.desc.uni.item")) {
						vlrUnitLiq = BigDecimalUtil.getRounded(vlrUnitLiq, itemVO.asInt("Produto.DECVLR"));
					}

					BigDecimal vlrTotalLiq = BigDecimalUtil.getRounded(
							vlrUnitLiq.multiply(itemVO.asBigDecimal("QTDNEG")), 2);

					// Net total minus base total: positive is a surcharge, negative a discount.
					// Example: net unit 23.50 with quantity 10 gives 235.00, against a base of
					// 22.80 × 10 = 228.00, so the surcharge is 7.00.
					itemVO.setProperty("VLRACRESCDESC",
							BigDecimalUtil.getRounded(vlrTotalLiq.doubleValue() - (precoBaseQtd * itemVO.asDouble("QTDNEG")), 2));
				}

				// Validation and retention only happen on this non-dynamic path. The dynamic
				// calculator receives the validar flag itself.
				if (validar) {
					validaDescontoAcrescimo();
				}
			}
		} else {
			itemVO.setProperty("VLRACRESCDESC", BigDecimal.ZERO);
			itemVO.setProperty("VLRRETENCAO", BigDecimal.ZERO);
		}
	}

	/**
	 * The discount-price and maximum-flex-discount percentages of the quantity tier chosen by
	 * getDescontoFlex.
	 */
	private class DescontosPorQuantidade {
		double descPreco = 0.0D;
		double descMaxFlex = 0.0D;
	}

	// Obtém a faixa de desconto por quantidade cadastrada para o produto
	private DescontosPorQuantidade getDescontoFlex(BigDecimal codProd, BigDecimal qtdeNeg) throws Exception {

		DescontosPorQuantidade descontosPorQtde = null;
		Collection<?> descontosPorQuantidade = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Flex",
				"this.CODPROD = ?", codProd));
		if (descontosPorQuantidade != null && !descontosPorQuantidade.isEmpty()) {
			Iterator<?> descontosIte = descontosPorQuantidade.iterator();
			DynamicVO descontoPorQtdVOant = null;
			DynamicVO descontoPorQtdVO = null;

			// Walks the rows in the order the finder returns them, stopping at the first QTD above
			// the quantity. Example with tiers 10, 50 and 100 and quantity 60: the walk stops at
			// 100 and falls back to 50. Quantity 5 matches no tier and returns an object with zero
			// percentages. Null is returned only when the product has no rows.
			if (descontosIte.hasNext()) {
				descontosPorQtde = new DescontosPorQuantidade();
				descontoPorQtdVOant = descontoPorQtdVO;
				descontoPorQtdVO = (DynamicVO) descontosIte.next();
				while ((descontosIte.hasNext()) && (descontoPorQtdVO != null)
						&& (descontoPorQtdVO.asDouble("QTD") <= qtdeNeg.doubleValue())) {
					descontoPorQtdVOant = descontoPorQtdVO;
					descontoPorQtdVO = (DynamicVO) descontosIte.next();
				}
				if ((descontoPorQtdVO != null) && (qtdeNeg.doubleValue() >= descontoPorQtdVO.asDouble("QTD"))) {
					descontosPorQtde.descMaxFlex = descontoPorQtdVO.asDouble("DESCMAXFLEX");
					descontosPorQtde.descPreco = descontoPorQtdVO.asDouble("DESCPRECO");
				} else if (descontoPorQtdVOant != null) {
					descontosPorQtde.descMaxFlex = descontoPorQtdVOant.asDouble("DESCMAXFLEX");
					descontosPorQtde.descPreco = descontoPorQtdVOant.asDouble("DESCPRECO");
				}
			}
		}

		return descontosPorQtde;
	}

	private void validaDescontoAcrescimo() throws Exception {
		// The balance check is skipped when the session flag is set, on return documents (TIPMOV
		// D), or when the value has not changed. Only the size of the change is charged against
		// the balance.
		if (!isIgnorarValidacao() && isValidarDescontoAcrescimo() && Math.abs(itemVO.asDouble("VLRACRESCDESC") - vlrAcresDescAnt) > 0.0D) {

			double saldoFlex = 0;
			boolean saldoPedidoInsuficiente = true;

			if (paramSaldoFlexPedido) {
				double totalAcrescimoPedido = calcularTotalPedido(itemVO.asBigDecimal("NUNOTA"), TotalPedido.ACRESCIMO);
				double totalDescontoPedido = calcularTotalPedido(itemVO.asBigDecimal("NUNOTA"), TotalPedido.DESCONTO);

				saldoFlex = totalAcrescimoPedido - Math.abs(totalDescontoPedido);
				// Example: a change from 0 to -40 checks 40 against the order balance. If that is
				// not enough, the order's surcharges plus the account balance are used instead.
				saldoPedidoInsuficiente = Math.abs(itemVO.asDouble("VLRACRESCDESC") - vlrAcresDescAnt) > saldoFlex;

				if (saldoPedidoInsuficiente) {
					saldoFlex = totalAcrescimoPedido;
				}
			}

			String descGrupoRetencao;
			BigDecimal codGrupoRetencao;

			if (GrupoRetencao.PARCEIRO.name().equals(vendedorVO.asString("GRUPORETENCAO"))) {
				if (saldoPedidoInsuficiente) {
					saldoFlex += parcVO.asDouble("SALDODISP");
					if (modoCarrinhoCompra) {
						saldoFlex += parcVO.asDouble("SALDODISPCAC");
					}
				}
				descGrupoRetencao = "Parceiro";
				codGrupoRetencao = parcVO.asBigDecimal("CODPARC");
			} else {
				if (saldoPedidoInsuficiente) {
					saldoFlex += vendedorVO.asDouble("SALDODISP");
					if (modoCarrinhoCompra) {
						saldoFlex += vendedorVO.asDouble("SALDODISPCAC");
					}
				}
				descGrupoRetencao = "Vendedor";
				codGrupoRetencao = vendedorVO.asBigDecimal("CODVEND");
			}
			if (Math.abs(itemVO.asDouble("VLRACRESCDESC") - vlrAcresDescAnt) > saldoFlex) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00395", new Exception(String
						.format("O valor do desconto excedeu o saldo disponível do %s [%s]", descGrupoRetencao,
								codGrupoRetencao)));
			}
		}

		// Bonus operations skip the limit checks and leave VLRRETENCAO as it was. A value of
		// exactly zero also leaves the retention untouched.
		if (!"S".equals(this.topVO.asString("BONIFICACAO"))) {
			BigDecimal vlrMaxDescAcresc = BigDecimalUtil.ZERO_VALUE;
			boolean paramArredondaVlrDescUnit = ((Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item"))
					.booleanValue();
			// The discount limit comes from the first source that applies: the quantity tier,
			// using PRECOBASEQTD, then the product's DESCMAXFLEX, then the seller's DESCMAX.
			// Example: a tier with 10 percent, PRECOBASEQTD 22.80 and quantity 10 allows 22.80.
			if (itemVO.asDouble("VLRACRESCDESC") < 0.0D) {
				if (isValidarDescontoAcrescimo()) {
					DescontosPorQuantidade descontosPorQuantidade = getDescontoFlex(itemVO.asBigDecimal("CODPROD"),
							itemVO.asBigDecimal("QTDNEG"));
					// A tier object with zero percentages, returned when the quantity is below
					// every tier, gives a limit of zero, so any discount fails here.
					if (descontosPorQuantidade != null) {
						vlrMaxDescAcresc = BigDecimalUtil.getRounded(
								descontosPorQuantidade.descMaxFlex * itemVO.asDouble("PRECOBASEQTD")
										* itemVO.asDouble("QTDNEG") / 100.0D, 2);
						// Rounds the limit per unit, then multiplies it back by the quantity.
						// Example: a limit of 10.00 over 3 units gives 3.33 per unit, so the limit
						// becomes 9.99.
						if (paramArredondaVlrDescUnit) {
							vlrMaxDescAcresc = BigDecimalUtil.getRounded(
									BigDecimalUtil.getRounded(vlrMaxDescAcresc.doubleValue() / itemVO.asDouble("QTDNEG"),
											this.prodVO.asInt("DECVLR")).doubleValue() * itemVO.asDouble("QTDNEG"), 2);
						}
						if (Math.abs(itemVO.asDouble("VLRACRESCDESC")) > vlrMaxDescAcresc.doubleValue()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00400", new Exception(
									String.format("O Desconto Flex (%s) excedeu o Limite Quantitativo (%s) do Produto %s",
											Math.abs(itemVO.asDouble("VLRACRESCDESC")), vlrMaxDescAcresc,
											itemVO.asBigDecimal("CODPROD"))));
						}
					} else if (prodVO.asDouble("DESCMAXFLEX") != 0.0D) {
						vlrMaxDescAcresc = BigDecimalUtil.getRounded(
								prodVO.asDouble("DESCMAXFLEX") * itemVO.asDouble("PRECOBASE") * itemVO.asDouble("QTDNEG")
										/ 100.0D, 2);
						if (paramArredondaVlrDescUnit) {
							vlrMaxDescAcresc = BigDecimalUtil.getRounded(
									BigDecimalUtil.getRounded(vlrMaxDescAcresc.doubleValue() / itemVO.asDouble("QTDNEG"),
											this.prodVO.asInt("DECVLR")).doubleValue() * itemVO.asDouble("QTDNEG"), 2);
						}
						if (Math.abs(itemVO.asDouble("VLRACRESCDESC")) > vlrMaxDescAcresc.doubleValue()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00399", new Exception(String
									.format("O Desconto Flex (%s) excedeu o Limite (%s) do Produto %s", Math
											.abs(itemVO.asDouble("VLRACRESCDESC")), vlrMaxDescAcresc, itemVO
											.asBigDecimal("CODPROD"))));
						}
					} else {
						vlrMaxDescAcresc = BigDecimalUtil.getRounded(vendedorVO.asDouble("DESCMAX")
								* itemVO.asDouble("PRECOBASE") * itemVO.asDouble("QTDNEG") / 100.0D, 2);
						if (paramArredondaVlrDescUnit) {
							vlrMaxDescAcresc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(
									vlrMaxDescAcresc.doubleValue() / itemVO.asDouble("QTDNEG"), this.prodVO
											.asInt("DECVLR")).doubleValue()
									* itemVO.asDouble("QTDNEG"), 2);
						}

						if (Math.abs(itemVO.asDouble("VLRACRESCDESC")) > vlrMaxDescAcresc.doubleValue()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00398", new Exception(String
									.format("O Desconto Flex (%s) excedeu o Limite (%s) do Vendedor %s", Math
											.abs(itemVO.asDouble("VLRACRESCDESC")), vlrMaxDescAcresc, vendedorVO
											.asBigDecimal("CODVEND"))));
						}
					}
				}

				// Desconto não gera retenção
				itemVO.setProperty("VLRRETENCAO", BigDecimal.ZERO);
			} else if (itemVO.asDouble("VLRACRESCDESC") > 0.0D) {
				if (isValidarDescontoAcrescimo()) {
					// The surcharge limit is the product's ACRESCMAX when it is non-zero,
					// otherwise the seller's ACRESCMAX, both applied to PRECOBASE times quantity.
					if (prodVO.asDouble("ACRESCMAX") != 0.0D) {
						vlrMaxDescAcresc = BigDecimalUtil.getRounded(prodVO.asDouble("ACRESCMAX")
								* itemVO.asDouble("PRECOBASE") * itemVO.asDouble("QTDNEG") / 100.0D, 2);
						if (paramArredondaVlrDescUnit) {
							vlrMaxDescAcresc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(
									vlrMaxDescAcresc.doubleValue() / itemVO.asDouble("QTDNEG"), this.prodVO
											.asInt("DECVLR")).doubleValue()
									* itemVO.asDouble("QTDNEG"), 2);
						}
						if (itemVO.asDouble("VLRACRESCDESC") > vlrMaxDescAcresc.doubleValue()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00397", new Exception(String
									.format("O Acréscimo Flex (%s) excedeu o Limite (%s) do Produto %s", itemVO
											.asDouble("VLRACRESCDESC"), vlrMaxDescAcresc, itemVO.asBigDecimal("CODPROD"))));
						}
					} else {
						vlrMaxDescAcresc = BigDecimalUtil.getRounded(vendedorVO.asDouble("ACRESCMAX")
								* itemVO.asDouble("PRECOBASE") * itemVO.asDouble("QTDNEG") / 100.0D, 2);
						if (paramArredondaVlrDescUnit) {
							vlrMaxDescAcresc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(
									vlrMaxDescAcresc.doubleValue() / itemVO.asDouble("QTDNEG"), this.prodVO
											.asInt("DECVLR")).doubleValue()
									* itemVO.asDouble("QTDNEG"), 2);
						}
						if (itemVO.asDouble("VLRACRESCDESC") > vlrMaxDescAcresc.doubleValue()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00396", new Exception(String
									.format("O Acréscimo Flex (%s) excedeu o Limite (%s) do Vendedor %s", itemVO
											.asDouble("VLRACRESCDESC"), vlrMaxDescAcresc, vendedorVO.asBigDecimal("CODVEND"))));
						}
					}
				}

				// Retenção sobre o acréscimo conforme o percentual do parâmetro
				itemVO.setProperty("VLRRETENCAO", BigDecimalUtil.getRounded(
						((BigDecimal) MGECoreParameter.getParameter("com.perc.retencao.acrescimo")).intValue()
								* itemVO.asDouble("VLRACRESCDESC") / 100.0D, 2));
			}
		}
	}

	/**
	 * An order-level check meant to run after the items are saved, and only when order balance is
	 * enabled. Example: surcharges 30 and discounts -50 give -20, so a SALDODISP of 15 fails
	 * because 15 - 20 < 0. SALDODISPCAC is not added here.
	 */
	public void validaDescontoAcrescimoTardio() throws Exception {
		if (paramSaldoFlexPedido) {
			if (isValidarDescontoAcrescimo() && temFlex()) {
				double totalAcrescimoPedido = calcularTotalPedido(cabVO.asBigDecimal("NUNOTA"), TotalPedido.ACRESCIMO);
				double totalDescontoPedido = calcularTotalPedido(cabVO.asBigDecimal("NUNOTA"), TotalPedido.DESCONTO);
				double saldoPedido = totalAcrescimoPedido - Math.abs(totalDescontoPedido);

				if (saldoPedido < 0) {

					double saldoFlex = 0;

					String descGrupoRetencao;
					BigDecimal codGrupoRetencao;

					if (GrupoRetencao.PARCEIRO.name().equals(vendedorVO.asString("GRUPORETENCAO"))) {
						saldoFlex += parcVO.asDouble("SALDODISP");
						descGrupoRetencao = "Parceiro";
						codGrupoRetencao = parcVO.asBigDecimal("CODPARC");
					} else {
						saldoFlex += vendedorVO.asDouble("SALDODISP");
						descGrupoRetencao = "Vendedor";
						codGrupoRetencao = vendedorVO.asBigDecimal("CODVEND");
					}

					if ((saldoFlex - Math.abs(saldoPedido)) < 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00395", new Exception(String
								.format("O valor do desconto excedeu o saldo disponível do %s [%s]", descGrupoRetencao,
										codGrupoRetencao)));
					}
				}
			}
		}
	}

	private boolean isValidarDescontoAcrescimo() {
		// Return documents (TIPMOV D) skip both the balance and the limit checks.
		return !"D".equals(topVO.asString("TIPMOV"));
	}

	private boolean isIgnorarValidacao() {
		// Outside a session the balance check is never skipped.
		if (JapeSession.hasCurrentSession()) {
			return JapeSession.getPropertyAsBoolean(IGNORAR_VALIDACAO_SALDO_FLEX, false);
		}

		return false;
	}

	public void setTemDescontoPromocional(boolean temDescontoPromocional) {
		this.temDescontoPromocional = temDescontoPromocional;
	}

	public boolean getUsaTabelaFlexDifCodTab() {
		return usaTabelaFlexDifCodTab;
	}
	
	// Soma os acréscimos ou os descontos dos itens do pedido
	private double calcularTotalPedido(BigDecimal nuNota, TotalPedido totalPedido) throws Exception {
		JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;
        
        try {
            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            if (modoCarrinhoCompra) {
            	sql.loadSql(ContaCorrenteFlexHelper.class, "ContaCorrenteFlexHelper_queTotalPedido.sql");
            } else {
                sql.appendSql("SELECT SUM(VLRACRESCDESC) FROM TGFITE WHERE NUNOTA = :NUNOTA /*VLRACRESCDESC*/");
            }


        	if (totalPedido == TotalPedido.ACRESCIMO) {
        		StringUtils.replaceString("/*VLRACRESCDESC*/", " AND VLRACRESCDESC > 0", sql.getSqlBuf(), true);
        	} else if (totalPedido == TotalPedido.DESCONTO) {
        		StringUtils.replaceString("/*VLRACRESCDESC*/", " AND VLRACRESCDESC < 0", sql.getSqlBuf(), true);
        	} else {
        		new IllegalArgumentException();
        	}
        	
        	if (!modoCarrinhoCompra) {
        		// Appended after the marker replacement, so this condition always comes after the
        		// sign filter in the WHERE clause.
        		sql.appendSql(" AND SEQUENCIA > 0");
        	}
            
            sql.setNamedParameter("NUNOTA", nuNota);
            
            rset = sql.executeQuery();

            double total = 0;
            if (rset.next()) {
            	total = rset.getDouble(1);
            }
            
            return total;
        } finally {
        	// Runs on both success and failure, releasing the statement before closing the JDBC
        	// session opened above.
        	NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
        }
	}
}
