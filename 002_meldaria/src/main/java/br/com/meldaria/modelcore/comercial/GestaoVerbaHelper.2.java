package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdom.Element;

public class GestaoVerbaHelper {
    /**
     * RECDESP values compared against installments: 1 for receivable, -1 for payable.
     */
    private static final BigDecimal RECEITA_FINANCEIRO = BigDecimal.valueOf(1L);
    private static final BigDecimal DESPESA_FINANCEIRO = BigDecimal.valueOf(-1L);
    /**
     * Resolved once when the class loads.
     */
    private static final String REMOVER_PARC_PARA_ALTERAR_OPERAC = I18nServerSideBundle.getString("msgRemoverParcelasParaAlterarOperac", GestaoVerbaHelper.class);

    public static void excluirFinanceiro(Element params) throws Exception {
        BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUFIN");
        BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");
        // Removal needs both ids and an installment that has no DHBAIXA. If nothing matches, the
        // criteria delete simply removes no rows.
        if (!BigDecimalUtil.isEmpty(nuFin) && !BigDecimalUtil.isEmpty(nuVerba) && financeiroNaoFoiBaixado(nuFin, nuVerba)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            dwfFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ? AND this.NUVERBA = ?", new Object[]{nuFin, nuVerba}));
        }

    }

    /**
     * Requires non-zero NUVERBA and NUREVIS, otherwise returns an empty retorno. Success is
     * signalled by the absence of a mensagem attribute. emailEnviado is set to S only when the
     * email went out.
     */
    public static Element confirmarVerba(byte[] acordoVerbaImpr, byte[] acordoVerbaEnv, Element params) throws Exception {
        Element retorno = new Element("retorno");
        BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");
        BigDecimal nuRevisao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUREVIS");
        if (!BigDecimalUtil.isEmpty(nuVerba) && !BigDecimalUtil.isEmpty(nuRevisao)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // Installments are matched by NUVERBA alone, while the verba itself is matched by
            // NUVERBA and NUREVIS.
            Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUVERBA = ?", new Object[]{nuVerba}));
            if (financeiros.isEmpty()) {
                retorno.setAttribute("mensagem", "As parcelas deverão ser definidas na Aba Financeiro para confirmar a verba.");
            } else {
                PersistentLocalEntity verbaEntity = getVerbaEntity(nuVerba, nuRevisao);
                if (verbaEntity == null) {
                    retorno.setAttribute("mensagem", "Verba Entity não pode ser null.");
                } else {
                    DynamicVO verba = (DynamicVO)verbaEntity.getValueObject();
                    // OPERAC 0 selects receivable installments (RECDESP 1) and any other value
                    // selects payables (RECDESP -1). Only installments with that sign count toward
                    // the total compared below.
                    BigDecimal recDesp = verba.asBigDecimal("OPERAC").compareTo(BigDecimalUtil.valueOf("0")) == 0 ? RECEITA_FINANCEIRO : DESPESA_FINANCEIRO;
                    BigDecimal totalVerba = verba.asBigDecimal("VLRVERBA");
                    BigDecimal totalFinanceiro = getTotalFinanceiro(financeiros, recDesp);
                    if (!compararTotalVerbaComFinanceiro(totalVerba, totalFinanceiro)) {
                        retorno.setAttribute("mensagem", "A soma do valor das parcelas não corresponde ao valor da verba, revise a Aba Financeiro.");
                    } else if (verificarPrefImpressaoEnviaEmail(acordoVerbaImpr, acordoVerbaEnv, retorno, verba, params)) {
                        verba.setProperty("STATUS", "F");
                        verbaEntity.setValueObject((EntityVO)verba);
                        // PROVISAO is cleared on every installment found for NUVERBA, including
                        // those of the opposite sign that were left out of the total.
                        Iterator<PersistentLocalEntity> iterator = financeiros.iterator();

                        while(iterator.hasNext()) {
                            PersistentLocalEntity financeiroEntity = iterator.next();
                            DynamicVO financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
                            financeiroVO.setProperty("PROVISAO", "N");
                            financeiroEntity.setValueObject((EntityVO)financeiroVO);
                        }
                    }
                }
            }
        }

        return retorno;
    }

