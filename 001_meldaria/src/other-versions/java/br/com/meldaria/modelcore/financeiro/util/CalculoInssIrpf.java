/*
 * Computes INSS and IRPF withholding for a financial record (a DynamicVO) from progressive rate
 * tables looked up by date, tax type and a limit value. calculaInssIrpf takes the note header from
 * the record, decides whether the progressive-table path applies, and fills VLRINSS and then
 * VLRIRF, each only when it is still zero. IRPF reads the VLRINSS already on the record, so INSS
 * must be computed first. When a calculation applies, it opens a JDBC session from the DWF facade,
 * reads the rate bracket, the partner's dependents and the month's accumulated totals, and closes
 * the session in finally. Totals are grouped by DHMOV in regime competência or by DHBAIXA in
 * regime caixa. State shared across calls includes the note header, dtBaixa, the recalculation
 * flag with its NUFIN list, and a cache of service items keyed by NUNOTA.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Classe responsável pelo cálculo de INSS e IRPF de um financeiro, com base nas tabelas progressivas por competência.
 */
public class CalculoInssIrpf {
	/**
	 * Read once by loadParams. When true, every totals and residual query has its
	 * DESCONSIDERAR_FIN_NAO_APLICA_TAB_PROGRESSIVA comment marker removed before execution. It
	 * stays false if reading the parameter throws.
	 */
	private boolean desconsideraFinQueNaoAplicaTabInssIrpf;
	/**
	 * Table type codes are bound as TIPOTABELA. Regime codes are compared with the REGIME column
	 * of the selected bracket. The two "F" constants are checked against different fields: ORIGEM
	 * and TIPPESSOA.
	 */
	private static final String TABELA_IRPF = "R";
    private static final String TABELA_INSS = "I";
    private static final String REGIME_COMPETENCIA= "P";
    private static final String REGIME_CAIXA = "C";
    private static final String FINANCEIRO_ORIG_FINANCEIRO = "F";  //Origem Financeiro
    private static final String PESSOA_FISICA = "F";
	/**
	 * When set, it replaces the record's DHBAIXA as the reference date in the non-competência
	 * regime branch of both calculations.
	 */
	private Timestamp dtBaixa;
	/**
	 * Service items of the last NUNOTA loaded by getServicosItens. It is reused while the same
	 * note is asked for again.
	 */
	private Collection<ServicoItem> servicosItens;
	/**
	 * Note header. getBaseCalculoPorImposto dereferences it, so it must be set before the
	 * progressive-table path runs. It also gates isOrigEstoqueAplicTabProgressiva and
	 * tratarRecalculoPelaCentral.
	 */
	private DynamicVO cabVONota;
	private boolean recalculoPelaCentral;
	/**
	 * Comma-separated NUFIN values built by setFinParaRecalculo and parsed back in
	 * tratarRecalculoPelaCentral.
	 */
	private StringBuilder finParaCalculo;
		
	/**
	 * Without a header, isOrigEstoqueAplicTabProgressiva returns false until calculaInssIrpf
	 * assigns one.
	 */
	public CalculoInssIrpf(){
		loadParams();
	}
	
	public CalculoInssIrpf(DynamicVO cabVO) {
		this.cabVONota = cabVO;
		loadParams();
	}
	
	/**
	 * Any exception while reading the parameter is swallowed, leaving the flag at its default
	 * false.
	 */
	private void loadParams() {
		try {
			desconsideraFinQueNaoAplicaTabInssIrpf = MGECoreParameter.getParameterAsBoolean("br.com.desconsiderar.fin.que.nao.aplica.tabela.irpf.inss");
		} catch(Exception ignore) {
				
		}
	}
	
	public void setRecalculoPelaCentral(boolean recalculoPelaCentral) {
		this.recalculoPelaCentral = recalculoPelaCentral;
	}
	

	public Timestamp getDtBaixa() {
		return dtBaixa;
	}

	public void setDtBaixa(Timestamp dtBaixa) {
		this.dtBaixa = dtBaixa;
	}

	/**
	 * One bracket row of a rate table. taxaAliquota is a percentage. In calculaINSS, valorMinimo
	 * is the smallest INSS amount worth withholding and valorMaximo is the monthly ceiling.
	 * valorReducao is the deduction subtracted from IRPF.
	 */
	private class CompetenciaAliquota {
		BigDecimal taxaAliquota;
		BigDecimal valorMinimo;
		BigDecimal valorMaximo;
		BigDecimal valorDependente;
		java.util.Date competencia;
		String regime;
		BigDecimal valorReducao;
	}

	private class ParceiroAliquota {
		BigDecimal codigoParceiro;
		BigDecimal qtdDependentes;
	}

