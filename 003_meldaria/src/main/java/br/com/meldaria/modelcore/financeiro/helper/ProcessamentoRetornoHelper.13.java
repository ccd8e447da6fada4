package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ObjectStateManager;
import com.meldaria.util.UIDGenerator;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessamentoRetornoHelper {
    private Timestamp dataHoraAlteracao;

    private BigDecimal numeroImportacaoExtratoBancario;

    private final FinalWrapper nuobclog = new FinalWrapper();

    /**
     * Line counters start at zero for each helper instance and are only read through the getters
     * shown.
     */
    private int nroLinhasArquivo;
    private int nroLinhasProcessadas;
    private int nroLinhasProcComSucesso;
    private int nroLinhasProcComErro;
    private Timestamp dtProcessamento;

    /**
     * One return occurrence with its settings and the title it applies to. The state map is
     * transient and is only swapped by save, never copied.
     */
    private class Ocorrencia implements ObjectStateManager.RecoverableState {
        private String codigo;
        private String descricao;
        private String sqlNuFin;
        private String codOcoRemessa;
        private String atualizaoRemessa;
        private boolean registraLog;
        private boolean reportar;
        private boolean interromper;
        private boolean baixar;
        private boolean conciliar;
        private boolean registrarNossonum;
        private boolean entradaRejeitada;
        private boolean ocorrenciaConfigurada;
        private boolean baixaParcial;
        private boolean alterar;
        private boolean inserir;
        private boolean tratarOcorrencia;
        private BigDecimal nuFin;
        private BigDecimal codEmp;
        private BigDecimal codTipTit;
        private BigDecimal codCenCus;
        private BigDecimal codNat;
        private BigDecimal codTipOper;
        private BigDecimal codParc;
        private BigDecimal codigoLayout;
        private BigDecimal sequenciaLayout;
        private int nroLinha;
        private boolean possuiTitAgrupados;
        private BigDecimal nuBcoTitAgrupados = null;
        private BigDecimal ultNuFinAgrup;
        private DadosTitulosAgrupados dadosTitulosAgrupados;
        private transient Map<String, Object> state;
        private String id;

        /**
         * Every occurrence gets its own id and a fresh set of grouped-title sums starting at zero,
         * so occurrences never share totals.
         */
        public Ocorrencia() {
            this.dadosTitulosAgrupados = new ProcessamentoRetornoHelper.DadosTitulosAgrupados();
            this.id = UIDGenerator.getNextID();
        }

        public String getCodigo() {
            return codigo;
        }

        public void setCodigo(String codigo) {
            this.codigo = codigo;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public String getSqlNuFin() {
            return sqlNuFin;
        }

        public void setSqlNuFin(String sqlNuFin) {
            this.sqlNuFin = sqlNuFin;
        }

        public boolean isRegistraLog() {
            return registraLog;
        }

        public void setRegistraLog(boolean registraLog) {
            this.registraLog = registraLog;
        }

        public boolean isReportar() {
            return reportar;
        }

        public void setReportar(boolean reportar) {
            this.reportar = reportar;
        }

        public boolean isInterromper() {
            return interromper;
        }

        public void setInterromper(boolean interromper) {
            this.interromper = interromper;
        }

        public boolean isBaixar() {
            return baixar;
        }

        public void setBaixar(boolean baixar) {
            this.baixar = baixar;
        }

        public boolean isConciliar() {
            return conciliar;
        }

        public void setConciliar(boolean conciliar) {
            this.conciliar = conciliar;
        }

        public boolean isRegistrarNossonum() {
            return registrarNossonum;
        }

        public void setRegistrarNossonum(boolean registrarNossonum) {
            this.registrarNossonum = registrarNossonum;
        }

        public boolean isEntradaRejeitada() {
            return entradaRejeitada;
        }

        public void setEntradaRejeitada(boolean entradaRejeitada) {
            this.entradaRejeitada = entradaRejeitada;
        }

        public boolean isOcorrenciaConfigurada() {
            return ocorrenciaConfigurada;
        }

        public void setOcorrenciaConfigurada(boolean ocorrenciaConfigurada) {
            this.ocorrenciaConfigurada = ocorrenciaConfigurada;
        }

        public boolean isBaixaParcial() {
            return baixaParcial;
        }

        public void setBaixaParcial(boolean baixaParcial) {
            this.baixaParcial = baixaParcial;
        }

        public boolean isAlterar() {
            return alterar;
        }

        public void setAlterar(boolean alterar) {
            this.alterar = alterar;
        }

        public boolean isInserir() {
            return inserir;
        }

        public void setInserir(boolean inserir) {
            this.inserir = inserir;
        }

        public boolean isTratarOcorrencia() {
            return tratarOcorrencia;
        }

        public void setTratarOcorrencia(boolean tratarOcorrencia) {
            this.tratarOcorrencia = tratarOcorrencia;
        }

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodTipTit() {
            return codTipTit;
        }

        public void setCodTipTit(BigDecimal codTipTit) {
            this.codTipTit = codTipTit;
        }

        public BigDecimal getCodCenCus() {
            return codCenCus;
        }

        public void setCodCenCus(BigDecimal codCenCus) {
            this.codCenCus = codCenCus;
        }

        public BigDecimal getCodNat() {
            return codNat;
        }

        public void setCodNat(BigDecimal codNat) {
            this.codNat = codNat;
        }

        public BigDecimal getCodTipOper() {
            return codTipOper;
        }

        public void setCodTipOper(BigDecimal codTipOper) {
            this.codTipOper = codTipOper;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        public BigDecimal getCodigoLayout() {
            return codigoLayout;
        }

        public void setCodigoLayout(BigDecimal codigoLayout) {
            this.codigoLayout = codigoLayout;
        }

        public BigDecimal getSequenciaLayout() {
            return sequenciaLayout;
        }

        public void setSequenciaLayout(BigDecimal sequenciaLayout) {
            this.sequenciaLayout = sequenciaLayout;
        }

        public int getNroLinha() {
            return nroLinha;
        }

        public void setNroLinha(int nroLinha) {
            this.nroLinha = nroLinha;
        }

        public boolean isPossuiTitAgrupados() {
            return possuiTitAgrupados;
        }

        public void setPossuiTitAgrupados(boolean possuiTitAgrupados) {
            this.possuiTitAgrupados = possuiTitAgrupados;
        }

        public BigDecimal getNuBcoTitAgrupados() {
            return nuBcoTitAgrupados;
        }

        public void setNuBcoTitAgrupados(BigDecimal nuBcoTitAgrupados) {
            this.nuBcoTitAgrupados = nuBcoTitAgrupados;
        }

        public BigDecimal getUltNuFinAgrup() {
            return ultNuFinAgrup;
        }

        public void setUltNuFinAgrup(BigDecimal ultNuFinAgrup) {
            this.ultNuFinAgrup = ultNuFinAgrup;
        }

        public DadosTitulosAgrupados getDadosTitulosAgrupados() {
            return dadosTitulosAgrupados;
        }

        public void setDadosTitulosAgrupados(DadosTitulosAgrupados dadosTitulosAgrupados) {
            this.dadosTitulosAgrupados = dadosTitulosAgrupados;
        }

        public String getCodOcoRemessa() {
            return codOcoRemessa;
        }

        public void setCodOcoRemessa(String codOcoRemessa) {
            this.codOcoRemessa = codOcoRemessa;
        }

        public String getAtualizaoRemessa() {
            return atualizaoRemessa;
        }

        public void setAtualizaoRemessa(String atualizaoRemessa) {
            this.atualizaoRemessa = atualizaoRemessa;
        }

        public Map<String, Object> getState() {
            return state;
        }

        public void save(Map<String, Object> state) {
            this.state = state;
        }
    }

    /**
     * Running totals for grouped titles. Every sum starts at zero, so amounts can be added without
     * a null check.
     */
    private class DadosTitulosAgrupados implements ObjectStateManager.RecoverableState {
        private BigDecimal vlrSomaJuros = BigDecimal.ZERO;
        private BigDecimal vlrSomaMulta = BigDecimal.ZERO;
        private BigDecimal vlrSomaTaxa = BigDecimal.ZERO;
        private BigDecimal vlrSomaDescontos = BigDecimal.ZERO;
        private BigDecimal vlrSomaAbatimentos = BigDecimal.ZERO;
        private transient Map<String, Object> state;

        private BigDecimal getVlrSomaJuros() {
            return vlrSomaJuros;
        }

        private void setVlrSomaJuros(BigDecimal vlrSomaJuros) {
            this.vlrSomaJuros = vlrSomaJuros;
        }

        private BigDecimal getVlrSomaMulta() {
            return vlrSomaMulta;
        }

        private void setVlrSomaMulta(BigDecimal vlrSomaMulta) {
            this.vlrSomaMulta = vlrSomaMulta;
        }

        private BigDecimal getVlrSomaTaxa() {
            return vlrSomaTaxa;
        }

        private void setVlrSomaTaxa(BigDecimal vlrSomaTaxa) {
            this.vlrSomaTaxa = vlrSomaTaxa;
        }

        private BigDecimal getVlrSomaDescontos() {
            return vlrSomaDescontos;
        }

        private void setVlrSomaDescontos(BigDecimal vlrSomaDescontos) {
            this.vlrSomaDescontos = vlrSomaDescontos;
        }

        private BigDecimal getVlrSomaAbatimentos() {
            return vlrSomaAbatimentos;
        }

        private void setVlrSomaAbatimentos(BigDecimal vlrSomaAbatimentos) {
            this.vlrSomaAbatimentos = vlrSomaAbatimentos;
        }

        public Map<String, Object> getState() {
            return state;
        }

        public void save(Map<String, Object> state) {
            this.state = state;
        }
    }

    /**
     * A unit of work for one occurrence that yields a number and may throw checked exceptions to
     * its caller.
     */
    private interface OcorrenciaRunnable {
        BigDecimal exec() throws Exception;
    }

    public BigDecimal getNumeroImportacaoExtratoBancario() {
        return numeroImportacaoExtratoBancario;
    }

    public Timestamp getdataHoraAlteracao() {
        return dataHoraAlteracao;
    }

    /**
     * Collects log messages per transaction id so that a transaction's messages can be reset when
     * it restarts, while getLog still returns them all together.
     */
    static class TransactionableMessage {
        private Map<String, Collection<Message>> logs = new HashMap<>();
        private String currentTxId;
        private int globalRow;

        TransactionableMessage() {
            // Opening "no.tx" here lets addLog work before any transaction session is started and
            // after saveErrors.
            this.startErrorSession("no.tx");
        }

        public void startErrorSession(String txId) {
            Collection<Message> m = this.logs.get(txId);
            if (m == null) {
                m = new ArrayList<>();
                this.logs.put(txId, m);
            }

            // Restarting a session under an id already in the map discards the messages logged
            // earlier under that id, including "no.tx".
            m.clear();
            this.currentTxId = txId;
        }

        /**
         * Ending a session only switches back to "no.tx"; the messages logged under the
         * transaction stay in the map and still appear in getLog.
         */
        public void saveErrors() {
            this.currentTxId = "no.tx";
        }

        public void addLog(String msg) {
            Message m = new Message();
            m.msg = msg;
            // globalRow counts across every session, so it gives one order over all messages no
            // matter which transaction logged them.
            m.rowno = this.globalRow++;
            // Only an id passed to startErrorSession has a collection, so logging under any other
            // current id throws instead of losing the message.
            Collection<Message> mc = this.logs.get(this.currentTxId);
            if (mc == null) {
                throw new IllegalStateException("TransactionableMessage: no delimited transaction: " + this.currentTxId);
            } else {
                mc.add(m);
            }
        }

        public String getLog() {
            StringBuffer buf = new StringBuffer();
            List<Message> lm = new ArrayList<>();

            Iterator<Map.Entry<String, Collection<Message>>> ite = this.logs.entrySet().iterator();
            while (ite.hasNext()) {
                lm.addAll(ite.next().getValue());
            }

            // messages from all sessions, in the order they were logged
            Collections.sort(lm, new Comparator<Message>() {
                public int compare(Message o1, Message o2) {
                    return o1.rowno - o2.rowno;
                }
            });

            for (Message m : lm) {
                // Each message is preceded by a newline, so a non-empty log starts with "\n"; with
                // no messages the result is an empty string.
                buf.append("\n").append(m.msg);
            }

            return buf.toString();
        }

        public static class Message {
            String msg;
            int rowno;
        }
    }

    /**
     * Draws the next NUOBCLOG number for TSIOBCLOG through the key generator. The JDBC session is
     * opened and closed here, also when key generation throws, so the caller owns no resource.
     */
    public static BigDecimal getProxNroProcArquivo(EntityFacade dwfFacade) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityDAO logObcDAO = dwfFacade.getDAOInstance("LogOcorrenciasBancarias");
            jdbc = logObcDAO.buildJdbcWrapper();
            TgfNumKeyGen keyGen = new TgfNumKeyGen("LogOcorrenciasBancarias", "TSIOBCLOG", "NUOBCLOG");
            // The key is generated under a transaction lock rather than without one.
            keyGen.setUseTxLock(true);
            return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(logObcDAO, jdbc, null));
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Casts whatever the wrapper holds at call time; the value is null until one has been stored.
     */
    public BigDecimal getNuobclog() {
        return (BigDecimal) nuobclog.getWrapperReference();
    }

    public int getNroLinhasArquivo() {
        return nroLinhasArquivo;
    }

    public int getNroLinhasProcessadas() {
        return nroLinhasProcessadas;
    }

    public int getNroLinhasProcComSucesso() {
        return nroLinhasProcComSucesso;
    }

    public int getNroLinhasProcComErro() {
        return nroLinhasProcComErro;
    }

    public Timestamp getDtProcessamento() {
        return dtProcessamento;
    }

    /**
     * VLRDESDOB must be present, because only interest and fine fall back to zero. For example,
     * 100.00 + 2.50 + 1.00 gives 103.5. The double result drops the BigDecimal scale.
     */
    private double getValorTituloVO(DynamicVO tituloVO) {
        return tituloVO.asBigDecimal("VLRDESDOB").add(tituloVO.asBigDecimalOrZero("VLRJURO").add(tituloVO.asBigDecimalOrZero("VLRMULTA"))).doubleValue();
    }
}
