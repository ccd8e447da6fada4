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

public class ProcessamentoRetornoHelper {

    private Map<String, String> mapDeCampos;
    private String paramStrCodRegTrans;
    private String segmentos;
    private String nomeArquivo;
    private boolean isFebraban;
    private boolean isPrevia;
    private boolean usarBancoJuntoComNossoNumero;
    private BigDecimal codLayoutInformadoUsuario;
    private BigDecimal[] listaSegmentos;
    private EntityFacade dwfEntityFacade;
    private int totalSegmentos;
    private NativeSql queLayout;
    private NativeSql queBaixadoProc;
    private Map<BigDecimal, String> mapCallableStatement;
    private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
    private int qtdProcCall;

    /**
     * Runs the stored procedure configured for a layout, using the current line's field values.
     * The first call for a layout parses the configured call text and caches it, then recurses
     * once to run it. A layout without a configured procedure falls back to
     * processarOcorrencias(). A null layout does nothing.
     */
    private void executaStoredProcedure(final BigDecimal codLayout, final Ocorrencia ocorrencia) throws Exception {
        if (codLayout != null) {
            if (mapCallableStatement.containsKey(codLayout)) {
                // Both maps are filled together below, so the parameter list is present whenever
                // the call is cached. A procedure with no &PARAM placeholders is logged instead of
                // run.
                if (mapParametrosCallableStatement.get(codLayout).size() > 0) {
                    JapeSession.SessionHandle hnd = null;
                    final FinalWrapper<String> tituloInfo = new FinalWrapper<String>();
                    try {
                        hnd = JapeSession.open();
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                JdbcWrapper j = null;
                                CallableStatement callStpSetIgnoreOcorrBaixa = null;
                                try {
                                    j = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                                    j.openSession();
                                    // The ignore flag is set to "S" before the procedure runs and
                                    // set back to "N" in the finally block. It is cleared even
                                    // when the procedure fails or the preview cancels.
                                    callStpSetIgnoreOcorrBaixa = j.getConnection()
                                            .prepareCall("{call " + "STP_SET_IGNORE_OCORR_BAIXA" + "(?)}");
                                    String sStpParameter = "S";
                                    callStpSetIgnoreOcorrBaixa.setString(1, sStpParameter); // Seta valor para true
                                    callStpSetIgnoreOcorrBaixa.execute();

                                    String proc = (String) mapCallableStatement.get(codLayout);
                                    CallableStatement cstmt = j.getConnection().prepareCall(proc);

                                    int parameterIndex = 1;
                                    BigDecimal nuFin = null;
                                    String nossoNum = null;

                                    Map<String, String> parametrosProcedure = new HashMap();
                                    Iterator<String> ite = ((Collection) mapParametrosCallableStatement.get(codLayout))
                                            .iterator();
                                    while (ite.hasNext()) {
                                        String parametro = ite.next();
                                        // NOSSONUMERO and NUFIN are captured only to check
                                        // afterwards whether the title was settled. They are still
                                        // bound like any other parameter below.
                                        if ("NOSSONUMERO".equals(parametro)) {
                                            nossoNum = (String) mapDeCampos.get(parametro);
                                        }
                                        if ("NUFIN".equals(parametro)) {
                                            String sNufin = (String) mapDeCampos.get(parametro);
                                            if (sNufin != null) {
                                                try {
                                                    // Keeps only digits, so "12.345-6" becomes 123456. A
                                                    // value with no digits throws on the empty string;
                                                    // the exception is swallowed and nuFin stays null.
                                                    nuFin = new BigDecimal(sNufin.replaceAll("[^0-9]", ""));
                                                } catch (Exception localException) {
                                                }
                                            }
                                        }
                                        // Parameters are bound by position, in the order they
                                        // appear in the call text. A name missing from mapDeCampos
                                        // binds null.
                                        String pValue = (String) mapDeCampos.get(parametro);
                                        cstmt.setString(parameterIndex, pValue);
                                        parametrosProcedure.put(parametro, pValue);

                                        parameterIndex++;
                                    }
                                    // The HashMap gives no fixed order, so this summary may list
                                    // parameters in a different order than the call. A repeated
                                    // parameter appears only once.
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
                                    // Stored outside the transaction so the error log below can
                                    // show which values were being processed.
                                    tituloInfo.setWrapperReference(bufTituloInfo.toString());

                                    // Counted before execute, so calls that fail are included.
                                    qtdProcCall += 1;
                                    cstmt.execute();
                                    nossoNum = StringUtils.getEmptyAsNull(nossoNum);
                                    // Without NUFIN or NOSSONUMERO there is nothing to look up, so
                                    // the run is only logged as processed.
                                    if ((nuFin == null) && (nossoNum == null)) {
                                        new ProcessamentoRetornoHelper.LogEntry(40).oco(ocorrencia)
                                                .msg("Processado pela procedure: " + proc
                                                        + " com parâmetros e valores: " + bufTituloInfo.toString())
                                                .save();
                                    } else {
                                        // -1 is passed when the bank is not used, or when BANCO is
                                        // empty or not numeric.
                                        BigDecimal codBco = BigDecimal.valueOf(-1L);
                                        if (usarBancoJuntoComNossoNumero) {
                                            try {
                                                codBco = StringUtils.getEmptyAsNull(
                                                        (String) mapDeCampos.get("BANCO")) == null ? codBco
                                                        : BigDecimalUtil
                                                                .valueOf((String) mapDeCampos.get("BANCO"));
                                            } catch (Exception localException1) {
                                            }
                                        }
                                        queBaixadoProc.setNamedParameter("PNUFIN", nuFin);
                                        queBaixadoProc.setNamedParameter("PNOSSONUM", nossoNum);
                                        queBaixadoProc.setNamedParameter("PCODBCO", codBco);
                                        ResultSet rs = queBaixadoProc.executeQuery();
                                        if (rs.next()) {
                                            rs.getInt("QTDGERAL");
                                            int qtdBaixados = rs.getInt("QTDBAIXADOS");
                                            // Only a positive settled count is logged with the
                                            // financial number and nosso número. Otherwise the run
                                            // is logged as processed only.
                                            if (qtdBaixados > 0) {
                                                new ProcessamentoRetornoHelper.LogEntry(16).oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Baixado pela procedure: "
                                                                + proc + ")")
                                                        .nufin(nuFin).nossoNum(nossoNum).save();
                                            } else {
                                                new ProcessamentoRetornoHelper.LogEntry(40).oco(ocorrencia)
                                                        .msg(bufTituloInfo.toString() + " (Processado pela procedure: "
                                                                + proc + ")")
                                                        .save();
                                            }
                                        }
                                        rs.close();
                                    }
                                    // Preview runs everything, then cancels the transaction.
                                    if (isPrevia) {
                                        throw new JapeSession.CanceledTransactionException();
                                    }
                                } finally {
                                    // Null here means the flag call was never prepared, so there
                                    // is nothing to reset.
                                    if (callStpSetIgnoreOcorrBaixa != null) {
                                        String sStpParameter = "N";
                                        callStpSetIgnoreOcorrBaixa.setString(1, sStpParameter);
                                        callStpSetIgnoreOcorrBaixa.execute();
                                        callStpSetIgnoreOcorrBaixa.close();
                                    }
                                    JdbcWrapper.closeSession(j);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // tituloInfo is set only after all parameters are bound. Failures before
                        // that point log just the exception message.
                        StringBuffer buf = new StringBuffer();
                        if (tituloInfo.getWrapperReference() != null) {
                            buf.append((String) tituloInfo.getWrapperReference());
                            buf.append("\n");
                        }
                        buf.append(e.getMessage());
                        new ProcessamentoRetornoHelper.LogEntry(36).oco(ocorrencia).msg(buf.toString()).save();
                    } finally {
                        JapeSession.close(hnd);
                    }
                } else {
                    new ProcessamentoRetornoHelper.LogEntry(28).oco(ocorrencia)
                            .msg("Nenhum parâmetro foi encontrado !").save();
                }
            } else {
                DynamicVO retorno = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",
                        new Object[] { codLayout });
                StringBuffer storeProcedure = new StringBuffer(
                        StringUtils.getNullAsEmpty(retorno.asString("SP_CHAMADA")));
                if (StringUtils.getEmptyAsNull(storeProcedure.toString()) != null) {
                    Collection<String> parametros = new ArrayList();
                    // Converte a chamada configurada (&PARAM) em chamada JDBC com parâmetros posicionais
                    storeProcedure.insert(0, "{call ").insert(storeProcedure.indexOf("&"), "(").append(")}");
                    // For example, "PROC &NUFIN, &NOSSONUMERO" becomes "{call PROC (&NUFIN,
                    // &NOSSONUMERO)}" above. This loop then turns it into "{call PROC (?, ?)}",
                    // with parametros [NUFIN, NOSSONUMERO]. The "(" is inserted at the first "&",
                    // so the configured text is expected to contain one.
                    Matcher m = Pattern.compile("&\\b\\w+\\b", 42).matcher(storeProcedure);
                    while (m.find()) {
                        String pName = m.group();
                        pName = pName.substring(1).toUpperCase();
                        parametros.add(pName);
                        // A placeholder with no matching layout field is logged but still kept, so
                        // it binds null at run time.
                        if (!mapDeCampos.containsKey(pName)) {
                            String msg = "Parâmetros da stored procedure não conferem com as variáveis disponíveis para este Layout. Variável não encontrada = "
                                    + pName + ".";
                            new ProcessamentoRetornoHelper.LogEntry(29).oco(ocorrencia).msg(msg).save();
                        }
                        storeProcedure.replace(m.start(), m.end(), "?");
                        // Replacing shortens the buffer and shifts offsets, so the matcher is
                        // reset and scans again from the start. Each token found was already
                        // replaced, so the next find returns the next remaining one.
                        m.reset();
                    }
                    mapParametrosCallableStatement.put(codLayout, parametros);
                    mapCallableStatement.put(codLayout, storeProcedure.toString());

                    // The call is now cached, so this recursive call takes the execution branch.
                    executaStoredProcedure(codLayout, ocorrencia);
                    return;
                }
                processarOcorrencias();
            }
        }
    }

    @Deprecated
    private void enviarErrosPorEmail() throws Exception {
    }

    /**
     * Reloads the segment list for the parent of the line's segment. Without identifiers, the
     * line's segment code is matched with LIKE against the titles of the user's layout. When
     * nothing matches, the lists are left unchanged and null is returned.
     */
    private BigDecimal mudaSegmento(String linha) throws Exception {
        BigDecimal result = null;
        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                result = identificador.getCodigoPai();
                mudaSegmento(result);
            }
            result = codLayoutInformadoUsuario;
        } else {
            String segmento = getSegmento(linha, isFebraban);
            Collection<?> retorno = dwfEntityFacade
                    .findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
                            "this.CODIGO = ? AND this.TITULO LIKE ?",
                            new Object[] { codLayoutInformadoUsuario, segmento }));

            if (!retorno.isEmpty()) {
                result = ((DynamicVO) retorno.iterator().next()).asBigDecimal("CODPAI");
                mudaSegmento(result);
            }
        }
        return result;
    }

    /**
     * With identifiers, returns the slot in listaSegmentos whose code equals the identifier's
     * code, or -1. Empty slots compare as zero.
     */
    private int getIndiceSegmento(String linha) {
        int result = -1;
        if (temIdentificadores()) {
            Identificador identificador = getIdentificador(linha);
            if (identificador != null) {
                for (int i = 0; i < 10; i++) {
                    if (BigDecimalUtil.getValueOrZero(listaSegmentos[i])
                            .intValue() == identificador.getCodigo().intValue()) {
                        result = i;
                        break;
                    }
                }
            }
        } else {
            // Without identifiers, this is the character position of the segment code inside the
            // concatenated titles; for example, "#3B" in "#3A#3B" gives 3.
            result = Math
                    .abs(StringUtils.getNullAsEmpty(segmentos).indexOf(getSegmento(linha, isFebraban)) + 0);
        }
        return result;
    }

    private String getSegmento(String linha, boolean isFebraban) {
        String result = "";
        if (isFebraban) {
            // The segment code is "#3" plus one character copied from position 14 of the line.
            // This is the same form as the title prefixes concatenated into segmentos.
            result = "#3" + StringUtils.copy(linha, 14, 1);
        } else {
            result = paramStrCodRegTrans;
        }
        return result;
    }

    /**
     * Clears and refills the segment list with the active children of codPai, ordered by CODIGO so
     * each slot index is stable between loads. Ten slots are used, so more than ten active
     * children would overflow the array.
     */
    private void mudaSegmento(BigDecimal codPai) throws Exception {
        for (int i = 0; i < 10; i++) {
            listaSegmentos[i] = null;
        }
        segmentos = "";
        totalSegmentos = 0;
        FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario",
                "this.CODPAI = ? AND this.ATIVO = 'S'", new Object[] { codPai });
        finder.setOrderBy("this.CODIGO");
        Collection<?> retornoPai = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        int indice = 0;
        for (Iterator<?> ite = retornoPai.iterator(); ite.hasNext();) {
            DynamicVO retorno = (DynamicVO) ite.next();
            listaSegmentos[indice] = retorno.asBigDecimal("CODIGO");
            criaVariaveis(listaSegmentos[indice]);
            if (!temIdentificadores()) {
                String segmentos = this.segmentos;
                this.segmentos = (segmentos + StringUtils.copy(retorno.asString("TITULO"), 1, 3));
            }
            indice++;
        }
        totalSegmentos = indice;
    }

    /**
     * Registers each field name of the layout in mapDeCampos, trimmed and upper-cased, with "0" as
     * the default. Names already present keep their current value, so a field shared by several
     * segments has one entry.
     */
    private void criaVariaveis(BigDecimal codLayout) throws Exception {
        queLayout.setNamedParameter("CODIGO", codLayout);
        ResultSet rs = queLayout.executeQuery();
        while (rs.next()) {
            if (!mapDeCampos.containsKey(StringUtils.trim(rs.getString("NOME")).toUpperCase())) {
                mapDeCampos.put(StringUtils.trim(rs.getString("NOME")).toUpperCase(), "0");
            }
        }
    }

    /**
     * Collects the parsed statement lines and writes them in one transaction. It creates a header
     * row in ImportacaoExtratoBancario and one ExtratoBancario row per line, linked by NUIMPORT.
     */
    private class ArquivoConciliacaoExtratoBancario {
        private EntityFacade dwfEntityFacade;
        private String hashArquivo;
        private String nomeArquivo;
        private Collection<Map<String, String>> linhas;
        private BigDecimal numeroImportacao;

        public ArquivoConciliacaoExtratoBancario(EntityFacade dwfEntityFacade, String nomeArquivo,
                String hashArquivo) {
            this.dwfEntityFacade = dwfEntityFacade;
            this.linhas = new ArrayList();
            this.hashArquivo = hashArquivo;
            this.nomeArquivo = nomeArquivo;
        }

        public void adicionarLinha(Map<String, String> linha) throws Exception {
            this.linhas.add(linha);
        }

        private void persistir() throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // An empty file fails before anything is inserted.
                        if (linhas.size() == 0) {
                            throw new Exception(
                                    "Não foi possível processar o arquivo, talvez o mesmo não seja compatível com o layout ou não é um arquivo de retorno bancário.");
                        }
                        DynamicVO registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) dwfEntityFacade
                                .getDefaultValueObjectInstance("ImportacaoExtratoBancario");
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("DTIMPORT",
                                TimeUtils.clearTime(TimeUtils.getNow()));
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("NOMEARQ", nomeArquivo);
                        registroImportacaoArquivoExtratoBancarioVO.setProperty("HASH_ARQUIVO", hashArquivo);
                        PersistentLocalEntity registroImportacaoArquivoExtratoBancario = dwfEntityFacade
                                .createEntity("ImportacaoExtratoBancario",
                                        (EntityVO) registroImportacaoArquivoExtratoBancarioVO);
                        // Re-read after creation to obtain the NUIMPORT assigned to the header.
                        registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) registroImportacaoArquivoExtratoBancario
                                .getValueObject();
                        EntityDAO dao = dwfEntityFacade.getDAOInstance("ExtratoBancario");
                        numeroImportacao = registroImportacaoArquivoExtratoBancarioVO.asBigDecimal("NUIMPORT");
                        for (Map<String, String> linha : linhas) {
                            DynamicVO extratoBancarioVO = (DynamicVO) dwfEntityFacade
                                    .getDefaultValueObjectInstance("ExtratoBancario");
                            Iterator ite = extratoBancarioVO.iterator();
                            while (ite.hasNext()) {
                                VOProperty prop = (VOProperty) ite.next();
                                String propName = prop.getName();
                                // Only keys that match a property of ExtratoBancario are copied;
                                // other keys are ignored. DTLANC is converted by getDtLanc and the
                                // rest by the DAO field type.
                                if (linha.containsKey(propName)) {
                                    String propValue = (String) linha.get(propName);
                                    if ("DTLANC".equals(propName)) {
                                        extratoBancarioVO.setProperty(propName,
                                                ProcessamentoRetornoHelper.this.getDtLanc(propValue));
                                    } else {
                                        extratoBancarioVO.setProperty(propName,
                                                dao.getFieldTypedValue(propValue, propName));
                                    }
                                }
                            }
                            // Set after copying, so a NUIMPORT key in the line never overrides the
                            // link to the header.
                            extratoBancarioVO.setProperty("NUIMPORT", numeroImportacao);
                            dwfEntityFacade.createEntity("ExtratoBancario", (EntityVO) extratoBancarioVO);
                        }
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }
    }
}
