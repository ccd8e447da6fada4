package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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

public class CentralFaturamento
{

	/**
	 * Holds two values fixed at construction. There are no setters, and either value may be null.
	 */
	public static class Pair<F,S>
	{
		private F first;

		private S second;

		public Pair(F f, S s) {
			this.first = f;
			this.second = s;
		}

		public F getFirst() {
			return this.first;
		}

		public S getSecond() {
			return this.second;
		}

	}

	private static class SessaoFaturamento
	{
		AuthenticationInfo authInfo;
		/**
		 * Each session gets its own identifier when the object is created.
		 */
		String id = UIDGenerator.getNextID();
		Collection pedidos;
	}

	/**
	 * Collects warnings, errors and requested releases instead of throwing. Each list keeps
	 * insertion order and duplicates.
	 */
	public static class ResultadoValidacaoSilenciosa
	{
		private Collection<String> avisos = new ArrayList<>();

		private Collection<String> erros = new ArrayList<>();

		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<>();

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

	public static final class ConfiguracaoFaturamento
	{
		private boolean atualizarQtdAtendida = true;

		private BigDecimal codEmpBrinde;

		private BigDecimal codEmpOrdemCarga;

		private BigDecimal codLocalDestino;

		private BigDecimal codLocalItem;

		private BigDecimal codParcDestino;

		private BigDecimal codParcRemessa;

		private BigDecimal codParcTransportadora;

		private BigDecimal codTabPrecoInterCompany;

		private BigDecimal codTipOper;

		private BigDecimal codTipVendaNovo;

		private BigDecimal codVeiculo;

		private BigDecimal conta1;

		private BigDecimal conta2;

		private boolean confirmarNota;

		private BigDecimal nuConferencia;

		private boolean deixarItemPendente;

		private BigDecimal nuTransf;

		private BigDecimal ordemCarga;

		private BigDecimal seqCarga;

		private String serie;

		private String serieSeparacao;

		private boolean faturaEmEstoque;

		private boolean faturarDestinatario;

		private boolean faturarMarcadoSolCompra;

		private boolean faturarPorParceiro;

		private boolean faturarTransbordo;

		private boolean incluirNotaPendente;

		private boolean interCompany;

		private String tipMov;

		private String tipMovDest;

		private boolean paramDeixarCompraPend;

		private Timestamp hrEntSai;

		private boolean sincronizarSimulacaoFormaPagamento;

		private boolean umaNotaPorPedido;

		private boolean usaEmpresaBrinde;

		// Indica se deve usar, ou não, a TOP de Destino dos itens.
		private boolean usaTopDestino;

		private boolean validarAntesSegundaFase;

		private boolean validarData;

		private boolean validarEstoqueAntes;

		private boolean ignorarValidacaoEstoque;

		private BigDecimal vendedor;

		private BigDecimal vlrMoeda;

		private Timestamp dtVencimentoFinanceiro;

		private Map<BigDecimal, Map<BigDecimal, BigDecimal>>itensQtdFaturar;

		private boolean faturamentoNormal;

		private Timestamp dtFaturamento;

		private Timestamp dtNeg;

		private BigDecimal nuNotaModelo;

		private Timestamp dtEntSai;

		private String numPedido2;

		private boolean faturamentoRemessa;

		private boolean ajustarDescontoNegativo;

		private boolean faturamentoRemessaPlanejamento;

		private boolean planejamentoEntrega;

		private boolean ehWizardFaturamento;

		private boolean usarEmpresaOrigemParaRemessa;

		private boolean trocaDadosNotex;

		private BigDecimal codContatoRemessaPlanejamento;

		private boolean umaNota;

		private Map<String, BigDecimal> qtdItensFaturamento;

