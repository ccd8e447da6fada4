package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CentralFaturamento {

	private static final Map<String, String> tipMov;
	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;

	/**
	 * Shared precision for quantity sums: 64 significant digits, rounding half up.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Must be set before alterarDtVenc runs. It decides whether the TOP field is consulted at all.
	 */
	private boolean paramHabilitaTipAltDtVenc;
	private boolean recalculaDtVenc;
	private DynamicVO topFaturaVO;
	private JdbcWrapper jdbcWrapper;

	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

	/**
	 * Mutable set of billing options. Three getters derive their result from other fields:
	 * getTipMovDest, isDeixarItemPendente and isFaturaEmEstoque. Set tipMov and the flags before
	 * calling them.
	 */
	public static final class ConfiguracaoFaturamento {
		private BigDecimal codEmpBrinde;
		private BigDecimal codEmpOrdemCarga;
		private BigDecimal codLocalDestino;
		private BigDecimal codLocalDestTransf;
		private BigDecimal codEmpDestTransf;
		private BigDecimal codLocalItem;
		private BigDecimal codParcDestino;
		private BigDecimal codParcTransportadora;
		private BigDecimal codTabPrecoInterCompany;
		private BigDecimal codTipOper;
		private BigDecimal codTipVendaNovo;
		private BigDecimal codParcRemessa;
		private BigDecimal codContatoRemessaPlanejamento;

		private BigDecimal codVeiculo;
		private BigDecimal conta1;
		private BigDecimal conta2;
		private BigDecimal nuConferencia;
		private BigDecimal nuTransf;
		private BigDecimal ordemCarga;
		private BigDecimal seqCarga;
		private BigDecimal vendedor;
		private BigDecimal vlrMoeda;
		private BigDecimal nuNotaModelo;

		private String serie;
		private String serieSeparacao;
		private String tipMov;
		private String tipMovDest;

		private Timestamp dtEntSai;
		private Timestamp dtFaturamento;
		private Timestamp dtVencimentoFinanceiro;
		private Timestamp hrEntSai;

		private boolean confirmarNota;
		private boolean deixarItemPendente;
		private boolean faturaEmEstoque;
		private boolean faturarDestinatario;
		private boolean faturarMarcadoSolCompra;
		private boolean faturarPorParceiro;
		private boolean faturarTransbordo;
		private boolean interCompany;
		private boolean paramDeixarCompraPend;
		private boolean sincronizarSimulacaoFormaPagamento;
		private boolean umaNotaPorPedido;
		private boolean umaNota;
		private boolean temBrinde;
		private boolean usaTopDestino;
		private boolean validarAntesSegundaFase;
		private boolean validarData;
		private boolean validarEstoqueAntes;
		/**
		 * Defaults to true, so callers must opt out explicitly to skip updating the served
		 * quantity.
		 */
		private boolean atualizarQtdAtendida = true;
		private boolean ignorarValidacaoEstoque;
		private boolean incluirNotaPendente;

		private boolean faturamentoNormal;

		private Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensQtdFaturar;

		private Timestamp dtNeg;
		private String numPedido2;
		private boolean faturamentoRemessa;
		private boolean ajustarDescontoNegativo;
		private boolean faturamentoRemessaPlanejamento;
		private boolean planejamentoEntrega;

		private boolean ehWizardFaturamento;

		private boolean usarEmpresaOrigemParaRemessa;
		
		private boolean nfeDevolucaoViaRecusa;
		
		private boolean calcDescSomaOrigem;

		private boolean faturandoServico = false;
		
		private String tipoFaturamento;

		
		private Map<String, BigDecimal> qtdItensFaturamento;
		
		

		/**
		 * Defaults are zero for the codes, accounts and currency value, null for nuConferencia,
		 * and true for faturarMarcadoSolCompra. Callers that test these codes see zero, not null,
		 * until they set them.
		 */
		public ConfiguracaoFaturamento() {
			nuConferencia = null;
			codTipVendaNovo = BigDecimal.ZERO;
			codTipOper = BigDecimal.ZERO;
			vlrMoeda = BigDecimal.ZERO;
			conta1 = BigDecimal.ZERO;
			conta2 = BigDecimal.ZERO;
			faturarMarcadoSolCompra = true;

			// Billing date defaults to the current time passed through TimeUtils.clearTime. It is
			// fixed when the object is built, not when it is used.
			dtFaturamento = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

			try {
				// The parameter is read once, when the object is built. A null value fails on
				// unboxing and a non-Boolean value fails on the cast. Both are caught along with
				// any other exception, so the flag falls back to false.
				paramDeixarCompraPend = (Boolean) MGECoreParameter.getParameter("com.deixar.ped.compra.pendente");
			} catch (Exception e) {
				paramDeixarCompraPend = false;
			}
		}

		public boolean isIgnorarValidacaoEstoque() {
			return ignorarValidacaoEstoque;
		}

		public void setIgnorarValidacaoEstoque(boolean ignorarValidacaoEstoque) {
			this.ignorarValidacaoEstoque = ignorarValidacaoEstoque;
		}

		public boolean isIncluirNotaPendente() {
			return incluirNotaPendente;
		}

		public void setIncluirNotaPendente(boolean incluirNotaPendente) {
			this.incluirNotaPendente = incluirNotaPendente;
		}

		public void setAtualizarQtdAtendida(boolean atualizarQtdAtendida) {
			this.atualizarQtdAtendida = atualizarQtdAtendida;
		}

		public boolean isAtualizarQtdAtendida() {
			return atualizarQtdAtendida;
		}

		public BigDecimal getCodParcRemessa() {
			return codParcRemessa;
		}

		public void setCodParcRemessa(BigDecimal codParcRemessa) {
			this.codParcRemessa = codParcRemessa;
		}

		public BigDecimal getCodContatoRemessaPlanejamento() {
			return codContatoRemessaPlanejamento;
		}

		public void setCodContatoRemessaPlanejamento(BigDecimal codContatoRemessaPlanejamento) {
			this.codContatoRemessaPlanejamento = codContatoRemessaPlanejamento;
		}

		public BigDecimal getNuNotaModelo() {
			return nuNotaModelo;
		}

		public void setNuNotaModelo(BigDecimal nuNotaModelo) {
			this.nuNotaModelo = nuNotaModelo;
		}

		public BigDecimal getCodEmpBrinde() {
			return codEmpBrinde;
		}

		public BigDecimal getCodEmpOrdemCarga() {
			return codEmpOrdemCarga;
		}

		public BigDecimal getCodLocalDestino() {
			return codLocalDestino;
		}

		public BigDecimal getCodLocalDestTransf() {
			return codLocalDestTransf;
		}

		public void setCodLocalDestTransf(BigDecimal codLocalDestTransf) {
			this.codLocalDestTransf = codLocalDestTransf;
		}

		public BigDecimal getCodLocalItem() {
			return codLocalItem;
		}

		public BigDecimal getCodParcDestino() {
			return codParcDestino;
		}

		public BigDecimal getCodEmpDestTransf() {
			return codEmpDestTransf;
		}

		public void setCodEmpDestTransf(BigDecimal codEmpDestTransf) {
			this.codEmpDestTransf = codEmpDestTransf;
		}

		public BigDecimal getCodParcTransportadora() {
			return codParcTransportadora;
		}

		public BigDecimal getCodTabPrecoInterCompany() {
			return codTabPrecoInterCompany;
		}

		public boolean isUmaNota() {
			return umaNota;
		}

		public void setUmaNota(boolean umaNota) {
			this.umaNota = umaNota;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public BigDecimal getCodTipVendaNovo() {
			return codTipVendaNovo;
		}

		public BigDecimal getCodVeiculo() {
			return codVeiculo;
		}

		public BigDecimal getConta1() {
			return conta1;
		}

		public BigDecimal getConta2() {
			return conta2;
		}

		public Timestamp getDtEntSai() {
			return dtEntSai;
		}

		public Timestamp getDtFaturamento() {
			return dtFaturamento;
		}

		public Timestamp getHrEntSai() {
			return hrEntSai;
		}

		public BigDecimal getNuConferencia() {
			return nuConferencia;
		}

		public BigDecimal getNuTransf() {
			return nuTransf;
		}

		public BigDecimal getOrdemCarga() {
			return ordemCarga;
		}

		public BigDecimal getSeqCarga() {
			return seqCarga;
		}

		public String getSerie() {
			return serie;
		}

		public String getSerieSeparacao() {
			return serieSeparacao;
		}

		public String getTipMov() {
			return tipMov;
		}

		/**
		 * An explicit setTipMovDest value always wins. Otherwise the value comes from tipMov
		 * through the static origin-to-destination map, and tipMov must be set by then or the
		 * registered CORE_E04698 error is thrown.
		 */
		public String getTipMovDest() {
			if (tipMovDest != null) {
				return tipMovDest;
			} else {
				if (tipMov == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04698", new IllegalStateException("Erro interno: tipo de movimento da origem não informado!"));
				}

				// A found value is cached in the field. A later setTipMov therefore no longer
				// changes the destination unless setTipMovDest(null) is called first.
				tipMovDest = tipMovDestinoPorTipMovOrigem.get(tipMov);

				// With no mapping, a single blank is returned and nothing is cached. Each call
				// repeats the lookup, and a tipMov set later can still resolve.
				if (tipMovDest == null) {
					return " ";
				}

				return tipMovDest;
			}
		}

		public BigDecimal getVendedor() {
			return vendedor;
		}

		public BigDecimal getVlrMoeda() {
			return vlrMoeda;
		}

		public boolean isConfirmarNota() {
			return confirmarNota;
		}

		public boolean isDeixarItemPendente() {
			// Because && binds tighter than ||, the parameter applies only together with the
			// tipMov test. tipMov is read only when both flags are false and the parameter is on.
			// It is matched as a substring of "O-C-E", so "O", "C" and "E" each return true. In
			// that case tipMov must not be null, since indexOf(null) throws NullPointerException.
			return deixarItemPendente || validarEstoqueAntes || paramDeixarCompraPend && "O-C-E".indexOf(tipMov) > -1;
		}

		/**
		 * Asking to validate before the second phase also turns this on, even if
		 * setFaturaEmEstoque(false) was called.
		 */
		public boolean isFaturaEmEstoque() {
			return faturaEmEstoque || validarAntesSegundaFase;
		}

		public boolean isFaturarDestinatario() {
			return faturarDestinatario;
		}

		public boolean isFaturarMarcadoSolCompra() {
			return faturarMarcadoSolCompra;
		}

		public boolean isFaturarPorParceiro() {
			return faturarPorParceiro;
		}

		public boolean isFaturarTransbordo() {
			return faturarTransbordo;
		}

		public boolean isInterCompany() {
			return interCompany;
		}

		public boolean isSincronizarSimulacaoFormaPagamento() {
			return sincronizarSimulacaoFormaPagamento;
		}

		public boolean isUmaNotaPorPedido() {
			return umaNotaPorPedido;
		}

		public boolean temBrinde() {
			return temBrinde;
		}

		public boolean isUsaTopDestino() {
			return usaTopDestino;
		}

		public boolean isValidarAntesSegundaFase() {
			return validarAntesSegundaFase;
		}

		public boolean isValidarData() {
			return validarData;
		}

		public boolean isValidarEstoqueAntes() {
			return validarEstoqueAntes;
		}

		public void setCodEmpBrinde(BigDecimal codEmpBrinde) {
			this.codEmpBrinde = codEmpBrinde;
		}

		public void setCodEmpOrdemCarga(BigDecimal codEmpOrdemCarga) {
			this.codEmpOrdemCarga = codEmpOrdemCarga;
		}

		public void setCodLocalDestino(BigDecimal codLocalDestino) {
			this.codLocalDestino = codLocalDestino;
		}

		public void setCodLocalItem(BigDecimal codLocalItem) {
			this.codLocalItem = codLocalItem;
		}

		public void setCodParcDestino(BigDecimal codParcDestino) {
			this.codParcDestino = codParcDestino;
		}

		public void setCodParcTransportadora(BigDecimal codParcTransportadora) {
			this.codParcTransportadora = codParcTransportadora;
		}

		public void setCodTabPrecoInterCompany(BigDecimal codTabPrecoInterCompany) {
			this.codTabPrecoInterCompany = codTabPrecoInterCompany;
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public void setCodTipVendaNovo(BigDecimal codTipVendaNovo) {
			this.codTipVendaNovo = codTipVendaNovo;
		}

		public void setCodVeiculo(BigDecimal codVeiculo) {
			this.codVeiculo = codVeiculo;
		}

		public void setConfirmarNota(boolean confirmarNota) {
			this.confirmarNota = confirmarNota;
		}

		public void setConta1(BigDecimal conta1) {
			this.conta1 = conta1;
		}

		public void setConta2(BigDecimal conta2) {
			this.conta2 = conta2;
		}

		public void setDeixarItemPendente(boolean deixarItemPendente) {
			this.deixarItemPendente = deixarItemPendente;
		}

		public void setDtEntSai(Timestamp dtEntSai) {
			this.dtEntSai = dtEntSai;
		}

		public void setDtFaturamento(Timestamp dtFaturamento) {
			this.dtFaturamento = dtFaturamento;
		}

		public void setFaturaEmEstoque(boolean faturaEmEstoque) {
			this.faturaEmEstoque = faturaEmEstoque;
		}

		public void setFaturarDestinatario(boolean faturarDestinatario) {
			this.faturarDestinatario = faturarDestinatario;
		}

		public void setFaturarMarcadoSolCompra(boolean faturarMarcadoSolCompra) {
			this.faturarMarcadoSolCompra = faturarMarcadoSolCompra;
		}

		public void setFaturarPorParceiro(boolean faturarPorParceiro) {
			this.faturarPorParceiro = faturarPorParceiro;
		}

		public void setFaturarTransbordo(boolean faturarTransbordo) {
			this.faturarTransbordo = faturarTransbordo;
		}

		public void setHrEntSai(Timestamp hrEntSai) {
			this.hrEntSai = hrEntSai;
		}

		public void setInterCompany(boolean interCompany) {
			this.interCompany = interCompany;
		}

		public void setNuConferencia(BigDecimal nuConferencia) {
			this.nuConferencia = nuConferencia;
		}

		public void setNuTransf(BigDecimal nuTransf) {
			this.nuTransf = nuTransf;
		}

		public void setOrdemCarga(BigDecimal ordemCarga) {
			this.ordemCarga = ordemCarga;
		}

		public void setSeqCarga(BigDecimal seqCarga) {
			this.seqCarga = seqCarga;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public void setSerieSeparacao(String serie) {
			this.serieSeparacao = serie;
		}

		public void setSincronizarSimulacaoFormaPagamento(boolean sincronizarSimulacaoFormaPagamento) {
			this.sincronizarSimulacaoFormaPagamento = sincronizarSimulacaoFormaPagamento;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public void setTipMovDest(String tipMovDest) {
			this.tipMovDest = tipMovDest;
		}

		public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
			this.umaNotaPorPedido = umaNotaPorPedido;
		}

		public void setTemBrinde(boolean b) {
			this.temBrinde = b;
		}

		public void setUsaTopDestino(boolean usaTopDestino) {
			this.usaTopDestino = usaTopDestino;
		}

		public void setValidarAntesSegundaFase(boolean validarAntesSegundaFase) {
			this.validarAntesSegundaFase = validarAntesSegundaFase;
		}

		public void setValidarData(boolean validarData) {
			this.validarData = validarData;
		}

		public void setValidarEstoqueAntes(boolean validarEstoqueAntes) {
			this.validarEstoqueAntes = validarEstoqueAntes;
		}

		public void setVendedor(BigDecimal vendedor) {
			this.vendedor = vendedor;
		}

		public void setVlrMoeda(BigDecimal vlrMoeda) {
			this.vlrMoeda = vlrMoeda;
		}

		public Timestamp getDtVencimentoFinanceiro() {
			return dtVencimentoFinanceiro;
		}

		public void setDtVencimentoFinanceiro(Timestamp dtVencimentoFinanceiro) {
			this.dtVencimentoFinanceiro = dtVencimentoFinanceiro;
		}

		public void setItensQtdFaturar(Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensAfaturar) {
			itensQtdFaturar = itensAfaturar;
		}

		public Map<BigDecimal, Map<BigDecimal, BigDecimal>> getItensQtdFaturar() {
			return itensQtdFaturar;
		}

		public boolean isFaturamentoNormal() {
			return faturamentoNormal;
		}

		public void setFaturamentoNormal(boolean faturamentoNormal) {
			this.faturamentoNormal = faturamentoNormal;
		}

		public Timestamp getDtNeg() {
			return dtNeg;
		}

		public void setDtNeg(Timestamp dtNeg) {
			this.dtNeg = dtNeg;
		}

		public String getNumPedido2() {
			return numPedido2;
		}

		public void setNumPedido2(String numPedido2) {
			this.numPedido2 = numPedido2;
		}

		public void setFaturamentoRemessa(boolean faturamentoRemessa) {
			this.faturamentoRemessa = faturamentoRemessa;
		}

		public boolean isFaturamentoRemessa() {
			return faturamentoRemessa;
		}

		public boolean isFaturamentoRemessaPlanejamento() {
			return faturamentoRemessaPlanejamento;
		}

		public void setFaturamentoRemessaPlanejamento(boolean faturamentoRemessaPlanejamento) {
			this.faturamentoRemessaPlanejamento = faturamentoRemessaPlanejamento;
		}

		public Map<String, BigDecimal> getQtdItensFaturamento() {
			return qtdItensFaturamento;
		}

		public void setQtdItensFaturamento(
				Map<String, BigDecimal> qtdItensFaturamento) {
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
		
		public void setUsarEmpresaOrigemParaRemessa(
				boolean usarEmpresaOrigemParaRemessa) {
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


	}

	/**
	 * Two-value holder. There are no setters, so both values stay as passed to the constructor.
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
	 * Accumulates warnings, errors and release requests in insertion order. Duplicates are kept.
	 */
	public static class ResultadoValidacaoSilenciosa {
		private Collection<String> avisos = new ArrayList<String>();
		private Collection<String> erros = new ArrayList<String>();
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();

		public void addAviso(String aviso) {
			avisos.add(aviso);
		}

		public void addErro(String erro) {
			erros.add(erro);
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada solicitacao) {
			liberacoesSolicitadas.add(solicitacao);
		}
	}

	public static class ResumoItemFaturado {
		private BigDecimal qtdNotaOrigem = BigDecimal.ZERO;
		private BigDecimal qtdFaturada = BigDecimal.ZERO;

		/**
		 * True only while the origin quantity is strictly greater than what was billed. With
		 * origin 10 and billed 10, or billed 12, it returns false. The comparison is done on
		 * double values.
		 */
		public boolean podeTentarFaturar() {
			return qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue();
		}

		/**
		 * Accumulates with the 64-digit HALF_UP context, so 0.1 + 0.2 gives exactly 0.3. The
		 * argument must not be null.
		 */
		public void addQtdFaturada(BigDecimal qtd) {
			qtdFaturada = qtdFaturada.add(qtd, mathCtx);
		}
	}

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
	}

	private static class SessaoFaturamento {
		AuthenticationInfo authInfo;
		Collection<BigDecimal> pedidos;
		/**
		 * Each session gets its own identifier from UIDGenerator when the instance is created.
		 */
		String id = UIDGenerator.getNextID();
	}

	/**
	 * Descobre se na origem eh proveniente de uma consolidacao entre varios
	 * rateios
	 * 
	 * @param nuNotaDest
	 */
	private boolean possuiRateioNaOrigem(BigDecimal nuNotaDest) throws Exception {
		// Declared outside the try so the finally block can reach it, whether the query succeeds,
		// returns early or throws.
		NativeSql queRateiosOrigem = null;
		try {
			queRateiosOrigem = new NativeSql(jdbcWrapper, getClass(), "CentralFaturamento_quePossuiRateioNaOrigem.sql");
			queRateiosOrigem.setNamedParameter("NUNOTA", nuNotaDest);
			ResultSet rset = queRateiosOrigem.executeQuery();

			// An empty result means no origin was found and is treated as false.
			if (!rset.next()) {
				return false;
			}

			// Only the first column of the first row counts, and it must exceed 1. A value of 1
			// gives false, and so does 2 or more only when it is greater than 1, so 2 gives true.
			return rset.getInt(1) > 1;
		} finally {
			NativeSql.releaseResources(queRateiosOrigem);
		}
	}

	/**
	 * This runs only with the parameter enabled, and then topFaturaVO must be set. TIPALTDTVENC
	 * "R" turns recalculation on, "M" turns it off, and "P" throws the registered CORE_E04699
	 * error. Any other value, null included, leaves recalculaDtVenc as it was.
	 */
	private void alterarDtVenc() throws Exception {
		if (paramHabilitaTipAltDtVenc) {
			if ("R".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				recalculaDtVenc = true;
			} else if ("M".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				recalculaDtVenc = false;
			} else if ("P".equals(topFaturaVO.asString("TIPALTDTVENC"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04699", new IllegalStateException("A TOP de faturamento está com o campo 'Tipo de Alteração da Data de Vencimento' marcada para 'Perguntar', mas essa funcionalidade ainda não foi implementada no Meldaria-W."));
			}
		} else {
			// With the parameter off, the TOP field is never read and recalculation is always off.
			recalculaDtVenc = false;
		}
	}

}
