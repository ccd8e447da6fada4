package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResultSetDecorator;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {
	


	/**
	 * 64 significant digits with HALF_UP for quantity and value arithmetic. Money is still rounded
	 * separately to 2 decimals.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Fields copied from the grouping query into a grouped item (see 380).
	 */
	private static final String[] CAMPOS_TOTAL_ITEM = {"VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS", "VLRICMS", "BASESUBSTIT", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO", "BASEISS", "VLRISS"};

	/**
	 * When set, stock validation is bypassed (see 506).
	 */
	private boolean faturarPelaConferencia;



	/**
	 * Per origin sequence: the quantity that was pending when first seen and the quantity invoiced
	 * since.
	 */
	public static class ResumoItemFaturado {
		
		private BigDecimal qtdNotaOrigem = BigDecimal.ZERO;
		private BigDecimal qtdFaturada = BigDecimal.ZERO;

		/**
		 * True only while the pending quantity exceeds what was invoiced. Example: pending 10 and
		 * invoiced 10 give false. The comparison is done in double.
		 */
		public boolean podeTentarFaturar() {
			if (qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue()) {
				return true;
			}
			return false;
		}

		public void addQtdFaturada(BigDecimal qtd) {
			qtdFaturada = qtdFaturada.add(qtd, mathCtx);
		}
	}

	/**
	 * Builds the invoice items from the source rows, one row or a group of rows per item, and
	 * stores them. It then adds kit links, volume, M3 and weight, and applies the note-level
	 * discount to the accumulated totals.
	 */
	private void doIncluirItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception, SQLException, PersistenceException {
		final String tipMov = cabOrigemVO.asString("TIPMOV");
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		DynamicVO itemVO;
		DynamicVO prodVO;
		DynamicVO ipiVO;
		boolean ehTransfICMS = paramTopTransfICMS == cabVO.asInt("CODTIPOPER");
		recalculaFin = false;
		servicosContagem = new HashSet<>();
		produtosContagem = new HashSet<>();
		double total = 0;
		double baseICMS = 0;
		double vlrICMS = 0;
		int antNuNota = 0;
		int antSequencia = 0;
		BigDecimal qtdOri = BigDecimal.ZERO;
		BigDecimal qtdEnt = BigDecimal.ZERO;
		double transfICMS = 0;
		double totTransfICMS = 0;
		String campoQtd = "QTDNEG";
		BigDecimal nuTab = null;
		String nomeContagem = null;
		String keySequenciaFaturada;
		boolean refazerDesconto = false;
		boolean hasControle;
		BigDecimal reducaoDevidoIpiStEmbutido = BigDecimal.ZERO;

		seq = BigDecimal.ZERO;
		totalDescIndenizacao = 0;
		// Per-order mode applies unless transshipping, or always-grouping outside remessa, is in
		// effect; a fiscal coupon always uses it. Invoicing to the recipient forces it on.
		// Otherwise an existing flag is kept, or for TIPMOV C it follows !paramAgruparFatCompra,
		// else paramAceitaProdRepetido.
		if (!((cfg.isFaturarTransbordo()) || ((paramAgruparSempre) && !(cfg.isFaturamentoRemessa()))) || ehCupomFiscal(cabVO)) {
			if (cfg.isFaturarDestinatario()) {
				cfg.setUmaNotaPorPedido(true);
			} else {
				cfg.setUmaNotaPorPedido(cfg.isUmaNotaPorPedido() || ("C".equals(cabVO.asString("TIPMOV")) ? !paramAgruparFatCompra : paramAceitaProdRepetido));
			}
		} else {
			// This property is set before the flag is cleared, because it reads the per-order flag
			// as it was before.
			JapeSession.putProperty("forcar.copia.de.liberacoes.de.limite.tgfcab", paramAgruparSempre && cfg.isUmaNotaPorPedido());
			cfg.setUmaNotaPorPedido(false);
		}
		ResultSet queSomaIteGrupoRset = null;
		boolean isQueSomaIteGrupoAtiva = false;
		boolean queSomaIteEOF = false;
		ResultSetDecorator decorator = new ResultSetDecorator(queSomaIte);
		boolean isExplodindoLote = false;
		
		try {
			// Origin TOPs that reserve stock, with invoicing from stock and no stock-minus-reserve
			// rule, validate against physical stock only. A transfer in company 1 does too. The
			// finally block resets both settings even on failure.
			if (("R".equals(topOrigemVO.asString("ATUALEST")) && (!(paramEstoqueMenosReserva)) && (cfg.isFaturaEmEstoque()))) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else if (("T".equals(cabVO.asString("TIPMOV")) && cabVO.asInt("CODEMP") == 1)) {
				JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
			} else {
				// Reserving origin plus invoicing from stock plus FATEST-RESERV is rejected as a
				// combination.
				if (("R".equals(topOrigemVO.asString("ATUALEST")) && (paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque()))) {
					throw new Exception("Quando faturando pelo estoque não é permitido a TOP de origem reservar e o parâmetro FATEST-RESERV estar ligado.");
				}

				ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
				
			}
			// The decorator is advanced only inside the loop body: on a podeIncluir rejection, on
			// zero quantity, or inside the merge loop. A pass that does not advance (avanca false)
			// repeats the current row.
			while (!queSomaIteEOF) {
				Pair<Boolean, String> podeIncluir = podeIncluir(decorator, totalServicosNota, totalItensNota);
				nomeContagem = podeIncluir.getSecond();
				if (!podeIncluir.getFirst()) {				
					queSomaIteEOF = !decorator.next();
					continue;
				}
				itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
				inicializaItemNota(decorator, itemVO, cabVO);
				keySequenciaFaturada = getKeySequenciaFaturada(decorator);
				// The pending quantity of an origin sequence is recorded only the first time its
				// key is seen. Example: QTDNEG 10, QTDENTREGUE 3 and QTDCONFERIDA 2 give 5. Later
				// passes only add to the invoiced quantity (see 577).
				if (!resumoOrigemRemessa.containsKey(keySequenciaFaturada)) {
					ResumoItemFaturado resumoItem = new ResumoItemFaturado();
					resumoItem.qtdNotaOrigem = decorator.getBigDecimal("QTDNEG").subtract(decorator.getBigDecimal("QTDENTREGUE"), mathCtx).subtract(decorator.getBigDecimal("QTDCONFERIDA"),mathCtx);
					resumoOrigemRemessa.put(keySequenciaFaturada, resumoItem);
				}
				prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.getProperty("CODPROD") });

				if ("A".equals(topFaturaVO.asString("CALCICMS")) || "G".equals(topFaturaVO.asString("CALCICMS"))) {
					zerarIPI(itemVO);
					zeraICMS(itemVO);
				}

				BigDecimal qtdNeg = BigDecimal.ZERO;
				
				boolean temQTDTGFCOI = false; 
				boolean temQTDSEPWMS = false; 
				boolean temQTDESTCONF = false;
				boolean calculouDescontoST = false;
				
				// Optional columns are detected by probing. A SQLException from findColumn just
				// means the column is absent from this query.
				try {
					decorator.findColumn("QTDTGFCOI");
					temQTDTGFCOI = true;
				} catch (SQLException e) {

				}	
				
				try {
					decorator.findColumn("QTDSEPWMS");
					temQTDSEPWMS = true;
				} catch (SQLException e2) { 
					
				}
				
				try {
					decorator.findColumn("QTDESTCONF");
					temQTDESTCONF = true;
				} catch (SQLException e2) { 
					
				}
				
				boolean desembutirIpi = !topOrigemVO.asString("IPIEMBUT").equals(topFaturaVO.asString("IPIEMBUT")) && ImpostosHelpper.temIpiEmbutido(topFaturaVO, cabVO, prodVO);
				
				if (cfg.isUmaNotaPorPedido()) {
					if (cfg.getItensQtdFaturar() != null) {
						// itensQtdFaturar maps NUNOTA to a map of SEQUENCIA to quantity. Every
						// source row's NUNOTA must be present, or the chained get fails.
						qtdNeg = ((Map<BigDecimal, BigDecimal>) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA"))).get(decorator.getBigDecimal("SEQUENCIA"));
					} else {
						qtdNeg = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
					}
					// qtdOri is taken only when a new NUNOTA/SEQUENCIA starts. Repeated passes
					// over the same row keep the first value, so proporcional later scales against
					// the original quantity.
					if ((decorator.getInt("NUNOTA") != antNuNota) || (decorator.getInt("SEQUENCIA") != antSequencia)) {
						if (cfg.getItensQtdFaturar() != null) {
							qtdOri = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd));
						} else {
							qtdOri = qtdNeg;
						}
					}
					antNuNota = decorator.getInt("NUNOTA");
					antSequencia = decorator.getInt("SEQUENCIA");
					
					// When any of QTDTGFCOI, QTDSEPWMS or QTDESTCONF is in the query, that column
					// gives the quantity to invoice directly. Nothing already delivered is
					// subtracted.
					if (temQTDTGFCOI) {
						qtdEnt = BigDecimal.ZERO;
					} else if (temQTDSEPWMS) {
						qtdEnt = BigDecimal.ZERO;						
					} else if (temQTDESTCONF) {
						qtdEnt = BigDecimal.ZERO;					
					} else {
						qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")).add(decorator.getBigDecimal("QTDCONFERIDA"));
					}

					// With a remessa partner and cost mode "Q", ST, IPI, discount and repred are
					// folded into VLRTOT and scaled by INDITENS. All tax and discount fields are
					// then zeroed so nothing is counted twice. Example: 100 + 10 + 5 - 2 - 0 =
					// 113, times INDITENS 1. If VGFCAB has no row, INDITENS stays 0 and VLRTOT
					// becomes 0.
					if (cfg.getCodParcRemessa() != null && ("Q".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
						
						NativeSql sqlCab = new NativeSql(jdbcWrapper);
						sqlCab.appendSql(" SELECT ");
						sqlCab.appendSql(" INDITENS ");
						sqlCab.appendSql(" FROM VGFCAB ");
						sqlCab.appendSql(" WHERE NUNOTA = :NUNOTA ");
						sqlCab.setNamedParameter("NUNOTA", decorator.getBigDecimal("NUNOTA"));
						ResultSet rs = sqlCab.executeQuery();
						double indItens = 0;
						if (rs.next()) {
							indItens = rs.getDouble("INDITENS");
						}
						JdbcUtils.closeResultSet(rs);
						if ((decorator.getDouble("VLRSUBST") != 0) || (decorator.getDouble("VLRIPI") != 0) || itemVO.asDouble("VLRDESC") != 0 || (decorator.getDouble("VLRREPRED") != 0) || (indItens != 1)) {
							itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") + decorator.getDouble("VLRSUBST") + decorator.getDouble("VLRIPI") - itemVO.asDouble("VLRDESC") - decorator.getDouble("VLRREPRED")) * indItens, 2));
							// VLRUNIT is recomputed to 4 decimals only when it no longer matches
							// the total. A zero quantity is skipped to avoid dividing by zero.
							if ((qtdNeg.doubleValue() != 0.0D) && (itemVO.asDouble("VLRTOT") != (itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue()))) {
								itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / qtdNeg.doubleValue(), 4));
							}
						}
						itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
						itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
						itemVO.setProperty("VLRREPRED", BigDecimal.ZERO);
						itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
						itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
						itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
						itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
						itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
						itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
						itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
						itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
						itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
					} else {
						if (("O".equals(topFaturaVO.asString("USARPRECOCUSTO"))) && (!(topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO"))))) {
							throw new Exception("Ainda não há suporte no MeldariaW para buscar preço médio da top de origem.");
						} else if (paramSTEmbut && !ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && decorator.getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((decorator.getDouble("VLRTOT") + decorator.getDouble("VLRSUBST")) / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
						} else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && cabVO.asDymamicVO("Parceiro").asBoolean("RETSTVENDA") && !topOrigemVO.asBoolean("TEMICMS") && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.setAtualizaImpostos(false);
							impostosHelpper.setCalcularTudo(false);
							BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
							final ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido((ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class), desembutirIpi);
							if (valoresSt != null) {
								itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
								itemVO.setProperty("VLRTOT", valoresSt.vlrTot);
								itemVO.setProperty("VLRDESC", valoresSt.vlrDesc);
								reducaoDevidoIpiStEmbutido = reducaoDevidoIpiStEmbutido.add(vlrTotAnterior.subtract(valoresSt.vlrTot));
							}
						} else if (desembutirIpi) {
							ipiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
							// Removes embedded IPI from the unit price. Example: 110 with
							// PERCENTUAL 10 gives 110 / 1.1 = 100. VLRTOT is then rebuilt from the
							// new unit price.
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") / (1 + (ipiVO.asDouble("PERCENTUAL") / 100)), getDecVlrUnit(itemVO, prodVO)));
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
						} else if (ehCupomFiscal(cabVO)) {
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
						} else {
							// VLRTOT is kept at 2 decimals, and VLRUNIT is derived from it when
							// they disagree. Example: total 10.00 for quantity 3 with unit 3.33
							// gives 9.99, so the unit becomes 10 / 3 at the product's decimals.
							itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(decorator.getBigDecimal("VLRTOT"), 2));
							// Corrigir dízimas no valor unitário
							if (BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue() != 0) {
								if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRTOT"), 2) != BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRUNIT") * BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(), 2)) {
									itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(), getDecVlrUnit(itemVO, prodVO)));
								}
							}
						}
					}

					// An explicit quantity to invoice overrides the prices computed above. The
					// unit price comes from the source row and the total is unit times quantity.
					if (cfg.getItensQtdFaturar() != null) {
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(decorator.getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
						itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue(), 2));
					}
				} else {
					// For TIPMOV 1 without the annual break, the group result set from the
					// previous query stays open and is just advanced to its next row instead of
					// being queried again.
					if (!paramQuebraTecAnual && "1".equals(tipMov) && isQueSomaIteGrupoAtiva) {
						isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
					} else {
						queSomaIteGrupo.setNamedParameter("CODPROD", decorator.getBigDecimal("CODPROD"));
						if (!cfg.isFaturarTransbordo()) {
							queSomaIteGrupo.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
							// A blank CONTROLE is bound as a single space, the same form
							// trimControleEstoque yields for no control (compare 469).
							if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
								queSomaIteGrupo.setNamedParameter("CONTROLE", " ");
							} else {
								queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
							}
						}
						if (("1-2".indexOf(cfg.getTipMov()) > -1)) {
							if (paramQuebraTecAnual) {
								queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
								queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asBigDecimal("CONTROLE"));
							} else if (("2".equals(cfg.getTipMov()))) {
								queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
							}
						}
						// PRODUTO_PAI and USOPROD are bound only when both columns exist. If the
						// first probe fails, neither is bound.
						try {
							decorator.findColumn("PRODUTO_PAI");
							decorator.findColumn("USOPROD");
							queSomaIteGrupo.setNamedParameter("PRODUTO_PAI", decorator.getString("PRODUTO_PAI"));
							queSomaIteGrupo.setNamedParameter("USOPROD", decorator.getString("USOPROD"));
						} catch (SQLException e) {
						}
						queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
						// Counts the deposit rows of the group and aborts above 8. The query is
						// run again because the counting loop consumed the result set.
						if (("1-2".indexOf(cfg.getTipMov()) > -1)) {
							// No máximo 8 linhas de depósito podem ser agrupadas
							int itensArmazem = 0;
							while (queSomaIteGrupoRset.next()) {
								if (++itensArmazem > 8) {
									throw new Exception("Limite de itens ( 8 ) atingido. Escolha um número menor de notas de depósito.");
								}
							}
							queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
						}
						isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
					}
					if (!cfg.isFaturarTransbordo() && queSomaIteGrupoRset.getInt("CODVOL") > 1) {
						throw new Exception("Não podemos agrupar produtos com unidades diferentes.");
					}
					if (cfg.getItensQtdFaturar() != null) {
						qtdNeg = ((Map<BigDecimal, BigDecimal>) cfg.getItensQtdFaturar().get(decorator.getBigDecimal("NUNOTA"))).get(decorator.getBigDecimal("SEQUENCIA"));
					} else if (temQTDSEPWMS && isQueSomaIteGrupoAtiva) {
						// A mismatch between the pending and the separated quantity only adds a
						// message. The grouped QTDNEG is still used.
						BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))));
						if (qtdeFaturar.doubleValue() != queSomaIteGrupoRset.getDouble("QTDSEPWMS")) {
							String msg = new StringBuilder("Erro no processo de faturamento com WMS. Produto: ").append(itemVO.asBigDecimal("CODPROD")).append(" Qtde pendente de faturamento: ").append(qtdeFaturar).append(" Qtde separada no WMS: ").append(queSomaIteGrupoRset.getDouble("QTDSEPWMS")).append(". Faturamento ajustado para qtde separada no WMS.").toString();
							mensagens.add(msg);
						}
						qtdNeg = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));		
					} else if (temQTDESTCONF && isQueSomaIteGrupoAtiva) {
						qtdNeg = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
					} else {
						qtdNeg = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")) : BigDecimal.ZERO;
					}
					qtdOri = qtdNeg;
					
					if (producaoOtica) {
						qtdEnt = BigDecimal.ZERO;
					} else if (temQTDSEPWMS) {
						// Makes QTDNEG - qtdEnt equal the separated quantity. Example: QTDNEG 10
						// and QTDSEPWMS 7 give qtdEnt 3, so 7 is invoiced.
						qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS"))) : BigDecimal.ZERO;	
					} else if (temQTDESTCONF) {
						qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDESTCONF"))) : BigDecimal.ZERO;			
					} else {
						qtdEnt = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))) : BigDecimal.ZERO;
					}

					if (isQueSomaIteGrupoAtiva && paramSTEmbut && !ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && queSomaIteGrupoRset.getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((queSomaIteGrupoRset.getDouble("VLRTOT") + queSomaIteGrupoRset.getDouble("VLRSUBST")) / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
					} else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && cabVO.asDymamicVO("Parceiro").asBoolean("RETSTVENDA") && !topOrigemVO.asBoolean("TEMICMS") && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))) {
						ImpostosHelpper impostosHelpper = new ImpostosHelpper();
						impostosHelpper.setAtualizaImpostos(false);
						impostosHelpper.setCalcularTudo(false);
						final ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido((ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class), desembutirIpi);
						if (valoresSt != null) {
							itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
							itemVO.setProperty("VLRTOT", valoresSt.vlrTot);
							itemVO.setProperty("VLRDESC", valoresSt.vlrDesc);
							calculouDescontoST = true;
						}
					} else if (desembutirIpi) {
						try {
							ipiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
							double vlrUnitSomaIte = (isQueSomaIteGrupoAtiva ? queSomaIteGrupoRset.getDouble("VLRUNIT") : 0D);
							itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitSomaIte / (1 + (ipiVO.asDouble("PERCENTUAL") / 100)), getDecVlrUnit(itemVO, prodVO)));
						} catch (FinderException e) {
						}
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
					} else {
						// The total comes from the group rounded to 2 decimals, and the unit price
						// is derived when unit times quantity disagrees. Unless
						// paramVlrTotalEhPrioridade is set, the total is then rebuilt from that
						// unit price and may move by cents.
						BigDecimal vlrTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")), 2);
						BigDecimal vlrUnitario = itemVO.asBigDecimalOrZero("VLRUNIT");
						if (qtdNeg.doubleValue() != 0.0D) {
							if (vlrTotal.compareTo(BigDecimalUtil.getRounded(vlrUnitario.multiply(qtdNeg, mathCtx), 2)) != 0) {
								vlrUnitario = BigDecimalUtil.getRounded(vlrTotal.divide(qtdNeg, mathCtx), getDecVlrUnit(itemVO, prodVO));
							}
						}
						if (!paramVlrTotalEhPrioridade) {
							vlrTotal = getVlrTotal(cabVO, qtdNeg, vlrUnitario);
						}
						itemVO.setProperty("VLRUNIT", vlrUnitario);
						itemVO.setProperty("VLRTOT", vlrTotal);
					}
					
					// The tax and discount totals of the group are copied field by field. This is
					// skipped when the ST discount was just computed, so its VLRDESC is not
					// overwritten.
					if (!calculouDescontoST) {
						for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
							itemVO.setProperty(CAMPOS_TOTAL_ITEM[i], (isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal(CAMPOS_TOTAL_ITEM[i])) : BigDecimal.ZERO));
						}
					}
				}
				
				// The final QTDNEG for per-order WMS: Notex notes take the pending quantity.
				// Otherwise the separated quantity is used when the product, and its location if
				// locations are in use, uses WMS and something was separated.
				if (temQTDSEPWMS && cfg.isUmaNotaPorPedido()) {
					BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDNEG")).subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA"))));
					//Validação das notas para não obter a qtd fisc do WMS
					if (NotexUtils.temNotex(cabVO)) {
						itemVO.setProperty("QTDNEG", qtdeFaturar);
					}else {
						boolean validarQtdWMS = prodVO.asBoolean("UTILIZAWMS");
						if (paramUtilizaLocal && (itemVO.asInt("CODLOCALORIG") > 0) && validarQtdWMS) {
							DynamicVO localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemVO.asBigDecimal("CODLOCALORIG"));
							validarQtdWMS = localVO.asBoolean("UTILIZAWMS");
						}
						BigDecimal qtdSepWMS = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDSEPWMS"));
						if (validarQtdWMS && qtdSepWMS.doubleValue() > 0) {
							if (qtdeFaturar.doubleValue() != decorator.getDouble("QTDSEPWMS")) {
								String msg = new StringBuilder("Erro no processo de faturamento com WMS. Produto: ").append(decorator.getLong("CODPROD")).append(" Qtde pendente de faturamento: ").append(qtdeFaturar).append(" Qtde separada no WMS: ").append(decorator.getDouble("QTDSEPWMS")).append(". Faturamento ajustado para qtde separada no WMS.").toString();
								mensagens.add(msg);
							}
							itemVO.setProperty("QTDNEG", qtdSepWMS);
						}else {
							itemVO.setProperty("QTDNEG", qtdeFaturar);
						}
					}	
				} else if (temQTDESTCONF && cfg.isUmaNotaPorPedido()) {
					BigDecimal qtdEstConf = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDESTCONF"));
					// A zero QTDESTCONF leaves the quantity set earlier unchanged.
					if(qtdEstConf.compareTo(BigDecimal.ZERO) != 0) {
							itemVO.setProperty("QTDNEG", qtdEstConf);
					}
				}else if (temQTDTGFCOI) {
					itemVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDTGFCOI")));
				} else if (cfg.getItensQtdFaturar() != null) {
					itemVO.setProperty("QTDNEG", qtdNeg);
				} else {
					// During lot explosion qtdNeg already holds the remainder for the row, so
					// qtdEnt is not subtracted a second time.
					itemVO.setProperty("QTDNEG", isExplodindoLote ? qtdNeg : qtdNeg.subtract(qtdEnt));
				}
				// Reset right after use, so the flag only affects the single repeat pass over the
				// same row.
				isExplodindoLote = false;
				// Price recalculation is skipped for transshipping, for the two gift TOPs with
				// ATUALPRECOFAT, and for cost-price handling. Those cases take an intercompany,
				// table or cost price instead.
				if (!cfg.isFaturarTransbordo() && !(((topFaturaVO.asInt("CODTIPOPER") == paramTopBrinde) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))) && !(((topFaturaVO.asInt("CODTIPOPER") == paramTopBrindeNF) && ("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))))) && (!tratarPrecoCusto(topOrigemVO))) {
					// Recalculates when the validity parameter is off, when the origin has no
					// DTVAL, or when DTVAL is before the new DTNEG.
					if (("S".equals(topFaturaVO.asString("ATUALPRECOFAT"))) && ((!(paramDtValRecalcPreco)) || (cabOrigemVO.getProperty("DTVAL") == null) || (cabOrigemVO.asTimestamp("DTVAL").getTime() < cabVO.asTimestamp("DTNEG").getTime()))) {
						refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
					} else if (("D".equals(topOrigemVO.asString("USARPRECOCUSTO"))) && ("P".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
						refazerDesconto = recalcularPreco(cabVO, itemVO, cabOrigemVO, topFaturaVO);
					}
				} else {
					BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
					BigDecimal vlrUnit;
					if (cfg.isInterCompany()) {
						if (BigDecimalUtil.getValueOrZero(cfg.getCodTabPrecoInterCompany()).intValue() != 0) {
							vlrUnit = getPrecoTabelaIntercompany(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), cabVO.asTimestamp("DTNEG"));
						} else {
							vlrUnit = getPrecoMedioVenda(itemVO.asBigDecimal("CODPROD"), notasSelecao);
						}
					} else {
						if ("P".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
							nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"));
							if (nuTab == null) {
								vlrUnit = BigDecimal.ZERO;
							} else {
								vlrUnit = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemVO.asString("CONTROLE")));
							}
						} else {
							vlrUnit = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPrecoCusto(topFaturaVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"), cabVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
						}
					}
					// A zero price aborts unless the header accepts a zero unit value. A price
					// change with a nonzero PERCDESC makes the discount be redone later.
					if ((vlrUnit.doubleValue() == 0.0D) && !(ComercialUtils.aceitaVlrUnitZero(cabVO))) {
						throw new Exception(new StringBuilder("Preço de venda não pode ser zero. Produto: ").append(itemVO.asBigDecimal("CODPROD")).toString());
					}
					if (antVlrUnit.doubleValue() != vlrUnit.doubleValue()) {
						itemVO.setProperty("VLRUNIT", vlrUnit);
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
						itemVO.setProperty("VLRCUS", vlrUnit);
						if (itemVO.asDouble("PERCDESC") != 0.0D) {
							refazerDesconto = true;
						}
					}
				}
				if ("S".equals(topFaturaVO.asString("SOLCOMPRA"))) {
					itemVO.setProperty("SOLCOMPRA", "S");
				}
				boolean avanca = true;
				ultimaDtValidade = null;
				boolean alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(topOrigemVO.asString("STATUSBAIXAEST"), topFaturaVO.asString("STATUSBAIXAEST"));
				String novoStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topFaturaVO.asString("STATUSBAIXAEST")) : null;
				// Automatic lots are validated only for lot-controlled products that leave stock,
				// or that leave reserved stock under the stock-minus-reserve rule.
				boolean validarLote = paramLoteAutomatico && (itemVO.asInt("ATUALESTOQUE") == -1 || (paramEstoqueMenosReserva && "S".equals(itemVO.asString("RESERVA")) && !("N".equals(topFaturaVO.asString("VALEST"))) && itemVO.asInt("ATUALESTOQUE") == 1)) && "L".equals(prodVO.asString("TIPCONTEST"));
				hasControle = !(" ".equals(ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE"))));
				if (validarLote && (hasControle)) {
					validarLoteVencido(itemVO);
				}
				boolean adiarAtualEstoque = itemVO.asInt("ATUALESTOQUE") == 0 && "S".equals(topFaturaVO.asString("ADIARATUALEST"));
				boolean controlePorLote = "L".equals(prodVO.asString("TIPCONTEST"));
				// Conference lots cannot feed a TOP that delays the stock update when the item has
				// no control yet.
				if (controlePorLote && (!hasControle) && isLoteDaConferencia() && adiarAtualEstoque) {
					DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
					throw new Exception(new StringBuilder().append("Não é posível faturar para uma TOP que adia atualização do estoque quando a Conferência aponta os lotes. \n").append("[Top: ").append(topFaturaVO.asBigDecimal("CODTIPOPER").toString()).append(" - ").append(topFaturaVO.asString("DESCROPER").toString()).append(", ").append("Configuração da conferência: ").append(configConferenciaVO.asBigDecimal("NUCCO").toString()).append(" - ").append(configConferenciaVO.asString("DESCRICAO")).append("].").toString());
				}
				// A false return from atualizaControle means the row was only partly used by one
				// lot. The decorator is then not advanced, so the outer loop visits the same row
				// again for the next lot, with isExplodindoLote set.
				if (validarLote && (!hasControle)) {
					avanca = atualizaControle(campoQtd, itemVO, decorator, cabVO);
					isExplodindoLote = !avanca;
				} else if (("S".equals(decorator.getString("RESERVA"))) && (!("N".equals(topOrigemVO.asString("VALEST"))))) {
					if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
						itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
					} else if (!(paramEstoqueMenosReserva) && (cfg.isFaturaEmEstoque())) {
						ComercialUtils.ResultadoValidaEstoque rve = ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), itemVO.asString("STATUSLOTE"));
						if (!("N".equals(rve.valEst))) {
							// No stock sets the quantity to 0 and counts the item as ignored. Less
							// stock than needed lowers the quantity and counts it as partial.
							if (rve.qtdEst.doubleValue() <= 0.0D) {
								itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
								qtdItensIgnoradosFaltaEstoque++;
							} else if (rve.qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
								itemVO.setProperty("QTDNEG", rve.qtdEst);
								qtdItensParciaisFaltaEstoque++;
							}
						}
					} else {
						if (alterouStatusLote) {
							EstoqueHelpper.validarStatusLote(itemVO, novoStatusLote);
						}						
					}
				} else if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
					itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
				} else {
					String valEst = null;
					BigDecimal qtdEst = BigDecimal.ZERO;
					// Invoicing by WMS stock, by conference, or with validation off bypasses stock
					// checks through valEst "N".
					if (faturaPeloEstWMS || faturarPelaConferencia || cfg.isIgnorarValidacaoEstoque()) {
						valEst = "N";
					} else {
						avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);
						ComercialUtils.ResultadoValidaEstoque rve = validaEstoque(itemVO, cabVO);
						valEst = rve.valEst;
						qtdEst = rve.qtdEst;
					}
					// For a full purchase return (TIPMOV E), validation "A" is not applied.
					if ("A".equals(valEst) && paramDevolverCompraCompleta && "E".equals(cabVO.asString("TIPMOV"))) {
						valEst = "N";
					}
					if (!("N".equals(valEst)) && cfg.isFaturaEmEstoque() && qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
						if (qtdEst.doubleValue() <= 0.0D) {
							itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
							qtdItensIgnoradosFaltaEstoque++;
						} else {
							itemVO.setProperty("QTDNEG", qtdEst);
							qtdItensParciaisFaltaEstoque++;
						}

						if ("E".equals(cabVO.asString("TIPMOV"))) {
							mensagens.add(new StringBuilder("Estamos ajustando a qtd da devolução para a qtd em estoque. Cód.Produto: ").append(itemVO.asBigDecimal("CODPROD")).toString());
						}
					}
				}
				avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, decorator, avanca);
				// An indemnity item whose discount equals its whole total moves that discount into
				// totalDescIndenizacao. Line 556 then keeps it even with no quantity.
				if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC") && itemVO.asDouble("VLRDESC") != 0) {
					totalDescIndenizacao += Math.abs(itemVO.asDouble("VLRDESC"));
					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
				} else {
					// When the quantity changed, VLRTOT is rebuilt. USOPROD D items keep their
					// total unless paramConfKitInd is set.
					if (("D".equals(itemVO.asString("USOPROD"))) || !(itemVO.asDouble("QTDNEG") != qtdOri.doubleValue())) {
						if (paramConfKitInd && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("QTDNEG") != qtdOri.doubleValue()) {
							itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
						}
					} else {
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					}
				}

				if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topFaturaVO)) {
					ComercialUtils.validarCasasDecimaisPreVendaDAV(itemVO);

					if (!(isVolumeAlternativo(itemVO, prodVO))) {
						itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG"), prodVO.asInt("DECQTD")));
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
					}
				}

				qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
				// A zero or negative quantity drops the item. It leaves the count, the origin item
				// is marked not pending when items should not stay pending, and the row is
				// advanced.
				if ((qtdNeg.doubleValue() <= 0) && !(paramDescIndenizacao && ("D".equals(itemVO.asString("USOPROD"))))) {
					descontarContado(nomeContagem, decorator.getString("USOPROD"));
					if (!(cfg.isDeixarItemPendente()) && (cfg.isFaturaEmEstoque())) {
						PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA") });
						DynamicVO itemUpdVO = (DynamicVO) itemEntity.getValueObject();
						itemUpdVO.setProperty("PENDENTE", "N");
						recalcularValoresEmMoeda(itemUpdVO);
						itemEntity.setValueObject((EntityVO) itemUpdVO);
						itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA") });
					}
					queSomaIteEOF = !decorator.next();
				} else {
					// Values are scaled from the original to the invoiced quantity.
					if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
						proporcional(itemVO, qtdOri, qtdNeg);
					}
					if (refazerDesconto) {
						refazVlrDesc(itemVO, prodVO);
					}

					arrumarCSTIPI(cabVO.asString("TIPMOV"), itemVO, cabVO);
					// Present for every key, because it is put at 136 before any row reaches here.
					ResumoItemFaturado resumoItem = resumoOrigemRemessa.get(keySequenciaFaturada);
					resumoItem.addQtdFaturada(qtdNeg);

					PersistentLocalEntity itemEntity = null;
					if (itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
						itemVO.setProperty("M3", itemVO.asBigDecimal("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
						if (transfVendaCompra && paramUtilizaLocal) {
							itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
						}
					} else {
						DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
						if (volAltVO != null) {
							BigDecimal vlrDigitado = BigDecimalUtil.getRounded(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO), UnidadeProdutoUtils.getDecimaisVOA());
							itemVO.setProperty("M3", vlrDigitado.multiply(volAltVO.asBigDecimalOrZero("M3")));
						}
						if (cfg.isFaturarTransbordo()) {
							itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalItem());
						} else {
							if (transfVendaCompra && paramUtilizaLocal) {
								itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
							}
						}
						if (StringUtils.getEmptyAsNull(paramCodVolProibido) != null) {
							try {
								DynamicVO cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });
								if (StringUtils.getEmptyAsNull(cplParcVO.asString("CODVOLFAT")) != null) {
									DynamicVO volFatVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), cplParcVO.asString("CODVOLFAT"), itemVO.asString("CONTROLE"));
									if ((volFatVO != null) && !(cplParcVO.asString("CODVOLFAT").equals(itemVO.asString("CODVOL")))) {
										itemVO.setProperty("CODVOL", cplParcVO.asString("CODVOLFAT"));
									}
								}
							} catch (FinderException e) {
								//Nao tem tratamento.
							}
						}
						itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						itemVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					}
					// Any existing item with the same key is removed before creation. A
					// FinderException only means there was none.
					try {
						itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
						itemEntity.remove();
					} catch (FinderException e3) {
					}
					recalcularValoresEmMoeda(itemVO);

					itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
					// Reloaded so the totals below use the stored values.
					itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
					if (ehTransfICMS) {
						// campoQtd is QTDNEG here, so each term equals VLRICMS. QTDNEG is positive
						// on this path.
						transfICMS += itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRICMS") / itemVO.asDouble(campoQtd);
						totTransfICMS += itemVO.asDouble("VLRICMS");
					}
					// USOPROD D items stay out of the note totals.
					if (!("D".equals(itemVO.asString("USOPROD")))) {
						total += itemVO.asDouble("VLRTOT") + itemVO.asDouble("VLRIPI") - itemVO.asDouble("VLRDESC") - itemVO.asDouble("VLRREPRED");
						if (topFaturaVO.asBoolean("SOMASUBST")) {
							total += itemVO.asDouble("VLRSUBST");
						}
						baseICMS += itemVO.asDouble("BASEICMS");
						vlrICMS += itemVO.asDouble("VLRICMS");
					}
					long codProd = decorator.getLong("CODPROD");
					int codLocal = decorator.getInt("CODLOCALORIG");
					String controle = ComercialUtils.trimControleEstoque(decorator.getString("CONTROLE"));
					boolean temProdutoPai = false;
					try {
						decorator.findColumn("PRODUTO_PAI");
						temProdutoPai = true;
					} catch (SQLException e) {

					}
					// "*" means no parent product, so the parent does not limit merging.
					String chaveProdutoPai;
					if (temProdutoPai) {
						chaveProdutoPai = decorator.getString("PRODUTO_PAI");
						if (StringUtils.isEmpty(chaveProdutoPai)) {
							chaveProdutoPai = "*";
						}
					} else {
						chaveProdutoPai = "*";
					}
					// Merges every following source row that belongs to the same invoice item:
					// same parent product (or any, when the key is "*"), same product, same origin
					// location unless transshipping, and same control. For TIPMOV 1 or 2 it also
					// needs the same control and the same unit price after rounding. Each merged
					// row is linked to the new item through incluiVarSer with its own qtdEnt.
					while ((!queSomaIteEOF) && ("*".equals(chaveProdutoPai) || (StringUtils.getNullAsEmpty(chaveProdutoPai).equals(decorator.getString("PRODUTO_PAI")))) && (codProd == decorator.getLong("CODPROD")) && ((cfg.isFaturarTransbordo()) || (codLocal == decorator.getInt("CODLOCALORIG"))) && ((controle.equals(ComercialUtils.trimControleEstoque(decorator.getString("CONTROLE")))) || !(itemVO.asLong("CODPROD") == decorator.getLong("CODPROD"))) && (("1-2".indexOf(tipMov)) < 0 || (("1-2".indexOf(tipMov) >= 0) && (ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")).equals(ComercialUtils.trimControleEstoque(decorator.getString("CONTROLE")))) && (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)) == BigDecimalUtil.getRoundedDouble(decorator.getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)))))) {						
						// qtdEnt is the share of the item quantity taken from this source row. In
						// per-order mode it is the whole item quantity. Otherwise it is the row's
						// pending quantity, capped at what is still left. Example: qtdNeg 12 and a
						// row pending 8 give qtdEnt 8, leaving 4; a next row pending 6 under a
						// stock cap gets 4.
						if (cfg.isUmaNotaPorPedido()) {
							if (!temQTDTGFCOI && !producaoOtica) {
								qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
							} else {
								qtdEnt = BigDecimal.ZERO;
							}
						} else if (producaoOtica) {
							qtdEnt = BigDecimal.ZERO;				
						} else {
							qtdEnt = BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd)).subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDENTREGUE"))).subtract(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal("QTDCONFERIDA")));
							if (Math.abs(decorator.getDouble("QTDENTREGUE")) > Math.abs(BigDecimalUtil.getValueOrZero(decorator.getBigDecimal(campoQtd)).doubleValue())) {
								qtdEnt = qtdNeg;
							}
							if (((cfg.isFaturaEmEstoque() || temQTDSEPWMS  || temQTDESTCONF)) && (qtdEnt.doubleValue() > qtdNeg.doubleValue())) {													
								qtdEnt = qtdNeg;
							}

						}
						// What remains of qtdNeg is what later merged rows can still take.
						qtdNeg = qtdNeg.subtract(qtdEnt);
						incluiVarSer(cabVO, itemVO, decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA"), qtdEnt, !("N".equals(decorator.getString("FATURAR"))), false);
						if (!"T".equals(topOrigemVO.asString("TIPMOV")) && "E".equals(prodVO.asString("TIPCONTEST"))) {
							if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
								DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
								if (("D-E".indexOf(cabVO.asString("TIPMOV")) == -1) && (("E-B".indexOf(newTopVO.asString("ATUALEST"))) > -1)) {
									int qtdSerInc = incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA"));
									if (qtdSerInc == 0) {
										dwfEntityFacade.getDAOInstance("ItemNota").populateDeattachedValueObject(itemVO, null, true, false, false);
										NumeroSerieGlobalHelper.ajustarSeries(itemVO, serieEspecifica);
									}
								}
							} else {
								incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), decorator.getBigDecimal("NUNOTA"), decorator.getBigDecimal("SEQUENCIA"));
							}
						}
						// For TIPMOV 1 each item takes exactly one source row.
						if ("1".equals(tipMov)) {
							queSomaIteEOF = !decorator.next();
							break;
						}
						if (avanca) {
							queSomaIteEOF = !decorator.next();
						}
						if (cfg.isUmaNotaPorPedido() && paramLoteAutomatico && (ultimaDtValidade != null)) {
							atualizaDtValidade(itemVO);
						}
						// Per-order mode, or a row not yet finished, also ends merging after one
						// row.
						if (cfg.isUmaNotaPorPedido() || !(avanca)) {
							break;
						}
					}
					boolean atualizouItem = false;
					// When the status is X, the pending item at sequence seq takes the header
					// status. Its ATUALESTOQUE follows ATUALEST: B gives -1, R or E gives 1,
					// otherwise 0.
					if ("X".equals(statusNota)) {
						Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? and this.STATUSNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), seq, "P" }));
						if (!(itensPendentes.isEmpty())) {
							PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) itensPendentes.iterator().next();
							DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
							itemUpdVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
							if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
								itemUpdVO.setProperty("ATUALESTOQUE", topFaturaVO.getProperty("ATUALESTMP"));
							} else if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
								itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
							} else if (("R".equals(topFaturaVO.asString("ATUALEST"))) || ("E".equals(topFaturaVO.asString("ATUALEST")))) {
								itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ONE);
							} else {
								itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
							}
							recalcularValoresEmMoeda(itemUpdVO);
							itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
							atualizouItem = true;
						}
					}
					if (!(atualizouItem)) {						
						itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
					}
				}
				if ((("V".equals(cabVO.asString("TIPMOV"))) && paramUsaDescontoEspecialParceiro)) {
					DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
					BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
					if (percDescEspecial.doubleValue() != 0) {
						PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
						itemVO = (DynamicVO) persistentItemNota.getValueObject();
						BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
						BigDecimal oldVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));
						// The percentage becomes a fraction rounded to 2 decimals. Example: 5
						// gives 0.05, so a unit price of 20.00 is lowered by 1.00 to 19.00; 12.5
						// gives 0.125, which rounds to 0.13.
						percDescEspecial = BigDecimalUtil.getRounded(percDescEspecial.divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
						BigDecimal vlrDescEspecial = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescEspecial, mathCtx), 2);
						itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit.subtract(vlrDescEspecial), getDecVlrUnit(itemVO, prodVO)));
						itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
						refazVlrDesc(itemVO, prodVO);
						BigDecimal newVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));
						recalcularValoresEmMoeda(itemVO);
						persistentItemNota.setValueObject((EntityVO) itemVO);
						if (vlrOutrosDescontosEspeciais == null) {
							vlrOutrosDescontosEspeciais = BigDecimal.ZERO;
						}
						// Collects the net total lost to the partner discount. The field stays
						// null until the first such discount.
						vlrOutrosDescontosEspeciais = vlrOutrosDescontosEspeciais.add(oldVlrTotLiq.subtract(newVlrTotLiq));
					}
				}

				distribuiValorSTAoFaturar(topOrigemVO, cabVO, prodVO, itemVO);
			}
			lotesConferencia = null;
			NativeSql sql = new NativeSql(jdbcWrapper);
			// Creates the link rows returned by queInsVARKit.sql for this note.
			sql.loadSql(CentralFaturamento.class, "queInsVARKit.sql");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet varRset = sql.executeQuery();
			while (varRset.next()) {
				DynamicVO varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				varVO.setProperty("NUNOTA", varRset.getBigDecimal("NUNOTA"));
				varVO.setProperty("SEQUENCIA", varRset.getBigDecimal("SEQUENCIA"));
				varVO.setProperty("NUNOTAORIG", varRset.getBigDecimal("NUNOTAORIG"));
				varVO.setProperty("SEQUENCIAORIG", varRset.getBigDecimal("SEQUENCIAORIG"));
				varVO.setProperty("QTDATENDIDA", varRset.getBigDecimal("QTDATENDIDA"));
				varVO.setProperty("CUSATEND", varRset.getBigDecimal("CUSATEND"));
				varVO.setProperty("ORDEMPROD", varRset.getBigDecimal("ORDEMPROD"));
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
			}

			if (paramEditMPSomaApenasKit && !paramConfKitInd) {
				somarPrecoMP(cabVO.asBigDecimal("NUNOTA"));
			}

			if (!paramPreservaQtdVol) {
				BigDecimal qtdVol = ComercialUtils.getQtdVol(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade, jdbcWrapper);
				// QTDVOL is rounded to a whole number, with Math.round rounding halves up: 2.5
				// becomes 3.
				cabVO.setProperty("QTDVOL", BigDecimal.valueOf(Math.round(qtdVol.doubleValue())));
			}
			if (paramSomaPesoMetroCubico) {
				NativeSql sqlVol = new NativeSql(jdbcWrapper);
				sqlVol.appendSql(" SELECT ");
				sqlVol.appendSql(" SUM(C.M3) AS SOMAM3, ");
				sqlVol.appendSql(" SUM(C.PESOBRUTO) AS SOMAPESO ");
				sqlVol.appendSql(" FROM TGFCAB C ");
				sqlVol.appendSql(" WHERE ");
				// M3 and gross weight are summed over the origin headers linked to this note
				// through TGFVAR.
				sqlVol.appendSql(" EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA) ");
				sqlVol.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rs = sqlVol.executeQuery();
				if (rs.next()) {
					cabVO.setProperty("M3", rs.getBigDecimal("SOMAM3"));
					cabVO.setProperty("PESOBRUTO", rs.getBigDecimal("SOMAPESO"));
				}
			}
			calcularDescPeDaNota(cabVO, total, baseICMS, vlrICMS, transfICMS, reducaoDevidoIpiStEmbutido);
		} finally {
			JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "N");
			ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
		}
	}
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private JdbcWrapper jdbcWrapper;

	private String paramCodVolProibido;

	/**
	 * An immutable pair. podeIncluir returns whether a row may be included together with the count
	 * name.
	 */
	public static class Pair<F, S> {
		
		private F first;
		private S second;

		public Pair(F first, S second) {
			this.first = first;
			this.second = second;
		}

		public F getFirst() {
			return first;
		}

		public S getSecond() {
			return second;
		}
	}
	
	private Collection<String> mensagens;

	private Collection<String> produtosContagem;

	private Collection<String> servicosContagem;

	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;

	private DynamicVO topFaturaVO;

	private boolean paramAceitaProdRepetido;

	private boolean paramAgruparFatCompra;

	private boolean paramAgruparSempre;

	private boolean paramDescIndenizacao;

	private boolean paramDtValRecalcPreco;

	private boolean paramEditMPSomaApenasKit;

	private boolean paramConfKitInd;

	private boolean paramEstoqueMenosReserva;

	private boolean paramLoteAutomatico;

	private boolean paramPreservaQtdVol;

	private boolean paramSomaPesoMetroCubico;

	private boolean paramQuebraTecAnual;

	private boolean paramSTEmbut;

	private boolean paramUtilizaLocal;

	private boolean paramDevolverCompraCompleta;

	private int paramTopBrinde;

	private int paramTopBrindeNF;

	private int paramTopTransfICMS;

	/**
	 * Reset at the start of each doIncluirItens call.
	 */
	private double totalDescIndenizacao;

	private boolean producaoOtica = false;

	private boolean recalculaFin;

	private Timestamp ultimaDtValidade;

	private boolean transfVendaCompra;
	
	private BigDecimal seq;
	
	/**
	 * Must be created before doIncluirItens runs. It is keyed by getKeySequenciaFaturada.
	 */
	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
	
	private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;

	/**
	 * These counters are never reset in doIncluirItens, so they accumulate across calls.
	 */
	private int qtdItensIgnoradosFaltaEstoque;
	private int qtdItensParciaisFaltaEstoque;
	
	private String statusNota;

	private boolean faturaPeloEstWMS;
	
	private boolean paramVlrTotalEhPrioridade;

	private boolean paramUsaDescontoEspecialParceiro;

	private BigDecimal vlrOutrosDescontosEspeciais;
	
	private String serieEspecifica;

}
