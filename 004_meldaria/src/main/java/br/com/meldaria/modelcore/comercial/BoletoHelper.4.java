package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.enums.TipoApiBoletoEnum;
import br.com.meldaria.modelcore.comercial.enums.TipoBoletoEnum;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.meldaria.util.BigDecimalUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.Element;

public class BoletoHelper {

    private static String IMPRIMIR = "I";
    private static String ENVIAR_POR_EMAIL = "E";
    private static String PREPARAR = "P";

    private Collection<ImpressaoSolicitada> impressoesSolicitadas;

    private static EntityFacade dwfEntityFacade;

    private boolean emailEnviado = false;

    public void envioBoletoMS(boolean imprimirBoleto, Collection<Map<String, Object>> todosBoletos) throws Exception {
        Collection<BigDecimal> nufins = new ArrayList<>();

        for (Map<String, Object> boleto : todosBoletos) {
            // NUFIN must be a BigDecimal, otherwise the cast throws.
            nufins.add((BigDecimal) boleto.get("NUFIN"));
        }

        BigDecimal totalBoletos = BigDecimalUtil.ZERO_VALUE;
        // getEmvBoletos is skipped when there are no titles. A null or zero result means nothing
        // is registered with the bank API.
        if (nufins.size() > 0) {
            totalBoletos = getEmvBoletos(nufins);
        }

        if (!BigDecimalUtil.isNullOrZero(totalBoletos)) {
            ApiBancosHelper.registraBoletoHibridoApi(todosBoletos);
        }
    }

    private ConfiguracaoBoleto configBoleto;
    private DynamicVO cabVO;
    private DynamicVO contaBancariaVO = null;
    private DynamicVO filaImpressaoVO = null;
    private DynamicVO finVO = null;
    private byte[] boletosPDF = null;
    private int qtdBoletosPreparados;
    private int qtdBoletosEnviadosParaImpressao;
    private boolean isBoletoVendaMais = false;

    /**
     * The overload below reads these fields, so they have to be copied from the request before it
     * is called.
     */
    public void gerarImpressao(ImpressaoBoleto boletoImpressaoApi) throws DocumentException, IOException, JRException, Exception {
        this.configBoleto = boletoImpressaoApi.getConfigboleto();
        this.filaImpressaoVO = boletoImpressaoApi.getFilaImpressaoVO();
        this.contaBancariaVO = boletoImpressaoApi.getContaBancariaVO();
        this.cabVO = boletoImpressaoApi.getCabVO();
        gerarImpressao(boletoImpressaoApi.isImprimirBoleto(), boletoImpressaoApi.getTodosBoletos(), boletoImpressaoApi.getBoletosAgrupados(), boletoImpressaoApi.getAnexosParceiro(), boletoImpressaoApi.getCodEmp());
    }

