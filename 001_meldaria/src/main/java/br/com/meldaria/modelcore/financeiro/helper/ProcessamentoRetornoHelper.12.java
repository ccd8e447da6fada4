package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ProcessamentoRetornoHelper {

    private Map<String, String> mapDeCampos;
    private String nomeArquivo;
    private boolean isPrevia;
    private BigDecimal codUsuarioLogado;
    private EntityFacade dwfEntityFacade;
    private Timestamp dataHoraAlteracao;
    private NativeSql insertLog;
    private NativeSql deleteLog;
    private final FinalWrapper nuobclog = new FinalWrapper();

    /**
     * Writes two AcertoFrete rows under one NUACERTO: SEQUENCIA 1 points at nuFin and SEQUENCIA 2
     * at newNuFin.
     */
    private void gravarAcertoOrdemCarga(BigDecimal nuFin, BigDecimal newNuFin) throws Exception {
        DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
        acertoFreteVO.setProperty("NUACERTO", ComercialUtils.getProximoNumeroAcertoFrete(dwfEntityFacade));
        acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
        acertoFreteVO.setProperty("TIPACERTO", "P");
        acertoFreteVO.setProperty("NUFIN", nuFin);
        acertoFreteVO.setProperty("CODUSU", codUsuarioLogado);
        acertoFreteVO.setProperty("DHALTER", this.dataHoraAlteracao);
        dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

        // The second row is copied from the first after the first is filled, so it carries the
        // same NUACERTO, TIPACERTO, CODUSU and DHALTER. Only SEQUENCIA and NUFIN differ.
        DynamicVO newAcertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
        ValueObjectManager.getSingleton().copyValueObject(acertoFreteVO, newAcertoFreteVO);
        newAcertoFreteVO.setProperty("SEQUENCIA", new BigDecimal(2));
        newAcertoFreteVO.setProperty("NUFIN", newNuFin);

        dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) newAcertoFreteVO);
    }

    /**
     * Only a database deadlock is rethrown. Any other exception returns normally, so a caller
     * using this in a catch block keeps going after it.
     */
    private void verificarDeadLock(Exception e) throws Exception {
        if (TXLock.isDatabaseDeadLockException(e)) {
            throw e;
        }
    }

    /**
     * Sums VALOR * TIPIMP over the TGFIMF rows of nuFin, leaving out tax codes flagged
     * CALCBASEMENSAL = 'S' in TGFIMC. Rows of 10 with TIPIMP -1 and 4 with TIPIMP 1 give -6.
     */
    private BigDecimal getValorOutrosImpostos(BigDecimal nuFin) throws Exception {

        NativeSql queOutrosImpostos = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;

        BigDecimal valor = BigDecimal.ZERO;

        try {
            // This opens its own JDBC session from the DWF facade rather than using
            // dwfEntityFacade. The finally block always closes it.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queOutrosImpostos = new NativeSql(jdbc);
            queOutrosImpostos.appendSql("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
            queOutrosImpostos.appendSql("FROM TGFIMF ");
            queOutrosImpostos.appendSql("WHERE NUFIN = :NUFIN ");
            queOutrosImpostos.appendSql("AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");
            queOutrosImpostos.setNamedParameter("NUFIN", nuFin);

            rs = queOutrosImpostos.executeQuery();
            // SUM over no rows yields one row with NULL, which becomes zero, so a title without
            // such taxes returns 0.
            if (rs.next()) {
                valor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
            }
        } finally {
            // Resources are released in reverse order of creation, and each release is reached
            // even if the query fails.
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queOutrosImpostos);
            JdbcWrapper.closeSession(jdbc);
        }

        return valor;
    }

    /**
     * Returns null when the financial record has no ContaBancaria. Otherwise it returns that
     * account's CODCTABAIXA, which may itself be null.
     */
    private BigDecimal getCodContaBaixa(DynamicVO financeiroVO) {
        DynamicVO conta = financeiroVO.asDymamicVO("ContaBancaria");
        return (conta == null) ? null : conta.asBigDecimal("CODCTABAIXA");
    }

    /**
     * A layout match rule for a return-file line, with a code, a parent code and the list of
     * fixed-position fields that must all match.
     */
    private class Identificador {

        private BigDecimal codigo;
        private BigDecimal codigoPai;
        private String analitico;
        private Collection<CampoIdentificador> camposIdentificadores;

        public Identificador(BigDecimal codigo, BigDecimal codigoPai, String analitico) {
            this.codigo = codigo;
            this.codigoPai = codigoPai;
            this.analitico = analitico;
            this.camposIdentificadores = new ArrayList<>();
        }

        /**
         * This overloads equals with a String argument and does not override Object.equals. A line
         * matches only if every field matches. With no fields added, it matches every line.
         */
        public boolean equals(String linha) {
            // The fields are checked in insertion order, and the first mismatch stops the loop.
            Iterator<CampoIdentificador> ite = this.camposIdentificadores.iterator();

            while (ite.hasNext()) {
                CampoIdentificador campo = ite.next();
                if (!campo.estaContido(linha)) {
                    return false;
                }
            }
            return true;
        }

        public boolean isAnalitico() {
            // Only "S" counts as analytic, so null or any other value is false.
            return "S".equals(this.analitico);
        }

        public BigDecimal getCodigoPai() {
            return this.codigoPai;
        }

        public BigDecimal getCodigo() {
            return this.codigo;
        }

        public Collection<ProcessamentoRetornoHelper.CampoIdentificador> getCampos() {
            return this.camposIdentificadores;
        }

        public void addCampo(ProcessamentoRetornoHelper.CampoIdentificador campo) {
            this.camposIdentificadores.add(campo);
        }
    }

    private class CancelException extends Exception {

        public CancelException(String msg) {
            super(msg);
        }
    }

    /**
     * A fixed-position field: the text between inicio and fim in a line must equal conteudo.
     */
    private class CampoIdentificador {

        private String nome;
        private int inicio;
        private int fim;
        private String conteudo;

        public CampoIdentificador(String nome, int inicio, int fim, String conteudo) {
            this.nome = nome;
            this.inicio = inicio;
            this.fim = fim;
            this.conteudo = conteudo;
        }

        public String getNome() {
            return this.nome;
        }

        public int getInicio() {
            return this.inicio;
        }

        public int getFim() {
            return this.fim;
        }

        public String getConteudo() {
            return this.conteudo;
        }

        public boolean estaContido(String linha) {
            // Both bounds are clamped to the line length, so a short line gives a shorter or empty
            // slice and the comparison fails instead of throwing. Inicio must not exceed fim + 1,
            // or substring throws. A null conteudo or line is never a match.
            return (this.conteudo != null && linha != null && this.conteudo.equals(
                    linha.substring(Math.min(Math.max(0, this.inicio - 1), linha.length()),
                            Math.min(this.fim, linha.length()))));
        }
    }


    /**
     * A plain holder of the values of one title. It has no logic beyond its accessors.
     */
    private class TituloCorrespondenteBancario {

        private BigDecimal nuFin;
        private BigDecimal codLancBaixa;
        private Timestamp dataBaixa;
        private BigDecimal numNota;
        private String historico;
        private BigDecimal recDesp;
        private BigDecimal topBaixa;
        private Timestamp dhtop;
        private BigDecimal codCtaBcoInt;
        private Timestamp dataCredito;
        private BigDecimal valorTitulo;
        private BigDecimal valorBaixa;

        public BigDecimal getNuFin() {
            return nuFin;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        public BigDecimal getCodLancBaixa() {
            return codLancBaixa;
        }

        public void setCodLancBaixa(BigDecimal codLancBaixa) {
            this.codLancBaixa = codLancBaixa;
        }

        public Timestamp getDataBaixa() {
            return dataBaixa;
        }

        public void setDataBaixa(Timestamp dataBaixa) {
            this.dataBaixa = dataBaixa;
        }

        public BigDecimal getNumNota() {
            return numNota;
        }

        public void setNumNota(BigDecimal numNota) {
            this.numNota = numNota;
        }

        public String getHistorico() {
            return historico;
        }

        public void setHistorico(String historico) {
            this.historico = historico;
        }

        public BigDecimal getRecDesp() {
            return recDesp;
        }

        public void setRecDesp(BigDecimal recDesp) {
            this.recDesp = recDesp;
        }

        public BigDecimal getTopBaixa() {
            return topBaixa;
        }

        public void setTopBaixa(BigDecimal topBaixa) {
            this.topBaixa = topBaixa;
        }

        public Timestamp getDhtop() {
            return dhtop;
        }

        public void setDhtop(Timestamp dhtop) {
            this.dhtop = dhtop;
        }

        public BigDecimal getCodCtaBcoInt() {
            return codCtaBcoInt;
        }

        public void setCodCtaBcoInt(BigDecimal codCtaBcoInt) {
            this.codCtaBcoInt = codCtaBcoInt;
        }

        public Timestamp getDataCredito() {
            return dataCredito;
        }

        public void setDataCredito(Timestamp dataCredito) {
            this.dataCredito = dataCredito;
        }

        public BigDecimal getValorTitulo() {
            return valorTitulo;
        }

        public void setValorTitulo(BigDecimal valorTitulo) {
            this.valorTitulo = valorTitulo;
        }

        public BigDecimal getValorBaixa() {
            return valorBaixa;
        }

        public void setValorBaixa(BigDecimal valorBaixa) {
            this.valorBaixa = valorBaixa;
        }
    }

    /**
     * One row of the processing log, built fluently and written by save(). Values the setters
     * leave unset are zero-filled for numbers and stay null for dates and strings.
     */
    private class LogEntry {
        ProcessamentoRetornoHelper.Ocorrencia ocorrencia;
        int statusMensagem;
        String descrMensagem;
        String nossoNum;
        BigDecimal nufinLog;
        BigDecimal vlrTitulo;
        BigDecimal vlrBaixa;
        BigDecimal vlrTxAdm;
        BigDecimal vlrDesc;
        BigDecimal vlrJuro;
        BigDecimal vlrMulta;
        BigDecimal vlrVendor;
        Timestamp dtCredito;
        Timestamp dtBaixa;
        Timestamp dtVencimento;
        String codCtaBco;
        BigDecimal banco;
        BigDecimal carteira;
        String codage;

        /**
         * The status is stored as CODMSGERRO.
         */
        private LogEntry(int status) throws Exception {
            this.statusMensagem = status;
        }

        private ProcessamentoRetornoHelper.LogEntry oco(ProcessamentoRetornoHelper.Ocorrencia ocorrencia) {
            this.ocorrencia = ocorrencia;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry msg(String msg) {
            this.descrMensagem = msg;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry codCtaBco(String codCtaBco) {
            this.codCtaBco = codCtaBco;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry contadigito(String codage) {
            this.codage = codage;

            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry carteira(BigDecimal carteira) {
            this.carteira = carteira;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry banco(BigDecimal banco) {
            this.banco = banco;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry nossoNum(String nossoNum) {
            this.nossoNum = nossoNum;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry nufin(BigDecimal nufin) {
            this.nufinLog = nufin;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrTitulo(BigDecimal vlrTitulo) {
            this.vlrTitulo = vlrTitulo;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrVendor(BigDecimal vlrVendor) {
            this.vlrVendor = vlrVendor;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrBaixa(BigDecimal vlrBaixa) {
            this.vlrBaixa = vlrBaixa;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrTxAdm(BigDecimal vlrTxAdm) {
            this.vlrTxAdm = vlrTxAdm;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrDesc(BigDecimal vlrDesc) {
            this.vlrDesc = vlrDesc;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrJuro(BigDecimal vlrJuro) {
            this.vlrJuro = vlrJuro;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry vlrMulta(BigDecimal vlrMulta) {
            this.vlrMulta = vlrMulta;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry dtCredito(Timestamp dtCredito) {
            this.dtCredito = dtCredito;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry dtBaixa(Timestamp dtBaixa) {
            this.dtBaixa = dtBaixa;
            return this;
        }

        private ProcessamentoRetornoHelper.LogEntry dtVencimento(Timestamp dtVencimento) {
            this.dtVencimento = dtVencimento;
            return this;
        }

        /**
         * Reads the values of the current line from mapDeCampos. Call oco() first, because the
         * amount and date readers receive this.ocorrencia. This overwrites nossoNum, the amounts,
         * the dates, banco, codCtaBco, codage and carteira set earlier through the fluent setters,
         * but leaves vlrVendor, nufinLog and the message alone.
         */
        private ProcessamentoRetornoHelper.LogEntry getCamposMap() throws Exception {
            this.nossoNum = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "NOSSONUMERO");
            this.vlrTitulo = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORTITULO", this.ocorrencia);

            this.vlrDesc = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORDESCONTOS", this.ocorrencia);

            this.vlrTxAdm = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "TAXAADMIN", this.ocorrencia);

            this.vlrMulta = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORMULTA", this.ocorrencia);

            this.vlrJuro = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORJUROS", this.ocorrencia);

            this.vlrBaixa = ProcessamentoRetornoHelper.this.getCamposMapBigDecimal(
                    "VALORBAIXA", this.ocorrencia);

            this.dtCredito = ProcessamentoRetornoHelper.this.getValueMapTimeStamp(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "DATACREDITO", this.ocorrencia);

            this.dtBaixa = ProcessamentoRetornoHelper.this.getValueMapTimeStamp(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "DATABAIXA", this.ocorrencia);

            this.dtVencimento = ProcessamentoRetornoHelper.this.getValueMapTimeStamp(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "DATAVENCIMENTO", this.ocorrencia);

            String banco = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "BANCO");

            // An empty or non-numeric BANCO is logged as 0 instead of failing the entry.
            this.banco = (StringUtils.getEmptyAsNull(banco) == null) ? BigDecimal.ZERO
                    : BigDecimalUtil.strToBigDecimalDef(banco, BigDecimal.ZERO);

            this.codCtaBco = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "CONTADIGITO");

            this.codage = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "AGENCIA");

            String carteira = ProcessamentoRetornoHelper.this.getValueMapString(
                    ProcessamentoRetornoHelper.this.mapDeCampos, "CARTEIRA");

            // Same rule as banco: an empty or non-numeric CARTEIRA becomes 0.
            this.carteira = (StringUtils.getEmptyAsNull(carteira) == null) ? BigDecimal.ZERO
                    : BigDecimalUtil.strToBigDecimalDef(carteira, BigDecimal.ZERO);


            return this;
        }

        private void save() throws Exception {
            BigDecimal nuFin;
            String codOcorrencia;
            String descricaoOco;
            BigDecimal nroLinha;
            String reportar;
            String interrompido;
            String baixar;
            String conciliado;
            String registraNossoNum;
            String tratarOco;
            String alterado;

            // Without an ocorrencia, every flag is "N" and the line number and financial number
            // are 0.
            if (this.ocorrencia != null) {
                nuFin = BigDecimalUtil.getValueOrZero(this.ocorrencia.getNuFin());
                // A blank code is stored as a single space, not null.
                codOcorrencia = (StringUtils.getEmptyAsNull(this.ocorrencia.getCodigo()) == null) ? " "
                        : this.ocorrencia.getCodigo();

                descricaoOco = (StringUtils.getEmptyAsNull(this.ocorrencia.getDescricao()) == null)
                        ? "<ocorr\u00eancia sem descr.>" : this.ocorrencia.getDescricao();

                nroLinha = BigDecimal.valueOf(this.ocorrencia.getNroLinha());
                reportar = (this.ocorrencia.isReportar()) ? "S" : "N";
                interrompido = (this.ocorrencia.isInterromper()) ? "S" : "N";
                baixar = (this.ocorrencia.isBaixar()) ? "S" : "N";
                conciliado = (this.ocorrencia.isConciliar()) ? "S" : "N";
                registraNossoNum = (this.ocorrencia.isRegistrarNossonum()) ? "S" : "N";
                tratarOco = (this.ocorrencia.isTratarOcorrencia()) ? "S" : "N";
                alterado = (this.ocorrencia.isAlterar()) ? "S" : "N";
            } else {
                nuFin = BigDecimal.ZERO;
                codOcorrencia = " ";
                descricaoOco = "<ocorr\u00eancia sem descr.>";
                nroLinha = BigDecimal.ZERO;
                reportar = "N";
                interrompido = "N";
                baixar = "N";
                conciliado = "N";
                registraNossoNum = "N";
                tratarOco = "N";
                alterado = "N";
            }

            // An explicit nufin() wins over the ocorrencia's number, for both the delete and the
            // insert.
            if (this.nufinLog != null) {
                nuFin = this.nufinLog;
            }

            // The default message is written back to the field, so deleteLog and OBSERVACAO get
            // the same text.
            this.descrMensagem = (this.descrMensagem == null) ? "Sem mensagem de erro" : this.descrMensagem;

            // deleteLog runs before the insert, with the final message and nuFin, so any override
            // above is already applied.
            ProcessamentoRetornoHelper.this.deleteLog(this.descrMensagem, this.ocorrencia, nuFin);
            // insertLog is a single statement shared by all entries, so every parameter is set
            // again on each save.
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NUFIN", nuFin);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DATOCORRENCIA",
                    ProcessamentoRetornoHelper.this.dataHoraAlteracao);

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DESCRICAO", descricaoOco);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NOMEARQ",
                    ProcessamentoRetornoHelper.this.nomeArquivo);

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NROLINHA", nroLinha);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODUSU",
                    ProcessamentoRetornoHelper.this.codUsuarioLogado);

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("REPORTADO", reportar);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("INTERROMPIDO", interrompido);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("BAIXADO", baixar);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CONCILIADO", conciliado);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("REGISTRADONOSSONUM", registraNossoNum);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("TRATAROCORRENCIA", tratarOco);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("OBSERVACAO", this.descrMensagem);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("ALTERADO", alterado);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODBCO",
                    BigDecimalUtil.getValueOrZero(this.banco));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODCTABCO", this.codCtaBco);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODAGE", this.codage);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CARTEIRA",
                    BigDecimalUtil.getValueOrZero(this.carteira));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NOSSONUM", this.nossoNum);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRTITULO",
                    BigDecimalUtil.getValueOrZero(this.vlrTitulo));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRTXADM",
                    BigDecimalUtil.getValueOrZero(this.vlrTxAdm));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRDESC",
                    BigDecimalUtil.getValueOrZero(this.vlrDesc));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRMULTA",
                    BigDecimalUtil.getValueOrZero(this.vlrMulta));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRJURO",
                    BigDecimalUtil.getValueOrZero(this.vlrJuro));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRBAIXA",
                    BigDecimalUtil.getValueOrZero(this.vlrBaixa));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("VLRVENDOR",
                    BigDecimalUtil.getValueOrZero(this.vlrVendor));

            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DTCREDITO", this.dtCredito);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DTBAIXA", this.dtBaixa);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("DTVENCIMENTO", this.dtVencimento);
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("CODMSGERRO", this.statusMensagem);
            // "E" marks a preview run and "O" any other run.
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("TIPO",
                    (ProcessamentoRetornoHelper.this.isPrevia) ? "E" : "O");

            // The wrapper must hold a BigDecimal or null when save runs, or this cast fails.
            ProcessamentoRetornoHelper.this.insertLog.setNamedParameter("NUOBCLOG",
                    (BigDecimal) ProcessamentoRetornoHelper.this.nuobclog.getWrapperReference());

            ProcessamentoRetornoHelper.this.insertLog.executeUpdate();
        }
    }
}
