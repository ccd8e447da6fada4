package br.com.meldaria.modelcore.comercial.centrais;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class CACHelper {

    /**
     * Adds or changes the note's items from the request's nota/itens XML. Everything runs inside
     * one JapeSession so the properties put here are visible while the items are saved.
     */
    public void incluirAlterarItemNota(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // Agora cria sessao para as npropagacoes

            hnd = JapeSession.open();
            setupContext(serviceCtx);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
            Boolean isAlteracaoMoedaCabecalho = XMLUtils.getAttributeAsBoolean(notaElem, "ALTERACAOMOEDA");
            JapeSession.putProperty("br.mgecom.alterando.moeda.cabecalho", isAlteracaoMoedaCabecalho);
            Element itensElem = XMLUtils.getRequiredChild(notaElem, "itens");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element controles = notaElem.getChild("controles");

            if (XMLUtils.getAttributeAsString(notaElem, "showClientEventAlteracaoValorVendaMais", true) != null) {
                // Only set when the attribute is present, and always together with isItem = true.
                JapeSession.putProperty("showClientEventAlteracaoValorVendaMais", new Boolean(XMLUtils.getRequiredAttributeAsString(notaElem, "showClientEventAlteracaoValorVendaMais")));
                JapeSession.putProperty("isItem", Boolean.TRUE);
            }

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

            if (controles != null) {
                // Only the first item is read; every controle is cloned from it.
                Element item = itensElem.getChild("item");
                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(item, "CODPROD");

                // Lines split by controle are only accepted for products whose stock control type
                // is "S"; any other type raises CORE_E04174 with the product's description.
                if (!"S".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd))) {
                    DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04174", new Exception(String.format("Produto %s - %s não tem controle de estoque por lista e não pode ser incluido atráves do facilitador.", codProd, produtoVO.asString("DESCRPROD"))));
                }

                BigDecimal vlrTotGeral = BigDecimal.ZERO;
                // First pass: sums qtd × VLRUNIT over every controle so that line 169 can spread
                // one VLRDESC across all of them. For example, qtd 2 and 3 with VLRUNIT 10 give
                // vlrTotGeral 50.
                for (Object controle1 : controles.getChildren()) {
                    Element newItem = (Element) item.clone();
                    Element controle = (Element) controle1;
                    BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero(controle, "qtd");

                    vlrTotGeral = vlrTotGeral.add(
                            qtdNeg.multiply(
                                    XMLUtils.getContentChildAsBigDecimal(
                                            newItem, "VLRUNIT")));
                }

                // The sent item is only a template. It is removed here, and each controle with a
                // non-zero qtd is added back as its own clone at line 175.
                itensElem.removeChildren("item");

                boolean temAlgumItemParaIncluir = false;
                boolean ehTransferencia = "T".equals(cabVO.asString("TIPMOV"));
                boolean isInsertion = XMLUtils.getAttributeAsBoolean(notaElem, "isInsertion");
                boolean paramTruncaVlrTotal = ((Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot"));
                boolean ehCupomFiscal = ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao"));

                for (Object controle1 : controles.getChildren()) {
                    Element newItem = (Element) item.clone();
                    Element controle = (Element) controle1;
                    BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero(controle, "qtd");

                    String strControle = XMLUtils.getAttributeAsString(controle, "nome");
                    codProd = XMLUtils.getContentChildAsBigDecimal(newItem, "CODPROD");

                    // A zero qtd never becomes an item. When editing, it deletes the existing line
                    // with the same NUNOTA, CODPROD and CONTROLE. When inserting, it is skipped.
                    if (0d == qtdNeg.doubleValue()) {
                        if (!isInsertion) {
                            //Deletar itens com quantidade zero

                            Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[]{nuNota, codProd, strControle}));

                            if (!itensNota.isEmpty()) {
                                PersistentLocalEntity persistentItemNota = itensNota.iterator().next();
                                DynamicVO itemNotaVO = (DynamicVO) persistentItemNota.getValueObject();

                                EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
                                this.excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
                            }
                        }
                    } else {
                        temAlgumItemParaIncluir = true;

                        BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(newItem, "SEQUENCIA");

                        // For an existing line, that line's sequence and tax fields are copied
                        // into the clone after limpaImpostos. If no line matches the product and
                        // controle, the clone keeps an empty SEQUENCIA.
                        if (sequencia != null) {

                            Collection itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[]{nuNota, codProd, strControle}));
                            if (!itensNota.isEmpty()) {
                                DynamicVO itemVO = (DynamicVO) itensNota.iterator().next();

                                CentralItemNota centralItemNota = new CentralItemNota();
                                centralItemNota.inicializaNota(itemVO.asDymamicVO("CabecalhoNota"));
                                centralItemNota.limpaImpostos(itemVO);

                                XMLUtils.setText(newItem.getChild("BASEIPI"), itemVO.asBigDecimal("BASEIPI"));
                                XMLUtils.setText(newItem.getChild("ALIQIPI"), itemVO.asBigDecimal("ALIQIPI"));
                                XMLUtils.setText(newItem.getChild("VLRIPI"), itemVO.asBigDecimal("VLRIPI"));

                                XMLUtils.setText(newItem.getChild("BASEICMS"), itemVO.asBigDecimal("BASEICMS"));
                                XMLUtils.setText(newItem.getChild("ALIQICMS"), itemVO.asBigDecimal("ALIQICMS"));
                                XMLUtils.setText(newItem.getChild("VLRICMS"), itemVO.asBigDecimal("VLRICMS"));

                                XMLUtils.setText(newItem.getChild("BASESUBSTIT"), itemVO.asBigDecimal("BASESUBSTIT"));
                                XMLUtils.setText(newItem.getChild("VLRSUBST"), itemVO.asBigDecimal("VLRSUBST"));

                                //Inclusão das tags do ICMS UF DEST

                                XMLUtils.setText(newItem.getChild("BASESTUFDEST"), itemVO.asBigDecimal("BASESTUFDEST"));
                                XMLUtils.setText(newItem.getChild("VLRICMSUFDEST"), itemVO.asBigDecimal("VLRICMSUFDEST"));

                                XMLUtils.setText(newItem.getChild("BASESTANT"), itemVO.asBigDecimal("BASESTANT"));

                                XMLUtils.setText(newItem.getChild("CSOSN"), itemVO.asBigDecimal("CSOSN"));
                                newItem.getChild("SEQUENCIA").setText(itemVO.asBigDecimal("SEQUENCIA").toString());
                            } else {
                                newItem.getChild("SEQUENCIA").setText("");
                            }
                        }

                        newItem.getChild("QTDNEG").setText(qtdNeg.toString());
                        newItem.getChild("CONTROLE").setText(strControle);

                        if (ehTransferencia) {
                            newItem.getChild("CONTROLEDEST").setText(strControle);
                        }

                        newItem.getChild("CONTROLEDEST").setText(strControle);

                        // Recalcula o VLRTOT para a inclusão pelo estoque por lista
                        BigDecimal vlrTot = aplicarCasasDecimaisVlrTotal(
                                qtdNeg.multiply(XMLUtils.getContentChildAsBigDecimal(newItem, "VLRUNIT")), ehCupomFiscal, paramTruncaVlrTotal);
                        newItem.getChild("VLRTOT").setText(vlrTot.toString());

                        BigDecimal percDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "PERCDESC");
                        if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0) {
                            // VLRDESC = vlrTot × PERCDESC / 100, rounded to 2 places. For example,
                            // 20 × 10 / 100 = 2.00.
                            newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());
                        } else {
                            BigDecimal vlrDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "VLRDESC");
                            if (vlrDesc != null && vlrDesc.doubleValue() !=0){

                                // Turns the single VLRDESC into a percentage of the whole. For
                                // example, VLRDESC 5 over vlrTotGeral 50 gives PERCDESC 10.00, so
                                // the controle with qtd 2 (vlrTot 20) gets VLRDESC 2.00.
                                percDesc = BigDecimalUtil.getRounded(vlrDesc.divide(vlrTotGeral, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2);
                                newItem.getChild("PERCDESC").setText(percDesc.toString());
                                newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());

                            }
                        }
                        itensElem.addContent(newItem);
                    }

                }

                // At least one controle must carry a non-zero qtd. This check runs after any
                // zero-qtd deletions above.
                if (!temAlgumItemParaIncluir) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04175", new Exception("É necessário informar a quantidade de pelo menos um item."));
                }
            }

            CentralItemNota cin = null;
            EntityDAO iteDAO = null;
            boolean montarRetorno = true;
            // An explicit iterator is used so that items can be removed from the live itensElem
            // children while walking them.
            Iterator<Element> ite = itensElem.getChildren().iterator();

            while (ite.hasNext()) {
                Element itemElement = ite.next();
                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(itemElement, "CODPROD");
                boolean incluidoPelaGradeProdutos = XMLUtils.getContentChildAsBoolean(itemElement, "INCGRADEPROD");

                if (incluidoPelaGradeProdutos) {

                    if ("G".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd))) {
                        BigDecimal nota = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "NUNOTA"));
                        BigDecimal newQtdNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "QTDNEG"));
                        String controle = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(itemElement, "CONTROLE"));
                        String codVol = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(itemElement, "CODVOL"));

                        // Grid items without NUNOTA or CONTROLE are left in the XML untouched and
                        // are passed on as they are.
                        if (BigDecimalUtil.isEmpty(nota) || controle == null) {
                            continue;
                        }

                        Collection<PersistentLocalEntity> itens = null;

                        // On transfers, CODLOCALDEST is matched against CODLOCALORIG, and only
                        // lines with a negative SEQUENCIA are considered.
                        if ("T".equals(cabVO.asString("TIPMOV"))) {
                            BigDecimal codLocalDestino = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "CODLOCALDEST"));
                            itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND CODPROD = ? AND CONTROLE = ? AND CODLOCALORIG = ? AND SEQUENCIA < 0 AND CODVOL = ?", new Object[]{nota, codProd, controle, codLocalDestino, codVol}));
                        } else {
                            BigDecimal codLocalOrigem = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "CODLOCALORIG"));
                            itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND CODPROD = ? AND CONTROLE = ? AND CODLOCALORIG = ? AND CODVOL = ?", new Object[]{nota, codProd, controle, codLocalOrigem, codVol}));
                        }

                        // With no matching line and an empty QTDNEG there is nothing to insert, so
                        // the element is dropped. The result is only built if some item remains.
                        if (itens.isEmpty()) {
                            if (BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(itemElement, "QTDNEG"))) {
                                ite.remove();
                                montarRetorno = CollectionUtils.isNotEmpty(itensElem.getChildren("item"));
                            }
                            continue;
                        }

                        for (PersistentLocalEntity itemEntity : itens) {
                            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                            XMLUtils.addContentElement(itemElement, "SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

                            BigDecimal oldQtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");

                            // An empty new quantity deletes the line. A changed quantity
                            // recalculates its values and validates the grid before persisting.
                            if (BigDecimalUtil.isEmpty(newQtdNeg)) {
                                if (iteDAO == null) {
                                    iteDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
                                }
                                this.excluirItemNota(itemVO, dwfEntityFacade, iteDAO, itemEntity, serviceCtx);
                            } else if (oldQtdNeg.compareTo(newQtdNeg) != 0) {

                                // The CentralItemNota is created once, from the first nota that
                                // needs a recalculation, and is then reused.
                                if (cin == null) {
                                    cin = new CentralItemNota();
                                    cin.inicializaNota(nota);
                                }

                                itemVO.setProperty("QTDNEG", newQtdNeg);
                                cin.recalcularValores("QTDNEG", oldQtdNeg.toString(), itemVO, nota);
                                GradeProdutoHelper.validarGradePadrao(itemVO, cabVO);
                                itemEntity.setValueObject((EntityVO) itemVO);
                            }

                            // Lines with a positive SEQUENCIA were already deleted or persisted
                            // just above, so they are kept out of incluirAlterarItem.
                            if (itemVO.asInt("SEQUENCIA") > 0) {
                                // O item não vai para o XML
                                ite.remove();
                            }
                            // montarRetorno turns false once no item is left, and montaResultado
                            // is then skipped.
                            montarRetorno = CollectionUtils.isNotEmpty(itensElem.getChildren("item"));
                        }
                    }
                }
            }

            boolean novosItensAdicionados = false;

            // When items are billed partially, ItemFaturadoHelper may add items to the XML; the
            // client is then told to refresh at line 338.
            if (ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
                ItemFaturadoHelper itemFaturadoAlterado = new ItemFaturadoHelper();
                novosItensAdicionados = itemFaturadoAlterado.processaItensFaturados(itensElem);
            }

            BarramentoRegra.DadosBarramento dadosBarramento;

            boolean inicializaProdutos = XMLUtils.getAttributeAsBoolean(itensElem, "iniProdutos");

            // These session properties are put before incluirAlterarItem so they are present while
            // it runs.
            JapeSession.putProperty("ItemNota.forcar.insercao.mp", XMLUtils.getAttributeAsBoolean(itensElem, "forcarInsercaoMp"));

            JapeSession.putProperty("br.com.meldaria.com.kit.usa.componentes.alternativos", true);

            Element componentesAlternativos = notaElem.getChild("COMPONENTESALTERNATIVOS");

            if (componentesAlternativos != null) {
                // Alternative components are grouped by CODPROD, since one product may list
                // several.
                Map<BigDecimal, Collection<SuporteKitHelper.ComponenteAlternativo>> mapComponentes = new HashMap<>();

                for (Element componente : componentesAlternativos.getChildren("COMPONENTE")) {
                    SuporteKitHelper.ComponenteAlternativo compAlt = new SuporteKitHelper.ComponenteAlternativo();
                    compAlt.codProd = XMLUtils.getContentChildAsBigDecimal(componente, "CODPROD");
                    compAlt.controle = XMLUtils.getContentChildAsString(componente, "CONTROLE");
                    compAlt.codLocal = XMLUtils.getContentChildAsBigDecimal(componente, "CODLOCAL");
                    compAlt.quantidade = XMLUtils.getContentChildAsBigDecimal(componente, "QTDUTILIZADA");

                    Collection<SuporteKitHelper.ComponenteAlternativo> colComponentes = mapComponentes.get(compAlt.codProd);
                    if (colComponentes != null) {
                        colComponentes.add(compAlt);
                        mapComponentes.put(compAlt.codProd, colComponentes);
                    } else {
                        colComponentes = new ArrayList<>();
                        colComponentes.add(compAlt);
                        mapComponentes.put(compAlt.codProd, colComponentes);
                    }
                }
                JapeSession.putProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos", mapComponentes);
            }

            Element mpsElem = notaElem.getChild("mps");
            if (mpsElem != null) {
                // A repeated CODPROD keeps only the last QTDNEG.
                Map<BigDecimal, BigDecimal> mps = new HashMap<>();

                for (Element mpElem : mpsElem.getChildren("mp")) {
                    BigDecimal codigoProduto = XMLUtils.getAttributeAsBigDecimal(mpElem, "CODPROD");
                    BigDecimal quantidadeNegociada = XMLUtils.getAttributeAsBigDecimal(mpElem, "QTDNEG");
                    mps.put(codigoProduto, quantidadeNegociada);
                }
                JapeSession.putProperty("ItemNota.inserir.mps", mps);
            }


            // Set just before the save so that it applies during incluirAlterarItem.
            JapeSession.putProperty("br.com.meldaria.verifica.desconto.especial", true);
            dadosBarramento = this.incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos);

            Element descProg = notaElem.getChild("descontoProgressivo");
            if (descProg != null) {
                BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(descProg, "SEQUENCIA");
                // The progressive discounts for this sequence are replaced, not merged. Old rows
                // are removed, and new ones get ORDEM 1, 2, … in child order with TIPO "D".
                dwfEntityFacade.removeByCriteria(new FinderWrapper("DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));

                int i = 1;
                for (Element descontoElem : descProg.getChildren()) {
                    DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DescontoProgressivo");
                    vo.setProperty("NUNOTA", nuNota);
                    vo.setProperty("SEQUENCIA", sequencia);
                    vo.setProperty("ORDEM", new BigDecimal(i++));
                    vo.setProperty("PERCENTUAL", XMLUtils.getRequiredContentAsBigDecimal(descontoElem));
                    vo.setProperty("TIPO", "D");
                    dwfEntityFacade.createEntity("DescontoProgressivo", (EntityVO) vo);
                }
            }

            if (montarRetorno) {
                EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
                montaResultado(dadosBarramento, itemDAO, serviceCtx);
            }

            if (novosItensAdicionados) {
                Element event = new Element("event");
                event.setAttribute("NUNOTA", nuNota.toString());
                serviceCtx.addClientEvent("br.com.meldaria.mgecom.central.itens.refresh.itens", event);
            }

            HistoricoPedidoHelper.buildHistorico(nuNota, null);

        } finally {
            // The session opened at the start is closed on every path, including errors.
            JapeSession.close(hnd);
        }
    }

    /**
     * Remove os múltiplos componentes de serviço vinculados ao item.
     */
    public static void removerMultiplosComponentesServico(DynamicVO itemVO) throws Exception {
        // A null itemVO does nothing. Otherwise every service component of that NUNOTA and
        // SEQUENCIA is removed.
        if (itemVO != null) {
            BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
            BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finderWrapper = new FinderWrapper("MultiplosComponentesServicoI", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia});
            dwfEntityFacade.removeByCriteria(finderWrapper);
        }
    }
}
