package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps mutable state across the lines of one return file: field values by upper-case name, call
 * strings and parameter names cached per layout code, the active segment list and the collected
 * log entries. No method synchronizes, so one instance serves one run at a time.
 */
public class ProcessamentoRetornoHelper {

    private BigDecimal[] listaSegmentos;
    private int totalSegmentos;
    private Map<String, String> mapDeCampos;
    private String segmentos;
    private boolean isFebraban;
    private EntityFacade dwfEntityFacade;
    private String paramStrCodRegTrans;
    private BigDecimal codLayoutInformadoUsuario;
    private NativeSql queLayout;
    private NativeSql queBaixadoProc;
    private Map<BigDecimal, String> mapCallableStatement;
    private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
    private String nomeArquivo;
    private BigDecimal codConta;
    private boolean isPrevia;
    private boolean usarBancoJuntoComNossoNumero;
    private int qtdProcCall;
    private Collection<LogEntry> logEntryList;

    /**
     * Runs the layout's SP_CHAMADA procedure for one occurrence. The first call for a layout
     * parses and caches the call string, then recurses to execute it. A null codLayout does
     * nothing. A cached layout with no parameter names only logs entry 28 and never runs the
     * procedure.
     */
    private void executaStoredProcedure(final BigDecimal codLayout, final Ocorrencia ocorrencia)
            throws Exception {
        if (codLayout != null) {
            if (this.mapCallableStatement.containsKey(codLayout)) {
                if (((Collection) this.mapParametrosCallableStatement.get(codLayout)).size() > 0) {
                    JapeSession.SessionHandle hnd = null;
                    final FinalWrapper<String> tituloInfo = new FinalWrapper();
                    try {
                        hnd = JapeSession.open();
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                JdbcWrapper j = null;
                                CallableStatement callStpSetIgnoreOcorrBaixa = null;
                                try {
                                    j = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                                    j.openSession();

                                    // The flag goes to "S" on this connection for the duration of
                                    // the call. The finally block puts it back to "N" whenever
                                    // this prepareCall succeeded, even if the procedure fails.
                                    callStpSetIgnoreOcorrBaixa = j.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
                                    callStpSetIgnoreOcorrBaixa.setString(1, "S");
                                    callStpSetIgnoreOcorrBaixa.execute();

                                    String proc = (String) ProcessamentoRetornoHelper.this.mapCallableStatement.get(codLayout);
                                    CallableStatement cstmt = j.getConnection().prepareCall(proc);

                                    int parameterIndex = 1;

                                    BigDecimal nuFin = null;
                                    String nossoNum = null;

                                    Map<String, String> parametrosProcedure = new HashMap<>();

                                    // The iteration order must match the "?" order built when the
                                    // call string was parsed, because parameterIndex is
                                    // positional.
                                    Iterator<String> ite = ((Collection<String>) ProcessamentoRetornoHelper.this.mapParametrosCallableStatement.get(codLayout)).iterator();
                                    while (ite.hasNext()) {
                                        String parametro = (String) ite.next();
                                        if ("NOSSONUMERO".equals(parametro)) {
                                            nossoNum = (String) ProcessamentoRetornoHelper.this.mapDeCampos.get(parametro);
                                        }

                                        if ("NUFIN".equals(parametro)) {
                                            String sNufin = (String) ProcessamentoRetornoHelper.this.mapDeCampos.get(parametro);
                                            if (sNufin != null) {
                                                try {
                                                    // Only the digits are kept, so "00012-3" gives 123.
                                                    // A value with no digits fails to parse and leaves
                                                    // nuFin null.
                                                    nuFin = new BigDecimal(sNufin.replaceAll("[^0-9]", ""));
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                        String pValue = (String) ProcessamentoRetornoHelper.this.mapDeCampos.get(parametro);

                                        cstmt.setString(parameterIndex, pValue);
                                        // A HashMap drops repeated names and does not keep
                                        // insertion order, so the log text may list parameters in
                                        // any order.
                                        parametrosProcedure.put(parametro, pValue);
                                        parameterIndex++;
                                    }

                                    StringBuffer bufTituloInfo = new StringBuffer();

                                    Iterator iter = parametrosProcedure.entrySet().iterator();
                                    while (iter.hasNext()) {
                                        Map.Entry entry = (Map.Entry) iter.next();
                                        String parametro = (String) entry.getKey();
                                        String valor = (String) entry.getValue();
                                        if (bufTituloInfo.length() > 0) {
                                            bufTituloInfo.append("; ");
                                        }
                                        bufTituloInfo.append(parametro + ": " + valor);
                                    }
                                    // This is set before execute so that the outer catch can
                                    // include the bound values when the procedure fails.
                                    tituloInfo.setWrapperReference(bufTituloInfo.toString());

                                    // The counter is incremented before execute, so it counts
                                    // attempted calls, failed ones included.
                                    ProcessamentoRetornoHelper.this.qtdProcCall++;
                                    cstmt.execute();
                                    cstmt.close();

                                    nossoNum = StringUtils.getEmptyAsNull(nossoNum);

                                    // With neither key there is nothing to look up, so the
                                    // occurrence is only logged as processed (40).
                                    if ((nuFin == null) && (nossoNum == null)) {
                                        ProcessamentoRetornoHelper.this.logEntryList.add(new ProcessamentoRetornoHelper.LogEntry(40)
                                                .oco(ocorrencia).msg("Processado pela procedure: " + proc + " com parâmetros e valores: " + bufTituloInfo.toString()));
                                    } else {
                                        // -1 is the bank code used when the bank is not combined
                                        // with nossoNum, or when BANCO is empty or fails to parse.
                                        BigDecimal codBco = BigDecimal.valueOf(-1L);

                                        if (ProcessamentoRetornoHelper.this.usarBancoJuntoComNossoNumero) {
                                            try {
                                                codBco = StringUtils.getEmptyAsNull((String) ProcessamentoRetornoHelper.this.mapDeCampos.get("BANCO"))
                                                        != null ? BigDecimalUtil
                                                        .valueOf((String) ProcessamentoRetornoHelper.this.mapDeCampos.get("BANCO")) : codBco;
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        ProcessamentoRetornoHelper.this.queBaixadoProc.setNamedParameter("PNUFIN", nuFin);
                                        ProcessamentoRetornoHelper.this.queBaixadoProc.setNamedParameter("PNOSSONUM", nossoNum);
                                        ProcessamentoRetornoHelper.this.queBaixadoProc.setNamedParameter("PCODBCO", codBco);

                                        ResultSet rs = ProcessamentoRetornoHelper.this.queBaixadoProc.executeQuery();
                                        // When the query returns no row, nothing is logged for
                                        // this occurrence.
                                        if (rs.next()) {
                                            // QTDGERAL is read but not used; only QTDBAIXADOS
                                            // decides between log entries 16 and 40.
                                            rs.getInt("QTDGERAL");
                                            int qtdBaixados = rs.getInt("QTDBAIXADOS");
                                            if (qtdBaixados > 0) {
                                                ProcessamentoRetornoHelper.this.logEntryList.add(new LogEntry(16)
                                                        .oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Baixado pela procedure: " + proc + ")")
                                                        .nufin(nuFin).nossoNum(nossoNum));
                                            } else {
                                                ProcessamentoRetornoHelper.this.logEntryList.add(new LogEntry(40)
                                                        .oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Processado pela procedure: " + proc + ")"));
                                            }
                                        }

                                        rs.close();
                                    }

                                    // In preview mode the transaction is cancelled after logging,
                                    // so the procedure's changes are rolled back while the log
                                    // entries stay in memory.
                                    if (ProcessamentoRetornoHelper.this.isPrevia) {
                                        throw new JapeSession.CanceledTransactionException();
                                    }
                                } finally {
                                    try {
                                        if (callStpSetIgnoreOcorrBaixa != null) {
                                            callStpSetIgnoreOcorrBaixa
                                                    .setString(1, "N");
                                            callStpSetIgnoreOcorrBaixa.execute();
                                            callStpSetIgnoreOcorrBaixa.close();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    JdbcWrapper.closeSession(j);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure inside the transaction becomes log entry 36 and is not
                        // rethrown, so processing continues with the next occurrence.
                        StringBuffer buf = new StringBuffer();
                        if (tituloInfo.getWrapperReference() != null) {
                            buf.append((String) tituloInfo.getWrapperReference());
                            buf.append("\n");
                        }
                        buf.append(e.getMessage());
                        this.logEntryList.add(new LogEntry(36).oco(ocorrencia).msg(buf.toString()));
                    } finally {
                        JapeSession.close(hnd);
                    }
                } else {
                    this.logEntryList.add(new LogEntry(28).oco(ocorrencia).msg("Nenhum parâmetro foi encontrado !"));
                }
            } else {
                DynamicVO retorno = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",
                        new Object[]{codLayout});

                StringBuffer storeProcedure = new StringBuffer(
                        StringUtils.getNullAsEmpty(retorno.asString("SP_CHAMADA")));
                if (StringUtils.getEmptyAsNull(storeProcedure.toString()) != null) {
                    Collection<String> parametros = new ArrayList();
                    // The receiver is evaluated before the indexOf argument, so "(" lands before
                    // the first "&" of the already prefixed text. For example, "STP_X &NUFIN,
                    // &NOSSONUMERO" becomes "{call STP_X (&NUFIN, &NOSSONUMERO)}".
                    storeProcedure.insert(0, "{call ").insert(storeProcedure.indexOf("&"), "(").append(")}");

                    // Each "&NAME" placeholder becomes a "?" bind parameter, remembering the names in order
                    Matcher m = Pattern.compile("&\\b\\w+\\b", 42).matcher(storeProcedure);
                    while (m.find()) {
                        String pName = m.group();
                        pName = pName.substring(1).toUpperCase();
                        // A name used twice is added twice, because each occurrence has its own
                        // "?" position.
                        parametros.add(pName);
                        // A name with no layout variable is still added to the list, so its "?" is
                        // bound to whatever mapDeCampos returns for it. The log entry 29 is only a
                        // warning.
                        if (!this.mapDeCampos.containsKey(pName)) {
                            String msg = "Parâmetros da stored procedure não conferem com as variáveis disponíveis para este Layout. Variável não encontrada = "
                                    + pName + ".";
                            this.logEntryList.add(new LogEntry(29).oco(ocorrencia).msg(msg));
                        }
                        // Swapping the match for "?" changes the buffer's length, so the matcher
                        // restarts from the start. The loop still ends because a replaced
                        // placeholder no longer has "&", and the names are collected left to right
                        // in "?" order.
                        storeProcedure.replace(m.start(), m.end(), "?");
                        m.reset();
                    }

                    this.mapParametrosCallableStatement.put(codLayout, parametros);
                    this.mapCallableStatement.put(codLayout, storeProcedure.toString());

                    executaStoredProcedure(codLayout, ocorrencia);
                } else {
                    processarOcorrencias();
                }
            }
        }
    }

    @Deprecated
    private void enviarErrosPorEmail()
            throws Exception {
    }

    /**
     * With identifiers, the segments are reloaded from the matched identifier's parent, but the
     * return value is always codLayoutInformadoUsuario. Without identifiers, the return value is
     * the CODPAI of the first layout whose TITULO is LIKE the segment key. It is null when there
     * is no match, and in that case the current segments stay as they are.
     */
    private BigDecimal mudaSegmento(String linha)
            throws Exception {
        BigDecimal result = null;

        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                result = identificador.getCodigoPai();

                mudaSegmento(result);
            }

            result = this.codLayoutInformadoUsuario;
        } else {
            String segmento = getSegmento(linha, this.isFebraban);
            // The segment key is used as a LIKE pattern, so any wildcards stored in TITULO or in
            // paramStrCodRegTrans take part in the match.
            Collection<?> retorno = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
                    "this.CODIGO = ? AND this.TITULO LIKE ?", new Object[]{this.codLayoutInformadoUsuario,
                    segmento}));
            if (!retorno.isEmpty()) {
                result = ((DynamicVO) retorno.iterator().next()).asBigDecimal("CODPAI");

                mudaSegmento(result);
            }
        }

        return result;
    }

    /**
     * With identifiers, this returns the slot 0 to 9 whose code equals the identifier's code, or
     * -1. Otherwise it returns a character position within the concatenated segmentos string, not
     * a slot number.
     */
    private int getIndiceSegmento(String linha) {
        int result = -1;

        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                for (int i = 0; i < 10; i++) {
                    if (BigDecimalUtil.getValueOrZero(this.listaSegmentos[i]).intValue() == identificador.getCodigo()
                            .intValue()) {
                        result = i;
                        break;
                    }
                }
            }
        } else {
            result = Math.abs(StringUtils.getNullAsEmpty(this.segmentos).indexOf(getSegmento(linha, this.isFebraban)) + 0);
        }

        return result;
    }

