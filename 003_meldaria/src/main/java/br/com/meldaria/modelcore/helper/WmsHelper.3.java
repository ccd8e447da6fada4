package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WmsHelper {

	/**
	 * Tracks how much of one original TGWITE line is still unassigned. qtdDisponivel is decreased
	 * as new separations take from it.
	 */
	public static class ItemNotaWms {
		BigDecimal nunota;
		BigDecimal seqNota;
		int qtdDisponivel;
	}

	/**
	 * The Split fields are the part moved to the new task. The others are what remains on the
	 * original item.
	 */
	public static class ItemSplit {
		private int qtdSplitUnPad;
		private int qtdOrigSplit;
		private int qtdDestSplit;
		private int qtdUnPad;
		private int qtdOrig;
		private int qtdDest;
	}

	/**
	 * entity is the original TGWITT row removed once fully moved. itemVO is the source copied into
	 * new items.
	 */
	public static class ItemTarefa {
		double pesoBruto;
		double m3;
		BigDecimal qtdOrigBK;
		BigDecimal qtdVolPad;
		BigDecimal qtdOrig;
		BigDecimal qtdDest;
		BigDecimal nuTarefa;
		int sequencia;
		PersistentLocalEntity entity;
		DynamicVO itemVO;
	}

	/**
	 * Returns MAX(SEQUENCIA)+1 for the task, or 1 when it has no items and MAX yields null. The
	 * session is closed even when the query fails.
	 */
	public static BigDecimal geraProximoSequenciaTgwitt(BigDecimal nuTarefa, EntityFacade dwfEntityFacade)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement pstm = jdbcWrapper
					.getPreparedStatementForSearch("SELECT MAX(SEQUENCIA) FROM TGWITT WHERE NUTAREFA = ?");
			pstm.setBigDecimal(1, nuTarefa);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				BigDecimal seq = rset.getBigDecimal(1);
				if (seq != null) {
					seq = seq.add(BigDecimal.valueOf(1));
					return seq;
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		return BigDecimal.valueOf(1);
	}

	public static void gerarItensSeparacoesNovas(EntityFacade dwfEntityFacade, DynamicVO separacaoOriginalVO,
												 Map<BigDecimal, BigDecimal> separacoesTarefasGeradas) throws Exception, SQLException {
		// An empty map does nothing and leaves the session open.
		if (!separacoesTarefasGeradas.isEmpty()) {
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

			try {
				// The summary must be read before the removals below delete the TGWITE rows it
				// comes from.
				Map<String, ArrayList<ItemNotaWms>> itensNotaWmsAntigoMap = getResumoTGWITE(
						separacaoOriginalVO.asBigDecimal("NUSEPARACAO"), jdbc);
				// Apaga itens de separação antiga
				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ?",
								separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));
				// Apaga notas da separação antiga
				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?",
								separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));
				//Contando Itens da Tarefa Original
				NativeSql buscaQtdItensTarefaOriginalSql = new NativeSql(jdbc);
				buscaQtdItensTarefaOriginalSql.appendSql(" SELECT ");
				buscaQtdItensTarefaOriginalSql.appendSql("   COUNT(1) AS QTDITENS");
				buscaQtdItensTarefaOriginalSql.appendSql(" FROM ");
				buscaQtdItensTarefaOriginalSql.appendSql("   TGWITT ITT ");
				buscaQtdItensTarefaOriginalSql.appendSql(" WHERE ");
				buscaQtdItensTarefaOriginalSql.appendSql("   ITT.NUTAREFA = :NUTAREFA ");

				buscaQtdItensTarefaOriginalSql.setNamedParameter("NUTAREFA",
						separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				ResultSet rsItens = buscaQtdItensTarefaOriginalSql.executeQuery();
				// COUNT always returns one row, so the result of next() is not checked.
				rsItens.next();
				int itensRemanecentes = rsItens.getInt("QTDITENS");

				NativeSql.releaseResources(buscaQtdItensTarefaOriginalSql);

				// Items left on the original task mean the original separation still exists, so it
				// is added to the map and gets its TGWITE and note rows rebuilt. Otherwise its
				// separation, task and executors are removed.
				if (itensRemanecentes > 0) {
					separacoesTarefasGeradas.put(separacaoOriginalVO.asBigDecimal("NUSEPARACAO"),
							separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				} else {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", "this.NUTAREFA = ?",
							separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?",
							separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ?",
							separacaoOriginalVO.asBigDecimal("NUTAREFA")));
				}
				NativeSql itensTarefaSQL = new NativeSql(jdbc);
				// The statement is reused across iterations, with only NUTAREFA changing.
				itensTarefaSQL.setReuseStatements(true);
				itensTarefaSQL.appendSql(" SELECT ");
				itensTarefaSQL.appendSql("   SUM(ITT.QTDVOLPAD) AS QTDVOLPAD ");
				itensTarefaSQL.appendSql("   ,ITT.CODPROD ");
				itensTarefaSQL.appendSql(" \t ,ITT.CONTROLE ");
				itensTarefaSQL.appendSql(" FROM ");
				itensTarefaSQL.appendSql("   TGWITT ITT ");
				itensTarefaSQL.appendSql(" WHERE ");
				itensTarefaSQL.appendSql("   ITT.NUTAREFA = :NUTAREFA ");
				itensTarefaSQL.appendSql(" GROUP BY ITT.CODPROD, ITT.CONTROLE ");

				NativeSql buscaSepNotas = new NativeSql(jdbc);
				buscaSepNotas.setReuseStatements(true);
				buscaSepNotas.appendSql(" SELECT ");
				buscaSepNotas.appendSql("  DISTINCT(ITE.NUNOTA) ");
				buscaSepNotas.appendSql(" FROM");
				buscaSepNotas.appendSql(" \tTGWITE ITE");
				buscaSepNotas.appendSql(" WHERE ");
				buscaSepNotas.appendSql(" \tITE.NUSEPARACAO = :NUSEPARACAO");

				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = separacoesTarefasGeradas.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<BigDecimal, BigDecimal> entrySep = ite.next();
					BigDecimal nuSeparacao = entrySep.getKey();
					BigDecimal nuTarefa = entrySep.getValue();
					itensTarefaSQL.setNamedParameter("NUTAREFA", nuTarefa);
					ResultSet rsItensTarefa = itensTarefaSQL.executeQuery();
					int seqTGWITE = 0;

					while (rsItensTarefa.next()) {
						int qtdVolPad = rsItensTarefa.getInt("QTDVOLPAD");
						BigDecimal codProd = rsItensTarefa.getBigDecimal("CODPROD");
						String controle = rsItensTarefa.getString("CONTROLE");
						ArrayList<ItemNotaWms> itensNotaWmsOriginal = itensNotaWmsAntigoMap
								.get(montaChaveProduto(codProd, controle));

						if (itensNotaWmsOriginal == null || itensNotaWmsOriginal.isEmpty()) {
							// Hit when a product/control in the new task has no unconsumed
							// original quantity left.
							throw new java.lang.IllegalStateException(
									"erro interno: N\u00e3o h\u00e1 mais itens das TGWITE da separa\u00e7\u00e3o original "
											+ separacaoOriginalVO.asInt("NUSEPARACAO") + " para o produto " + codProd);
						}
						Iterator<ItemNotaWms> ite2 = itensNotaWmsOriginal.iterator();
						// Consumes the product's original TGWITE lines in list order. With 10
						// needed and lines of 6 and 8, it creates 6 from the first line and drops
						// it, then creates 4 from the second, which keeps 4 for later separations.
						while (ite2.hasNext() && qtdVolPad > 0) {
							ItemNotaWms itemNotaWms = ite2.next();
							if (itemNotaWms.qtdDisponivel >= qtdVolPad) {
								itemNotaWms.qtdDisponivel -= qtdVolPad;
								criarNovoItemNotaWms(nuSeparacao, qtdVolPad, itemNotaWms.seqNota, seqTGWITE,
										itemNotaWms.nunota, dwfEntityFacade);
								qtdVolPad = 0;
								if (itemNotaWms.qtdDisponivel <= 0) {
									ite2.remove();
								}
							} else {
								criarNovoItemNotaWms(nuSeparacao, itemNotaWms.qtdDisponivel, itemNotaWms.seqNota,
										seqTGWITE, itemNotaWms.nunota, dwfEntityFacade);
								qtdVolPad -= itemNotaWms.qtdDisponivel;
								ite2.remove();
							}
						}
					}
					rsItensTarefa.close();
					buscaSepNotas.setNamedParameter("NUSEPARACAO", nuSeparacao);
					// Runs after the TGWITE rows for this separation were created above, so it
					// finds exactly the notes those rows reference.
					ResultSet rsSepNotas = buscaSepNotas.executeQuery();
					while (rsSepNotas.next()) {
						criarSeparacaoXNotaVo(dwfEntityFacade, nuSeparacao, rsSepNotas.getBigDecimal("NUNOTA"));
					}
					rsSepNotas.close();
				}
			} finally {
				jdbc.closeSession();
			}
		}
	}

	public static void gerarSplitSeparacoes(BigDecimal codEmp, BigDecimal codOrdemCarga, BigDecimal codAreaSep,
											JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		int percMaxOcupacaoAreaSep = MGECoreParameter.getParameterAsInt("wms.perc.max.ocupacao.area.sep");
		NativeSql queBuscaSeqConexao = new NativeSql(jdbc);
		queBuscaSeqConexao.setReuseStatements(true);
		queBuscaSeqConexao.appendSql(" SELECT ");
		queBuscaSeqConexao.appendSql(" \t TDP.SEQUENCIADEP ");
		queBuscaSeqConexao.appendSql(" FROM TGWTDP TDP ");
		queBuscaSeqConexao.appendSql(" WHERE ");
		// Matches only dependencies inside the same task, which mark an item's connection item.
		// SEQUENCIADEP stays zero when none exists.
		queBuscaSeqConexao.appendSql("   TDP.NUTAREFA = TDP.NUTAREFADEP ");
		queBuscaSeqConexao.appendSql("   AND TDP.NUTAREFA = :NUTAREFA ");
		queBuscaSeqConexao.appendSql("   AND TDP.SEQUENCIA = :SEQUENCIA ");

		NativeSql queBuscaAreasSep = new NativeSql(jdbc);
		queBuscaAreasSep.setReuseStatements(true);
		queBuscaAreasSep.loadSql(WmsHelper.class, "queBuscaAreasSep.sql");
		queBuscaAreasSep.setNamedParameter("CODEMP", codEmp);
		queBuscaAreasSep.setNamedParameter("ORDEMCARGA", codOrdemCarga);
		queBuscaAreasSep.setNamedParameter("CODAREASEP", codAreaSep);
		ResultSet rs = queBuscaAreasSep.executeQuery();
		DynamicVO separacaoOriginalVO = null;
		Map<BigDecimal, BigDecimal> separacoesTarefasGeradas = new HashMap<>();
		while (rs.next()) {
			// The parameter is overwritten by each row's area, so later queries use the row's
			// value.
			codAreaSep = rs.getBigDecimal("CODAREASEP");
			double pesoMaxAreaSep = rs.getDouble("PESOMAX");
			double m3MaxAreaSep = rs.getDouble("M3MAX");

			// Areas with no weight and no volume limit are not split.
			if (pesoMaxAreaSep == 0 && m3MaxAreaSep == 0) {
				continue;
			}

			double totalPesoAcumulado = 0.00;
			double totalm3Acumulado = 0.00;
			DynamicVO novaTarefaVO = null;
			DynamicVO novaSeparacaoVO = null;
			BigDecimal nuTarefaOrig = rs.getBigDecimal("NUTAREFA");
			List<ItemTarefa> listItemTarefaAreaSep = getItensTarefaAreaSep(codAreaSep, nuTarefaOrig, jdbc);
			ItemTarefa itemTarefaAtual = null;
			PersistentLocalEntity separacaoEntityAntiga = null;
			PersistentLocalEntity tarefaEntityAntiga = null;
			boolean primeiroItemTarefa = false;

			if (!listItemTarefaAreaSep.isEmpty()) {
				FinderWrapper findSep = new FinderWrapper("Separacao", "this.NUTAREFA = ?",
						new Object[] { nuTarefaOrig });
				// Only the first separation found for the original task is used.
				separacaoEntityAntiga = (PersistentLocalEntity) dwfEntityFacade.findByDynamicFinder(findSep).iterator()
						.next();
				separacaoOriginalVO = (DynamicVO) separacaoEntityAntiga.getValueObject();
				tarefaEntityAntiga = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", nuTarefaOrig);
				DynamicVO tarefaAntigaVO = (DynamicVO) tarefaEntityAntiga.getValueObject();

				// Repeats until every item of this area has been moved to new tasks, either whole
				// or in slices.
				do { // Fatiamento dos itens da tarefa original em novas separações
					boolean removerItemOriginal = false;
					if (itemTarefaAtual == null) {
						itemTarefaAtual = listItemTarefaAreaSep.get(0);
					}
					PersistentLocalEntity itemTarefaConexao = null;
					if (novaSeparacaoVO == null) {
						novaTarefaVO = criarTarefaVo(tarefaAntigaVO, dwfEntityFacade);
						novaSeparacaoVO = criarNovaSeparacaoVo(separacaoOriginalVO,
								novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
						criarExecutanteTarefaVo(novaTarefaVO.asBigDecimal("NUTAREFA"), nuTarefaOrig,
								novaSeparacaoVO.asBigDecimal("NUSEPARACAO"), dwfEntityFacade);
						// Marks the first item of a new separation, so an item too large for an
						// empty separation is still split rather than skipped.
						primeiroItemTarefa = true;
						separacoesTarefasGeradas.put(novaSeparacaoVO.asBigDecimal("NUSEPARACAO"),
								novaTarefaVO.asBigDecimal("NUTAREFA"));
					}
					BigDecimal sequenciaDep = BigDecimal.ZERO;
					queBuscaSeqConexao.setNamedParameter("NUTAREFA", tarefaAntigaVO.asBigDecimal("NUTAREFA"));
					queBuscaSeqConexao.setNamedParameter("SEQUENCIA", itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"));
					ResultSet rsCon = queBuscaSeqConexao.executeQuery();
					// Busca o item de conexão dentro da própria tarefa original
					if (rsCon.next()){
						sequenciaDep = rsCon.getBigDecimal("SEQUENCIADEP");
					}
					rsCon.close();
					// Item excede o peso ou o volume restante da área de separação
					if ((totalPesoAcumulado + itemTarefaAtual.pesoBruto > pesoMaxAreaSep) || (m3MaxAreaSep > 0 && (totalm3Acumulado + itemTarefaAtual.m3) > m3MaxAreaSep))
					{
						// Splitting happens only when this is the first item of a fresh separation
						// or the separation is still under the occupancy percentage. With PESOMAX
						// 1000, 600 already placed and a parameter of 80, 60% < 80 splits the item
						// to fill the gap. With 850 placed, 85% is not below 80, so the whole item
						// waits for the next separation.
						if (primeiroItemTarefa || (pesoMaxAreaSep > 0.0 && (totalPesoAcumulado / pesoMaxAreaSep) * 100.0 < percMaxOcupacaoAreaSep) || (m3MaxAreaSep > 0.0 && (totalm3Acumulado / m3MaxAreaSep) * 100.0 < percMaxOcupacaoAreaSep)) {

							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
									itemTarefaAtual.itemVO.asBigDecimal("CODPROD"));
							String codVolOrig = itemTarefaAtual.itemVO.asString("CODVOLORIG");
							String codVolDest = itemTarefaAtual.itemVO.asString("CODVOLDEST");
							String controle = getControle(itemTarefaAtual.itemVO.asString("CONTROLE"));
							String codVolUnPad = prodVO.asString("CODVOL");
							double pesoUn = prodVO.asDouble("PESOBRUTO");
							double m3Un = prodVO.asDouble("M3");
							// intValue drops any fractional part of the quantity.
							int qtdUnPad = itemTarefaAtual.qtdVolPad.intValue();
							int qtdAjustadaUnPad = getQtdCompletaAreaSep(pesoMaxAreaSep, m3MaxAreaSep, m3Un, pesoUn,
									totalPesoAcumulado, totalm3Acumulado);

							if (qtdAjustadaUnPad > 0) {
								// The fill quantity is capped at what the item still holds.
								if (qtdAjustadaUnPad > qtdUnPad) {
									qtdAjustadaUnPad = qtdUnPad;
								}
								ItemSplit itemSplit = buildItemSplit(prodVO, qtdAjustadaUnPad, qtdUnPad, controle,
										codVolOrig, codVolDest, codVolUnPad);

								// criar itemTarefa
								DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO,
										itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit,
										novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);//Aqui aloca a qtd disponível da região para a tarefa nova

								// atualizar dependencias do itens de tarefa
								// antigo
								// para o item de tarefa novo
								ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);//Mover todas as dependências para o novo item
								if (sequenciaDep.intValue() != 0) {
									itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"), sequenciaDep, dwfEntityFacade);
									if (itemTarefaConexao != null) {
										DynamicVO ittConexaoVOAnt = (DynamicVO) itemTarefaConexao.getValueObject();
										// The connection item is copied with the same split
										// quantities as the item it serves.
										DynamicVO ittConexaoVONovo = criarNovoItemTarefa(ittConexaoVOAnt, itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
										vincularTarefaConexao(dwfEntityFacade, novoItemVO, ittConexaoVONovo);
									}
								}

								// A remainder keeps the item in the list with its quantities,
								// weight and volume recomputed from the unit values. Zero
								// remainder removes the original.
								if (itemSplit.qtdUnPad > 0) {
									itemTarefaAtual.qtdVolPad = BigDecimal.valueOf(itemSplit.qtdUnPad);
									itemTarefaAtual.qtdOrig = BigDecimal.valueOf(itemSplit.qtdOrig);
									itemTarefaAtual.qtdDest = BigDecimal.valueOf(itemSplit.qtdDest);
									itemTarefaAtual.pesoBruto = itemSplit.qtdUnPad * pesoUn;
									itemTarefaAtual.m3 = itemSplit.qtdUnPad * m3Un;
								} else { // Não restaram itens pra atender o
									// volume
									removerItemOriginal = true;
								}
							}
						}

						// The current item is still at the head of the list unless it was fully
						// consumed, so the next pass places its remainder in a brand-new task and
						// separation.
						novaSeparacaoVO = null; // Criar uma nova separação
						totalPesoAcumulado = 0.0;
						totalm3Acumulado = 0.0;
					} else { // Continua utilizando a mesma separação
						totalPesoAcumulado += itemTarefaAtual.pesoBruto;
						totalm3Acumulado += itemTarefaAtual.m3;

						// criar itemTarefa
						DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO,
								itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(),
								itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"),
								dwfEntityFacade);

						// atualizar dependencias do itens de tarefa antigo
						// para
						// o item de tarefa novo
						ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);

						// Atualizar Conexões
						if (sequenciaDep.intValue() != 0) {
							itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"),
									sequenciaDep, dwfEntityFacade);
							if (itemTarefaConexao != null) {
								DynamicVO ittConexaoVO = (DynamicVO) itemTarefaConexao.getValueObject();
								DynamicVO novaIttConexaoVO = criarNovoItemTarefa(ittConexaoVO,
										itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(),
										itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"),
										dwfEntityFacade);

								vincularTarefaConexao(dwfEntityFacade, novoItemVO, novaIttConexaoVO);
							}

						}
						removerItemOriginal = true;
					}
					primeiroItemTarefa = false;
					if (removerItemOriginal) {
						// remover itemTarefaDep
						dwfEntityFacade.removeByCriteria(new FinderWrapper("TarefaDependente",
								"(this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?) OR (this.NUTAREFA = ? AND this.SEQUENCIA = ?)",
								new Object[]{itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"),
										itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"),
										itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"),
										itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA")}));

						// remover itemTarefaOriginal
						itemTarefaAtual.entity.remove();
						itemTarefaAtual = null;
						listItemTarefaAreaSep.remove(0);
						if (itemTarefaConexao != null) {
							itemTarefaConexao.remove();
						}
					}
				} while (!listItemTarefaAreaSep.isEmpty());
			}
		}
		// separacaoOriginalVO holds the separation of the last area that had items. If no area had
		// items, the map is empty, so the callee returns before touching the null value.
		gerarItensSeparacoesNovas(dwfEntityFacade, separacaoOriginalVO, separacoesTarefasGeradas);
		rs.close();
	}

	// Cria a dependência entre o novo item de tarefa e o seu item de conexão
	private static void vincularTarefaConexao(EntityFacade dwfFacade, DynamicVO novoItemVO, DynamicVO ittConexaoVONovo)
			throws Exception {
		DynamicVO depVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TarefaDependente");
		depVO.setProperty("NUTAREFA", novoItemVO.asBigDecimal("NUTAREFA"));
		depVO.setProperty("SEQUENCIA", novoItemVO.asBigDecimal("SEQUENCIA"));
		depVO.setProperty("NUTAREFADEP", ittConexaoVONovo.asBigDecimal("NUTAREFA"));
		depVO.setProperty("SEQUENCIADEP", ittConexaoVONovo.asBigDecimal("SEQUENCIA"));
		// QTDDEP is taken from the new connection item's QTDORIG.
		depVO.setProperty("QTDDEP", ittConexaoVONovo.asBigDecimal("QTDORIG"));
		dwfFacade.createEntity("TarefaDependente", (EntityVO) depVO);
	}

}
