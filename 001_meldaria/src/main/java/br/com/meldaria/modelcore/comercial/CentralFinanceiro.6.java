package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro {
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private boolean paramAvisarClienteCredito;
	private boolean paramAvisarFornecDebito;

	private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<>();

	public void recalculaValorFinanceiro(int recDesp, String provisao, BigDecimal usuarioLogado) throws Exception {
		boolean alterou = false;
		int parcelas = 0;

		// The note value excludes the value of third-party items.
		double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		double vendor = cabVO.asDouble("VLRVENDOR");

		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
		parcelasFinder.setFinderArguments(new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
		// Sorted by PRAZO, so primeiraParcelaVO is the earliest term, even if its row is excluded
		// from the count.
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
			// Counts the installments that should exist: both company and partner resolve to
			// something other than -1, and there is either no formula or a formula that is not
			// zero.
			if ((codEmp.intValue() != -1)
					&& (codParc.intValue() != -1)
					&& ((exprFormula == null)
					|| (avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) != 0.0))) {
				parcelas++;
			}
		}
		// An empty configuration fails before any query is run.
		if (primeiraParcelaVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR,
					"CORE_E02799",
					new Exception("O tipo de negociação informado não possui parcelas configuradas."));
		}
		// This local variable shadows the field. The finder above used the field's facade.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			queTotal.loadSql(getClass(), "queTotal.sql");

			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			queTotal.setNamedParameter("SEQUENCIA", primeiraParcelaVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);

			double totDesdob = 0.0D;
			double totVendor = 0.0D;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;
			int primeiro = 0;

			boolean eOF = navigator.hasNext() ? false : true;

			while (!(eOF)) {
				if (row == null)
					row = navigator.next();
				else {
					// Later rows are read from the navigator's current line rather than by
					// advancing it here.
					row = navigator.getActualLine();
				}

				int nuFin = row.getInt("NUFIN");

				totDesdob += row.getDouble("VLRDESDOB");

				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");
				double vlrFormula = 0.0D;
				if (exprFormula != null) {
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					// Formula rows are subtracted only when the formula is not zero, matching how
					// they were counted above. Rows without a formula are always subtracted.
					if (vlrFormula != 0.0)
						parcelas--;
				} else {
					totVendor += row.getDouble("VLRVENDOR");
					parcelas--;
				}
				eOF = navigator.hasNext() ? false : true;

				// The totals keep growing until quebra reports a boundary. Only then is the group
				// compared and adjusted.
				if (!(quebra(navigator, false, eOF)))
					continue;
				vlrFormula = avaliaFormula(exprFormula, seqPPG);

				if (exprFormula != null) {
					// Rounded to 2 places so floating-point noise does not trigger an adjustment.
					if (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2)) {
						eOF = false;
						// Goes back to the first row of the group and rewrites every row up to the
						// one with nuFin, where the boundary was found.
						navigator.goToLineNumber(primeiro);
						row = navigator.getActualLine();
						while (true) {
							// A formula that evaluates to zero removes the group's titles instead
							// of resizing them.
							if (vlrFormula == 0.0D) {
								dwfEntityFacade.removeEntity("Financeiro", new Object[]{row.getObject("NUFIN")});
							} else {
								PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
								DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

								double vlrDesdob = row.getDouble("VLRDESDOB");
								double calcVlrDesdob = 0.0D;

								double vlrVendedor = row.getDouble("VLRVENDOR");

								// vlrVendedor + vlrVendedor * -1 is zero for any finite value, so
								// groups driven by a formula always end with VLRVENDOR at zero.
								finVO.setProperty("VLRVENDOR", BigDecimal.valueOf(vlrVendedor + vlrVendedor * (-1.0D)));

								// The DIGVENDA check is a substring search in "1,3,5", so a null
								// DIGVENDA, read as empty, also takes the proportional branch.
								// Example: rows of 30 and 70 (total 100) with a formula of 120
								// become 36 and 84.
								if (("1,3,5".indexOf(StringUtils.getNullAsEmpty(row.getString("DIGVENDA"))) > -1) && (vlrDesdob != 0.0D)) {
									calcVlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob * vlrFormula / totDesdob - vlrDesdob, 2);
								} else {
									// Otherwise the row takes its share of the formula by
									// PERCENTUAL. Example: 120 at 25% gives 30.
									calcVlrDesdob = BigDecimalUtil.getRoundedDouble(vlrFormula * row.getDouble("PERCENTUAL") / 100.0D - vlrDesdob, 2);
								}
								finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob + calcVlrDesdob, 2));
								finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded((vlrDesdob + calcVlrDesdob) * row.getDouble("CARTAOTAXA") / 100.0D, 2));
								financeiroEntity.setValueObject(finVO);
							}
							// After the group's last row, the navigator moves to the next group's
							// first row, or EOF is flagged.
							if (nuFin == row.getInt("NUFIN")) {
								if (navigator.hasNext())
									row = navigator.next();
								else {
									eOF = true;
								}
								alterou = true;
								break;
							}
							row = navigator.next();
						}
					}
				} else if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2))
						|| (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
					eOF = false;
					navigator.goToLineNumber(primeiro);
					row = navigator.getActualLine();
					while (true) {
						PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
						DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

						if (("1,3,5".indexOf(row.getString("DIGVENDA") == null ? "" : row.getString("DIGVENDA")) != -1)
								&& (row.getDouble("VLRDESDOB") != 0.0D)) {
							// With no vendor value on the note, the row's vendor amount is
							// removed. If the note has one but the group total is zero, vendor is
							// left as is, so there is no division by zero.
							if (vendor == 0.0D) {
								finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(row.getBigDecimal("VLRVENDOR").multiply(BigDecimal.valueOf(-1L))));
							} else if (totVendor != 0.0D) {
								finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR")
										.add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("VLRVENDOR") * vendor / totVendor, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));
							}
							// Applied as a difference on the entity's current value. Example: a
							// row of 40 in a total of 100, with vlrNot 150, becomes 60, so +20 is
							// added.
							finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("VLRDESDOB") * vlrNot / totDesdob, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
						} else {
							finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("PERCENTUAL") * vendor / 100.0D, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));

							finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB")
									.add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("PERCENTUAL") * vlrNot / 100.0D, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
						}

						finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * row.getDouble("CARTAOTAXA") / 100.0D, 2));
						financeiroEntity.setValueObject(finVO);
						if (nuFin == row.getInt("NUFIN")) {
							if (navigator.hasNext())
								row = navigator.next();
							else {
								eOF = true;
							}
							alterou = true;
							break;
						}
						row = navigator.next();
					}
				}

				totDesdob = 0.0D;
				totVendor = 0.0D;
				// The next group starts at the navigator's current line, so the rewind above lands
				// there.
				primeiro = navigator.getActualLineNumber();
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		// A count that does not match rebuilds the whole financial record. Rounding and tax
		// recalculation run only when the counts matched and some title was adjusted.
		if (parcelas != 0) {
			gerarFinanceiroComPPG(null, provisao, recDesp);
		} else if (alterou) {
			arredondamentoFinanceiro(primeiraParcelaVO, vlrNot, cabVO.asDouble("VLRVENDOR"));
			this.recalcularImpostosNoFinanceiro(true);
		}
	}

	public void refazerFinanceiro() throws Exception {
		boolean avisarCompensacao = false;

		ComercialUtils.validaGeracaoCupom(this.cabVO, this.topVO);

		if (ItemFaturadoHelper.alteraItemFatParcial(this.cabVO.asBigDecimal("NUNOTA"))) {
			// Turns off, for this session, the validation of changes to titles already settled.
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		// TIPMOV must not be null. O and C take the supplier-debit parameter, and V and P take the
		// client-credit one.
		if ("V-C-P-O".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			if ("O-C-E".indexOf(this.cabVO.asString("TIPMOV")) > -1)
				avisarCompensacao = this.paramAvisarFornecDebito;
			else {
				avisarCompensacao = this.paramAvisarClienteCredito;
			}
		}
		// The existing financial record is deleted only when the notice applies.
		if (avisarCompensacao) {
			excluiFinanceiro(this.cabVO.asBigDecimal("NUNOTA"));
		}
		String provisao = ComercialUtils.getProvisao(this.topVO, this.cabVO);
		// When the sale type fixes a number of installments, they are generated from the first due
		// date and the down payment. Otherwise the payment installment configuration is used.
		if (this.tpvVO.asInt("NROPARCELAS") != 0) {
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(this.cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(this.cabVO.asBigDecimal("NUNOTA"));
			gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), this.tpvVO.asInt("NROPARCELAS"), provisao, this.topVO.asInt("ATUALFIN"));
		} else {
			gerarFinanceiroComPPG(null, provisao, this.topVO.asInt("ATUALFIN"));
		}
		validaExecProvisaoFin();
	}

	/**
	 * Any of these characters counts, so a plain negative number such as "-5" is also taken as an
	 * expression. str must not be null.
	 */
	private static boolean ehExpressao(String str) {
		boolean result = false;
		if ((str.indexOf("/") > -1)
				|| (str.indexOf("+") > -1)
				|| (str.indexOf("-") > -1)
				|| (str.indexOf("*") > -1)
				|| (str.indexOf("(") > -1)
				|| (str.indexOf(")") > -1)
				|| (str.indexOf("{") > -1)
				|| (str.indexOf("}") > -1)) {
			result = true;
		}
		return result;
	}

	private boolean arredondamentoFinanceiro(DynamicVO ppgVO, double vlrNot, double vendor) throws Exception {
		boolean result = false;
		JapeSession.putProperty("br.com.meldaria.mge.arredondamento.financeiro", true);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			queTotal.loadSql(getClass(), "queTotal.sql");

			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			// Without an installment, sequence 1 is used.
			queTotal.setNamedParameter("SEQUENCIA", ppgVO == null ? BigDecimal.valueOf(1L) : ppgVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);

			double totDesdob = 0.0D;
			double totVendor = 0.0D;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;

			// With several titles and this option on, each difference is posted to the first title
			// rather than to the group's own.
			boolean arredondarPrimeiraParcela = (rowSet.size() > 1) && (this.isArredondarPrimeiraParcela());

			BigDecimal nuFinPrimeiraParcela = null;

			while (navigator.hasNext()) {
				row = navigator.next();
				if (nuFinPrimeiraParcela == null) {
					nuFinPrimeiraParcela = row.getBigDecimal("NUFIN");
				}

				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				totDesdob += row.getDouble("VLRDESDOB");

				// Embedded interest and fine on rows with ORIGEM "E" are taken out of the total
				// before it is compared.
				if (("E".equals(row.getString("ORIGEM"))) && (row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0)) {
					totDesdob -= row.getDouble("VLRJUROEMBUT");
					totDesdob -= row.getDouble("VLRMULTAEMBUT");
				}

				int seqPPG = row.getInt("SEQPPG");
				if (exprFormula == null) {
					totVendor += row.getDouble("VLRVENDOR");
				}
				if (!(quebra(navigator, true, !(navigator.hasNext()))))
					continue;
				double vlrFormula = 0.0D;

				if (exprFormula != null) {
					if (this.cacheValorFormulaPorNUFIN.containsKey(row.getBigDecimal("NUFIN")))
						vlrFormula = this.cacheValorFormulaPorNUFIN.get(row.getBigDecimal("NUFIN")).doubleValue();
					else {
						vlrFormula = avaliaFormula(exprFormula, seqPPG);
					}
				}

				PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{(arredondarPrimeiraParcela) ? nuFinPrimeiraParcela : row.getBigDecimal("NUFIN")});
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

				if (exprFormula != null) {
					if (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2)) {
						// Example: titles summing to 99.99 against a formula of 100 get +0.01.
						finVO.setProperty("VLRDESDOB",
								BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimal.valueOf(vlrFormula - totDesdob)), 2));
						result = true;
					}
				} else if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2))
						|| (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
					finVO.setProperty("VLRVENDOR",
							BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(vendor - totVendor)), 2));
					finVO.setProperty("VLRDESDOB",
							BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(vlrNot - totDesdob)), 2));
					result = true;
				}

				financeiroEntity.setValueObject(finVO);

				totDesdob = 0.0D;
				totVendor = 0.0D;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return result;
	}

	private boolean temTipTitGnreFcpInt(Collection<DynamicVO> parcelasPagamentos, int tipTitGnreFcpSt) {
		// Zero turns the check off.
		if (tipTitGnreFcpSt != 0) {
			for (DynamicVO ppgVO : parcelasPagamentos) {
				if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)
					return true;
			}
		}
		return false;
	}
}