	/**
	 * Picks the bracket valid on the given date whose range fits the amount passed as LIMITE. The
	 * same formatted date is bound twice, as COMPETENCIA and COMPETENCIA2. Only the first row is
	 * read, so the query's ordering decides the bracket. The method returns null when no row
	 * matches, and callers then skip the calculation.
	 */
	private CompetenciaAliquota getCompetenciaAliquota(JdbcWrapper jdbc, java.util.Date competencia, String tipoTabelaImposto, BigDecimal vlAliquota) throws Exception {
		NativeSql queTGFPFX = new NativeSql(jdbc);
		String dataCompetencia = DateUtil.dataFormat(competencia, DateUtil.DATA);
      
		queTGFPFX.loadSql(this.getClass(), "CalculoInssIrpf_queTGFPFX.sql");
		queTGFPFX.setNamedParameter("COMPETENCIA", dataCompetencia);
		queTGFPFX.setNamedParameter("COMPETENCIA2", dataCompetencia);
		queTGFPFX.setNamedParameter("TIPOTABELA", tipoTabelaImposto);
		queTGFPFX.setNamedParameter("LIMITE", vlAliquota);
      
		ResultSet rsQueTGFPFX = queTGFPFX.executeQuery();
		CompetenciaAliquota aliquota = null;
		if (rsQueTGFPFX.next()) {
			aliquota = new CompetenciaAliquota();
			aliquota.taxaAliquota = rsQueTGFPFX.getBigDecimal("ALIQUOTA");
			aliquota.valorMinimo = rsQueTGFPFX.getBigDecimal("VLRMINIMO");
			aliquota.valorMaximo = rsQueTGFPFX.getBigDecimal("VLRMAXIMO");
			aliquota.valorDependente = rsQueTGFPFX.getBigDecimal("VLRDEPENDENTE");
			aliquota.regime = rsQueTGFPFX.getString("REGIME");
			aliquota.competencia = rsQueTGFPFX.getTimestamp("COMPETENCIA");
			aliquota.valorReducao = rsQueTGFPFX.getBigDecimal("VLRDEDUCAO");
		}
		return aliquota;
	}
	/**
	 * Returns null when the partner has no row for the competence. Callers use that null as the
	 * signal to skip the calculation. The date is bound as a Date, not as formatted text.
	 */
	private ParceiroAliquota getParceiro(JdbcWrapper jdbc, BigDecimal codParc, java.util.Date competencia) throws Exception {
		NativeSql queParceiro = new NativeSql(jdbc);
		queParceiro.loadSql(this.getClass(), "CalculoInssIrpf_queParceiro.sql");
		
		ParceiroAliquota parceiroAliquota = null;
		queParceiro.setNamedParameter("CODPARC", codParc);
		queParceiro.setNamedParameter("COMPETENCIA", competencia);
		ResultSet rsQueParceiro = queParceiro.executeQuery();
		if (rsQueParceiro.next()) {
			parceiroAliquota = new ParceiroAliquota();
			parceiroAliquota.codigoParceiro = codParc;
			parceiroAliquota.qtdDependentes = rsQueParceiro.getBigDecimal("DEPENDENTE");
		}
		return parceiroAliquota;
	}
	
