package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.jdom.Element;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
    private static final String EXISTEM_LAUDOS_AGUARDANDO_APROVACAO_VERIFIQUE_O_S_LAUDO_S = I18nServerSideBundle.getString("msgExistemLaudosAgApr", ArmazensGeraisHelper.class);
    private static final String TODAS_AS_CARACTERISTICAS_DEVEM_TER_RESULTADOS_VERIFIQUE_O_S_LAUDO_S = I18nServerSideBundle.getString("msgCaracteristicasResultados", ArmazensGeraisHelper.class);


    /**
     * Releases each id in laudos or reports why it cannot be released. The caller's collection is
     * changed: on return it holds only the ids set to STATUS "L". All problems go into one
     * "mensagem" element, which is added even when empty. Any exception goes to
     * SPBeanUtils.throwExceptionRollingBack with the session context.
     */
    public static void confirmaAprovacaoLaudos(SessionContext context, ServiceContext ctx, JdbcWrapper jdbc, EntityFacade dwfFacade, Collection<BigDecimal> laudos) throws Exception {
        try {
            // Ids returned here are dropped first, so they never reach the approval checks below.
            Collection<BigDecimal> idlaudoSemResultado = ArmazensGeraisHelper.checarStatusLaudo(dwfFacade, laudos);
            StringBuffer msgError = new StringBuffer();
            Collection<BigDecimal> idlaudoReprovados = new ArrayList<>();
            //Se existir Laudo sem Resultado, será enviado mensagem de erro e Laudo não será liberado.
            if (!idlaudoSemResultado.isEmpty()) {
                msgError.append(TODAS_AS_CARACTERISTICAS_DEVEM_TER_RESULTADOS_VERIFIQUE_O_S_LAUDO_S);
                Iterator<BigDecimal> it = idlaudoSemResultado.iterator();
                while (it.hasNext()) {
                    BigDecimal vo = it.next();
                    laudos.remove(vo);
                    idlaudoReprovados.add(vo);
                    msgError.append(vo);
                    if (it.hasNext()) {
                        msgError.append(", ");
                    }
                }
                // Each message block is the bundle text, the ids separated by ", ", then "]". For
                // ids 10 and 12 this gives the text followed by "10, 12]".
                msgError.append("]");
            }
            if (!laudos.isEmpty()) {
                Collection<BigDecimal> idlaudoAguarLiberacao = ArmazensGeraisHelper.checarLaudoAprovados(dwfFacade, laudos);
                //Se não existir laudo ainda não aprovados, tudo OK
                if (!idlaudoAguarLiberacao.isEmpty()) {
                    AuthenticationInfo authenticationInfo = (AuthenticationInfo) ctx.getAutentication();
                    // Ids returned by laudosAprovadosForaPadrao for the logged user. Each becomes
                    // "E" only when verificaSeAindaExigeLiberacao returns zero or less; otherwise
                    // it is reported and its status is left unchanged.
                    Collection<BigDecimal> idlaudoAprovados = ArmazensGeraisHelper.laudosAprovadosForaPadrao(jdbc, dwfFacade, laudos, authenticationInfo.getUserID());
                    if (!idlaudoAprovados.isEmpty()) {
                        Collection<PersistentLocalEntity> buscaIteEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0]",
                                new Object[]{idlaudoAprovados}));
                        for (PersistentLocalEntity updIte : buscaIteEntity) {
                            DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
                            if (ArmazensGeraisHelper.verificaSeAindaExigeLiberacao(updIteVO.asBigDecimal("NUCLL"), dwfFacade).compareTo(BigDecimalUtil.ZERO_VALUE) <= 0) {
                                updIteVO.setProperty("STATUS", "E");
                                updIte.setValueObject((EntityVO) updIteVO);
                            } else {
                                msgError.append(EXISTEM_LAUDOS_AGUARDANDO_APROVACAO_VERIFIQUE_O_S_LAUDO_S + updIteVO.asBigDecimal("NUCLL") + "]");
                            }
                        }
                    }
                    // Handled ids leave both collections, so they are neither refused below nor
                    // set to "L" later. This includes the ones just reported as still awaiting
                    // release.
                    idlaudoAguarLiberacao.removeAll(idlaudoAprovados);
                    laudos.removeAll(idlaudoAprovados);
                    // Whatever still awaits release is refused: it is removed from laudos and
                    // listed in the message.
                    if (!idlaudoAguarLiberacao.isEmpty()) {
                        msgError.append(EXISTEM_LAUDOS_AGUARDANDO_APROVACAO_VERIFIQUE_O_S_LAUDO_S);
                        Iterator<BigDecimal> it = idlaudoAguarLiberacao.iterator();
                        while (it.hasNext()) {
                            BigDecimal vo = it.next();
                            laudos.remove(vo);
                            idlaudoReprovados.add(vo);
                            msgError.append(vo);
                            if (it.hasNext()) {
                                msgError.append(", ");
                            }
                        }
                        msgError.append("]");
                    }
                }
            }
            /* Caso os laudos não estejam reprovados, será setado o status Liberado no campo STATUS.*/
            if (!laudos.isEmpty()) {
                // Only ids that passed every check are still here.
                Collection<PersistentLocalEntity> buscaIteEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0]", new Object[]{laudos}));
                for (PersistentLocalEntity updIte : buscaIteEntity) {
                    DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
                    updIteVO.setProperty("STATUS", "L");
                    updIte.setValueObject((EntityVO) updIteVO);
                }
            }
            Element msg = new Element("mensagem");
            msg.setText(msgError.toString());
            ctx.getBodyElement().addContent(msg);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        }
    }


    /**
     * Clears the weighing and laudo links of a note. tipMov must not be null, since
     * String.indexOf(null) throws. The jdbc argument is replaced by the facade's wrapper and a
     * session is opened on it. A null or non-positive nuNota changes nothing.
     */
    public static void atualizarPesagem(BigDecimal nuNota, String tipMov, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
        BigDecimal numPesagem = BigDecimalUtil.ZERO_VALUE;
        jdbc = dwfFacade.getJdbcWrapper();
        jdbc.openSession();
        boolean isNFDeposito = false;
        if (nuNota != null && nuNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
            Collection<BigDecimal> nuNotasOrig = new ArrayList<>();
            // For tipMov "1", links in CompraVendavariosPedido mark a deposit note, and their
            // NUNOTAORIG values are processed instead of nuNota.
            if ("1".indexOf(tipMov) == 0) {
                Collection<PersistentLocalEntity> nuNotasOrigEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? ", new Object[]{nuNota}));
                if (!nuNotasOrigEntity.isEmpty()) {
                    for (PersistentLocalEntity nuNotaOrigEntity : nuNotasOrigEntity) {
                        DynamicVO nuNotaOrigVO = (DynamicVO) nuNotaOrigEntity.getValueObject();
                        nuNotasOrig.add(nuNotaOrigVO.asBigDecimal("NUNOTAORIG"));
                    }
                    isNFDeposito = true;
                }
            }
            // Without origin links the note itself is processed, and isNFDeposito stays false.
            if (nuNotasOrig.isEmpty()) {
                nuNotasOrig.add(nuNota);
            }
            for (BigDecimal nuNotaOrig : nuNotasOrig) {
                Collection<PersistentLocalEntity> pesagemItensEntity = new ArrayList<>();
                pesagemItensEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUNOTA = ? ", new Object[]{nuNotaOrig}));
                // Matches any substring of "N-1-2-3", so the codes N, 1, 2 and 3. Other codes skip
                // the weighing part but still reach the laudo part.
                if ("N-1-2-3".indexOf(tipMov) > -1) {
                    if (!pesagemItensEntity.isEmpty()) {
                        for (PersistentLocalEntity itemPesagem : pesagemItensEntity) {
                            DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
                            // Only the last item's NUMPESAGEM is kept, and the value is not reset
                            // between origin notes.
                            numPesagem = pesagemVO.asBigDecimalOrZero("NUMPESAGEM");
                            // A deposit note leaves the items linked to the origin note; only
                            // other movements clear NUNOTA.
                            if (!isNFDeposito) {
                                pesagemVO.setProperty("NUNOTA", null);
                                itemPesagem.setValueObject((EntityVO) pesagemVO);
                            }
                        }
                    }
                    if (BigDecimalUtil.ZERO_VALUE.compareTo(numPesagem) < 0) {
                        Collection<DynamicVO> pesagemItensVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", "this.NUMPESAGEM = ? ", new Object[]{numPesagem}));
                        if (!pesagemItensVO.isEmpty()) {
                            // The weighing is updated only when none of its items still points to
                            // a note (NUNOTA above zero), or for deposit notes regardless.
                            boolean isVoltaStatus = true;
                            for (DynamicVO itemPesagem : pesagemItensVO) {
                                if (itemPesagem.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                                    isVoltaStatus = false;
                                }
                            }
                            if (isVoltaStatus || isNFDeposito) {
                                Collection<PersistentLocalEntity> pesagemEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("PesagemMultipla", "this.NUMPESAGEM = ? ", new Object[]{numPesagem}));
                                if (!pesagemEntity.isEmpty()) {
                                    for (PersistentLocalEntity itemPesagem : pesagemEntity) {
                                        DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
                                        if (isNFDeposito) {
                                            // "G" is set only when no other note derived from the
                                            // same origin note remains; otherwise the status is
                                            // left as it was.
                                            Collection<PersistentLocalEntity> varEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ? AND this.NUNOTA <> ? ", new Object[]{nuNotaOrig, nuNota}));
                                            if (varEntity.size() == 0) {
                                                pesagemVO.setProperty("STATUS", "G");
                                            }
                                        } else {
                                            // For non-deposit notes the weighing always goes back
                                            // to "A".
                                            pesagemVO.setProperty("STATUS", "A");
                                        }
                                        itemPesagem.setValueObject((EntityVO) pesagemVO);
                                    }
                                }
                            }
                        }
                    }
                }

                Collection<PersistentLocalEntity> laudoEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", "this.NUNOTA = ? ", new Object[]{nuNotaOrig}));
                // Deposit notes keep their laudos linked; otherwise the note link, NOTAROMANEIO,
                // PESOBRUTO and TARA are cleared.
                if (!laudoEntity.isEmpty() && !isNFDeposito) {
                    for (PersistentLocalEntity itemLaudo : laudoEntity) {
                        DynamicVO laudoVO = (DynamicVO) itemLaudo.getValueObject();
                        laudoVO.setProperty("NUNOTA", null);
                        laudoVO.setProperty("NOTAROMANEIO", null);
                        laudoVO.setProperty("PESOBRUTO", null);
                        laudoVO.setProperty("TARA", null);
                        itemLaudo.setValueObject((EntityVO) laudoVO);
                    }
                }
            }
        }
    }


    /**
     * Deletes the TGAFXC row linked to nuNotaOrigem through either NUNOTA or NUNOTADC, on the
     * caller's jdbc session. If several rows match, only the last one read is deleted; with no row
     * nothing changes.
     */
    public static void atualizarFixacao(BigDecimal nuNotaOrigem, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            sql = new NativeSql(jdbc);
            BigDecimal notaFixacao = null;
            BigDecimal fixacao = null;
            BigDecimal notaDC = null;
            sql.appendSql(" SELECT NUFXC, nullValue(NUNOTA,0) NUNOTA, nullValue(NUNOTADC,0) NUNOTADC FROM TGAFXC WHERE (NUNOTA = ? OR NUNOTADC = ? ) ");
            sql.addParameter(nuNotaOrigem);
            sql.addParameter(nuNotaOrigem);
            rset = sql.executeQuery();
            if (rset != null) {
                // The loop keeps only the last row's values.
                while (rset.next()) {
                    fixacao = rset.getBigDecimal("NUFXC");
                    notaDC = rset.getBigDecimal("NUNOTADC");
                    notaFixacao = rset.getBigDecimal("NUNOTA");
                }
            }

            if (fixacao != null) {
                NativeSql sqlFixacao = null;
                try {
                    sqlFixacao = new NativeSql(jdbc);
                    sqlFixacao.appendSql(" DELETE FROM TGAFXC WHERE NUFXC = :NUFIXACAO ");
                    sqlFixacao.setNamedParameter("NUFIXACAO", fixacao);
                    sqlFixacao.executeUpdate();
                } finally {
                    NativeSql.releaseResources(sqlFixacao);
                    sqlFixacao = null;
                }

            }
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            JdbcUtils.closeResultSet(rset);
        }
    }


    /**
     * Detaches the settlement from its fixation by setting NUACERTO to 0, which keeps the TGAFXC
     * row. As in atualizarFixacao, only the last matching row is changed.
     */
    public static void atualizarAcertoFixacao(BigDecimal nuAcerto, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            sql = new NativeSql(jdbc);
            BigDecimal fixacao = null;

            sql.appendSql(" SELECT NUFXC, nullValue(NUNOTA,0) NUNOTA, nullValue(NUNOTADC,0) NUNOTADC FROM TGAFXC WHERE NUACERTO = ? ");
            sql.addParameter(nuAcerto);
            rset = sql.executeQuery();
            if (rset != null) {
                while (rset.next()) {
                    fixacao = rset.getBigDecimal("NUFXC");
                }
            }

            if (fixacao != null) {
                NativeSql sqlFixacao = null;
                sqlFixacao = new NativeSql(jdbc);
                sqlFixacao.appendSql(" UPDATE TGAFXC SET NUACERTO = 0 WHERE NUFXC = :NUFIXACAO ");
                sqlFixacao.setNamedParameter("NUFIXACAO", fixacao);
                sqlFixacao.executeUpdate();
            }
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
        }
    }


    /**
     * Counts TGARPO rows of the vehicle in status A, I, P or R. Opens and closes its own session.
     */
    public static BigDecimal getMovimentoPortaria(BigDecimal codVeic) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            BigDecimal qntMov = BigDecimalUtil.ZERO_VALUE;
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT COUNT(*) AS TOTAL FROM TGARPO WHERE CODVEIC = :CODVEIC AND  STATUS IN ('A','I','P','R') ");
            sql.setNamedParameter("CODVEIC", codVeic);
            rset = sql.executeQuery();
            if (rset.next()) {
                qntMov = rset.getBigDecimal("TOTAL");
            }
            return qntMov;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);

        }
    }


    /**
     * Builds one JSON object per row with the values as strings; CARACTERISTICA is exposed as
     * NOMECLC. When addNull is true the query must also select RESULTADO and NUCLL, or getString
     * throws SQLException. Returns null, never an empty array, for a null result set or no rows.
     * The result set is read to the end but not closed here.
     */
    public static JsonArray buildCaracteristicasAnalizaveis(ResultSet rset, boolean addNull) throws SQLException {
        if (rset != null) {
            JsonArray listTaskArray = new JsonArray();
            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("CODCLC", rset.getString("CODCLC"));
                listTask.addProperty("CODCLT", rset.getString("CODCLT"));
                listTask.addProperty("NOMECLC", rset.getString("CARACTERISTICA"));
                listTask.addProperty("MINIMO", rset.getString("MINIMO"));
                listTask.addProperty("MAXIMO", rset.getString("MAXIMO"));
                listTask.addProperty("FORMULADESC", rset.getString("FORMULADESC"));
                listTask.addProperty("DESCONTAR", rset.getString("DESCONTAR"));
                listTask.addProperty("OBRIGATORIO", rset.getString("OBRIGATORIO"));
                listTask.addProperty("OBSERVACAO", rset.getString("OBSERVACAO"));
                if (addNull) {
                    listTask.addProperty("RESULTADO", rset.getString("RESULTADO"));
                    listTask.addProperty("NUCLL", rset.getString("NUCLL"));
                }

                listTaskArray.add(listTask);
            }
            return listTaskArray.size() > 0 ? listTaskArray : null;
        }
        return null;
    }

    /**
     * Deletes only the newest history entry (highest CODHIST) where the note is the entry or the
     * exit note. Opens and closes its own session.
     */
    public static void deletarHistoricoTrans(BigDecimal nuNota) throws Exception {

        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT MAX(H.CODHIST) AS CODHIST " +
                    "FROM TGAHTP H WHERE H.NUNOTAENT = :NOTA OR H.NUNOTASAI = :NOTA");
            sql.setNamedParameter("NOTA", nuNota);
            rset = sql.executeQuery();
            if (rset.next()) {
                BigDecimal codHist = rset.getBigDecimal("CODHIST");
                // MAX yields one row holding null when nothing matches, hence this check.
                if (codHist != null) {

                    NativeSql deleteFilaCancelamento = null;

                    try {
                        deleteFilaCancelamento = new NativeSql(jdbc);
                        deleteFilaCancelamento.appendSql("DELETE FROM TGAHTP WHERE CODHIST = :CODHIST");
                        deleteFilaCancelamento.setNamedParameter("CODHIST", codHist);

                        deleteFilaCancelamento.executeUpdate();
                    } finally {
                        NativeSql.releaseResources(deleteFilaCancelamento);
                    }
                }
            }

        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);

        }
    }

    /**
     * Rounds valor to a whole number according to the numeric parameter
     * mgearmazem.contratos.arred.valores. The cast fails if that parameter is not a BigDecimal. A
     * value other than 1, 2 or 3 returns valor as is.
     */
    public static BigDecimal getTruncarValores(BigDecimal valor, int numCasas) throws Exception {
        BigDecimal valorArr = valor;
        int paramDescricaoNFSe = ((BigDecimal) MGECoreParameter.getParameter("mgearmazem.contratos.arred.valores")).intValue();

        if (paramDescricaoNFSe == 1) {
            // Rounding mode 0 is BigDecimal.ROUND_UP, away from zero: 10.2 gives 11 and -10.2
            // gives -11.
            valorArr = valor.setScale(0, 0);
        } else if (paramDescricaoNFSe == 2) {
            valorArr = BigDecimalUtil.getRounded(valor, 0);
        } else if (paramDescricaoNFSe == 3) {
            // Rounding mode 1 is BigDecimal.ROUND_DOWN, toward zero: 10.8 gives 10 and -10.8 gives
            // -10.
            valorArr = valor.setScale(0, 1);
        }

        return valorArr;
    }


    /**
     * Same as the full overload with tiposQuebra null.
     */
    public static JasperPrint gerarJasperPrint(ServiceContext ctx, EntityFacade dbcWrapper, JdbcWrapper jdbc, final BigDecimal numContrato, final BigDecimal codEmp, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        return gerarJasperPrint(ctx, dbcWrapper, jdbc, numContrato, codEmp, null, projetarQuebraTecnica, dataProjetada);
    }


    public static JasperPrint gerarJasperPrint(ServiceContext ctx, EntityFacade dbcWrapper, JdbcWrapper jdbc, final BigDecimal numContrato, final BigDecimal codEmp, final String tiposQuebra, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        String relatorioDIR = "";
        relatorioDIR = "WEB-INF/resources/reports/EXTRATOMOVARMAZEM.jrxml";


        byte[] templateFile = FileUtil.readStream(ctx.getServletContext().getResourceAsStream(relatorioDIR)).getBytes();
        Collection<byte[]> colecaoArquivos = new ArrayList<>();
        colecaoArquivos.add(templateFile);

        JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
        reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW()
                ? JasperReportsUtils.JasperReportProfile.Environment.JIVA
                : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;

        Map<String, Object> parameters = buildMapParameters(dbcWrapper, jdbc, numContrato, codEmp,
                tiposQuebra, projetarQuebraTecnica, dataProjetada);

        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
        // DTCONTRATO and TIPOQUEBRASIGLA must be present in parameters, or toString throws
        // NullPointerException. Only the leading yyyy-MM-dd is parsed and trailing text is
        // ignored, so a Timestamp string with a time after the date gives midnight of that day.
        Date data = formato.parse((parameters.get("DTCONTRATO").toString()));

        JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(buildQuebrasDataSource(numContrato,
                                                        parameters.get("TIPOQUEBRASIGLA").toString(), data, projetarQuebraTecnica, dataProjetada));

        HttpSession sessionMain = ctx.getHttpRequest().getSession();

        InputStream streamModelo = sessionMain.getServletContext().getResourceAsStream(relatorioDIR);

        // The report is compiled from the jrxml on every call; nothing is cached.
        JasperReport report = JasperReportsUtils.compileReport(JRXmlLoader.load(streamModelo));
        JasperPrint jasper = JasperFillManager.fillReport(
                report, parameters, ds);

        return jasper;
    }
}