    private String getSegmento(String linha, boolean isFebraban) {
        String result = "";
        if (isFebraban) {
            // For Febraban the key is "#3" followed by the single character copy(linha, 14, 1), so
            // it is always three characters long.
            result = "#" + "3" + StringUtils.copy(linha, 14, 1);
        } else {
            result = this.paramStrCodRegTrans;
        }

        return result;
    }

    /**
     * Rebuilds the active children of codPai in CODIGO order, so each slot index stays stable for
     * a given parent. Slots are filled by position, so listaSegmentos needs room for every active
     * child. Only the first ten slots are cleared.
     */
    private void mudaSegmento(BigDecimal codPai)
            throws Exception {
        for (int i = 0; i < 10; i++) {
            this.listaSegmentos[i] = null;
        }
        this.segmentos = "";
        this.totalSegmentos = 0;

        FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ? AND this.ATIVO = 'S'",
                new Object[]{codPai});
        finder.setOrderBy("this.CODIGO");
        Collection<?> retornoPai = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

        int indice = 0;
        Iterator<?> ite = retornoPai.iterator();
        while (ite.hasNext()) {
            DynamicVO retorno = (DynamicVO) ite.next();

            this.listaSegmentos[indice] = retorno.asBigDecimal("CODIGO");

            criaVariaveis(this.listaSegmentos[indice]);

            if (!temIdentificadores()) {
                // Each child adds its copy(TITULO, 1, 3) slice, and getIndiceSegmento searches
                // this string.
                this.segmentos += StringUtils.copy(retorno.asString("TITULO"), 1, 3);
            }

            indice++;
        }

