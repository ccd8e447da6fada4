/*
 * Computes INSS and IRPF withholding for financial records whose RECDESP is -1, using rate rows,
 * partner data and month totals read through SQL resources. calculaInssIrpf is the usual entry
 * point: it takes the note header from the record, runs calculaINSS and then calculaIRPF, and the
 * IRPF step deducts the VLRINSS the INSS step wrote, so that order matters. INSS follows one of
 * two paths: a cumulative banded calculation that keeps a running InssReferencia row per partner
 * and competence, or a flat rate with minimum, residual and ceiling rules. Instance fields (note
 * header, cash-date override, recalculation list, service-item cache) shape how the accumulation
 * queries are built and filtered.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Instances keep state between calls (cabVONota, the service-item cache, the recalculation list),
 * so one instance should serve the records of one note.
 */
public class CalculoInssIrpf {

	/**
	 * Codes compared against the rate table's type column (TIPOTABELA), its REGIME column and the
	 * record's ORIGEM; FINANCEIRO_ORIG_FINANCEIRO and PESSOA_FISICA hold the same letter.
	 */
	private static final String TABELA_IRPF = "R";
	private static final String TABELA_INSS = "I";
	/**
	 * Any REGIME other than these two makes every accumulation query builder throw "Não existe
	 * regime cadastrado".
	 */
	private static final String REGIME_COMPETENCIA = "P";
	private static final String REGIME_CAIXA = "C";	
	private static final String FINANCEIRO_ORIG_FINANCEIRO = "F";
	private static final String PESSOA_FISICA = "F";
	/**
	 * Labels written to METODOCALCIRRF to record whether IRPF came from the legal deductions or
	 * the simplified discount.
	 */
	private static final String DEDUCAO_LEGAL = "L";
	private static final String DESCONTO_SIMPLIFICADO = "S";
	
	/**
	 * When true, each accumulation query asks NativeSql to remove the SQL comment tagged
	 * DESCONSIDERAR_FIN_NAO_APLICA_TAB_PROGRESSIVA before it runs.
	 */
	private boolean desconsideraFinQueNaoAplicaTabInssIrpf;
	
	/**
	 * In cash regime this value takes priority over the record's DHBAIXA as the reference date for
	 * the month totals.
	 */
	private Timestamp dtBaixa;	
	/**
	 * Service items of a single note, reused while NUNOTA stays the same; see getServicosItens.
	 */
	private Collection<ServicoItem> servicosItens;	
	/**
	 * Note header; getBaseCalculoPorImposto dereferences it without a check, and
	 * isOrigEstoqueAplicTabProgressiva and tratarRecalculoPelaCentral return early or do nothing
	 * when it is null.
	 */
	private DynamicVO cabVONota;
	/**
	 * With a note header present, makes every accumulation query leave out the current note's own
	 * rows, except the NUFINs registered in finParaCalculo.
	 */
	private boolean recalculoPelaCentral;
	/**
	 * Comma-separated NUFIN values; each entry must parse as a number, since
	 * tratarRecalculoPelaCentral binds it as a BigDecimal.
	 */
	private StringBuilder finParaCalculo;
	
	public CalculoInssIrpf() {
		loadParams();
	}

	public CalculoInssIrpf(DynamicVO cabVO) {
		cabVONota = cabVO;
		loadParams();
	}
	
	/**
	 * Any failure while reading the parameter is swallowed, which leaves the flag false so the
	 * tagged SQL comment stays in place.
	 */
	private void loadParams() {
		try {
			desconsideraFinQueNaoAplicaTabInssIrpf = MGECoreParameter.getParameterAsBoolean("br.com.desconsiderar.fin.que.nao.aplica.tabela.irpf.inss");
		} catch (Exception e) { }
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
	 * One rate-table row: rate percentage, minimum and maximum amounts, per-dependent value,
	 * deduction, regime, and the competence date the row belongs to.
	 */
	private class CompetenciaAliquota {
		BigDecimal taxaAliquota;
		BigDecimal valorMinimo;
		BigDecimal valorMaximo;
		BigDecimal valorDependente;
		java.util.Date competencia;
		String regime;
		BigDecimal valorReducao;
		BigDecimal valorMinimoIrpf;
		String consDescSimpIrpf;
	}

	/**
	 * Partner data for one competence: dependent count and whether INSS is retained for
	 * financial-origin records.
	 */
	private class ParceiroAliquota {
		BigDecimal codigoParceiro;
		BigDecimal qtdDependentes;
		boolean retemInssOrigemFinanceiro;
	}

	/**
	 * Strips the time from the date and binds it twice, together with the type code and the amount
	 * as LIMITE, so the row returned (the first one read) depends on the amount being taxed. It
	 * returns null when no row matches, and every caller checks for that. VLRMINIMOIRPF falls back
	 * to zero and CONSDESCSIMPIRPF to "N" when the column is null.
	 */
	private CompetenciaAliquota getCompetenciaAliquota(JdbcWrapper jdbc,
			java.util.Date competencia, String tipoTabelaImposto,
			BigDecimal vlAliquota) throws Exception {

		NativeSql queTGFPFX = new NativeSql(jdbc);
		java.sql.Timestamp dataCompetencia = new java.sql.Timestamp(
				TimeUtils.clearTime(competencia.getTime()));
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
			aliquota.valorDependente = rsQueTGFPFX
					.getBigDecimal("VLRDEPENDENTE");
			aliquota.regime = rsQueTGFPFX.getString("REGIME");
			aliquota.competencia = rsQueTGFPFX.getTimestamp("COMPETENCIA");
			aliquota.valorReducao = rsQueTGFPFX.getBigDecimal("VLRDEDUCAO");
			aliquota.valorMinimoIrpf = BigDecimalUtil
					.getValueOrZero(rsQueTGFPFX.getBigDecimal("VLRMINIMOIRPF"));
			aliquota.consDescSimpIrpf = StringUtils.getValueOrDefault(rsQueTGFPFX.getString("CONSDESCSIMPIRPF"), "N");

		}

		return aliquota;

	}

	/**
	 * Returns null when the query yields no row for the partner at that competence; the retention
	 * flag is true only for an exact "S".
	 */
	private ParceiroAliquota getParceiro(JdbcWrapper jdbc,
			BigDecimal codParc, java.util.Date competencia) throws Exception {

		NativeSql queParceiro = new NativeSql(jdbc);
		queParceiro.loadSql(this.getClass(), "CalculoInssIrpf_queParceiro.sql");

		ParceiroAliquota parceiroAliquota = null;

		queParceiro.setNamedParameter("CODPARC", codParc);
		queParceiro.setNamedParameter("COMPETENCIA", competencia);

		ResultSet rsQueParceiro = queParceiro.executeQuery();

		if (rsQueParceiro.next()) {

			parceiroAliquota = new ParceiroAliquota();
			parceiroAliquota.codigoParceiro = codParc;
			parceiroAliquota.qtdDependentes = rsQueParceiro
					.getBigDecimal("DEPENDENTE");
			parceiroAliquota.retemInssOrigemFinanceiro = "S".equals(StringUtils
					.getNullAsEmpty(rsQueParceiro.getString("RETEMINSSORIGFIN")));

		}

		return parceiroAliquota;

	}

