package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public class CentralFaturamento {
    /**
     * Maps an origin TIPMOV to the destination TIPMOV. getTipMovDest uses it when no destination
     * was set explicitly.
     */
    private static final Map<String, String> tipMovDestinoPorTipMovOrigem;
    private static final Map<String, String> tipMov;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    /**
     * Set only by configurarFaturamentoPelaConferencia. It defaults to false until that runs.
     */
    private boolean faturarPelaConferencia;

    /**
     * Replaces the note's gross weight and volume with the sums over its origin notes, which are
     * found through TGFVAR. DISTINCT makes an origin linked by several TGFVAR rows count once. For
     * example, origins weighing 10 and 15 give PESOBRUTO 25.
     */
    private void atualizarPesoM3(DynamicVO cabVO) throws Exception {
        ResultSet rsPedidoOrigem = null;

        try {
            NativeSql quePedidoOrigem = new NativeSql(this.jdbcWrapper);
            quePedidoOrigem.setReuseStatements(true);
            quePedidoOrigem.appendSql(" SELECT SUM(PESOBRUTO) AS PESOBRUTO ");
            quePedidoOrigem.appendSql(" \t , SUM(M3) AS M3 ");
            quePedidoOrigem.appendSql(" FROM TGFCAB CAB ");
            quePedidoOrigem.appendSql(" WHERE CAB.NUNOTA IN (SELECT DISTINCT NUNOTAORIG FROM TGFVAR WHERE NUNOTA = :NUNOTA) ");
            quePedidoOrigem.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            rsPedidoOrigem = quePedidoOrigem.executeQuery();

            // An aggregate without GROUP BY always returns one row. When there are no origins, SUM
            // yields NULL, so both properties are set to null rather than left unchanged.
            if (rsPedidoOrigem.next()) {
                cabVO.setProperty("PESOBRUTO", rsPedidoOrigem.getBigDecimal("PESOBRUTO"));
                cabVO.setProperty("M3", rsPedidoOrigem.getBigDecimal("M3"));
            }
        } finally {
            JdbcUtils.closeResultSet(rsPedidoOrigem);
        }
    }

    /**
     * The flag must be computed before the procedure call, because the call reads it to choose "S"
     * or "N".
     */
    private void configurarFaturamentoPelaConferencia(Collection notasSelecao) throws Exception {
        this.faturarPelaConferencia = this.isFaturarPelaConferencia(notasSelecao);
        this.atualizarPkgEstoqueConferido();
    }

    /**
     * Returns true only when every selected note counts as conferred and at least one does. For
     * example, 3 selected notes with 2 qualifying give false, and an empty selection gives false.
     * The SQL counts distinct CAB rows while size() counts list entries, so a duplicate NUNOTA in
     * the selection always gives false.
     */
    private boolean isFaturarPelaConferencia(Collection notasSelecao) throws Exception {
        // Both return checks receive null here. When either holds, the conference query is skipped
        // and the result is false.
        if (!this.ehDevolucaoDeCompra(null) && !this.ehDevolucaoDeVenda(null)) {
            boolean todosPossuemConferencia = false;
            NativeSql queFatEstConf = null;
            ResultSet rsFatEstConf = null;

            try {
                queFatEstConf = new NativeSql(this.jdbcWrapper);
                queFatEstConf.appendSql("SELECT COUNT(*) AS QTDCONFERIDO ");
                queFatEstConf.appendSql("FROM TGFCAB CAB ");
                queFatEstConf.appendSql("INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = CAB.NUCONFATUAL) ");
                queFatEstConf.appendSql("INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
                queFatEstConf.appendSql("INNER JOIN TGFCCO CCO ON(TPO.NUCCO = CCO.NUCCO) ");
                queFatEstConf.appendSql("WHERE CCO.CONSIDERAESTCONF = 'S' ");
                queFatEstConf.appendSql("AND ${inClause}");
                // The placeholder is replaced by an IN clause built in blocks of up to 1000 values
                String inNuMet = SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao, 1000, false);
                // The placeholder is replaced in place in the query's own buffer, so this must
                // happen before executeQuery.
                StringUtils.replaceString("${inClause}", String.format(" %s ", inNuMet), queFatEstConf.getSqlBuf(), false);
                rsFatEstConf = queFatEstConf.executeQuery();
                if (rsFatEstConf.next()) {
                    int qtdConferido = rsFatEstConf.getInt("QTDCONFERIDO");
                    int qtdNotas = notasSelecao.size();
                    todosPossuemConferencia = qtdConferido > 0 && qtdConferido == qtdNotas;
                }
            } finally {
                JdbcUtils.closeResultSet(rsFatEstConf);
                NativeSql.releaseResources(queFatEstConf);
            }

            return todosPossuemConferencia;
        } else {
            return false;
        }
    }

    /**
     * Hands the current faturarPelaConferencia value to the stored procedure as "S" or "N" through
     * the JDBC call escape syntax, on the wrapper's own connection.
     */
    private void atualizarPkgEstoqueConferido() throws Exception {
        CallableStatement cstm = null;
        cstm = this.jdbcWrapper.getConnection().prepareCall("{call Stp_FaturarEstoqueConferido(?)}");
        cstm.setString(1, this.faturarPelaConferencia ? "S" : "N");
        cstm.execute();
        JdbcUtils.closeStatement(cstm);
    }

    /**
     * Only order-to-invoice flows get here: P to V (sales) or O to C (purchases). Due dates are
     * fixed from the order only when the destination's negotiation type has VENCPREFIXPED set.
     */
    private void tratarVencimentoPrefixadoNoPedido(DynamicVO cabOrigemVO, BigDecimal nuNotaDestino) throws Exception {
        DynamicVO cabDestinoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaDestino});
        boolean faturamentoPedidoNotaVenda = "P".equals(cabOrigemVO.asString("TIPMOV")) && "V".equals(cabDestinoVO.asString("TIPMOV"));
        boolean faturamentoPedidoNotaCompra = "O".equals(cabOrigemVO.asString("TIPMOV")) && "C".equals(cabDestinoVO.asString("TIPMOV"));
        if (faturamentoPedidoNotaVenda || faturamentoPedidoNotaCompra) {
            DynamicVO tpvVO = cabDestinoVO.asDymamicVO("TipoNegociacao");
            if (tpvVO.asBoolean("VENCPREFIXPED")) {
                // The key uses the runtime class name, so a subclass gets its own cached
                // CentralFinanceiro. One instance is reused across notes within the same
                // JapeSession.
                String cacheKey = this.getClass().getName() + ":tratarVencimentoPrefixadoNoPedido_cache@CentralFinanceiro";
                CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
                if (centralFinanceiro == null) {
                    centralFinanceiro = new CentralFinanceiro();
                    JapeSession.putProperty(cacheKey, centralFinanceiro);
                }

                // inicializaNota must run before fixarVencimentoConformePedido on every call,
                // because the cached instance still holds the previous note's state.
                centralFinanceiro.inicializaNota(cabDestinoVO, cabOrigemVO);
                centralFinanceiro.fixarVencimentoConformePedido();
            }
        }
    }

    /**
     * Holds the options for one billing run. Most codes and flags are plain fields; a few getters
     * derive their result from several fields.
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
         * This is the only flag that defaults to true. The caller must clear it to skip updating
         * attended quantities.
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
        private boolean forcaRefazerFinanceiro;
        private String chaveAcessoNFE;
        private BigDecimal numNota;
        private BigDecimal codObsPadrao;
        private BigDecimal codMotorista;
        private boolean isFatDanfeSeguranca = false;
        private Map<String, BigDecimal> qtdItensFaturamento;

        /**
         * Numeric codes default to zero rather than null, while nuConferencia stays null.
         */
        public ConfiguracaoFaturamento() {
            this.nuConferencia = null;
            this.codTipVendaNovo = BigDecimal.ZERO;
            this.codTipOper = BigDecimal.ZERO;
            this.vlrMoeda = BigDecimal.ZERO;
            this.conta1 = BigDecimal.ZERO;
            this.conta2 = BigDecimal.ZERO;
            // Defaults to true, unlike the other boolean options.
            this.faturarMarcadoSolCompra = true;
            // The billing date defaults to today with its time part cleared.
            this.dtFaturamento = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

            // The parameter is read once, when the object is built. Any failure falls back to
            // false, including a null value, which throws on unboxing inside this try.
            try {
                this.paramDeixarCompraPend = (Boolean) MGECoreParameter.getParameter("com.deixar.ped.compra.pendente");
            } catch (Exception e) {
                this.paramDeixarCompraPend = false;
            }

        }

        public boolean isIgnorarValidacaoEstoque() {
            return this.ignorarValidacaoEstoque;
        }

        public void setIgnorarValidacaoEstoque(boolean ignorarValidacaoEstoque) {
            this.ignorarValidacaoEstoque = ignorarValidacaoEstoque;
        }

        public boolean isIncluirNotaPendente() {
            return this.incluirNotaPendente;
        }

        public void setIncluirNotaPendente(boolean incluirNotaPendente) {
            this.incluirNotaPendente = incluirNotaPendente;
        }

        public void setAtualizarQtdAtendida(boolean atualizarQtdAtendida) {
            this.atualizarQtdAtendida = atualizarQtdAtendida;
        }

        public boolean isAtualizarQtdAtendida() {
            return this.atualizarQtdAtendida;
        }

        public BigDecimal getCodParcRemessa() {
            return this.codParcRemessa;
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
            return this.nuNotaModelo;
        }

        public void setNuNotaModelo(BigDecimal nuNotaModelo) {
            this.nuNotaModelo = nuNotaModelo;
        }

        public BigDecimal getCodEmpBrinde() {
            return this.codEmpBrinde;
        }

        public BigDecimal getCodEmpOrdemCarga() {
            return this.codEmpOrdemCarga;
        }

        public BigDecimal getCodLocalDestino() {
            return this.codLocalDestino;
        }

        public BigDecimal getCodLocalDestTransf() {
            return this.codLocalDestTransf;
        }

        public void setCodLocalDestTransf(BigDecimal codLocalDestTransf) {
            this.codLocalDestTransf = codLocalDestTransf;
        }

        public BigDecimal getCodLocalItem() {
            return this.codLocalItem;
        }

        public BigDecimal getCodParcDestino() {
            return this.codParcDestino;
        }

        public BigDecimal getCodEmpDestTransf() {
            return this.codEmpDestTransf;
        }

        public void setCodEmpDestTransf(BigDecimal codEmpDestTransf) {
            this.codEmpDestTransf = codEmpDestTransf;
        }

        public BigDecimal getCodParcTransportadora() {
            return this.codParcTransportadora;
        }

        public BigDecimal getCodTabPrecoInterCompany() {
            return this.codTabPrecoInterCompany;
        }

        public boolean isUmaNota() {
            return this.umaNota;
        }

        public void setUmaNota(boolean umaNota) {
            this.umaNota = umaNota;
        }

        public BigDecimal getCodTipOper() {
            return this.codTipOper;
        }

        public BigDecimal getCodTipVendaNovo() {
            return this.codTipVendaNovo;
        }

        public BigDecimal getCodVeiculo() {
            return this.codVeiculo;
        }

        public BigDecimal getConta1() {
            return this.conta1;
        }

        public BigDecimal getConta2() {
            return this.conta2;
        }

        public Timestamp getDtEntSai() {
            return this.dtEntSai;
        }

        public Timestamp getDtFaturamento() {
            return this.dtFaturamento;
        }

        public Timestamp getHrEntSai() {
            return this.hrEntSai;
        }

        public BigDecimal getNuConferencia() {
            return this.nuConferencia;
        }

        public BigDecimal getNuTransf() {
            return this.nuTransf;
        }

        public BigDecimal getOrdemCarga() {
            return this.ordemCarga;
        }

        public BigDecimal getSeqCarga() {
            return this.seqCarga;
        }

        public String getSerie() {
            return this.serie;
        }

        public String getSerieSeparacao() {
            return this.serieSeparacao;
        }

        public String getTipMov() {
            return this.tipMov;
        }

        /**
         * The destination movement type resolves in this order: an explicit value wins, a missing
         * origin type is an error, and otherwise the origin type is looked up in the static map. A
         * successful lookup is cached in tipMovDest. An unmapped origin returns a single space
         * instead of null and caches nothing, so the next call looks it up again.
         */
        public String getTipMovDest() {
            if (this.tipMovDest != null) {
                return this.tipMovDest;
            } else if (this.tipMov == null) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04698", new IllegalStateException("Erro interno: tipo de movimento da origem não informado!"));
            } else {
                this.tipMovDest = (String) CentralFaturamento.tipMovDestinoPorTipMovOrigem.get(this.tipMov);
                if (this.tipMovDest == null) {
                    return " ";
                } else {
                    return this.tipMovDest;
                }
            }
        }

        public BigDecimal getVendedor() {
            return this.vendedor;
        }

        public BigDecimal getVlrMoeda() {
            return this.vlrMoeda;
        }

        public boolean isConfirmarNota() {
            return this.confirmarNota;
        }

        /**
         * Because && binds tighter than ||, the parameter only matters for origin types found in
         * "O-C-E". With the parameter on, tipMov must not be null, since String.indexOf throws on
         * a null argument. Setting validarEstoqueAntes alone also makes items stay pending.
         */
        public boolean isDeixarItemPendente() {
            return this.deixarItemPendente || this.validarEstoqueAntes || this.paramDeixarCompraPend && "O-C-E".indexOf(this.tipMov) > -1;
        }

        /**
         * Validating before the second phase turns on billing from stock even when faturaEmEstoque
         * was never set.
         */
        public boolean isFaturaEmEstoque() {
            return this.faturaEmEstoque || this.validarAntesSegundaFase;
        }

        public boolean isFaturarDestinatario() {
            return this.faturarDestinatario;
        }

        public boolean isFaturarMarcadoSolCompra() {
            return this.faturarMarcadoSolCompra;
        }

        public boolean isFaturarPorParceiro() {
            return this.faturarPorParceiro;
        }

        public boolean isFaturarTransbordo() {
            return this.faturarTransbordo;
        }

        public boolean isInterCompany() {
            return this.interCompany;
        }

        public boolean isSincronizarSimulacaoFormaPagamento() {
            return this.sincronizarSimulacaoFormaPagamento;
        }

        public boolean isUmaNotaPorPedido() {
            return this.umaNotaPorPedido;
        }

        public boolean temBrinde() {
            return this.temBrinde;
        }

        public boolean isUsaTopDestino() {
            return this.usaTopDestino;
        }

        public boolean isValidarAntesSegundaFase() {
            return this.validarAntesSegundaFase;
        }

        public boolean isValidarData() {
            return this.validarData;
        }

        public boolean isValidarEstoqueAntes() {
            return this.validarEstoqueAntes;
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

        /**
         * getTipMovDest caches its resolved value, so changing tipMov after that call does not
         * change the destination type unless setTipMovDest(null) is called as well.
         */
        public void setTipMov(String tipMov) {
            this.tipMov = tipMov;
        }

        /**
         * A non-null value here overrides the map lookup in getTipMovDest. Passing null makes the
         * next call derive the value from tipMov again.
         */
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
            return this.dtVencimentoFinanceiro;
        }

        public void setDtVencimentoFinanceiro(Timestamp dtVencimentoFinanceiro) {
            this.dtVencimentoFinanceiro = dtVencimentoFinanceiro;
        }

        /**
         * The map is stored as given, so later changes the caller makes to it remain visible here.
         */
        public void setItensQtdFaturar(Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensAfaturar) {
            this.itensQtdFaturar = itensAfaturar;
        }

        public Map<BigDecimal, Map<BigDecimal, BigDecimal>> getItensQtdFaturar() {
            return this.itensQtdFaturar;
        }

        public boolean isFaturamentoNormal() {
            return this.faturamentoNormal;
        }

        public void setFaturamentoNormal(boolean faturamentoNormal) {
            this.faturamentoNormal = faturamentoNormal;
        }

        public Timestamp getDtNeg() {
            return this.dtNeg;
        }

        public void setDtNeg(Timestamp dtNeg) {
            this.dtNeg = dtNeg;
        }

        public String getNumPedido2() {
            return this.numPedido2;
        }

        public void setNumPedido2(String numPedido2) {
            this.numPedido2 = numPedido2;
        }

        public void setFaturamentoRemessa(boolean faturamentoRemessa) {
            this.faturamentoRemessa = faturamentoRemessa;
        }

        public boolean isFaturamentoRemessa() {
            return this.faturamentoRemessa;
        }

        public boolean isFaturamentoRemessaPlanejamento() {
            return faturamentoRemessaPlanejamento;
        }

        public void setFaturamentoRemessaPlanejamento(boolean faturamentoRemessaPlanejamento) {
            this.faturamentoRemessaPlanejamento = faturamentoRemessaPlanejamento;
        }
    }
}
