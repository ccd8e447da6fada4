package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {

	/**
	 * This gives 64 significant digits, rounded half up, for intermediate products and quotients.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	// Billing sessions in progress, keyed by session id
	private static final Map faturamentosEmAndamento = new HashMap<>();

	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		Collection pedidos;
		String id = UIDGenerator.getNextID();
	}

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private boolean paramArredondaPercDesc;
	private boolean paramDescIndenizacao;
	private boolean transfVendaCompra;
	private boolean validouDtFaturamento;
	private int paramDecimaisCusto;
	private CalculoPrecoDinamico calculoPrecoDinamico;

	public boolean recalcularPreco(DynamicVO cabVO, DynamicVO itemVO, DynamicVO cabOrigemVO, DynamicVO topDestinoVO) throws Exception {
		boolean refazerDesconto = false;

		// An item that is fully discounted (VLRDESC equals VLRTOT and is not zero) keeps its
		// price, and no discount recalculation is requested.
		if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC") && itemVO.asDouble("VLRDESC") != 0) {
			return refazerDesconto;
		}

		BigDecimal vlrUnit;
		BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
		vlrUnit = BigDecimal.ZERO;

		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
		// A code found in this list selects cost price. Such a code takes precedence over every
		// currency and price-table rule below.
		if (StringUtils.getEmptyAsNull(topDestinoVO.asString("USARPRECOCUSTO")) != null && "R-E-G-M-V-L-Z-S".indexOf(topDestinoVO.asString("USARPRECOCUSTO")) > -1) {

			vlrUnit = ComercialUtils.obtemPrecoCusto(topDestinoVO.asString("USARPRECOCUSTO"), ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")),
					ComercialUtils.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), cabVO.asString("TIPMOV")),
					itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
		} else if ("D".equals(topOrigemVO.asString("USARPRECOCUSTO")) && "P".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			Boolean usaCotOrig = MGECoreParameter.getParameterAsBoolean("com.atualiza.vlrunit.cotacao.nota.origem");
			if (usaCotOrig) {
				// A stored rate on the origin note is applied directly. Otherwise the currency
				// quote at the origin negotiation date is used.
				if (cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").compareTo(BigDecimal.ZERO) > 0) {
					vlrUnit = BigDecimalUtil.getRounded(cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").multiply(antVlrUnit), getDecVlrUnit(itemVO, prodVO));
				} else {
					vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabOrigemVO.asTimestamp("DTNEG"), antVlrUnit);
				}
			} else {
				// The quote is taken at the destination note's negotiation date.
				vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"), antVlrUnit);
			}
		} else if ("D".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			// The value is brought from the origin negotiation date to the destination negotiation
			// date.
			vlrUnit = ComercialUtils.atualizarValorMoeda(antVlrUnit, cabOrigemVO.asBigDecimal("CODMOEDA"), cabOrigemVO.asTimestamp("DTNEG"), cabVO.asTimestamp("DTNEG"));
		} else {
			Timestamp datRecalFat = null;
			// Without a billing date, the movement date is used for the price table lookup.
			if (cabVO.asTimestamp("DTFATUR") == null) {

				datRecalFat = cabVO.asTimestamp("DTMOV");
			} else
				datRecalFat = cabVO.asTimestamp("DTFATUR");

			// When a note is being duplicated, a currency operation converts with the origin
			// note's rate below.
			boolean ehDuplicacaoNota = JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;

			BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
					cabVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat);
			
			vlrUnit = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat, itemVO.asString("CONTROLE"));

			vlrUnit = aplicarReducaoFOB(cabVO, prodVO, vlrUnit);

			if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
				if (calculoPrecoDinamico == null) {
					calculoPrecoDinamico = new CalculoPrecoDinamico();
				}
				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				// Dynamic pricing is asked for one unit, with the total equal to the unit price.
				// The item quantity goes only as the dynamic quantity, so the result stays a unit
				// price.
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(vlrUnit);
				param.setVlrUnit(vlrUnit);
				param.setCodLocalOrig(itemVO.asBigDecimalOrZero("CODLOCALORIG"));
				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);
				vlrUnit = result.getPrecoDinamico();
			}

			if ("P".equals(topDestinoVO.asString("USARPRECOCUSTO")) && "S".equals(topDestinoVO.asString("OPERCOMMOEDA")) && cabOrigemVO.asBigDecimal("CODMOEDA") != null && ehDuplicacaoNota) {
				if (cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").compareTo(BigDecimal.ZERO) > 0) {
					vlrUnit = BigDecimalUtil.getRounded(cabOrigemVO.asBigDecimalOrZero("VLRMOEDA").multiply(vlrUnit), getDecVlrUnit(itemVO, prodVO));
				} else {
					vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"), vlrUnit);
				}
			} else if (prodVO.asInt("CODMOEDA") != 0) {
				vlrUnit = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"), vlrUnit);
			}

			if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0) {
				BigDecimal antPercDesc = itemVO.asBigDecimalOrZero("PERCDESC");

				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(vlrUnit);
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, cabVO.asDymamicVO("TipoNegociacao"));

				itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				// PERCDESC is put back to its earlier value. Only the unit price adjusted by the
				// negotiation type is kept.
				itemVO.setProperty("PERCDESC", antPercDesc);
				vlrUnit = itemVO.asBigDecimal("VLRUNIT");
			}
		}

		// A zero result or an unchanged price leaves the item untouched, including VLRTOT and the
		// discount flag.
		if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0.0 && BigDecimalUtil.getValueOrZero(antVlrUnit).doubleValue() != BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue()) {

			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			DynamicVO volAltVO = !volumeIgual ? UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV")) : null;
			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			if (volumeAlternativo) {
				// For an alternate unit the standard price is scaled by MULTIPVLR. For example,
				// 10.00 times 12 gives 120.00 per box.
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(volAltVO.asBigDecimal("MULTIPVLR"), mathCtx), getDecVlrUnit(itemVO, prodVO));
				itemVO.setProperty("VLRUNIT", vlrUnit);
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRCUS", itemVO.asBigDecimalOrZero("VLRUNIT"));
			} else {
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				// Purchases round cost to the configured cost decimals. Other movements copy the
				// rounded unit price.
				itemVO.setProperty("VLRCUS", ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) ? BigDecimalUtil.getRounded(vlrUnit, paramDecimaisCusto) : itemVO.asBigDecimalOrZero("VLRUNIT"));
			}

			// VLRTOT changes below, so a nonzero percentage tells the caller that VLRDESC must be
			// recomputed.
			if (itemVO.asDouble("PERCDESC") != 0.0) {
				refazerDesconto = true;
			}

			itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
		}

		return refazerDesconto;
	}

	private BigDecimal aplicarReducaoFOB(DynamicVO cabVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {
		boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));

		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);

		if (paramUsaPercDescFobVenda && ehVenda && cabVO.asDouble("PERCDESCFOB") > 0 && vlrUnit.doubleValue() != 0) {
			BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");
			// The reduction is rounded to the product's DECVLR before it is subtracted. For
			// example, 200.00 at 5% gives 10.00, so the price becomes 190.00.
			BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFOB).divide(BigDecimal.valueOf(100), mathCtx), prodVO.asInt("DECVLR"));
			vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
		}

		return vlrUnit;
	}

	public void refazVlrDesc(DynamicVO itemVO, DynamicVO prodVO) {
		// VLRDESC is VLRTOT * PERCDESC / 100 rounded to 2 places. With rounding enabled, the value
		// per unit is rounded to DECVLR first. For example, 100.00 at 10% over 3 units gives 3.33
		// * 3 = 9.99.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESC") / 100.0D, 2);
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
		if (paramArredondaPercDesc) {
			vlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrDesc.doubleValue() / qtdNeg.doubleValue(), prodVO.asInt("DECVLR")).doubleValue() * qtdNeg.doubleValue(), 2);
		}
		itemVO.setProperty("VLRDESC", vlrDesc);
	}

	private String registrarSessaoFaturamento(Collection pedidos) throws Exception {
		// The check and the insert share one lock, so two sessions cannot both claim the same
		// order.
		synchronized (faturamentosEmAndamento) {
			ServiceContext ctx = ServiceContext.getCurrent();
			if (ctx == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04681", new Exception("Erro interno. Não existe um ServiceContext disponível."));
			}
			Iterator ite = faturamentosEmAndamento.entrySet().iterator();
			while (ite.hasNext()) {
				SessaoFaturamento sf = (SessaoFaturamento) ((Map.Entry) ite.next()).getValue();
				Iterator ite2 = sf.pedidos.iterator();
				while (ite2.hasNext()) {
					BigDecimal nuNota = (BigDecimal) ite2.next();
					// A session is rejected if any of its orders is already held by another
					// session. The message names that session's user.
					if (pedidos.contains(nuNota)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04682", new Exception("O pedido " + nuNota + " já está sendo faturado neste momento pelo usuário " + sf.authInfo.getName() + ".\n Verifique seu filtro e tente novamente."));
					}
				}
			}
			SessaoFaturamento novaSessao = new SessaoFaturamento();
			novaSessao.authInfo = (AuthenticationInfo) ctx.getAutentication();
			// A copy of the list is stored, so the session keeps its own collection.
			novaSessao.pedidos = new ArrayList(pedidos);
			faturamentosEmAndamento.put(novaSessao.id, novaSessao);
			return novaSessao.id;
		}
	}

	private void setVlrMoeda(Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nunotaOrigem) throws Exception {
		// With no entry for this origin note, cfg keeps whatever currency value it already had.
		if (vlrMoedaPorNota != null && !vlrMoedaPorNota.isEmpty() && vlrMoedaPorNota.containsKey(nunotaOrigem)) {
			cfg.setVlrMoeda(vlrMoedaPorNota.get(nunotaOrigem));
		}
	}

	private void somarPrecoMP(BigDecimal nuNota) throws Exception {
		NativeSql queSomaMP = new NativeSql(jdbcWrapper);
		queSomaMP.loadSql(CentralFaturamento.class, "queSomaMP.sql");
		queSomaMP.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queSomaMP.executeQuery();

		while (rset.next()) {
			BigDecimal vlrTot = BigDecimalUtil.getRounded(rset.getDouble("VLRTOT"), 2);
			Collection itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? and this.VLRTOT <> ?", new Object[] { nuNota, rset.getBigDecimal("SEQUENCIAORIG"), vlrTot }));
			if (!itens.isEmpty()) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itens.iterator().next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRTOT", vlrTot);
				itemVO.setProperty("VLRCUS", rset.getBigDecimal("VLRCUS"));
				itemVO.setProperty("VLRDESC", rset.getBigDecimal("VLRDESC"));
				// The percentage is taken against the total without services, not against VLRTOT.
				// The unit price below is total divided by quantity, rounded to 4 places.
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(rset.getDouble("VLRDESC") / rset.getDouble("TOTSEMSERVICO") * 100.0D, 2));
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.doubleValue() / itemVO.asDouble("QTDNEG"), 4));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		// This removes items of the note that have usage other than S or D and that no item of the
		// same note names as origin. It applies only when the item came from another note whose
		// line is itself an original. All four placeholders receive the same note number.
		StringBuffer delPaiSemFilho = new StringBuffer();
		delPaiSemFilho.append("this.NUNOTA = ? ");
		delPaiSemFilho.append("AND this.USOPROD <> 'S' ");
		delPaiSemFilho.append("AND this.USOPROD <> 'D' ");
		delPaiSemFilho.append(
				"AND this.SEQUENCIA NOT IN (SELECT DISTINCT SEQUENCIAORIG FROM TGFVAR V2 WHERE V2.NUNOTA = ? AND V2.NUNOTAORIG = ?) ");
		delPaiSemFilho.append("AND EXISTS ");
		delPaiSemFilho.append("(SELECT 1 ");
		delPaiSemFilho.append(" FROM TGFVAR V ");
		delPaiSemFilho.append(" , TGFVAR ORI ");
		delPaiSemFilho.append(" WHERE V.NUNOTA= ? ");
		delPaiSemFilho.append(" AND V.SEQUENCIA = this.SEQUENCIA ");
		delPaiSemFilho.append(" AND V.NUNOTA <> V.NUNOTAORIG ");
		delPaiSemFilho.append(" AND V.NUNOTAORIG = ORI.NUNOTA ");
		delPaiSemFilho.append(" AND V.SEQUENCIAORIG = ORI.SEQUENCIAORIG ");
		delPaiSemFilho.append(" AND ORI.NUNOTA = ORI.NUNOTAORIG) ");
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", delPaiSemFilho.toString(), new Object[] { nuNota, nuNota, nuNota, nuNota }));
	}

	private void swapCodEmp(DynamicVO cabVO) {
		// The companies are swapped only for one note per order when a sale becomes a purchase
		// between different companies. In that case the load order is cleared.
		if (cfg.umaNotaPorPedido && "C".equals(cfg.getTipMovDest()) && "V".equals(cabOrigemVO.asString("TIPMOV")) && cabVO.asInt("CODEMP") != cabVO.asInt("CODEMPNEGOC")) {
			BigDecimal swap = cabVO.asBigDecimal("CODEMP");
			cabVO.setProperty("CODEMP", cabVO.getProperty("CODEMPNEGOC"));
			cabVO.setProperty("CODEMPNEGOC", swap);
			cabVO.setProperty("ORDEMCARGA", null);
			transfVendaCompra = true;
		} else {
			transfVendaCompra = false;
			// For transfers, CODEMPNEGOC is set only when CODEMP is lower than the destination
			// company.
			if ("T".equals(cfg.getTipMovDest()) && cfg.getCodEmpDestTransf() != null && cabVO.asBigDecimal("CODEMP").compareTo(cfg.getCodEmpDestTransf()) < 0) {
				cabVO.setProperty("CODEMPNEGOC", cfg.getCodEmpDestTransf());
			}
		}
	}

	private void validaDtFaturamento() throws Exception {
		if (!validouDtFaturamento && "V".equals(cfg.getTipMovDest())) {
			NativeSql queMaxDT = new NativeSql(jdbcWrapper);
			queMaxDT.appendSql("SELECT MAX(DTFATUR) ");
			queMaxDT.appendSql("FROM TGFCAB CAB ");
			queMaxDT.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
			queMaxDT.appendSql("AND CAB.TIPMOV IN ('V','D') ");
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cfg.getDtFaturamento().getTime());
			// The calendar fields set here are hour of day, minute, second and millisecond, so the
			// bound becomes 23:59:59.999 of the billing date. Only billings on a later day are
			// found, and billings later on the same day do not block.
			cal.set(11, 23);
			cal.set(12, 59);
			cal.set(13, 59);
			cal.set(14, 999);
			queMaxDT.setNamedParameter("DTFAT", new Timestamp(cal.getTimeInMillis()));
			ResultSet rset = queMaxDT.executeQuery();
			if (rset.next() && rset.getTimestamp(1) != null && rset.getTimestamp(1).getTime() > cfg.getDtFaturamento().getTime()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04683", new Exception("Existe faturamento posterior a esta data: " + sdf.format(cfg.getDtFaturamento())));
			}
		}
		// This is set even when the destination type is not V, so each instance runs the date
		// check at most once.
		validouDtFaturamento = true;
	}
}
