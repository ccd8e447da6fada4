package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralItemNota {
	/*
	 * Atributos
	 */
	private DynamicVO cabVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;

	private boolean descFOB;

	private boolean paramPrecoUnidAlt;

	private boolean usaDescontoBonificacao;

	private CalculoPrecoDinamico calculoPrecoDinamico;
	/*
	 * Classes internas
	 */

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
		public boolean fMP = false;
		public boolean forcarCalcPreco = false;
		public String nrSerieReserva;
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		public boolean buscarApenasPreco;

		// CAMPOS NECESSÁRIOS AO CALCULAR PREÇO DINÂMICO-BEGIN------
		public BigDecimal qtdDinamica;
		public BigDecimal qtdNeg;
		public Map<String, Object> camposDinamicos;
		// CAMPOS NECESSÁRIOS AO CALCULAR PREÇO DINÂMICO-END------
	}

	private class InfoAlteracaoVar {
		private BigDecimal nuNota = BigDecimal.ZERO;
		private BigDecimal sequenciaOrig = BigDecimal.ZERO;
		private BigDecimal nuNotaOrig = BigDecimal.ZERO;
		private double qtdAlt = 0;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getSequenciaOrig() {
			return sequenciaOrig;
		}

		public BigDecimal getNuNotaOrig() {
			return nuNotaOrig;
		}

		public double getQtdAlt() {
			return qtdAlt;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setSequenciaOrig(BigDecimal sequenciaOrig) {
			this.sequenciaOrig = sequenciaOrig;
		}

		public void setNuNotaOrig(BigDecimal nuNotaOrig) {
			this.nuNotaOrig = nuNotaOrig;
		}

		public void setQtdAlt(double qtdAlt) {
			this.qtdAlt = qtdAlt;
		}
	}

	/**
	 * Returns zero when the company/product row does not exist.
	 */
	private static BigDecimal getLocalPadraoProdutoEmpresa(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;

		try {
			DynamicVO pemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{BigDecimalUtil.getValueOrZero(codEmp), BigDecimalUtil.getValueOrZero(codProd)});
			codLocalPad = pemVO.asBigDecimalOrZero("CODLOCALPAD");
		} catch (FinderException e) {
		}

		return codLocalPad;
	}

	/**
	 * When a sequence is given, the company comes from that item row; if the item is missing,
	 * CODEMP stays zero and company 0 is looked up.
	 */
	private static BigDecimal getLocalPadraoEmpresa(DynamicVO cabVO, BigDecimal sequencia) throws Exception {
		BigDecimal codLocalPad = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		if (sequencia != null) {
			try {
				DynamicVO itemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), sequencia});
				codEmp = itemVO.asBigDecimalOrZero("CODEMP");
			} catch (FinderException e) {
			}
		} else {
			codEmp = cabVO.asBigDecimalOrZero("CODEMP");
		}

		try {
			DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
			codLocalPad = empVO.asBigDecimalOrZero("LOCALPAD");
		} catch (FinderException e) {
		}

		return codLocalPad;
	}

	public void calularBonificacao(DynamicVO itemVO) throws Exception {
		// Applies only with bonus discount enabled and when USOPROD is not found in "F-B".
		if (this.usaDescontoBonificacao && "F-B".indexOf(itemVO.asString("USOPROD")) == -1) {
			// VLRUNIT = VLRCUS - round(VLRDESCBONIF / QTDNEG, DECVLR); VLRCUS 10, VLRDESCBONIF 6,
			// QTDNEG 4, DECVLR 2 gives 10 - 1.50 = 8.50. QTDNEG must be non-zero, since the double
			// division would yield Infinity or NaN, which BigDecimal.valueOf rejects.
			itemVO.setProperty("VLRUNIT", BigDecimal.valueOf(itemVO.asDouble("VLRCUS") - BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRDESCBONIF") / itemVO.asDouble("QTDNEG"), itemVO.asDymamicVO("Produto").asInt("DECVLR"))));
			this.calcularValorTotal(false, itemVO);
		}

	}

	/**
	 * False when no product is loaded.
	 */
	private boolean informarDimensoes() {
		return this.prodVO != null ? this.prodVO.asBoolean("DIMENSOES") : false;
	}

	/**
	 * Replaces the unit price in pui with the dynamic price for one unit; qtdDinamica is zero when
	 * params is null, and otherwise the dynamic fields are written back to the caller's params.
	 */
	private void calcularPrecoDinamico(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params) throws Exception {
		if (ComercialUtils.ehVenda(this.cabVO.asString("TIPMOV")) && CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
			// Created on first use and then reused by later calls on this instance.
			if (this.calculoPrecoDinamico == null) {
				this.calculoPrecoDinamico = new CalculoPrecoDinamico();
			}

			CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
			param.setCabVO(this.cabVO);
			param.setCodProd(pui.getCodProd());
			param.setQtdNeg(BigDecimal.ONE);
			param.setVlrTot(pui.getVlrUnit());
			param.setVlrUnit(pui.getVlrUnit());
			param.setQtdDinamica(BigDecimal.ZERO);
			if (params != null) {
				param.setQtdDinamica(BigDecimalUtil.getValueOrZero(params.qtdDinamica));
			}

			CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
			pui.setVlrUnit(result.getPrecoDinamico());
			if (params != null) {
				params.camposDinamicos = result.getCamposPorValor();
			}
		}

	}

	private void recalcularPrecoDinamico(DynamicVO itemVO, DynamicVO volAltVO, boolean volumeAlternativo) throws Exception {
		String topUSARPRECOCUSTO = this.topVO.asString("USARPRECOCUSTO");
		// Cost-based pricing is on when USARPRECOCUSTO occurs in the list, for example R or Z.
		boolean buscarCusto = topUSARPRECOCUSTO != null && "R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1;
		// The dynamic price is recomputed only for a special table or non-cost pricing, and never
		// when the contract currency value is used as the unit price.
		if ((this.usaTabelaEspecial() || !buscarCusto) && !this.usaVlrMoedaContratoComoValorUnitario()) {
			if (ComercialUtils.ehVenda(this.cabVO.asString("TIPMOV")) && CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
				if (this.calculoPrecoDinamico == null) {
					this.calculoPrecoDinamico = new CalculoPrecoDinamico();
				}

				ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
				params.codProd = itemVO.asBigDecimal("CODPROD");
				params.codVol = itemVO.asString("CODVOL");
				params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
				params.controle = itemVO.asString("CONTROLE");
				params.nuNota = this.cabVO.asBigDecimal("NUNOTA");
				params.buscarApenasPreco = true;
				ComercialUtils.PrecoUnitarioInfo pui = this.inicializaProduto(params);
				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(this.cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				// Quantity 1 with the item quantity as the dynamic quantity makes the result a
				// per-unit price.
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(pui.getVlrUnit());
				param.setVlrUnit(pui.getVlrUnit());
				param.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
				param.setControle(itemVO.asString("CONTROLE"));
				param.setCodVol(itemVO.asString("CODVOL"));
				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = this.calculoPrecoDinamico.calcularPreco(param);
				pui.setVlrUnit(BigDecimalUtil.getRounded(result.getPrecoDinamico(), this.prodVO.asInt("DECVLR")));
				// The discount is reset so that only the negotiation type's discount applies;
				// PERCDESC is written only when that is non-zero, otherwise the item keeps its
				// own.
				pui.setPercDesc(BigDecimal.ZERO);
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
				if (BigDecimalUtil.getValueOrZero(pui.getPercDesc()).doubleValue() != 0.0D) {
					itemVO.setProperty("PERCDESC", pui.getPercDesc());
				}

				ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
				contaFlex.setCabecalhoNota(this.cabVO);
				contaFlex.setPrecoUnitarioInfo(pui);
				contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
				contaFlex.setDescontoFob(this.descFOB);
				contaFlex.calculaPrecoBaseFlex();
				itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
				itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());
				boolean refazerVlrUnit = false;
				// With unit-alternative pricing the MULTIPVLR factor is applied here and
				// refazerVlrUnit stays false, so the block below never applies it a second time.
				if (this.paramPrecoUnidAlt) {
					refazerVlrUnit = false;
					// A factor of 1 is skipped. VLRUNIT 2.50 with MULTIPVLR 12 gives 30.00, which
					// VLRCUS follows before the total is recomputed.
					if (volumeAlternativo && volAltVO.asDouble("MULTIPVLR") != 1.0D) {
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * volAltVO.asDouble("MULTIPVLR"), this.getCasasDecimais(volumeAlternativo)));
						itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
						this.calcularValorTotal(true, itemVO, false, volumeAlternativo);
					}
				} else if (!this.informarDimensoes()) {
					refazerVlrUnit = true;
				}

				if (refazerVlrUnit && itemVO.asDouble("VLRUNIT") != 0.0D) {
					if (volumeAlternativo) {
						if (volAltVO.asDouble("MULTIPVLR") != 1.0D) {
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * volAltVO.asDouble("MULTIPVLR"), this.getCasasDecimais(volumeAlternativo)));
							itemVO.setProperty("VLRCUS", itemVO.asBigDecimal("VLRUNIT"));
							itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asDouble("PRECOBASE") * volAltVO.asDouble("MULTIPVLR"), this.getCasasDecimais(volumeAlternativo)));
							this.calcularValorTotal(true, itemVO, false, volumeAlternativo);
						}
					} else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
						itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
						this.calcularValorTotal(true, itemVO, false, volumeAlternativo);
						BigDecimal precoBase;
						if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0D) {
							// PRECOBASE = VLRUNIT minus the discount rounded to 2 places: 100.00
							// with PERCDESCBASE 5 gives 95.00.
							precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * itemVO.asDouble("PERCDESCBASE") / 100.0D, 2));
							itemVO.setProperty("PRECOBASE", precoBase);
						} else {
							itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
						}
					}
				}

				// VLRUNIDPAD keeps the price in the product's registered volume, and without an
				// alternative volume it equals VLRUNIT.
				if (volumeAlternativo) {
					BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), this.prodVO.asString("CODVOL"));
					itemVO.setProperty("VLRUNIT", vlrUnit);
					itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
				} else {
					itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				}

			}
		}
	}

	/**
	 * Overwrites the item's location, batch, volume and price fields with the values resolved for
	 * the product.
	 */
	private void inicializarPUI(DynamicVO itemVO, BigDecimal nuNota) throws Exception {
		ComercialUtils.PrecoUnitarioInfo pui = this.inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota);
		itemVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
		itemVO.setProperty("CONTROLE", pui.getControle());
		itemVO.setProperty("CODVOL", pui.getCodVol());
		itemVO.setProperty("USOPROD", pui.getUsoProd());
		itemVO.setProperty("CUSTO", pui.getCusto());
		itemVO.setProperty("NUTAB", pui.getNuTab());
		itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
		itemVO.setProperty("VLRCUS", pui.getVlrCus());
		itemVO.setProperty("PERCDESC", pui.getPercDesc());
		itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
	}

	public static void validarVariacaoVlrUnit(EntityFacade dwfEntityFacade, DynamicVO topVO, DynamicVO itemVO, ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsNotaOrigem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queNotaOrigem = new NativeSql(jdbc);
			queNotaOrigem.loadSql(CentralItemNota.class, "queNotaOrigemPedido.sql");
			queNotaOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queNotaOrigem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			rsNotaOrigem = queNotaOrigem.executeQuery();
			if (!rsNotaOrigem.next()) {
				return;
			}

			// Earlier unreleased event-68 requests for this item are cleared before any of the
			// returns below, so a price that comes back within tolerance leaves no stale request.
			LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 68);
			BigDecimal valorUnitOrigem = rsNotaOrigem.getBigDecimal("VLRUNIT");
			BigDecimal diferencaVlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").subtract(valorUnitOrigem), 2);
			if (diferencaVlrUnit.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}

			BigDecimal percVarVlrUnit = BigDecimal.ZERO;
			MathContext math = BigDecimalUtil.MATH_CTX;
			// With no tolerance on the TOP the percentage and direction checks are skipped and
			// percVarVlrUnit stays zero, so only the user limit below decides.
			if (topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT").compareTo(BigDecimal.ZERO) > 0) {
				if (BigDecimal.ZERO.compareTo(valorUnitOrigem) != 0) {
					percVarVlrUnit = diferencaVlrUnit.divide(valorUnitOrigem, math).multiply(BigDecimalUtil.CEM_VALUE, math);
				} else {
					// A zero origin price cannot be divided by, so any change from it counts as a
					// 100% variation.
					percVarVlrUnit = BigDecimalUtil.CEM_VALUE;
				}

				// Variação dentro da tolerância da TOP não exige liberação
				if (BigDecimalUtil.getRounded(percVarVlrUnit, 9).abs().compareTo(BigDecimalUtil.getRounded(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"), 9)) < 1) {
					return;
				}

				// CONFVALEVENT68 1 checks only increases and returns on a decrease; 2 checks only
				// decreases and returns on an increase; other values check both.
				Integer validaDiferencaPara = topVO.asInt("CONFVALEVENT68");
				int validaMaior = 1;
				int validaMenor = 2;
				if (percVarVlrUnit.signum() == -1 && validaDiferencaPara.intValue() == validaMaior || percVarVlrUnit.signum() == 1 && validaDiferencaPara.intValue() == validaMenor) {
					return;
				}
			}

			diferencaVlrUnit = diferencaVlrUnit.abs();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			String tipoEvento = "V";
			BigDecimal valorLimite = BigDecimal.ZERO;

			try {
				// Without a limit row for this user and event 68, tipoEvento stays "V" with a zero
				// limit, which always requests a release.
				DynamicVO limiteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[]{codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(68L)});
				tipoEvento = limiteVO.asString("TIPOEVENTO");
				valorLimite = limiteVO.asBigDecimalOrZero("LIMITE");
			} catch (FinderException e) {
			}

			if ("P".equals(tipoEvento)) {
				// Type "P" holds the limit as a percentage of the origin price: limit 5 with
				// origin 40.00 gives 2.00.
				valorLimite = BigDecimalUtil.getRounded(valorLimite.multiply(valorUnitOrigem, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
			}

			// A zero limit allows no variation; otherwise a release is requested only when the
			// absolute difference exceeds the limit.
			if (valorLimite.compareTo(BigDecimal.ZERO) == 0 || valorLimite.compareTo(diferencaVlrUnit) <= -1) {
				StringBuffer mensagemObs = new StringBuffer();
				mensagemObs.append("Nro Único do Pedido de Origem: " + rsNotaOrigem.getBigDecimal("NUNOTAORIG"));
				mensagemObs.append(" Produto: " + itemVO.asBigDecimalOrZero("CODPROD"));
				mensagemObs.append(" - " + itemVO.asString("Produto.DESCRPROD"));
				if (!StringUtils.isEmpty(itemVO.asString("Produto.COMPLDESC"))) {
					mensagemObs.append(" - " + itemVO.asString("Produto.COMPLDESC"));
				}

				mensagemObs.append(" Houve uma variação de ");
				if ("P".equals(tipoEvento)) {
					mensagemObs.append(percVarVlrUnit + "%");
				} else {
					mensagemObs.append("R$ " + BigDecimalUtil.formatCurrency(diferencaVlrUnit, 2));
				}

				// Tolerance turned into money: origin 40.00 with PERCTOLVARVLRUNIT 5 gives 2.00.
				BigDecimal vlrLimiteLiberacao = valorUnitOrigem.multiply(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT")).divide(BigDecimalUtil.CEM_VALUE, math);
				LiberacaoSolicitada ls = new LiberacaoSolicitada(itemVO.asBigDecimal("NUNOTA"), "TGFITE", 68, itemVO.asBigDecimal("SEQUENCIA"));
				ls.setVlrLimite(vlrLimiteLiberacao);
				ls.setVlrAtual(diferencaVlrUnit);
				ls.setVlrTotal(valorUnitOrigem);
				ls.setDescricao(mensagemObs.toString());
				ls.setLiberador(BigDecimal.ZERO);
				ls.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
				ls.setSolicitante(codUsu);
				LiberacaoAlcadaHelper.processarLiberacao(ls);
				// Only a request still pending after processing is put on the rule bus and blocks
				// the item.
				if (ls.isPendente()) {
					ctx.getBarramentoRegra().addLiberacaoSolicitada(ls);
					ctx.getBarramentoRegra().addMensagem("Aguardando liberação para variação do vlr. unitário acima do permitido.");
				}

				return;
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrigem);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public void calcularDescQtdeGrupoProd(DynamicVO cabVO) throws Exception {
		this.calcularDescQtdeGrupoProd(cabVO, null);
	}
}
