package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.ModelInstanceFunctions;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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

public class CentralFinanceiro {
	private Collection mensagens;
	private Collection solicitacoesLiberacao;

	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
	private Map financeirosExcluidos;
    private Boolean paramGerarImpostosNoFinanceiro;
    private Boolean paramConsideraImpRetidoNota;
	// Indica se os impostos só são gerados no financeiro do próprio parceiro da nota.
	private boolean paramReterImpostosParceiroNota;

	private boolean paramUsaProcFormulaPPG;

	private boolean isConfirmacaoCentral;

	private AvaliadorFormula avaliadorParcela;

	private ModelInstanceFunctions functions;


	/**
	 * Geração de impostos de INSS/ISS/IRRF.
	 *
	 * @param finVO DynamicVO do financeiro da nota.
	 * @throws Exception
	 */
	public void gerarImpostosNoFinanceiro(DynamicVO finVO) throws Exception {
		//Calcula INSS e IRPF atraves do base dos itens.
		boolean origEstoqueCalcTabProgressiva = false;
		if (cabVO != null) {
			CalculoInssIrpf calcPelaTabProgressiva = new CalculoInssIrpf(cabVO);
			origEstoqueCalcTabProgressiva = calcPelaTabProgressiva.isOrigEstoqueAplicTabProgressiva();
			// The progressive-table calculation runs only for stock-origin notes, and never during
			// central confirmation.
			if (origEstoqueCalcTabProgressiva && !this.isConfirmacaoCentral) {
				calcPelaTabProgressiva.calculaINSS(finVO, origEstoqueCalcTabProgressiva);
				calcPelaTabProgressiva.calculaIRPF(finVO, origEstoqueCalcTabProgressiva);
			}
		}

		if (paramGerarImpostosNoFinanceiro && podeGerarImposto(cabVO, finVO)) {
			boolean temFunrural = ((Boolean) MGECoreParameter.getParameter("com.tem.funrural")).booleanValue();
			//Quando for por estoque já foi definido pelo CalculoInssIrpf.
			if (!origEstoqueCalcTabProgressiva) {
				//Notas de compra com Funrural usam o IRFRETIDO da nota
				if ("O,C,E".indexOf(cabVO.asString("TIPMOV"))!= -1 && temFunrural) {
					finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
				} else {
					finVO.setProperty("INSSRETIDO", "S");
				}
				finVO.setProperty("IRFRETIDO", "S");
			}
			finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));