		/**
		 * The type-of-sale and operation codes, the currency value and both accounts start at zero
		 * rather than null. nuConferencia and the other BigDecimal fields stay null.
		 * atualizarQtdAtendida and faturarMarcadoSolCompra start true, and every other flag starts
		 * false.
		 */
		public ConfiguracaoFaturamento() {
			nuConferencia = null;

			codTipVendaNovo = BigDecimal.ZERO;
			codTipOper = BigDecimal.ZERO;
			vlrMoeda = BigDecimal.ZERO;
			conta1 = BigDecimal.ZERO;
			conta2 = BigDecimal.ZERO;

			faturarMarcadoSolCompra = true;

			// Taken once, when the configuration is built, and passed through TimeUtils.clearTime.
			// A configuration kept across days keeps the old date until setDtFaturamento is
			// called.
			dtFaturamento = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

			String param;
			// Any failure reading the parameter falls back to false, so construction never fails
			// here. This includes a null value failing to unbox and a non-Boolean failing the
			// cast.
			try {
				param = "com.deixar.ped.compra.pendente";
				paramDeixarCompraPend = (Boolean) MGECoreParameter.getParameter(param);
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

		public BigDecimal getCodLocalItem() {
			return codLocalItem;
		}

		public BigDecimal getCodParcDestino() {
			return codParcDestino;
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
		 * Derives the destination movement type on first use and caches it in tipMovDest. After a
		 * mapping is found, a later setTipMov no longer changes the result. A value set through
		 * setTipMovDest always wins. Without one, tipMov must be set or this throws
		 * IllegalStateException.
		 */
		public String getTipMovDest() {
			if (tipMovDest != null) {
				return tipMovDest;
			}

			if (tipMov == null) {
				throw new IllegalStateException("Erro interno: tipo de movimento da origem não informado!");
			}

			tipMovDest = tipMovDestinoPorTipMovOrigem.get(tipMov);
			// When tipMov has no mapping, a single space is returned but nothing is cached, so
			// every call repeats the lookup.
			if (tipMovDest == null) {
				return " ";
			}

			return tipMovDest;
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

		/**
		 * validarEstoqueAntes alone is enough to leave items pending, whatever deixarItemPendente
		 * holds. The parameter check runs only when both flags are false. Its indexOf test is a
		 * substring match, so the single codes O, C and E each count. tipMov is read only when the
		 * parameter is on, and a null tipMov then throws NullPointerException.
		 */
		public boolean isDeixarItemPendente() {
			if (deixarItemPendente || validarEstoqueAntes) {
				return true;
			}

			// com o parâmetro de deixar compra pendente, o item fica pendente
			// quando o tipo de movimento está em "O-C-E"
			return (paramDeixarCompraPend && "O-C-E".indexOf(tipMov) > -1);
		}

		/**
		 * validarAntesSegundaFase forces this to true even when faturaEmEstoque was set to false.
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

		public boolean isUsaEmpresaBrinde() {
			return usaEmpresaBrinde;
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

		public void setUsaEmpresaBrinde(boolean usaEmpresaBrinde) {
			this.usaEmpresaBrinde = usaEmpresaBrinde;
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

		/**
		 * Stores the caller's map itself, so later changes made by the caller are seen here.
		 */
		public void setItensQtdFaturar(Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensAfaturar)
		{
			this.itensQtdFaturar = itensAfaturar;
		}

		public Map<BigDecimal, Map<BigDecimal, BigDecimal>> getItensQtdFaturar()
		{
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

		/**
		 * Stores the caller's map itself, not a copy.
		 */
		public void setQtdItensFaturamento(Map<String, BigDecimal> qtdItensFaturamento) {
			this.qtdItensFaturamento = qtdItensFaturamento;
		}

		public boolean isAjustarDescontoNegativo()
		{
			return ajustarDescontoNegativo;
		}

		public void setAjustarDescontoNegativo(boolean ajustarDescontoNegativo)
		{
			this.ajustarDescontoNegativo = ajustarDescontoNegativo;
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

		public boolean isTrocaDadosNotex()
		{
			return trocaDadosNotex;
		}

		public void setTrocaDadosNotex( boolean trocaDadosNotex )
		{
			this.trocaDadosNotex = trocaDadosNotex;
		}

	}

	/**
	 * Plain holder with public fields and no defaults, so booleans start false and the rest null.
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
	}

	/**
	 * Both quantities start at zero, so a fresh summary reports podeTentarFaturar as false.
	 */
	public static class ResumoItemFaturado
	{
		private BigDecimal qtdNotaOrigem = BigDecimal.ZERO;
		private BigDecimal qtdFaturada = BigDecimal.ZERO;

		/**
		 * Compares through doubleValue, so quantities that differ only beyond double precision
		 * count as equal. Example: origem 10 and faturada 4 gives true; after addQtdFaturada(6) it
		 * gives false. Faturada above origem also gives false.
		 */
		public boolean podeTentarFaturar()
		{
			return this.qtdNotaOrigem.doubleValue() > this.qtdFaturada.doubleValue();
		}

		/**
		 * qtd must not be null. The sum uses mathCtx, so rounding only happens past 64 significant
		 * digits.
		 */
		public void addQtdFaturada(BigDecimal qtd)
		{
			this.qtdFaturada = this.qtdFaturada.add(qtd, mathCtx);
		}
	}

	/**
	 * 64 significant digits with HALF_UP, shared by every use in this class.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private static final Map<String, String> tipMovDestinoPorTipMovOrigem;

	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

	private DynamicVO topFaturaVO;

	private JdbcWrapper jdbcWrapper;

	private boolean paramHabilitaTipAltDtVenc;

	private boolean recalculaDtVenc;

	/**
	 * Returns true only when the first column of the first row is greater than 1. A value of
	 * exactly 1, or no row at all, gives false. The query is released in finally even when
	 * execution throws.
	 */
	private boolean possuiRateioNaOrigem(BigDecimal nuNotaDest) throws Exception
	{
		NativeSql queRateiosOrigem = null;
		try
		{
			queRateiosOrigem = new NativeSql(jdbcWrapper, getClass(), "CentralFaturamento_quePossuiRateioNaOrigem.sql");
			queRateiosOrigem.setNamedParameter("NUNOTA", nuNotaDest);

			ResultSet rset = queRateiosOrigem.executeQuery();
			if (!rset.next())
			{
				return false;
			}

			return rset.getInt(1) > 1;
		}
		finally
		{
			NativeSql.releaseResources(queRateiosOrigem);
		}
	}

	/**
	 * Sets recalculaDtVenc from the TIPALTDTVENC field of topFaturaVO, which must be non-null
	 * whenever paramHabilitaTipAltDtVenc is true. R turns recalculation on, M turns it off, and P
	 * throws IllegalStateException. Any other value, including null, leaves recalculaDtVenc as it
	 * was.
	 */
	private void alterarDtVenc() throws Exception
	{
		if (paramHabilitaTipAltDtVenc)
		{
			if ("R".equals(topFaturaVO.asString("TIPALTDTVENC")))
			{
				recalculaDtVenc = true;
			}
			else if ("M".equals(topFaturaVO.asString("TIPALTDTVENC")))
			{
				recalculaDtVenc = false;
			}
			else if ("P".equals(topFaturaVO.asString("TIPALTDTVENC")))
			{
				throw new IllegalStateException(
						"A TOP de faturamento está com o campo 'Tipo de Alteração da Data de Vencimento' marcada para 'Perguntar', mas essa funcionalidade ainda não foi implementada no Meldaria-W.");
			}
		}
		else
		{
			// With the parameter off the TOP field is never read and recalculation is always off.
			recalculaDtVenc = false;
		}

	}

}
