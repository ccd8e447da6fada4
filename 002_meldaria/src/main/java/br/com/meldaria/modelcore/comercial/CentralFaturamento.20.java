package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CentralFaturamento {
	private ConfiguracaoFaturamento cfg;

	private DynamicVO topFaturaVO;

	private boolean paramUtilSmartCard;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	/**
	 * Recupera as informações atuais de estoque de um item para um ou mais locais.
	 */
	private Map<BigDecimal, BigDecimal> getLocaisComEstoque(DynamicVO itemVO, BigDecimal qtdNegTotal, BigDecimal codEmp,
			BigDecimal codGrupoProd) throws Exception {
		// Insertion order follows the query rows; the map is empty when no local has stock.
		Map<BigDecimal, BigDecimal> locais = new LinkedHashMap<BigDecimal, BigDecimal>();
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.loadSql(CentralFaturamento.class, "CentralFaturamento_queLocaisComEstoque.sql");
		sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
		sql.setNamedParameter("QTDNEG", qtdNegTotal);
		// Se o grupo de produtos do item valida estoque com 'E' ou 'L', filtra pela
		// empresa informada; caso contrário usa a empresa 0.
		DynamicVO grupoProdutoVO = ((DynamicVO) (dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
				new Object[] { codGrupoProd })));
		// The test is a substring match on "E-L", so it accepts each of E and L. Any other value
		// sends CODEMP 0 instead of the given company.
		if ("E-L".indexOf(grupoProdutoVO.asString("VALEST")) > -1) {
			sql.setNamedParameter("CODEMP", codEmp);
		} else {
			sql.setNamedParameter("CODEMP", BigDecimal.ZERO);
		}
		ResultSet rs = sql.executeQuery();
		if (rs.next()) {
			// Há um estoque totalmente disponível.
			BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
			// Only the first row is used; the whole quantity is assigned to that single local.
			locais.put(codLocal, qtdNegTotal);
		} else {
			// Não há estoque total. Vamos procurar a quantidade máxima de cada estoque.
			rs.close();
			// Same statement rerun with QTDNEG 0, so every local holding stock is listed with its
			// own ESTOQUE instead of one local covering the total.
			sql.setNamedParameter("QTDNEG", BigDecimal.ZERO);
			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
				BigDecimal qtdNeg = rs.getBigDecimal("ESTOQUE");
				locais.put(codLocal, qtdNeg);
			}
		}
		rs.close();
		return locais;
	}

	/**
	 * Adiciona uma ligação para qualquer tipo de produto apenas para marcar que o
	 * item já foi atendido.
	 */
	private void incluiVarSer(DynamicVO cabVO, DynamicVO itemVO, BigDecimal nuNotaOrig, BigDecimal sequenciaOrig,
			BigDecimal qtd, boolean pendente, boolean cancelou) throws Exception {
		if (!cancelou) {
			DynamicVO varVO = ((DynamicVO) (dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido")));

			varVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			varVO.setProperty("NUNOTAORIG", nuNotaOrig);
			varVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
			if (!cfg.isFaturarDestinatario() && cfg.isAtualizarQtdAtendida()) {
				varVO.setProperty("QTDATENDIDA", qtd);
			} else {
				varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
			}
			varVO.setProperty("CUSATEND", null);
			varVO.setProperty("ORDEMPROD", null);
			varVO.setProperty("STATUSNOTA", cabVO.getProperty("STATUSNOTA"));
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);

			AdiarAtualizacaoEstoqueFaturametnoConcorrente adiarAtualEst = AdiarAtualizacaoEstoqueFaturametnoConcorrente
					.getInstance();

			// Deferral needs both the singleton and the database function returning "S". The
			// origin item is queued with qtd as the fourth argument, the new item with qtd as the
			// third. A refused entry is already queued and is only logged.
			if (adiarAtualEst != null && "S".equals(NativeSql
					.getString("${user.name}.GET_ADIARATUALIZACAOESTOQUE()", "DUAL", null))) {
				StringBuilder msg = null;
				boolean incluiu = adiarAtualEst.incluirAtualEstoque(nuNotaOrig, sequenciaOrig, null, qtd);
				if (!incluiu) {
					msg = new StringBuilder("[AdiarAtualizacaoEstoqueFaturametnoConcorrente] ");
					msg.append(
							"Nota " + nuNotaOrig + " sequência " + sequenciaOrig + " NÃO registrada para processamento. Já existe na fila.");
					System.out.println(msg.toString());
				}

				incluiu = adiarAtualEst.incluirAtualEstoque(itemVO.asBigDecimal("NUNOTA"),
						itemVO.asBigDecimal("SEQUENCIA"), qtd, null);

				if (!incluiu) {
					msg = new StringBuilder("[AdiarAtualizacaoEstoqueFaturametnoConcorrente] ");
					msg.append("Nota " + itemVO.asBigDecimal("NUNOTA") + " sequência "
							+ itemVO.asBigDecimal("SEQUENCIA")
							+ " NÃO registrada para processamento. Já existe na fila.");
					System.out.println(msg.toString());
				}
			}

			// Atualiza informações de transferência.
			if ("L".equals(cabVO.asString("STATUSNOTA")) && "L".equals(itemVO.asString("STATUSNOTA"))) {
				if (cfg.isFaturaEmEstoque()) {
					Collection<PersistentLocalEntity> transferenciasOrigEntity = ((Collection) dwfEntityFacade
							.findByDynamicFinder(
									new FinderWrapper("Transferencia", "NUNOTA = ? AND SEQUENCIAITE = ? AND TIPO = 'C'",
											new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"),
													itemVO.asBigDecimalOrZero("SEQUENCIA") })));
					if (!transferenciasOrigEntity.isEmpty()) {
						for (PersistentLocalEntity transferenciaOrigEntity : transferenciasOrigEntity) {
							DynamicVO transfOrigVO = ((DynamicVO) (transferenciaOrigEntity.getValueObject()));
							// Treated as fully served when the item is not pending, delivered
							// quantity reaches QTDNEG, or it updates stock (1) without a
							// reservation.
							if ("N".equals(itemVO.asString("PENDENTE"))
									|| itemVO.asBigDecimalOrZero("QTDENTREGUE").compareTo(
											itemVO.asBigDecimalOrZero("QTDNEG")) >= 0
									|| (BigDecimal.ONE.compareTo(itemVO.asBigDecimalOrZero("ATUALESTOQUE")) == 0
											&& "N".equals(itemVO.asString("RESERVA")))) {
								// This key is spelled differently from the one set in the other
								// branch, so they are separate session properties.
								JapeSession.putProperty("fatura_estoque_atualiza_meta", true);
								// Item cancelado ou foi atendido em sua totalidade. Marca o item da
								// TGFTCS como 'Atendido'.
								transfOrigVO.setProperty("VALOR", BigDecimal.ZERO);
								transfOrigVO.setProperty("STATUS", "A");
								transferenciaOrigEntity.setValueObject((EntityVO) transfOrigVO);
							} else {
								// With QTDNEG zero the transfer row is left unchanged.
								if (BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero("QTDNEG")) != 0) {
									JapeSession.putProperty("faturaEstoque_atualizaMeta", true);
									// A VALOR already at or below zero closes the row; a positive
									// VALOR is only zeroed.
									if (BigDecimal.ZERO
											.compareTo(transfOrigVO.asBigDecimalOrZero("VALOR")) >= 0) {
										transfOrigVO.setProperty("STATUS", "A");
										transferenciaOrigEntity.setValueObject((EntityVO) transfOrigVO);
									} else {
										// Item não foi atendido em sua totalidade. Zera o valor sem
										// alterar o status do item da TGFTCS.
										transfOrigVO.setProperty("VALOR", BigDecimal.ZERO);
										transferenciaOrigEntity.setValueObject((EntityVO) transfOrigVO);
									}
								}
							}
						}
					}
				}
			}
		}

		// Atualiza informações dos itens de origem.
		if (!cfg.isDeixarItemPendente() && (!pendente || cfg.isFaturaEmEstoque())) {
			// Any failure, including a missing origin item, is swallowed and leaves the origin
			// item as it was.
			try {
				PersistentLocalEntity itemOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { nuNotaOrig, sequenciaOrig });
				DynamicVO itemOrigVO = (DynamicVO) itemOrigEntity.getValueObject();
				if ("S".equals(itemOrigVO.asString("PENDENTE"))) {
					itemOrigVO.setProperty("PENDENTE", "N");
					itemOrigEntity.setValueObject((EntityVO) itemOrigVO);
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Inclui as séries da nota/item de origem na nova nota/item.
	 */
	private int incluirSerie(String tipMov, BigDecimal nuNota, BigDecimal sequencia, BigDecimal nuNotaOrig,
			BigDecimal sequenciaOrig, BigDecimal codEmp) throws Exception {
		Collection<?> seriesOrigem = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ?",
						new Object[] { nuNotaOrig, sequenciaOrig }));
		int qtdSeries = 0;
		for (Iterator<?> iterator = seriesOrigem.iterator(); iterator.hasNext();) {
			DynamicVO serVO = (DynamicVO) iterator.next();

			if (MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda")
					&& "B".equals(topFaturaVO.asString("ATUALEST"))) {
				ControleSerieHelper.atualizarReservaPedidoFaturado(nuNotaOrig, sequenciaOrig, nuNota, sequencia,
						serVO.asString("SERIE"));
			}

			DynamicVO newSerVO = ((DynamicVO) (dwfEntityFacade.getDefaultValueObjectInstance("SerieProduto")));
			newSerVO.setProperty("NUNOTA", nuNota);
			newSerVO.setProperty("CODPROD", serVO.getProperty("CODPROD"));
			newSerVO.setProperty("SEQUENCIA", sequencia);
			newSerVO.setProperty("SERIE", serVO.getProperty("SERIE"));
			// Copied series never update stock by themselves.
			newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

			if (paramUtilSmartCard) {
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { serVO.getProperty("CODPROD") });
				// SMARTCARD is copied only for smart-card products whose company stock control
				// type is "E".
				if ("S".equals(prodVO.asString("UTILSMARTCARD")) && "E"
						.equals(ComercialUtils.getTipoControleEstoque(codEmp, prodVO.asBigDecimal("CODPROD")))) {
					newSerVO.setProperty("SMARTCARD", serVO.getProperty("SMARTCARD"));
				}
			}

			dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
			if ("T".equals(tipMov)) {
				// Em transferência, a série é gravada também na sequência negativa.
				newSerVO.setProperty("SEQUENCIA", sequencia.multiply(BigDecimal.valueOf(-1L)));
				dwfEntityFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
			}
			// The return value counts origin series copied, not rows created.
			++qtdSeries;
		}
		return qtdSeries;
	}
}
