package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

    private static final String A_IMPRESSAO_DO_ROMANEIO_NAO_E_POSSIVEL = I18nServerSideBundle.getString("msgImpressaoRomaneioNPossivel", ArmazensGeraisHelper.class);
    private static final String NAO_FOI_ENCONTRADO_UM_PADRAO_CADASTRADO_QUE_SE_ENQUADRE_NESTE_RESULTADO = I18nServerSideBundle.getString("msgNaoFoiEncPadrao", ArmazensGeraisHelper.class);

    /**
     * Computes the discount for laudo nucll by walking its analysed characteristics. nucll, codClt
     * and codClc must be non-null because each is compared with compareTo. Only the plain interval
     * branch adds to the running total. The formula, index and DESCONTAR branches replace
     * totalDesconto with their own value.
     */
    public static BigDecimal getLaudoDesconto(BigDecimal nucll, JdbcWrapper jdbc, final BigDecimal resultado, final BigDecimal codClt, final BigDecimal codClc) throws Exception {
        BigDecimal totalDesconto = BigDecimalUtil.ZERO_VALUE;
        NativeSql calcDesconto = new NativeSql(jdbc);
        NativeSql sql = null;
        NativeSql sql1 = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // A zero laudo returns zero before any statement is opened, so the finally block has
        // nothing to release.
        if (nucll.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
            return BigDecimalUtil.ZERO_VALUE;
        }
        try {

            //Lista as caracteristicas do laudo
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql(" \tR.NUCLL, ");
            sql.appendSql(" \tC.CODCLT, ");
            sql.appendSql(" \tC.CODCLC, ");
            sql.appendSql(" \tR.RESULTADO, ");
            sql.appendSql(" \tC.USAINTERVALO, ");
            sql.appendSql(" \tC.FORMULADESC, ");
            sql.appendSql(" \tC.USAINDICE, ");
            sql.appendSql(" \tC.VLRCALCINDICE ");
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGACLR R, ");
            sql.appendSql(" \tTGACLI C ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tR.CODCLC = C.CODCLC ");
            sql.appendSql(" \tAND R.CODCLT = C.CODCLT ");
            sql.appendSql(" \tAND R.NUCLL = :NUCLL ");
            // A codClt or codClc of zero or less adds no filter, so every characteristic of the
            // laudo is processed.
            if (codClt.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                sql.appendSql(" \tAND C.CODCLT = :CODCLT ");
                sql.setNamedParameter("CODCLT", codClt);
            }
            if (codClc.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                sql.appendSql(" \tAND C.CODCLC = :CODCLC ");
                sql.setNamedParameter("CODCLC", codClc);
            }

            sql.setNamedParameter("NUCLL", nucll);
            resultSet1 = sql.executeQuery();

            //Varre as caracteristicas para calcular os decontos.
            while (resultSet1.next()) {
                // Read before the formula check because a formula, when present, takes precedence
                // over both interval and index modes.
                boolean usarIndice = "S".equals(resultSet1.getString("USAINDICE"));

                // A characteristic with a formula is settled by the formula alone. The continue
                // skips the band lookup for it.
                if (resultSet1.getString("FORMULADESC") != null) {
                    AvaliadorFormula avaliadorFormula = new AvaliadorFormula();
                    // Registra todas as funcoes da formula.
                    avaliadorFormula.registryAllStaticFunctions();
                    avaliadorFormula.registryAllInstanceFunctions();
                    avaliadorFormula.registryStaticFunctions(PrintModelFunctions.class);

                    // The formula sees the resultado argument as RESULTADO and the current row's
                    // columns through the queNotas type.
                    avaliadorFormula.set("RESULTADO", resultado);
                    avaliadorFormula.registryType("queNotas", resultSet1.getMetaData());
                    avaliadorFormula.instantiateType("queNotas", resultSet1.getMetaData(), resultSet1);

                    Object resultFormula = avaliadorFormula.avalia(resultSet1.getString("FORMULADESC"));
                    // A null formula result leaves the total unchanged. A non-numeric result fails
                    // the cast to Number.
                    if (resultFormula != null) {
                        Double valor = ((Number) resultFormula).doubleValue();
                        totalDesconto = BigDecimalUtil.buildFromDouble(valor);
                    }
                    continue;
                }

                // Usa Intervalo ou indice
                if ("S".equals(resultSet1.getString("USAINTERVALO")) || usarIndice) {
                    sql1 = new NativeSql(jdbc);
                    sql1.appendSql("SELECT P.VALDESC , P.CODINT, P.EXIBLIB, C.NOMECLC, P.CODCLT, P.INDICE ");
                    sql1.appendSql(" FROM TGAPCI P , TGACLC C ");
                    sql1.appendSql(" WHERE ");
                    sql1.appendSql(" \tP.CODCLC = C.CODCLC AND");
                    sql1.appendSql(" \tP.CODCLT = :CODCLT AND");
                    sql1.appendSql(" \tP.CODCLC = :CODCLC AND");
                    // Both bounds are inclusive, and only the first returned row is read.
                    sql1.appendSql(" \tP.VALMIN <= :NUMDESC AND");
                    sql1.appendSql(" \tP.VALMAX >= :NUMDESC");
                    // Se usa indice, sempre comparar com o resultado, nao com o VLRCALCINDICE
                    BigDecimal valorResul = resultado != null ? resultado : resultSet1.getBigDecimal("RESULTADO");
                    sql1.setNamedParameter("CODCLT", resultSet1.getBigDecimal("CODCLT"));
                    sql1.setNamedParameter("CODCLC", resultSet1.getBigDecimal("CODCLC"));
                    // When resultado is null, the result stored on the laudo row is used instead.
                    sql1.setNamedParameter("NUMDESC", valorResul);

                    resultSet = sql1.executeQuery();
                    if (resultSet.next()) {
                        BigDecimal indice = resultSet.getBigDecimal("INDICE");
                        BigDecimal desconto = resultSet.getBigDecimal("VALDESC");
                        // Index mode needs a positive INDICE and plain mode a positive VALDESC.
                        // Otherwise the row gives no discount and no release is requested.
                        if ((!usarIndice && desconto.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) || (usarIndice && indice.compareTo(BigDecimalUtil.ZERO_VALUE) > 0)) {
                            if (usarIndice) {
                                BigDecimal valorVaseCalcIndice = resultSet1.getBigDecimal("VLRCALCINDICE");
                                // Example: result 15, VLRCALCINDICE 12, INDICE 0.5 gives (15 - 12)
                                // * 0.5 = 1.5. A result of 10 gives -1, which the next line turns
                                // into 0.
                                BigDecimal calculoDesconto = valorResul.subtract(valorVaseCalcIndice).multiply(indice);
                                totalDesconto = BigDecimal.ZERO.compareTo(calculoDesconto) > 0 ? BigDecimal.ZERO : calculoDesconto;
                            } else {
                                totalDesconto = totalDesconto.add(desconto);
                            }
                            // Bands flagged EXIBLIB = S raise a release request with a zero limit
                            // and the result as both current and total value.
                            if ("S".equals(resultSet.getString("EXIBLIB"))) {
                                LiberacaoSolicitada ls = new LiberacaoSolicitada(nucll, "TGAPCI", 83, resultSet.getBigDecimal("CODINT"));
                                ls.setVlrLimite(BigDecimalUtil.ZERO_VALUE);
                                ls.setVlrAtual(valorResul);
                                ls.setVlrTotal(valorResul);
                                ls.setDescricao("Caracter\u00c3\u00adstica analis\u00c3\u00a1vel " + resultSet.getBigDecimal("CODCLT") + "-" + resultSet.getString("NOMECLC") + "Fora do intervalo.");
                                ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

                                LiberacaoAlcadaHelper.processarLiberacao(ls);
                                // The client is sent the pending releases even when processing
                                // leaves none pending.
                                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.LibLimiteIntervalo", LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(ls));
                                // A request that did not stay pending has its event record
                                // removed.
                                if (!ls.isPendente()) {
                                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(45, resultSet.getBigDecimal("CODINT"), "TGAPCI");
                                }
                            }
                        }
                    } else {
                        // A characteristic in interval or index mode with no matching band aborts
                        // the whole calculation.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07038", new Exception(NAO_FOI_ENCONTRADO_UM_PADRAO_CADASTRADO_QUE_SE_ENQUADRE_NESTE_RESULTADO));
                    }
                    // Nao Usa Intervalo
                } else {
                    calcDesconto = new NativeSql(jdbc);
                    calcDesconto.appendSql(" SELECT ");
                    calcDesconto.appendSql(" \tDESCONTAR, CODCLT ");
                    calcDesconto.appendSql(" FROM ");
                    calcDesconto.appendSql(" \tTGACLI ");
                    calcDesconto.appendSql(" WHERE ");
                    calcDesconto.appendSql(" \tCODCLT = :CODCLT ");
                    calcDesconto.appendSql(" \tAND CODCLC = :CODCLC ");
                    calcDesconto.appendSql(" \tAND MINIMO <= :RESULTADO ");
                    calcDesconto.appendSql(" \tAND MAXIMO >= :RESULTADO ");

                    calcDesconto.setNamedParameter("CODCLT", resultSet1.getBigDecimal("CODCLT"));
                    calcDesconto.setNamedParameter("CODCLC", resultSet1.getBigDecimal("CODCLC"));
                    // Here the resultado argument is used as is, without the fallback to the
                    // stored result.
                    calcDesconto.setNamedParameter("RESULTADO", resultado);
                    resultSet = calcDesconto.executeQuery();
                    // DESCONTAR counts only when the row exists and the value is non-null and
                    // positive.
                    if (resultSet.next() && (resultSet.getBigDecimal("DESCONTAR") != null) && (resultSet.getBigDecimal("DESCONTAR").compareTo(BigDecimalUtil.ZERO_VALUE) > 0)) {
                        totalDesconto = resultSet.getBigDecimal("DESCONTAR");
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(calcDesconto);
            NativeSql.releaseResources(sql);
            NativeSql.releaseResources(sql1);
            JdbcUtils.closeResultSet(resultSet);
            JdbcUtils.closeResultSet(resultSet1);

        }
        return totalDesconto;
    }

    /**
     * Prints the romaneio for every item of a multiple weighing into one JasperPrint and sends it
     * as PDF. Every item must have a note.
     */
    public static void imprimirRomaneio(ServiceContext ctx, BigDecimal numPesagem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session opened here is closed in the finally block on every path.
            jdbc.openSession();
            byte[] conteudo = null;
            JasperPrint jasperPrint = null;
            DynamicVO pesagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[]{numPesagem});
            Collection<DynamicVO> pesagemItensVO = pesagemVO.asCollection("ItensPesagem");

            for (DynamicVO dynamicVO : pesagemItensVO) {
                BigDecimal nuNota = dynamicVO.asBigDecimalOrZero("NUNOTA");
                // An item without a note aborts the whole print with CORE_E07039.
                if (BigDecimalUtil.ZERO_VALUE.compareTo(nuNota) == 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07039", new Exception(A_IMPRESSAO_DO_ROMANEIO_NAO_E_POSSIVEL));
                }
                BigDecimal fTOPRomaneio = NativeSql.getBigDecimal("TGFCAB.CODTIPOPER ", "TGFCAB", " TGFCAB.NUNOTA = ?", nuNota);
                // Takes the print model from the most recent DHALTER version of the note's TOP.
                BigDecimal nuRelatorio = NativeSql.getBigDecimal("TGFTOP.CODMODRO ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", fTOPRomaneio);
                // Usa o modelo de impressao da TOP, se houver; senao, os relatorios padrao de romaneio
                if (nuRelatorio != null && nuRelatorio.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                    BigDecimal nurfe = NativeSql.getBigDecimal("TGFMON.NURFE ", "TGFMON", " TGFMON.CODMODNF = ?", nuRelatorio);
                    Report modeloImpressao = ReportManager.getInstance().getReport(nurfe, dwfEntityFacade);
                    Map<String, Object> reportParams = new HashMap<>();
                    reportParams.put("NUNOTA", nuNota);
                    // The first item's print is the base. For later items only their first page is
                    // appended, so any further pages they have are not included.
                    if (jasperPrint == null) {
                        jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
                    } else {
                        jasperPrint.addPage((JRPrintPage) modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection()).getPages().get(0));
                    }
                    conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
                } else {
                    String relatorioDIR = "";
                    JasperReport subReportPesagem = null;
                    // TIPO N selects the entry layout. Any other value selects the exit layout,
                    // whose subreport depends on the contract's REGLAUDSAIDA.
                    if ("N".equals(pesagemVO.asString("TIPO"))) {
                        relatorioDIR = "WEB-INF/resources/reports/ROMANEIOENTRADA.jrxml";
                        subReportPesagem = JasperReportsUtils.compileReport(JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ROMANEIOENTRADA_subreport.jrxml")));
                    } else {
                        relatorioDIR = "WEB-INF/resources/reports/ROMANEIOSAIDA.jrxml";
                        if ("N".equals(dynamicVO.asString("ContratoArmazenagemGeral.REGLAUDSAIDA"))) {
                            subReportPesagem = JasperReportsUtils.compileReport(JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ROMANEIOSAIDA_subreport4.jrxml")));
                        } else {
                            subReportPesagem = JasperReportsUtils.compileReport(JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ROMANEIOSAIDA_subreport3.jrxml")));
                        }
                    }
                    JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
                    // The compile profile follows the running application profile.
                    reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ? JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
                    JasperDesign design = JRXmlLoader.load(ctx.getServletContext().getResourceAsStream(relatorioDIR));
                    JasperReport report = JasperReportsUtils.compileReport(design, reportProfile);
                    Map<String, Object> reportParams = buildReportParams(jdbc);
                    // Put after buildReportParams, so these values override any same-named keys it
                    // returns.
                    reportParams.put("NUNOTA", nuNota);
                    reportParams.put("SUBREPORT_PESAGEM", subReportPesagem);
                    if (jasperPrint == null) {
                        jasperPrint = JasperFillManager.fillReport(report, reportParams, jdbc.getConnection());
                    } else {
                        jasperPrint.addPage((JRPrintPage) JasperFillManager.fillReport(report, reportParams, jdbc.getConnection()).getPages().get(0));
                    }
                    conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
                }
                // The PDF is rebuilt and set as the response after each item. The last one,
                // holding every page added so far, is what remains.
                byte[] report = JasperExportManager.exportReportToPdf(jasperPrint);
                ctx.setResponseData(report);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static BigDecimal getSaldoEstoquePorContrato(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, final BigDecimal numContrato) throws Exception {
        return getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, numContrato, true);
    }

}