        this.totalSegmentos = indice;
    }

    /**
     * Seeds "0" for each layout field not yet present. Existing values are kept across segment
     * changes. Names are trimmed and upper-cased so that they match the upper-cased "&NAME"
     * placeholders.
     */
    private void criaVariaveis(BigDecimal codLayout)
            throws Exception {
        this.queLayout.setNamedParameter("CODIGO", codLayout);
        ResultSet rs = this.queLayout.executeQuery();
        while (rs.next()) {
            if (!this.mapDeCampos.containsKey(StringUtils.trim(rs.getString("NOME")).toUpperCase())) {
                this.mapDeCampos.put(StringUtils.trim(rs.getString("NOME")).toUpperCase(), "0");
            }
        }
    }

    private class ArquivoConciliacaoExtratoBancario {

        private EntityFacade dwfEntityFacade;

        private Collection<Map<String, String>> linhas;
        private BigDecimal numeroImportacao;
        private String hashArquivo;
        private String nomeArquivo;

        public ArquivoConciliacaoExtratoBancario(EntityFacade dwfEntityFacade, String nomeArquivo,
                                                 String hashArquivo) {
            this.dwfEntityFacade = dwfEntityFacade;
            this.linhas = new ArrayList();
            this.hashArquivo = hashArquivo;
            this.nomeArquivo = nomeArquivo;
        }

        public void adicionarLinha(Map<String, String> linha)
                throws Exception {
            this.linhas.add(linha);
        }

        /**
         * Everything is created in one transaction: the import header and every line. An empty
         * file, or any line that fails, rolls back the header as well.
         */
        private void persistir()
                throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // This check runs before anything is created, so an empty or incompatible
                        // file leaves no import record.
                        if (ArquivoConciliacaoExtratoBancario.this.linhas.size() == 0) {
                            throw (Exception) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E04116",
                                    new Exception(
                                            "Não foi possível processar o arquivo, talvez o mesmo não seja compatível com o layout ou não é um arquivo de retorno bancário."));
                        }
                        DynamicVO registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                .getDefaultValueObjectInstance("ImportacaoExtratoBancario");

                        registroImportacaoArquivoExtratoBancarioVO.setProperty("DTIMPORT",
                                TimeUtils.clearTime(TimeUtils.getNow()));
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("NOMEARQ",
                                ArquivoConciliacaoExtratoBancario.this.nomeArquivo);

                        registroImportacaoArquivoExtratoBancarioVO.setProperty("HASH_ARQUIVO",
                                ArquivoConciliacaoExtratoBancario.this.hashArquivo);

                        PersistentLocalEntity registroImportacaoArquivoExtratoBancario = ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                .createEntity("ImportacaoExtratoBancario",
                                        (EntityVO) registroImportacaoArquivoExtratoBancarioVO);

                        // The created entity's value object is reread to obtain the generated
                        // NUIMPORT.
                        registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) registroImportacaoArquivoExtratoBancario.getValueObject();

                        EntityDAO dao = ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade.getDAOInstance("ExtratoBancario");

                        ArquivoConciliacaoExtratoBancario.this.numeroImportacao = registroImportacaoArquivoExtratoBancarioVO
                                .asBigDecimal("NUIMPORT");

                        for (Map<String, String> linha : ArquivoConciliacaoExtratoBancario.this.linhas) {
                            DynamicVO extratoBancarioVO = (DynamicVO) ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                    .getDefaultValueObjectInstance("ExtratoBancario");

                            Iterator ite = extratoBancarioVO.iterator();
                            while (ite.hasNext()) {
                                VOProperty prop = (VOProperty) ite.next();
                                String propName = prop.getName();
                                // Only keys that exactly match an ExtratoBancario property name
                                // are copied. Other keys in the line are ignored.
                                if (linha.containsKey(propName)) {
                                    String propValue = (String) linha.get(propName);
                                    if ("DTLANC".equals(propName)) {
                                        extratoBancarioVO.setProperty(propName, ProcessamentoRetornoHelper.this.getDtLanc(propValue));
                                    } else {
                                        extratoBancarioVO.setProperty(propName, dao.getFieldTypedValue(propValue, propName));
                                    }
                                }
                            }

                            BigDecimal codCat = extratoBancarioVO.asBigDecimal("CODCATEG");
                            // RECDESP is filled only when both the account and CODCATEG are known
                            // and a category matches. Only the first match is used.
                            if ((ProcessamentoRetornoHelper.this.codConta != null) && (codCat != null)) {
                                FinderWrapper finderWrapper = new FinderWrapper("CategoriaLancamentoExtrato",
                                        "this.CODCTABCOINT = ? AND this.CODIGOEDI = ?", new Object[]{
                                        ProcessamentoRetornoHelper.this.codConta, codCat});
                                Collection<DynamicVO> registros = ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
                                if (!registros.isEmpty()) {
                                    DynamicVO categoriaLcto = (DynamicVO) registros.iterator().next();
                                    extratoBancarioVO.setProperty("RECDESP", categoriaLcto.asBigDecimal("TIPOLANC"));
                                }
                            }
                            // This is set after the field copy, so a NUIMPORT key in the line
                            // never overrides the header's number.
                            extratoBancarioVO.setProperty("NUIMPORT", ArquivoConciliacaoExtratoBancario.this.numeroImportacao);
                            ArquivoConciliacaoExtratoBancario.this.dwfEntityFacade
                                    .createEntity("ExtratoBancario", (EntityVO) extratoBancarioVO);
                        }
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }
    }
}