    /**
     * Returns true only when every requested step succeeds. The email is sent before printing, so
     * a print failure still leaves the email sent. Any exception returns false without setting a
     * mensagem.
     */
    private static boolean verificarPrefImpressaoEnviaEmail(byte[] acordoVerbaImpr, byte[] acordoVerbaEnv, Element retorno, DynamicVO verba, Element params) throws Exception {
        try {
            boolean imprimirAcordo = XMLUtils.getAttributeAsBoolean(params, "IMPRIMIRACORDO");
            boolean enviarEmailAcordo = XMLUtils.getAttributeAsBoolean(params, "ENVIAREMAILACORDO");
            if (enviarEmailAcordo) {
                if (!validarModeloDeAcordoObrigatorio(verba)) {
                    retorno.setAttribute("mensagem", "Por favor informar um <b>Modelo de Email</b> válido.");
                    return false;
                }

                if (!validarContatoObrigatorio(verba)) {
                    retorno.setAttribute("mensagem", "Por favor informar um <b>Contato</b> válido.");
                    return false;
                }

                // The VERBA element stays in params and is therefore also visible to the printing
                // step.
                XMLUtils.addContentElement(params, "VERBA", verba.asBigDecimalOrZero("NUVERBA"));
                Element retornoEnvio = enviarVerbasPorEmail(acordoVerbaEnv, params);
                if (retornoEnvio.getAttribute("mensagem") != null && StringUtils.isNotEmpty(retornoEnvio.getAttribute("mensagem").getValue())) {
                    retorno.setAttribute("mensagem", retornoEnvio.getAttribute("mensagem").getValue());
                    return false;
                }

                if (retornoEnvio.getAttribute("emailEnviado") != null && StringUtils.isNotEmpty(retornoEnvio.getAttribute("emailEnviado").getValue())) {
                    String statusEnvio = retornoEnvio.getAttribute("emailEnviado").getValue();
                    if ("S".equals(statusEnvio)) {
                        retorno.setAttribute("emailEnviado", "S");
                    }
                }
            }

            // With printing not requested, the email result alone decides the outcome. With
            // neither flag set this returns true and does nothing.
            if (!imprimirAcordo) {
                return true;
            }

            Element retornoImprimir = imprimirAcordoVerbaAvulsa(acordoVerbaImpr, params);
            if (retornoImprimir.getAttribute("mensagem") != null && StringUtils.isNotEmpty(retornoImprimir.getAttribute("mensagem").getValue())) {
                retorno.setAttribute("mensagem", retornoImprimir.getAttribute("mensagem").getValue());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static boolean validarModeloDeAcordoObrigatorio(DynamicVO novaVerba) {
        BigDecimal codModEmail = novaVerba.asBigDecimal("CODMODEMAIL");
        if (BigDecimalUtil.isNullOrZero(codModEmail)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean validarContatoObrigatorio(DynamicVO novaVerba) {
        BigDecimal codContato = novaVerba.asBigDecimal("CODCONT");
        if (BigDecimalUtil.isNullOrZero(codContato)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean compararTotalVerbaComFinanceiro(BigDecimal totalVerba, BigDecimal totalFinanceiro) {
        if (!BigDecimalUtil.isEmpty(totalVerba) && !BigDecimalUtil.isEmpty(totalFinanceiro)) {
            // compareTo ignores scale, so 1000.00 matches 1000. Either side being empty by
            // BigDecimalUtil.isEmpty makes the totals unequal.
            return totalVerba.compareTo(totalFinanceiro) == 0;
        } else {
            return false;
        }
    }

    private static BigDecimal getTotalFinanceiro(Collection<PersistentLocalEntity> financeiros, BigDecimal recDesp) throws PersistenceException {
        BigDecimal total = BigDecimal.ZERO;

        PersistentLocalEntity financeiroEntity;
        DynamicVO financeiroVO;
        // Sums VLRDESDOB only for installments whose RECDESP equals recDesp. Example: installments
        // of 600 and 400 with RECDESP 1 plus 50 with RECDESP -1, and recDesp 1, give a total of
        // 1000.
        for(Iterator<PersistentLocalEntity> iterator = financeiros.iterator(); iterator.hasNext(); ) {
            financeiroEntity = iterator.next();
            financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
            if (financeiroVO.asBigDecimal("RECDESP").compareTo(recDesp) == 0) {
                total = total.add(financeiroVO.asBigDecimal("VLRDESDOB"));
            }
        }

        return total;
    }

    private static BigDecimal getTotalFinanceiro(BigDecimal nuVerba) throws Exception {
        // SUM yields null when no rows match, and getValueOrZero turns that into zero. Unlike the
        // other overload, this one adds installments of both RECDESP signs.
        BigDecimal total = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRDESDOB)", "TGFFIN", "NUVERBA = ?", new Object[]{nuVerba}));
        return total;
    }

    /**
     * A missing installment counts as not settled.
     */
    private static boolean financeiroNaoFoiBaixado(BigDecimal nuFin, BigDecimal nuVerba) throws Exception {
        boolean financeiroNaoBaixado = true;
        DynamicVO financeiro = getFinanceiroVerba(nuFin, nuVerba);
        if (financeiro != null && financeiro.getProperty("DHBAIXA") != null) {
            financeiroNaoBaixado = false;
        }

        return financeiroNaoBaixado;
    }

    private static DynamicVO getFinanceiroVerba(BigDecimal nuFin, BigDecimal nuVerba) throws Exception {
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN = ? AND this.NUVERBA = ?", new Object[]{nuFin, nuVerba});
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
        // Takes the first match. The finder sets no ordering.
        return !financeiros.isEmpty() ? (DynamicVO)financeiros.iterator().next() : null;
    }

    private static PersistentLocalEntity getVerbaEntity(BigDecimal nuVerba, BigDecimal nuRevisao) throws Exception {
        FinderWrapper finder = new FinderWrapper("Verbas", "this.NUVERBA = ? AND this.NUREVIS = ?", new Object[]{nuVerba, nuRevisao});
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> verbas = dwfFacade.findByDynamicFinder(finder);
        return !verbas.isEmpty() ? (PersistentLocalEntity)verbas.iterator().next() : null;
    }

    private static PersistentLocalEntity getVerbaEntity(BigDecimal nuVerba) throws Exception {
        // Picks the verba row with the highest NUREVIS for that NUVERBA, that is, its latest
        // revision.
        FinderWrapper finder = new FinderWrapper("Verbas", "this.NUVERBA = ? AND this.NUREVIS = (SELECT MAX(GEV.NUREVIS) FROM TGFGEV GEV WHERE GEV.NUVERBA = this.NUVERBA)", new Object[]{nuVerba});
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> verbas = dwfFacade.findByDynamicFinder(finder);
        return !verbas.isEmpty() ? (PersistentLocalEntity)verbas.iterator().next() : null;
    }

    private static void validarDataAcordoProgressivo(DynamicVO novaVerba) throws Exception {
        Timestamp dtAcordo = novaVerba.asTimestamp("DTACORD");
        // Only the date part is compared, so any time today passes and only a later calendar day
        // is rejected.
        if (dtAcordo != null && TimeUtils.compareOnlyDates(dtAcordo, TimeUtils.getNow()) > 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07546", new Exception("A <b>Dt. Acordo</b> não pode ser maior que a data atual"));
        }
    }

    private static void validarCentroResultado(DynamicVO novaVerba) throws Exception {
        // The parameter is unboxed, so it must resolve to a Boolean.
        boolean exigeCentroResultado = (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");
        BigDecimal codCentroResultado = novaVerba.asBigDecimal("CODCENCUS");
        // A zero CODCENCUS counts as missing.
        if (BigDecimalUtil.isNullOrZero(codCentroResultado) && exigeCentroResultado) {
            String msg = "Erro na verba. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07547", new Exception(msg));
        }
    }

    private static void validarOperacao(DynamicVO novaVerba) throws Exception {
        Collection<DynamicVO> financeiros = getFinanceirosVerba(novaVerba.asBigDecimal("NUVERBA"));
        if (!financeiros.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07548", new Exception(REMOVER_PARC_PARA_ALTERAR_OPERAC));
        }
    }

    private static void validarTipoOperacao(DynamicVO novaVerba) throws Exception {
        // When the session property is true, an empty TIPOOPER is accepted. The default is false.
        Boolean preAcordoVerba = JapeSession.getPropertyAsBoolean("gerar.verba.preAcordo", false);
        BigDecimal top = novaVerba.asBigDecimal("TIPOOPER");
        if (!preAcordoVerba && BigDecimalUtil.isNullOrZero(top)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07549", new Exception("Por favor informar um <b>Tipo de Operação</b> válido."));
        }
    }

    private static void validarNatureza(DynamicVO novaVerba) throws Exception {
        BigDecimal codNat = novaVerba.asBigDecimal("CODNAT");
        if (BigDecimalUtil.isNullOrZero(codNat)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07550", new Exception("Por favor informar uma <b>Natureza da Verba</b> válida."));
        }
    }

    private static void validarContato(DynamicVO novaVerba) throws Exception {
        // Runs only when CODCONT is set. The key pairs CODPARC with CODCONT, so the contact must
        // belong to the same partner. Any lookup exception is reported as an unregistered contact.
        if (novaVerba.asBigDecimal("CODCONT") != null) {
            try {
                EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato", new Object[]{novaVerba.asBigDecimalOrZero("CODPARC"), novaVerba.asBigDecimalOrZero("CODCONT")});
            } catch (Exception e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07551", new Exception("O contato " + novaVerba.asBigDecimalOrZero("CODCONT") + " não foi cadastrado para o parceiro " + novaVerba.asBigDecimalOrZero("CODPARC")));
            }
        }

    }

    private static void validarParceiro(DynamicVO novaVerba) throws Exception {
        boolean parceiroInvalido = true;
        // A null OPERAC leaves parceiroInvalido true.
        BigDecimal operacao = novaVerba.asBigDecimal("OPERAC");
        if (operacao != null) {
            String filtro = "";
            // OPERAC 0 reads the FORNECEDOR column and OPERAC 1 reads the CLIENTE column. The
            // partner passes only when that column holds S.
            if (operacao.compareTo(BigDecimal.ZERO) == 0) {
                filtro = "FORNECEDOR";
            } else if (operacao.compareTo(BigDecimal.ONE) == 0) {
                filtro = "CLIENTE";
            }

            String tipoParceiro = NativeSql.getString(filtro, "TGFPAR", "CODPARC = ?", new Object[]{novaVerba.asBigDecimalOrZero("CODPARC")});
            if ("S".equals(tipoParceiro)) {
                parceiroInvalido = false;
            }
        }

        if (parceiroInvalido) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07552", new Exception("<b>Tipo de parceiro inválido</b>\n\nPara operação do tipo Crédito, o parceiro será do tipo Fornecedor. Para operação do tipo Débito, o parceiro será do tipo Cliente"));
        }
    }

    /**
     * Same as the full overload with exportarPdf false.
     */
    public static byte[] getAcordoVerbaByte(InputStream inputAcordoVerbaPadrao, Element message, BigDecimal nuVerba, BigDecimal nuRevisao, BigDecimal nuRelatorio) {
        return getAcordoVerbaByte(inputAcordoVerbaPadrao, message, nuVerba, nuRevisao, nuRelatorio, false);
    }

    /**
     * Returns null when either id is empty or on any failure, and in the failure case the error
     * text goes into message. The session is opened before the id check so that finally closes it
     * on every path.
     */
    public static byte[] getAcordoVerbaByte(InputStream inputAcordoVerbaPadrao, Element message, BigDecimal nuVerba, BigDecimal nuRevisao, BigDecimal nuRelatorio, boolean exportarPdf) {
        JdbcWrapper jdbc = null;
        byte[] conteudo = null;
        JasperPrint jasperPrint = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            if (BigDecimalUtil.isEmpty(nuVerba) || BigDecimalUtil.isEmpty(nuRevisao)) {
                return conteudo;
            }

            Map<String, Object> reportParams;
            // A non-zero nuRelatorio uses the stored print model. Otherwise the default layout
            // stream is compiled and filled below.
            if (!BigDecimalUtil.isNullOrZero(nuRelatorio)) {
                Report modeloImpressao = ReportManager.getInstance().getReport(nuRelatorio, dwfEntityFacade);
                reportParams = buildReportParams(jdbc);
                // Both report paths receive the same NUVERBA and NUREVIS parameters on top of
                // those from buildReportParams.
                reportParams.put("NUVERBA", nuVerba);
                reportParams.put("NUREVIS", nuRevisao);
                jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
                if (jasperPrint == null) {
                    jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
                }

                // exportarPdf yields PDF bytes. Otherwise PrintConversionService's byte[]
                // conversion is used.
                if (exportarPdf) {
                    conteudo = JasperExportManager.exportReportToPdf(jasperPrint);
                } else {
                    conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
                }

                return conteudo;
            }

            // Sem modelo de impressão informado: usa o layout padrão do acordo
            JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
            // The compile environment follows the running application profile.
            reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ? JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
            // The stream is read here only when no print model is given.
            JasperDesign design = JRXmlLoader.load(inputAcordoVerbaPadrao);
            JasperReport report = JasperReportsUtils.compileReport(design, reportProfile);
            reportParams = buildReportParams(jdbc);
            reportParams.put("NUVERBA", nuVerba);
            reportParams.put("NUREVIS", nuRevisao);
            jasperPrint = JasperFillManager.fillReport(report, reportParams, jdbc.getConnection());
            if (exportarPdf) {
                conteudo = JasperExportManager.exportReportToPdf(jasperPrint);
            } else {
                conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
            }
        } catch (SQLException e) {
            message.setText("Erro ao gerar consulta.\n" + e.getMessage());
            e.printStackTrace();
        } catch (ReportException e) {
            message.setText("Erro ao obter relatório.\n" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            message.setText("Erro no relatório.\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return conteudo;
    }

}
