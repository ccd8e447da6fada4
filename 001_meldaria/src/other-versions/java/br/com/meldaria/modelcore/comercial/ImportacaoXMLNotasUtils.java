/*
 * Works out defaults for importing an NF-e XML document. It finds the operation type (TOP) and the
 * buyer, plus cost center, nature, project, buyer and negotiation type settings, taken either from
 * an import-model note header or from purchase orders named in each item's xPed. A model is chosen
 * by an explicit model number, else a ModeloImportacaoXML row whose CODNATOP pattern matches the
 * XML natOp, else the company's default model (PADRAO = 'S'); its NUNOTA is read as a
 * CabecalhoNota. Both main methods have overloads that pack company, partner and XML into
 * DadosModeloImportacao. Partner lookups by CPF/CNPJ and finNFe-to-letter mappings complete the
 * class.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ImportacaoXMLNotasUtils {
    /**
     * Match modes stored in PESQCODNATOP: T builds the pattern '%' + CODNATOP (natOp ends with the
     * code), B builds CODNATOP + '%' (natOp starts with it), C wraps it in '%' on both sides; any
     * other value needs a case-insensitive exact match.
     */
    private static final String TERMINATING_WITH = "T";
    private static final String BEGINNING_WITH = "B";
    private static final String CONTAINING = "C";


    public static Map<String, BigDecimal> buscarTopCompradorImportacao(Element info, BigDecimal codEmp, BigDecimal codParc, EntityFacade dwfEntityFacade) throws Exception {
        DadosModeloImportacao dadosModeloImp = new DadosModeloImportacao().appendCodEmp(codEmp).appendCodParc(codParc).appendElemInfo(info);
        return buscarTopCompradorImportacao(dadosModeloImp);
    }

    /**
     * Returns a map with keys CODTIPOPER and CODVEND, or null when finNFe is 4 ("D"). Parameter
     * com.top.importacao.xml picks the source: 0 uses the model only, 1 uses xPed orders only, 2
     * uses orders and falls back to the model. Any other value leaves CODTIPOPER null unless a
     * model number was passed in explicitly.
     */
    public static Map<String, BigDecimal> buscarTopCompradorImportacao(DadosModeloImportacao dadosModeloImp) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Element info = dadosModeloImp.getElemInfo();
        BigDecimal codEmp = dadosModeloImp.getCodEmp();
        BigDecimal codParc = dadosModeloImp.getCodParc();

        if ("D".equals(getTipoNFe(info))) {
            return null;
        }

        DynamicVO topVO = null;
        int paramTopImportacaoXML = MGECoreParameter.getParameterAsInt("com.top.importacao.xml");

        Set<BigDecimal> setCodTop = new HashSet<>();
        Set<BigDecimal> setCodComprador = new HashSet<>();
        BigDecimal topModelo = null;

        // An explicit model number is used whatever the parameter value, so it also feeds mode 1
        // as the topModelo that mode 1 never reads.
        if (dadosModeloImp.getNuModeloImportacao() != null) {
            topVO = findTopVOPorNuModeloImportacao(dwfEntityFacade, dadosModeloImp.getNuModeloImportacao());
        } else if (paramTopImportacaoXML == 0 || paramTopImportacaoXML == 2) {
            Element identificadores = XMLUtils.SimpleXPath.selectSingleNode(info, ".//ide");
            String natOP = XMLUtils.SimpleXPath.getNodeText(identificadores, "natOp");
            // Company code is concatenated, while natOp is bound as the ? parameter. Example:
            // PESQCODNATOP 'B' with CODNATOP 'COMPRA' matches natOp 'Compra para revenda', because
            // both sides go through ignorecase.
            String where = "this.CODEMP = " + codEmp + " AND  ignorecase(?) LIKE " + " CASE WHEN this.PESQCODNATOP = '" + TERMINATING_WITH + "' THEN (concatstr('%', ignorecase(this.CODNATOP)))" + " \t WHEN this.PESQCODNATOP = '" + BEGINNING_WITH + "' THEN (concatstr(ignorecase(this.CODNATOP), '%'))" + " \t WHEN this.PESQCODNATOP = '" + CONTAINING + "' THEN (concatstr('%',concatstr(ignorecase(this.CODNATOP), '%')))" + "\t\t ELSE (ignorecase(this.CODNATOP)) END";

            DynamicVO modeloImportacao = null;
            Collection<DynamicVO> modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", where, new Object[]{natOP.replaceAll("'", "")}));

            if (!modelosImportacao.isEmpty()) {
                // Only the first matching model is used; the finder sets no order, so with several
                // matches the choice depends on the query result.
                modeloImportacao = modelosImportacao.iterator().next();
                BigDecimal nunotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
                topVO = findTopVOPorNuModeloImportacao(dwfEntityFacade, nunotaImportacao);
            } else {
                // No natOp pattern matched, so the company's default model is tried; if there is
                // none, topVO stays null.
                modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", "this.CODEMP = " + codEmp + " AND this.PADRAO = 'S'"));
                if (!modelosImportacao.isEmpty()) {
                    modeloImportacao = modelosImportacao.iterator().next();
                    BigDecimal nunotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
                    topVO = findTopVOPorNuModeloImportacao(dwfEntityFacade, nunotaImportacao);
                }
            }
        }

        if (topVO != null) {
            // A TOP that was found but has an empty CODTIPOPER gives zero, not null.
            topModelo = topVO.asBigDecimalOrZero("CODTIPOPER");
        }

        int totalProdutos = 0;

        int totalPedidos = 0;

        if (paramTopImportacaoXML == 1 || paramTopImportacaoXML == 2) {
            // Every det item counts toward totalProdutos, but only items with a usable xPed count
            // toward totalPedidos; mode 1 compares the two later.
            Collection<Element> det = XMLUtils.SimpleXPath.selectNodes(info, ".//det");
            totalProdutos = det.size();
            totalPedidos = 0;

            for (Element itemElement : det) {
                Element prodElement = XMLUtils.SimpleXPath.selectSingleNode(itemElement, ".//prod");

                BigDecimal numPed = BigDecimal.ZERO;

                try {
                    Element xPedElement = XMLUtils.SimpleXPath.selectSingleNode(prodElement, ".//xPed");
                    if (xPedElement != null) {
                        String xPedContent = xPedElement.getText();
                        // Accepts xPed only when removing every character except digits and '-'
                        // leaves it unchanged. For example "4512" passes and "PED4512" is
                        // rejected. A NumberFormatException during conversion leaves numPed at
                        // zero and the item uncounted, because the increment follows the
                        // conversion.
                        if (StringUtils.isNotEmpty(xPedContent) && (xPedContent).equals((((String) xPedContent).replaceAll("[^\\d\\-]", "")))) {
                            numPed = BigDecimalUtil.getValueOrZero(StringUtils.convertToBigDecimal(xPedContent));
                            totalPedidos++;
                        }
                    }
                } catch (NumberFormatException ignored) {
                }

                // Zero, negative or rejected order numbers, and a null partner, skip the lookup,
                // so those items add nothing to either set.
                if (numPed.longValue() > 0L && codParc != null) {
                    // Looks for a released (STATUSNOTA 'L') purchase order (TIPMOV 'O') of this
                    // company and partner whose NUMNOTA equals xPed. Ordering by DTMOV makes the
                    // earliest such order the one used.
                    FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMNOTA = ? AND this.CODEMP = ? AND this.CODPARC = ? AND this.TIPMOV = 'O' AND this.STATUSNOTA = 'L' ", new Object[]{numPed, codEmp, codParc});
                    finder.setOrderBy(" this.DTMOV ");

                    Iterator<DynamicVO> iteNota = dwfEntityFacade.findByDynamicFinderAsVO(finder).iterator();
                    if (iteNota.hasNext()) {
                        DynamicVO cabVO = iteNota.next();
                        DynamicVO tipOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

                        // Stops at the first order whose destination TOP differs from one already
                        // collected. Example: item 1 gives TOP 100 and item 2 gives TOP 200,
                        // leaving the set {100, 0}; because it holds more than one value, no TOP
                        // is chosen, and the buyers are cleared.
                        if (!setCodTop.contains(tipOperacaoVO.asBigDecimalOrZero("CODTIPOPERDESTINO")) && setCodTop.size() > 0) {
                            setCodComprador.clear();
                            setCodTop.add(BigDecimal.ZERO);
                            break;
                        }

                        setCodComprador.add(cabVO.asBigDecimalOrZero("CODVEND"));
                        setCodTop.add(tipOperacaoVO.asBigDecimalOrZero("CODTIPOPERDESTINO"));
                    } else {
                        // An order that is not found clears the buyers and adds zero. The loop
                        // goes on, but since the set now holds zero, any later order with a
                        // nonzero TOP takes the mismatch branch and breaks.
                        setCodComprador.clear();
                        setCodTop.add(BigDecimal.ZERO);
                    }
                }
            }
        }

        Map<String, BigDecimal> mapTopComprador = new HashMap<>();
        BigDecimal codTipOper = topModelo;
        if (paramTopImportacaoXML == 1 || paramTopImportacaoXML == 2) {
            // Mode 1 needs every item to carry a usable xPed. For example, 3 items with 2 usable
            // xPed values give zero here, which then becomes null.
            if (paramTopImportacaoXML == 1 && totalProdutos != totalPedidos) {
                codTipOper = BigDecimal.ZERO;
            } else {
                // A TOP is taken only when exactly one distinct value was collected; an empty set
                // or several values yield zero.
                codTipOper = BigDecimalUtil.getValueOrZero(setCodTop.size() == 1 ? setCodTop.iterator().next() : null);
            }

            // Zero, whether from a missing TOP or the zero marker, falls back to the model TOP in
            // mode 2 and becomes null in mode 1.
            if (codTipOper.intValue() == 0) {
                if (paramTopImportacaoXML == 2) {
                    codTipOper = topModelo;
                } else {
                    codTipOper = null;
                }
            }
        }
        mapTopComprador.put("CODTIPOPER", codTipOper);
        // A buyer is returned only when exactly one distinct CODVEND was collected; in mode 0 the
        // set stays empty, so this is always null.
        mapTopComprador.put("CODVEND", setCodComprador.size() == 1 ? setCodComprador.iterator().next() : null);

        return mapTopComprador;
    }

    /**
     * Loads the model note header by primary key, then its TipoOperacao by CODTIPOPER. Any
     * exception in either step, such as next() on an empty result, is swallowed and null is
     * returned, so callers just see no TOP.
     */
    private static DynamicVO findTopVOPorNuModeloImportacao(EntityFacade dwfEntityFacade, BigDecimal nunotaImportacao) {
        DynamicVO topVO = null;
        try {
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunotaImportacao});

            Collection<DynamicVO> tiposOperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{cabVO.asBigDecimal("CODTIPOPER")}));
            topVO = tiposOperacaoVO.iterator().next();
        } catch (Exception ex) {
        }
        return topVO;
    }

    public static Map<ConfiguracaoDocumento, PrioridadeConfiguracaoDocumentoHelper> buscarConfiguracaoNotaImportacao(Element info, BigDecimal codEmp, BigDecimal codParc, EntityFacade dwfEntityFacade, Boolean encontrarPedidoPorModelo, Boolean encontrarPedidoPorXped) throws Exception {
        DadosModeloImportacao dadosModelo = new DadosModeloImportacao().appendCodEmp(codEmp).appendCodParc(codParc).appendElemInfo(info);
        return buscarConfiguracaoNotaImportacao(dadosModelo, encontrarPedidoPorModelo, encontrarPedidoPorXped);
    }

    /**
     * Always returns both MODELO and XPED entries; each helper may hold no values when its source
     * is disabled or nothing was found. The two flags decide which sources are filled.
     */
    public static Map<ConfiguracaoDocumento, PrioridadeConfiguracaoDocumentoHelper> buscarConfiguracaoNotaImportacao(DadosModeloImportacao dadosModelo, Boolean encontrarPedidoPorModelo, Boolean encontrarPedidoPorXped) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal codEmp = dadosModelo.getCodEmp();
        BigDecimal codParc = dadosModelo.getCodParc();
        Element info = dadosModelo.getElemInfo();

        Map<ConfiguracaoDocumento, PrioridadeConfiguracaoDocumentoHelper> mapTopCabNota = new HashMap<>();
        DynamicVO cabModVO = null;

        PrioridadeConfiguracaoDocumentoHelper configuracaoXped = new PrioridadeConfiguracaoDocumentoHelper(ConfiguracaoDocumento.XPED);
        PrioridadeConfiguracaoDocumentoHelper configuracaoModelo = new PrioridadeConfiguracaoDocumentoHelper(ConfiguracaoDocumento.MODELO);

        if (encontrarPedidoPorModelo) {
            DynamicVO modeloImportacao = null;

            // Uses the same model resolution as buscarTopCompradorImportacao, but the model's
            // NUNOTA is loaded straight as a header instead of going through a TOP lookup.
            BigDecimal nuNotaImportacao = dadosModelo.getNuModeloImportacao();
            if (nuNotaImportacao == null) {
                Element identificadores = XMLUtils.SimpleXPath.selectSingleNode(info, ".//ide");
                String natOP = XMLUtils.SimpleXPath.getNodeText(identificadores, "natOp");
                String where = "this.CODEMP = " + codEmp + " AND  ignorecase(?) LIKE " + " CASE WHEN this.PESQCODNATOP = '" + TERMINATING_WITH + "' THEN (concatstr('%', ignorecase(this.CODNATOP)))" + " \t WHEN this.PESQCODNATOP = '" + BEGINNING_WITH + "' THEN (concatstr(ignorecase(this.CODNATOP), '%'))" + " \t WHEN this.PESQCODNATOP = '" + CONTAINING + "' THEN (concatstr('%',concatstr(ignorecase(this.CODNATOP), '%')))" + "\t\t ELSE (ignorecase(this.CODNATOP)) END";

                Collection<DynamicVO> modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", where, new Object[]{natOP.replaceAll("'", "")}));

                if (!modelosImportacao.isEmpty()) {
                    modeloImportacao = modelosImportacao.iterator().next();
                    nuNotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
                } else {
                    modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", "this.CODEMP = " + codEmp + " AND this.PADRAO = 'S'"));
                    if (!modelosImportacao.isEmpty()) {
                        modeloImportacao = modelosImportacao.iterator().next();
                        nuNotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
                    }
                }
            }
            if (nuNotaImportacao != null) {
                try {
                    // A failed header load is swallowed, so cabModVO stays null and the MODELO
                    // configuration keeps no values.
                    cabModVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaImportacao});
                } catch (Exception ex) {
                }
            }

            if (cabModVO != null) {
                // Fields that are empty on the header are added as zero rather than null.
                configuracaoModelo.addCodigoCentroResultado(cabModVO.asBigDecimalOrZero("CODCENCUS"));
                configuracaoModelo.addCodigoNatureza(cabModVO.asBigDecimalOrZero("CODNAT"));
                configuracaoModelo.addCodigoProjeto(cabModVO.asBigDecimalOrZero("CODPROJ"));
                configuracaoModelo.addCodigoComprador(cabModVO.asBigDecimalOrZero("CODVEND"));
                configuracaoModelo.addCodigoTipoNegociacao(cabModVO.asBigDecimalOrZero("CODTIPVENDA"));
            }
        }

        int contador = 0;

        if (encontrarPedidoPorXped) {
            // When this parameter is true, only orders still pending (PENDENTE = 'S') can match an
            // xPed.
            boolean paramPedidoPendenteXPed = MGECoreParameter.getParameterAsBoolean("mgecom.apenas.pedidos.pendentes.xped.portal.importacaoxml");

            Collection<Element> det = XMLUtils.SimpleXPath.selectNodes(info, ".//det");
            for (Element itemElement : det) {
                Element prodElement = XMLUtils.SimpleXPath.selectSingleNode(itemElement, ".//prod");

                BigDecimal numPed = BigDecimal.ZERO;
                // Incremented before the xPed checks, so contador is the 1-based position of the
                // item among all det items, whether or not it has an order.
                contador++;

                try {
                    Element xPedElement = XMLUtils.SimpleXPath.selectSingleNode(prodElement, ".//xPed");
                    if (xPedElement != null) {
                        String xPedContent = xPedElement.getText();
                        if (StringUtils.isNotEmpty(xPedContent) && (xPedContent).equals((((String) xPedContent).replaceAll("[^\\d\\-]", "")))) {
                            numPed = BigDecimalUtil.getValueOrZero(StringUtils.convertToBigDecimal(xPedContent));
                        }
                    }
                } catch (NumberFormatException ignored) {
                }

                if (numPed.longValue() > 0L && codParc != null) {
                    String pedidoPendente = paramPedidoPendenteXPed ? " AND this.PENDENTE = 'S'" : "";
                    FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMNOTA = ? AND this.CODEMP = ? AND this.CODPARC = ? AND this.TIPMOV = 'O' AND this.STATUSNOTA = 'L'" + pedidoPendente, new Object[]{numPed, codEmp, codParc});
                    finder.setOrderBy(" this.DTMOV ");

                    Iterator<DynamicVO> iteNota = dwfEntityFacade.findByDynamicFinderAsVO(finder).iterator();
                    if (iteNota.hasNext()) {
                        DynamicVO cabXPedVO = iteNota.next();
                        // Each order found adds its header values to the XPED helper, so items
                        // pointing to different orders add one set of values each.
                        configuracaoXped.addCodigoCentroResultado(cabXPedVO.asBigDecimalOrZero("CODCENCUS"));
                        configuracaoXped.addCodigoNatureza(cabXPedVO.asBigDecimalOrZero("CODNAT"));
                        configuracaoXped.addCodigoProjeto(cabXPedVO.asBigDecimalOrZero("CODPROJ"));
                        configuracaoXped.addCodigoComprador(cabXPedVO.asBigDecimalOrZero("CODVEND"));
                        configuracaoXped.addCodigoTipoNegociacao(cabXPedVO.asBigDecimalOrZero("CODTIPVENDA"));
                    } else if (det.size() != contador) {
                        configuracaoXped.clear();
                    }
                }
            }
        }

        mapTopCabNota.put(ConfiguracaoDocumento.MODELO, configuracaoModelo);
        mapTopCabNota.put(ConfiguracaoDocumento.XPED, configuracaoXped);

        return mapTopCabNota;
    }

    public static Collection<DynamicVO> buscarParceiroFornecedor(String cpfCnpjEmit, EntityFacade dwfEntityFacade) throws Exception {
        // Active supplier partners with this CPF/CNPJ, lowest CODPARC first, so callers taking the
        // first row get the oldest code.
        FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S' AND this.FORNECEDOR = 'S' ", new Object[]{cpfCnpjEmit});
        finder.setOrderBy("this.CODPARC ASC");
        return dwfEntityFacade.findByDynamicFinderAsVO(finder);
    }

    public static Collection<DynamicVO> buscarParceiroAtivo(String cpfCnpj, EntityFacade dwfEntityFacade) throws Exception {
        // Same lookup as the supplier search but without the supplier flag, so any active partner
        // with the document number matches.
        FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S'", new Object[]{cpfCnpj});
        finder.setOrderBy("this.CODPARC ASC");
        return dwfEntityFacade.findByDynamicFinderAsVO(finder);
    }

    public static Collection<DynamicVO> buscarParceiroNFeEmissaoPropria(String cpfCnpjDest, EntityFacade dwfEntityFacade) throws Exception {
        // Active customer partners matched by the recipient's CPF/CNPJ, lowest CODPARC first.
        FinderWrapper finderParceiros = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S' AND this.CLIENTE = 'S'", new Object[]{cpfCnpjDest});
        finderParceiros.setOrderBy("this.CODPARC ASC");
        return dwfEntityFacade.findByDynamicFinderAsVO(finderParceiros);
    }

    /**
     * Maps finNFe 1 to N, 2 to O, 3 to A and 4 to D. A value that Integer.parseInt rejects,
     * including null, stays 0 and, like any other number, gives null.
     */
    public static String getTipoNFe(Element infNFe) throws Exception {
        String finalidadeNFe = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//finNFe"));
        String result = null;

        int finNFe = 0;
        try {
            finNFe = Integer.parseInt(finalidadeNFe);
        } catch (NumberFormatException e) {
        }

        switch (finNFe) {
            case 1:
                result = "N";
                break;
            case 2:
                result = "O";
                break;
            case 3:
                result = "A";
                break;
            case 4:
                result = "D";
                break;
        }

        return result;
    }

    /**
     * Same finNFe parsing with another letter set: 1 to V, 2 to C and 3 to J. For 4 the letter
     * depends on tpNF: 1 gives L, and any other value, including a missing or unparsable one,
     * gives E. Unknown finNFe gives null.
     */
    public static String getTipoNFeEmissaoPropria(Element infNFe) throws Exception {
        String finalidadeNFe = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//finNFe"));
        String result = null;

        int finNFe = 0;
        try {
            finNFe = Integer.parseInt(finalidadeNFe);
        } catch (NumberFormatException e) {
        }

        switch (finNFe) {
            case 1:
                result = "V";
                break;
            case 2:
                result = "C";
                break;
            case 3:
                result = "J";
                break;
            case 4:
                String tpNF = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//tpNF"));
                int tipoNFe = 0;
                try {
                    tipoNFe = Integer.parseInt(tpNF);
                } catch (NumberFormatException e) {
                }

                if (tipoNFe == 1) {
                    result = "L";
                } else {
                    result = "E";
                }
                break;
        }

        return result;
    }

}