	/**
	 * Loads the competence or cash variant of the month-total SQL according to the regime. The
	 * recalculation filter is appended before parameters are bound. The month is passed as a
	 * yyyyMM string. The sum is rounded to 2 decimals, and the method returns null when no row
	 * comes back.
	 */
	private BigDecimal getTotalINSS(JdbcWrapper jdbc,
			java.util.Date competencia, BigDecimal codigoParceiro,
			BigDecimal nuFin, String regime) throws Exception {

		NativeSql queTotalINSS = new NativeSql(jdbc);

		if (REGIME_COMPETENCIA.equals(regime)) {

			queTotalINSS.loadSql(this.getClass(),
					"CalculoInssIrpf_queTotalINSSCompetencia.sql");

		} else if (REGIME_CAIXA.equals(regime)) {

			queTotalINSS.loadSql(this.getClass(),
					"CalculoInssIrpf_queTotalINSSCaixa.sql");

		} else {
			throw new Exception("Não existe regime cadastrado para esta Competência.");
		}

		// The filter appends its own named parameters, so it has to run before the statement
		// executes; any SQL appended after it would follow this condition.
		tratarRecalculoPelaCentral(queTotalINSS);
		queTotalINSS.setNamedParameter("COMPETENCIA",
				dataFormatYYYYMM(competencia));
		queTotalINSS.setNamedParameter("CODPARC", codigoParceiro);
		queTotalINSS.setNamedParameter("NUFIN", nuFin);
		
		removeComentFinNaoAplicaTabProgressiva(queTotalINSS);

		ResultSet rsQueTotalINSS = queTotalINSS.executeQuery();

		BigDecimal totalInss = null;

		if (rsQueTotalINSS.next()) {

			totalInss = BigDecimalUtil.getRounded(
					rsQueTotalINSS.getBigDecimal("VLRINSS"), 2);

		}

		return totalInss;

	}

	/**
	 * Same regime selection and filtering as getTotalINSS, but it sums VLRDESDOB and does not
	 * round; null when no row.
	 */
	private BigDecimal getTotalDesdobramento(JdbcWrapper jdbc,
			java.util.Date competencia, BigDecimal codigoParceiro,
			BigDecimal nuFin, String regime) throws Exception {

		NativeSql queTotalDesdobramento = new NativeSql(jdbc);

		if (REGIME_COMPETENCIA.equals(regime)) {

			queTotalDesdobramento.loadSql(this.getClass(),
					"CalculoInssIrpf_queTotalDesdobramentoCompetencia.sql");

		} else if (REGIME_CAIXA.equals(regime)) {

			queTotalDesdobramento.loadSql(this.getClass(),
					"CalculoInssIrpf_queTotaDesdobramentoCaixa.sql");

		} else {
			throw new Exception("Não existe regime cadastrado para esta Competência.");
		}

		tratarRecalculoPelaCentral(queTotalDesdobramento);
		queTotalDesdobramento.setNamedParameter("COMPETENCIA",
				dataFormatYYYYMM(competencia));
		queTotalDesdobramento.setNamedParameter("CODPARC", codigoParceiro);
		queTotalDesdobramento.setNamedParameter("NUFIN", nuFin);

		removeComentFinNaoAplicaTabProgressiva(queTotalDesdobramento);
		
		ResultSet rsQueTotalDesdobramento = queTotalDesdobramento
				.executeQuery();

		BigDecimal totalDesdobramento = null;

		if (rsQueTotalDesdobramento.next()) {
			totalDesdobramento = rsQueTotalDesdobramento
					.getBigDecimal("VLRDESDOB");
		}

		return totalDesdobramento;

	}

	/**
	 * Builds a residual INSS from small earlier records of the month. Rows come ordered by
	 * movement date (competence) or cash date (cash). Each VLRDESDOB below the minimum is summed,
	 * and the loop stops after the first row that reaches the minimum, because the loop test
	 * checks the value read last. Example with minimum 100: rows 30, 50, 120, 10 add up to 80; 120
	 * is skipped and ends the loop, so 10 is never read. With rate 11 the result is 80 × 0.11 =
	 * 8.8.
	 */
	private BigDecimal getValorResidualINSS(JdbcWrapper jdbc,
			CompetenciaAliquota competencia, BigDecimal codigoParceiro,
			BigDecimal valorDesdobramentoMínimo, BigDecimal nufin, String regime) throws Exception {

		NativeSql queValorResidualINSS = new NativeSql(jdbc);

		String ordem = "";

		if (REGIME_COMPETENCIA.equals(regime)) {

			queValorResidualINSS.loadSql(this.getClass(),
					"CalculoInssIrpf_queValorResidualINSSCompetencia.sql");
			ordem = " ORDER BY DHMOV";

		} else if (REGIME_CAIXA.equals(regime)) {

			queValorResidualINSS.loadSql(this.getClass(),
					"CalculoInssIrpf_queValorResidualINSSCaixa.sql");
			ordem = " ORDER BY DHBAIXA";

		} else {
			throw new Exception("Não existe regime cadastrado para esta Competência.");
		}

		// The filter has to be appended before ORDER BY, otherwise its AND clause would land after
		// the ordering.
		tratarRecalculoPelaCentral(queValorResidualINSS);
		queValorResidualINSS.appendSql(ordem);
		queValorResidualINSS.setNamedParameter("COMPETENCIA",
				dataFormatYYYYMM(competencia.competencia));
		queValorResidualINSS.setNamedParameter("CODPARC", codigoParceiro);
		queValorResidualINSS.setNamedParameter("NUFIN", nufin);
		
		removeComentFinNaoAplicaTabProgressiva(queValorResidualINSS);

		ResultSet rsQueValorResidualINSS = queValorResidualINSS.executeQuery();

		BigDecimal totalDesdobramento = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorDesdobramento = BigDecimalUtil.ZERO_VALUE;

		while (rsQueValorResidualINSS.next()
				&& valorDesdobramento.doubleValue() < valorDesdobramentoMínimo
						.doubleValue()) {

			valorDesdobramento = rsQueValorResidualINSS
					.getBigDecimal("VLRDESDOB");

			if (valorDesdobramento.doubleValue() < valorDesdobramentoMínimo
					.doubleValue()) {
				totalDesdobramento = totalDesdobramento
						.add(valorDesdobramento);
			}

		}

		// The result is the summed base times the rate percentage divided by 100, not the sum
		// itself.
		totalDesdobramento = totalDesdobramento.multiply(competencia.taxaAliquota
				.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));

