package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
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

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CentralFaturamento {
	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		Collection pedidos;
		String id = UIDGenerator.getNextID();
	}

	// All divisions and products here use 64 significant digits, rounded half up.
	private final static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private static final Map faturamentosEmAndamento = new HashMap();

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

	/**
	 * @param cabVO
	 * @param itemVO
	 * @return true se faz-se necessário ratear desconto.
	 */
	public boolean recalcularPreco(DynamicVO cabVO, DynamicVO itemVO, DynamicVO cabOrigemVO, DynamicVO topDestinoVO)
			throws Exception {
		boolean refazerDesconto = false;
		// With this parameter set, USOPROD 'D' items whose nonzero discount equals their total
		// keep their values.
		if (paramDescIndenizacao) {
			if ("D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC")
					&& itemVO.asDouble("VLRDESC") != 0) {
				return refazerDesconto; // não recalcula itens com Uso = D.
			}
		}

		BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
		BigDecimal vlrUnit = BigDecimal.ZERO;

		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { itemVO.asBigDecimal("CODPROD") });

		// The destination cost-price code is looked up as a substring of this list. An empty code
		// falls through to the later branches.
		if (StringUtils.getEmptyAsNull(topDestinoVO.asString("USARPRECOCUSTO")) != null && "R-E-G-M-V-L-Z-S"
				.indexOf(topDestinoVO.asString("USARPRECOCUSTO")) > -1) {
			vlrUnit = ComercialUtils.obtemPrecoCusto(topDestinoVO.asString("USARPRECOCUSTO"),
					ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")), ComercialUtils
							.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"),
									cabVO.asString("TIPMOV")),
					itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
		} else if ("D".equals(topOrigemVO.asString("USARPRECOCUSTO"))
				&& "P".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.getCotacaoMoeda(cabOrigemVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
					antVlrUnit);
		} else if ("D".equals(topDestinoVO.asString("USARPRECOCUSTO"))) {
			vlrUnit = ComercialUtils.atualizarValorMoeda(antVlrUnit, cabOrigemVO.asBigDecimal("CODMOEDA"),
					cabOrigemVO.asTimestamp("DTNEG"), cabVO.asTimestamp("DTNEG"));
		} else {
			Timestamp datRecalFat = null;

			// DTFATUR is preferred. DTMOV is used while the note has no invoicing date.
			if (cabVO.asTimestamp("DTFATUR") == null) {
				datRecalFat = cabVO.asTimestamp("DTMOV");
			} else {
				datRecalFat = cabVO.asTimestamp("DTFATUR");
			}

			BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"),
					cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"),
					itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat);
			vlrUnit = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"),
					itemVO.asBigDecimal("CODLOCALORIG"), datRecalFat, itemVO.asString("CONTROLE"));

			vlrUnit = aplicarReducaoFOB(cabVO, prodVO, vlrUnit);

			if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
				if (calculoPrecoDinamico == null) {
					calculoPrecoDinamico = new CalculoPrecoDinamico();
				}

				CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
				param.setCabVO(cabVO);
				param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
				// A quantity of one with VLRTOT equal to the unit price asks for a per-unit price.
				// The item's real quantity goes in as the dynamic quantity.
				param.setQtdNeg(BigDecimal.ONE);
				param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
				param.setVlrTot(vlrUnit);
				param.setVlrUnit(vlrUnit);

				CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

				vlrUnit = result.getPrecoDinamico();
			}

			// A product priced in another currency is converted using the quote on the negotiation
			// date.
			if (prodVO.asInt("CODMOEDA") != 0) {
				vlrUnit = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
						vlrUnit);
			}

			// Caso exista algum preço para o item (i.e. VLRUNIT != 0 ), ajusta o
			// valor unitário conforme a forma de negociação
			if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() > 0) {
				BigDecimal antPercDesc = itemVO.asBigDecimalOrZero("PERCDESC");
				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(
						itemVO.asBigDecimal("CODPROD"));
				pui.setVlrUnit(vlrUnit);
				pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, cabVO.asDymamicVO("TipoNegociacao"));
				itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				// From the negotiation adjustment only the unit price is kept. The previous
				// discount percent is written back, and a null becomes zero.
				itemVO.setProperty("PERCDESC", antPercDesc);
				vlrUnit = itemVO.asBigDecimal("VLRUNIT");
			}
		}

		// The item is left unchanged, and false is returned, when the new price is zero or equals
		// the old one.
		if (BigDecimalUtil.getValueOrZero(vlrUnit).doubleValue() != 0
				&& BigDecimalUtil.getValueOrZero(antVlrUnit).doubleValue() != BigDecimalUtil.getValueOrZero(vlrUnit)
						.doubleValue()) {
			boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			DynamicVO volAltVO = !volumeIgual
					? UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
							itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"))
					: null;

			boolean volumeAlternativo = !volumeIgual && volAltVO != null;

			// A price in an alternative unit is scaled by MULTIPVLR. For example, 10.00 × 12 =
			// 120.00 before rounding to the item's decimals.
			if (volumeAlternativo) {
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(volAltVO.asBigDecimal("MULTIPVLR"), mathCtx),
						getDecVlrUnit(itemVO, prodVO));
				itemVO.setProperty("VLRUNIT", vlrUnit);
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRCUS", itemVO.asBigDecimalOrZero("VLRUNIT"));
			} else {
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
				// Purchases round cost to the cost-decimals setting. Other movements use the
				// rounded unit price.
				itemVO.setProperty("VLRCUS",
						ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))
								? BigDecimalUtil.getRounded(vlrUnit, paramDecimaisCusto)
								: itemVO.asBigDecimalOrZero("VLRUNIT"));
			}

			// A nonzero discount percent makes the method return true, because VLRDESC no longer
			// matches the new total.
			if (itemVO.asDouble("PERCDESC") != 0) {
				refazerDesconto = true;
			}

			itemVO.setProperty("VLRTOT",
					getVlrTotal(cabVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
		}

		return refazerDesconto;
	}

	private BigDecimal aplicarReducaoFOB(DynamicVO cabVO, DynamicVO prodVO, BigDecimal vlrUnit) throws Exception {
		boolean paramUsaPercDescFobVenda = MGECoreParameter
				.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);
		BigDecimal reducaoFOB;

		if (paramUsaPercDescFobVenda && ehVenda && cabVO.asDouble("PERCDESCFOB") > 0
				&& vlrUnit.doubleValue() != 0) {
			BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");
			// Worked example: with 200.00 and PERCDESCFOB 5, the reduction is 10.00, rounded to
			// the product's DECVLR, which leaves 190.00.
			reducaoFOB = BigDecimalUtil.getRounded(
					vlrUnit.multiply(percDescFOB).divide(BigDecimal.valueOf(100), mathCtx), prodVO.asInt("DECVLR"));
			vlrUnit = vlrUnit.subtract(reducaoFOB, mathCtx);
		}

		return vlrUnit;
	}

	public void refazVlrDesc(DynamicVO itemVO, DynamicVO prodVO) {
		// Worked example: VLRTOT 100 and PERCDESC 10 give 10.00. With rounding per unit, QTDNEG 3
		// and DECVLR 2, this becomes 3.33 × 3 = 9.99.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESC")) / 100,
				2);
		BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
		if (paramArredondaPercDesc) {
			vlrDesc = BigDecimalUtil.getRounded(
					BigDecimalUtil.getRounded(vlrDesc.doubleValue() / qtdNeg.doubleValue(), prodVO.asInt("DECVLR"))
							.doubleValue() * qtdNeg.doubleValue(),
					2);
		}
		itemVO.setProperty("VLRDESC", vlrDesc);
	}

	/**
	 * Registra que será efetuado faturamento com os pedidos informados.
	 */
	private String registrarSessaoFaturamento(Collection pedidos) throws Exception {
		// The conflict search and the registration happen under one lock on the shared static map.
		// Two users therefore cannot both register the same order.
		synchronized (faturamentosEmAndamento) {
			ServiceContext ctx = ServiceContext.getCurrent();
			if (ctx == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04681",
						new Exception("Erro interno. Não existe um ServiceContext disponível."));
			}
			Iterator ite = faturamentosEmAndamento.entrySet().iterator();
			while (ite.hasNext()) {
				SessaoFaturamento sf = (SessaoFaturamento) ((Map.Entry) ite.next()).getValue();
				Iterator ite2 = sf.pedidos.iterator();
				while (ite2.hasNext()) {
					BigDecimal nuNota = (BigDecimal) ite2.next();
					if (pedidos.contains(nuNota)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04682",
								new Exception("O pedido " + nuNota
										+ " já está sendo faturado neste momento pelo usuário " + sf.authInfo.getName()
										+ ".\n Verifique seu filtro e tente novamente."));
					}
				}
			}
			SessaoFaturamento novaSessao = new SessaoFaturamento();
			novaSessao.authInfo = (AuthenticationInfo) ctx.getAutentication();
			// The orders are stored as a copy, so later changes to the caller's collection do not
			// change the registered set.
			novaSessao.pedidos = new ArrayList(pedidos);
			faturamentosEmAndamento.put(novaSessao.id, novaSessao);
			return novaSessao.id;
		}
	}

	private void setVlrMoeda(Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nunotaOrigem) throws Exception {
		// A null or empty map, or a note with no entry, leaves the currency value in cfg
		// unchanged.
		if (vlrMoedaPorNota == null || vlrMoedaPorNota.isEmpty()) {
			return;
		}
		if (vlrMoedaPorNota.containsKey(nunotaOrigem)) {
			cfg.setVlrMoeda(vlrMoedaPorNota.get(nunotaOrigem));
		}
	}

	private void somarPrecoMP(BigDecimal nuNota) throws Exception {
		// Tratar somente MP

		NativeSql queSomaMP = new NativeSql(jdbcWrapper);
		queSomaMP.loadSql(CentralFaturamento.class, "queSomaMP.sql");
		queSomaMP.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queSomaMP.executeQuery();

		while (rset.next()) {
			BigDecimal vlrTot = BigDecimalUtil.getRounded(rset.getDouble("VLRTOT"), 2);
			// Items already at the summed total are skipped by the VLRTOT filter. Only the first
			// match is updated.
			Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? and this.SEQUENCIA = ? and this.VLRTOT <> ?",
					new Object[] { nuNota, rset.getBigDecimal("SEQUENCIAORIG"), vlrTot }));
			if (!itens.isEmpty()) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itens.iterator().next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRTOT", vlrTot);
				itemVO.setProperty("VLRCUS", rset.getBigDecimal("VLRCUS"));
				itemVO.setProperty("VLRDESC", rset.getBigDecimal("VLRDESC"));
				// PERCDESC is the discount over the total without services. For example, 5 / 50 ×
				// 100 = 10.00.
				itemVO.setProperty("PERCDESC",
						BigDecimalUtil.getRounded(
								rset.getDouble("VLRDESC") / rset.getDouble("TOTSEMSERVICO") * 100, 2));
				// The unit price is recomputed from the new total and QTDNEG, with 4 decimals.
				itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.doubleValue() / itemVO.asDouble("QTDNEG"), 4));
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		// Excluir os PAI s/ os filhos.
		StringBuffer delPaiSemFilho = new StringBuffer();
		// This removes items of the note that are not 'S' or 'D', are not used as SEQUENCIAORIG by
		// variations of this same note, and came from another note that is its own origin.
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

		// All four placeholders take the same note number, in the order they appear.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNota", delPaiSemFilho.toString(),
				new Object[] { nuNota, nuNota, nuNota, nuNota }));
	}

	private void swapCodEmp(DynamicVO cabVO) {
		// Company codes are swapped only for a one-note-per-order purchase made from a sale
		// between different companies. The load order is cleared, and transfVendaCompra records
		// that the swap happened.
		if (cfg.umaNotaPorPedido && "C".equals(cfg.getTipMovDest()) && "V".equals(cabOrigemVO.asString("TIPMOV"))
				&& cabVO.asInt("CODEMP") != cabVO.asInt("CODEMPNEGOC")) {
			BigDecimal swap = cabVO.asBigDecimal("CODEMP");
			cabVO.setProperty("CODEMP", cabVO.getProperty("CODEMPNEGOC"));
			cabVO.setProperty("CODEMPNEGOC", swap);
			cabVO.setProperty("ORDEMCARGA", null);
			transfVendaCompra = true;
		} else {
			transfVendaCompra = false;
			// For transfers, the negotiating company becomes the configured destination only when
			// that code is greater than CODEMP.
			if ("T".equals(cfg.getTipMovDest()) && cfg.getCodEmpDestTransf() != null
					&& cabVO.asBigDecimal("CODEMP").compareTo(cfg.getCodEmpDestTransf()) < 0) {
				cabVO.setProperty("CODEMPNEGOC", cfg.getCodEmpDestTransf());
			}
		}
	}

	/**
	 * Nao permite faturar notas anteriores à data informada.
	 *
	 * @throws Exception
	 */
	private void validaDtFaturamento() throws Exception {
		// Verifica se a data de faturamento é válida
		if (!validouDtFaturamento && "V".equals(cfg.getTipMovDest())) {
			NativeSql queMaxDT = new NativeSql(jdbcWrapper);
			// verificar se existem pedidos já faturados com data superior a do
			// faturamento
			queMaxDT.appendSql("SELECT MAX(DTFATUR) ");
			queMaxDT.appendSql("FROM TGFCAB CAB ");
			queMaxDT.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
			queMaxDT.appendSql("AND CAB.TIPMOV IN ('V','D') ");

			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cfg.getDtFaturamento().getTime());
			// Necessário configurar manualmente o horário, de forma a não incluir no
			// resultado da query nenhuma nota
			// cadastrada com data/hora com valores superiores a 00:00:00
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);

			queMaxDT.setNamedParameter("DTFAT", new Timestamp(cal.getTimeInMillis()));
			ResultSet rset = queMaxDT.executeQuery();
			// MAX(DTFATUR) returns one row even when nothing matches, with a null value, so the
			// null test is needed. Any value found is already past the end of the day, so it is
			// also later than the invoicing date.
			if (rset.next() && (rset.getTimestamp(1) != null)
					&& rset.getTimestamp(1).getTime() > cfg.getDtFaturamento().getTime()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04683",
						new Exception("Existe faturamento posterior a esta data: " + sdf.format(cfg.getDtFaturamento())));
			}

		}
		// The flag is set even when the destination movement is not 'V'. This makes the check run
		// at most once for each instance of this class.
		validouDtFaturamento = true;
	}

}
