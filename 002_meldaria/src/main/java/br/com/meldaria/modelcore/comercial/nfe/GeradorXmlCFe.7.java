package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.jdom.Element;

public class GeradorXmlCFe {

    /**
     * Per-item accumulators. valorTotalTributos sums the ICMS and ST values this class writes for
     * the item.
     */
    private static class TotaisItem {
        private double valorTotalTributos;
        private double valorTotalNacTrib;
        private double valorTotalFedNacionalTrib;
        private double valorTotalFedImportadoTrib;
        private double valorTotalEstTrib;
        private double valorTotalMunTrib;
        private double valorTotalImpTrib;
        private double percValorNacTrib;
        private double percValorFedNacionalTrib;
        private double percValorFedImportadoTrib;
        private double percValorEstTrib;
        private double percValorMunTrib;
        private double percValorImpTrib;
    }

    /**
     * Fixed 2 and 4 decimal places with no grouping, e.g. 5 gives 5.00 and 5.0000.
     */
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCFe.DS_POINT);
    private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", GeradorXmlCFe.DS_POINT);

    private boolean paramICMSSTRETLIQ060;
    private boolean paramValidCalcIcmsNfe;

    private boolean paramValidIcmsComDifIcmsDif;

    private NativeSql queryNOTAORIG;
    private NativeSql queTGFICM;

    private ResultSet rsetTGFCAB;
    private DynamicVO empresaVO;

    private DynamicVO produtoVO;

    private InformacoesTmpXmlNFe infTmpXmlNFe;
    private TotaisItens totaisItens;

    private String modeloBaseIcms;
    private String modeloBaseSt;

    private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
    private TotaisItem totaisItem;
    private boolean ehVersaoNFe3 = false;

    private boolean ehNFCe = false;
    private boolean paramDistribuidorCombustiveis;
    private Set<Integer> paramCodAnpCombustiveisRepasseInterestadual;
    private int versaoNFe;

    private Map<String, BigDecimal> paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes = new HashMap<String, BigDecimal>();
    private Timestamp paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes;

    private boolean ehPercentualDiferimentoAnteriorParaDevolucao(final BigDecimal idAliqIcms) throws Exception {
        // The map is keyed by the rate id as text, and a null id looks up the empty string.
        if (ehDevolucao() && !paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.isEmpty()
                && paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.containsKey(StringUtils.getNullAsEmpty(idAliqIcms))) {
            ResultSet rsNotaOrig = null;
            try {
                queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
                rsNotaOrig = queryNOTAORIG.executeQuery();
                // A return with no original note found keeps the OUTORGA rate.
                if (!rsNotaOrig.next()) {
                    return false;
                }

                // True when the original note's negotiation date falls on or before the limit
                // date. Times of day are ignored.
                return TimeUtils.compareOnlyDates(paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes, rsNotaOrig.getTimestamp("DTNEG")) >= 0;
            } finally {
                JdbcUtils.closeResultSet(rsNotaOrig);
            }
        }
        return false;
    }

    /**
     * Adiciona ao grupo ICMS tag vICMSOp, pDif e vICMSDif (valores do diferimento) caso seja existente
     *
     * EC 16% - apenas se for versao 3
     *
     * @throws Exception
     */
    private Element addIcmsDiferido(final int cst, final ImpostoItem impostoIcms) throws SQLException, Exception {
        Element icms = gerarIcmsOrigemCst(cst);

        // With both value and rate zero the group holds only Orig and CST.
        if (impostoIcms.valor != 0 || impostoIcms.aliquota != 0) {
            XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);

            double percBaseReduzida = impostoIcms.getPercentBaseReduzida();
            XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
            impostoIcms.valorICMSOperacao = impostoIcms.baseReduzida * impostoIcms.aliquota / 100;
            // The operation value is base times rate over 100, e.g. 1000.00 × 18 / 100 = 180.00.
            // When it is zero, or at most the item's ICMS once both are rounded to 2 places, there
            // is no deferral and only the rounded operation value is kept.
            if (impostoIcms.valorICMSOperacao == 0 || BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2) <= BigDecimalUtil.getRoundedDouble(impostoIcms.valor, 2)) {
                impostoIcms.valorICMSDiferimento = 0;
                impostoIcms.percDiferimento = 0;
                impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2);
            } else {
                impostoIcms.percDiferimento = 0;
                impostoIcms.valorIcmsDiferimentoSemArred = 0;
                if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
                    this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
                    ResultSet rset = null;
                    try {
                        rset = this.queTGFICM.executeQuery();
                        if (rset.next()) {
                            impostoIcms.percDiferimento = rset.getDouble("OUTORGA");
                            // For returns covered by the parameter, the rate from the map replaces
                            // OUTORGA. A rate missing from the map becomes 0.
                            if (ehPercentualDiferimentoAnteriorParaDevolucao(this.iteAgrupada.getBigDecimal("IDALIQICMS"))) {
                                impostoIcms.percDiferimento = BigDecimalUtil.getValueOrZero(paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.get(StringUtils.getNullAsEmpty(this.iteAgrupada.getBigDecimal("IDALIQICMS")))).doubleValue();
                            }
                            // Diferimento de 100% com valor do ICMS zerado: o valor diferido
                            // passa a ser o VLRREPRED do imposto
                            if ((impostoIcms.percDiferimento == 100) && impostoIcms.valor == 0 && impostoIcms.VLRREPRED > 0) {
                                impostoIcms.valorICMSDiferimento = impostoIcms.VLRREPRED;
                                impostoIcms.valorIcmsDiferimentoSemArred = impostoIcms.VLRREPRED;
                            } else {
                                // Recalculando valor do ICMS OP arredondado
                                if (impostoIcms.percDiferimento == 100) {
                                    // With 100% deferral the operation value is rounded first, so
                                    // the deferred value equals it exactly and the remaining ICMS
                                    // comes out as 0.00 rather than a fraction of a cent.
                                    impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2);
                                }
                                // The rounded deferral goes to vICMSDif and the unrounded one is
                                // kept apart, e.g. 180.00 × 33.33% = 59.994 gives 59.99 and
                                // 59.994.
                                impostoIcms.valorICMSDiferimento = BigDecimalUtil.getRoundedDouble(((impostoIcms.valorICMSOperacao) * impostoIcms.percDiferimento) / 100, 2);
                                impostoIcms.valorIcmsDiferimentoSemArred = (impostoIcms.valorICMSOperacao * impostoIcms.percDiferimento) / 100;
                            }

                        }
                    } finally {
                        JdbcUtils.closeResultSet(rset);
                    }
                }

                // O ICMS Diferido só existe se o valor da operação for maior
                // que o valor atual do ICMS.
                if (BigDecimal.valueOf(impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento).compareTo(BigDecimal.valueOf(impostoIcms.valor)) != 0)
                    impostoIcms.valor = impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento;
            }

            addIcms(icms, impostoIcms, cst);
        }
        return icms;
    }

    /**
     * Adiciona no grupo ICMS tags referentes a ICMS com reducao de base e ST.
     * Calcula somas para totais do XML
     *
     * @throws Exception
     */
    private Element addIcmsComReducaoBaseSt(final int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
        Element icms = gerarIcmsOrigemCst(cst);

        // Tags are appended in the order the ICMS group lists them, so moving a call reorders the
        // XML.
        XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);

        XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));
        addIcms(icms, impostoIcms, cst);
        XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
        addPMVAST(this.modeloBaseSt, impostoSt, icms);

        double percAux = impostoSt.getPercentBaseReduzida();
        // pRedBCST is written only for a positive reduction.
        if (percAux > 0.0) {
            XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
        }

        XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));

        XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

        // The ST value written and summed is the one taken from the note's item, not the one the
        // object came in with.
        impostoSt.valor = getValorSTDoItemDaNota(impostoSt);

        XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));

        addValoresStFcpInterno(icms, impostoSt);

        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;
        totaisItem.valorTotalTributos += impostoSt.valor;
        return icms;
    }

    private void addIcms(final Element icms, final ImpostoItem impostoIcms, final int cst) throws Exception {
        double baseRed = impostoIcms.baseReduzida;
        double valor = impostoIcms.valor;

        // Mesmo que os calculos aqui nao refletam a tributacao, se o item tem
        // suframa nao aplicar ICMS
        if (infTmpXmlNFe.temSuframaNoItem) {
            // Only the local copies are zeroed. pICMS still carries the item's rate and the item
            // object keeps its values.
            baseRed = 0;
            valor = 0;
        }
        XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));

        // Se tem valor diferido, informa os valores do diferimento
        if (impostoIcms.valorICMSDiferimento > 0 && ehVersaoNFe3) {
            XMLUtils.addContentElement(icms, "vICMSOp", dfValor2_en.format(impostoIcms.valorICMSOperacao));
            XMLUtils.addContentElement(icms, "pDif", dfValor4_en.format(impostoIcms.percDiferimento));
            XMLUtils.addContentElement(icms, "vICMSDif", dfValor2_en.format(impostoIcms.valorICMSDiferimento));
        }
        if (paramValidIcmsComDifIcmsDif) {
            if (Math.abs(impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento) != Math.abs(impostoIcms.valor)) {
				impostoIcms.valor = impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento;
			}
        }

        // Expected ICMS is base times rate rounded through the 2-decimal format, e.g. 1000.00 ×
        // 18% gives 180.00. A stored 180.02 or 179.98 is within the 0.02 tolerance and becomes
        // 180.00; 180.03 is kept.
        double valorICMSAjustado = Double.parseDouble(dfValor2_en.format(baseRed * impostoIcms.aliquota / 100));

        double diffValorICMSAjustado = valor - valorICMSAjustado;

        if (paramValidCalcIcmsNfe && diffValorICMSAjustado <= 0.02 && diffValorICMSAjustado >= -0.02) {
			valor = valorICMSAjustado;
		}

        addValoresIcmsFcpInterno(icms, impostoIcms, cst);

        // This method writes no vBC or vICMS tags; callers that need them add them themselves.
        totaisItens.acumBaseIcms += baseRed;
        totaisItens.acumVlrIcms += valor;
        totaisItem.valorTotalTributos += valor;
    }

    /**
     * Adiciona no grupo ICMS tags referentes a outras tributações. Calcula
     * somas para totais do XML
     *
     * @throws Exception
     */
    private Element addIcmsOutros(final int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
        Element icms = gerarIcmsOrigemCst(cst);

        XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);

        double percBaseReduzida = impostoIcms.getPercentBaseReduzida();
        double baseRed = impostoIcms.baseReduzida;
        double valor = impostoIcms.valor;

        // Mesmo que os calculos aqui nao refletam a tributacao, se o item tem
        // suframa nao aplicar ICMS
        if (infTmpXmlNFe.temSuframaNoItem) {
            baseRed = 0;
            valor = 0;
        }

        // Totals use the values after the SUFRAMA zeroing, so they match the vBC and vICMS written
        // below.
        totaisItens.acumBaseIcms += baseRed;
        totaisItens.acumVlrIcms += valor;
        totaisItem.valorTotalTributos += valor;

        XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
        if (percBaseReduzida > 0.0) {
            XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
        }
        XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));
        XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));

        addValoresIcmsFcpInterno(icms, impostoIcms, cst);

        // Na NFCe, as tags de ST so sao informadas quando ha valor de ICMS ST
        if (!this.ehNFCe || impostoSt.valor != 0) {
            XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
            addPMVAST(this.modeloBaseSt, impostoSt, icms);
            double percAux = impostoSt.getPercentBaseReduzida();
            if (percAux > 0.0) {
                XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
            }

            XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
            XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));
            impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
            XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));

            addValoresStFcpInterno(icms, impostoSt);
        }

        // This runs even when the NFC-e skipped the ST tags. The value is then 0 but the ST base
        // is still added.
        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;

        totaisItem.valorTotalTributos += impostoSt.valor;

        return icms;
    }

    /**
     * Adiciona no grupo ICMS as tags de ST de um item nao tributado.
     * Calcula somas para totais do XML
     *
     * @throws Exception
     */
    private Element addIcmsNaoTributadoComSt(final int cst) throws SQLException, Exception {
        Element icms = gerarIcmsOrigemCst(cst);

        // Obtem os dados de ICMS ST do proprio item da nota
        ImpostoItem impostoSt = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 2);

        // A missing ST record still produces the full set of ST tags.
        if (impostoSt == null) {
            impostoSt = new ImpostoItem();
        }

        XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
        addPMVAST(this.modeloBaseSt, impostoSt, icms);
        double percentualReducao = impostoSt.getPercentBaseReduzida();
        if (percentualReducao > 0.0) {
			XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percentualReducao));
		}
        XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
        XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));
        impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
        XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
        addValoresStFcpInterno(icms, impostoSt);

        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;

        totaisItem.valorTotalTributos += impostoSt.valor;
        return icms;
    }

    /**
     * Adiciona no grupo ICMS tag de vBCSTRet, pST, vICMSSubstituto e
     * vICMSSTRet.
     *
     * @throws Exception
     *
     */
    private Element addIcmsStDecretoPe(final int codTributacao, final ImpostoItem impostoSt) throws Exception {
        Element icms = gerarIcmsOrigemCst(codTributacao);
        // Retained base and values come from the grouped item, and only the rate from the ST tax.
        XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(this.iteAgrupada.getBigDecimal("BASESUBSTIT")));
        XMLUtils.addContentElement(icms, "pST", dfValor4_en.format(impostoSt.aliquota));
        XMLUtils.addContentElement(icms, "vICMSSubstituto", dfValor2_en.format(this.iteAgrupada.getBigDecimal("VLRICMS")));
        XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(this.iteAgrupada.getBigDecimal("VLRSUBST")));

        // Zerando os campos do ICMS efetivo
        XMLUtils.addContentElement(icms, "pRedBCEfet", dfValor2_en.format(0L));
        XMLUtils.addContentElement(icms, "vBCEfet", dfValor2_en.format(0L));
        XMLUtils.addContentElement(icms, "pICMSEfet", dfValor2_en.format(0L));
        XMLUtils.addContentElement(icms, "vICMSEfet", dfValor2_en.format(0L));
        return icms;
    }

    /**
     * Adiciona no grupo ICMS tag de vBCSTRet, pST, vICMSSubstituto e
     * vICMSSTRet.
     *
     * @throws Exception
     *
     */
    private Element addIcmsCobrancaAnteriorPorSt(final int cst, final ImpostoItem impostoSt) throws Exception {
        Element icms = gerarIcmsOrigemCst(cst);
        // Missing prior ST base or value count as zero.
        BigDecimal vbcst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASESUBSTITANT"));
        BigDecimal vicmsst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRSUBSTANT"));
        boolean usaVlrSTZeradoParaConsFinal = false;
        // Final consumer with the company flag "N" zeroes base, value, pST and the substitute
        // ICMS.
        if ("1".equals(getIndConsumidorFinal()) && "N".equals(this.empresaVO.asString("EmpresaFinanceiro.NFESTANTCONSFINAL"))) {
            usaVlrSTZeradoParaConsFinal = true;
            vbcst = BigDecimal.ZERO;
            vicmsst = BigDecimal.ZERO;
        }

        XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(vbcst));

        // pST and vICMSSubstituto are written only from version 600 on. Older versions get just
        // base and value.
        if (versaoNFe >= 600) {
            XMLUtils.addContentElement(icms, "pST", calculaPercentualpSTAnt(vicmsst, vbcst, usaVlrSTZeradoParaConsFinal));
            BigDecimal vlrIcmsSubstituto = usaVlrSTZeradoParaConsFinal ? BigDecimal.ZERO : BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));
            XMLUtils.addContentElement(icms, "vICMSSubstituto", dfValor2_en.format(vlrIcmsSubstituto));

            // For CST 60 with the parameter on, the retained value is net of the substitute ICMS,
            // e.g. 50.00 − 30.00 = 20.00. It is used only when that difference is not negative.
            if (cst == 60 && vicmsst.compareTo(vlrIcmsSubstituto) >= 0 && this.paramICMSSTRETLIQ060) {
                XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst.subtract(vlrIcmsSubstituto)));
            } else {
                XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst));
            }
        } else {
            XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst));
        }

        addValoresStFcpInternoAnterior(icms);

        addValoresIcmsEfetivo(icms);

        return icms;
    }

    private String calculaPercentualpSTAnt(final BigDecimal vIcmsSTAnt, final BigDecimal vBcSTAnt, final boolean usaVlrZeradoConsFinal) {
        BigDecimal vlrIcmsAnt = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));
        BigDecimal aliqStFcpStAnt = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("ALIQSTFCPSTANT"));
        BigDecimal vIcmsAndSTAnt = vIcmsSTAnt.add(vlrIcmsAnt);

        BigDecimal pST;

        // Priority: zero for final consumer, then the stored ST FCP rate, then the computed rate,
        // else zero.
        if (usaVlrZeradoConsFinal) {
            pST = BigDecimal.ZERO;
        } else if (aliqStFcpStAnt.doubleValue() > 0) {
            // Se tiver ALIQSTFCPST, já utilizamos essa aliquota
            pST = aliqStFcpStAnt;
        } else if (vBcSTAnt.doubleValue() > 0) {
            // Se não tiver ALIQSTFCPST, mas a BCSUBST já vem informado, então
            // calculamos
            // Calculando o Aliquota Presumida
            BigDecimal percST = BigDecimalUtil.getRounded(vIcmsAndSTAnt.divide(vBcSTAnt, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 4);

            // Quando a aliquota encontrada no momento de emissão do
            // XML cair na seguinte regra substiuir a ALIQUOTA pela valor
            // arredondado
            if (percST.subtract(BigDecimalUtil.getRounded(percST, 0)).abs().compareTo(BigDecimalUtil.valueOf(0.2)) <= 0) {
                percST = BigDecimalUtil.getRounded(percST, 0);
            }

            pST = percST;
        } else {
            pST = BigDecimal.ZERO;
        }

        return dfValor4_en.format(pST);
    }

    /**
     * Cria o elemento ICMS do CST informado, com as tags de origem e CST
     *
     * @throws Exception
     */
    private Element gerarIcmsOrigemCst(final int cst) throws Exception {
        return gerarIcmsOrigemCst(cst, null);
    }

    /**
     * Cria o elemento ICMS com o sufixo informado (ou o CST, se nao houver),
     * com as tags de origem e CST
     *
     * @throws Exception
     */
    private Element gerarIcmsOrigemCst(final int cst, final String cstTag) throws Exception {
        // Tag name is ICMS plus the two-digit CST, e.g. 0 gives ICMS00, unless a suffix is passed.
        // The CST tag always holds the two-digit code.
        Element icms = new Element("ICMS" + (cstTag == null ? StringUtils.stringZero(Integer.valueOf(cst), 2) : cstTag));
        String origemProduto = infTmpXmlNFe.origProd;
        XMLUtils.addContentElement(icms, "Orig", origemProduto);
        XMLUtils.addContentElement(icms, "CST", StringUtils.stringZero(Integer.valueOf(cst), 2));
        return icms;
    }

    private boolean ehIcmsCombustivel(final int cst) {
        // CODANP must be positive before the set lookup, and all conditions must hold.
        return (this.versaoNFe >= 600 && cst == 60 && !this.ehNFCe && this.paramDistribuidorCombustiveis && this.produtoVO.asInt("CODANP") > 0
                && this.paramCodAnpCombustiveisRepasseInterestadual.contains(this.produtoVO.asInt("CODANP")));
    }

}