	/**
	 * Sum of INSS already withheld for the partner in the month, with COMPETENCIA bound as yyyyMM.
	 * The regime picks the SQL file; any regime other than P or C throws. The result is rounded to
	 * 2 places, and null is returned when the query yields no row.
	 */
	private BigDecimal getTotalINSS(JdbcWrapper jdbc, java.util.Date competencia, BigDecimal codigoParceiro, BigDecimal nuFin, String regime) throws Exception {
      
        NativeSql queTotalINSS = new NativeSql(jdbc);
      
        if (REGIME_COMPETENCIA.equals(regime)) {
          queTotalINSS.loadSql(this.getClass(), "CalculoInssIrpf_queTotalINSSCompetencia.sql");
        } else if (REGIME_CAIXA.equals(regime)) {
          queTotalINSS.loadSql(this.getClass(), "CalculoInssIrpf_queTotalINSSCaixa.sql");
        } else {
          throw new Exception("Não existe regime cadastrado para esta Competência.");
        }
        
        // This appends its own filter and binds its own parameters. It runs before the shared
        // parameters are bound so that the appended named parameters are present in the statement.
        tratarRecalculoPelaCentral(queTotalINSS);
        
        queTotalINSS.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia));
        queTotalINSS.setNamedParameter("CODPARC", codigoParceiro);
        queTotalINSS.setNamedParameter("NUFIN", nuFin);
        removeComentFinNaoAplicaTabProgressiva(queTotalINSS);
       
        ResultSet rsQueTotalINSS = queTotalINSS.executeQuery();
        BigDecimal totalInss = null;      
        if (rsQueTotalINSS.next()) {
          	totalInss = BigDecimalUtil.getRounded(rsQueTotalINSS.getBigDecimal("VLRINSS"), 2);     
        }
      
        return totalInss;
    }
	
	/**
	 * Same regime selection and binding as getTotalINSS. It returns the month's unrounded
	 * VLRDESDOB sum for the partner, or null when there is no row.
	 */
	private BigDecimal getTotalDesdobramento(JdbcWrapper jdbc, java.util.Date competencia, BigDecimal codigoParceiro, BigDecimal nuFin, String regime) throws Exception {
   
        NativeSql queTotalDesdobramento = new NativeSql(jdbc);
      
        if (REGIME_COMPETENCIA.equals(regime)) {
          queTotalDesdobramento.loadSql(this.getClass(), "CalculoInssIrpf_queTotalDesdobramentoCompetencia.sql");
        } else if (REGIME_CAIXA.equals(regime)) {
          queTotalDesdobramento.loadSql(this.getClass(), "CalculoInssIrpf_queTotaDesdobramentoCaixa.sql");
        } else {
          throw new Exception("Não existe regime cadastrado para esta Competência.");
        }
       
        tratarRecalculoPelaCentral(queTotalDesdobramento);
       
        queTotalDesdobramento.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia));
        queTotalDesdobramento.setNamedParameter("CODPARC", codigoParceiro);
        queTotalDesdobramento.setNamedParameter("NUFIN", nuFin);
        removeComentFinNaoAplicaTabProgressiva(queTotalDesdobramento);
       
        ResultSet rsQueTotalDesdobramento = queTotalDesdobramento.executeQuery();
        BigDecimal totalDesdobramento = null;      
        if (rsQueTotalDesdobramento.next()) {
            totalDesdobramento = rsQueTotalDesdobramento.getBigDecimal("VLRDESDOB");
        }
      
        return totalDesdobramento;
    }
	
	/**
	 * Collects the month's earlier small installments that were too small to be taxed on their
	 * own, and returns the INSS due on them. Rows are read in date order and added while each
	 * VLRDESDOB is below the minimum. Reading stops at the first row that reaches the minimum. The
	 * sum is multiplied by taxaAliquota/100 of the bracket passed in. For example, with minimum
	 * 100 and rows 30, 50, 120, 20: the sum is 80 and the loop stops at 120; at a rate of 11 the
	 * result is 8.8.
	 */
	private BigDecimal getValorResidualINSS(JdbcWrapper jdbc, CompetenciaAliquota competencia, BigDecimal codigoParceiro, BigDecimal valorDesdobramentoMínimo, BigDecimal nufin, String regime) throws Exception {
      
        NativeSql queValorResidualINSS = new NativeSql(jdbc);
        String ordem = "";
        
        if (REGIME_COMPETENCIA.equals(regime)) {
          	queValorResidualINSS.loadSql(this.getClass(), "CalculoInssIrpf_queValorResidualINSSCompetencia.sql");
          	ordem  = " ORDER BY DHMOV";
        } else if (REGIME_CAIXA.equals(regime)) {
          	queValorResidualINSS.loadSql(this.getClass(), "CalculoInssIrpf_queValorResidualINSSCaixa.sql");
          	ordem = " ORDER BY DHBAIXA";
        } else {
         	throw new Exception("Não existe regime cadastrado para esta Competência.");
        }
       
        tratarRecalculoPelaCentral(queValorResidualINSS);
        
        // The ORDER BY is appended after the recalculation filter, so the filter lands in the
        // WHERE part.
        queValorResidualINSS.appendSql(ordem);
     
        queValorResidualINSS.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia.competencia));
        queValorResidualINSS.setNamedParameter("CODPARC", codigoParceiro);
        queValorResidualINSS.setNamedParameter("NUFIN", nufin);
        removeComentFinNaoAplicaTabProgressiva(queValorResidualINSS);
     
        ResultSet rsQueValorResidualINSS = queValorResidualINSS.executeQuery();
        BigDecimal totalDesdobramento = BigDecimalUtil.ZERO_VALUE;
        
        BigDecimal valorDesdobramento = BigDecimalUtil.ZERO_VALUE;
        // rs.next() runs before the comparison. A row that reaches the minimum is therefore never
        // added, and it ends the loop on the next pass.
        while (rsQueValorResidualINSS.next() && valorDesdobramento.doubleValue() < valorDesdobramentoMínimo.doubleValue()) {
          	valorDesdobramento = rsQueValorResidualINSS.getBigDecimal("VLRDESDOB");
          
            if (valorDesdobramento.doubleValue() < valorDesdobramentoMínimo.doubleValue()) {
              	totalDesdobramento = totalDesdobramento.add(valorDesdobramento);
            }
        }
      
        totalDesdobramento = totalDesdobramento.multiply(competencia.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
        
        
        return totalDesdobramento;
    }
	
	/**
	 * The comment marker is removed only when the parameter is on; otherwise the query keeps its
	 * default form.
	 */
	private void removeComentFinNaoAplicaTabProgressiva(NativeSql queSql) {
		if (desconsideraFinQueNaoAplicaTabInssIrpf) {
			queSql.removeSQLComment("DESCONSIDERAR_FIN_NAO_APLICA_TAB_PROGRESSIVA");
		}
	}
	
	/**
	 * IRPF already withheld for the partner in the month. Unlike the totals above, it returns zero
	 * when there is no row, so the caller's subtraction needs no row to exist.
	 */
	private BigDecimal getValorResidualIRPF(JdbcWrapper jdbc, java.util.Date competencia, BigDecimal codigoParceiro, BigDecimal nufin, String regime) throws Exception {
      
        NativeSql queValorResidualIRPF = new NativeSql(jdbc);
      
        if (REGIME_COMPETENCIA.equals(regime)) {
          	queValorResidualIRPF.loadSql(this.getClass(), "CalculoInssIrpf_queTotalIRPFCompetencia.sql");
        } else if (REGIME_CAIXA.equals(regime)) {
          	queValorResidualIRPF.loadSql(this.getClass(), "CalculoInssIrpf_queTotalIRPFCaixa.sql");
        } else {
          	throw new Exception("Não existe regime cadastrado para esta Competência.");
        }
        
        tratarRecalculoPelaCentral(queValorResidualIRPF);
        
        queValorResidualIRPF.setNamedParameter("COMPETENCIA", dataFormatYYYYMM(competencia));
        queValorResidualIRPF.setNamedParameter("CODPARC", codigoParceiro);
        queValorResidualIRPF.setNamedParameter("NUFIN", nufin);
        removeComentFinNaoAplicaTabProgressiva(queValorResidualIRPF);
       
        ResultSet rsQueValorResidualIRPF = queValorResidualIRPF.executeQuery();
        BigDecimal totalIRPF = BigDecimalUtil.ZERO_VALUE;
        if (rsQueValorResidualIRPF.next()) {
            totalIRPF = rsQueValorResidualIRPF.getBigDecimal("VLRIRF");
        }
      
        return totalIRPF;
    }
	/**
	 * Realiza o cálculo de INSS sobre o Desdobramento em questão
	 *
	 * @param finVO
	 */
	public BigDecimal calculaINSS(DynamicVO finVO) throws Exception {
		// Whether the progressive-table path applies is decided from the header currently held in
		// cabVONota.
		return calculaINSS(finVO, isOrigEstoqueAplicTabProgressiva());
	}
	
	/**
	 * INSS for a single installment. The base is either the service-derived base or VLRDESDOB.
	 * Only expense records (RECDESP -1) with a positive base are taxed, and only when the partner
	 * has CALCINSS "S" and the operation type does not set TEMFUNRURAL to "N". A missing operation
	 * type counts as allowed. The result is capped so that the partner's monthly total does not
	 * exceed the bracket's valorMaximo.
	 */
	public BigDecimal calculaINSS(DynamicVO vo, boolean finOrigEstoqueUsaTabIrfInss) throws Exception {
		int receitaDespesa = vo.asInt("RECDESP");
		BigDecimal codParc = vo.asBigDecimal("CODPARC");
		BigDecimal valorINSS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorDesdobramento = null;
		
		if (finOrigEstoqueUsaTabIrfInss) {
			valorDesdobramento = getBaseCalculoPorImposto(vo, TABELA_INSS); // Base calculo = Servico.	
		} else {
			// Outside the progressive-table path, the record keeps no computed bases, so BASEINSS
			// and BASEIRF are cleared.
			valorDesdobramento = vo.asBigDecimalOrZero("VLRDESDOB");
			vo.setProperty("BASEINSS", null);
			vo.setProperty("BASEIRF", null);
		}	
	
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
        DynamicVO topVO = (vo.asBigDecimal("CODTIPOPER") != null ? ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER")) : null);

		boolean calcular = "S".equals(parcVO.asString("CALCINSS")) && !"N".equals(topVO == null?"S":topVO.asString("TEMFUNRURAL"));
		
		if (calcular && receitaDespesa == -1 && valorDesdobramento.compareTo(BigDecimal.ZERO)>0) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				// The bracket is chosen for today's date, using the installment base as the limit.
				CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc, new java.util.Date(), TABELA_INSS, valorDesdobramento);
				
				if (competenciaAtual != null) {
					Timestamp dataINSS = null;				
					// In competência regime, the reference date is DHMOV, or now if DHMOV is
					// empty. In any other regime, a date is set only when the record has a NUFIN:
					// dtBaixa first, then DHBAIXA, then now. Without NUFIN the date stays null and
					// INSS remains zero.
					if (REGIME_COMPETENCIA.equals(competenciaAtual.regime)) {
						dataINSS = ((vo.asTimestamp("DHMOV") != null) ? vo.asTimestamp("DHMOV") : TimeUtils.getNow());
					} else if (vo.asBigDecimal("NUFIN") != null) {
						dataINSS = ((dtBaixa != null) ? dtBaixa : (vo.asTimestamp("DHBAIXA") != null ? vo.asTimestamp("DHBAIXA") : TimeUtils.getNow()));							
					}
					
					if (getParceiro(jdbc, codParc, competenciaAtual.competencia) != null  && dataINSS != null) {
						valorINSS.round(BigDecimalUtil.MATH_CTX);
						// For example, a base of 1000 at a rate of 11 gives 110. If that is below
						// the bracket's valorMinimo, the else branch zeroes it.
						valorINSS = valorDesdobramento.multiply(competenciaAtual.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)).round(BigDecimalUtil.MATH_CTX);
						if (valorINSS.doubleValue() >= competenciaAtual.valorMinimo.doubleValue()) {
							// A second bracket, looked up with limit zero, supplies the minimum
							// installment value used to find earlier untaxed small installments.
							CompetenciaAliquota aliquotaMinimaCompetencia = getCompetenciaAliquota(jdbc, new java.util.Date(), TABELA_INSS, BigDecimalUtil.ZERO_VALUE);
							// The bracket's own competence is replaced by the reference date, so
							// the residual query targets the month of the movement or settlement.
							aliquotaMinimaCompetencia.competencia = dataINSS;
							BigDecimal vlrDesdobramentoMinimoIncideINSS = aliquotaMinimaCompetencia.valorMinimo;
							BigDecimal totalINSSResidual = getValorResidualINSS(jdbc, aliquotaMinimaCompetencia, codParc, vlrDesdobramentoMinimoIncideINSS,vo.asBigDecimal("NUFIN"), competenciaAtual.regime);
							valorINSS = valorINSS.add(totalINSSResidual);
							// asBigDecimalOrZero passes zero as NUFIN for a record that has not
							// been saved yet.
							BigDecimal totalAcumuladoINSS = getTotalINSS(jdbc, dataINSS, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);
							// Ceiling rule. If nothing is accumulated (null) or the ceiling is
							// already reached, nothing is withheld. Otherwise the excess is
							// trimmed. For example, with a ceiling of 800, 750 accumulated and 90
							// computed, the total is 840, so 90 - 40 = 50 is withheld.
							if (totalAcumuladoINSS == null || totalAcumuladoINSS.doubleValue() >= competenciaAtual.valorMaximo.doubleValue()) {
								valorINSS = BigDecimalUtil.ZERO_VALUE;
							} else {
								BigDecimal totalCompetenciaAtual = valorINSS.add(totalAcumuladoINSS);
								if (totalCompetenciaAtual.doubleValue() > competenciaAtual.valorMaximo.doubleValue()) {
									valorINSS = valorINSS.subtract(totalCompetenciaAtual.subtract(competenciaAtual.valorMaximo));
								}
							}
						} else {
							valorINSS = BigDecimalUtil.ZERO_VALUE;
						}
					} 
				}
			} finally {
            	JdbcWrapper.closeSession(jdbc);
         	}
		}
		
		// Only the progressive-table path writes the result to the record, rounded to 2 places,
		// and marks it as retained when positive. The other path only returns the value.
		if (finOrigEstoqueUsaTabIrfInss) {
			vo.setProperty("VLRINSS", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorINSS), 2));

			if (vo.asDouble("VLRINSS") > 0) {
				vo.setProperty("INSSRETIDO", "S");
			}			
		}

		return valorINSS;
	}
	
	/**
	 * Realiza o cálculo de IRPF sobre o Desdobramento em questão
	 *
	 * @param finVO
	 */	
	public BigDecimal calculaIRPF(DynamicVO finVO) throws Exception {
		return calculaIRPF(finVO, isOrigEstoqueAplicTabProgressiva());
	}

	/**
	 * The base amount is split across the note's services in the same proportion as this
	 * installment's share of the note. With VLRDESDOB 500 and VLRNOTA 1000 the share is 0.5. A
	 * service of 400 with a 25% base reduction contributes 200 - 50 = 150. Services without the
	 * tax's flag are skipped. The intValue tests truncate toward zero, so they only pass for
	 * amounts of at least 1.
	 */
	private BigDecimal getBaseCalculoPorImposto(DynamicVO finVO, String tipoImposto) throws Exception {

		BigDecimal baseCalcImposto = BigDecimal.ZERO;
		BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");

		if (usaServicoParaCalcTabIrfInss(cabVONota.asDymamicVO("TipoOperacao"))) {
			if (vlrDesdob.intValue() > 0) {
				BigDecimal percRepFinan = vlrDesdob.divide(cabVONota.asBigDecimal("VLRNOTA"), BigDecimalUtil.MATH_CTX);
				Collection<ServicoItem> servicosItens = getServicosItens(finVO.asBigDecimal("NUNOTA"));
				for (ServicoItem servicoItem : servicosItens) {
					BigDecimal redServ = BigDecimal.ZERO;
					BigDecimal vlrRepFinan = servicoItem.getVlrTot().multiply(percRepFinan);
					if (vlrRepFinan.intValue() > 0) {
						if (TABELA_INSS.equals(tipoImposto)) {
							if (!servicoItem.hasInss()) {
								continue;
							}
							if(servicoItem.getRedBaseInss().compareTo(BigDecimal.ZERO) == 1) {
								redServ = BigDecimalUtil.getRounded(vlrRepFinan.multiply(servicoItem.getRedBaseInss().divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 4);
							}
						} else {
							if (!servicoItem.hasIrf()) {
								continue;
							}
							if(servicoItem.getRedBaseIrf().compareTo(BigDecimal.ZERO)==1){
								redServ = BigDecimalUtil.getRounded(vlrRepFinan.multiply(servicoItem.getRedBaseIrf().divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 4);
							}
						}
					}
					if (redServ.intValue() > 0) {
						baseCalcImposto = baseCalcImposto.add(vlrRepFinan.subtract(redServ));
					} else {
						baseCalcImposto = baseCalcImposto.add(vlrRepFinan);
					}
				}

			}
		} else {
			// When the operation type does not use services, the whole installment value is the
			// base.
			baseCalcImposto = vlrDesdob;
		}
		
		// Rounded to 4 places and stored in BASEINSS or BASEIRF, depending on the tax.
		baseCalcImposto = BigDecimalUtil.getRounded(baseCalcImposto, 4);
		if (TABELA_INSS.equals(tipoImposto)) {
			finVO.setProperty("BASEINSS", baseCalcImposto);
		} else {
			finVO.setProperty("BASEIRF", baseCalcImposto);
		}
		
		return baseCalcImposto;
	}
	
	/**
	 * IRPF for a single installment. It starts from the record's VLRINSS, so INSS must already be
	 * set. The gate uses the partner's RETEMINSS and the operation type's TEMIRF, which counts as
	 * allowed when the operation type is missing. Reference dates follow the same rules as
	 * calculaINSS.
	 */
	public BigDecimal calculaIRPF(DynamicVO vo, boolean finOrigEstoqueUsaTabIrfInss) throws Exception {
		int receitaDespesa = vo.asInt("RECDESP");
		BigDecimal codParc = vo.asBigDecimal("CODPARC");
		BigDecimal valorINSS = vo.asBigDecimalOrZero("VLRINSS"); 
		BigDecimal valorIRPF = BigDecimalUtil.ZERO_VALUE; 
		BigDecimal baseIRPF = BigDecimalUtil.ZERO_VALUE;
		JdbcWrapper jdbc = null;
		BigDecimal valorDesdobramento = null;	
		

		if (finOrigEstoqueUsaTabIrfInss) {
			valorDesdobramento = getBaseCalculoPorImposto(vo, TABELA_IRPF); // Base calculo = Servico.	
		} else {
			valorDesdobramento = vo.asBigDecimalOrZero("VLRDESDOB");
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
        DynamicVO topVO = (vo.asBigDecimal("CODTIPOPER") != null ? ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER")) : null);

		boolean calcular = "S".equals(parcVO.asString("RETEMINSS")) && !"N".equals(topVO == null?"S":topVO.asString("TEMIRF"));

		if (calcular && receitaDespesa == -1 && valorDesdobramento.compareTo(BigDecimal.ZERO)>0) {
			try {
            	jdbc = dwfEntityFacade.getJdbcWrapper();
            	jdbc.openSession();
            	CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc,new java.util.Date(),TABELA_IRPF, valorDesdobramento);
            	if (competenciaAtual != null) {

					Timestamp dataResiduoIRPF = null;
					if (REGIME_COMPETENCIA.equals(competenciaAtual.regime)) {
						dataResiduoIRPF = ((vo.asTimestamp("DHMOV") != null) ? vo.asTimestamp("DHMOV") : TimeUtils.getNow());
					} else if (vo.asBigDecimal("NUFIN") != null) {
						dataResiduoIRPF = ((dtBaixa != null) ? dtBaixa : (vo.asTimestamp("DHBAIXA") != null ? vo.asTimestamp("DHBAIXA") : TimeUtils.getNow()));
					}
              		ParceiroAliquota parceiroAliquota = getParceiro(jdbc, codParc, competenciaAtual.competencia);
                	// The calculation proceeds only if the partner row, the reference date, the
                	// dependent count, the per-dependent value and the deduction are all present;
                	// otherwise IRPF stays zero.
                	if ((parceiroAliquota != null) && (dataResiduoIRPF != null) && (parceiroAliquota.qtdDependentes != null) && (competenciaAtual.valorDependente != null) && (competenciaAtual.valorReducao != null)) {
                  		// When the month already has other installments for the partner, their
                  		// values and their INSS are added, so the bracket applies to the whole
                  		// month.
                  		BigDecimal totalDesdobramento = getTotalDesdobramento(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);
                  
                  		if (totalDesdobramento != null && totalDesdobramento.doubleValue() > 0) {
                    		BigDecimal totalInss = getTotalINSS(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);
                    
                    		valorDesdobramento = valorDesdobramento.add(totalDesdobramento);
                    
                    		if (totalInss != null) {
                      			valorINSS = valorINSS.add(totalInss);
                    		}
                  		}
                  
                  		// The base is the monthly value minus INSS minus dependents ×
                  		// per-dependent value. For example, 3000 - 330 - 2 × 189.59 = 2290.82.
                  		baseIRPF = valorDesdobramento.subtract(valorINSS).subtract(
                    	parceiroAliquota.qtdDependentes.multiply(competenciaAtual.valorDependente)
                  		);
                  
                  		baseIRPF.round(BigDecimalUtil.MATH_CTX);
                  
                  		// Selecionando competencia novamente, agora com a base IRRF
                  		competenciaAtual = getCompetenciaAliquota(jdbc, new java.util.Date(), TABELA_IRPF, baseIRPF);
                  
                  		// Validando competencia novamente
                  		if ((competenciaAtual != null) && (competenciaAtual.valorDependente != null) && (competenciaAtual.valorReducao != null)) {
                    		// Continuing the example at a rate of 7.5 with a deduction of 142.80:
                    		// 171.8115 - 142.80 rounds to 29.01. IRPF already withheld this month
                    		// is then subtracted.
                    		valorIRPF = baseIRPF.multiply(competenciaAtual.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
                    		valorIRPF = valorIRPF.subtract(competenciaAtual.valorReducao);
                    		valorIRPF = BigDecimalUtil.getRounded(valorIRPF, 2);
                    		// The regime passed here comes from the bracket re-selected with the
                    		// IRPF base.
                    		BigDecimal saldoAnteriorIRPF = getValorResidualIRPF(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"), competenciaAtual.regime);
                    		if (saldoAnteriorIRPF != null) {
                      			valorIRPF = valorIRPF.subtract(saldoAnteriorIRPF);
                    		}                
                  		}
                	}
            	}
            } finally {
            	JdbcWrapper.closeSession(jdbc);
         	}
		}
        
		// VLRIRF is rounded to 4 places here, while VLRINSS is rounded to 2.
		if (finOrigEstoqueUsaTabIrfInss) {
			vo.setProperty("VLRIRF", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorIRPF), 4) );

			if (vo.asDouble("VLRIRF") > 0) {
	        	vo.setProperty("IRFRETIDO", "S");
	      	}			
		}

        return valorIRPF;
	}

	/**
	 * Realiza o cálculo de IRPF e INSS sobre o Desdobramento em questão
	 *
	 * @param financeiroVO
	 */
    
	public void calculaInssIrpf(DynamicVO financeiroVO) throws Exception {
		// The header is always replaced from the record's CabecalhoNota, or set to null, before
		// deciding the path. This matters because the instance may have been built with a
		// different header.
		this.cabVONota = financeiroVO != null ? financeiroVO.asDymamicVO("CabecalhoNota") : null;
		boolean finanEstoqueAplicTabProgressiva = isOrigEstoqueAplicTabProgressiva();
		
		// The calculation runs for records of origin "F" or when the progressive-table path
		// applies. The session property makes operation-type lookups ignore user restrictions for
		// the rest of the session.
		if (financeiroVO != null && (FINANCEIRO_ORIG_FINANCEIRO.equals(financeiroVO.asString("ORIGEM")) || finanEstoqueAplicTabProgressiva)) {
			JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", true);

			// INSS
			if (BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("VLRINSS")).doubleValue() == 0.0) {
				financeiroVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(calculaINSS(financeiroVO, finanEstoqueAplicTabProgressiva), 2));
			}

			// IRPF
			if (BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("VLRIRF")).doubleValue() == 0.0) {
				financeiroVO.setProperty("VLRIRF", calculaIRPF(financeiroVO, finanEstoqueAplicTabProgressiva));
			}

		}
	}
  
	/**
	 * Only expense records of origin "F" are checked. The result is true if either the INSS or the
	 * IRPF bracket for today is in regime caixa; the IRPF lookup runs only when INSS is not caixa.
	 */
	public boolean temRegimeCaixa(DynamicVO financeiroVO) throws Exception {
        if (financeiroVO != null) {
			boolean ehOrigemFinanceiro = FINANCEIRO_ORIG_FINANCEIRO.equals(financeiroVO.asString("ORIGEM"));
			boolean ehDespesa = financeiroVO.asInt("RECDESP") == -1;
			if (ehOrigemFinanceiro && ehDespesa) {
				return ehRegimeCaixa(financeiroVO, TABELA_INSS) || ehRegimeCaixa(financeiroVO, TABELA_IRPF);
			}
          
        }
        return false;
    }

	/**
	 * Opens its own session and selects the bracket using VLRDESDOB as the limit. It returns false
	 * when there is no record or no bracket.
	 */
	private boolean ehRegimeCaixa(DynamicVO financeiroVO, String tipoTabelaImposto) throws Exception {
		JdbcWrapper jdbc = null;
		boolean isRegimeCaixa = false;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			if (financeiroVO != null) {
            	CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc,new java.util.Date(), tipoTabelaImposto, financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
            	if (competenciaAtual != null) {
            		isRegimeCaixa = REGIME_CAIXA.equals(competenciaAtual.regime);
            	}
       		} 
		} finally {
      		JdbcWrapper.closeSession(jdbc);
    	}
		return isRegimeCaixa;
	}
  
	/**
	 * Produces a four-digit year followed by a two-digit month, the COMPETENCIA format of the
	 * totals queries. It returns an empty string for null. A new formatter is created on each
	 * call.
	 */
	public static synchronized String dataFormatYYYYMM(java.util.Date data) {
		String ret = null;
        SimpleDateFormat df = new SimpleDateFormat();
        if (data == null) {
            return new String("");
        }
        df.applyPattern("yyyyMM");
        return df.format(data);
    }
	
	/**
	 * The cache is reloaded when it is empty or when its first item belongs to another NUNOTA. A
	 * note with no service items is therefore queried again on every call. Each item stores its
	 * NUNOTA so that this check works.
	 */
	private Collection<ServicoItem> getServicosItens(BigDecimal nuNota) throws Exception {
		if (servicosItens == null) {
			servicosItens = new ArrayList<>();
		}
		
		if (servicosItens.isEmpty() || servicosItens.iterator().next().getNunota().compareTo(nuNota) != 0) {
			servicosItens.clear();
			JdbcWrapper jdbc = null;
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				NativeSql servicoSql = new NativeSql(jdbc);
				servicoSql.loadSql(this.getClass(), "CalculoInssIrpf_getServicoTabProgressiva.sql");
				servicoSql.setNamedParameter("NUNOTA", nuNota);

				ResultSet rset = servicoSql.executeQuery();
				while (rset.next()) {
					ServicoItem servicoItem = new ServicoItem();
					servicoItem.setNunota(nuNota);
					servicoItem.setCodProd(rset.getBigDecimal("CODPROD"));
					servicoItem.setTemInss(rset.getString("TEMINSS"));
					servicoItem.setTemIrf(rset.getString("TEMIRF"));		
					servicoItem.setRedBaseIrf(rset.getBigDecimal("REDBASEIRF"));	
					servicoItem.setRedBaseInss(rset.getBigDecimal("REDBASEINSS"));			
					servicoItem.setVlrTot(rset.getBigDecimal("VLRTOT"));

					servicosItens.add(servicoItem);
				}
			} finally {
            	JdbcWrapper.closeSession(jdbc);
         	}
		}
		
		return servicosItens;
	}
	
	/**
	 * The path applies only when the header's operation type has APLICTABIRFINSS, ATUALFIN -1,
	 * TIPMOV "C" and TIPATUALFIN "I", and the header's partner is a natural person. It is false
	 * when there is no header.
	 */
	public boolean isOrigEstoqueAplicTabProgressiva() {
		boolean response = false;
		if (this.cabVONota != null) {
			DynamicVO topVOFin = this.cabVONota.asDymamicVO("TipoOperacao");
			DynamicVO parcVOFin = this.cabVONota.asDymamicVO("Parceiro");
			
			response = (topVOFin != null &&
					 topVOFin.asBoolean("APLICTABIRFINSS") &&
					 topVOFin.asInt("ATUALFIN") == -1 &&
					 "C".equals(topVOFin.asString("TIPMOV")) &&
					 "I".equals(topVOFin.asString("TIPATUALFIN")) &&
					 PESSOA_FISICA.equals(parcVOFin.asString("TIPPESSOA")));
		}
		
		return response;	
	}
	
	/**
	 * A missing operation type means no service breakdown: the whole installment becomes the base.
	 */
	private boolean usaServicoParaCalcTabIrfInss(DynamicVO topVO) {
		boolean usaServico = false;
		if (topVO != null) {
			usaServico = topVO.asBoolean("USASERVTABIRFINSS");
		}
		
		return usaServico;	
	}
	
	/**
	 * One service line of a note. Flags default to "N" and count only when exactly "S". The
	 * reductions are percentages of the service's share of the installment.
	 */
	private class ServicoItem {
		private BigDecimal nunota;
		private String temIrf = "N";
		private String temInss = "N";
		private BigDecimal redBaseIrf;
		private BigDecimal redBaseInss;
		private BigDecimal codProd;
		private BigDecimal vlrTot;
		
		public boolean hasIrf() {
			return "S".equals(temIrf);
		}

		public void setTemIrf(String temIrf) {
			this.temIrf = temIrf;
		}

		public boolean hasInss() {
			return "S".equals(temInss);
		}

		public void setTemInss(String temInss) {
			this.temInss = temInss;
		}

		public BigDecimal getRedBaseIrf() {
			return redBaseIrf;
		}
	
		public void setRedBaseIrf(BigDecimal redBaseIrf) {
			this.redBaseIrf = redBaseIrf;
		}
	
		public BigDecimal getRedBaseInss() {
			return redBaseInss;
		}
	
		public void setRedBaseInss(BigDecimal redBaseInss) {
			this.redBaseInss = redBaseInss;
		}
	
		public BigDecimal getCodProd() {
			return codProd;
		}
	
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
	
		public BigDecimal getVlrTot() {
			return vlrTot;
		}
	
		public void setVlrTot(BigDecimal vlrTot) {
			this.vlrTot = vlrTot;
		}
	
		public BigDecimal getNunota() {
			return nunota;
		}
	
		public void setNunota(BigDecimal nunota) {
			this.nunota = nunota;
		}
	}
	
	/**
	 * Each call appends one NUFIN, separated by commas: "10" then "12" gives "10,12". Each entry
	 * must parse as a BigDecimal, or tratarRecalculoPelaCentral will throw.
	 */
	public void setFinParaRecalculo(String financeiro) {
		if (finParaCalculo == null) {
			finParaCalculo = new StringBuilder();
		}
		
		if (finParaCalculo != null && finParaCalculo.length() > 0) {
			finParaCalculo.append(",");
		}
		
		finParaCalculo.append(financeiro);
	}
		
	/**
	 * Returns an empty string when nothing has been registered.
	 */
	public String getFinanceirosParaRecalc() {
		String response = "";
		if (finParaCalculo != null && finParaCalculo.length() > 0) {
			response = finParaCalculo.toString();
		}
		return response;
	}
	
	/**
	 * Applies only during a recalculation with a header set. It excludes the current note's rows
	 * from the month totals. NUFINs listed for recalculation are kept. For example, "10, 12"
	 * appends "AND (NUNOTA <> :NUNOTA OR NUFIN IN (:NUFINRECALC0,:NUFINRECALC1))" and binds 10 and
	 * 12. Blank entries are skipped.
	 */
	private void tratarRecalculoPelaCentral(NativeSql nativeSql) {
		if (nativeSql != null && recalculoPelaCentral &&  this.cabVONota != null)  {
			String financeirosParaRecalc = getFinanceirosParaRecalc();
			List<BigDecimal> nuFinsRecalc = new ArrayList<>();
			if (!StringUtils.isEmpty(financeirosParaRecalc)) {
				for (String financeiro : financeirosParaRecalc.split(",")) {
					String nuFin = financeiro.trim();
					if (!nuFin.isEmpty()) {
						nuFinsRecalc.add(new BigDecimal(nuFin));
					}
				}
			}
			if (nuFinsRecalc.isEmpty()) {
				nativeSql.appendSql("AND NUNOTA <> :NUNOTA");		
			} else {
				StringBuilder parametrosNuFin = new StringBuilder();
				for (int i = 0; i < nuFinsRecalc.size(); i++) {
					if (i > 0) {
						parametrosNuFin.append(",");
					}
					parametrosNuFin.append(":NUFINRECALC").append(i);
				}
				nativeSql.appendSql("AND (NUNOTA <> :NUNOTA OR NUFIN IN (" + parametrosNuFin + "))");
				for (int i = 0; i < nuFinsRecalc.size(); i++) {
					nativeSql.setNamedParameter("NUFINRECALC" + i, nuFinsRecalc.get(i));
				}
			}
			
			nativeSql.setNamedParameter("NUNOTA", this.cabVONota.asBigDecimal("NUNOTA"));
		}
	}
}
