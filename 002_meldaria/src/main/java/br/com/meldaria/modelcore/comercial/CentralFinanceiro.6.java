package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.ModelInstanceFunctions;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro
{

	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private Map financeirosExcluidos;
	private boolean paramUsaProcFormulaPPG;
	private AvaliadorFormula avaliadorParcela;
	private ModelInstanceFunctions functions;

	private double avaliaFormula(String formula, int seqPPG) throws Exception {
		double result = 0d; // Na dúvida o default é zero!
		if (!StringUtils.isEmpty(formula)) {
			// SE CONFIGURADO, TENTA AVALIAR A FORMULA PELA PROCEDURE
			if (paramUsaProcFormulaPPG && seqPPG > 0) { 
				Double procResult = chamaProcedureFormulaPPG(seqPPG);
				if (procResult != null) {
					// The procedure result is returned as is, with no second rounding. A null
					// result falls through to the usual formula evaluation.
					return procResult; // JA ESTA ARREDONDADO A PROCEDURE
				}
				// SE CAIU AQUI, AVALIA A FORMULA COMO JA ERA FEITO
			}
			if ("CHEQUE".equals(formula)) {
				result = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLROUTROS");
			} else if ("TROCO".equals(formula)) {
				result = cabVO.asDouble("VLROUTROS");
			} else if ("VLRFRETEEXTRA".equals(formula)) {
				// Freight counts as extra only when TIPFRETE is not S and a value is set.
				// Otherwise the result is zero.
				if (("S".equals(cabVO.asString("TIPFRETE")) || cabVO.asBigDecimal("VLRFRETE") == null)) {
					// nada faz, retorna zero!
				} else {
					result = cabVO.asDouble("VLRFRETE");
				}
			} else if ("VLREMBEXTRA".equals(formula)) {
				if (("I".equals(cabVO.asString("TIPIPIEMB")) || cabVO.asBigDecimal("VLREMB") == null)) {
					// nada faz, retorna zero!
				} else {
					result = cabVO.asDouble("VLREMB");
				}
			} else if ("ENTRADAFINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRENTRADA()).doubleValue();
			} else if ("FINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRFINANCIADO()).doubleValue();
			} else if (cabVO.containsProperty(formula)) {
				result = cabVO.asDouble(formula);
			} else { // CAI NA EXPRESSAO DE FORMULA....
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					// TODO otimizar para calcular todas as variaveis de uma so vez ao inves de faze-lo a cada parcela de cada item
					NativeSql natSql = new NativeSql(jdbc);
					ResultSet rs = null;
					
					// Carrega VLRBONIFICACAO
					double vlrBonif = 0;
					// The sum is queried only if the formula mentions the variable, in any case.
					// Otherwise it stays 0.
					if (formula.toUpperCase().contains("VLRBONIFICACAO")) {
						natSql.loadSql(this.getClass(), "queSumBonif.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();
						if (rs.next()) {
							vlrBonif = rs.getDouble(1);
						}
						rs.close();
					}

					// Carrega TOTSERVICO
					natSql.cleanParameters();
					natSql.resetSqlBuf();
					double totServico = 0;
					if (formula.toUpperCase().contains("TOTSERVICO")) {
						natSql.loadSql(this.getClass(), "queSumServ.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();
						if (rs.next()) {
							totServico = rs.getDouble(1);
						}
						rs.close();
				   }
					
					EntityDAO finDAO = dwfEntityFacade.getDAOInstance("Financeiro");
					EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
					
					// The evaluator and its instance functions are built once per
					// CentralFinanceiro and then reused. The variables, NUNOTA and the bound
					// TGFFIN/TGFCAB rows are reset on every call, so nothing carries over between
					// notes.
					if (avaliadorParcela == null) {
						avaliadorParcela = new AvaliadorFormula();
						avaliadorParcela.registryAllStaticFunctions();
						functions = new ModelInstanceFunctions();
						avaliadorParcela.registryInstanceFunctions(functions);
						avaliadorParcela.registryType("queTGFFIN", finDAO);
						avaliadorParcela.registryType("queTGFCAB", cabDAO);
					}
					// Prepara o ambiente para as funções de contabilização usadas na fórmula
					FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz(jdbc);

					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
					Map<String, Object> params = new HashMap<>();
					params.put("NUNOTA", nuNota);
					functions.setVariables(params);
					
					avaliadorParcela.set("VLRBONIFICACAO", vlrBonif);
					avaliadorParcela.set("TOTSERVICO", totServico);
					avaliadorParcela.set("INSSRETIDO", "N");

					// Only titles with NUFIN above zero qualify, and DESDOBDUPL must not be M, V,
					// F, K or T. The lowest NUFIN is bound for the formula.
					FinderWrapper finFinder = new FinderWrapper(finDAO.getEntityName(), "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 AND " +
							"(this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T'))", new Object[]{nuNota});
					finFinder.setOrderBy("this.NUFIN");
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
					// Se existir algum financeiro, disponibiliza o primeiro para a fórmula
					if (!financeiros.isEmpty()) {
						DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
						avaliadorParcela.instantiateType("queTGFFIN", finDAO, finVO);
					}
					
					// Mantém o VLRSTFCPINT em memória quando difere do gravado
					BigDecimal oldVlrSTFcpInt = cabVO.asBigDecimalOrZero("VLRSTFCPINT");
					// This local cabVO hides the field and is reloaded from the database. If the
					// in-memory VLRSTFCPINT is positive and differs from the stored one, the
					// in-memory value is kept so the formula sees unsaved changes.
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(cabDAO.getEntityName(), new Object[] {nuNota});
					if (oldVlrSTFcpInt.doubleValue() > 0 && oldVlrSTFcpInt.compareTo(cabVO.asBigDecimalOrZero("VLRSTFCPINT")) != 0) {
						cabVO.setProperty("VLRSTFCPINT", oldVlrSTFcpInt);
					}
					avaliadorParcela.instantiateType("queTGFCAB", cabDAO, cabVO);

					Object valor = avaliadorParcela.avalia(formula);
					if (valor == null || valor.toString().trim().isEmpty()) {
						// nada deve ser considerado!
					} else {
						// A result that is not numeric leaves the value at zero.
						try { result = BigDecimalUtil.valueOf(valor.toString()).doubleValue(); } catch(NumberFormatException nfe) {}
					}
				} finally {
					// Limpa os dados de sessão das funções de contabilização
					FuncoesContabilizacao.cleanSessionData();
					// Context data is cleared and the session closed even when evaluation throws.
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
		// Every path ends rounded to 2 decimals, and an empty formula yields 0.
		return BigDecimalUtil.getRoundedDouble(result, 2);
	}
	
	private Double chamaProcedureFormulaPPG(int seqPPG) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();
			// CRIA O OBJETO DO STATEMENT
			String cacheKey = CentralFinanceiro.class.getName() + "@chamaProcedureFormulaPPG.cachekey";
			// The callable statement is cached on the connection under a class-specific key, so
			// the OUT parameter is registered only when the statement is first created. The
			// connection must be a ReusableConnection or the cast throws.
			CallableStatement procStm = (CallableStatement) ((ReusableConnection)c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall ("{call STP_AVALIA_FORM_PPG(?,?,?,?)}");
				// REGISTRA O OUT!
				procStm.registerOutParameter(4, Types.DOUBLE);
				((ReusableConnection)c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}
			procStm.setBigDecimal(1, cabVO.asBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, tpvVO.asBigDecimal("CODTIPVENDA"));
			procStm.setInt(3, seqPPG);
			procStm.execute();
			BigDecimal result = procStm.getBigDecimal(4);
			if (result == null) {
				// Vai tentar o caminho tradicional...
				return null;
			}
			return BigDecimalUtil.getRoundedDouble(result.doubleValue(), 2);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		// The note is reset only when NUNOTA changes. A second call for the same note keeps the
		// earlier old header, TOP, payment type and excluded titles.
		if (this.cabVO == null || this.cabVO.asInt("NUNOTA") != cabVO.asInt("NUNOTA")) {
			this.cabVO = cabVO;
			this.oldCabVO = oldCabVO;
			this.topVO = cabVO.asDymamicVO("TipoOperacao");
			this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");
			this.financeirosExcluidos.clear();
		}
	}

	/**
	 * Always reloads the header from the database and has no previous version, so oldCabVO is
	 * null.
	 */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		this.cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
		this.oldCabVO = null;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		this.financeirosExcluidos.clear();
	}

	/**
	 * Reajusta os valores do financeiro da nota conforme o tipo de negociação.
	 * envolver campos:
	 * - CODTIPVENDA
	 * - VLRNOTA, VLRVENDOR
	 */
	public void recalculaValorFinanceiro(int recDesp, String provisao, BigDecimal usuarioLogado) throws Exception {
		boolean temParcelaPorFormulaIndependente = false;
		boolean alterou = false;
		int parcelas = 0;
		// Items of third parties are left out of the note value that is spread over the titles.
		double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		double vendor = cabVO.asDouble("VLRVENDOR");

		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
		parcelasFinder.setFinderArguments(new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
		// The order decides primeiraParcelaVO, which is the shortest PRAZO. Its SEQUENCIA feeds
		// queTotal and the later rounding.
		parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
		Collection<?> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);

		DynamicVO primeiraParcelaVO = null;
		Iterator<?> ite = parcelasPagamentos.iterator();
		while (ite.hasNext()) {
			DynamicVO ppgVO = (DynamicVO) ite.next();

			BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
			BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);

			if (primeiraParcelaVO == null) {
				primeiraParcelaVO = ppgVO;
			}
			
			String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

			// A FORMULA DEVE RETORNAR ZERO NO CASO DE SER UMA MEDIA OU UMA EXPRESSAO QUE DEVE SER AVALIADA POR PARCELA!
			boolean ehFormulaIndependente = exprFormula != null && avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) == 0;

			// Nao processa parcelas de parceiro/empresa eventual nem parcelas por formula independente
			if (codEmp.intValue() != -1 && codParc.intValue() != -1 && !ehFormulaIndependente) {
				parcelas++;
			} else if (ehFormulaIndependente) {
				temParcelaPorFormulaIndependente = true;
			}
		}

		// A payment type with no configured parcels is rejected with CORE_E02799.
		if (primeiraParcelaVO == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02799", new Exception("O tipo de negociação informado não possui parcelas configuradas."));
		}
		
		// This local facade hides the field for the rest of the method.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		JdbcWrapper jdbcWrapper = null;
		try {
	
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			
			queTotal.loadSql(this.getClass(), "queTotal.sql");
			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
			BigDecimal codTipTitGnreCte = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte");
			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			queTotal.setNamedParameter("SEQUENCIA", primeiraParcelaVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
			queTotal.setNamedParameter("CODTIPTITGNRECTE", codTipTitGnreCte);
			
			double totDesdob = 0, totVendor = 0;
	
			// Remove os outros impostos do financeiro da nota quando houver FETHAB
			if (cabVO.asDouble("VLRFETHAB") > 0)
			{
				NativeSql queDeleteOutrosImpostos = null;
				try
				{
					// The delete runs before queTotal, so the totals read afterwards no longer
					// include the removed taxes.
					queDeleteOutrosImpostos = new NativeSql(jdbcWrapper);
					queDeleteOutrosImpostos.appendSql("DELETE FROM TGFIMF WHERE NUFIN IN (SELECT NUFIN FROM TGFFIN WHERE NUNOTA = :NUNOTA)");
					queDeleteOutrosImpostos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA")); 
					queDeleteOutrosImpostos.executeUpdate();
				}
				finally
				{
					NativeSql.releaseResources(queDeleteOutrosImpostos);
				}
			}
	
			ResultSet rs = queTotal.executeQuery();
	
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
	
			RowSet.Row row = null;
	
			int primeiro = 0;
			boolean eOF = !navigator.hasNext();
	
			boolean paramArredondaItens = (Boolean) MGECoreParameter.getParameter("mge.fin.arredonda.parcelas");
	
			// Rows are grouped by quebra. primeiro holds the index of the group's first row, so a
			// group whose totals do not match can be rewound and rewritten.
			while (!eOF) { // Rearruma o Financeiro
				if (row == null)
					row = navigator.next();
				else {
					row = navigator.getActualLine();
				}
	
				int nuFin = row.getInt("NUFIN");
				totDesdob += row.getDouble("VLRDESDOB");
				
				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");
				double vlrFormula = 0;
				if (exprFormula != null) {
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					if (vlrFormula != 0) {
						// parcelas counts down once for each title found. It reaches zero only
						// when every counted parcel has a matching title.
						parcelas = parcelas - 1;
					}
				} else {
					totVendor += row.getDouble("VLRVENDOR");
					parcelas = parcelas - 1;
				}
	
				// a 1a linha eh uma quebra por natureza!
				eOF = !navigator.hasNext();
				if (quebra(navigator, false, eOF)) {
					// Re-evaluated at the break. With no formula, avaliaFormula returns 0.
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					if (exprFormula != null) {
						if (BigDecimalUtil.getRounded(totDesdob, 2) != BigDecimalUtil.getRounded(vlrFormula, 2)) {
							eOF = false;
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
	
							while (true) {
								// A zero formula value removes every title in the group.
								if (vlrFormula == 0) {
									dwfEntityFacade.removeEntity("Financeiro", new Object[]{row.getObject("NUFIN")});
								} else {
									PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
									DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
	
									double vlrDesdob = row.getDouble("VLRDESDOB"), calcVlrDesdob = 0.0, vlrVendedor;
	
									vlrVendedor = row.getDouble("VLRVENDOR");
									// vlrVendedor + vlrVendedor * -1 is zero, so formula rows end
									// with VLRVENDOR zero.
									finVO.setProperty("VLRVENDOR", BigDecimal.valueOf(vlrVendedor + vlrVendedor * -1));
	
									// With DIGVENDA 1, 3 or 5 the row is scaled in proportion to
									// its share. For example, vlrDesdob 30, totDesdob 100 and
									// vlrFormula 120 give 30*120/100-30 = 6, so the new value is
									// 36. Otherwise the row takes PERCENTUAL of the formula value:
									// 25% of 120 is 30.
									if (("1,3,5".indexOf(StringUtils.getNullAsEmpty(row.getString("DIGVENDA"))) > -1) && vlrDesdob != 0) {
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob * vlrFormula / totDesdob - vlrDesdob, 2);
									} else {
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble((vlrFormula * row.getDouble("PERCENTUAL") / 100d) - vlrDesdob, 2);
									}
	
									finVO.setProperty("VLRDESDOB", arrendondaTruncaVlrDesbob(BigDecimalUtil.valueOf(vlrDesdob + calcVlrDesdob), finVO));
									finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(((vlrDesdob + calcVlrDesdob) * row.getDouble("CARTAOTAXA") / 100d), 2));
	
									financeiroEntity.setValueObject((EntityVO) finVO);
								}
								// Rows are rewritten from the group start up to the row that
								// triggered the break. The navigator is then left on the first row
								// of the next group, or eOF is set.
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
							}
						}
					} else {
						if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2)) || (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
							eOF = false;
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
	
							while (true) {
								PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
								DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
	
								if (("1,3,5".indexOf(row.getString("DIGVENDA") == null ? "" : row.getString("DIGVENDA")) != -1) && row.getDouble("VLRDESDOB") != 0) {
									// When the note has no vendor value, this row's vendor amount
									// is subtracted until it is gone.
									if (vendor == 0)
										finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add((row.getBigDecimal("VLRVENDOR").multiply(BigDecimal.valueOf(-1)))));
									else {
										if (totVendor != 0)
											finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add((BigDecimalUtil.valueOf(
													BigDecimalUtil.getRoundedDouble(row.getDouble("VLRVENDOR") * vendor / totVendor, 2))).subtract(row.getBigDecimal("VLRVENDOR"))));
									}
	
									// With the rounding parameter on and a nonzero percentage,
									// VLRDESDOB is replaced outright. For example, 1000 * 33.33 /
									// 100 = 333.3 before arrendondaTruncaVlrDesbob.
									if (!BigDecimalUtil.safelyEquals(row.getBigDecimalOrZero("PERCENTUAL"), BigDecimal.ZERO) && paramArredondaItens) {
										finVO.setProperty("VLRDESDOB", arrendondaTruncaVlrDesbob(BigDecimalUtil.valueOf(vlrNot * row.getBigDecimal("PERCENTUAL").doubleValue() / 100.0),
												finVO));
									} else {
										// Proportional delta added to the stored value. For
										// example, a row of 40 out of totDesdob 100 with vlrNot
										// 250 becomes 100, so 60 is added.
										finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(arrendondaTruncaVlrDesbob(
												BigDecimalUtil.valueOf(row.getDouble("VLRDESDOB") * vlrNot / totDesdob), finVO).subtract(row.getBigDecimal("VLRDESDOB"))));
									}
								} else {
									finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(
											(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("PERCENTUAL") * vendor / 100.0), 2))).subtract(row.getBigDecimal("VLRVENDOR"))));
									finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(arrendondaTruncaVlrDesbob(
											BigDecimalUtil.valueOf(row.getDouble("PERCENTUAL") * vlrNot / 100.0), finVO).subtract(row.getBigDecimal("VLRDESDOB"))));
								}
	
								// The card discount follows the new VLRDESDOB. For example, 200 at
								// a CARTAOTAXA of 2.5 gives 5.00.
								finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") * row.getDouble("CARTAOTAXA") / 100.0), 2));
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
							}
						}
					}
					// Totals are per group and must reset before the next group starts.
					totDesdob = 0;
					totVendor = 0;
					primeiro = navigator.getActualLineNumber();
				}
			} // fim while
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		// If every parcel matched and no independent formula exists, only rounding and taxes are
		// redone, and only when a title changed. Otherwise the financeiro is regenerated from the
		// payment parcels.
		if (parcelas == 0 && !temParcelaPorFormulaIndependente) {
			if (alterou) {
				arredondamentoFinanceiro(primeiraParcelaVO, vlrNot, cabVO.asDouble("VLRVENDOR"));
				recalcularImpostosNoFinanceiro(true);
			}
		} else {
			gerarFinanceiroComPPG(null, provisao, recDesp);
		}
	}

}
