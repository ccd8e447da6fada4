package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		String id;
		Collection pedidos;

		SessaoFaturamento() {
			id = UIDGenerator.getNextID();
		}
	}

	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Shared by every instance and keyed by session id. Access in registration is guarded by
	 * locking on this map.
	 */
	private static final Map faturamentosEmAndamento = new HashMap();
	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private boolean paramArredondaPercDesc;
	private boolean paramDescIndenizacao;
	private boolean transfVendaCompra;
	private boolean validouDtFaturamento;
	private int paramDecimaisCusto;
	private CalculoPrecoDinamico calculoPrecoDinamico;

	public boolean recalcularPreco(DynamicVO cabVO, DynamicVO itemVO, DynamicVO cabOrigemVO, DynamicVO topDestinoVO)
			throws Exception {
		boolean refazerDesconto = false;

		// Indemnity discount items whose VLRDESC is nonzero and equals VLRTOT keep their price
		// untouched, and no discount redo is requested.
		if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC")
				&& itemVO.asDouble("VLRDESC") != 0d) {
			return refazerDesconto;
		}

		BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
		BigDecimal vlrUnit = BigDecimal.ZERO;
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO
				.asBigDecimal("CODPROD") });

		// Any of the cost modes listed here takes the unit price from the product's cost instead
		// of from a price table.
		if (StringUtils.getEmptyAsNull(topDestinoVO.asString("USARPRECOCUSTO")) != null
				&& "R-E-G-M-V-L-Z-S".indexOf(topDestinoVO.asString("USARPRECOCUSTO")) > -1) {
			vlrUnit = ComercialUtils.obtemPrecoCusto(topDestinoVO.asString("USARPRECOCUSTO"), ComercialUtils
					.trimControleEstoque(itemVO.asString("CONTROLE")), ComercialUtils.getEmpresaParaCusto(cabVO
					.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), cabVO.asString("TIPMOV")), itemVO
					.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
		} else if ("D".equals(topOrigemVO.asString("USARPRECOCUSTO")) && "P".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
					antVlrUnit);
		} else if ("D".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.atualizarValorMoeda(antVlrUnit, cabOrigemVO.asBigDecimal("CODMOEDA"), cabOrigemVO
					.asTimestamp("DTNEG"), cabVO.asTimestamp("DTNEG"));
		} else {
			Timestamp datRecalFat = null;

			// The price table is looked up by billing date, falling back to the movement date when
			// the header has not been billed yet.
			if (cabVO.asTimestamp("DTFATUR") == null) {
				datRecalFat = cabVO.asTimestamp("DTMOV");
			} else {
				datRecalFat = cabVO.asTimestamp("DTFATUR");
			}

			BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO
					.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"), itemVO
					.asBigDecimal("CODLOCALORIG"), datRecalFat);

			vlrUnit = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO
					.asBigDecimal("CODLOCALORIG"), datRecalFat, itemVO.asString("CONTROLE"));

			vlrUnit = aplicarReducaoFOB(cabVO, prodVO, vlrUnit);

			if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))&& CalculoPrecoDinamico.isCalcularPrecoDinamico()) {
				if (calculoPrecoDinamico == null) {
					calculoPrecoDinamico = new CalculoPrecoDinamico();
				}

				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				// Quantity and total go in as one unit at the unit price so the dynamic result is
				// a unit price; the real quantity only travels as the dynamic quantity.
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(vlrUnit);
				param.setVlrUnit(vlrUnit);

				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

				vlrUnit = result.getPrecoDinamico();
			}

			if (prodVO.asInt("CODMOEDA") != 0) {
				vlrUnit = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
						vlrUnit);
			}

			// Only a positive price gets the negotiation type's interest or discount.
			if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0d) {
				// aplica juros/desconto do tipo de negociação ao valor unitário
				BigDecimal antPercDesc = itemVO.asBigDecimalOrZero("PERCDESC");
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO
						.asBigDecimal("CODPROD"));
				pui.setVlrUnit(vlrUnit);
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, cabVO.asDymamicVO("TipoNegociacao"));
				itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				itemVO.setProperty("PERCDESC", antPercDesc);//seta o percentual anterior.pois este não deve ser alterado nessa rotina.  
				vlrUnit = itemVO.asBigDecimal("VLRUNIT");
			}

		}

		// The item is rewritten only when the new price is nonzero and differs from the old one;
		// otherwise VLRUNIT, VLRCUS and VLRTOT stay as they were.
		if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0d
				&& BigDecimalUtil.getValueOrZero(antVlrUnit).doubleValue() != BigDecimalUtil.getValueOrZero(vlrUnit)
						.doubleValue()) {
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			DynamicVO volAltVO = (!volumeIgual ? UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
					itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV")) : null);

			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			if (volumeAlternativo) {
				// MULTIPVLR turns the standard unit price into the alternative volume's price,
				// e.g. 2.50 with MULTIPVLR 12 gives 30.00.
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(volAltVO.asBigDecimal("MULTIPVLR"), mathCtx),
						getDecVlrUnit(itemVO, prodVO));

				itemVO.setProperty("VLRUNIT", vlrUnit);
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRCUS", itemVO.asBigDecimalOrZero("VLRUNIT"));
			} else {
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				// o custo só é arredondado com as casas de custo em compras
				itemVO.setProperty("VLRCUS", ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) ?
				BigDecimalUtil.getRounded(vlrUnit, paramDecimaisCusto) : itemVO.asBigDecimalOrZero("VLRUNIT"));

			}

			// VLRTOT changes below, so a nonzero percentage means the stored VLRDESC no longer
			// matches and the caller is told to redo it.
			if (itemVO.asDouble("PERCDESC") != 0d) {
				refazerDesconto = true;
			}

			itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimal("QTDNEG"), itemVO
					.asBigDecimal("VLRUNIT")));
		}

		return refazerDesconto;
	}

    /**
     * Subtracts the header's FOB discount percentage from sale prices, e.g. 100.00 at 5% loses
     * 5.00 (rounded to DECVLR) and becomes 95.00. A null price comes back as zero.
     */
    private BigDecimal aplicarReducaoFOB(DynamicVO cabVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {
        boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
        boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));

        vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);

        if (paramUsaPercDescFobVenda && ehVenda && (cabVO.asDouble("PERCDESCFOB") > 0) && (vlrUnit.doubleValue() != 0d)) {
            BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");
            BigDecimal reducaoFOB = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescFOB).divide(BigDecimal.valueOf(100L), mathCtx), prodVO.asInt("DECVLR"));
            vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
        }

        return vlrUnit;
    }

    public void refazVlrDesc(DynamicVO itemVO, DynamicVO prodVO) {
		// For example, VLRTOT 100.00 at PERCDESC 3.33 gives 3.33.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESC") / 100d, 2);
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

		// The per-unit discount is rounded to the product's decimals and multiplied back, e.g.
		// 10.00 over 3 units gives 3.33 each, so 9.99.
		if (paramArredondaPercDesc) {
			vlrDesc = BigDecimalUtil.getRounded((BigDecimalUtil.getRounded(vlrDesc.doubleValue() / qtdNeg.doubleValue(),
					prodVO.asInt("DECVLR")).doubleValue() * qtdNeg.doubleValue()), 2);
		}

		itemVO.setProperty("VLRDESC", vlrDesc);
	}

	/**
	 * Rejects the whole batch if any order already belongs to another open session. The check and
	 * the insert share one lock, so two users cannot claim the same order. Returns the key of the
	 * new session.
	 */
	private String registrarSessaoFaturamento(Collection pedidos) throws Exception {

		synchronized (faturamentosEmAndamento) {
			ServiceContext ctx = ServiceContext.getCurrent();

			if (ctx == null) {
				throw new Exception("Erro interno. Não existe um ServiceContext disponível.");
			}

			Map.Entry mapEntry;
			SessaoFaturamento sf;
			Iterator ite, ite2;
			BigDecimal nuNota;

			for (ite = faturamentosEmAndamento.entrySet().iterator(); ite.hasNext();) {
				mapEntry = (Map.Entry) ite.next();
				sf = (SessaoFaturamento) mapEntry.getValue();

				for (ite2 = sf.pedidos.iterator(); ite2.hasNext();) {
					nuNota = (BigDecimal) ite2.next();

					if (pedidos.contains(nuNota)) {
						throw new Exception("O pedido " + nuNota + " já está sendo faturado neste momento pelo usuário "
								+ sf.authInfo.getName() + ".\n Verifique seu filtro e tente novamente.");
					}
				}
			}

			SessaoFaturamento novaSessao = new SessaoFaturamento();
			novaSessao.authInfo = (AuthenticationInfo) ctx.getAutentication();
			// Copied so later changes to the caller's collection do not alter the registered set.
			novaSessao.pedidos = new ArrayList(pedidos);
			faturamentosEmAndamento.put(novaSessao.id, novaSessao);

			return novaSessao.id;
		}
	}

	/**
	 * Without an entry for this origin note, cfg keeps whatever currency value it already had.
	 */
	private void setVlrMoeda(Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nunotaOrigem) throws Exception {
		if (vlrMoedaPorNota != null && !vlrMoedaPorNota.isEmpty() && vlrMoedaPorNota.containsKey(nunotaOrigem)) {
			cfg.setVlrMoeda(vlrMoedaPorNota.get(nunotaOrigem));
		}
	}

	/**
	 * Copies the summed values onto the destination item whose SEQUENCIA equals the row's
	 * SEQUENCIAORIG, skipping items whose VLRTOT already matches. VLRUNIT is recomputed from the
	 * total, e.g. 120.00 over 8 units gives 15.0000.
	 */
	private void somarPrecoMP(BigDecimal nuNota) throws Exception {
		NativeSql queSomaMP = new NativeSql(jdbcWrapper);
		queSomaMP.loadSql(CentralFaturamento.class, "queSomaMP.sql");
		queSomaMP.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queSomaMP.executeQuery();

		Collection itens;
		DynamicVO itemVO;
		PersistentLocalEntity itemEntity;
		BigDecimal vlrTot;

		while (rset.next()) {
			vlrTot = BigDecimalUtil.getRounded(rset.getDouble("VLRTOT"), 2);
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? and this.SEQUENCIA = ? and this.VLRTOT <> ?", new Object[] { nuNota,
							rset.getBigDecimal("SEQUENCIAORIG"), vlrTot }));

			if (!itens.isEmpty()) {
				itemEntity = (PersistentLocalEntity) itens.iterator().next();
				itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRTOT", vlrTot);
				itemVO.setProperty("VLRCUS", rset.getBigDecimal("VLRCUS"));
				itemVO.setProperty("VLRDESC", rset.getBigDecimal("VLRDESC"));
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(
						rset.getDouble("VLRDESC") / rset.getDouble("TOTSEMSERVICO") * 100d, 2));

				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.doubleValue() / itemVO.asDouble("QTDNEG"), 4));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		// remove os itens pai que ficaram sem filho na nota
		StringBuffer delPaiSemFilho = new StringBuffer();
		delPaiSemFilho.append("this.NUNOTA = ? ");
		delPaiSemFilho.append("AND this.USOPROD <> 'S' ");
		delPaiSemFilho.append("AND this.USOPROD <> 'D' ");
		delPaiSemFilho.append("AND this.SEQUENCIA NOT IN (SELECT DISTINCT SEQUENCIAORIG FROM TGFVAR V2 WHERE V2.NUNOTA = ? AND V2.NUNOTAORIG = ?) ");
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

		// The four binds fill the four placeholders in order, all with the same note.
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("ItemNota", delPaiSemFilho.toString(), new Object[] { nuNota,
						nuNota, nuNota, nuNota }));
	}

	/**
	 * A sale billed into a purchase, one note per order, between two different companies becomes a
	 * transfer: the companies swap places and the load order is cleared. The flag is reset
	 * otherwise, so it never carries over from an earlier note.
	 */
	private void swapCodEmp(DynamicVO cabVO) {
		if (cfg.umaNotaPorPedido && "C".equals(cfg.getTipMovDest()) && "V".equals(cabOrigemVO.asString("TIPMOV"))
				&& cabVO.asInt("CODEMP") != cabVO.asInt("CODEMPNEGOC")) {
			BigDecimal swap = cabVO.asBigDecimal("CODEMP");
			cabVO.setProperty("CODEMP", cabVO.getProperty("CODEMPNEGOC"));
			cabVO.setProperty("CODEMPNEGOC", swap);
			cabVO.setProperty("ORDEMCARGA", null);
			transfVendaCompra = true;
		} else {
			transfVendaCompra = false;
		}
	}

	/**
	 * Runs once per instance. The flag is also set when the destination is not a sale, and it
	 * stays false only if the check throws.
	 */
	private void validaDtFaturamento() throws Exception {
		if (!validouDtFaturamento && "V".equals(cfg.getTipMovDest())) {
			NativeSql queMaxDT = new NativeSql(jdbcWrapper);
			queMaxDT.appendSql("SELECT MAX(DTFATUR) ");
			queMaxDT.appendSql("FROM TGFCAB CAB ");
			queMaxDT.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
			queMaxDT.appendSql("AND CAB.TIPMOV IN ('V','D') ");
			// Compares against the very end of the billing day, so notes billed later that same
			// day do not block it.
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cfg.getDtFaturamento().getTime());
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			queMaxDT.setNamedParameter("DTFAT", new Timestamp(cal.getTimeInMillis()));
			ResultSet rset = queMaxDT.executeQuery();
			if (rset.next() && rset.getTimestamp(1) != null
					&& rset.getTimestamp(1).getTime() > cfg.getDtFaturamento().getTime()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw new Exception("Existe faturamento posterior a esta data: " + sdf.format(cfg.getDtFaturamento()));
			}
		}
		validouDtFaturamento = true;
	}
}
