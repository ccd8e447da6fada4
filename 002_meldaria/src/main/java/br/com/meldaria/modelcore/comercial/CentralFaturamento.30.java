package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CentralFaturamento {
	/**
	 * Shared by the nested classes for quantity sums. 64 significant digits with HALF_UP rounding
	 * means ordinary quantities add without any rounding.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private JdbcWrapper jdbcWrapper;

	private boolean paramHabilitaTipAltDtVenc;

	private boolean recalculaDtVenc;

	/**
	 * Options for a billing run. faturandoServico and isFatDanfeSeguranca start false, and the
	 * other fields keep Java defaults until their setters run.
	 */
	public static final class ConfiguracaoFaturamento {
		private boolean planejamentoEntrega;
		private boolean ehWizardFaturamento;
		private boolean usarEmpresaOrigemParaRemessa;
		private boolean nfeDevolucaoViaRecusa;
		private boolean calcDescSomaOrigem;
		private boolean faturandoServico = false;
		private String tipoFaturamento;
		private boolean forcaRefazerFinanceiro;
		private String chaveAcessoNFE;
		private BigDecimal numNota;
		private BigDecimal codObsPadrao;
		private BigDecimal codMotorista;
		private boolean isFatDanfeSeguranca = false;

		private Map<String, BigDecimal> qtdItensFaturamento;
		public Map<String, BigDecimal> getQtdItensFaturamento() {
			return qtdItensFaturamento;
		}

		public void setQtdItensFaturamento(Map<String, BigDecimal> qtdItensFaturamento) {
			this.qtdItensFaturamento = qtdItensFaturamento;
		}

		public boolean isPlanejamentoEntrega() {
			return planejamentoEntrega;
		}

		public void setPlanejamentoEntrega(boolean planejamentoEntrega) {
			this.planejamentoEntrega = planejamentoEntrega;
		}

		public void setEhWizardFaturamento(boolean ehWizardFaturamento) {
			this.ehWizardFaturamento = ehWizardFaturamento;
		}

		public boolean isUsarEmpresaOrigemParaRemessa() {
			return usarEmpresaOrigemParaRemessa;
		}

		public void setUsarEmpresaOrigemParaRemessa(boolean usarEmpresaOrigemParaRemessa) {
			this.usarEmpresaOrigemParaRemessa = usarEmpresaOrigemParaRemessa;
		}

		public boolean isNfeDevolucaoViaRecusa() {
			return nfeDevolucaoViaRecusa;
		}

		public void setNfeDevolucaoViaRecusa(boolean nfeDevolucaoViaRecusa) {
			this.nfeDevolucaoViaRecusa = nfeDevolucaoViaRecusa;
		}

		public boolean isCalcDescSomaOrigem() {
			return calcDescSomaOrigem;
		}

		public void setCalcDescSomaOrigem(boolean calcDescSomaOrigem) {
			this.calcDescSomaOrigem = calcDescSomaOrigem;
		}

		public boolean isFaturandoServico() {
			return faturandoServico;
		}

		public void setFaturandoServico(boolean faturandoServico) {
			this.faturandoServico = faturandoServico;
		}

		public String getTipoFaturamento() {
			return tipoFaturamento;
		}

		public void setTipoFaturamento(String tipoFaturamento) {
			this.tipoFaturamento = tipoFaturamento;
		}

		/**
		 * Returns the same value it stores.
		 */
		public boolean setForcaRefazerFinacneiro(boolean forcaRefazerFinanceiro) {
			this.forcaRefazerFinanceiro = forcaRefazerFinanceiro;
			return forcaRefazerFinanceiro;
		}

		public String getChaveAcessoNFE() {
			return chaveAcessoNFE;
		}

		public void setChaveAcessoNFE(String chaveAcessoNFE) {
			this.chaveAcessoNFE = chaveAcessoNFE;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public BigDecimal getCodObsPadrao() {
			return codObsPadrao;
		}

		public void setCodObsPadrao(BigDecimal codObsPadrao) {
			this.codObsPadrao = codObsPadrao;
		}

		public BigDecimal getCodMotorista() {
			return codMotorista;
		}

		public void setCodMotorista(BigDecimal codMotorista) {
			this.codMotorista = codMotorista;
		}

		public boolean isFatDanfeSeguranca() {
			return isFatDanfeSeguranca;
		}

		public void setFatDanfeSeguranca(boolean isFatDanfeSeguranca) {
			this.isFatDanfeSeguranca = isFatDanfeSeguranca;
		}

	}



	/**
	 * There are no setters, so both values stay as given to the constructor. Either may be null.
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

	/**
	 * All three collections start empty and are never null, so the add methods can append without
	 * checks.
	 */
	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos;
		private Collection<String> erros;
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

		public ResultadoValidacaoSilenciosa() {
			this.avisos = new ArrayList<String>();
			this.erros = new ArrayList<String>();
			this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		}

		public void addAviso(String aviso) {
			this.avisos.add(aviso);
		}

		public void addErro(String erro) {
			this.erros.add(erro);
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada solicitacao) {
			this.liberacoesSolicitadas.add(solicitacao);
		}
	}

	/**
	 * Both quantities start at zero, so a new instance cannot be billed until the origin quantity
	 * is raised above the billed quantity.
	 */
	public static class ResumoItemFaturado {
		private BigDecimal qtdNotaOrigem;
		private BigDecimal qtdFaturada;

		public ResumoItemFaturado() {
			qtdNotaOrigem = BigDecimal.ZERO;
			qtdFaturada = BigDecimal.ZERO;
		}

		public boolean podeTentarFaturar() {
			// Compares the two quantities as doubles. True only while the origin quantity exceeds
			// what is already billed: origin 10 and billed 4 gives true, and after adding 6 more
			// both are 10, so it gives false.
			return qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue();
		}

		public void addQtdFaturada(BigDecimal qtd) {
			// BigDecimal is immutable, so the sum must be assigned back. It is rounded HALF_UP to
			// 64 significant digits by mathCtx.
			qtdFaturada = qtdFaturada.add(qtd, mathCtx);
		}
	}

	/**
	 * Plain data holder with public fields and no constructor. Unset references stay null and
	 * flags stay false.
	 */
	public static class ParamsEstControle {
		public String statusLote;
		public boolean validaVencimentoLaudoEst;
		public BigDecimal codEmp;
		public BigDecimal codLocal;
		public BigDecimal codProd;
		public BigDecimal paramQtdDiasValidadeLaudoPai;
		public boolean paramEstoqueMenosReserva;
		public BigDecimal paramCodLocalFatFIFO;
		public String controle;
		public List<String> multiControles;
		public BigDecimal quantidadeUnidadeAlt;
		public String divideMultiplica;
		public String codVolAlt;
		public boolean calculaQtdeMinimaLoteAutomatico;

	}

	/**
	 * Every session gets a new id from UIDGenerator when it is constructed. The other fields
	 * remain null until assigned.
	 */
	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		Collection pedidos;
		String id;

		public SessaoFaturamento() {
			this.id = UIDGenerator.getNextID();
		}
	}

	/**
	 * Verifica se a nota de destino possui mais de uma ocorrência de rateio na
	 * origem.
	 */
	private boolean possuiRateioNaOrigem(BigDecimal nuNotaDest) throws Exception {
		NativeSql queRateiosOrigem = null;

		try {
			queRateiosOrigem = new NativeSql(jdbcWrapper, this.getClass(),
					"CentralFaturamento_quePossuiRateioNaOrigem.sql");
			// The value bound to NUNOTA is the destination note number, not the origin one.
			queRateiosOrigem.setNamedParameter("NUNOTA", nuNotaDest);

			ResultSet rset = queRateiosOrigem.executeQuery();

			if (!rset.next()) {
				return false;
			}

			// The count must exceed one. A destination note with a single apportionment on the
			// origin gives false, as does a query that returns no row.
			return rset.getInt(1) > 1;
		} finally {
			NativeSql.releaseResources(queRateiosOrigem);
		}
	}

	/**
	 * Sets recalculaDtVenc from the billing TOP only when the parameter is enabled. R sets it to
	 * true, M sets it to false, and P always throws. Any other value, null included, leaves the
	 * current flag unchanged.
	 */
	private void alterarDtVenc() throws Exception {
		if (paramHabilitaTipAltDtVenc) {
			// TIPALTDTVENC=R (Recalcular)
			if ("R".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				recalculaDtVenc = true;
			} else if ("M".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				// TIPALTDTVENC=M: não recalcula
				recalculaDtVenc = false;
			} else if ("P".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				// TIPALTDTVENC=P (Perguntar)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04699",
						new IllegalStateException(
								"A TOP de faturamento está com o campo 'Tipo de Alteração da Data de Vencimento' marcada para 'Perguntar', mas essa funcionalidade ainda não foi implementada no Meldaria-W."));
			}
		} else {
			recalculaDtVenc = false;
		}
	}

	/**
	 * Verifica se existe uma fórmula de parcela independente, para o tipo de
	 * título informado, que possua uma UF em comum com o parceiro informado.
	 */
	private boolean existeFormulaParcelaIndependente(BigDecimal codigoParceiro, BigDecimal codigoTipoTitulo)
			throws Exception {
		boolean existeFormulaParcelaIndependente = false;
		NativeSql sqlExisteFormula = null;
		ResultSet rsetExisteFormula = null;

		try {
			sqlExisteFormula = new NativeSql(this.jdbcWrapper);
			sqlExisteFormula.appendSql("SELECT COUNT(1) ");
			sqlExisteFormula.appendSql("FROM TGFFPI FPI ");
			sqlExisteFormula.appendSql("WHERE CODTIPTIT = :CODTIPTIT ");
			sqlExisteFormula.appendSql("\tAND EXISTS (SELECT 1 ");
			sqlExisteFormula.appendSql("\t\t\t\tFROM TGFPAR PAR ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSICID CID ON CID.CODCID = PAR.CODCID ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSIUFS UFS ON UFS.CODUF = CID.UF ");
			sqlExisteFormula.appendSql("\t\t\t\tWHERE PAR.CODPARC = :CODPARC ");
			sqlExisteFormula.appendSql("\t\t\t\t\tAND UFS.CODUF = FPI.CODUF) ");
			sqlExisteFormula.setNamedParameter("CODTIPTIT", codigoTipoTitulo);
			sqlExisteFormula.setNamedParameter("CODPARC", codigoParceiro);

			rsetExisteFormula = sqlExisteFormula.executeQuery();

			// A missing row or a zero count both give false. COUNT always returns a number, so
			// getBigDecimal does not yield null here.
			existeFormulaParcelaIndependente = rsetExisteFormula.next()
					&& rsetExisteFormula.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0;
		} finally {
			NativeSql.releaseResources(sqlExisteFormula);
			JdbcUtils.closeResultSet(rsetExisteFormula);
		}

		return existeFormulaParcelaIndependente;
	}
	/**
	 * Verifica se existe configuração em TGFPPG com TIPOFIN='N' para o tipo de
	 * negociação informado.
	 */
	private boolean existeConfTipoFinPpg(BigDecimal codTipVenda) throws Exception {
		boolean existeConfTipoFinPpg = false;
		// True only when at least one TGFPPG row with TIPOFIN='N' exists for the given sale type.
		existeConfTipoFinPpg = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
			"COUNT(1)", "TGFPPG", 
			"CODTIPVENDA=? AND TIPOFIN='N'", 
			new Object[]{codTipVenda})).intValue() > 0;
		return existeConfTipoFinPpg;
	}

	/**
	 * Com o parâmetro habilitado, verifica se existe fórmula de parcela
	 * independente com UF em comum com o parceiro da nota.
	 */
	private boolean podeReprocessarFinanceiroSeExisteFormulaParcelaIndependente(DynamicVO cabVO) throws Exception {
		// With the parameter disabled this returns false without querying. Unlike
		// existeFormulaParcelaIndependente, the query has no CODTIPTIT filter, so a formula of any
		// title type in the partner's UF counts.
		if (!MGECoreParameter.getParameterAsBoolean("mgecom.permite.reprocessar.financeiro.de.parcela.independente")) {
			return false;
		}

		boolean existeFormulaParcelaIndependente = false;
		NativeSql sqlExisteFormula = null;
		ResultSet rsetExisteFormula = null;

		try {
			sqlExisteFormula = new NativeSql(this.jdbcWrapper);
			sqlExisteFormula.appendSql("SELECT COUNT(1) ");
			sqlExisteFormula.appendSql("FROM TGFFPI FPI ");
			sqlExisteFormula.appendSql("WHERE EXISTS (SELECT 1 ");
			sqlExisteFormula.appendSql("\t\t\t\tFROM TGFPAR PAR ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSICID CID ON CID.CODCID = PAR.CODCID ");
			sqlExisteFormula.appendSql("\t\t\t\t\tINNER JOIN TSIUFS UFS ON UFS.CODUF = CID.UF ");
			sqlExisteFormula.appendSql("\t\t\t\tWHERE PAR.CODPARC = :CODPARC ");
			sqlExisteFormula.appendSql("\t\t\t\t\tAND UFS.CODUF = FPI.CODUF) ");
			sqlExisteFormula.setNamedParameter("CODPARC", cabVO.asBigDecimal("CODPARC"));

			rsetExisteFormula = sqlExisteFormula.executeQuery();

			existeFormulaParcelaIndependente = rsetExisteFormula.next()
					&& rsetExisteFormula.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0;
		} finally {
			NativeSql.releaseResources(sqlExisteFormula);
			JdbcUtils.closeResultSet(rsetExisteFormula);
		}

		return existeFormulaParcelaIndependente;
	}

	private boolean permiteDevolverNotaDeComplementoComQtdZerada() throws Exception {
		// The checks short-circuit in this order, so cabOrigemVO and its TipoOperacao are tested
		// for null before they are dereferenced. A null NFE value gives false because the literal
		// is the receiver of equals.
		return MGECoreParameter.getParameterAsBoolean("mgecom.permite.devolver.nota.complemento.qtd.zerada")
				&& cabOrigemVO != null
				&& cabOrigemVO.asDymamicVO("TipoOperacao") != null
				&& "C".equals(cabOrigemVO.asDymamicVO("TipoOperacao").asString("NFE"));
	}
}
