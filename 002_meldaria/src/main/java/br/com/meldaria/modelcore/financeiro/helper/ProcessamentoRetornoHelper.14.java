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
    /**
     * When set, log rows are written with TIPO "E".
     */
    private boolean isPrevia;

    private BigDecimal codUsuarioLogado;
    private EntityFacade dwfEntityFacade;
    private Timestamp dataHoraAlteracao;
    private NativeSql insertLog;
    private NativeSql deleteLog;
    private final FinalWrapper nuobclog = new FinalWrapper();

    /**
     * This writes two AcertoFrete rows under one NUACERTO, fetched once: sequence 1 points at
     * nuFin and sequence 2 at newNuFin.
     */
    private void gravarAcertoOrdemCarga(final BigDecimal nuFin, final BigDecimal newNuFin) throws Exception {
        final DynamicVO acertoFreteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");

        acertoFreteVO.setProperty("NUACERTO", ComercialUtils.getProximoNumeroAcertoFrete(this.dwfEntityFacade));
        acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
        acertoFreteVO.setProperty("TIPACERTO", "P");
        acertoFreteVO.setProperty("NUFIN", nuFin);
        acertoFreteVO.setProperty("CODUSU", this.codUsuarioLogado);
        acertoFreteVO.setProperty("DHALTER", this.dataHoraAlteracao);
        this.dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

        final DynamicVO newAcertoFreteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
        // The copy is taken after the first row is filled, so the second row inherits NUACERTO,
        // TIPACERTO, CODUSU and DHALTER and only overrides SEQUENCIA and NUFIN.
        ValueObjectManager.getSingleton().copyValueObject(acertoFreteVO, newAcertoFreteVO);
        newAcertoFreteVO.setProperty("SEQUENCIA", new BigDecimal(2));
        newAcertoFreteVO.setProperty("NUFIN", newNuFin);
        this.dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) newAcertoFreteVO);
    }

    /**
     * This rethrows only database deadlocks. Any other exception returns normally, so a caller
     * that passes its caught exception here carries on after it.
     */
    private void verificarDeadLock(final Exception e) throws Exception {
        if (TXLock.isDatabaseDeadLockException(e)) {
            throw e;
        }
    }

    /**
     * This returns the sum of VALOR times TIPIMP over the title's tax rows, leaving out taxes
     * whose TGFIMC entry has CALCBASEMENSAL = 'S', rounded to 2 decimals. For example, 10.50 × 1
     * plus 2.25 × -1 gives 8.25. It runs on its own JDBC session, which is always closed in the
     * finally block.
     */
    private BigDecimal getValorOutrosImpostos(final BigDecimal nuFin) throws Exception {
        NativeSql queOutrosImpostos = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        BigDecimal valor = BigDecimal.ZERO;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queOutrosImpostos = new NativeSql(jdbc);

            queOutrosImpostos.appendSql("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
            queOutrosImpostos.appendSql("FROM TGFIMF ");
            queOutrosImpostos.appendSql("WHERE NUFIN = :NUFIN ");
            queOutrosImpostos.appendSql("AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");
            queOutrosImpostos.setNamedParameter("NUFIN", nuFin);

            rs = queOutrosImpostos.executeQuery();

            if (rs.next()) {
                // SUM over no matching rows yields NULL, which becomes zero here.
                valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")), 2);
            }

        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queOutrosImpostos);
            JdbcWrapper.closeSession(jdbc);
        }

        return valor;
    }

    /**
     * This returns null when the title has no ContaBancaria.
     */
    private BigDecimal getCodContaBaixa(final DynamicVO financeiroVO) {
        final DynamicVO conta = financeiroVO.asDymamicVO("ContaBancaria");
        return conta == null ? null : conta.asBigDecimal("CODCTABAIXA");
    }

    /**
     * This matches an input line against a set of fixed-position fields.
     */
    private class Identificador {
        private BigDecimal codigo;
        private BigDecimal codigoPai;
        private String analitico;
        private Collection<CampoIdentificador> camposIdentificadores;

        public Identificador(final BigDecimal codigo, final BigDecimal codigoPai, final String analitico) {
            this.codigo = codigo;
            this.codigoPai = codigoPai;
            this.analitico = analitico;
            camposIdentificadores = new ArrayList<CampoIdentificador>();
        }

        /**
         * This overloads equals with a String argument and does not override Object.equals. It is
         * true only when every field matches the line, so an Identificador with no fields matches
         * every line.
         */
        public boolean equals(final String linha) {
            final Iterator<CampoIdentificador> ite = this.camposIdentificadores.iterator();

            while (ite.hasNext()) {
                final CampoIdentificador campo = ite.next();

                if (!campo.estaContido(linha)) {
                    return false;
                }
            }

            return true;
        }

        public boolean isAnalitico() {
            // Only an exact "S" counts, so null or lowercase values are not analytic.
            return "S".equals(this.analitico);
        }

        public BigDecimal getCodigoPai() {
            return this.codigoPai;
        }

        public BigDecimal getCodigo() {
            return this.codigo;
        }

        public Collection<CampoIdentificador> getCampos() {
            return this.camposIdentificadores;
        }

        public void addCampo(final CampoIdentificador campo) {
            camposIdentificadores.add(campo);
        }
    }

    @SuppressWarnings("serial")
    private class CancelException extends Exception {

        public CancelException(final String msg) {
            super(msg);
        }
    }

    /**
     * A fixed-position field: conteudo is expected between columns inicio and fim of a line,
     * counted from 1 and inclusive.
     */
    private class CampoIdentificador {

        private String nome;
        private int inicio;
        private int fim;
        private String conteudo;

        public CampoIdentificador(final String nome, final int inicio, final int fim, final String conteudo) {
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

        public boolean estaContido(final String linha) {
            // Positions are 1-based and inclusive, so inicio=3, fim=5 on "ABCDEF" compares
            // conteudo with substring(2, 5) = "CDE". Both ends are clamped to the line length, so
            // a short line yields a shorter or empty slice instead of throwing, and on "AB" only
            // an empty conteudo would match. A null conteudo or a null line never matches.
            return conteudo != null && linha != null && this.conteudo.equals(linha.substring(Math.min(Math.max(0, this.inicio - 1), linha.length()), Math.min(this.fim, linha.length())));
        }
    }

    /**
     * A plain holder for one title's settlement data, with no logic of its own.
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

        /**
         * @return the nuFin
         */
        public BigDecimal getNuFin() {
            return this.nuFin;
        }

        /**
         * @param nuFin the nuFin to set
         */
        public void setNuFin(final BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        /**
         * @return the codLancBaixa
         */
        public BigDecimal getCodLancBaixa() {
            return this.codLancBaixa;
        }

        /**
         * @param codLancBaixa the codLancBaixa to set
         */
        public void setCodLancBaixa(final BigDecimal codLancBaixa) {
            this.codLancBaixa = codLancBaixa;
        }

        /**
         * @return the dataBaixa
         */
        public Timestamp getDataBaixa() {
            return this.dataBaixa;
        }

        /**
         * @param dataBaixa the dataBaixa to set
         */
        public void setDataBaixa(final Timestamp dataBaixa) {
            this.dataBaixa = dataBaixa;
        }

        /**
         * @return the numNota
         */
        public BigDecimal getNumNota() {
            return this.numNota;
        }

        /**
         * @param numNota the numNota to set
         */
        public void setNumNota(final BigDecimal numNota) {
            this.numNota = numNota;
        }

        /**
         * @return the historico
         */
        public String getHistorico() {
            return this.historico;
        }

        /**
         * @param historico the historico to set
         */
        public void setHistorico(final String historico) {
            this.historico = historico;
        }

        /**
         * @return the recDesp
         */
        public BigDecimal getRecDesp() {
            return this.recDesp;
        }

        /**
         * @param recDesp the recDesp to set
         */
        public void setRecDesp(final BigDecimal recDesp) {
            this.recDesp = recDesp;
        }

        /**
         * @return the topBaixa
         */
        public BigDecimal getTopBaixa() {
            return this.topBaixa;
        }

        /**
         * @param topBaixa the topBaixa to set
         */
        public void setTopBaixa(final BigDecimal topBaixa) {
            this.topBaixa = topBaixa;
        }

        /**
         * @return the dhtop
         */
        public Timestamp getDhtop() {
            return this.dhtop;
        }

        /**
         * @param dhtop the dhtop to set
         */
        public void setDhtop(final Timestamp dhtop) {
            this.dhtop = dhtop;
        }

        /**
         * @return the codCtaBcoInt
         */
        public BigDecimal getCodCtaBcoInt() {
            return this.codCtaBcoInt;
        }

        /**
         * @param codCtaBcoInt the codCtaBcoInt to set
         */
        public void setCodCtaBcoInt(final BigDecimal codCtaBcoInt) {
            this.codCtaBcoInt = codCtaBcoInt;
        }

        /**
         * @return the dataCredito
         */
        public Timestamp getDataCredito() {
            return this.dataCredito;
        }

        /**
         * @param dataCredito the dataCredito to set
         */
        public void setDataCredito(final Timestamp dataCredito) {
            this.dataCredito = dataCredito;
        }

        /**
         * @return the valorTitulo
         */
        public BigDecimal getValorTitulo() {
            return this.valorTitulo;
        }

        /**
         * @param valorTitulo the valorTitulo to set
         */
        public void setValorTitulo(final BigDecimal valorTitulo) {
            this.valorTitulo = valorTitulo;
        }

        /**
         * @return the valorBaixa
         */
        public BigDecimal getValorBaixa() {
            return this.valorBaixa;
        }

        /**
         * @param valorBaixa the valorBaixa to set
         */
        public void setValorBaixa(final BigDecimal valorBaixa) {
            this.valorBaixa = valorBaixa;
        }

    }

    /**
     * This is a fluent builder for one log row: the constructor takes the message status, the
     * setters fill fields, and save() writes the row.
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

        private LogEntry(int statusMessage) throws Exception {
            this.statusMensagem = statusMessage;
        }

        private LogEntry oco(ProcessamentoRetornoHelper.Ocorrencia ocorrencia) {
            this.ocorrencia = ocorrencia;
            return this;
        }

        private LogEntry msg(String msg) {
            this.descrMensagem = msg;
            return this;
        }

        private LogEntry codCtaBco(String codCtaBco) {
            this.codCtaBco = codCtaBco;
            return this;
        }

        private LogEntry contadigito(String codage) {
            this.codage = codage;
            return this;
        }

        private LogEntry carteira(BigDecimal carteira) {
            this.carteira = carteira;
            return this;
        }

        private LogEntry banco(BigDecimal banco) {
            this.banco = banco;
            return this;
        }

        private LogEntry nossoNum(String nossoNum) {
            this.nossoNum = nossoNum;
            return this;
        }

        private LogEntry nufin(BigDecimal nufin) {
            this.nufinLog = nufin;
            return this;
        }

        private LogEntry vlrTitulo(BigDecimal vlrTitulo) {
            this.vlrTitulo = vlrTitulo;
            return this;
        }

        private LogEntry vlrVendor(BigDecimal vlrVendor) {
            this.vlrVendor = vlrVendor;
            return this;
        }

        private LogEntry vlrBaixa(BigDecimal vlrBaixa) {
            this.vlrBaixa = vlrBaixa;
            return this;
        }

        private LogEntry vlrTxAdm(BigDecimal vlrTxAdm) {
            this.vlrTxAdm = vlrTxAdm;
            return this;
        }

        private LogEntry vlrDesc(BigDecimal vlrDesc) {
            this.vlrDesc = vlrDesc;
            return this;
        }

        private LogEntry vlrJuro(BigDecimal vlrJuro) {
            this.vlrJuro = vlrJuro;
            return this;
        }

        private LogEntry vlrMulta(BigDecimal vlrMulta) {
            this.vlrMulta = vlrMulta;
            return this;
        }

        private LogEntry dtCredito(Timestamp dtCredito) {
            this.dtCredito = dtCredito;
            return this;
        }

        private LogEntry dtBaixa(Timestamp dtBaixa) {
            this.dtBaixa = dtBaixa;
            return this;
        }

        private LogEntry dtVencimento(Timestamp dtVencimento) {
            this.dtVencimento = dtVencimento;
            return this;
        }

        /**
         * This reads the outer mapDeCampos and passes this.ocorrencia to the parsers, so oco()
         * must be called before this method for the occurrence to reach them.
         */
        private LogEntry getCamposMap() throws Exception {
            this.nossoNum = getValueMapString(mapDeCampos, "NOSSONUMERO");
            this.vlrTitulo = getCamposMapBigDecimal("VALORTITULO", this.ocorrencia);
            this.vlrDesc = getCamposMapBigDecimal("VALORDESCONTOS", this.ocorrencia);
            this.vlrTxAdm = getCamposMapBigDecimal("TAXAADMIN", this.ocorrencia);
            this.vlrMulta = getCamposMapBigDecimal("VALORMULTA", this.ocorrencia);
            this.vlrJuro = getCamposMapBigDecimal("VALORJUROS", this.ocorrencia);
            this.vlrBaixa = getCamposMapBigDecimal("VALORBAIXA", this.ocorrencia);
            this.dtCredito = getValueMapTimeStamp(mapDeCampos, "DATACREDITO", this.ocorrencia);
            this.dtBaixa = getValueMapTimeStamp(mapDeCampos, "DATABAIXA", this.ocorrencia);
            this.dtVencimento = getValueMapTimeStamp(mapDeCampos, "DATAVENCIMENTO", this.ocorrencia);
            String banco = getValueMapString(mapDeCampos, "BANCO");
            // A blank BANCO becomes zero, and so does a non-numeric one through the default;
            // CARTEIRA below follows the same rule.
            this.banco = StringUtils.getEmptyAsNull(banco) == null ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(banco, BigDecimal.ZERO);
            this.codCtaBco = getValueMapString(mapDeCampos, "CONTADIGITO");
            this.codage = getValueMapString(mapDeCampos, "AGENCIA");
            String carteira = getValueMapString(mapDeCampos, "CARTEIRA");
            this.carteira = StringUtils.getEmptyAsNull(carteira) == null ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(carteira, BigDecimal.ZERO);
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
            String registraQRCodePix;
            String enviaEmailPix;
            String tratarOco;
            String alterado;
            // Without an occurrence, the row gets title number zero, a blank code, the default
            // description, line zero and "N" for every flag.
            if (this.ocorrencia != null) {
                // A null title number on the occurrence is written as zero.
                nuFin = BigDecimalUtil.getValueOrZero(this.ocorrencia.getNuFin());
                // A blank code is written as a single space, not as an empty string.
                codOcorrencia = StringUtils.getEmptyAsNull(this.ocorrencia.getCodigo()) == null ? " " : this.ocorrencia.getCodigo();
                descricaoOco = StringUtils.getEmptyAsNull(this.ocorrencia.getDescricao()) == null ? "<ocorrência sem descr.>" : this.ocorrencia.getDescricao();
                nroLinha = BigDecimal.valueOf(this.ocorrencia.getNroLinha());
                reportar = this.ocorrencia.isReportar() ? "S" : "N";
                interrompido = this.ocorrencia.isInterromper() ? "S" : "N";
                baixar = this.ocorrencia.isBaixar() ? "S" : "N";
                conciliado = this.ocorrencia.isConciliar() ? "S" : "N";
                registraNossoNum = this.ocorrencia.isRegistrarNossonum() ? "S" : "N";
                registraQRCodePix = this.ocorrencia.isRegistraQRCodePix() ? "S" : "N";
                enviaEmailPix = this.ocorrencia.isEnviaEmailPix() ? "S" : "N";
                tratarOco = this.ocorrencia.isTratarOcorrencia() ? "S" : "N";
                alterado = this.ocorrencia.isAlterar() ? "S" : "N";
            } else {
                nuFin = BigDecimal.ZERO;
                codOcorrencia = " ";
                descricaoOco = "<ocorrência sem descr.>";
                nroLinha = BigDecimal.ZERO;
                reportar = "N";
                interrompido = "N";
                baixar = "N";
                conciliado = "N";
                registraNossoNum = "N";
                registraQRCodePix = "N";
                enviaEmailPix = "N";
                tratarOco = "N";
                alterado = "N";
            }

            // An explicit nufin() always wins over the occurrence's title number, including when
            // the occurrence is null.
            if (this.nufinLog != null) {
                nuFin = this.nufinLog;
            }

            // The default is stored back into the field, so a later save of the same entry keeps
            // it.
            this.descrMensagem = this.descrMensagem == null ? "Sem mensagem de erro" : this.descrMensagem;
            // This call runs after the message and nuFin defaults are settled, so it sees the same
            // values the insert will write.
            deleteLog(this.descrMensagem, this.ocorrencia, nuFin);
            // insertLog is shared by every LogEntry, so each save sets every parameter, nulls
            // included, which keeps values from the previous entry out of this row. Any parameter
            // added here must likewise be set on every call.
            insertLog.setNamedParameter("NUFIN", nuFin);
            insertLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
            insertLog.setNamedParameter("DATOCORRENCIA", dataHoraAlteracao);
            insertLog.setNamedParameter("DESCRICAO", descricaoOco);
            insertLog.setNamedParameter("NOMEARQ", nomeArquivo);
            insertLog.setNamedParameter("NROLINHA", nroLinha);
            insertLog.setNamedParameter("CODUSU", codUsuarioLogado);
            insertLog.setNamedParameter("REPORTADO", reportar);
            insertLog.setNamedParameter("INTERROMPIDO", interrompido);
            insertLog.setNamedParameter("BAIXADO", baixar);
            insertLog.setNamedParameter("CONCILIADO", conciliado);
            insertLog.setNamedParameter("REGISTRADONOSSONUM", registraNossoNum);
            insertLog.setNamedParameter("REGISTRARQRCODE", registraQRCodePix);
            insertLog.setNamedParameter("ENVPIXEMAIL", enviaEmailPix);
            insertLog.setNamedParameter("TRATAROCORRENCIA", tratarOco);
            insertLog.setNamedParameter("OBSERVACAO", this.descrMensagem);
            insertLog.setNamedParameter("ALTERADO", alterado);
            // The numeric columns are written as zero when unset, while text and date columns stay
            // null.
            insertLog.setNamedParameter("CODBCO", BigDecimalUtil.getValueOrZero(this.banco));
            insertLog.setNamedParameter("CODCTABCO", this.codCtaBco);
            insertLog.setNamedParameter("CODAGE", this.codage);
            insertLog.setNamedParameter("CARTEIRA", BigDecimalUtil.getValueOrZero(this.carteira));
            insertLog.setNamedParameter("NOSSONUM", this.nossoNum);
            insertLog.setNamedParameter("VLRTITULO", BigDecimalUtil.getValueOrZero(this.vlrTitulo));
            insertLog.setNamedParameter("VLRTXADM", BigDecimalUtil.getValueOrZero(this.vlrTxAdm));
            insertLog.setNamedParameter("VLRDESC", BigDecimalUtil.getValueOrZero(this.vlrDesc));
            insertLog.setNamedParameter("VLRMULTA", BigDecimalUtil.getValueOrZero(this.vlrMulta));
            insertLog.setNamedParameter("VLRJURO", BigDecimalUtil.getValueOrZero(this.vlrJuro));
            insertLog.setNamedParameter("VLRBAIXA", BigDecimalUtil.getValueOrZero(this.vlrBaixa));
            insertLog.setNamedParameter("VLRVENDOR", BigDecimalUtil.getValueOrZero(this.vlrVendor));
            insertLog.setNamedParameter("DTCREDITO", this.dtCredito);
            insertLog.setNamedParameter("DTBAIXA", this.dtBaixa);
            insertLog.setNamedParameter("DTVENCIMENTO", this.dtVencimento);
            insertLog.setNamedParameter("CODMSGERRO", this.statusMensagem);
            // "E" marks a preview run and "O" any other run.
            insertLog.setNamedParameter("TIPO", isPrevia ? "E" : "O");
            insertLog.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
            insertLog.executeUpdate();
        }
    }

}
