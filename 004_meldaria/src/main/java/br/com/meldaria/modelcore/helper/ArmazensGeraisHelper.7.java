package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Helpers for the general-warehouse flows: contract stock balance, printing a standalone weighing,
 * and linking a quality report to a weighing.
 */
public class ArmazensGeraisHelper {
    private static final String LAUDO_JA_VINCULDO_A_UMA_NOTA_FISCAL = I18nServerSideBundle.getString("msgLaudoJaVinc", ArmazensGeraisHelper.class);
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Returns the contract's remaining stock balance. A null contract number returns zero.
     */
    public static BigDecimal getSaldoEstoquePorContrato(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal numContrato, boolean isValidServico) throws Exception {
        BigDecimal totalQuebra = BigDecimalUtil.ZERO_VALUE;
        try {
            if (numContrato != null) {
                JsonObject entradasJson = getMovimentacaoTotalizador(jdbc, dwfEntityFacade, numContrato);
                JsonObject cotacaoUniConvs = getCotacaoUniConversao(jdbc,numContrato);
                JsonObject apuracoesFaturarServico = null;
                JsonObject apuracoesFaturarArmazenagem = null;
                JsonArray listQuebrass = entradasJson.getAsJsonArray("quebraTecList");
                JsonArray listPedidos = entradasJson.getAsJsonArray("pedidosList");
                JsonArray vinculoList = entradasJson.getAsJsonArray("vinculoList");
                JsonArray valoresList = entradasJson.getAsJsonArray("calculosList");
                BigDecimal qtdE = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdS = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdA = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdK = BigDecimalUtil.ZERO_VALUE;
                BigDecimal totalVlrLiqApFatServico = BigDecimalUtil.ZERO_VALUE;
                BigDecimal totalVlrLiqApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdVinculadaApFatServico = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdVinculadaApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;

                if (!valoresList.isJsonNull() && valoresList.size() > 0) {
                    // Type matching ignores case, and unknown TIPO values are ignored. If a type
                    // repeats, its last TOTAL wins rather than being summed.
                    for (JsonElement quebra : valoresList) {
                        JsonObject ultQuebra = quebra.getAsJsonObject();
                        if ("ARMAZENAGEM".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdA = validJson(ultQuebra.get("TOTAL"));
                            continue;
                        }
                        if ("ENTRADA".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdE = validJson(ultQuebra.get("TOTAL"));
                            continue;
                        }
                        if ("KIT_ARMAZENAGEM".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdK = validJson(ultQuebra.get("TOTAL"));
                            continue;
                        }
                        if ("SAIDA".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdS = validJson(ultQuebra.get("TOTAL"));
                        }
                    }
                }
                // The caller's isValidServico argument is overwritten here, so only this parameter
                // decides the outcome.
                isValidServico = MGECoreParameter.getParameterAsBoolean("mgearmazem.vinculo.exp.arm.saldo");
                Boolean vinculaServFatSaldo = MGECoreParameter.getParameterAsBoolean("mgearmazem.vincula.serv.fat.saldo");
                // When set, storage and kit totals from calculosList are dropped. They are also
                // not replaced by billed quantities below.
                if (isValidServico) {
                    qtdA = BigDecimalUtil.ZERO_VALUE;
                    qtdK = BigDecimalUtil.ZERO_VALUE;
                }
                if (vinculaServFatSaldo) {
                    // The statuses are passed as a ready-made SQL IN-list fragment, quotes
                    // included.
                    apuracoesFaturarServico = getInfoFatCont(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);
                    apuracoesFaturarArmazenagem = getInfoFatContArmazenagem(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);
                    JsonArray listApuracoesServico = apuracoesFaturarServico.getAsJsonArray("contrato");
                    JsonArray listApuracoesArmazenagem = apuracoesFaturarArmazenagem.getAsJsonArray("contrato");
                    

                    for (int i = 0; i < listApuracoesServico.size(); i++) {
                        totalVlrLiqApFatServico = totalVlrLiqApFatServico.add(listApuracoesServico.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
                    }

                    for (int i = 0; i < listApuracoesArmazenagem.size(); i++) {
                        totalVlrLiqApFatArmazenagem = totalVlrLiqApFatArmazenagem.add(listApuracoesArmazenagem.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
                    }

                    // If either conversion key is absent, both billed quantities stay zero.
                    if (cotacaoUniConvs.get("COTACAO") != null && cotacaoUniConvs.get("UNICONVSC") != null) {
                        // Turns billed net value into quantity as value / COTACAO * UNICONVSC. For
                        // example, 500 / 2.5 * 60 = 12000. The 64-digit HALF_UP context stops a
                        // non-terminating quotient from throwing. A zero COTACAO still throws
                        // ArithmeticException.
                        qtdVinculadaApFatServico = totalVlrLiqApFatServico.divide(cotacaoUniConvs.get("COTACAO").getAsBigDecimal(), MATH_CTX).multiply(cotacaoUniConvs.get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
                        qtdVinculadaApFatArmazenagem = totalVlrLiqApFatArmazenagem.divide(cotacaoUniConvs.get("COTACAO").getAsBigDecimal(),MATH_CTX).multiply(cotacaoUniConvs.get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
                    }
                    // Billed storage is added to A and billed service is added to K. Both are then
                    // subtracted from the balance.
                    if (!isValidServico) {
                        qtdA = qtdA.add(qtdVinculadaApFatArmazenagem);
                        qtdK = qtdK.add(qtdVinculadaApFatServico);
                    }
                }
                // Only the last element's running total is read. A null or empty list counts as
                // zero.
                BigDecimal qtdP = (listPedidos != null && listPedidos.size() > 0) ? listPedidos.get(listPedidos.size() - 1).getAsJsonObject().get("TOTALPEDIDOS").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdQ = (listQuebrass != null && listQuebrass.size() > 0) ? listQuebrass.get(listQuebrass.size() - 1).getAsJsonObject().get("TOTALQUEBRASTEC").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdV = (vinculoList != null && vinculoList.size() > 0) ? vinculoList.get(vinculoList.size() - 1).getAsJsonObject().get("TOTALVINCULO").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;

                // Balance is entries minus exits, storage, kit, orders, technical losses and
                // links. For example, E=1000, S=200, A=50, K=0, P=100, Q=10 and V=40 gives 600.
                // Nothing stops the result from going negative.
                totalQuebra = qtdE.subtract(qtdS).subtract(qtdA).subtract(qtdK).subtract(qtdP).subtract(qtdQ).subtract(qtdV);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return totalQuebra == null ? BigDecimalUtil.ZERO_VALUE : totalQuebra;
    }

    /**
     * Fills the standalone-weighing report and sends it to the print manager for the current user.
     */
    public static void imprimirPesagemAvulsa(ServiceContext ctx, BigDecimal numPesagem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            byte[] conteudo = null;
            JasperPrint jasperPrint = null;
            DynamicVO pesagemAvulsaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PesagemAvulsa", new Object[]{numPesagem});
            JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
            // The report is compiled for the JIVA or MELDARIA environment, depending on the active
            // application profile.
            reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ?
                    JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
            // The template is loaded and compiled again on every call.
            JasperDesign design = JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/PESAGEMAVULSA.jrxml"));
            JasperReport report = JasperReportsUtils.compileReport(design, reportProfile);
            Map<String, Object> reportParams = buildReportParams(jdbc);
            reportParams.put("CODPESAV", pesagemAvulsaVO.asBigDecimalOrZero("CODPESAV"));
            // The fill uses the session's open connection, so it must run before the finally block
            // closes the session.
            jasperPrint = JasperFillManager.fillReport(report, reportParams, jdbc.getConnection());
            conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
            PrintManager printManager = PrintManager.getInstance();
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            BigDecimal userId = authInfo.getUserID();
            String userName = authInfo.getName();
            String jobDescription = jasperPrint.getName();
            PrintInfo printInfo = new PrintInfo();
            printInfo.setCopies(1);
            printInfo.setDocument(conteudo);
            printInfo.setDocTaste(DocTaste.JASPER);
            printInfo.setDocType(DocType.RELATORIO);
            printInfo.setLocalPrinterName("SEM IMPRESSORA");
            printInfo.setJobDescription(jobDescription);
            printInfo.setUserId(userId);
            printInfo.setUserName(userName);
            // Company code zero is sent together with one copy.
            printInfo.setCodEmp(BigDecimalUtil.ZERO_VALUE);
            printManager.print(printInfo);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Shared report parameters. REPORT_CONNECTION is the caller's session connection and is only
     * valid while that session is open.
     */
    private static Map<String, Object> buildReportParams(JdbcWrapper jdbc) throws Exception {
        Map<String, Object> reportParams = new HashMap<>();
        // An empty models-directory parameter becomes null.
        String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
        reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
        reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
        reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
        reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
        return reportParams;
    }

    /**
     * Returns the discount value from the weighing linked to the report. It returns zero when no
     * weighing is found.
     */
    public static BigDecimal vincularLaudo(BigDecimal nuNota, DynamicVO laudoVo, PersistenceEvent event, boolean isVincula) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        BigDecimal valorVinculado = BigDecimalUtil.ZERO_VALUE;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // A positive note number finds the weighing through the note's TGACLL row. Otherwise
            // the report's own NUMPESAGEM is used.
            if (nuNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

                sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT NUMPESAGEM FROM TGACLL  WHERE NUNOTA = ?");
                sql.addParameter(nuNota);
                rset = sql.executeQuery();
                // Only the first matching row is considered.
                if (rset.next()) {
                    if (rset.getBigDecimal("NUMPESAGEM") != null && rset.getBigDecimal("NUMPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                        // A positive NUMPESAGEM on the note's row means it is already linked, and
                        // this raises CORE_E07040.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07040", new Exception(LAUDO_JA_VINCULDO_A_UMA_NOTA_FISCAL));
                    }
                    // Reached only with NUMPESAGEM zero or negative, because positive values throw
                    // above.
                    if (rset.getBigDecimal("NUMPESAGEM") != null) {
                        DynamicVO pesagemArm = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[]{rset.getBigDecimal("NUMPESAGEM")});
                        valorVinculado = calcularDescontosPesagem(pesagemArm, isVincula, laudoVo.asBigDecimalOrZero("NUCLL"));
                    }
                }
            } else {
                // A zero or absent NUMPESAGEM leaves the result at zero.
                if (laudoVo.asBigDecimalOrZero("NUMPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                    DynamicVO pesagemArm = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[]{laudoVo.asBigDecimalOrZero("NUMPESAGEM")});
                    valorVinculado = calcularDescontosPesagem(pesagemArm, isVincula, laudoVo.asBigDecimalOrZero("NUCLL"));
                }
            }

        } finally {
            // These releases run on every exit path, including exceptions.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }


        return valorVinculado;
    }
}
