package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class BoletoHelper {
    private static String IMPRIMIR = "I";
    private static String ENVIAR_POR_EMAIL = "E";
    private static String PREPARAR = "P";

    private InfoBoleto infoBoleto;

    private EntityFacade dwfEntityFacade;

    private boolean emailEnviado = false;

    private ConfiguracaoBoleto configBoleto;

    private DynamicVO cabVO;

    private DynamicVO contaBancariaVO = null;
    private DynamicVO filaImpressaoVO = null;
    private DynamicVO finVO = null;
    private DynamicVO naturezaCtaBancariaVO = null;

    private byte[] boletosPDF = null;

    private int qtdBoletosPreparados;

    private int qtdBoletosEnviadosParaImpressao;

    /**
     * Result of the nosso número and code calculation for one financial.
     */
    public static class Boleto {
        private String codBarra;
        private String linhaDigitavel;
        private String nossoNumero;
        private BigDecimal codContaUtilizada;

        public String getNossoNumero() {
            return nossoNumero;
        }

        public void setNossoNumero(String nossoNumero) {
            this.nossoNumero = nossoNumero;
        }

        public String getCodBarra() {
            return codBarra;
        }

        public void setCodBarra(String codBarra) {
            this.codBarra = codBarra;
        }

        public String getLinhaDigitavel() {
            return linhaDigitavel;
        }

        public void setLinhaDigitavel(String linhaDigitavel) {
            this.linhaDigitavel = linhaDigitavel;
        }

        public BigDecimal getCodContaUtilizada() {
            return codContaUtilizada;
        }

        public void setCodContaUtilizada(BigDecimal codContaNossoNumero) {
            this.codContaUtilizada = codContaNossoNumero;
        }
    }

    private void gerarBoleto() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            // Set before the empty-selection check, so even an early return leaves the flag in the
            // session.
            JapeSession.putProperty("br.com.meldaria.mgecore.impressao.boletos", true);

            // No selected financials means a silent return. A selection that yields no rows throws
            // below instead.
            if (configBoleto.financeirosSelecionados.size() < 1) return;

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sqlBoletos = buildSqlBoletos(SQLUtils.buildINClauseByValues("FIN.NUFIN", configBoleto.financeirosSelecionados), jdbc);
            boolean imprimirBoleto = (configBoleto.tipoSaidaBoleto == 0);
            boolean firstRegister = true;
            boolean temQuebraAgrupamento = false;
            BigDecimal codParc = BigDecimal.ZERO;
            Timestamp dtVenc = null;
            BigDecimal numDupl = BigDecimal.ZERO;
            String nossoNumAgrupamento = "";
            String codBarraAgrupamento = "";
            String linhaDigAgrupamento = "";
            String nossoNum = "";
            String linhaDig = "";
            String codBarra = "";
            BigDecimal nufin = BigDecimal.ZERO;
            Collection<Map<String, Object>> todosBoletos = new ArrayList();

            Map<BigDecimal, BigDecimal> totaisAgrupamento = new HashMap();
            double vlrTotBoleto = 0;
            ResultSet rsTotaisQuebra = null;
            try {
                // Primeira leitura: acumula o valor total de cada agrupamento de boletos
                if (configBoleto.gerarNumeroBoleto || reimprimirComMesmoNossoNumero()) {
                    rsTotaisQuebra = sqlBoletos.executeQuery();
                    while (rsTotaisQuebra.next()) {
                        temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsTotaisQuebra);
                        // Every NUFIN is entered with a null total first. Any key still null in
                        // the second pass stops the run at the "Erro interno" check.
                        totaisAgrupamento.put(rsTotaisQuebra.getBigDecimal("NUFIN"), null);

                        if (!firstRegister && !temQuebraAgrupamento) {
                            vlrTotBoleto += getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();
                        } else {
                            if (!firstRegister && temQuebraAgrupamento) {
                                preencheTotaisAgrupamento(totaisAgrupamento, rsTotaisQuebra.getBigDecimal("NUFIN"), vlrTotBoleto);
                            }
                            vlrTotBoleto = getTotDupl(jdbc.getConnection(), rsTotaisQuebra.getBigDecimal("NUFIN")).doubleValue();
                        }

                        codParc = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("CODPARC"));
                        dtVenc = rsTotaisQuebra.getTimestamp("DTVENC");
                        numDupl = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("NUMDUPL"));
                        nossoNum = StringUtils.getNullAsEmpty(rsTotaisQuebra.getString("NOSSONUM"));
                        nufin = BigDecimalUtil.getValueOrZero(rsTotaisQuebra.getBigDecimal("NUFIN"));
                        linhaDig = rsTotaisQuebra.getString("LINHADIGITAVEL");
                        codBarra = rsTotaisQuebra.getString("CODIGOBARRA");
                        firstRegister = false;
                    }
                }
                // Reset the comparison state so the first row of the second pass is not compared
                // with the last row of the first pass.
                codParc = BigDecimal.ZERO;
                dtVenc = null;
                numDupl = BigDecimal.ZERO;
                nossoNum = "";
                nufin = BigDecimal.ZERO;
                linhaDig = "";
                codBarra = "";
            } finally {
                if (rsTotaisQuebra != null) rsTotaisQuebra.close();
            }
            // This hands over the last group's total, which no later break can flush. When the
            // first pass was skipped, it gets an empty map and a zero total.
            preencheTotaisAgrupamento(totaisAgrupamento, BigDecimal.ZERO, vlrTotBoleto);

            Collection<Map<String, Object>> boletosAgrupados = new ArrayList();
            boolean hasRegister;
            // The same query runs again. Totals are keyed by NUFIN from the first run, so both
            // runs must group the rows the same way.
            ResultSet rsBoletos = sqlBoletos.executeQuery();
            hasRegister = rsBoletos.next();

            if (!hasRegister) throw new Exception("Nenhum registro encontrado para gerar o boleto.");

            Map<Object, BoletosAnexo> anexosParceiro = new HashMap<>();
            firstRegister = true;
            temQuebraAgrupamento = false;
            BigDecimal codEmp = null;

            try {
                do {
                    PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{rsBoletos.getBigDecimal("NUFIN")});
                    finVO = (DynamicVO) entityFinVO.getValueObject();

                    if (finVO.asBigDecimal("NUFTC") != null) {
                        throw new Exception(new StringBuilder()
                                .append("Financeiro nro único: [ ")
                                .append(finVO.asBigDecimal("NUFIN"))
                                .append(" ] pertence a uma fatura de cartão de crédito. " + "\nBoleto deve ser gerado pelo tela 'Financeiro » Rotinas » Operações de Crédito » Resumo de Conta Cartão de Crédito'.")
                                .toString()
                        );
                    }

                    // The title type is only changed when it is requested and positive.
                    if ((configBoleto.alterarTipo) && (configBoleto.tipoTitulo != null) && (configBoleto.tipoTitulo.intValue() > 0)) {
                        finVO.setProperty("CODTIPTIT", configBoleto.tipoTitulo);
                    }

                    // The account is only overwritten when a positive account code and a bank code
                    // are both given.
                    if ((configBoleto.registraConta) && (configBoleto.codCtaBcoInt != null) && (configBoleto.codCtaBcoInt.intValue() > 0) && (configBoleto.codBco != null)) {
                        finVO.setProperty("CODCTABCOINT", configBoleto.codCtaBcoInt);
                        finVO.setProperty("CODBCO", configBoleto.codBco);
                    }

                    entityFinVO.setValueObject((EntityVO) finVO);
                    if ((configBoleto.usaContaBcoFinanceiros) || (configBoleto.visualizaPDFBoleto) || reimprimirComMesmoNossoNumero()) {
                        // A zero account code means the financial has none. The bank code is then
                        // used for the default-account search. With an account set, the bank code
                        // becomes -1, so the fallback search runs with CODBCO = -1.
                        int codConta = finVO.asInt("CODCTABCOINT");
                        int codBco = finVO.asInt("CODBCO");
                        if (codConta == 0) {
                            codConta = -1;
                        } else {
                            codBco = -1;
                        }

                        boolean contaEncontrada = false;
                        try {
                            if (codConta > 0) {
                                DynamicVO ctaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", BigDecimal.valueOf(codConta));
                                if (ctaVO.asBoolean("EMITEBOLETA") == true) {
                                    // contaBancariaVO is a field and keeps the last account found.
                                    // A row that does not enter this block uses whatever an
                                    // earlier row or call left.
                                    contaBancariaVO = ctaVO;
                                    contaEncontrada = true;
                                }
                            }
                        } catch (FinderException e) {}

                        if (!contaEncontrada) {
                            FinderWrapper finderConta = new FinderWrapper("ContaBancaria", "CODBCO = ? AND CTADEFEMIBOL = 'S'", new Object[]{BigDecimal.valueOf(codBco)});
                            finderConta.setMaxResults(-1);

                            Collection<DynamicVO> contasBancariasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);
                            if (contasBancariasVO.isEmpty()) {
                                // Skip this row. The continue jumps straight to the while
                                // condition, so the cursor has to be advanced here and the next()
                                // at the end of the loop is not reached.
                                hasRegister = rsBoletos.next();
                                continue;
                            }
                            atualizaContaBancaria(contasBancariasVO);
                        }
                    }

                    boolean contaEmiteBoleta = false;
                    if ((configBoleto.gerarNumeroBoleto) || (configBoleto.usaContaBcoFinanceiros)) {
                        if (contaBancariaVO == null) {
                            if (configBoleto.usaContaBcoFinanceiros) {
                                throw new Exception(new StringBuilder()
                                        .append("Cód. Conta Bancária ou Cód. Banco não informados para o financeiro: ")
                                        .append(finVO.asBigDecimal("NUFIN"))
                                        .toString()
                                );
                            }
                            throw new Exception(new StringBuilder()
                                    .append("Cód. Conta Bancária inexistente: ")
                                    .append(configBoleto.codCtaBcoInt)
                                    .toString()
                            );
                        }
                        // Account code 0 is refused even if the record exists.
                        if (contaBancariaVO.asInt("CODCTABCOINT") == 0) {
                            throw new Exception("Não é permitido imprimir boletos com conta 0");
                        }

                        contaEmiteBoleta = contaBancariaVO.asBoolean("EMITEBOLETA");
                        if (!contaEmiteBoleta) {
                            throw new Exception(new StringBuilder()
                                    .append("Conta '")
                                    .append(contaBancariaVO.asString("DESCRICAO"))
                                    .append("' não configurada para impressão de boletos.")
                                    .toString()
                            );
                        }
                    }

                    if ((!configBoleto.usaContaBcoFinanceiros) || (contaEmiteBoleta)) {
                        Boleto boleto = new Boleto();

                        infoBoleto.setContaBancariaVO(contaBancariaVO);
                        infoBoleto.setFilaImpressaoVO(filaImpressaoVO);
                        infoBoleto.setFinVO(finVO);
                        infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);

                        infoBoleto.setPersistentFinVO(entityFinVO);

                        infoBoleto.setCodParc(finVO.asBigDecimalOrZero("CODPARC").intValue());

                        temQuebraAgrupamento = quebraAgrupamento(codParc, dtVenc, numDupl, nossoNum, linhaDig, codBarra, nufin, rsBoletos);

                        if (configBoleto.usaContaBcoFinanceiros) {
                            preparaCalculoNossoNumero(boleto, infoBoleto);
                        } else if ((configBoleto.gerarNumeroBoleto) || (reimprimirComMesmoNossoNumero())) {
                            // The first row of a group gets a new nosso número, or its stored one
                            // when reprinting. Later rows of the same group reuse the group's
                            // number, bar code and digitable line, so the whole group shares one
                            // boleto.
                            if (firstRegister || temQuebraAgrupamento) {
                                if (configBoleto.reimprimirBoleta) {
                                    boleto.setNossoNumero(finVO.asString("NOSSONUM"));
                                } else {
                                    boleto.setNossoNumero(null);
                                }
                                boleto.setCodBarra(null);
                                boleto.setLinhaDigitavel(null);
                            } else {
                                boleto.setNossoNumero(nossoNumAgrupamento);
                                boleto.setCodBarra(codBarraAgrupamento);
                                boleto.setLinhaDigitavel(linhaDigAgrupamento);
                            }
                            // The boleto value is the group total from the first pass, not this
                            // financial's own value.
                            BigDecimal vlrBoleto = totaisAgrupamento.get(rsBoletos.getBigDecimal("NUFIN"));
                            if (vlrBoleto == null) throw new Exception("Erro interno: Valor do boleto nulo!");
                            infoBoleto.setVlrTotBoleto(vlrBoleto);
                            if (boleto.getNossoNumero() == null) calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);

                            finVO.setProperty("NOSSONUM", boleto.getNossoNumero());
                            verificarContaBoleto(boleto, finVO);
                            entityFinVO.setValueObject((EntityVO) finVO);
                        }

                        if (boleto.getNossoNumero() != null) {
                            // Codes are computed only when both are absent. Rows that reuse the
                            // group's codes skip recomputation.
                            if ((boleto.getCodBarra() == null) && (boleto.getLinhaDigitavel() == null)) {
                                calcularLinDigitavelCodBarra(infoBoleto, boleto);
                            }
                            finVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
                            finVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
                            entityFinVO.setValueObject((EntityVO) finVO);
                        }

                        // The previous group is turned into attachments before this row is added
                        // to boletosAgrupados, so this row opens the next group.
                        if ((configBoleto.enviarEmail) && (!firstRegister) && (temQuebraAgrupamento)) {
                            buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                            boletosAgrupados.clear();
                        }

                        StringBuffer msgErro = new StringBuffer();

                        if (StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")) == null) {
                            msgErro.append("\nCampo 'Cód. Barras Receb.' está com valor nulo;");
                        }
                        if (StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")) == null) {
                            msgErro.append("\nCampo 'Linha Dig. Receb.' está com valor nulo;");
                        }
                        if (StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")) == null) {
                            msgErro.append("\nCampo 'Nosso Número' está com valor nulo;");
                        }

                        if (msgErro.length() > 0) {
                            // The %s placeholder is filled with the NUFIN by String.format below.
                            // The field messages after it carry no format specifiers.
                            msgErro.insert(0, "Não foi possível gerar o boleto para o financeiro de Nro Único: %s.");

                            throw new Exception(String.format(msgErro.toString(), finVO.asBigDecimal("NUFIN")));
                        }

                        Map<String, Object> camposQueryBoletos = new HashMap();

                        buildMapFromResultSet(rsBoletos, camposQueryBoletos);
                        buildMapFromEntity("Financeiro", finVO, camposQueryBoletos);

                        // The account's CODCTABCO is only added when neither the query nor the
                        // entity supplied it.
                        if ((contaBancariaVO != null) && (!camposQueryBoletos.containsKey("CODCTABCO"))) {
                            camposQueryBoletos.put("CODCTABCO", contaBancariaVO.asString("CODCTABCO"));
                        }

                        // The company of the first processed row is used for all printing in this
                        // run.
                        if (codEmp == null) {
                            codEmp = finVO.asBigDecimal("CODEMP");
                        }

                        boletosAgrupados.add(camposQueryBoletos);
                        todosBoletos.add(camposQueryBoletos);
                        // Saved so the next row's quebraAgrupamento can compare against this one,
                        // and so later rows of the group can reuse its codes.
                        codParc = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("CODPARC"));
                        dtVenc = rsBoletos.getTimestamp("DTVENC");
                        numDupl = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUMDUPL"));
                        nossoNum = StringUtils.getNullAsEmpty(rsBoletos.getString("NOSSONUM"));
                        linhaDig = StringUtils.getNullAsEmpty(rsBoletos.getString("LINHADIGITAVEL"));
                        codBarra = StringUtils.getNullAsEmpty(rsBoletos.getString("CODIGOBARRA"));
                        nossoNumAgrupamento = StringUtils.getNullAsEmpty(boleto.getNossoNumero());
                        codBarraAgrupamento = StringUtils.getNullAsEmpty(boleto.getCodBarra());
                        linhaDigAgrupamento = StringUtils.getNullAsEmpty(boleto.getLinhaDigitavel());
                        nufin = BigDecimalUtil.getValueOrZero(rsBoletos.getBigDecimal("NUFIN"));
                        firstRegister = false;
                    }
                    hasRegister = rsBoletos.next();
                }
                while (hasRegister);
            } finally {
                if (rsBoletos != null) rsBoletos.close();
            }
            // In prepare-only mode the financial records have already been updated. Nothing is
            // printed or emailed.
            if (configBoleto.apenasPreparar) return;
            if (configBoleto.procBoletoConfigParceiro) {
                Map<Object, BoletosAnexo> boletosEnviarEmail = new HashMap();
                Collection<Map<String, Object>> boletosImprimir = new ArrayList();
                for (Map<String, Object> itemBoleto : todosBoletos) {
                    codParc = (BigDecimal) itemBoleto.get("CODPARC");
                    DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
                    if (ENVIAR_POR_EMAIL.equals(parcVO.asString("TIPOGERBOLETO"))) {
                        Collection<Map<String, Object>> boletos = new ArrayList();
                        boletos.add(itemBoleto);
                        buildAnexosParceiro(boletos, boletosEnviarEmail);
                    } else if (IMPRIMIR.equals(parcVO.asString("TIPOGERBOLETO"))) {
                        boletosImprimir.add(itemBoleto);
                    } else if (PREPARAR.equals(parcVO.asString("TIPOGERBOLETO")))
                        qtdBoletosPreparados += 1;
                }
                if (!boletosEnviarEmail.isEmpty()) {
                    emailEnviado = enviarEmails(boletosEnviarEmail);
                }

                if (!boletosImprimir.isEmpty()) {
                    qtdBoletosEnviadosParaImpressao = boletosImprimir.size();
                    imprimirBoleto(boletosImprimir, codEmp);
                }
                
                return;
            } else
                if (configBoleto.enviarEmail) {
                    if (!boletosAgrupados.isEmpty()) {
                        buildAnexosParceiro(boletosAgrupados, anexosParceiro);
                    }

                    if (!anexosParceiro.isEmpty()) {
                        emailEnviado = enviarEmails(anexosParceiro);
                    }
                    return;
                }        
            if (!todosBoletos.isEmpty()) {
                // tipoSaidaBoleto 0 means print. Any other value leaves the PDF bytes in
                // boletosPDF.
                if (imprimirBoleto) {
                    Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(todosBoletos);
                    // With E or A, one merged PDF is written per note. E stops there. A goes on to
                    // print per account as well.
                    if ((cabVO != null) && (Arrays.asList(new String[]{"E", "A"}).contains(cabVO.asString("Parceiro.TIPGERBOLCENT")))) {
                        List<InputStream> list = new ArrayList<>();
                        for (BigDecimal conta : agrupamento.keySet()) {
                            list.add(buildPDFBoletos(agrupamento.get(conta), getContaVo(conta)));
                        }
                        mergePdf(list);
                        if (ENVIAR_POR_EMAIL.equals(cabVO.asString("Parceiro.TIPGERBOLCENT"))) return;
                    }
                    for (BigDecimal conta : agrupamento.keySet()) {
                        imprimirBoleto(agrupamento.get(conta), codEmp, getContaVo(conta));
                    }
                } else {
                    boletosPDF = gerarPdf(todosBoletos);
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Writes to boleto_<NUNOTA>.pdf under the repository's Sistema/boletos folder.
     * FileOutputStream truncates an existing file, so a later run for the same note replaces it.
     * Requires cabVO to be set.
     */
    private OutputStream getPathOutputStream() throws FileNotFoundException {
        File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/boletos");
        if (!dirBoletos.exists()) {
            dirBoletos.mkdirs();
        }
        StringBuilder path = new StringBuilder();
        path.append("boleto_").append(String.valueOf(cabVO.asBigDecimal("NUNOTA"))).append(".pdf");
        File fileBoleto = new File(dirBoletos, path.toString());
        OutputStream outputStream = new FileOutputStream(fileBoleto);
        return outputStream;
    }
    
    /**
     * True only when the recalculation parameter is on and a reprint was requested. Then the
     * existing nosso número is kept and the codes are recalculated.
     */
    private boolean reimprimirComMesmoNossoNumero() throws Exception {
        boolean recalcLinhaDigitavelCoditoBarra = MGECoreParameter.getParameterAsBoolean("mgefin.recalcular.linhadigitavel.codigobarra.impressao.boleto");
        if(recalcLinhaDigitavelCoditoBarra && configBoleto.reimprimirBoleta) return true;        
        return false;
    }

    /**
     * Pages from every stream are appended in list order. Each page is placed at the origin of a
     * new page of the default Document size.
     */
    private void mergePdf(List<InputStream> list) throws DocumentException, IOException {
        OutputStream outputStream = null;
        try {
            outputStream = getPathOutputStream();
            Document document = new Document();
            PdfWriter pdfWriter = PdfWriter.getInstance(document, outputStream);
            document.open();
            PdfContentByte pdfContentByte = pdfWriter.getDirectContent();

            for (InputStream inputStream : list) {
                PdfReader pdfReader = new PdfReader(inputStream);
                for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                    document.newPage();
                    PdfImportedPage page = pdfWriter.getImportedPage(pdfReader, i);
                    pdfContentByte.addTemplate(page, 0f, 0f);
                }
            }

            outputStream.flush();
            // Closing the document writes the rest of the PDF structure. The stream is then closed
            // again in finally, and errors there are ignored so they cannot hide an earlier
            // exception.
            document.close();
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
        }
    }
}