		return totalDesdobramento;

	}
	
	/**
	 * Called on each accumulation query after its parameters are set and before it executes.
	 */
	private void removeComentFinNaoAplicaTabProgressiva(NativeSql queSql) {
		if (desconsideraFinQueNaoAplicaTabInssIrpf) {
			queSql.removeSQLComment("DESCONSIDERAR_FIN_NAO_APLICA_TAB_PROGRESSIVA");
		}
	}

	/**
	 * Returns the IRPF already retained in the month for the partner, zero when no row comes back;
	 * the column itself can still yield null, which calculaIRPF checks.
	 */
	private BigDecimal getValorResidualIRPF(JdbcWrapper jdbc,
			java.util.Date competencia, BigDecimal codigoParceiro, BigDecimal nufin, String regime) throws Exception {

		NativeSql queValorResidualIRPF = new NativeSql(jdbc);

		if (REGIME_COMPETENCIA.equals(regime)) {

			queValorResidualIRPF.loadSql(this.getClass(),
					"CalculoInssIrpf_queTotalIRPFCompetencia.sql");

		} else if (REGIME_CAIXA.equals(regime)) {

			queValorResidualIRPF.loadSql(this.getClass(),
					"CalculoInssIrpf_queTotalIRPFCaixa.sql");

		} else {
			throw new Exception("Não existe regime cadastrado para esta Competência.");
		}
		
		tratarRecalculoPelaCentral(queValorResidualIRPF);
		queValorResidualIRPF.setNamedParameter("COMPETENCIA",
				dataFormatYYYYMM(competencia));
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
	 * Takes a wrapper from the facade, which replaces the jdbc argument, opens a session on it and
	 * closes that session in finally. Returns true only when the query reports QTDPARC greater
	 * than zero.
	 */
	private boolean ehParceiroSujeitoTabProg(JdbcWrapper jdbc, BigDecimal codParc, Date competencia) throws Exception {
		java.sql.ResultSet rsetParceiro = null;
		NativeSql queParceiro = null;
		java.sql.Timestamp tsCompetencia = new java.sql.Timestamp(competencia.getTime());
		EntityFacade dwfEntityFacade = null;
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			queParceiro = new NativeSql(jdbc);
			queParceiro.loadSql(this.getClass(), "queINSSParceiro.sql");
			queParceiro.setNamedParameter("COMPETENCIA", tsCompetencia);
			queParceiro.setNamedParameter("CODPARC", codParc);
			rsetParceiro = queParceiro.executeQuery();
			if (rsetParceiro.next()) {
				if (rsetParceiro.getInt("QTDPARC") > 0) {
					return true;
				}
			}
			return false;
		} finally {
			NativeSql.releaseResources(queParceiro);
			JdbcUtils.closeResultSet(rsetParceiro);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Looks at the rate-table row with the latest COMPETENCIA on or before the date, of any table
	 * type, and returns true only if USACALCINSSPROG is "S". With no such row it returns false.
	 */
	private boolean usaCalculoInssCumulativo(JdbcWrapper jdbc, Date competencia) throws Exception {
		java.sql.ResultSet rsetINSSCumulativo = null;
		NativeSql queINSSCumulativo = null;
		java.sql.Timestamp tsCompetencia = new java.sql.Timestamp(competencia.getTime());
		EntityFacade dwfEntityFacade = null;
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			queINSSCumulativo = new NativeSql(jdbc);
			queINSSCumulativo.appendSql("SELECT USACALCINSSPROG ");
			queINSSCumulativo.appendSql("FROM TGFPFX ");
			queINSSCumulativo.appendSql("WHERE COMPETENCIA = (SELECT MAX (COMPETENCIA) ");
			queINSSCumulativo.appendSql("FROM TGFPFX ");
			queINSSCumulativo.appendSql("WHERE COMPETENCIA <= :COMPETENCIA)");
			queINSSCumulativo.setNamedParameter("COMPETENCIA", tsCompetencia);
			rsetINSSCumulativo = queINSSCumulativo.executeQuery();
			if (rsetINSSCumulativo.next()) {
				return "S".equals(rsetINSSCumulativo.getString("USACALCINSSPROG"));
			}
			return false;
		} finally {
			NativeSql.releaseResources(queINSSCumulativo);
			JdbcUtils.closeResultSet(rsetINSSCumulativo);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Uses the flag derived from the current note header.
	 */
	public void desacumulaINSS(DynamicVO finVO) throws Exception {
		desacumulaINSS(finVO, isOrigEstoqueAplicTabProgressiva());
	}
	
	/**
	 * Removes a record's amount from the partner's cumulative INSS reference for the month of
	 * DTNEG. It passes the same eligibility gate as calculaINSS and acts only when the cumulative
	 * table applies to the partner. Nothing is returned and the record's INSS fields are left as
	 * they are.
	 */
	@SuppressWarnings("unchecked")
	public void desacumulaINSS(DynamicVO vo, boolean finOrigEstoqueUsaTabIrfInss) throws Exception {
		
		int receitaDespesa = vo.asInt("RECDESP");
		BigDecimal codParc = vo.asBigDecimal("CODPARC");
		BigDecimal valorDesdobramento = null;
		if (finOrigEstoqueUsaTabIrfInss) {
			valorDesdobramento = getBaseCalculoPorImposto(vo, TABELA_INSS);
		} else {
			valorDesdobramento = vo.asBigDecimalOrZero("VLRDESDOB");
			vo.setProperty("BASEINSS", null);
			vo.setProperty("BASEIRF", null);				
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO parcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
		DynamicVO topVO = vo.asBigDecimal("CODTIPOPER") != null ? ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER")) : null;
		
		// With no operation type, or a financial movement type, the rural-fund check counts as "S"
		// and does not block the calculation.
		String temFunRural = "S";
		if (topVO != null && !ComercialUtils.TipoMovimentoEnum.Financeiro.getValue().equals(topVO.asString("TIPMOV"))) {
			temFunRural = topVO.asString("TEMFUNRURAL");
		}
		
		boolean calcular = ("S".equals(parcVO.asString("CALCINSS")) && !"N".equals(temFunRural));
		// Only records with RECDESP -1 and a positive base are processed.
		if (calcular && receitaDespesa == -1 && valorDesdobramento.compareTo(BigDecimal.ZERO) > 0) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				// The rate row is chosen by today's date and the record's base, not by the
				// record's own dates.
				CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc, new Date(), TABELA_INSS,valorDesdobramento);
				if (competenciaAtual != null) {
					boolean usaNovoCalculo = usaCalculoInssCumulativo(jdbc, competenciaAtual.competencia) && ehParceiroSujeitoTabProg(jdbc, codParc, competenciaAtual.competencia);
					if (usaNovoCalculo) {
						BigDecimal vlrInssAnt = BigDecimal.ZERO;	
						BigDecimal vlrBaseAnt = BigDecimal.ZERO;
						BigDecimal vlrBaseNota = vo.asBigDecimalOrZero("VLRDESDOB");
						BigDecimal vlrTeto = BigDecimal.ZERO;
						NativeSql queTGFPFX = null;
						ResultSet rsQueTGFPFX = null;		
						DynamicVO inssReferenciaVO = null;
						PersistentLocalEntity inssReferenciaEntity = null;						
						java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy");
						// Reference key is the first day of DTNEG's month, formatted as a
						// dd/MM/yyyy string and then parsed back into a timestamp for the lookup.
						String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(vo.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);
						ImpostosHelpper impostosHelpper = new ImpostosHelpper();
						try {
							inssReferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("InssReferencia", new Object[]{vo.asBigDecimal("CODPARC"), new java.sql.Timestamp(sdf.parse(dataCompetencia).getTime())});
							inssReferenciaVO = (DynamicVO) (inssReferenciaEntity.getValueObject());
							vlrBaseAnt = inssReferenciaVO.asBigDecimalOrZero("BASE");
							vlrInssAnt = inssReferenciaVO.asBigDecimalOrZero("VLRIMP");							
						} catch (FinderException ignored) {
							inssReferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InssReferencia");
						}
						Collection<ImpostosHelpper.FaixaInss> listFaixasInss = new ArrayList<ImpostosHelpper.FaixaInss>();
						try {
							queTGFPFX = new NativeSql(jdbc);
							queTGFPFX.loadSql(this.getClass(), "queINSS_queTGFPFX.sql");
							queTGFPFX.setNamedParameter("COMPETENCIA", dataCompetencia);	
							rsQueTGFPFX = queTGFPFX.executeQuery();
							// Each row adds one band (limit, rate); vlrTeto ends up as the
							// VLRMAXIMO of the last row read.
							while (rsQueTGFPFX.next()) {
								ImpostosHelpper.FaixaInss faixaInss = new ImpostosHelpper.FaixaInss(rsQueTGFPFX.getBigDecimal("VLRLIMITE"), rsQueTGFPFX.getBigDecimal("ALIQUOTA"));
								listFaixasInss.add(faixaInss);
								vlrTeto = rsQueTGFPFX.getBigDecimal("VLRMAXIMO");
							}
						} finally {
							NativeSql.releaseResources(queTGFPFX);
							JdbcUtils.closeResultSet(rsQueTGFPFX);
						}						
						// Recomputes the cumulative tax on the reduced base (previous base minus
						// this record), truncated to 2 decimals. Example: previous base 5000 and
						// record 2000 give a new base of 3000, which is taxed through the bands.
						BigDecimal vlrInssTotal = BigDecimalUtil.truncate((BigDecimal)impostosHelpper.getVlrInss(vlrBaseAnt.subtract(vlrBaseNota), listFaixasInss, true), 2);
						BigDecimal vlrInssNota = vlrInssTotal.subtract(vlrInssAnt);
						// The stored base and tax change only when a positive tax was already on
						// record.
						if (vlrInssAnt.compareTo(BigDecimal.ZERO) > 0) {					
							inssReferenciaVO.setProperty("BASE", vlrBaseAnt.subtract(vlrBaseNota));
							inssReferenciaVO.setProperty("VLRIMP", vlrInssTotal);							
						}
						if (inssReferenciaEntity != null) {
							BigDecimal baseAtual = BigDecimalUtil.getBigDecimal(inssReferenciaVO.getProperty("BASE"));
							// A reference whose base drops to exactly zero is deleted instead of
							// saved; for example, previous base 2000 minus a record of 2000.
							if (baseAtual != null && baseAtual.compareTo(BigDecimal.ZERO) == 0) {
								dwfEntityFacade.removeEntity("InssReferencia", new Object[]{inssReferenciaVO.getProperty("CODPARC"), inssReferenciaVO.getProperty("COMPETENCIA")});
							} else {
								inssReferenciaEntity.setValueObject((EntityVO) inssReferenciaVO);								
							}
						}						
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	/**
	 * Uses the flag derived from the current note header.
	 */
	public BigDecimal calculaINSS(DynamicVO finVO) throws Exception {		
		return calculaINSS(finVO, isOrigEstoqueAplicTabProgressiva());				
	}
	
	/**
	 * Returns the INSS for one record, zero when not eligible. When the note-header flag is set,
	 * it also writes VLRINSS and INSSRETIDO on the record. The cumulative path also updates the
	 * partner's InssReferencia row.
	 */
	@SuppressWarnings("unchecked")
	public BigDecimal calculaINSS(DynamicVO vo, boolean finOrigEstoqueUsaTabIrfInss) throws Exception {		
		
		int receitaDespesa = vo.asInt("RECDESP");
		BigDecimal codParc = vo.asBigDecimal("CODPARC");
		BigDecimal valorINSS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorDesdobramento = null;
		// With the flag, the base comes from service items and is stored in BASEINSS. Otherwise it
		// is VLRDESDOB, and both stored bases are cleared.
		if (finOrigEstoqueUsaTabIrfInss) {			
			valorDesdobramento = getBaseCalculoPorImposto(vo, TABELA_INSS);
		} else {
			valorDesdobramento = vo.asBigDecimalOrZero("VLRDESDOB");
			vo.setProperty("BASEINSS", null);
			vo.setProperty("BASEIRF", null);
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO parcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
		DynamicVO topVO = vo.asBigDecimal("CODTIPOPER") != null ? ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER")) : null;
		
		String temFunRural = "S";
		if (topVO != null && !ComercialUtils.TipoMovimentoEnum.Financeiro.getValue().equals(topVO.asString("TIPMOV"))) {
			temFunRural = topVO.asString("TEMFUNRURAL");
		}
		
		boolean calcular = ("S".equals(parcVO.asString("CALCINSS")) && !"N".equals(temFunRural));
		ParceiroAliquota parceiroAliquota = null;
		if (calcular && receitaDespesa == -1 && valorDesdobramento.compareTo(BigDecimal.ZERO) > 0) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc, new Date(), TABELA_INSS, valorDesdobramento);
				if (competenciaAtual != null) {
					/*
					 * Data de referência: movimento no regime de competência,
					 * data da baixa no regime de caixa
					 */					
					java.sql.Timestamp dataINSS = null;
					// In cash regime the reference date exists only when the record has a NUFIN.
					// Without one, dataINSS stays null, and that blocks the flat-rate path below.
					if (REGIME_COMPETENCIA.equals(competenciaAtual.regime)) {
						dataINSS = (vo.asTimestamp("DHMOV") != null) ? vo.asTimestamp("DHMOV") : TimeUtils.getNow();
					} else if (vo.asBigDecimal("NUFIN") != null) {
						dataINSS = (dtBaixa != null) ? dtBaixa : (vo.asTimestamp("DHBAIXA") != null) ? vo.asTimestamp("DHBAIXA") : TimeUtils.getNow();
					}
					parceiroAliquota = getParceiro(jdbc, codParc,competenciaAtual.competencia);					
					// The cumulative path needs both the table flag and the partner check to be
					// true.
					boolean usaNovoCalculo = usaCalculoInssCumulativo(jdbc, competenciaAtual.competencia) && ehParceiroSujeitoTabProg(jdbc, codParc, competenciaAtual.competencia);										
					boolean ehConfirmacao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central",false);					
					// The cumulative path runs only during note confirmation; cumulative but not
					// confirming falls through both branches and leaves valorINSS at zero.
					if (usaNovoCalculo && ehConfirmacao) {
						// Re-evaluates the flag from cabVONota instead of using the parameter;
						// when it is false, zero is returned at once and VLRINSS is not written.
						if (isOrigEstoqueAplicTabProgressiva()) {
							BigDecimal vlrInssAnt = BigDecimal.ZERO;	
							BigDecimal vlrBaseAnt = BigDecimal.ZERO;
							BigDecimal vlrBaseNota = vo.asBigDecimalOrZero("VLRDESDOB");
							BigDecimal vlrTeto = BigDecimal.ZERO;
							NativeSql queTGFPFX = null;
							ResultSet rsQueTGFPFX = null;		
							DynamicVO inssReferenciaVO = null;
							PersistentLocalEntity inssReferenciaEntity = null;
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							try {
								// The reference row is keyed by partner and by the competence of
								// the selected rate row.
								inssReferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("InssReferencia", new Object[]{vo.asBigDecimal("CODPARC"), competenciaAtual.competencia});
								inssReferenciaVO = (DynamicVO) (inssReferenciaEntity.getValueObject());
								vlrBaseAnt = inssReferenciaVO.asBigDecimalOrZero("BASE");
								vlrInssAnt = inssReferenciaVO.asBigDecimalOrZero("VLRIMP");															
							} catch (FinderException ignored) {
								inssReferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InssReferencia");								
							}
							Collection<ImpostosHelpper.FaixaInss> listFaixasInss = new ArrayList<ImpostosHelpper.FaixaInss>();
							try {
								queTGFPFX = new NativeSql(jdbc);
								queTGFPFX.loadSql(this.getClass(), "queINSS_queTGFPFX.sql");
								queTGFPFX.setNamedParameter("COMPETENCIA", competenciaAtual.competencia);	
								rsQueTGFPFX = queTGFPFX.executeQuery();
								while (rsQueTGFPFX.next()) {
									ImpostosHelpper.FaixaInss faixaInss = new ImpostosHelpper.FaixaInss(rsQueTGFPFX.getBigDecimal("VLRLIMITE"), rsQueTGFPFX.getBigDecimal("ALIQUOTA"));
									listFaixasInss.add(faixaInss);
									vlrTeto = rsQueTGFPFX.getBigDecimal("VLRMAXIMO");
								}
							} finally {
								NativeSql.releaseResources(queTGFPFX);
								JdbcUtils.closeResultSet(rsQueTGFPFX);
							}							
							// Once the accumulated tax has reached the ceiling (the last band's
							// VLRMAXIMO), zero is returned and neither the record nor the
							// reference changes.
							if (vlrInssAnt.compareTo(vlrTeto) >= 0) {
								return BigDecimal.ZERO;
							}
							// The record's INSS is the cumulative tax on the previous base plus
							// this record, minus the tax already accumulated. Example: previous
							// base 2000 with tax 160 and a record of 1000; if the bands give 250
							// for 3000, this record gets 250 - 160 = 90.
							BigDecimal vlrInssTotal = BigDecimalUtil.truncate((BigDecimal)impostosHelpper.getVlrInss(vlrBaseAnt.add(vlrBaseNota), listFaixasInss, true), 2);
							BigDecimal vlrInssNota = vlrInssTotal.subtract(vlrInssAnt);
							valorINSS = vlrInssNota;							
							if (vlrInssAnt.compareTo(BigDecimal.ZERO) > 0) {
								inssReferenciaVO.setProperty("BASE", vlrBaseAnt.add(vlrBaseNota));
								inssReferenciaVO.setProperty("VLRIMP", vlrInssTotal);
							} else {	
								inssReferenciaVO.setProperty("CODPARC", vo.asBigDecimal("CODPARC"));
								inssReferenciaVO.setProperty("COMPETENCIA", competenciaAtual.competencia);
								inssReferenciaVO.setProperty("BASE", vlrBaseNota);
								inssReferenciaVO.setProperty("VLRIMP", vlrInssTotal);
							}							
							if (inssReferenciaEntity != null) {
								inssReferenciaEntity.setValueObject((EntityVO) inssReferenciaVO);
							} else {
								dwfEntityFacade.createEntity("InssReferencia", (EntityVO)inssReferenciaVO);
							}						
						} else {
							return BigDecimal.ZERO;	
						}
					} else if (!usaNovoCalculo && parceiroAliquota != null && dataINSS != null) {
						valorINSS.round(BigDecimalUtil.MATH_CTX);
						// Record base times rate/100, rounded with the shared MathContext.
						// Example: 1000 at 11 gives 110.
						valorINSS = valorDesdobramento.multiply(competenciaAtual.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)).round(BigDecimalUtil.MATH_CTX);
						// Only when the tax reaches the row's minimum are residuals and the
						// ceiling applied; otherwise the INSS is zero.
						if (valorINSS.doubleValue() >= competenciaAtual.valorMinimo.doubleValue()) {
							// The row returned for a zero amount supplies the minimum base for
							// residuals, and its competence is replaced by dataINSS so the
							// residual query looks at the reference month.
							CompetenciaAliquota aliquotaMinimaCompetencia = getCompetenciaAliquota(jdbc, new java.util.Date(), TABELA_INSS, BigDecimalUtil.ZERO_VALUE);
							aliquotaMinimaCompetencia.competencia = dataINSS;
							BigDecimal vlrDesdobramentoMinimoIncideINSS = aliquotaMinimaCompetencia.valorMinimo;
							BigDecimal totalINSSResidual = getValorResidualINSS(jdbc, aliquotaMinimaCompetencia, codParc, vlrDesdobramentoMinimoIncideINSS, vo.asBigDecimal("NUFIN"), competenciaAtual.regime);
							valorINSS = valorINSS.add(totalINSSResidual);						
							BigDecimal totalAcumuladoINSS = getTotalINSS(jdbc, dataINSS, codParc, vo.asBigDecimalOrZero("NUFIN"),competenciaAtual.regime);						
							// A missing month total, or one already at the ceiling, zeroes this
							// record's INSS.
							if (totalAcumuladoINSS == null || totalAcumuladoINSS.doubleValue() >= competenciaAtual.valorMaximo.doubleValue()) {
								valorINSS = BigDecimalUtil.ZERO_VALUE;
							} else {
								BigDecimal totalCompetenciaAtual = valorINSS.add(totalAcumuladoINSS);
								// Trims the tax so the month total stays at the ceiling. Example:
								// ceiling 500, accumulated 450, this record 80: the total of 530
								// exceeds it by 30, so 50 remains.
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
		// The record fields are written only for note-header records, or for partners that retain
		// INSS on financial origin. The return value is the same either way.
		if (finOrigEstoqueUsaTabIrfInss || (parceiroAliquota != null && parceiroAliquota.retemInssOrigemFinanceiro)) {
			vo.setProperty("VLRINSS", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorINSS), 2));				
			if (vo.asDouble("VLRINSS") > 0) {
				vo.setProperty("INSSRETIDO", "S");
			}
		}
		return valorINSS;
	}
	
	/**
	 * Uses the flag derived from the current note header.
	 */
	public BigDecimal calculaIRPF(DynamicVO finVO) throws Exception {
		return calculaIRPF(finVO, isOrigEstoqueAplicTabProgressiva());
	}
		
	/**
	 * Works out the taxable base of a record. It requires cabVONota. When the operation type uses
	 * services, the record's share of the note is VLRDESDOB / VLRNOTA, and each service item
	 * contributes its VLRTOT times that share, less its reduction percentage. Items without the
	 * tax's flag are skipped. Example: note 2000, record 1000 gives share 0.5; an INSS item of 800
	 * with a 25% reduction gives 400 - 100 = 300. The result is rounded to 4 places and stored in
	 * BASEINSS or BASEIRF.
	 */
	@SuppressWarnings("unchecked")
	private BigDecimal getBaseCalculoPorImposto(DynamicVO finVO, String tipoImposto) throws Exception {
		BigDecimal baseCalcImposto = BigDecimal.ZERO;		
		BigDecimal percRepFinan;
		BigDecimal vlrRepFinan;
		BigDecimal redServ;
		BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");						
		if (usaServicoParaCalcTabIrfInss(cabVONota.asDymamicVO("TipoOperacao"))) {
			// Only the integer part is tested, so a record value below 1 leaves the service base
			// at zero.
			if (vlrDesdob.intValue() > 0) {				
				percRepFinan = vlrDesdob.divide(cabVONota.asBigDecimal("VLRNOTA"), BigDecimalUtil.MATH_CTX);
				Collection<ServicoItem> servicosItens = getServicosItens(finVO.asBigDecimal("NUNOTA"));
				for (Iterator<ServicoItem> iterator = servicosItens.iterator(); iterator.hasNext();) {
					ServicoItem servicoItem = (ServicoItem) iterator.next();
					redServ = BigDecimal.ZERO;
					vlrRepFinan = servicoItem.getVlrTot().multiply(percRepFinan);
					// The tax-flag check and the reduction apply only when the proportional value
					// has an integer part above zero; smaller values are added in full, whatever
					// the flags.
					if (vlrRepFinan.intValue() > 0) {
						if (TABELA_INSS.equals(tipoImposto)) {
							if (servicoItem.hasInss()) {
								// compareTo returning 1 means the reduction percentage is
								// positive.
								if (servicoItem.getRedBaseInss().compareTo(BigDecimal.ZERO) == 1) {
									redServ = BigDecimalUtil.getRounded(vlrRepFinan.multiply(servicoItem.getRedBaseInss().divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 4);
								}
							} else {
								continue;
							}
						} else {
							if (servicoItem.hasIrf()) {
								if (servicoItem.getRedBaseIrf().compareTo(BigDecimal.ZERO) == 1) {
									redServ = BigDecimalUtil.getRounded(vlrRepFinan.multiply(servicoItem.getRedBaseIrf().divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 4);
								}
							} else {
								continue;
							}
						}						
					}
					// Reductions below 1 are ignored because only the integer part is tested.
					if (redServ.intValue() > 0) {
						baseCalcImposto = baseCalcImposto.add(vlrRepFinan.subtract(redServ));
					} else {
						baseCalcImposto = baseCalcImposto.add(vlrRepFinan);
					}
				}				
			}	
		} else {
			baseCalcImposto = vlrDesdob;					
		}		
		baseCalcImposto = BigDecimalUtil.getRounded(baseCalcImposto, 4);
		if (TABELA_INSS.equals(tipoImposto)) {
			finVO.setProperty("BASEINSS", baseCalcImposto);
		} else {
			finVO.setProperty("BASEIRF", baseCalcImposto);
		}
		return baseCalcImposto;
	}

	/**
	 * Returns the IRPF for one record. VLRINSS is read from the record, so calculaINSS has to run
	 * first. The base is the month total less INSS and dependent deductions, taxed by the bracket
	 * row with its deduction, reduced by IRPF already retained in the month, and optionally
	 * replaced by the simplified discount when that comes out lower.
	 */
	public BigDecimal calculaIRPF(DynamicVO vo, boolean finOrigEstoqueUsaTabIrfInss) throws Exception {		
		int receitaDespesa = vo.asInt("RECDESP");
		BigDecimal codParc = vo.asBigDecimal("CODPARC");
		BigDecimal valorINSS = vo.asBigDecimalOrZero("VLRINSS");
		BigDecimal valorIRPF = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseIRPF = BigDecimalUtil.ZERO_VALUE;
		String metodoCalculoIrrf = DEDUCAO_LEGAL; //Padrão é deduçao legal.
		
		JdbcWrapper jdbc = null;
		BigDecimal valorDesdobramento = null;
		if (finOrigEstoqueUsaTabIrfInss) {		
			valorDesdobramento = getBaseCalculoPorImposto(vo, TABELA_IRPF);			
		} else {
			valorDesdobramento = vo.asBigDecimalOrZero("VLRDESDOB");
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO parcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
		DynamicVO topVO = vo.asBigDecimal("CODTIPOPER") != null ? ComercialUtils.getTipoOperacao(vo.asBigDecimal("CODTIPOPER")) : null;
		// Eligibility reads the partner's RETEMINSS flag and the operation type's TEMIRF; with no
		// operation type, TEMIRF counts as "S".
		boolean calcular = ("S".equals(parcVO.asString("RETEMINSS")) && !"N".equals((topVO == null ? "S" : topVO.asString("TEMIRF"))));

		if (calcular && receitaDespesa == -1 && valorDesdobramento.compareTo(BigDecimal.ZERO) > 0) {
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				// The first lookup, by today's date and the record base, supplies regime,
				// per-dependent value and deduction; the bracket is looked up again below once the
				// real base is known.
				CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc, new Date(), TABELA_IRPF, valorDesdobramento);
				if (competenciaAtual != null) {
					/*
					 * Data de referência: movimento no regime de competência,
					 * data da baixa no regime de caixa
					 */
					java.sql.Timestamp dataResiduoIRPF = null;
					if (REGIME_COMPETENCIA.equals(competenciaAtual.regime)) {
						dataResiduoIRPF = (vo.asTimestamp("DHMOV") != null) ? vo.asTimestamp("DHMOV") : TimeUtils.getNow();
					} else if (vo.asBigDecimal("NUFIN") != null) {
						dataResiduoIRPF = (dtBaixa != null) ? dtBaixa : (vo.asTimestamp("DHBAIXA") != null) ? vo.asTimestamp("DHBAIXA") : TimeUtils.getNow();
					}
					ParceiroAliquota parceiroAliquota = getParceiro(jdbc, codParc, competenciaAtual.competencia);
					// Every value used in the base formula must be present, or the IRPF stays
					// zero.
					if (parceiroAliquota != null && dataResiduoIRPF != null && parceiroAliquota.qtdDependentes != null && competenciaAtual.valorDependente != null && competenciaAtual.valorReducao != null) {
						BigDecimal totalDesdobramento = getTotalDesdobramento(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"),competenciaAtual.regime);
						// When the month already has amounts, the record's value and its INSS are
						// joined with the month totals, so the tax applies to the whole month.
						if (totalDesdobramento != null && totalDesdobramento.doubleValue() > 0) {
							BigDecimal totalInss = getTotalINSS(jdbc, dataResiduoIRPF,codParc, vo.asBigDecimalOrZero("NUFIN"),competenciaAtual.regime);
							valorDesdobramento = valorDesdobramento.add(totalDesdobramento);
							if (totalInss != null) {
								valorINSS = valorINSS.add(totalInss);
							}
						}
						// Base = month amount - month INSS - dependents × per-dependent value.
						// Example: 5000 - 500 - 2 × 200 = 4100.
						baseIRPF = valorDesdobramento.subtract(valorINSS).subtract(parceiroAliquota.qtdDependentes.multiply(competenciaAtual.valorDependente));
						baseIRPF.round(BigDecimalUtil.MATH_CTX);
						// Bracket chosen by the computed base.
						competenciaAtual = getCompetenciaAliquota(jdbc,
								new java.util.Date(), TABELA_IRPF, baseIRPF);
						if (competenciaAtual != null && competenciaAtual.valorDependente != null && competenciaAtual.valorReducao != null) {							
							// Tax = base × rate/100 - deduction, rounded to 2 places. Example:
							// 4100 at 22.5 with deduction 600 gives 922.5 - 600 = 322.5.
							valorIRPF = baseIRPF.multiply(competenciaAtual.taxaAliquota.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
							valorIRPF = valorIRPF.subtract(competenciaAtual.valorReducao);														
							valorIRPF = BigDecimalUtil.getRounded(valorIRPF, 2);
							// subtraindo o saldo residual para não duplicar o cálculo
							BigDecimal saldoAnteriorIRPF = getValorResidualIRPF(jdbc, dataResiduoIRPF, codParc, vo.asBigDecimalOrZero("NUFIN"),competenciaAtual.regime);
							if (saldoAnteriorIRPF != null) {
								valorIRPF = valorIRPF.subtract(saldoAnteriorIRPF);
							}							
							// The simplified base starts from the month amount and subtracts a
							// quarter of the zero-rate band's limit, with no INSS or dependent
							// deduction. Example: 5000 with limit 2000 becomes 4500. Its own
							// bracket and deduction apply, minus the same prior retention, and it
							// replaces the legal result only when strictly lower.
							if (DESCONTO_SIMPLIFICADO.equals(competenciaAtual.consDescSimpIrpf)) {
								BigDecimal vlrLimite = getLimiteAliqZero(jdbc, competenciaAtual.competencia);
								BigDecimal baseIRPFsimpl = valorDesdobramento.subtract(vlrLimite.multiply(BigDecimal.valueOf(0.25)));
   								CompetenciaAliquota competenciaSimplificada = getCompetenciaAliquota(jdbc, new java.util.Date(), TABELA_IRPF, baseIRPFsimpl);
   								BigDecimal valorIRPFsimpl = baseIRPFsimpl.multiply(competenciaSimplificada.taxaAliquota.divide(BigDecimal.valueOf(100))).subtract(competenciaSimplificada.valorReducao).subtract(saldoAnteriorIRPF);   								   						
   								if (valorIRPFsimpl.doubleValue() < valorIRPF.doubleValue()){
   									baseIRPF = baseIRPFsimpl;
   									valorIRPF = valorIRPFsimpl;
   									metodoCalculoIrrf = DESCONTO_SIMPLIFICADO;
   								}							
							}
							// The minimum is checked after the method is chosen; any tax below
							// VLRMINIMOIRPF becomes zero.
							if (valorIRPF.doubleValue() < competenciaAtual.valorMinimoIrpf.doubleValue()) {
								valorIRPF = BigDecimalUtil.ZERO_VALUE;
							}
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}		
		// Record fields, rounded to 4 places here, and the method label are written only for
		// note-header records; the caller may still store the returned value.
		if (finOrigEstoqueUsaTabIrfInss) {
			vo.setProperty("VLRIRF", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorIRPF), 4));			
			vo.setProperty("METODOCALCIRRF", metodoCalculoIrrf);
			if (vo.asDouble("VLRIRF") > 0) {
				vo.setProperty("IRFRETIDO", "S");			
			}
		}				
		return valorIRPF;
	}

	/**
	 * Entry point for one financial record. The note header is read from CabecalhoNota before the
	 * flag is evaluated, since that flag depends on it. Only zero or missing VLRINSS and VLRIRF
	 * are computed, so values already present are kept. INSS runs first because calculaIRPF
	 * deducts the VLRINSS written here.
	 */
	public void calculaInssIrpf(DynamicVO financeiroVO) throws Exception {
		cabVONota = financeiroVO.asDymamicVO("CabecalhoNota");
		boolean finanEstoqueAplicTabProgressiva = isOrigEstoqueAplicTabProgressiva();
		if (financeiroVO != null && (FINANCEIRO_ORIG_FINANCEIRO.equals(financeiroVO.asString("ORIGEM"))
		    || (finanEstoqueAplicTabProgressiva && temRegimeCaixa(financeiroVO)))) {
			
		    // Sets this session property to true before the calculations read operation types.
		    JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO", true);
		    									
		    if (BigDecimalUtil.getValueOrZero((BigDecimal)financeiroVO.asBigDecimal("VLRINSS")).doubleValue() == 0) {
		    	financeiroVO.setProperty("VLRINSS", BigDecimalUtil.getRounded( calculaINSS(financeiroVO, finanEstoqueAplicTabProgressiva), 2));		    	
		    }
		    if (BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("VLRIRF")).doubleValue() == 0) {
		    	financeiroVO.setProperty("VLRIRF", calculaIRPF(financeiroVO, finanEstoqueAplicTabProgressiva));
		    }
		}
	}
	
	/**
	 * True only for records with ORIGEM "F" and RECDESP -1 when the current INSS or IRPF rate row
	 * is in cash regime; IRPF is checked only when INSS is not cash.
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
	 * Opens its own session for the lookup, chosen by today's date and VLRDESDOB; returns false
	 * when no rate row matches.
	 */
	private boolean ehRegimeCaixa(DynamicVO financeiroVO, String tipoTabelaImposto) throws Exception {
		
		JdbcWrapper jdbc = null;
		boolean isRegimeCaixa = false;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
		    if (financeiroVO != null) {
		    	CompetenciaAliquota competenciaAtual = getCompetenciaAliquota(jdbc, new Date(), tipoTabelaImposto, financeiroVO.asBigDecimalOrZero("VLRDESDOB"));
				if (competenciaAtual != null) {
					isRegimeCaixa =  REGIME_CAIXA.equals(competenciaAtual.regime);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return isRegimeCaixa;
	}
		
	/**
	 * Formats the month key bound as COMPETENCIA in the accumulation queries: four-digit year
	 * followed by two-digit month. A null date gives an empty string.
	 */
	public static synchronized String dataFormatYYYYMM(java.util.Date data) {
		String ret = null;
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat();

		if (data == null) {
			return new String("");
		}

		df.applyPattern("yyyyMM");
		ret = df.format(data);

		return ret;
	}
	
	/**
	 * Reloads from the database when the cache is empty or holds another note's items, judged by
	 * the first item's NUNOTA. A note with no service items therefore triggers a query on every
	 * call.
	 */
	private Collection<ServicoItem> getServicosItens(BigDecimal nuNota) throws Exception {
		
		if (servicosItens == null) {
			servicosItens = new ArrayList<ServicoItem>(); 
		}
		
		if (servicosItens.isEmpty() || ((ServicoItem) servicosItens.toArray()[0]).getNunota().compareTo(nuNota) != 0) {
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
				ServicoItem servicoItem;
				while (rset.next()) {
					servicoItem = new ServicoItem();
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
	 * True only when the note header exists and its operation type has APLICTABIRFINSS, ATUALFIN
	 * -1, TIPMOV "C" and TIPATUALFIN "I", and the partner's TIPPESSOA is "F".
	 */
	public boolean isOrigEstoqueAplicTabProgressiva() {
		boolean response = false;
		if (cabVONota != null) {
			DynamicVO topVOFin = cabVONota.asDymamicVO("TipoOperacao");
			DynamicVO parcVOFin = cabVONota.asDymamicVO("Parceiro");
			response = topVOFin != null && topVOFin.asBoolean("APLICTABIRFINSS")
					   && topVOFin.asInt("ATUALFIN") == -1
					   && "C".equals(topVOFin.asString("TIPMOV"))
					   && "I".equals(topVOFin.asString("TIPATUALFIN"))									   
					   && "F".equals(parcVOFin.asString("TIPPESSOA"));	
		}		
		return response;
	}
	
	/**
	 * False when no operation type is given.
	 */
	private boolean usaServicoParaCalcTabIrfInss(DynamicVO topVO) {
		boolean usaServico = false;
		if (topVO != null) {
			usaServico = (boolean) topVO.asBoolean("USASERVTABIRFINSS");
		}
		return usaServico;
	}
	
	/**
	 * Appends one NUFIN to the comma-separated list; duplicates are kept.
	 */
	public void setFinParaRecalculo(String financeiro) {
		if (finParaCalculo == null) {
			finParaCalculo = new StringBuilder();
		}
		if (finParaCalculo.length() > 0) {
			finParaCalculo.append(",");
		}
		finParaCalculo.append(financeiro);		
	}
	
	/**
	 * Empty string when nothing has been registered.
	 */
	public String getFinanceirosParaRecalc() {
		String response = "";
		if (finParaCalculo != null && finParaCalculo.length() > 0) {
			response = finParaCalculo.toString();
		}
		return response;
	}
	
	/**
	 * Only acts when recalculation is on and a note header exists. With no registered NUFINs, the
	 * current note's rows are excluded. Otherwise a row is kept if it comes from another note or
	 * has a listed NUFIN. Example: "10,12" appends AND (NUNOTA <> :NUNOTA OR NUFIN IN
	 * (:NUFINRECALC0,:NUFINRECALC1)) and binds 10 and 12.
	 */
	private void tratarRecalculoPelaCentral(NativeSql nativeSql) {
		if (nativeSql != null && recalculoPelaCentral && cabVONota != null) {
			String financeirosParaRecalc = getFinanceirosParaRecalc();
			if (StringUtils.isEmpty(financeirosParaRecalc)) {
				nativeSql.appendSql("AND NUNOTA <> :NUNOTA");
			} else {
				// cada financeiro é passado como parâmetro nomeado
				String[] financeiros = financeirosParaRecalc.split(",");
				StringBuilder parametros = new StringBuilder();
				for (int i = 0; i < financeiros.length; i++) {
					if (i > 0) {
						parametros.append(",");
					}
					parametros.append(":NUFINRECALC").append(i);
				}
				nativeSql.appendSql("AND (NUNOTA <> :NUNOTA OR NUFIN IN (" + parametros + "))");
				for (int i = 0; i < financeiros.length; i++) {
					nativeSql.setNamedParameter("NUFINRECALC" + i, new BigDecimal(financeiros[i].trim()));
				}
			}
			nativeSql.setNamedParameter("NUNOTA", cabVONota.asBigDecimal("NUNOTA"));
		}
	}
	
	/**
	 * Returns the limit of the zero-rate band for the competence, or zero when no row comes back.
	 */
	private BigDecimal getLimiteAliqZero(JdbcWrapper jdbc, java.util.Date competencia) throws Exception {
		
		NativeSql queLimiteAliqZero = new NativeSql(jdbc);
		queLimiteAliqZero.loadSql(this.getClass(), "CalculoInssIrpf_queLimiteAliqZero.sql");
		queLimiteAliqZero.setNamedParameter("DATACOMPETENCIA", competencia);
		ResultSet rsQueLimiteAliqZero = queLimiteAliqZero.executeQuery();
		BigDecimal vlrLimite = BigDecimal.ZERO;
		if (rsQueLimiteAliqZero.next()) {
			vlrLimite = rsQueLimiteAliqZero.getBigDecimal("VLRLIMITE");
		}
		return vlrLimite;
	}
	
	/**
	 * One service line of a note with its IRPF/INSS flags, reduction percentages and total; the
	 * flags default to "N", and hasIrf and hasInss are true only for an exact "S".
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

}
