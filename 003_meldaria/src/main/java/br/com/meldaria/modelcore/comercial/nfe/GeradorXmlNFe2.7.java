package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Builds the NF-e XML. Covers, among others, the total, tax-retention,
 * billing (cobranca) and payment (pagamento) sections, plus the accumulation
 * of item totals.
 */
public class GeradorXmlNFe2
{

    /**
     * Accumulator for the PIS and COFINS sums produced by getTotalPIS_COFINS.
     */
    private static class TotalPIS_COFINS
    {
        double PIS;
        double COFINS;
    }

    private class DadosPagamentoNFCe
    {
        String tipoPagto;
        String tipoIntegracao;
        String indiceBandeiraCartao;
        String numeroAutorizacaoCartao;
        String cnpj;
        double vlrDesdob;
        boolean ehPagamentoCartao;
    }
    
    private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlNFe2.DS_POINT);

    private boolean paramSomaImpRetVlrNota;
    private boolean paramDestacaImpNaoRetNfeMista;
    private NativeSql queTitulosDaNota;
    private ResultSet rsetTGFCAB;
    private DynamicVO empresaVO;
    private boolean confirmouDescontoGrandesCargas;
    private boolean temValorLiquidoItemNfe;
    private TotaisItens totaisItens;
    private boolean ehVersaoNFe3 = false;
    private boolean paramUsaDtEntSaiServ;
    private boolean ehNFCe = false;
    private int versaoNFe;
    private double valorTotalNota;
    private InMemoryDataSet<ImpostoItem> tgfDinMemDS;
    private ImpostosRetidos impostosRetidos;
    private ImpostosNaoRetidos impostosNaoRetidos;
    private boolean paramEscondeDetFatura;
    private DynamicVO tipoOperacaoVO;
    
    /**
     * A list of rows that is filtered with a Criteria and folded with an Operation.
     */
    private static class InMemoryDataSet<T>
    {
        interface Criteria<T>
        {
            boolean aceptRow(T row);
        }

        interface Operation<T>
        {
            boolean doOperation(T row);

            Object getResult();
        }

        Collection<T> rows = new ArrayList<T>();

        @SuppressWarnings("unused")
        public void add(T objt)
        {
            rows.add(objt);
        }
        
        @SuppressWarnings("unused")
        public void clear(){
        	rows.clear();
        }

        public Object select(Criteria<T> criteria, Operation<T> operation)
        {
            Iterator<T> ite = rows.iterator();
            while (ite.hasNext()) {
                T row = ite.next();
                // A null criteria accepts every row. The scan stops at the first row whose
                // operation returns false, and the result gathered so far is still returned.
                if ((criteria == null || criteria.aceptRow(row)) && !operation.doOperation(row)) {
                    break;
                }
            }
            return operation.getResult();
        }
    }

    
    private void addTotalTo(Element infNfe) throws Exception
    {
        Element total = new Element("total");
        addIcmsTotalTo(total);
        addIssqnTotalTo(total);
        // retTrib is considered only when one of these parameters is on. Even then, it is added
        // only if impostosRetidos reports a tax.
        if (paramSomaImpRetVlrNota || paramDestacaImpNaoRetNfeMista) {
            addRetTribTo(total);
        }
        infNfe.addContent(total);
    }

    private void addRetTribTo(Element total) throws Exception
    {
        Element retTrib = new Element("retTrib");
        if (impostosRetidos.isImposto()) {
            if (impostosRetidos.totPis > 0) {
                XMLUtils.addContentElement(retTrib, "vRetPIS", dfValor2_en.format(impostosRetidos.totPis));
            }
            if (impostosRetidos.totCofins > 0) {
                XMLUtils.addContentElement(retTrib, "vRetCOFINS", dfValor2_en.format(impostosRetidos.totCofins));
            }
            if (impostosRetidos.totCsll > 0) {
                XMLUtils.addContentElement(retTrib, "vRetCSLL", dfValor2_en.format(impostosRetidos.totCsll));
            }
            if (impostosRetidos.totBaseIrf > 0) {
                XMLUtils.addContentElement(retTrib, "vBCIRRF", dfValor2_en.format(impostosRetidos.totBaseIrf));
            }
            if (impostosRetidos.totIrf > 0) {
                XMLUtils.addContentElement(retTrib, "vIRRF", dfValor2_en.format(impostosRetidos.totIrf));
            }
            if (impostosRetidos.totBaseInss > 0) {
                XMLUtils.addContentElement(retTrib, "vBCRetPrev", dfValor2_en.format(impostosRetidos.totBaseInss));
            }
            if (impostosRetidos.totInss > 0) {
                XMLUtils.addContentElement(retTrib, "vRetPrev", dfValor2_en.format(impostosRetidos.totInss));
            }
            total.addContent(retTrib);
        }
    }

    private void addIssqnTotalTo(Element parentEl) throws Exception
    {
        // Se não houver servico, não gerar tag ISSQN.
        if (!totaisItens.temServico) {
            return;
        }

        Element issqnTot = new Element("ISSQNtot");
        double vlrServ = 0.0D;
        if (confirmouDescontoGrandesCargas) {
            vlrServ = totaisItens.servicos;
        } else if (temValorLiquidoItemNfe) {
            // The net service value also subtracts the header service discount. For example,
            // servicos 100, descontosServ 10 and VLRDESCSERV 5 give vServ 85. The other two
            // branches send the gross value.
            vlrServ = totaisItens.servicos - totaisItens.descontosServ - rsetTGFCAB.getDouble("VLRDESCSERV");
        } else {
            vlrServ = totaisItens.servicos;
        }

        // A zero or negative service value leaves vServ out.
        if (vlrServ > 0) {
            XMLUtils.addContentElement(issqnTot, "vServ", dfValor2_en.format(vlrServ));
        }

        if (rsetTGFCAB.getDouble("BASEISS") > 0) {
            XMLUtils.addContentElement(issqnTot, "vBC", dfValor2_en.format(rsetTGFCAB.getDouble("BASEISS")));
        }
        if (impostosNaoRetidos.totIss > 0) {
            XMLUtils.addContentElement(issqnTot, "vISS", dfValor2_en.format(impostosNaoRetidos.totIss));
        }

        // Sums PIS/COFINS over all items (seqItem 0), but only for service rows.
        TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0, true);
        if (totalPIS_COFINS.PIS > 0) {
            XMLUtils.addContentElement(issqnTot, "vPIS", dfValor2_en.format(totalPIS_COFINS.PIS));
        }
        if (totalPIS_COFINS.COFINS > 0) {
            XMLUtils.addContentElement(issqnTot, "vCOFINS", dfValor2_en.format(totalPIS_COFINS.COFINS));
        }

        if (ehVersaoNFe3) {
            // dCompet: data que ocorreu o fato gerador do ISSQN
            if (paramUsaDtEntSaiServ && rsetTGFCAB.getTimestamp("DTENTSAI") != null) {
                XMLUtils.addContentElement(issqnTot, "dCompet", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTENTSAI")));
            }
            else {
                XMLUtils.addContentElement(issqnTot, "dCompet", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTNEG")));
            }

            if (impostosRetidos.totIss > 0) {
                XMLUtils.addContentElement(issqnTot, "vISSRet", dfValor2_en.format(impostosRetidos.totIss));
            }

            String regEspTribISS = empresaVO.asString("EmpresaFinanceiro.REGIMEESPTRIBISS");
            if (regEspTribISS != null && "1-2-3-4-5-6".indexOf(regEspTribISS) > -1) {
                XMLUtils.addContentElement(issqnTot, "cRegTrib", regEspTribISS);
            }
        }

        parentEl.addContent(issqnTot);
    }

    private boolean tgfiteTemVlrJuros = false;
    private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
    private DynamicVO produtoVO;
    private int tipoImpItensNota;

    private void atualizaTotaisItens() throws Exception
    {
        String usoProd = iteAgrupada.getString("USOPROD");
        int seq = iteAgrupada.getInt("SEQUENCIA");

        // An item is left out of the note totals when tipoImpItensNota is 0 and usage is "D", or
        // when tipoImpItensNota is 2 and the item is a kit.
        if (tipoImpItensNota != 0 || !"D".equals(usoProd)) {
            if (tipoImpItensNota != 2 || !ehKit(seq)) {
                //Totalizadores da nota
                totaisItens.produtos += iteAgrupada.getDouble("VLRTOT");

                // Only positive product discounts are accumulated. Service discounts, below, are
                // added as they come.
                if (iteAgrupada.getDouble("VLRDESC") > 0) {
                    totaisItens.descontos += iteAgrupada.getDouble("VLRDESC");
                }

                if (tgfiteTemVlrJuros) {
                    totaisItens.juros += iteAgrupada.getDouble("VLRJUROS");
                }

                // Weight is the negotiated quantity times the product's unit weight, so 3 units at
                // 1.5 gives 4.5. produtoVO must belong to the current item.
                totaisItens.pesoBruto += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
                totaisItens.pesoLiquido += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
            }
        }
        // Service items are totalled here even when they were also added to produtos above. The
        // kit exclusion for tipoImpItensNota 2 applies here too.
        if ("S".equals(usoProd)) {
            if (tipoImpItensNota != 2 || !ehKit(seq)) {
                totaisItens.servicos += iteAgrupada.getDouble("VLRTOT");
                totaisItens.descontosServ += iteAgrupada.getDouble("VLRDESC");
            }
        }
    }

    private void addDadosCobranca(Element infNfe) throws Exception
    {
        ResultSet rsetTitulosDaNota = null;
        try {
            // NFC-e never gets a cobr group.
            if (!ehNFCe) {
                abreQueryTitulosDaNota(rsetTGFCAB.getBigDecimal("NUNOTA"), ehNFCe);
                queTitulosDaNota.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
                rsetTitulosDaNota = queTitulosDaNota.executeQuery();
                if (rsetTitulosDaNota.next()) {
                    Element cobranca = new Element("cobr");
                    Element fatura = new Element("fat");
                    XMLUtils.addContentElement(fatura, "nFat", rsetTGFCAB.getString("NUMNOTA"));

                    if (paramDestacaImpNaoRetNfeMista) {
                        // For a mixed note, vOrig is rebuilt from the item totals. For example,
                        // produtos 200 plus servicos 50, minus descontos 20 and descontosServ 5,
                        // gives 225.
                        double vOrig = totaisItens.produtos + totaisItens.servicos - totaisItens.descontos - totaisItens.descontosServ;
                        XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(vOrig));
                    } else {
                        XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
                    }

                    double vDesc = 0;
                    if (vDesc > 0) {
                        XMLUtils.addContentElement(fatura, "vDesc", dfValor2_en.format(vDesc));
                    }
                    XMLUtils.addContentElement(fatura, "vLiq", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
                    
                    cobranca.addContent(fatura);

                    // tag duplicata: abaixo da versão 600 se o detalhe da fatura não for escondido; a partir dela só para tipo de pagamento 14
                    if (((versaoNFe < 600 && !paramEscondeDetFatura) || (versaoNFe >= 600 && "14".equals(rsetTitulosDaNota.getString("TPAGNFCE"))))) {
                        int parcela = 0;

                        // The first title row was already consumed by the next() call that opened
                        // the cobr group. A do-while keeps it, where a plain while loop would drop
                        // the first installment.
                        do {
                            Element duplicata = new Element("dup");
                            // The installment counter is pre-incremented, so numbering starts at
                            // 01. Each installment is the note number and the counter joined by a
                            // hyphen.
                            XMLUtils.addContentElement(duplicata, "nDup", StringUtils.stringZero(Integer.valueOf(rsetTGFCAB.getInt("NUMNOTA")), 9) + "-" + StringUtils.stringZero(Integer.valueOf(++parcela), 2));
                            XMLUtils.addContentElement(duplicata, "dVenc", yyyyMMddHifenFormat.format(rsetTitulosDaNota.getTimestamp("DTVENC")));
                            XMLUtils.addContentElement(duplicata, "vDup", dfValor2_en.format(rsetTitulosDaNota.getDouble("VLRDESDOB")));
    
                            cobranca.addContent(duplicata);
                        } while (rsetTitulosDaNota.next());
                    }
                    infNfe.addContent(cobranca);
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rsetTitulosDaNota);

        }
    }

    private void addDadosPagamento(Element infNfe) throws Exception
    {
        ResultSet rsetTitulosDaNota = null;
        try {
            // NFC-e always gets payment data. Model 55 gets it only from version 600.
            if (ehNFCe || (tipoOperacaoVO.asInt("CODMODDOC") == 55 && versaoNFe >= 600)) {
                abreQueryTitulosDaNota(rsetTGFCAB.getBigDecimal("NUNOTA"), ehNFCe);
                queTitulosDaNota.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
                rsetTitulosDaNota = queTitulosDaNota.executeQuery();
                if (rsetTitulosDaNota.next()) {
                    Element pag = null;
                    
                    // Same reason for do-while as in cobranca: the first row is already
                    // positioned.
                    do {
                        // A title without TPAGNFCE is sent as payment type "99".
                        String tipoPagto = rsetTitulosDaNota.getString("TPAGNFCE") != null ? 
                                        StringUtils.stringZero(rsetTitulosDaNota.getString("TPAGNFCE"), 2) : "99";

                        String indiceBandeiraCartao = rsetTitulosDaNota.getString("FISCAL") != null ?
                            NFeUtils.indiceBandeiraCartao(rsetTitulosDaNota.getString("FISCAL").toUpperCase()) : null;
                        
                        // The authorization number is taken only from a 43-character CODCARTAO and
                        // is its characters 10 to 19. Any other length gives null.
                        String numeroAutorizacaoCartao = (rsetTitulosDaNota.getString("CODCARTAO") != null && rsetTitulosDaNota.getString("CODCARTAO").length() == 43) ?
                            rsetTitulosDaNota.getString("CODCARTAO").substring(10, 20) : null;
                        
                        // Only types 03 and 04 count as card payments. Non-card titles keep an
                        // empty tipoIntegracao.
                        boolean ehPagamentoCartao = "03".equals(tipoPagto) || "04".equals(tipoPagto);
                        
                        String tipoIntegracao = "";

                        if (ehPagamentoCartao) {
                            // Integration "1" needs a TEF partner, a CNPJ/CPF, a known card brand
                            // and an authorization number all present. Missing any one of them
                            // falls back to "2".
                            if (rsetTitulosDaNota.getDouble("CODPARCTEF") > 0 && rsetTitulosDaNota.getString("CGC_CPF") != null
                                  && indiceBandeiraCartao != null && numeroAutorizacaoCartao != null) {
                                tipoIntegracao = "1";
                            } else {
                                tipoIntegracao = "2";
                            }
                        }
                        
                        DadosPagamentoNFCe dadosPagamentoNFCe = new DadosPagamentoNFCe();
                        dadosPagamentoNFCe.tipoPagto = tipoPagto;
                        dadosPagamentoNFCe.tipoIntegracao = tipoIntegracao;
                        dadosPagamentoNFCe.indiceBandeiraCartao = indiceBandeiraCartao;
                        dadosPagamentoNFCe.numeroAutorizacaoCartao = numeroAutorizacaoCartao;
                        dadosPagamentoNFCe.cnpj = rsetTitulosDaNota.getString("CGC_CPF");
                        dadosPagamentoNFCe.vlrDesdob = rsetTitulosDaNota.getDouble("VLRDESDOB");
                        dadosPagamentoNFCe.ehPagamentoCartao = ehPagamentoCartao;
                        
                        // From version 600, every title becomes a detPag inside a single pag,
                        // which is added after the loop. Below 600, each title gets its own pag,
                        // added straight to infNfe.
                        if (versaoNFe >= 600) { // Grupo pagamento mudou para versao 6 ou superior.
                            if (pag == null) {
                                pag = new Element("pag");
                            }
                            Element detPagEl = new Element("detPag");
                            addInformacoesPagamento(detPagEl, dadosPagamentoNFCe);
                            pag.addContent(detPagEl);
                        } else {
                            Element pagEl = new Element("pag");
                            addInformacoesPagamento(pagEl, dadosPagamentoNFCe);
                            infNfe.addContent(pagEl);
                        }

                    } while (rsetTitulosDaNota.next());
                    
                    if (pag != null) {
                        infNfe.addContent(pag);
                    }
                    
                } else if (versaoNFe >= 600) { 
                    // Para versoes novas (6 ou superior) mesmo nao encontrando dados sobre os pagamentos , ainda assim, o grupo pagamento sera obrigatorio. 
                    // Dessa forma sera inserido o grupo e o codigo 90 - Sem Pagamento ja que nao foi encontrado uma forma de pagamento.
    
                    Element pag = new Element("pag");
                    Element detPagEl = new Element("detPag");
                    XMLUtils.addContentElement(detPagEl, "tPag", "90");
                    // With no titles, the whole note value is declared under the no-payment code.
                    XMLUtils.addContentElement(detPagEl, "vPag", dfValor2_en.format(valorTotalNota));
                    pag.addContent(detPagEl);
                    infNfe.addContent(pag);
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rsetTitulosDaNota);

        }
    }

    private TotalPIS_COFINS getTotalPIS_COFINS(int seqItem)
    {
        return getTotalPIS_COFINS(seqItem, false);
    }

    // Soma PIS (6) e COFINS (7) sem incidencia definida, filtrando por item e por servico/produto, exceto CST 4, 6, 7, 8 e 9
    private TotalPIS_COFINS getTotalPIS_COFINS(int seqItem, boolean ehServico)
    {
        return (TotalPIS_COFINS) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
            @Override
            public boolean aceptRow(ImpostoItem row)
            {
                // A seqItem of 0 takes every item. A null usoProduto counts as non-service, so
                // each row falls on exactly one side of the ehServico split. Only PIS (6) and
                // COFINS (7) rows with codIncidencia -1 pass.
                boolean acept = (seqItem == 0 || row.sequenciaItem == seqItem)
                        && (ehServico && "S".equals(row.usoProduto)
                                || !ehServico && (row.usoProduto == null || !"S".equals(row.usoProduto)))
                        && row.codIncidencia == -1 && (row.codigoImposto == 6 || row.codigoImposto == 7);
                // The CST is wrapped in dots before the lookup so that only whole codes match. CST
                // 4 becomes ".4." and is rejected, while CST 49 becomes ".49.", is not found, and
                // is accepted.
                if (acept && ".4.6.7.8.9.".indexOf("." + String.valueOf(row.CST) + ".") == -1) {
                    return true;
                }
                return false;
            }
        }, new InMemoryDataSet.Operation<ImpostoItem>() {
            TotalPIS_COFINS total = new TotalPIS_COFINS();

            @Override
            public boolean doOperation(ImpostoItem row)
            {
                if (row.codigoImposto == 6) {
                    total.PIS += row.valor;
                } else {
                    total.COFINS += row.valor;
                }
                // Always returns true, so select visits every accepted row.
                return true;
            }

            @Override
            public Object getResult()
            {
                return total;
            }
        });
    }
}
