package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.ValorLiqItemNotaFiscal;
import br.com.meldaria.modelcore.log.LogIdUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import org.jdom.Element;

public class GeradorXmlCFe {
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

    private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);

    private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########", DS_POINT);

    private boolean paramENVTAGCSRTHOM = false;

    private boolean paramDivideVlrTotQtdNeg;

    private boolean paramSomaImpRetVlrNota;

    private boolean paramDestacaImpNaoRetNfeMista;

    private String paramUFsOmitemV160b;

    private String paramUFsSomamImpostosRetidosNota;

    private int paramNFeFinDiferenteNota;

    private boolean paramPrintDebug;

    private NativeSql queTGFIMN;

    private ResultSet rsetTGFCAB;

    private DynamicVO tipoOperacaoVO;

    private DynamicVO parceiroVO;

    private DynamicVO empresaVO;

    private boolean temValorLiquidoItemNfe;

    private JdbcWrapper jdbc;

    private boolean notaTemCFOPRetornoIndustrializacao;

    private boolean homologacao;

    private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

    private boolean ehNFCe = false;

    private int versaoNFe;

    private String idDest;

    private double saldoValorTitulos;

    private BigDecimal menorCFODaNota = null;

    private DynamicVO aparelhoVO;

    private double getValorSTDoItemDaNota(ImpostoItem impostoSt) throws Exception {
        final double valorSTDoItemDaNota;
        // FCP is subtracted only when its percent and value are positive, the ST value is at least
        // the FCP (so the result is never negative), the version is 600 or more and
        // tipCalcFcpEspec equals -1. BigDecimal.equals also compares scale, so -1.0 does not
        // match. Example: ST 50.00 and FCP 10.00 gives 40.00.
        if (false == (impostoSt.percFCPInterno > 0 && impostoSt.vlrFCPInterno > 0 && impostoSt.valor >= impostoSt.vlrFCPInterno && versaoNFe >= 600
                && impostoSt.tipCalcFcpEspec.equals(new BigDecimal("-1"))))
        {
            valorSTDoItemDaNota = impostoSt.valor;
        } else {
            valorSTDoItemDaNota = impostoSt.valor - impostoSt.vlrFCPInterno;
        }
        return valorSTDoItemDaNota;
    }

    /**
     * Gathers the net-item-value settings from the header, partner, operation type and company,
     * including the NF-e and NFC-e variants. ComercialUtils makes the decision.
     */
    private boolean temValorLiquidoItemNfe() throws Exception {
        ValorLiqItemNotaFiscal valorLiqItemNF = new ValorLiqItemNotaFiscal();
        valorLiqItemNF.setCodModDoc(this.tipoOperacaoVO.asInt("CODMODDOC"));
        valorLiqItemNF.setVlrLiqItemCab(this.rsetTGFCAB.getString("VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFeParceiro(this.parceiroVO.asString("VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFCeParceiro(this.parceiroVO.asString("VLRLIQITEMNFCE"));
        valorLiqItemNF.setVlrLiqItemTop(this.tipoOperacaoVO.asString("VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFCeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFCE"));
        return ComercialUtils.temValorLiquidoItemNfe(valorLiqItemNF);
    }

    public boolean hasValorLiquidoItemNfe() {
        return temValorLiquidoItemNfe;
    }

    /**
     * saldoValorTitulos is a running balance. Each non-last installment subtracts its value while
     * the balance is positive. The last one (NUMERO_FIN == ULTIMO_FIN) takes what is left, so the
     * total matches. For example, a balance of 100.00 with installments of 33.33 and 33.33 gives
     * 33.34 to the last. Results depend on calling this in installment order.
     */
    private double getValorDesdobramento(ResultSet rsetTitulosDaNota) throws Exception {
        double vlrDesdobCalculado = 0;
        if (!ehNFCe && (paramNFeFinDiferenteNota == 2 && rsetTitulosDaNota.getDouble("VLRDIFFINNOTA") > 0)) {
            if (rsetTitulosDaNota.getInt("NUMERO_FIN") == rsetTitulosDaNota.getInt("ULTIMO_FIN") && saldoValorTitulos > 0) {
                vlrDesdobCalculado = saldoValorTitulos;
            } else {
                vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB_CALC");
                if (saldoValorTitulos > 0) {
                    saldoValorTitulos -= vlrDesdobCalculado;
                }
            }
        } else if (!ehNFCe && ("S".equals(empresaVO.asString("EmpresaFinanceiro.GERARTAXFINEMBNFE")) && rsetTitulosDaNota.getDouble("VLRDIFFINNOTA") < 0 && BigDecimalUtil.getRoundedDouble(rsetTitulosDaNota.getDouble("VLRDESDOB_SEM_EMBUT"), 2) < BigDecimalUtil
                .getRoundedDouble(rsetTitulosDaNota.getDouble("VLRDESDOB"), 2)))
        {
            if (rsetTitulosDaNota.getInt("NUMERO_FIN") == rsetTitulosDaNota.getInt("ULTIMO_FIN") && saldoValorTitulos > 0) {
                vlrDesdobCalculado = saldoValorTitulos;
            } else {
                vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB_SEM_EMBUT");
                if (saldoValorTitulos > 0) {
                    saldoValorTitulos -= vlrDesdobCalculado;
                }
            }
        } else {
            // NFC-e, and options 1 or 3 with a positive difference, use VLRDESDOB as is and never
            // touch the balance.
            final boolean isDescVlrFinDifNota = !ehNFCe && (rsetTitulosDaNota.getDouble("VLRDIFFINNOTA") > 0 && (paramNFeFinDiferenteNota == 1 || paramNFeFinDiferenteNota == 3));
            if (ehNFCe || isDescVlrFinDifNota) {
                vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB");
            } else {
                if (rsetTitulosDaNota.getInt("NUMERO_FIN") == rsetTitulosDaNota.getInt("ULTIMO_FIN") && saldoValorTitulos > 0) {
                    vlrDesdobCalculado = saldoValorTitulos;
                } else {
                    vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB");
                    if (saldoValorTitulos > 0) {
                        saldoValorTitulos -= vlrDesdobCalculado;
                    }
                }
            }
        }
        return vlrDesdobCalculado;
    }

    /**
     * Payment without a value applies only to notes with a return-of-industrialization CFOP, a
     * positive difference, and CONSVLRREMRETIND left null on the operation type.
     */
    private boolean geraVPagSemPagamentoPeloRetornoIndustrializacao(double vlrDifFinNota) {
        return notaTemCFOPRetornoIndustrializacao && vlrDifFinNota > 0 && tipoOperacaoVO.asBigDecimal("CONSVLRREMRETIND") == null;
    }

    /**
     * Any row for the company counts. Only existence is checked.
     */
    private boolean existeParceiroAutorizadoAoAcessoXMLNFe() throws Exception {
        boolean existeParceiroAutorizadoAoAcessoXMLNFe = false;
        NativeSql sqlExisteParceiroAutorizado = null;
        ResultSet rsetExisteParceiroAutorizado = null;

        try {
            sqlExisteParceiroAutorizado = new NativeSql(jdbc);
            sqlExisteParceiroAutorizado.appendSql("SELECT 1 ");
            sqlExisteParceiroAutorizado.appendSql("FROM TGFAAXN ");
            sqlExisteParceiroAutorizado.appendSql("WHERE CODEMP = :CODEMP ");
            sqlExisteParceiroAutorizado.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));

            rsetExisteParceiroAutorizado = sqlExisteParceiroAutorizado.executeQuery();
            existeParceiroAutorizadoAoAcessoXMLNFe = rsetExisteParceiroAutorizado.next();
        } finally {
            NativeSql.releaseResources(sqlExisteParceiroAutorizado);
            JdbcUtils.closeResultSet(rsetExisteParceiroAutorizado);
        }

        return existeParceiroAutorizadoAoAcessoXMLNFe;
    }

    /**
     * Returns how many autXML elements were added. cgcList is changed in place, so documents
     * already in it, and repeats within the result, are skipped.
     */
    private int montarAutXMLDeParceiroAutorizado(Element infNfe, final String cnpjDestinatario, final List<String> cgcList) throws Exception {
        int contador = 0;
        NativeSql sqlParceiroAutorizado = null;
        ResultSet rsetParceiroAutorizado = null;

        try {
            sqlParceiroAutorizado = new NativeSql(jdbc);
            sqlParceiroAutorizado.loadSql(getClass(), "sql/GeradorXmlCFe_queParceiroAutorizadoAcessoXMLNFe.sql");

            // dialeto 0 = Oracle
            if (jdbc.getDialect() == 0) {
                sqlParceiroAutorizado.removeSQLComment("ORACLE");
            } else {
                sqlParceiroAutorizado.removeSQLComment("SQL_SERVER");
            }

            sqlParceiroAutorizado.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));
            sqlParceiroAutorizado.setNamedParameter("CGC_CPF_DESTINATARIO", cnpjDestinatario);
            sqlParceiroAutorizado.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

            rsetParceiroAutorizado = sqlParceiroAutorizado.executeQuery();
            while (rsetParceiroAutorizado.next()) {
                final String cpfCnpj = StringUtils.trim(rsetParceiroAutorizado.getString("CGC_CPF"));
                // Longer than 11 characters after trimming means a CNPJ. Otherwise it is a CPF.
                final String tagCpfCnpj = cpfCnpj.length() > 11 ? "CNPJ" : "CPF";

                if (false == cgcList.contains(cpfCnpj)) {
                    Element autXML = new Element("autXML");
                    XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
                    infNfe.addContent(autXML);
                    contador++;
                    cgcList.add(cpfCnpj);
                }
            }

            return contador;
        } finally {
            NativeSql.releaseResources(sqlParceiroAutorizado);
            JdbcUtils.closeResultSet(rsetParceiroAutorizado);
        }
    }

    private void addValoresIcmsEfetivo(Element icms) throws Exception {
        // Written only for version 598 or later and when the company UF is not found in
        // paramUFsOmitemV160b. Outside a final-consumer internal operation, or with no ICMS entry
        // for the item, all four tags still go out as 0.00.
        if (versaoNFe >= 598 && paramUFsOmitemV160b.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
            BigDecimal percRedBaseIcmsEfetivo = BigDecimal.ZERO;
            BigDecimal baseIcmsEfetivo = BigDecimal.ZERO;
            BigDecimal aliqIcmsEfetivo = BigDecimal.ZERO;
            BigDecimal vlrIcmsEfetivo = BigDecimal.ZERO;

            if ("1".equals(getIndConsumidorFinal()) && isOperacaoInterna()) {
                ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
                if (impostoICMS != null) {
                    percRedBaseIcmsEfetivo = BigDecimal.valueOf(impostoICMS.percRedBaseEfetivo);
                    baseIcmsEfetivo = BigDecimal.valueOf(impostoICMS.baseRedEfetivo);
                    aliqIcmsEfetivo = BigDecimal.valueOf(impostoICMS.aliquotaEfetivo);
                    vlrIcmsEfetivo = BigDecimal.valueOf(impostoICMS.vlrEfetivo);
                }
            }

            XMLUtils.addContentElement(icms, "pRedBCEfet", dfValor2_en.format(percRedBaseIcmsEfetivo));
            XMLUtils.addContentElement(icms, "vBCEfet", dfValor2_en.format(baseIcmsEfetivo));
            XMLUtils.addContentElement(icms, "pICMSEfet", dfValor2_en.format(aliqIcmsEfetivo));
            XMLUtils.addContentElement(icms, "vICMSEfet", dfValor2_en.format(vlrIcmsEfetivo));
        }
    }

    private boolean isOperacaoInterna() throws Exception {
        boolean isOperacaoInterna = false;

        // The result is kept after the first lookup. A null result is not kept, so the query runs
        // again on the next call.
        if (menorCFODaNota == null) {
            menorCFODaNota = getMenorCFODaNota();
        }

        if (menorCFODaNota != null) {
            // This local shadows the idDest field, and the field is not updated.
            String idDest = getIndicadorDestinoOperacao(menorCFODaNota.intValue());
            isOperacaoInterna = "1".equals(idDest);
        }

        return isOperacaoInterna;
    }

    private BigDecimal getMenorCFODaNota() throws Exception {
        BigDecimal cfop = null;
        NativeSql sqlMinCFO = null;
        ResultSet rsetMinCFO = null;

        try {
            sqlMinCFO = new NativeSql(jdbc);
            sqlMinCFO.appendSql("SELECT MIN(CODCFO) AS CODCFO ");
            sqlMinCFO.appendSql("FROM TGFITE ITE ");
            sqlMinCFO.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            // Rows with sequence 0 or without a CFOP are ignored. MIN over no rows returns one
            // null row, so cfop stays null.
            sqlMinCFO.appendSql("\tAND ITE.SEQUENCIA > 0 ");
            sqlMinCFO.appendSql("\tAND ITE.CODCFO > 0 ");

            sqlMinCFO.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

            rsetMinCFO = sqlMinCFO.executeQuery();
            if (rsetMinCFO.next()) {
                cfop = rsetMinCFO.getBigDecimal("CODCFO");
            }
        } finally {
            NativeSql.releaseResources(sqlMinCFO);
            JdbcUtils.closeResultSet(rsetMinCFO);
        }

        return cfop;
    }

    /**
     * With no UF list, or no company, the parameter decides. With a list, companies whose UF is
     * not in it get false.
     */
    private boolean somaImpRetVlrNota() {
        if (StringUtils.isEmpty(paramUFsSomamImpostosRetidosNota)) {
            return paramSomaImpRetVlrNota;
        } else {
            if (empresaVO == null) {
                return paramSomaImpRetVlrNota;
            } else if (paramUFsSomamImpostosRetidosNota.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1)
            {
                return false;
            }
            return paramSomaImpRetVlrNota;
        }
    }

    /**
     * Uses the same UF list as somaImpRetVlrNota.
     */
    private boolean destacaImpNaoRetNfeMista() {
        if (StringUtils.isEmpty(paramUFsSomamImpostosRetidosNota)) {
            return paramDestacaImpNaoRetNfeMista;
        } else {
            if (empresaVO == null) {
                return paramDestacaImpNaoRetNfeMista;
            } else if (paramUFsSomamImpostosRetidosNota.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
                return false;
            }
            return paramDestacaImpNaoRetNfeMista;
        }
    }

    /*
     * Adiciona os dados do suporte técnico para a TAG <infnfe>
     */
    private void addInfRespTec(Element infNfe) {
        Element infRespTec = new Element("infRespTec");
        XMLUtils.addContentElement(infRespTec, "CNPJ", "26314062000161");
        XMLUtils.addContentElement(infRespTec, "xContato", "Joana Pereira Lima");
        XMLUtils.addContentElement(infRespTec, "email", "contato@fornecedor.example");
        XMLUtils.addContentElement(infRespTec, "fone", "3400000000");

        // The CSRT tags are sent only in homologation and only when paramENVTAGCSRTHOM is on.
        if (homologacao) {
            if (paramENVTAGCSRTHOM) {
                XMLUtils.addContentElement(infRespTec, "idCSRT", "01");
                XMLUtils.addContentElement(infRespTec, "hashCSRT", "aWv6LeEM4X6u4+qBI2OYZ8grigw=");
            }
        }

        infNfe.addContent(infRespTec);
    }

    private List<String> empresasComTermoResponsabilidadeCodProdDif() {
        final List<String> cnpjs = new ArrayList<>();

        cnpjs.add("20465785000347");
        cnpjs.add("83475913000272");

        return cnpjs;
    }

    private String getRazaoSocialEmpresa(DynamicVO empresaVO) throws Exception {
        String razaoSocial;

        // The full name is used only when USARAZAOSOCIAL is set to something other than "R" and
        // RAZAOSOCIALCOMPLETA is not empty. Otherwise RAZAOSOCIAL is used.
        if (empresaVO.asString("USARAZAOSOCIAL") != null && !"R".equals(empresaVO.asString("USARAZAOSOCIAL"))
                && StringUtils.getEmptyAsNull(empresaVO.asString("RAZAOSOCIALCOMPLETA")) != null)
        {
            razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIALCOMPLETA"));
        } else {
            razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
        }

        return razaoSocial;
    }

    private void addPMVAST(final String modeloBaseSt, final ImpostoItem impostoSt, final Element icms) throws Exception {
        final BigDecimal ivaCalculado;
        // IVA is stored as a multiplier, so 1.40 becomes (1.40 - 1) × 100 = 40.0000. A zero IVA
        // gives 0 instead of -100.
        if (impostoSt.IVA == 0) {
            ivaCalculado = BigDecimal.ZERO;
        } else {
            ivaCalculado = BigDecimal.valueOf(impostoSt.IVA).subtract(BigDecimal.ONE).multiply(BigDecimalUtil.CEM_VALUE);
        }

        if ("4".equals(modeloBaseSt) || ivaCalculado.compareTo(BigDecimal.ZERO) != 0) { // Se o iva original for 0,0000 e o modeloBaseSt for <> 4
            // não enviar o valor
            XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format(ivaCalculado));
        }
    }

    private boolean ehComponente(final String usoProdIte) {
        // True for "D" or "M". A null usage is never a component.
        return usoProdIte != null && "D-M".indexOf(usoProdIte) > -1;
    }

    /**
     * getValue returns 0 for KIT, 1 for COMPONENTE and 2 for KIT_E_COMPONENTE.
     */
    enum KitComponenteImpressaoELivroFiscal {
        KIT(0), COMPONENTE(1), KIT_E_COMPONENTE(2);

        private int value;

        KitComponenteImpressaoELivroFiscal(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns zero when retained taxes are not added to the note or the query returns no row.
     * Sequence 0 is passed as the item filter. The totals are summed as doubles before conversion.
     */
    public BigDecimal getValorTotalRetidosParaEpec() throws Exception {
        BigDecimal valorTotalRetidos = BigDecimal.ZERO;
        if (somaImpRetVlrNota()) {
            NativeSql queTGFIMN = null;
            ResultSet rsTGFIMN = null;
            try {
                queTGFIMN = new NativeSql(jdbc);
                queTGFIMN.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIMN.sql");
                queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
                queTGFIMN.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);

                rsTGFIMN = queTGFIMN.executeQuery();
                if (rsTGFIMN.next()) {
                    valorTotalRetidos = BigDecimal.valueOf(
                        rsTGFIMN.getDouble("TOTISS") + rsTGFIMN.getDouble("TOTPIS") + rsTGFIMN.getDouble("TOTIRF") + rsTGFIMN.getDouble("TOTCSLL") + rsTGFIMN.getDouble("TOTINSS") + rsTGFIMN.getDouble("TOTGILRAT")
                                + rsTGFIMN.getDouble("TOTSENAR"));
                }

            } finally {
                NativeSql.releaseResources(queTGFIMN);
                JdbcUtils.closeResultSet(rsTGFIMN);
            }
        }

        return valorTotalRetidos;
    }

    private double getValorItemNFe(BigDecimal codigoProduto, String descrProd, String codigoVolume, double vProd, double valorUnitario, double quantidade) throws Exception {
        double valorItem = valorUnitario;

        // Only runs when the parameter is on and the quantity is positive. Otherwise the given
        // unit price is returned unchanged.
        if (paramDivideVlrTotQtdNeg && quantidade > 0.0) {
            int decimais;
            boolean calculou = false;
            double diferenca;
            String strVlrUnit = dfValor10_en.format(valorUnitario);
            double vlrUnit = valorUnitario;
            // indexOf returns -1 when there is no point, so pos is 0 and decimals is 0. The format
            // drops trailing zeros, so 2.50 counts as 1 decimal.
            int pos = strVlrUnit.indexOf(".") + 1;
            decimais = (pos == 0) ? 0 : (strVlrUnit.length() - pos);
            diferenca = Math.abs(BigDecimalUtil.getRoundedDouble((BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2)) - vProd, 2));

            // A price already showing ten decimals is lowered to 9, so the loop still runs once,
            // at exactly 10 places.
            if (decimais >= 10 && diferenca >= 0.01) {
                decimais = 9;
            }

            // Each pass adds one decimal place to the recomputed unit price, up to 10, until unit
            // price times quantity, rounded to 2 places, is within a cent of vProd. For example,
            // 3.33 × 3 = 9.99 against a vProd of 10.00 leaves a 0.01 difference, so the loop keeps
            // going.
            while (decimais >= 0 && decimais < 10 && diferenca >= 0.01) {
                calculou = true;
                decimais++;
                vlrUnit = (BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, quantidade), decimais));
                diferenca = (Math.abs(BigDecimalUtil.getRoundedDouble((BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2)) - vProd, 2)));
            }
            // The price is recomputed at the last precision tried. If the first check already
            // matched, valorUnitario is kept.
            if (calculou) {
                valorItem = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, quantidade), decimais);
            }
        }

        return valorItem;
    }

    public void setAparelhoVO(DynamicVO aparelhoVO) {
        this.aparelhoVO = aparelhoVO;
    }

    /**
     * Nothing is logged unless paramPrintDebug is on. When requested, the stack is added before
     * the message.
     */
    private void printDebug(String mensagem, boolean printStack) {
        if (paramPrintDebug) {
            if (printStack) {
                LogIdUtils.addStack("GERADORXMLNFE2");
            }
            LogIdUtils.addLog("GERADORXMLNFE2", mensagem, false);
        }
    }
}