    public void gerarImpressao(boolean imprimirBoleto, Collection<Map<String, Object>> todosBoletos, Collection<Map<String, Object>> boletosAgrupados, Map<Object, BoletosAnexo> anexosParceiro,
                               BigDecimal codEmp) throws Exception, DocumentException, IOException, JRException {
        // The branches are checked in order and only one runs: per-partner settings first, then
        // bulk e-mail, then print or PDF generation.
        if (configBoleto.procBoletoConfigParceiro) {
            Map<Object, BoletosAnexo> boletosEnviarEmail = new HashMap<>();
            Collection<Map<String, Object>> boletosImprimir = new ArrayList<>();
            for (Map<String, Object> itemBoleto : todosBoletos) {
                BigDecimal codParc = (BigDecimal) itemBoleto.get("CODPARC");
                DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
                if (ENVIAR_POR_EMAIL.equals(parcVO.asString("TIPOGERBOLETO"))) {
                    // Preparar boleto para enviar por e-mail
                    Collection<Map<String, Object>> boletos = new ArrayList<>();
                    boletos.add(itemBoleto);
                    buildAnexosParceiro(boletos, boletosEnviarEmail);
                } else if (IMPRIMIR.equals(parcVO.asString("TIPOGERBOLETO"))) {
                    // Preparar boleto para imprimir
                    boletosImprimir.add(itemBoleto);
                } else if (PREPARAR.equals(parcVO.asString("TIPOGERBOLETO"))) {
                    this.qtdBoletosPreparados++;
                }
            }
            if (!boletosEnviarEmail.isEmpty()) {
                // Enviar por e-mail
                this.emailEnviado = enviarEmails(boletosEnviarEmail);
            }
            if (!boletosImprimir.isEmpty()) {
                // Imprimir
                this.qtdBoletosEnviadosParaImpressao = boletosImprimir.size();
                if (configBoleto.isReimpressaoPeloModeloDaConta()) {
                    Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(boletosImprimir);
                    for (BigDecimal conta : agrupamento.keySet()) {
                        // The account code 0 means "no specific account", so the helper's current
                        // bank account is used instead. This needs contaBancariaVO to be set
                        // whenever a zero code shows up.
                        imprimirBoleto(agrupamento.get(conta), codEmp, this.getContaVo(conta.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? this.contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT") : conta));
                    }
                } else {
                    imprimirBoleto(boletosImprimir, codEmp);
                }
            }
            // Saving to the repository covers every boleto, whatever action its partner chose.
            salvarPdfBoletoNoRepositorio(todosBoletos);
        } else if (configBoleto.enviarEmail) {
            if (!boletosAgrupados.isEmpty()) {
                if (configBoleto.isMultiTransacional) {
                    for (Map<String, Object> boleto : boletosAgrupados) {
                        Collection<Map<String, Object>> collectionBoletoUnico = new ArrayList<>();
                        collectionBoletoUnico.add(boleto);
                        buildAnexosParceiro(collectionBoletoUnico, anexosParceiro);
                    }
                } else {
                    buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                }
            }
            // When this parameter is true, the attachments are still built but not sent from here.
            if (!anexosParceiro.isEmpty() && !MGECoreParameter.getParameterAsBoolean("mge.email.enviar.boleto.faturamista.automatico")) {
                emailEnviado = enviarEmails(anexosParceiro);
            }
            salvarPdfBoletoNoRepositorio(todosBoletos);
        } else if (!todosBoletos.isEmpty()) {
            if (imprimirBoleto) {
                // The PDF is saved before the early return below. Partners set to central e-mail
                // generation get the stored file but no printout.
                salvarPdfBoletoNoRepositorio(todosBoletos);
                if (cabVO != null && ENVIAR_POR_EMAIL.equals(cabVO.asString("Parceiro.TIPGERBOLCENT"))) {
                    return;
                }
                Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
                for (BigDecimal conta : agrupamento.keySet()) {
                    imprimirBoleto(agrupamento.get(conta), codEmp, this.getContaVo(conta.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? this.contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT") : conta));
                }
            } else if (this.isBoletoVendaMais) {
                this.boletosPDF = VendaMaisHelper.getPdfBoletoVendaMais(todosBoletos);
            } else if (contaBancariaVO != null &&
                    TipoBoletoEnum.RAPIDO.getSigla().equals(contaBancariaVO.getProperty("TIPOBOLETO")) &&
                    TipoApiBoletoEnum.PJ_BANK.getSigla().equals(contaBancariaVO.getProperty("TIPOAPIBOLETO"))) {
                // "C" selects the carnê layout. Any other format, including null, uses the simple
                // layout.
                if ("C".equals(configBoleto.getFormatoImpressao())) {
                    boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(todosBoletos, contaBancariaVO, "carne");
                } else {
                    boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(todosBoletos, contaBancariaVO, "simples");
                }
            } else {
                Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
                JasperPrint jasperPrint = null;
                for (BigDecimal conta : agrupamento.keySet()) {
                    for (Map<String, Object> b : agrupamento.get(conta)) {
                        b.put("CODCTABCOINT", conta);
                    }
                    if (jasperPrint == null) {
                        jasperPrint = gerarJasperPrint(agrupamento.get(conta), this.getContaVo(conta.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? this.contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT") : conta));
                    } else {
                        ArrayList l = (ArrayList) gerarJasperPrint(agrupamento.get(conta), this.getContaVo(conta)).getPages();
                        for (int j = 0; j < l.size(); j++) {
                            jasperPrint.addPage((JRPrintPage) l.get(j));
                        }
                    }
                }
                // One PDF holds all accounts, in grouping order.
                this.boletosPDF = JasperExportManager.exportReportToPdf(jasperPrint);
            }
        }
    }

    private boolean primeiraImpressaoBoletoHibrido() {
        // A hybrid boleto counts as a first print only on an API-bank account and only when this
        // is not a reprint.
        return isApiBanco(contaBancariaVO) && !configBoleto.isReimprimirBoleta();
    }

    private static boolean isApiBanco(DynamicVO contaBancariaVO) {
        // All four flags must match. A null account is never treated as an API bank.
        return contaBancariaVO != null
                        && "R".equals(contaBancariaVO.getProperty("TIPOBOLETO"))
                        && "B".equals(contaBancariaVO.getProperty("TIPOAPIBOLETO"))
                        && "S".equals(contaBancariaVO.getProperty("STATUSAPI"))
                        && "S".equals(contaBancariaVO.getProperty("INDICADORPIX"));
    }

    public static boolean ehBoleto(DynamicVO finVO) throws Exception {
        DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");

        // This counts as a boleto only when RECDESP is positive, the nosso número, digitable line
        // and barcode are all present, and the linked account has a non-zero code and emits
        // boletos.
        return finVO.asInt("RECDESP") > 0 && finVO.getProperty("NOSSONUM") != null
                        && finVO.getProperty("LINHADIGITAVEL") != null
                        && finVO.getProperty("CODIGOBARRA") != null
                        && contaBancariaVO != null
                        && contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0
                        && contaBancariaVO.asBoolean("EMITEBOLETA");
    }

    private void salvarPdfBoletoNoRepositorio(Collection<Map<String, Object>> todosBoletos) throws Exception, DocumentException, IOException {
        Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
        // The file is written only when the note's partner has central generation E or A.
        // Otherwise nothing is saved, but a boleto without an account still fails during grouping
        // above.
        if (cabVO != null && Arrays.asList("E", "A").contains(cabVO.asString("Parceiro.TIPGERBOLCENT"))) {
            List<InputStream> list = new ArrayList<>();

            for (BigDecimal conta : agrupamento.keySet()) {
                list.add(buildPDFBoletos(agrupamento.get(conta), getContaVo(conta)));
            }
            mergePdf(list);
        }
    }

    private OutputStream getPathOutputStream() throws FileNotFoundException {
        File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/boletos");
        if (!dirBoletos.exists()) {
            dirBoletos.mkdirs();
        }

        StringBuilder path = new StringBuilder();

        // The file name uses only the note number. Saving again for the same NUNOTA overwrites the
        // earlier file, for example boleto_1234.pdf.
        path.append("boleto_").append(String.valueOf(this.cabVO.asBigDecimal("NUNOTA"))).append(".pdf");

        File fileBoleto = new File(dirBoletos, path.toString());

        OutputStream outputStream = new FileOutputStream(fileBoleto);

        return outputStream;
    }

    private boolean reimprimirComMesmoNossoNumero() throws Exception {
        boolean recalcLinhaDigitavelCoditoBarra = MGECoreParameter.getParameterAsBoolean("mgefin.recalcular.linhadigitavel.codigobarra.impressao.boleto");

        // The same nosso número is kept only when the recalculation parameter and the reprint flag
        // are both on.
        return (recalcLinhaDigitavelCoditoBarra && configBoleto.reimprimirBoleta);
    }

    private void mergePdf(List<InputStream> list) throws DocumentException, IOException {
        OutputStream outputStream = null;
        try {

            outputStream = this.getPathOutputStream();
            Document document = new Document();
            PdfWriter pdfWriter = PdfWriter.getInstance(document, outputStream);
            document.open();
            PdfContentByte pdfContentByte = pdfWriter.getDirectContent();
            for (InputStream inputStream : list) {
                PdfReader pdfReader = new PdfReader(inputStream);
                // PdfReader numbers pages from 1, so the loop runs through getNumberOfPages
                // inclusive.
                for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                    document.newPage();
                    PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i);
                    // Each imported page is placed unscaled at the origin of a new page that uses
                    // the Document default size.
                    pdfContentByte.addTemplate(page, 0, 0);
                }
            }
            outputStream.flush();
            document.close();
        } finally {
            // Close errors are swallowed so they don't hide an exception thrown while merging.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private Map<BigDecimal, Collection<Map<String, Object>>> getBoletosAgrupadosPorConta(Collection<Map<String, Object>> boletos) throws Exception {
        // LinkedHashMap keeps accounts in the order they first appear in the input. Printing, PDF
        // merging and page order all follow that order.
        Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = new LinkedHashMap<>();
        Collection<Map<String, Object>> grupo;
        for (Map<String, Object> b : boletos) {
            BigDecimal conta = (BigDecimal) b.get("CODCTABCOINT");
            // Every boleto must carry CODCTABCOINT. One missing value aborts the whole batch with
            // CORE_E01389 and the NUFIN in the message.
            if (conta == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01389", new Exception("Erro interno: Conta não preenchida no titulo financeiro de número: " + b.get("NUFIN")));
            }
            grupo = agrupamento.get(conta);
            if (grupo == null) {
                grupo = new ArrayList<>();
                agrupamento.put(conta, grupo);
            }
            grupo.add(b);
        }
        return agrupamento;
    }

    private DynamicVO getContaVo(BigDecimal codCtaBcoInt) throws Exception {
        return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
    }

    private void atualizaContaBancaria(Collection<DynamicVO> contasBancariasVO) throws Exception {
        boolean hasExclusiva = false;
        for (DynamicVO contaVO : contasBancariasVO) {
            // An emitting account from the same company as the financial record takes priority. If
            // none exists, a non-exclusive emitting account is used. When several match, the last
            // one in the collection wins. finVO must be set before this is called.
            if (contaVO.asInt("CODEMP") == this.finVO.asInt("CODEMP") && "S".equals(contaVO.asString("EMITEBOLETA"))) {
                this.contaBancariaVO = contaVO;
                hasExclusiva = true;
            } else if (!hasExclusiva && "S".equals(contaVO.asString("EMITEBOLETA")) && "N".equals(contaVO.asString("EXCLUSIVA"))) {
                this.contaBancariaVO = contaVO;
            }
        }
        if (this.contaBancariaVO == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01390", new Exception("Impossível gerar boleto, não foi encontrado conta bancária para o financeiro desta nota."));
        }
    }

    private InputStream buildPDFBoletos(Collection<Map<String, Object>> boletos, DynamicVO contaVO) throws Exception {

        // An empty group fails with CORE_E01391 instead of producing an empty PDF.
        if (boletos.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01391", new Exception("Erro interno: Não existem boletos para serem armazenados no repositório!"));
        }
        ByteArrayInputStream bis = null;

        if (this.isBoletoVendaMais) {
            bis = new ByteArrayInputStream(VendaMaisHelper.getPdfBoletoVendaMais(boletos));
        } else if ((this.contaBancariaVO != null) && "R".equals(this.contaBancariaVO.asString("TIPOBOLETO")) && "R".equals(this.contaBancariaVO.asString("TIPOAPIBOLETO"))) {
            if ("C".equals(this.configBoleto.getFormatoImpressao())) {
                bis = new ByteArrayInputStream(BoletoRapidoHelper.getPdfBoletoRapido(boletos, this.contaBancariaVO, "carne"));
            } else {
                bis = new ByteArrayInputStream(BoletoRapidoHelper.getPdfBoletoRapido(boletos, this.contaBancariaVO, "simples"));
            }
        } else {
            // "I" is passed only for accounts whose TIPOBOLETO is I. Every other type gets null.
            JasperPrint jasperPrint = gerarJasperPrint(boletos, contaVO, "I".equals(contaVO.asString("TIPOBOLETO")) ? "I" : null);
            bis = new ByteArrayInputStream(JasperExportManager.exportReportToPdf(jasperPrint));
        }
        return bis;
    }

    public static Boleto calcularPelaNatureza(BigDecimal codNat) throws Exception {
        Boleto boleto = new Boleto();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("NaturezaContaBancaria", "this.CODNAT = ?", new Object[]{codNat});
        // The finder sorts by REMBCO and only the first row is used. If a nature has rows with
        // REMBCO 10 and 25, the row at 10 is used and becomes 11.
        finder.setOrderBy("this.REMBCO");
        Collection<?> naturezas = dwfEntityFacade.findByDynamicFinder(finder);
        // A nature with no bank account link stops here with CORE_E01392, before any lock or
        // update.
        if (naturezas.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01392", new Exception("Conta Bancária da Natureza não foi informada."));
        }
        PersistentLocalEntity persistentLocalNatCtaBanc = (PersistentLocalEntity) naturezas.iterator().next();
        DynamicVO naturezaCtaBancariaVO = (DynamicVO) persistentLocalNatCtaBanc.getValueObject();
        // Taken before REMBCO is incremented and written back. The key holds only the bank account
        // code, so every nature that points to the same account shares one lock.
        TXLock.getSingleton().lockResource("calcularPelaNatureza:" + naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT"));
        // The next sequence is the stored value plus one, for example 41 becomes 42. It is saved
        // through the entity before the nosso número is calculated.
        BigDecimal proxNum = naturezaCtaBancariaVO.asBigDecimal("REMBCO").add(BigDecimal.ONE);
        naturezaCtaBancariaVO.setProperty("REMBCO", proxNum);
        persistentLocalNatCtaBanc.setValueObject((EntityVO) naturezaCtaBancariaVO);
        DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT")});
        InfoBoleto infoBoleto = new InfoBoleto();
        infoBoleto.setCalcularPelaNatureza(true);
        infoBoleto.setContaBancariaVO(contaBancariaVO);
        infoBoleto.setFilaImpressaoVO(null);
        infoBoleto.setFinVO(null);
        infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);
        calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
        return boleto;
    }

    public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
        return impressoesSolicitadas;
    }

    public Element getImpressoesSolicitadasElement() {
        return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
    }
}
