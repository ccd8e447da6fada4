package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CentralFinanceiro {
	private boolean paramUsaSimulacaoFormasPagamento;
	private DynamicVO tpvVO;
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade;

	private void ajustarSimulacoes(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// While this session property is TRUE, simulations are neither adjusted nor removed.
			if ((Boolean)JapeSession.getProperty("Cabecalho.selecionando.simulacao.forma.pgto",Boolean.FALSE)) {
				return;
			}
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// A zero note value removes every simulation of the note identified by cabVO, whatever
			// nuNota was passed.
			if (cabVO.asDouble("VLRNOTA") == 0) {
				FinderWrapper toRemove = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
				toRemove.setMaxResults(-1);
				dwfFacade.removeByCriteria(toRemove);
				return;
			}

			FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] { (nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota), null });
			finderSim.setOrderBy("this.PARCELA");
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFSFP WHERE NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", (nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota));
			ResultSet rset = sql.executeQuery();
			// The 128-digit HALF_UP context keeps the intermediate ratios exact enough; values are
			// rounded to cents only when each share is added to a parcel.
			MathContext roundPolicy = new MathContext(128, RoundingMode.HALF_UP);
			BigDecimal indiceEmUso = ComercialUtils.getIndiceSimulacaoFormaPgto((nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota), cabVO.asBigDecimal("CODTIPVENDA"));
			BigDecimal vlrNotaAtualSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
			while (rset.next()) {
				BigDecimal codTipVenda = rset.getBigDecimal(1);
				// The same finder is reused for each sale type by overwriting its second argument.
				// Ordering by PARCELA makes the highest parcel the one that absorbs the remainder.
				finderSim.getValues()[1] = codTipVenda;
				Collection<?> c = dwfFacade.findByDynamicFinder(finderSim);

				// totaliza os valores sem e com juros das parcelas simuladas
				BigDecimal totalSemJuros = BigDecimal.ZERO;
				BigDecimal totalComJuros = BigDecimal.ZERO;
				for (Iterator<?> ite = c.iterator(); ite.hasNext();) {
					PersistentLocalEntity simParcela = (PersistentLocalEntity) ite.next();
					DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
					totalSemJuros = totalSemJuros.add(parcelaVO.asBigDecimal("VALOR"));
					totalComJuros = totalComJuros.add(parcelaVO.asBigDecimal("VALORLIQUIDO"));
				}

				BigDecimal txJuroSim = (totalComJuros.divide(totalSemJuros, roundPolicy));
				BigDecimal difVlrLiquido = null;
				BigDecimal difVlr = null;
				// For the note's own sale type, the VALORLIQUIDO total is brought to VLRNOTA
				// itself, and the VALOR total to VLRNOTA times the index.
				if (codTipVenda.intValue() == cabVO.asInt("CODTIPVENDA")) {
					difVlrLiquido = (cabVO.asBigDecimal("VLRNOTA").subtract(totalComJuros));
					BigDecimal novoValorSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
					difVlr = novoValorSemJuros.subtract(totalSemJuros, roundPolicy);
				} else {
					// For a different sale type, the target without interest is the current note
					// value times the index in use. The difference is then scaled by that group's
					// own ratio. Example: totals 100 and 110 give txJuroSim 1.1, so difVlr 20
					// becomes difVlrLiquido 22.
					difVlr = vlrNotaAtualSemJuros.subtract(totalSemJuros);
					difVlrLiquido = (difVlr.multiply(txJuroSim));
				}

				BigDecimal indice = (txJuroSim.doubleValue() != 0) ? totalSemJuros.divide(totalComJuros, roundPolicy) : BigDecimal.ONE; 
				
				BigDecimal ratearValorSemJuroTot = difVlr;	
				BigDecimal aRatearValorSemJuro = ratearValorSemJuroTot;
				BigDecimal ratearValorComJuroTot = difVlrLiquido;	
				BigDecimal aRatearValorComJuro = ratearValorComJuroTot;

				// rateia a diferença entre as parcelas; a última recebe o saldo restante
				for (Iterator<?> ite = c.iterator(); ite.hasNext();) {
					PersistentLocalEntity simParcela = (PersistentLocalEntity) ite.next();
					DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
					// Every parcel but the last gets its rounded proportional share, and the last
					// gets whatever is left, so the shares always add up to difVlr and
					// difVlrLiquido. Example: 10.00 split over three equal parcels gives 3.33,
					// 3.33 and then 3.34.
					if (ite.hasNext()) {
						BigDecimal pesoSemJuros = parcelaVO.asBigDecimal("VALOR").divide(totalSemJuros, roundPolicy);
						BigDecimal pesoComJuros = parcelaVO.asBigDecimal("VALORLIQUIDO").divide(totalComJuros, roundPolicy);
						BigDecimal rateioSemJuros = BigDecimalUtil.getRounded(ratearValorSemJuroTot.multiply(pesoSemJuros,roundPolicy),2);
						BigDecimal rateioComJuros = BigDecimalUtil.getRounded(ratearValorComJuroTot.multiply(pesoComJuros,roundPolicy),2);

						parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(rateioSemJuros));
						parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(rateioComJuros));

						aRatearValorSemJuro = aRatearValorSemJuro.subtract(rateioSemJuros);
						aRatearValorComJuro = aRatearValorComJuro.subtract(rateioComJuros);
					} else {
						parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(BigDecimalUtil.getRounded(aRatearValorSemJuro,2))); 
						parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(BigDecimalUtil.getRounded(aRatearValorComJuro,2)));
					}
					simParcela.setValueObject((EntityVO) parcelaVO);
				}
			}
		} finally {
			// This runs on every exit, including the early returns, where jdbc is still null.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void checarTotal(boolean recalculaQuandoDiferente) throws Exception {
		// Nothing is checked when the operation type does not update the financial records.
		if (topVO.asInt("ATUALFIN")==0) {
			return;
		}
		
		// Third-party item values are left out of the compared total.
		double vlrNot = cabVO.asDouble("VLRNOTA")-ComercialUtils.getVlrItensTerc(cabVO);
		
		double vendor = cabVO.asDouble("VLRVENDOR");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);

			FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
			parcelasFinder.setFinderArguments(new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
			// Only the first parcel in this order supplies the SEQUENCIA.
			parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
			Collection<?> parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
			DynamicVO parcelaVO = null;
			if (!parcelas.isEmpty()) {
				parcelaVO = (DynamicVO) parcelas.iterator().next();
			}
			BigDecimal seqParcela = BigDecimal.ZERO;
			BigDecimal qtdParcelas = BigDecimal.ZERO;
			if (parcelaVO != null) {
				seqParcela = parcelaVO.asBigDecimalOrZero("SEQUENCIA");
				qtdParcelas = tpvVO.asBigDecimalOrZero("NROPARCELAS");
			}
			boolean temSimulacoes = false;
			if (paramUsaSimulacaoFormasPagamento) {
				// This also matches simulations stored under the lowest NUNOTAORIG that TGFVAR
				// links to this note.
				Collection simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.CODTIPVENDA = ? AND (this.NUNOTA = ? OR this.NUNOTA = (SELECT MIN(NUNOTAORIG) FROM TGFVAR var WHERE var.NUNOTA = ?))", new Object[] { cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA") }));
				if (!simulacoes.isEmpty()) {
					temSimulacoes = true;
				}
			}
			// The simulation query takes no SEQUENCIA parameter, so it is bound only for
			// queTotal.sql.
			queTotal.loadSql(this.getClass(), (temSimulacoes ? "queTotalComSimulacaoPgto.sql" : "queTotal.sql"));
			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			if (!temSimulacoes) {
				queTotal.setNamedParameter("SEQUENCIA", seqParcela);
			}
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();

			double totDesdob = 0;
			double totVendor = 0;

			// Sem linhas no rowset: a nota precisa ter ao menos um título de desdobramento
			if (!navigator.hasNext() && vlrNot > 0 && "N".equals(topVO.asString("PERMFINMENORVLRNOTA")) && !temSimulacoes) {	
				StringBuffer where = new StringBuffer();
				Collection parameters = new ArrayList();
				where.append("this.NUNOTA = ?");
				parameters.add(cabVO.asBigDecimal("NUNOTA"));
				if (BigDecimalUtil.getValueOrZero(codTipTitGnre).intValue() != 0) {
					where.append(" AND (this.DESDOBDUPL IN('M','V','F','K','T') OR this.CODTIPTIT = ?)");
					parameters.add(codTipTitGnre);
				} else {
					where.append(" AND this.DESDOBDUPL IN('M','V','F','K','T')");
				}

				Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where.toString(), parameters.toArray()));
				if (financeiros.isEmpty()) {
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02782", new IllegalStateException("Total do financeiro diferente do total da nota. Não há titulos para a nota " + cabVO.asBigDecimal("NUNOTA")));
				}
			}

			while (navigator.hasNext()) {
				RowSet.Row row = navigator.next();

				totDesdob += row.getDouble("VLRDESDOB");
				// For ORIGEM 'E' with positive embedded interest, both the embedded interest and
				// the embedded fine are left out of the total.
				if ("E".equals(row.getString("ORIGEM")) && (row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0)) {
					totDesdob -= row.getDouble("VLRJUROEMBUT");
					totDesdob -= row.getDouble("VLRMULTAEMBUT");
				}
				String formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");

				// Rows with a formula do not add to the vendor total.
				if (formula == null) {
					totVendor += row.getDouble("VLRVENDOR");
				}

				// When quebra returns true, the current group is closed: its totals are checked
				// and then reset.
				if (quebra(navigator, true, !navigator.hasNext())) {
					if (formula != null) {
						double valorFormula = BigDecimalUtil.getRoundedDouble(avaliaFormula(formula, seqPPG), 2);
						double desdobramento = BigDecimalUtil.getRoundedDouble(totDesdob,2);

						// With a number of installments, only a total below the formula value can
						// raise; a larger one passes.
						if (qtdParcelas.intValue() != 0) {
							if (desdobramento < valorFormula) {
								if ("N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
									throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02786", new IllegalStateException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas e Fórmula)."));
								}
							}
						} else {
							// Without a number of installments, a smaller total passes when
							// PERMFINMENORVLRNOTA is 'S'. Otherwise a gap above 0.02 raises only
							// when both values are non-zero. Example: 100.00 against 100.02
							// passes, but 100.03 raises.
							if (desdobramento!=valorFormula) {
								if (desdobramento<valorFormula && "S".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
									// soh permite menor, caso aceite menor que
									// o total da nota
								} else if (valorFormula != 0 && desdobramento != 0 && Math.abs(desdobramento - valorFormula) > 0.02) {
									throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02785", new IllegalStateException("Parcela calculada pela fórmula não pode ter seu valor alterado."));
								}
							}
						}
					} else {
						if (tpvVO.asInt("NROPARCELAS")!=0) {
							// Only a shortfall of totDesdob raises here. A vendor shortfall on its
							// own passes.
							if (BigDecimalUtil.getRoundedDouble(totVendor,2)<BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2)<BigDecimalUtil.getRoundedDouble(vlrNot, 2)) {
								if (BigDecimalUtil.getRoundedDouble(totDesdob,2)<BigDecimalUtil.getRoundedDouble(vlrNot, 2)) {
									if ("N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
										throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02784", new IllegalArgumentException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas)."));
									}
								}
							}
						} else {
							// Any one-cent difference in the vendor total or the note total
							// raises, unless the note total is smaller and 'S' is set.
							if ((BigDecimalUtil.getRoundedDouble(totVendor,2)!=BigDecimalUtil.getRoundedDouble(vendor, 2)) || (BigDecimalUtil.getRoundedDouble(totDesdob, 2)!=BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
								if (!((BigDecimalUtil.getRoundedDouble(totDesdob,2)<BigDecimalUtil.getRoundedDouble(vlrNot,2)) && "S".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
									throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02783", new IllegalArgumentException("Total do financeiro diferente do total da nota. Total fin: " + BigDecimalUtil.getRoundedDouble(totDesdob,2) + ", Vlr.nota: " + BigDecimalUtil.getRoundedDouble(vlrNot,2)));
								}
							}
						}
					}
					totDesdob = 0;
					totVendor = 0;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}

	public void checarVlrMinimoConta() throws Exception {
		StringBuffer whereTGFFIN = new StringBuffer();
		whereTGFFIN.append("this.NUNOTA = ? ");
		whereTGFFIN.append("AND this.NUNOTA <> 0 ");
		whereTGFFIN.append("AND this.NUFIN > 0 ");
		// Only real titles of the note (NUFIN > 0) outside these DESDOBDUPL kinds are checked.
		whereTGFFIN.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
		FinderWrapper finderTGFFIN = new FinderWrapper("Financeiro", whereTGFFIN.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
		finderTGFFIN.setOrderBy("this.NUFIN");
		Collection financeiros = dwfEntityFacade.findByDynamicFinder(finderTGFFIN);

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTSICTAMin = new NativeSql(jdbcWrapper);

			queTSICTAMin.appendSql("SELECT ");
			queTSICTAMin.appendSql("  C.VLRMINBOLETA, ");
			queTSICTAMin.appendSql("  C.CTAMINBOLETA, ");
			queTSICTAMin.appendSql("  C2.CODBCO ");
			queTSICTAMin.appendSql("FROM TSICTA C ");
			queTSICTAMin.appendSql(", TSICTA C2 ");
			queTSICTAMin.appendSql("WHERE ((C.CODBCO = :CODBCO AND C.CTADEFEMIBOL = 'S') OR ");
			queTSICTAMin.appendSql("       (C.CODCTABCOINT = :CODCTABCOINT)) ");
			queTSICTAMin.appendSql("AND C.CTAMINBOLETA = C2.CODCTABCOINT ");

			for (Iterator<?> ite = financeiros.iterator(); ite.hasNext();) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				// The statement is reused for every title, so its parameters are cleared each
				// time.
				queTSICTAMin.cleanParameters();
				// Without an account, the search uses the bank's default emission account; the
				// criterion that is not in use gets -1.
				if (finVO.asInt("CODCTABCOINT") == 0) {
					queTSICTAMin.setNamedParameter("CODBCO", finVO.getProperty("CODBCO"));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", BigDecimal.valueOf(-1));
				} else {
					queTSICTAMin.setNamedParameter("CODBCO", BigDecimal.valueOf(-1));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", finVO.getProperty("CODCTABCOINT"));
				}
				ResultSet rset = queTSICTAMin.executeQuery();
				// Only the first row is used. A title below the account's minimum moves to the
				// minimum account and that account's bank.
				if (rset.next() && (rset.getDouble("VLRMINBOLETA") > 0) && rset.getInt("CTAMINBOLETA") != 0 && (finVO.asDouble("VLRDESDOB") < rset.getDouble("VLRMINBOLETA"))) {
					finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
					finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CTAMINBOLETA"));
					finEntity.setValueObject((EntityVO) finVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public Timestamp dataBaseVencimento() throws Exception {
		return ComercialUtils.dataBaseVencimento(cabVO);
	}
	
    public void excluiFinanceiro(BigDecimal nuNota) throws Exception {
        excluiFinanceiro(nuNota, false);
    }
}
