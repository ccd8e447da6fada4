package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {
	/**
	 * 64 digits with HALF_UP keep the derived discount percentages from losing precision before
	 * they are stored.
	 */
	private final static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private CentralFaturamento.ConfiguracaoFaturamento cfg;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private boolean paramUtilizaLocal;
	private BigDecimal paramCodLocalCuringa;
	private Map<BigDecimal, BigDecimal> mapLocaisComEstoque;
	private boolean paramUtilSmartCard;

	/**
	 * Applies only when an order (origin TIPMOV "P") is invoiced as a sale ("V") under a TOP with
	 * DISTSTVLRUNITFAT = "S". The item's ST is folded into its unit price and the ST fields are
	 * cleared.
	 */
	private void distribuiValorSTAoFaturar(DynamicVO topOrigemVO, DynamicVO cabVO, DynamicVO prodVO,
			DynamicVO itemVO) throws Exception {
		// Se a TOP possui a opção "Distribuir valor do ST ao faturar", e estiver faturando um pedido.
		if (("S").equals(topOrigemVO.asString("DISTSTVLRUNITFAT")) && ("P").equals(topOrigemVO.asString("TIPMOV"))
				&& ("V").equals(cabVO.asString("TIPMOV"))) {

			try {
				PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

				itemVO = (DynamicVO) persistentItemNota.getValueObject();

				// Se existe ST.
				if (itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) > 0) {
					int decimaisParaValor = prodVO.asInt("DECVLR");

					// QTDNEG must be non-zero here, or the divide throws. Example: BASESUBSTIT
					// 300, VLRSUBST 30, QTDNEG 10, VLRUNIT 20 gives unit base 30, unit ST 3 and a
					// new VLRUNIT of 23.
					BigDecimal baseSTUnitPedOrig = itemVO.asBigDecimalOrZero("BASESUBSTIT")
							.divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrSTUnitPedOrig = itemVO.asBigDecimalOrZero("VLRSUBST").divide(
							itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrUnitRecalculado = itemVO.asBigDecimalOrZero("VLRUNIT").add(vlrSTUnitPedOrig);

					itemVO.setProperty("BASESUBSTITUNITORIG",
							BigDecimalUtil.getRounded(baseSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRSUBSTUNITORIG",
							BigDecimalUtil.getRounded(vlrSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitRecalculado, decimaisParaValor));
					// ST now lives inside VLRUNIT, so it is zeroed to avoid charging it twice, and
					// VLRTOT is rebuilt from the new unit price.
					itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
					itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);

					itemVO.setProperty(
							"VLRTOT",
							getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"),
									itemVO.asBigDecimalOrZero("VLRUNIT")));

					persistentItemNota.setValueObject((EntityVO) itemVO);
				}
			} catch (FinderException e) {
			}
		}
	}

	private void recalcularValoresEmMoeda(DynamicVO itemVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		if (topVO == null) {
			return;
		}

		CACHelper helper = new CACHelper();

		helper.validarTabelaDePrecoEmMoeda(this.dwfEntityFacade, itemVO.asBigDecimalOrZero("NUNOTA"), topVO,
				itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("NUTAB"));

		CACHelper.DecimaisGerais decimaisGerais = null;
		// Currency values are recalculated only when a currency rate is set. Impostos are flagged
		// for recalculation only for a positive rate.
		if (this.cfg.getVlrMoeda().compareTo(BigDecimal.ZERO) != 0) {
			decimaisGerais = CACHelper.DecimaisGerais.build(cabVO, itemVO);

			// Copiando percentual de desconto maxima precisao para o item.
			BigDecimal percDescMaxPrecisaoMoe = null;
			// Example: VLRDESCMOE 5 over VLRTOTMOE 200 gives 2.5 percent. The value is taken
			// before the currency recalculation below runs.
			if (itemVO.asDouble("VLRTOTMOE") > 0 && itemVO.asDouble("VLRDESCMOE") > 0) {
				percDescMaxPrecisaoMoe = itemVO.asBigDecimal("VLRDESCMOE").divide(itemVO.asBigDecimal("VLRTOTMOE"),
						mathCtx);
				percDescMaxPrecisaoMoe = percDescMaxPrecisaoMoe.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESCMOE_MAX_PRECISAO", percDescMaxPrecisaoMoe);
			}

			BigDecimal percDescMaxPrecisao = null;
			if (itemVO.asDouble("VLRTOT") > 0 && itemVO.asDouble("VLRDESC") > 0) {
				percDescMaxPrecisao = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
				percDescMaxPrecisao = percDescMaxPrecisao.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescMaxPrecisao);
			}

			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", this.cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRDESCMOE", this.cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRTOTMOE", this.cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "PERCDESC", this.cfg.getVlrMoeda(), decimaisGerais);

			if (this.cfg.getVlrMoeda().doubleValue() > 0.0D) {
				JapeSession.putProperty("mge.recalc.imposto.para.vlr.moeda.alterado", true);
			}
		}
	}

	/**
	 * Builds a key such as "123:2" from NUNOTA and SEQUENCIA.
	 */
	private String getKeySequenciaFaturada(ResultSet queSomaIte) throws SQLException {
		return new StringBuffer().append(queSomaIte.getBigDecimal("NUNOTA")).append(":")
				.append(queSomaIte.getBigDecimal("SEQUENCIA")).toString();
	}

	private void zerarIPI(DynamicVO itemVO) {
		itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
		itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
		itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
	}

	private void zeraICMS(DynamicVO itemVO) {
		itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
		itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
		itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
		itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		itemVO.setProperty("BASICMMOD", null);
		itemVO.setProperty("BASICMSTMOD", null);
	}

	/**
	 * Applies only on dialect 0, when the origin TOP uses "P" and the invoicing TOP has a
	 * different setting other than "N".
	 */
	private boolean tratarPrecoCusto(DynamicVO topOrigemVO) throws Exception {
		return (this.dwfEntityFacade.getJdbcWrapper().getDialect() == 0)
				&& (!"N".equals(this.topFaturaVO.asString("USARPRECOCUSTO")))
				&& ("P".equals(topOrigemVO.asString("USARPRECOCUSTO")))
				&& (!this.topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO")));
	}

	/**
	 * Runs only for a stock-lowering item whose origin local is the configured wildcard, on a
	 * sale. The item gets a real local and as much quantity as that local covers. Whatever is left
	 * is written back to the source row. Returns true only once nothing remains.
	 */
	private boolean tratarLocalCuringa(DynamicVO prodVO, DynamicVO itemVO, DynamicVO cabVO, ResultSet queSomaIte,
			boolean avanca) throws Exception {
		if (this.ehTopBaixa(itemVO) && this.paramUtilizaLocal
				&& itemVO.asInt("CODLOCALORIG") != 0
				&& this.paramCodLocalCuringa != null
				&& this.paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG")) {
			String tipoMovDest = cabVO.asString("TIPMOV");
			if ("V".equals(tipoMovDest)) {
				DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
				boolean isSerieGlobal = NumeroSerieGlobalHelper.usaSerieGlobal()
						&& NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
						&& NumeroSerieGlobalHelper.ehNotaVenda(tipoMovDest, newTopVO);
				BigDecimal codLocal = null;
				BigDecimal newQtdNeg = null;
				BigDecimal qtdNegTotal = itemVO.asBigDecimal("QTDNEG");

				if (isSerieGlobal) {
					Map<BigDecimal, Map<String, String>> locais = NumeroSerieGlobalHelper.getSeriesPorLocal(
							this.jdbcWrapper, itemVO, qtdNegTotal.intValue());
					if (locais.isEmpty()) {
						throw new Exception(String.format(
								"Não foram encontradas séries disponíveis para o produto %s",
								itemVO.asBigDecimal("CODPROD")));
					}
					Map.Entry<BigDecimal, Map<String, String>> entryLocais = locais.entrySet().iterator().next();
					codLocal = entryLocais.getKey();
					// The quantity taken is the number of serials found in the first local.
					newQtdNeg = BigDecimal.valueOf(entryLocais.getValue().size());
					// Serial-controlled products may not sit in the wildcard local, so finding it
					// there is an error.
					if (codLocal.intValue() == this.paramCodLocalCuringa.intValue()) {
						throw new Exception(
								String.format(
										"As séries encontradas estão cadastradas com o local %s que está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos controlados por série."
											,this.paramCodLocalCuringa));
					}

				}
				else {
					// Groups that do not validate stock (VALEST "N") keep the wildcard local
					// untouched.
					if ("N".equals(prodVO.asString("GrupoProduto.VALEST"))) {
						return true;
					}
					// The map is cached across passes over the same row and emptied one local at a
					// time. It is reset only when the row's quantity is fully placed.
					if (mapLocaisComEstoque == null) {
						mapLocaisComEstoque = getLocaisComEstoque(itemVO, qtdNegTotal, cabVO.asBigDecimal("CODEMP"),
								prodVO.asBigDecimal("CODGRUPOPROD"));
					}
					if (mapLocaisComEstoque.isEmpty()) {
						throw new Exception(
								String.format("Não foi encontrado local com estoque disponível para o produto %s."
										,itemVO.asBigDecimal("CODPROD")));
					}
					Map.Entry<BigDecimal, BigDecimal> entryLocais = mapLocaisComEstoque.entrySet().iterator().next();
					codLocal = entryLocais.getKey();
					newQtdNeg = entryLocais.getValue();
					if (newQtdNeg.compareTo(qtdNegTotal) > 0) {
						newQtdNeg = qtdNegTotal;
					}
					// Removing the used local makes the next pass take the next local in query
					// order.
					mapLocaisComEstoque.remove(codLocal);
					if (codLocal.intValue() == this.paramCodLocalCuringa.intValue()) {
						throw new Exception(
								String.format(
										"O local encontrado está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos."
											,this.paramCodLocalCuringa));
					}
				}

				itemVO.setProperty("CODLOCALORIG", codLocal);
				itemVO.setProperty("QTDNEG", newQtdNeg);
				itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, newQtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));

				// Example: QTDNEG 10 and the first local has 6. The item gets 6, and the row keeps
				// 4 with its VLRTOT reduced by the item's total. The method then returns false.
				qtdNegTotal = qtdNegTotal.subtract(newQtdNeg);
				if (qtdNegTotal.doubleValue() != 0) {
					queSomaIte.updateBigDecimal("QTDNEG", qtdNegTotal);
					queSomaIte.updateBigDecimal("VLRTOT",
							BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).subtract(
									itemVO.asBigDecimalOrZero("VLRTOT")));
				}
				avanca = qtdNegTotal.intValue() == 0;
				if (avanca) {
					mapLocaisComEstoque = null;
				}
			}
		}
		return avanca;
	}

	/**
	 * Returns locals in query order. If a single local covers the whole quantity, only that local
	 * is returned, with the full quantity. Otherwise the query reruns with QTDNEG 0 and lists
	 * every local with its own stock.
	 */
	private Map<BigDecimal, BigDecimal> getLocaisComEstoque(DynamicVO itemVO, BigDecimal qtdNegTotal, BigDecimal codEmp,
			BigDecimal codGrupoProd) throws Exception {
		Map<BigDecimal, BigDecimal> locais = new LinkedHashMap<BigDecimal, BigDecimal>();
		NativeSql sql = new NativeSql(this.jdbcWrapper);
		sql.loadSql(CentralFaturamento.class, "CentralFaturamento_queLocaisComEstoque.sql");
		sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
		sql.setNamedParameter("QTDNEG", qtdNegTotal);
		DynamicVO grupoProdutoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
				new Object[] { codGrupoProd });
		// VALEST "E" or "L" restricts stock to the note's company; otherwise CODEMP 0 is passed.
		if ("E-L".indexOf(grupoProdutoVO.asString("VALEST")) > -1) {
			sql.setNamedParameter("CODEMP", codEmp);
		}
		else {
			sql.setNamedParameter("CODEMP", BigDecimal.ZERO);
		}
		ResultSet rs = sql.executeQuery();
		if (!rs.next()) {
			rs.close();
			sql.setNamedParameter("QTDNEG", BigDecimal.ZERO);
			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
				BigDecimal qtdNeg = rs.getBigDecimal("ESTOQUE");
				locais.put(codLocal, qtdNeg);
			}
		}
		else {
			BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
			locais.put(codLocal, qtdNegTotal);
		}
		rs.close();
		return locais;
	}

	private void incluiVarSer(DynamicVO cabVO, DynamicVO itemVO, BigDecimal nuNotaOrig, BigDecimal sequenciaOrig,
			BigDecimal qtd, boolean pendente, boolean cancelou) throws Exception {
		if (!cancelou) {
			DynamicVO varVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
			varVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			varVO.setProperty("NUNOTAORIG", nuNotaOrig);
			varVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
			// Attended quantity stays zero when invoicing the recipient or when the setup does not
			// update attended quantity.
			if ((this.cfg.isFaturarDestinatario()) || (!this.cfg.isAtualizarQtdAtendida())) {
				varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
			}
			else {
				varVO.setProperty("QTDATENDIDA", qtd);
			}
			varVO.setProperty("CUSATEND", null);
			varVO.setProperty("ORDEMPROD", null);
			varVO.setProperty("STATUSNOTA", cabVO.getProperty("STATUSNOTA"));
			this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
		}
		// The origin item leaves pending status even when the link is skipped for a cancellation.
		// This happens unless the setup keeps items pending, or the item is still pending and
		// stock invoicing is off.
		if ((!this.cfg.isDeixarItemPendente() && (!pendente || this.cfg.isFaturaEmEstoque()))) {
			try {
				PersistentLocalEntity itemOrigEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { nuNotaOrig, sequenciaOrig });
				DynamicVO itemOrigVO = (DynamicVO) itemOrigEntity.getValueObject();
				if ("S".equals(itemOrigVO.asString("PENDENTE"))) {
					itemOrigVO.setProperty("PENDENTE", "N");
					itemOrigEntity.setValueObject((EntityVO) itemOrigVO);
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Copies every serial of the origin item onto the new item without moving stock. Returns the
	 * number of origin serials, not records written.
	 */
	private int incluirSerie(String tipMov, BigDecimal nuNota, BigDecimal sequencia, BigDecimal nuNotaOrig,
			BigDecimal sequenciaOrig) throws Exception {
		Collection<?> seriesOrigem = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto",
				"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNotaOrig, sequenciaOrig }));
		int qtdSeries = 0;

		for (Iterator<?> iterator = seriesOrigem.iterator(); iterator.hasNext();) {
			DynamicVO serVO = (DynamicVO) iterator.next();

			DynamicVO newSerVO = (DynamicVO) this.dwfEntityFacade
					.getDefaultValueObjectInstance("SerieProduto");

			newSerVO.setProperty("NUNOTA", nuNota);
			newSerVO.setProperty("CODPROD", serVO.getProperty("CODPROD"));
			newSerVO.setProperty("SEQUENCIA", sequencia);

			newSerVO.setProperty("SERIE", serVO.getProperty("SERIE"));
			newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

			// The smart card is copied only for products that use one and have TIPCONTEST "E".
			if ((this.paramUtilSmartCard)) {
				DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("Produto", new Object[] { serVO.getProperty("CODPROD") });
				if (("S".equals(prodVO.asString("UTILSMARTCARD")))
						&& ("E".equals(prodVO.asString("TIPCONTEST")))) {
					newSerVO.setProperty("SMARTCARD", serVO.getProperty("SMARTCARD"));
				}
			}

			this.dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);

			// For TIPMOV "T" the same serial is recorded a second time with the sequence negated,
			// e.g. 3 becomes -3.
			if ("T".equals(tipMov)) {
				newSerVO.setProperty("SEQUENCIA", sequencia.multiply(BigDecimal.valueOf(-1L)));
				this.dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
			}
			qtdSeries++;
		}
		return qtdSeries;
	}
}
