package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.processors.ModelInstanceFunctions;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro {

	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private boolean paramAvisarClienteCredito;
	private boolean paramAvisarFornecDebito;
	private Map financeirosExcluidos;
	private boolean paramUsaProcFormulaPPG;
	private AvaliadorFormula avaliadorParcela;
	private ModelInstanceFunctions functions;
	
	/**
	 * Returns the formula value rounded to 2 decimals; an empty formula gives 0.
	 */
	private double avaliaFormula(String formula, int seqPPG) throws Exception {

        double result = 0d;

        if (!StringUtils.isEmpty(formula)) {

			// The procedure takes precedence when enabled. A null result falls through to the
			// built-in names and expression evaluation.
			if (paramUsaProcFormulaPPG && seqPPG > 0) {
				Double procResult = chamaProcedureFormulaPPG(seqPPG);
				if (procResult != null) {
					return procResult;
				}
			}

			if ("CHEQUE".equals(formula)) {
				result = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLROUTROS");
			} else if ("TROCO".equals(formula)) {
				result = cabVO.asDouble("VLROUTROS");
			} else if ("VLRFRETEEXTRA".equals(formula)) {
				if (!"S".equals(cabVO.asString("TIPFRETE"))) {
					if (cabVO.asBigDecimal("VLRFRETE") != null) {
						result = cabVO.asDouble("VLRFRETE");
					}
				}
			} else if ("VLREMBEXTRA".equals(formula)) {
				if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
					if (cabVO.asBigDecimal("VLREMB") != null) {
						result = cabVO.asDouble("VLREMB");
					}
				}
			} else if ("ENTRADAFINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(this.cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRENTRADA()).doubleValue();
			}  else if ("FINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(this.cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRFINANCIADO()).doubleValue();
			} else if (cabVO.containsProperty(formula)) {
				result = cabVO.asDouble(formula);
			} else {
				JdbcWrapper jdbc = null;
				try {
					jdbc = this.dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					NativeSql natSql = new NativeSql(jdbc);

					ResultSet rs = null;
					// VLR DE BONIFICACAO //
					double vlrBonif = 0d;
					if (formula.toUpperCase().contains("VLRBONIFICACAO")) {
						natSql.loadSql(this.getClass(), "queSumBonif.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();

						if (rs.next()) {
							vlrBonif = rs.getDouble(1);
						}

						rs.close();
					}
					// The same NativeSql is reused for the next query, so the previous parameters
					// and SQL must be cleared first.
					natSql.cleanParameters();
					natSql.resetSqlBuf();

					// SOMA TOTAL DOS SERVICOS //
					double totServico = 0d;
					if (formula.toUpperCase().contains("TOTSERVICO")) {
						natSql.loadSql(this.getClass(), "queSumServ.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();

						if (rs.next()) {
							totServico = rs.getDouble(1);
						}

						rs.close();
					}

					EntityDAO finDAO = this.dwfEntityFacade.getDAOInstance("Financeiro");
					EntityDAO cabDAO = this.dwfEntityFacade.getDAOInstance("CabecalhoNota");

					// The evaluator is built once per instance and reused. Later calls only rebind
					// the variables and row instances below.
					if (this.avaliadorParcela == null) {
						this.avaliadorParcela = new AvaliadorFormula();
						this.avaliadorParcela.registryAllStaticFunctions();

						functions = new ModelInstanceFunctions();
						this.avaliadorParcela.registryInstanceFunctions(functions);
						this.avaliadorParcela.registryType("queTGFFIN", finDAO);
						this.avaliadorParcela.registryType("queTGFCAB", cabDAO);
					}

					FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz(jdbc);

					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("NUNOTA", nuNota);
					this.functions.setVariables(params);

					this.avaliadorParcela.set("VLRBONIFICACAO", vlrBonif);
					this.avaliadorParcela.set("TOTSERVICO", totServico);
					this.avaliadorParcela.set("INSSRETIDO", "N");

					// Only the lowest NUFIN of the note is bound to queTGFFIN, skipping the listed
					// DESDOBDUPL kinds. When none exists, queTGFFIN is not instantiated in this
					// call.
					FinderWrapper finFinder = new FinderWrapper(finDAO.getEntityName(), "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T'))", new Object[] { nuNota });
					finFinder.setOrderBy("this.NUFIN");

					Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
					if (!financeiros.isEmpty()) {
						DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
						this.avaliadorParcela.instantiateType("queTGFFIN", finDAO, finVO);
					}

					// Reloads the header from the database by key, so the expression sees
					// persisted values rather than the in-memory cabVO field it shadows.
					DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(cabDAO.getEntityName(), new Object[] { nuNota });
					this.avaliadorParcela.instantiateType("queTGFCAB", cabDAO, cabVO);

					Object valor = this.avaliadorParcela.avalia(formula);

					// A blank or non-numeric result leaves the value at 0.
					if (valor != null && !valor.toString().trim().isEmpty()) {
						try {
							result = BigDecimalUtil.valueOf(valor.toString()).doubleValue();
						} catch (NumberFormatException ignored) {
						}
					}
				} finally {
					// Runs even when evaluation throws, so formula session data never leaks into
					// the next call.
					FuncoesContabilizacao.cleanSessionData();
					JdbcWrapper.closeSession(jdbc);
				}
			}

		}
        return BigDecimalUtil.getRoundedDouble(result, 2);
    }

	private Double chamaProcedureFormulaPPG(int seqPPG) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();
			String cacheKey = new StringBuilder(String.valueOf(CentralFinanceiro.class.getName())).append("@chamaProcedureFormulaPPG.cachekey").toString();
			// The prepared call is cached on the connection under a fixed key and only prepared
			// when absent.
			CallableStatement procStm = (CallableStatement)((ReusableConnection)c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall("{call STP_AVALIA_FORM_PPG(?,?,?,?)}");
				// 8 is java.sql.Types.DOUBLE.
				procStm.registerOutParameter(4, 8);
				((ReusableConnection)c).addStatementToCache(cacheKey, (AutoCloseableStatement)procStm);
			}
			procStm.setBigDecimal(1, cabVO.asBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, tpvVO.asBigDecimal("CODTIPVENDA"));
			procStm.setInt(3, seqPPG);
			procStm.execute();
			BigDecimal result = procStm.getBigDecimal(4);
			// Null signals "no value", letting the caller evaluate the formula normally.
			if (result == null)
				return null;
			return Double.valueOf(BigDecimalUtil.getRoundedDouble(result.doubleValue(), 2));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
        this.cabVO = cabVO;
        this.oldCabVO = oldCabVO;
        this.topVO = cabVO.asDymamicVO("TipoOperacao");
        this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		financeirosExcluidos.clear();
	}

	/**
	 * Loads the header from the database; there is no previous state, so oldCabVO is null.
	 */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
        this.cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
        this.oldCabVO = null;
        this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
        this.tpvVO = this.cabVO.asDymamicVO("TipoNegociacao");

		financeirosExcluidos.clear();
	}

	/**
	 * The first pass counts the installments the payment plan expects: resolvable company and
	 * partner, and no formula or a non-zero one. The second pass decrements that count for each
	 * existing financial row. A count left at zero means the rows match the plan and only values
	 * are adjusted; any other count means the whole financial is regenerated.
	 */
	public void recalculaValorFinanceiro(int recDesp, String provisao, BigDecimal usuarioLogado) throws Exception {
		Iterator<?> ite;
		boolean alterou = false;

		int parcelas = 0; // Contador das parcelas. No final deve haver valor
						// positivo zerado.

		double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		double vendor = cabVO.asDouble("VLRVENDOR");
		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
		parcelasFinder.setFinderArguments(new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
		parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");

		Collection<?> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);

		DynamicVO primeiraParcelaVO = null;
		for (ite = parcelasPagamentos.iterator(); ite.hasNext();) {
			DynamicVO ppgVO = (DynamicVO) ite.next();
			BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
			BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);

			if (primeiraParcelaVO == null) {
				primeiraParcelaVO = ppgVO;
			}
			String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

			if (codEmp.intValue() != -1 && codParc.intValue() != -1 && (exprFormula == null || avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) != 0.0D)) {
				parcelas++;
			}
		}

		// The payment plan must have at least one installment; it also supplies SEQUENCIA and the
		// rounding reference.
		if (primeiraParcelaVO == null) {
			throw new Exception("O tipo de negociação informado não possui parcelas configuradas.");
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			queTotal.loadSql(this.getClass(), "queTotal.sql");
			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			queTotal.setNamedParameter("SEQUENCIA", primeiraParcelaVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);

			double totDesdob = 0;
			double totVendor = 0;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;

			// Holds the row index where the current group starts, so a value mismatch can rewind
			// and adjust every row of the group.
			int primeiro = 0; // Primeiro indice de cada novo sequecial de
								// parcela.
			boolean eOF = !navigator.hasNext(); // Flag de fim de arquivo.
			double vlrFormula;
			while (!eOF) {
				if (row == null) {
					row = navigator.next();
				} else {
					row = navigator.getActualLine();
				}
				int nuFin = row.getInt("NUFIN");

				totDesdob += row.getDouble("VLRDESDOB");
				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");

				vlrFormula = 0.0D;
				if (exprFormula != null) {
					vlrFormula = avaliaFormula(exprFormula, seqPPG);

					// Mirrors the first pass: a formula row counts only when its value is
					// non-zero.
					if (vlrFormula != 0.0D) {
						parcelas--;
					}
				} else {
					// Rows without a formula always count and accumulate vendor for the group
					// comparison.
					totVendor += row.getDouble("VLRVENDOR");
					parcelas--;
				}
				eOF = !navigator.hasNext();
				if (quebra(navigator, false, eOF)) {
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					if (exprFormula != null) {
						if (BigDecimalUtil.getRounded(totDesdob, 2) != BigDecimalUtil.getRounded(vlrFormula, 2)) {
							eOF = false; // Adaptação para neutralizar a flag
											// de fim de arquivo quando houver
											// diferença de valor.
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
							// Walks from the group start to the row that triggered the break. Each
							// row is removed when the formula gives zero and rescaled otherwise.
							do {
								// FINANCEIROS A SEREM EXCLUIDOS
								if (vlrFormula == 0.0D) {
									dwfEntityFacade.removeEntity("Financeiro", new Object[] { row.getObject("NUFIN") });
								} else {
									// Ajusta valor do financeiro.
									PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { row.getObject("NUFIN") });
									DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
									double vlrDesdob = row.getDouble("VLRDESDOB");
									double calcVlrDesdob = 0;
									double vlrVendedor = row.getDouble("VLRVENDOR");

									// For any finite vendor value this sum is zero, so
									// formula-driven installments always end with VLRVENDOR
									// cleared.
									finVO.setProperty("VLRVENDOR", BigDecimal.valueOf(vlrVendedor * -1 + vlrVendedor));

									// A null or empty DIGVENDA becomes "", which indexOf finds at
									// position 0, so it also takes the proportional branch, as do
									// 1, 3 and 5.
									if (("1,3,5".indexOf(StringUtils.getNullAsEmpty(row.getString("DIGVENDA"))) > -1) && (vlrDesdob != 0)) {
										// Rescales the installment to its share of the formula
										// value. With 30 of a 100 group and a formula of 120, the
										// delta is 30*120/100 - 30 = 6, so it becomes 36.
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble(((vlrDesdob * vlrFormula) / totDesdob) - vlrDesdob, 2);
									} else {
										// Recomputes from the plan percentage. With PERCENTUAL 25
										// and a formula of 120, the target is 30; from 30 the
										// delta is 0.
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble(((vlrFormula * row.getDouble("PERCENTUAL")) / 100) - vlrDesdob, 2);
									}

									finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob + calcVlrDesdob, 2));
									finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(((vlrDesdob + calcVlrDesdob) * row.getDouble("CARTAOTAXA")) / 100, 2));
									financeiroEntity.setValueObject((EntityVO) finVO);
								}

								// Stops after the row that closed the group. The navigator is
								// advanced so the outer loop's getActualLine starts at the next
								// group. eOF is set when no row remains.
								if (nuFin == row.getInt("NUFIN")) {
									if (navigator.hasNext()) {
										row = navigator.next();
									} else {
										eOF = true;
									}
									alterou = true;
									break;
								} else {
									row = navigator.next();
								}
							} while (true);
						}
					} else {
						// Groups without a formula must add up to the note value and the vendor
						// value.
						if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2)) || (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
							// Diferença de vendor ou valor da nota.

							eOF = false; // Adaptação para neutralizar a flag
											// de fim de arquivo quando houver
											// diferença de valor da nota ou
											// vendor.
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
							do {
								// Ajusta valor do financeiro.
								PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { row.getObject("NUFIN") });
								DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
								if (("1,3,5".indexOf((row.getString("DIGVENDA") == null) ? "" : row.getString("DIGVENDA")) != -1) && (row.getDouble("VLRDESDOB") != 0.0D)) {
									// With no vendor on the note, adding the negated row vendor
									// zeroes it.
									if (vendor == 0.0D) {
										finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(row.getBigDecimal("VLRVENDOR").multiply(BigDecimal.valueOf(-1L))));
									} else if (totVendor != 0.0D) {
										finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("VLRVENDOR") * vendor) / totVendor, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));
									}
									// Proportional share of the note. A 40 row in a 100 group with
									// a 150 note gets a delta of 40*150/100 - 40 = 20.
									finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("VLRDESDOB") * vlrNot) / totDesdob, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
								} else {
									finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("PERCENTUAL") * vendor) / 100.0D, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));

									finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("PERCENTUAL") * vlrNot) / 100.0D, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
								}
								// atualiza o VO finVO e atribui a
								// financeiroEntity
								finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") * row.getDouble("CARTAOTAXA")) / 100, 2));
								financeiroEntity.setValueObject((EntityVO) finVO);
								if (nuFin == row.getInt("NUFIN")) {
									if (navigator.hasNext()) {
										row = navigator.next();
									} else {
										eOF = true;
									}
									alterou = true;
									break;
								}
								row = navigator.next();
							} while (true);
						}
					}
					// Resets the group totals and marks where the next group begins.
					totDesdob = 0;
					totVendor = 0;
					primeiro = navigator.getActualLineNumber();
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		// A count mismatch regenerates from the plan; otherwise only changed values trigger
		// rounding and tax recalculation.
		if (parcelas != 0) {
			gerarFinanceiroComPPG(null, provisao, recDesp);
		} else if (alterou) {
			arredondamentoFinanceiro(primeiraParcelaVO, vlrNot, cabVO.asDouble("VLRVENDOR"));
			recalcularImpostosNoFinanceiro(true);
		}
	}


	public void refazerFinanceiro() throws Exception {
		boolean avisarCompensacao = false;

		ComercialUtils.validaGeracaoCupom(cabVO, topVO);

		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
			// When a partially billed item changed, validation of field changes on settled titles
			// is turned off for this session.
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		// Types O and C use the supplier flag; V and P use the customer flag.
		if ("V-C-P-O".indexOf(cabVO.asString("TIPMOV")) > -1) {
			if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
				avisarCompensacao = paramAvisarFornecDebito;
			} else {
				avisarCompensacao = paramAvisarClienteCredito;
			}
		}

		// The existing financial is removed before regeneration only when the notice flag applies.
		if (avisarCompensacao) {
			excluiFinanceiro(this.cabVO.asBigDecimal("NUNOTA"));
		}

		String provisao = ComercialUtils.getProvisao(topVO, cabVO);
		// A fixed installment count generates without the payment plan, from the entry value and
		// first due date.
		if (tpvVO.asInt("NROPARCELAS") != 0) {
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(this.cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
			gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao, topVO.asInt("ATUALFIN"));
		} else {
			gerarFinanceiroComPPG(null, provisao, topVO.asInt("ATUALFIN"));
		}
		validaExecProvisaoFin();
	}
}