			// INSS and ISS count only when this financial retains them; IRF is always counted.
			double impostos = ("S".equals(finVO.asString("INSSRETIDO")) ? cabVO.asDouble("VLRINSS") : 0) +
							  ("S".equals(finVO.asString("ISSRETIDO")) ? cabVO.asDouble("VLRISS") : 0) +
							  cabVO.asDouble("VLRIRF");
			double percentual = 0.0;
			if (impostos != 0) {
				// Share of the note carried by this installment; the taxes below are split by it.
				// Example: VLRDESDOB 500, VLRNOTA 1000, third-party items 0, setting off gives
				// 0.5, so a VLRISS of 40 becomes 20.00. When no tax applies, the share stays 0 and
				// every prorated tax below is 0.
				percentual = finVO.asDouble("VLRDESDOB")/
						(cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) + (paramConsideraImpRetidoNota ? impostos : 0.0));
			}

			// ISS is always prorated, including stock-origin notes, where INSS and IRF are not.
			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRISS") * percentual, 2));

			//Quando for por estoque não precisa fazer esse ajuste já foi definido.
			if (!origEstoqueCalcTabProgressiva) {
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRINSS") * percentual, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(cabVO.asDouble("VLRIRF") * percentual, 2));
			}
		}
	}

	/**
	 * Verifica se pode gerar imposto no financeiro (INSS, ISS e IRRF).
	 * Com paramReterImpostosParceiroNota desligado sempre pode.
	 * Ligado, só é possível se o parceiro da nota for o mesmo parceiro do financeiro.
	 *
	 * @param cabVO DynamicVO da nota.
	 * @param finVO DynamicVO do financeiro.
	 *
	 * @return boolean
	 */
	private boolean podeGerarImposto(DynamicVO cabVO, DynamicVO finVO) {
		// A null partner counts as zero, so two null partners count as the same partner.
		boolean ehParceiroDaNota = cabVO.asBigDecimalOrZero("CODPARC").compareTo(
			finVO.asBigDecimalOrZero("CODPARC")
		) == 0;
		// This is the same as !paramReterImpostosParceiroNota || ehParceiroDaNota.
		return !paramReterImpostosParceiroNota ||
			(paramReterImpostosParceiroNota && ehParceiroDaNota);
	}

	public FinanceiroInfo getCamposSomenteLeitura(BigDecimal seq, BigDecimal codTipTit) throws Exception {
		FinanceiroInfo info = new FinanceiroInfo();

		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] {tpvVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection ppgs = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		String tipoPar = null;
		String digVenda = null;
		// A nonzero seq is matched against SEQUENCIA by its absolute value, so a negative seq
		// finds the same parcel.
		if (BigDecimalUtil.getValueOrZero(seq).intValue() != 0) {
			boolean temSeq = false;
			DynamicVO ppgVO;
			Iterator ite = ppgs.iterator();
			while (ite.hasNext()) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				if (ppgVO.asInt("SEQUENCIA") == (seq.abs().intValue())) {
					temSeq = true;
					break;
				}
			}
			// With no match, tipoPar holds the last parcel read, or null when there are none.
			if (!temSeq) {
				info.desliga(tipoPar);
			} else {
				info.liga(digVenda, tipoPar);
			}
		} else {
			// Reached only when seq is null or zero, so the loop below never advances and the
			// first parcel, ordered by PRAZO, supplies the values.
			int i = BigDecimalUtil.getValueOrZero(seq).intValue();
			DynamicVO ppgVO = null;
			Iterator ite = ppgs.iterator();
			if (ite.hasNext()) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				//Parcela de entrada (prazo zero) começa a contagem em zero.
				if (ppgVO.asInt("PRAZO") == 0) {
					i = 0;
				} else {
					i = 1;
				}
			}
			while ((ite.hasNext()) && (i < BigDecimalUtil.getValueOrZero(seq).intValue())) {
				i++;
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
			}
			if (ppgs.isEmpty()) {
				info.desliga(tipoPar);
			} else {
				info.liga(StringUtils.getNullAsEmpty(digVenda), tipoPar);
			}
		}

		// These fields are read-only whatever parcel was found.
		info.desdobramentoReadOnly = true;
		info.codEmpReadOnly = true;
		info.nuFinReadOnly = true;
		info.nuBcoReadOnly = true;
		info.nuDevReadOnly = true;
		info.vlrINSSReadOnly = true;
		info.vlrISSReadOnly = true;
		info.vlrIRFReadOnly = true;
		info.textoCentral = true;

		return info;
	}

	public Collection getMensagens() {
		return mensagens;
	}

	public Collection getSolicitacoesLiberacao() {
		return solicitacoesLiberacao;
	}

	public double getValorFormula(String formula) throws Exception {
		// -1 keeps the procedure from being called, since it needs a positive sequence.
		return avaliaFormula(formula, -1);
	}

	private double avaliaFormula(String formula, int seqPPG) throws Exception {
		double result = 0.0;
		if (!StringUtils.isEmpty(formula)) {
			// A non-null procedure result wins; a null result falls through to the built-in
			// formulas.
			if (paramUsaProcFormulaPPG && seqPPG > 0) {
				Double procResult = chamaProcedureFormulaPPG(seqPPG);
				if (procResult != null) {
					return procResult;
				}
			}

			// The named formulas are checked before header fields, so they take precedence over a
			// field of the same name.
			if ("CHEQUE".equals(formula)) {
				result = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLROUTROS");
			} else if ("TROCO".equals(formula)) {
				result = cabVO.asDouble("VLROUTROS");
			} else if ("VLRFRETEEXTRA".equals(formula)) {
				// Freight counts only when TIPFRETE is not "S" and a value is present.
				if (!"S".equals(cabVO.asString("TIPFRETE")) && cabVO.asBigDecimal("VLRFRETE") != null) {
					result = cabVO.asDouble("VLRFRETE");
				}
			} else if ("VLREMBEXTRA".equals(formula)) {
				if (!"I".equals(cabVO.asString("TIPIPIEMB")) && cabVO.asBigDecimal("VLREMB") != null) {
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
			} else {
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					NativeSql natSql = new NativeSql(jdbc);
					ResultSet rs = null;

					double vlrBonif = 0;
					// The bonus sum is queried only when the formula mentions it, in any case;
					// otherwise the variable is 0.
					if (formula.toUpperCase().contains("VLRBONIFICACAO")) {
						natSql.loadSql(this.getClass(), "queSumBonif.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();
						if (rs.next()) {
							vlrBonif = rs.getDouble(1);
						}
						rs.close();
					}

					// Clears parameters and SQL left by the previous query before reusing natSql.
					natSql.cleanParameters();
					natSql.resetSqlBuf();

					double totServico = 0.0;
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

					// Avaliador é criado uma única vez e reaproveitado nas avaliações seguintes.
					if (avaliadorParcela == null) {
						this.avaliadorParcela = new AvaliadorFormula();
						this.avaliadorParcela.registryAllStaticFunctions();
						this.functions = new ModelInstanceFunctions();
						this.avaliadorParcela.registryInstanceFunctions(this.functions);
						this.avaliadorParcela.registryType("queTGFFIN", finDAO);
						this.avaliadorParcela.registryType("queTGFCAB", cabDAO);
					}

					// Paired with cleanSessionData in the finally block, which runs even when
					// evaluation fails.
					FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz(jdbc);
					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("NUNOTA", nuNota);
					this.functions.setVariables(params);

					avaliadorParcela.set("VLRBONIFICACAO", vlrBonif);
					avaliadorParcela.set("TOTSERVICO", totServico);
					avaliadorParcela.set("INSSRETIDO", "N");  // Falso por padrão

					// Only the first financial by NUFIN is bound. Rows with a DESDOBDUPL in the
					// list are excluded. When none match, queTGFFIN is not re-bound in this call.
					FinderWrapper finFinder = new FinderWrapper(finDAO.getEntityName(), "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T'))", new Object[]{nuNota});
					finFinder.setOrderBy("this.NUFIN");
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
					if (!financeiros.isEmpty()) {
						DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
						avaliadorParcela.instantiateType("queTGFFIN", finDAO, finVO);
					}
					// This local reloads the note from the database and hides the field, so the
					// formula sees the stored header.
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(cabDAO.getEntityName(), new Object[]{nuNota});
					avaliadorParcela.instantiateType("queTGFCAB", cabDAO, cabVO);

					Object valor = avaliadorParcela.avalia(formula);
					// A blank or non-numeric result leaves the value at 0.
					if (valor != null && !valor.toString().trim().isEmpty()) {
						try {
							result = BigDecimalUtil.valueOf(valor.toString()).doubleValue();
						} catch (NumberFormatException ignore) {
						}
					}
				} finally {
					FuncoesContabilizacao.cleanSessionData();
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
		// Every path returns the value rounded to 2 decimals.
		return BigDecimalUtil.getRoundedDouble(result, 2);
	}

	private Double chamaProcedureFormulaPPG(int seqPPG) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Connection c = jdbc.getConnection();
			String cacheKey = CentralFinanceiro.class.getName()+"@chamaProcedureFormulaPPG.cachekey";
			// The call is prepared once per connection and reused through this cache key; the
			// output parameter is registered only when it is first prepared.
			CallableStatement procStm = (CallableStatement)((ReusableConnection)c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall("{call STP_AVALIA_FORM_PPG(?,?,?,?)}");
				procStm.registerOutParameter(4, Types.DOUBLE);
				((ReusableConnection)c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}
			procStm.setBigDecimal(1,cabVO.asBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2,tpvVO.asBigDecimal("CODTIPVENDA"));
			procStm.setInt(3, seqPPG);
			procStm.execute();

			BigDecimal result = procStm.getBigDecimal(4);
			// Null tells the caller to use the formula instead.
			if (result == null) {
				return null;
			}

			return BigDecimalUtil.getRoundedDouble(result.doubleValue(), 2);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}


	//Inicializa a partir do VO da nota e de sua versão anterior.
	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		this.cabVO = cabVO;
		this.oldCabVO = oldCabVO;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		// Financials marked as excluded are reset for each note loaded.
		this.financeirosExcluidos.clear();
	}

	//Inicializa carregando a nota pela chave primária, sem versão anterior.
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		// No previous version exists when loading by key, so oldCabVO is null.
		this.cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		this.oldCabVO = null;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		this.financeirosExcluidos.clear();
	}

}
